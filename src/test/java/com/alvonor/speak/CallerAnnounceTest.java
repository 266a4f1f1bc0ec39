/*
 * Checks how a ringing caller is announced and how the caller log and stored name audio are kept.
 * Unknown numbers are spoken digit by digit from joined raw clips. Known contacts get name audio
 * fetched, stored under number plus name, and played. The static DriveSafely.incomingCallersLog
 * keeps the log; its order and the database rows move together, and past one hundred entries the
 * oldest caller is dropped. Tests raise states with Phone.callState and wait for the app's threads
 * with TestHost.await.
 */
package com.alvonor.speak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.alvonor.speak.data.DBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torravik.ly.Settings;
import torravik.ly.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** J6: callers announced while ringing, and the caller log the announcements are kept by. */
@RunWith(RobolectricTestRunner.class)
public class CallerAnnounceTest {

	/**
	 * A number not registered in the contacts provider, so it takes the digit-by-digit path.
	 */
	private static final String NUMBER = "5551234567";

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		Settings.singleton(Phone.app()).saveSetting("enabled", "1");
		Settings.singleton(Phone.app()).saveSetting("playCaller", "1");
		// The only known contact; every other number looks up to no name.
		Phone.contacts("5557654321", "Anna Berg");
		((AudioManager) Phone.app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	@Test
	public void unknownNumberPlaysTheJoinedDigitClipsUntilAnswered() throws Exception {
		Phone.callState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
		// The player is a private static field, read by reflection; it is null until the first
		// announcement, and isPlaying treats that as not playing.
		Field player = Util.class.getDeclaredField("callerIdPlayer");
		player.setAccessible(true);
		TestHost.await(() -> isPlaying(player), 5000);

		// The expected file is call_from followed by one file_<digit> clip for each digit, each
		// trimmed by clip. A ten-digit number gives eleven clips.
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		clip(expected, R.raw.call_from);
		for (char digit : NUMBER.toCharArray()) {
			clip(expected, R.raw.class.getField("file_" + digit).getInt(null));
		}
		File joined = Phone.app().getFileStreamPath("audioFile.mp3");
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(joined.toPath()));

		// Answering stops playback and deletes the joined file.
		Phone.callState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		assertFalse(isPlaying(player));
		assertFalse(joined.exists());
	}

	@Test
	public void knownContactOnWifiGetsTheNameAudioFetchedStoredAndPlayedWhileRinging() throws Exception {
		Robolectric.buildService(Driving.class).create();
		((WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);

		Phone.callState(TelephonyManager.CALL_STATE_RINGING, "5557654321");
		// Waits up to ten seconds for the name audio to be fetched and start playing.
		TestHost.await(() -> isPlaying(CustomPhoneStateListener.getInstance().getMPlayer()), 10000);

		// The stored audio is named number plus display name plus .dat.
		File audio = Phone.app().getFileStreamPath("5557654321Anna Berg.dat");
		// ISO-8859-1 maps each byte to one character, so the first four bytes compare as the WAV
		// header text.
		assertTrue(new String(Files.readAllBytes(audio.toPath()), "ISO-8859-1").startsWith("RIFF"));
		assertTrue(TestHost.played.contains(audio.getAbsolutePath()));
		DBAdapter db = new DBAdapter(Phone.app()).open();
		// One row maps the number to the file's base name; another maps that name to the request
		// text, which decodes to the spoken phrase.
		assertEquals("5557654321Anna Berg", db.fetchAudioFile("5557654321"));
		assertEquals("Call from, Anna Berg", TestHost.decodeText(db.fetchAudioFileURL("5557654321Anna Berg")));
		db.close();

		Phone.callState(TelephonyManager.CALL_STATE_IDLE, null);
		assertFalse(CustomPhoneStateListener.getInstance().getMPlayer().isPlaying());
	}

	@Test
	public void withoutWifiOnlyTheKnownContactsNameIsFetchedAtHangUp() throws Exception {
		Robolectric.buildService(Driving.class).create();
		((WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		Phone.callState(TelephonyManager.CALL_STATE_RINGING, "5557654321");
		// Without Wi-Fi nothing is fetched while ringing; the test only waits for the listener's
		// audio_status to reach 2 before hanging up.
		TestHost.await(() -> CustomPhoneStateListener.audio_status == 2, 5000);
		Phone.callState(TelephonyManager.CALL_STATE_IDLE, null);
		DBAdapter db = new DBAdapter(Phone.app()).open();
		// The fetch happens after hang-up, so the test waits for both the row to appear and
		// isDownloading to clear.
		TestHost.await(() -> db.fetchAudioFile("5557654321") != null && !CustomPhoneStateListener.isDownloading, 10000);

		// a later unknown caller's hang-up fetches nothing, and the contact's row and file stay
		Phone.callState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
		Phone.callState(TelephonyManager.CALL_STATE_IDLE, null);
		TestHost.await(() -> !CustomPhoneStateListener.isDownloading, 10000);
		// No row is made for the unknown caller, and the known contact's row and file stay in
		// place.
		assertEquals(null, db.fetchAudioFile(NUMBER));
		assertEquals("5557654321Anna Berg", db.fetchAudioFile("5557654321"));
		assertTrue(Phone.app().getFileStreamPath("5557654321Anna Berg.dat").exists());
		db.close();
	}

	@Test
	public void repeatedCallerMovesToTheEndOfTheLogAndItsRow() throws Exception {
		DBAdapter db = new DBAdapter(Phone.app()).open();
		// Each caller gets a row and a log entry, in order 1, 2, 3.
		for (String number : Arrays.asList("5550000001", "5550000002", "5550000003")) {
			db.insertAudioFile(number, number + "Name", "url");
			DriveSafely.incomingCallersLog.add(number);
		}
		Phone.callState(TelephonyManager.CALL_STATE_RINGING, "5550000001");
		Phone.callState(TelephonyManager.CALL_STATE_IDLE, null);

		// The repeat caller moves from the front to the end: [1, 2, 3] becomes [2, 3, 1].
		assertEquals(Arrays.asList("5550000002", "5550000003", "5550000001"), DriveSafely.incomingCallersLog);
		// The database's caller list follows the same order as the in-memory log.
		assertEquals(DriveSafely.incomingCallersLog, db.fetchAllCaller());
		db.close();
	}

	@Test
	public void pastOneHundredCallersTheOldestIsDroppedWithItsAudio() throws Exception {
		DBAdapter db = new DBAdapter(Phone.app()).open();
		db.insertAudioFile("5550000000", "5550000000Oldest", "url");
		// A one-byte file is enough to check that the oldest caller's audio is deleted.
		Files.write(Phone.app().getFileStreamPath("5550000000Oldest.dat").toPath(), new byte[] { 1 });
		ArrayList<String> log = new ArrayList<String>();
		// i runs from 0 to 100 inclusive, giving 101 callers, one more than the log keeps.
		for (int i = 0; i <= 100; i++) {
			log.add(String.valueOf(5550000000L + i));
		}
		DriveSafely.incomingCallersLog.addAll(log);

		// A hang-up with no number is enough to trigger trimming.
		Phone.callState(TelephonyManager.CALL_STATE_IDLE, null);
		TestHost.await(() -> DriveSafely.contactToRemove == null, 5000);

		// subList(1, 101) is the 100 newest entries, so only the oldest was removed.
		assertEquals(log.subList(1, 101), DriveSafely.incomingCallersLog);
		assertEquals(null, db.fetchAudioFile("5550000000"));
		assertFalse(Phone.app().getFileStreamPath("5550000000Oldest.dat").exists());
		db.close();
	}

	/**
	 * Reads the static field; setAccessible was called earlier, so an access error here fails the
	 * test as an AssertionError.
	 */
	private static boolean isPlaying(Field player) {
		try {
			return isPlaying((MediaPlayer) player.get(null));
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean isPlaying(MediaPlayer player) {
		return player != null && player.isPlaying();
	}

	/** A digit clip as Util.playNumber joins it: without its last 4200 bytes. */
	private static void clip(ByteArrayOutputStream out, int id) throws Exception {
		// Drops the last 4200 bytes of the clip: a 10000-byte clip adds its first 5800. Each clip
		// must be longer than 4200 bytes.
		try (InputStream in = Phone.app().getResources().openRawResource(id)) {
			byte[] all = in.readAllBytes();
			out.write(all, 0, all.length - 4200);
		}
	}
}
