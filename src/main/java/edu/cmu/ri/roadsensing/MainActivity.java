/*
 * Runs the single screen of a road-recording app: it builds the camera preview UI, starts and
 * stops image or video recording, and switches between the main, settings, license and terms
 * layouts. Every button press and lifecycle event is turned into an ACTION_ code and sent to
 * update(), which picks a step from the action and the camera controller's current state. The
 * controller and settings objects are rebuilt on each construct and released on destruct. A
 * half-second timer, running while constructed, shows the video file size and upload count and
 * restarts recording when the video file stays at 32 bytes.
 */
package edu.cmu.ri.roadsensing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.io.File;

public class MainActivity extends Activity
{
	private static final String LOG_TAG = "RoadSensing|MainAct";
	private static final String AppVersionString = "                                           Version 0.3.2";

	/**
	 * Action codes for update(); only the combination of code and camera state decides what
	 * happens, so one code can mean different steps.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_CONSTRUCT = 1;
	public static final int ACTION_DESTRUCT = 2;
	public static final int ACTION_CAMERA_CHANGED_STATE = 3;
	public static final int ACTION_SURFACE_CHANGED_STATE = 4;
	public static final int ACTION_START_STOP_CLICK = 5;
	public static final int ACTION_SETTINGS_CLICK = 6;
	public static final int ACTION_SETTINGS_LICENSE_CLICK = 7;
	public static final int ACTION_SETTINGS_TERMS_CLICK = 8;
	public static final int ACTION_SETTINGS_BACK_CLICK = 9;
	public static final int ACTION_LICENSE_BACK_CLICK = 10;
	public static final int ACTION_TERMS_BACK_CLICK = 11;
	public static final int ACTION_EXIT_CLICK = 12;

	/**
	 * Private preferences loaded in onCreate and passed to both the camera controller and the
	 * settings object.
	 */
	public SharedPreferences mSharedPreferences = null;

	private RSCameraController mCameraController = null;
	private RSSettings mSettings = null;
	private LinearLayout mPreviewLinearLayout = null;
	private RSPreviewSurfaceView mPreviewSurfaceView = null;

	/**
	 * Video file seen on the previous timer tick; the stall check compares it by reference with
	 * the controller's current file.
	 */
	File mVideoFile = null;
	/**
	 * Number of consecutive timer ticks the same video file has stayed at exactly 32 bytes.
	 */
	int mVideoCounter = 0;
	/**
	 * Ticks left until the upload count is refreshed.
	 */
	int mFileUpdateCounter = 0;

	// timer for periodically updating gui
	Handler timerHandler = new Handler();
	Runnable timerRunnable = new Runnable()
	{
		@Override
		public void run() {
			// The file is assigned further down in the same tick, so the first tick after
			// recording switches to a new file always resets the count to 0.
			if (mCameraController != null && mCameraController.isRecordingVideo()
					&& mVideoFile == mCameraController.getVideoFile() && mVideoFile != null
					&& mVideoFile.exists() && mVideoFile.length() == 32) {
				mVideoCounter++;
			} else {
				mVideoCounter = 0;
			}
			Log.d(LOG_TAG, "timerRunnable - mVideoCounter: " + mVideoCounter);

			if (mVideoCounter > 20){
				// At 500 ms per tick, the 21st consecutive stalled tick (about 10.5 s) gets here.
				// The controller is then stepped back down to unallocated and up again to
				// recording video.
				Log.d(LOG_TAG, "timerRunnable - triggering video restart...");

				// if the video file has stayed at 32 bytes for too long, restart the video recording
				mCameraController.setState(RSCameraController.STATE_PREVIEWING);
				mCameraController.setState(RSCameraController.STATE_UNALLOCATED);
				mCameraController.setState(RSCameraController.STATE_ALLOCATED);
				mCameraController.setState(RSCameraController.STATE_PREVIEWING);
				mCameraController.setState(RSCameraController.STATE_RECORDING_VIDEO);
				mVideoCounter = 0;

				Log.d(LOG_TAG,"timerRunnable - triggering video restart... DONE");
			}

			// update the video file size display
			if (mCameraController != null && mCameraController.isRecordingVideo()) {
				mVideoFile = mCameraController.getVideoFile();
				if (mVideoFile != null && mVideoFile.exists()) {
					long sizeB = mVideoFile.length();
					int sizeMB = (int)(sizeB / 1024 / 1024);
					// Integer division gives three decimals of a mebibyte. For example, 1,572,864
					// bytes gives sizeMB 1, and 1536 * 1000 / 1024 = 1500, so 1500 % 1000 = 500,
					// shown as "1.500 MB".
					int sizeMBThousandths = (int)( (sizeB / 1024 * 1000/ 1024) % 1000 );
					TextView tv  = (TextView)findViewById(R.id.fileSizeText);
					tv.setText( "Current File Size: " + sizeMB + "." + String.format("%03d", sizeMBThousandths) + " MB" );
				} else {
					TextView tv  = (TextView)findViewById(R.id.fileSizeText);
					tv.setText( "" );
				}
			} else {
				TextView tv  = (TextView)findViewById(R.id.fileSizeText);
				tv.setText( "" );
			}

			// update the number of items left to be uploaded
			mFileUpdateCounter--;
			// The counter starts at 0, so the first tick refreshes at once. Resetting it to 20
			// makes the following refreshes come every 21 ticks, about 10.5 s, which limits how
			// often the media file list is fetched.
			if (mFileUpdateCounter < 0) {
				TextView tv  = (TextView)findViewById(R.id.filesToUploadText);
				tv.setText("Files to Upload: " + mSettings.getAllMediaFiles().length);
				mFileUpdateCounter = 20;
			}

			// re-trigger this timer in half a second
			timerHandler.postDelayed(this, 500);
		}
	};

	
	/**
	 * Maps a clicked view's id to an action code; ids not listed here are ignored.
	 */
	public void click( View view ) {
		switch ( view.getId() ) {
			case R.id.startStopButton:
				update(ACTION_START_STOP_CLICK);
				break;

			case R.id.settingsButton:
				update(ACTION_SETTINGS_CLICK);
				break;

			case R.id.exitButton:
				update(ACTION_EXIT_CLICK);
				break;

			case R.id.licenseBackButton:
				update(ACTION_LICENSE_BACK_CLICK);
				break;

			case R.id.settingsLicenseButton:
				update(ACTION_SETTINGS_LICENSE_CLICK);
				break;

			case R.id.settingsTermsButton:
				update(ACTION_SETTINGS_TERMS_CLICK);
				break;

			case R.id.settingsBackButton:
				update(ACTION_SETTINGS_BACK_CLICK);
				break;

			case R.id.termsBackButton:
				update(ACTION_TERMS_BACK_CLICK);
				break;
		}
	}


	/**
	 * Only the first matching branch runs, so the order of this else-if chain matters wherever two
	 * branches test the same action.
	 */
	public void update( int action ) {
		Log.v(LOG_TAG, "update with action: " + action);

		if (action == ACTION_CONSTRUCT) {
			setContentView(R.layout.activity_main);
			TextView tv  = (TextView)findViewById(R.id.versionText);
			tv.setText( AppVersionString );
			mPreviewLinearLayout = (LinearLayout)findViewById(R.id.previewLinearLayout);
			mCameraController = new RSCameraController(this, mSharedPreferences);
			// Both buttons stay disabled until the controller reports that it has reached the
			// allocated and previewing states.
			findViewById(R.id.startStopButton).setEnabled(false);
			findViewById(R.id.settingsButton).setEnabled(false);
			mCameraController.setState(RSCameraController.STATE_ALLOCATED);
		    mVideoFile = null;
		    mVideoCounter = 0;
		    mFileUpdateCounter = 0;
			// Starts the timer at once; ACTION_DESTRUCT removes it again.
			timerHandler.postDelayed(timerRunnable, 0);
		}
		else if (action == ACTION_CAMERA_CHANGED_STATE && mCameraController.getState() == RSCameraController.STATE_ALLOCATED) {
			mSettings = new RSSettings(this, mSharedPreferences, mCameraController);
			mCameraController.setSettings(mSettings);
			findViewById(R.id.settingsButton).setEnabled(true);
			mPreviewSurfaceView = new RSPreviewSurfaceView(this);
			mPreviewLinearLayout.addView(mPreviewSurfaceView);

			//zoom controls

			ZoomControls zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
			zoomControls.setIsZoomInEnabled(true);
			zoomControls.setIsZoomOutEnabled(true);
			zoomControls.setOnZoomInClickListener(new View.OnClickListener(){
				public void onClick(View v){
					mCameraController.zoomCamera(false);
				}
			});

			zoomControls.setOnZoomOutClickListener(new View.OnClickListener(){
				public void onClick(View v){
					mCameraController.zoomCamera(true);
					Log.v(LOG_TAG, "zoom");
				}
			});
		}
		else if (action == ACTION_SURFACE_CHANGED_STATE && mPreviewSurfaceView.getState() == RSPreviewSurfaceView.STATE_CREATED) {
			mCameraController.setPreviewSurfaceView(mPreviewSurfaceView);
			mCameraController.setState(RSCameraController.STATE_PREVIEWING);
		}
		else if (action == ACTION_CAMERA_CHANGED_STATE && mCameraController.getState() == RSCameraController.STATE_PREVIEWING) {
			findViewById(R.id.startStopButton).setEnabled(true);
		}
		else if (action == ACTION_START_STOP_CLICK && mCameraController.getState() == RSCameraController.STATE_PREVIEWING) {
			findViewById(R.id.startStopButton).setEnabled(false);
			if (mSettings.shouldRecordImages()) {
				mCameraController.setState(RSCameraController.STATE_RECORDING_IMAGES);
			}
			else {
				mCameraController.setState(RSCameraController.STATE_RECORDING_VIDEO);
			}
		}
		else if (action == ACTION_START_STOP_CLICK && ( mCameraController.getState() == RSCameraController.STATE_RECORDING_IMAGES || mCameraController.getState() == RSCameraController.STATE_RECORDING_VIDEO )) {
			// Stopping returns to previewing; that state change later re-enables the button
			// through the branch above.
			findViewById(R.id.startStopButton).setEnabled(false);
			mCameraController.setState(RSCameraController.STATE_PREVIEWING);
		}
		else if (action == ACTION_CAMERA_CHANGED_STATE && ( mCameraController.getState() == RSCameraController.STATE_RECORDING_IMAGES || mCameraController.getState() == RSCameraController.STATE_RECORDING_VIDEO )) {
			findViewById(R.id.startStopButton).setEnabled(true);
		}
		else if (action == ACTION_SETTINGS_CLICK) {
			// The camera, preview and timer are released before the settings layout replaces the
			// main one. mSettings is not cleared, so it can still set up the settings screen.
			update(ACTION_DESTRUCT);
			setContentView(R.layout.settings);
			mSettings.setUpSettingsScreen();
		}
		else if (action == ACTION_SETTINGS_LICENSE_CLICK) {
			setContentView(R.layout.license);
		}
		else if (action == ACTION_LICENSE_BACK_CLICK) {
			setContentView(R.layout.settings);
			mSettings.setUpSettingsScreen();
		}
		else if (action == ACTION_SETTINGS_TERMS_CLICK) {
			setContentView(R.layout.terms);
		}
		else if (action == ACTION_TERMS_BACK_CLICK) {
			setContentView(R.layout.settings);
			mSettings.setUpSettingsScreen();
		}
		else if (action == ACTION_SETTINGS_BACK_CLICK) {
			// ACTION_CONSTRUCT sets the main layout again and builds a new controller, so settings
			// changes apply to the new camera.
			setContentView(R.layout.activity_main);
			update(ACTION_CONSTRUCT);
		}
		else if (action == ACTION_EXIT_CLICK) {
			// Releases resources through onPause, then brings the home screen to the front with a
			// new-task intent; the activity itself is not finished.
			this.onPause();
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}
		else if (action == ACTION_DESTRUCT) {
			// The null checks let this run more than once, for example after a settings click and
			// then onPause, without failing.
			if (mCameraController != null) {
				mCameraController.setState(RSCameraController.STATE_UNALLOCATED);
				mCameraController = null;
			}
			if (mPreviewSurfaceView != null) {
				mPreviewLinearLayout.removeView(mPreviewSurfaceView);
				mPreviewSurfaceView = null;
			}
			timerHandler.removeCallbacks(timerRunnable);
		}
	}
    
    
    /**
     * Only keeps the screen on and loads preferences; the UI and camera are built in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.v(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // keep the screen on while the activity is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mSharedPreferences = this.getApplicationContext().getSharedPreferences("edu.cmu.ri.roadsensing.RSPreferences", Context.MODE_PRIVATE);
        Log.v(LOG_TAG, "sdk version:" + Build.VERSION.SDK);
    }
    
    /**
     * Rebuilds the main screen each time, so resuming from the settings layout also returns to the
     * main layout.
     */
    @Override
    protected void onResume() {
    	Log.v(LOG_TAG, "onResume()");
    	super.onResume();
        update(ACTION_CONSTRUCT);
    }

    /**
     * Releases the camera and stops the timer before the superclass handles the pause.
     */
    @Override
    protected void onPause() {
    	Log.v(LOG_TAG, "onPause()");
    	update(ACTION_DESTRUCT);
    	super.onPause();
    }

    @Override
    protected void onDestroy() {
    	Log.v(LOG_TAG, "onDestroy()");
    	super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The settings menu item is consumed without doing anything; other items go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
}
