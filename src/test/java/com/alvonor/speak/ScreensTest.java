/*
 * Exercises the app's screens and home widget: the terms dialog on first start, the enable toggle
 * on Init, the exit menu, and the widget's on and off buttons. Static helpers read and write
 * settings, bond a headset, build Init through setup(), and click an options item by its title.
 * Tests then check settings, the latest dialog, the posted notification and the next started or
 * stopped service. Init.btnEnable is static, so it refers to the button of the most recently built
 * Init, and before the terms are agreed it is null.
 */
package com.alvonor.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import torravik.ly.Settings;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The application whose shadow records started and stopped services and sent broadcasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
	}

	/**
	 * Reads through the Settings singleton; returns null when the key was never saved.
	 */
	static String get(String key) {
		return Settings.singleton(RuntimeEnvironment.getApplication()).getSetting(key, null);
	}

	static void set(String key, String value) {
		Settings.singleton(RuntimeEnvironment.getApplication()).saveSetting(key, value);
	}

	/**
	 * Runs the main looper's pending tasks so work the app posted is done before the next
	 * assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Bonds one device with a fixed address and name. The toggle test shows reading can only be
	 * turned on once it is bonded.
	 */
	static void pairHeadset() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Motorola S9");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
	}

	/**
	 * setup() takes the activity through create, start and resume, so its start-up dialogs are
	 * already showing.
	 */
	static Init startInit() {
		return Robolectric.buildActivity(Init.class).setup().get();
	}

	/**
	 * Builds the options menu into a RoboMenu and finds the item whose title equals the given
	 * string resource. It passes that item to the activity's own listener, so the activity must
	 * implement OnMenuItemClickListener. An AssertionError is raised when no title matches.
	 */
	static void clickMenu(Activity activity, int title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
				((MenuItem.OnMenuItemClickListener) activity).onMenuItemClick(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no menu item " + activity.getString(title));
	}

	/**
	 * The dialog must be an AlertDialog for its shadow to return a title.
	 */
	private static String title(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getTitle().toString();
	}

	@Test
	public void firstStartShowsTermsUntilAgreedThenMainScreen() {
		Init init = startInit();
		Dialog terms = ShadowDialog.getLatestDialog();
		assertTrue(terms.isShowing());
		assertEquals(init.getString(R.string.terms_of_service_title), title(terms));
		assertEquals(View.VISIBLE, terms.findViewById(R.id.btnDecline).getVisibility());
		assertNull(get("eula"));
		// The main screen is not built until the terms are agreed, so the static button is still
		// null.
		assertNull(Init.btnEnable);

		// The policies button opens an ACTION_VIEW intent at the url_policies address.
		terms.findViewById(R.id.btnPolicies).performClick();
		Intent policies = shadowOf(init).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policies.getAction());
		assertEquals(init.getString(R.string.url_policies), policies.getDataString());

		terms.findViewById(R.id.btnIAgree).performClick();
		assertEquals("1", get("eula"));
		assertFalse(terms.isShowing());
		assertTrue(Init.btnEnable.isShown());

		// The dialog record is cleared so the latest dialog comes from the second start. With eula
		// saved, that dialog is no longer the terms.
		ShadowDialog.reset();
		startInit();
		Dialog next = ShadowDialog.getLatestDialog();
		assertFalse(init.getString(R.string.terms_of_service_title).equals(title(next)));
	}

	@Test
	public void toggleReadsOnlyWithSupportedHeadsetAndOffStopsDriving() {
		set("eula", "1");
		set("enabled", "0");
		Init init = startInit();
		// Closes the dialog shown at start so the toggle can be clicked.
		ShadowDialog.getLatestDialog().dismiss();
		// With no bonded headset the toggle shows a note, stays unchecked, keeps enabled at "0"
		// and starts no service.
		Init.btnEnable.performClick();
		Dialog note = ShadowDialog.getLatestDialog();
		assertTrue(note.isShowing());
		assertEquals(init.getString(R.string.moto_speak), title(note));
		assertEquals("0", get("enabled"));
		assertFalse(Init.btnEnable.isChecked());
		assertNull(shadowOf(app).getNextStartedService());

		pairHeadset();
		Init.btnEnable.performClick();
		assertTrue(Init.btnEnable.isChecked());
		assertEquals("1", get("enabled"));
		assertEquals(Driving.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Creating Driving posts an ongoing notification whose content intent opens Init, and
		// sends a widget update broadcast.
		Robolectric.buildService(Driving.class).create();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(R.id.notification_id);
		assertEquals("Speech is enabled.", shadowOf(shown).getContentText());
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(Init.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "android.appwidget.action.APPWIDGET_UPDATE".equals(i.getAction())));

		// A second click saves "0", stops Driving and updates the notification text.
		Init.btnEnable.performClick();
		assertEquals("0", get("enabled"));
		assertEquals(Driving.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("Speech is disabled.", shadowOf(shadowOf(nm).getNotification(R.id.notification_id)).getContentText());
	}

	@Test
	public void exitSavesStateStopsDrivingAndNextStartRestoresToggle() {
		set("eula", "1");
		set("enabled", "1");
		pairHeadset();
		Init init = startInit();
		// With enabled saved and a headset bonded, Init restores the checked toggle and starts
		// Driving.
		assertTrue(Init.btnEnable.isChecked());
		assertEquals(Driving.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The controller is kept so the service can be destroyed later, after the exit stops it.
		org.robolectric.android.controller.ServiceController<Driving> driving = Robolectric.buildService(Driving.class).create();

		clickMenu(init, R.string.menuExit);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirms the exit dialog; idle then runs the work the confirmation posted.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// prevEnabled records that reading was on at exit.
		assertEquals("1", get("prevEnabled"));
		assertEquals(Driving.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(init.isFinishing());
		driving.destroy();
		// After Driving is destroyed, enabled reads "0".
		assertEquals("0", get("enabled"));

		startInit();
		assertTrue(Init.btnEnable.isChecked());
		assertEquals("1", get("enabled"));
		// The next start turns the toggle back on and leaves prevEnabled at "3".
		assertEquals("3", get("prevEnabled"));
		assertEquals(Driving.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Saves both settings and runs an update on a new widget provider. It then reads the
	 * provider's private updateViews and inflates them into a FrameLayout, giving real views whose
	 * buttons can be clicked.
	 */
	private View widget(String enabled, String headset) throws Exception {
		set("enabled", enabled);
		set("chkMotoSpeak", headset);
		DriveSafelyWidget provider = new DriveSafelyWidget();
		provider.onReceive(app, new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		java.lang.reflect.Field views = DriveSafelyWidget.class.getDeclaredField("updateViews");
		views.setAccessible(true);
		return ((android.widget.RemoteViews) views.get(provider)).apply(app, new android.widget.FrameLayout(app));
	}

	/**
	 * Exactly one of the two buttons is GONE, which the XOR checks. The visible one is clicked,
	 * and the result is its text and the short class name of the service it started, for example
	 * "Speech off -> .Driving".
	 */
	private String tap(View widget) {
		Button on = widget.findViewById(R.id.widgetbtnDisable), off = widget.findViewById(R.id.widgetbtnEnable);
		assertTrue(on.getVisibility() == View.GONE ^ off.getVisibility() == View.GONE);
		Button shown = on.getVisibility() == View.VISIBLE ? on : off;
		shown.performClick();
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		return shown.getText() + " -> " + started.getComponent().getShortClassName();
	}

	@Test
	public void widgetShowsStateAndDisableTapStopsDriving() throws Exception {
		// In the on state the tap goes to UpdateService, and running its command stops Driving.
		assertEquals("Speech on -> .DriveSafelyWidget$UpdateService", tap(widget("1", "1")));
		Robolectric.buildService(DriveSafelyWidget.UpdateService.class).create().startCommand(0, 1);
		assertEquals(Driving.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Off with chkMotoSpeak "1" starts Driving directly, while off with "0" goes to
		// UpdateService instead.
		assertEquals("Speech off -> .Driving", tap(widget("0", "1")));
		assertEquals("Speech off -> .DriveSafelyWidget$UpdateService", tap(widget("0", "0")));
	}
}
