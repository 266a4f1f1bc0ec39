/*
 * Handles incoming broadcasts. An MMS WAP push either starts MmsService or, once that service
 * exists, adds an entry to its queue and runs it on a new thread. Any other broadcast is read as
 * SMS PDUs, which go into the queue shared with Driving before Driving runs on a new thread.
 */
package com.alvonor.speak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;

import java.util.Queue;

public class SMSReceiver extends BroadcastReceiver {
	private Queue<SmsMessage> _msgQueue=null;
	public SMSReceiver(){
		// Captured once; if Driving does not exist yet, the queue stays null and SMS broadcasts
		// are ignored.
		if(Driving.driving!=null)_msgQueue=Driving.driving._msgQueue;
	}
	
	@Override
	public void onReceive(Context context, Intent intent){
		if (intent.getAction().equalsIgnoreCase("android.provider.Telephony.WAP_PUSH_RECEIVED")) {
			if (intent.getType() != null
					&& intent.getType().equalsIgnoreCase(
							"application/vnd.wap.mms-message") && Driving.driving!=null) {
				if(MmsService.mmsService==null){
					Intent mmsIntent = new Intent(context,
						    MmsService.class); 
					context.startService(mmsIntent);
				}else{
					if(MmsService._mmsQueue!=null){
					int size=MmsService._mmsQueue.size();
					// The entry is the queue size before adding, as text: with two entries already
					// queued, "2" is added.
					MmsService._mmsQueue.add(size+"");
					Thread t = new Thread(MmsService.mmsService);
			        t.start();
					}
				}
			}
		}else{
			if(_msgQueue!=null){
				Bundle extra = intent.getExtras();
			if (extra != null) {
					Object[] pdus = (Object[]) extra.get("pdus");
					if (pdus != null) {
						for (int x = 0; x < pdus.length; x++) {
							SmsMessage tmsg = SmsMessage.createFromPdu((byte[]) pdus[x]);
							String from=tmsg.getOriginatingAddress();
							// Messages from these two originating addresses are skipped.
							if(from.equals("40404") || from.equals("32665"))continue;
							_msgQueue.add(tmsg);
						}
				}
			}
			// Driving is started whenever the queue is not empty, even if this broadcast added
			// nothing.
			if (_msgQueue.size() > 0) {
				Thread t = new Thread(Driving.driving);
		        t.start();
		    }
		}
	}
}
}
