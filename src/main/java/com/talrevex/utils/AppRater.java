/*
 * Decides when to ask the user to rate the app and shows that request as a dialog built in code.
 * Callers share one instance, and init must give it an activity and title before appLaunched,
 * eventRaise or rateNow use it. Each appLaunched or eventRaise call adds one to a count kept in
 * the "apprater" preferences. Once that count and the age of the first launch both reach their
 * limits, the dialog is shown on the UI thread. Its three buttons open the store link, stop all
 * later prompts, or restart the count and the date.
 */
package com.talrevex.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater
{
    /**
     * Both limits must be met before the dialog is shown: at least this many counted calls, and
     * this many days since the stored first-launch time.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    /**
     * Stays null until init runs, and appLaunched returns without doing anything while it is null.
     */
    public Activity activity = null;
    
    /**
     * Set only by appLaunched; rateNow and the rate button parse it into a view intent.
     */
    private String APP_LINK = "";

    String APP_TITLE = "";
    
    /**
     * Blocks a second dialog while one is pending; only the dialog buttons, or a failure to show
     * it, reset it.
     */
    boolean isOpened = false;
    
    /**
     * Created on the first getInstance call and reused afterwards, so the activity and title set
     * by init carry across all callers.
     */
    private static AppRater _instance = null;
    public static AppRater getInstance(){
        if(AppRater._instance == null){
        	AppRater._instance = new AppRater();
        }
        return AppRater._instance;
    }
    
    public void init(Activity a, String title)
    {
    	Log.i("game", "AppRater.java inited");
        activity = a;
        
        APP_TITLE = title;
    }
    
    public void appLaunched(String link)
    {
        if(activity == null) return;

    	APP_LINK = link;
        // All prompt state lives in the private "apprater" preferences under three keys:
        // launch_count, date_firstlaunch and dontshowagain.
        SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);     
        
        // Once the user has chosen "No, thanks", nothing is counted or shown again.
        if (prefs.getBoolean("dontshowagain", false)) return;
        
        SharedPreferences.Editor editor = prefs.edit();
        
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no launch has been recorded yet, so the first counted call saves the
        // current time, and the dialog can appear no sooner than three days after it.
        if (date_firstLaunch == 0)
        {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT)
        {
            // The wait is 3 * 86,400,000 = 259,200,000 ms, which fits in int arithmetic before it
            // is added to the long date. Example: a third launch four days after the first passes
            // both checks.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
            {
                // The editor is handed to the dialog so its buttons can later write to the same
                // preferences, while the pending count update is still committed below.
                showRateDialog(activity, editor);
            }
        }
        // Commits the higher count, and on the first call also the first-launch date.
        editor.commit();
    }
    
    /**
     * Counts an in-game event the same way appLaunched counts a launch, using the same
     * launch_count key and the same limits, and relies on the link that appLaunched stored.
     */
    public void eventRaise()
    {
    	Log.i("game", "eventRaise - 1");
    	
    	SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);     
        if (prefs.getBoolean("dontshowagain", false)) return;
        
        SharedPreferences.Editor editor = prefs.edit();
        
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
        // The count is committed here, before the date check, so it is saved whether or not the
        // dialog is shown.
        editor.commit();

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Unlike appLaunched, a missing date is not saved here; the current time is used for this
        // call only, so the day check below cannot pass on it.
        if (date_firstLaunch == 0)	date_firstLaunch = System.currentTimeMillis();

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT)
        {
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
            {
                showRateDialog(activity, editor);
            }
        }
    }
    
    /**
     * Opens the stored link at once, without the dialog and without changing any preference; the
     * intent starts on the UI thread and any failure is ignored.
     */
    public void rateNow()
    {
    	SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);     
    	prefs.edit();
        try{
        	activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		            try{
		            	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(APP_LINK)));
		            }catch(Exception exs){
		            	
		            }
				}
			});
        }catch(Exception ex){
        	
        }
    }
    
    private void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
    	Log.i("game", "showRateDialog");
        // The flag is set on the caller's thread before the UI-thread work runs, so a second call
        // made before the first dialog closes returns here.
        if(isOpened)	return;
        isOpened = true;
        
        try{
	       activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		            try{
			            // The views are built in code instead of from layout resources, and each
			            // button below is given a fixed width of 450 pixels.
			            final Dialog dialog = new Dialog(mContext);
			            dialog.setTitle("Rate " + APP_TITLE);
			
			            LinearLayout ll = new LinearLayout(mContext);
			            ll.setOrientation(LinearLayout.VERTICAL);
			
			            TextView tv = new TextView(mContext);
			            tv.setText("If you enjoy using " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!");
			            tv.setPadding(10, 10, 10, 10);
			            ll.addView(tv);
			            
			            Button rate = new Button(mContext);
			            rate.setText("Rate " + APP_TITLE);
			            rate.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			                    try{
			                    	mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(APP_LINK)));
			                    }catch(Exception exs){
			                    	// no app for the link: the dialog still closes
			                    }
			                    // The rate button writes no preferences, so later calls keep
			                    // counting against the same count and date.
			                    dialog.dismiss();
			                    isOpened = false;
			                }
			            });
			            rate.setLayoutParams(new ViewGroup.LayoutParams(450, LinearLayout.LayoutParams.WRAP_CONTENT));
			            ll.addView(rate);
			            
			            Button no = new Button(mContext);
			            no.setText("No, thanks");
			            no.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			                    // Setting dontshowagain makes appLaunched and eventRaise return
			                    // early from then on.
			                    if (editor != null) {
			                        editor.putBoolean("dontshowagain", true);
			                        editor.commit();
			                    }
			                    isOpened = false;
			                    dialog.dismiss();
			                }
			            });
			            no.setLayoutParams(new ViewGroup.LayoutParams(450, LinearLayout.LayoutParams.WRAP_CONTENT));
			            ll.addView(no);

			            Button later = new Button(mContext);
			            later.setText("Remind me later");
			            later.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			                	// Resets both the count and the date, so the next prompt needs
			                	// three more counted calls and three more days.
			                	editor.putLong("date_firstlaunch", System.currentTimeMillis());
			                	editor.putLong("launch_count", 0);

			                	editor.commit();
			                	
			                	isOpened = false;
			                	dialog.dismiss();
			                }
			            });
			            later.setLayoutParams(new ViewGroup.LayoutParams(450, LinearLayout.LayoutParams.WRAP_CONTENT));
			            ll.addView(later);

			            dialog.setContentView(ll);        
			            dialog.show();        
		            }catch(Exception ex){
		            	// If building or showing the dialog throws, the flag is cleared so a later
		            	// call can try again.
		            	isOpened = false;
		            }
				}
			});
       }catch(Exception exx){
    	   
       }
    }
}
