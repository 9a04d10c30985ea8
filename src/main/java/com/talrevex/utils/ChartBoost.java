/*
 * Runs one Chartboost ad session through a shared instance that passes on activity lifecycle calls
 * and interstitial requests. init must run first: it stores the activity, starts the session and
 * shows an interstitial straight away. Every other method uses the Chartboost object that init
 * creates. A null location selects the SDK's default placement, and any other string is passed
 * through as a named location.
 */
package com.talrevex.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;

public class ChartBoost{
    
    private Chartboost cb = null;
    
    public Activity activity = null;
    
    private static ChartBoost _instance = null;
    public static ChartBoost getInstance(){
        if(ChartBoost._instance == null){
            ChartBoost._instance = new ChartBoost();
        }
        return ChartBoost._instance;
    }
    
    public void init(Activity a, String appId, String appSignature){
        activity = a;
        cb = Chartboost.sharedChartboost();
        cb.onCreate(activity, appId, appSignature, null);
        cb.startSession();
        cb.showInterstitial();
        Log.i("game", "Chartboost is inited....");
    }
    
    public void onStart(){
        cb.onStart(activity);
    }
    
    public void onStop(){
        cb.onStop(activity);
    }

    public void onDestroy(){
        cb.onDestroy(activity);
    }

    /**
     * Returns the SDK's answer, so the activity can tell whether Chartboost handled the back
     * press.
     */
    public boolean onBackPressed(){
        return cb.onBackPressed();
    }

    public void showInterstitial(String location){
        if(location == null){
            cb.showInterstitial();
        } else {
            cb.showInterstitial(location);
        }
    }
    
    public boolean hasCachedInterstitial(String location){
        if(location == null){
            return cb.hasCachedInterstitial();
        } else {
            return cb.hasCachedInterstitial(location);
        }
    }

    public void cacheInterstitial(String location){
        if(location == null){
            cb.cacheInterstitial();
        } else {
            cb.cacheInterstitial(location);
        }
    }
    
    public void cacheMoreApps(){
        cb.cacheMoreApps();
    }
    
    public void showMoreApps(){
    	// More apps are requested only when DeviceAndSystem reports a connected network, which
    	// needs DeviceAndSystem.Init to have run. Otherwise a toast is shown on the UI thread.
    	if( DeviceAndSystem.getInstance().isActiveNetworkConnection()){
    		cb.showMoreApps();
    	} else {
    		activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(activity, "Applications are not available temporary. Please, check your internet connection!", 
							Toast.LENGTH_LONG).show();		
				}
			});
    		
    	}
    }
}
