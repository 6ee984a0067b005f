/*
 * Connects the Radio40261 activity to the audio cache service. On connection it stores the
 * service, marks it bound and has it load the activity's cache file. On disconnection it clears
 * the bound flag.
 */
package com.mivorio.dev245803.app290233;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio40261CacheConnection implements ServiceConnection {

	final Radio40261 radio;

	Radio40261CacheConnection(Radio40261 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName name,
			IBinder binder) {
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder)
				.getService();
		radio.cacheServiceBound = true;
		// The cache file is loaded again on every connection.
		radio.audioCacheService.loadCache("Radio40261_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// audioCacheService keeps its reference after disconnect; only the flag changes.
		radio.cacheServiceBound = false;
	}
}
