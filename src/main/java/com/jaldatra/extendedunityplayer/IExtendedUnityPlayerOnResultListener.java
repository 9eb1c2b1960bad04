/*
 * Receives activity results forwarded by ExtendedUnityPlayer.onActivityResult.
 */
package com.jaldatra.extendedunityplayer;

import android.content.Intent;

public interface IExtendedUnityPlayerOnResultListener {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
