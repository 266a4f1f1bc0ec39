package android.speech.srec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the platform speech recognizer (android.speech.srec.Recognizer), which current
 * Android no longer has. The utterance read from the microphone stand-in is matched, ignoring case
 * and surrounding spaces, against the words given to the grammar's slots: a match is one result
 * with meaning "OPEN <word>" and confidence "100"; otherwise advance() ends with EVENT_NO_MATCH
 * and there is no result.
 */
public final class Recognizer {
	public static final String KEY_CONFIDENCE = "conf";
	public static final String KEY_MEANING = "meaning";
	public static final int EVENT_INCOMPLETE = 1;
	public static final int EVENT_STARTED = 2;
	public static final int EVENT_START_OF_VOICING = 3;
	public static final int EVENT_END_OF_VOICING = 4;
	public static final int EVENT_RECOGNITION_RESULT = 5;
	public static final int EVENT_NEED_MORE_AUDIO = 6;
	public static final int EVENT_NO_MATCH = 7;

	private final List<String> words = new ArrayList<String>();
	private String heard;
	private String match;

	public static String getConfigDir(Locale locale) {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * configFile is never read in this stub, while the platform Recognizer loads it and throws
	 * IOException when it cannot.
	 */
	public Recognizer(String configFile) throws IOException {
	}

	public void start() {
		heard = null;
		match = null;
	}

	public int advance() {
		if (heard == null) return EVENT_NEED_MORE_AUDIO;
		for (String word : words) {
			if (word.equalsIgnoreCase(heard)) {
				match = word;
				return EVENT_RECOGNITION_RESULT;
			}
		}
		return EVENT_NO_MATCH;
	}

	public void putAudio(InputStream audio) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[256];
		int len;
		while ((len = audio.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		heard = out.toString("UTF-8").trim();
	}

	public int getResultCount() {
		return match == null ? 0 : 1;
	}

	public String getResult(int index, String key) {
		return KEY_MEANING.equals(key) ? "OPEN " + match : "100";
	}

	public void destroy() {
	}

	public class Grammar {
		public Grammar(String g2gFileName) throws IOException {
		}

		public void setupRecognizer() {
		}

		public void resetAllSlots() {
			words.clear();
		}

		public void addWordToSlot(String slot, String word, String pron, int weight, String tag) {
			words.add(word);
		}

		public void compile() {
		}

		public void destroy() {
		}
	}
}
