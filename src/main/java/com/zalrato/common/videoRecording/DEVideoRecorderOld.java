/*
 * Records a short video from a device camera into the file path given in the launch intent, then
 * lets the user replay it and confirm or cancel. initCamera opens the camera at cameraIndex, sets
 * a preview size of at most 320 per side and adds a new DECameraSurfaceView to recordFeedback. The
 * record button builds and starts a MediaRecorder on that camera. The pause button stops the
 * recorder, closes the camera and loads the file into the VideoView. recordStatus decides which
 * controls showRecordStatus shows, and the activity returns only a result code (OK or CANCELED).
 */
package com.zalrato.common.videoRecording;

import android.app.ActionBar;
import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.zalrato.common.R;

import java.util.List;

public class DEVideoRecorderOld extends Activity {
    /**
     * Intent extra key for the output file path; onCreate reads it through getExtras(), so the
     * launch intent must carry extras containing this key.
     */
    public static final String FILE_NAME_EXTRA = "fileName";
    /**
     * Values of recordStatus: STATUS_STARTED shows record and rotate, STATUS_RECORDING shows only
     * pause, and STATUS_CONFIRM shows play, cancel and confirm over the VideoView.
     */
    private static final int STATUS_STARTED = 0;
    private static final int STATUS_RECORDING = 1;
    private static final int STATUS_CONFIRM = 2;
    Button recordButton;
    Button pauseButton;
    Button playButton;
    Button confirmButton;
    Button cancelButton;
    Button rotateCamera;
    Camera.Parameters camParams;
    Camera camera;
    Camera.CameraInfo info;
    /**
     * Index into cameraIds, advanced modulo the camera count by the rotate button; onCreate starts
     * it at 0.
     */
    int cameraIndex;
    /**
     * Filled by getCameraList with 0..n-1. It stays unassigned when the device reports no cameras,
     * so the array access in initCamera throws and the caller shows its toast.
     */
    int[] cameraIds;
    private FrameLayout recordFeedback;
    private MediaRecorder mediaRecorder;
    private String videoFileName;
    private VideoView videoViewer;
    public int recordStatus;
    /**
     * Replaced on each initCamera and removed from recordFeedback by stopCamera;
     * startMediaRecorder records to its surface.
     */
    DECameraSurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.view_video_recorder_old);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        final Activity activity = this;
        videoViewer = (VideoView) findViewById(R.id.video_viewer);
        recordFeedback = (FrameLayout) findViewById(R.id.record_feedback);
        // Recording, playback and the result all use this path; it is passed to setOutputFile and
        // setVideoPath unchanged.
        videoFileName = this.getIntent().getExtras().getString(FILE_NAME_EXTRA);
        recordStatus = STATUS_STARTED;
        cameraIndex = 0;

        // A failure here only shows a toast and the buttons are still wired, so a later record
        // press fails inside startMediaRecorder and shows the start-recording error.
        try {
            initCamera();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.msg_err_device_no_camera), Toast.LENGTH_SHORT).show();
        }

        recordButton = (Button) this.findViewById(R.id.record);
        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // startMediaRecorder has already called start() when it returns, so the status
                    // moves to recording only after capture has actually begun.
                    mediaRecorder = startMediaRecorder(videoFileName);
                    recordStatus = STATUS_RECORDING;
                    showRecordStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, getString(R.string.msg_err_start_recording), Toast.LENGTH_SHORT).show();
                }
            }
        });

        pauseButton = (Button) this.findViewById(R.id.pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The file is finalized by stop(). After that the recorder is released and
                    // then the camera is closed, which leaves onPause with nothing left to
                    // release.
                    mediaRecorder.stop();
                    releaseMediaRecorder();
                    stopCamera();
                    recordStatus = STATUS_CONFIRM;
                    showRecordStatus();
                    videoViewer.setVideoPath(videoFileName);
                    // Seeking to 500 ms shows a still frame from the clip in the viewer without
                    // starting playback.
                    videoViewer.seekTo(500);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        playButton = (Button) this.findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each press restarts playback from the start of the clip instead of resuming from
                // where it stopped.
                videoViewer.seekTo(1);
                videoViewer.start();
            }
        });
        cancelButton = (Button) this.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.setResult(RESULT_CANCELED);
                activity.finish();
            }
        });
        confirmButton = (Button) this.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.setResult(RESULT_OK);
                activity.finish();
            }
        });
        rotateCamera = (Button) findViewById(R.id.rotate_camera);
        rotateCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    releaseMediaRecorder();
                    stopCamera();
                    // Closes the current camera and opens the next one in turn. With 2 cameras,
                    // index 1 becomes (1 + 1) % 2 = 0, so presses alternate between the two.
                    int camCount = cameraIds.length;
                    if (camCount > 0) {
                        cameraIndex = (cameraIndex + 1) % camCount;
                        initCamera();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Shows the STATUS_STARTED controls whether or not the camera opened.
        showRecordStatus();
        super.onCreate(savedInstanceState);
    }

    /**
     * Converts the display rotation to degrees and combines it with the sensor mount angle. Back
     * camera with sensor 90 and display at 90: (90 - 90 + 360) % 360 = 0. Front camera with sensor
     * 270 and display at 90: (270 + 90) % 360 = 0. The same value is used as the recorder's
     * orientation hint.
     */
    public int getCorrectCameraOrientation(Camera.CameraInfo info) {

        int rotation = getWindowManager().getDefaultDisplay()
                .getRotation();

        int degrees = 0;

        // Any rotation value outside the four constants leaves degrees at 0.
        switch (rotation) {

            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;

        }


        int result = 0;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = result % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Camera ids are assumed to be the contiguous range 0..count-1, so cameraIds[i] == i.
     */
    private void getCameraList() throws Exception {
        int camCount = Camera.getNumberOfCameras();
        if (camCount > 0) {
            cameraIds = new int[camCount];
            for (int i = 0; i < camCount; i++) {
                cameraIds[i] = i;
            }
        }
    }

    /**
     * Re-enumerates cameras on every call, so the rotate button always wraps over the current
     * count. If no supported size fits within 320, bestSize is null and setPreviewSize throws. In
     * that case the camera opened just before is still held in the camera field.
     */
    public void initCamera() throws Exception {
        getCameraList();
        int cameraId = cameraIds[cameraIndex];
        info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        camera = Camera.open(cameraId);
        camParams = camera.getParameters();
        Camera.Size bestSize = bestCameraSize();
        camParams.setPreviewSize(bestSize.width, bestSize.height);
        camera.setParameters(camParams);
        int orientation = getCorrectCameraOrientation(info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera gets an extra half turn: a computed 0 becomes 180 and 270 becomes 90.
            camera.setDisplayOrientation((orientation + 180) % 360);
        } else {
            camera.setDisplayOrientation(orientation);
        }
        surfaceView = new DECameraSurfaceView(this, camera);
        recordFeedback.addView(surfaceView);

    }

    /**
     * Reads camParams, so the camera must be open. Video sizes are used when reported, otherwise
     * preview sizes. The widest size with both sides at most 320 wins, and equal widths keep the
     * first one. From 176x144, 320x240 and 640x480 it picks 320x240. It returns null when none
     * fits.
     */
    public Camera.Size bestCameraSize() {
        Camera.Size bestSize = null;
        List<Camera.Size> sizes = camParams.getSupportedVideoSizes();
        if (sizes == null) {
            sizes = camParams.getSupportedPreviewSizes();
        }
        for (Camera.Size currSize : sizes) {
            if (currSize.width <= 320 && currSize.height <= 320) {
                if (bestSize == null || bestSize.width < currSize.width) {
                    bestSize = currSize;
                }
            }
        }
        return bestSize;
    }

    /**
     * The calls follow the order MediaRecorder requires: unlock the camera before setCamera, set
     * the sources before setProfile, set the output file and size before prepare, and call prepare
     * before start. The new recorder is also stored in the field, so releaseMediaRecorder can free
     * it even when a later step throws.
     */
    public MediaRecorder startMediaRecorder(String fileName) throws Exception {
        mediaRecorder = new MediaRecorder();
        Camera.Size bestSize = bestCameraSize();
        if (bestSize != null) {
            int cameraId = cameraIds[cameraIndex];
            mediaRecorder.setOrientationHint(getCorrectCameraOrientation(info));
            camera.unlock();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // The QUALITY_HIGH profile is only a base. Format, codecs, frame size, frame rate, bit
            // rate and channel count are then overwritten.
            CamcorderProfile profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
            profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
            profile.videoCodec = MediaRecorder.VideoEncoder.H264;
            // Keeps the profile's aspect direction: a landscape profile becomes 320x240 and a
            // portrait one becomes 240x320.
            if (profile.videoFrameWidth > profile.videoFrameHeight) {
                profile.videoFrameWidth = 320;
                profile.videoFrameHeight = 240;
            } else {
                profile.videoFrameWidth = 240;
                profile.videoFrameHeight = 320;
            }
            profile.videoFrameRate = 15;
            profile.videoBitRate = 256000;
            profile.audioChannels = 1;
            // 104857600 bytes is 100 × 1024 × 1024, that is 100 MiB.
            mediaRecorder.setMaxFileSize(104857600);
            mediaRecorder.setProfile(profile);
            mediaRecorder.setOutputFile(fileName);
            // Called after setProfile, so the recorded frame size is the camera size chosen by
            // bestCameraSize, not the 320x240 written into the profile.
            mediaRecorder.setVideoSize(bestSize.width, bestSize.height);
            mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            mediaRecorder.prepare();
            mediaRecorder.start();
            return mediaRecorder;
        }
        throw new IllegalStateException("Erro ao detectar a camera!!!");
    }

    /**
     * Does nothing when no camera is open. This makes a second call, for example from onPause
     * after the pause button has already closed the camera, a no-op.
     */
    public void stopCamera() throws Exception {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            recordFeedback.removeView(surfaceView);
            surfaceView = null;
            camera = null;
        }
    }

    /**
     * Releases the recorder and clears the field, so the next recording creates its own.
     */
    public void releaseMediaRecorder() throws Exception {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * Only STATUS_CONFIRM changes videoViewer visibility; the other two states leave it as it was.
     */
    private void showRecordStatus() {
        switch (recordStatus) {
            case STATUS_STARTED: {
                recordButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                recordFeedback.setVisibility(View.VISIBLE);
                rotateCamera.setVisibility(View.VISIBLE);
                break;
            }
            case STATUS_RECORDING: {
                recordButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                recordFeedback.setVisibility(View.VISIBLE);
                rotateCamera.setVisibility(View.GONE);
                break;
            }
            case STATUS_CONFIRM: {
                recordButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                recordFeedback.setVisibility(View.GONE);
                videoViewer.setVisibility(View.VISIBLE);
                rotateCamera.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        // Frees the recorder with reset() and release() without calling stop(), and leaves
        // recordStatus unchanged. onResume then reopens the camera and switches a recording in
        // progress back to STATUS_STARTED.
        super.onPause();
        try {
            releaseMediaRecorder();
            stopCamera();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera released in onPause, unless the recording is awaiting confirmation.
        if (camera == null && recordStatus != STATUS_CONFIRM) {
            try {
                initCamera();
                // The status is reset only when initCamera succeeds; after a failure the previous
                // controls stay visible.
                recordStatus = STATUS_STARTED;
                showRecordStatus();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.msg_err_device_no_camera), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only delegates, so recordStatus and cameraIndex are not kept across recreation and
        // onCreate starts again from STATUS_STARTED with camera 0.
        super.onSaveInstanceState(outState);
    }


}
