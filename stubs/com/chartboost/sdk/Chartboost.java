/*
 * Stand-in for the Chartboost ad service, with only the members the project calls. It fetches and
 * shows no ads: it keeps which locations were cached, logs what it would show, and holds a shown
 * interstitial open until a back press closes it.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Chartboost
{
	private static final String TAG = "Chartboost";
	private static final String DEFAULT_LOCATION = "Default";
	private static Chartboost sInstance = null;

	private final Set<String> mCachedLocations = new HashSet<String>();
	private boolean mInterstitialOpen = false;

	public static Chartboost sharedChartboost()
	{
		if (sInstance == null)
			sInstance = new Chartboost();
		return sInstance;
	}

	/** The delegate is not called by this stand-in. */
	public void onCreate(Activity activity, String appId, String appSignature, Object delegate)
	{
		Log.i(TAG, "created for app " + appId);
	}

	public void startSession()
	{
		Log.i(TAG, "session started");
	}

	/**
	 * These three do nothing here, whereas the real SDK uses them to follow the activity's
	 * lifecycle.
	 */
	public void onStart(Activity activity) {}

	public void onStop(Activity activity) {}

	public void onDestroy(Activity activity) {}

	/** Closes an open interstitial and takes the press, else leaves it to the activity. */
	public boolean onBackPressed()
	{
		boolean wasOpen = mInterstitialOpen;
		mInterstitialOpen = false;
		return wasOpen;
	}

	public void cacheInterstitial()
	{
		cacheInterstitial(DEFAULT_LOCATION);
	}

	public void cacheInterstitial(String location)
	{
		mCachedLocations.add(location);
	}

	public boolean hasCachedInterstitial()
	{
		return hasCachedInterstitial(DEFAULT_LOCATION);
	}

	public boolean hasCachedInterstitial(String location)
	{
		return mCachedLocations.contains(location);
	}

	public void showInterstitial()
	{
		showInterstitial(DEFAULT_LOCATION);
	}

	/** Uses up the location's cached interstitial; with none cached nothing opens. */
	public void showInterstitial(String location)
	{
		if (mCachedLocations.remove(location))
		{
			mInterstitialOpen = true;
			Log.i(TAG, "showing interstitial at " + location);
		}
		else
		{
			Log.i(TAG, "no interstitial cached at " + location);
		}
	}

	public void cacheMoreApps()
	{
		Log.i(TAG, "more apps cached");
	}

	public void showMoreApps()
	{
		Log.i(TAG, "showing more apps");
	}
}
