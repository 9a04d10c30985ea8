/*
 * Downloads a URL's whole body into memory on a new thread for each call. It hands the bytes, or
 * null on failure, tagged with the caller's id, to native onFileDownloadFinished on the GL thread.
 * getInstance lazily creates the single instance, and _log only writes when mIsDebugMode is set.
 */
package com.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.cocos2dx.lib.Cocos2dxActivity;

public class HttpGet
{
	private static HttpGet _instance = null;
	private boolean mIsDebugMode = false;
	
	public static HttpGet getInstance()
	{
		if(_instance == null)
			_instance = new HttpGet();
		
		return _instance;
	}

	public native void onFileDownloadFinished(int id, byte [] data);
	
	/**
	 * A null link reports null at once. Each call starts its own thread, so results for different
	 * ids can arrive in any order.
	 */
	public void download(final int id, final String link)
	{
		_log("id = " + id + " link = " + link);
		if(link == null)
		{
			onFileDownloadedCb(id, null);
			return;
		}
		
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				BufferedInputStream in = null;
				ByteArrayOutputStream fout = null;

				boolean bDownloaded = false;

				try
				{
					URL url = new URL(link);

					URLConnection conection = url.openConnection();
					// The length is only logged; an unknown length (-1) does not stop the
					// download, and the body is read until the stream ends.
					int lenghtOfFile = conection.getContentLength();
					if(lenghtOfFile < 0) {
						_log("Could not get the size");
					} else {
						_log("size: " + lenghtOfFile);
					}

					in = new BufferedInputStream(url.openStream());
					// url.openStream opens a second connection; the first one was used only for
					// its length.
					fout = new ByteArrayOutputStream();

					final int CHUNK = 1024 ;
					byte data[] = new byte[CHUNK];

					int count;

					for (count = in.read(data, 0, CHUNK); (count != -1); count = in.read(data, 0, CHUNK))
					{
						fout.write(data, 0, count);
					}
					

				} 
				catch (MalformedURLException ex)
				{
					_log("MalformedURLException ex - " + ex.toString());
				} catch (IOException ex2)
				{
					_log("IOException ex2 - " + ex2.toString());
					// What was read before the error is not the whole file, so it is dropped.
					fout = null;
				}
				finally
				{
					if (in != null) {
						try
						{
							in.close();
						} catch (IOException ex3)
						{
							_log("IOException ex3 - " + ex3.toString());
						}

					}
					
					if(fout != null)
					{
						// The buffer is left only when the whole body was read.
						bDownloaded = true;
						
						try
						{
							// Reached only when no exception cleared fout, so the callback gets
							// the complete body.
							onFileDownloadedCb(id, fout.toByteArray());
							fout.close();
						} catch (IOException ex4)
						{
							_log("IOException ex4 - " + ex4.toString());
						}
					}
				}
				
				// Null is reported when the URL is malformed or opening or reading the stream failed.
				if(bDownloaded == false)
				{
					onFileDownloadedCb(id, null);
				}
				
			}
		});
		
		t.start();

	}

	/**
	 * If there is no Cocos2dxActivity, the result is dropped and native code is never called; a
	 * null result is logged with size 0.
	 */
	private void onFileDownloadedCb(final int id, final byte [] data)
	{
		_log("onFileDownloadedCb id= " + id + "  size= " + (data == null ? 0 : data.length));
		
		if(Cocos2dxActivity.getActivity() != null)
		{
			Cocos2dxActivity.getActivity().runOnGLThread(new Runnable()
			{
				public void run()
				{
					onFileDownloadFinished(id, data);
				}
				
			});
		}		
	}
	
	private void _log(String msg)
	{
		if (mIsDebugMode)
			Log.i("game", "HttpGet - " + msg);
	}
}
