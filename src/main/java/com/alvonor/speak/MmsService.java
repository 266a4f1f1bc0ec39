/*
 * Fetches the newest incoming MMS on a worker thread and passes it to the Driving service. Each
 * onCreate adds one entry to _mmsQueue and starts a thread; the thread drains the queue, finds an
 * unread MMS after the most recent part id, waits for its text and sender, queues it on
 * Driving.driving and starts a thread on it, then stops the service. The static fields expose the
 * current instance and its queue.
 */
package com.alvonor.speak;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.alvonor.speak.model.MMSMessage;
import com.alvonor.speak.util.MMSUtil;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Reads incoming MMS messages in a thread.
 * 
 */
public class MmsService extends Service implements Runnable {
	
	public static Queue<String> _mmsQueue = null;
	private static final String TAG = "MmsService";
	public static MmsService mmsService = null;
	private final IBinder mBinder = new LocalBinder();
	
	public MmsService() {
		Log.d("<<MmsService>>", "service created");
		mmsService = this;
		_mmsQueue = new LinkedList<String>();

		// Static but replaced on every construction, so only threads that see the same object are
		// serialized.
		lockObject = new Object();
	}

	public IBinder onBind(Intent intent) {

		return mBinder;
	}

	public class LocalBinder extends Binder {
		MmsService getService() {
			return MmsService.this;
		}
	}
	
	private static Object lockObject;
	@Override
	public void onCreate() {
		Log.e("Drivesafely", " In Oncreate");
		// Only the count of entries matters: one entry makes the loop in getMmsMessage run once.
		_mmsQueue.add("");
		Thread serviceThread = new Thread(this);
		serviceThread.start();

		super.onCreate();

	}

	@Override
	public void onDestroy() {
		mmsService = null;
	}

	public void run() {

		// The lock keeps worker threads that share lockObject from draining the queue at the same
		// time; stopSelf follows once the queue is empty.
		synchronized (lockObject) {
			getMmsMessage();
			stopSelf();
		}
	}

	private void getMmsMessage() {
		Log.e("Drivesafely"," In getMmsMessage");
		try {
			while (_mmsQueue.size() > 0) {
				Log.e("Drivesafely"," In while");
				_mmsQueue.remove();
				
				String preMid = MMSUtil.getRecentMmsPart(this);

				if (preMid == null) {
					// With no recent part id, "0" is used as the starting id.
					preMid = String.valueOf(0);
				}
				Log.e(TAG, " Last mId = " + preMid);
				MMSMessage newMMSMessage = getUnreadMmsId(preMid);
				if (newMMSMessage != null) {
					Log.e("Drivesafely","newMMSMessage != null");
					String id = newMMSMessage.get_id();
					String body = getMmsPartText(id);
					if (body != null) {
						newMMSMessage.setMsgBody(body);
					}
					String address = getMmsAddress(id);
					if (address != null) {
						newMMSMessage.setFrom(address);
					}
					{
						// When Driving.driving is null, the message is dropped.
						if (Driving.driving != null) {
							Driving.driving._mmsQueue.add(newMMSMessage);
						}
	
					}

					if (Driving.driving != null && Driving.driving._mmsQueue.size() > 0) {
						Thread driverThread=new Thread(Driving.driving);
						driverThread.start();
					}
				}
				else
				{
					Log.e("Drivesafely","newMMSMessage == null");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getMmsAddress(String id) throws Exception {
		return MMSUtil.getMmsAddress(id, this);
	}

	private String getMmsPartText(String id) throws Exception {
		Log.e("Drivesafely"," In getMmsPartText");
		String text = null;
		// Up to 24 tries, 5 s apart, so up to 120 s pass before null is returned.
		for (int i = 0; i < 24; i++) {
			try {

				Thread.sleep(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			text = MMSUtil.getMmsPart(id, this);

			if (text != null)
				break;
		}
		Log.e(TAG, "text = " + text);
		return text;
	}

	private MMSMessage getUnreadMmsId(String mid) throws Exception {
		Log.e("Drivesafely"," In getUnreadMmsId");
		MMSMessage msg = null;
		int mmsCount =0;
		// Polls the unread count up to 15 times, 1 s apart, and reads the message only if some
		// unread message was found.
		for (int i = 0; i < 15; i++) {
			try {

				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			mmsCount = MMSUtil.getUnreadMmsCount(mid, this);

			if (mmsCount > 0)
				break;
		}
		if(mmsCount > 0)
		{
			Log.e("Drivesafely"," In getUnreadMmsIdSub");
			msg = MMSUtil.getUnreadMmsIdSub(this);
			Log.e("Drivesafely","after getUnreadMmsIdSub");
		}
		return msg;
	}
}
