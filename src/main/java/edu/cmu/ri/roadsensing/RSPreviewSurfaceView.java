package edu.cmu.ri.roadsensing;

import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Tracks whether the underlying surface exists. Camera preview and MediaRecorder bind to this
 * view's holder, which needs a created surface.
 */
public class RSPreviewSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Constants for debugging statements.
	 */
	private static String LOG_TAG = "RoadSensing|PreviewSurfView";
	
	/**
	 * States used for synchronization
	 */
	public static int
		STATE_NOT_CREATED = 0,
		STATE_CREATED = 1;
	
	/**
	 * Pointers to other components.
	 */
	private MainActivity mMainActivity = null;
	
	/**
	 * State information.
	 */
	private int mSurfaceState = STATE_NOT_CREATED;
	
	///////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	// "CONSTRUCTOR"
	///////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
    /* Must call this constructor to initialize the SurfaceView */
    public RSPreviewSurfaceView(MainActivity mainActivity) {
        super(mainActivity);
        mMainActivity = mainActivity;
        
        // Install a SurfaceHolder.Callback so we get notified when the underlying surface is created and destroyed.
        getHolder().addCallback(this);
    }
    
    ///////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	// FUNCTIONS FROM SurfaceHolder.Callback() TO MANAGE THE LIFECYCLE OF THE SURFACE
	///////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v(LOG_TAG, "surfaceCreated()");
		mSurfaceState = STATE_CREATED;
		// The activity is notified only once the surface exists, so it can start the camera at
		// that point.
		mMainActivity.update(MainActivity.ACTION_SURFACE_CHANGED_STATE);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.v(LOG_TAG, "surfaceChanged()");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v(LOG_TAG, "surfaceDestroyed()");
		// After this the holder's surface can no longer be used for preview.
		mSurfaceState = STATE_NOT_CREATED;
	}
	
	public int getState() {
		return mSurfaceState;
	}
	
}
