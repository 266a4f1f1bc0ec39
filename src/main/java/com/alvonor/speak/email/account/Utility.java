package com.alvonor.speak.email.account;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Field checks that enable the Done and Next buttons of the account setup screens.
 */
public class Utility {

	/**
	 * This accepts dot-separated labels of letters, digits and inner hyphens. "mail.example.com"
	 * and "localhost" match, while "-mail.com", "mail..com" and "mail.com." do not.
	 */
	private static final Pattern DOMAIN = Pattern.compile(
			"[a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?(\\.[a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?)*");

	/**
	 * True when the field holds text other than blanks.
	 */
	public static boolean requiredFieldValid(TextView view) {
		// getTrimmedLength ignores leading and trailing blanks, so "   " fails.
		return view.getText() != null && TextUtils.getTrimmedLength(view.getText()) > 0;
	}

	/**
	 * True when the field holds a host name such as "mail.example.com" or "localhost".
	 */
	public static boolean domainFieldValid(TextView view) {
		return view.getText() != null && DOMAIN.matcher(view.getText().toString().trim()).matches();
	}

	/**
	 * Sets the alpha of each of the view's compound drawables.
	 */
	public static void setCompoundDrawablesAlpha(TextView view, int alpha) {
		for (Drawable drawable : view.getCompoundDrawables()) {
			if (drawable != null) {
				drawable.setAlpha(alpha);
			}
		}
	}
}
