/*
 * A hashtable of form fields whose values are URL-encoded on insert and joined into a key=value&
 * query string.
 */
package iSpeech;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

public class PostData extends Hashtable<String, String>
{

	private static final long serialVersionUID = 1113354672686488946L;

	@Override
	public synchronized String put(String field, String value)
	{
		// Only values are encoded; keys are stored as given.
		return super.put(field, URLEncoder.encode(value));
	}

	@Override
	public synchronized String toString()
	{
		// Order follows Hashtable enumeration, and every pair, including the last, ends in "&".
		Enumeration<String> k = keys();
		StringBuilder b = new StringBuilder();

		while (k.hasMoreElements()) {
			String key = k.nextElement();
			b.append(key);
			b.append("=");
			b.append(get(key));
			b.append("&");
		}

		return b.toString();
	}
}
