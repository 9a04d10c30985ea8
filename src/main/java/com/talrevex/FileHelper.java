/*
 * Gives callers access to the APK's assets and to small private files in the app's internal files
 * directory. Both go through an eagerly created shared instance whose context must be set with
 * setContext before any other method runs.
 */
package com.talrevex;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileHelper
{
	private Context context = null;
	private static FileHelper instance = new FileHelper();
	
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	public static FileHelper getInstance()
	{
		return instance;
	}
	
	// get APKs assets directory
	public AssetManager getAssets()
	{
		return context.getAssets();
	}
	
	// read file located at <internal storage>/files/<name>
	public byte[] readPersistentData(String name)
	{
		// Copies the file one byte at a time into a growing buffer. Any failure, including a
		// missing file, is only printed, and the bytes read so far are returned, so an absent file
		// yields an empty array rather than null.
		ByteArrayOutputStream stream = new ByteArrayOutputStream(0);
		try
		{
			FileInputStream fis = context.openFileInput(name);
			while(true)
			{
				int ch = fis.read();
				if(ch == -1)
					break;
				stream.write(ch);
			}
			fis.close();
		}
		catch(Exception e)
		{
			System.out.println("readPersistentData() failed: " + name);
		}
		return stream.toByteArray();
	}

	// write file to <internal storage>/files/<name>
	public void writePersistentData(String name, byte data[])
	{
		try
		{
			// MODE_PRIVATE replaces any existing file of that name. Errors are only printed, so
			// the caller cannot tell whether the write happened.
			FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
			fos.write(data);
			fos.close();
		}
		catch(Exception e)
		{
			System.out.println("writePersistentData() failed: "+ name);
		}
	}
}
