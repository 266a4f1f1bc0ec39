/*
 * Checks that starting the Init activity offers an update when the update server reports a version
 * newer than the one TestHost.setUp starts it with. Each run begins from setUp, so the version set
 * inside the test applies to that run alone.
 */
package com.alvonor.speak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.StandInServer;
import torravik.ly.Settings;

import java.util.Collections;

/** J16: at start, a newer version on the update server is offered. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	@Before
	public void setUp() throws Exception {
		// Must run first: it clears static state left by earlier tests and points HTTP and HTTPS
		// at StandInServer, which the update check at start reaches.
		TestHost.setUp();
		// Settings.singleton is rebuilt after the reset, so this saved value belongs to this run
		// only.
		Settings.singleton(Phone.app()).saveSetting("eula", "1");
		BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(headset).setName("Motorola S9");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(headset));
	}

	@Test
	public void newerVersionShowsTheUpdateDialogAtStart() throws Exception {
		// 1.1 is newer than the 1.0 that TestHost.setUp passed to StandInServer.start, so the
		// check at start has an update to offer.
		StandInServer.setUpdateVersion("1.1");
		Robolectric.buildActivity(Init.class).setup();

		// getLatestAlertDialog gives only the last alert dialog shown, so no other alert may open
		// after the update dialog during setup.
		ShadowAlertDialog update = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Phone.app().getString(R.string.alert_dialog_update_title), update.getTitle().toString());
		assertEquals(Phone.app().getString(R.string.alert_dialog_update_text), update.getMessage().toString());
	}
}
