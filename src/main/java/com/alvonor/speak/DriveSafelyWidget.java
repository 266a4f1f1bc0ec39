/*
 * Draws the home-screen widget's Enable or Disable button from the enabled and chkMotoSpeak
 * settings and ties each button to a service. onReceive() handles the update broadcast by reading
 * enabled into the static toggle, inverting it, building views with buildUpdate() and pushing them
 * to every instance of this widget. UpdateService, started by some button clicks, stops the
 * Driving service and then itself.
 */
package com.alvonor.speak;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import torravik.ly.Settings;

public class DriveSafelyWidget extends AppWidgetProvider {
	private RemoteViews updateViews;
	/**
	 * Static, so it outlives each receiver object; it is read again from the enabled setting
	 * before each use.
	 */
	private static boolean toggle;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(DriveSafely.TAG,"In DriveSafelyWidget onUpadte ");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		Log.d(DriveSafely.TAG,"OnReceive:Action: " + action);
		
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
	        // here we can clear the preferences.
	    } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
	        
	    	toggle = Settings.singleton(context).getSetting("enabled", "0").equals("1");
	    	Log.i(DriveSafely.TAG,"ACTION_APPWIDGET_ENABLED toggle = "+toggle);
	    	
	    } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
	    	
	    	toggle = Settings.singleton(context).getSetting("enabled", "0").equals("1");
	        boolean noUpdate = intent.getBooleanExtra("noUpdate",false);
			
	        // The noUpdate extra only adds this log line; the views are rebuilt either way.
	        if (!toggle && noUpdate) {
				// The service is not running. Time to exit.
					Log.d("widget", "Time to exit");
			}
			// Flip the toggle so the state always changes
			toggle = !toggle;
			
			// After the flip, enabled "1" gives false, so the Enable button is shown and tied to
			// UpdateService; enabled "0" gives true and shows Disable tied to Driving.
			updateViews = buildUpdate(context, toggle, noUpdate);
			ComponentName thisWidget = new ComponentName(context, DriveSafelyWidget.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(thisWidget, updateViews);
			
			Log.d(DriveSafely.TAG,"After buildUpdate ");
			super.onReceive(context, intent);
		
		} else {
			super.onReceive(context, intent);
		}
		
	}
	
	public RemoteViews buildUpdate(Context context, boolean toggle, boolean noUpdate) {
		
		Log.d(DriveSafely.TAG,"In remote view  ");
		
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_drivesafely);
		
		// Without a matching Bluetooth device (chkMotoSpeak at "0") the toggle is ignored and
		// Disable is shown, tied to UpdateService.
		if (Settings.singleton(context).getSetting("chkMotoSpeak","0").equals("0")){
			updateViews.setViewVisibility(R.id.widgetbtnDisable, View.VISIBLE);
			updateViews.setViewVisibility(R.id.widgetbtnEnable, View.GONE);
			Log.i(" set view","Toggle = " + toggle);
			Intent i = new Intent(context,UpdateService.class);
			PendingIntent pendingStopIntent = PendingIntent.getService(context, 0, i, 0);
			updateViews.setOnClickPendingIntent(R.id.widgetbtnDisable, pendingStopIntent);
		}else{
			if (toggle) {
				updateViews.setViewVisibility(R.id.widgetbtnDisable, View.VISIBLE);
				updateViews.setViewVisibility(R.id.widgetbtnEnable, View.GONE);
				
				Log.d(" set 1 in noUpdatwe widget", "Toggle = " + toggle);
				Intent listIntent = new Intent(context,Driving.class);
				// Driving is started as a service here, the same class that UpdateService stops.
				PendingIntent pendingIntent = PendingIntent.getService(context, 0, listIntent, 0);
				updateViews.setOnClickPendingIntent(R.id.widgetbtnDisable, pendingIntent);
				
			} else {
				Log.d(" set 0 in noUpdatwe widget", "Toggle = " + toggle);
			 	updateViews.setViewVisibility(R.id.widgetbtnEnable, View.VISIBLE);
				updateViews.setViewVisibility(R.id.widgetbtnDisable, View.GONE);
				
				Intent i = new Intent(context,UpdateService.class);
				PendingIntent pendingStopIntent = PendingIntent.getService(context, 0, i, 0);
				updateViews.setOnClickPendingIntent(R.id.widgetbtnEnable, pendingStopIntent);
				
			}
		}
		return updateViews;
	}
	
	public static class UpdateService extends Service {
		
		private RemoteViews updateViews;
		
		@Override
		public void onStart(Intent i, int startId) {
			// Does nothing else, so each click that starts this service ends Driving.
			stopService(new Intent(this, Driving.class));
			this.stopSelf();
			Log.d("MotoSpeak", "In on start ");
			
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
			
		}	
	
}
