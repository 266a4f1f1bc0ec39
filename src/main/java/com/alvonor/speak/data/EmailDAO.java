/*
 * Wraps DBAdapter so that each call opens the database, runs one command chosen by an int code,
 * and closes it again. getData handles the SELECT code and returns the list of accounts.
 * executeQuery handles INSERT, DELETE and UPDATE and returns whether any row was affected.
 */
package com.alvonor.speak.data;

import android.content.Context;

import com.alvonor.speak.model.EmailAccount;

import java.util.List;

public class EmailDAO {
	public static final int CREATE = 1;
	public static final int INSERT = 2;
	public static final int DELETE = 3;
	public static final int SELECT = 4;
	/**
	 * Shares the value 4 with SELECT, so the same code reads in getData and updates in
	 * executeQuery.
	 */
	public static final int UPDATE = 4;
	
	public List<EmailAccount> getData(int whichCommand, Context context)
	{
		DBAdapter dbAdapter = null;			
		try 
		{
			dbAdapter = new DBAdapter(context);
			dbAdapter.open();
			
			// Any code other than SELECT, and any exception, ends in a null return after the
			// adapter is closed.
			switch (whichCommand) 
			{
				case SELECT:
					List<EmailAccount> emailAccounts = dbAdapter.fetchData();
					return emailAccounts;
			}
        }
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs after the return value in the switch has been computed, so the fetched list is
			// returned after the database is closed.
			dbAdapter.close();
		}
		return null;
	}
	
	public boolean executeQuery(int whatToExecute,Context context, EmailAccount emailAccount)
	{
		DBAdapter dbAdapter = null;
		
		try 
		{
			dbAdapter = new DBAdapter(context);
			dbAdapter.open();

			// An unmatched code, or an exception that is printed, gives false.
			switch (whatToExecute) 
			{
			case INSERT:
				return dbAdapter.insertEmailAccount(emailAccount);
				
			case DELETE:
				return dbAdapter.deleteEmailAccount(emailAccount.getEmailId());
				
			case UPDATE:
				return dbAdapter.updateEmailAccount(emailAccount);
			}
	 	}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			dbAdapter.close();
		}
		return false;
	}
	
}
