package com.jaldatra.extendedunityplayer;

/**
 * Receives the pause, resume and destroy events of ExtendedUnityPlayer, in registration order.
 */
public interface IExtendedUnityPlayerListener {
	void onUnityPlayerPause();
	void onUnityPlayerResume();
	void onUnityPlayerDestroy();
}
