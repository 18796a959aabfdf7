/*
 * Drives the device camera through a state machine of unallocated, allocated, previewing and
 * recording video, keeping the activity's record button, zoom controls, zoom text and saved zoom
 * level in step. setState is the entry point: it calls private helpers that open, preview, record
 * or release the camera, and each helper writes mCameraState itself; setState then notifies
 * MainActivity. Recording unlocks the camera for a MediaRecorder built from RSSettings, starts an
 * RSSensorLogger tagged from the output file, and on stop reconnects the camera and triggers an
 * upload. On reaching the file-size limit, the info listener stops recording and restarts it into
 * a new file.
 */
package edu.cmu.ri.roadsensing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class RSCameraController {
	
	/**
	 * Constants for logging statements.
	 */
	private static final String LOG_TAG = "RoadSensing|CamControl";
	
	/**
	 * Different states for this component.
	 */
	public static final int
		STATE_UNALLOCATED = 0,
		STATE_ALLOCATED = 1,
		STATE_PREVIEWING = 2,
		STATE_RECORDING_IMAGES = 3,
		STATE_RECORDING_VIDEO = 4;
	
	/**
	 * State information
	 */
    private int mCameraState = STATE_UNALLOCATED;
    
	/**
	 * Pointers to other components.
	 */
    private MainActivity mMainActivity = null;
    /**
     * Source of the resolution, frame rate, size limit, storage location and output file; preview
     * and recording helpers dereference it, so setSettings must run before setState asks for
     * either.
     */
    private RSSettings mSettings = null;
    
    /**
     * Objects for camera capabilities.
     * Information is stored within them
     */
	private volatile Camera mCamera = null;
	/**
	 * Exists only while a recording is being set up or running: initRecorder creates it, and every
	 * failure path and stopRecordingVideo reset, release and null it.
	 */
	private MediaRecorder mMediaRecorder = null;
	/**
	 * Static, so it is shared by all instances; initRecorder replaces it with a new file from
	 * RSSettings for each recording, including each automatic restart after the size limit.
	 */
	private static File videoFile;
	
	/**
	 * Object used to log sensor information
	 * associated with the video.
	 */
	private RSSensorLogger mSensorLogger = null;
	
	/**
	 * Pointers to SurfaceViews
	 */
	private SurfaceView mPreviewSurfaceView = null;
	
	/**
	 * Video frames cache
	 */
	public Queue<byte[]> mCache = null;
	
	/**
	 * Zoom in and zoom out
	 */
    private SharedPreferences mSharedPreferences;
    /**
     * Background of the main layout, turned red when recording starts and white when it stops.
     */
    private LinearLayout mMainLinearLayout;
	
	///////////////////////////////////////////////////////////////////////////////////////
	// "CONSTRUCTOR"
	///////////////////////////////////////////////////////////////////////////////////////
    
	public RSCameraController(MainActivity mainActivity, SharedPreferences sharedPreferences) {
		Log.v(LOG_TAG, "Constructor");
		mMainActivity = mainActivity;
		mCache = new LinkedList<byte[]>();
		mSharedPreferences = sharedPreferences;
		// Looked up once here, so the activity's content view must already contain
		// mainLinearLayout when the controller is built.
		mMainLinearLayout = (LinearLayout) mMainActivity.findViewById(R.id.mainLinearLayout);
	}
	
	public void setSettings(RSSettings settings) {
		mSettings = settings;
	}
	
	public void setPreviewSurfaceView(SurfaceView previewSurfaceView) {
		mPreviewSurfaceView = previewSurfaceView;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
    // FUNCTIONS TO CHANGE THE STATE OF THE COMPONENT
    ///////////////////////////////////////////////////////////////////////////////////////

	public void setState(int newCameraState) {
		Log.v(LOG_TAG, "setState(): From " + mCameraState + " To " + newCameraState);
		// Requesting the current state skips both the work and the MainActivity update.
		if (newCameraState == mCameraState) // Nothing to do.
			return;
		
		// FUNCTION: Go to UNALLOCATED...
		if (newCameraState == STATE_UNALLOCATED) {
			// Each source state is unwound step by step, stopping recording or preview before the
			// camera is released.
			if(mCameraState == STATE_ALLOCATED)
				deAllocateCamera();
			if(mCameraState == STATE_PREVIEWING) {
				stopPreviewing();
				deAllocateCamera();
			}
			if(mCameraState == STATE_RECORDING_VIDEO) {
				stopRecordingVideo();
				deAllocateCamera();
			}
		}
		// FUNCTION: Go to STATE_ALLOCATED...
		if (newCameraState == STATE_ALLOCATED) {
			if(mCameraState == STATE_UNALLOCATED)
				allocateCamera();
			// Leaving preview for ALLOCATED releases and reopens the camera instead of only
			// stopping the preview.
			if(mCameraState == STATE_PREVIEWING) {
				stopPreviewing();
				deAllocateCamera();
				allocateCamera();
			}
			if(mCameraState == STATE_RECORDING_VIDEO) {
				stopRecordingVideo();
				deAllocateCamera();
				allocateCamera();
			}
		}
		// FUNCTION: Go to STATE_PREVIEWING...
		if (newCameraState == STATE_PREVIEWING) {
			// These state tests are separate ifs and the helpers change mCameraState as they run,
			// so a later test sees the updated state; for example UNALLOCATED leaves PREVIEWING
			// after this branch, so the ALLOCATED branch below does not also run.
			if(mCameraState == STATE_UNALLOCATED) {
				allocateCamera();
				startPreviewing();
				setZoomTextView();
			}
			if(mCameraState == STATE_ALLOCATED) {
				startPreviewing();
				setZoomTextView();
			}
			if(mCameraState == STATE_RECORDING_VIDEO) {
				stopRecordingVideo();
				startPreviewing();
				setZoomTextView();
			}
		}
		// FUNCTION: Go to STATE_RECORDING_VIDEO...
		if (newCameraState == STATE_RECORDING_VIDEO) {
			// From UNALLOCATED or ALLOCATED, preview is started and stopped once, which calls
			// setPreviewDisplay and leaves the state ALLOCATED before startRecordingVideo; a
			// request from any other state does nothing in this block.
			if(mCameraState == STATE_UNALLOCATED) {
				allocateCamera();
				startPreviewing();
				stopPreviewing();
				startRecordingVideo();
			}
			else if(mCameraState == STATE_ALLOCATED) {
				startPreviewing();
				stopPreviewing();
				startRecordingVideo();
			}
			else if(mCameraState == STATE_PREVIEWING) {
				stopPreviewing();
				startRecordingVideo();				
			}
		}
		
		// Update other components
		mMainActivity.update(MainActivity.ACTION_CAMERA_CHANGED_STATE);
	}
	
	public int getState() {
		return mCameraState;
	}	
	
	///////////////////////////////////////////////////////////////////////////////////////
	// FUNCTIONS TO GET INFORMATION FROM CAMERA
	///////////////////////////////////////////////////////////////////////////////////////
	
	public String[] getImageResolutions() {
		assert(mCameraState != STATE_UNALLOCATED);
		// The camera must be open; each Camera.Size becomes a string such as "1920 x 1080".
		return resolutionsToStrings(mCamera.getParameters().getSupportedPictureSizes());
	}
	
	public String[] getVideoResolutions() {
		assert(mCameraState != STATE_UNALLOCATED);
		return resolutionsToStrings(mCamera.getParameters().getSupportedVideoSizes());
	}
	
	private String[] resolutionsToStrings(List<Camera.Size> list) {
		String[] ret = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
			ret[i] = list.get(i).width + " x " + list.get(i).height;
		return ret;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
    // HELPER FUNCTIONS TO MANAGE THE CAMERA HARDWARE RESOURCES
    ///////////////////////////////////////////////////////////////////////////////////////	
	
	private void allocateCamera() {
		// Only the ALLOCATED state skips the open; any open failure is rethrown unchecked with the
		// cause's message, leaving the state unchanged.
		if (mCameraState != STATE_ALLOCATED) {
			Log.v(LOG_TAG, "allocateCamera");
			try {
				mCamera = Camera.open();
			} catch (Exception e1) {
				throw new RuntimeException("Unable to get camera: " + e1.getMessage());
			}
			mCameraState = STATE_ALLOCATED;
		}
	}
	
	private void deAllocateCamera() {
		// Releasing frees the hardware, and nulling mCamera makes zoomCamera's null check skip all
		// zoom work.
		if (mCameraState != STATE_UNALLOCATED) {
			Log.v(LOG_TAG, "deAllocateCamera()");
			mCamera.release();
			mCamera = null;
			mCameraState = STATE_UNALLOCATED;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
    // HELPER FUNCTIONS TO RECORD VIDEO + AUDIO / IMAGES / PREVIEWING
    ///////////////////////////////////////////////////////////////////////////////////////		
	
	private void startPreviewing() {
		Log.v(LOG_TAG, "startPreviewing()");
                // The supported FPS ranges and the configured resolution are only logged; neither
                // is applied to the preview.
                List<int[]> fps_ranges = mCamera.getParameters().getSupportedPreviewFpsRange();
		for (int[] support_fps : fps_ranges){
		Log.v(LOG_TAG, "startPreviewing - support_fps" + "=" + support_fps[0]);
                Log.v(LOG_TAG, "startPreviewing - support_fps" + "=" + support_fps[1]);
                }
                int[] res = mSettings.getVideoResolution();
                Log.v(LOG_TAG, "startPreviewing - x=" + res[0] + "y=" + res[1]);
		try {
			// A failure to attach the holder is rethrown unchecked and leaves the state as it was.
			mCamera.setPreviewDisplay(mPreviewSurfaceView.getHolder());
		} catch (IOException e1) {
			throw new RuntimeException("Unable to set camera preview: " + e1.getMessage());
		}
		mCamera.startPreview();
		mCameraState = STATE_PREVIEWING;
	}
	
	private void stopPreviewing() {
		Log.v(LOG_TAG, "stopPreviewing()");
		// Only stops frames; the camera stays open, so the state drops to ALLOCATED rather than
		// UNALLOCATED.
		mCamera.stopPreview();
		mCameraState = STATE_ALLOCATED;
	}
	
	private void startRecordingImages() {
		Log.v(LOG_TAG, "startRecordingImages()");
		
		/////////////////////////////////////////////////
		// TODO: start taking pictures here!!!!
		/////////////////////////////////////////////////
		
		mCameraState = STATE_RECORDING_IMAGES;
	}
	
	private void stopRecordingImages() {
		Log.v(LOG_TAG, "stopRecordingImages()");
		mCameraState = STATE_ALLOCATED;
	}

    /**
     * Camera and video source come before the time-lapse profile, which fixes format and encoders;
     * output file, preview surface, limits and listeners follow, and the video size from settings
     * is set after the profile. The caller must unlock the camera first and call prepare
     * afterwards.
     */
    private void initRecorder(long max_file_size) throws Exception{

        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_HIGH));
        String filename;
        // A new file per call; it is also kept for getVideoFile and for the sensor log tag.
        videoFile = mSettings.getMediaFile();
    // file path
        filename = videoFile.getAbsolutePath();
        mMediaRecorder.setOutputFile(filename);
        mMediaRecorder.setPreviewDisplay(mPreviewSurfaceView.getHolder().getSurface());

        // When the file reaches this many bytes, onInfoListener receives MAX_FILESIZE_REACHED and
        // rolls over to a new file.
        mMediaRecorder.setMaxFileSize(max_file_size);
        mMediaRecorder.setOnInfoListener(onInfoListener);
        mMediaRecorder.setOnErrorListener(onErrorListener);
        int[] res = mSettings.getVideoResolution();
        mMediaRecorder.setCaptureRate(mSettings.getVideoFrameRate());
        mMediaRecorder.setVideoSize(res[0], res[1]);

        Log.v(LOG_TAG, "startRecordingVideo - video_frame_rate=" + mSettings.getVideoFrameRate());
    }
	
	private void startRecordingVideo() {
		Log.v(LOG_TAG, "startRecordingVideo()");
		assert (mMediaRecorder == null); // MediaRecorder MUST be null!

        long max_file_size = mSettings.getMaxFileSize();
        Log.d(LOG_TAG, "max_file_size: " + Long.toString(max_file_size));

        // Location 0 checks the internal path, any other value the SD card; either needs at least
        // five times the per-file limit free, e.g. a 100 MB limit needs 500 MB, otherwise the user
        // is alerted and preview resumes.
        if(mSettings.getDataLocation()==0){
            Log.d(LOG_TAG, "startRecordingVideo - internal memory");
            long availableSize = getAvailableInternalMemorySize();
            if(availableSize < (long)5*max_file_size){
                // alert user
                oopsAlert("Internal memory is not enough! Change to external memory!");
                // Ends the attempt in PREVIEWING with mMediaRecorder still null.
                startPreviewing();
                return;
            }
        }else{
            Log.d(LOG_TAG, "startRecordingVideo - external memory");
            long availableSize = getAvailableExternalMemorySize();
            if(availableSize < (long)5*max_file_size){
                // alert user
                oopsAlert("SD Card memory is not enough! Change to internal memory!");
                startPreviewing();
                return;
            }
        }
        // The camera must be unlocked before a MediaRecorder can use it; on failure the state is
        // set to ALLOCATED with no preview running.
        try{ mCamera.unlock();}
        catch(Exception e){
            Log.d(LOG_TAG, "startRecordingVideo - Unable to unlock camera.");
            mCameraState = STATE_ALLOCATED;
            e.printStackTrace();
            return;
        }


        // Any setup or prepare failure discards the half-built recorder and relocks the camera so
        // this class can use it again.
        try{ initRecorder(max_file_size); mMediaRecorder.prepare();}
        catch(Exception e){
            Log.d(LOG_TAG, "startRecordingVideo - Unable to prepare media recorder. Setting it to NULL.");
            if (mMediaRecorder != null) {
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            mCamera.lock();
            mCameraState = STATE_ALLOCATED;
            e.printStackTrace();
            return;
        }

		// The tag is the absolute path cut at its first dot, e.g. "/sdcard/rs/clip.mp4" gives
		// "/sdcard/rs/clip", and names the sensor log for this video.
		String tag = videoFile.getAbsolutePath().split("\\.")[0];
		Log.v(LOG_TAG, "startRecordingVideo - tag: "+ tag);

        // The zoom text currently shown, such as "1.5x", is passed into the sensor log.
        TextView tv = (TextView)mMainActivity.findViewById(R.id.zoomText);
        String zoomInfo = tv.getText().toString();

        // Cleanup matches a failed prepare; the sensor logger is only created after start
        // succeeds, so no log exists without a running recorder.
        try{ mMediaRecorder.start(); }
        catch(RuntimeException e){
            Log.d(LOG_TAG, "startRecordingVideo - Unable to start media recorder. Setting it to NULL.");
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
            mCameraState = STATE_ALLOCATED;
            e.printStackTrace();
            return;
        }
		mSensorLogger = new RSSensorLogger(mMainActivity, tag, zoomInfo);
		mSensorLogger.startSensing();

        //button text
        Button btn = (Button)mMainActivity.findViewById(R.id.startStopButton);
        // UI switches to recording mode with the button label, hidden zoom controls and red
        // background; the state is set last, only after every step succeeded.
        btn.setText("Stop Recording");

        ZoomControls zoom = (ZoomControls)mMainActivity.findViewById(R.id.zoomControls);
        zoom.setVisibility(View.INVISIBLE);
        mMainLinearLayout.setBackgroundColor(Color.RED);

        mCameraState = STATE_RECORDING_VIDEO;
	}
	
	private void stopRecordingVideo() {
        Log.v(LOG_TAG, "stopRecordingVideo()");
        // The UI is returned to idle mode before the recorder is touched.
        Button btn = (Button)mMainActivity.findViewById(R.id.startStopButton);
        btn.setText("Start Recording");
        ZoomControls zoom = (ZoomControls)mMainActivity.findViewById(R.id.zoomControls);
        zoom.setVisibility(View.VISIBLE);
        mMainLinearLayout.setBackgroundColor(Color.WHITE);

        // stop throws when nothing was written; the exception is swallowed so release and the
        // remaining cleanup still run.
        try { mMediaRecorder.stop();}
        catch (RuntimeException e){
            Log.d(LOG_TAG, "Caught a runtime exception when trying to stop camera. Continuing");
            Log.d(LOG_TAG, "This is thrown when no video data was received / saved into the file.");
        }
        mMediaRecorder.reset();
        mMediaRecorder.release();
        mMediaRecorder = null;
        mCameraState = STATE_ALLOCATED;
        // reconnect camera
        try{ mCamera.reconnect(); }
        catch (IOException e) {
            Log.d(LOG_TAG, "stopRecordingVideo() - unable to reconnect camera");
        }

        // Depends on a logger existing, which holds only after a successful startRecordingVideo.
        mSensorLogger.stopSensing();
        mSensorLogger = null;

        // Upload is requested after stop has closed the file and the sensor log has stopped.
        mSettings.triggerFileUpload();
	}

    private MediaRecorder.OnInfoListener onInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            Log.v(LOG_TAG, "mediaRecorder - onInfoListener");
            // Size limit reached: the current file is finalized and a new recording starts at
            // once; if the restart fails, the state is left ALLOCATED or PREVIEWING.
            if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED){// save the current video and start a new recording
                Log.v(LOG_TAG, "mediaRecorder - exceed MAX_SIZE...");
                synchronized(mMediaRecorder){
                    if(mMediaRecorder == null) {
                        Log.v(LOG_TAG, "mediaRecorder - onInfoListener, exceeded MAX_SIZE, camera NULL");
                        return;
                    }
                    stopRecordingVideo();
                    startRecordingVideo();
                }
            }else if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
                Log.v(LOG_TAG, "mediaRecorder - exceed MAX_DURATION...");
                synchronized(mMediaRecorder){
                   if(mMediaRecorder == null) {
                     Log.v(LOG_TAG, "mediaRecorder - onInfoListener, exceeded MAX_DURATION, camera NULL");
                     return;
                   }
                   stopRecordingVideo();
                   startRecordingVideo();
                }
            }else{
                // Any other info code ends recording after an alert, with no restart.
                Log.v(LOG_TAG, "mediaRecorder - unknown error...");
                synchronized(mMediaRecorder){
                    if(mMediaRecorder == null) {
                         Log.v(LOG_TAG, "mediaRecorder - onInfoListener, unknown error, camera NULL");
                         return;
                    }
                    oopsAlert("Camera Error. Stopping the recording. No information was lost.");
                    stopRecordingVideo();
                }
                // save the current video and stop the recording
            }
        }
    };

    private MediaRecorder.OnErrorListener onErrorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            Log.v(LOG_TAG, "mediaRecorder - onErrorListener called");
            // Any recorder error alerts the user and stops recording, keeping what was written so
            // far.
            synchronized(mMediaRecorder){
                oopsAlert("Camera Error. Stopping the recording. No information was lost.");
                stopRecordingVideo();
            }
        }
    };

    public void oopsAlert(String msgStr){
        // A dialog the user cannot cancel with Back; its single button only dismisses it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mMainActivity);
        alertDialogBuilder.setTitle("Oops...");
        alertDialogBuilder
                .setMessage(msgStr)
                .setCancelable(false)
                .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

	///////////////////////////////////////////////////////////////////////////////
	// Storage and zoom helpers
	///////////////////////////////////////////////////////////////////////////////

    public long getAvailableExternalMemorySize(){
        // Returns 0 when no SD location is found, which fails the five-times check in
        // startRecordingVideo for any positive limit; free bytes are available blocks times block
        // size, e.g. 1000 × 4096 = 4,096,000.
        String path = mSettings.searchSDLocation();
        if(path == null){return 0;}
        File f = new File(path);
        StatFs stat = new StatFs(f.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        Log.d(LOG_TAG, "getAvailableExternalMemorySize: " + availableBlocks*blockSize + "Bytes");
        return availableBlocks*blockSize;
    }
    
    public long getAvailableInternalMemorySize(){
        // Measures the filesystem under Environment.getExternalStorageDirectory, with the same
        // blocks-times-size arithmetic.
        String path = Environment.getExternalStorageDirectory().getPath();
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        Log.d(LOG_TAG, "getAvailableInternalMemorySize: " + availableBlocks*blockSize + "Bytes");
        return availableBlocks*blockSize;
    }
    
    public void zoomCamera(boolean isZoomOut){
    	// Does nothing before the camera is opened.
    	if(mCamera != null){
	    	int currentCamZoom = 0;
	    	Camera.Parameters camParam;
	    	
	    	/** for camera zoom*/
	    	stopPreviewing();
	    	camParam = mCamera.getParameters();
	    	List<Integer> zoomRatioList1 = camParam.getZoomRatios();
	    	Iterator<Integer>i1 = zoomRatioList1.iterator();
	    	while(i1.hasNext()){
	    		Integer ratio = i1.next();
	    		Log.d(LOG_TAG, "zoomRatios: " + ratio.intValue());
	    	}
	    	
	    	if(camParam.isZoomSupported()){    		
	    		currentCamZoom = camParam.getZoom();
	    		// Moves one step within 0 to getMaxZoom(); at a limit the level stays put, e.g.
	    		// zooming in at a max of 30 stays 30, and no parameter is written.
	    		if(!isZoomOut && camParam.getZoom() < camParam.getMaxZoom()){//still less than maxZoom, zoom in 
	            	//zoomIn
	            	currentCamZoom++;    	
	        	}else if(isZoomOut && camParam.getZoom() > 0){//still not 0, zoom out
	        		//zoomOut
	        		currentCamZoom--;
	        	}
	    		Log.d(LOG_TAG, "newZoom: " + currentCamZoom);
	    		if(camParam.getZoom() != currentCamZoom){
	    			// Smooth zoom animates to the level; otherwise the level is written through
	    			// the parameters at once.
	    			if(camParam.isSmoothZoomSupported()){
	    				mCamera.startSmoothZoom(currentCamZoom);
	    			}else{
	    				camParam.setZoom(currentCamZoom);
	        	        mCamera.setParameters(camParam);
	    			}
	        	}		    
	    	}
	    	
	    	startPreviewing();
	    	
	    	// make camera autofocus to update new zoom
	    	mCamera.autoFocus(new Camera.AutoFocusCallback() {
	    		public void onAutoFocus(boolean success, Camera camera) {
	    			Log.d(LOG_TAG, "AutoFocusCallback: do nothing");
	    			stopPreviewing();
	    			Camera.Parameters param;
	    			param = camera.getParameters();
	    			param.setAutoExposureLock(false);
	    			param.setAutoWhiteBalanceLock(false);
	    			camera.setParameters(param);
	    			startPreviewing();
	    		}
	    	});
	    	
	    	/** Show the zoom ratio of the new zoom level */
	    	TextView tv = (TextView)mMainActivity.findViewById(R.id.zoomText);
	    	// The level indexes getZoomRatios, whose values are divided by 100 here, so a ratio of
	    	// 150 shows "1.5x".
	    	double zoomRatio = (float)zoomRatioList1.get(currentCamZoom).intValue()/100.0;
	    	tv.setText("" + zoomRatio + "x");   
	    	
	    	// Saved under ZOOM_VALUE so setZoomTextView reapplies it the next time preview starts
	    	// through setState.
	    	SharedPreferences.Editor editor= mSharedPreferences.edit();
			editor.putInt("ZOOM_VALUE", currentCamZoom);
			editor.commit();//save by editor
    	}
	}

	private void setZoomTextView(){
		int currentZoom = mSharedPreferences.getInt("ZOOM_VALUE", -1);
	   	// -1 is the marker for no saved level, which maps to level 0.
	   	currentZoom = (currentZoom == -1)? 0 : currentZoom;//if -1 then this mean -> no saved value, else = saved value

    	// As in zoomCamera, preview is restarted around the parameter change and refocused
    	// afterwards.
    	stopPreviewing();
    	Camera.Parameters camParam = mCamera.getParameters();
    	List<Integer> zoomRatioList = camParam.getZoomRatios();    	
    	TextView tv = (TextView)mMainActivity.findViewById(R.id.zoomText);
    	double zoomRatio = (float)zoomRatioList.get(currentZoom).intValue()/100.0;
    	tv.setText("" + zoomRatio + "x");

    	
    	if(camParam.isZoomSupported()){
    		if(camParam.getZoom() != currentZoom){
    			if(camParam.isSmoothZoomSupported()){
    				mCamera.startSmoothZoom(currentZoom);
    			}else{
    				camParam.setZoom(currentZoom);
    		        mCamera.setParameters(camParam);
    			}
	    	}		    
    	}
    	
    	startPreviewing();
    	
    	// make camera autofocus to update new zoom
    	mCamera.autoFocus(new Camera.AutoFocusCallback() {
    		public void onAutoFocus(boolean success, Camera camera) {
    			Log.d(LOG_TAG, "AutoFocusCallback - do nothing");
    			stopPreviewing();
    			Camera.Parameters param;
    			param = camera.getParameters();
    			param.setAutoExposureLock(false);
    			param.setAutoWhiteBalanceLock(false);
    			camera.setParameters(param);
    			startPreviewing();
    		}
    	});
	}
	
	public Boolean isRecordingVideo(){
		return mCameraState == STATE_RECORDING_VIDEO;
	}
	
	public File getVideoFile(){
		// The path is exposed only while recording; otherwise null.
		return isRecordingVideo()? this.videoFile : null;
	}
}
