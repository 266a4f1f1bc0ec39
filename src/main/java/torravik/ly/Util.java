/*
 * Looks up a display name for a phone number and plays audio through static MediaPlayer fields.
 * getContactName queries the contacts provider and falls back to getFBContactName, which matches
 * numbers after filterPhoneNumber strips them to digits. playNumber joins spoken-digit clips and
 * hands them to playByteArray, whose looping callerIdPlayer only stopPlayNumber stops. playRes and
 * stopPlay share the separate mp player.
 */
package torravik.ly;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvonor.speak.DriveSafely;
import com.alvonor.speak.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {

	/**
	 * Column names read from the friends provider: cell and user_id from its contacts table,
	 * user_id and user_name from its friends table.
	 */
	private static final String FB_USER_NAME = "user_name";
	private static final String FB_USER_ID = "user_id";
	private static final String FB_CELL = "cell";
	/**
	 * Set once when the class loads; it chooses which contacts URI getContactName queries.
	 */
	private static boolean isEclair = DriveSafely.isDeviceSupportBT();
	public static boolean isShakeOn = false;
	public static final String STOP_HERE = "stopHere";
	  /**
	   * Created on the thread in playByteArray and cleared by stopPlayNumber, the only code that
	   * stops its looping.
	   */
	  protected static MediaPlayer callerIdPlayer = null;
	private static AssetFileDescriptor assetFileDescriptor;
	/**
	 * Released and nulled by the completion listener set in playRes; stopPlay only stops it.
	 */
	private static MediaPlayer mp;
	/**
	 * Returns the contact's display name, "Restricted Number" when the last ten characters are not
	 * all digits, the friends-provider result when no contact row matches, or null on any
	 * exception. Numbers shorter than ten characters throw at the substring and so yield null.
	 */
	public static String getContactName(final String phoneNumber,
			Context service) {

		Log.d("MotoSpeak", "In  getContactName");
		Cursor cur = null;
		try {

			/*
			 * sometime we won't get phone # in the call broadcaster , + is
			 * displaying instead of that , so just to ignore that numbers
			 */
			String reverseSt = stringReverse(phoneNumber.trim()).substring(0, 10);
			// Reversing and taking ten characters keeps the last ten in reverse order:
			// "+15551234567" gives "7654321555", which parses, so the lookup proceeds.
			try {
				Long.parseLong(reverseSt);
			} catch (Exception e1) {
				return "Restricted Number";
			}

			Uri uri;
			if (isEclair){

			uri = Uri.parse("content://com.android.contacts/phone_lookup");

			} else {
				uri = Contacts.Phones.CONTENT_FILTER_URL;
			}

			final String[] projection = { "display_name" };
			// Narrows the query to rows whose number_key starts with the same reversed ten
			// characters computed above.
			String selection = "number_key"
					+ " LIKE " + "'" + stringReverse(phoneNumber.trim()).substring(0,10) + "%'";
			String name = null;

			// wrap the phone number in the required URI scheme. We _must_
			// encode the phone number
			// just in case it contains weird characters.
			final Uri personUri = Uri.withAppendedPath(uri,
					Uri.encode(phoneNumber));
			// call up the contacts database and try to konk out the user name
			cur = service.getContentResolver().query(personUri, projection,
					selection, null, null);
			Log.d("<<Driving>>",
					"<<Phones ContactName >> cursor count  : " + cur.getCount());
			// Only the first matching row is used; the cursor is closed before its name is
			// returned.
			if (cur.moveToFirst()) {
				final int nameIdx = cur
						.getColumnIndex("display_name");
				name = cur.getString(nameIdx);
				Log.i("<<Contacts>> NAME:", name);
				cur.close();
				return name;
			}

			/*
			 * If not , here i am finding the name using if the caller from FB
			 */

			if (cur != null) {
				cur.close();
			}

			// No contact row matched, so the friends provider is tried; it returns null when it
			// finds nothing either.
			name = getFBContactName(phoneNumber, service);
			return name;
		} catch (Exception e) {
			Log.e("<<getContctName>>",
					"Could not get contact  name, using default Phone #", e);
			return null;
		} finally {
			// Closes the cursor on every exit path and swallows any exception from that close,
			// including on a null or already closed cursor.
			try {
				cur.close();
			} catch (Exception e) {
			}
		}
	}

	/*
	 * Facebook friend name for the number
	 */
	public static String getFBContactName(String phoneNumber,
			Context service) {

		// Scans every info_contacts row for a cell equal to the number once both pass
		// filterPhoneNumber, then queries the friends table by that row's user_id and reads
		// user_name from the row whose user_id matches. Returns null when nothing matches, a query
		// throws, or the matched user_id is null.
		final String CONTACT_PROJECTION[] = {
				FB_USER_ID,
				FB_CELL
				};
		final String FRIENDS_PROJECTION[] = {
				FB_USER_ID,
				FB_USER_NAME
				};
		
		try {
			
			phoneNumber=filterPhoneNumber(phoneNumber);
			String sel = FB_CELL + "='"+phoneNumber+"%'";
			
			Uri info_contacts = Uri.parse("content://com.facebook.katana.provider.FriendsProvider/info_contacts");
			Uri info_friends = Uri.parse("content://com.facebook.katana.provider.FriendsProvider/friends");
			ContentResolver resolver = service.getContentResolver();
			Cursor info_c = null;
			try{
				info_c = resolver.query(info_contacts,CONTACT_PROJECTION,null,null,null);	
			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if(info_c != null && info_c.getCount()>0 ){
		           info_c.moveToFirst();
		           
		           for(int i = 0; i<info_c.getCount(); i++)
		           {
		               String cell            = info_c.getString(info_c.getColumnIndex("cell"));
		               // Only digits are compared, so "(555) 123-4567" and "+1 555 123 4567" both
		               // match "5551234567".
		               if(cell != null && filterPhoneNumber(cell).equals(phoneNumber))
		               {
		                   
		                   String user_id         = info_c.getString(info_c.getColumnIndex("user_id"));
		                   if(user_id == null)
		                   {
		                	   if(info_c != null)
		                   {
		                       info_c.close();
		                   }
		                       return null;
		                   }
		                   String user_name       = null;
		                   String user_id_selection  = "user_id=?";
		                   String[] user_id_selection_args_array =  new String[1];
		                   user_id_selection_args_array[0] = user_id.trim();
		                   Cursor friends_c       = null;
		                   try
		                   {
		                       // The trimmed user_id is bound as a selection argument, while the
		                       // loop below compares each row against the untrimmed value.
		                       friends_c = resolver.query(info_friends, FRIENDS_PROJECTION, user_id_selection, user_id_selection_args_array, null);    
		                   }
		                   catch(Exception e)
		                   {   
		                       return user_name;
		                   }
		                   if(friends_c != null && friends_c.getCount()>0 )
		                   {
		                       Log.d("","in if fc  ="+friends_c.getCount());
		                       friends_c.moveToFirst();
		                       
		                       for(int j=0; j<friends_c.getCount(); j++)
		                       {
		                           if(user_id.equals(friends_c.getString(friends_c.getColumnIndex("user_id")))) {
		                               user_name = friends_c.getString(friends_c.getColumnIndex(FB_USER_NAME));
		                               if(friends_c != null)
		                               {
		                                  friends_c.close();
		                               }
		                               if(info_c != null)
		                               {
		                                  info_c.close();
		                               }
		                           return user_name;    
		                           }
		                           friends_c.moveToNext();
		                       }    
		                   }
		                   // When no friend row matches, the scan continues with later
		                   // info_contacts rows instead of returning.
		                   if(friends_c != null)
		                   {
		                       friends_c.close();
		                   }
		               }                   
		               Log.d("","");
		               info_c.moveToNext();
		           }
		       }
			if (info_c != null) {
				info_c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Keeps only the digits 0 to 9, then drops a leading 1 when more than ten digits remain: "+1
     * (555) 123-4567" becomes "15551234567" and then "5551234567". A ten-digit number starting
     * with 1 is kept unchanged.
     */
    private static String filterPhoneNumber(String _phoneNo) {
		int strLength = _phoneNo.length();
		StringBuffer number_return = new StringBuffer();
		for (int i = 0; i < strLength; i++) {
			Character cr = _phoneNo.charAt(i);
			if (cr >= '0' && cr <= '9')
				number_return.append(cr);
		}
		_phoneNo = number_return.toString();
		if(_phoneNo.length()>10){
			if(_phoneNo.startsWith("1")){
				_phoneNo=_phoneNo.substring(1);
			}
		}
		return _phoneNo;
	}

	/**
	 * Puts one space between each pair of characters and none at the ends, so "123" becomes "1 2
	 * 3" and an empty string stays empty.
	 */
	public static String addSpaces(String str) {
		char[] st = str.toCharArray();
		StringBuilder builder = new StringBuilder();
		for (int x = 0; x < st.length; x++) {
			builder = builder.append(st[x]);
			builder = builder.append(" ");
		}
		return builder.toString().trim();
	}

	/**
	 * Prepends each character in turn, so "abc" becomes "cba".
	 */
	static String stringReverse(String str) {
		String st = "";
		for (int x = 0; x < str.length(); x++) {
			st = str.charAt(x) + st;
		}
		return st;
	}

	/**
	 * Uses the ring stream when the audio output setting is "1", the music stream when the ringer
	 * is silent or on vibrate and A2DP Bluetooth audio is on, and the system stream otherwise.
	 */
	public static int getCurrentAudioStreamType(Context mContext){

		AudioManager manage = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int playId = AudioManager.STREAM_SYSTEM;
		Settings s = Settings.singleton(mContext);
		if(s.getSetting(Settings.CHOICE_AUDIO_OUTPUT, "0").equals("1")) {
			playId = AudioManager.STREAM_RING;
		} else if (manage.getRingerMode() == AudioManager.RINGER_MODE_SILENT || AudioManager.RINGER_MODE_VIBRATE == manage.getRingerMode()) {
			if(manage.isBluetoothA2dpOn()) {
				playId = AudioManager.STREAM_MUSIC;
			} 
		}
		return playId;

	}
	
	  /**
	   * Stops the caller-number player and deletes its file only while it is playing;
	   * Settings.RINGVOLUME is restored only if stopping throws.
	   */
	  public static void stopPlayNumber(Context context)
	    {
	      if (context !=null)
	      {
	        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	        try
	        {
	          if ((callerIdPlayer != null) && (callerIdPlayer.isPlaying()))
	          {
	            callerIdPlayer.stop();
	            callerIdPlayer = null;
	            context.deleteFile("audioFile.mp3");
	          }
	        }
	        catch (Exception e)
	        {
	          e.printStackTrace();
	          am.setStreamVolume(AudioManager.STREAM_RING, Settings.RINGVOLUME, 0);
	        }
	      }
	    }
	    
	    /**
	     * Plays only while the phone is ringing with a nonzero ring volume. It joins the call_from
	     * clip and one clip per digit, each without its last 4200 bytes, and a non-digit character
	     * makes parseInt throw, so nothing plays.
	     */
	    public static void playNumber(Context context, String number)
	    {
	      try
	      {
	        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

	        int state = Util.getCurrentPhoneState(context);
	        if ((state == TelephonyManager.CALL_STATE_IDLE) || (state == TelephonyManager.CALL_STATE_OFFHOOK) || (am.getStreamVolume(AudioManager.STREAM_RING)==0))
	        {
	          return;
	        }
	       int[] files = { R.raw.file_0, R.raw.file_1, R.raw.file_2, R.raw.file_3, R.raw.file_4, R.raw.file_5, R.raw.file_6, R.raw.file_7, R.raw.file_8, R.raw.file_9 };
	        DataInputStream callFromStream = new DataInputStream(context.getResources().openRawResource(R.raw.call_from));
	        byte[] callFromBytes = new byte[callFromStream.available()];
	        callFromStream.readFully(callFromBytes);
	        ByteArrayOutputStream b = new ByteArrayOutputStream();
	        b.write(callFromBytes, 0, callFromBytes.length - 4200);

	        for (int i = 0; i < number.length(); i++)
	        {

	          DataInputStream digitStream = new DataInputStream(context.getResources().openRawResource(files[Integer.parseInt("" + number.charAt(i))]));
	          byte[] digitBytes = new byte[digitStream.available()];
	          digitStream.readFully(digitBytes);

	          b.write(digitBytes, 0, digitBytes.length - 4200);
	        }
	        playByteArray(b.toByteArray(), 2, context);
	      }
	      catch (Exception e)
	      {
	        System.out.println(e.toString());
	        e.printStackTrace();
	      }
	    }

	    /**
	     * On a new thread, writes the bytes to the private file audioFile.mp3, lowers the ring
	     * stream to 1 when Settings.RINGVOLUME is nonzero, and loops the file through
	     * callerIdPlayer; if setup fails, the ring volume is put back.
	     */
	    private static void playByteArray(final byte[] audio, int numPlays, final Context context)
	    {
	      Thread th = new Thread(new Runnable()
	      {
	        @Override
	        public void run()
	        {
	          AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	          try
	          {
	            InputStream input = new ByteArrayInputStream(audio);
	            try
	            {
	              FileOutputStream out = context.openFileOutput("audioFile.mp3", Context.MODE_PRIVATE);
	              byte[] buf = new byte[1024];
	              int len;
	              while ((len = input.read(buf)) > 0)
	              {
	                out.write(buf, 0, len);
	              }
	              out.close();
	              input.close();
	            }
	            catch (IOException e)
	            {
	              Log.e("Drivesafely", e.toString());
	              e.printStackTrace();
	              return;
	            }

	            if (Settings.RINGVOLUME != 0)
	            {
	              am.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
	            }
	            Util.callerIdPlayer = new MediaPlayer();
	            Util.callerIdPlayer.setDataSource(context.openFileInput("audioFile.mp3").getFD());
	            Util.callerIdPlayer.prepare();
	            Util.callerIdPlayer.setLooping(true);
	            Util.callerIdPlayer.start();
	          }
	          catch (Exception e)
	          {
	            Log.e("Drivesafely", e.toString());
	            if (Settings.RINGVOLUME != 0)
	            {
	              am.setStreamVolume(AudioManager.STREAM_RING, Settings.RINGVOLUME, 0);
	            }
	            e.printStackTrace();
	          }
	        }
	      });
	      th.start();
	    }
	    
	    

	  /**
	   * Returns the TelephonyManager call state, or -1 for a null context, which playRes treats as
	   * a reason not to play.
	   */
	  public static int getCurrentPhoneState(Context context)
	  {
	    int state = -1;
	    if (context == null)
	    {
	      return state;
	    }
	    TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    state = telephony.getCallState();
	    return state;
	  }

		/**
		 * Stops any current clip, then skips playback while the phone is ringing, off hook or in
		 * an unknown state. All exceptions are swallowed, so a failed play makes no sound and
		 * leaves no log.
		 */
		public static void playRes(int res,Context context) {
			try{
			Log.e("MotoSpeak","Util  playRes");
			stopPlay();
			
				
			int state = getCurrentPhoneState(context); 
		    if (  state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK || state == -1  )
		    {	
		    	  return; 
		    }
			Log.e("MotoSpeak","Util  playRes");

				assetFileDescriptor=context.getResources().openRawResourceFd(res);

				mp= new MediaPlayer();
				mp.setDataSource(assetFileDescriptor.getFileDescriptor() ,assetFileDescriptor.getStartOffset()  , assetFileDescriptor.getLength());
				mp.setVolume(100, 100);
				
					int streamType = Util.getCurrentAudioStreamType(context);
					Log.d("MotoSpeak"," Stream type = "+streamType);
					AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); 
					Log.d("MotoSpeak"," Stream getStreamVolume = "+am.getStreamVolume(streamType));
						mp.setAudioStreamType(Util.getCurrentAudioStreamType(context));

				mp.prepare();
				mp.start() ;
				  // Set after start, and it releases the shared mp field rather than the player
				  // passed in, which then lets the next playRes create a fresh one.
				  mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					    @Override
					    public void onCompletion(MediaPlayer player) {
					    	if(Util.mp!=null){
					    		Util.mp.release();
					    		Util.mp=null;
					    	}
					    }
					});
			}catch (Exception e) {
			}
		}

		public static void stopPlay() {
			try {
				if(mp!=null && mp.isPlaying()){
					mp.stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
}
