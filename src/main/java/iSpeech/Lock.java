/*
 * Lock turns speech text, a voice, an optional first name and a speed into a self-contained
 * request URL, and also queries the same host for an integer tied to the serial. playText packs
 * the fields into a length-prefixed binary record, Base64-encodes it and appends it to the base
 * URL. The serial, uuid, misc and timeout set in the constructor are shared by both requests.
 * split is a standalone tokenizer.
 */
package iSpeech;

import android.util.Log;

import com.alvonor.speak.Driving;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class Lock
{
	private String _serial;
	private String _uuid;
	private String _misc;

	/**
	 * Passed to setConnectTimeout, so it is in milliseconds and covers only connecting, not
	 * reading.
	 */
	private int _timeout;

	private static final String SMS_URL = "sms.ispeech.org/?";

	public Lock(String serial, String uuid, int timeout, String misc)
	{
		_serial = serial;
		_uuid = uuid;
		_misc = misc;
		_timeout = timeout;
	}

	/**
	 * Writes each char's code plus its index plus a fixed offset, colon-terminated; "ab" gives
	 * 97+0+445544 and 98+1+445544, so "445641:445643:".
	 */
	private String hashString(String string)
	{
		char[] chars = string.toCharArray();
		String rs = "";
		for (int i = 0; i < chars.length; i++){
			int c = chars[i];
			c = i + c + 445544;
			rs += String.valueOf(c) + ":";
		}
		
		return rs;
	}

	public String playText(String text, String voice, String firstName, int speed) throws InterruptedException {
		try {
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(ba);

			String misc = hashString(_misc + ":" + "null");
			// Header size covers the 16-byte serial, three 4-byte string lengths, the misc int and
			// four option bytes, plus the string lengths counted in chars.
			int len = voice.length() + _uuid.length() + text.length() + 16 + 12 + 4 + 2 + misc.length() + 2;

			if ((firstName != null) && (firstName.length() > 0)) len += firstName.length();
			
			// The record starts with this total length, incremented once before writing.
			os.writeInt(++len);

			String serial = _serial;
			// A serial that is null or not exactly 16 chars becomes 16 spaces, so the serial field
			// keeps a fixed width.
			if ((_serial == null) || (_serial.length() != 16)) serial = "                ";
			os.write(serial.getBytes());
			os.writeInt(voice.length());
			os.write(voice.getBytes());
			os.writeInt(_uuid.length());
			os.write(_uuid.getBytes());
			os.writeInt(text.length());
			os.write(text.getBytes());

			// The first name uses a one-byte length, with 0 meaning absent, so names over 255
			// chars would overflow that byte.
			if ((firstName != null) && (firstName.length() > 0))
			{
				os.writeByte(firstName.length());
				os.write(firstName.getBytes());
			} else {
				os.writeByte(0);
			}
            //misc
			if ((misc != null) && (misc.length() > 0))
				os.writeInt(misc.length() + 4);
			else {
				os.writeInt(4);
			}
            os.writeByte(1);
			os.writeByte(speed);
			os.writeByte(20);
			os.writeByte(1);

			// The misc hash follows the four option bytes, after a length that already counts
			// them.
			if ((misc != null) && (misc.length() > 0)) os.write(misc.getBytes());


			String encoded = Driving.base64Encode(ba.toByteArray());
			
			ba.close();
			os.close();
			return "http://"+SMS_URL + encoded+"!!";
		} catch (Exception e){
			// Any failure is logged and the method returns null instead of a URL.
			Log.e("MotoSpeak", e.toString());
		}
		return null;
	}
	
	public int Information() throws IOException {
		URL url = new URL("http://"+SMS_URL+"ver=1&serial="+_serial);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(_timeout);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.connect();
		
		// If Content-Length is missing or not numeric, length stays 0, nothing is read and -1 is
		// returned.
		int length = 0;
		try {
			length = Integer.parseInt(conn.getHeaderField("Content-Length"));
		} catch (Exception e){};
		
		InputStream instream = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int remaining = length;
		// Reads at most the advertised length and stops early if the stream ends.
		while (remaining > 0) {
			int n = instream.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) break;
			body.write(chunk, 0, n);
			remaining -= n;
		}
		instream.close();
		conn.disconnect();
		
		// A non-numeric body makes parseInt throw NumberFormatException to the caller.
		if (body.size() > 0)
			return  Integer.parseInt(body.toString());

		return -1;
	}

	public static String[] split(String inString, String delimeter) {
		String[] retAr;

		try {
			Vector<String> vec = new Vector<String>();
			int indexA = 0;
			int indexB = inString.indexOf(delimeter);
			while (indexB != -1) {
				// Empty tokens between delimiters are skipped, but the tail is always added;
				// split("a,,b,", ",") gives "a", "b", "".
				if (indexB > indexA) {
					vec.addElement(new String(inString.substring(indexA, indexB)));
				}
				indexA = indexB + delimeter.length();
				indexB = inString.indexOf(delimeter, indexA);
			}
			vec.addElement(new String(inString.substring(
					indexA, inString.length())));

			retAr = new String[vec.size()];
			for (int i = 0; i < vec.size(); i++) {
				retAr[i] = vec.elementAt(i).toString();
			}
		} catch (Exception e){ retAr = null; }

		return retAr;
	}
}
