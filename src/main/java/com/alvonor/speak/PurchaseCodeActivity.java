/*
 * Shows a screen whose title and message depend on the integer "selection" extra, then offers
 * three buttons. One opens AccountDialog to enter a code, one opens the purchase address from
 * resources with ACTION_VIEW, and one closes the screen. Every click on any of the three buttons
 * ends by finishing this activity.
 */
package com.alvonor.speak;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PurchaseCodeActivity extends Activity implements View.OnClickListener {
	/**
	 * These values are what callers put in the "selection" extra to pick the title and message.
	 */
	public static final int WORD = 1;
	public static final int VOICE = 2;
	public static final int SPEED = 3;
	public static final int EMAIL = 4;
	private TextView msgText;
	private Button enterCodeButton;
	private Button proNowButton;
	private Button useFreeButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.purchase_code_layout);
		super.onCreate(savedInstanceState);
		msgText=(TextView)findViewById(R.id.purchase_code_Text);
		Intent intent=getIntent();
		
		Bundle bd=intent.getExtras();
		// With no extras, selection stays 0, which matches no case, so the title and text keep the
		// layout's defaults.
		int selection=0;
		if (bd!=null){
			selection=bd.getInt("selection");
		}
		switch(selection){
		case SPEED:
			setTitle(R.string.speed_title);
			msgText.setText(getResources().getString(R.string.speed_msg_txt));
			break;
		case EMAIL:
			setTitle(R.string.email_title);
			msgText.setText(getResources().getString(R.string.email_msg_txt));
			break;
		case VOICE:
			setTitle(R.string.voice_title);
			msgText.setText(getResources().getString(R.string.voice_msg_txt));
			break;
		case WORD:
			setTitle(R.string.word_title);
			msgText.setText(getResources().getString(R.string.word_msg_txt));
			break;
		
		}
		enterCodeButton=(Button)findViewById(R.id.enaterCodeButton);
		proNowButton=(Button)findViewById(R.id.proNowButton);
		useFreeButton=(Button)findViewById(R.id.use_freeButton);
		enterCodeButton.setOnClickListener(this);
		proNowButton.setOnClickListener(this);
		useFreeButton.setOnClickListener(this);
	}
	/**
	 * All three buttons share this listener, and it tells them apart by comparing the clicked view
	 * with the stored fields.
	 */
	public void onClick(View v) {
		
		if (v.equals(enterCodeButton)){
			//starting AccountDialog activity
			Intent ii=new Intent(this,AccountDialog.class);
			startActivity(ii);
		}
		else if (v.equals(proNowButton)){
			// ACTION_VIEW hands the parsed address to whatever app the system picks to open it.
			Intent ii=new Intent(Intent.ACTION_VIEW,
					Uri.parse(getResources().getString(R.string.purchaseURL)));
			startActivity(ii);
		}else if (v.equals(useFreeButton)){
			finish();
		}
		//close dialog
		finish();
	}

}
