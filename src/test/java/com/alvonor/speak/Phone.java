package com.alvonor.speak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.GsmAlphabet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone around the app in tests: its contacts and mms providers, incoming SMS and call state
 * broadcasts, and waiting for the app's own threads.
 */
final class Phone {

	/**
	 * Static helpers only, never instantiated.
	 */
	private Phone() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers the contacts provider with these number/name pairs. */
	static void contacts(String... numberName) {
		// names is static and outlives a test, so it is cleared first. An odd count of arguments
		// throws ArrayIndexOutOfBoundsException.
		Contacts.names.clear();
		for (int i = 0; i < numberName.length; i += 2) {
			Contacts.names.put(numberName[i], numberName[i + 1]);
		}
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
	}

	/** Registers an empty mms provider (tables pdu, part, addr as the phone keeps them) and returns its database. */
	static SQLiteDatabase mms() {
		// A fresh in-memory database on every call, so each test starts with empty tables.
		Mms.db = SQLiteDatabase.create(null);
		Mms.db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, msg_box INTEGER, read INTEGER, sub TEXT)");
		Mms.db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT, _data TEXT)");
		Mms.db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, type INTEGER, address TEXT)");
		Robolectric.setupContentProvider(Mms.class, "mms");
		return Mms.db;
	}

	/** Delivers an incoming SMS as the radio does: an SMS_RECEIVED broadcast carrying one PDU. */
	static void receiveSms(String from, String body) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The length byte is the digit count, so the number must have at most 255 digits.
		pdu.write(new byte[] { 0x00, 0x04, (byte) from.length(), (byte) 0x81 });
		// Two digits per byte, the first in the low nibble. An odd count pads the last high nibble
		// with 0xf. Example: "5551234567" gives 0x55 0x15 0x32 0x54 0x76. Only the characters 0 to
		// 9 encode correctly.
		for (int i = 0; i < from.length(); i += 2) {
			int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xf;
			pdu.write(high << 4 | (from.charAt(i) - '0'));
		}
		pdu.write(new byte[] { 0, 0, 0x21, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00 });
		pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
		broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu.toByteArray() }));
	}

	/** Sets the call state and sends the PHONE_STATE broadcast, with the number when one is given. */
	static void callState(int state, String number) throws Exception {
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow's state is set before the broadcast so receivers reading TelephonyManager see
		// the new state.
		shadowOf(tm).setCallState(state, number);
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// For IDLE and OFFHOOK the number is null, and the extra is still put, with a null value.
		intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		broadcast(intent);
	}

	/**
	 * Delivers a broadcast as Android does to manifest receivers: each receiver whose manifest
	 * filter matches (action and data type), a new instance per broadcast. (Robolectric's own
	 * sendBroadcast keeps one instance from start-up and drops the filters' data types.)
	 */
	static void broadcast(Intent intent) throws Exception {
		List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
		// A broadcast with no matching receiver fails the test at once instead of passing
		// silently.
		if (receivers.isEmpty()) {
			throw new AssertionError("no receiver in the manifest for " + intent);
		}
		for (ResolveInfo receiver : receivers) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getConstructor().newInstance()).onReceive(app(), intent);
		}
		// Runs the main-thread work the receivers posted before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}


	/** Waits until a reading started by the app (Driving.PlaySMS) has been spoken and has ended. */
	static void awaitReading(long timeoutMillis) throws InterruptedException {
		// Both must hold: something was spoken and Driving.wkLock is released.
		TestHost.await(() -> !TestHost.spoken().isEmpty() && !Driving.wkLock.isHeld(), timeoutMillis);
	}

	/** content://com.android.contacts/phone_lookup/<number>: the display name of a known number. */
	public static class Contacts extends ContentProvider {
		static final Map<String, String> names = new HashMap<String, String>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Always returns a cursor, empty for an unknown number or another path. The projection
			// is ignored.
			MatrixCursor cursor = new MatrixCursor(new String[] { "display_name" });
			String name = names.get(uri.getLastPathSegment());
			if (uri.getPathSegments().get(0).equals("phone_lookup") && name != null) {
				cursor.addRow(new Object[] { name });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** content://mms (all), mms/inbox (msg_box 1), mms/part and mms/<id>/addr over an SQLite database. */
	public static class Mms extends Contacts {
		static SQLiteDatabase db;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			List<String> path = uri.getPathSegments();
			String table = "pdu";
			// "<id>/addr" is filtered to that message. A non-numeric id makes parseLong throw
			// NumberFormatException.
			if (path.size() == 2 && path.get(1).equals("addr")) {
				table = "addr";
				selection = DatabaseUtils.concatenateWhere(selection, "msg_id = " + Long.parseLong(path.get(0)));
			} else if (path.size() == 1 && path.get(0).equals("part")) {
				table = "part";
			} else if (path.size() == 1 && path.get(0).equals("inbox")) {
				selection = DatabaseUtils.concatenateWhere(selection, "msg_box = 1");
			}
			return db.query(table, projection, selection, args, null, null, order);
		}
	}
}
