/*
 * Groups device queries and actions that need an Android activity: network state, opening URLs,
 * keeping the screen on, device identifiers and vibration. Init sets the activity as a static
 * field, and each method that reaches a system service depends on it. SetAutoPowerSave creates the
 * screen wake lock on first use. After that, onStart and onStop acquire and release it only while
 * auto power save is off.
 */
package com.talrevex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

public class DeviceAndSystem
{

    private static DeviceAndSystem instance = null;
    
    /**
     * Static, so every caller shares the same activity.
     */
    public static Activity activity = null;
    
    /**
     * True lets the screen turn off; SetAutoPowerSave(false) keeps it on.
     */
    private boolean autoPowerSave = true;
    private PowerManager.WakeLock wakeLock = null;
    
    public static DeviceAndSystem getInstance(){
        if(DeviceAndSystem.instance == null){
            DeviceAndSystem.instance = new DeviceAndSystem();
        }
        return DeviceAndSystem.instance;
    }
    
    public void onStart(){
        // Does nothing until SetAutoPowerSave has created the lock.
        if(wakeLock != null && autoPowerSave == false)
            wakeLock.acquire();
    }
    
    public void onStop(){
        if(wakeLock != null && autoPowerSave == false)
            wakeLock.release();
    }
    
    public void Init(Activity a){
        activity = a;
    }
    
    
    public boolean isActiveNetworkConnection(){
    	ConnectivityManager connManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = connManager.getActiveNetworkInfo();
		// Counts as online only when an active network exists and reports itself connected; no
		// active network gives false.
		if(nInfo == null || !nInfo.isConnected())
			return false;
		else
			return true;
    }
    
    /**
     * Uses the same connectivity test as isActiveNetworkConnection. When offline it only shows a
     * toast on the UI thread; otherwise it starts a view intent for the URL on the calling thread.
     */
    public void OpenURL(final String url)
    {
		ConnectivityManager connManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = connManager.getActiveNetworkInfo();
		if(nInfo == null || !nInfo.isConnected())	{
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(activity, "Unfortunately, the requested url is not available. Please, check your internet connection!", 
								Toast.LENGTH_LONG).show();		
				}
			});
			
		} else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(browserIntent);
		}
    }
    
    public void SetAutoPowerSave(boolean enable)
    {
        autoPowerSave = enable;
        if(wakeLock == null) {
            PowerManager powerManager = (PowerManager)activity.getSystemService(Activity.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My WakeLock");
            // The lock is not reference counted, so one release undoes any number of acquires, and
            // repeated SetAutoPowerSave(false) calls do not stack.
            wakeLock.setReferenceCounted(false);
        }
        
        if(enable == false){
            wakeLock.acquire();
        } else {
            wakeLock.release();
        }
    }
    
    /**
     * Tries the telephony device ID first, then the build serial on API 9 and later. Values on the
     * reject lists fall through to the next source, and "invalid id" is used when both fail.
     * Lowercasing at the end turns the prefixes into "imei" and "ser".
     */
    public String GetDeviceID()
    {
        String deviceID = null;
        try{ 
            TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null){
                deviceID = telephonyManager.getDeviceId();
                if (deviceID == null || deviceID.length() == 0 || deviceID.equals( "000000000000000" ) || deviceID.equals( "0" )){
                        deviceID = null;
                } else {
                    deviceID = "IMEI"+deviceID;
                }
            }
        }
        catch (Exception ex){
            Log.i("game", "TelephonyManager error ex: "+ex);
        } 
        
        // Build.VERSION.SDK holds the API level as a string, so it is parsed before the
        // comparison.
        if (deviceID == null && Integer.parseInt(Build.VERSION.SDK) >= 9){ 
            deviceID = Build.SERIAL;  
            if (deviceID == null || deviceID.length() == 0 || deviceID.equals( "000000000000000" ) || deviceID.equals( "0" ) || deviceID.equals( "unknown" )){
                deviceID = null;
            } else {
                deviceID = "SER"+deviceID;
            }
        }
        
        if (deviceID == null){  
            deviceID = "invalid id";
        }
        return deviceID.toLowerCase();
    }
    
    public String GetDeviceType()
    {
        return Build.DEVICE + " " + Build.MODEL;
    }
    
    public String GetOSName()
    {
		return "android";
    }

    public String GetOSVersion()
    {
    	return Build.VERSION.RELEASE;
    }
    
    public boolean HasVibrator()
    {
        // Below API 11 there is no hasVibrator query, so a vibrator is assumed present.
        if( Integer.parseInt(Build.VERSION.SDK) < 11 ) {
            return true;
        }
        
        Vibrator v = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        return v.hasVibrator();
    }
    
    public void Vibrate()
    {
        Vibrator v = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        // Vibrates for 250 milliseconds.
        v.vibrate(250);
    }
}
