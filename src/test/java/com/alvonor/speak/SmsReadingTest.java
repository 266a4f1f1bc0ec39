/*
 * Runs the Driving service under Robolectric, delivers SMS through Phone.receiveSms and checks
 * what is spoken (TestHost.spoken), what is replied (the shadow SmsManager) and how a shake stops
 * a reading. It also checks SmsViewerActivity, whose conversations come from the Messages
 * provider. setUp resets the host, names ANNA as a contact and clears the last sent SMS, so each
 * test's null checks start clean. Settings that must hold at start are set before the service is
 * created.
 */
package com.alvonor.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.hardware.SensorManager;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import com.alvonor.speak.data.DBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;

import torravik.ly.Settings;
import torravik.ly.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** J3, J4, J20, J21: incoming SMS read aloud and answered, shake to stop, the SMS viewer. */
@RunWith(RobolectricTestRunner.class)
public class SmsReadingTest {

	/**
	 * The one number with a contact name. Any other number is unknown to the app.
	 */
	private static final String ANNA = "5557654321";

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		Phone.contacts(ANNA, "Anna Berg");
		sms().clearLastSentTextMessageParams();
	}

	/**
	 * Takes key/value pairs; an odd count runs past the end of the array.
	 */
	static void set(String... keyValue) {
		for (int i = 0; i < keyValue.length; i += 2) {
			Settings.singleton(Phone.app()).saveSetting(keyValue[i], keyValue[i + 1]);
		}
	}

	/** Delivers an SMS to the running Driving and returns what it said of it. */
	private static String read(String from, String body) throws Exception {
		// Counts what was spoken before delivery, waits for something new and returns the first
		// new entry.
		int before = TestHost.spoken().size();
		Phone.receiveSms(from, body);
		TestHost.await(() -> TestHost.spoken().size() > before, 10000);
		return TestHost.spoken().get(before);
	}

	private static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	/**
	 * Adds one shadow sensor per type. With no types it just returns the manager, as readings uses
	 * it.
	 */
	static SensorManager sensors(int... types) {
		SensorManager sm = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
		for (int type : types) {
			shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
		}
		return sm;
	}

	/** Readings of x (y and z 0) to the listeners of the sensor, >100 ms apart by the wall clock. */
	static void readings(int type, float... x) throws InterruptedException {
		SensorManager sm = sensors();
		for (float value : x) {
			// The sleep comes before each reading, so two readings are always more than 100 ms
			// apart. The sensor type must already have been added through sensors.
			Thread.sleep(110);
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(type), new float[] { value, 0, 0 }).build());
		}
	}

	private static void shake() throws InterruptedException {
		// x swings between 0 and 20 twice.
		readings(Sensor.TYPE_ACCELEROMETER, 0, 20, 0, 20);
	}

	/** Waits by the wall clock alone: the main looper's clock stays still, so no clip ends by itself. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about ten seconds. No idle is run here, so the main looper is
		// left alone.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void incomingSmsIsReadWithTheContactNameAndLingoSpelledOut() throws Exception {
		Robolectric.buildService(Driving.class).create();

		assertEquals("New SMS from Anna Berg, Stuck in traffic laugh out loud, home as soon as possible",
				read(ANNA, "Stuck in traffic lol, home asap"));
	}

	@Test
	public void wordLimitCountsSpelledOutLingoAndFollowsChoiceWords() throws Exception {
		Robolectric.buildService(Driving.class).create();
		set("playSMSSender", "0", "choiceWords", "0");
		String body = "brb omg ttyl one two three four five six seven eight";

		// Ten words are read when choiceWords is "0", and spelled-out lingo counts as its words:
		// three for brb, three for omg and four for ttyl make ten.
		assertEquals("New SMS be right back oh my god talk to you later ", read(ANNA, body));
		set("internetLingo", "0");
		// With lingo off, the ten words run from brb to seven, and choiceWords "1" reads the whole
		// body.
		assertEquals("New SMS brb omg ttyl one two three four five six seven ", read(ANNA, body));
		set("choiceWords", "1");
		assertEquals("New SMS " + body, read(ANNA, body));
	}

	@Test
	public void senderAndMessagePartsFollowTheirSettingsAndAnUnknownNumberIsSpokenDigitByDigit() throws Exception {
		Robolectric.buildService(Driving.class).create();

		set("playSMSMessage", "0");
		// The unknown number is spoken with its digits spaced apart.
		assertEquals("New SMS from 5 5 5 0 0 0 1 1 1 1, ", read("5550001111", "Hello"));
		set("playSMSMessage", "1", "playSMSSender", "0");
		assertEquals("New SMS Hello", read("5550001111", "Hello"));
	}

	@Test
	public void autoReplySendsTheSavedTextOncePerSenderInsideTheWindow() throws Exception {
		set("choiceResponse", "1", "SMSResponse", "Driving, will call back");
		Robolectric.buildService(Driving.class).create();

		// The first SMS from ANNA is answered with the saved text. A second one inside the window
		// sends nothing.
		read(ANNA, "Where are you?");
		assertEquals(ANNA, sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Driving, will call back", sms().getLastSentTextMessageParams().getText());
		sms().clearLastSentTextMessageParams();
		read(ANNA, "Hello?");
		assertNull(sms().getLastSentTextMessageParams());
	}

	@Test
	public void autoReplyComesAgainOnceTheStoredWindowHasExpiredButNotToShortCodes() throws Exception {
		DBAdapter db = new DBAdapter(Phone.app()).open();
		// ANNA's stored window ended a second ago, while the other number's runs an hour ahead.
		db.insertAutoResponder(ANNA, System.currentTimeMillis() - 1000);
		db.insertAutoResponder("5550001111", System.currentTimeMillis() + 3600000);
		db.close();
		set("choiceResponse", "1");
		Robolectric.buildService(Driving.class).create();

		read("5550001111", "Still there?");
		// Neither the number still inside its window nor the short code gets a reply.
		read("12345", "Your code");
		assertNull(sms().getLastSentTextMessageParams());
		read(ANNA, "Where are you?");
		assertEquals(ANNA, sms().getLastSentTextMessageParams().getDestinationAddress());
		// With no SMSResponse saved, the reply is the app's smsmessage string.
		assertEquals(Phone.app().getString(R.string.smsmessage), sms().getLastSentTextMessageParams().getText());
		sms().clearLastSentTextMessageParams();
		read(ANNA, "Hello?");
		assertNull(sms().getLastSentTextMessageParams());
	}

	@Test
	public void shakingWhileAnSmsIsReadStopsTheReading() throws Exception {
		sensors(Sensor.TYPE_ACCELEROMETER);
		// Music is marked active so that a reading pauses it. Resuming it shows up as a broadcast.
		shadowOf((AudioManager) Phone.app().getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		// The player list is thread-safe because players may be created off the test thread.
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Robolectric.buildService(Driving.class).create();

		Phone.receiveSms(ANNA, "A long story");
		// The reading has started: one entry is spoken and the service's wake lock is held.
		waitFor(() -> TestHost.spoken().size() == 1 && Driving.wkLock.isHeld());
		shake();
		waitFor(() -> !Driving.wkLock.isHeld());
		ShadowMediaPlayer.setCreateListener(null);
		assertTrue(Util.isShakeOn);
		// the reading ends as a finished one does: its player released, the paused music resumed
		assertEquals(State.END, players.get(players.size() - 1).getState());
		List<Intent> sent = shadowOf(Phone.app()).getBroadcastIntents();
		// The last broadcast sent by the app carries the togglepause command, which resumes the
		// music.
		assertEquals("togglepause", sent.get(sent.size() - 1).getStringExtra("command"));
	}

	@Test
	public void readIntentSpeaksItsText() throws Exception {
		// opened by name, or with a text while reading is off: the screen opens and says nothing
		Robolectric.buildActivity(SmsViewerActivity.class).setup();
		// With the service not running, a READ intent carrying text opens the screen and speaks
		// nothing.
		Robolectric.buildActivity(SmsViewerActivity.class, new Intent("android.intent.action.READ")
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, "@anna: running late")).setup();
		assertTrue(TestHost.spoken().isEmpty());
		sensors(Sensor.TYPE_ACCELEROMETER);
		Robolectric.buildService(Driving.class).create();
		// The activity reads on the main thread, so its clip is ended from another one.
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		AtomicBoolean created = new AtomicBoolean();
		// Marks every started player as completed every 20 ms until created is set, so that the
		// blocking create below can return.
		new Thread(() -> {
			try {
				while (!created.get()) {
					players.stream().filter(p -> p.getState() == State.STARTED).forEach(p -> p.setState(State.PLAYBACK_COMPLETED));
					Thread.sleep(20);
				}
			} catch (InterruptedException e) {
				// the test has ended
			}
		}).start();
		try {
			Robolectric.buildActivity(SmsViewerActivity.class, new Intent("android.intent.action.READ")
					.setType("text/plain").putExtra(Intent.EXTRA_TEXT, "@anna: running late")).create();
		} finally {
			// Stops the helper thread's loop and the create listener even when create throws.
			created.set(true);
			ShadowMediaPlayer.setCreateListener(null);
		}
		assertEquals(Arrays.asList("@anna: running late"), TestHost.spoken());
	}

	/** Issue 8 item 2: onCreate sets up the conversation view. */
	@Test
	public void conversationIsListedATappedMessageReadAndTheReplySent() throws Exception {
		// The same fake provider serves both authorities.
		Robolectric.setupContentProvider(Messages.class, "sms");
		Robolectric.setupContentProvider(Messages.class, "mms-sms");
		Robolectric.buildService(Driving.class).create();

		SmsViewerActivity viewer = Robolectric.buildActivity(SmsViewerActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("content://mms-sms/conversations/7"))).setup().get();
		// The header shows the number, not the contact name.
		assertEquals(ANNA, ((TextView) viewer.findViewById(R.id.caller_text)).getText().toString());
		ListView list = viewer.getListView();
		assertEquals(Arrays.asList("On my way", "Running late"), bodies(list));

		// Tapping the second row reads that message with the sender's contact name.
		list.performItemClick(list.getChildAt(1), 1, 1);
		TestHost.await(() -> !TestHost.spoken().isEmpty(), 10000);
		assertEquals(Arrays.asList("Message: from Anna Berg, Running late"), TestHost.spoken());

		((TextView) viewer.findViewById(R.id.txtSms)).setText("See you soon");
		viewer.findViewById(R.id.btnSend).performClick();
		assertEquals(ANNA, sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("See you soon", sms().getLastSentTextMessageParams().getText());
		// The field is emptied after a send.
		assertEquals("", ((TextView) viewer.findViewById(R.id.txtSms)).getText().toString());

		// An sms: URI selects the conversation by address, so only the other number's message is
		// listed.
		viewer = Robolectric.buildActivity(SmsViewerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sms:5559990000"))).setup().get();
		assertEquals(Arrays.asList("Other chat"), bodies(viewer.getListView()));
	}

	/**
	 * Reads only the rows that have views, that is, the ones laid out.
	 */
	private static List<String> bodies(ListView list) {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.add(((TextView) list.getChildAt(i).findViewById(R.id.sms_body)).getText().toString());
		}
		return shown;
	}

	/** content://sms/inbox and content://mms-sms/conversations over a few messages (thread, address, body, date). */
	public static class Messages extends Phone.Contacts {
		static final Object[][] ROWS = { { 8, "5559990000", "Other chat", 1500L }, { 7, ANNA, "On my way", 1000L },
				{ 7, ANNA, "Running late", 2000L } };
		static final List<String> COLUMNS = Arrays.asList("thread_id", "address", "body", "date");

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// The first word of the selection names the filter column and args[0] is its value.
			// Example: "thread_id = ?" with "7" keeps ANNA's two rows.
			int key = COLUMNS.indexOf(selection.substring(0, selection.indexOf(' ')));
			List<Object[]> rows = new ArrayList<Object[]>(Arrays.asList(ROWS));
			// Rows are sorted by date, and the order is reversed when order ends with DESC; a null
			// order would fail here.
			rows.sort((a, b) -> Long.compare((Long) a[3], (Long) b[3]) * (order.endsWith("DESC") ? -1 : 1));
			for (Object[] row : rows) {
				if (String.valueOf(row[key]).equals(args[0])) {
					Object[] values = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						int column = COLUMNS.indexOf(projection[i]);
						// A requested column outside COLUMNS gets 1.
						values[i] = column < 0 ? 1 : row[column];
					}
					cursor.addRow(values);
				}
			}
			return cursor;
		}
	}
}
