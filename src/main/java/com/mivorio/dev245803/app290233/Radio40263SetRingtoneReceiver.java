/*
 * Matches the ringtone service's RINGTONE_SET and ERROR actions, but both branches are empty, so
 * every broadcast it gets leaves Radio40263 unchanged.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the ringtone service's success and error broadcasts. onStart registers it and onStop
 * unregisters it.
 */
public class Radio40263SetRingtoneReceiver extends BroadcastReceiver {
	final Radio40263 radio;

	public Radio40263SetRingtoneReceiver(Radio40263 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev245803.app290233.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivorio.dev245803.app290233.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
