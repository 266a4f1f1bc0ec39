package com.alvonor.speak.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alvonor.speak.model.MMSMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the phone's mms provider: the messages in content://mms, their parts in content://mms/part
 * and their addresses in content://mms/<id>/addr.
 */
public class MMSUtil {

	private static final String MMS = "content://mms";
	private static final String MMS_INBOX = "content://mms/inbox";
	private static final String MMS_PART = "content://mms/part";
	// PDU address type of the sender
	private static final String ADDRESS_FROM = "137";

	/**
	 * The MMS id (mid) of the newest part the phone holds, used as the lower bound for new ones;
	 * null when there is none.
	 */
	public static String getRecentMmsPart(Context context) {
		// Sorting by _id descending puts the newest part first, and its mid column is returned.
		Cursor c = context.getContentResolver().query(Uri.parse(MMS_PART), new String[] { "mid" },
				null, null, "_id DESC");
		try {
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
			return null;
		} finally {
			if (c != null) c.close();
		}
	}

	/**
	 * Number of unread MMS in the inbox whose id is above mid.
	 */
	public static int getUnreadMmsCount(String mid, Context context) {
		Cursor c = context.getContentResolver().query(Uri.parse(MMS_INBOX), new String[] { "_id" },
				"read = ? AND _id > ?", new String[] { "0", mid }, null);
		// A null cursor counts as zero.
		if (c == null) return 0;
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * The newest unread MMS in the inbox with its id and subject; null when there is none.
	 */
	public static MMSMessage getUnreadMmsIdSub(Context context) {
		Cursor c = context.getContentResolver().query(Uri.parse(MMS_INBOX), new String[] { "_id", "sub" },
				"read = ?", new String[] { "0" }, "_id DESC");
		try {
			if (c == null || !c.moveToFirst()) return null;
			MMSMessage msg = new MMSMessage();
			msg.set_id(c.getString(0));
			msg.setSubject(c.getString(1));
			return msg;
		} finally {
			if (c != null) c.close();
		}
	}

	/**
	 * The text of the MMS's text/plain part: its "text" column, or the part's data when it is kept
	 * in a file ("_data" set). Null when the message has no text part yet.
	 */
	public static String getMmsPart(String id, Context context) {
		Cursor c = context.getContentResolver().query(Uri.parse(MMS_PART),
				new String[] { "_id", "_data", "text" }, "mid = ? AND ct = ?",
				new String[] { id, "text/plain" }, null);
		try {
			if (c == null || !c.moveToFirst()) return null;
			// With no "_data" file, the text sits in the row's text column.
			if (c.getString(1) == null) return c.getString(2);
			return readPart(c.getString(0), context);
		} catch (IOException e) {
			e.printStackTrace();
			// A failed read gives null, the same as having no text part.
			return null;
		} finally {
			if (c != null) c.close();
		}
	}

	private static String readPart(String partId, Context context) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(Uri.parse(MMS_PART + "/" + partId));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			// The bytes are decoded as UTF-8.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The sender's address of the MMS; null when it has none.
	 */
	public static String getMmsAddress(String id, Context context) {
		// Only the first address row of the sender type is returned.
		Cursor c = context.getContentResolver().query(Uri.parse(MMS + "/" + id + "/addr"),
				new String[] { "address" }, "type = ?", new String[] { ADDRESS_FROM }, null);
		try {
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
			return null;
		} finally {
			if (c != null) c.close();
		}
	}
}
