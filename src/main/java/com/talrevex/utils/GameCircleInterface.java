/*
 * Connects the app to Amazon GameCircle, with achievements and leaderboards enabled, through one
 * shared instance. init starts the setup, which finishes later. The callback then either stores
 * the ready client or marks GameCircle as unsupported, and isGameCircleSupported reports that
 * flag. onPause releases the client only if one was received.
 */
package com.talrevex.utils;

import android.app.Activity;
import android.util.Log;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;

import java.util.EnumSet;

public class GameCircleInterface {
    private static GameCircleInterface _instance = null;
    
    public Activity activity = null;
    
    /**
     * Only these two features are requested at setup.
     */
    EnumSet<AmazonGamesFeature> agsGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements, 
    														 AmazonGamesFeature.Leaderboards);
    AmazonGamesClient agsGameClient;
    
    AmazonGamesCallback agsGameCallback = new AmazonGamesCallback() {
        @Override
        public void onServiceReady(AmazonGamesClient amazonGamesClient) {
			Log.i("game", "GameCircle service is ready for use");
			// agsGameClient stays null until this callback runs, so onPause does nothing before
			// the service is ready.
			agsGameClient = amazonGamesClient;
        }
        @Override
        public void onServiceNotReady(AmazonGamesStatus reason) {
            // Goes through getInstance, which returns this same shared instance when the callback
            // belongs to it.
            GameCircleInterface.getInstance().setGameCircleSupported(false);
            Log.i("game", "GameCircle service is not ready for use or not supported -> "+reason);
            switch (reason)
            {
                default:
                    break;
            }
        }

    };
    
    public static GameCircleInterface getInstance(){
        if(GameCircleInterface._instance == null){
            GameCircleInterface._instance = new GameCircleInterface();
        }
        return GameCircleInterface._instance;
    }
    
    public void onPause(){
		if(agsGameClient != null)		AmazonGamesClient.release();
    }
    
    /**
     * Starts true and becomes false only through onServiceNotReady or an explicit call to the
     * setter.
     */
    private boolean _isGameCircleSupported = true;
    public void setGameCircleSupported(boolean b)
    {
    	_isGameCircleSupported = b;
    }
    
    public boolean isGameCircleSupported()
    {
		return _isGameCircleSupported;
	}
	
	public void init(Activity a){
		Log.i("game", "GameCircle service is inited");

		activity = a;
    	try{
			// Setup is skipped only when a client was already received and the SDK still reports
			// itself initialized; any exception here is ignored.
			if(agsGameClient == null || !AmazonGamesClient.isInitialized()){
				AmazonGamesClient.initialize(activity, agsGameCallback, agsGameFeatures);
			}
    	}catch(Exception ex){
    		
    	}
    }
}
