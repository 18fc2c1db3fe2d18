/*
 * Shows a SurfaceView and registers as its callback, then opens the asset, prepares the player and
 * starts it, all in onCreate. The picture appears once surfaceCreated hands the holder to the
 * player. Completion, an IOException or leaving the screen finishes the activity, and onDestroy
 * releases the player.
 */
package uk.co.lanbetro.core.modules.additionalcontent;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import trikita.log.Log;

/**
 * Plays the bundled video named by the "URL" extra (file:///android_asset/<path>) full screen and
 * closes when it ends.
 */
public class VideoPlayerActivity extends Activity implements SurfaceHolder.Callback {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * One player for the activity's whole life, released in onDestroy.
     */
    private final MediaPlayer mPlayer = new MediaPlayer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);

        String assetPath = getIntent().getStringExtra("URL").substring(ASSET_PREFIX.length());
        // openFd needs the asset stored uncompressed, as aapt stores .mp4 files
        try (AssetFileDescriptor descriptor = getAssets().openFd(assetPath)) {
            // Offset and length pick the asset's bytes out of the package file.
            mPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    finish();
                }
            });
            // Blocking prepare, so playback can start straight after it.
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            Log.e("Could not play " + assetPath, e);
            // A missing or unreadable asset closes the player instead of showing a blank screen.
            finish();
        }
    }

    // Leaving the player ends the video.
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Released before super so the decoder is freed as the activity goes.
        mPlayer.release();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
