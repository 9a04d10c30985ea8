/*
 * Stand-in for the GameCircle sign-in service's client, with only the members the project calls.
 * This host stands in for a signed-in device: initialize answers on the main looper with a ready
 * client, which stays initialized until release.
 */
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumSet;

public class AmazonGamesClient
{
	private static boolean sInitialized = false;

	private AmazonGamesClient() {}

	public static void initialize(Activity activity, final AmazonGamesCallback callback,
			EnumSet<AmazonGamesFeature> features)
	{
		// Always answers ready here, whereas the real client can call onServiceNotReady instead.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				sInitialized = true;
				callback.onServiceReady(new AmazonGamesClient());
			}
		});
	}

	public static boolean isInitialized()
	{
		return sInitialized;
	}

	public static void release()
	{
		sInitialized = false;
	}
}
