package com.alvonor.speak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.util.Log;

import com.android.email.service.ReadEmails;

import torravik.ly.Settings;

// Tracks boot, storage, connectivity and screen broadcasts
public class BootReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm=(PowerManager)
	    context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock=
	    pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Email");

		// Not reference counted, so a single release would free it however often it was acquired.
		wakeLock.setReferenceCounted(false);
		Log.v("<<BootReceiver>>", "BootReceiver.onReceive"+intent);
		if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
		   Log.i("<<BootReceiver>>", "going to start service");
		}
		else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())) {
			Settings.singleton(context).saveSetting("deviceStorafeOK", "0");
		}
		else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(intent.getAction())) {
			Settings.singleton(context).saveSetting("deviceStorafeOK", "1");
		}
		else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			boolean noConnection = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			// "noConnectivity" remembers a loss so listening is restarted only on a real
			// reconnection.
			if (noConnection){
				Settings.singleton(context).saveSetting("noConnectivity", "1");
			}else{
				// connection is back: restart listening if it was lost before. Cleared on every
				// connected broadcast, so a repeated connected event does not restart listening
				// again; cleared before the restart, as a polling thread stops while it reads "1".
				boolean lost = Settings.singleton(context).getSetting("noConnectivity", "0").equals("1");
				Settings.singleton(context).saveSetting("noConnectivity", "0");
				if (lost && Settings.singleton(context).getSetting("enabled", "0").equals("1")){
					ReadEmails readEmails = new ReadEmails();
					// Email listening restarts only if mail reading is enabled with "enabled" set
					// to "1".
					readEmails.startListeningAll();
				}
			}
		}
		else if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(intent.getAction())){
		}
		else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			Log.d("MotoSpeak", "device screen on ");
		}
		else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			Log.d("MotoSpeak", "device screen OFF ");
		}
	}
}
