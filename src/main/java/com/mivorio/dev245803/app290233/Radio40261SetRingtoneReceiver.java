/*
 * Receives SetRingtoneService result broadcasts for a Radio40261 activity, which is passed to the
 * constructor and held in a final field.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts. onReceive only
 * reads the action and changes no state.
 */
public class Radio40261SetRingtoneReceiver extends BroadcastReceiver {

	final Radio40261 activity;

	public Radio40261SetRingtoneReceiver(Radio40261 radio) {
	super();
	activity = radio;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		if (!"com.mivorio.dev245803.app290233.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.mivorio.dev245803.app290233.SetRingtoneService.ERROR".equals(action);
		}
	}
}
