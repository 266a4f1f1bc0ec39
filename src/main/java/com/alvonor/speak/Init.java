/*
 * Runs the app's main screen. It first requires the terms dialog to be accepted. It then wires the
 * enable toggle, the menu, and the ad and social links, and decides whether to start the Driving
 * service. Shared state lives in Settings string values (eula, enabled, prevEnabled, chkMotoSpeak,
 * runOnMagnet, magnetSensor, chkRunOnSpeed, lastUpdateCheck) and in static fields on Driving,
 * MySensorManager and AccelerometerListener. onCreate shows the terms dialog while eula is "0".
 * onResume does the real setup only when eula is "1", and agreeing in the dialog calls onResume
 * itself. The update check, the device note and the toggle all lead to startService.
 */
package com.alvonor.speak;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import torravik.ly.Settings;
import torravik.ly.UpdateChecker;
import torravik.ly.Util;

import java.util.Iterator;
import java.util.List;

/**
 * The activity is its own listener for menu items, dialog cancel, the toggle and view clicks, and
 * each handler tells its sources apart with equals against the stored fields.
 */
public class Init extends Activity implements OnMenuItemClickListener,
		OnCancelListener, OnCheckedChangeListener, OnClickListener {

	/**
	 * Fixed destination numbers and message bodies, used by sendSms and by the positive button of
	 * the social dialog in onClick.
	 */
	private static final String FACEBOOK_NUM = "32665";
	private static final String FACEBOOK_TXT = "fan torravik.ly";
	private static final String TWITTER_NUM = "40404";
	private static final String TWITTER_TXT = "follow drivesafely";
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; the two values only need to differ.
	 */
	private static final int DIALOG_MOTO_NOTE = 200;
	private static final int DIALOG_IS_MOTO = 678;
	private AlertDialog eulaDialog;
	private Button btnIAgree, btnDecline;
	/**
	 * Public and static, so it can be reached without an Init instance; it is looked up in
	 * startApp, so it stays null until the terms are accepted and onResume has run.
	 */
	public static ToggleButton btnEnable;
	private MenuItem mnuResponder, mnuAccount, mnuExit, mnuPreferences;
	/**
	 * Singletons whose static mSensorManager fields onResume fills or clears as the sensor options
	 * change.
	 */
	private MySensorManager mySensorManager = MySensorManager
			.getInstance();
	private AccelerometerListener accelerometerListener = AccelerometerListener
			.getInstance();
	private TextView txtAd;
	private TextView linkText;
	private ImageButton btnTwitter, btnFacebook;
	/**
	 * Time in milliseconds of the last unanswered click on a social button; 0 means none is
	 * pending.
	 */
	private long lastClick = 0;
	private TableRow trSocial, trAd;
	private Button btnPolicies;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// A 16-character serial hides the ad row, and any other length shows the ad and hides the
		// social row; a 15-character serial, for example, still shows the ad.
		if (hasFocus) {
			if (Settings
					.singleton(Init.this)
					.getSetting("serial", "")
					.length() == 16) {
				// Skips the change if either row has not been looked up.
				if (trSocial != null && trAd != null) {

					trAd.setVisibility(View.GONE);
				}
			} else {
				if (trSocial != null && trAd != null) {
					trAd.setVisibility(View.VISIBLE);
					trSocial.setVisibility(View.GONE);
				}
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView, which is why this runs
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		System.out.println("In INIT created");
		setContentView(R.layout.main);
		trSocial = (TableRow) findViewById(R.id.trSocial);
		trAd = (TableRow) findViewById(R.id.trAd);
		txtAd = (TextView) findViewById(R.id.txtAd);
		btnTwitter = (ImageButton) findViewById(R.id.btnTwitter);
		btnFacebook = (ImageButton) findViewById(R.id.btnFacebook);

		txtAd.setOnClickListener(this);
		btnFacebook.setOnClickListener(this);
		btnTwitter.setOnClickListener(this);
		// Only the terms dialog is built here; the rest of setup waits for onResume to see eula
		// "1".
		if (Settings.singleton(this)
				.getSetting("eula", "0").equals("0"))
			createEulaDialog(
					this,
					getResources().getString(R.string.terms_of_service_title),
					"");

		super.onCreate(savedInstanceState);

	}

	/**
	 * Either turns driving off and shows the device note when chkMotoSpeak is "0", or restores the
	 * toggle, seeds first-run defaults and runs the update check before starting the service.
	 */
	public void startApp() {
		btnEnable = (ToggleButton) findViewById(R.id.btnEnable);
		linkText = (TextView) findViewById(R.id.LinkText);
		linkText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TelephonyManager t = (TelephonyManager) Init.this
						.getSystemService(Context.TELEPHONY_SERVICE);
				// The phone's device id is appended to the configured URL, so the opened page
				// receives it.
				String url = Init.this.getResources().getString(
						R.string.motoURL)
						+ t.getDeviceId();
				Intent ii = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				Init.this.startActivity(ii);
			}
		});
		btnEnable.setOnCheckedChangeListener(this);

		// "3" means the Exit menu left no record; "1" or "0" is the toggle state saved at exit.
		String prevEnabledStr = Settings.singleton(Init.this).getSetting(
				"prevEnabled", "3");

		new DriveSafely().findDeviceName(false, Init.this);
		if (Settings
				.singleton(this)
				.getSetting("chkMotoSpeak", "0")
				.equals("0")) {
			// A running service is stopped because the device setting is off.
			if (Driving.driving != null)
				stopService(new Intent(Init.this, Driving.class));
			showDialog(DIALOG_MOTO_NOTE);
		} else {

			// so turn it on onstartup
			if (Settings
					.singleton(Init.this)
					.getSetting("enabled", "-3")
					.equals("-3")) {
				// enabled still at its default "-3" means the key was never written, so the first
				// launch turns on enabled, the device check and the magnet start.
				Settings.singleton(Init.this).saveSetting(
						"enabled", "1");
				Settings.singleton(Init.this).saveSetting(
						"chkMotoSpeak", "1");
				Settings.singleton(Init.this).saveSetting(
						"runOnMagnet", "1");
			}
			// Restores the toggle saved at exit, copies it into enabled, then resets prevEnabled
			// to "3" so the restore happens only once.
			if (prevEnabledStr.equals("1")) {
				System.out.println(" set  prev enabled =" + prevEnabledStr);

				// The checked-change listener is already attached, so a real state change here
				// runs onCheckedChanged, which saves enabled and may start or stop the service.
				btnEnable.setChecked(Settings
						.singleton(this)
						.getSetting("prevEnabled", "1")
						.equals("1"));
				Settings.singleton(Init.this).saveSetting(
						"enabled", prevEnabledStr);
				Settings.singleton(Init.this).saveSetting(
						"prevEnabled", "3");
			} else
				btnEnable.setChecked(Settings
						.singleton(this)
						.getSetting("enabled", "0")
						.equals("1"));

			UpdateChecker updateChecker = new UpdateChecker();
			// A stored "1" marks first use. The current time is saved, but lastUpdateTime keeps
			// the value 1, so the two-day test below passes and a check runs at once.
			long lastUpdateTime = Long
					.parseLong(Settings.singleton(Init.this).getSetting(
							"lastUpdateCheck", "1"));
			if (lastUpdateTime == 1) // first time use
			{
				Settings.singleton(Init.this).saveSetting(
						"lastUpdateCheck",
						String.valueOf(System.currentTimeMillis()));
			}

			// 86400000 ms is one day, so a check runs once more than 172800000 ms have passed;
			// that int product is below 2147483647, so it does not overflow.
			if (lastUpdateTime + (86400000 * 2) < System.currentTimeMillis()) // two days
			{
				// Any exception, such as a missing package entry, skips both the update dialog and
				// startService.
				try {
					ComponentName cn = new ComponentName(this, Init.class);
					String versionName = getPackageManager().getPackageInfo(
							cn.getPackageName(), 0).versionName;
					// The time is saved before the update request, so a check that throws still
					// waits two days before the next attempt.
					Settings.singleton(Init.this).saveSetting(
							"lastUpdateCheck",
							String.valueOf(System.currentTimeMillis()));
					boolean hasUpdate = updateChecker.hasUpdate(
							getResources().getString(R.string.updateURL), versionName);
					if (hasUpdate) {
						final Init activity = this;
						Dialog ad = new AlertDialog.Builder(
								Init.this)
								.setIcon(
										android.R.drawable.stat_sys_download)
								.setTitle(R.string.alert_dialog_update_title)
								.setMessage(R.string.alert_dialog_update_text)
								.setPositiveButton(
										R.string.alert_dialog_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												Intent ii = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse(activity
																.getResources()
																.getString(
																		R.string.downloadURL)));
												activity.startActivity(ii);
												// The process ends right after handing off to the
												// download page, so on this path the service is not
												// started.
												System.exit(0);
												/* User clicked OK. */

											}
										})
								.setNegativeButton(
										R.string.alert_dialog_cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												startService();
												/* User clicked Cancel. */

											}
										}).create();
						ad.show();

					} else
						startService();
				} catch (Exception e) {
				}
			} else
				startService();
		}

	}

	/**
	 * Builds and shows the terms dialog. Agreeing stores eula "1" and runs the setup path.
	 * Declining, or pressing Back while eula is still "0", ends the process.
	 */
	private void createEulaDialog(Init init, String title, String msg) {
		View eulaView = LayoutInflater.from(this).inflate(R.layout.terms_of_service,
				null);
		btnIAgree = (Button) eulaView.findViewById(R.id.btnIAgree);
		btnDecline = (Button) eulaView.findViewById(R.id.btnDecline);
		btnPolicies = (Button) eulaView.findViewById(R.id.btnPolicies);
		btnPolicies.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent ii = new Intent(Intent.ACTION_VIEW, Uri
						.parse(Init.this.getResources().getString(
								R.string.url_policies)));
				startActivity(ii);
			}
		});
		btnIAgree.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Settings.singleton(init).saveSetting("eula",
						"1");
				// The activity is already resumed, so onResume is called directly; its eula check
				// now passes, and startApp and the sensor setup run.
				onResume();

				eulaDialog.dismiss();
			}
		});
		btnDecline.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Settings.singleton(init).saveSetting("eula",
						"0");
				System.exit(0);
			}
		});
		// show() returns the dialog, so eulaDialog is set before any button can call dismiss.
		eulaDialog = new AlertDialog.Builder(init).setTitle(title).setView(
				eulaView).show();
		eulaDialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (Settings.singleton(Init.this)
							.getSetting("eula", "0")
							.equals("0"))
						System.exit(0);
				}

				// Returning false keeps the normal key handling, so Back still cancels the dialog
				// once the terms are accepted.
				return false;
			}
		});

	}

	/**
	 * Sends both fixed texts through the default SMS manager, with no sent or delivery callbacks.
	 */
	protected void sendSms() {
		SmsManager manager = SmsManager.getDefault();
		manager.sendTextMessage(TWITTER_NUM, null, TWITTER_TXT, null, null);
		manager.sendTextMessage(FACEBOOK_NUM, null, FACEBOOK_TXT, null, null);
	}

	/**
	 * Clears runOnSpeed if it is set. When no Driving instance is live and enabled reads "1", it
	 * starts the service; any exception is printed and swallowed.
	 */
	private void startService() {
		if (Settings.singleton(Init.this)
				.getSetting("runOnSpeed", "0").equals("1"))
			Settings.singleton(Init.this).saveSetting(
					"runOnSpeed", "0");

		if (Driving.driving == null) {
			try {
				if (Settings.singleton(Driving.driving)
						.getSetting("enabled", "0")
						.equals("1")) {
					Intent intent = new Intent(Init.this, Driving.class);
					startService(intent);
				}
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * Scans every sensor for the given type and returns false when the sensor service or its list
	 * is null.
	 */
	private boolean hasSensor(int sensorConst) {
		SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (sm != null) {
			List<Sensor> deviceSensors = sm.getSensorList(Sensor.TYPE_ALL);
			if (deviceSensors != null) {
				for (Iterator<Sensor> i = deviceSensors.iterator(); i.hasNext();) {
					Sensor s = i.next();
					if (s.getType() == sensorConst)
						return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onStop() {
		// Settings.isForeground is a static flag that this activity clears here and sets again in
		// onPause.
		Settings.isForeground = false;
		super.onStop();
	}

	@Override
	public void onStart() {
		// For a "notify" launch, if a process named "com.torravik.ly" is running, onStop is
		// called directly, which clears Settings.isForeground.
		boolean notify = getIntent().getBooleanExtra("notify", false);
		// When the launch intent carries notify, running processes are matched by name before
		// super.onStart runs.
		if (notify) {
			ActivityManager activityManager = (ActivityManager) this
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> procInfos = activityManager
					.getRunningAppProcesses();
			boolean appFound = false;
			for (int i = 0; i < procInfos.size(); i++) {
				if (procInfos.get(i).processName.equals("com.torravik.ly")) {
					appFound = true;
					break;
				}
			}

			if (appFound) {
				onStop();

			}
		}
		super.onStart();
	}

	@Override
	public void onPause() {
		if (!Settings.isForeground) {
			Settings.isForeground = true;

		}
		super.onPause();
	}

	@Override
	public void onResume() {

		// Everything below needs eula "1"; before the terms are agreed, only super.onResume runs.
		String eula = Settings.singleton(Init.this).getSetting(
				"eula", "0");
		if (eula.equals("1")) {
			startApp();
			btnEnable
					.setChecked(Settings.singleton(this)
							.getSetting("enabled", "0")
							.equals("1"));
			if (mySensorManager != null)
				mySensorManager.setContext(getApplicationContext());

			// mag sensor
			if (this.hasSensor(Sensor.TYPE_MAGNETIC_FIELD)) {
				if (Settings.singleton(this)
						.getSetting("runOnMagnet", "0")
						.equals("1")) {

					// magnetSensor "1" records that the listener is registered, so later resumes
					// skip registering it again.
					if (Settings
							.singleton(this)
							.getSetting("magnetSensor", "0")
							.equals("0")) {
						Log.i("MotoSpeak", " Start Sensor");
						// The shared SensorManager is fetched once and also handed to the
						// singleton.
						if (MySensorManager.mSensorManager == null) {
							MySensorManager.mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
							mySensorManager
									.setSensorMgr(MySensorManager.mSensorManager);

						}
						MySensorManager.mSensorManager.registerListener(
								mySensorManager.mListener,
								MySensorManager.mSensorManager.getDefaultSensor(
										Sensor.TYPE_MAGNETIC_FIELD),
								SensorManager.SENSOR_DELAY_NORMAL);
						Settings.singleton(this).saveSetting(
								"magnetSensor", "1");
					}
				} else {
					// With the option off, the listener is unregistered and the shared manager is
					// set to null, so the next enable fetches a new one; magnetSensor and mag are
					// reset.
					if (MySensorManager.mSensorManager != null) {
						MySensorManager.mSensorManager
								.unregisterListener(mySensorManager.mListener);
						MySensorManager.mSensorManager = null;
						Settings.singleton(this).saveSetting(
								"magnetSensor", "0");
						Settings.singleton(this).saveSetting(
								"mag", "0");
					} else
						Settings.singleton(this).saveSetting(
								"magnetSensor", "0");
				}
			}// end mag sensor

			if (accelerometerListener != null)
				accelerometerListener.setContext(getApplicationContext());
			if (Settings.singleton(this).getSetting(
					"chkRunOnSpeed", "0").equals("1")) {

				if (AccelerometerListener.mSensorManager == null) {
					Log.i("MotoSpeak", " init mSensorManager");
					AccelerometerListener.mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
					mySensorManager
							.setSensorMgr(MySensorManager.mSensorManager);
				}
				// Registers for the first accelerometer in the list at game rate, so that list
				// must not be empty.
				AccelerometerListener.mSensorManager.registerListener(
						accelerometerListener.mListener,
						AccelerometerListener.mSensorManager.getSensorList(
								Sensor.TYPE_ACCELEROMETER).get(0),
						SensorManager.SENSOR_DELAY_GAME);

			} else {
				// With speed detection off, the speed logic is stopped and the manager is dropped,
				// so a later enable fetches it again.
				accelerometerListener.stopSpeedListener();
				if (AccelerometerListener.mSensorManager != null) {
					AccelerometerListener.mSensorManager.unregisterListener(
							accelerometerListener.mListener);
					AccelerometerListener.mSensorManager = null;
				}
			}

		}

		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu men) {

		// All four items use this activity as their click listener, and onMenuItemClick matches
		// them against these fields.
		mnuResponder = men.add(getResources().getString(R.string.response));
		mnuResponder.setIcon(android.R.drawable.ic_menu_revert);
		mnuResponder.setOnMenuItemClickListener(this);

		mnuAccount = men
				.add(getResources().getString(R.string.menuAccount));
		mnuAccount.setIcon(android.R.drawable.ic_menu_info_details);
		mnuAccount.setOnMenuItemClickListener(this);

		mnuPreferences = men
				.add(getResources().getString(R.string.preferences));
		mnuPreferences.setIcon(android.R.drawable.ic_menu_preferences);
		mnuPreferences.setOnMenuItemClickListener(this);

		mnuExit = men.add(getResources().getString(R.string.menuExit));
		mnuExit.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		mnuExit.setOnMenuItemClickListener(this);

		return super.onCreateOptionsMenu(men);
	}

	/**
	 * Preferences and the responder open only when chkMotoSpeak is "1" and otherwise show the
	 * device note; Account always opens. It always returns false, so normal menu handling goes on.
	 */
	public boolean onMenuItemClick(MenuItem mi) {
		if (mi.equals(mnuPreferences)) {
			if (Settings
					.singleton(this)
					.getSetting("chkMotoSpeak", "0")
					.equals("1")) {
				Intent intent = new Intent(Init.this,
						SettingsPrefrences.class);
				startActivityForResult(intent, 1);
			} else
				showDialog(DIALOG_MOTO_NOTE);
		} else if (mi.equals(mnuAccount)) {
			Intent intent = new Intent(Init.this, AccountDialog.class);
			startActivityForResult(intent, 1);
		} else if (mi.equals(mnuResponder)) {
			if (Settings
					.singleton(this)
					.getSetting("chkMotoSpeak", "0")
					.equals("1")) {
				Intent intent = new Intent(Init.this,
						AutoResponderActivity.class);
				startActivityForResult(intent, 2);
			} else
				showDialog(DIALOG_MOTO_NOTE);
		} else if (mi.equals(mnuExit)) {
			final Init activity = this;
			Dialog ad = new AlertDialog.Builder(Init.this).setIcon(
					android.R.drawable.stat_sys_warning).setTitle(
					R.string.alert_dialog_two_buttons_msg).setMessage(
					R.string.alert_dialog_two_buttons2_msg).setPositiveButton(
					R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The toggle is saved into both enabled and prevEnabled, so startApp
							// can restore it on the next launch. Then exit is flagged, the service
							// is stopped, magnetSensor ends at "0" and the magnet manager is
							// dropped before finish.
							boolean enabled = btnEnable.isChecked();
							System.out
									.println(" ************* DriveSafelyWidget.onReceive()-5");
							Settings.singleton(activity).saveSetting(
									"enabled",
									enabled ? "1" : "0");

							Intent driving = new Intent(activity,
									Driving.class);
							Settings.singleton(activity).saveSetting(
									"exit", "1");
							Settings.singleton(activity).saveSetting(
									"prevEnabled",
									enabled ? "1" : "0");
							activity.stopService(driving);
							// force off

							Settings.singleton(activity).saveSetting(
									"magnetSensor", "1");
							Settings.singleton(activity).saveSetting(
									"magnetSensor", "0");

							if (MySensorManager.mSensorManager != null)
								MySensorManager.mSensorManager = null;
							activity.finish();
							/* User clicked OK. */
						}
					}).setNegativeButton(R.string.alert_dialog_cancel,
					null).create();
			ad.show();
		}
		return false;
	}

	public void onCancel(DialogInterface dia) {
	}

	/**
	 * Saves the new state and refreshes the audio and notification of a running service. Then it
	 * starts or stops the service.
	 */
	public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
		Log.d("MotoSpeak", "\n\n\t\t  In INIT   toggle button changed =  "
				+ isChecked);
		Settings.singleton(Init.this).saveSetting(
				"enabled", isChecked ? "1" : "0");
		if (Driving.driving != null) {
			Driving.driving.playStop();
			Driving.driving.updateNotification();
		}
		if (isChecked) {
			new DriveSafely().findDeviceName(false, Init.this);
			// With chkMotoSpeak off, enabled is forced to "0" and the device note is shown.
			if (Settings
					.singleton(this)
					.getSetting("chkMotoSpeak", "0")
					.equals("1")) {
				Settings.singleton(Init.this).saveSetting(
						"enabled", "1");
				startService();
			} else {
				Log.d("MotoSpeak", "No device found init");
				Settings.singleton(Init.this).saveSetting(
						"enabled", "0");
				showDialog(DIALOG_MOTO_NOTE);
			}
			// Syncing the toggle with enabled fires this listener again only when the state
			// differs. For example, checking it while chkMotoSpeak is "0" flips it to false, which
			// saves "0" and stops the service.
			btnEnable
					.setChecked(Settings.singleton(this)
							.getSetting("enabled", "0")
							.equals("1"));
		} else
			stopService(new Intent(Init.this, Driving.class));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The ad opens the purchase page at once, but a social button acts only on a second click
	 * within 1000 ms.
	 */
	public void onClick(View v) {
		if (v.equals(txtAd)) {
			Intent ii = new Intent(Intent.ACTION_VIEW, Uri
					.parse(getResources().getString(R.string.purchaseURL)));
			startActivity(ii);
		} else {
			// Example: a click at time t sets lastClick to t. A click at t+400 passes t+1000 >
			// t+400 and acts, and lastClick goes back to 0, so a third click starts over.
			if (lastClick + 1000 > System.currentTimeMillis()) {
				if (v.equals(btnFacebook)) {
					final Init activity = this;
					Dialog ad = new AlertDialog.Builder(Init.this)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(R.string.facebookTitle)
							.setMessage(R.string.facebookMessage)
							.setPositiveButton(
									R.string.facebookYesButton,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Yes sends the fixed SMS and then opens the page,
											// while No only opens the page.
											SmsManager manager = SmsManager
													.getDefault();
											manager.sendTextMessage(
													Init.FACEBOOK_NUM, null,
													Init.FACEBOOK_TXT, null,
													null);
											Intent ii = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse(activity
															.getResources()
															.getString(
																	R.string.facebookURL)));
											activity.startActivity(ii);

											/* User clicked OK. */
										}
									})
							.setNegativeButton(
									R.string.facebookNoButton,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											Intent ii = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse(activity
															.getResources()
															.getString(
																	R.string.facebookURL)));
											activity.startActivity(ii);
											/* User clicked Cancel. */

										}
									}).create();
					ad.show();
				} else if (v.equals(btnTwitter)) {
					Intent ii = new Intent(Intent.ACTION_VIEW, Uri
							.parse(getResources().getString(R.string.twitterURL)));
					startActivity(ii);
				}
				lastClick = 0;
			} else
				lastClick = System.currentTimeMillis();
		}
	}

	/**
	 * showDialog calls this once per id and reuses the result afterwards; an unknown id returns
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_MOTO_NOTE:
			dialog = new AlertDialog.Builder(Init.this)
					.setTitle(
							getResources().getString(R.string.moto_speak))
					.setMessage(
							getResources().getString(R.string.moto_speak_msg))
					.setPositiveButton(
							getString(R.string.yes_action),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int whichButton) {
									// The device id is appended to the URL, as in startApp's link
									// handler.
									TelephonyManager t = (TelephonyManager) Init.this
											.getSystemService(Context.TELEPHONY_SERVICE);
									String url = getResources().getString(
											R.string.motoURL)
											+ t.getDeviceId();
									Util.playRes(R.raw.moto_speak, Init.this);

									Intent ii = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse(url));
									Init.this.startActivity(ii);

								}
							})
					.setNegativeButton(
							getString(R.string.no_action),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int whichButton) {
									// Declining stores chkMotoSpeak "0", so Preferences, the
									// responder and the toggle keep showing this note.
									Settings.singleton(Init.this)
											.saveSetting(
													"chkMotoSpeak",
													"0");

								}
							}).create();
			break;
		// Yes stores chkMotoSpeak "1", and No only dismisses.
		case DIALOG_IS_MOTO:
			dialog = new AlertDialog.Builder(Init.this)
					.setTitle(
							getResources().getString(R.string.moto_speak))
					.setMessage("Do you have Motorola Headset?")
					.setPositiveButton(
							getString(R.string.yes_action),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int whichButton) {
									Settings.singleton(Init.this)
											.saveSetting(
													"chkMotoSpeak",
													"1");

								}
							})
					.setNegativeButton(
							getString(R.string.no_action),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int whichButton) {
									dismissDialog(DIALOG_IS_MOTO);

								}
							}).create();
			break;
		}
		return dialog;
	}
}
