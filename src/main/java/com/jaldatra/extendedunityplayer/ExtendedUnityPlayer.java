/*
 * Unity player activity that fans its lifecycle, key and activity-result callbacks out to three
 * lists of registered listeners. Plugins reach it through the static SharedInstance, which
 * onCreate sets at the same time as it creates the lists. Add and remove calls therefore work only
 * after onCreate. Listeners are called in the order they were added, and none of the add methods
 * accept a listener that is already in its list.
 */
package com.jaldatra.extendedunityplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.LinkedList;

public class ExtendedUnityPlayer extends UnityPlayerActivity {

    // Shared instance (entry point)
    public static ExtendedUnityPlayer SharedInstance = null;

    // Listeners lists
    LinkedList< IExtendedUnityPlayerListener > m_Listeners;
    /**
     * All three lists stay null until onCreate, so calling an add or remove method earlier throws
     * a NullPointerException.
     */
    LinkedList< IExtendedUnityPlayerKeyListener > m_KeyListeners;
    LinkedList< IExtendedUnityPlayerOnResultListener > m_OnResultListeners;

	/**
	 * Returns false and leaves the list unchanged when an equal listener is already present.
	 */
	public boolean AddListener(IExtendedUnityPlayerListener p_Listener) {
        Log.i("ExtendedUnityPlayer", "AddListener");
		if (m_Listeners.contains(p_Listener))	return false;
		m_Listeners.add(p_Listener);
		return true;
	}

	/**
	 * Removes the first equal listener and reports whether one was found.
	 */
	public boolean RemoveListener(IExtendedUnityPlayerListener p_Listener) {
        Log.i("ExtendedUnityPlayer", "RemoveListener");
		if (m_Listeners.remove(p_Listener)) return true;
		return false;
	}

	public boolean AddKeyListener(IExtendedUnityPlayerKeyListener p_Listener) {
        Log.i("ExtendedUnityPlayer", "AddKeyListener");
		if (m_KeyListeners.contains(p_Listener))	return false;
		m_KeyListeners.add(p_Listener);
		return true;
	}

	public boolean RemoveKeyListener(IExtendedUnityPlayerKeyListener p_Listener) {
        Log.i("ExtendedUnityPlayer", "RemoveKeyListener");
		if (m_KeyListeners.remove(p_Listener)) return true;
		return false;
	}

	public boolean AddOnResultListner(IExtendedUnityPlayerOnResultListener p_Listener) {
        Log.i("ExtendedUnityPlayer", "AddOnResultListener");
		if (m_OnResultListeners.contains(p_Listener))	return false;
		m_OnResultListeners.add(p_Listener);
		return true;
	}

	public boolean RemoveOnResultListner(IExtendedUnityPlayerOnResultListener p_Listener) {
        Log.i("ExtendedUnityPlayer", "RemoveOnResultListener");
		if (m_OnResultListeners.remove(p_Listener)) return true;
		return false;
	}

	// Creation
    @Override protected void onCreate (Bundle savedInstanceState) {
        // super.onCreate runs before SharedInstance is set, so code that runs inside it still sees
        // the previous value.
        Log.i("ExtendedUnityPlayer", "onCreate");
        // Call UnityPlayerActivity.onCreate()
        super.onCreate(savedInstanceState);
        // Create instance getter
        SharedInstance = this;
        // Init lists
        m_Listeners = new LinkedList< IExtendedUnityPlayerListener >();
		m_KeyListeners = new LinkedList< IExtendedUnityPlayerKeyListener >();
        m_OnResultListeners = new LinkedList< IExtendedUnityPlayerOnResultListener >();
    }

    // Pause
    @Override protected void onPause () {
        Log.i("ExtendedUnityPlayer", "onPause");
        // The Unity player is paused first, and only then are listeners notified.
        super.onPause();
        for(IExtendedUnityPlayerListener listener : m_Listeners) {
	        listener.onUnityPlayerPause();
        }
    }

    // Resume
    @Override protected void onResume () {
        Log.i("ExtendedUnityPlayer", "onResume");
        super.onResume();
        for(IExtendedUnityPlayerListener listener : m_Listeners) {
	        listener.onUnityPlayerResume();
        }
    }

    // Destroy
    @Override protected void onDestroy () {
        Log.i("ExtendedUnityPlayer", "onDestroy");
        // Listeners are notified after the activity is torn down, and the lists are not cleared
        // afterwards.
        super.onDestroy();
        for(IExtendedUnityPlayerListener listener : m_Listeners) {
	        listener.onUnityPlayerDestroy();
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	  // For the power key, the first listener is called and the method returns true at once, so
	  // later listeners and super.onKeyDown are skipped; for other keys, or with no listeners,
	  // every listener is called and super handles the key.
	  for(IExtendedUnityPlayerKeyListener listener : m_KeyListeners) {
		  listener.onKeyDown(keyCode, event);
	      if (keyCode == KeyEvent.KEYCODE_POWER) {
	          return true;
	      }
	  }
      return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
	  // Every key listener sees the long press, and super's return value is passed back unchanged.
	  for(IExtendedUnityPlayerKeyListener listener : m_KeyListeners) {
		  listener.onKeyLongPress(keyCode, event);
	  }
      return super.onKeyLongPress(keyCode, event);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result listeners are called before super.onActivityResult, in the order they were added.
		for(IExtendedUnityPlayerOnResultListener listner : m_OnResultListeners){
			listner.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data); 
	}

}
