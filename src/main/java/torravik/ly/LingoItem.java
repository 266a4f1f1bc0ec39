/*
 * Holds a phrase with its word count, both set only by the constructor and read through getters.
 */
package torravik.ly;

public class LingoItem {
	private String _phrase;
	private int _words;
	
	public LingoItem(String phrase, int words) {
		_phrase = phrase;
		_words = words;
	}
	
	public String getPhrase() {
		return _phrase;
	}
	
	public int getWords() {
		return _words;
	}
}
