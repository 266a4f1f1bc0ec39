/*
 * Preferences dialog that reads the stored spinner and checkbox values from Settings when it is
 * built and writes each change back at once through its listeners; the close button only dismisses
 * it. Checkbox values are stored as "1" or "0" strings, and spinner values as the selected item
 * id. Without a stored "serial", the voice spinner is disabled and its value is forced to "0". The
 * message and sender checkboxes are kept so that at least one of them stays checked.
 */
package com.alvonor.speak;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import torravik.ly.Settings;

public class SettingsDialog extends Dialog implements android.view.View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
	/**
	 * Guards the mutual re-check in onCheckedChanged, because checking one box from code fires the
	 * other box's listener.
	 */
	private boolean chkWorking=false;
	
	protected SettingsDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		setTitle(R.string.preferences);
		setContentView(R.layout.settings);
		
		Button b = (Button)findViewById(R.id.btnClose);
        b.setOnClickListener(this);
        
		// An empty "serial" disables the voice choice and resets the stored choice to the first
		// entry.
		if(Settings.singleton(getOwnerActivity()).getSetting("serial", "").equals("")) {
        	Spinner s = (Spinner)findViewById(R.id.choiceVoice);
        	s.setEnabled(false);
        	Settings.singleton(getOwnerActivity()).saveSetting("choiceVoice", "0");
        } else {
        	Spinner s = (Spinner)findViewById(R.id.choiceVoice);
        	// The stored value is used directly as the spinner position.
        	s.setSelection(Integer.parseInt(Settings.singleton(getOwnerActivity()).getSetting("choiceVoice", "0")));
        }
		Spinner s = (Spinner)findViewById(R.id.choiceWords);
    	s.setSelection(Integer.parseInt(Settings.singleton(getOwnerActivity()).getSetting("choiceWords", "0")));
		
        CheckBox c = (CheckBox)findViewById(R.id.chkPlayAcros);
   		// Each box defaults to checked when nothing is stored, except Bluetooth, which defaults to
   		// unchecked.
   		c.setChecked(Settings.singleton(getOwnerActivity()).getSetting("internetLingo", "1").equals("1"));
   		c = (CheckBox)findViewById(R.id.chkPlayMessage);
   		c.setChecked(Settings.singleton(getOwnerActivity()).getSetting("playSMSMessage", "1").equals("1"));
   		c = (CheckBox)findViewById(R.id.chkPlaySender);
   		c.setChecked(Settings.singleton(getOwnerActivity()).getSetting("playSMSSender", "1").equals("1"));
   		c = (CheckBox)findViewById(R.id.chkBlueTooth);
   		c.setChecked(Settings.singleton(getOwnerActivity()).getSetting("blueTooth", "0").equals("1"));
   		c = (CheckBox)findViewById(R.id.chkShake);
   		c.setChecked(Settings.singleton(getOwnerActivity()).getSetting("shake", "1").equals("1"));
		
   		// Listeners are attached only after every value is loaded, so the loading above writes
   		// nothing back.
   		c = (CheckBox)findViewById(R.id.chkPlayAcros);
   		c.setOnCheckedChangeListener(this);
   		c = (CheckBox)findViewById(R.id.chkPlayMessage);
   		c.setOnCheckedChangeListener(this);
   		c = (CheckBox)findViewById(R.id.chkPlaySender);
   		c.setOnCheckedChangeListener(this);
   		c = (CheckBox)findViewById(R.id.chkBlueTooth);
   		c.setOnCheckedChangeListener(this);
   		c = (CheckBox)findViewById(R.id.chkShake);
   		c.setOnCheckedChangeListener(this);
   		s = (Spinner)findViewById(R.id.choiceVoice);
   		s.setOnItemSelectedListener(this);
   		s = (Spinner)findViewById(R.id.choiceWords);
   		s.setOnItemSelectedListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView.equals(findViewById(R.id.chkPlayAcros)))
			Settings.singleton(getOwnerActivity()).saveSetting("internetLingo", isChecked ? "1" : "0");
		else if(buttonView.equals(findViewById(R.id.chkPlayMessage))) {
			Settings.singleton(getOwnerActivity()).saveSetting("playSMSMessage", isChecked ? "1" : "0");
			// At least one of message/sender must stay enabled
			CheckBox c = (CheckBox)findViewById(R.id.chkPlaySender);
			// Trace: unchecking Message saves "0"; if Sender is also unchecked, it is checked
			// here. Sender's listener then saves "1" and, seeing chkWorking set, does not re-check
			// Message, which leaves Message off and Sender on.
			if(!c.isChecked() && !chkWorking) {
				chkWorking = true;
				c.setChecked(true);
				chkWorking = false;
			}
		} else if(buttonView.equals(findViewById(R.id.chkShake))) {
			Settings.singleton(getOwnerActivity()).saveSetting("shake", isChecked ? "1" : "0");
		} else if(buttonView.equals(findViewById(R.id.chkBlueTooth))) {
			Settings.singleton(getOwnerActivity()).saveSetting("blueTooth", isChecked ? "1" : "0");
		} else if(buttonView.equals(findViewById(R.id.chkPlaySender))) {
			Settings.singleton(getOwnerActivity()).saveSetting("playSMSSender", isChecked ? "1" : "0");
			CheckBox c = (CheckBox)findViewById(R.id.chkPlayMessage);
			// Mirrors the message case: turning Sender off while Message is off checks Message
			// again.
			if(!c.isChecked() && !chkWorking) {
				chkWorking = true;
				c.setChecked(true);
				chkWorking = false;
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent.equals(findViewById(R.id.choiceVoice)))
		{
			// The voice choice is stored only when a serial exists or item id 0 is selected;
			// without a serial, picking id 1 leaves "0" stored.
			if(!Settings.singleton(getOwnerActivity()).getSetting("serial", "").equals("") || ((Spinner)findViewById(R.id.choiceVoice)).getSelectedItemId()==0)
				Settings.singleton(getOwnerActivity()).saveSetting("choiceVoice", String.valueOf(((Spinner)findViewById(R.id.choiceVoice)).getSelectedItemId()));
		}
		else if(parent.equals(findViewById(R.id.choiceWords)))
			Settings.singleton(getOwnerActivity()).saveSetting("choiceWords", String.valueOf(((Spinner)findViewById(R.id.choiceWords)).getSelectedItemId()));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		//nothing
	}
	
	
}
