/*
 * Checks DeviceAndSystem against shadowed system services. Network state, Build.SERIAL, the
 * telephony device id, the wake lock and the vibrator are set or read directly through their
 * shadows.
 */
package com.talrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.talrevex.utils.DeviceAndSystem;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

public class DeviceAndSystemTest extends GameTest
{
	@Test
	public void openUrlStartsAViewOnlineAndToastsOffline()
	{
		DeviceAndSystem device = DeviceAndSystem.getInstance();
		// Robolectric starts with an active network, so the first OpenURL starts a view intent.
		assertTrue(device.isActiveNetworkConnection());
		device.OpenURL("https://example.com/game");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://example.com/game", view.getAction() + " " + view.getDataString());

		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(device.isActiveNetworkConnection());
		device.OpenURL("https://example.com/game");
		idle();
		// With no active network, no activity starts and a toast explains why.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Unfortunately, the requested url is not available. Please, check your internet connection!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theDeviceIdIsTheImeiElseTheSerialElseInvalid()
	{
		DeviceAndSystem device = DeviceAndSystem.getInstance();
		// With neither a telephony id nor a serial, the id is the fixed text "invalid id".
		assertEquals("invalid id", device.GetDeviceID());
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "AB12");
		// The serial AB12 gives serab12: a "ser" prefix followed by the serial in lower case.
		assertEquals("serab12", device.GetDeviceID());
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("000000000000000");
		assertEquals("serab12", device.GetDeviceID());
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("35AB");
		// A telephony id of 35AB takes priority over the serial and gives imei35ab.
		assertEquals("imei35ab", device.GetDeviceID());
	}

	@Test
	public void theWakeLockIsHeldWhileAutoPowerSaveIsOffAndStarted()
	{
		// enabled before ever disabled, then disabled twice: one stop still lets the lock go
		DeviceAndSystem.getInstance().SetAutoPowerSave(true);
		DeviceAndSystem.getInstance().SetAutoPowerSave(false);
		DeviceAndSystem.getInstance().SetAutoPowerSave(false);
		// The lock is held while auto power save is off and the activity is started.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause().stop();
		// Stopping the activity releases the lock, and restarting it takes the lock again.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.restart().resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		DeviceAndSystem.getInstance().SetAutoPowerSave(true);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void deviceFactsAndTheVibrator()
	{
		DeviceAndSystem device = DeviceAndSystem.getInstance();
		// The device type is Build.DEVICE and Build.MODEL joined by a space.
		assertEquals(Build.DEVICE + " " + Build.MODEL, device.GetDeviceType());
		assertEquals("android", device.GetOSName());
		assertEquals(Build.VERSION.RELEASE, device.GetOSVersion());
		ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
		vibrator.setHasVibrator(false);
		assertFalse(device.HasVibrator());
		vibrator.setHasVibrator(true);
		assertTrue(device.HasVibrator());
		device.Vibrate();
		assertTrue(vibrator.isVibrating());
		// Vibrate always runs for 250 ms.
		assertEquals(250, vibrator.getMilliseconds());
	}
}
