/*
 * Tests the settings screen. It checks the defaults shown, how choices are saved to shared
 * preferences, and what takes effect when MainActivity next starts through Device.start. The tests
 * also check that stored settings are reset when the app version or the stored lists of
 * resolutions and locations change. They cover the alert shown when no SD card is present,
 * deleting all data after a yes/no dialog, and the License and Terms screens returning to
 * Settings. Leaving Settings builds a new camera controller whose preview surface must be created
 * again.
 */
package edu.cmu.ri.roadsensing;

import static edu.cmu.ri.roadsensing.StartTest.camera;
import static edu.cmu.ri.roadsensing.StartTest.cameraState;
import static edu.cmu.ri.roadsensing.StartTest.click;
import static edu.cmu.ri.roadsensing.StartTest.controller;
import static edu.cmu.ri.roadsensing.StartTest.done;
import static edu.cmu.ri.roadsensing.StartTest.recorder;
import static edu.cmu.ri.roadsensing.StartTest.select;
import static edu.cmu.ri.roadsensing.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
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
        Camera camera = camera(activity);
        click(activity, R.id.settingsButton);
        // Opening Settings releases the camera that the main screen held.
        assertTrue(shadowOf(camera).isReleased());
        assertEquals("Video", selected(R.id.recordTypeSpinner));
        assertEquals("1920 x 1080", selected(R.id.resolutionsSpinner));
        assertEquals("10", selected(R.id.frameRateSpinner));
        assertEquals("Internal Memory", selected(R.id.dataLocationsSpinner));
        assertEquals("Disabled", selected(R.id.uploads3Spinner));
        assertEquals("us-east-1", selected(R.id.regionsSpinner));
        assertEquals("50", selected(R.id.maxfilesizeSpinner));
        assertEquals("unknown", text(activity, R.id.fileIdentifier));

        // Position 3 of the max file size spinner becomes 10485760 bytes (10 × 1048576) on the
        // next recording. Position 3 of the frame rate spinner becomes "time-lapse-fps=2.0", and
        // position 1 of the resolutions spinner becomes a 1280-wide video.
        select(activity, R.id.maxfilesizeSpinner, 3);
        select(activity, R.id.frameRateSpinner, 3);
        select(activity, R.id.resolutionsSpinner, 1);
        assertEquals(3, preferences().getInt("SELECTED_MAX_FILE_SIZE", -1));
        // Text fields are saved only when the keyboard's Done is pressed, so each one goes through
        // done. The identifier becomes the file name's ending, "car7.mp4".
        done(activity, R.id.fileIdentifier, "car7");
        done(activity, R.id.bucketName, "road-bucket");
        assertEquals("road-bucket", preferences().getString("SELECTED_S3_BUCKET_NAME", ""));

        activity = Device.start();
        click(activity, R.id.startStopButton);
        ShadowMediaRecorder recorder = shadowOf(recorder(activity));
        assertEquals(10485760, recorder.getMaxFileSize());
        assertTrue(Device.Recorder.parameters.contains("time-lapse-fps=2.0"));
        assertEquals(1280, recorder.getVideoWidth());
        assertTrue(recorder.getOutputPath().endsWith("car7.mp4"));
    }

    @Test
    public void imagesHideFrameRateAndListPictureSizes() {
        click(activity, R.id.settingsButton);
        // Position 0 of the record type is images. This hides the frame rate row and fills the
        // resolutions spinner from the picture sizes, the first of which is 2560 x 1920.
        select(activity, R.id.recordTypeSpinner, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.frameRateLayout).getVisibility());
        assertEquals("2560 x 1920", selected(R.id.resolutionsSpinner));
        assertEquals(0, preferences().getInt("RECORD_TYPE", -1));
    }

    @Test
    public void storedSettingsResetWhenVersionResolutionsOrLocationsChange() {
        // Each entry changes one stored key. An int entry, marked by a null value, changes
        // VERSION; a string entry changes a stored list. In each case the next start resets
        // SELECTED_MAX_FILE_SIZE from 3 to 1. The empty last entry changes nothing, and the 3
        // stays.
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
        // Sets external storage as mounted before start so the app sees it, yet it still does not
        // accept the SD Card choice.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Device.start();
        click(activity, R.id.settingsButton);
        select(activity, R.id.dataLocationsSpinner, 1);
        assertEquals("No SD Card found! Can only use internal memory",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused choice leaves the stored location at 0, which is internal memory.
        assertEquals(0, preferences().getInt("SELECTED_DATA_LOCATION", -1));

        // A card chosen before and taken out since
        preferences().edit().putInt("SELECTED_DATA_LOCATION", 1).commit();
        activity = Device.start();
        // With location 1 stored and no card available, the upload count is 0 and the next
        // recording is refused for lack of SD Card space.
        assertEquals("Files to Upload: 0", text(activity, R.id.filesToUploadText));
        click(activity, R.id.startStopButton);
        assertEquals("SD Card memory is not enough! Change to internal memory!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // Delete all data

    @Test
    public void deleteAllDataAsksThenDeletesOnlyOnYes() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "RoadSensing");
        folder.mkdirs();
        File video = new File(folder, "VID_1.mp4");
        assertTrue(video.createNewFile());
        click(activity, R.id.settingsButton);
        click(activity, R.id.deleteAllDataButton);
        // "No" leaves the file in place. The dialog has to be opened again before "Yes" can delete
        // it.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(video.exists());
        click(activity, R.id.deleteAllDataButton);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(video.exists());
    }

    // License and Terms screens, Back

    @Test
    public void licenseAndTermsReturnToSettingsAndBackRebuildsMainScreen() {
        click(activity, R.id.settingsButton);
        select(activity, R.id.maxfilesizeSpinner, 2);
        RSCameraController old = controller(activity);
        click(activity, R.id.settingsLicenseButton);
        click(activity, R.id.licenseBackButton);
        assertEquals("30", selected(R.id.maxfilesizeSpinner));
        click(activity, R.id.settingsTermsButton);
        click(activity, R.id.termsBackButton);
        assertEquals("30", selected(R.id.maxfilesizeSpinner));
        click(activity, R.id.settingsBackButton);
        // Going back from Settings builds a new controller. It reaches previewing only after its
        // surface is created again.
        assertNotSame(old, controller(activity));
        Device.createSurface(activity);
        assertEquals(RSCameraController.STATE_PREVIEWING, cameraState(activity));
        assertTrue(activity.findViewById(R.id.startStopButton).isEnabled());
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs what the button posted, such as a delete, before the test checks the result.
        ShadowLooper.idleMainLooper();
    }

    private String selected(int id) {
        return ((Spinner) activity.findViewById(id)).getSelectedItem().toString();
    }

    private SharedPreferences preferences() {
        return activity.mSharedPreferences;
    }
}
