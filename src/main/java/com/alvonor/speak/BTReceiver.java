/*
 * A broadcast receiver that reacts to Bluetooth connect and disconnect, scan mode and car dock
 * events, and uses the saved settings to decide whether to start or stop the Driving service. On a
 * connection, setMotoSpeak waits 10 s on a worker thread and then posts to a Handler, which
 * applies first-run privacy defaults and starts the A2DP poll. findA2DPConnected polls on its own
 * thread for up to two minutes and starts the service once A2DP audio is on. State is shared with
 * other classes through static flags in DriveSafely and Driving and through the Settings store.
 */
package com.alvonor.speak;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import torravik.ly.Settings;

import java.util.Date;

/**
 * Moto-Speak here listen to BT chenge listener
 */
public class BTReceiver extends BroadcastReceiver {
	/**
	 * Two minutes in milliseconds (2*60*1000 = 120000), which is how long findA2DPConnected waits
	 * for A2DP audio.
	 */
	private long minTime = 2*60*1000;

	/**
	 * Set at the start of each onReceive and read later by startService, stopService and
	 * isBTConnected, including from worker threads.
	 */
	private Context _context;
	@Override
	public void onReceive(Context context,Intent intent){
		_context = context;
		// Connect events are acted on only once the eula setting is "1", and the device setup runs
		// only while privacy mode is off ("0").
		if(intent.getAction().trim().equals(BluetoothDevice.ACTION_ACL_CONNECTED) && 
				Settings.singleton(context).getSetting("eula", "0").equals("1")){

			if(intent.hasExtra(BluetoothDevice.EXTRA_DEVICE) && 
					Settings.singleton(context).getSetting("chkMotoSpeakPrivacy", "0").equals("0")){

			    setMotoSpeak(intent,context);
			}
		}
		else if(intent.getAction().trim().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) ||
			    intent.getAction().trim().equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)){
				// On a disconnect or a scan mode change with run-on-Bluetooth off, the device name
				// is refreshed and the service is stopped unless chkMotoSpeak is "1".
				if (Settings.singleton(context).getSetting("chkRunOnBT", "1").equals("0") ){
					
					DriveSafely ds = new DriveSafely();
					ds.findDeviceName(true,context);
					if (Settings.singleton(context)
							.getSetting("chkMotoSpeak", "0").equals("0")){
						stopService();
					}
				}
		}
		if (intent.getAction().equals(Intent.ACTION_DOCK_EVENT)){
			// This section is to determine when we throw it into drive mode
			//  start it up!
			if( intent.hasExtra(Intent.EXTRA_DOCK_STATE)
		            && intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -4) == Intent.EXTRA_DOCK_STATE_CAR){
				// IS_DOCKED follows every dock event that carries a state and is true only for the
				// car state. The default of -4 matches neither the car state nor the undocked
				// state.
				DriveSafely.IS_DOCKED = true;
			}else if( intent.hasExtra(Intent.EXTRA_DOCK_STATE)) {
				DriveSafely.IS_DOCKED = false;
			}
			// When undocking, the service keeps running if A2DP audio is on, privacy mode is on
			// and audioOutput is "0" or "2"; otherwise it is stopped.
			if( intent.hasExtra(Intent.EXTRA_DOCK_STATE)
		            && intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -4) == Intent.EXTRA_DOCK_STATE_CAR && Settings.singleton(context).getSetting("runOnMagnet", "0").equals("1")){
				// this is the magnet telling us it's time to drive, so go!
				startService();
			}
			else if( intent.hasExtra(Intent.EXTRA_DOCK_STATE)
		            && intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -4) == Intent.EXTRA_DOCK_STATE_UNDOCKED && Settings.singleton(context).getSetting("runOnMagnet", "0").equals("1")){
				// this is the magnet telling us it's not time to draive so clean up!
				if (isBTConnected()&&Settings.singleton(context).getSetting("chkMotoSpeakPrivacy", "0").equals("1")&&(Settings.singleton(context).getSetting("audioOutput", "-3").equals("0")||Settings.singleton(context).getSetting("audioOutput", "-3").equals("2")))
					return;
				else
					stopService();
			}
			Log.d("MotoSpeak", "Driving action = " + intent.getAction() );
		}
		//Check hands free BT and A2DP BT devices

	   	AudioManager am = 
			(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    // nothing more to do when privacy mode is off or the audio output is "1"
	 
	   	if(Settings.singleton(context).getSetting("chkMotoSpeakPrivacy", "0").equals("0") 
	   			|| Settings.singleton(context).getSetting("audioOutput", "0").equals("1"))
	   		return;
	   	
		Log.i("MotoSpeak", " In BT Receiver before cheked BT ");
		// always check the audio output setting first, regardless of the received intent

		if(!Settings.singleton(context).getSetting("audioOutput", "0").equals("0")
			 && !Settings.singleton(context).getSetting("audioOutput", "0").equals("2")
			 ){
			// Past this point, privacy mode is on and audioOutput is "0" or "2".
			return;
		}

	    if(intent.getAction().trim().equals(BluetoothDevice.ACTION_ACL_CONNECTED)||
	    		intent.getAction().trim().equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)){ 

			  Log.d("MotoSpeak", " In BT Receiver setBluetoothA2dpOn ");
			  Log.d("MotoSpeak", "Set RUNONBT = " + Settings.singleton(context).getSetting("chkRunOnBT", "1") );
			  // With run-on-Bluetooth on, a connect always starts the A2DP poll. A scan mode
			  // change starts the poll only while DriveSafely.isA2dpConnected is false, and
			  // otherwise stops the service.
			  if (Settings.singleton(context).getSetting("chkRunOnBT", "1").equals("1")){
				  if(intent.getAction().trim().equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)){
					  if (!DriveSafely.isA2dpConnected){
						  findA2DPConnected();  
					  }else{
						  stopService();
					  }
				  }else{
					  findA2DPConnected();
				  }
			  }
			  
		  } else if(intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
			  Log.d("MotoSpeak", " In BT Receiver isBluetoothScoOn " + am.isBluetoothScoOn());
		    // With run-on-Bluetooth on and A2DP audio off, the service stops unless audioOutput is
		    // "2", runOnMagnet is "1" and the phone is in the car dock. Any audioOutput value
		    // other than "2" makes one of the first two tests true.
		    if(Settings.singleton(context).getSetting("chkRunOnBT", "1").equals("1") && !am.isBluetoothA2dpOn())
			  if(Settings.singleton(context).getSetting("audioOutput", "0").equals("0")
					 ||
					 !Settings.singleton(context).getSetting("audioOutput", "0").equals("2")
					 ||
					 !Settings.singleton(context).getSetting("runOnMagnet", "0").equals("1")
					 ||
					 !DriveSafely.IS_DOCKED
					 )
	    	  	  stopService();
		  }
	}


	/**
	 * Waits 10 s on a new thread and refreshes the device name. Then, if chkMotoSpeak is "1", it
	 * posts message 356 so the settings work runs on the handler's thread.
	 */
	private void setMotoSpeak(final Intent intent,final Context context){
	  Runnable r = new Runnable() {
		  
          @Override
          public void run() {
        	  try {
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				try {
					DriveSafely ds = new DriveSafely();
					ds.findDeviceName(false,context);
				} catch (Exception e) {
					e.printStackTrace();
				}
	    			  
	    	  if (Settings.singleton(context).getSetting("chkMotoSpeak", "0").equals("1")){
	    		  Log.d("In setMotoSpeak Receiver", " Settings CHK_MOTO_SPEAK");
	    		  handler.sendEmptyMessage(356);
	    		  
	    	  } else {
		    	  Log.d("In setMotoSpeak Receiver", " MOTO speak off");
	    	  }
          }
	  };
	  new Thread(r).start();
	}
	
	/**
	 * Created along with the receiver, so it runs on the thread that constructed it; it acts only
	 * on what == 356.
	 */
	private Handler handler = new Handler() 
	{
	    public void handleMessage(Message msg) 
	    {
	        int what = msg.what;
    			try{
	        	if (what==356){ 
	        		SettingsPrefrences prefrences=new SettingsPrefrences();
	        		// On the first run (firstTimeMotospeak "0"), run-on-Bluetooth and privacy mode
	        		// are turned on and audioOutput is set to "0".
	        		if (Settings.singleton(prefrences).getSetting("firstTimeMotospeak", "0").equals("0")){
		        		Settings.singleton(prefrences).saveSetting("chkRunOnBT", "1");
		        		Settings.singleton(prefrences).saveSetting("audioOutput", "0");
		        		Settings.singleton(prefrences).saveSetting("firstTimeMotospeak", "1");
		        		Settings.singleton(prefrences).saveSetting("chkMotoSpeakPrivacy", "1");
	        		}
	        		// The checkboxes are static fields of the settings screen, and they are
	        		// updated only when that screen has set them.
	        		if(SettingsPrefrences.chkMotoSpeak != null){
	        			Log.e("In setMotoSpeak Receiver", ".chkMotoSpeak!=null");
	        			SettingsPrefrences.chkMotoSpeak.setChecked(Settings.singleton(prefrences).getSetting("chkMotoSpeakPrivacy", "0").equals("1"));
	            		SettingsPrefrences.chkRunOnBT.setChecked(true);
	            		prefrences.setMotoSpeak();
	        		} else {
	        			Log.d("In setMotoSpeak Receiver", " Settings  never init ");
	        		}
	        		findA2DPConnected();
	        	}
	        } catch (Exception e) {
	    		e.printStackTrace();
	        }
	        	
	        
	    }
	};  
	
	/**
	 * The A2DP flag is set before anything else, so it is set even when _context is null. Driving
	 * is started only when no instance exists (Driving.driving is null) and chkMotoSpeak is "1".
	 */
	public void startService(){
		DriveSafely.isA2dpConnected = true;
		if(_context!=null){
			DriveSafely ds = new DriveSafely();
			ds.findDeviceName(true,_context);
			if (Driving.driving == null && Settings.singleton(_context)
				    .getSetting("chkMotoSpeak", "0").equals("1")){
				_context.startService(new Intent(_context, Driving.class));
			}
		}
	}
	
	/**
	 * Depends on _context having been set by an earlier onReceive.
	 */
	public void stopService(){
	    	DriveSafely.isA2dpConnected = false;					    	
	    	_context.stopService(new Intent(_context, Driving.class));
	}
	
	private boolean isBTConnected(){
		AudioManager ambt = 
			(AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
		return ambt.isBluetoothA2dpOn();
	}

	/**
	 * Returns false at once and reports nothing more to the caller. Its thread checks every second
	 * until A2DP audio is on, then waits 2 s and calls startService, or gives up after minTime.
	 * Each call starts a thread of its own.
	 */
	public boolean findA2DPConnected(){
	
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					Date toStop = new Date(System.currentTimeMillis() + minTime);
					while (true){
						if (isBTConnected()){
							try {
								Thread.sleep(1000 * 2);
								startService();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return;
						}
						Date now = new Date();
						if (now.after(toStop)){
							return;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(r).start();
		return false;
	}

}
