/*
 * Records readings from a set of device sensors and GPS fixes as timestamped text lines appended
 * to a log file. The constructor keeps a default sensor for each listed sensor type the device
 * has. startSensing opens the file, writes a header and registers both listeners. stopSensing
 * unregisters them and, if the file was opened, writes a stop line and closes it. Both listeners
 * write through the shared PrintWriter and lock on it for each line. The sensor listener also
 * keeps the latest accelerometer and magnetic readings to derive extra rotation and orientation
 * lines.
 */
package edu.cmu.ri.roadsensing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Class file, represent a logging of sensor data
 */
public class RSSensorLogger {
	private static final String LOG_TAG = "RoadSensing|SensorLog";
	/**
	 * The date comes first and milliseconds last, so stamps sort in time order as plain strings;
	 * every use builds a new SimpleDateFormat from this pattern.
	 */
	private static final String dateFormat = "yyyyMMdd_HHmmss_SSS";
	private SensorManager mSensorManager;
	private LocationManager mLocationManager;
	private List<Sensor> mDeviceSensors = new ArrayList<Sensor>();
	/**
	 * Holds the latest accelerometer values, which getRotationMatrix uses as the gravity input.
	 */
	private float[] mGravity;
	private float[] mGeomagnetic;
	/**
	 * Set by the field initializer before the constructor body runs, so the constructor loop can
	 * read it; keys are Sensor type constants, values are the names written in each reading line.
	 */
	private HashMap<Integer,String> mSensorTypesToCollect = getSensorTypesToCollect();
	private PrintWriter out;
	private File mLogFile;
	private String mZoomInfo;
	/**
	 * Each flag turns true on the first reading of its kind and never goes back, so rotation
	 * output waits until both kinds have arrived.
	 */
	private boolean mInitializedGravity = false, mInitializedGeomagnetic = false;

	public RSSensorLogger(Context context, String fileTag, String zoomInfo) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ALL);

		Log.d(LOG_TAG, "Sensor List: "+ sensorList.toString());

		// Types with no default sensor on this device are skipped silently, so mDeviceSensors
		// holds at most one sensor per listed type.
		for (int key: mSensorTypesToCollect.keySet()) {
			if (mSensorManager.getDefaultSensor(key) != null) {
				mDeviceSensors.add(mSensorManager.getDefaultSensor(key));
			}
		}
		Log.d(LOG_TAG, "mDeviceSensors: "+mDeviceSensors.toString());
		out = null;
		// The path is fileTag plus ".log", relative unless fileTag is absolute; the file is opened
		// in append mode, so sessions with the same tag add to one file.
		mLogFile = new File(fileTag+".log");
		mZoomInfo = zoomInfo;
	}

	// Returns HashMap <sensor Type (Integer), sensor Name (String)> for the
	// sensors we plan to collect
	// set Integer is the constant value for each sensor
	private HashMap getSensorTypesToCollect() {
		HashMap<Integer,String> sensorTypesToCollect = new HashMap<Integer,String>();
		sensorTypesToCollect.put(Sensor.TYPE_ACCELEROMETER, "ACCELEROMETER");
		sensorTypesToCollect.put(Sensor.TYPE_AMBIENT_TEMPERATURE, "AMBIENT_TEMPERATURE");
		sensorTypesToCollect.put(Sensor.TYPE_GRAVITY, "GRAVITY");
		sensorTypesToCollect.put(Sensor.TYPE_GYROSCOPE, "GYROSCOPE");
		sensorTypesToCollect.put(Sensor.TYPE_LIGHT, "LIGHT");
		sensorTypesToCollect.put(Sensor.TYPE_LINEAR_ACCELERATION, "LINEAR_ACCELERATION");
		sensorTypesToCollect.put(Sensor.TYPE_MAGNETIC_FIELD, "MAGNETIC_FIELD");
		sensorTypesToCollect.put(Sensor.TYPE_ORIENTATION, "ORIENTATION");
		sensorTypesToCollect.put(Sensor.TYPE_PRESSURE, "PRESSURE");
		sensorTypesToCollect.put(Sensor.TYPE_PROXIMITY, "PROXIMITY");
		sensorTypesToCollect.put(Sensor.TYPE_RELATIVE_HUMIDITY, "RELATIVE_HUMIDITY");
		sensorTypesToCollect.put(Sensor.TYPE_ROTATION_VECTOR, "ROTATION_VECTOR");
		sensorTypesToCollect.put(Sensor.TYPE_TEMPERATURE, "TEMPERATURE");
		return sensorTypesToCollect;
	}

	public File getFile() {
		return mLogFile;
	}

	public void startSensing() {
		openOutAndAddHeader();
		// Without a log file there is nowhere to write the readings, so none are requested.
		if (out == null) return;
		// Minimum time and distance of 0 ask for every GPS fix the provider delivers.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		for (Sensor sensor: mDeviceSensors) {
			mSensorManager.registerListener(sensorListener, sensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * Writes the stop time only if startSensing opened out; close() also flushes the buffered
	 * writer.
	 */
	public void stopSensing() {
		mSensorManager.unregisterListener(sensorListener);
		mLocationManager.removeUpdates(locationListener);
		if (out == null) return;
		String currentTimeString = new SimpleDateFormat(dateFormat).format(new Date());
		out.println("Stop time:"+currentTimeString);
		out.close();
	}

	private void openOutAndAddHeader() {
		assert out == null;
		try {
			// If opening fails, out stays null, which makes startSensing return before any
			// listener is registered.
			out = new PrintWriter(new BufferedWriter(new FileWriter(mLogFile.getAbsoluteFile(), true)));
		} catch (IOException e) {
			Log.e(LOG_TAG, "onSensorChanged" + e.getMessage());
			return;
		}

		String currentTimeString = new SimpleDateFormat(dateFormat).format(new Date());
		out.println("Start time:"+currentTimeString);
		out.println("Zoom:"+mZoomInfo);
		// Print all the sensors!
		for (Sensor sensor:mDeviceSensors) {
			out.println(sensor.toString());
		}
	}

	private SensorEventListener sensorListener = new SensorEventListener() {
		/* Sensor event callback */
		@Override
		public void onSensorChanged(SensorEvent event) {
			int sensorType = event.sensor.getType();

			String currentTimeString = new SimpleDateFormat(dateFormat).format(new Date());
			// Each event writes one line, e.g. "stamp: ACCELEROMETER 0.1 9.8 0.3", because each
			// sensor in mDeviceSensors has a distinct type.
			for (Sensor sensor: mDeviceSensors) {
				if (sensorType == sensor.getType()) {
					// Locking on the writer keeps lines from the sensor and GPS callbacks from
					// interleaving inside one line.
					synchronized (out) {
						out.print(currentTimeString + ":" + " ");
						for (int key: mSensorTypesToCollect.keySet()) {
							if (sensorType == key) {
								out.print(mSensorTypesToCollect.get(key));
							}
						}
						for (float v : event.values) {
							out.print(" " + v);
						}
						out.println();
					}
				}
			}

			// Mix Sensor Data to get Rotation & Orientation Matrices on the fly
			if (sensorType == Sensor.TYPE_ACCELEROMETER) {
				mGravity = event.values;
				mInitializedGravity = true;
			}
			if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
				mGeomagnetic = event.values;
				mInitializedGeomagnetic = true;
			}
			// The derived lines are computed only on an accelerometer or magnetic event, and only
			// once both inputs have been seen.
			if ((sensorType == Sensor.TYPE_ACCELEROMETER || sensorType == Sensor.TYPE_MAGNETIC_FIELD)
					&& (mInitializedGravity && mInitializedGeomagnetic)) {
				float[] R = new float[9];
				float[] I = new float[9];
				// getRotationMatrix returns false when it cannot compute a matrix, and then no
				// ROTATION or ALT_ORIENTATION line is written; R is a 3x3 matrix stored as 9
				// values, row by row.
				if (SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) {
					synchronized (out) {
						out.print(currentTimeString + ":" + " ROTATION");
						for (float v : R) {
							out.print(" " + v);
						}
						out.println();
					}
					float[] altOrientation = new float[3];
					// Fills azimuth, pitch and roll in radians from R.
					SensorManager.getOrientation(R, altOrientation);
					synchronized (out) {
						out.print(currentTimeString + ":" + " ALT_ORIENTATION");
						for (float v : altOrientation) {
							out.print(" " + v);
						}
						out.println();
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Called when a new location is found by the GPS provider.
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			String currentTimeString = new SimpleDateFormat(dateFormat).format(new Date());
			synchronized (out) {
				// Each GPS fix becomes one line, e.g. "stamp: GPS_LAT_LONG 40.44 -79.94", in
				// decimal degrees.
				out.println(currentTimeString + ": GPS_LAT_LONG " + latitude + " " + longitude);
			}
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
	};

}
