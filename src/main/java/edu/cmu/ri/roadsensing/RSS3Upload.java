/*
 * Hands a file to RSS3UploadService: the constructor only stores the file and the S3 region,
 * identity pool ID and bucket, and uploadInBackground packs them into an Intent and starts the
 * service, so the transfer runs outside the caller.
 */
package edu.cmu.ri.roadsensing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class RSS3Upload {

    private static final String LOG_TAG = "RoadSensing|S3Upload";
    private File mFileToUpload;
    private Activity mainActivity ;
    private String mS3Region;
    private String mS3IdentityPoolID;
    private String mS3Bucket;

    public RSS3Upload(Activity main, File fileToUpload, String s3Region, String s3IdentityPoolID, String s3Bucket) {
	 mainActivity = main;
	 mFileToUpload = fileToUpload;
	 mS3Region = s3Region;
	 mS3IdentityPoolID = s3IdentityPoolID;
	 mS3Bucket = s3Bucket;
    }

    public void uploadInBackground() {
	Intent s3UploadService = new Intent(mainActivity, RSS3UploadService.class);
	// The file travels as a file URI in the intent data, the S3 settings as string extras under
	// fixed keys.
	s3UploadService.setData(Uri.fromFile(mFileToUpload));
	s3UploadService.putExtra("S3_REGION", mS3Region);
	s3UploadService.putExtra("S3_IDENTITY_POOL_ID", mS3IdentityPoolID);
	s3UploadService.putExtra("S3_BUCKET", mS3Bucket);
	Log.v(LOG_TAG, "uploadInBackground - Service starts...");
	mainActivity.startService(s3UploadService);
    }

}
