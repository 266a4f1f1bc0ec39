/*
 * Lists the inbox SMS of one conversation, chosen by the intent's data URI, and lets the user send
 * a reply to it. A tapped message is queued for reading aloud by adding it to the queue shared
 * with Driving and running Driving on a new thread. An ACTION READ intent carrying EXTRA_TEXT is
 * instead handed straight to Driving.PlaySMS. The conversation is held as phoneNum and threadId;
 * refresh() queries the inbox with them and replaces the list adapter, both after creation and
 * after each sent reply. SMSAdapter shows each message body with its month and day.
 */
package com.alvonor.speak;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import torravik.ly.sms.CustomSmsMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;

/**
 * An activity that lists SMS messages and reads selected ones aloud.
 */
public class SmsViewerActivity extends ListActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * The last message tapped, set by either click callback.
	 */
	private CustomSmsMessage selectedSms;
	/**
	 * Scratch array reused by getAddress and findThreadId.
	 */
	private String[] tokens;
	/**
	 * Stays 0 unless the data URI uses the content scheme.
	 */
	private int threadId;
	private Queue<CustomSmsMessage> _smsQueue=null;
	private String phoneNum;
	private EditText smsTxt;
	private Button sendBtn;
	private ListView listView;
    private static final String SELECTED_SMS     = "selectedSms";
	private List<CustomSmsMessage> smsList;
	public static ProgressDialog dialog;
	/**
	 * Indexed by Date.getMonth(), which runs from 0 to 11.
	 */
	private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"}; 
	private SMSAdapter mAdapter;
	private TextView callerTxt;
	/**
	 * Captures the shared queue only if Driving already exists; onItemClick fetches it again.
	 */
	public SmsViewerActivity(){
		if (Driving.driving != null)
			_smsQueue = Driving.driving._smsQueue;
	}
	@Override
	public void onCreate(Bundle icicle) {

		
		// The full text, not the parsed parts, reaches PlaySMS; from and msg are only logged.
		if ("android.intent.action.READ".equals(getIntent().getAction())) {
			if(getIntent().getExtras().containsKey(Intent.EXTRA_TEXT))
			{
				String text=getIntent().getStringExtra(Intent.EXTRA_TEXT);
				// Takes the text from '@' up to but not including the first ':', so "@ann: hi"
				// gives from "@ann" and msg ": hi".
				String from=text.substring(text.indexOf("@"),  text.indexOf(":"));
				String msg=text.substring(text.indexOf(":"));
				Log.d("MotoSpeak", " Tweet to read : "+text);
				Log.d("MotoSpeak", " Tweet to read : from "+ from +" msg ="+msg );
				if (Driving.driving != null) {
					Driving.driving.PlaySMS(true, text, from);
				}
			}
			
		}
		super.onCreate(icicle);
		setContentView(R.layout.sms_view_layout);
		callerTxt = (TextView) findViewById(R.id.caller_text);
		smsTxt = (EditText) findViewById(R.id.txtSms);
		sendBtn = (Button) findViewById(R.id.btnSend);
		sendBtn.setOnClickListener(this);
		getListView().setOnItemClickListener(this);
		// A conversation is viewed by its thread id (".../conversations/42"), anything else by the
		// address it carries ("sms:5551234").
		Uri data = getIntent().getData();
		// Without a data URI, nothing is queried and the list stays empty.
		if (data != null) {
			if ("content".equals(data.getScheme())) {
				// getAddressFromThreadId also fills phoneNum, so refresh then queries by address
				// rather than by thread.
				threadId = findThreadId(data.toString());
				getAddressFromThreadId("" + threadId);
			} else {
				phoneNum = getAddress(data.toString());
			}
			callerTxt.setText(phoneNum);
			refresh();
		}
	}
	private String getAddress(String url) {

		String phNum="";
		// Keeps the last ':'-separated part and drops every non-digit, so "smsto:+1-555-0100"
		// gives "15550100".
		tokens=url.split(":");

		phNum=tokens[tokens.length-1];
		StringBuffer digits = new StringBuffer();
	    for (int i = 0; i < phNum.length(); i++) {

	        char ch = phNum.charAt(i);
	        if (ch <= '9' && ch >= '0' ) { // if found valid char
	            digits.append(ch); // append it
	        }
	    }
	    phNum=digits.toString();
	    return phNum;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		 
	}
	
	
	private int findThreadId(String url) {
		int threadId=0;
		tokens=url.split("/");
		threadId=Integer.parseInt(tokens[tokens.length-1]);
		Log.d("MotoSpeak", " ThreadId = "+threadId);
		
		return threadId;
	}
    public List<CustomSmsMessage> getAllSms(String phNum, String threadId) {
        List<CustomSmsMessage> smsList = new ArrayList<CustomSmsMessage>();
        String[] mProjection = new String[] {
        	    "address",
            "body",
            "date",
             };
        Uri smsUri = Uri.parse("content://sms/inbox");
        String where;
        String[] whereArgs;
        // An address takes priority, and the thread id is used only when phNum is null; either
        // value is bound through the ? placeholder.
        if(phNum!=null){
        	where= "address = ?";
        	whereArgs= new String[] { phNum };
        	}
        else{
        	where= "thread_id = ?";
        	whereArgs= new String[] { threadId };
        }
        // Sorted oldest first, so the list reads top to bottom in time order.
        Cursor smsCursor = getContentResolver().query(smsUri, mProjection,where, whereArgs, "DATE ASC");
        
        if (smsCursor != null) {
            Log.d("MotoSpeak", " smsCursor Count  = " + smsCursor.getCount());
            while (smsCursor.moveToNext()) {
            	CustomSmsMessage sms = new CustomSmsMessage();
                sms.setBody(smsCursor.getString(smsCursor.getColumnIndex("body")));
                sms.setFrom(smsCursor.getString(smsCursor.getColumnIndex("address")));
                
                // The date column holds epoch milliseconds, read as a string and parsed to a long.
                sms.setReceiveDate(new Date(Long.parseLong(smsCursor.getString(smsCursor.getColumnIndex("date")))));
                smsList.add(sms);
            }
            
            smsCursor.close();
        }

       return smsList;
    }
    public List<CustomSmsMessage> getAllSmsFromAddress(String phNum) {
        return getAllSms(phNum, null);
    }
    public void getAddressFromThreadId(String threadId) {
    	 String[] mProjection = new String[] {
    		 "thread_id",
    		 "address",
    		 "body",
    		 "date",
    		 "type"
    	 };
    	 String where= "thread_id = ?";
    	 Uri mUri = Uri.parse("content://mms-sms/conversations");
    	 // Sorted newest first, so moveToFirst picks the address of the latest message in the
    	 // thread.
    	 Cursor mCursor = getContentResolver().query(mUri, mProjection, where, new String[] { threadId }, "DATE DESC");
    	 if (mCursor != null) {
    	  mCursor.moveToFirst();
    	  Log.d("MotoSpeak", " phone nu = " + mCursor.getString(mCursor.getColumnIndex("address")));
    	  phoneNum=mCursor.getString(mCursor.getColumnIndex("address"));

    	  mCursor.close();
    	 }
    	 }
       /**
        * Leaves phoneNum set as a side effect but still queries by thread id.
        */
       public List<CustomSmsMessage> getAllSmsFromThreadId(int threadId) {
    	//look up the address of the thread first
    	   getAddressFromThreadId(""+threadId);
           return getAllSms(null, ""+threadId);
       }
       @Override
       public void onItemClick(AdapterView parent, View view, int position, long id) {
    	   
    	   selectedSms=(CustomSmsMessage)parent.getItemAtPosition(position);
    	   if(Driving.driving!=null){
    		   // Re-read on every tap, because Driving may have been created after this activity.
    		   _smsQueue=Driving.driving._smsQueue;
    		   Log.d("MotoSpeak", "Driving.driving != null");
    		   if (_smsQueue == null && Driving.driving._smsQueue != null){
    			   Log.d("MotoSpeak", " Driving.driving._smsQueue!=null");
    			   _smsQueue = Driving.driving._smsQueue;
    		   }
    		   _smsQueue.add(selectedSms);
    		   if (_smsQueue.size() > 0) {
		            // Each tap starts a fresh thread running Driving to process the queue.
		            Thread t = new Thread(Driving.driving);
		            t.start();
		        }
    	   }
           Log.d("MotoSpeak", "In onItemClick SMS to read= " + selectedSms);
       }
       @Override
       protected void onListItemClick(ListView l, View v, int position, long id) {
    	   // Only records the selection; nothing is queued from here.
    	   selectedSms=(CustomSmsMessage) l.getAdapter().getItem(position);
           Log.d("MotoSpeak", "In onListItemClick SMS to read= " + selectedSms);
       }
		
	@Override
	public void onClick(View v) {
		if (v.equals(sendBtn) && smsTxt != null && ! smsTxt.equals("")) {
			sendSms(smsTxt.getText().toString(),phoneNum);
		}
	}
	private void sendSms(String text, String phoneNum){
		// Sends only with a known number and non-empty text, passing no sent or delivery intents,
		// then clears the field and reloads the list.
		if(phoneNum!=null && text!=null && !text.equals(""))
		{
			

			SmsManager manager= SmsManager.getDefault();
			manager.sendTextMessage(phoneNum, null, text, null, null);
			smsTxt.setText("");
			refresh();
			
		}
	}
	
	private void refresh() {
		
        Log.d(" <<AccountsActivity>> ", "In the Refresh ");
        
        // threadId is passed as text but is used only when phoneNum is null.
        List<CustomSmsMessage> smsList =  getAllSms(phoneNum,String.valueOf(threadId));
			
			mAdapter=new SMSAdapter(smsList);
			getListView().removeAllViewsInLayout();
			// The new adapter is attached only when the query found messages.
			if(smsList.size()>0)
			 {
			 getListView().setAdapter(mAdapter);
			 }
		
		
	}
	/*
	 * A list adapter that displays SMS messages.
	 */
	class SMSAdapter extends ArrayAdapter<CustomSmsMessage> {
		public SMSAdapter(List<CustomSmsMessage> accounts) {
			// The resource id is 0 because getView inflates sms_item itself.
			super(SmsViewerActivity.this, 0, accounts);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomSmsMessage sms = getItem(position);

			View view;
			// A recycled view is reused, and its tag already carries a holder.
			if (convertView != null) {
				view = convertView;
			} else {
				view = getLayoutInflater().inflate(R.layout.sms_item, null, false);
			}

			AccountViewHolder holder;
			if (view.getTag() != null) {
				holder = (AccountViewHolder) view.getTag();
			} else {
				holder = new AccountViewHolder();
			}

			holder.smsBodyView = (TextView) view.findViewById(R.id.sms_body);
			holder.smsTimeView = (TextView) view.findViewById(R.id.sms_time);
			view.setTag(holder);

			holder.smsBodyView.setText(sms.getBody());
			// Shows the month abbreviation and day of month from the receive date, so a date on
			// March 5 shows "Sent: Mar 5".
			holder.smsTimeView.setText("Sent: " + MONTHS[sms.getReceiveDate().getMonth()] + " " + sms.getReceiveDate().getDate());
			view.setTag(holder);

			return view;
		}

		class AccountViewHolder {
			public TextView smsBodyView;
			public TextView smsTimeView;
		}
	}


}
