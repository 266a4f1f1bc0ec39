/*
 * Polls one email account for new messages on a background thread and feeds them into the shared
 * mail queue of Driving.driving, then starts a thread running Driving.driving to handle them.
 * startListener or start records the new thread's id in the account. run() keeps looping only
 * while the settings allow it, the account's read flag is set, and that id still matches, so a
 * newer thread or a cleared flag ends older loops. Each pass fetches mail through ImapClient, but
 * only when the queue is empty. It enqueues messages newer than the account's last read date,
 * saves that date, and sleeps for the account's check frequency. Once the account's connection
 * count reaches FAILURE, the account is switched off, ReadEmails.handler is told, and Driving runs
 * with connectionFailed set.
 */
package com.android.email.service;

import android.os.Message;
import android.util.Log;

import com.alvonor.speak.Driving;
import com.alvonor.speak.R;
import com.alvonor.speak.data.EmailDAO;
import com.alvonor.speak.email.ImapClient;
import com.alvonor.speak.model.EmailAccount;

import torravik.ly.Settings;
import torravik.ly.email.MailMessage;

import java.util.Date;
import java.util.Iterator;
import java.util.Queue;

public class MailReceiver implements Runnable {

	/**
	 * Static, so it is shared by all receivers and tracks whether the one Driving thread has been
	 * started.
	 */
	private static boolean threadRunning = false;

	private EmailAccount emailAccount;

	/**
	 * Only reset and logged in this class; the failure check reads the account's own count.
	 */
	private int connectionCount;
	private final int FAILURE = 2;

	private final int RESET = 0;

	private ImapClient imapClient;

	private static int mailId;
	/**
	 * Replaced by the constructor, start and startListener, so the synchronized block locks
	 * whichever object is current when it is entered.
	 */
	private static Object lockObject;

	private Date receiveDate;

	private Queue<MailMessage> message;
	/**
	 * Same queue object as Driving.driving._mailQueue; it stays null if Driving.driving was null
	 * at construction.
	 */
	private Queue<MailMessage> _mailQueue = null;

	private Thread drivingThread;
	private Thread emailThread;

	private boolean debug = true;

	public MailReceiver() {

		lockObject = new Object();
		if (Driving.driving != null)
			_mailQueue = Driving.driving._mailQueue;
	}

	public EmailAccount getEmailAccount() {
		return emailAccount;
	}

	public void setEmailAccount(EmailAccount emailAccount) {
		this.emailAccount = emailAccount;
	}

	/**
	 * Does nothing when Driving.driving is null. emailAccount must be set first.
	 */
	public void start() {
		lockObject = new Object();

		if (Driving.driving != null) {

			_mailQueue = Driving.driving._mailQueue;

			drivingThread = new Thread(Driving.driving);
			Thread t = new Thread(this);
			// run() polls only on the thread whose id the account holds
			emailAccount.setEmailAccountId(t.getId());
			t.start();
		}
	}

	public void run() {
		
			Log.d("MotoSpeak", " In RUN");
			// An emailAccount setting of "0" ends the thread before any polling.
			if(Settings.singleton(Driving.driving).getSetting(Driving.driving.getResources().getString(R.string.emailAccount),
					"0").equals("0")) {
				Log.d("<<MailReceiver >> ", "Returning from mailReceicer");
				Log.d("<<MailReceiver >> ", "End of Thread ");
				return;
			}
			// Each of the exits below is re-checked once per pass, which can mean after a sleep of
			// several minutes.
			while (Settings.singleton(Driving.driving)
					.getSetting("enabled", "0").equals("1")) {
					if(! Settings.singleton(Driving.driving)
							.getSetting("playEmailSetting", "0").equals("1")) {
							break;
					}
					
					
					if(! Settings.singleton(Driving.driving)
							.getSetting("noConnectivity", "0").equals("0")) {
							break;
					}
					// only the thread registered for this account keeps polling
					if (Thread.currentThread().getId() != emailAccount
							.getEmailAccountId()) {

						Log.d("MotoSpeak", " MailReceiver : Thread id ="
								+ Thread.currentThread().getId());
						Log.d("MotoSpeak",
								" MailReceiver : emailAccount id ="
										+ emailAccount.getEmailAccountId());
						Log.d("MailReceiver", " Thread stopp by id");
						break;

					}

					// stopListening in ReadEmails and EmailOperation.stopReading clear this flag.
					if (!emailAccount.isRead()) {
						Log.d("<< MailReceiver>>", "stop Listening = "
								+ emailAccount.getEmailId());

						break;
					}

					// With FAILURE at 2, polling goes on while the count is 0 or 1.
					if (emailAccount.getConnectionCount() < FAILURE) {
						// Fetching is skipped while queued mail is still waiting, but the
						// Driving-thread step and the sleep still run.
						if (_mailQueue != null && _mailQueue.size() == 0) {
							synchronized (lockObject) {
								Log.d("\n\n<<MailReceiver>>",
										"Accuire Lock  on ="
												+ emailAccount.getEmailId());

								imapClient = new ImapClient();

								// A connected fetch resets both the local and the account failure
								// counts. A failed one only logs.
								if (imapClient.getMail(emailAccount).equals(
										ImapClient.CONNECTED)) {
									connectionCount = RESET;

									emailAccount.setConnectionCount(RESET);
								} else {
									Log.i(
											"<< MailReceiver>>",
											" not connected = "
													+ connectionCount
													+ "emailAccount ="
													+ emailAccount
															.getEmailId());

								}
								// Read even after a failed connection; a null queue is handled
								// just below.
								message = imapClient.getMailQueues();

							}

							Log.d("\n\n<<MailReceiver>>",
									"Release Lock on =  "
											+ emailAccount.getEmailId());

							// With nothing fetched, it waits a fixed 60 s and retries, skipping
							// the Driving-thread step.
							if (message == null) {

								try {
									Thread.sleep(60000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								continue;
							}
							MailMessage newEmail = null;
							Iterator<MailMessage> it = message.iterator();
							// Starts at the stored date and moves to each enqueued message's date,
							// so afterwards it holds the date of the last message queued in
							// iteration order.
							receiveDate = emailAccount.getLastEmailReadDate();
							Log.i("<<MailReceicver>>", " recive Date = "
									+ receiveDate);

							while (it.hasNext()) {

								newEmail = it.next();
								newEmail.setEmailId(emailAccount.getEmailId());
								if (emailAccount.getStore().equalsIgnoreCase(
										"imap")) {
									// skip messages not newer than the last one read before this poll
									if (emailAccount.getLastEmailReadDate() == null
											|| !(emailAccount.getLastEmailReadDate()
													.equals(newEmail
															.getReceiveDate()) || emailAccount.getLastEmailReadDate()
													.after(newEmail
															.getReceiveDate()))) {

										// Example: with a last read date of 10:00, messages dated
										// 09:50, 10:00 and 10:05 give only the 10:05 message, and
										// receiveDate becomes 10:05.
										mailId = newEmail.getMessageNumber();
										receiveDate = newEmail.getReceiveDate();
										_mailQueue.add(newEmail);
									}
								} else
									_mailQueue.add(newEmail);

							}

							// For IMAP only, and only when the date moved, the new date is stored
							// on the account and persisted through EmailDAO.
							if (emailAccount.getStore().equalsIgnoreCase(
									"imap")
									&& receiveDate != null
									&& !receiveDate.equals(emailAccount
											.getLastEmailReadDate())) {
								emailAccount.setLastEmailReadDate(receiveDate);
								Log.i("<<MailReceicver>>",
										" recive Date (After Read mails) = "
												+ receiveDate);
								EmailDAO emailDAO = new EmailDAO();
								emailDAO.executeQuery(EmailDAO.UPDATE,
										Driving.driving, emailAccount);

							}

						}

						if (_mailQueue.size() > 0) {

							// threadRunning is static, so one Driving thread serves all receivers;
							// a finished thread is replaced because a Thread cannot be started
							// twice.
							if (!drivingThread.isAlive()) {
								threadRunning = false;
								drivingThread = new Thread(Driving.driving);
							}

							if (!threadRunning) {
								threadRunning = true;
								drivingThread.start();
							}

						}
						try {
							Log.d("<<MailReceiver>>",
									"Going to Sleep for  = "
											+ emailAccount
													.getEmailCheckFrequency());
							// -1 means a fixed one minute. Otherwise the frequency is taken as
							// minutes; for example, 5 gives 5 * 60 * 1000 = 300000 ms.
							if (emailAccount.getEmailCheckFrequency() == -1)
								Thread.sleep(60 * 1000);
							else
								Thread.sleep(emailAccount
										.getEmailCheckFrequency() * 60 * 1000);
							Log.d("<<MailReceiver>>",
									"Thread   id= " + Thread.currentThread().getId());
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						// Clearing the flag also makes any other loop on this account stop. The
						// message with what 1 hands the account to ReadEmails.handler.
						emailAccount.setRead(false);
						Log.d("<<MailReceiver>>",
								"emailAccount.is Read : "
										+ emailAccount.isRead());
						final Message msg = new Message();
						msg.obj = emailAccount;
						msg.what = 1;
						ReadEmails.handler.sendMessage(msg);

						Log.d("<< MailReceiver>>", " Not connected");

						// Set before a fresh Driving thread is started here, which bypasses the
						// threadRunning check.
						Driving.connectionFailed = true;
						drivingThread = new Thread(Driving.driving);
						drivingThread.start();

						break;
					}

				}
			if(debug) {
				Log.d("<<MailReceiver >> ", "End of Thread ");
			}

	}

	/**
	 * Builds a new polling thread for emailAccount and stores that thread's id in it, so any older
	 * thread for the account stops at its id check. The name at the end comes from the field
	 * rather than the parameter, so setEmailAccount must be called first.
	 */
	public void startListener(EmailAccount emailAccount) {
		lockObject = new Object();
		Log.d("<<MailReceiver>>", "StartListner");

		if (Driving.driving != null) {
			Log.d("<<MailReceiver>>", " Driving Service is running");
			_mailQueue = Driving.driving._mailQueue;

			drivingThread = new Thread(Driving.driving);
			Thread t = new Thread(this);
			emailAccount.setEmailAccountId(t.getId());
			Log.d("MotoSpeak", " MailReceiver : Thread id ="
					+ emailAccount.getEmailAccountId());
			t.start();

		}
		emailThread = new Thread();
		emailThread.setName(this.emailAccount.getEmailId());
	}
	
	public void stopListener(EmailAccount emailAccount) {
		
	}
}
