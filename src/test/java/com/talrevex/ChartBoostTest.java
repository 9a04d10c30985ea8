/*
 * Checks the ChartBoost helper through the messages logged under the Chartboost tag, its
 * per-location interstitial cache, the activity's back press and the toast shown when offline.
 */
package com.talrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.talrevex.utils.ChartBoost;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ChartBoostTest extends GameTest
{
	/**
	 * An item counts only if its message matches exactly.
	 */
	private static boolean logged(String message)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Chartboost"))
			if (item.msg.equals(message))
				return true;
		return false;
	}

	@Test
	public void interstitialsAreCachedPerLocationAndTakeTheBackPress()
	{
		assertTrue(logged("session started"));
		ChartBoost ads = ChartBoost.getInstance();
		ads.cacheInterstitial("Level");
		assertTrue(ads.hasCachedInterstitial("Level"));
		// A null location has its own cache entry, kept apart from "Level".
		assertFalse(ads.hasCachedInterstitial(null));
		ads.cacheInterstitial(null);
		assertTrue(ads.hasCachedInterstitial(null));

		ads.showInterstitial("Level");
		// Showing an interstitial uses up its cached entry.
		assertFalse(ads.hasCachedInterstitial("Level"));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		// The first back press went to the open ad, so the activity was not finishing. This second
		// press reaches the superclass and finishes it.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moreAppsShowOnlineAndOfflineAToastSays()
	{
		ChartBoost.getInstance().showMoreApps();
		assertTrue(logged("showing more apps"));

		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		ChartBoost.getInstance().showMoreApps();
		// The toast is posted to the main looper, so the looper must run before the toast can be
		// read.
		idle();
		assertEquals("Applications are not available temporary. Please, check your internet connection!", ShadowToast.getTextOfLatestToast());
	}
}
