/*
 * Tests uploads through the AWS SDK against the local AwsStub.java program, which stores each
 * uploaded object as a file under target/s3-stub. The stub is started once per class after the
 * bucket folder is cleared, and it is destroyed at the end. Each test writes files into the app's
 * RoadSensing folder, starts the activity and enables uploads in Settings. It then takes the
 * service intents that the app started and runs each one with runService. runService waits for the
 * SDK's transfer threads to end, so that one upload cannot overlap with the next.
 */
package edu.cmu.ri.roadsensing;

import static edu.cmu.ri.roadsensing.StartTest.click;
import static edu.cmu.ri.roadsensing.StartTest.done;
import static edu.cmu.ri.roadsensing.StartTest.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Random;

/** Uploads through the real AWS SDK to the stand-in stubs/AwsStub.java, started here. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final File BUCKET = new File("target/s3-stub/roadsensing-test");
    private static Process stub;

    private MainActivity activity;
    private File folder;

    @BeforeClass
    public static void startStub() throws Exception {
        // Clears objects left by an earlier run so that every file in the bucket comes from this
        // run.
        for (File old : BUCKET.exists() ? BUCKET.listFiles() : new File[0]) {
            old.delete();
        }
        // Starts the stub with the java launcher of the running JVM, as a single-file source
        // program. It merges the stub's error output into its normal output so both can be read
        // from one stream.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AwsStub.java",
                "target/s3-stub").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        String line = out.readLine();
        // Blocks until the stub prints a line containing "listening". If the output ends first,
        // line is null and the assertion below fails.
        while (line != null && !line.contains("listening")) {
            line = out.readLine();
        }
        assertNotNull("the S3 stand-in did not start", line);
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @Before
    public void setUp() {
        Device.setUp();
        folder = new File(Environment.getExternalStorageDirectory(), "RoadSensing");
        folder.mkdirs();
    }

    @Test
    public void enablingUploadSendsEveryFileAndDeletesIt() throws Exception {
        byte[] small = write("VID_small.mp4", 100000);
        // The large file is 17 × 1024 × 1024 + 3 = 17825795 bytes, which checks a size that is not
        // a round multiple.
        byte[] large = write("VID_large.mp4", 17 * 1024 * 1024 + 3);
        activity = Device.start();
        // Before uploads are enabled, the app has started no upload service.
        assertNull(services().getNextStartedService());

        enableUpload();
        // Enabling uploads starts one service per file, so exactly two intents are queued and no
        // third one follows.
        runService(services().getNextStartedService());
        runService(services().getNextStartedService());
        assertNull(services().getNextStartedService());

        assertArrayEquals(small, Files.readAllBytes(new File(BUCKET, "VID_small.mp4").toPath()));
        assertArrayEquals(large, Files.readAllBytes(new File(BUCKET, "VID_large.mp4").toPath()));
        // The local folder ends up empty, which shows that each file is deleted after its upload.
        assertEquals(0, folder.listFiles().length);
    }

    @Test
    public void fileGoneBeforeUploadSendsNothing() throws Exception {
        write("VID_gone.mp4", 1000);
        activity = Device.start();
        enableUpload();
        Intent intent = services().getNextStartedService();
        // The intent carries the bucket name that was saved in Settings, so enableUpload must set
        // the bucket before turning uploads on.
        assertEquals("roadsensing-test", intent.getStringExtra("S3_BUCKET"));
        new File(folder, "VID_gone.mp4").delete();
        runService(intent);
        assertFalse(new File(BUCKET, "VID_gone.mp4").exists());
    }

    private byte[] write(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding the generator with the size makes the content repeatable for each file size.
        new Random(size).nextBytes(bytes);
        Files.write(new File(folder, name).toPath(), bytes);
        return bytes;
    }

    private void enableUpload() {
        click(activity, R.id.settingsButton);
        // The identity pool and bucket are saved with Done before the spinner enables uploads, so
        // the services started by that selection see both values.
        done(activity, R.id.identityPoolID, "us-east-1:4b2a0f3e-0000-4000-8000-000000000000");
        done(activity, R.id.bucketName, "roadsensing-test");
        select(activity, R.id.uploads3Spinner, 1);
    }

    private static boolean transferWorkerAlive() {
        // Detects the SDK's transfer workers by the thread name prefix
        // "s3-transfer-manager-worker".
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith("s3-transfer-manager-worker"));
    }

    private static ShadowApplication services() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Plays Android's part: runs the service with the intent that the app started. The upload's
     * worker threads must end with it.
     */
    private static void runService(Intent intent) throws InterruptedException {
        // onHandleIntent is protected, so it is called by reflection. It runs the upload on the
        // test thread.
        RSS3UploadService service = Robolectric.buildService(RSS3UploadService.class, intent).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // Polls up to 50 times at 100 ms, which is about 5 s, for the transfer workers to finish,
        // then fails if any are still alive.
        for (int wait = 0; wait < 50 && transferWorkerAlive(); wait++) {
            Thread.sleep(100);
        }
        assertFalse("s3-transfer-manager-worker threads left running", transferWorkerAlive());
    }
}
