/*
 * An activity where the user enters a serial, checks its remaining credits through Lock on a
 * background thread, or opens a purchase page. The check button shows a progress dialog and runs
 * run() on a new thread. run() queries the credits, stores settings according to the result, and
 * then posts to a Handler so that showMessage builds the alert on the UI thread. The worker thread
 * writes msg and valid, which showMessage, the key listener and the dialog button read afterwards.
 * The static _ad points at the most recently created instance, and the Handler calls through it.
 */
package com.alvonor.speak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import torravik.ly.Settings;

import iSpeech.Lock;

public class AccountDialog extends Activity implements View.OnClickListener,Runnable,View.OnKeyListener,DialogInterface.OnClickListener{
	public static AccountDialog _ad = null;
	private Button btnCheck;
	private Button btnPurchase;

	private Button btnCheckBalance;
	private Button btnClose;
	private EditText txtSerial;
	private ProgressDialog mpg;
	/**
	 * True only after a check returned a positive credit count. It decides whether serial edits
	 * are saved and whether closing the result dialog also finishes the activity.
	 */
	private boolean valid;
	Dialog ab=null;
	/**
	 * An empty value means the check produced no message; showMessage treats this as a connection
	 * failure.
	 */
	String msg="";
    protected void onCreate(Bundle savedInstanceState){
    	_ad=this;
		setContentView(R.layout.account);

		setTitle(R.string.account_title);

		btnClose = (Button)findViewById(R.id.btnClose);
		txtSerial = (EditText)findViewById(R.id.txtSerial);
		btnCheckBalance = (Button)findViewById(R.id.btnCheckBalance);
		btnPurchase = (Button)findViewById(R.id.btnPurchase);
		btnCheck = (Button)findViewById(R.id.btnCheck);
		btnCheck.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		btnCheckBalance.setOnClickListener(this);
		btnPurchase.setOnClickListener(this);
		super.onCreate(savedInstanceState);
    }

	public void onResume(){
		// Refills the field with the saved serial every time the activity comes back to the
		// foreground.
		txtSerial.setText(Settings.singleton(this).getSetting("serial", ""));
		txtSerial.setOnKeyListener(this);
		super.onResume();
	}
	public void onClick(View v) {
		if (v.equals(btnClose))
		{
			finish();
		}
		else if (v.equals(btnCheckBalance)||v.equals(btnCheck))
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtSerial.getWindowToken(), 0);
			// An indeterminate progress dialog, which run() dismisses when the check ends.
			mpg = ProgressDialog.show(this, "",getResources().getString(R.string.checkingbalance), true);
			// Cleared before each check so that a message from an earlier check is never shown
			// again.
			msg = "";
			Thread t = new Thread(this);
			t.start();
		}
		else if (v.equals(btnPurchase)){
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.purchaseURL)));
			startActivity(i);
		}
	}

	public void run(){
		Lock l = new Lock(txtSerial.getText().toString(),"",10000,((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number());
		try{
			// -1 and 0 lead to the invalid-serial and no-credits messages, which reset the voice
			// choice to "0" and restore the defaults; any other value counts as valid.
			int credits = l.Information();
			if (credits==-1){
				msg = getResources().getString(R.string.invalidserial);
				Settings.singleton(this).saveSetting("choiceVoice", "0");
				saveDefaultSettings();
				valid = false;
			}
			else if (credits==0){
				msg = getResources().getString(R.string.nocredits);
				Settings.singleton(this).saveSetting("choiceVoice", "0");
				saveDefaultSettings();
				valid = false;
			} else {
				msg = getResources().getString(R.string.validserial);
				Settings.singleton(this).saveSetting("serial", txtSerial.getText().toString());

				// A valid serial upgrades voice "0" to "3" and words "0" or "1" to "5", leaves
				// other existing choices as they are, and turns playCaller on.
				if (Settings.singleton(this).getSetting("choiceVoice", "0").equals("0")){
					Settings.singleton(this).saveSetting("choiceVoice", "3");
				}
				if (Settings.singleton(this).getSetting("choiceWords", "1").equals("0")||Settings.singleton(this).getSetting("choiceWords", "1").equals("1")){
					Settings.singleton(this).saveSetting("choiceWords", "5");
				}
				Settings.singleton(this).saveSetting("playCaller", "1");
				valid = true;
			}
		} catch (Exception e){
		}
		// The alert has to be created on the UI thread, so run(), which executes on the worker
		// thread, only posts a message.
		h.sendEmptyMessage(0);
		mpg.dismiss();
	}

    /**
     * Created along with the activity, so messages are handled on the thread that constructed it.
     */
    private Handler h = new Handler(){
        public void handleMessage(Message msg){
        	_ad.showMessage();
        }
    };


    /**
     * Resets voiceSpeed to "3" and choiceWords to "1", and clears the stored serial.
     */
    private void saveDefaultSettings(){
		Settings.singleton(this).saveSetting("voiceSpeed", "3");
		Settings.singleton(this).saveSetting("choiceWords", "1");
		Settings.singleton(this).saveSetting("serial", "");
    }
	/**
	 * Saves the field on each key event once a check has succeeded; returning false lets the key
	 * still reach the text field.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (valid){
			Settings.singleton(this).saveSetting("serial", txtSerial.getText().toString());
		}
		return false;
	}


	public void showMessage() {
		if (msg.equals("")){
			msg = "Check your internet connection.";
			saveDefaultSettings();
		}
		ab = new AlertDialog.Builder(this).setTitle(R.string.checkedbalance).setMessage(msg).setIcon(android.R.drawable.ic_dialog_info).setNeutralButton(R.string.close, this).create();
    	ab.show();
	}


	/**
	 * Closes the result dialog, and closes the activity too only after a successful check.
	 */
	public void onClick(DialogInterface dialog, int which) {
		ab.dismiss();
		if (valid)
			finish();

	}
}
