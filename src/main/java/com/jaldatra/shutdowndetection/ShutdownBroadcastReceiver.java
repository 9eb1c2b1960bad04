/*
 * Sends one Unity message to a stored GameObject and method, with an empty string argument, when
 * the power key is pressed or long-pressed or when an ACTION_CLOSE_SYSTEM_DIALOGS broadcast
 * arrives. RegisterReceiver stores the target and subscribes to both sources, and
 * UnregisterReceiver blanks the target and undoes both subscriptions. Android's unregisterReceiver
 * throws for a receiver that is not registered, so UnregisterReceiver must follow a matching
 * RegisterReceiver.
 */
package com.jaldatra.shutdowndetection;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.jaldatra.extendedunityplayer.ExtendedUnityPlayer;
import com.jaldatra.extendedunityplayer.IExtendedUnityPlayerKeyListener;
import com.unity3d.player.UnityPlayer;

public class ShutdownBroadcastReceiver extends BroadcastReceiver implements IExtendedUnityPlayerKeyListener {
    
	/**
	 * Target names for UnitySendMessage; they are null before registration and empty strings after
	 * unregistration.
	 */
	String mGameObjectNameCallBack;
	String mShutdownFunctionNameCallBack;
	
	public void RegisterReceiver(Activity activity, String GameObjectNameCallBack, String shutdownFunctionNameCallBack) {
		// Keep in memory various infos for the callback unity side...
		mGameObjectNameCallBack = GameObjectNameCallBack;
    	mShutdownFunctionNameCallBack = shutdownFunctionNameCallBack;
    	// Register the Key Listener for presses on the power button
		ExtendedUnityPlayer.SharedInstance.AddKeyListener(this);
    	// Register the Receiver for the "close system dialogs" broadcast
		activity.registerReceiver(this, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); 
    }
    
    public void UnregisterReceiver(Activity activity) {
    	mGameObjectNameCallBack = "";
    	mShutdownFunctionNameCallBack = "";
		ExtendedUnityPlayer.SharedInstance.RemoveKeyListener(this);
		activity.unregisterReceiver(this);
    }

	@Override
	public void onKeyDown(int keyCode, KeyEvent event) {
		// ExtendedUnityPlayer stops after its first key listener on a power press, so this
		// listener gets the press only if it was added first.
		if(keyCode == KeyEvent.KEYCODE_POWER){
			UnityPlayer.UnitySendMessage(mGameObjectNameCallBack, mShutdownFunctionNameCallBack, "");
		}
	}

	@Override
	public void onKeyLongPress(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_POWER){
			UnityPlayer.UnitySendMessage(mGameObjectNameCallBack, mShutdownFunctionNameCallBack, "");
		}
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	// The IntentFilter already limits delivery to this action, so the comparison is a second
    	// check on it.
    	if (intent.getAction().equalsIgnoreCase(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
    		UnityPlayer.UnitySendMessage(mGameObjectNameCallBack, mShutdownFunctionNameCallBack, "");
        }
    }
}
