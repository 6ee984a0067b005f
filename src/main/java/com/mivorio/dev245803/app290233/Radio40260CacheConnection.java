/*
 * Service connection for Radio40260's AudioCacheService. On connect it unwraps the service from
 * the ServiceBinder, stores it on the activity, sets cacheConnected and loads the cache file. On
 * disconnect it clears only the flag.
 */
package com.mivorio.dev245803.app290233;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio40260CacheConnection implements ServiceConnection {
	final Radio40260 radio;
	
	Radio40260CacheConnection(Radio40260 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		// The binder must be a ServiceBinder wrapping an AudioCacheService, or the casts throw.
		this.radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		this.radio.cacheConnected = true;
		// The cache file is loaded as soon as the service connects.
		this.radio.audioCacheService.loadCache("Radio40260_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// On disconnect only the flag is cleared.
		this.radio.cacheConnected = false;
	}
}
