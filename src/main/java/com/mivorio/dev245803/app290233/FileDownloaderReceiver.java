/*
 * Turns FileDownloader broadcasts into updates on the owning AudioCacheService's cache, then sends
 * matching cache-level broadcasts. Each branch reads the source URI and acts only if it is
 * non-empty and already known to the cache. It then sets the item's state and, except on cancel,
 * calls a service broadcast method. It reads service.cache directly, so cache must be non-null
 * while registered; the service unregisters this receiver in onDestroy before nulling cache.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives Broadcast actions from FileDownloader service */
public class FileDownloaderReceiver extends BroadcastReceiver {

	/** Service reference */
	final AudioCacheService service;

	/** Inits object with service reference */
	public FileDownloaderReceiver (final AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// get action from intent
		String action = intent.getAction();

		if ("com.mivorio.dev245803.app290233.FileDownloader.broadcast.DOWNLOADING".equals(action)) {// started downloading
			String fromUri = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FROM_URI");
			// Broadcasts for URIs the current cache lacks are ignored, which includes downloads
			// started before the loader receiver swapped in a newly loaded cache.
			if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				String toPath = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.TO_PATH");

				// mark item downloading
				service.cache.setItemStatus(fromUri, CacheItemState.DOWNLOADING);

				// broadcast action to activities
				service.broadcastDownloading(fromUri, toPath);
			}
		}

		// A plain if, not else if, so the action is tested again after the DOWNLOADING branch; the
		// actions differ, so at most one branch runs.
		if ("com.mivorio.dev245803.app290233.FileDownloader.broadcast.DOWNLOADED".equals(action)) {// downloaded
			String fromUri = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FROM_URI");

			if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				String toPath = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.TO_PATH");

				// item is now cached
				service.cache.setItemDownloaded(fromUri, true);
				service.cache.setItemStatus(fromUri, CacheItemState.DOWNLOADED);

				// check if item downloaded for autoplay
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app290233.extra.AUTOPLAY", false);
				// broadcast action to activities
				service.broadcastDownloaded(fromUri, toPath, autoplay);

			} 
		} else if ("com.mivorio.dev245803.app290233.FileDownloader.broadcast.CANCELLED".equals(action)) {// download cancelled
			String fromUri = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FROM_URI");
			// Cancel only updates the status; no cache-level broadcast is sent from here.
			if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri))
				service.cache.setItemStatus(fromUri, CacheItemState.CANCELLED);

		} else if ("com.mivorio.dev245803.app290233.FileDownloader.broadcast.ERROR".equals(action)) {// download error
			String fromUri = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				service.cache.setItemStatus(fromUri, CacheItemState.ERROR);
				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.ERROR_MESSAGE");

				// A non-empty message goes out as the FILE extra through broadcastFileError;
				// otherwise broadcastError sends an empty FILE.
				if (errorMessage != null && errorMessage.length() > 0)
					service.broadcastFileError(errorMessage);
				else
					service.broadcastError();
			}
		}
	}
}
