package com.mivorio.dev245803.app290233;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;
	DownloadProgressListener listener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Downloads a file from the given URI to file system.
	 * 
	 * <p>
	 * If <code>toFile</code> is an existing directory then the destination file
	 * name will be determined using {@link URLUtil#guessFileName(String, String, String)}.
	 * 
	 * @param fromUri
	 *            URI of the file to download
	 * @param toFile
	 *            Path to save the file. Can point to an existing directory, in which case the file<br/>
	 *            name will be determined automatically.
	 * @param acceptHeader
	 *            Value for Accept: HTTP header. <code>null</code> if it should
	 *            be omitted.
	 * @param unacceptableMimeTypes
	 *            A {@link Collection} of MIME types to be inspected in the
	 *            Content-Type header of the response. If match found, an
	 *            {@link FileNotFoundException} exception will be thrown.
	 * @param overwrite
	 *            <code>false</code> to return an already existing destination file without downloading
	 * @return Destination file, or <code>null</code> if the download failed.
	 */
	private File download(String fromUri, String toFile,
			String acceptHeader, Collection unacceptableMimeTypes, boolean overwrite) {
		if (fromUri == null || toFile == null)
			return null;
		File dstFile = new File(toFile);
		if (dstFile.isDirectory()) {
			String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
			if (guessedFileName == null)
				throw new IllegalArgumentException(
						"Could not determine filename.");
			dstFile = new File(dstFile, guessedFileName);
		}
		
		// An existing file is returned without any network access or DOWNLOADING broadcast, and
		// onHandleIntent still reports it as DOWNLOADED.
		if(!overwrite && dstFile.exists()) return dstFile;

		// Acquire a Wifi Lock to stop Wifi from going to sleep
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			// Lock Wifi to High Power Mode
			if (wifiLock != null) {
				// Not reference counted, so the single release in the finally block undoes any
				// number of acquires.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String destPath = dstFile.getAbsolutePath();

			// Broadcast the download started message
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev245803.app290233.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev245803.app290233.extra.TO_PATH", destPath);
			sendBroadcast(intent);

			// A new listener for each download; cancel requests and onDestroy flag whichever one
			// is current.
			listener = new DownloadProgressListener(this, fromUri);
			HttpURLConnection conn = HttpDownloadUtils.openConnection(fromUri,
					acceptHeader, null, 30000, 60000);
			if (conn != null) {
				if (unacceptableMimeTypes != null
						&& HttpDownloadUtils.isContentTypeUnacceptable(conn,
								unacceptableMimeTypes)) {
					conn.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloadUtils.saveToFile(conn, dstFile, listener);
			}
			return dstFile;
		} catch (IOException e) {
			e.printStackTrace();

			// Send the error message
			broadcastError(fromUri, e.getMessage());
		} finally {
			// Unlock Wifi
			if(wifiLock != null && wifiLock.isHeld()) wifiLock.release();
		}

		// Reached only after an IOException, once the ERROR broadcast has been sent.
		return null;
	}

	private void broadcastError(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app290233.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev245803.app290233.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app290233.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	final void broadcastProgress(String fromUri, long progressBytes,
			long totalBytes) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app290233.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev245803.app290233.extra.PROGRESS_BYTES",
				progressBytes);
		intent.putExtra("com.mivorio.dev245803.app290233.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(intent);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request is handled in onStartCommand; it reaches the queue only so that the
		// service stops when its last request is done.
		if ("com.mivorio.dev245803.app290233.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		currentUri = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev245803.app290233.extra.UNACCEPTABLE_MIME_TYPES");
		// Existing files are overwritten unless the request says otherwise.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev245803.app290233.extra.OVERWRITE", true);
		
		if (currentUri == null || toPath == null) {
			// FROM_URI in this broadcast is null when the URI extra was missing.
			broadcastError(currentUri, "Invalid Parameters");
		} else {
			File dstFile = download(currentUri, toPath, acceptHeader,
					unacceptableMimeTypes, overwrite);
			// Cancellation is checked before the result, so a cancelled download is never reported
			// as DOWNLOADED, even if a file came back.
			if (cancelled) {
				broadcastCancelled(currentUri);
			} else	if (dstFile != null) {
				// AUTOPLAY is only read here and passed along with the DOWNLOADED broadcast.
				boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app290233.extra.AUTOPLAY", false);

				// Broadcast the download complete message
				Intent downloaded = new Intent();
				downloaded.setAction("com.mivorio.dev245803.app290233.FileDownloader.broadcast.DOWNLOADED");
				downloaded.addCategory(Intent.CATEGORY_DEFAULT);
				downloaded.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", currentUri);
				downloaded.putExtra("com.mivorio.dev245803.app290233.extra.TO_PATH", dstFile.getAbsolutePath());
				downloaded.putExtra("com.mivorio.dev245803.app290233.extra.AUTOPLAY", autoPlay);
				sendBroadcast(downloaded);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancel download
		cancelled = true;
		// Null until the first download has started.
		if (listener != null)
			listener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle a cancel request
		if (intent != null) {
			String action = intent.getAction();
			if (action != null
					&& action.equals("com.mivorio.dev245803.app290233.FileDownloader.action.CANCEL")) {
				// Cancel the download
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app290233.extra.FROM_URI");
				// && binds tighter than ||. A missing URI cancels whatever is current; otherwise
				// the URI must be non-empty and equal to currentUri, so an empty string cancels
				// nothing.
				if (fromUri == null || fromUri.length() > 0
						&& fromUri.equals(currentUri)) {
					cancelled = true;
					if (listener != null)
						listener.cancelled = true;
					broadcastCancelled(currentUri);
					stopSelf();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
