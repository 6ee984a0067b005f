/*
 * Broadcast receiver whose onReceive has an empty body, so nothing it receives has any effect.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds a radio reference; onReceive ignores every intent.
 */
public class Radio40263AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio40263 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
