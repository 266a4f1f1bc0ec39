/*
 * An activity that asks whether the mail account is IMAP or POP3 and stores the answer in the
 * static Account.accountType. It then opens ManualEmailSettingActivity and finishes, so pressing
 * back does not come back here.
 */
package com.alvonor.speak;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import torravik.ly.email.Account;

public class AccountType extends Activity implements View.OnClickListener {
  private Button imapButton;
  private Button pop3Button;

  protected void onCreate(Bundle savedInstanceState) {
  
    setContentView(R.layout.account_type);

    imapButton = (Button) findViewById(R.id.imap_button);
    pop3Button = (Button) findViewById(R.id.pop3_button);

    imapButton.setOnClickListener(this);
    pop3Button.setOnClickListener(this);

    super.onCreate(savedInstanceState);
  }

public void onClick(View v) {
    if (v.equals(pop3Button)) {
        // Any other view still falls through to open the settings screen with accountType
        // unchanged.
        Account.accountType = Account.POP;
      } else if (v.equals(imapButton)) {
        Account.accountType = Account.IMAP;
      }

      Intent intent = new Intent(this, ManualEmailSettingActivity.class);
      startActivity(intent);

      finish();
}
}
