package com.mivorio.dev245803.app290233;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * AudioCacheService - service that keeps the audio cache, loads and saves it
 * and downloads cached files to local storage.
 * 
 * Intent actions (input):
 * com.mivorio.dev245803.app290233.AudioCache.action.START
 * com.mivorio.dev245803.app290233.AudioCache.action.SAVE_CACHE
 * com.mivorio.dev245803.app290233.AudioCache.action.LOAD_CACHE
 * com.mivorio.dev245803.app290233.AudioCache.action.SET_ITEM
 * com.mivorio.dev245803.app290233.AudioCache.action.DOWNLOAD
 * com.mivorio.dev245803.app290233.AudioCache.action.DELETE
 * 
 * Extra parameters (input): 
 * com.mivorio.dev245803.app290233.extra.FILENAME
 * com.mivorio.dev245803.app290233.extra.FROM_URI
 * com.mivorio.dev245803.app290233.extra.OVERWRITE
 * com.mivorio.dev245803.app290233.extra.AUTOPLAY
 * 
 * 
 * Broadcast actions (output): 
 * com.mivorio.dev245803.app290233.AudioCache.broadcast.ERROR
 * com.mivorio.dev245803.app290233.AudioCache.broadcast.CANCELLED
 * com.mivorio.dev245803.app290233.AudioCache.broadcast.SAVED
 * com.mivorio.dev245803.app290233.AudioCache.broadcast.LOADED 
 * com.mivorio.dev245803.app290233.AudioCache.broadcast.DOWNLOADING
 * com.mivorio.dev245803.app290233.AudioCache.broadcast.DOWNLOADED
 * com.mivorio.dev245803.app290233.AudioCache.broadcast.ALREADY_IN_CACHE
 * com.mivorio.dev245803.app290233.AudioCache.broadcast.STATUS_CHANGE
 * com.mivorio.dev245803.app290233.AudioCache.broadcast.DELETED
 *
 */
public class AudioCacheService extends Service implements CacheStore {

	// --- File Cache --- //

	/** File cache */
	CacheStore cache = new AudioCacheMap();



	/** File cache is in process of saving */
	boolean saving;

	/** Cache file that is being saved */
	String savingFile;

	/** Service is in process of loading */
	boolean loading;

	/** Cache file that is being loaded */
	String loadingFile;

	/** Cache file that is loaded and is available for use */
	String loadedFile = ""; 

	/** Cache file that is pending for load */
	String pendingFile = ""; 

	/** Main thread handler */
	private final Handler handler = new Handler();

	/** Receiver for saving cache*/
	private AudioCacheSaverReceiver saverReceiver;

	/** Receiver for loading cache */
	private AudioCacheLoaderReceiver loaderReceiver;

	/** Downloaded receiver (listens for broadcasts from FileDownloader) */
	private FileDownloaderReceiver downloaderReceiver;

	/** Cache state listener */
	CacheListener listener;



	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind instead of onBind when clients bind again
		// after all of them have unbound.
		return true;
	}

	/**
	 * Registers the three result receivers and gives this cache a ServiceCacheListener. A cache
	 * later swapped in by the loader receiver gets a LoaderCacheListener instead.
	 */
	@Override
	public void onCreate() {
		// init cache object if required
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			// EMPTY is compared by reference. A null cache or the shared EMPTY instance is
			// replaced by a fresh map, so the service never starts on EMPTY.
			cache = new AudioCacheMap();
		}
		// set listener for the cache store
		cache.setListener(new ServiceCacheListener(this));

		// init FileDownloaderReceiver and register receiver if required
		if (downloaderReceiver == null) {
			// The actions listed here must match those tested in FileDownloaderReceiver. An action
			// left out is never delivered.
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app290233.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app290233.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev245803.app290233.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app290233.FileDownloader.broadcast.ERROR");
			// An intent with categories matches only a filter that lists all of them, so
			// broadcasts sent with CATEGORY_DEFAULT need this line.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}

		// init saver receiver 
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app290233.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev245803.app290233.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app290233.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				this.saving = false;
				this.savingFile = "";
			}
		}

		// create loader receiver 
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app290233.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app290233.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app290233.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				this.loading = false;
				this.loadingFile = "";
			}
		}
	}

	/** Registers a receiver for broadcasts sent within this application */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists only from API 33; with it, only broadcasts from this app
		// reach the receiver. Older releases use the unflagged call, which leaves the receiver
		// exported.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Order matters here. The receivers go first, so the final save's SAVED, CANCELLED or ERROR
	 * result is not handled. The save must run before cache is nulled, because startSave returns
	 * on a null cache. With nothing loaded, loadedFile is empty and nothing is saved.
	 */
	@Override
	public void onDestroy() {
		// stop listening for downloaded broadcast
		if (downloaderReceiver != null) {
			// FileDownloaderReceiver uses service.cache without a null check, so it must be
			// unregistered before cache becomes null.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		// stop listening for saver broadcast
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			this.saving = false;
			// Clearing savingFile lets the final save start even while a save of the same file is
			// still running.
			this.savingFile = "";			
		}
		// stop listening for loader broadcast 
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			this.loading = false;
			this.loadingFile = "";			
		}
		// save cache
		startSave(loadedFile);
		// reset cache listener
		if (cache != null) {
			// From here on, the forwarding methods return their empty defaults.
			cache.setListener(null);
		}
		// tear object
		cache = null; 
	}

	/**
	 * START_NOT_STICKY means that after the process is killed, the service is not recreated until
	 * a new start request arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// get action from intent
		String action = intent.getAction();

		// Every start intent must set an action, because it is dereferenced without a null check.
		// START, SET_ITEM and unknown actions only start the service.
		if (action.equals("com.mivorio.dev245803.app290233.AudioCache.action.START")) {// start

		} else if (action.equals("com.mivorio.dev245803.app290233.AudioCache.action.SAVE_CACHE")) {// save cache 
			String filePath = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FILENAME");
			// A missing or empty FILENAME falls back to the default name. LOAD_CACHE uses the same
			// default, so both refer to one file.
			if (filePath == null || filePath.length() == 0)
				filePath = "com.mivorio.dev245803.app290233_cache.dat"; 
			// This saves the current cache under the given name even when it differs from
			// loadedFile. loadedFile is not changed.
			this.startSave(filePath);

		} else if (action.equals("com.mivorio.dev245803.app290233.AudioCache.action.LOAD_CACHE")){// load cache
			String filePath = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FILENAME");
			if (filePath == null || filePath.length() == 0)
				filePath = "com.mivorio.dev245803.app290233_cache.dat";
			// This starts a load directly, bypassing loadCache, so the current cache is not saved
			// first.
			this.startLoad(filePath);

		} else if (action.equals("com.mivorio.dev245803.app290233.AudioCache.action.SET_ITEM")) {// set item (not handled)

		} else if (action.equals("com.mivorio.dev245803.app290233.AudioCache.action.DOWNLOAD")) {// download item 
			String fromUri = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev245803.app290233.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app290233.extra.AUTOPLAY", false);
			// start download
			this.download(fromUri, overwrite, autoplay);

		} else if (action.equals("com.mivorio.dev245803.app290233.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FROM_URI");
			// delete item
			this.deleteItem(fromUri);

		} 
		// service should not restart if terminated
		return Service.START_NOT_STICKY;
	}

	/** Start loading cache file to memory */
	final void startLoad(final String filePath) {
		if (filePath == null || filePath.length() == 0) 
			return;

		if (cache == null) 
			return;

		// A repeat request for the file already loading is ignored. A different file replaces
		// loadingFile, and the loader receiver then accepts only that file's result.
		if (filePath.equals(this.loadingFile))
			return;

		final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);

		// put parameters in service intent		
		serviceIntent.putExtra("com.mivorio.dev245803.app290233.extra.FILENAME", filePath);

		// AudioCacheLoaderReceiver compares every result against loadingFile.
		this.loading = true;
		this.loadingFile = filePath;

		// and start service
		startService(serviceIntent);  

		// A pending file that is now loading must not be loaded again when the next save finishes.
		if (filePath.equals(this.pendingFile)) {
			this.pendingFile = "";
		}
	}

	/** Load cache data from persistent storage; a loaded cache is saved first  
	 * @param filePath Cache file name
	 */
	public final void loadCache(final String filePath) {
		// With nothing loaded there is nothing to save, so loading starts at once. Requesting the
		// file already loaded just drops any pending switch.
		if (filePath == null || filePath.length() == 0)
			return;

		if (loadedFile == null || loadedFile.length() == 0) {
			// start loading
			startLoad(filePath);
		}
		else {
			if (filePath.equals(this.loadedFile)) {
				pendingFile = "";
			}
			else {
				// save current cache; the pending file is loaded after saving
				pendingFile = filePath;
				// AudioCacheSaverReceiver loads pendingFile once this save ends, whether it
				// succeeded, was cancelled or failed. A newer request before then replaces
				// pendingFile.
				startSave(loadedFile);
			}
		}
	}

	/** Start saving cache file; does not lock service */
	private void startSave(final String filePath) {
		if (filePath == null || filePath.length() == 0) 
			return;

		if (cache == null) 
			return;

		// Only one save per file name runs. A save to another name replaces savingFile, so only
		// that save's result is handled.
		if (filePath.equals(this.savingFile))
			return;

		// The cache is passed as an AudioCacheMap extra, so the cast needs the map type that
		// onCreate and the loader receiver assign.
		final Intent serviceIntent = new Intent(this, AudioCacheSaver.class);

		// put parameters in service intent		
		serviceIntent.putExtra("com.mivorio.dev245803.app290233.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		serviceIntent.putExtra("com.mivorio.dev245803.app290233.extra.FILENAME", filePath);

		this.saving = true;
		this.savingFile = filePath;

		// and start service
		startService(serviceIntent);   
	}

	/** Cancel item download */
	public final void cancelDownload(final String fromUri) {
		if (cache == null) 
			return;
		if (fromUri == null || fromUri.length() == 0)
			return;

		final CacheItemState state = cache.getStatus(fromUri);

		// Only an item the downloader has reported as DOWNLOADING is cancelled. A QUEUED item is
		// left as it is.
		if (state == CacheItemState.DOWNLOADING) {
			// create intent for FileDownloader service
			final Intent serviceIntent = new Intent("com.mivorio.dev245803.app290233.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
			// put parameters in service intent		
			serviceIntent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", fromUri);
			// and start service
			startService(serviceIntent);
		}
	}

	/** Delete cache item */
	public final boolean deleteItem(final String fromUri) {
		// Also returns false without connectivity, so nothing is deleted offline.
		if (cache == null || fromUri == null || fromUri.length() == 0 || !ConnectivityHelper.isAvailable())
			return false;

		// Stays true when the item is cached but has no stored path, even though nothing is
		// changed then.
		boolean result = true;

		if (cache.isCached(fromUri)) {
			final String toPath = cache.getFilePath(fromUri);
			// An existing file is deleted off the main thread and the cache entry is not touched
			// here. In that case true means only that deletion was started.
			if (toPath != null && toPath.length() > 0) {
				// check if file exists
				if (new File(toPath).exists()) {
					// remove file in background thread 
					new FileDeleteTask(new CacheDeleteCallback(this, fromUri, toPath)).execute(toPath);
				} else {
					// file does not exists - remove from cache as well
					cache.setItemDownloaded(fromUri, false);
					// With the file already gone, the entry is reset at once to not downloaded and
					// READY.
					cache.setItemStatus(fromUri, CacheItemState.READY);
				}
			}
		} else {
			// False only for an item that is not cached.
			result = false;
		}
		return result;
	}

	/** Start downloading file  
	 * @param fromUri HTTP url to download from
	 * @param overwrite Overwrite existing; otherwise report cached file path if any
	 * @param autoplay Flag to automatically play after download complete*/
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
		if (cache == null || fromUri == null || fromUri.length() == 0)
			return false;

		// check if already downloaded
		if (!overwrite && cache.isCached(fromUri)) {
			// A cached item whose file no longer exists falls through and is downloaded again.
			final String toPath = cache.getFilePath(fromUri);
			// check if file exists
			if ((new File(toPath)).exists()) {
				// send 'already in cache' broadcast
				cache.setItemStatus(fromUri, CacheItemState.READY);
				// ALREADY_IN_CACHE stands in for DOWNLOADED and carries the same FROM_URI, TO_PATH
				// and AUTOPLAY extras, so listeners can handle both alike.
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev245803.app290233.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev245803.app290233.extra.TO_PATH", toPath);
				intent.putExtra("com.mivorio.dev245803.app290233.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return true;
			}
		}

		// download if enabled
		if (ConnectivityHelper.isAvailable()) {	

			// mark item is going to download
			cache.setItemStatus(fromUri, CacheItemState.QUEUED);

			// get cache path
			final File file = new File(cache.getCachePath());
			// Creates the cache directory with any missing parents. When it already exists, this
			// does nothing.
			file.mkdirs();

			// create local path
			final String toPath = cache.createFilePath(fromUri);

			// store local path for the item
			cache.setItemPath(fromUri, toPath);

			// create intent for FileDownloader service
			final Intent serviceIntent = new Intent(this, FileDownloader.class);
			// put parameters in service intent		
			serviceIntent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", fromUri);
			// Reads back the path just stored with setItemPath, so the downloader writes where the
			// cache entry points.
			serviceIntent.putExtra("com.mivorio.dev245803.app290233.extra.TO_PATH", cache.getFilePath(fromUri));
			serviceIntent.putExtra("com.mivorio.dev245803.app290233.extra.ACCEPT_HEADER", "audio/*");
			serviceIntent.putExtra("com.mivorio.dev245803.app290233.extra.AUTOPLAY", autoplay);
			serviceIntent.putExtra("com.mivorio.dev245803.app290233.extra.OVERWRITE", false);

			// create list of mime types not acceptable
			ArrayList<String> notAcceptable = new ArrayList<String>();
			notAcceptable.add("text/html");
			serviceIntent.putStringArrayListExtra("com.mivorio.dev245803.app290233.extra.UNACCEPTABLE_MIME_TYPES", notAcceptable);

			// and start service
			startService(serviceIntent);
			// True means the download was queued, not finished. Completion arrives through
			// FileDownloaderReceiver.
			return true;
		}
		// Without connectivity nothing is queued and the item status is left unchanged.
		return false;
	}

	/** Send broadcast when the cache is saved */
	final void broadcastSaved(final String filePath) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app290233.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app290233.extra.FILENAME", filePath);
		sendBroadcast(intent);
	}

	/** Send broadcast when saving or loading is cancelled */
	final void broadcastCancelled(final String filePath) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app290233.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app290233.extra.FILENAME", filePath);
		sendBroadcast(intent);
	}

	/** Send broadcast when an item is downloaded */
	final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {				
		// create intent and broadcast
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app290233.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev245803.app290233.extra.TO_PATH", toPath);
		intent.putExtra("com.mivorio.dev245803.app290233.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	/** Send broadcast when the cache is loaded */
	final void broadcastLoaded(final String filePath) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app290233.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app290233.extra.FILENAME", filePath);
		sendBroadcast(intent);
	}

	/** Send broadcast when an item is downloading */
	final void broadcastDownloading(final String fromUri, final String toPath) {				
		// create intent and broadcast
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app290233.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev245803.app290233.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	/** File error broadcast */
	final void broadcastFileError(final String file) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app290233.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE carries whatever string is passed in. FileDownloaderReceiver passes the error
		// message here.
		intent.putExtra("com.mivorio.dev245803.app290233.extra.FILE", file);
		sendBroadcast(intent);	
	}

	/** Generic error broadcast */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app290233.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE marks an error that is not tied to one file.
		intent.putExtra("com.mivorio.dev245803.app290233.extra.FILE", "");
		sendBroadcast(intent);
	}

	/** Send status broadcast */
	final void broadcastStatus(final String fromUri, final CacheItemState status) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app290233.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is sent as the enum constant name, so renaming a CacheItemState constant changes
		// what receivers get.
		intent.putExtra("com.mivorio.dev245803.app290233.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev245803.app290233.extra.FILE", fromUri);

		sendBroadcast(intent);
	}	

	/** Deleted broadcast */
	final void broadcastDeleted(final String fromUri, final String toPath) {				
		// create intent and broadcast
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app290233.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev245803.app290233.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	/** Error broadcast with message */
	final void broadcastErrorMessage(final String fromUri, final String message) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app290233.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app290233.extra.ERROR_MESSAGE", message); 
		intent.putExtra("com.mivorio.dev245803.app290233.extra.FILE", fromUri);
		sendBroadcast(intent);	
	}

	// -------- CacheStore forwarding ------//

	@Override
	public final void setItemStatus(String fromUri, CacheItemState status) {
		// Every forwarding method checks cache, which is null after onDestroy, and then does
		// nothing or returns an empty default.
		if (cache != null) {
			cache.setItemStatus(fromUri, status);
		}
	}

	@Override
	public final boolean hasItem(final String fromUri) {
		if (cache != null) {
			return cache.hasItem(fromUri);
		}
		return false;
	}

	@Override
	public final CacheItem getItem(final String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();	
	}

	@Override
	public final String getFileName(final String fromUri) {
		if (cache != null) {
			return cache.getFileName(fromUri);
		}
		return "";
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final String getFilePath(final String fromUri) {
		if (cache != null) {
			return cache.getFilePath(fromUri);
		}
		return "";
	}

	@Override
	public final boolean isCached(final String fromUri) {
		if (cache != null) {
			return cache.isCached(fromUri);
		}
		return false;
	}
	@Override
	public final CacheItemState getStatus(final String fromUri) {
		if (cache != null) {
			return cache.getStatus(fromUri);
		}
		return CacheItemState.NONE;
	}

	@Override
	public final void updateItem(final String fromUri, final int progress, final CacheItemState status) {
		if (cache != null) {
			cache.updateItem(fromUri, progress, status);
		}
	}

	@Override
	public final String createFilePath(final String uri) {
		if (cache != null) {
			return cache.createFilePath(uri);
		}
		return "";
	}

	@Override
	public final void setItemDownloaded(final String fromUri, final boolean downloaded) {
		if (cache != null) {
			cache.setItemDownloaded(fromUri, downloaded);
		}
	}

	@Override
	public final void setItemPath(final String fromUri, final String path) {
		if (cache != null) {
			cache.setItemPath(fromUri, path);
		}
	}

	@Override
	public final String getCachePath() {
		if (cache != null) {
			return cache.getCachePath();
		}
		return "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		// Stores the listener on the service only. It is not passed to cache, which keeps the
		// listener set in onCreate or by the loader receiver.
		this.listener = listener;
	}

}
