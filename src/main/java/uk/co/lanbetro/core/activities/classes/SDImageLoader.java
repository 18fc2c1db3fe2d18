package uk.co.lanbetro.core.activities.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes local image files off the main thread. The view is tagged with the path it should show,
 * so a recycled view ignores a bitmap that arrives for its previous row.
 */
public class SDImageLoader {

    private static final int MAX_SIZE = 1024;
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public void load(final String absoluteFilePath, final ImageView target) {
        target.setTag(absoluteFilePath);
        target.setImageDrawable(null);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(absoluteFilePath);
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (absoluteFilePath.equals(target.getTag())) {
                            target.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    // Downsamples by powers of two until both sides fit MAX_SIZE.
    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / sampleSize > MAX_SIZE || options.outHeight / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
