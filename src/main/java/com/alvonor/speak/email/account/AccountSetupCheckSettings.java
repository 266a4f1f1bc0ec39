package com.alvonor.speak.email.account;

import android.app.Activity;

import com.alvonor.speak.model.EmailAccount;

public class AccountSetupCheckSettings extends Activity {
	public static void actionCheckSettings(Activity fromActivity, EmailAccount account, boolean checkIncoming, boolean checkOutgoing) { }
}
