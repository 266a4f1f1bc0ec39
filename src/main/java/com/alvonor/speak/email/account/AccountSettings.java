/*
 * Preference screen for one saved account, found by its index in EmailOperation.emailAccountList.
 * onCreate loads the preference XML and sets the listeners. onResume fetches the account from the
 * list again and refreshes the name and check-frequency fields. Each accepted change is written to
 * the account object and saved with an EmailDAO UPDATE. Clicking the incoming or outgoing entry
 * opens the matching editor with the same account and index.
 */
package com.alvonor.speak.email.account;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.android.email.service.EmailOperation;
import com.alvonor.speak.ManualEmailSettingActivity;
import com.alvonor.speak.R;
import com.alvonor.speak.data.EmailDAO;
import com.alvonor.speak.model.EmailAccount;

/**
 * The settings of the account at the position given in the intent: its name, how often its mail
 * is checked, and the way to its incoming and outgoing server settings.
 */
public class AccountSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	private static final String PREFERENCE_NAME = "account_name";
	private static final String PREFERENCE_FREQUENCY = "account_check_frequency";
	private static final String PREFERENCE_INCOMING = "incoming";
	private static final String PREFERENCE_OUTGOING = "outgoing";

	private int mPosition;
	private EmailAccount mAccount;
	private EditTextPreference mAccountName;
	private ListPreference mCheckFrequency;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to index 0 when the intent carries no position extra.
		mPosition = getIntent().getIntExtra(getString(R.string.position), 0);
		mAccount = EmailOperation.emailAccountList.get(mPosition);
		addPreferencesFromResource(R.xml.account_settings_preferences);
		setTitle(getString(R.string.account_settings_title_fmt, mAccount.getAccountName()));

		mAccountName = (EditTextPreference) findPreference(PREFERENCE_NAME);
		mAccountName.setOnPreferenceChangeListener(this);
		mCheckFrequency = (ListPreference) findPreference(PREFERENCE_FREQUENCY);
		mCheckFrequency.setOnPreferenceChangeListener(this);
		findPreference(PREFERENCE_INCOMING).setOnPreferenceClickListener(this);
		findPreference(PREFERENCE_OUTGOING).setOnPreferenceClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// the outgoing settings screen reloads the account list from the database
		mAccount = EmailOperation.emailAccountList.get(mPosition);
		// Text and summary are both set, so the edit dialog and the list row show the stored name.
		mAccountName.setText(mAccount.getAccountName());
		mAccountName.setSummary(mAccount.getAccountName());
		// The stored frequency is matched by its string form against the list values, and getEntry
		// gives the matching label for the summary.
		mCheckFrequency.setValue(String.valueOf(mAccount.getEmailCheckFrequency()));
		mCheckFrequency.setSummary(mCheckFrequency.getEntry());
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String value = newValue.toString().trim();
		if (preference == mAccountName) {
			// A blank or whitespace-only name is refused: returning false keeps the old value, and
			// nothing is saved.
			if (value.length() == 0) {
				return false;
			}
			mAccount.setAccountName(value);
			mAccountName.setSummary(value);
		} else if (preference == mCheckFrequency) {
			// Integer.parseInt needs the list values to be whole numbers.
			mAccount.setEmailCheckFrequency(Integer.parseInt(value));
			mCheckFrequency.setSummary(mCheckFrequency.getEntries()[mCheckFrequency.findIndexOfValue(value)]);
		}
		// Both branches reach here, and the whole account row is updated, not just the changed
		// field.
		new EmailDAO().executeQuery(EmailDAO.UPDATE, this, mAccount);
		return true;
	}

	public boolean onPreferenceClick(Preference preference) {
		// Any key other than the incoming one opens the outgoing editor.
		if (PREFERENCE_INCOMING.equals(preference.getKey())) {
			ManualEmailSettingActivity.actionEditIncomingSettings(this, mAccount, mPosition);
		} else {
			AccountSetupOutgoing.actionEditOutgoingSettings(this, mAccount, mPosition);
		}
		return true;
	}
}
