/*
 * Plays a stored spoken announcement for an incoming call while it rings, and looks up the audio
 * and contact data that needs. A caller gets the one shared instance from getInstance(), gives it
 * a context, a file name through setFileName() and the ringing state through setState(), then runs
 * it on a thread. run() waits on the static isDownloading flag that downloadStream() raises, opens
 * the .dat file, compares it with the server URL through audioSettingsChanged(), and replays it
 * until the state leaves ringing. The static audio_status tells other code whether a normal
 * ringtone is needed, and stopPlay() and run() share the player under the instance lock.
 */
package com.alvonor.speak;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvonor.speak.data.DBAdapter;
import com.alvonor.speak.media.StreamingMediaPlayer;

import torravik.ly.Settings;
import torravik.ly.Util;

import iSpeech.Lock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CustomPhoneStateListener implements Runnable{
	
	private static final String TAG = "CustomPhoneStateListener";
	
	private MediaPlayer mPlayer;
	 
	private String phoneNr;

	/**
	 * Volatile because run() reads it while the player's completion callback sets it.
	 */
	private volatile boolean shouldPlay;
	
	private  MediaPlayer mp;
	
	private MediaPlayer mp1;
	
	/**
	 * Written through setState() from outside run(), which polls it; volatile so the running
	 * thread sees the change.
	 */
	private volatile int state;
	
	private  String url;
	
	private Context context;
	
	/**
	 * Shared instance, created on the first getInstance() call.
	 */
	private static CustomPhoneStateListener customPhoneListener;
	
	private String fileName;
	
	private String caller;
	
	private int wifiState;
	
	/**
	 * Raised by downloadStream() before streaming; run() polls it every 100 ms and does not go on
	 * until it is false. Nothing in this class lowers it.
	 */
	public static boolean isDownloading;
	
	public static boolean isContactNameFound =false;
	
	private StreamingMediaPlayer streamMP;
	
	public static final int RINGTONE = 1;
	
	public static final int NEED_RINGTONE = 2; 
	
	/**
	 * Holds RINGTONE or NEED_RINGTONE once run() or downloadStream() has decided; it starts at 0,
	 * which matches neither.
	 */
	public static int audio_status = 0;
	
	public static String phoneNum;

	public String getFileName() {
		return fileName;
	}
	
	private String name;
	
	private CustomPhoneStateListener(Context context){
		setContext(context);
		setMp(new MediaPlayer());
	}
	
	private Object assetFileDescriptor;
	
	private CustomPhoneStateListener(){
		
	}
	
	/**
	 * Uses the empty constructor, so context stays null until setContext() is called; every method
	 * here that opens a DBAdapter or a system service needs it set first.
	 */
	public static CustomPhoneStateListener getInstance(){
		if(customPhoneListener == null){
			customPhoneListener = new CustomPhoneStateListener();
		}
		return customPhoneListener;
	}
	
	/**
	 * audio_status moves from RINGTONE (started) to NEED_RINGTONE on a load failure, or to the
	 * result of audioSettingsChanged(). setFileName() must be called first, or the file looked up
	 * is "nullnull.dat".
	 */
	public void run() {
		
		audio_status = RINGTONE;
		
		/**
		 * Check if the downloading for the filename is in progress.
		 * Sleep till the Downloading is complete 
		 */
		while(true){
			if(isDownloading){
				try {
					Log.d(TAG, "######### Dwnloading in proccess ");
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}else{
				break;
			}
		}
		
		/**
		 * Download is complete
		 */
		streamMP = new StreamingMediaPlayer(context);
		
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		// The announcement is read from app-private storage as fileName plus ".dat";
		// setFileName("5551234", "Home") gives 5551234Home.dat.
		File file = new File(context.getFilesDir(), fileName+".dat");
		
		
		try {
			mPlayer =  streamMP.createMediaPlayer(file,fileName+".dat");
		}catch(FileNotFoundException fe){
			fe.printStackTrace();
			// Missing file: fall back to a normal ringtone by restoring the ring stream to
			// Settings.RINGVOLUME, and pass the number to Util.playNumber only when the previous
			// phone state was idle.
			audio_status = NEED_RINGTONE;
			am.setStreamVolume(AudioManager.STREAM_RING,Settings.RINGVOLUME,0);
			if(DriveSafely.PREV_PHONE_STATE == TelephonyManager.CALL_STATE_IDLE){
				Util.playNumber(context, phoneNr);
			}
			return;
		} catch (IOException e) {
			e.printStackTrace();
			// Any other read error also falls back to the ringtone and restores the volume, but
			// does not play the number.
			audio_status = NEED_RINGTONE;
			am.setStreamVolume(AudioManager.STREAM_RING,Settings.RINGVOLUME,0);
			return;
		}
		
		// Even with the file present, a changed server URL yields NEED_RINGTONE; the loop below
		// still runs then, but the ring volume is left as it is.
		audio_status = audioSettingsChanged();
		
		AudioManager newAm = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		// The ring stream is lowered to 1, not 0, because a ring stream at 0 makes the first check
		// in the loop stop playback unless both Bluetooth-only settings are on and A2DP is on. A
		// saved ring volume of 0 leaves the stream at 0.
		if(audio_status == RINGTONE && Settings.RINGVOLUME != 0){
			am.setStreamVolume(AudioManager.STREAM_RING,1,0);
		}
		
		TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Replay the announcement while the phone keeps ringing
		while(true){
			// state is set from outside through setState(). Any state other than ringing ends the
			// loop and stops the announcement.
			if(state != TelephonyManager.CALL_STATE_RINGING){
				try {
					// stopPlay() runs on the receiver's thread at the same state change
					synchronized (this) {
						if(mPlayer!=null && mPlayer.isPlaying()){
							mPlayer.stop();
							mPlayer.release();
							mPlayer = null;
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			
			// shouldPlay starts false, so nothing plays until setShouldPlay(true) is called; after
			// each start it stays false until the completion callback sets it, and meanwhile the
			// loop only re-checks state.
			if(shouldPlay){
				try{
					// With the ring stream at 0, playback stops unless playOnlyBT and
					// chkMotoSpeakPrivacy are both "1" and A2DP is on; for example, volume 0 with
					// playOnlyBT at "0" breaks here.
					if(newAm.getStreamVolume(AudioManager.STREAM_RING) == 0 &&
							(!Settings.singleton(context).getSetting("playOnlyBT","0").equals("1") || 
							!Settings.singleton(context).getSetting("chkMotoSpeakPrivacy","0").equals("1") ||
							!newAm.isBluetoothA2dpOn())){
						break;
					}
					
					// With both settings at "1", A2DP must be on whatever the volume, so the
					// announcement then plays only over Bluetooth.
					if(Settings.singleton(context).getSetting("playOnlyBT","0").equals("1") && 
							Settings.singleton(context).getSetting("chkMotoSpeakPrivacy","0").equals("1") &&
							!newAm.isBluetoothA2dpOn()){
						break;
					}
					
					// Checks the real call state as well as the state field, and also stops when
					// the enabled setting is "0".
					int phoneState = telephony.getCallState();
					if(phoneState==TelephonyManager.CALL_STATE_IDLE || phoneState==TelephonyManager.CALL_STATE_OFFHOOK 
							|| (context !=null && Settings.singleton(context).getSetting("enabled", "0").equals("0"))){
						break;
					}
					
					// Cleared before start() so the next pass waits until this playback completes.
					shouldPlay = false;
					
					mPlayer.setVolume(100.0f,  100.0f);
				
					mPlayer.start();
					
				}catch (IllegalArgumentException e) {
					e.printStackTrace();
				}catch (SecurityException e) {
					e.printStackTrace();
				}catch (IllegalStateException e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
				
				Log.d("MotoSpeak", "In PlayAudio After set start");
				
				// Registered again on every pass after start(); the callback only re-arms
				// shouldPlay, and the 3 s sleep that follows sets the least gap between passes.
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {          
			        @Override
			        public void onCompletion(MediaPlayer mp) {
			            
			        	shouldPlay = true;
			        	
			        	Log.d("MotoSpeak", "In onCompletion");
			        	
			        	return ;
			        }
			    });
				
			    try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns RINGTONE only when Driving.driving.getStreamURL(), read after getURL() is called
	 * with "Call from, " plus the caller name and the first element of Lock.split(caller, " "),
	 * equals the URL stored for fileName. A database failure leaves url at its initial value, and
	 * any exception from the server calls gives NEED_RINGTONE.
	 */
	public int audioSettingsChanged() {
		String url = "";
		
		/**
		 * First get the audio url from the databse 
		 */
		
		try {
			DBAdapter db = new DBAdapter(context);
			db.open();
			url = db.fetchAudioFileURL(fileName);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		/**
		 * Now connect to the server and see if there is any change the URL
		 */
		
		int status = 0;
		
		try {
			Driving.driving.getURL("Call from, "+caller, Lock.split(caller," ")[0]);
			if(Driving.driving.getStreamURL().equals(url)){
				status = RINGTONE;
			}else{
				status = NEED_RINGTONE;
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = NEED_RINGTONE;
		}
		
		return status;
	}
	
	/**
	 * Streams the audio for the phoneNr and caller set by setFileName(); unlike downloadStream()
	 * it leaves isDownloading alone, so run() does not wait for it. Returns false only on an
	 * IOException.
	 */
	public boolean fetchFromServer(){
		StreamingMediaPlayer streamMP = new StreamingMediaPlayer(context);
		try {
			streamMP.startStreaming(phoneNr,caller);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * RINGTONE if the database returns a file for phoneNr, NEED_RINGTONE if it returns null.
	 * Database exceptions are not caught here, unlike in the overload below.
	 */
	public int fetchFileFromDB(){
		
		DBAdapter db = new DBAdapter(context);
		db.open();
		
		String file = db.fetchAudioFile(phoneNr);
		
		db.close();
		if(file == null){
			return NEED_RINGTONE;
		}else{
			return RINGTONE;
		}
	}
	
	/**
	 * Returns the stored audio file for the number, or null when none is stored, the value is
	 * empty or the lookup throws.
	 */
	public String fetchFileFromDB(String phoneNum){
		String file ="";
		try {
			DBAdapter db = new DBAdapter(context);
			db.open();
			file  = db.fetchAudioFile(phoneNum);
			db.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(file == null || file.equals("")){
			return null;
		}else{
			return file;
		}
	}
	
	/**
	 * Deletes the stored audio of DriveSafely.contactToRemove on a new thread and then sets that
	 * field to null, so each request is handled once. Nothing happens when it is null, and an
	 * error is swallowed and leaves the field set.
	 */
	public void deleteFileFromDB(){
		Runnable r = new Runnable() {
			
			public void run() {
				try{
					if( DriveSafely.contactToRemove != null ){
						DBAdapter db = new DBAdapter(CustomPhoneStateListener.this.context);
						db.open();
						db.deleteAudioFile(DriveSafely.contactToRemove);
						db.close();
						DriveSafely.contactToRemove = null;
					}
				}catch(Exception e){
					
				}
			}
		};
	    
		Log.d("MotoSpeak", "In startStreaming ");
	    new Thread(r).start();
		
	}
	
	/**
	 * Looks for a contact whose NUMBER_KEY starts with the first 10 characters of
	 * Driving.stringReverse of the trimmed number, and keeps the match in name. If nothing
	 * matches, the query fails, or that string has fewer than 10 characters so substring throws,
	 * the number is returned with spaces between its characters.
	 */
	public String getContactName(String phoneNum) {

		Cursor cursor = null;
		try {
			String[] projection = new String[] { Contacts.PeopleColumns.DISPLAY_NAME };
			String whereClause = Contacts.PhonesColumns.NUMBER_KEY + " LIKE ?";
			String[] whereArgs = new String[] { Driving.stringReverse(phoneNum.trim()).substring(0,10) + "%" };
			cursor = this.getContext().getContentResolver().query( 
												Contacts.Phones.CONTENT_URI,
												projection,
												whereClause, 
												whereArgs, 
												null);
			Log.d("<<Driving>>", "<<Phones ContactName >> cursor count  : " + cursor.getCount());
			if (cursor.moveToFirst()) {
				this.name = cursor.getString(cursor.getColumnIndex(Contacts.PeopleColumns.DISPLAY_NAME));
				Log.i("<<Contacts>> NAME:", this.name);
				cursor.close();
				return this.name;
			}
		}
		catch (Exception e) {
			Log.e("<<getContctName>>", "Could not get contact  name, using default Phone #", e);
		}finally{
			// cursor is still null if the query was never reached, so this close can throw; the
			// exception is caught and logged. On a match the cursor was already closed above.
			try {
				cursor.close();
		    }catch(Exception e){ 
		        Log.e("<<getContctName>>", "Could not close cursor", e);               
		    }
		}
		return addSpaces(phoneNum);
	}
	
	/**
	 * Puts a space after each character and trims the last one, so "5551234" becomes "5 5 5 1 2 3
	 * 4".
	 */
	private String addSpaces(String phoneNumber) {
		char[] c = phoneNumber.toCharArray();
		StringBuilder sb = new StringBuilder();
		for (int x=0;x<c.length;x++) {
			sb.append(c[x]);
			sb.append(" ");
		} // end for
		return sb.toString().trim();
	}
	
	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public void setShouldPlay(boolean shouldPlay) {
		this.shouldPlay = shouldPlay;
	}

	public boolean isShouldPlay() {
		return shouldPlay;
	}

	public void setMp(MediaPlayer mp) {
		this.mp = mp;
	}

	public MediaPlayer getMp() {
		return mp;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Both arguments must be non-null, or it returns false without touching isDownloading. The
	 * flag is raised before startStreaming() and is not lowered here, so run() keeps waiting until
	 * other code clears it; an IOException also sets audio_status to NEED_RINGTONE.
	 */
	public boolean downloadStream(String phoneNumber,String callerName){
		
		boolean success = false;
		
		if(phoneNumber != null && callerName != null){
			StreamingMediaPlayer streamMP = new StreamingMediaPlayer(context);
			try {	
				/**
				 *  For downloading set isDownlading flag to true
				 *  Once the download is complete set it back to false
				 */
				isDownloading = true;
				streamMP.startStreaming(phoneNumber,callerName);
				success = true;
			} catch (IOException e) {
				audio_status = NEED_RINGTONE;
				e.printStackTrace();
				return false;
			}
		}else{
			return false;
		}
		return success;
	}
	
	/**
	 * fileName is a plain concatenation, so "5551234" and "Home" give "5551234Home", which is the
	 * database key in audioSettingsChanged() and, with ".dat", the file that run() opens.
	 */
	public void setFileName(String phoneNumber,String callerName){
		fileName = phoneNumber+callerName;
		
		caller = callerName;
		phoneNr  = phoneNumber;
	}
	
	/**
	 * Removes a file from app-private storage by its exact name; pass the ".dat" suffix to remove
	 * what run() plays.
	 */
	public void deleteFile(String fileName){
		
		context.deleteFile(fileName);
	}

	public void setWifiState(int wifiState) {
		this.wifiState = wifiState;
	}

	public int getWifiState() {
		return wifiState;
	}

	public void setMPlayer(MediaPlayer mPlayer) {
		this.mPlayer = mPlayer;
	}

	public MediaPlayer getMPlayer() {
		return mPlayer;
	}
	
	/**
	 * Locks on the instance, like the stop block in run(), so the two never act on mPlayer at the
	 * same time; it only stops the player and does not release it or set it to null.
	 */
	public synchronized void stopPlay(){
		if(mPlayer != null && mPlayer.isPlaying()){
			mPlayer.stop();
		}
	}
	
}
