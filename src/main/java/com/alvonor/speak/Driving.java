/*
 * Runs as an Android service that speaks incoming text. run() checks the enabled setting, and
 * runThread() drains four public queues in turn (SMS, MMS, mail, custom SMS), building one spoken
 * sentence per message from its sender, subject and body. Message text passes through truncate(),
 * which caps the word count and expands chat abbreviations from the lingo table. PlaySMS() then
 * asks Lock for an audio URL, and playAudioURL() plays it while an accelerometer listener watches
 * for a shake that stops playback and can set the shared Util.isShakeOn flag. After an SMS is
 * spoken, a SmallRecognizer loop can take spoken commands. Auto-replies are rate-limited per
 * address through the autoResponder map, which onCreate() loads from DBAdapter and onDestroy()
 * writes back.
 */
package com.alvonor.speak;

import SpeechToText.SmallRecognizer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import com.android.email.service.EmailOperation;
import com.android.email.service.ReadEmails;
import com.alvonor.speak.data.DBAdapter;
import com.alvonor.speak.email.SMTPClient;
import com.alvonor.speak.model.EmailAccount;
import com.alvonor.speak.model.MMSMessage;

import torravik.ly.LingoItem;
import torravik.ly.LingoTable;
import torravik.ly.Settings;
import torravik.ly.Util;
import torravik.ly.email.MailMessage;
import torravik.ly.sms.CustomSmsMessage;

import iSpeech.Lock;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class Driving extends Service implements Runnable, SensorEventListener {
	
	/**
	 * Binder handed out by onBind so that components in the same process can reach this service
	 * instance directly.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the enclosing service, not a copy, so callers share its queues and player state.
		 */
		Driving getService() {
			return Driving.this;
		}
	}
	
	/**
	 * Pending messages for runThread(); each loop removes items from the head, so the order they
	 * were added is the order they are spoken.
	 */
	public Queue<SmsMessage> _msgQueue = null;
	public Queue<MailMessage> _mailQueue = null;
	public Queue<CustomSmsMessage> _smsQueue = null;
	public Queue<MMSMessage> _mmsQueue = null;
	/**
	 * Static handle to the live instance, set in the constructor and cleared at the end of
	 * onDestroy(); playAudio() and the voice-command loop call through it.
	 */
	public static Driving driving = null;
	public static Context _context = null;
	private Notification myNotification;
	private boolean running = false;
	/**
	 * Offset chosen from voiceSpeedArr on each PlaySMS() or getURL() call and passed to
	 * Lock.playText.
	 */
	private int voiceSpeed = 0;
	private static final int SMS = 0;
	private static final int EMAIL = 1;
	/**
	 * Time of the last accepted accelerometer reading, used to rate-limit onSensorChanged() to one
	 * reading per 100 ms and as the divisor of the shake speed.
	 */
	private long lastUpdate;
	private double last_x, last_y, last_z;
	/**
	 * shakeCount counts readings above the shake threshold; noShakes counts calm readings, and
	 * each fifth one clears both counters.
	 */
	private int noShakes, shakeCount;
	/**
	 * Static wake lock replaced on each PlaySMS() call; it keeps the screen dimly on while a
	 * message is fetched and played.
	 */
	public static PowerManager.WakeLock wkLock;	
	private LingoTable lingo;
	private IncomingCallReceiver incomingCallReceiver;
	/**
	 * Set elsewhere in the program; the next run() starts NotifyingService, clears the flag and
	 * skips reading for that pass.
	 */
	public static boolean connectionFailed = false;
	/**
	 * Seven speed offsets indexed by the voiceSpeed setting; the default index "3" selects 0, and
	 * indices 0 and 6 give -6 and +6.
	 */
	private int[]voiceSpeedArr = new int[] {-6,-4,-2,0,2,4,6};
	private boolean isSpeakerOn ;
	private boolean isA2dpOn ;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Guards creation of the player in playAudio(); the constructor assigns a new object each time
     * an instance is built.
     */
    private static Object lockObject;
	public static SensorManager mSensorManager = null;
	private SensorManager sm;
	/**
	 * Originating address of the last SMS or MMS handled, used by the "call back" voice command.
	 */
	public String lastPhoneNumber = null;
	private String streamURL;
	private AssetFileDescriptor assetFileDescriptor;
	/**
	 * Maps a reply address (phone number or email address) to the time until which no further
	 * auto-reply is sent to it.
	 */
	private Hashtable<String,java.util.Date> autoResponder;

	
	/**
	 * Registers this instance as the static driving handle and creates empty queues before any
	 * message can be added.
	 */
	public Driving() {
		driving = this;
		
		this._msgQueue = new LinkedList<SmsMessage>();
		this._mailQueue = new LinkedList<MailMessage>();
		this._mmsQueue = new LinkedList<MMSMessage>();
		this._smsQueue =  new LinkedList<CustomSmsMessage>();
		
		lockObject = new Object();
		
		Settings.singleton(_context);
				
	}
		
	
	/**
	 * Binding always returns the same LocalBinder, so every client gets this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public String getMyContactName(String phoneNo){
		    Cursor contactCursor = getContentResolver().query(
		    		Contacts.People.CONTENT_URI,
		            null,
		            null,
		            null,
		            null);
		    
		    
		    while (contactCursor.moveToNext()) {
		    	contactCursor.getString(contactCursor.getColumnIndex("name"));
		    	Long contactId = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
		    	// look up the contact's phones
		    	Uri uri = Contacts.Phones.CONTENT_URI;
		    	 uri = uri.buildUpon().appendPath( String.valueOf(contactId)).build();

		    	 Cursor phones = getContentResolver().query(uri, null, null, null, null);
		    	 if(phones.moveToNext()){
		    		 phones.getColumnIndex("number");
		    	 }
		    	 phones.close();
		    }
		    contactCursor.close();
		    return null;
	}
	
    /**
     * Shuts the service down in a fixed order: stop receivers and number playback, optionally play
     * the off sound, restore the ring volume, clear state, update the widget, then persist the
     * auto-responder map.
     */
    @Override
    public void onDestroy() {
        boolean enabled = false;
		// Undoes the registration made in onCreate().
		unregisterReceiver(incomingCallReceiver);
		Util.stopPlayNumber(this);

		// The off sound is played before the ring volume is restored or the notification is
		// removed.
		if (Settings.singleton(this).getSetting("playAudioNotification", "0").equals("1")) {
			playAudio(R.raw.ds_off);
		}

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		// restore the ring volume saved during a call
		if(DriveSafely.PHONE_STATE == TelephonyManager.CALL_STATE_RINGING || DriveSafely.PHONE_STATE == TelephonyManager.CALL_STATE_OFFHOOK){
			// A ring volume of 0 means none was saved, so the volume is only reset when a value
			// was stored; clearing it afterwards keeps it from being restored twice.
			if(Settings.RINGVOLUME != 0){
				am.setStreamVolume( AudioManager.STREAM_RING, Settings.RINGVOLUME, 0);
				Settings.RINGVOLUME = 0;
			}
		}
		
		// -1 marks the phone state as unknown until the next state change is recorded.
		DriveSafely.PHONE_STATE = -1;

		DestroyNotification();
		// The lingo table is rebuilt by populateLingo() when the service starts again.
		lingo.clear();
		Settings.singleton(this).saveSetting("enabled", "0");
		enabled = Settings.singleton(this).getSetting("enabled", "0").equals("1");
		if (Settings.singleton(this).getSetting("exit", "0").equals("1")) {
			Settings.singleton(this).saveSetting("enabled", "0");
		}
		
		// Update the widget and update its enabled state
    	Intent widgetIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	    // The widget receives the enabled state through extras; noUpdate is set alongside it.
	    widgetIntent.putExtra("noUpdate", true);
	    widgetIntent.putExtra("enabled", enabled);
	    PendingIntent p = PendingIntent.getBroadcast(getApplicationContext(), 0, widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    try {p.send();} catch (PendingIntent.CanceledException e) {e.printStackTrace();}

	    // Written before driving is cleared, so every reply window still open is kept for the next
	    // start.
	    saveAutoResponder() ;
	    // The accelerometer listener may still be registered if playback was interrupted;
	    // unregistering here stops shake callbacks after destruction.
	    if(sm!= null){
	    	sm.unregisterListener(this,sm.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0));
	    	sm = null;
	    }
	    driving = null;
		
		// The toggle button belongs to another screen that may be gone; any failure while updating
		// it is ignored.
		try {
			if(Init.btnEnable != null)
			{
				Init.btnEnable.setChecked(Settings.singleton(this).getSetting("enabled", "0").equals("1"));
			}
		}
		catch (Exception e) {
			// do nothing
		}
		super.onDestroy();
    }
    /**
	 * Save the AutoResponder data for SMS and Email.
	 * 
	 */
    private void saveAutoResponder() {
		DBAdapter mDbHelper = new DBAdapter(this);
		mDbHelper.open(); 		
		// Deletes the stored rows first, so the table ends up holding exactly the current map,
		// each entry saved with its expiry time in milliseconds.
		mDbHelper.deleteAutoResponderData();
		
		Enumeration<String> e= autoResponder.keys();
		
		while(e.hasMoreElements())
		{
			String key = e.nextElement();
		
			mDbHelper.insertAutoResponder(key,autoResponder.get(key).getTime());
			
		}
		mDbHelper.close();
		
	}

	/**
	 * Marks the service enabled, registers for screen-off broadcasts, refreshes the widget, builds
	 * the notification and lingo table once, and loads email accounts, reply windows and the
	 * caller log from the database before starting email listeners.
	 */
	@Override    
    public void onCreate() {
		
		Settings.singleton(this).saveSetting("enabled", "1");
		// Syncs the toggle on the main screen if it exists; any exception from that screen is
		// ignored.
		try {
			if(Init.btnEnable != null)
			{
				Init.btnEnable.setChecked(Settings.singleton(this).getSetting("enabled", "0").equals("1"));
			}
		}
		catch (Exception e) {
			// do nothing
		}
		Settings.singleton(this).saveSetting("exit", "0");
		
		
    	incomingCallReceiver = new IncomingCallReceiver();
    	
		// The filter holds only ACTION_SCREEN_OFF, so IncomingCallReceiver gets only that
		// broadcast from this registration.
		IntentFilter callFilter = new IntentFilter();
		callFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(incomingCallReceiver, callFilter);
		
    	// Broadcasts a widget update so the widget reflects the new enabled state.
    	Intent widgetIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	    PendingIntent p = PendingIntent.getBroadcast(getApplicationContext(), 0, widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    try {p.send();} catch (PendingIntent.CanceledException e) {e.printStackTrace();}
    	
		// The running flag ensures the notification and lingo table are set up once per instance;
		// runThread() also checks it before each message.
		if (!this.running) {
			this.running = true;
			this.updateNotification();
			this.populateLingo();
		}
		if (Settings.singleton(this).getSetting("playAudioNotification", "0").equals("1")) {
			this.playAudio(R.raw.ds_on);
		}
		DBAdapter mDbHelper = new DBAdapter(this);
        mDbHelper.open();
		
        EmailOperation.emailAccountList.clear();
		// The shared account list is replaced by the stored accounts, which stopRead() and
		// findEmailAccount() search.
		EmailOperation.emailAccountList = mDbHelper.fetchData();
		
		// Reply windows survive restarts because saveAutoResponder() wrote them on the last
		// shutdown.
		autoResponder = mDbHelper.fetchResponderData();
		
		DriveSafely.incomingCallersLog = mDbHelper.fetchAllCaller();
		mDbHelper.close();
		
		// Email listeners are added only after the account list above has been loaded.
		ReadEmails re = new ReadEmails();
		re.addAllListeners();
		
        super.onCreate();
    }

    /**
     * Passes straight to the base class, so the service uses the platform default start mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        return super.onStartCommand(intent, flags, startid);
    }

	/**
	 * Entry point when the service is run as a Runnable; decides whether to read queued messages,
	 * discard them or retry a failed connection.
	 */
	@Override
	public void run() {
		if (connectionFailed) {
			startService(new Intent(this, NotifyingService.class));
			connectionFailed = false;
			return;
		}
		
		// check to see that I am enabled
		if (!Settings.singleton(this).getSetting("enabled", "0").equals("1")) {
			// just clear the queue
			if(this._msgQueue.size() > 0){
				// While disabled, each call discards only the head of each non-empty queue, so a
				// queue holding three messages needs three calls to empty.
				this._msgQueue.remove();
			}
			if(this._mailQueue.size() > 0){
				this._mailQueue.remove();
			}
			if(this._smsQueue.size() > 0){
				this._smsQueue.remove();
			}
			if(this._mmsQueue.size()>0){
				this._mmsQueue.remove();
			}
			return;
		} else {
			//check if the user wants SMS or email to be read.
			if (this.running && (Settings.singleton(this).getSetting("playSMSSender", "1").equals("1") || Settings.singleton(this).getSetting("playSMSMessage", "1").equals("1")|| Settings.singleton(this).getSetting(getResources().getString(R.string.playEmailSetting), "1").equals("1"))) {
				// Reading starts only if at least one of sender, SMS body or email reading is
				// turned on.
				this.runThread();
			}
			
		}
	}

	/**
	 * Run the SMS/Email message
	 */
	private synchronized void runThread() {
		
		// Being synchronized, a second call waits until the first has drained the queues. Every
		// loop checks running before each message and re-reads settings, so a change takes effect
		// from the next message.
		if (Settings.singleton(this).getSetting("enabled", "0").equals("1")) {
			
			// A disabled playSMS setting empties this queue without speaking.
			while (this.running && this._msgQueue.size() > 0) {
				if(!Settings.singleton(this).getSetting("playSMS", "1").equals("1")) {
					// Just clear the queue
					this._msgQueue.remove();
					continue;
				}
				SmsMessage msg = this._msgQueue.remove();
				String msgLine ="";
				try {
					// truncate() returns null for an empty body, which becomes "" so the prefix
					// checks below cannot fail on null.
					msgLine = truncate(msg.getMessageBody());
					
					if(msgLine ==null) msgLine = "";
				} catch (Exception e) {
					e.printStackTrace();
				}
				// check for a MotoSpeak authorization code
				if (msgLine.startsWith("TorraVik.ly ; ") || msgLine.startsWith("MotoSpeak ; ")) {
					Log.d("MotoSpeak", "In Drivesafely || ");
					String code;
					if(msgLine.startsWith("TorraVik.ly ; "))
					  code = msgLine.substring(15).trim();
					else
					   code = msgLine.substring(12).trim();
					// If the trimmed text after the prefix is exactly 16 characters, it is stored
					// as the serial and voice 3 is selected. If the thank-you cannot be played,
					// both settings are put back, so a serial is only kept once playback succeeds.
					// Such a message is never read aloud; any other length falls through to normal
					// reading.
					if (code.length() == 16) {
						Log.d("MotoSpeak", "In serial|| ");
						String oldSerial = Settings.singleton(this).getSetting("serial", "");
						String oldVoice = Settings.singleton(this).getSetting("choiceVoice", "0");
						Settings.singleton(this).saveSetting("serial", code);
						Settings.singleton(this).saveSetting("choiceVoice", "3");
						// say thank you!
						try {
							String thanks = getResources().getString(R.string.newsms) + " from " + "MotoSpeak" + ", " + getResources().getString(R.string.thankspurchase);
							if (!this.PlaySMS(false, thanks, "MotoSpeak")) {
								Settings.singleton(this).saveSetting("serial", oldSerial);
								Settings.singleton(this).saveSetting("choiceVoice", oldVoice);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						continue;
					}
				}
				// The sentence is assembled as the new-SMS phrase, a space, "from <sender>, " when
				// enabled, then the body when enabled.
				StringBuilder message = new StringBuilder(getResources().getString(R.string.newsms));
				String from_where = msg.getOriginatingAddress();
				lastPhoneNumber = from_where;
				// A choiceResponse index above 0 turns on SMS auto-replies; canRespond() decides
				// whether this sender is due one.
				if (Integer.parseInt(Settings.singleton(this).getSetting("choiceResponse", "0")) > 0) {
					this.sendSMSResponse(from_where);
				}
				
				message.append(" ");
				if (Settings.singleton(this).getSetting("playSMSSender", "1").equals("1")) {
					from_where = Util.getContactName(from_where,this);
					// With no contact name, the number is spelled out with spaces, for example
					// "5551234" becomes "5 5 5 1 2 3 4", so each digit is spoken on its own.
					if(from_where ==null)
						from_where =  this.addSpaces(msg.getOriginatingAddress());
					message.append("from ");
					message.append(from_where);
					message.append(", ");
					
				}
				
				if (Settings.singleton(this).getSetting("playSMSMessage", "1").equals("1")) {
					message.append(msgLine);	
				}
								
				try {
					// The contact's first name is passed to Lock as the name; any exception from
					// playback is printed and the loop moves on.
					this.PlaySMS(false, message.toString(), getFirstName(msg.getOriginatingAddress()));
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}
						
			}
			
			// MMS messages follow the same steps as SMS, including code handling and auto-reply,
			// but a null sender becomes "" and a non-null subject is read before the body.
			while (this.running && this._mmsQueue.size() > 0) {
				if(!Settings.singleton(this).getSetting("playSMS", "1").equals("1")) {
					// Just clear the queue
					this._mmsQueue.remove();
					continue;
				}
				MMSMessage msg = this._mmsQueue.remove();
				String msgLine ="";
				try {
					msgLine = truncate(msg.getMsgBody());
					
					if(msgLine ==null) msgLine = "";
				} catch (Exception e) {
					e.printStackTrace();
				}
				// check for a MotoSpeak authorization code
				if (msgLine.startsWith("TorraVik.ly ; ") || msgLine.startsWith("MotoSpeak ; ")) {
					String code;
					if(msgLine.startsWith("TorraVik.ly ; "))
					  code = msgLine.substring(15).trim();
					else
					   code = msgLine.substring(12).trim();
					if (code.length() == 16) {
						String oldSerial = Settings.singleton(this).getSetting("serial", "");
						String oldVoice = Settings.singleton(this).getSetting("choiceVoice", "0");
						Settings.singleton(this).saveSetting("serial", code);
						Settings.singleton(this).saveSetting("choiceVoice", "3");
						// say thank you!
						try {
							String thanks = getResources().getString(R.string.newsms) + " from " + "MotoSpeak" + ", " + getResources().getString(R.string.thankspurchase);
							if (!this.PlaySMS(false, thanks, "MotoSpeak")) {
								Settings.singleton(this).saveSetting("serial", oldSerial);
								Settings.singleton(this).saveSetting("choiceVoice", oldVoice);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						continue;
					}
				}
				StringBuilder message = new StringBuilder(getResources().getString(R.string.newsms));
				String from_where = msg.getFrom();
				// The empty-string default keeps Util.getContactName and addSpaces from receiving
				// null.
				if(from_where == null )
					from_where = "";
				lastPhoneNumber = from_where;
				if (Integer.parseInt(Settings.singleton(this).getSetting("choiceResponse", "0")) > 0) {
					this.sendSMSResponse(from_where);
				}
				
				message.append(" ");
				if (Settings.singleton(this).getSetting("playSMSSender", "1").equals("1")) {
					String formatedFrom = Util.getContactName(from_where,this);
					if(formatedFrom ==null)
						formatedFrom =  this.addSpaces(from_where);
					message.append("from ");
					message.append(formatedFrom);
					message.append(", ");
					
				}
				
				if (Settings.singleton(this).getSetting("playSMSMessage", "1").equals("1")) {
					
					// The subject is inserted only when the body is also being read.
					if(msg.getSubject() != null)
					{
						message.append("subject ");
						message.append(msg.getSubject());
						message.append(", ");
					}
					message.append(msgLine);	
				}
								
				try {
					this.PlaySMS(false, message.toString(), getFirstName(from_where));
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}
						
			}
			// Mail is skipped when email reading or the service is off, or when stopRead() rejects
			// the message's account.
			while(this.running && this._mailQueue.size() > 0) {

				if(!Settings.singleton(this).getSetting(getResources().getString(R.string.playEmailSetting), "1").equals("1")) {
					// Just clear the queue
					this._mailQueue.remove();
					continue;
				}
				
				if(!Settings.singleton(this).getSetting("enabled", "0").equals("1")) {
					this._mailQueue.remove();
					continue;
				}
				
				MailMessage msg = this._mailQueue.remove();
				
				// Only mail for a known account whose reading flag is on gets spoken.
				if(stopRead(msg))
				{
					//skip email
					continue;
				}
				String msgLine = truncate(msg.getBody());
				if(msgLine == null) msgLine = "";
				StringBuilder message = new StringBuilder(getResources().getString(R.string.newEmail));
				
				String from = msg.getFrom();
				
				// Email auto-replies use the emailResponse setting both as an on switch here and
				// as the index into the reply-time list in canRespond().
				if (Settings.singleton(this).getSetting("emailResponse", "0").equals("1")) {
					this.sendEmailResponse(from,msg.getEmailId());
				} 

				message.append(" ");
				if (Settings.singleton(this).getSetting(getResources().getString(R.string.playEmailSenderSetting), "1").equals("1")) {
					// The display name from the address, or the address itself, is shortened by
					// truncate() like the body, and null becomes "".
					String fromName = truncate(getSenderName(msg.getFrom()));
					if(fromName == null )
						fromName ="";
					message.append("from ");
					message.append(fromName);
					message.append(", ");
				}
				if (Settings.singleton(this).getSetting(getResources().getString(R.string.playEmailSubjectSetting), "1").equals("1")) {
					// With all parts on, the result reads like "<new email> from Ann, Subject ,Hi
					// Message, body text".
					message.append("Subject ,");
					String subject = truncate(msg.getSubject());
					if(subject == null ) subject ="";
					message.append(subject);
				}
				if (Settings.singleton(this).getSetting(getResources().getString(R.string.playEmailMessageSetting), "1").equals("1")) {
					message.append(" Message, ");
					message.append(msgLine);	
				}
								
				try {
					// Unlike the SMS loops, the raw From header is passed as the name, and
					// email=true keeps the voice-command loop from running after playback.
					this.PlaySMS(true, message.toString(), from);
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}
			
			String msgLine ="";
			
			// These messages get no authorization-code check and no auto-reply, only sender and
			// body reading.
			while (this.running && this._smsQueue.size() > 0) {
				
				if(!Settings.singleton(this).getSetting("enabled", "0").equals("1")) {
					this._smsQueue.remove();
					continue;
				}
				
				CustomSmsMessage msg = this._smsQueue.remove();
				
				
				msgLine = truncate(msg.getBody());
				
				if(msgLine ==null) msgLine = "";
				
				// This loop starts from the sms_msg phrase rather than newsms, and exceptions from
				// playback are ignored without printing.
				StringBuilder message = new StringBuilder(getResources().getString(R.string.sms_msg));
							
				String from_where = msg.getFrom();
				if(Settings.singleton(this).getSetting("playSMSSender", "1").equals("1")) {
					from_where = Util.getContactName(from_where,this);
					if(from_where == null){
						from_where =  this.addSpaces(msg.getFrom());
					}
					message.append("from ");
					message.append(from_where);
					message.append(", ");
				}

				if(Settings.singleton(this).getSetting("playSMSMessage", "1").equals("1")) {
					
					message.append(msgLine);	
				}
								
				try {
					this.PlaySMS(false, message.toString(), getFirstName(msg.getFrom()));
					
					
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Parses the header as an Internet address; returns the personal name if present and
	 * non-empty, otherwise the unchanged input, including when parsing fails.
	 */
	private String getSenderName(String from) {
		try {
			InternetAddress address = new InternetAddress(from);
			String personal = address.getPersonal();
			if (personal == null || personal.equals("")) {
				return from;
			} else {
				return personal;
			}
		} catch (AddressException e) {
			e.printStackTrace();
			return from;
		}
	}
	
	/**
	 * Case-insensitive search of the shared account list; null when no account has this id.
	 */
	private EmailAccount findEmailAccount(String emailId) {
		for(EmailAccount emailAccount : EmailOperation.emailAccountList)
		{
			if(emailAccount.getEmailId().equalsIgnoreCase(emailId))
			{
				return emailAccount;
			}
		}
		return null;
	}
	
	/**
	 * Returns true (skip) when there are no accounts, when no account id matches the message's
	 * account, or when a matching account has reading turned off. For example, with accounts a@x
	 * (read on) and b@x (read off), mail to B@X is skipped and mail to A@X is read.
	 */
	private boolean stopRead(MailMessage msg) {
		
		if(EmailOperation.emailAccountList.size() ==0)
		{
			return true;
		}

		int emailIdCount =0;
		for(EmailAccount emailAccount : EmailOperation.emailAccountList)
		{
			if(emailAccount.getEmailId().equalsIgnoreCase(msg.getEmailId()))
			{
				emailIdCount++;
				if(!emailAccount.isRead())
				{
					return true;
				}
			}
		}
		if(emailIdCount == 0 ) return true;
		return false;
	}

	/**
	 * Puts a space after every character and trims the last one, so "abc" becomes "a b c" and an
	 * empty string stays empty.
	 */
	private String addSpaces(String text){
		char[]c = text.toCharArray();
		StringBuilder s =  new StringBuilder();
		for(int x=0;x<c.length;x++){
			s.append(c[x]);
			s.append(" ");
		}
		return s.toString().trim();
	}
	
	/**
	 * Replies only when canRespond() opens a new window for the bare address taken from the From
	 * header. Subject and body come from saved settings with string-resource defaults; the reply
	 * is sent through the account the mail arrived on, and any failure while sending is ignored.
	 */
	private void sendEmailResponse(String from,String fromEmailId) {
		try {
			InternetAddress address = new InternetAddress(from);
			String emailAddress = address.getAddress();
			if (this.canRespond(emailAddress, EMAIL)) {
				String emailmsg = Settings.singleton(this).getSetting("EmailResponse", getResources().getString(R.string.emailmessage));
				String emailSubject = Settings.singleton(this).getSetting("EmailResponseSubject", getResources().getString(R.string.emailmessage_subject));
				EmailAccount emailAccount = findEmailAccount(fromEmailId);
				
				try {
					SMTPClient sender = new SMTPClient(emailAccount);
					sender.sendMail(emailSubject, emailmsg,fromEmailId,from);
				} catch (Exception e) {
					// do nothing
				}			
			}
		} catch (AddressException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Addresses of five characters or fewer are never answered; otherwise the saved reply text, or
	 * its resource default, is sent by SMS when canRespond() allows it.
	 */
	private void sendSMSResponse(String from) {
		if (from.length() > 5 && this.canRespond(from, SMS)) {
			String smsmsg = Settings.singleton(this).getSetting("SMSResponse", getResources().getString(R.string.smsmessage));
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage(from, null, smsmsg, null, null); 
		}
	}
	
    /**
     * Returns true and starts a reply window when the address has none. Returns false while an
     * unexpired window exists. An expired window is removed and the method calls itself, which
     * then starts a fresh window and returns true.
     */
    private boolean canRespond(String address, int msgType) {
    	boolean ret = true;
    	if (this.autoResponder.containsKey(address)) {
    		java.util.Date expires = this.autoResponder.get(address);
			java.util.Date today = new java.util.Date(System.currentTimeMillis());
			ret = false;
			// Date.after is strict, so a window ending at exactly the current millisecond still
			// blocks a reply.
			if (today.after(expires)) {
				// an expired window is dropped and a new one starts with this reply
				this.autoResponder.remove(address);
				return this.canRespond(address, msgType);
			}
			// check the size of the autoResponder.
			if (this.autoResponder.size() >= Integer.parseInt(getResources().getString(R.string.maxpeople))) {
				// clean out expired addresses
				this.cleanResponder();
			}
		} else {
			// need to know what type of message, email or sms
			String[] choiceArr = getResources().getStringArray(R.array.autoresponsetimes);
			// The window length is the entry of the autoresponsetimes array chosen by the saved
			// setting, parsed as milliseconds and added to the current time; an entry of "3600000"
			// would block further replies for one hour.
			Long howLong = null;
			switch (msgType) {
			case SMS:
				howLong = Long.parseLong(choiceArr[Integer.parseInt(Settings.singleton(this).getSetting("choiceResponse", "0"))]);
				break;
			case EMAIL:
				howLong = Long.parseLong(choiceArr[Integer.parseInt(Settings.singleton(this).getSetting("emailResponse", "0"))]);
				break;
			}
			java.util.Date expires = new java.util.Date(System.currentTimeMillis() + howLong);
			this.autoResponder.put(address, expires);
		}
		return ret;
	}

	/**
	 * Removes every entry whose expiry time has passed, keeping the map within the maxpeople size
	 * check in canRespond().
	 */
	private void cleanResponder() {
		Enumeration<String> e = this.autoResponder.keys();
		java.util.Date today = new java.util.Date(System.currentTimeMillis());
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			java.util.Date d = this.autoResponder.get(key);
			if (today.after(d)) {
				this.autoResponder.remove(key);
			}
		}
	}
	/**
	 * Reverses the given string.
	 */
	static String stringReverse(String str) 
	{ 
	     // Builds the result by prepending each character, so "12345" becomes "54321".
	     String ret = "";
	     for (int i=0; i<str.length(); i++) ret = str.charAt(i) + ret;
		    return ret;
	}
	
	/**
	 * Matches the contact whose number_key starts with the first ten characters of the reversed,
	 * trimmed number, i.e. its last ten digits in reverse order. With no match it falls back to
	 * Util.getFBContactName; any exception, such as a number shorter than ten characters making
	 * substring fail, returns null.
	 */
	public String getContactName(String numberOnKey) {
		Cursor cursor = null;
	    try {
	    	String[] projection = new String[] {
				    Contacts.People.DISPLAY_NAME
				}; 
	    	String key = "number_key LIKE ?";
	    	String[] keyArgs = new String[] { stringReverse(numberOnKey.trim()).substring(0, 10) + "%" };
		    String number =PhoneNumberUtils.formatNumber(numberOnKey);
	        cursor = getContentResolver().query(
	        		Contacts.Phones.CONTENT_URI,
	                 projection, 
	                 key,
	                 keyArgs, 
	                null );
	        // Only the first matching row's display name is used.
	        if (cursor.moveToFirst()) {
	        	String name = cursor.getString(cursor.getColumnIndex(Contacts.People.DISPLAY_NAME));
	        	cursor.close();
	            return name;
	        }
	        if(cursor != null) {
	        	cursor.close();
	        }
	        return Util.getFBContactName(numberOnKey, this);
		} catch (Exception e) {
		  // The cursor may still be null here if the exception came before the query.
		  try{
		    	cursor.close();
		    } catch(Exception ex){}
			return null;
		} finally {
			try{
				cursor.close();
			} catch(Exception ex) {}
		}
	}

	/**
	 * Get the first name from the contact's display name using Lock.split
	 * @param number
	 * @return
	 */
	public String getFirstName(String number) {
		// Takes the contact's display name and returns the first element of Lock.split on a space;
		// any exception, such as from a null name, leaves the result null.
		String firstName = null;
		try{
			String displayName = Util.getContactName(number,this);
			firstName = Lock.split(displayName, " ")[0];
		}catch (Exception e){
		}
		return firstName;
	}
	
    /**
     * Builds the abbreviation table that truncate() consults: each key is compared against a whole
     * lowercased word and replaced by its phrase.
     */
    private void populateLingo() {
    	this.lingo = new LingoTable();
    	
    	this.lingo.put(":-)", "smilie face");
    	this.lingo.put(":)", "smilie face");
    	this.lingo.put(";)", "wink");
    	this.lingo.put(";-)", "wink");
    	this.lingo.put(":-p", "toung out smile");
    	this.lingo.put(":p", "smilie face");
    	this.lingo.put("aak ", "asleep at the keyboard");
    	this.lingo.put("aar8 ", "at any rate");
    	this.lingo.put("adad ", "another day, another dollar");
    	this.lingo.put("afaic ", "as far as I'm concerned");
    	this.lingo.put("afk ", "away from computer keyboard");
    	this.lingo.put("asap ", "as soon as possible");
    	this.lingo.put("atm  ", "at the moment");
    	this.lingo.put("atw ", "around the web");
    	this.lingo.put("b ", "back");
    	this.lingo.put("b4", "before");
    	this.lingo.put("b4n", "bye for now");
    	this.lingo.put("bbs", "be back soon");
    	this.lingo.put("bc", "because");
    	this.lingo.put("bcnu", "be seein' you");
    	this.lingo.put("bf", "boyfriend");
    	this.lingo.put("bfn", "bye for now");
    	this.lingo.put("bg", "big grin");
    	this.lingo.put("bil", "boss is listening");
    	this.lingo.put("bitd", "back in the day");
    	this.lingo.put("bmg", "be my guest");
    	this.lingo.put("botoh", "but on the other hand");
    	this.lingo.put("brb", "be right back");
    	this.lingo.put("bs", "bullshit");
    	this.lingo.put("btdt", "been there, done that");
    	this.lingo.put("btdtgttsawio", "been there, done that, got the t-shirt and wore it out");
    	this.lingo.put("btw", "by the way");
    	this.lingo.put("byky", "but you knew that");
    	this.lingo.put("cid", "consider it done");
    	this.lingo.put("csl", "can't stop laughing");
    	this.lingo.put("coz ", "because");
    	this.lingo.put("cu ", "see you");
    	this.lingo.put("cul", "see you later");
    	this.lingo.put("cul8r ", "see you later");
    	this.lingo.put("def", "definitely");
    	this.lingo.put("diy", "do it yourself");
    	this.lingo.put("dnt ", "don't");
    	this.lingo.put("dqmot ", "don't quote me on this");
    	this.lingo.put("ez ", " Easy");
    	this.lingo.put("eg ", " Evil Grin");
    	this.lingo.put("eom ", "end of message");
    	this.lingo.put("f2f ", " Face to face");
    	this.lingo.put("f2t ", " Free to talk");
    	this.lingo.put("faq ", "Frequently asked questions");
    	this.lingo.put("fwiw ", " For what it's worth");
    	this.lingo.put("fyi ", "For your information");
    	this.lingo.put("eta", "estimated time of arival");
    	this.lingo.put("f'na", "f in a");
    	this.lingo.put("fml", "f my life");
    	this.lingo.put("fna", "f in a");
    	this.lingo.put("hw", "homework");
    	this.lingo.put("g2g", "got to go");
    	this.lingo.put("gmail", "g mail");
    	this.lingo.put("gf", "girlfriend");
    	this.lingo.put("ggn", "gotta go now");
    	this.lingo.put("gj", "good job");
    	this.lingo.put("gl", "good luck");
    	this.lingo.put("gol", "giggle out loud");
    	this.lingo.put("gr8", "great");
    	this.lingo.put("grt", "great");
    	this.lingo.put("gtg", "got to go");
    	this.lingo.put("gw", "good work");
    	this.lingo.put("h8", "hate");
    	this.lingo.put("hak", "hugs and kisses");
    	this.lingo.put("iac", "in any case");
    	this.lingo.put("iae", "in any event");
    	this.lingo.put("ic", "i see");
    	this.lingo.put("idc", "i don't care");
    	this.lingo.put("idk", "i don't know");
    	this.lingo.put("ily", "i love you");
    	this.lingo.put("im", "instant Message");
    	this.lingo.put("imho", "in my humble opinion");
    	this.lingo.put("imnerho", "in my never even remotely humble opinion");
    	this.lingo.put("imnsho", "in my not so humble opinion");
    	this.lingo.put("imo", "in my opinion");
    	this.lingo.put("imu", "i miss you");
    	this.lingo.put("imusb", "i miss you so bad");
    	this.lingo.put("impov", "in my point of view");
    	this.lingo.put("iow", "in other words");
    	this.lingo.put("irl", "in real life");
    	this.lingo.put("j/k", "just kidding");
    	this.lingo.put("jic ", "just in case");
    	this.lingo.put("jk", "just kidding");
    	this.lingo.put("jtlyk", "just to let you know");
    	this.lingo.put("k", "okay");
    	this.lingo.put("l8", "late");
    	this.lingo.put("l8r", "later");
    	this.lingo.put("lbh", "let's be honest");
    	this.lingo.put("lmao", "laugh my ass off");
    	this.lingo.put("lmfao", "laughing my ass off");
    	this.lingo.put("lol", "laugh out loud");
    	this.lingo.put("mirl", "meet in real life");
    	this.lingo.put("morf", "male or Female");
    	this.lingo.put("mos", "mom over shoulder");
    	this.lingo.put("mtfbwu", "may the force be with you");
    	this.lingo.put("msg", "message");
    	this.lingo.put("myob", "mine your own business");
    	this.lingo.put("nbd", "No big deal");
    	this.lingo.put("nmu", "not much, you?");
    	this.lingo.put("np", "no problem");
    	this.lingo.put("nrn", "no response necessary");
    	this.lingo.put("oic", "oh, I see");
    	this.lingo.put("omg", "oh my god");
    	this.lingo.put("otp", "on the phone");
    	this.lingo.put("owtte", "or words to that effect");
    	this.lingo.put("p911", "parent emergency");
    	this.lingo.put("paw", "parents are watching");
    	this.lingo.put("pcm", "please call me");
    	this.lingo.put("pir", "parent in room");
    	this.lingo.put("pls", "please");
    	this.lingo.put("plz", "please");
    	this.lingo.put("poc", "point of contact");
    	this.lingo.put("pov", "point of view");
    	this.lingo.put("prob", "probably");
    	this.lingo.put("prw", "parents are watching");
    	this.lingo.put("q", "question");
    	this.lingo.put("rotfl", "rolling on the floor laughing");
    	this.lingo.put("rl", "real life");
    	this.lingo.put("rnt", "are not");
    	this.lingo.put("rsn", "real soon now");
    	this.lingo.put("ruok", "are you okay");
    	this.lingo.put("s2r", "send to receive");
    	this.lingo.put("sfete", "smiling from ear to ear");
    	this.lingo.put("soz", "sorry");
    	this.lingo.put("sys", "see you soon");
    	this.lingo.put("stfu", "shut the eff up");
    	this.lingo.put("thx", "thanks");
    	this.lingo.put("tia", "thanks in advance");
    	this.lingo.put("tmb", "text me back");
    	this.lingo.put("tmi", "too much information");
    	this.lingo.put("tmfi", "too much effing information");
    	this.lingo.put("ttfn", "ta ta for now");
    	this.lingo.put("ttyl", "talk to you later");
    	this.lingo.put("ttys", "talk to you soon");
    	this.lingo.put("ty", "Thank you");
    	this.lingo.put("u", "you");
    	this.lingo.put("u2", "you too");
    	this.lingo.put("ur", "your");
    	this.lingo.put("wb", "welcome back");
    	this.lingo.put("wfm", "works for me");
    	this.lingo.put("wtg", "way to go");
    	this.lingo.put("wth", "what the hell?");
    	this.lingo.put("wu", "what's up?");
    	this.lingo.put("wygowm", "will you go out with me?");
    	this.lingo.put("wtf", "wtf");
    	this.lingo.put("wwjd", "what would jesus do");
    	this.lingo.put("xo", "hug and kiss");
    	this.lingo.put("xoxo", "hugs and kisses");
    	this.lingo.put("y", "why");
    	this.lingo.put("yt", "you there");
    	this.lingo.put("yw", "you are welcome");
    		
    }
    
    /**
     * This method truncates SMS and Email messages based on user preference
     * Also it looks at the users preference of whether Text Speak should be enabled. 
     * 
     * @param msg
     * @return
     */
    private String truncate(String msg) {
    	// Null or empty input returns null, which every caller turns into "".
    	if(msg == null ||msg.length() == 0) return null;
    	char[]c = msg.toCharArray();
    	StringBuilder sb = new StringBuilder();
    	int wordPlayed = 0;
    	StringBuilder word = new StringBuilder();
    	int x, y;
    	// Word limits selectable by the choiceWords index; the default index "1" allows 25 words.
    	// Non-letter characters between words are copied as they are, and once the limit is
    	// reached the rest of the message is dropped.
    	int[] w = new int[] { 10, 25, 50, 100, 250, 500 };
		for (x = 0; x < c.length; x++) {
			if (Character.isLetterOrDigit(c[x])) {
				// start a word string builder
				if (wordPlayed < w[Integer.parseInt(Settings.singleton(this).getSetting("choiceWords", "1"))]) {
					// The buffer is reused for each word, so it is cleared before collecting the
					// next one.
					if(word.length() > 0){
						word.delete(0, word.length());
					}
					// Collects letters and digits from x onward; the final character is added here
					// only when it is itself a letter or digit.
					for (y = x; y < c.length; y++) {
						if (Character.isLetterOrDigit(c[y]) && y != c.length -1){
							word.append(c[y]);
							continue;
						} else if (y == c.length -1 && Character.isLetterOrDigit(c[y])) {
							word.append(c[y]);
						}
						String addWord = word.toString();
						// With lingo on, "brb" becomes "be right back" and the word count rises by
						// that item's getWords(), so a long expansion uses up the limit faster.
						if (Settings.singleton(this).getSetting("internetLingo", "1").equals("1") && this.lingo.containsKey(word.toString().toLowerCase())) {
							LingoItem li = this.lingo.get(word.toString().toLowerCase());
							addWord = li.getPhrase();
							wordPlayed += li.getWords() -1;
						}
						sb.append(addWord);
						wordPlayed++;
						// Setting x to y - 1 makes the outer x++ land on the character that ended
						// the word, so that separator is copied next.
						x = y - 1;
						// A word that runs to the end of the input ends processing here, since no
						// separator follows it.
						if (y == c.length -1 && Character.isLetterOrDigit(c[y]))  {
							return sb.toString();
						}
						break;
					}
				} else {
					// Reaching the limit stops the outer loop; for example with choiceWords "0",
					// the text after the tenth word's following separator is dropped.
					break;
				}
			} else {
				// skip this character
				sb.append(c[x]);
				continue;
			}
		}
		return sb.toString();
    }
	/**
	 * The 64-character alphabet A-Z, a-z, 0-9, '+', '/', filled in order by the static block below
	 * so that index 0 is 'A' and index 63 is '/'.
	 */
	private static char[] encodeTable = new char[64];
	
	static {
		int idx = 0;
		for (char ch = 'A'; ch <= 'Z'; ch++) encodeTable[idx++] = ch;
		for (char ch = 'a'; ch <= 'z'; ch++) encodeTable[idx++] = ch;
		for (char ch = '0'; ch <= '9'; ch++) encodeTable[idx++] = ch;
		encodeTable[idx++] = '+';
		encodeTable[idx++] = '/';
	}
	
	/**
	 * Encodes each group of three bytes as four characters, padding a short last group with '='.
	 * For example the single byte 'M' (77) gives 77>>2 = 19 ('T'), then (77<<4)&0x3f = 16 ('Q'),
	 * then "==", i.e. "TQ==".
	 */
	public static String base64Encode(byte[] data)
	{
	    int c;
	    int len = data.length;
	    StringBuilder ret = new StringBuilder(((len / 3) + 1) * 4);
	    for (int i = 0; i < len; ++i)
	    {
	        // The masks discard the sign bits that byte-to-int widening brings in for negative
	        // bytes.
	        c = (data[i] >> 2) & 0x3f;
	        ret.append(encodeTable[c]);
	        c = (data[i] << 4) & 0x3f;
	        // The index advances inside the body, so each loop pass consumes up to three bytes.
	        if (++i < len)
	            c |= (data[i] >> 4) & 0x0f;

	        ret.append(encodeTable[c]);
	        if (i < len)
	        {
	            c = (data[i] << 2) & 0x3f;
	            if (++i < len)
	                c |= (data[i] >> 6) & 0x03;

	            ret.append(encodeTable[c]);
	        }
	        else
	        {
	            // With only one byte left, i is pushed past the end so the fourth character below
	            // also becomes '='.
	            ++i;
	            ret.append('=');
	        }

	        if (i < len)
	        {
	            c = data[i] & 0x3f;
	            ret.append(encodeTable[c]);
	        }
	        else
	        {
	            ret.append('=');
	        }
	    }
	    return ret.toString();
	}
	
	/**
	 * Fetches speech for the message from Lock and plays it, returning true only when
	 * playAudioURL() finished without a problem. A null URL plays the julie_serial clip and
	 * returns false; any exception also returns false.
	 */
	public boolean PlaySMS(boolean email, String message, String name) {
		boolean success = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);  
		// The wake lock turns the screen on dimly and keeps it on until the release below, which
		// runs whether or not playback worked.
		wkLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"wldrivesafe.ly"); 
		if(wkLock != null && !wkLock.isHeld()){
			wkLock.acquire();
		}	
		// The voiceSpeed setting (default "3") indexes voiceSpeedArr, so only values 0 to 6 are
		// valid.
		voiceSpeed = this.voiceSpeedArr[Integer.parseInt(Settings.singleton(this).getSetting("voiceSpeed", "3"))];

		// Lock is built from the saved serial, device id, a 60000 value and the phone's line
		// number; its playText returns the audio URL used below.
		Lock acct = new Lock(Settings.singleton(this).getSetting("serial", ""), tm.getDeviceId(), 60000,((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getLine1Number());
		try {
			String voiceChoices[] = getResources().getStringArray(R.array.voicelist);
			String url = acct.playText(
					message
					, voiceChoices[Integer.parseInt(Settings.singleton(this).getSetting("choiceVoice", "0"))]
					, name, this.voiceSpeed);
			if (url != null) {
				
				success = playAudioURL(email, url);
				setStreamURL(url);
			} else {
				// This clip plays when Lock returns no URL for the current settings.
				this.playRes(R.raw.julie_serial);
			}
		} catch (Exception e) {
		}
		
		// Released only if still held, so a lock that was never acquired causes no error.
		if(wkLock != null && wkLock.isHeld()){			
			wkLock.release();		
		}
		return success;
	}
	
	/**
	 * Same Lock request as PlaySMS() but without playback or a wake lock; the URL, or null, is
	 * only stored for getStreamURL().
	 */
	public void getURL(String message, String name){
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		voiceSpeed = this.voiceSpeedArr[Integer.parseInt(Settings.singleton(this).getSetting("voiceSpeed", "3"))];

		Lock acct = new Lock(Settings.singleton(this).getSetting("serial", ""), tm.getDeviceId(), 60000,((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getLine1Number());
		try {
			String voiceChoices[] = getResources().getStringArray(R.array.voicelist);
			String url = acct.playText(
					message
					, voiceChoices[Integer.parseInt(Settings.singleton(this).getSetting("choiceVoice", "0"))]
					, name, this.voiceSpeed);
			setStreamURL(url);
		} catch (Exception e) {
		}

	}
	
	/**
	 * @return whether audio is routed to a Bluetooth A2DP device
	 */
	private boolean isBTConnected() {
		// True when audio is routed to a Bluetooth A2DP device.
		AudioManager ambt=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		return ambt.isBluetoothA2dpOn();
	}
		
	/**
	 * The current player, shared by playAudio(), playAudioURL() and playRes(); playStop() stops it
	 * from the sensor callback.
	 */
	private MediaPlayer mp;
	/**
	 * Plays a bundled sound without waiting. It returns false during a call or an unknown phone
	 * state, when the ring volume is muted without Bluetooth-only privacy on an A2DP link, or when
	 * Bluetooth-only is set and Bluetooth is off. It returns true, without starting anything, if a
	 * player is already playing.
	 */
	public boolean playAudio(int filename) {
		
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int phoneState = Util.getCurrentPhoneState(this);
		
		if(phoneState == TelephonyManager.CALL_STATE_RINGING || phoneState == TelephonyManager.CALL_STATE_OFFHOOK || phoneState == -1){
			return false;
		}
		int streamVol = 100;
		
		//If the ring volume is muted, only play over Bluetooth
		if(am.getStreamVolume(AudioManager.STREAM_RING) == 0 ){
			// With the ring muted, sound is allowed only through Bluetooth, and only when both
			// playOnlyBT and chkMotoSpeakPrivacy are on.
			if(Settings.singleton(this).getSetting("playOnlyBT", "0").equals("1") && Settings.singleton(this).getSetting("chkMotoSpeakPrivacy", "0").equals("1")){	
				if(!am.isBluetoothA2dpOn()){
					return false;
				}
			}else{
				return false;
			}				
		}
		
		if(Settings.singleton(this).getSetting("playOnlyBT", "0").equals("1") && Settings.singleton(this).getSetting("chkMotoSpeakPrivacy", "0").equals("1")){
			if(!this.isBTConnected()){
				return false;
			}
		}
						
		try {
			if (this.mp != null && this.mp.isPlaying() == true) {
				return true;
			}
			synchronized (lockObject) {
				// With audioOutput "1" the clip plays on the ring stream from the raw resource's
				// file descriptor; otherwise MediaPlayer.create uses the default stream.
				if (Settings.singleton(this).getSetting("audioOutput", "-3").equals("1")) {
						assetFileDescriptor = getResources().openRawResourceFd(filename);
						this.mp = new MediaPlayer();
						this.mp.setDataSource(
								assetFileDescriptor.getFileDescriptor(),
								assetFileDescriptor.getStartOffset(),
								assetFileDescriptor.getLength());
						this.mp.setAudioStreamType(AudioManager.STREAM_RING);
						this.mp.prepare();
				} else {
						this.mp = MediaPlayer.create(driving, filename);
				}
				

				this.mp.setVolume(streamVol, streamVol);
				this.mp.start();
				// The player releases itself on completion and clears the field, which lets the
				// next playAudio() call create a new one.
				this.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (Driving.this.mp != null) {
							Driving.this.mp.release();
							Driving.this.mp = null;
							if (Settings.singleton(driving).getSetting("audioOutput", "0").equals("1")) {
								try {
									if(assetFileDescriptor != null)
									{
										assetFileDescriptor.close();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * True when privacy is on, audioOutput is "0" and run-on-Bluetooth is on; the defaults make
	 * this true unless a setting was changed.
	 */
	private boolean isRunOnBTON() {
		if(Settings.singleton(this).getSetting("chkMotoSpeakPrivacy", "1").equals("1") 
		&& Settings.singleton(this).getSetting("audioOutput", "0").equals("0")
		&& Settings.singleton(this).getSetting("chkRunOnBT", "1").equals("1")){
			return true;
		}
		return false;
		
	}
	
	/**
	 * Plays the speech at URL+".mp3" and blocks until it ends. A muted stream is raised to half
	 * its maximum for the duration (max 15 gives 7) and set back to 0 afterwards, also on error.
	 * Running music is paused and resumed. For SMS with voice commands on, it then listens for a
	 * spoken command and may replay the message.
	 */
	private synchronized boolean playAudioURL(boolean email, String message) {
		if(Settings.singleton(this).getSetting("playOnlyBT", "0").equals("1") && Settings.singleton(this).getSetting("chkMotoSpeakPrivacy", "0").equals("1")){
			if(!this.isBTConnected()){
				Log.e("MOTOSPEAK", "BT Disconnected");
				// Losing Bluetooth while Bluetooth-only playback is set disables the app and stops
				// the service when isRunOnBTON() holds; in every case the message is not played.
				if(isRunOnBTON()){
					Log.e("MOTOSPEAK", " MotoSpeak Disconnected");
					Settings.singleton(this).saveSetting("enabled", "0");
					this.stopSelf();
				}
				
				return false;
			}
		}
		// No speech during a ringing or active call, or when the phone state is unknown (-1).
		int phoneState = Util.getCurrentPhoneState(this);
		if(phoneState == TelephonyManager.CALL_STATE_RINGING || phoneState == TelephonyManager.CALL_STATE_OFFHOOK || phoneState == -1){
			return false;
		}
		AudioManager manage = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		int audioStreamType = Util.getCurrentAudioStreamType(this);
		int streamVolume = manage.getStreamVolume(audioStreamType);
		
		
		
		if(streamVolume == 0) {
			int maxVolume = manage.getStreamMaxVolume(audioStreamType);
			int streamVol = maxVolume/2;
			manage.setStreamVolume(audioStreamType, streamVol, 0);
			
		}
		// Whether music was active is read once, before playback, and decides both the pause and
		// the later resume broadcasts.
		boolean activeAudio = manage.isMusicActive();
		boolean done = false;
		int streamVol =100;
		try {
			// Clearing the flag keeps a shake from an earlier message from cutting this one short.
			Util.isShakeOn = false;
			
			int audioTypeHandled = -1;
			int counter=0;
			// Each pass plays the message once; another pass runs only when the user says "repeat"
			// or "repeat message" and no shake happened.
			while(!done)
			{
				mp = new MediaPlayer();
				mp.setVolume(100, 100);
				mp.setAudioStreamType(Util.getCurrentAudioStreamType(this));
				mp.setDataSource(this, Uri.parse(message + ".mp3"));
				Log.i("MotoSpeak", "In PlayAudio After set date =");
				mp.setVolume(streamVol, streamVol);
				mp.prepare();
				Log.i("MotoSpeak", "In PlayAudio After set prepare =");
				if(activeAudio)
				{
					Log.i("MotoSpeak", "In PlayAudio isActive ");
					Intent i = new Intent("com.android.music.musicservicecommand"); 
					i.putExtra("command", "pause");
					sendBroadcast(i);
				}
				mp.start();
				// Blocks until the player stops, either at the end or because a shake called
				// playStop().
				waitForPlay();
				mp.release();
								
				mp = null;
				
				// The listener registered by waitForPlay() is removed so shakes between messages
				// are not counted.
				if(sm != null){
					sm.unregisterListener(this,sm.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0));
					sm = null;
				}
				// Voice commands follow only SMS-type messages, and only when both chkVoiceCommand
				// and privacy are on.
				if (!email && Settings.singleton(this).getSetting("chkVoiceCommand", "0").equals("1") && Settings.singleton(this).getSetting("chkMotoSpeakPrivacy", "0").equals("1")) {
					boolean repeat = false;
					int errorTrys = 0;
					phoneState = Util.getCurrentPhoneState(this);
					if(phoneState == TelephonyManager.CALL_STATE_RINGING || phoneState == TelephonyManager.CALL_STATE_OFFHOOK || phoneState == -1){
					return false;
					}
					// Prompts and listens until a command ends the loop or a shake sets the flag;
					// a recognized phrase not matched below prompts again.
					while (!Util.isShakeOn ) {
						Log.d("MotoSpeak", "In voice Command");
						SmallRecognizer sr = new SmallRecognizer();
						sr.addPhrase(new String[] { "call back", "call", "read", "repeat", "repeat message", "no action", "cancel", "stop", "help", "exit", "what can i say", "disable voice commands", "disable motospeak", "disable moto speak"});
						// The prompt waits for completion, so the recognizer starts only after it
						// has been played.
						driving.playRes(R.raw.saycommand,true,audioTypeHandled,streamVol);
						String choice = sr.start(this);
						if (choice != null) {
							// A shake during recognition wins over whatever was recognized.
							if(Util.isShakeOn)
							{
								Util.isShakeOn = false;
								repeat = false;
								break;
							}
							if (choice.equals("call back") || choice.equals("call")) {
								driving.playRes(R.raw.phonecall,true,audioTypeHandled,streamVol);
								if (!this.callNumber(this.lastPhoneNumber)) {
									driving.playRes(R.raw.couldnotcall,true,audioTypeHandled,streamVol);
								}
								repeat = false;
								break;
							} else if (choice.equals("disable voice commands")) {
								Settings.singleton(this).saveSetting("chkVoiceCommand", "0");
								driving.playRes(R.raw.voicedisabled,true,audioTypeHandled,streamVol);
								repeat = false;
								break;
							} else if (choice.equals("disable moto speak") || choice.equals("disable motospeak")) {
								Settings.singleton(this).saveSetting("enabled", "0");
						        this.stopSelf(); 
								repeat = false;
								break;
							} else if (choice.equals("repeat") || choice.equals("read") || choice.equals("read message") || choice.equals("repeat message")) {
								// The outer loop plays the same URL again.
								repeat = true;
								break;
							} else if (choice.equals("help") || choice.equals("what can i say")) {
								
								// Help plays its clip and goes back to prompting without counting
								// an error.
								driving.playRes(R.raw.voicehelp,true,audioTypeHandled,streamVol);
								continue;
							} else if (choice.equals("no action") || choice.equals("cancel") || choice.equals("stop") || choice.equals("exit")) {
								driving.playRes(R.raw.noaction,true,audioTypeHandled,streamVol);
								repeat = false;
								break;
							}else if(choice.equals(Util.STOP_HERE)) {
								repeat = false;
								break;
							} 
						} else {
								// Unrecognized speech gets up to three replies: the first two keep
								// listening, the third gives up.
								if (errorTrys == 0) {
									driving.playRes(R.raw.notunderstand,true,audioTypeHandled,streamVol);
								} else if (errorTrys == 1) {
									driving.playRes(R.raw.notunderstand2,true,audioTypeHandled,streamVol);
								} else {
									driving.playRes(R.raw.notunderstand3,true,audioTypeHandled,streamVol);
									repeat = false;
									break;
								}
								errorTrys++;
						}
					}
					// A shake ends the repeat loop at once.
					if(Util.isShakeOn)
					{
						Util.isShakeOn = false;
						done=true;
						break;
					}
					if(repeat)
					{
						counter++;
					}
					else
					{
						done = true;
					}
					
						
				} else {
					done = true;
				}

			}
			
			// togglepause resumes the music paused before playback.
			if(activeAudio)
			{
				Intent i = new Intent("com.android.music.musicservicecommand"); 
				i.putExtra("command", "togglepause");
				sendBroadcast(i);
			}
				
			// Puts a stream that was muted back to 0 after it was raised for playback.
			if (streamVolume == 0) {
				manage.setStreamVolume(audioStreamType, 0, 0);
			}
			
		} catch (Exception e) {
			// On any failure the sensor listener is removed and the volume restored before
			// returning false.
			if(sm != null){
				sm.unregisterListener(this,sm.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0));
				sm = null;
			}
			e.printStackTrace();
			if (streamVolume == 0) {
				manage.setStreamVolume(audioStreamType, 0, 0);
			}
			
			return false;
		}
		return true;
	}
	/**
	 * Uses -1 for type and volume, which selects the default volume in the overload below.
	 */
	void playRes(int resID, boolean wait) {
		playRes(resID, wait, -1, -1);
	}
	/**
	 * Plays a bundled clip on the current stream type, optionally waiting for it to finish. It
	 * does nothing after a shake or during a call, and any exception is printed and ignored.
	 */
	void playRes(int resID, boolean wait,int type, int vol) {
		try {
			// After a shake, every later prompt is skipped until the flag is cleared.
			if(Util.isShakeOn)
				return;
			
			int phoneState = Util.getCurrentPhoneState(this);
			if(phoneState == TelephonyManager.CALL_STATE_RINGING || phoneState == TelephonyManager.CALL_STATE_OFFHOOK || phoneState == -1){
				return;
			}
			assetFileDescriptor = getResources().openRawResourceFd(resID);
			mp = new MediaPlayer();
			mp.setDataSource(assetFileDescriptor.getFileDescriptor(),
					assetFileDescriptor.getStartOffset(),
					assetFileDescriptor.getLength());
			// The descriptor is closed once the player has taken the data source, so nothing is
			// left to close later.
			assetFileDescriptor.close();
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int streamVol = 100;
			if(vol > -1) {
				
				mp.setVolume(vol, vol);
			}else{
				mp.setVolume(streamVol, streamVol);
			}
			mp.setVolume(100,100);
			
			int audioStreamType = Util.getCurrentAudioStreamType(this);

			mp.setAudioStreamType(audioStreamType);
			mp.prepare();
			mp.start();
			// Without wait the player is left running in the shared field, and a later call
			// replaces it.
			if(wait) {
				waitForPlay();
				mp.release();
				mp = null;
				if(sm != null){
					sm.unregisterListener(this,sm.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0));
					sm = null;
				}
				
			}
		} catch (Exception e) {
			System.out.println("res ex:"+e.toString());
		}		
	}
	/**
	 * Convenience form that always waits for the clip to finish.
	 */
	void playRes(int resID) {
		playRes(resID, true);
	}
	
	/**
	 * Registers the accelerometer listener and blocks the caller while mp is playing, checking
	 * every 500 ms. The first sleep gives playback time to begin before isPlaying() is checked.
	 * Callers must unregister the listener afterwards.
	 */
	private void waitForPlay() {
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		try {
			shakeCount = 0;
			sm.registerListener(this,sm.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0),SensorManager.SENSOR_DELAY_GAME );
			Thread.sleep(500);
			while(mp.isPlaying()) {
				Thread.sleep(500);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Called from onSensorChanged() on a shake; stopping the player makes waitForPlay() return on
	 * its next check.
	 */
	public void playStop() {
		try {
			// the thread that plays the stopped player releases it
			if(mp!=null){
				if (this.mp.isPlaying() == true)
					this.mp.stop();
			}
			if(sm != null)
			{
				sm.unregisterListener(this,sm.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0));
				sm = null;
			}
			
			
		} catch (Exception e) {
		}		
	}
	/**
	 * Destroys the Notification
	 */
	private void DestroyNotification() {
		String ns = Context.NOTIFICATION_SERVICE;	
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);		
		// Cancels the notification posted by updateNotification() under the same id.
		mNotificationManager.cancel(R.id.notification_id);
	}
	
	/**
	 * Posts the ongoing notification that opens Init when tapped, with text that follows the
	 * enabled setting.
	 */
	public void updateNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager nm = (NotificationManager) getSystemService(ns);
		
	    // The notification object is built once and reused, so later calls only change its text.
	    if (this.myNotification == null) {
		    int icon = R.drawable.icon_black;
		    CharSequence tickerText = getResources().getString(R.string.moto_speak_notification);
		    
		    long when = System.currentTimeMillis();
		    this.myNotification = new Notification(icon, tickerText, when);
		    
		    //Keep the notification ongoing while the service runs.
		    this.myNotification.flags |= Notification.FLAG_ONGOING_EVENT;
	    }
	    
	    Context context = getApplicationContext();
	        	        
	    Intent notificationIntent = new Intent(this, Init.class);
	    
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	    // FLAG_UPDATE_CURRENT refreshes the extras of a pending intent already registered under
	    // request code 5.
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 5, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    if (Settings.singleton(this).getSetting("enabled", "0").equals("1")) {
		    this.myNotification.setLatestEventInfo(context, getResources().getString(R.string.app_name), "Speech is enabled." , contentIntent);
	    } else {
	    	this.myNotification.setLatestEventInfo(context, getResources().getString(R.string.app_name), "Speech is disabled." , contentIntent);
	    }	 
	    
	    nm.notify(R.id.notification_id, this.myNotification);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor,
			int accuracy) {
		
		
	}



	/**
	 * Detects a shake from accelerometer readings taken at least 100 ms apart. Three readings over
	 * the threshold stop playback through playStop() and, if the shake setting is on, set
	 * Util.isShakeOn.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			long curTime = System.currentTimeMillis();
			// only allow one update every 100ms.
			if ((curTime - lastUpdate) > 100) {
				// diffTime is always above 100 here, so the division below cannot be by zero.
				long diffTime = (curTime - lastUpdate);
				lastUpdate = curTime;
			   
				double x = event.values[0];
				double y = event.values[1];
				double z = event.values[2];
				// Speed is the change in the summed axes per millisecond times 10000; a jump of 8
				// m/s² over 110 ms gives about 727, above the 700 threshold.
				double speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;
				// threshold for an actual "shake"
				if (speed > 700) {
					this.shakeCount++;
					// Three readings over the threshold reset both counters, so the next shake
					// needs three readings again.
					if (shakeCount >= 3) {
						// playStop() runs whatever this setting is; the setting only decides
						// whether the voice-command loop and prompts are cut off too.
						if (Settings.singleton(this).getSetting("shake", "1").equals("1")) {
							Util.isShakeOn = true;
						}
						this.playStop();
						this.noShakes = 0 ;
						this.shakeCount = 0;
						
					}
				} else {
					
					// Calm readings are counted since the last reset, not in a row; every fifth
					// one clears the shake count.
					this.noShakes++;
					if (this.noShakes > 4) {
						this.noShakes = 0;
						this.shakeCount = 0;
					}
				}
				// The current values become the baseline for the next reading.
				last_x = x;
				last_y = y;
				last_z = z;
			}
		}
		
	}

	/**
	 * Holds the URL from the latest PlaySMS() or getURL() call.
	 */
	public void setStreamURL(String streamURL) {
		this.streamURL = streamURL;
	}

	public String getStreamURL() {
		return streamURL;
	}

	/**
	 * Starts a phone call to the number and returns false if starting it throws.
	 */
	public boolean callNumber(String number) {
		// call the number
		
		try {
			// Without a Bluetooth A2DP link, the speakerphone is switched on so the call can be
			// heard hands-free.
			if(!((AudioManager) getSystemService(Context.AUDIO_SERVICE)).isBluetoothA2dpOn()) 
			{				
				AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				if(!mAudioManager.isSpeakerphoneOn()) {
					mAudioManager.setSpeakerphoneOn(true);
				}
			}
			Intent callIntent = new Intent(Intent.ACTION_CALL);
	    	// A service has no activity task, so the call activity needs FLAG_ACTIVITY_NEW_TASK to
	    	// start.
	    	callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    	callIntent.setData(Uri.parse("tel:" + number));
	    	startActivity(callIntent);
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
		return true;
	}




		
}
