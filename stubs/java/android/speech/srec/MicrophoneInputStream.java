package android.speech.srec;

import java.io.IOException;
import java.io.InputStream;

public final class MicrophoneInputStream extends InputStream {
	public MicrophoneInputStream(int sampleRate, int fifoDepth) throws IOException { }
	@Override
	public int read() throws IOException { return -1; }
}
