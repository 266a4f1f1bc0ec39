/*
 * Singleton that holds a SensorManager and a magnetic-field listener that starts or stops the
 * Driving service. setContext must be called before events arrive, because the listener reads and
 * writes Settings through _context. Readings are taken at most once per 100 ms: three high
 * readings in a row start Driving when "runOnMagnet" is "1", and the "mag" setting records that it
 * was started; more than ten low readings in a row stop it.
 */
package com.alvonor.speak;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import torravik.ly.Settings;

import java.io.Serializable;

public class MySensorManager implements Serializable {

	private static MySensorManager instance = null;
	private static final long serialVersionUID = 8631139260574446780L;
	/**
	 * Static, so setSensorMgr replaces the manager for every holder of the class.
	 */
	public static SensorManager mSensorManager = null;
	private Context _context;
	private boolean start;
	
	public SensorEventListener mListener = new SensorEventListener() {

		private double last_x = 0;
		private double last_y = 0;
		private double last_z = 0;

		private double last_x1 = 0;
		private double last_y1 = 0;
		private double last_z1 = 0;

		private long lastUpdate;
		private int mag;
		private int close;
		
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		private float mYOffset;
		private float[] mScale = new float[2];

		public void onSensorChanged(SensorEvent event) {
			if (Sensor.TYPE_MAGNETIC_FIELD == event.sensor.getType()) {

				int matrix_size = 16;
				float[] R = new float[matrix_size];
				float[] I = new float[matrix_size];
				float[] gravity = new float[matrix_size];
				float[] geomagnetic = new float[matrix_size];
				SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);

				double x1 = event.values[0];
				double y1 = event.values[1];
				double z1 = event.values[2];

				float h = 400;
				mScale[0] = 0.0f;

				mYOffset = h * 0.5f;
				mScale[1] = -(h * 0.5f * (1.0f / 60));
				float scaledY = (float) (mYOffset + mScale[1] * y1);

				// Only logged: the absolute change in the summed components since the previous
				// event.
				double freq1 = Math.abs(x1 + y1 + z1 - last_x1 - last_y1
						- last_z1);
				Log.d("MotoSpeak", " Frequency new =" + freq1);
				last_x1 = x1;
				last_y1 = y1;
				last_z1 = z1;

				long curTime = System.currentTimeMillis();
				// only allow one update every 100ms.
				if ((curTime - lastUpdate) > 100) {
					// lastUpdate starts at 0, so on the first event diffTime is the full clock
					// value and speed comes out near 0, which counts as a low reading.
					long diffTime = (curTime - lastUpdate);
					lastUpdate = curTime;

					double x = event.values[SensorManager.DATA_X];
					double y = event.values[SensorManager.DATA_Y];
					double z = event.values[SensorManager.DATA_Z];
					start = Settings.singleton(_context).getSetting("mag", "0").equals("1");
					// Example: a summed change of 2.0 over 200 ms gives 2 / 200 * 10000 = 100,
					// which is not above 100 and so is not high.
					double speed = Math.abs(x + y + z - last_x - last_y - last_z)
							/ diffTime * 10000;
					Log.i("MotoSpeak", "MAgnet FREQ = " + speed);
					if (speed > 100) {

						Log.i("MotoSpeak", "8000 24 onSensorChanged range =" + speed);
						mag++;
						close = 0;
						Log.e("MotoSpeak", " high Mag = " + mag);
						// Third high reading in a row, while Driving is not marked as started.
						if ((mag >= 3) && !start) {
							Log.e("MotoSpeak", "In start " + " Mag > " + mag);
							String runonMagnet = Settings.singleton(_context).getSetting("runOnMagnet", "0");
							if (runonMagnet.equals("1")) {
								PendingIntent p = PendingIntent.getService(_context, 0, new Intent(_context, Driving.class), 0);
								start = true;
								Settings.singleton(_context).saveSetting("mag", "1");
								Log.d("<<Driving>>", " Driving service closed");
								try {
									p.send();
								} catch (PendingIntent.CanceledException e) {
									e.printStackTrace();
								}
							} else {
								// Without runOnMagnet, the listener field is cleared and the
								// magnetSensor setting is turned off instead.
								mListener = null;
								Settings.singleton(_context).saveSetting("magnetSensor", "0");
							}
							mag = 0;
							close = 0;
						}

					} else {
						// Readings from 50 to 100 only reset the high count; readings below 50 add
						// to the low count.
						if (speed < 50) {
							close++;
							mag = 0;
							Log.e("MotoSpeak", " Less Close < " + close);
							start = Settings.singleton(_context).getSetting("mag", "0").equals("1");
							// The eleventh low reading in a row stops Driving, but only if "mag"
							// says it was started.
							if (close > 10 && start) {
								try {
									_context.stopService(new Intent(_context, Driving.class));
									Log.d("<<Driving>>", " Driving service closed");
								} catch (Exception e) {
									e.printStackTrace();
								}
								start = false;
								Settings.singleton(_context).saveSetting("mag", "0");
								close = 0;
								mag = 0;
							}
						} else {
							mag = 0;
						}

					}

					// The baseline moves only on throttled readings, so speed compares against the
					// last accepted reading, not the last event.
					last_x = x;
					last_y = y;
					last_z = z;
				}
			}
		}
	};

	private MySensorManager() {
	}

	
	/**
	 * The first call creates the instance; later calls return the same object.
	 */
	public static MySensorManager getInstance() {
		if (instance == null) {
			instance = new  MySensorManager();
		}
		return instance;
	}

	public void setSensorMgr(SensorManager sMgr) {
		mSensorManager = sMgr;
	}

	public SensorManager getSensorMgr() {
		return mSensorManager;
	}

	@Override
	public String toString() {
		return "sensorManager = " + getSensorMgr();
	}
	
	 public void setContext(Context context) {
	    	_context=context;
	    }
	 public  Context getContext()
	    {
	    	return  _context;
	    }
}
