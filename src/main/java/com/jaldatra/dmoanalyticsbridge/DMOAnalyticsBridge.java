/*
 * Bridges Unity script calls to the DMOAnalytics library: InitKey creates the manager, logs an
 * app-start event and registers this singleton with ExtendedUnityPlayer, and from then on the
 * player's pause, resume and destroy callbacks are turned into background, foreground and end
 * events. LogEvent and LogSimpleEvent send custom events and drop them, with an error log, while
 * the manager is still null. Each call into the manager runs inside a Runnable posted with
 * runOnUiThread on UnityPlayer.currentActivity, so events are sent on the UI thread in the order
 * they were posted.
 */
package com.jaldatra.dmoanalyticsbridge;

import android.util.Log;

import com.jaldatra.extendedunityplayer.ExtendedUnityPlayer;
import com.jaldatra.extendedunityplayer.IExtendedUnityPlayerListener;
import com.disneymobile.analytics.DMOAnalytics;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class DMOAnalyticsBridge implements IExtendedUnityPlayerListener {

	/**
	 * Single listener object; it is added to ExtendedUnityPlayer once the UI thread runs the
	 * Runnable posted by InitKey.
	 */
	private static DMOAnalyticsBridge	s_Instance = null;
	
	/**
	 * Null until InitKey runs, which is the check that LogEvent and LogSimpleEvent make; each
	 * logging Runnable also replaces it with DMOAnalytics.sharedAnalyticsManager() before use.
	 */
	public static DMOAnalytics sharedManager = null;

	/**
	 * Lazily creates the instance on first use; its only caller is the Runnable posted by InitKey,
	 * so it runs on the UI thread.
	 */
	private static DMOAnalyticsBridge GetInstance() {
		// Singleton
		if (s_Instance == null)	s_Instance = new DMOAnalyticsBridge();
		return s_Instance;
	}
	
	/**
	 * Must run after ExtendedUnityPlayer.onCreate has set SharedInstance, because the posted
	 * Runnable dereferences it; calling it again builds a new manager, but AddListener rejects the
	 * same singleton a second time.
	 */
	public static void InitKey(final String sAndroidAppKey, final String sAndroidAppSecret, final boolean debugModeEnable) {
		
		final String TAG = "DisneyAnalyticsBridge_Plugin_InitKey";
		
		Log.w(TAG, "Initialize Disney analyticsManager");
		
		sharedManager = new DMOAnalytics(UnityPlayer.currentActivity,sAndroidAppKey,sAndroidAppSecret);
		sharedManager.setDebugLogging(debugModeEnable);
		sharedManager.setRestrictedTracking(false);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		    public void run() {
		    	ExtendedUnityPlayer.SharedInstance.AddListener(DMOAnalyticsBridge.GetInstance());
		    	sharedManager.logAnalyticsEventAppStart();
		    }
		});
	}
	
	/**
	 * Keys and values are parallel lists, each joined with the literal "|||" separator, and the
	 * key at position i is paired with the value at position i.
	 */
	public static void LogEvent(final String eventName, final String keysToParse, final String valuesToParse){
		
		final String TAG = "DisneyAnalyticsBridge_Plugin_LogEvent";
		
		Log.w(TAG, "LogEvent called" + keysToParse + " " + valuesToParse);
		
		if (sharedManager == null) {
			Log.e(TAG, "sharedManager is not initialized - exit Log Event now");
		}
		else {			
			// Each pipe is escaped because String.split takes a regular expression; split also
			// drops trailing empty strings, so "a|||" gives one element.
			String kSeparator = "\\|\\|\\|";
			final String[] keys = keysToParse.split(kSeparator);
			final String[] values = valuesToParse.split(kSeparator);
			
			// A count mismatch logs both lists by index and returns without sending anything.
			if (keys.length != values.length) {
				
				Log.e(TAG, "Invalid parameter - keys array length != values array length : " + keys.length + ":" + values.length);
				
				Log.w(TAG, "keys follow");
				
				for(int i=0;i<keys.length;++i)
				{
					Log.w(TAG+" ", i + " __ " + keys[i]);
				}
				
				Log.w(TAG, "values follow");
				
				for(int i=0;i<values.length;++i)
				{
					Log.w(TAG+" ", i + " __ " + values[i]);
				}
				
				return;
			}

			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			    public void run() {
			    	
			    	try {
						JSONObject requestContextJSON = new JSONObject();
						for(int j = 0; j < keys.length; j++){
							// A value containing {" is read as a flat object: for key "b" and
							// value {"x":"y","z":"w"}, the braces are removed, the rest is split
							// on commas, and the quotes are removed from each pair, giving b ->
							// {x:y, z:w}.
							if (values[j].contains("{\"")) {
								try {
									JSONObject nestedJSON = new JSONObject();
									
									String[] jsonArray = values[j].replace("{", "").replace("}", "").split(",");
									
									for(String pair: jsonArray){
										// A pair without a colon leaves kv with one element, so
										// kv[1] throws and the catch below skips that key, while
										// the other keys are still sent.
										String[] kv = pair.trim().replace("\"", "").split(":");
										nestedJSON.put(kv[0], kv[1]);
									}
									
									requestContextJSON.put(keys[j], nestedJSON);
								} catch (Exception e) {
									Log.e(TAG, "The parsing for the value " + values[j] + " didn't work. This values was concidered as a JSON object, but the parsing failed. Had it more than one nested JSON object ?");
								}
							}
							else {
								requestContextJSON.put(keys[j], values[j]);
							}
						}
									
						Log.d(TAG,"The requestContextJSON is :: " + requestContextJSON.toString());
						
						sharedManager = DMOAnalytics.sharedAnalyticsManager();
						
						sharedManager.logAnalyticsEventWithContext(eventName,requestContextJSON);
						
						Log.w(TAG, "Finished");
			    	}
			    	catch(Exception e) {
			    		Log.e(TAG, "Get SharedManager error " + e.getMessage());
			    	}
			    	
		    	}
		    });
			
		}
	}
	
	/**
	 * Sends only the event name with no context object; it uses the same null check and UI-thread
	 * posting as LogEvent.
	 */
	public static void LogSimpleEvent(final String eventDescription){
		
		final String TAG = "DisneyAnalyticsBridge_Plugin_LogSimpleEvent";
		
		Log.w("DisneyAnalyticsBridge_Plugin_LogEvent", "LogSimpleEvent called " + eventDescription);
		
		if (sharedManager == null) {
			Log.e(TAG, "sharedManager is not initialized - exit Log Event now");
		}
		else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			    public void run() {
			    	
			    	try {

						sharedManager = DMOAnalytics.sharedAnalyticsManager();
						
						sharedManager.logAnalyticsEvent(eventDescription);
						
						Log.w(TAG, "Finished");
			    	}
			    	catch(Exception e) {
			    		Log.e(TAG, "Get SharedManager error " + e.getMessage());
			    	}
			    	
		    	}
		    });
			
		}
	}

    /**
     * Called by ExtendedUnityPlayer after its super.onPause, and it posts the background event to
     * the UI thread.
     */
    public void onUnityPlayerPause () {
        Log.i("Disney Analytics Bridge", "onUnityPlayerPause()");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		    public void run() {
		    	sharedManager.logAnalyticsEventAppBackground();
		    }
		});
    }

    public void onUnityPlayerResume () {
        Log.i("Disney Analytics Bridge", "onUnityPlayerResume()");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		    public void run() {
		    	sharedManager.logAnalyticsEventAppForeground();
		    }
		});
    }

    /**
     * Called after super.onDestroy; the end event runs later on the UI thread and is the last
     * lifecycle event this bridge sends.
     */
    public void onUnityPlayerDestroy () {
        Log.i("Disney Analytics Bridge", "onUnityPlayerDestroy()");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		    public void run() {
		    	sharedManager.logAnalyticsEventAppEnd();
		    }
		});
    }


}
