/*
 * Tests what happens after an incoming SMS is read aloud and the driver answers. Each test writes
 * the driver's replies to a temporary file named by the speak.microphone system property, then
 * delivers an SMS with Phone.receiveSms and waits for the reading to end. It then checks
 * TestHost's record of what was spoken or played, and which activity was started. setUp saves
 * chkVoiceCommand and chkMotoSpeakPrivacy as 1, adds an accelerometer and creates the Driving
 * service before the SMS arrives. tearDown clears the property so one test's script cannot reach
 * the next.
 */
package com.alvonor.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import torravik.ly.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J19: after an SMS is read, what the driver says to the microphone is acted on. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		Settings.singleton(Phone.app()).saveSetting("chkVoiceCommand", "1");
		Settings.singleton(Phone.app()).saveSetting("chkMotoSpeakPrivacy", "1");
		// Driving listens to the accelerometer (shake to stop) while it plays
		SensorManager sensors = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
		// Without a registered accelerometer the sensor manager would report none of that type.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Only create() runs; no start command is sent to the service.
		Robolectric.buildService(Driving.class).create();
	}

	@After
	public void tearDown() {
		// System properties outlive a test in the same JVM, so the script path is removed here.
		System.clearProperty("speak.microphone");
	}

	@Test
	public void callBackCallsTheSender() throws Exception {
		say("call back");
		Phone.receiveSms("5551234567", "Are you coming");
		Phone.awaitReading(20000);

		// TestHost.spoken keeps only speech-request URLs, so clips such as the beep are left out;
		// the sender's number is read digit by digit.
		assertEquals(Arrays.asList("New SMS from 5 5 5 1 2 3 4 5 6 7, Are you coming"), TestHost.spoken());
		Intent call = shadowOf(Phone.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234567", call.getDataString());
	}

	@Test
	public void unknownPhrasePlaysTheNotUnderstoodPromptsThenGivesUp() throws Exception {
		// Three unrecognized utterances, one for each time the app listens, so the prompt cycle
		// runs three times.
		say("open the window", "open the window", "open the window");
		Phone.receiveSms("5551234567", "Are you coming");
		Phone.awaitReading(20000);

		List<String> clips = new ArrayList<String>();
		for (String source : TestHost.played) {
			if (source.startsWith("raw:")) {
				clips.add(source);
			}
		}
		// Each round is prompt, beep, then a not-understood clip that changes with the attempt; an
		// exact match proves no fourth round was played.
		assertEquals(Arrays.asList("raw:saycommand", "raw:beep", "raw:notunderstand", "raw:saycommand", "raw:beep",
				"raw:notunderstand2", "raw:saycommand", "raw:beep", "raw:notunderstand3"), clips);
		// Null means no activity was started, so giving up places no call.
		assertNull(shadowOf(Phone.app()).getNextStartedActivity());
	}

	/** What the driver says, one utterance per listening, through the microphone stand-in. */
	private static void say(String... utterances) throws Exception {
		// Files.write puts each utterance on its own line; the file is removed when the JVM exits.
		File said = File.createTempFile("said", ".txt");
		said.deleteOnExit();
		Files.write(said.toPath(), Arrays.asList(utterances));
		System.setProperty("speak.microphone", said.getPath());
	}
}
