/*
 * Runs the app under Robolectric so its main screen can be seen without a device. The test sets up
 * the simulated phone with Device, starts MainActivity, and drains the main looper. It then prints
 * the camera state, whether the two main buttons are enabled, and three status texts. Finally it
 * draws the window's decor view into a bitmap and writes it as a PNG. NATIVE graphics mode is what
 * lets the view actually draw pixels, and the qualifiers fix a 640×360 dp landscape screen.
 */
package edu.cmu.ri.roadsensing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * Starts the app: run with mvn test -Dtest=RoadSensingLauncher. It plays the device's part
 * (Device), starts MainActivity as Android does, prints the main screen's state and writes a
 * picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class RoadSensingLauncher {
    @Test
    public void start() throws Exception {
        Device.setUp();
        MainActivity activity = Device.start();
        ShadowLooper.idleMainLooper();
        // The controller is a private field, so it is read by reflection under the field name
        // mCameraController.
        RSCameraController camera = ReflectionHelpers.getField(activity, "mCameraController");
        System.out.println("camera state:      " + camera.getState());
        System.out.println("Start/Stop:        " + enabled(activity, R.id.startStopButton));
        System.out.println("Settings:          " + enabled(activity, R.id.settingsButton));
        for (int id : new int[] {R.id.zoomText, R.id.filesToUploadText, R.id.versionText}) {
            // trim removes the leading and trailing whitespace these labels may carry, so the
            // printed lines line up.
            System.out.println(((TextView) activity.findViewById(id)).getText().toString().trim());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. It must be created after start, because
        // only then does the view have a size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture:           target/main-screen.png");
    }

    private static String enabled(MainActivity activity, int id) {
        return activity.findViewById(id).isEnabled() ? "enabled" : "disabled";
    }
}
