/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action, and reports each outcome with a broadcast. Each step
 * records a PlaylistStatus in the volatile field and in private shared preferences, so other
 * components can read progress through the static helpers such as getStatus and isLoading. A
 * CANCEL intent is handled in onStartCommand on the main thread, before it is queued: it raises
 * the cancelled flag and cancels the current serializer and builder, which the worker checks once
 * its step returns. Loading reads a file through a PlaylistSerializer and rejects it by age;
 * expanding builds a new Playlist from four string-array resources through a PlaylistBuilder and
 * can save the result right away.
 */
package com.mivorio.dev245803.app290233;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Radio40261_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus; broadcastNotLoaded and broadcastError copy its name into
     * EXTRA_STATUS. It is volatile because the worker thread writes it and onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced with a new instance for each load or save, so the main thread can mark the current
     * one CANCELLED.
     */
    private volatile PlaylistSerializer serializer;
    /**
     * Only ever set to true in this class, by a CANCEL intent in onStartCommand.
     */
    private volatile boolean cancelled;
    /**
     * Holds the builder from the most recent expand, so a cancel can reach a build that is still
     * running.
     */
    private volatile PlaylistBuilder playlistBuilder;

    public Radio40261_PlaylistManager() {
        super("Radio40261_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A pending or running serializer is cancelled only when the status is not SAVING, so a save
     * in progress can finish. A pending or running builder is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (serializer != null
                    && (serializer.isPending()
                    || serializer.isRunning())) {
                serializer.state = CancelState.CANCELLED;
            }
        }

        if (playlistBuilder != null
                && (playlistBuilder.isPending()
                || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so only one load, expand or save is
     * ever active.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before any work, so isLoading reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default max age is one day; a value of zero or less turns off the age check in
            // loadSavedPlaylist.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISEC);
            if (TextUtils.isEmpty(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist loaded = loadSavedPlaylist(filename, maxAgeMillis);
                // A cancel from any source wins over the result, so a playlist that did load is
                // dropped and CANCELLED_LOADING is reported. The builder checked here may be left
                // over from an earlier expand.
                if (cancelled
                        || serializer != null && serializer.isCancelled()
                        || playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (loaded != null) {
                        broadcastLoaded(loaded, filename);
                    } else {
                        // The status set by loadSavedPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, goes out with this broadcast.
                        broadcastNotLoaded(filename);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
            String playlistId = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                playlistId = playlist.getId();
                // Resource ids default to 0 and are passed unchanged to getStringArray in
                // performExpand.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving here. A null filename still passes, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expanded = null;
                // If a cancel arrived before this request ran, the build is skipped and expanded
                // stays null.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.getId());
                } else {
                    expanded = performExpand(playlist, filesResId, titlesResId,
                            descriptionsResId, trackTypesResId);
                }
                // The builder's cancel flag is checked after the build returns, so a cancel during
                // the build discards its result.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    broadcastExpanded(expanded);

                    // Saving is an EXPAND option, so no separate SAVE request is needed.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // savePlaylist checks both values and reports ERROR_SAVING when either one is
            // unusable.
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as soon as the intent is delivered, before it joins the worker
     * queue. This lets a cancel reach work that the worker is already doing.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (serializer != null) {
                    serializer.state = CancelState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any serializer or
                // builder still pending or running.
                stopSelf();
            }
        }
        // The super call still queues the intent, and the CANCEL branch of onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a previously saved playlist, rejecting it if it is older than maxAgeMillis.
     *
     * @param filename
     * @param maxAgeMillis
     * @return the loaded playlist or null
     */
    private Playlist loadSavedPlaylist(final String filename, final long maxAgeMillis) {
        // check for existence of previously saved playlist file
        Playlist loaded = null;
        // A fresh serializer means cancel or failure state from an earlier run does not carry
        // over, and onStartCommand and onDestroy can see it.
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // The start time is taken before reading, so the time spent loading is not counted
                // in the file's age.
                final long startLoad = System.currentTimeMillis();
                serializer.load(this, filename);
                if (!serializer.isCancelled() && !serializer.isFailed()) {
                    // we have a playlist, now check how old it is
                    final long age = startLoad - serializer.timestamp;
                    // Example: with the one-day default of 86,400,000 ms, a file saved 90,000,000
                    // ms before startLoad gives age 90,000,000, which is greater than the maximum,
                    // so the status is STALE and null is returned. A negative age, where the
                    // timestamp is later than startLoad, is also treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loaded = serializer.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (serializer.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, so a
                // missing file gets NOT_FOUND and not ERROR_LOADING.
                Log.w(TAG, "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Get persisted playlist {@link PlaylistStatus} from prefs
     *
     * @param context
     *
     * @return the persisted status or {@link PlaylistStatus#UNKNOWN}
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the value that setStatus stores, so any component with a context can query
        // progress without binding to the service.
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // The stored string is the enum name written by setStatus, turned back into the enum
            // with valueOf.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING; the broadcast carries
        // the filename only if it is not null.
        if (playlist == null || TextUtils.isEmpty(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set again because a save started from EXPAND arrives with status EXPANDED.
            // It also keeps onDestroy from cancelling this serializer.
            setStatus(PlaylistStatus.SAVING);
            serializer = new PlaylistSerializer(playlist);
            if (serializer == null) {
                return;
            }
            try {
                serializer.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // the finished state.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Don't forget to call {@link #broadcastExpanded(Playlist)} after calling
     * this method.
     *
     * @param playlist              the {@link Playlist} to be "expanded"
     * @param filesResId            the source for ArrayRes with filenames
     * @param titlesResId           the source for ArrayRes with titles
     * @param descriptionsResId     the source for ArrayRes with descriptions
     * @param trackTypesResId       the source for ArrayRes with TrackTypes
     *
     * @return a {@link Playlist} built from the specified sources, or null if the
     * playlist or the resources are unavailable
     */
    private Playlist performExpand(final Playlist playlist,
                                   final int filesResId,
                                   final int titlesResId,
                                   final int descriptionsResId,
                                   final int trackTypesResId) {
        Playlist expanded = null;
        if (playlist != null) {
            final Resources res = getResources();
            if (res != null) {
                // The builder is stored in the field before the build starts, so a cancel from
                // another thread can reach it.
                playlistBuilder = new PlaylistBuilder(this, playlist.getId(), playlist.getActivityClassName());
                if (playlistBuilder != null) {
                    // it's only at this point that we actually start creating the
                    // new Playlist
                    final String[] filenames = res.getStringArray(filesResId);
                    final String[] titles = res.getStringArray(titlesResId);
                    final String[] descriptions = res.getStringArray(descriptionsResId);
                    final String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                    // Title, description, artwork and flags are copied from the incoming playlist;
                    // only the tracks come from resources.
                    expanded = playlistBuilder.setTitle(playlist.getTitle())
                            .setDescription(playlist.getDescription())
                            .setArtworkUri(playlist.getArtworkUri())
                            .setFlags(playlist.getFlags())
                            .addTracks(filenames, titles, descriptions, trackTypeStrings).build();
                }
            }
        }
        return expanded;
    }

    /**
     * @param context
     *
     * @return true if playlist is EXPANDING, otherwise false
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     *
     * @return true if playlist is LOADING or EXPANDING, otherwise false
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading, because expanding also produces a playlist the caller is
        // waiting for.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     *
     * @return true if playlist is SAVING or EXPANDING, otherwise false
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving, because an expand request may save its result when it is
        // done.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated first, because the broadcast methods read it right after this call
        // returns.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so the status is stored before the next broadcast
                // goes out; blocking is acceptable here because callers run on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends an implicit broadcast with only an action and the DEFAULT category, so receivers match
     * on the action; nothing is sent for a null playlist.
     */
    private void broadcastLoaded(final Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            // The id is sent as a separate extra as well, so receivers can match it without
            // unparcelling the playlist.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(intent);
        }
    }

    /**
     * The filename and playlist id are added only when they are not null, so receivers have to
     * check that each extra is present.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    private static final String TAG = "PlaylistManager";

    /**
     * CANCEL is only acted on in onStartCommand; see the notes there.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app290233.Radio40261"
            + ".PlaylistManager.action.CANCEL";

    /**
     * One day, which is 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISEC = TimeUnit.DAYS.toMillis(1);

    /**
     * Public so other components can open the same preferences file that setStatus writes to.
     */
    public static final String SHARED_PREFS = "com.mivorio.dev245803.app290233"
            + ".Radio40261.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    // Playlist actions
    private static final String ACTION_LOAD = "com.mivorio.dev245803.app290233.Radio40261"
            + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev245803.app290233.Radio40261"
            + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev245803.app290233.Radio40261"
            + ".PlaylistManager.action.SAVE";

    // Broadcasts
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app290233"
            + ".Radio40261.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app290233"
            + ".Radio40261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app290233"
            + ".Radio40261.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app290233"
            + ".Radio40261.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev245803.app290233"
            + ".Radio40261.PlaylistManager.broadcast.ERROR";

    // Extras
    private static final String EXTRA_PLAYLIST = "com.mivorio.dev245803.app290233"
            + ".PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app290233"
            + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app290233"
            + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app290233"
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app290233"
            + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app290233"
            + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app290233"
            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app290233"
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app290233"
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev245803.app290233"
            + ".PlaylistManager.extra.STATUS";
}
