package com.obvafen.client.fragment;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.obvafen.client.R;
import com.obvafen.client.tool.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Live preview of the device's back camera that takes one JPEG picture at a time. Without a
 * usable camera takePicture answers false, and the host offers the gallery instead.
 */
@SuppressWarnings("deprecation")
public class NativeCameraFragment extends Fragment implements SurfaceHolder.Callback {

    public interface PictureCallback {
        void onPictureTaken(File file);
    }

    private PictureCallback pictureCallback;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private boolean surfaceReady;
    private boolean previewing;
    private boolean previewCameraOnResume = true;
    private File pictureFile;

    public static NativeCameraFragment newInstance(PictureCallback callback) {
        NativeCameraFragment fragment = new NativeCameraFragment();
        fragment.pictureCallback = callback;
        return fragment;
    }

    /**
     * After a recreation the callback is the host itself, when it implements PictureCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (pictureCallback == null && activity instanceof PictureCallback) {
            pictureCallback = (PictureCallback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_native_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        surfaceHolder = ((SurfaceView) view.findViewById(R.id.camera_preview)).getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (previewCameraOnResume) {
            startPreview();
        }
    }

    @Override
    public void onPause() {
        releaseCameraAndPreview();
        super.onPause();
    }

    /**
     * False keeps the camera closed on the next resume, e.g. while a chosen picture is shown.
     */
    public void setPreviewCameraOnResume(boolean previewCameraOnResume) {
        this.previewCameraOnResume = previewCameraOnResume;
    }

    /**
     * The shot is written to a new image file and handed to the callback. False when no camera
     * can be opened or no file can be made; nothing is taken then.
     */
    public boolean takePicture() {
        startPreview();
        if (camera == null || !previewing) {
            return false;
        }
        pictureFile = Utils.createImageFile();
        if (pictureFile == null) {
            return false;
        }
        // The preview stops by itself while the picture is taken.
        previewing = false;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                onJpegTaken(data);
            }
        });
        return true;
    }

    /**
     * Drops the shown picture and goes back to the live preview.
     */
    public void dismissPicture() {
        previewCameraOnResume = true;
        pictureFile = null;
        startPreview();
    }

    /**
     * Safe to call at any time, also before the view exists or when no camera was opened.
     */
    public void releaseCameraAndPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    /**
     * Opens the camera on first use. The preview starts only once the surface exists; until then
     * surfaceChanged starts it.
     */
    private void startPreview() {
        if (camera == null) {
            camera = openCamera();
        }
        if (camera != null && surfaceReady && !previewing) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                // The screen is portrait and the sensor landscape.
                camera.setDisplayOrientation(90);
                camera.startPreview();
                previewing = true;
            } catch (IOException | RuntimeException e) {
                releaseCameraAndPreview();
            }
        }
    }

    /**
     * Null when the device has no back camera, or when it is in use or not permitted.
     */
    private Camera openCamera() {
        try {
            return Camera.open();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * An empty shot or a write failure is not reported; the preview simply comes back.
     */
    private void onJpegTaken(byte[] data) {
        File file = pictureFile;
        pictureFile = null;
        if (file == null || data == null || data.length == 0 || !writeTo(file, data)) {
            startPreview();
            return;
        }
        if (pictureCallback != null) {
            pictureCallback.onPictureTaken(file);
        }
    }

    private boolean writeTo(File file, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (previewCameraOnResume && isResumed()) {
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        releaseCameraAndPreview();
    }
}
