/*
 * Listens for the ringtone service's result broadcasts on behalf of a Radio40260 activity. The
 * activity is passed to the constructor and kept in a final field. onReceive looks only at the
 * intent's action.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
 * unregistered in onStop.
 */
public class Radio40260SetRingtoneReceiver extends BroadcastReceiver {

  final Radio40260 activity;

  public Radio40260SetRingtoneReceiver(Radio40260 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (!"com.mivorio.dev245803.app290233.SetRingtoneService.RINGTONE_SET".equals(action)) {
      "com.mivorio.dev245803.app290233.SetRingtoneService.ERROR".equals(action);
    }
  }
}
