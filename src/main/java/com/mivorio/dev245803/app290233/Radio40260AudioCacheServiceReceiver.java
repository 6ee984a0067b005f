/*
 * Broadcast receiver holding a Radio40260 reference in a package field; its onReceive takes no
 * action for any intent.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver type that keeps a reference to the owning activity.
 */
public class Radio40260AudioCacheServiceReceiver extends BroadcastReceiver {

  Radio40260 activity;
  
  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
