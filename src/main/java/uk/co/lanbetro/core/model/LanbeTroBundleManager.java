package uk.co.lanbetro.core.model;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.lanbetro.core.storage.StorageManager;

/**
 * Finds and loads bundles from storage. Loaded bundles are cached by container, id and class;
 * the folder listing is read on every call, so added or removed bundles show at once, while
 * rewritten ones need clearCache.
 */
public class LanbeTroBundleManager {
    private static final String PREFS = "LanbeTroBundleManager";
    private static final String PREF_CONTENT_THEME = "selected_content_theme";

    private static final Map<String, LanbeTroBundle> sCache = new ConcurrentHashMap<>();

    /** Every bundle of the container whose metadata type equals type (all when type is null). */
    public static <T extends LanbeTroBundle> ArrayList<T> getBundles(Context context, String container, String type, Class<T> cls) {
        ArrayList<T> bundles = new ArrayList<>();
        String[] ids = containerDir(context, container).list();
        if (ids == null) {
            return bundles;
        }

        Arrays.sort(ids);
        for (String id : ids) {
            T bundle = getBundle(context, id, container, type, cls);
            if (bundle != null) {
                bundles.add(bundle);
            }
        }

        Collections.sort(bundles, new Comparator<T>() {
            @Override
            public int compare(T first, T second) {
                return Integer.compare(first.getOrder(), second.getOrder());
            }
        });
        return bundles;
    }

    /** The bundle with that id, or null when the id is null, absent or of another type. */
    public static <T extends LanbeTroBundle> T getBundle(Context context, String id, String container, String type, Class<T> cls) {
        if (id == null) {
            return null;
        }

        String key = cls.getName() + ":" + container + "/" + id;
        T bundle = cls.cast(sCache.get(key));
        if (bundle == null) {
            if (!new File(containerDir(context, container), id).isDirectory()) {
                return null;
            }

            try {
                Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                bundle = cls.getConstructor(Context.class, String.class).newInstance(appContext, id);
            }
            catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(cls.getName() + " needs a public (Context, String) constructor", e);
            }

            bundle.loadBundle();
            if (!bundle.isLoaded()) {
                return null;
            }
            sCache.put(key, bundle);
        }

        return type == null || type.equals(bundle.getMetadataType()) ? bundle : null;
    }

    /** The one bundle of a container holding a single bundle, or null when there is none. */
    public static <T extends LanbeTroBundle> T getSingletonBundle(Context context, String container, Class<T> cls) {
        ArrayList<T> bundles = getBundles(context, container, null, cls);
        return bundles.isEmpty() ? null : bundles.get(0);
    }

    public static String getSelectedContentThemeId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_CONTENT_THEME, null);
    }

    public static void setSelectedContentThemeId(Context context, String contentThemeId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_CONTENT_THEME, contentThemeId).apply();
    }

    public static void clearCache() {
        sCache.clear();
    }

    private static File containerDir(Context context, String container) {
        return new File(StorageManager.INSTANCE.getDir(context), container);
    }
}
