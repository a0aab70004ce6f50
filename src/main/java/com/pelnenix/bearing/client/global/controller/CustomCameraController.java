/*
 * Takes one picture for a caller. onCreate builds the preview surface and shutter in code,
 * onResume opens the camera and onPause releases it, and the surface callbacks start and stop the
 * preview on that camera. A shutter tap asks for a picture, and its callback writes the bytes and
 * finishes the screen with a result. The camera field is the shared state, and every step checks
 * it for null: it is null before onResume, after onPause and when opening failed.
 */
package com.pelnenix.bearing.client.global.controller;

import android.app.Activity;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.pelnenix.util.CCLogger;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The in-app camera: a preview of the back camera and a shutter button. The picture is written as
 * JPEG to the file given in MediaStore.EXTRA_OUTPUT and the screen finishes with RESULT_OK; without
 * a camera, or when writing fails, it finishes with RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class CustomCameraController extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = CustomCameraController.class.getSimpleName();

    /**
     * The camera is held only between onResume and onPause. It is null outside that span or when
     * no camera could be opened.
     */
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        // The activity receives the surface callbacks, so the preview can start only once the
        // surface exists.
        preview.getHolder().addCallback(this);
        root.addView(preview);

        ImageButton shutter = new ImageButton(this);
        shutter.setImageResource(android.R.drawable.ic_menu_camera);
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        root.addView(shutter, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open returns null when the device has no back-facing camera and throws when
            // the camera cannot be reached. Both cases are handled below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            CCLogger.warn(TAG, "onResume", "camera unavailable: " + e.getMessage());
        }
        if (camera == null) {
            // Finishing at once gives the caller RESULT_CANCELED instead of a screen with no
            // preview.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The camera is released on each pause so other apps can use it. The next onResume
            // opens it again.
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If the camera is not open when the surface appears, the preview is not started here, and
        // nothing else in this class starts it.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                CCLogger.warn(TAG, "surfaceCreated", "no preview: " + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // Only the preview stops here. The camera itself stays open until onPause.
            camera.stopPreview();
        }
    }

    void takePicture() {
        // A tap after onPause or after a failed open is ignored.
        if (camera == null) {
            return;
        }
        // The third callback receives the JPEG data. The shutter and raw callbacks are not used.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                savePicture(data);
            }
        });
    }

    private void savePicture(byte[] data) {
        // The caller names the target file. Only the path of the URI is used, and it is opened as
        // a local file path.
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output == null || data == null) {
            setResult(RESULT_CANCELED);
        } else {
            // try-with-resources closes the stream on both success and failure. RESULT_OK is set
            // only after the write returns.
            try (FileOutputStream out = new FileOutputStream(output.getPath())) {
                out.write(data);
                setResult(RESULT_OK);
            } catch (IOException e) {
                CCLogger.error(TAG, "savePicture", "failed to write " + output, e);
                setResult(RESULT_CANCELED);
            }
        }
        // Each outcome finishes the screen with whichever result was set above.
        finish();
    }
}
