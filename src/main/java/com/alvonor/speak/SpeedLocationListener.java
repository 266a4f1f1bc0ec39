/*
 * Starts the Driving service once a GPS fix shows speed above a threshold, and stops it again
 * after the speed has stayed at or below that threshold for five minutes. One shared instance
 * holds the context and the timestamps that track the slow period. setContext must be called on it
 * before any location update arrives. After a stop, a background thread waits a further five
 * minutes and then asks AccelerometerListener to stop the speed listener, unless a fast fix has
 * restarted the service in the meantime. The static isServiceStarted flag is what both paths read
 * to tell which case applies.
 */
package com.alvonor.speak;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import torravik.ly.Settings;

import java.io.IOException;
import java.util.Date;

public class SpeedLocationListener implements LocationListener{

	/**
	 * 5.36 m/s is about 19.3 km/h, and a fix must be strictly faster than this to count as moving.
	 */
	private static final float MINSPEED = 5.36f; 	// Meters per second
	/**
	 * Delay between stopping the service and the timer thread asking to stop the speed listener.
	 */
	private static final long MINTIME = 300000; 	// 5 min
	/**
	 * How long speed must stay at or below MINSPEED before the service is stopped.
	 */
	private static final long TIMEOUT = 300000; 	// 5 min
	private static boolean isServiceStarted = false;

	private Context context = null;
	/**
	 * Set just before each startTimer call and read by the timer thread.
	 */
	private Date deadline;
	private Date now;
	/**
	 * End of the current slow period, armed by its first slow fix.
	 */
	private Date expire;
	/**
	 * True while a slow period is being timed; any fast fix clears it.
	 */
	private boolean isExpireSet;

	public static SpeedLocationListener speedLocationListener = null;
	
	private int count;

	private SpeedLocationListener(){

	}

	/**
	 * Creates the shared instance on the first call and returns the same one afterwards.
	 */
	public static SpeedLocationListener getInstance(){
		if(speedLocationListener == null){
			speedLocationListener = new SpeedLocationListener();
		}
		return speedLocationListener;
	}

	@Override
	public void onLocationChanged(Location loc) {
		Log.d("MotoSpeak", "onLocationChanged loc speed =" + loc.getSpeed());
		if (loc != null) {
			if ((loc.getSpeed()) > MINSPEED) {
				Settings.singleton(context).saveSetting("runOnSpeed", "1");
				// Only the first fast fix after a stop launches the service, so later fast fixes
				// just keep the runOnSpeed setting written.
				if(!isServiceStarted){
					AccelerometerListener.isGPSInit  = true;
					startService();
					isServiceStarted = true;
				}
				// A fast fix cancels any slow period in progress, so the five minutes restart from
				// the next slow fix.
				isExpireSet = false;
			}else {
				Log.d("MotoSpeak", "Speed is 0");
				Settings.singleton(context).saveSetting("runOnSpeed", "1");
				Log.d("sppedListener", " Polling count = " + count++);
				now = new Date(System.currentTimeMillis());

				// Example: a first slow fix at t=0 sets expire to t=300 s, a slow fix at t=120 s
				// leaves it unchanged, and the first slow fix after t=300 s triggers the stop
				// below.
				if(!isExpireSet){	
					expire = new Date(System.currentTimeMillis() + TIMEOUT);
					isExpireSet = true;
				}

				if(compareDate()){
					Log.d("sppedListener", "Time to stop service");
					isExpireSet = false;
					// deadline is set before startTimer so the timer thread reads the new
					// deadline.
					deadline = new Date(System.currentTimeMillis() + MINTIME);
					stopService();
					try {
						startTimer();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Cleared after startTimer, but the thread checks this flag only after
					// deadline has passed, five minutes later.
					isServiceStarted = false;
				}
			}
		}
	}


	public  void startTimer() throws IOException {
		Runnable runnable = new Runnable() {
			// Shadows the outer MINTIME: this is the 30-second poll interval, not the five-minute
			// delay.
			private static final long MINTIME =1000*30; 

			public void run() {
				try {
					Log.d("MotoSpeak", "In startStreaming Thread ");
					while(true){
						// Writes the shared now field, which onLocationChanged also sets before
						// compareDate.
						now = new Date(System.currentTimeMillis());
						// With a 30 s poll the listener stops up to 30 s after the deadline.
						if (now.after(deadline)){
							Log.d("MotoSpeak", "IN GPS ###########Time to stop listener");
							AccelerometerListener mgr = AccelerometerListener.getInstance();
							if (mgr != null){
								// If a fast fix restarted the service before the deadline, the
								// listener is left running and the thread still ends.
								if (!isServiceStarted) {
									mgr.stopSpeedListener();
								}
							}
							break;
						}
						Thread.sleep(MINTIME);
					}
				} catch (Exception e) {
					Log.e(getClass().getName(), "Unable to download the audio file " + e);
				}
			}
		};
		Log.d("MotoSpeak", "In startTimer ");
		new Thread(runnable).start();
	}

	/**
	 * Builds a PendingIntent for the Driving service and fires it, after storing "mag" as "1" in
	 * Settings.
	 */
	private void startService() {
		Intent drivingIntent = new Intent(context, Driving.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, drivingIntent, 0);
		Settings.singleton(context).saveSetting("mag", "1");		
		Log.d("<<Driving>>", " Driving service closed");
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when both timestamps are set and now is strictly after expire, so it is
	 * false before the first slow fix.
	 */
	public boolean compareDate(){
		boolean flag = false;
		if(now != null && expire != null)
			flag = now.after(expire);
		return flag;
	}

	private void stopService() {	
		Log.d("sppedListener", "Stop Service");
		Intent service = new Intent(context, Driving.class);
        context.stopService(service);
	}


	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public Context getContext() {
		return context;
	}

}
