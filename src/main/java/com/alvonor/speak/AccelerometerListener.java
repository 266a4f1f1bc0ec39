/*
 * Watches accelerometer events for repeated sudden motion, and on a detected shake switches on GPS
 * updates through the shared SpeedLocationListener and schedules them to be switched off. One
 * instance is shared through getInstance. setContext must be called before a shake arrives, since
 * the event listener, startSpeedListener and the timer thread all read that context. The
 * "runOnSpeed" setting acts as the on flag: a shake starts GPS only while it is "0", and
 * stopSpeedListener sets it back to "0". mListener receives nothing until it is registered with a
 * SensorManager.
 */
package com.alvonor.speak;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import torravik.ly.Settings;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/*
 * This class is an accelerometer listener used for "shake detection".
 * A detected shake turns on the GPS speed listener for a limited time.
 */
public class AccelerometerListener {
	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static AccelerometerListener instance = null;
	private static final long serialVersionUID = 8631139260574446780L;
	  /**
	   * Five minutes in milliseconds (300000 ms), which is how long GPS stays on after a shake.
	   */
	  private static final long TIMEOUT = 300000;

	private Context context;
	private LocationManager lm;
	/**
	 * Static, so the manager stored through setSensorMgr is shared and can be read without an
	 * instance.
	 */
	public static SensorManager mSensorManager =null;

	/**
	 * Read by the timer thread: while it is true, passing the deadline does not stop GPS. Here it
	 * is written only by stopSpeedListener, which sets it to false.
	 */
	public static boolean isGPSInit = false;
	private Location loc ;
	private SpeedLocationListener speedLocationListener;
	/**
	 * Set only by a shake that starts GPS; the timer thread compares the clock against it.
	 */
	private Date deadline;
	private Date now;


	private AccelerometerListener(){

	}

	public static AccelerometerListener getInstance( ){
		if (instance == null) {
			instance= new AccelerometerListener();
	   	}
	   return instance;
	}

	public void setSensorMgr(SensorManager sensorMgr) {
		mSensorManager = sensorMgr;
	}

	public SensorManager getSensorMgr() {
		return mSensorManager;
	}


	public String toString() {
		return "sensorManager = " + getSensorMgr();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}


	/**
	 * Shake detection listener. (standard SensorEventListener)
	 */

	  public SensorEventListener mListener = new SensorEventListener() {
			// Starts at 0, so the first event always passes the 100 ms gate.
			private long lastUpdate;
			// The previous sample's axes start at zero, so the first speed compares the whole
			// reading against zero.
			private double lastX;
			  private double lastY;
			  private double lastZ;
			  // Counts quiet samples since the last reset; a shake does not clear it, and the
			  // fifth quiet sample clears both counters.
			  private int noShakes;
			  private int shakeCount;
		    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		    public void onSensorChanged(SensorEvent event) {
		      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
		        long curTime = System.currentTimeMillis();
		        // Events within 100 ms of the last sample are dropped, which also keeps diffTime
		        // above 100 in the division below.
		        if ((curTime - lastUpdate) > 100) {
		          long diffTime = (curTime - lastUpdate);
		          lastUpdate = curTime;

		          double x = event.values[0];
		          double y = event.values[1];
		          double z = event.values[2];

		          // Change in the sum of the axes per millisecond, scaled by 10000. Example: if
		          // the sum goes from 9.8 to 12.8 over 150 ms, the speed is 3 / 150 * 10000 = 200,
		          // which is above the threshold of 100.
		          double speed = Math.abs(x+y+z - lastX - lastY - lastZ) / diffTime * 10000;

		          if (speed > 100) {
		        	  shakeCount++;
		        	  // Three samples above 100 are needed. They do not have to be consecutive, as
		        	  // long as fewer than five quiet samples come in between.
		        	  if(shakeCount>=3){
			              Log.d("MotoSpeak", "###########Time to start gps ");
			              // GPS is started only when it is not already on, so further shakes
			              // during the five minutes neither extend the deadline nor start a second
			              // timer.
			              if (Settings.singleton(context).getSetting("runOnSpeed", "0").equals("0")){
			            	  Settings.singleton(context).saveSetting("runOnSpeed", "1");
			            	  // the time when the timer thread should stop the listener
			            	  deadline = new Date(System.currentTimeMillis() + TIMEOUT);
			            	  startSpeedListener();

			            	  // The deadline has to be set before the timer starts, because the
			            	  // thread compares against it on its first pass.
			            	  try {
								startTimer();
							} catch (IOException e) {
								e.printStackTrace();
							}
			              }
			              // Both counters reset after every triggering shake, whether or not GPS
			              // was started.
			              noShakes = 0;
			              shakeCount =0;
		        	  }
		          } else {
		        	  noShakes++;
			          if (noShakes > 4){
				          noShakes = 0;
				          shakeCount =0;
			          }
		          }
		          Log.d("<<Driving>>", "speed:" + speed);

		          // Stored for quiet samples too, so the next speed is measured against this
		          // reading.
		          lastX = x;
		          lastY = y;
		          lastZ = z;
		        }
		      }
		    }
		  };



	/**
	 * turn on the GPS speed listener.
	 */
	private void startSpeedListener() {
		// The same SpeedLocationListener instance is reused across starts and gets the context
		// only when it is first fetched.
		lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		  if(speedLocationListener==null){
			  speedLocationListener = SpeedLocationListener.getInstance();
			  speedLocationListener.setContext(context);
		  }
		  // GPS updates with a 10 ms minimum interval and a 0 m minimum distance.
		  lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 0, speedLocationListener);
		  final List<String> providers = lm.getAllProviders();
		  for (int i=0; i < providers.size(); i++){
			  Log.d("MotoSpeak", "  Provider : " + i +" = " + providers.get(i) );
		  }
		  // The last known location of the first listed provider is used only for logging; if it
		  // is null, the exception below is caught and printed.
		  loc  = lm.getLastKnownLocation(providers.get(0));
	      try {
				    Log.d("MotoSpeak", " my car loc  = " + loc );
					Log.d("MotoSpeak", " my car getLatitude  = " + loc.getLatitude() + " log = " + loc.getLongitude());
		    		Log.d("MotoSpeak", " my car speed  = " + loc.getSpeed() );

				} catch (Exception e) {
					e.printStackTrace();
				}
	}

	  /**
	   * turn off the GPS speed listener
	   */
	public void stopSpeedListener() {
	    // Does nothing until startSpeedListener has run at least once, since lm and
	    // speedLocationListener start as null.
	    if ((lm != null)&&(speedLocationListener != null))
	    {
	    	Log.d("MotoSpeak", "Remove speed listeener");
	    	lm.removeUpdates(speedLocationListener);
	    	// Setting runOnSpeed back to "0" lets the next shake start GPS again.
	    	Settings.singleton(context).saveSetting("runOnSpeed", "0");
	    	isGPSInit = false;
	    }
	}

    /**
     * Starts a thread that checks the deadline and otherwise sleeps for 30 seconds, so GPS can
     * stay on up to about 30 s past the five minutes. Once the deadline has passed, the thread
     * calls stopSpeedListener unless isGPSInit is true, and then ends.
     */
    public void startTimer() throws IOException {

        Runnable r = new Runnable() {

              @Override
              public void run() {
            	  try {
            		  Log.d("MotoSpeak", "In start speed  Thread ");

            		  while (true){
   			        	  now= new Date(System.currentTimeMillis());
   			        	  if (now.after(deadline)){
   			        		  Log.d("MotoSpeak", "###########Time to stop listener");
   			        		  if (!isGPSInit){
   			        			  stopSpeedListener();
   			        		  }
   			        		  return;
   			        	  }

  					    Thread.sleep(30000);
            		  }
             } catch (Exception e) {
            		 Log.e(getClass().getName(), "Unable to download the audio file " + e);
                }
           }
        };

        Log.d("MotoSpeak", "In startTimer ");
        new Thread(r).start();
    }

}
