package com.alvonor.speak.media;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

public class StreamingMediaPlayer {
	public StreamingMediaPlayer(Context context) { }
	public void startStreaming(String phoneNumber, String callerName) throws IOException { }
	public MediaPlayer createMediaPlayer(File file, String fileName) throws IOException { return null; }
}
