/*
 * Opens a local SQLite database named "com.android.contacts" through a SQLiteOpenHelper whose
 * create and upgrade steps do nothing. It then scans the database's "data" table only to log how
 * many rows it has. Callers call open before fetchData and close afterwards.
 */
package com.alvonor.speak.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alvonor.speak.model.EmailAccount;

import java.util.ArrayList;

public class ContactAdapter {
	
	private static final int DATABASE_VERSION = 1;
	private static final String MY_DATABASE_NAME = "com.android.contacts";
	
	private final Context context;

	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	String query;

    public ContactAdapter(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
		
	/**
	 * onCreate creates no tables, so the "data" table must already exist in the file, or the query
	 * in fetchData throws SQLException, which is then logged.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper 
    {
		DatabaseHelper(Context context) 
        {
            super(context, MY_DATABASE_NAME, null, DATABASE_VERSION);
        }

		@Override
        public void onCreate(SQLiteDatabase db) 
        {
        }

		@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, 
        int newVersion) 
        {
            // An upgrade just calls onCreate, which does nothing, so it leaves the schema as it
            // is.
            onCreate(db);
        }
    }    
    
    //---opens the database---
    public ContactAdapter open() throws SQLException 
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
      	 
 
    //---walks the contact data rows and logs their count; always returns null---
    public Cursor fetchData()
    {
    	EmailAccount email = new EmailAccount();
        ArrayList<EmailAccount> list = new ArrayList<EmailAccount>();
    	Cursor c = null;
        try 
        {
           // Selects three columns of every row with no filter, but the loop below only advances
           // the cursor and reads no values.
           c = db.query("data", new String[] {
                    "id", "data1", "raw_contact_id"
                    }, null, null, null, null, null);
         
           int numRows = c.getCount();
           c.moveToFirst();
           
           for (int i = 0; i < numRows; ++i) 
           {
        	   c.moveToNext();
           }
           
           Log.d("<<DB>>", " data size= " + numRows);
           
        } 
        catch (SQLException e) 
        {
                Log.e("EmailData", e.toString());
        } 
        finally 
        {
                // The cursor is closed whether the query succeeds or throws.
                if (c != null) 
                {
                	c.close();
                }
        }
        return null;
    }    
    
}
