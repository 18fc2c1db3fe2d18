/*
 * Model of one drawer menu entry parsed from a JSON object, holding its kind, title, icon resource
 * and target URL, plus the menu id assigned once the menu is built.
 */
package uk.co.lanbetro.core.activities.navigation;

import android.content.Context;

import org.json.JSONObject;

import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.theme.Theme;

/**
 * One entry of app.json menu.items: {type: heading|action, title, icon, url}.
 */
public class NavigationItem {

    public enum Type { HEADING, ACTION }

    private final Type mType;
    private final String mTitle;
    private final int mIconResource;
    private final String mUrl;
    /**
     * Zero until setMenuItemId is called while the menu is being built.
     */
    private int mMenuItemId;

    public NavigationItem(Context context, JSONObject json) {
        // A missing type becomes an empty string, and that or any unknown value makes valueOf
        // throw IllegalArgumentException.
        mType = Type.valueOf(json.optString("type").toUpperCase());
        mTitle = json.optString("title");
        // Without an icon key the resource is 0, meaning no icon.
        mIconResource = json.has("icon") ? Theme.getInstance().getDrawableResourceFromFilename(context, json.optString("icon")) : 0;
        // null when the entry has no url key.
        mUrl = json.optString("url", null);
    }

    public Type getType() {
        return mType;
    }

    public String getTitleString(Context context) {
        // The stored title is passed through the Localiser on each call, so it follows the current
        // language.
        return Localiser.INSTANCE.translate(mTitle);
    }

    public int getIconResource() {
        return mIconResource;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getMenuItemId() {
        return mMenuItemId;
    }

    public void setMenuItemId(int menuItemId) {
        mMenuItemId = menuItemId;
    }
}
