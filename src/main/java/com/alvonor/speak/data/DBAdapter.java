/*
 * Stores email account settings, auto-responder senders and per-contact audio file records in an
 * SQLite database named "emailsDB", whose three tables are created together on first use. Callers
 * call open, which puts a writable database in db, then any of the insert, fetch, update and
 * delete methods, then close. Email accounts become ContentValues through setEmailAccountValues
 * for both insert and update, and fetchData reads them back column by column by position. An
 * upgrade drops and recreates all three tables, so every stored row is lost.
 */
package com.alvonor.speak.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alvonor.speak.model.EmailAccount;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class DBAdapter 
{	
	/**
	 * One row per recorded sender; date holds epoch milliseconds, and SQLite gives the declared
	 * type long numeric affinity, so the values stay integers.
	 */
	private static final String CREATE_TABLE_AUTORESPONDER =
    "create table autoresponder " +
    "(reponderId integer primary key autoincrement," +
    "sender text not null,date long );"; 
	
	/**
	 * Links a contact number to an audio file name and url; nothing makes contactNo unique, so a
	 * contact can have several rows.
	 */
	private static final String CREATE_TABLE_AUDIOFILE =
	    "create table audiofile " +
	    "(audioFileId integer primary key autoincrement," +
	    "contactNo text not null,audioFileName text not null, url text not null);"; 
	    

	/**
	 * emailId is not unique in the schema, so updates and deletes keyed on emailId affect every
	 * row that has it; the boolean columns hold 1 or 0.
	 */
	private static final String CREATE_TABLE_EMAILACCOUNT =
		"create table emailAccount " +
		"(emailAccountId integer primary key autoincrement, " +
		"emailId text not null, password text not null," +
		"host text not null,port integer not null," +
	    "fallback boolean not null," +
	    "socketFactory text not null," +
	    "folder text not null," +
	    "socketFactoryClass text not null," +
	    "socketFactoryFallback text not null," +
	    "socketFactoryPort text not null," +
	    "securityType text not null," +
	    "securityTypeSmtp text not null," +
	    "store text not null," +
	    "read boolean  not null," +
	    "accountName text not null," +
	    "emailCheckFrequency integer not null," +
	    "smtpHost text not null," +
	    "smtpPort integer not null," +
	    "lastEmailReadDate long);"; 

    private static final String TABLE_AUTORESPONDER = "autoresponder";	
    private static final String TABLE_AUDIOFILE = "audiofile";	
    private static final String TABLE_EMAILACCOUNT = "emailAccount";	
	
	/**
	 * Raising this number makes onUpgrade run, which drops all stored data.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String MY_DATABASE_NAME = "emailsDB";
	
	private final Context context;

	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	String query;

    public DBAdapter(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
		
	private static class DatabaseHelper extends SQLiteOpenHelper 
    {
		DatabaseHelper(Context context) 
        {
            super(context, MY_DATABASE_NAME, null, DATABASE_VERSION);
        }

		@Override
        public void onCreate(SQLiteDatabase db) 
        {
            // Runs only when the database file does not exist yet.
            db.execSQL(CREATE_TABLE_EMAILACCOUNT);
			db.execSQL(CREATE_TABLE_AUTORESPONDER);
  		    db.execSQL(CREATE_TABLE_AUDIOFILE);
        }

		@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, 
        int newVersion) 
        {
            Log.w("<<SQLite>>", "Upgrading database from version " + 
            oldVersion + " to "
            + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_EMAILACCOUNT);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUTORESPONDER);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIOFILE);
            onCreate(db);
        }
    }    
    
    //---opens the database---
    public DBAdapter open() throws SQLException 
    {
        // Closes any database the helper already opened before getting a writable one, so open can
        // be called again on the same adapter.
        DBHelper.close();
    	db = DBHelper.getWritableDatabase();
        return this;
    }

    //---closes the database---    
    public void close() 
    {
        DBHelper.close();
        db.close();
    }
      	 
    
    //---insert a email account into the database---
    public boolean insertEmailAccount(EmailAccount emailAccount) 
    {   
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, so a result above zero
        // means the row was stored.
        return db.insert(TABLE_EMAILACCOUNT, null, setEmailAccountValues(emailAccount)) > 0;
    }
     
    //---retrieves all the Account---
    public List<EmailAccount> fetchData()
    {
    	EmailAccount emailAccount = new EmailAccount();
        List<EmailAccount> emailAccounts = new ArrayList<EmailAccount>();
    	Cursor c = null;
        try 
        {
           // The order of this column array fixes the indexes read below, so adding or moving a
           // column means shifting every later index; emailAccountId at index 0 is never read.
           c = db.query("emailAccount", new String[] {
        		   "emailAccountId",
        		   "emailId",
        		   "password",
        		   "host",
        		   "port",
        		   "fallback",
        		   "socketFactory",
            	   "folder",
            	   "socketFactoryClass",
            	   "socketFactoryFallback",
            	   "socketFactoryPort",
            	   "securityType",
            	   "securityTypeSmtp",
            	   "store",
            	   "read",
            	   "accountName",
            	   "emailCheckFrequency",
            	   "smtpHost",
            	   "smtpPort",
            	   "lastEmailReadDate"
                    }, null, null, null, null, null);
         
           int numRows = c.getCount();
           // With an empty table numRows is 0, the loop never runs and an empty list is returned.
           c.moveToFirst();
           
           for (int i = 0; i < numRows; ++i) 
           {
               emailAccount = new EmailAccount();
               emailAccount.setEmailId(c.getString(1));
               emailAccount.setPassword(c.getString(2));
               emailAccount.setHost(c.getString(3));
               emailAccount.setPort(c.getInt(4));
               // ContentValues stores the boolean as 1 or 0.
               emailAccount.setFallback(c.getInt(5) == 1);
               emailAccount.setSocketFactory(c.getString(6));
               emailAccount.setFolder(c.getString(7));
               emailAccount.setSocketFactoryClass(c.getString(8));
               emailAccount.setSocketFactoryFallback(c.getString(9));
               emailAccount.setSocketFactoryPort(c.getString(10));
               emailAccount.setSecurityType(c.getString(11));
               emailAccount.setSecurityTypeSmtp(c.getString(12));
               emailAccount.setStore(c.getString(13));
               // The read flag is compared as text, so a stored 1 comes back as "1" and gives
               // true, and any other value gives false.
               emailAccount.setRead(c.getString(14).equals("1") ? true:false);	
               emailAccount.setAccountName(c.getString(15));
               emailAccount.setEmailCheckFrequency(c.getInt(16));
               emailAccount.setSmtpHost(c.getString(17));
               emailAccount.setSmtpPort(c.getInt(18));
               
               // If the date column cannot be read, the account keeps the current time instead of
               // being dropped.
               try {
            	   emailAccount.setLastEmailReadDate(new Date(c.getLong(19)));
               }catch (Exception e) {
            	   e.printStackTrace();
            	   emailAccount.setLastEmailReadDate(new Date());
               }
              
               
            	   emailAccounts.add(emailAccount);
        	   c.moveToNext();
           }
           
           Log.d("<<DB>>", " data size= " + emailAccounts.size());
           
        } 
        catch (SQLException e) 
        {
                // On an SQLException, the accounts built so far are returned, so the list may be
                // partial or empty.
                Log.e("EmailData", e.toString());
        } 
        finally 
        {
                if (c != null) 
                {
                	c.close();
                }
        }
        return emailAccounts;
    }    

  //---delete a particular email account---
    public boolean deleteEmailAccount(String emailId) 
    {
    	String whereClause ="emailId='"+emailId+"'" ;
    	String whereClause1 ="emailId" + "=?" ;
    	// emailId is passed as a bound argument, so quotes in it need no escaping; the result is
    	// true when at least one row was removed.
    	String[] whereArgs={emailId};
    	Log.d("<<DBAdpter>>","WhereClause = " +whereClause1);
        return db.delete(TABLE_EMAILACCOUNT, whereClause1, whereArgs) > 0;
    }
    
    
  //---update a particular email account---
    public boolean updateEmailAccount(EmailAccount emailAccount) 
    {
    	// Matches on emailId and overwrites every column, emailId included, with the account's
    	// values; the result is true when at least one row changed.
    	String whereClause = "emailId" + "=?" ;
    	String[] whereArgs = {emailAccount.getEmailId()};
    	
    	return db.update(TABLE_EMAILACCOUNT, setEmailAccountValues(emailAccount), whereClause, whereArgs) > 0;
    }
    
    /**
     * Shared by insert and update. The two booleans are put as Boolean and are stored by SQLite as
     * 1 or 0. If getLastEmailReadDate returns null, getTime throws, and the catch stores the
     * current time instead.
     */
    public ContentValues setEmailAccountValues(EmailAccount emailAccount){
    	ContentValues initialValues = new ContentValues();
        initialValues.put("emailId", emailAccount.getEmailId());
        initialValues.put("password", emailAccount.getPassword());
        initialValues.put("host", emailAccount.getHost());
        initialValues.put("port", emailAccount.getPort());
        initialValues.put("fallback", emailAccount.isFallback());
        initialValues.put("socketFactory", emailAccount.getSocketFactory());
        initialValues.put("folder", emailAccount.getFolder());
        initialValues.put("socketFactoryClass", emailAccount.getSocketFactoryClass());
        initialValues.put("socketFactoryFallback", emailAccount.getSocketFactoryFallback());
        initialValues.put("socketFactoryPort", emailAccount.getSocketFactoryPort());
        initialValues.put("securityType", emailAccount.getSecurityType());
        initialValues.put("securityTypeSmtp", emailAccount.getSecurityTypeSmtp());
        initialValues.put("store", emailAccount.getStore());
        initialValues.put("read", emailAccount.isRead());
        initialValues.put("accountName", emailAccount.getAccountName());
        initialValues.put("emailCheckFrequency", emailAccount.getEmailCheckFrequency());
        initialValues.put("smtpHost", emailAccount.getSmtpHost());
        initialValues.put("smtpPort", emailAccount.getSmtpPort());
        try{
        	initialValues.put("lastEmailReadDate", emailAccount.getLastEmailReadDate().getTime());
        }catch (Exception e) {
        	e.printStackTrace();
        	initialValues.put("lastEmailReadDate", new Date().getTime());
        }
        return initialValues;
    }
    
  //---insert a row into the database---
    public boolean insertAudioFile(String phoneNumber, String fileName, String filePath) 
    {   
        // phoneNumber goes into contactNo, fileName into audioFileName and filePath into url.
        return db.insert(TABLE_AUDIOFILE, null, setAudioFileValues(phoneNumber, fileName, filePath)) > 0;
    }

  //---retrieves all the Contact Number---
    public ArrayList<String> fetchAllCaller()
    {
        // Returns the contactNo of every audio row, duplicates included, or an empty list when the
        // table is empty or a read fails.
        ArrayList<String> callerLog = new ArrayList<String>();
        Cursor c = db.query(TABLE_AUDIOFILE, new String[] {
     		   "contactNo"
                 }, null, null, null, null, null);
        
        try {
	        // The count check guards the do-while, which would otherwise read from an empty
	        // cursor.
	        if (c.getCount() > 0) {
	        	c.moveToFirst();
	        	do {
	        		callerLog.add(c.getString(0));
	        	} while (c.moveToNext());
	        }
        } catch (Exception e) {
        	return callerLog;
        } finally {
        	if (c != null) { 
        		c.close();
        	}
        }
        return callerLog;
    }  
    
  //---retrieves all the AudioFiles Related to Specific PhoneNumber---
    public Cursor fetchAudioRow(String contactNo)
    {
     
    	String whereClause = "contactNo=?" ;
     
    	Cursor c=null;
        
        // A null contactNo returns null; otherwise the cursor is returned open, and the caller
        // must close it.
        if(contactNo != null)	
        {
        	c = db.query(TABLE_AUDIOFILE, new String[] {"contactNo", "audioFileName", "url"}, whereClause, new String[] {contactNo}, null, null, null);
        }
        
        return c;
    }      
    
  //---retrieves file---
    public String fetchAudioFile(String contactNo)
    {
    	String audioFile=null;
    	Cursor c=null;
    	
    	String whereClause = "contactNo=?" ;
        // String.valueOf turns a null contactNo into the text "null", so the query then runs with
        // that text as its argument instead of throwing.
        c = db.query(TABLE_AUDIOFILE, new String[] {"audioFileName"}, whereClause, new String[] {String.valueOf(contactNo)}, null, null, null);
        
        try {
	        // When a contact has several rows, only the first file name returned is used.
	        if (c.getCount() > 0) {
	        	c.moveToFirst();
	        	audioFile = c.getString(0);
	        }
        } catch (Exception e) {
        	return audioFile;
        } finally {
        	if (c != null) { 
        		c.close();
        	}
        }
        
        return audioFile;
    }    

  //---retrieves url---
    public String fetchAudioFileURL(String audioFile)
    {
    	String url=null;
    	Cursor c=null;
    	
    	String whereClause="audioFileName=?";
        // Looks up the url by file name; if several rows share the name, the first one's url is
        // returned, and null is returned when none match.
        c = db.query(TABLE_AUDIOFILE, new String[] {"url"}, whereClause, new String[] {String.valueOf(audioFile)}, null, null, null);
        
        try {
	        if (c.getCount() > 0) {
	        	c.moveToFirst();
	        	url = c.getString(0);
	        }
        } catch (Exception e) {
        	return url;
        } finally {
        	if (c != null) { 
        		c.close();
        	}
        }
        
        return url;
    }    
    
    
  //---delete the audio files of a contact, or all of them when no contact is given---
    public boolean deleteAudioFile(String contactNo) 
    {
    	boolean status = false;
    	Log.d("MotoSpeak", "deleteAudioFile to remove file >100");
    	// A null or empty contactNo deletes every audio row; otherwise only that contact's rows
    	// are deleted.
    	if (contactNo == null || contactNo.equals("")){
	        status = db.delete(TABLE_AUDIOFILE, null, null) > 0;	        
    	} else {
	    	String whereClause = "contactNo=?" ;
	    	String[] whereArgs={contactNo};
	    	
	    	try {
	    		status = db.delete(TABLE_AUDIOFILE, whereClause, whereArgs) > 0;
	    	}catch (Exception e) {
	    		Log.e("MotoSpeak", "Error ="+e.getMessage());
	    		e.printStackTrace();
	    	}
    	}
        return status;
    }
    
    private ContentValues setAudioFileValues(String phoneNumber, String fileName, String filePath){
    	ContentValues initialValues = new ContentValues();
        initialValues.put("contactNo", phoneNumber);
        initialValues.put("audioFileName", fileName);
        initialValues.put("url", filePath);
        return initialValues;
    }

    
    //-----------------------------------Auto Responder----------------------------------------/    
    
    //---deletes a AuthResponder Data---
    public boolean deleteAutoResponderData() 
    {
        // Empties the whole autoresponder table and returns true if it removed any rows.
        return db.delete(TABLE_AUTORESPONDER, null, null) > 0;
    }

    //---insert a Auto Responder into the database---
    public boolean insertAutoResponder(String from, Long date) 
    {   	
    	ContentValues newValues = new ContentValues();
    	newValues.put("sender",from);
    	// date is a Long, and a null one is stored as SQL NULL because the column allows it.
    	newValues.put("date",date);
        
        return db.insert(TABLE_AUTORESPONDER, null, newValues) > 0;
    }	
    
    //---retrieves all the Recipent---
    public Hashtable<String, Date> fetchResponderData()
    {
        // Maps each sender to the date of its row; when a sender has several rows, the later row
        // read overwrites the earlier one.
        Hashtable<String, Date> autoResponder = new Hashtable<String, Date>();
        Cursor c = null;
        try 
        {
           c = db.query(TABLE_AUTORESPONDER, new String[] {
           "reponderId", "sender",
           "date"
           }, null, null, null, null, null);
        
           int numRows = c.getCount();
           c.moveToFirst();
           Date date = null;
           
           for (int i = 0; i < numRows; ++i) 
           {
              // Hashtable rejects null keys and values, so a row with a null sender throws here,
              // is printed and is skipped, and the loop moves on to the next row.
              try {
            	   date = new Date(c.getLong(2));
            	   autoResponder.put(c.getString(1), date);
              }catch (Exception e) {
            	  e.printStackTrace();
              }
              
        	   c.moveToNext();
           }
           
           Log.d("<<DB>>", " responder data size= " + autoResponder.size());
           
        } 
        catch (SQLException e) 
        {
                Log.e("EmailData", e.toString());
        } 
        finally 
        {
                if (c != null) 
                {
                	c.close();
                }
        }
        return autoResponder;
    }    
}
