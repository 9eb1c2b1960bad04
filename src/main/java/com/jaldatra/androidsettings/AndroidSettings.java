/*
 * Reads two device settings for Unity and forwards status bar visibility changes to a Unity
 * object. The two getters query the system settings and the default display through
 * ExtendedUnityPlayer.SharedInstance. On API 11 and above, setOnSystemUiVisibilityChangeListener
 * registers a listener on the decor view that stores the latest flags and sends "true" or "false"
 * to the Unity object.
 */
package com.jaldatra.androidsettings;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.jaldatra.extendedunityplayer.ExtendedUnityPlayer;
import com.unity3d.player.UnityPlayer;

public class AndroidSettings
{
	private String skUnityAndroidSettingsManager;
	private String skStatusBarVisibilityChanged;
		
	public AndroidSettings()
	{
		skUnityAndroidSettingsManager = "AndroidSettingsManagerSingleton";
		skStatusBarVisibilityChanged = "StatusBarVisibilityChanged";
	}
	
	/**
	 * Written by the visibility listener and read by the runnable it posts.
	 */
	private int latestVisibility;

	public int isAutoRotateOn()
	{
	    // 1 means auto-rotate on and 0 off; the default -1 is returned when the setting is absent.
	    int autoRotate = Settings.System.getInt(ExtendedUnityPlayer.SharedInstance.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
	    Log.i("AndroidSettings", "Auto Rotate setting is:" + Integer.toString(autoRotate));
	    return autoRotate;
	}
	
	public int getScreenOrientation()
	{
		WindowManager windowManager = (WindowManager) ExtendedUnityPlayer.SharedInstance.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Log.i("AndroidSettings", "Screen orientation is:" + Integer.toString(display.getRotation()));
	    // One of the Surface.ROTATION_0 to ROTATION_270 values, 0 to 3, relative to the display's
	    // natural orientation.
	    return display.getRotation();
	}

	/**
	 * The annotation only silences lint; the runtime check below keeps older devices from calling
	 * the API 11 listener.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setOnSystemUiVisibilityChangeListener()
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
    		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    		{
    		    @Override
    		    public void run()
    		    {
    		    	View rootView = ExtendedUnityPlayer.SharedInstance.getWindow().getDecorView();
    		    	rootView.setOnSystemUiVisibilityChangeListener
                    (
                		new View.OnSystemUiVisibilityChangeListener()
                		{
                		    @Override
                		    public void onSystemUiVisibilityChange(final int visibility)
                		    {
            		    		// The posted runnable reads this field when it runs, so two
            		    		// changes arriving before it runs both send the newer state.
            		    		latestVisibility = visibility;
            		    		
    		    		    	UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    		    		    	{
    		    		    	    public void run()
    		    		    	    {
    		    		    	    	String isVisible = "";
    		    		    	    	
    	    		    			    // visibility is a set of flags and View.VISIBLE is 0, so
    	    		    			    // "true" is sent only when no flag is set; for example, a
    	    		    			    // set SYSTEM_UI_FLAG_FULLSCREEN flag sends "false".
    	    		    			    if (latestVisibility == View.VISIBLE)
    	    		    			    {
    	    		    			    	isVisible = "true";
    	    		    			    }
    	    		    			    else
    	    		    			    {
    	    		    			    	isVisible = "false";
    	    		    			    }
    	    		    			    
		    		                	UnitySendMessage(skUnityAndroidSettingsManager, skStatusBarVisibilityChanged, isVisible);
    		    		    	    }
                		    	});
                		    }
                		}
                    );
    		    }
    		}
		  );
    	}
	}
		
	private void UnitySendMessage(String objectName, String methodName, String data)
	{
		UnityPlayer.UnitySendMessage(objectName, methodName, data);
	}
}
