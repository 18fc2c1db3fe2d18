/*
 * Keeps written content in an in-memory map from path to bytes instead of on disk. Every write
 * succeeds, and the query methods report an empty store whatever was written.
 */
package uk.co.lanbetro.core.cms;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONObject;

public class MockFileManager implements FileManager {

    private HashMap<String, byte[]> mStorage;		// store path > file contents

    public MockFileManager() {
        mStorage = new HashMap<>();
    }

    public void writeToFile(JSONObject json, String path) {
        try {
            // JSON and string content is stored as UTF-8 bytes; every Java platform supports
            // UTF-8, so this catch is not reached.
            mStorage.put(path, json.toString().getBytes("utf-8"));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeToFile(String html, String path) {
        try {
            mStorage.put(path, html.getBytes("utf-8"));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean writeToFile(byte[] bytes, String path) {
        mStorage.put(path, bytes);
        return true;
    }

    @Override
    public String writeToAbsolutePath(byte[] bytes, String path) {
        mStorage.put(path, bytes);
        // Returns an empty string rather than null, so callers see the write as successful.
        return "";
    }

    @Override
    public String[] contentsOfPath(String path) {
        return new String[0];
    }

    @Override
    public String getBasePath() {
        return null;
    }

    @Override
    public void createDirectory(String path) {

    }

    @Override
    public void deletePath(String path) {

    }

    @Override
    public boolean existsAtPath(String path) {
        return false;
    }

}
