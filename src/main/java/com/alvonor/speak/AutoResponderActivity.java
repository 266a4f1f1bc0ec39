/*
 * A tab activity with two tabs, one for text messages and one for email, each hosting its own
 * responder activity and opening on the text tab.
 */
package com.alvonor.speak;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

public class AutoResponderActivity extends TabActivity implements android.view.View.OnKeyListener {
	private TabHost mTabHost;
	protected void onCreate(Bundle savedInstanceState){

		Log.d("<<AutoResponder>>", "in OnCreate()");
		setTitle(R.string.response_title);
		super.onCreate(savedInstanceState);
		mTabHost = getTabHost();

		// FLAG_ACTIVITY_CLEAR_TOP is added to each tab's intent, and each tab is shown with its
		// own label and icon.
		mTabHost.addTab(mTabHost.newTabSpec("sms")
				.setIndicator("Txts",getResources().getDrawable(R.drawable.text))
				.setContent(new Intent(this, ResponderActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		mTabHost.addTab(mTabHost.newTabSpec("email")
				.setIndicator("EMail",getResources().getDrawable(android.R.drawable.ic_dialog_email))
				.setContent(new Intent(this, EmailResponderActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		mTabHost.setCurrentTab(0);


	}
	/**
	 * The back key opens the options menu panel instead of leaving the screen, and false is
	 * returned for it; all other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, event);
			returnValue = false;
			break;
		}
		default: {
			returnValue = super.onKeyDown(keyCode, event);
			break;
		}
		}
		return returnValue;
	}


	/**
	 * Consumes the Enter key; every other key returns false and is handled normally.
	 */
	public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_ENTER){
			return true;
		}
		else
			return false;

	}
	
}
