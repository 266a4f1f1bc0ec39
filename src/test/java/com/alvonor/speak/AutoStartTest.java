/*
 * Checks that the app starts and stops the Driving service on its own when the phone sends dock
 * broadcasts, Bluetooth headset connect and disconnect events, magnetic sensor readings, or
 * accelerometer shakes followed by GPS speed. The last test covers the storage and connectivity
 * flags. Each test sets settings with SmsReadingTest.set and delivers events through
 * Phone.broadcast or SmsReadingTest.readings. It then takes the next start or stop request off the
 * application's shadow. Those queues are consumed in order, so each assertStarted or assertStopped
 * checks exactly one request.
 */
package com.alvonor.speak;

import static com.alvonor.speak.SmsReadingTest.readings;
import static com.alvonor.speak.SmsReadingTest.sensors;
import static com.alvonor.speak.SmsReadingTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.alvonor.speak.data.DBAdapter;
import com.alvonor.speak.model.EmailAccount;
import com.android.email.service.EmailOperation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;

import torravik.ly.Settings;

import java.util.Collections;

/** J17, J18: Driving started and stopped by dock, headset, magnet and speed; BootReceiver's flags. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {

	/**
	 * Shadow of the test application, taken afresh in each setUp, whose started and stopped
	 * service queues the assertions read.
	 */
	private ShadowApplication app;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		app = shadowOf(Phone.app());
	}

	/**
	 * Makes one Bluetooth device with a fixed address and name the adapter's only bonded device.
	 * The dock test shows that Driving starts only once this has been called. The device is
	 * returned so connect and disconnect intents can carry it as EXTRA_DEVICE.
	 */
	private static BluetoothDevice pairHeadset() {
		BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(headset).setName("Motorola S9");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(headset));
		return headset;
	}

	/**
	 * Returns the saved value, or null when the key was never saved.
	 */
	private static String setting(String key) {
		return Settings.singleton(Phone.app()).getSetting(key, null);
	}

	/**
	 * getNextStartedService removes the request it returns, so consecutive calls check consecutive
	 * starts; the A2DP test peeks first so the entry is still there for this check.
	 */
	private void assertStarted() {
		assertEquals(Driving.class.getName(), app.getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Same as assertStarted but takes the oldest stop request.
	 */
	private void assertStopped() {
		assertEquals(Driving.class.getName(), app.getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * Builds the broadcast a dock sends, for example EXTRA_DOCK_STATE_CAR on docking and
	 * EXTRA_DOCK_STATE_UNDOCKED on removal.
	 */
	private static Intent dock(int state) {
		return new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, state);
	}

	@Test
	public void carDockStartsDrivingOnlyWithASupportedHeadsetPairedAndUndockingStopsIt() throws Exception {
		set("runOnMagnet", "1");
		Phone.broadcast(dock(Intent.EXTRA_DOCK_STATE_CAR));
		// No headset is bonded yet, so even a car dock with runOnMagnet set must start nothing.
		assertNull(app.getNextStartedService());

		pairHeadset();
		Phone.broadcast(dock(Intent.EXTRA_DOCK_STATE_CAR));
		assertStarted();
		Phone.broadcast(dock(Intent.EXTRA_DOCK_STATE_UNDOCKED));
		assertStopped();
	}

	@Test
	public void headsetConnectingStartsDrivingOnceA2dpIsOnAndDisconnectingStopsIt() throws Exception {
		set("eula", "1");
		BluetoothDevice headset = pairHeadset();
		AudioManager audio = (AudioManager) Phone.app().getSystemService(Context.AUDIO_SERVICE);

		// The ACL connection arrives while A2DP is still off. Driving appears only after A2DP is
		// switched on, which is why the test waits up to 30 seconds instead of asserting at once.
		Phone.broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
		audio.setBluetoothA2dpOn(true);
		TestHost.await(() -> app.peekNextStartedService() != null, 30000);
		assertStarted();
		// Connecting the headset also saves chkMotoSpeakPrivacy as "1".
		assertEquals("1", setting("chkMotoSpeakPrivacy"));

		// A2DP is switched off before the disconnect broadcast, the order a real headset goes
		// through.
		audio.setBluetoothA2dpOn(false);
		Phone.broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
		assertStopped();
	}

	/** Issue 8 item 1: Init's onResume registers the magnet listener. */
	@Test
	public void magnetReadingsStartDrivingAfterThreeStrongChangesAndStopItAfterQuiet() throws Exception {
		// A magnetic field sensor must exist for Init's listener to register against.
		sensors(Sensor.TYPE_MAGNETIC_FIELD);
		set("eula", "1", "runOnMagnet", "1");
		Robolectric.buildActivity(Init.class).setup();
		// Only opening the screen must not start driving; peek keeps the queue unchanged.
		assertNull(app.peekNextStartedService());

		// The values 0, 50, 0, 50 give three changes of 50 each (0→50, 50→0, 0→50), and that is
		// enough to start Driving.
		readings(Sensor.TYPE_MAGNETIC_FIELD, 0, 50, 0, 50);
		assertStarted();
		// The first 50 repeats the last value, so these are ten unchanged readings, and they do
		// not yet stop Driving.
		readings(Sensor.TYPE_MAGNETIC_FIELD, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50);
		assertNull(app.getNextStoppedService());
		// The eleventh unchanged reading in a row is the one that stops Driving.
		readings(Sensor.TYPE_MAGNETIC_FIELD, 50);
		assertStopped();
	}

	@Test
	public void shakeTurnsOnGpsAndDrivingSpeedStartsDriving() throws Exception {
		sensors(Sensor.TYPE_ACCELEROMETER);
		set("eula", "1", "chkRunOnSpeed", "1");
		Robolectric.buildActivity(Init.class).setup();
		LocationManager gps = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
		// A fix moving at 6 m/s, with its wall-clock and elapsed-realtime times taken from now.
		Location fast = new Location(LocationManager.GPS_PROVIDER);
		fast.setSpeed(6f);
		fast.setTime(System.currentTimeMillis());
		fast.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

		shadowOf(gps).simulateLocation(fast);
		// Runs the main looper so the location callback has been handled before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		// Speed alone, without a shake first, must not start driving.
		assertNull(app.peekNextStartedService());
		// Three changes of 2 on the accelerometer count as a shake; after it, the same fast fix
		// starts Driving.
		readings(Sensor.TYPE_ACCELEROMETER, 0, 2, 0, 2);
		shadowOf(gps).simulateLocation(fast);
		shadowOf(Looper.getMainLooper()).idle();
		assertStarted();
	}

	@Test
	public void storageFlagsAndConnectionBackRestartsEmailListening() throws Exception {
		EmailAccount account = new EmailAccount();
		account.setEmailId("me@example.com");
		account.setAccountName("me");
		account.setStore("imap");
		account.setRead(true);
		// Sets each of these String properties to the empty string through the setter of that
		// name, found by reflection.
		for (String text : new String[] { "Password", "Host", "SocketFactory", "Folder", "SocketFactoryClass", "SocketFactoryFallback",
				"SocketFactoryPort", "SecurityType", "SecurityTypeSmtp", "SmtpHost" }) {
			EmailAccount.class.getMethod("set" + text, String.class).invoke(account, "");
		}
		new DBAdapter(Phone.app()).open().insertEmailAccount(account);
		// Creating Driving begins listening to the stored account; the first entry of
		// EmailOperation.emailAccountList is the object the listener works on.
		Robolectric.buildService(Driving.class).create();
		EmailAccount listened = EmailOperation.emailAccountList.get(0);
		// The account id is kept as a marker: it changes when a new polling thread reads the
		// account.
		long listener = listened.getEmailAccountId();

		// A storage-low broadcast saves "0" under deviceStorafeOK, and storage-ok saves "1".
		Phone.broadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
		assertEquals("0", setting("deviceStorafeOK"));
		Phone.broadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_OK));
		assertEquals("1", setting("deviceStorafeOK"));

		Phone.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		assertEquals("1", setting("noConnectivity"));
		// Losing connectivity sets noConnectivity and does not restart listening, so the id stays
		// the same.
		assertEquals(listener, listened.getEmailAccountId());
		Phone.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("0", setting("noConnectivity"));
		// a new polling thread now reads the account
		assertNotEquals(listener, listener = listened.getEmailAccountId());
		// A second connectivity broadcast while already connected starts no further thread, so the
		// id just read does not change.
		Phone.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(listener, listened.getEmailAccountId());
	}
}
