/*
 * Sets up a simulated phone for Robolectric tests so that MainActivity finds a back camera, a
 * time-lapse camcorder profile, free storage and two sensors. Call setUp before start, because
 * start builds the activity, and the activity reads these values while it is created. start then
 * calls surfaceCreated by hand on the preview's callbacks. Without that call the camera never
 * reaches previewing. Recorder replaces MediaRecorder.setParameter and collects each parameter in
 * a static list. setUp clears that list so that one test's parameters do not carry into the next
 * test.
 */
package edu.cmu.ri.roadsensing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test helper that plays the phone's part under Robolectric: a back camera with video sizes and
 * zoom, a time-lapse camcorder profile, free space, an accelerometer and a magnetic-field sensor,
 * and the preview surface being created once the app has added it.
 */
final class Device {
    /** Free blocks of ShadowStatFs.BLOCK_SIZE (4096) bytes: about 4 GB. */
    static final int FREE_BLOCKS = 1000000;

    private Device() {
    }

    /**
     * Clears first because Recorder.parameters is static and keeps its contents across tests in
     * the same JVM.
     */
    static void setUp() {
        Recorder.parameters.clear();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Opens the camera only to reach its parameters, then releases it so the app can open
        // camera 0 itself. The zoom ratios give 1.0x to 3.0x over indexes 0 to 3.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("video-size-values", "1920x1080,1280x720");
        parameters.set("picture-size-values", "2560x1920,1280x960");
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "3");
        parameters.set("zoom-ratios", "100,150,200,300");
        parameters.set("zoom", "0");
        camera.release();
        // The 1920x1080 frame size of this profile is the video size that RecordingTest expects on
        // the recorder. Profiles are keyed by camera 0 and QUALITY_TIME_LAPSE_HIGH.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH,
                        2, 1, 10000000, 30, 1920, 1080, 0, 0, 0, 0));
        // With 4096-byte blocks, 1000000 blocks is 4,096,000,000 bytes. That is far more than five
        // times the 50 MB default file size, so recording is allowed.
        setFreeBlocks(FREE_BLOCKS);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Registering both sensors makes getDefaultSensor return them for these types, both in the
        // app and in the tests.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /**
     * Passes the same number as the total, free and available block count for external storage.
     */
    static void setFreeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    /** Starts MainActivity as Android does and lets its preview surface be created. */
    static MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        return createSurface(controller.setup().get());
    }

    static MainActivity createSurface(MainActivity activity) {
        // The app's preview view is taken to be the first child of this layout.
        LinearLayout preview = activity.findViewById(R.id.previewLinearLayout);
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((RSPreviewSurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        // Robolectric creates no real surface, so each registered callback is told that the
        // surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    /** The recorder's native parameters (setCaptureRate's "time-lapse-fps=..."), which Robolectric drops. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Holds every parameter string in the order it arrived, duplicates included, until the
         * next setUp.
         */
        static final List<String> parameters = new ArrayList<>();

        @Implementation
        protected void setParameter(String parameter) {
            parameters.add(parameter);
        }
    }
}
