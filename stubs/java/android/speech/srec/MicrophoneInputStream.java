package android.speech.srec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the device microphone of the platform speech engine (android.speech.srec), which
 * current Android no longer has. What the driver says comes from a setting: the system property
 * "speak.microphone" names a text file with one utterance per line, and each stream opened (one
 * per listening) gives the next line as its bytes. No property, or no lines left: silence.
 */
public final class MicrophoneInputStream extends InputStream {

	private static final String PROPERTY = "speak.microphone";

	private static String file;
	private static int nextLine;

	private final InputStream utterance;

	/**
	 * sampleRate and fifoDepth are ignored in this stub, while the platform class records from the
	 * microphone at that rate.
	 */
	public MicrophoneInputStream(int sampleRate, int fifoDepth) throws IOException {
		utterance = new ByteArrayInputStream(nextUtterance().getBytes(StandardCharsets.UTF_8));
	}

	private static synchronized String nextUtterance() throws IOException {
		String path = System.getProperty(PROPERTY);
		if (path == null) return "";
		// a newly named file is read from its first line
		if (!path.equals(file)) {
			file = path;
			nextLine = 0;
		}
		List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
		return nextLine < lines.size() ? lines.get(nextLine++) : "";
	}

	@Override
	public int read() throws IOException {
		return utterance.read();
	}
}
