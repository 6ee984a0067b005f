/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests take effect as soon as they arrive, on the main thread, in onStartCommand.
 * A load reads a serializer from internal storage and rejects a playlist older than a maximum age.
 * An expand builds a new playlist from four string-array resources and can chain into a save.
 * Every step records a PlaylistStatus both in the volatile status field and in SharedPreferences,
 * so the static helpers can report progress to other components. Outcomes go out as
 * default-category broadcasts, and every error broadcast carries the status name.
 */
package com.mivorio.dev245803.app290233;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the results through broadcasts. The current
 * status is also kept in SharedPreferences.
 */
public class Radio40260_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread by setStatus and read by onDestroy and the broadcast helpers;
     * the persisted copy is what loadStatus returns.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
     * Nothing here resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * The builder and serializer of the current or last job, kept in fields so a cancel request or
     * onDestroy on another thread can reach the work in progress.
     */
    private volatile PlaylistBuilder builder;
    private volatile PlaylistSerializer serializer;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Radio40260_PlaylistManager() {
        super("Radio40260_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The serializer is not marked cancelled while status is SAVING, so a save that has
        // started is left to finish writing its file.
        if (status != PlaylistStatus.SAVING && serializer != null &&
                (serializer.isPending() || serializer.isRunning())) {
            serializer.state = CancelState.CANCELLED;
        }

        // A pending or running expansion is cancelled too; its isCancelled state is what
        // onHandleIntent checks after handleExpanding returns.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String LOG_TAG = "onHandleIntent()";

            final String action = intent.getAction();

            final String dbg_msg = LOG_TAG + " - action: " + action;

            // Status becomes LOADING first. handleLoading may then replace it with FRESH, STALE,
            // NOT_FOUND or ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A missing or empty filename is an error rather than a not-found result. When the
                // filename is null, the error broadcast has no filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = handleLoading(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is still reported as CANCELLED_LOADING.
                    if (cancelled || (serializer != null && serializer.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        broadcastLoaded(playlist, filename);

                    } else {
                        // Reached when nothing was loaded and nothing was cancelled; receivers
                        // read the reason from the status name in the broadcast.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // unpack params
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (playlist != null) {
                    String playlistId = playlist.getId();
                    // Each resource id defaults to 0 when its extra is absent, but handleExpanding
                    // reads all four arrays, so callers must supply every id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // expand playlist
                    Playlist expandedPlaylist = handleExpanding(playlist, filesResId,
                            titlesResId, descsResId, trackTypesResId, filename);
                    // A builder cancel is reported here. A cancel seen before building started is
                    // reported inside handleExpanding, which is why the last branch skips its
                    // error broadcast when cancelled is set.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // broadcast playlist expanded
                        final String dbg_msg2 = LOG_TAG + "broadcastExpanded(), status: " + status;

                        if (expandedPlaylist != null) {
                            // The id is also sent as its own extra, the same key broadcastError
                            // uses for expand failures, so receivers can match results and errors
                            // to a playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast on the same worker thread,
                        // moving status through SAVING to SAVED or ERROR_SAVING and sending its
                        // own broadcast; a null filename ends in ERROR_SAVING there.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Status is set before savePlaylist checks its arguments, so an invalid request
                // still passes through SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread for each start request, before the intent joins the worker queue, so
     * a cancel takes effect while an earlier load or expand is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String LOG_TAG = "onStartCommand()";

            final String action = intent.getAction();

            final String dbg_msg = LOG_TAG + " - action: " + action;

            if (ACTION_CANCEL.equals(action)) {
                // The flag, the serializer state and the builder cancel together cover a load or
                // expand at any stage: not yet started, inside the serializer, or inside the
                // builder.
                cancelled = true;
                if (serializer != null) {
                    serializer.state = CancelState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any serializer or builder
                // work still pending or running.
                stopSelf();
            }
        }

        // super queues the intent for onHandleIntent as usual; a cancel intent that reaches it
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the stored playlist only when the file loads, the serializer is neither cancelled
     * nor failed, and the age passes the check; every other path returns null. The serializer is
     * stored in the field before loading so a cancel request can mark it.
     */
    private Playlist handleLoading(final String filename, final long maxAgeMillis) {
        final String LOG_TAG = "loadSavedPlaylist()";

        final String dbg_msg = LOG_TAG + ": \"" + filename + "\", " + maxAgeMillis;

        Playlist playlist = null;

        // always load playlist from text file in internal storage
        final String dbg_msg3 = LOG_TAG + ": Checking for playlist: " + filename;

        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // now is taken before the file is read, so the time spent loading does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                serializer.load(this, filename);

                if (!serializer.isCancelled() && !serializer.isFailed()) {
                    final String dbg_msg2 = LOG_TAG + ": mPlaylistSerializer ID = " + serializer.id;

                    // playlist exists, check age/staleness
                    final long age = now - serializer.timestamp;
                    // A maxAgeMillis of zero or less turns the check off. Example: maxAgeMillis
                    // 86400000 and a timestamp 90000000 ms before now give age 90000000, over the
                    // limit, so the result is STALE and null. A timestamp ahead of now gives a
                    // negative age and is also stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        final String dbg_msg4 = LOG_TAG + ": Playlist deemed stale, " +
                                "age: " + age + "ms, rejected: " + filename;

                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // playlist is fresh, load it
                        playlist = serializer.getPlaylist(this);

                        final String dbg_msg4 = LOG_TAG + ": playlist ID = " + playlist.getId();

                        final String dbg_msg5 = LOG_TAG + ": Playlist deemed fresh, " +
                                "age: " + age + "ms, loaded: " + filename;

                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (serializer.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);

                // A missing file gets its own status, NOT_FOUND, separate from ERROR_LOADING for
                // other read errors, so receivers of the not-loaded broadcast can tell the two
                // apart.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist to the named file, then broadcasts the filename on success or an error
     * on failure. A null playlist or a null or empty filename is rejected before any serializer is
     * made.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        final String LOG_TAG = "savePlaylist()";

        final String dbg_msg = LOG_TAG + ", filename: " + filename;

        final String dbg_msg2 = LOG_TAG + ", playlist: " + playlist;

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            // Status is SAVING before the write starts; onDestroy checks this state to leave the
            // serializer running.
            setStatus(PlaylistStatus.SAVING);

            final String dbg_msg3 = LOG_TAG + ": Saving playlist to: \"" + filename + "\"";

            // A new serializer wrapping this playlist replaces the field, so onDestroy and cancel
            // requests now act on the save rather than on any earlier load.
            serializer = new PlaylistSerializer(playlist);

            final String dbg_msg4 = LOG_TAG + ": playlist ID = " + playlist.getId();

            final String dbg_msg5 = LOG_TAG + ": mPlaylistSerializer ID = " + serializer.id;

            try {
                if (serializer == null) {
                    return;
                }

                serializer.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast playlist saved
                final String dbg_msg6 = LOG_TAG + "broadcastSaved(), status: " + status;

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Builds a new playlist that keeps the given playlist's id, activity class name, title,
     * description, artwork and current index, and takes its tracks from four string-array
     * resources passed as uris, titles, descriptions and types. When the cancelled flag is already
     * set, it sets CANCELLED_EXPANDING, broadcasts the error itself and returns null.
     */
    private Playlist handleExpanding(Playlist playlist, int filesResId,
                                     int titlesResId, int descsResId, int trackTypesResId,
                                     String filename) {
        final String LOG_TAG = "handleExpanding()";

        Playlist expandedPlaylist = null;

        final String dbg_msg = LOG_TAG + ": \"" + filename + "\", " + cancelled;

        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getId());

        } else if (playlist != null) {
            // expand playlist
            final Resources res = getResources();
            if (res != null) {
                // The builder is stored in the field before build runs, so a cancel request on the
                // main thread can reach it mid-build.
                builder = new PlaylistBuilder(this, playlist.getId(),
                        playlist.getActivityClassName());

                if (builder != null) {
                    // load audio resource attributes from resources
                    final String[] uris = res.getStringArray(filesResId);
                    final String[] titles = res.getStringArray(titlesResId);
                    final String[] descriptions = res.getStringArray(descsResId);
                    final String[] types = res.getStringArray(trackTypesResId);

                    // copy the playlist's settings and add the audio resource attributes
                    expandedPlaylist = builder
                            .setTitle(playlist.getTitle())
                            .setDescription(playlist.getDescription())
                            .setArtworkUri(playlist.getArtworkUri())
                            .setCurrentTrackIndex(playlist.getCurrentIndex())
                            .addTracks(uris, titles, descriptions, types)
                            .build();

                    final String dbg_msg3 = LOG_TAG + ": playlist ID = " + playlist.getId() +
                            ", activityClassName = " + playlist.getActivityClassName();

                    final String dbg_msg4 = LOG_TAG + ": mPlaylistBuilder ID = " + builder.getId();

                    final String dbg_msg5 = LOG_TAG + ": expandedPlaylist ID = " + expandedPlaylist.getId() +
                            ", activityClassName = " + playlist.getActivityClassName();
                }
            }
        }

        return expandedPlaylist;
    }

    /**
     * Sends the loaded playlist with the filename it came from; nothing is sent for a null
     * playlist.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        final String LOG_TAG = "broadcastLoaded()";

        final String dbg_msg = LOG_TAG + ", status: " + status;

        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Unlike broadcastError, this puts the filename extra every time, even when it is null.
     */
    private void broadcastNotLoaded(String filename) {
        final String LOG_TAG = "broadcastNotLoaded()";

        final String dbg_msg = LOG_TAG + ", status: " + status;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field and persists the status name with commit, which writes synchronously, so a
     * loadStatus call made after this returns already sees the new value. The parameter shadows
     * the field, hence this.status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // save status to SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status last persisted by setStatus from any context and returns UNKNOWN when none
     * is stored. The stored string must be a PlaylistStatus constant name, because valueOf throws
     * IllegalArgumentException for any other.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        final String LOG_TAG = "loadStatus()";

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

            final String dbg_msg = LOG_TAG + ": got Status from prefs: " + status;
        }

        return status;
    }

    /**
     * Each extra is added only when non-null, so load and save errors carry a filename, expand
     * errors a playlist id, and some errors neither; the status name always tells which step
     * failed.
     */
    private void broadcastError(String filename, String playlistId) {
        final String LOG_TAG = "broadcastError()";

        final String dbg_msg = LOG_TAG + ", status: " + status;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status, so they reflect the last recorded step, not whether
     * the service is running now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // plain text file in internal storage
    public static final String ACTION_LOAD =
            "com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.action.LOAD";
    /**
     * Carries EXTRA_PLAYLIST and EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS and EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // expand a playlist with tracks from string-array resources
    public static final String ACTION_EXPAND =
            "com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.action.EXPAND";
    /**
     * Carries EXTRA_PLAYLIST and EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // plain text file in internal storage
    public static final String ACTION_SAVE =
            "com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.action.SAVE";
    /**
     * Carries EXTRA_FILENAME of the file written.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // cancel LOADING or EXPANDING
    public static final String ACTION_CANCEL =
            "com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.action.CANCEL";

    /**
     * Used for load, expand and save failures; EXTRA_STATUS names the state that was reached.
     */
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev245803.app290233.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev245803.app290233.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; zero or a negative value disables the staleness check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev245803.app290233.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST =
            "com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev245803.app290233.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev245803.app290233.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev245803.app290233.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev245803.app290233.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev245803.app290233.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the private SharedPreferences file that holds the status under PREF_STATUS.
     */
    private static final String PLAYLIST_MANAGER_PREFS =
            "com.mivorio.dev245803.app290233.Radio40260.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
}
