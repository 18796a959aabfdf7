package edu.cmu.ri.roadsensing;

import static edu.cmu.ri.roadsensing.StartTest.cameraState;
import static edu.cmu.ri.roadsensing.StartTest.controller;
import static edu.cmu.ri.roadsensing.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Recorder.class)
public class SettingsTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Device.setUp();
        activity = Device.start();
    }

    // Settings screen

    @Test
    public void settingsShowDefaultsAndChoicesApplyOnNextStart() {
        Camera camera = ReflectionHelpers.getField(controller(activity), "mCamera");
        click(R.id.settingsButton);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals("Video", selected(R.id.recordTypeSpinner));
        assertEquals("1920 x 1080", selected(R.id.resolutionsSpinner));
        assertEquals("10", selected(R.id.frameRateSpinner));
        assertEquals("Internal Memory", selected(R.id.dataLocationsSpinner));
        assertEquals("Disabled", selected(R.id.uploads3Spinner));
        assertEquals("us-east-1", selected(R.id.regionsSpinner));
        assertEquals("50", selected(R.id.maxfilesizeSpinner));
        assertEquals("unknown", text(activity, R.id.fileIdentifier));

        select(R.id.maxfilesizeSpinner, 3);
        select(R.id.frameRateSpinner, 3);
        select(R.id.resolutionsSpinner, 1);
        assertEquals(3, preferences().getInt("SELECTED_MAX_FILE_SIZE", -1));
        EditText identifier = activity.findViewById(R.id.fileIdentifier);
        identifier.setText("car7");
        identifier.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditText bucket = activity.findViewById(R.id.bucketName);
        bucket.setText("road-bucket");
        bucket.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("road-bucket", preferences().getString("SELECTED_S3_BUCKET_NAME", ""));

        activity = Device.start();
        click(R.id.startStopButton);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(controller(activity), "mMediaRecorder"));
        assertEquals(10485760, recorder.getMaxFileSize());
        assertTrue(Device.Recorder.parameters.contains("time-lapse-fps=2.0"));
        assertEquals(1280, recorder.getVideoWidth());
        assertTrue(recorder.getOutputPath().endsWith("car7.mp4"));
    }

    @Test
    public void imagesHideFrameRateAndListPictureSizes() {
        click(R.id.settingsButton);
        select(R.id.recordTypeSpinner, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.frameRateLayout).getVisibility());
        assertEquals("2560 x 1920", selected(R.id.resolutionsSpinner));
        assertEquals(0, preferences().getInt("RECORD_TYPE", -1));
    }

    @Test
    public void storedSettingsResetWhenVersionResolutionsOrLocationsChange() {
        String[][] changes = {{"VERSION", null}, {"VIDEO_RESOLUTIONS", "640 x 480 | "},
                {"IMAGE_RESOLUTIONS", ""}, {"DATA_LOCATIONS", "Internal Memory | SD Card | "}, {}};
        for (String[] change : changes) {
            SharedPreferences.Editor editor = preferences().edit().putInt("SELECTED_MAX_FILE_SIZE", 3);
            if (change.length > 0 && change[1] == null) {
                editor.putInt(change[0], 3);
            } else if (change.length > 0) {
                editor.putString(change[0], change[1]);
            }
            editor.commit();
            activity = Device.start();
            assertEquals(change.length > 0 ? 1 : 3, preferences().getInt("SELECTED_MAX_FILE_SIZE", -1));
        }
    }

    @Test
    public void sdCardWithoutCardShowsAlertAndKeepsInternalMemory() {
        preferences().edit().putString("DATA_LOCATIONS", "Internal Memory | SD Card | ").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Device.start();
        click(R.id.settingsButton);
        select(R.id.dataLocationsSpinner, 1);
        assertEquals("No SD Card found! Can only use internal memory",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, preferences().getInt("SELECTED_DATA_LOCATION", -1));
    }

    // Delete all data

    @Test
    public void deleteAllDataAsksThenDeletesOnlyOnYes() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "RoadSensing");
        folder.mkdirs();
        File video = new File(folder, "VID_1.mp4");
        assertTrue(video.createNewFile());
        click(R.id.settingsButton);
        click(R.id.deleteAllDataButton);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(video.exists());
        click(R.id.deleteAllDataButton);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(video.exists());
    }

    // License and Terms screens, Back

    @Test
    public void licenseAndTermsReturnToSettingsAndBackRebuildsMainScreen() {
        click(R.id.settingsButton);
        select(R.id.maxfilesizeSpinner, 2);
        RSCameraController old = controller(activity);
        click(R.id.settingsLicenseButton);
        click(R.id.licenseBackButton);
        assertEquals("30", selected(R.id.maxfilesizeSpinner));
        click(R.id.settingsTermsButton);
        click(R.id.termsBackButton);
        assertEquals("30", selected(R.id.maxfilesizeSpinner));
        click(R.id.settingsBackButton);
        assertNotSame(old, controller(activity));
        Device.createSurface(activity);
        assertEquals(RSCameraController.STATE_PREVIEWING, cameraState(activity));
        assertTrue(activity.findViewById(R.id.startStopButton).isEnabled());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void select(int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    private String selected(int id) {
        return ((Spinner) activity.findViewById(id)).getSelectedItem().toString();
    }

    private SharedPreferences preferences() {
        return activity.mSharedPreferences;
    }
}
