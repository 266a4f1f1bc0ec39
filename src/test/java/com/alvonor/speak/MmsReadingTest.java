package com.alvonor.speak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** J5: an incoming MMS is read aloud with its sender, subject and text. */
@RunWith(RobolectricTestRunner.class)
public class MmsReadingTest {

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
	}

	@Test
	public void wapPushReadsTheMmsBeingDeliveredOnceWithSenderSubjectAndText() throws Exception {
		SQLiteDatabase mms = Phone.mms();
		// an older MMS still unread, as a driver leaves them
		mms.execSQL("INSERT INTO pdu VALUES (20, 1, 0, 'Second')");
		mms.execSQL("INSERT INTO part VALUES (1, 20, 'text/plain', 'Read before', NULL)");
		// The older MMS, id 20, is stored before Driving starts. It must not be read.
		mms.execSQL("INSERT INTO addr VALUES (1, 20, 137, '5550000000')");
		Robolectric.buildService(Driving.class).create();

		// The MMS type must match the manifest filter's data type for the receiver to be found.
		Phone.broadcast(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED").setType("application/vnd.wap.mms-message"));
		Intent started = shadowOf(Phone.app()).getNextStartedService();
		assertEquals(MmsService.class.getName(), started.getComponent().getClassName());
		// The started intent is only recorded, so MmsService is created and run by hand with it.
		Robolectric.buildService(MmsService.class, started).create().startCommand(0, 1);
		// the new MMS lands as its download ends: its SMIL and text parts, recipient and sender
		Thread.sleep(3000);
		mms.execSQL("INSERT INTO pdu VALUES (21, 1, 0, 'Lunch')");
		mms.execSQL("INSERT INTO part VALUES (2, 21, 'application/smil', '<smil/>', NULL)");
		mms.execSQL("INSERT INTO part VALUES (3, 21, 'text/plain', 'See you at noon', NULL)");
		mms.execSQL("INSERT INTO addr VALUES (2, 21, 151, '5559999999')");
		mms.execSQL("INSERT INTO addr VALUES (3, 21, 137, '5551234567')");
		Phone.awaitReading(30000);

		// Exactly one entry: the new MMS is read once and the older one not at all. The sender's
		// digits are spoken one by one.
		assertEquals(Arrays.asList("New SMS from 5 5 5 1 2 3 4 5 6 7, subject Lunch, See you at noon"), TestHost.spoken());
	}
}
