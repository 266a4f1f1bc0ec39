package com.alvonor.speak.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.alvonor.speak.CustomPhoneStateListener;
import com.alvonor.speak.Driving;
import com.alvonor.speak.data.DBAdapter;

import iSpeech.Lock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a caller's name audio ("Call from, <name>") from the speech service into the app's
 * files as <number><name>.dat, and plays such a file.
 */
public class StreamingMediaPlayer {

	private Context context;

	public StreamingMediaPlayer(Context context) {
		this.context = context;
	}

	/**
	 * Downloads on its own thread, stores the file and its audiofile row, and clears
	 * CustomPhoneStateListener.isDownloading when done or failed.
	 */
	public void startStreaming(final String phoneNumber, final String callerName) throws IOException {
		Runnable r = new Runnable() {
			public void run() {
				try {
					download(phoneNumber, callerName);
				} catch (Exception e) {
					Log.e("MotoSpeak", "Caller audio download failed", e);
				} finally {
					// The flag is cleared in finally, so a failed download does not leave it set.
					CustomPhoneStateListener.isDownloading = false;
				}
			}
		};
		new Thread(r).start();
	}

	private void download(String phoneNumber, String callerName) throws IOException {
		// the same request CustomPhoneStateListener.audioSettingsChanged compares with
		Driving.driving.getURL("Call from, " + callerName, Lock.split(callerName, " ")[0]);
		String url = Driving.driving.getStreamURL();
		// Number and name are joined with no separator: "555" and "Ann" give "555Ann", stored as
		// "555Ann.dat".
		String fileName = phoneNumber + callerName;

		// ".mp3" is appended only for the request. The database row keeps the URL without it.
		HttpURLConnection conn = (HttpURLConnection) new URL(url + ".mp3").openConnection();
		InputStream in = conn.getInputStream();
		FileOutputStream out = context.openFileOutput(fileName + ".dat", Context.MODE_PRIVATE);
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			// The streams are closed even when reading fails. The exception then skips the
			// database row, though a partial file may remain.
			out.close();
			in.close();
			conn.disconnect();
		}

		DBAdapter db = new DBAdapter(context);
		db.open();
		// one row per caller: a renewed recording replaces the old one
		db.deleteAudioFile(phoneNumber);
		// The row stores the file name without ".dat".
		db.insertAudioFile(phoneNumber, fileName, url);
		db.close();
	}

	public MediaPlayer createMediaPlayer(File file, String fileName) throws IOException {
		// This checks for the file first, so a missing file raises FileNotFoundException with its
		// name.
		if (!file.isFile()) {
			throw new FileNotFoundException(fileName);
		}
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(file.getAbsolutePath());
		// prepare blocks until the file is ready, so the returned player can start at once.
		mp.prepare();
		return mp;
	}
}
