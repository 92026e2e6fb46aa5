/*
 * The constructor registers the view as its own surface's callback, so the preview starts in
 * surfaceCreated by binding the camera to that holder. A failure there is reported and the preview
 * is not started.
 */
package com.zalrato.common.videoRecording;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalrato.common.bug.DEBug;

/**
 * Camera preview. The owner opens and releases the camera; this view only starts the preview
 * once its surface exists.
 */
public class DECameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;

    public DECameraSurfaceView(Activity activity, Camera camera) {
        super(activity);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            new DEBug(getClass().getName(), "surfaceCreated", e).doReportBug();
        }
    }

    /**
     * Resizes and the loss of the surface are not handled, so this view neither restarts nor stops
     * the preview.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
