package android.speech.srec;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class Recognizer {
	public static final String KEY_CONFIDENCE = "conf";
	public static final String KEY_MEANING = "meaning";
	public static final int EVENT_INCOMPLETE = 1;
	public static final int EVENT_STARTED = 2;
	public static final int EVENT_START_OF_VOICING = 3;
	public static final int EVENT_END_OF_VOICING = 4;
	public static final int EVENT_RECOGNITION_RESULT = 5;
	public static final int EVENT_NEED_MORE_AUDIO = 6;

	public static String getConfigDir(Locale locale) { return null; }
	public Recognizer(String configFile) throws IOException { }
	public void start() { }
	public int advance() { return 0; }
	public void putAudio(InputStream audio) throws IOException { }
	public int getResultCount() { return 0; }
	public String getResult(int index, String key) { return null; }
	public void destroy() { }

	public class Grammar {
		public Grammar(String g2gFileName) throws IOException { }
		public void setupRecognizer() { }
		public void resetAllSlots() { }
		public void addWordToSlot(String slot, String word, String pron, int weight, String tag) { }
		public void compile() { }
		public void destroy() { }
	}
}
