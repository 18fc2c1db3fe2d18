/*
 * Shared base for writers that lay out content bundles on disk through a FileManager. Subclasses
 * name the root folder, call createBundleFolders to make the language and media folders and get
 * their paths back, then write metadata.json into the language path. The language is per writer
 * and must be set before folders are created, since it goes into every returned path.
 */
package uk.co.lanbetro.core.cms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the bundle writers. Paths are relative to the file manager's base:
 * <root>/<bundleId>/<language>/metadata.json and contents/.
 */
public abstract class BundleWriter {

    /** Bundle folders; folder is the media folder's name inside contents/. */
    public enum PathType {
        Base(null),
        /**
         * Base and EnBase have no media folder; EnBase holds the current language path whatever
         * that language is.
         */
        EnBase(null),
        Audio("audio"),
        Images("images"),
        Video("video"),
        Documents("documents");

        private final String mFolder;

        PathType(String folder) {
            mFolder = folder;
        }

        public String getFolder() {
            return mFolder;
        }
    }

    private final FileManager mFileManager;
    /**
     * Defaults to en; set it before createBundleFolders, as it is part of every path made there.
     */
    protected String language = "en";

    public BundleWriter(FileManager fileManager) {
        mFileManager = fileManager;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public FileManager getFileManager() {
        return mFileManager;
    }

    public void createDirectoryIfNeededAtPath(String path) {
        // Checking first makes repeated calls on an existing folder harmless.
        if (!mFileManager.existsAtPath(path)) {
            mFileManager.createDirectory(path);
        }
    }

    public void addListToMetadata(List<String> list, String key, JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        // A null list still writes the key, as an empty array.
        if (list != null) {
            for (String item : list) {
                array.put(item);
            }
        }
        json.put(key, array);
    }

    /** Creates contents/ and the given media folders of a bundle and returns their paths. */
    protected Map<PathType, String> createBundleFolders(String bundleId, PathType... mediaFolders) {
        Map<PathType, String> paths = new HashMap<>();
        String basePath = getBundlesRootPath() + "/" + bundleId;
        String languagePath = basePath + "/" + language;
        paths.put(PathType.Base, basePath);
        paths.put(PathType.EnBase, languagePath);
        // contents/ is created in every case, even when no media folders are asked for.
        createDirectoryIfNeededAtPath(languagePath + "/contents");
        for (PathType type : mediaFolders) {
            String path = languagePath + "/contents/" + type.getFolder();
            // For Images with the default language this adds <root>/<bundleId>/en/contents/images
            // to the map.
            createDirectoryIfNeededAtPath(path);
            paths.put(type, path);
        }
        return paths;
    }

    /**
     * Root folder, relative to the file manager's base, under which each bundle id gets its own
     * folder.
     */
    public abstract String getBundlesRootPath();
}
