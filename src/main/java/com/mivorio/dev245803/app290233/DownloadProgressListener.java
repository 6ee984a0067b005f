/*
 * Ties one download to its uri, so FileDownloader can report byte progress for it.
 */
package com.mivorio.dev245803.app290233;

/** Progress of one FileDownloader download; setting cancelled stops the copy. */
final class DownloadProgressListener {
    private final FileDownloader downloader;
    private final String fromUri;

    /** Set from the main thread to stop the download running on the worker thread */
    volatile boolean cancelled;

    DownloadProgressListener(FileDownloader downloader, String fromUri) {
        this.downloader = downloader;
        this.fromUri = fromUri;
    }

    /** Bytes saved so far, of totalBytes (-1 when unknown) */
    void onProgress(long progressBytes, long totalBytes) {
        // Each call goes straight to broadcastProgress with no throttling, so the caller sets the
        // rate.
        downloader.broadcastProgress(fromUri, progressBytes, totalBytes);
    }
}
