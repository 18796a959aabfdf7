package edu.cmu.ri.roadsensing;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.model.AmazonS3Exception;

import java.io.File;

/**
 * An {@link IntentService} subclass that uploads the file given in the intent
 * data to S3 on a separate handler thread.
 */
public class RSS3UploadService extends IntentService {

	private static final String LOG_TAG = "RoadSensing|S3UpServ";
	// ****** S3 UPLOAD: MEMBER DATA ******
	// S3 parameters are passed in through the intent extras
	private Regions mS3Region;
	private String mS3IdentityPoolID, mS3Bucket;
	private CognitoCachingCredentialsProvider credentialsProvider;

	/**
	 * IntentService handles each intent in turn on one worker thread named by this string.
	 */
	public RSS3UploadService() {
		super("RSS3UploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Familiarize self with parameters
		Bundle extras = intent.getExtras();
		if (extras == null) {
			Log.d(LOG_TAG, "extras bundle is null");
		} else {
			Log.d(LOG_TAG, "S3_REGION" + extras.getString("S3_REGION"));
			Log.d(LOG_TAG, "S3_IDENTITY_POOL_ID" + extras.getString("S3_IDENTITY_POOL_ID"));
			Log.d(LOG_TAG, "S3_BUCKET" + extras.getString("S3_BUCKET"));

			// Pull credentials from extras bundle
			switch (extras.getString("S3_REGION")) {
				// Any other region string leaves mS3Region unchanged from an earlier intent, or
				// null if none came before.
				case "us-east-1":
					mS3Region = Regions.US_EAST_1;
					break;
				case "us-west-1":
					mS3Region = Regions.US_WEST_1;
					break;
				case "us-west-2":
					mS3Region = Regions.US_WEST_2;
					break;
				case "eu-west-1":
					mS3Region = Regions.EU_WEST_1;
					break;
				case "eu-central-1":
					mS3Region = Regions.EU_CENTRAL_1;
					break;
				case "ap-southeast-1":
					mS3Region = Regions.AP_SOUTHEAST_1;
					break;
				case "ap-southeast-2":
					mS3Region = Regions.AP_SOUTHEAST_2;
					break;
				case "ap-northeast-1":
					mS3Region = Regions.AP_NORTHEAST_1;
					break;
				case "sa-east-1":
					mS3Region = Regions.SA_EAST_1;
					break;
			}

			mS3IdentityPoolID = extras.getString("S3_IDENTITY_POOL_ID");
			mS3Bucket = extras.getString("S3_BUCKET");

			// Create re-usable credentials provider for S3
			// Initialize the Amazon Cognito credentials provider
			credentialsProvider = new CognitoCachingCredentialsProvider
					(getBaseContext(), mS3IdentityPoolID, mS3Region);

			// Extract the File from the intent data (as File)
			File mFileToUpload = new File(intent.getData().getPath());
			// Get name from file name
			String filename = mFileToUpload.getName();
			Log.d(LOG_TAG, "file exist? " + mFileToUpload.exists());

			if (!mFileToUpload.exists()) {
				Log.e(LOG_TAG, "File not exist!");
			} else {
				// Get S3 object name from filename & make the upload
				String[] tokens = filename.split("/");
				// getName() holds no '/', so this yields the bare filename, which becomes the S3
				// object key.
				String name = tokens[tokens.length - 1];

				// To handle errors (ex. due to expired credentials), we add a retry construct
				boolean needAnotherTry;
				// Only an AmazonS3Exception leads to another attempt; success, interruption and
				// any other exception all end the loop.
				do {
					try {
						// Initialize the S3 Transfer Manager
						TransferManager transferManager = new TransferManager(credentialsProvider);
						Upload upload = transferManager.upload(mS3Bucket, name, mFileToUpload);

						try {
							upload.waitForCompletion();
						} catch (InterruptedException e) {
							Log.e(LOG_TAG, "upload failure! - InterrutedException");
							e.printStackTrace();
							// Leaves the loop without retrying, and the file is kept.
							break;
						} finally {
							transferManager.shutdownNow();
						}
						Log.d(LOG_TAG, "upload success!");
						// Deleting only after waitForCompletion returns means a failed upload
						// keeps the file on disk.
						Boolean didDeleteFile = mFileToUpload.delete();
						Log.d(LOG_TAG, "didDeleteFile: " + didDeleteFile);
						needAnotherTry = false;
					} catch (AmazonS3Exception e) {
						// Replaces the credentials provider before the whole upload is retried
						// with a new TransferManager.
						credentialsProvider = new CognitoCachingCredentialsProvider
								(getApplicationContext(), mS3IdentityPoolID, mS3Region);
						needAnotherTry = true;
					} catch (Exception e) {
						// No retry here; the file stays in place.
						Log.e(LOG_TAG,
								"RSS3UploadService.onHandleIntent - Unexpected exception... Check network...");
						needAnotherTry = false;
					}
				} while (needAnotherTry);
			}
		}
	}
}
