/*
 * Stores bundle content on the device's file system under a fixed base directory, and resolves
 * every path argument except the one given to writeToAbsolutePath relative to mBasePath. The JSON
 * and string writers pass their content on to the byte writer, which reports success as a boolean.
 * Deletion walks directories depth-first, so each directory is emptied before it is removed.
 */
package uk.co.lanbetro.core.cms;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BundleFileManager implements FileManager {

    private final String mBasePath;
    private final Context mContext;

    public BundleFileManager(Context context, String basePath) {
        mBasePath = basePath;
        mContext = context.getApplicationContext();
    }

    @Override
    public boolean existsAtPath(String path) {
        File file = new File(mBasePath, path);
        return file.exists();
    }

    @Override
    public void createDirectory(String path) {
        File file = new File(mBasePath, path);
        file.mkdirs();
    }

    @Override
    public void writeToFile(JSONObject json, String path) {
        writeToFile(json.toString(), path);
    }

    @Override
    public void writeToFile(String html, String path) {
        // Encodes with the platform default charset, and the byte writer's boolean result is
        // discarded, so callers of the JSON and string forms cannot see a failed write.
        writeToFile(html.getBytes(), path);
    }

    @Override
    public boolean writeToFile(byte[] bytes, String path) {
        File file = new File(mBasePath, path);

        // Opening the stream creates or truncates the file, so the parent directory must already
        // exist; otherwise the IOException is caught and false is returned.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            fileOutputStream.write(bytes);
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    @Override
    public String writeToAbsolutePath(byte[] bytes, String path) {
        File file = new File(path);

        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            fileOutputStream.write(bytes);
        }
        catch (IOException e) {
            // A failed write gives no path.
            return null;
        }

        return file.getAbsolutePath();
    }

    @Override
    public String[] contentsOfPath(String path) {
        File file = new File(mBasePath, path);
        List<String> contents = new ArrayList<>();

        // A path that is missing or is not a directory gives an empty array; each entry is
        // prefixed with the caller's path, so path "PageBundles" and entry "42" give
        // "PageBundles/42".
        if (file.list() != null) {
            for (String entry : file.list()) {
                contents.add(String.format("%s/%s", path, entry));
            }
        }

        return contents.toArray(new String[0]);
    }

    @Override
    public void deletePath(String path) {
        File file = new File(mBasePath, path);
        delete(file);
    }

    private void delete(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // Children are removed first because File.delete fails on a non-empty directory.
            for (File child : fileOrDirectory.listFiles()) {
                delete(child);
            }
        }

        fileOrDirectory.delete();
    }

    @Override
    public String getBasePath() {
        return mBasePath;
    }
}
