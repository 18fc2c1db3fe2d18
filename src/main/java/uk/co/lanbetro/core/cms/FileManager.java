/*
 * Abstracts file storage for bundle content, so the writers and the downloader can run against the
 * device file system or an in-memory map.
 */
package uk.co.lanbetro.core.cms;

import org.json.JSONObject;

public interface FileManager {
    String getBasePath();
    boolean existsAtPath(String path);
    void createDirectory(String path);
    void writeToFile(JSONObject json, String path);
    void writeToFile(String html, String path);
    /** False when the file could not be written. */
    boolean writeToFile(byte[] bytes, String path);
    String[] contentsOfPath(String path);
    void deletePath(String path);
    String writeToAbsolutePath(byte[] bytes, String path);
}
