package com.alvonor.speak;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.email.service.EmailOperation;
import com.android.email.service.ReadEmails;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;
import torravik.ly.Settings;
import torravik.ly.Util;
import torravik.ly.email.Account;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * The host's part for tests: resets the app's static state between tests, points HTTP and HTTPS at
 * the stand-in server, gives the host's media player media info and records every data source it is
 * handed, so a test can tell what was spoken or played.
 */
public final class TestHost {

	/** Every data source handed to a media player, in order: a URL, or "raw:<name>" for a clip. */
	public static final List<String> played = Collections.synchronizedList(new ArrayList<String>());

	private TestHost() {
	}

	/**
	 * Statics are reset first: each test gets a new application, and state left from the last test
	 * would still point at the old one.
	 */
	public static void setUp() throws Exception {
		resetStatics();
		played.clear();
		// The server starts out offering version "1.0". A test that wants a newer version offered
		// sets it after this.
		int port = StandInServer.start("1.0");
		// Plain HTTP goes through the server as a proxy, while HTTPS goes to its separate tunnel
		// port, so both pairs must be set.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(StandInServer.tunnelPort()));
		// the phone trusts the stand-in's certificate as it would a public one
		HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.clientContext().getSocketFactory());
		// a phone has a device id; the speech request carries it
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("356938035643809");
		// File-descriptor sources are recorded as "fd@<offset>" so that describe can find the raw
		// clip starting at that offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		// This is called for every data source a player is given, so played keeps them in order.
		// Each one reports a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(describe(ds));
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
	}

	/** Texts of the speech requests played so far, decoded from their URLs. */
	public static List<String> spoken() {
		List<String> texts = new ArrayList<String>();
		// A synchronized list still has to be locked by hand while it is iterated, since players
		// may add to it from other threads.
		synchronized (played) {
			for (String source : played) {
				// Clips and other URLs are skipped. Only this host's requests with a "!!" marker
				// carry text.
				if (source.startsWith("http://sms.ispeech.org/?") && source.contains("!!")) {
					texts.add(decodeText(source));
				}
			}
		}
		return texts;
	}

	/** The text inside a speech request URL built by iSpeech.Lock.playText. */
	public static String decodeText(String url) {
		try {
			// The Base64 part runs from after '?' up to "!!". It holds an int, 16 bytes and two
			// length-prefixed blocks, all skipped, then the length-prefixed text. A final length
			// of 5, for example, reads 5 bytes of text.
			String encoded = url.substring(url.indexOf('?') + 1, url.indexOf("!!"));
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)));
			in.readInt();
			in.readFully(new byte[16]);
			in.readFully(new byte[in.readInt()]);
			in.readFully(new byte[in.readInt()]);
			byte[] text = new byte[in.readInt()];
			in.readFully(text);
			// The bytes become text in the platform's default charset.
			return new String(text);
		} catch (Exception e) {
			// Any parse failure, including a missing "!!", fails the test and names the URL.
			throw new AssertionError("not a speech request: " + url, e);
		}
	}

	/** Waits for the condition, advancing the main looper's clock meanwhile. */
	public static void await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		// The timeout is measured in real time. Each round moves the main looper 100 ms ahead and
		// sleeps 20 ms so other threads can run. A condition that is already true returns at once,
		// even with a timeout of 0.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + timeoutMillis + " ms");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** Runs the work on its own thread, advancing the main looper's clock until it ends. */
	public static void runInBackground(Runnable work, long timeoutMillis) throws InterruptedException {
		Thread thread = new Thread(work);
		thread.start();
		long end = System.currentTimeMillis() + timeoutMillis;
		// Main-looper tasks the work waits on only run when this thread idles the looper: 500 ms
		// of looper time for every 5 ms of real time.
		while (thread.isAlive() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(5);
		}
		// An exception thrown by the work only ends its thread; it is not passed on here.
		if (thread.isAlive()) {
			// The thread is interrupted but not joined, so it may still be running when the test
			// fails.
			thread.interrupt();
			throw new AssertionError("still running after " + timeoutMillis + " ms");
		}
	}

	private static String describe(DataSource ds) {
		String source;
		try {
			// The source string is a private field of DataSource, read by reflection. If that
			// field is renamed, every recorded source fails here.
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			source = (String) field.get(ds);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		if (source.startsWith("fd@")) {
			long offset = Long.parseLong(source.substring(3));
			Context context = RuntimeEnvironment.getApplication();
			// The first raw clip whose start offset matches wins. An offset that matches no clip
			// falls through and is returned as "fd@...".
			for (Field raw : R.raw.class.getFields()) {
				try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(raw.getInt(null))) {
					if (afd.getStartOffset() == offset) {
						return "raw:" + raw.getName();
					}
				} catch (Exception e) {
					// a clip that cannot be opened is not the one played
				}
			}
		}
		String resourcePrefix = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/";
		if (source.startsWith(resourcePrefix)) {
			// The path after the package must be a numeric resource id; anything else throws
			// NumberFormatException.
			int id = Integer.parseInt(source.substring(resourcePrefix.length()));
			return "raw:" + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
		}
		return source;
	}

	/**
	 * The app keeps state in statics that outlive a test, and each one is put back to its starting
	 * value here. Lists get fresh instances rather than being cleared, so nothing still holding an
	 * old list shares it with this test.
	 */
	private static void resetStatics() throws Exception {
		setStatic(Settings.class, "_sd", null);
		Settings.RINGVOLUME = 0;
		Settings.isForeground = false;
		Driving.driving = null;
		Driving._context = null;
		Driving.connectionFailed = false;
		Driving.wkLock = null;
		Driving.mSensorManager = null;
		MmsService.mmsService = null;
		MmsService._mmsQueue = null;
		EmailOperation.emailAccountList = new ArrayList<>();
		ReadEmails.mailReceiverList = new ArrayList<>();
		DriveSafely.PHONE_STATE = -1;
		DriveSafely.PREV_PHONE_STATE = -1;
		DriveSafely.contactToRemove = null;
		DriveSafely.incomingCallersLog = new ArrayList<>();
		DriveSafely.deviceFirmware = -1;
		DriveSafely.IS_DOCKED = false;
		DriveSafely.isA2dpConnected = false;
		DriveSafely.isTxtResponseChanged = false;
		DriveSafely.isEmailResponseChanged = false;
		setStatic(CustomPhoneStateListener.class, "customPhoneListener", null);
		CustomPhoneStateListener.isDownloading = false;
		CustomPhoneStateListener.isContactNameFound = false;
		CustomPhoneStateListener.audio_status = 0;
		CustomPhoneStateListener.phoneNum = null;
		MySensorManager.mSensorManager = null;
		setStatic(MySensorManager.class, "instance", null);
		AccelerometerListener.mSensorManager = null;
		AccelerometerListener.isGPSInit = false;
		setStatic(AccelerometerListener.class, "instance", null);
		SpeedLocationListener.speedLocationListener = null;
		setStatic(SpeedLocationListener.class, "isServiceStarted", false);
		Util.isShakeOn = false;
		Init.btnEnable = null;
		SettingsPrefrences.chkMotoSpeak = null;
		SettingsPrefrences.chkRunOnBT = null;
		Account.clear();
	}

	/**
	 * A null target sets a static field, private ones included. A renamed field throws
	 * NoSuchFieldException at run time, not a compile error.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
