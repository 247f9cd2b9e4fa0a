package com.zenbeto.spst;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.MySQLiteHelper;
import util.UploadDb;

/**
 * Application subclass holding app-wide helpers; onExitApp starts a background upload of the
 * database file.
 */
public class Application extends android.app.Application
{
	UploadDb uploadDb;
	public void onExitApp()
	{
		Log.d("Application", "On Exit");
		// Created per exit call so the upload task reads a freshly built helper.
		uploadDb = new UploadDb(this);
		new Backup().execute();
	}
	class Backup extends AsyncTask<String, String, String>
	{
		public Backup(){}
		
		/**
		 * Runs off the main thread; any failure is only printed, and the task always yields null.
		 */
		protected String doInBackground(String...strings)
		{
			try
			{
				uploadDb.doFileUpload();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}
	/**
	 * Copies the file at pathToDB over the app database file, then deletes the source file whether
	 * or not the copy worked; a failed copy is thrown to the caller.
	 */
	public void restoreDataBase(String pathToDB) throws IOException
	{
		Log.d("MySQLiteHelper", "restoreDatabase Called");
		String outFileName = MySQLiteHelper.DB_PATH + MySQLiteHelper.DB_NAME;
		try (InputStream myInput = new FileInputStream(pathToDB);
		    OutputStream myOutput = new FileOutputStream(outFileName))
		{
		    byte[] buffer = new byte[1024];
		    int length;
		    // read returns -1 at end of stream, so the loop stops there; a zero read would also
		    // stop it.
		    while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		    }
		    //Close the streams
		    myOutput.flush();
		    myOutput.close();
		    myInput.close();
		    Log.d("MySQLiteHelper", "restoreDatabase Completed");
		    
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			// Runs after success and after failure alike, so the source file is never kept.
			File file = new File(pathToDB);
			file.delete();
		}
	}
}
