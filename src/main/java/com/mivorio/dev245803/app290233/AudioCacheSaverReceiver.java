package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles AudioCacheSaver service finished work event */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
	
	/** Service reference */
	final AudioCacheService service;

	/** Inits object with service reference */
	public AudioCacheSaverReceiver (final AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// get action from intent
		String action = intent.getAction();

		if ("com.mivorio.dev245803.app290233.AudioCacheSaver.broadcast.SAVED".equals(action)) {// saved
			// get file (to be handled)
			String filePath = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FILENAME");
			// Only the result for the current savingFile counts. Results of superseded saves are
			// dropped.
			if (filePath != null && filePath.equals(service.savingFile)) {
				// send broadcast
				service.broadcastSaved(filePath);

				service.saving = false;
				service.savingFile = "";
				
				// check if there is a pending file to load
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					// A pending switch goes ahead however the save ended. After a cancelled or
					// failed save, the new file is loaded and the old cache's changes stay
					// unwritten.
					service.startLoad(service.pendingFile);
					// startLoad clears pendingFile itself when it starts that file. Its early
					// returns leave it to be cleared here.
					service.pendingFile = "";
				}
			}
			
		} else if ("com.mivorio.dev245803.app290233.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {// canceled
			
			String filePath = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FILENAME");
			if (filePath != null && filePath.equals(service.savingFile)) {
				// send broadcast
				service.broadcastCancelled(filePath);

				service.saving = false;
				service.savingFile = "";
				
				// check if there is a pending file to load
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.startLoad(service.pendingFile);
					service.pendingFile = "";
				}
			}

		} else if ("com.mivorio.dev245803.app290233.AudioCacheSaver.broadcast.ERROR".equals(action)) {// error
			String filePath = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FILENAME");
			if (filePath != null && filePath.equals(service.savingFile)) {
				// send broadcast
				service.broadcastError();

				service.saving = false;
				service.savingFile = "";
			
				// check if there is a pending file to load
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.startLoad(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
	}
}
