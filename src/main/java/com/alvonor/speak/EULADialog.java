/*
 * Shows the terms-of-service layout in a dialog whose close button dismisses it. Only that button
 * gets a listener; the other handlers have empty bodies, so checking or selecting anything in this
 * dialog changes nothing.
 */
package com.alvonor.speak;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;

public class EULADialog extends Dialog
implements
DialogInterface.OnClickListener,
CompoundButton.OnCheckedChangeListener,
View.OnClickListener
{
	
	protected EULADialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		setTitle(R.string.terms_of_service_title);
		
		// The content view must be set before findViewById() runs, or btnClose is not found.
		setContentView(R.layout.terms_of_service);
		
		Button b = (Button)this.findViewById(R.id.btnClose);
		b.setOnClickListener(this);
		
 	}//end constructor


	public void onClick(View v) {
		this.dismiss();
	}


	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if(buttonView.equals(this.findViewById(R.id.chkPlayAcros))) {
		}
		
		else if(buttonView.equals(this.findViewById(R.id.chkPlayMessage))) {
		}
		
		else if(buttonView.equals(this.findViewById(R.id.chkShake))) {
		}
		
		else if(buttonView.equals(this.findViewById(R.id.chkBlueTooth))) {
		}
		
		else if(buttonView.equals(this.findViewById(R.id.chkPlaySender))) {
		}
		
	}


	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
		if(parent.equals(this.findViewById(R.id.choiceVoice))) {
		}
		else if(parent.equals(this.findViewById(R.id.choiceWords))) {
		}
		
	}


	public void onNothingSelected(AdapterView<?> parent) {
		
	}


	public void onClick(DialogInterface dialog, int which) {
		
	}
	
}
