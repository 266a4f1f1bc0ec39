/*
 * Reacts to phone-state and screen-off broadcasts. A ringing or off-hook state first releases
 * Driving's wake lock and stops its playback. Screen-off stops any caller announcement. When the
 * "enabled" and "playCaller" settings are both "1", the call state drives the caller announcement.
 * Ringing records the caller in DriveSafely.incomingCallersLog, may fetch or download the caller's
 * audio over Wi-Fi, and announces the caller on the first ring. Off-hook stops playback. Idle
 * trims the log, retries a pending download and restores the ring volume.
 * DriveSafely.PREV_PHONE_STATE counts rings across broadcasts so that the announcement happens
 * once per call.
 */
package com.alvonor.speak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvonor.speak.data.DBAdapter;

import torravik.ly.Settings;
import torravik.ly.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class IncomingCallReceiver extends BroadcastReceiver {

	private static final String TAG = "DriveBroadcastReceiver";

	private TelephonyManager telephony;

	/**
	 * Kept so dbOperation, reached through setCallerOrder, can open the database.
	 */
	private Context _context;

	private WifiManager wifi;

	private String url;

	private CustomPhoneStateListener customPhoneListener;

	private String caller;
	private AudioManager am;
	private Thread thread;
	// maximum number of callers kept in the incoming callers log
	private static final int MAX_SIZE = 100;

	@Override
	public void onReceive(Context context, Intent intent) {

		_context = context;
		// Get the current call state
		telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Find out if there is an incoming phone call
		int state = telephony.getCallState();

		// Full device call state for any purpose
		DriveSafely.PHONE_STATE = state;
		if ((state == TelephonyManager.CALL_STATE_OFFHOOK)
				|| (state == TelephonyManager.CALL_STATE_RINGING)) {

			try {
				 // Only a held lock is released. Any exception is printed and swallowed so that
				 // call handling continues.
				 if(Driving.wkLock != null && Driving.wkLock.isHeld()){
                 Driving.wkLock.release(); 
                  Driving.driving.playStop();
                  }
            } catch (Exception e) {
                e.printStackTrace();
            }

			}
		am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		
		// Screen-off is handled before and apart from the settings check, so it stops playback
		// even when announcing is disabled.
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
			customPhoneListener=CustomPhoneStateListener.getInstance();
			// The shared listener instance is null-checked here before use.
			if (customPhoneListener!=null){
				Log.d("MotoSpeak", "In not null ");
				customPhoneListener.setState(TelephonyManager.CALL_STATE_IDLE);
				customPhoneListener.stopPlay();
			}

			Util.stopPlayNumber(context);

		} else if (Settings.singleton(context).getSetting("enabled", "0")
				.equals("1")&& Settings.singleton(context).getSetting("playCaller", "0")
				.equals("1")) {
			customPhoneListener =CustomPhoneStateListener.getInstance();
			customPhoneListener.setContext(context);
			wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			// Get caller's phone number, either outgoing call or incoming call
			String phoneNr = intent.getExtras().getString(
					TelephonyManager.EXTRA_INCOMING_NUMBER);

			Log.v(TAG, "phoneNr: " + phoneNr);

			caller = "";

			// For outgoing call
			if (phoneNr == null) {
				// When the broadcast carries no number, the number stored by an earlier broadcast
				// is reused. When it does carry one, that number is stored for later broadcasts
				// that arrive without it.
				if (CustomPhoneStateListener.phoneNum != null) {
					phoneNr = CustomPhoneStateListener.phoneNum;
				}
			} else {
				// For incoming call
				CustomPhoneStateListener.phoneNum = phoneNr;
			}

			if (phoneNr != null) {
				caller = Util.getContactName(phoneNr, context);
				if (caller == null) {
					// With no matching contact, the digits are spoken with spaces added by
					// Util.addSpaces.
					caller = Util.addSpaces(phoneNr);
				}
				Log.v(TAG, "Caller =  " + caller);
			}

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:

				// Ring counter: idle sets -1, each ringing broadcast adds 1, off-hook lowers
				// positive values and turns -1 into -2. Example: idle -1, ring 0 (announces), ring
				// 1 (silent), off-hook 0, idle -1.
				DriveSafely.PREV_PHONE_STATE = -1;
				String filename;

				// Trims only once the log holds more than 100 entries, e.g. at 101. It drops the
				// oldest number, looks up its file name, removes the database entry and deletes
				// the matching ".dat" file.
				if (DriveSafely.incomingCallersLog.size() > MAX_SIZE) {
					Log.d("MotoSpeak", "Time to remove file >100");
					DriveSafely.contactToRemove = DriveSafely.incomingCallersLog
							.get(0);
					DriveSafely.incomingCallersLog.remove(0); // remove oldest
																// caller from
																// incoming
																// caller's log
					filename = customPhoneListener
							.fetchFileFromDB(DriveSafely.contactToRemove);
					customPhoneListener.deleteFileFromDB();

					Log.i("MotoSpeak", "%%%&&***&&%% Filename=" + filename
							+ ".dat");
					customPhoneListener.deleteFile(filename + ".dat");
				}

				customPhoneListener.setState(state);
				customPhoneListener.stopPlay();
				Util.stopPlayNumber(context);

				// NEED_RINGTONE left over from ringing means the caller's audio is still missing,
				// so the download is tried on hang-up when the storage setting allows it.
				if (CustomPhoneStateListener.audio_status == CustomPhoneStateListener.NEED_RINGTONE) {
					Log.d("MotoSpeak", " Time to dwnld mp3");

					if (Settings.singleton(context)
							.getSetting("deviceStorafeOK", "1")
							.equals("1")) {
						customPhoneListener.downloadStream(phoneNr, caller);

					}
					
				}
				// the status belongs to this call: a later hang-up fetches nothing by it
				CustomPhoneStateListener.audio_status = 0;

				// A value of 0 means no volume was saved at the first ring. Resetting to 0 makes
				// the restore happen once per call.
				if (Settings.RINGVOLUME != 0) {
					am.setStreamVolume(AudioManager.STREAM_RING,
							Settings.RINGVOLUME, 0);
					Settings.RINGVOLUME = 0;
				}

				break;

			/***************************************************************************************
			 * When the call state is ringing
			 **************************************************************************************/
			case TelephonyManager.CALL_STATE_RINGING:

				// getting caller from the call state in order to populate the ordered list ordered
				// by last caller most recent first
				if (phoneNr != null) {
					try {
						// A one-entry log gets the new number appended only if it differs, without
						// reordering. An empty log is first refilled from the database. Example:
						// [A], then A rings again → unchanged; [A,B], then A rings → [A,B,A] →
						// reordered to [B,A].
						if (DriveSafely.incomingCallersLog.size() == 1) {

							if (!DriveSafely.incomingCallersLog.get(0).equals(
									phoneNr)) {
								DriveSafely.incomingCallersLog.add(phoneNr);
							}
						} else if (DriveSafely.incomingCallersLog.size() == 0) {
							DBAdapter db = new DBAdapter(context);
							db.open();
							DriveSafely.incomingCallersLog = db
									.fetchAllCaller();
							db.close();
							DriveSafely.incomingCallersLog.add(phoneNr);
							setCallerOrder(DriveSafely.incomingCallersLog);

						} else {
							DriveSafely.incomingCallersLog.add(phoneNr);
							setCallerOrder(DriveSafely.incomingCallersLog);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// release the wake lock and stop the current playback
				if (Driving.wkLock != null && Driving.wkLock.isHeld()) {
        	        Driving.wkLock.release(); 
        	        Driving.driving.playStop();
        	       
                 	} 
				customPhoneListener.setShouldPlay(true);
				customPhoneListener.setState(state);
				
				if (phoneNr != null) {
					caller = Util.getContactName(phoneNr, context);
					if (caller == null) {
						caller = Util.addSpaces(phoneNr);
					}else{
						CustomPhoneStateListener.isContactNameFound=true;
					}
					Log.v(TAG, "Caller =  " + caller);
				}
				customPhoneListener.setFileName(phoneNr, caller);
				customPhoneListener.setWifiState(wifi.getWifiState());
				Log.d("MotoSpeak", " ^^^^^^&&&&&&&&&^^^^^^^^^ Wifi ON??");
				
				// The audio lookup runs only on the first ringing broadcast of a call (counter
				// still -1), with storage allowed, Wi-Fi enabled, a number present and a contact
				// name found.
				if (Settings.singleton(context)
						.getSetting("deviceStorafeOK", "1").equals("1")
						&& DriveSafely.PREV_PHONE_STATE == -1
						&& phoneNr != null
						&& wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED
						&& CustomPhoneStateListener.isContactNameFound) {
					Log.d("MotoSpeak", " ^^^^^^&&&&&&&&&^^^^^^^^^ Wifi ON");
					CustomPhoneStateListener.audio_status = customPhoneListener
							.fetchFileFromDB();
					if (CustomPhoneStateListener.audio_status == CustomPhoneStateListener.NEED_RINGTONE
							|| (customPhoneListener.audioSettingsChanged() == CustomPhoneStateListener.NEED_RINGTONE)) {
						boolean downloadHeader = customPhoneListener
								.downloadStream(phoneNr, caller);

						// A successful download marks the audio as present, so the idle branch
						// does not download it again.
						if (downloadHeader) {
							CustomPhoneStateListener.audio_status = CustomPhoneStateListener.RINGTONE;
						}
					}
				}
				DriveSafely.PREV_PHONE_STATE++;

				// first ring: remember the ring volume and announce the caller
				if (DriveSafely.PREV_PHONE_STATE == 0) {
					// The ring volume is saved at the first ring so the idle branch can restore
					// it.
					Settings.RINGVOLUME = am
							.getStreamVolume(AudioManager.STREAM_RING);
					if (CustomPhoneStateListener.isContactNameFound) {
						// A named contact is announced by running the listener on a new thread; an
						// unknown number is spoken through Util.playNumber instead.
						thread = new Thread(customPhoneListener);
						thread.start();
					} else {
						Util.playNumber(context, phoneNr);
					}
				}
				// Cleared after every ringing broadcast so a name found for one call cannot open
				// the download and announcement for the next.
				CustomPhoneStateListener.isContactNameFound =false;

				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (DriveSafely.PREV_PHONE_STATE > 0) {
					DriveSafely.PREV_PHONE_STATE--;
				}
				if (DriveSafely.PREV_PHONE_STATE == -1) {
					DriveSafely.PREV_PHONE_STATE = -2;
				}
				customPhoneListener.setState(state);
				customPhoneListener.stopPlay();
				Util.stopPlayNumber(context);
				break;
			}
		}
	}

	public void setCallerOrder(ArrayList<String> masterList) {
		// Dedupes a copy, keeping each number only at its latest position, then refills
		// DriveSafely.incomingCallersLog in place.
		ArrayList<String> copy = new ArrayList<String>(masterList);

		// The TreeSet only detects repeats; the output order comes from newList.
		Set<String> set = new TreeSet<String>();
		List<String> newList = new ArrayList<String>();

		// move repeated callers to the end of the list
		for (Iterator<String> iter = copy.iterator(); iter.hasNext();) {
			String element = iter.next();
			// Example [A,B,A,C]: A and B are added; the second A fails set.add, so the earlier A
			// is removed and appended, giving [B,A]; C then gives [B,A,C].
			if (set.add(element) == false) {
				DriveSafely.index = newList.indexOf(element);
				DriveSafely.contactToRemove = element;
				// Each repeated number gets its audio row rewritten.
				dbOperation(DriveSafely.contactToRemove);
				newList.remove(element);
			}
			newList.add(element);
		}
		copy.clear();
		copy.addAll(newList);

		// The list object is cleared and refilled rather than replaced, so any reference to it
		// sees the new order.
		DriveSafely.incomingCallersLog.clear();
		DriveSafely.incomingCallersLog.addAll(copy);

	}

	private void dbOperation(String contact) {

		DBAdapter db = new DBAdapter(_context);
		db.open();
		String audioFileName;

		Cursor c = db.fetchAudioRow(contact);
		if (c.getCount() > 0 && c != null) {
			c.moveToFirst();

			// Column 1 holds the file name and column 2 the URL; the row is deleted and inserted
			// again with these same values.
			audioFileName = c.getString(1);
			String url = c.getString(2);
			c.close();
			db.deleteAudioFile(contact);
			// insert new row against the number
			db.insertAudioFile(contact, audioFileName, url);
		} else if (c != null) {
			c.close();
		}
		db.close();

	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}
}
