/*
 * Both public methods open an asset through the context's AssetManager and pass it through copy,
 * an 8 KB read loop. readFileAsString gathers the bytes in memory and decodes them as UTF-8;
 * copyAssetToFile streams them into a file, creating its folders first.
 */
package uk.co.lanbetro.core.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads and copies assets. Failures give null / false, never an exception. */
public class AssetReader {

    public static String readFileAsString(Context context, String assetName) {
        // try-with-resources closes the asset stream on success and on failure.
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns true only when the whole asset was written.
     */
    public static boolean copyAssetToFile(Context context, String assetName, File dest) {
        File parent = dest.getParentFile();
        if (parent != null) {
            // The mkdirs result is ignored; a folder that cannot be made shows up as an
            // IOException when the file is opened.
            parent.mkdirs();
        }
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            // The caller checks for the file, so no partial copy may stay behind.
            dest.delete();
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at the end of the stream; a short read just loops again.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
