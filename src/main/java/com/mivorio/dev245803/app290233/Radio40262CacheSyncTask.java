/*
 * Background task that reconciles the activity's playlist with the per-item states in the audio
 * cache service, then refreshes the list if anything changed. doInBackground walks the playlist: a
 * cached item is marked not downloaded unless Wi-Fi is up and Radio40262.isCached keeps it, and
 * when the audio service is bound, item states are set to match what it is playing, streaming or
 * paused. The Boolean result reaches onPostExecute on the UI thread. The radio field must be set
 * before execute, since nothing here assigns it.
 */
package com.mivorio.dev245803.app290233;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio40262CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Radio40262 radio;

    @Override
    protected final Object doInBackground(Object... params) {
        boolean needUpdate = false;

        // Without a playlist or a bound cache service there is nothing to reconcile, so the task
        // reports no update.
        if (radio.playlist == null || radio.audioCacheService == null) {
            return new Boolean(needUpdate);
        }

        boolean wifiConn = ConnectivityHelper.isWifiConnected();
        boolean mobileConn = ConnectivityHelper.isMobileConnected();
        if (radio.audioService != null) {
            // When the service plays a different list, matches alone decides every later check, so
            // the item compared against has no effect on the outcome.
            boolean matches = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
            AudioItem currentItem = matches ? radio.audioService.getCurrentItem() : AudioItem.empty();

            int size = radio.playlist.size();
            // isCancelled is checked before each item so a cancelled sync stops early;
            // onPostExecute then discards its partial result.
            for (int i = 0; i < size && !isCancelled(); i++) {
                AudioItem item = radio.playlist.getItem(i);
                if (item == null) {
                    continue;
                }
                String itemId = item.getUri();
                boolean isCurrent = AudioItem.isSameItem(item, currentItem);
                if (radio.audioCacheService.hasItem(itemId)) {
                    CacheItem citem = radio.audioCacheService.getItem(itemId);

                    if (citem.isCached()) {
                        boolean protectedItem = false;
                        // A cached item is kept only when Wi-Fi is connected and
                        // Radio40262.isCached says so; on mobile or offline every cached item is
                        // marked not downloaded.
                        if (wifiConn)
                            protectedItem = Radio40262.isCached(radio, itemId);
                        if (!protectedItem) {
                            radio.audioCacheService.setItemDownloaded(itemId, false);
                            needUpdate = true;
                        }
                    }

                    CacheItemState itemState = citem.getState();
                    // On mobile, a queued item that is downloadable and not local is
                    // requested for download.
                    if (mobileConn && itemState == CacheItemState.QUEUED) {
                        if (item.isDownloadable() &&
                            !item.getTrackType().isLocal()) {
                            radio.audioCacheService.download(item.getUri(), false, false);
                        }
                    } else if ((itemState == CacheItemState.PLAYING || itemState == CacheItemState.STREAMING) &&
                        (!matches || !isCurrent)) {
                        // An item still marked PLAYING or STREAMING that is not the service's
                        // current item is reset to STOPPED.
                        radio.audioCacheService.setItemStatus(itemId, CacheItemState.STOPPED);
                        needUpdate = true;
                    }
                }

                // Only the service's current item of this same playlist receives a live playback
                // state below.
                if (!matches || !isCurrent) continue;
                // Playing is checked before paused: a streaming playback becomes STREAMING, any
                // other playback becomes PLAYING, and the item then skips the paused check.
                if (radio.audioService.isPlaying()) {
                    if (radio.audioService.isStreaming()) {
                        radio.audioCacheService.setItemStatus(itemId, CacheItemState.STREAMING);
                        needUpdate = true;
                    } else {
                        radio.audioCacheService.setItemStatus(itemId, CacheItemState.PLAYING);
                        needUpdate = true;
                    }
                    continue;
                }

                // A current item that is neither playing nor paused keeps whatever state the cache
                // already holds.
                if (radio.audioService.isPaused()) {
                    radio.audioCacheService.setItemStatus(itemId, CacheItemState.PAUSED);
                    needUpdate = true;
                }
            }

            return new Boolean(needUpdate);
        }

        // With no audio service bound, only the cached/downloaded pass runs and no playback states
        // are touched.
        int size = radio.playlist.size();
        for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = radio.playlist.getItem(i);
            if (item == null) continue;

            String itemId = item.getUri();
            if (radio.audioCacheService.hasItem(itemId)) {
                CacheItem citem = radio.audioCacheService.getItem(itemId);

                if (citem.isCached()) {
                    boolean protectedItem = false;
                    if (wifiConn)
                        protectedItem = Radio40262.isCached(radio, itemId);
                    if (!protectedItem) {
                        radio.audioCacheService.setItemDownloaded(itemId, false);
                        needUpdate = true;
                    }
                }
            }
        }

        return new Boolean(needUpdate);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
        boolean needUpdate = (Boolean) result;
        // A cancelled task leaves the list as it is.
        if (isCancelled()) {
            return;
        }

        if (needUpdate) {
            // notifyDataSetChanged makes the list redraw rows with the new cache states.
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
