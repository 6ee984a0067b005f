/*
 * Gives Radio40262 a receiver for the set-ringtone service's two result actions. onReceive tells
 * them apart by action string, but neither branch does any work, so every intent it receives,
 * related or not, leaves the activity and its screen unchanged.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the set-ringtone service's success and error broadcasts. Both are
 * accepted, and neither one changes the screen.
 */
public class Radio40262SetRingtoneReceiver extends BroadcastReceiver {
    final Radio40262 activity;

    public Radio40262SetRingtoneReceiver( Radio40262 activity ){
        this.activity = activity;
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        String action = intent.getAction();

        if( "com.mivorio.dev245803.app290233.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            // The ringtone was set; nothing else to do.
        }
        else if( "com.mivorio.dev245803.app290233.SetRingtoneService.ERROR".equals( action ) ) {
            // Errors are not reported.
        }
    }
}
