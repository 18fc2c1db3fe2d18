package uk.co.lanbetro.core.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.utils.AssetReader;

/**
 * Process-wide holder of the theme JSON. It must be configured before any getter is used, since
 * getData reads mJson.
 */
public class Theme {

    /**
     * Keyed by resolved font name, so every key resolving to the same font shares one Typeface.
     */
    private final Map<String,Typeface> mTypefaces = new HashMap<>();
    private static Theme mInstance;

    public static Theme getInstance() {
        if (mInstance == null) {
            mInstance = new Theme();
        }

        return mInstance;
    }

    private JSONObject mJson;

    private Theme() {
    }

    /**
     * Replaces any earlier configuration. mJson is assigned only after parsing succeeds, so a
     * JSONException leaves the previous theme in place.
     */
    public void configureFromFileInAssets(Context context, String fileName) throws JSONException {
        String json = AssetReader.readFileAsString(context, fileName);
        mJson = new JSONObject(json);
    }

    /**
     * Initialise theme using a JSON string
     *
     * @throws JSONException
     */
    public void configureFromString(String json) throws JSONException {
        mJson = new JSONObject(json);
    }

    /**
     * Get a String from the theme json. The theme JSON can use a dot notation to drill down into
     * an object hierachy
     * eg
     * foo: {bar:"hello"}
     * key to access Hello is foo.bar
     */
    public String getString(String key) {
        // Missing keys and non-string values (numbers, booleans, objects) give null.
        Object object = getData(key, false);

        if (object instanceof String) {

            // The string value is passed through the localiser so it can be translated
            return Localiser.INSTANCE.translate((String) object);
        } else {
            return null;
        }
    }

    /**
     * Handle JSON arrays. String elements are passed through the localiser as well.
     *
     * @param classType (not used)
     */
    public <T> List<T> getList(String key, Class<T> classType) {

        // The key must name a JSON array. The element cast is unchecked, so a wrong element type
        // only shows up when the list is used. Returns null if any element cannot be read.
        JSONArray array = (JSONArray) getData(key, false);
        List<T> list = new ArrayList<>();

        for (int i = 0; i < array.length(); ++i) {
            try {
                Object object = array.get(i);

                // If its a string then do a translation
                if (object instanceof String) {
                    object = Localiser.INSTANCE.translate((String) object);
                }

                list.add((T) object);
            } catch (JSONException e) {
                return null;
            }
        }

        return list;

    }

    /**
     * Return an Android color value int from the theme definition. The theme config can include
     * color aliases such as "{PRIMARY}". These are looked up in a colors:{} definition,
     * eg colors:{ "PRIMARY":"#FF0000" }
     * Colors can also be accessed via other keys such as 'sections.locations.boldFont'
     *
     * @param key - key representing the color, can be a dotnotation to drill down in the theme config
     * @return Android color value as an int.
     */
    public int getColor(String key) {

        // Example: "{PRIMARY}" resolves through colors.PRIMARY to "FF0000", which becomes
        // "#FF0000" before parsing.
        String string = getString(key);
        string = getStringLookupValue(string, "colors");
        if (!string.startsWith("#"))
            string = "#" + string;

        return Color.parseColor(string);
    }

    /**
     * Get a color from a theme section, eg section.locations.buttonColor
     *
     * @param themeSection - the theme section name, eg locations
     * @param key          - the key to lookup for color, eg buttonColor
     */
    public int getColor(String themeSection, String key) {
        return getColor(getColorKey(themeSection, key));
    }

    public String getColorKey(String themeSection, String key) {
        return getColorKey(themeSection, key, false);
    }

    /**
     * Only the last dot segment of key is used. Example: section "locations" and key
     * "general.buttonColor" give "sections.locations.buttonColor" when that exists or forceSection
     * is set; otherwise key is returned unchanged.
     */
    public String getColorKey(String themeSection, String key, boolean forceSection) {
        if (themeSection == null)
            return key;

        String fragments[] = key.split("\\.");
        // Only keys made up solely of dots split into zero fragments.
        if (fragments.length == 0)
            return key;

        String sectionKey = String.format("sections.%s.%s", themeSection, fragments[fragments.length - 1]);
        return forceSection || has(sectionKey) ? sectionKey : key;
    }

    /**
     * Resolves the same way as getColor but returns the '#'-prefixed string unparsed.
     */
    public String getColorString(String key) {
        String string = getString(key);
        string = getStringLookupValue(string, "colors");

        if (!string.startsWith("#"))
            string = "#" + string;

        return string;
    }

    /**
     * The value has the form "size:font", e.g. "14:light". Only the part after the colon is used,
     * and it may be an alias into fonts.
     */
    public Typeface getTypeface(String key) {

        String[] parts = TextUtils.split(getString(key), ":");
        String fontString = parts[1];

        fontString = getStringLookupValue(fontString, "fonts");

        Typeface typeface = mTypefaces.get(fontString);

        if (typeface == null) {

            typeface = createTypeface(fontString);

            mTypefaces.put(fontString, typeface);
        }

        return typeface;
    }

    /**
     * Only "light", "bold" and "italic" are recognised; any other name gives normal sans-serif.
     */
    private Typeface createTypeface(String fontString) {
        Typeface typeface = null;

        if (fontString.equals("light")) {
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        } else if (fontString.equals("bold")) {
            typeface = Typeface.create("sans-serif", Typeface.BOLD);
        } else if (fontString.equals("italic")) {
            typeface = Typeface.create("sans-serif", Typeface.ITALIC);
        }

        // Just in case something is wrong with the configuration.
        if (typeface == null) {
            typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        }

        return typeface;
    }

    /**
     * Return the font size in pixels from a font definition which includes a font size and type,
     * eg "14:light" etc
     */
    public int getFontSizeDp(Context context, String key) {
        String[] parts = TextUtils.split(getString(key), ":");
        int size = Integer.valueOf(parts[0]);
        return dpToPixels(context, size);
    }

    /**
     * The number before the colon, unconverted.
     */
    public int getFontSize(String key) {
        String[] parts = TextUtils.split(getString(key), ":");
        return Integer.valueOf(parts[0]);
    }

    /**
     * Applies a font size in sp to a text view.
     *
     * @param key Theme key to look up
     * @param view The textview to apply font size to
     */
    public void setFontSizeSp(String key, TextView view) {
        int size = getFontSize(key);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * JSON integers only; doubles, strings and missing keys give 0.
     */
    public int getInt(String key) {
        Object object = getData(key, false);
        if (object instanceof Integer) {
            return (int) object;
        } else {
            return 0;
        }
    }

    public double getDouble(String key) {
        Object object = getData(key, false);

        // Integers are widened, so a JSON 3 returns 3.0.
        if (object instanceof Double) {
            return (double) object;
        }
        else if (object instanceof Integer) {
            return (int) object;
        }
        else {
            return 0;
        }
    }

    public float getFloat(String key) {
        Object object = getData(key, false);
        if (object instanceof Double) {
            return ((Double) object).floatValue();
        }
        else if (object instanceof Integer) {
            return ((Integer) object).floatValue();
        }
        else {
            return 0;
        }
    }

    /**
     * Looked up silently so that absent flags are not logged. Missing or non-boolean values read
     * as false, which leaves feature flags off by default.
     */
    public boolean getBoolean(String key) {
        Object object = getData(key, true);

        if (object instanceof Boolean) {
            return (boolean)object;
        }
        else {
            return false;
        }
    }

    /**
     * Everything from the first dot is dropped: "map_pin.png" becomes "map_pin". getIdentifier
     * returns 0 when no such drawable exists.
     */
    public int getDrawableResourceFromFilename(Context context, String fileString) {
        String drawableName = fileString.split("\\.")[0];
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    /**
     * Any failure, including a missing key, gives 0.
     */
    public int getDrawableResource(Context context, String key) {

        try {
            return getDrawableResourceFromFilename(context, getString(key));
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * Parses values of the form "k1=v1,k2=v2". Example: "w=10,h=20" with valueKey "h" gives "20";
     * an absent key gives null.
     */
    public String getValueForKey(String key, String valueKey) {
        String string = getString(key);
        String[] items = string.split(",");

        for (String item : items) {
            String values[] = item.split("=");
            if (valueKey.equals(values[0]))
                return values[1];
        }

        return null;
    }

    /**
     * Sometimes values inside the theme can be aliases to something else. This occurs when the
     * aliased value is kept inside a "{ }"
     *
     * @param inValue - Value being read from a Theme config and may be an alias
     * @param prefix  - prefix of section in theme where the alias is defined
     */
    public String getStringLookupValue(String inValue, String prefix) {
        // The braces are removed by position, so the last character is taken to be "}". Example:
        // "{PRIMARY}" with prefix "colors" looks up "colors.PRIMARY".
        if (!inValue.startsWith("{"))
            return inValue;

        String key = inValue.substring(1, inValue.length() - 1);
        String keyPath = String.format("%s.%s", prefix, key);
        return getString(keyPath);
    }

    public boolean has(String key) {
        return getData(key, true) != null;
    }

    /**
     * Dotted keys walk nested objects one segment at a time. A missing segment returns null, with
     * a stack trace unless silent.
     */
    public Object getData(String key, boolean silent) {
        Object value = null;

        if (key.contains(".")) {
            value = mJson;

            for (String element : key.split("\\.")) {
                if (value instanceof JSONObject) {

                    try {
                        JSONObject jsonObject = (JSONObject) value;
                        value = jsonObject.get(element);
                        continue;
                    } catch (JSONException e) {
                        if (!silent)
                            e.printStackTrace();

                        return null;
                    }
                }

                // Hitting a non-object before the last segment ends the walk and returns that
                // value. Example: "a.b.c" where a.b is a string returns that string.
                break;
            }
        } else {
            try {
                // For undotted keys a missing key leaves null and is never logged, whatever silent
                // says.
                value = mJson.get(key);
            } catch (JSONException e) {
            }
        }

        return value;
    }

    public void applyColorToTextView(String key, TextView textView) {
        textView.setTextColor(getColor(key));
    }

    public void applyColorToView(String key, View view) {
        view.setBackgroundColor(getColor(key));
    }

    public void applyTintToImage(String key, ImageView view) {
        view.setColorFilter(getColor(key));
    }

    public ColorStateList generateColorStateList(String normalColorKey, String pressedColorKey) {

        int normalColor = getColor(normalColorKey);
        int pressedColor = getColor(pressedColorKey);

        // The first matching entry wins, so pressed comes before enabled.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},  // pressed
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{-android.R.attr.state_checked} // unchecked
        };

        int[] colors = new int[]{
                pressedColor,
                normalColor,
                normalColor,
                normalColor
        };

        return new ColorStateList(states, colors);
    }

    public void applyColorsToView(String normalColorKey, String pressedColorKey, View view) {
        ColorStateList colorStateList = generateColorStateList(normalColorKey, pressedColorKey);
        ViewCompat.setBackgroundTintList(view, colorStateList);
    }

    /**
     * Example: 16 dp at density 1.5 gives 24 px; fractions are truncated.
     */
    public int dpToPixels(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * A null prefix uses the primary button keys. The prefix must be followed by "normal_color",
     * "highlighted_color" and "text_color" in the theme.
     */
    public void themeButton(Button button, String prefix) {

        if (prefix == null) {
            prefix = "general.ui_button_primary_";
        }

        applyColorsToView(prefix + "normal_color", prefix + "highlighted_color", button);
        button.setTextColor(getColor(prefix + "text_color"));
    }
}
