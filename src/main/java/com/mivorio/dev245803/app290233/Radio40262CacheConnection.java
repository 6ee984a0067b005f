/*
 * Service connection that stores the bound audio cache service on the activity, marks it bound,
 * and loads that activity's own cache file.
 */
package com.mivorio.dev245803.app290233;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio40262CacheConnection implements ServiceConnection {
    final Radio40262 radio;

    Radio40262CacheConnection(Radio40262 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> b = (ServiceBinder<AudioCacheService>) binder;
        radio.audioCacheService = b.getService();
        radio.cacheServiceBound = true;
        // The file name is fixed here, and Radio40263's connection loads a different one.
        radio.audioCacheService.loadCache("Radio40262_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioCacheService keeps its last reference after a disconnect.
        radio.cacheServiceBound = false;
    }
}
