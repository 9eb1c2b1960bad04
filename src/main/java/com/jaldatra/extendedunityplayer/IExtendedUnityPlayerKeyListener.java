package com.jaldatra.extendedunityplayer;

import android.view.KeyEvent;

/**
 * Receives the key presses and long presses of ExtendedUnityPlayer. The power key reaches only
 * the first key listener.
 */
public interface IExtendedUnityPlayerKeyListener {
	void onKeyDown(int keyCode, KeyEvent event);
	void onKeyLongPress(int keyCode, KeyEvent event);
}
