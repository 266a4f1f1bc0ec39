/*
 * Presents the speech settings screen. On creation it reads stored '1'/'0' flags and spinner
 * indexes through Settings.singleton into checkboxes and spinners, then attaches this activity as
 * listener so later changes are written back under the same keys. Enabling e-mail playback with no
 * account opens an e-mail entry dialog; its OK path goes through setAccount, which either hands
 * off to AccountType or starts a worker thread in run() that checks the IMAP connection, stores
 * the account and starts listening for mail. Two other worker threads total and delete the files
 * in app storage, and they report back through one Handler, using code 101 for a new size, 100 to
 * recount and any other code to show the e-mail error dialog. The stopDialog flag, restored from
 * the saved state, suppresses one dialog after the activity is recreated.
 */
package com.alvonor.speak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.email.service.EmailOperation;
import com.android.email.service.ReadEmails;
import com.alvonor.speak.data.DBAdapter;
import com.alvonor.speak.email.ImapClient;
import com.alvonor.speak.email.account.AccountsActivity;
import com.alvonor.speak.model.EmailAccount;

import torravik.ly.Settings;
import torravik.ly.email.Account;

import java.io.FileInputStream;

/**
 * Serves as its own click, checkbox, spinner and TextSwitcher listener or factory, and as the
 * Runnable for the account-check thread, so each callback tells its sources apart by comparing the
 * passed view with the stored fields or with findViewById results.
 */
public class SettingsActivity extends Activity implements View.OnClickListener, Runnable, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory{

	/**
	 * Counts spinner selection callbacks still to be ignored; onItemSelected handles nothing until
	 * this reaches 3.
	 */
	private int spinCount = 0;
	private EmailAccount emailAccount;
	private EmailOperation email;
	private ReadEmails mailListener;
	private ProgressDialog emailProgress;
	private String msg;
	private AlertDialog emailDialog;
	private EditText emailIdText;
	private EditText passwordText;
	private String emailId;
	private String password;
	/**
	 * Static, so the title chosen before the e-mail dialog is built is shared by every instance of
	 * the activity; onCreateDialog and the play-e-mail branch of onCheckedChanged set it before
	 * the dialog is created.
	 */
	private static String dialogTitle;
	private TextSwitcher mSwitcher;
	private String PROGRESS = "progressbar";
	/**
	 * Bundle key under which onSaveInstanceState records that an e-mail dialog or account check
	 * was in progress; onCreate reads it back into stopDialog.
	 */
	private String DIALOG = "dialog";
	private boolean chkWorking = false;
	/**
	 * When true, the next request for the e-mail entry or error dialog is swallowed and the flag
	 * reset, so a recreated activity does not reopen that dialog.
	 */
	private boolean stopDialog = false;
	private Button buttonClearData;
	private Button buttonSaveDefault;
	private CheckBox chkPlaySMSSender;
	private CheckBox chkPlaySMSMessage;
	private CheckBox chkPlaySMS;
	private CheckBox chkPlayEmail;
	private CheckBox chkPlayEmailSender;
	private CheckBox chkPlayEmailSubject;
	private CheckBox chkPlayEmailMessage;
	private CheckBox chkRunOnStartUP;
	private CheckBox chkPlayAudioNotification;
	private CheckBox chkRunOnMagnet;
	private CheckBox chkPlayCaller;
	private CheckBox chkRunOnSpeed;
	
	/**
	 * Ids passed to showDialog. onCreateDialog switches on them, and DIALOG_NOTE and
	 * DIALOG_EMAIL_ENTRY_ERROR can fall through into the e-mail entry case.
	 */
	private static final int DIALOG_NOTE = 1;
	private static final int DIALOG_EMAIL_ENTRY=7;
	private static final int DIALOG_EMAIL_ENTRY_ERROR = 8;
	private static final int DIALOG_PURCHASE = 10;
	private static final int DIALOG_CLEAR_DATA = 100;
	
	/**
	 * Set by the account-check thread while ImapClient checks the connection and cleared
	 * afterwards; read on the main thread by onSaveInstanceState.
	 */
	private boolean isAuthenticationRunning=false;

	private Spinner voiceSpeedspinner;
	private Spinner choiceVoicespinner;
	private Spinner choiceWordsSpinner;
	private Button emailSettingsButton;
	private char[] audioFileSize;
	
	  /**
	   * Close button handler: it only finishes the activity, because each setting is saved by the
	   * listeners at the moment it changes.
	   */
	  private View.OnClickListener doneButtonListener = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		
		/**
		 * Opens the e-mail account list screen from the e-mail settings button.
		 */
		private View.OnClickListener addEmailAccountListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this,
						AccountsActivity.class);
				startActivity(intent);
			}
		};
		
	   protected void onCreate(Bundle savedInstanceState) {
		 // A window feature has to be requested before setContentView, so this call comes ahead of
		 // the layout being set below.
		 requestWindowFeature(-4);
		 super.onCreate(savedInstanceState);
		 
			// A true value here means the previous instance saved while an e-mail dialog was
			// showing or authentication was running.
			if(savedInstanceState!=null && savedInstanceState.containsKey(DIALOG)){
				stopDialog  = savedInstanceState.getBoolean(DIALOG);
			}
	       Log.i("MotoSpeak","ON Create");
	        setTitle(R.string.preferences);
	        setContentView(R.layout.settings);
	        Button b;
            b = (Button) this.findViewById(R.id.btnClose);
			b.setOnClickListener(doneButtonListener);

	        chkPlayEmail = (CheckBox) findViewById(R.id.chkPlayEmail);
	        chkPlayEmailSender = (CheckBox) findViewById(R.id.chkPlayEmailSender);
	        chkPlayEmailSubject = (CheckBox) findViewById(R.id.chkPlayEmailSubject);
	        
	        chkPlayEmailMessage=(CheckBox) findViewById(R.id.chkPlayEmailMessage);
	        
	        chkPlaySMS = (CheckBox) findViewById(R.id.chkPlayTxt);
	        chkPlaySMSSender = (CheckBox) findViewById(R.id.chkPlaySender);
	        chkPlaySMSMessage = (CheckBox) findViewById(R.id.chkPlayMessage);
	        
	        emailSettingsButton = (Button) findViewById(R.id.email_settings_button);
	        
	        chkRunOnStartUP =(CheckBox)findViewById(R.id.chkRunOnStratUP);
	        chkPlayAudioNotification=(CheckBox)findViewById(R.id.chkPlayAudioNotification);
	        chkRunOnMagnet = (CheckBox)findViewById(R.id.chkRunOnMagnet);
		    chkPlayCaller = (CheckBox)findViewById(R.id.chkPlayCaller);
		    chkRunOnSpeed  =(CheckBox)findViewById(R.id.chkRunOnSpeed);
		    buttonClearData = (Button)findViewById(R.id.btn_clear_data);
		    buttonSaveDefault = (Button)findViewById(R.id.btn_default_settings);
		    
		    buttonClearData.setOnClickListener(this);
		    buttonSaveDefault.setOnClickListener(this);
		    
			 // The e-mail sub-options and account button are shown only when the stored
			 // play-e-mail flag is not '0'. The SMS sub-options below follow the same rule with
			 // playSMS, whose fallback is '1' rather than '0'.
			 if(Settings.singleton(this).getSetting(getResources().getString(R.string.playEmailSetting),"0").equals("0")){
				 chkPlayEmailSender.setVisibility(View.GONE);
				 chkPlayEmailSubject.setVisibility(View.GONE);
				 chkPlayEmailMessage.setVisibility(View.GONE);
				 emailSettingsButton.setVisibility(View.GONE);
			 }else{
				 chkPlayEmailSender.setVisibility(View.VISIBLE);
				 chkPlayEmailSubject.setVisibility(View.VISIBLE);
				 chkPlayEmailMessage.setVisibility(View.VISIBLE);
				 emailSettingsButton.setVisibility(View.VISIBLE);
			 }
			 if(Settings.singleton(this).getSetting("playSMS","1").equals("0"))
			 {
				 chkPlaySMSSender.setVisibility(View.GONE);
				 chkPlaySMSMessage.setVisibility(View.GONE);
			 }
			 else
			 {
				 chkPlaySMSSender.setVisibility(View.VISIBLE);
				 chkPlaySMSMessage.setVisibility(View.VISIBLE);
			 }
	                    
		      
	        emailSettingsButton.setOnClickListener(addEmailAccountListener);
	        // Stored spinner values are item indexes saved as decimal strings; the setSelection
	        // calls below parse them with Integer.parseInt, which throws on a non-numeric value.
	        voiceSpeedspinner = (Spinner) findViewById(R.id.choiceVoiceSpeed);
	        choiceVoicespinner = (Spinner) findViewById(R.id.choiceVoice);
	        choiceWordsSpinner=(Spinner)findViewById(R.id.choiceWords);
	        
	        String serialKey = Settings.singleton(this)
					.getSetting("serial","");
			if(serialKey.equals("")){
			}

			((Spinner)findViewById(R.id.choiceVoice)).setSelection(Integer.parseInt(Settings.singleton(this)
					.getSetting("choiceVoice","0")));
			((Spinner)findViewById(R.id.choiceWords)).setSelection(Integer.parseInt(Settings.singleton(this)
					.getSetting("choiceWords","1")));
			((Spinner)findViewById(R.id.choiceVoiceSpeed)).setSelection(Integer.parseInt(Settings.singleton(this)
					.getSetting("voiceSpeed","3")));
			
			((CheckBox)findViewById(R.id.chkPlayAcros))
					.setChecked(Settings.singleton(this).getSetting(
							"internetLingo", "1").equals("1"));
			
			// States are restored here, before any listener is attached further down, so these
			// setChecked calls do not write the settings back.
			chkRunOnStartUP
					.setChecked(Settings.singleton(this).getSetting(
							"runOnStartUP", "1").equals("1"));
			
			chkPlayAudioNotification
			.setChecked(Settings.singleton(this).getSetting(
					"playAudioNotification", "1").equals("1"));
			
			chkRunOnMagnet
			.setChecked(Settings.singleton(this).getSetting(
					"runOnMagnet", "0").equals("1"));
			chkPlaySMS
					.setChecked(Settings.singleton(this).getSetting(
							"playSMS", "1").equals("1"));
			chkPlaySMSMessage
					.setChecked(Settings.singleton(this).getSetting(
							"playSMSMessage", "1").equals("1"));
			chkPlaySMSSender
					.setChecked(Settings.singleton(this).getSetting(
							"playSMSSender", "1").equals("1"));
			
			chkPlayEmail.setChecked(Settings.singleton(this).getSetting(
					getResources().getString(R.string.playEmailSetting), "0").equals("1"));
			chkPlayEmailSender.setChecked(Settings.singleton(this).getSetting(
					getResources().getString(R.string.playEmailSenderSetting), "0").equals("1"));
			chkPlayEmailSubject.setChecked(Settings.singleton(this).getSetting(
					getResources().getString(R.string.playEmailSubjectSetting), "0").equals("1"));
			chkPlayEmailMessage.setChecked(Settings.singleton(this).getSetting(
					getResources().getString(R.string.playEmailMessageSetting), "0").equals("1"));
			chkPlayCaller
					.setChecked(Settings.singleton(this).getSetting(
							"playCaller", "1").equals("1"));
			chkRunOnSpeed.setChecked(Settings.singleton(this).getSetting(
					"chkRunOnSpeed", "0").equals("1"));
			((CheckBox)findViewById(R.id.chkBlueTooth))
					.setChecked(Settings.singleton(this).getSetting(
							"blueTooth", "0").equals("1"));
			
			((CheckBox)findViewById(R.id.chkShake))
					.setChecked(Settings.singleton(this).getSetting(
							"shake", "1").equals("1"));
			
			((CheckBox)findViewById(R.id.chkPlayAcros))
					.setOnCheckedChangeListener(this);
			
			// Listeners are attached only now. From here on every change, whether made by the user
			// or by setChecked in code, goes through onCheckedChanged and is saved.
			chkPlaySMS
					.setOnCheckedChangeListener(this);
			chkPlaySMSMessage
					.setOnCheckedChangeListener(this);
			chkPlaySMSSender
					.setOnCheckedChangeListener(this);
			
			chkPlayEmail.setOnCheckedChangeListener(this);
			chkPlayEmailSender.setOnCheckedChangeListener(this);
			chkPlayEmailSubject.setOnCheckedChangeListener(this);
			chkPlayEmailMessage.setOnCheckedChangeListener(this);
			
			chkRunOnStartUP.setOnCheckedChangeListener(this);
			chkPlayAudioNotification.setOnCheckedChangeListener(this);
			chkRunOnMagnet.setOnCheckedChangeListener(this);
			chkPlayCaller.setOnCheckedChangeListener(this);
			chkRunOnSpeed.setOnCheckedChangeListener(this);
			((CheckBox)findViewById(R.id.chkBlueTooth))
					.setOnCheckedChangeListener(this);
			((CheckBox)findViewById(R.id.chkShake))
					.setOnCheckedChangeListener(this);
			
			// Spinners also report their initial selection through onItemSelected; the spinCount
			// guard there ignores the first three calls.
			choiceVoicespinner.setOnItemSelectedListener(this);
			choiceWordsSpinner.setOnItemSelectedListener(this);
			voiceSpeedspinner.setOnItemSelectedListener(this);
			if(Settings.singleton(this).getSetting(getResources().getString(R.string.playEmail),"0").equals("0")){
			}
			//If none email account is available, disabled the Email settings..
			if(EmailOperation.emailAccountList.size()==0){
				emailSettingsButton.setVisibility(Button.GONE);
				Settings.singleton(this).saveSetting(getResources().getString(R.string.playEmail), "0");
				Log.d("<<Controls>>" , " play Email chk = " +
						Settings.singleton(SettingsActivity.this).getSetting(getResources().getString(R.string.playEmail),"0").equals("1"));
				 // With no account, play-e-mail is forced to '0'. Because the listener is already
				 // attached, this setChecked call fires onCheckedChanged if the box was checked,
				 // and that branch hides the e-mail sub-options.
				 chkPlayEmail.setChecked(Settings.singleton(this).getSetting(
							getResources().getString(R.string.playEmail), "0").equals("1"));
				
			}
				
			//Set Switcher
			mSwitcher = (TextSwitcher) findViewById(R.id.txt_switcher_file_size);
			// setFactory calls makeView to build the TextView children that the switcher
			// alternates between, so it has to run before the handler calls setText.
			mSwitcher.setFactory(this);
			// Set the in and out animations
			Animation in = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
			Animation out = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
			
			mSwitcher.setInAnimation(in);
			mSwitcher.setOutAnimation(out);

			// Starts the first background size count; its result reaches the switcher through the
			// handler.
			updateCounter();
	   }

	   /*Update Size of the audio file*/
	   private void updateCounter(){
			
			// Runs on a new thread so that opening every stored file does not block the UI; views
			// are touched only from the handler.
			Runnable r = new Runnable() { 
	 			public void run() { 
	 				try{
	 					
						    String[] file=fileList();
							int len=file.length;
							Log.d("MotoSpeak", "No. Of File stored = " +len);
							FileInputStream fins= null;
							// Holds the sum of fins.available() over every file in the app's
							// private file area. An empty file list leaves it at 0 and fins null.
							long size = 0;
							for(int i=0;i<len;i++)
							{
								fins= openFileInput(file[i]);
								fins.available();
								size=size+fins.available();
								Log.d("MotoSpeak", "Size Of File : " +file[i] +"   = " +fins.available());
								fins.close();
							}
							Log.d("MotoSpeak", "Size Of File stored = " +size);
							// Integer division truncates: 2500 bytes gives 2, and anything below
							// 1024 bytes gives 0, which the handler treats as nothing to clear.
							size=size/1024;
							// After the loop fins is either null (no files) or the stream the last
							// iteration already closed.
							if(fins!=null)
								fins.close();
							Log.d("MotoSpeak", " Size (KB) Of File stored = " +size);
							// Code 101 carries the kilobyte count as a String in obj; the handler
							// parses it back with Long.parseLong.
							Message msg=new Message();
							msg.what=101;
							msg.obj = String.valueOf(size);
							handler.sendMessage(msg);
						  }catch (Exception e) {
								// Any exception ends the count without sending a message, so the
								// switcher keeps its previous text.
								Log.e(getClass().getName(), "Unable to initialize the MediaPlayer for fileUrl=", e);		
							}
					
				}
	 		}; 

	 	new Thread(r).start();
		   }
	   
	   
		/**
		 * Created while the activity is constructed on the main thread, so handleMessage runs
		 * there and can update views on behalf of the worker threads. Code 101 shows the size, 100
		 * recounts after deletion, and anything else (run sends 0) means the account check failed.
		 */
		private Handler handler= new Handler()
		{
			public void handleMessage(Message msg) {
				Log.i("MotoSpeak", "Msg ="+msg.toString());
				Log.i("MotoSpeak", "Msg  What="+msg.what);
				if(!msg.equals("connected")){
					if(msg.what==101){
						mSwitcher.setText(msg.obj+"KB");
						// A zero count hides the clear-data button, so it appears only when at
						// least one whole kilobyte is stored.
						if(Long.parseLong(String.valueOf(msg.obj)) == 0)
								buttonClearData.setVisibility(View.GONE);
						else
							buttonClearData.setVisibility(View.VISIBLE);
					}else if(msg.what==100){
						// Sent by deleteAllAudioFiles once deletion finishes. It starts a fresh
						// count so the display drops to 0KB.
						updateCounter();
					}else{
						// With stopDialog set from a saved state, one error dialog is skipped and
						// the flag cleared.
						if(stopDialog){
							stopDialog=false;
						}else
							showDialog(DIALOG_EMAIL_ENTRY_ERROR);
					}
				}
			}
		};
		
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			
			// Either condition stores DIALOG as true. When neither holds, the key is absent and
			// onCreate leaves stopDialog false.
			if(emailDialog!=null && emailDialog.isShowing()){
				Log.i("SettingsActivity","In dialog save");
				outState.putBoolean(DIALOG, true);
				Log.i("SettingsActivity","After dialog save");
			}
			if(isAuthenticationRunning){
				Log.i("SettingsActivity","In dialog save");
				outState.putBoolean(DIALOG, true);
				Log.i("SettingsActivity","After dialog save");
			}
		
		}

	public void onClick(View v) {
		// Compares against the stored button fields; only the two buttons registered in onCreate
		// use this listener.
		if(v.equals(buttonClearData)){
			try {
				// Deletion happens only after the user confirms in the DIALOG_CLEAR_DATA dialog.
				showDialog(DIALOG_CLEAR_DATA);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		} else if(v.equals(buttonSaveDefault)){
			setDefaultSettings();
		}
		
	}
	
	
	/**
	 * Only flips checkboxes. Each box whose state actually changes fires onCheckedChanged, which
	 * saves the new value; boxes already in the target state save nothing. The SMS, e-mail and
	 * spinner settings are left as they are.
	 */
	private void setDefaultSettings(){
			chkPlayAudioNotification.setChecked(true);
			chkRunOnSpeed.setChecked(false);
			chkRunOnMagnet.setChecked(false);
			chkRunOnStartUP.setChecked(true);
			chkPlayCaller.setChecked(true);
			((CheckBox)findViewById(R.id.chkBlueTooth)).setChecked(false);
			((CheckBox)findViewById(R.id.chkPlayAcros)).setChecked(true);
			((CheckBox)findViewById(R.id.chkShake)).setChecked(true);
	}
	
	   /**
	    * Deletes every file in the app's private file area on a worker thread, then the matching
	    * database records, and sends code 100 so the handler recounts. Exceptions inside the
	    * thread are only logged and never reach the caller.
	    */
	   public void deleteAllAudioFiles() throws Exception{
			
			Runnable r = new Runnable() { 
	 			public void run() { 
	 				try{
						    String[] file=fileList();
							int len=file.length;
							Log.d("MotoSpeak", "No. Of File stored = " +len);
							for(int i=0;i<len;i++)
							{
								deleteFile(file[i]);
							}
							// The database is opened, cleared and closed inside the same try, so a
							// failure in deleteFile or in the database skips the recount message.
							DBAdapter db = new DBAdapter(SettingsActivity.this);
							db.open();
							db.deleteAudioFile("");
							db.close();
							handler.sendEmptyMessage(100);
					  }catch (Exception e) {
							Log.e(getClass().getName(), "Unable to initialize the MediaPlayer for fileUrl=", e);		
						}
				}
	 		}; 

	 	new Thread(r).start();
				
	  }	   
	   
	   
	   /**
	    * Picks the changed box by comparing it with field references or findViewById results, and
	    * stores the new state as '1' or '0'. Calling setChecked on another box from here re-enters
	    * this method for that box when its state changes. That re-entry is how the master boxes
	    * and their sub-option boxes keep each other in step.
	    */
	   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	    {
		   if(buttonView.equals(findViewById(R.id.chkPlayAcros)) )
			{
			   Settings.singleton(this).saveSetting("internetLingo", isChecked ? "1" : "0");	
			}
		   else if(buttonView.equals(findViewById(R.id.chkPlayMessage)))
		   {
			   Settings.singleton(this).saveSetting("playSMSMessage", isChecked ? "1" : "0");
			   // Turning off the last SMS sub-option also turns off SMS playback. For example,
			   // unchecking message while sender is already unchecked saves playSMS as '0' and
			   // unchecks chkPlaySMS, whose own branch then runs.
			   if(!isChecked && !chkPlaySMSSender.isChecked())
			   {
				   chkPlaySMSSender.setVisibility(View.GONE);
				   chkPlaySMSMessage.setVisibility(View.GONE);
				   Settings.singleton(SettingsActivity.this).saveSetting("playSMS", isChecked ? "1" : "0");
				   chkPlaySMS.setChecked(Settings.singleton(this).getSetting("playSMS", "0").equals("1"));
			   }
		   }
		   else if(buttonView.equals(findViewById(R.id.chkPlayEmail) ))
		   {
			   Settings.singleton(this).saveSetting(getResources().getString(R.string.playEmailSetting), isChecked ? "1" : "0");
			   // Both branches store the emailAccount flag as '1' first; the unchecked branch then
			   // overwrites it with '0'.
			   Settings.singleton(this).saveSetting(getResources().getString(R.string.emailAccount), "1");
			   
			   if(isChecked){
				   //Get the dialog title
					dialogTitle = getResources().getString(R.string.alert_dialog_connection_title);
					// With no account yet, the entry dialog asks for one, unless stopDialog says a
					// recreated activity should skip it once. Otherwise listening starts for the
					// existing accounts.
					if(EmailOperation.emailAccountList.size()==0){
						if(stopDialog){
							stopDialog=false;
						}else
							showDialog(DIALOG_EMAIL_ENTRY);
					}else{
					   mailListener = new ReadEmails();
					   mailListener.startListeningAll();
					}
					
					// Enabling e-mail saves all three sub-options as '1', so the reads below check
					// them. Each check that changes state re-enters this method for that box.
					Settings.singleton(this).saveSetting(getResources().getString(R.string.playEmailSenderSetting), isChecked ? "1" : "0");
					Settings.singleton(this).saveSetting(getResources().getString(R.string.playEmailSubjectSetting), isChecked ? "1" : "0");
					Settings.singleton(this).saveSetting(getResources().getString(R.string.playEmailMessageSetting), isChecked ? "1" : "0");
					
					emailSettingsButton.setVisibility(View.VISIBLE);
					
					chkPlayEmailSender.setVisibility(View.VISIBLE);
					chkPlayEmailSubject.setVisibility(View.VISIBLE);
					chkPlayEmailMessage.setVisibility(View.VISIBLE);
					
					chkPlayEmailSender.setChecked(Settings.singleton(this).getSetting(
							getResources().getString(R.string.playEmailSenderSetting), "1").equals("1"));
					
					chkPlayEmailSubject.setChecked(Settings.singleton(this).getSetting(
							getResources().getString(R.string.playEmailSubjectSetting), "1").equals("1"));
					
					chkPlayEmailMessage.setChecked(Settings.singleton(this).getSetting(
							getResources().getString(R.string.playEmailMessageSetting), "1").equals("1"));
					
				}else{
					 // Unchecking only hides the sub-options. Their stored values stay, but the
					 // next enable overwrites them with '1'.
					 mailListener = new ReadEmails();
					 Settings.singleton(this).saveSetting(getResources().getString(R.string.emailAccount), "0");
					 emailSettingsButton.setVisibility(View.GONE);
					 
					 chkPlayEmailSender.setVisibility(View.GONE);
					 chkPlayEmailSubject.setVisibility(View.GONE);
					 chkPlayEmailMessage.setVisibility(View.GONE);
				}
		   }
		   else if(buttonView.equals(chkPlaySMS) )
		   {
			   Settings.singleton(this).saveSetting("playSMS", isChecked ? "1" : "0");
			   Settings.singleton(this).saveSetting(getResources().getString(R.string.emailAccount), "1");
			   // Enabling SMS resets both SMS sub-options to '1' and shows them checked; disabling
			   // only hides them.
			   if(isChecked)
			   {
				   Settings.singleton(this).saveSetting("playSMSSender", isChecked ? "1" : "0");
				   Settings.singleton(this).saveSetting("playSMSMessage", isChecked ? "1" : "0");
				   chkPlaySMSSender.setVisibility(View.VISIBLE);
				   chkPlaySMSMessage.setVisibility(View.VISIBLE);
				   chkPlaySMSSender.setChecked(
							Settings.singleton(this).getSetting(
									"playSMSSender", "1").equals("1"));
				   chkPlaySMSMessage.setChecked(
							Settings.singleton(this).getSetting(
									"playSMSMessage", "1").equals("1"));
			   }
			   else
			   {
				   chkPlaySMSSender.setVisibility(View.GONE);
				   chkPlaySMSMessage.setVisibility(View.GONE);
			   }
			   
		   }
		   else if(buttonView.equals(chkRunOnStartUP) )
		   {
			   Settings.singleton(this).saveSetting("runOnStartUP", isChecked ? "1" : "0");
		   }
		   else if(buttonView.equals(chkPlayAudioNotification) )
		   {
			   Settings.singleton(this).saveSetting("playAudioNotification", isChecked ? "1" : "0");
		   }
		   else if(buttonView.equals(chkRunOnMagnet) )
		   {
			   Settings.singleton(this).saveSetting("runOnMagnet", isChecked ? "1" : "0");
		   }
		   else if(buttonView.equals(findViewById(R.id.chkShake)))
		   {
			   Settings.singleton(this).saveSetting("shake", isChecked ? "1" : "0");
		   }
		   else if(buttonView.equals(chkPlayCaller) )
			{
			   Settings.singleton(this).saveSetting("playCaller", isChecked ? "1" : "0");
			}
		   else if(buttonView.equals(chkRunOnSpeed))
		   {
			   Settings.singleton(this).saveSetting("chkRunOnSpeed", isChecked ? "1" : "0");
			   // The speed note is shown only when the option is turned on.
			   if(isChecked)
				{
					Toast.makeText(this, R.string.speed_activation_note, Toast.LENGTH_LONG).show();
				}
		   }
		   else if(buttonView.equals(findViewById(R.id.chkBlueTooth))){
			   Settings.singleton(this).saveSetting("blueTooth", isChecked ? "1" : "0");
		   }
		   else if(buttonView.equals(findViewById(R.id.chkPlaySender)))
		   {
			   Settings.singleton(this).saveSetting("playSMSSender", isChecked ? "1" : "0");
			   // Mirror of the message-box rule: turning off the last remaining SMS sub-option
			   // switches SMS playback off.
			   if(!isChecked && !chkPlaySMSMessage.isChecked())
			   {
				   chkPlaySMSSender.setVisibility(View.GONE);
				   chkPlaySMSMessage.setVisibility(View.GONE);
				   Settings.singleton(SettingsActivity.this).saveSetting("playSMS", isChecked ? "1" : "0");
				   chkPlaySMS.setChecked(Settings.singleton(this).getSetting("playSMS", "0").equals("1"));
			   }
		   }
		   else if(buttonView.equals(findViewById(R.id.chkPlayEmailSender)))
		   {
			   Settings.singleton(this).saveSetting(getResources().getString(R.string.playEmailSenderSetting), isChecked ? "1" : "0");
			   // When sender, subject and message are all off, the play-e-mail flag is saved as
			   // '0' and chkPlayEmail is unchecked, which re-enters the e-mail branch.
			   if(!isChecked && !chkPlayEmailSubject.isChecked() && !chkPlayEmailMessage.isChecked())
			   {
				   chkPlayEmailSubject.setVisibility(View.GONE);
				   chkPlayEmailSender.setVisibility(View.GONE);
				   chkPlayEmailMessage.setVisibility(View.GONE);
				   Settings.singleton(SettingsActivity.this).saveSetting(getResources().getString(R.string.playEmail), isChecked ? "1" : "0");
				   chkPlayEmail.setChecked(Settings.singleton(this).getSetting(getResources().getString(R.string.playEmail), "0").equals("1"));
			   }
		   }
		   else if(buttonView.equals(findViewById(R.id.chkPlayEmailSubject)))
		   {
			   Settings.singleton(this).saveSetting(getResources().getString(R.string.playEmailSubjectSetting), isChecked ? "1" : "0");
			   // Same rule as for the sender box, with subject as the box that just changed.
			   if(!isChecked && !chkPlayEmailSender.isChecked() && !chkPlayEmailMessage.isChecked())
			   {
				   chkPlayEmailSubject.setVisibility(View.GONE);
				   chkPlayEmailSender.setVisibility(View.GONE);
				   chkPlayEmailMessage.setVisibility(View.GONE);
				   Settings.singleton(SettingsActivity.this).saveSetting(getResources().getString(R.string.playEmail), isChecked ? "1" : "0");
				   chkPlayEmail.setChecked(Settings.singleton(this).getSetting(getResources().getString(R.string.playEmail), "0").equals("1"));
			   }
		   }
		   else if(buttonView.equals(findViewById(R.id.chkPlayEmailMessage)))
		   {
			   Settings.singleton(this).saveSetting(getResources().getString(R.string.playEmailMessageSetting), isChecked ? "1" : "0");
			   // Same rule again, with message as the box that just changed.
			   if(!isChecked && !chkPlayEmailSubject.isChecked() && !chkPlayEmailSender.isChecked())
			   {
				   chkPlayEmailSubject.setVisibility(View.GONE);
				   chkPlayEmailSender.setVisibility(View.GONE);
				   chkPlayEmailMessage.setVisibility(View.GONE);
				   Settings.singleton(SettingsActivity.this).saveSetting(getResources().getString(R.string.playEmail), isChecked ? "1" : "0");
				   chkPlayEmail.setChecked(Settings.singleton(this).getSetting(getResources().getString(R.string.playEmail), "0").equals("1"));
			   }
		   }
	}

	/**
	 * From the fourth callback on, each selection is handled. Without a stored serial, only voice
	 * 0, words 0 or 1 and speed 3 are saved. Any other item opens PurchaseCodeActivity with a
	 * selection code (2 for voice, 1 for words, 3 for speed) and leaves the stored value
	 * unchanged, so refresh() in onResume puts the spinner back from the stored index on return.
	 */
	public void onItemSelected(AdapterView<?> parent, View input, int position,long id) {
			// With spinCount at 0, 1 and then 2, each call raises it by one and returns. Once it
			// is 3 the guard passes on every later call, because nothing resets the counter.
			if(spinCount != 3) {
				spinCount++;
				return;
			} 
			
			 if(parent.equals(findViewById(R.id.choiceVoice))) {
				// Any non-empty stored serial saves the selected item id as a string; only the
				// empty value restricts the choices.
				if(!Settings.singleton(this)
						.getSetting("serial","").equals("")){
					Settings.singleton(this).saveSetting(
							"choiceVoice",
							String.valueOf(((Spinner)findViewById(R.id.choiceVoice)).getSelectedItemId()));
				}else if (choiceVoicespinner.getSelectedItemId() == 0) {
					// The only voice allowed without a serial is item 0, which is written directly
					// as '0'.
					Settings.singleton(this).saveSetting(
							"choiceVoice",
							"0");
				}else{
					Intent intent = new Intent(this, PurchaseCodeActivity.class);
					intent.putExtra("selection", 2);
					startActivityForResult(intent, 1);
				}
			} 
			 else if(parent.equals(findViewById(R.id.choiceWords))){
				// itemID is read once here for the serial-less check; the save branches read the
				// selection again.
				long itemID = ((Spinner)findViewById(R.id.choiceWords)).getSelectedItemId();
				if(!Settings.singleton(this)
							.getSetting("serial","").equals("")){
						Settings.singleton(this).saveSetting(
								"choiceWords",
								String.valueOf(((Spinner)findViewById(R.id.choiceWords)).getSelectedItemId()));
					}else{
						// Example: with no serial, item 1 is saved as '1', while item 2 opens the
						// purchase screen, and the log below still prints the old stored value.
						if(itemID == 0 || itemID ==1){
							Settings.singleton(this).saveSetting(
									"choiceWords",
									String.valueOf(((Spinner)findViewById(R.id.choiceWords)).getSelectedItemId()));
						}else{
							Intent intent = new Intent(this,PurchaseCodeActivity.class);
							intent.putExtra("selection", 1);
							startActivityForResult(intent, 1);
						}

				}
				  Log.i("SettingsActivity","  choiceWords = "+Settings.singleton(this)
						.getSetting("choiceWords","0"));

			}else if(parent.equals(findViewById(R.id.choiceVoiceSpeed))){
				
				if(!Settings.singleton(this)
						.getSetting("serial","").equals("")){
					Settings.singleton(this).saveSetting(
							"voiceSpeed",
							String.valueOf(((Spinner)findViewById(R.id.choiceVoiceSpeed)).getSelectedItemId()));
				}else if(voiceSpeedspinner.getSelectedItemId() == 3){
						Settings.singleton(this).saveSetting(
								"voiceSpeed",
								String.valueOf(((Spinner)findViewById(R.id.choiceVoiceSpeed)).getSelectedItemId()));
				}else{
					Intent intent = new Intent(this, PurchaseCodeActivity.class);
					intent.putExtra("selection", 3);
					startActivityForResult(intent, 1);
					Log.i("SettingsActivity"," Voice Speed = "+Settings.singleton(this).
							getSetting("voiceSpeed","0"));
				}
	
			}
	}

	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * Re-applies the stored spinner positions and the no-account rule each time the screen
	 * returns, including after the purchase or account screens.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i("MotoSpeak","oN rESUME");
		refresh();
	}
	
	/**
	 * Dismisses a still-visible authentication progress dialog when the activity pauses.
	 */
	public void onPause(){
		Log.i("MotoSpeak","oN Pause");
		if(emailProgress != null){
			if(emailProgress.isShowing() == true){

				Log.i("MotoSpeak","stop Progress");
				emailProgress.dismiss();
			}
		}
		
		 super.onPause();
	}
	
	 @Override
	        protected void onPrepareDialog(int id, Dialog dialog) {
	          	// A managed dialog that is still open when it is prepared again is cancelled
	          	// first; cancelling fires none of its button listeners.
	          	if(dialog.isShowing()){
	          		Log.i("MotoSpeak","stop Dialog");
	          		dialog.cancel();
	          	}
	                
	        }

	 @Override
	  protected Dialog onCreateDialog(int id) {
		 Dialog result;
		 dialogTitle = getResources().getString(R.string.alert_dialog_connection_title);
	    switch(id)
	    {
		    case DIALOG_NOTE:
		    // A note dialog is built only when Account.note has text; its OK button just closes
		    // it.
		    if(id == DIALOG_NOTE)
		    {
		    	if(Account.note != null && !Account.note.equals(""))
		    	{
		        	result = new AlertDialog.Builder(this)
		        	.setMessage(Account.note)
		            .setPositiveButton(getString(R.string.okay_action), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                }
		            })
		            .setNegativeButton(getString(R.string.cancel_action), null)
		            .create();
		            break;
		        } 
		    }
		    // Without a note, fall through to the e-mail entry dialog
		    case DIALOG_EMAIL_ENTRY_ERROR:
		    	// Reached both for this id and by fall-through from DIALOG_NOTE. It clears the
		    	// running flag and takes the title from Account.connectionError before falling
		    	// into the entry case.
		    	isAuthenticationRunning = false;
		    	dialogTitle = Account.connectionError;
		    case DIALOG_EMAIL_ENTRY:
		    	// The entry view is inflated fresh for each dialog built, and emailIdText and
		    	// passwordText are pointed at its fields, which setAccount later reads.
		    	LayoutInflater factory = LayoutInflater.from(this);
		        final View emailEntryView = factory.inflate(R.layout.addaccountdialog, null);
		        emailIdText = (EditText) emailEntryView.findViewById(R.id.emailId_edit);
		        passwordText = (EditText) emailEntryView.findViewById(R.id.password_edit);
		        emailDialog = new AlertDialog.Builder(this).setTitle(dialogTitle).setView(emailEntryView)
		        		.setNeutralButton(R.string.alert_email_dialog_manual, new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog, int whichButton) {
		            		Log.d("<<SettingActivity>>","On manual button click");
		            		emailIdText = (EditText) emailEntryView.findViewById(R.id.emailId_edit);
		            		passwordText = (EditText) emailEntryView.findViewById(R.id.password_edit);
		                		emailId = emailIdText.getText().toString();
		                	    password = passwordText.getText().toString();
		                	    
		                	    // The manual path skips setAccount. It copies the typed values
		                	    // into Account's static fields and lets AccountType take over.
		                	    final Intent intent = new Intent(SettingsActivity.this, AccountType.class);
		                	    Account.emailId = emailIdText.getText().toString();
		     	 			    Account.password = passwordText.getText().toString();
		     	 			
		                	    SettingsActivity.this.startActivityForResult(intent, 1); 
		            	}
		            })
		        		.setPositiveButton(R.string.alert_email_dialog_ok, new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog, int whichButton) {
		            		Log.d("<<SettingActivity>>","On OK button click");
		            		// the entry and error dialogs each have their fields: read this one's
		            		emailIdText = (EditText) emailEntryView.findViewById(R.id.emailId_edit);
		            		passwordText = (EditText) emailEntryView.findViewById(R.id.password_edit);
		                		emailId = emailIdText.getText().toString();
		                	    password = passwordText.getText().toString();
		                		// setAccount reads emailIdText and passwordText, which were just
		                		// re-pointed at this dialog's view.
		                		setAccount();
		                		dismissDialog(DIALOG_EMAIL_ENTRY);
		            	}
		            })
		            .setNegativeButton(R.string.alert_email_dialog_cancel, new DialogInterface.OnClickListener() {
		            	// Cancel unchecks play-e-mail, which re-enters onCheckedChanged and hides
		            	// the e-mail options, and it saves the flag as '0'.
		            	public void onClick(DialogInterface dialog, int whichButton) {
		            		Log.d("<<SettingActivity>>","On Cancel button click");
		            		((CheckBox)findViewById(R.id.chkPlayEmail)).setChecked(false);
		            		Settings.singleton(SettingsActivity.this).saveSetting(getResources().getString(R.string.playEmailSetting), "0");
		            	}
		            }).create();
		    
		    		result =  emailDialog;
		    
		    	break;
		    case DIALOG_PURCHASE:
		    	dialogTitle = getResources().getString(R.string.alert_dialog_purchase_title);
		    	// Opens the purchase URL from resources in whichever app handles ACTION_VIEW for
		    	// it.
		    	result = new AlertDialog.Builder(this).setTitle(dialogTitle)
		.setPositiveButton(getString(R.string.okay_action), new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	         	Intent viewIntent = new Intent(Intent.ACTION_VIEW, 
		        Uri.parse(getResources().getString(R.string.purchaseURL)));
	         	SettingsActivity.this.startActivity(viewIntent);
		}
		 })
	          .setNegativeButton(getString(R.string.cancel_action), null).create();
		        
	        
	        break;
		    case DIALOG_CLEAR_DATA:
		    	result = new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_clear_data_title)
		    			.setMessage(R.string.alert_dialog_clear_data_msg)
						.setPositiveButton(getString(R.string.okay_action), new DialogInterface.OnClickListener() {
	         	 			public void onClick(DialogInterface dialog, int which) {
	         	 			try {
	         	 				// The deletion runs on its own thread, so the dialog is dismissed
	         	 				// right away and the size updates later through the handler.
	         	 				deleteAllAudioFiles();
								dismissDialog(DIALOG_CLEAR_DATA);
							} catch (Exception e) {
								e.printStackTrace();
							}
	         	 			}
						 })
	          			.setNegativeButton(getString(R.string.cancel_action), null).create();
	    	break;
	    	default:
	    		// Unknown ids produce no dialog.
	    		result = null;
	        
	      }
	    
	    return result;
	  }
	  

	    
	  /**
	   * Builds an account from saved settings and adds it through a new EmailOperation, with no
	   * connection check and no database insert, unlike run().
	   */
	  protected void addnewAccount(){
		  EmailAccount emailAccount = new EmailAccount();
		  emailAccount.saveSettings();
		  EmailOperation email = new EmailOperation();
		  email.addAccount(emailAccount);
	  }
	  
	 /*
	 * Tasks to done before Account can be added.
	 */
	  protected void setAccount(){
		  Account.clear();
		  Account.emailId = emailIdText.getText().toString();
		  Account.password = passwordText.getText().toString();
		  // setHost decides the path. A true result sends the user to AccountType and closes this
		  // screen; false starts the connection check here.
		  boolean newProvider = Account.setHost(this);
		  if(newProvider){	
			  	final Intent intent = new Intent(SettingsActivity.this, AccountType.class);
			  	Account.emailId = emailIdText.getText().toString();
			  	Account.password = passwordText.getText().toString();
			  	SettingsActivity.this.startActivityForResult(intent, 1); 
			  	SettingsActivity.this.finish();
		  }else{
			  // A note is shown once as a toast and then emptied, so a later DIALOG_NOTE request
			  // falls through to the e-mail dialogs instead.
			  if(Account.note != null && !Account.note.equals("")){
				   Toast.makeText(this, Account.note, Toast.LENGTH_LONG).show();
				   Account.note="";
			  }
			  
			  Log.i("MotoSpeak","Stat Progress");
			  // The progress dialog is shown before the thread starts because run() dismisses it
			  // when it ends.
			  emailProgress=ProgressDialog.show(
					  this, "",  getResources().getString(
							  R.string.authentication), true); 
				Thread t = new Thread(this);
                t.start(); 
		  }
	  }

	  
	  /**
	   * Account check, run on the thread started by setAccount. msg collects the outcome: an
	   * 'already exists' text, the ImapClient result or an exception message. Only a value equal
	   * to ImapClient.CONNECTED counts as success, so a null message also takes the failure path.
	   */
	  public void run() {
		  Log.i("MotoSpeak"," IN progreess run");
		  
		  try{
			  emailAccount = new EmailAccount();
			  emailAccount = emailAccount.saveSettings();
			  email = new EmailOperation();
			  
			  //Check for the Email account is already added.
			  if(email.hasEmailAccountSet(emailAccount)){
				  
				  msg = 
					  getResources().getString(R.string.email_account_already_exists);  
			  }else{
				  	isAuthenticationRunning = true;
					msg = "";
					ImapClient imapClient = new ImapClient();
					msg = imapClient.checkConnection(emailAccount);
			  }
		  }catch(Exception e){
			  e.printStackTrace();
			  msg = e.getMessage();
		  }
		  // Cleared on every path, including after an exception, before the result is acted on.
		  isAuthenticationRunning = false;
		  if(!ImapClient.CONNECTED.equals(msg)){
		  		// This thread must not touch views, so failure is handed to the handler, which
		  		// shows the error dialog unless stopDialog is set.
		  		handler.sendEmptyMessage(0);
		  }else{
			  Settings.singleton(this).saveSetting(getResources().getString(R.string.emailAccount), "1");
			 //Save the changes
			  email = new EmailOperation();
			  email.addNewAccount();
			  
			  	DBAdapter db = new DBAdapter(SettingsActivity.this);
				db.open();
				boolean dbcreate = db.insertEmailAccount(emailAccount);
				Log.i("MotoSpeak"," account added "+dbcreate);
				db.close();
			  
				//START LISTENING THE NEWLY ADDED ACCOUNT
				ReadEmails readEmails = new ReadEmails();
				// Takes the last entry of the shared account list as the newly added account and
				// starts listening on it.
				int size = EmailOperation.emailAccountList.size();
				readEmails.startListening(EmailOperation.emailAccountList.get(size-1));
				// On success the account list screen opens and this activity finishes.
				Intent intent = new Intent(SettingsActivity.this, AccountsActivity.class);
				startActivity(intent);
				finish();
		  }
		  
		  //Stoping the Progress Dialog
		  Log.i("MotoSpeak","Stop Progress");
		  // Reached on both paths, so the progress dialog closes whether the check failed or
		  // succeeded.
		  emailProgress.dismiss();
	  }
	  
	  /**
	   * Called from onResume. It re-applies the stored spinner indexes and, as onCreate does,
	   * forces play-e-mail off when the shared account list is empty. A setSelection that moves a
	   * spinner can trigger onItemSelected.
	   */
	  private void refresh(){
		     Log.d("MotoSpeak","In the Refresh ");
		  	((Spinner)findViewById(R.id.choiceVoiceSpeed))
					.setSelection(Integer.parseInt(Settings.singleton(this)
							.getSetting("voiceSpeed","3")));
			((Spinner)findViewById(R.id.choiceVoice))
					.setSelection(Integer.parseInt(Settings.singleton(this)
							.getSetting("choiceVoice","0")));
			((Spinner)findViewById(R.id.choiceWords))
					.setSelection(Integer.parseInt(Settings.singleton(this)
							.getSetting("choiceWords","1")));
			
			
		   //If none email account is available, disabled the Email settings..
			if(EmailOperation.emailAccountList.size()==0){
				emailSettingsButton.setVisibility(Button.GONE);
				Settings.singleton(this).saveSetting(getResources().getString(R.string.playEmail), "0");
				Log.d("<<Controls>>" , " play Email chk = " +
						Settings.singleton(SettingsActivity.this).getSetting(getResources().getString(R.string.playEmail),"0").equals("1"));
				 chkPlayEmail.setChecked(Settings.singleton(this).getSetting(getResources().getString(R.string.playEmail), "0").equals("1"));	
			}
			
			
	        
	  }
	 
	 
	 /* Switcher*/
	 
	 public View makeView() {
			// Factory for the TextSwitcher children: plain left-aligned TextViews at text size 20
			// that display the size strings ending in KB sent by the handler.
			TextView t = new TextView(this);
			t.setGravity(Gravity.LEFT);
			t.setTextSize(20);
			return t;
	    }
	 
}
