/*
 * Reconciles the cache service's per-item records with the radio's playlist and the audio
 * service's playback, off the UI thread. It then asks the list adapter to redraw on the UI thread,
 * but only if something changed. doInBackground returns a Boolean that onPostExecute reads, and no
 * redraw happens once the task is cancelled. The constructor takes nothing, so the caller must set
 * radio before execute. Without an audio service, only stale downloaded flags are cleared; with
 * one, play states are also corrected.
 */
package com.mivorio.dev245803.app290233;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio40261CacheRefreshTask extends AsyncTask {

	/**
	 * Assigned by the creator after construction; read on the background thread and again in
	 * onPostExecute on the UI thread.
	 */
	Radio40261 radio;

	Radio40261CacheRefreshTask() {
	}

	@Override
	protected final Object doInBackground(Object params[]) {
		boolean changed;
		if (radio.playlist != null && radio.audioCacheService != null) {
			boolean storageAvailable = CacheEnvironment.isStorageAvailable();
			boolean downloadRestricted = CacheEnvironment.isDownloadRestricted();
			if (radio.audioService != null) {
				boolean ourPlaylist = radio.playlist.isSamePlaylist(radio.audioService
						.getPlaylist());
				// When the service holds a different playlist, AudioItem.empty() is used as the
				// current item, and the isCurrent block below is skipped for every item because
				// ourPlaylist is false.
				AudioItem currentItem = ourPlaylist ? radio.audioService
						.getCurrentItem() : AudioItem.empty();
				int count = radio.playlist.size();
				changed = false;
				// isCancelled is checked on each pass, so a cancel stops the scan early and
				// changed covers only the items already visited.
				for (int k = 0; k < count && !isCancelled(); k++) {
					AudioItem audioItem = radio.playlist.getItem(k);
					if (audioItem == null)
						continue;
					String id = audioItem.getUri();
					boolean isCurrent = AudioItem.isSameItem(audioItem, currentItem);
					if (radio.audioCacheService.hasItem(id)) {
						CacheItem cacheItem = radio.audioCacheService
								.getItem(id);
						// A cached flag survives only while storage is available and the cache file
						// exists.
						if (cacheItem.isCached() && !(storageAvailable && radio.isCached(id))) {
							radio.audioCacheService.setItemDownloaded(id, false);
							changed = true;
						}
						CacheItemState state = cacheItem
								.getState();
						// Under download restriction, queued remote cacheable items are requested for
						// download; local or non-cacheable ones stay queued.
						if (downloadRestricted && state == CacheItemState.QUEUED) {
							if (audioItem.isDownloadable()
									&& !audioItem.getTrackType().isLocal()) {
								radio.audioCacheService.download(
										audioItem.getUri(), false, false);
							}
						} else if ((state == CacheItemState.PLAYING || state == CacheItemState.STREAMING)
								&& (!ourPlaylist || !isCurrent)) {
							radio.audioCacheService.setItemStatus(id,
									CacheItemState.STOPPED);
							changed = true;
						}
					}
					// This runs even when hasItem was false; the live service state overrides the
					// status set above, e.g. playing and streaming give STREAMING, playing alone
					// gives PLAYING, and neither playing nor paused leaves the status unchanged.
					if (ourPlaylist && isCurrent) {
						if (radio.audioService.isPlaying()) {
							if (radio.audioService.isStreaming()) {
								radio.audioCacheService.setItemStatus(id,
										CacheItemState.STREAMING);
								changed = true;
							} else {
								radio.audioCacheService.setItemStatus(id,
										CacheItemState.PLAYING);
								changed = true;
							}
						} else if (radio.audioService.isPaused()) {
							radio.audioCacheService.setItemStatus(id,
									CacheItemState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// No audio service means no play state to reflect, so only the downloaded flags
				// are checked against storage and the cache file.
				int count = radio.playlist.size();
				changed = false;
				for (int l = 0; l < count && !isCancelled(); l++) {
					AudioItem audioItem = radio.playlist.getItem(l);
					if (audioItem == null)
						continue;
					String id = audioItem.getUri();
					if (radio.audioCacheService.hasItem(id)
							&& radio.audioCacheService.getItem(id).isCached()
							&& !(storageAvailable && radio.isCached(id))) {
						radio.audioCacheService.setItemDownloaded(id, false);
						changed = true;
					}
				}
			}
		} else {
			changed = false;
		}
		// Boxed because this raw AsyncTask's doInBackground returns Object.
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean) result;
		// Changes made before a cancel stay in the cache service but are not redrawn here.
		if (!isCancelled() && changed.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
