package com.alvonor.speak.email.account;

import android.preference.PreferenceActivity;

public class AccountSettings extends PreferenceActivity {
}
