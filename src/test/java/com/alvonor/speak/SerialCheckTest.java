package com.alvonor.speak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import torravik.ly.Settings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/** J12: the serial check on the Account screen asks the licence server, which refuses. */
@RunWith(RobolectricTestRunner.class)
public class SerialCheckTest {

	private final Settings settings = Settings.singleton(Phone.app());

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		// Non-default values, so the reset after a failed check can be seen.
		settings.saveSetting("choiceVoice", "2");
		settings.saveSetting("voiceSpeed", "5");
		settings.saveSetting("choiceWords", "4");
	}

	@Test
	public void refusedSerialShowsInvalidSerialAndRestoresTheDefaults() throws Exception {
		// A refused serial resets choiceVoice to "0", voiceSpeed to "3" and choiceWords to "1",
		// and saves the serial as empty.
		assertEquals(Phone.app().getString(R.string.invalidserial), check(Robolectric.buildActivity(AccountDialog.class).setup().get()));
		assertEquals("0", settings.getSetting("choiceVoice", null));
		assertEquals("3", settings.getSetting("voiceSpeed", null));
		assertEquals("1", settings.getSetting("choiceWords", null));
		assertEquals("", settings.getSetting("serial", null));
	}

	@Test
	public void noConnectionOnASecondCheckAsksToCheckTheConnectionAndRestoresTheDefaults() throws Exception {
		AccountDialog screen = Robolectric.buildActivity(AccountDialog.class).setup().get();
		assertEquals(Phone.app().getString(R.string.invalidserial), check(screen));
		// Closes the first answer so answer() is null until the second check answers.
		answer().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Set again so the second reset can be seen.
		settings.saveSetting("voiceSpeed", "5");
		// a network that drops every connection (a refused proxy would make Java try the real host)
		try (ServerSocket dropping = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread dropper = new Thread(() -> {
				try {
					while (true) {
						// Every connection is closed at once, so no request gets a reply.
						dropping.accept().close();
					}
				} catch (IOException e) {
					// closed at the end of the test
				}
			});
			dropper.start();
			System.setProperty("http.proxyPort", String.valueOf(dropping.getLocalPort()));
			assertEquals("Check your internet connection.", check(screen));
		}
		assertEquals("3", settings.getSetting("voiceSpeed", null));
	}

	/** Enters a serial, presses Check and returns the message of the dialog that answers. */
	private static String check(AccountDialog screen) throws Exception {
		((EditText) screen.findViewById(R.id.txtSerial)).setText("ABCDEFGHIJKLMNOP");
		screen.findViewById(R.id.btnCheck).performClick();
		// The check answers after a progress dialog and off the main thread, so the answer is
		// polled for up to 10 s.
		TestHost.await(() -> answer() != null, 10000);
		return shadowOf(answer()).getMessage().toString();
	}

	/** The latest dialog when it is a showing alert, not a progress dialog; else null. */
	static AlertDialog answer() {
		Dialog latest = ShadowDialog.getLatestDialog();
		// ProgressDialog extends AlertDialog, so both checks are needed to skip it.
		return latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing() ? (AlertDialog) latest : null;
	}
}
