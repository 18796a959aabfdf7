/*
 * Drives recording end to end through the main screen. It clicks buttons, injects sensor events, a
 * GPS fix and recorder callbacks, then checks the camera controller's state, the recorder's
 * settings and files, and the on-screen text. Each test starts from Device.setUp and a freshly
 * started activity. Shared helpers come from StartTest, and tick advances the main looper by 500
 * ms so the app's periodic checks run. The Recorder shadow is installed here so that the
 * time-lapse frame rate, which Robolectric would otherwise drop, can be checked.
 */
package edu.cmu.ri.roadsensing;

import static edu.cmu.ri.roadsensing.StartTest.camera;
import static edu.cmu.ri.roadsensing.StartTest.cameraState;
import static edu.cmu.ri.roadsensing.StartTest.click;
import static edu.cmu.ri.roadsensing.StartTest.controller;
import static edu.cmu.ri.roadsensing.StartTest.recorder;
import static edu.cmu.ri.roadsensing.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Recorder.class)
public class RecordingTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Device.setUp();
        activity = Device.start();
    }

    // Zoom

    @Test
    public void zoomStepsWithinRangeAndIsRestoredOnNextStart() {
        // At zoom index 0 the zoom-out button leaves the zoom at 0, so the zoom is clamped at the
        // low end.
        zoomButton(0).performClick();
        assertEquals("1.0x", text(activity, R.id.zoomText));
        assertEquals(0, camera(activity).getParameters().getZoom());
        // One step up reaches index 1, which is 150 in the zoom ratios and shows as "1.5x". It is
        // also saved under ZOOM_VALUE, which the next start reads back.
        zoomButton(1).performClick();
        assertEquals("1.5x", text(activity, R.id.zoomText));
        assertEquals(1, camera(activity).getParameters().getZoom());
        assertEquals(1, activity.mSharedPreferences.getInt("ZOOM_VALUE", -1));
        assertEquals("1.5x", text(Device.start(), R.id.zoomText));
    }

    // Record video

    @Test
    public void startStopRecordsVideoAndReturnsToPreview() throws Exception {
        click(activity, R.id.startStopButton);
        assertEquals(RSCameraController.STATE_RECORDING_VIDEO, cameraState(activity));
        ShadowMediaRecorder recorder = shadowOf(recorder(activity));
        File video = new File(recorder.getOutputPath());
        // The video goes into a RoadSensing folder on external storage. Its name holds the date,
        // time and milliseconds, then the default identifier "unknown".
        assertEquals(new File(Environment.getExternalStorageDirectory(), "RoadSensing"), video.getParentFile());
        assertTrue(video.getName().matches("VID_\\d{8}_\\d{6}_\\d{3}_unknown\\.mp4"));
        assertEquals(1920, recorder.getVideoWidth());
        assertEquals(1080, recorder.getVideoHeight());
        // 52428800 bytes is 50 × 1048576, which is the default "50" MB file size.
        assertEquals(52428800, recorder.getMaxFileSize());
        assertTrue(Device.Recorder.parameters.contains("time-lapse-fps=10.0"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals("Stop Recording", text(activity, R.id.startStopButton));
        assertEquals(Color.RED, background());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.zoomControls).getVisibility());

        try (FileOutputStream out = new FileOutputStream(video)) {
            // 1572864 bytes is 1.5 × 1048576, which the app shows as "1.500 MB" after its next
            // periodic check.
            out.write(new byte[1572864]);
        }
        tick();
        assertEquals("Current File Size: 1.500 MB", text(activity, R.id.fileSizeText));

        click(activity, R.id.startStopButton);
        assertEquals(RSCameraController.STATE_PREVIEWING, cameraState(activity));
        assertEquals("Start Recording", text(activity, R.id.startStopButton));
        assertEquals(Color.WHITE, background());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zoomControls).getVisibility());
        assertTrue(activity.findViewById(R.id.startStopButton).isEnabled());
    }

    @Test
    public void tooLittleFreeSpaceShowsOopsAndKeepsPreviewing() {
        // 5 × 52428800 / 4096 − 1 = 63999 blocks, one block short of five times the 50 MB file
        // size. That is too little, so recording is refused.
        Device.setFreeBlocks(5 * 52428800 / 4096 - 1);
        click(activity, R.id.startStopButton);
        assertEquals("Internal memory is not enough! Change to external memory!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(RSCameraController.STATE_PREVIEWING, cameraState(activity));
    }

    @Test
    public void recorderSetupFailureReleasesRecorder() {
        // Removing the camcorder profile makes recorder setup fail. The controller then drops its
        // recorder and falls back to STATE_ALLOCATED.
        ShadowCamcorderProfile.reset();
        click(activity, R.id.startStopButton);
        assertNull(recorder(activity));
        assertEquals(RSCameraController.STATE_ALLOCATED, cameraState(activity));
    }

    // Sensor log

    @Test
    public void sensorLogHoldsHeaderEventsOrientationAndGps() throws Exception {
        click(activity, R.id.startStopButton);
        String video = shadowOf(recorder(activity)).getOutputPath();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetic, new float[] {0f, 30f, -40f}).build());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.4433);
        location.setLongitude(-79.9436);
        // Simulating a GPS fix and then idling the main looper delivers the location to the app
        // while it is recording, so the fix is written to the log.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
        click(activity, R.id.startStopButton);

        // The log sits beside the video, with the same name before the first dot and ".log" in
        // place of ".mp4".
        String log = new String(Files.readAllBytes(new File(video.split("\\.")[0] + ".log").toPath()));
        assertTrue(log.startsWith("Start time:"));
        assertTrue(log.contains("\nZoom:1.0x\n"));
        assertTrue(log.contains(accelerometer.toString()));
        assertTrue(log.matches("(?s).*\\d: ACCELEROMETER 0.0 0.0 9.8\n.*"));
        assertTrue(log.matches("(?s).*\\d: MAGNETIC_FIELD 0.0 30.0 -40.0\n.*"));
        // The app writes a 9-value rotation matrix and 3 orientation values that it computes from
        // the accelerometer and magnetic-field readings.
        assertTrue(log.matches("(?s).*\\d: ROTATION( \\S+){9}\n.*"));
        assertTrue(log.matches("(?s).*\\d: ALT_ORIENTATION( \\S+){3}\n.*"));
        assertTrue(log.contains(": GPS_LAT_LONG 40.4433 -79.9436\n"));
        assertTrue(log.matches("(?s).*\nStop time:\\d{8}_\\d{6}_\\d{3}\n"));
    }

    @Test
    public void logThatCannotBeOpenedLeavesRecordingToRunAndStop() throws Exception {
        // The folder cannot be made: the place it would go is gone.
        Files.createSymbolicLink(new File(Environment.getExternalStorageDirectory(), "RoadSensing").toPath(),
                Paths.get("missing"));
        // Recording still starts even though the log cannot be written. The sensor event and the
        // stop that follow must not fail for lack of a log.
        click(activity, R.id.startStopButton);
        assertEquals(RSCameraController.STATE_RECORDING_VIDEO, cameraState(activity));
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {0f, 0f, 9.8f}).build());
        click(activity, R.id.startStopButton);
        assertEquals(RSCameraController.STATE_PREVIEWING, cameraState(activity));
    }

    // Continuous recording

    @Test
    public void maxFileSizeReachedStartsNewFile() throws Exception {
        click(activity, R.id.startStopButton);
        MediaRecorder first = recorder(activity);
        // A 2 ms pause makes sure the next file's millisecond timestamp, and so its name, differs
        // from the first file's.
        Thread.sleep(2);
        // Reaching the size limit makes the app release the first recorder and start a new one on
        // a new file, all without leaving the recording state.
        shadowOf(first).getInfoListener().onInfo(first, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        assertEquals(RSCameraController.STATE_RECORDING_VIDEO, cameraState(activity));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        assertNotEquals(shadowOf(first).getOutputPath(), shadowOf(recorder(activity)).getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder(activity)).getState());
    }

    @Test
    public void recorderErrorShowsAlertAndStopsRecording() {
        click(activity, R.id.startStopButton);
        MediaRecorder recorder = recorder(activity);
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertEquals("Camera Error. Stopping the recording. No information was lost.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertFalse(controller(activity).isRecordingVideo());
        assertEquals("Start Recording", text(activity, R.id.startStopButton));
    }

    @Test
    public void fileStuckAt32BytesRestartsRecording() throws Exception {
        click(activity, R.id.startStopButton);
        String first = shadowOf(recorder(activity)).getOutputPath();
        try (FileOutputStream out = new FileOutputStream(first)) {
            out.write(new byte[32]);
        }
        // 21 ticks of 500 ms each is 10.5 s with the file stuck at 32 bytes, and the app still
        // keeps the same file.
        for (int i = 0; i < 21; i++) {
            tick();
        }
        assertEquals(first, shadowOf(recorder(activity)).getOutputPath());
        // The pause gives the restarted file a new millisecond in its name, and one more tick
        // triggers the restart.
        Thread.sleep(2);
        tick();
        assertEquals(RSCameraController.STATE_RECORDING_VIDEO, cameraState(activity));
        assertNotEquals(first, shadowOf(recorder(activity)).getOutputPath());
    }

    // Exit

    @Test
    public void exitReleasesCameraAndStartsHome() {
        Camera camera = camera(activity);
        click(activity, R.id.exitButton);
        assertTrue(shadowOf(camera).isReleased());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    private View zoomButton(int child) {
        return ((ViewGroup) activity.findViewById(R.id.zoomControls)).getChildAt(child);
    }

    /**
     * Advances the main looper clock by 500 ms and runs whatever came due in that time.
     */
    private void tick() {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private int background() {
        return ((ColorDrawable) activity.findViewById(R.id.mainLinearLayout).getBackground()).getColor();
    }

}
