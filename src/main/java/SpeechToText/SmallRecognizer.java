/*
 * Listens once on the microphone for one of a caller-supplied set of phrases, using the platform's
 * embedded speech recognizer. Phrases collected through addPhrase fill the "@Opens" slot of a
 * grammar file copied into app storage, and start() compiles that grammar, plays a short beep,
 * then pumps microphone audio into the recognizer. Listening ends on a result, on any other event,
 * or on an interrupt. A ringing or active call, or a phone state of -1, makes start() return
 * Util.STOP_HERE instead. Otherwise start() returns the best "OPEN " meaning found, with that
 * prefix removed, or null.
 */
package SpeechToText;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.srec.MicrophoneInputStream;
import android.speech.srec.Recognizer;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvonor.speak.R;

import torravik.ly.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.Vector;

public class SmallRecognizer {

	/**
	 * Recognizer config directory; start() appends the baseline parameter file name to it.
	 */
	private final String SREC_DIR = Recognizer.getConfigDir(null);
	/**
	 * Caps how many ranked results onRecognitionSuccess reads, even when the recognizer reports
	 * more.
	 */
	private static final int RESULT_LIMIT = 5;
	private Recognizer mSrec;
	private Recognizer.Grammar mSrecGrammar;
	/**
	 * Duplicates are kept out by addPhrase(String); start() refuses to run while this is empty.
	 */
	private Vector<String> phraseList = new Vector<String>();
	/**
	 * -1 lets the first parsed confidence of 0 or more win.
	 */
	private int highestConf = -1;

	/**
	 * Stays null when nothing starting with "OPEN " was recognized during a start() call.
	 */
	private String resultText;
	/**
	 * Static, so it is shared by every instance; start() closes any stream left here before it
	 * opens a new one.
	 */
	private static InputStream mic;
	 private AssetFileDescriptor assetFileDescriptor ;

	/**
	 * Blocks the caller for about 300 ms. It plays the raw beep resource on the stream type Util
	 * chooses, then releases the player and closes the descriptor.
	 */
	private void playBeep(Context context)
{
	AudioManager mAudioManager = (AudioManager)context.getSystemService(android.content.Context.AUDIO_SERVICE);
  Resources res = context.getResources();
  assetFileDescriptor = res.openRawResourceFd( R.raw.beep);


  MediaPlayer mMediaPlayer = new MediaPlayer();
  
  mMediaPlayer.setVolume (100.0f   , 100.0f   );
  mMediaPlayer.setAudioStreamType( Util.getCurrentAudioStreamType(context));
   
   try {
	// A raw-resource descriptor points into the package file, so the start offset and length are
	// needed to select just the beep.
	mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
	
	mMediaPlayer.prepare();
	
	 mMediaPlayer.setVolume (100.0f   , 100.0f   );
	mMediaPlayer.start();
} catch (IllegalArgumentException e) {
	e.printStackTrace();
} catch (IllegalStateException e) {
	e.printStackTrace();
} catch (IOException e) {
	e.printStackTrace();
}
   
    // Give the beep time to play before releasing the player
    try {
    			Thread.sleep(300);
    		} catch (InterruptedException e) {
    			// kept for start(), which stops listening on it
    			Thread.currentThread().interrupt();
    		}
		   	// Releasing stops playback, so a beep longer than 300 ms is cut short.
		   	mMediaPlayer.release();
		   	try {
		   		assetFileDescriptor.close();
		   	} catch (IOException e) {
		   		e.printStackTrace();
		   	}

    
}


	/**
	 * Throws InvalidParameterException when no phrases were added. Each call builds, uses and
	 * destroys its own recognizer and grammar. It returns null when no phrase matched or when an
	 * exception in the recording part was caught.
	 */
	public String start(Context context) throws IOException,
			InvalidParameterException {
		
		if (phraseList.size() == 0)
			throw new InvalidParameterException("No phrases");

		// Reset per call, so a result from an earlier listening cannot leak into this one.
		resultText = null;
		highestConf = -1;

		// Create a new speech recognizer
		mSrec = new Recognizer(SREC_DIR + "/baseline11k.par");

		// Setup Grammar
		// Grammar contains the legal token sequences of speech input
		// Slots organize sets of related tokens
		String g2g = "VoiceDial.g2g";
		File g2gFile = new File(context.getFilesDir(), g2g);
		if(g2gFile != null) {
			Log.d("MotoSpeak", "file = " + g2gFile.getAbsolutePath() + "  file.isFile() = " + g2gFile.isFile());
		}
		
		// Copy the bundled grammar into app storage on first use
		if (!g2gFile.isFile()) {
			// The grammar bytes come from the resource with the voicedialer id.
			InputStream g2gResource = context.getResources().openRawResource(R.drawable.voicedialer);
			if(g2gResource != null) {
				// Writes to getFilesDir() under the same name as g2gFile, so later calls find the
				// file and skip the copy.
				FileOutputStream out = context.openFileOutput(g2g, Context.MODE_PRIVATE);
				byte buf[] = new byte[1024 * 16];
				int len = 0, len2 = 0;
				// Copies in 16 KB chunks until read returns -1 (or 0).
				for (; (len = g2gResource.read(buf)) > 0;) {
					out.write(buf, 0, len);
					len2 += len;
				}
				g2gResource.close();
				out.close();
			} else {
				Log.e(this.getClass().getName(), "Unable to create InputStream ");
			}
		}
		mSrecGrammar = mSrec.new Grammar(g2gFile.getAbsolutePath());

		// Slot words can only be added after setupRecognizer, and compile must follow them before
		// mSrec.start().
		mSrecGrammar.setupRecognizer();
		mSrecGrammar.resetAllSlots();
		for (Iterator<String> ie = phraseList.iterator(); ie.hasNext();) {
			String phrase = ie.next();
			// Each phrase gets weight 1 and a semantic tag that carries the phrase itself.
			mSrecGrammar.addWordToSlot("@Opens", phrase, null, 1, "V='"
					+ phrase + "'");
		}
		mSrecGrammar.compile();
		 // The beep finishes, about 300 ms of blocking, before the microphone is opened below.
		 playBeep(context);

		int event;
		// Start recording
		try {

			if (mic != null) {
				mic.close();
				mic = null;
			}
			
			try {

				// Tries 11025 Hz with a buffer of 11025 * 16 bytes. On any exception it falls back
				// to 8000 Hz with the same buffer size.
				mic = new MicrophoneInputStream(11025, 11025 * 16);

			} catch (Exception e) {
				mic = new MicrophoneInputStream(8000, 11025 * 16);
			}

			mSrec.start();

			while (true) {
				int callState = Util.getCurrentPhoneState(context);
				// Checked on every turn, before audio is fed; the finally block still closes the
				// mic and destroys the recognizer on this return.
				if(callState == TelephonyManager.CALL_STATE_RINGING || callState == TelephonyManager.CALL_STATE_OFFHOOK || callState == -1) {
					return Util.STOP_HERE;
				}
				// Thread.interrupted() clears the flag as it reads it; an interrupt re-set during
				// playBeep ends the loop here on the first turn.
				if (Thread.interrupted()) {
					Log.d("MotoSpeak", "Thread.interrupted()");
					break;
				}
				event = mSrec.advance();
				// keep feeding audio until a result or another event ends the loop
				switch (event) {

				// These events fall through to continue, so the loop advances again without
				// feeding audio.
				case Recognizer.EVENT_INCOMPLETE:

				case Recognizer.EVENT_STARTED:

				case Recognizer.EVENT_START_OF_VOICING:

				case Recognizer.EVENT_END_OF_VOICING:

					continue;

				case Recognizer.EVENT_RECOGNITION_RESULT:

					// After results are read, the switch break leads to the break after the log,
					// ending the loop.
					onRecognitionSuccess();

					break;

				case Recognizer.EVENT_NEED_MORE_AUDIO:

					// Pushes the next block of microphone audio into the recognizer.
					mSrec.putAudio(mic);

					continue;

				// Any event not listed above ends listening with whatever resultText holds.
				default:
					break;

				}
				Log.d("MotoSpeak", "default");
				break;
			}// while

		} catch (Exception e) {
			// Exceptions here are only printed, so the caller gets resultText, which is often
			// still null.
			e.printStackTrace();

		} finally {

			// The stream is closed but the static field keeps the reference; the next start()
			// closes it again before replacing it.
			if (mic != null) {
				mic.close();

			}

			// The grammar is destroyed before the recognizer that created it.
			if (mSrecGrammar != null) {
				mSrecGrammar.destroy();

			}
			if (mSrec != null) {
				mSrec.destroy();

			}

		}
		return resultText;
	}

	public void addPhrase(String[] arrPhrase) {

		if (arrPhrase != null) {
			for (int i = 0; i < arrPhrase.length; i++) {

				addPhrase(arrPhrase[i]);

			}
		}

	}

	public void addPhrase(String phrase) {

		if (!phraseList.contains(phrase))
			phraseList.add(phrase);

	}

	public void clearPhrases() {

		phraseList.clear();
	}

	/**
	 * Looks at no more than RESULT_LIMIT (5) results. highestConf starts again with each start(),
	 * so a result is taken only if it beats the best confidence of this listening. For example,
	 * "OPEN mail" at conf 60 gives "mail".
	 */
	private void onRecognitionSuccess() {
		int resultCount;
		resultCount = mSrec.getResultCount();
		for (int i = 0; i < resultCount && i < RESULT_LIMIT; i++) {
			String confidence = mSrec.getResult(i, Recognizer.KEY_CONFIDENCE);

			String meaning = mSrec.getResult(i, Recognizer.KEY_MEANING);

			String str = "conf=" + confidence + " sem=" + meaning;
			// check for top recognition results
			if (meaning.startsWith("OPEN ")
					&& highestConf < Integer.valueOf(confidence)) {
				highestConf = Integer.valueOf(confidence);
				// Drops the five characters of "OPEN ".
				resultText = meaning.substring(5);
			}

			System.out.println(str);

		}
	}
}
