package torravik.ly;

import iSpeech.Lock;

import java.util.Hashtable;

public class LingoTable extends Hashtable<String, LingoItem> {
		private static final long serialVersionUID = -4662968197118183761L;
	
	/**
	 * Counts words by splitting on single spaces, so runs of spaces may add empty pieces to the
	 * count.
	 */
	public synchronized LingoItem put(String key, String value) {
		String[] words = Lock.split(value, " ");
		// truncate looks words up without spaces, so a key's trailing spaces are dropped
		return put(key.trim(), new LingoItem(value, words.length));
	}
}
