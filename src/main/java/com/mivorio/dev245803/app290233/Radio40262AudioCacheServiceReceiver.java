/*
 * Receiver type for audio cache broadcasts on the Radio40262 screen. The activity field is not
 * final and no constructor assigns it.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds an activity reference but reacts to no broadcast at all.
 */
public class Radio40262AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio40262 activity;

    @Override
    public void onReceive( Context context, Intent intent ) {
        // Cache broadcasts are not handled.
    }
}
