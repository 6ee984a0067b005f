/*
 * Links an AudioService to the AudioCacheService it binds to. On connect it unwraps the
 * ServiceBinder and stores the cache service in the AudioService's fields, and on disconnect it
 * clears them again, so the AudioService reads cacheService and cacheServiceBound to tell whether
 * the cache can be used.
 */
package com.mivorio.dev245803.app290233;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceCacheConnection implements ServiceConnection {
    /**
     * The AudioService whose cacheService and cacheServiceBound fields both callbacks write.
     */
    final AudioService service;

    AudioServiceCacheConnection(AudioService service) {
        this.service = service;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
        // The binder must be a ServiceBinder, or this cast throws ClassCastException.
        this.service.cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).getService();
        // The flag is set after the reference, so on this thread it never reads true while
        // cacheService is still unset.
        this.service.cacheServiceBound = true;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Clears both fields, so cacheServiceBound is false whenever cacheService is null.
        this.service.cacheServiceBound = false;
        this.service.cacheService = null;
    }
}
