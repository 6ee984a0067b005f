/*
 * Receiver type for audio cache service broadcasts tied to the Radio40261 screen. Its activity
 * field is package-visible and not final.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps an activity reference; its onReceive ignores every broadcast.
 */
public class Radio40261AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio40261 activity;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
