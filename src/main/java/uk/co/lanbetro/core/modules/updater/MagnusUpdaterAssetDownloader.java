package uk.co.lanbetro.core.modules.updater;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import uk.co.lanbetro.core.cms.ContentDownloader;
import uk.co.lanbetro.core.cms.DownloadableAsset;
import uk.co.lanbetro.core.cms.FileManager;

/**
 * Carries out the pending actions of the updater database: downloads (cropping icons to a
 * square), and deletions. Records are marked done as they succeed; failed downloads stay pending
 * for the next run.
 */
public class MagnusUpdaterAssetDownloader {

    public interface Listener {
        void progress(String message);
    }

    private final Context mContext;
    private final MagnusUpdaterDatabase mDb;
    private final FileManager mFileManager;

    public MagnusUpdaterAssetDownloader(Context context, MagnusUpdaterDatabase db, FileManager fileManager) {
        mContext = context.getApplicationContext();
        mDb = db;
        mFileManager = fileManager;
    }

    /**
     * Blocks until every pending asset is handled, so it must run off the main thread (the
     * downloads themselves are driven from the main thread). Returns the number of failed
     * downloads.
     */
    public int downloadPending(final Listener listener) throws InterruptedException {
        final List<DownloadableAsset> downloads = new ArrayList<>();
        for (DownloadableAsset asset : mDb.pendingAssets()) {
            if (asset.getAction() == DownloadableAsset.ContentAction.Delete) {
                mFileManager.deletePath(asset.getPath());
                mDb.markDone(asset);
            } else {
                // ContentDownloader writes into the file's folder without creating it.
                mFileManager.createDirectory(new File(asset.getPath()).getParent());
                downloads.add(asset);
            }
        }

        final ContentDownloader downloader = new ContentDownloader(mContext, mFileManager);
        final CountDownLatch done = new CountDownLatch(1);
        downloader.setListener(new ContentDownloader.ContentDownloaderListener() {
            @Override
            public void progress(String message) {
                listener.progress(message);
            }

            @Override
            public void downloadsFinished(boolean success) {
                done.countDown();
            }
        });
        // Queued and counted on the main thread, where Volley also delivers, so the countdown
        // in ContentDownloader is never raced.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                downloader.downloadContent(downloads);
            }
        });
        done.await();

        Set<String> failed = new HashSet<>();
        for (DownloadableAsset asset : downloader.getFailedAssetsList()) {
            failed.add(asset.getPath());
        }
        for (DownloadableAsset asset : downloads) {
            if (failed.contains(asset.getPath())) {
                continue;
            }
            if (asset.getAction() == DownloadableAsset.ContentAction.DownloadThenCropToIcon) {
                cropToSquare(asset.getPath());
            }
            mDb.markDone(asset);
        }
        return failed.size();
    }

    /**
     * Replaces the image with its centred square, as PNG. A file that is not an image is kept.
     */
    private void cropToSquare(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(new File(mFileManager.getBasePath(), path).getAbsolutePath());
        if (bitmap == null) {
            return;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        square.compress(Bitmap.CompressFormat.PNG, 100, out);
        mFileManager.writeToFile(out.toByteArray(), path);
    }
}
