/*
 * Checks that MainActivity starts into a previewing main screen and that the options menu can be
 * created and used. It also holds the static helpers that the other test classes import. These
 * helpers read the private camera controller, camera and recorder by reflection, and they click,
 * select or type into views and then run whatever the main looper has pending. Each helper looks
 * up views by id in the given activity, so it works on whichever activity the caller started most
 * recently.
 */
package edu.cmu.ri.roadsensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void startOpensMainScreenPreviewing() {
        MainActivity activity = Device.start();
        // Drains the main looper so work the app posted during start has finished before the state
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals(RSCameraController.STATE_PREVIEWING, cameraState(activity));
        assertEquals("1.0x", text(activity, R.id.zoomText));
        assertTrue(activity.findViewById(R.id.startStopButton).isEnabled());
        assertTrue(activity.findViewById(R.id.settingsButton).isEnabled());
        assertEquals("Files to Upload: 0", text(activity, R.id.filesToUploadText));
        assertTrue(text(activity, R.id.versionText).endsWith("Version 0.3.2"));
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static RSCameraController controller(MainActivity activity) {
        // Reads the private field mCameraController. A new activity, or a return from Settings,
        // replaces this controller, so callers read it again each time.
        return ReflectionHelpers.getField(activity, "mCameraController");
    }

    static Camera camera(MainActivity activity) {
        return ReflectionHelpers.getField(controller(activity), "mCamera");
    }

    static MediaRecorder recorder(MainActivity activity) {
        // Returns the controller's current recorder, which is null after a failed setup. It
        // becomes a new object whenever recording restarts on a new file.
        return ReflectionHelpers.getField(controller(activity), "mMediaRecorder");
    }

    /** Taps a view as a user would and lets what it posted run. */
    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void select(MainActivity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Drains the looper because the spinner reports a selection to its listener only through a
        // posted message.
        ShadowLooper.idleMainLooper();
    }

    /** Types a text and presses the keyboard's Done. */
    static void done(MainActivity activity, int editTextId, String text) {
        EditText editText = activity.findViewById(editTextId);
        editText.setText(text);
        // The app saves the field in its Done handler, so setting the text without this call saves
        // nothing.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    static int cameraState(MainActivity activity) {
        return controller(activity).getState();
    }
}
