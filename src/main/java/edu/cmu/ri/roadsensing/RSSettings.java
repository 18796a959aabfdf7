/*
 * Holds the recording and upload settings for the app, keeps them in SharedPreferences, and builds
 * the settings screen that edits them. The constructor first checks whether the stored values
 * still match the current version number, the camera's resolution lists and the storage state. If
 * they match it loads them; if not it writes defaults. Each spinner or text-field callback updates
 * one field and then rewrites the whole preference set. The same storage-location choice decides
 * where getMediaFile names new recordings and where triggerFileUpload and the delete-all button
 * find existing ones.
 */
package edu.cmu.ri.roadsensing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Most settings are kept as index positions into fixed arrays or camera-supplied lists. Getters
 * turn a position into the value the recorder needs, so each stored index must stay within its
 * array's range.
 */
public class RSSettings {
    private static final String LOG_TAG = "RoadSensing|Settings";
    /**
     * Stored under "VERSION"; a saved value that differs from this number fails validation and
     * resets every setting to its default.
     */
    static private final int SHARED_PREFERENCES_VERSION = 4;

    /**
     * Position 0 means images and 1 means video; shouldRecordImages, getResolutions and the
     * frame-rate row all test mRecordType against 0.
     */
    private static final String [] RECORD_TYPES = {"Images", "Video"};
    /**
     * Parallel to VIDEO_FRAME_RATES_INT: the spinner shows these strings, and getVideoFrameRate
     * reads the int at the same index, so both arrays must keep the same order and length.
     */
    private static final String [] VIDEO_FRAME_RATES = {"30", "10", "5", "2"};
    private static final int [] VIDEO_FRAME_RATES_INT = {30, 10, 5, 2};
    /**
     * triggerFileUpload and the upload spinner compare the entry at the selected index with the
     * literal "Enabled", so that spelling must not change.
     */
    private static final String [] UPLOADS3_OPTIONS = {"Disabled", "Enabled"};
    /**
     * The string at mSelectedRegion is passed to each RSS3Upload as its region; the default index
     * 0 selects "us-east-1".
     */
    private static final String [] S3_POSSIBLE_REGIONS = {"us-east-1",
                                                        "us-west-1",
                                                        "us-west-2",
                                                        "eu-west-1",
                                                        "eu-central-1",
                                                        "ap-southeast-1",
                                                        "ap-southeast-2",
                                                        "ap-northeast-1",
                                                        "sa-east-1"};

    /**
     * Sizes in megabytes, shown in the spinner as text and converted to bytes by getMaxFileSize.
     */
    private static final String [] MAX_FILE_SIZE = {"100", "50", "30", "10"};

    /**
     * Paths checked in order by searchSDLocation; the first one that exists is taken as the SD
     * card root.
     */
    private static final String [] SD_CARD_POSSIBLE_LOCATION  = {"/storage/extSdCard" };


    //settings
    private int mSelectedRecordType;
    /**
     * Index into mImageResolutions, used only while the record type is images.
     */
    private int mSelectedImageResolution;
    /**
     * Index into mVideoResolutions, which getVideoResolution parses into width and height.
     */
    private int mSelectedVideoResolution;
    private int mSelectedVideoFrameRate;
    /**
     * 0 selects the directory from Environment.getExternalStorageDirectory; any other value
     * selects the path found by searchSDLocation.
     */
    private int mSelectedDataLocation;
    private int mSelectedMaxFileSize;
    /**
     * Index into UPLOADS3_OPTIONS: 0 is disabled, 1 is enabled.
     */
    private int mSelectedUploadS3;
    private int mSelectedRegion;
    /**
     * Saved when the user presses Done in the identity pool field, and passed unchanged to each
     * RSS3Upload.
     */
    private String mIdentityPoolID;
    private String mBucketName;
    /**
     * Shown in the identifier field. getMediaFile reads the stored preference directly rather than
     * this field, and falls back to the build serial when that preference is empty.
     */
    private String mFileIdentifier;
    /**
     * Taken from the camera controller on every start. The joined string is stored so the next
     * start can detect a change in the list and reset the saved indices.
     */
    private String[] mImageResolutions;
    private String[] mVideoResolutions;
    private String[] mDataLocations;

    //helper stuff
    private MainActivity mMainActivity;
    /**
     * The single store for all settings. Every change goes through setSharedPreferencesToSettings,
     * which rewrites every key.
     */
    private SharedPreferences mSharedPreferences;
    private RSCameraController mCameraController;
    /**
     * Build.SERIAL read once; it is the default file identifier and the fallback suffix in media
     * file names.
     */
    private String mBuildSerial;

    /**
     * The camera controller must already be able to report its image and video resolutions,
     * because both validation and loading read them here.
     */
    public RSSettings(MainActivity mainActivity, SharedPreferences sharedPreferences, RSCameraController cameraController) {
        Log.d(LOG_TAG, "Constructor is called!");
        mMainActivity = mainActivity;
        mSharedPreferences = sharedPreferences;
        mCameraController= cameraController;
        mBuildSerial = android.os.Build.SERIAL;

        // Any mismatch resets every field at once, including the bucket name, identity pool ID and
        // file identifier the user typed.
        if (validateSharedPreferencesSettings()) {
            Log.d(LOG_TAG, "validateSharedPreferencesSettings - true");
            setSettingsToSharedPreferences(); //syncing our settings from shared preferences
        } else {
            Log.d(LOG_TAG, "validateSharedPreferencesSettings - false");
            setSettingsToDefault();
            setSharedPreferencesToSettings(); //seeting all default settings in shared preferences
        }
        // Runs on every construction, so files left from earlier sessions are queued for upload as
        // soon as uploading is enabled.
        triggerFileUpload();
    }

    /**
     * Lists the files in the RoadSensing folder of the current data location and starts one
     * background upload for each file that still exists. The upload uses the selected region,
     * identity pool ID and bucket name. When uploading is disabled it only logs and does nothing
     * else.
     */
    public void triggerFileUpload() {
        File [] listOfFilesToUpload = getAllMediaFiles();
        Log.d(LOG_TAG, "triggerFileUpload - there are " + listOfFilesToUpload.length + " file(s)");
        //only upload if we are in 'upload mode'
        if (getUploadS3Status().equals("Enabled")) {
            Log.d(LOG_TAG, "Upload is enabled - starting...");
            // The exists check skips entries removed between listing and upload, for example by
            // the delete-all button.
            for (File f: listOfFilesToUpload) {
                if (f.exists()) {
                    new RSS3Upload(mMainActivity, f, S3_POSSIBLE_REGIONS[mSelectedRegion], mIdentityPoolID, mBucketName).uploadInBackground();
                }
            }
        }
        else {
            Log.d(LOG_TAG, "Upload is disabled - ignoring...");
        }
    }

    /**
     * True only for record type 0 ("Images"); every other position is treated as video.
     */
    public boolean shouldRecordImages() {
        return mSelectedRecordType == 0;
    }

    /**
     * Converts the selected megabyte entry to bytes. Index 1 gives "50", and 50 × 1024 × 1024 =
     * 52,428,800. Long.parseLong makes the multiplication run in long.
     */
    public long getMaxFileSize() {
        return Long.parseLong(MAX_FILE_SIZE[mSelectedMaxFileSize]) * 1024 * 1024;
    }

    /**
     * Builds the path for a new recording under <root>/RoadSensing, creating the folder if needed,
     * but does not create the file itself. The name is "VID_" plus a millisecond timestamp ending
     * in "_" plus the identifier, with ".mp4". The name always uses the "VID_" prefix and ".mp4"
     * extension, whatever the record type.
     */
    public File getMediaFile(){
        //get data location
        File rootPath;
        // Same root choice as getAllMediaFiles, so new files land where the upload and delete code
        // later look for them.
        if (mSelectedDataLocation == 0) {
            rootPath = Environment.getExternalStorageDirectory();
        }
        else {
            //a little hacky but OK for now
            String SDLocation = searchSDLocation();
            // The SD Card is only chosen when a known path exists, and recording first checks the
            // free space there, which is 0 without one, so SDLocation is not null here.
            assert SDLocation != null;
            rootPath = new File(SDLocation);
        }

        File mediaStorageDir = new File(rootPath, "RoadSensing");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            // The result of mkdirs is not checked; if creation fails, the failure shows up only
            // when the file is opened for writing.
            mediaStorageDir.mkdirs();
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS_").format(new Date());
        // Read from preferences rather than mFileIdentifier, so an identifier saved through the
        // Done action takes effect for the next file. An empty entry falls back to the device
        // serial.
        String identifier = mSharedPreferences.getString("FILE_IDENTIFIER", "");
        if (identifier.equals("")) {
            identifier = mBuildSerial;
        }

        // Two calls within the same millisecond with the same identifier produce the same name,
        // since nothing else makes the name unique.
        String prefix = "VID_";
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + prefix + timeStamp + identifier + ".mp4");
        return mediaFile;
    }

    /**
     * Returns the direct entries of <root>/RoadSensing for the selected location, or an empty
     * array when that folder does not exist. Both the upload and the delete paths rely on this
     * list.
     */
    public File[] getAllMediaFiles(){
        //get data location
        File rootPath;
        if (mSelectedDataLocation == 0) {
            rootPath = Environment.getExternalStorageDirectory();
        }
        else {
            //a little hacky but OK for now
            String SDLocation = searchSDLocation();
            // A card chosen before and since taken out holds no files to list.
            if (SDLocation == null) return new File[0];
            rootPath = new File(SDLocation);
        }

        File mediaStorageDir = new File(rootPath, "RoadSensing");
        // Starts empty, so callers can read .length and loop without a special case when the
        // folder is missing.
        File [] fileList = new File[0];
        if (mediaStorageDir.exists()) {
            fileList = mediaStorageDir.listFiles();
        }
        return fileList;
    }


    /**
     * Index 1, the default, returns 10.
     */
    public int getVideoFrameRate() {
        return VIDEO_FRAME_RATES_INT[mSelectedVideoFrameRate];
    }
    /**
     * Parses the selected video resolution label into {width, height}. "1280 x 720" loses its
     * spaces to become "1280x720" and splits into {1280, 720}. A label without exactly one "x"
     * fails the assert, or throws NumberFormatException on a non-numeric part.
     */
    public int [] getVideoResolution() {
        String [] tokens = mVideoResolutions[mSelectedVideoResolution].replaceAll("\\s+","").split("x");
        assert  tokens.length == 2;
        int [] result = new int[] {Integer.parseInt(tokens[0]),Integer.parseInt(tokens[1])};
        return result;
    }
    /**
     * Returns the label, not the index, so callers compare it with "Enabled".
     */
    public String getUploadS3Status() {
        return UPLOADS3_OPTIONS[mSelectedUploadS3];
    }
    public int getDataLocation() {
        return mSelectedDataLocation;
    }

    /**
     * Returns the first candidate path that currently exists, or null when none does. It is
     * checked again on every call, so a card inserted or removed while the app runs is noticed the
     * next time it is asked.
     */
    public String searchSDLocation(){
        //for all posible SD Card location, see if one of them matches
        Log.d("RSSettings:","searching sd location....");
        // Stays null unless the loop finds an existing directory, and null is how callers know
        // there is no card.
        String res = null;
        for (String str : SD_CARD_POSSIBLE_LOCATION)
        {
            File dir = new File(str);
            if(dir.exists())
            {
                Log.d(LOG_TAG, "location found!" + str);
                res = str;
                break;
            }
        }
        return res;
    }

    /**
     * Passes only when all three checks agree. The stored version must equal
     * SHARED_PREFERENCES_VERSION, the stored resolution strings must equal the joined lists the
     * camera reports now, and the stored data-location string must match the current storage
     * state.
     */
    private boolean validateSharedPreferencesSettings() {
        Boolean result = true;
        // A missing key and a different number are both treated as stale data.
        if (!mSharedPreferences.contains("VERSION") || mSharedPreferences.getInt("VERSION", 0) != SHARED_PREFERENCES_VERSION) {
            result = false;
        }

        // A device or camera change that alters either list invalidates the saved resolution
        // indices, which could otherwise point past the end of the new list.
        if (!mSharedPreferences.getString("IMAGE_RESOLUTIONS", "").equals(stringsToString(mCameraController.getImageResolutions())) || !mSharedPreferences.getString("VIDEO_RESOLUTIONS", "").equals(stringsToString(mCameraController.getVideoResolutions()))) {
            result = false;
        }

        // When external storage is unmounted the list shrinks to one entry, so a saved index of 1
        // would be out of range; this check forces a reset instead.
        if (!mSharedPreferences.getString("DATA_LOCATIONS", "").equals(stringsToString(determineDataLocations()))) {
            result = false;
        }

        if (result) { //passed validation
            Log.d(LOG_TAG, "validateSharedPreferencesSettings: validated");
        }
        else {
            Log.d(LOG_TAG, "validateSharedPreferencesSettings: failed validation");
        }
        return result;
    }

    //sync our settings from shared preferences
    private void setSettingsToSharedPreferences() {
        // Called only after validation succeeds, so each key is expected to exist; the -1 and ""
        // fallbacks apply only when a key is missing.
        mSelectedRecordType = mSharedPreferences.getInt("RECORD_TYPE", -1);
        mSelectedImageResolution = mSharedPreferences.getInt("SELECTED_IMAGE_RESOLUTION", -1);
        mSelectedVideoResolution = mSharedPreferences.getInt("SELECTED_VIDEO_RESOLUTION", -1);
        mSelectedVideoFrameRate = mSharedPreferences.getInt("SELECTED_VIDEO_FRAME_RATE", -1);
        mSelectedDataLocation = mSharedPreferences.getInt("SELECTED_DATA_LOCATION", -1);
        mSelectedUploadS3 = mSharedPreferences.getInt("SELECTED_UPLOAD_S3_POSITION", -1);
        mSelectedRegion = mSharedPreferences.getInt("SELECTED_S3_REGION", -1);
        mIdentityPoolID = mSharedPreferences.getString("SELECTED_S3_IDENTITY_POOL_ID", "");
        mBucketName = mSharedPreferences.getString("SELECTED_S3_BUCKET_NAME", "");
        mSelectedMaxFileSize = mSharedPreferences.getInt("SELECTED_MAX_FILE_SIZE", -1);
        mFileIdentifier = mSharedPreferences.getString("FILE_IDENTIFIER", "");
        // The lists are fetched fresh rather than read back from the stored strings; validation
        // has just confirmed that the two are equal.
        mImageResolutions = mCameraController.getImageResolutions();
        mVideoResolutions = mCameraController.getVideoResolutions();
        mDataLocations = determineDataLocations();
    }

    /**
     * Defaults: video recording, first image and video resolution, 10 fps (index 1), upload
     * disabled, first region, 50 MB files (index 1), empty S3 fields, and the device serial as
     * identifier. The data location is chosen last because it depends on mDataLocations being
     * filled first.
     */
    private void setSettingsToDefault() {
        // Index 1 in RECORD_TYPES is "Video".
        mSelectedRecordType = 1;
        mSelectedImageResolution = 0;
        mSelectedVideoResolution = 0;
        mSelectedVideoFrameRate = 1;
        mSelectedUploadS3 = 0;
        mSelectedRegion = 0;
        mIdentityPoolID = "";
        mBucketName = "";
        mFileIdentifier = mBuildSerial;
        // Index 1 in MAX_FILE_SIZE is "50".
        mSelectedMaxFileSize = 1;
        mImageResolutions = mCameraController.getImageResolutions();
        mVideoResolutions = mCameraController.getVideoResolutions();
        mDataLocations = determineDataLocations();
        // The default is 1 ("SD Card") when external storage is mounted and a known SD path
        // exists, and 0 otherwise.
        mSelectedDataLocation = (searchSDLocation() == null) ? 0 : mDataLocations.length - 1; //will use the last data location (which is separate SD Card if exists, otherwise internal)
    }

    /**
     * Writes every setting together with the current version and the three joined list strings.
     * Validation compares against those strings on the next start. Every UI callback calls this
     * after changing a single field.
     */
    private void setSharedPreferencesToSettings() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("VERSION", SHARED_PREFERENCES_VERSION);
        editor.putInt("RECORD_TYPE", mSelectedRecordType);
        editor.putInt("SELECTED_IMAGE_RESOLUTION", mSelectedImageResolution);
        editor.putInt("SELECTED_VIDEO_RESOLUTION", mSelectedVideoResolution);
        editor.putInt("SELECTED_VIDEO_FRAME_RATE", mSelectedVideoFrameRate);
        editor.putInt("SELECTED_DATA_LOCATION", mSelectedDataLocation);
        editor.putInt("SELECTED_UPLOAD_S3_POSITION", mSelectedUploadS3);
        editor.putInt("SELECTED_S3_REGION", mSelectedRegion);
        editor.putString("SELECTED_S3_IDENTITY_POOL_ID", mIdentityPoolID);
        editor.putString("SELECTED_S3_BUCKET_NAME", mBucketName);
        editor.putInt("SELECTED_MAX_FILE_SIZE", mSelectedMaxFileSize);
        // These snapshots exist only so validateSharedPreferencesSettings can detect a change;
        // nothing here reads them back as lists.
        editor.putString("IMAGE_RESOLUTIONS", stringsToString(mImageResolutions));
        editor.putString("VIDEO_RESOLUTIONS", stringsToString(mVideoResolutions));
        editor.putString("DATA_LOCATIONS", stringsToString(mDataLocations));
        editor.putString("FILE_IDENTIFIER", mFileIdentifier);
        // commit writes synchronously, so the values are stored before the callback returns.
        editor.commit();
    }

    /**
     * Joins the array with " | " after every element, so {"A", "B"} becomes "A | B | " and an
     * empty array becomes "". The result is used only for equality checks, not parsed back.
     */
    private String stringsToString(String [] strings) {
        String result = "";
        for(int i=0;i<strings.length;i++) {
            result += strings[i] + " | ";
        }
        return result;
    }

    /**
     * Position 0 is always "Internal Memory". "SD Card" is added as position 1 only when external
     * storage reports MEDIA_MOUNTED.
     */
    private String [] determineDataLocations() {
        //if we have SD Card, then 2 data locations, otherwise 1
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return new String [] {"Internal Memory", "SD Card"};
        }
        else {
            return new String [] {"Internal Memory"};
        }
    }

    /**
     * Chooses the image or video list by record type, so the resolution spinner and the selected
     * index always refer to the same list.
     */
    private String[] getResolutions() {
        return (mSelectedRecordType == 0) ? mImageResolutions : mVideoResolutions;
    }

    /**
     * Returns the index kept for the current record type, so switching type restores the earlier
     * choice for that type.
     */
    private int getSelectedResolution() {
        return (mSelectedRecordType == 0) ? mSelectedImageResolution : mSelectedVideoResolution;
    }

    /**
     * Writes only the index for the current record type and leaves the other type's choice
     * untouched.
     */
    private void setSelectedResolution(int position) {
        if (mSelectedRecordType == 0) {
            mSelectedImageResolution = position;
        }
        else {
            mSelectedVideoResolution = position;
        }
    }

    /**
     * Fills and wires every control on the settings screen from the current fields. The views must
     * already be in the activity's layout, because each helper looks them up through findViewById.
     */
    public void setUpSettingsScreen() {
        Log.d(LOG_TAG, "setUpSettingsScreen - start");
        setUpRecordTypeSpinner();
        setUpResolutionsSpinner();
        setUpFrameRateSpinner();
        setUpDataLocationsSpinner();
        setUpUploadS3Spinner();
        setUpRegionsSpinner();
        setUpIdentityPoolIDEditText();
        setUpBucketNameEditText();
        setUpMaxFileSizeSpinner();
        setUpDeleteAllDataButton();
        setUpFileIdentifierEditText();
        Log.d(LOG_TAG, "setUpSettingsScreen - end");
    }

    /**
     * A type change has to rebuild the resolution spinner, because getResolutions switches lists
     * by type. The frame-rate row also depends on type, and it is hidden for images.
     */
    private void setUpRecordTypeSpinner() {
        ArrayAdapter<String> recordTypeAdapter = new ArrayAdapter<String>(mMainActivity,
                android.R.layout.simple_spinner_item, RECORD_TYPES);
        recordTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) mMainActivity.findViewById(R.id.recordTypeSpinner)).setAdapter(recordTypeAdapter);
        ((Spinner) mMainActivity.findViewById(R.id.recordTypeSpinner)).setSelection(mSelectedRecordType);
        ((Spinner) mMainActivity.findViewById(R.id.recordTypeSpinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Set before the spinners are rebuilt, since those spinners read
                // mSelectedRecordType to pick their list and visibility.
                mSelectedRecordType = position;
                setUpResolutionsSpinner(); //we need to refresh the resolution spinner
                setUpFrameRateSpinner();
                setSharedPreferencesToSettings(); //updating shared preferences
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Rebuilt with a new adapter each time the record type changes, and then selected at the
     * stored index for that type.
     */
    private void setUpResolutionsSpinner() {
        ArrayAdapter<String> resolutionsAdapter = new ArrayAdapter<String>(mMainActivity,
                android.R.layout.simple_spinner_item, getResolutions());
        resolutionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) mMainActivity.findViewById(R.id.resolutionsSpinner)).setAdapter(resolutionsAdapter);
        ((Spinner) mMainActivity.findViewById(R.id.resolutionsSpinner)).setSelection(getSelectedResolution());
        ((Spinner) mMainActivity.findViewById(R.id.resolutionsSpinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setSelectedResolution(position);
                setSharedPreferencesToSettings(); //updating shared preferences
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Frame rate applies only to video, so the whole row is hidden when images are chosen and
     * rebuilt when video is chosen.
     */
    private void setUpFrameRateSpinner() {
        if (mSelectedRecordType == 0) {
            mMainActivity.findViewById(R.id.frameRateLayout).setVisibility(View.GONE);
        }
        else {
            mMainActivity.findViewById(R.id.frameRateLayout).setVisibility(View.VISIBLE);
            ArrayAdapter<String> frameRateAdapter = new ArrayAdapter<String>(mMainActivity,
                    android.R.layout.simple_spinner_item, VIDEO_FRAME_RATES);
            frameRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((Spinner) mMainActivity.findViewById(R.id.frameRateSpinner)).setAdapter(frameRateAdapter);
            ((Spinner) mMainActivity.findViewById(R.id.frameRateSpinner)).setSelection(mSelectedVideoFrameRate);
            ((Spinner) mMainActivity.findViewById(R.id.frameRateSpinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mSelectedVideoFrameRate = position;
                    setSharedPreferencesToSettings(); //updating shared preferences
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Choosing "SD Card" when searchSDLocation finds no known path shows an alert and stores 0
     * instead, so the saved location always points to an existing root.
     */
    private void setUpDataLocationsSpinner() {
        ArrayAdapter<String> dataLocationsAdapter = new ArrayAdapter<String>(mMainActivity,
                android.R.layout.simple_spinner_item, mDataLocations);
        dataLocationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) mMainActivity.findViewById(R.id.dataLocationsSpinner)).setAdapter(dataLocationsAdapter);
        ((Spinner) mMainActivity.findViewById(R.id.dataLocationsSpinner)).setSelection(mSelectedDataLocation);
        ((Spinner) mMainActivity.findViewById(R.id.dataLocationsSpinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is the only SD entry; position 0 needs no check.
                if (position == 1) { //SD card
                    String res = searchSDLocation();
                    if (res == null) { //oops!
                        mCameraController.oopsAlert("No SD Card found! Can only use internal memory");
                        position = 0;
                    }
                }
                // Stores the position after any fallback. The spinner's own selection is not
                // changed here.
                mSelectedDataLocation = position;
                setSharedPreferencesToSettings(); //updating shared preferences
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Saves the choice, and when it is "Enabled" also starts uploading files already on the
     * device. Switching to "Disabled" only stops new calls from triggerFileUpload.
     */
    private void setUpUploadS3Spinner() {
        ArrayAdapter<String> uploadS3Adapter = new ArrayAdapter<String>(mMainActivity,
                android.R.layout.simple_spinner_item, UPLOADS3_OPTIONS);
        uploadS3Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner sp = (Spinner) mMainActivity.findViewById(R.id.uploads3Spinner);
        sp.setAdapter(uploadS3Adapter);
        sp.setSelection(mSelectedUploadS3);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSelectedUploadS3 = position;
                setSharedPreferencesToSettings(); //updating shared preferences
                Log.d(LOG_TAG, "Upload to S3:" + UPLOADS3_OPTIONS[mSelectedUploadS3]);
                // Checked after saving, so triggerFileUpload reads the new index through
                // getUploadS3Status.
                if (UPLOADS3_OPTIONS[mSelectedUploadS3].equals("Enabled")) {
                    triggerFileUpload();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The saved index is read again by triggerFileUpload for each file, so uploads started later
     * use the new region.
     */
    private void setUpRegionsSpinner() {
        ArrayAdapter<String> regionsAdapter = new ArrayAdapter<String>(mMainActivity,
                android.R.layout.simple_spinner_item, S3_POSSIBLE_REGIONS);
        regionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner sp = (Spinner) mMainActivity.findViewById(R.id.regionsSpinner);
        sp.setAdapter(regionsAdapter);
        sp.setSelection(mSelectedRegion);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSelectedRegion = position;
                setSharedPreferencesToSettings(); //updating shared preferences
                Log.d(LOG_TAG, "Selected region: " + S3_POSSIBLE_REGIONS[mSelectedRegion]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The value is taken only when the keyboard's Done action fires; text typed without pressing
     * Done is not saved. Returning false leaves the default editor handling in place.
     */
    private void setUpIdentityPoolIDEditText() {
        EditText editText = (EditText) mMainActivity.findViewById(R.id.identityPoolID);
        editText.setText(mIdentityPoolID);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Other editor actions, such as Next, fall through without saving.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mIdentityPoolID = v.getText().toString();
                    Log.d(LOG_TAG, " mIdentityPoolID=" + mIdentityPoolID);
                    setSharedPreferencesToSettings(); //updating shared preferences
                }
                return handled;
            }
        });
    }

    /**
     * Works like the identity pool field: saved on Done only, and read by later uploads.
     */
    private void setUpBucketNameEditText() {
        EditText editText = (EditText) mMainActivity.findViewById(R.id.bucketName);
        editText.setText(mBucketName);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mBucketName = v.getText().toString();
                    Log.d(LOG_TAG, " mBucketName=" + mBucketName);
                    setSharedPreferencesToSettings(); //updating shared preferences
                }
                return handled;
            }
        });
    }

    /**
     * The chosen index is turned into bytes by getMaxFileSize each time it is called, so a change
     * applies to the next check.
     */
    private void setUpMaxFileSizeSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mMainActivity,
                android.R.layout.simple_spinner_item, MAX_FILE_SIZE);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner sp = (Spinner) mMainActivity.findViewById(R.id.maxfilesizeSpinner);
        sp.setAdapter(adapter);
        sp.setSelection(mSelectedMaxFileSize);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSelectedMaxFileSize = position;
                setSharedPreferencesToSettings(); //updating shared preferences
                Log.d(LOG_TAG, "MAX_FILE_SIZE:" + MAX_FILE_SIZE[mSelectedMaxFileSize]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Asks for confirmation, then deletes each existing entry returned by getAllMediaFiles for the
     * current data location. Files under the other location are not touched.
     */
    private void setUpDeleteAllDataButton() {
        Button btn = (Button) mMainActivity.findViewById(R.id.deleteAllDataButton);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(LOG_TAG, "about to create delete all popup");
                AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
                // setCancelable(false) means the dialog closes only through Yes or Cancel.
                builder.setTitle("Delete All Data in Device").setMessage("Are you sure?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Listed when Yes is pressed rather than when the button is
                                // tapped, so files written while the dialog is open are included.
                                File [] listOfFilesToDelete = getAllMediaFiles();
                                Log.d(LOG_TAG, "delete all data - " + listOfFilesToDelete.length + " file(s)");
                                for (File f: listOfFilesToDelete) {
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Saved on Done only. getMediaFile reads the stored value, and an empty entry makes new file
     * names use the build serial instead.
     */
    private void setUpFileIdentifierEditText() {
        EditText editText = (EditText) mMainActivity.findViewById(R.id.fileIdentifier);
        editText.setText(mFileIdentifier);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Any text is accepted as typed and goes straight into file names, including an
                // empty string.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mFileIdentifier = v.getText().toString();
                    Log.d(LOG_TAG, " file identifier=" + mFileIdentifier);
                    setSharedPreferencesToSettings(); //updating shared preferences
                }
                return handled;
            }
        });
    }
}
