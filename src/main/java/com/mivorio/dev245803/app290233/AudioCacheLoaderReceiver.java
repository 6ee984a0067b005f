package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles AudioCacheLoader service finished work event */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	/** Service reference */
	final AudioCacheService service;
	
	/** Inits object with service reference */
	public AudioCacheLoaderReceiver (final AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// get action from intent
		String action = intent.getAction();

		if ("com.mivorio.dev245803.app290233.AudioCacheLoader.broadcast.LOADED".equals(action)) {// loaded
			// get file
			String filePath = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FILENAME");
			// Results for any file other than the one now loading are ignored, so a load replaced
			// by a newer startLoad cannot overwrite the cache.
			if (filePath != null && filePath.equals(service.loadingFile)) {
				// The loaded map replaces the whole cache object, and its listener is a
				// LoaderCacheListener, not the service's.
				service.loadedFile = filePath;
				// data has been transfered
				service.cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev245803.app290233.extra.AUDIO_CACHE");
				// clear pending file if it is the one just loaded
				if (filePath.equals(service.pendingFile))
					service.pendingFile = "";

				// set listener for the loaded cache 
				service.cache.setListener(new LoaderCacheListener(this));

				// send broadcastLoaded
				service.broadcastLoaded(filePath);

				// Flags clear only after LOADED is sent, so listeners reacting to it still see
				// loading as true.
				service.loading = false;
				service.loadingFile = "";
			}

		} else if ("com.mivorio.dev245803.app290233.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {// canceled
			String filePath = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FILENAME");
			if (filePath != null && filePath.equals(service.loadingFile)) {
				// send broadcast
				service.broadcastCancelled(filePath);

				service.loading = false;
				service.loadingFile = "";
			}

		} else if ("com.mivorio.dev245803.app290233.AudioCacheLoader.broadcast.ERROR".equals(action)) {// error
			String filePath = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FILENAME");
			if (filePath != null && filePath.equals(service.loadingFile)) {
				// send broadcast
				service.broadcastError();

				service.loading = false;
				service.loadingFile = "";
			}
		}
	}

}
