/*
 * Runs playback for the screens. A start intent or a direct call picks a track, playItem builds
 * currentStream (preferring a cached local file), and playStream prepares the PlayerHelper
 * asynchronously until onPrepared starts it. Every state change goes through setPlaybackState,
 * which updates the playlist rows, broadcasts STATE_CHANGED and refreshes the notification.
 * Background work (URL lookups, stream checks, delayed reconnects) is kept in fields, so
 * cancelTasks can stop all of it before a new track, a stop or an error. When a track ends or
 * fails, a live stream is rechecked through SourceInfoLoader; other tracks advance in playlist
 * mode or stop.
 */
package com.mivorio.dev245803.app290233;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

/**
 * The player the radio screens bind (action START) and drive with start intents: it plays the
 * items of the {@link Playlist} handed to it with setPlaylist through a {@link PlayerHelper}, holds
 * the audio focus, shows a notification while playing and reports in five broadcasts (STATE_CHANGED,
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR). A live stream given as a
 * playlist URL is resolved before it is prepared; a live stream that fails or ends is checked
 * through its SHOUTcast stats and, when its server is up, reconnected.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * onStartCommand compares intents with the get...Action methods rather than these constants,
     * so an overriding class can answer other actions; only ACTION_URL is matched directly.
     */
    static final String ACTION_PLAY = "com.mivorio.dev245803.app290233.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev245803.app290233.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev245803.app290233.audio.action.STOP";
    static final String ACTION_SKIP = "com.mivorio.dev245803.app290233.audio.action.SKIP";
    static final String ACTION_REWIND = "com.mivorio.dev245803.app290233.audio.action.REWIND";
    static final String ACTION_URL = "com.mivorio.dev245803.app290233.audio.action.URL";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev245803.app290233.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev245803.app290233.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev245803.app290233.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev245803.app290233.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev245803.app290233.broadcast.ERROR";

    /**
     * A playlist index; a missing one (-1) or an invalid one falls back to the current track.
     */
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev245803.app290233.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev245803.app290233.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.mivorio.dev245803.app290233.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev245803.app290233.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev245803.app290233.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app290233.extra.ERROR_MESSAGE";

    /** The service mode in which a finished track moves on in the playlist. */
    static final int MODE_PLAYLIST = 1;

    /**
     * Each notify uses the same id, so it replaces the single playback notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "playback";

    /** Reconnect delays (ms) and retry limits per network type; see AudioUrlCallback. */
    static long wifiConnectDelay = 4000;
    static long mobileConnectDelay = 10000;
    static long wifiRetryDelay = 5000;
    static long mobileRetryDelay = 20000;
    static int wifiMaxRetries = 5;
    static int mobileMaxRetries = 3;

    /**
     * Created in onCreate on the main thread, so every delayed task posted to it runs there.
     */
    Handler handler;
    /** Restarts the stream once its server has been found up (StreamResultListener). */
    Runnable pendingStartTask;
    boolean hasPlaybackError;
    PlayerHelper mediaPlayer;
    /**
     * Assigned only in setPlaybackState, so the broadcast and the notification follow every
     * change.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocusState audioFocus = AudioFocusState.NoFocusNoDuck;
    FocusHelper focusHelper;
    StreamInfo currentStream;
    /**
     * Reset to 0 each time a new item is played.
     */
    int retryCount;
    /**
     * Null until the cache service is connected; until then, playItem plays items from their uri.
     */
    AudioCacheService cacheService;
    boolean cacheServiceBound;

    private AudioServiceCacheConnection cacheConnection;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Reported in STATE_CHANGED; it starts as getServiceType and then follows any bind or start
     * intent that carries PLAYER_TYPE.
     */
    private int playerType;
    /** Whether playback paused by a passing loss of the audio focus resumes when it comes back. */
    private boolean autoPlay;
    /**
     * True from the first start of playback until removeNotification; updateNotification posts
     * nothing while it is false.
     */
    private boolean notificationShown;
    /** The running playlist URL resolution or station URL lookup. */
    private Cancellable urlLookup;
    private Cancellable streamCheck;
    /**
     * At most one reconnect is pending, because scheduleReconnect replaces an earlier one.
     */
    private ReconnectTask reconnectTask;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        // AudioUrlCallback asks it whether the stream reconnects over Wi-Fi.
        ConnectivityHelper.setContext(this);
        // Created once, so cancelTasks can remove this same object from the handler.
        pendingStartTask = new DelayedRefreshTask(this);
        focusHelper = new FocusHelper(this);
        playerType = getServiceType();
        cacheConnection = new AudioServiceCacheConnection(this);
        // BIND_AUTO_CREATE creates the cache service if it is not running; onDestroy unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Tasks are cancelled before the player is released, so a pending reconnect cannot build a
        // new player afterwards.
        cancelTasks();
        releasePlayer();
        if (focusHelper != null) {
            focusHelper.abandonFocus();
        }
        removeNotification();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent without PLAYER_TYPE keeps the current type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // equals is called on the expected string, so a null action matches nothing.
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                openUrl(intent);
            }
        }
        // If the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY;
    }

    /** The PLAYER_TYPE this service reports until an intent gives another. */
    int getServiceType() {
        return 0;
    }

    /** MODE_PLAYLIST; in any other mode (SoundboardService's 2) a finished track stops playback. */
    int getServiceMode() {
        return MODE_PLAYLIST;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    /** Moves on to the next track of the playlist. */
    public String getNextAction() {
        return ACTION_SKIP;
    }

    /** Moves back to the previous track of the playlist. */
    public String getPreviousAction() {
        return ACTION_REWIND;
    }

    /* ---- what the screens ask and set ---- */

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist that TRACK_INDEX, next and previous refer to; the service keeps this object. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Takes the playlist just set as the play queue: its rows show the player's state when it
     * holds the track being played, else Stopped.
     */
    public void applyPlaylist() {
        if (playlist != null) {
            // When the playlist does not contain currentItem, indexOf gives -1 and the playlist is
            // set to Stopped.
            playlist.setPlaybackState(playlist.indexOf(currentItem) != -1 ? playbackState : PlaybackState.Stopped);
        }
    }

    /** Applies the playlist again for a screen that has just bound, and tells it the state. */
    public void reload() {
        applyPlaylist();
        broadcastState();
        broadcastNowPlayingText();
        // A position of -1 (no player) is sent as 0.
        broadcastPosition(Math.max(getPosition(), 0));
    }

    /** False cancels a pending resume after a passing loss of the audio focus. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    /** Releases the player of the current track, so that it plays again from the start. */
    public void resetTrack() {
        // Unlike stopPlayback, this keeps the audio focus and leaves the service running.
        cancelTasks();
        releasePlayer();
        autoPlay = false;
        setPlaybackState(PlaybackState.Stopped);
        broadcastPosition(0);
        onPlaybackReset();
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /** True when the current track comes from the network rather than from the device. */
    public boolean isStreaming() {
        // Looks at the URL actually played, so a cached track playing from a local path does not
        // count as streaming.
        return currentStream != null && currentStream.getUrl() != null
                && (currentStream.getUrl().startsWith("http://") || currentStream.getUrl().startsWith("https://"));
    }

    /** True while a track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    /** The track being played (or last played); null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The playback position in ms; -1 when the player has none. */
    public int getPosition() {
        if (mediaPlayer != null && mediaPlayer.canPerform(PlayerAction.GET_POSITION)) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    String getCurrentTitle() {
        return currentItem != null ? currentItem.getTitle() : "";
    }

    /* ---- the actions ---- */

    /**
     * Plays the playlist's track at TRACK_INDEX; without one it resumes a paused track or plays
     * the current one again. A track that is already playing goes on.
     */
    void startPlayback(Intent intent) {
        // Order of choice: a valid TRACK_INDEX, then the current item, then the playlist's current
        // item, then its first item.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        AudioItem item = currentItem;
        if (playlist != null && playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            item = playlist.getItem(index);
        } else if (item == null && playlist != null) {
            item = playlist.getCurrentItem() != null ? playlist.getCurrentItem() : playlist.getItem(0);
        }
        if (item == null) {
            // item stays null when there is neither a playlist nor an earlier track.
            return;
        }
        // The same paused track resumes where it stopped; a different or stopped track starts from
        // the beginning; the same track while Playing or Preparing is left alone.
        if (AudioItem.isSameItem(item, currentItem) && playbackState == PlaybackState.Paused) {
            setPlaybackState(PlaybackState.Playing);
            beginPlayback();
        } else if (!AudioItem.isSameItem(item, currentItem) || playbackState == PlaybackState.Stopped) {
            playItem(item);
        }
    }

    /** Pauses a playing track; a pause the user asked for is not undone by a regained focus. */
    void pausePlayback(boolean userRequest) {
        // A pause caused by focus loss passes false, so onFocusChange can set autoPlay afterwards
        // and resume later.
        if (userRequest) {
            autoPlay = false;
        }
        // Only a Playing track pauses; a pause while Preparing is ignored.
        if (playbackState == PlaybackState.Playing && mediaPlayer != null
                && mediaPlayer.canPerform(PlayerAction.PAUSE)) {
            mediaPlayer.pause();
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void stopPlayback() {
        // Pending lookups and reconnects are cancelled first, so none of them restarts playback
        // after the stop.
        cancelTasks();
        if (mediaPlayer != null && mediaPlayer.canPerform(PlayerAction.STOP)) {
            mediaPlayer.stop();
        }
        releasePlayer();
        autoPlay = false;
        // audioFocus is reset only when the focus was actually given up.
        if (focusHelper != null && focusHelper.abandonFocus()) {
            audioFocus = AudioFocusState.NoFocusNoDuck;
        }
        setPlaybackState(PlaybackState.Stopped);
        broadcastPosition(0);
        onPlaybackStopped();
        // Ends the started service; it lives on while screens are still bound to it.
        stopSelf();
    }

    /** Plays the next track of the playlist (see Playlist.advance); at its end nothing changes. */
    void skip() {
        if (playlist != null && playlist.advance(AdvanceMode.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    /** Plays the previous track of the playlist (see Playlist.previous). */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentItem());
        }
    }

    /**
     * Plays the URL in the intent's data outside the playlist: a playlist URL as a live stream, a
     * web URL as an audio file, anything else (a file) as it is.
     */
    void openUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        String url = uri.toString();
        TrackType type = TrackType.UNKNOWN;
        // Checked before the http test, so an http playlist URL becomes a live stream rather than
        // a file.
        if (PlaylistUrlLoader.isPlaylistUrl(url)) {
            type = TrackType.LIVE_STREAM;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            type = TrackType.REMOTE_FILE;
        }
        String title = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : url;
        // The item is not put into the playlist; onCompletion advances only when the playlist
        // contains the current item.
        playItem(new AudioItem(url, title, "", "", "", "", type));
    }

    /* ---- playing ---- */

    /** Plays an item from its start: the audio cache's copy of it when there is one. */
    void playItem(AudioItem item) {
        // Cancels any lookup or reconnect of the previous track, so its late result cannot take
        // over the new one.
        cancelTasks();
        retryCount = 0;
        hasPlaybackError = false;
        currentItem = item;
        StreamInfoBuilder builder = new StreamInfoBuilder(null);
        builder.url = item.getUri();
        builder.source = item;
        // A cached copy is used only while its file still exists; otherwise the uri is played.
        if (cacheService != null && cacheService.isCached(item.getUri())) {
            String path = cacheService.getFilePath(item.getUri());
            if (path != null && path.length() > 0 && new File(path).exists()) {
                builder.url = path;
            }
        }
        currentStream = builder.build();
        updateNowPlaying(item);
        onSourceChanged(item.getTitle());
        // TRACK_CHANGED carries no extras.
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setPlaybackState(PlaybackState.Preparing);
        // Only a live stream whose URL is a playlist file goes through the loader; a cached local
        // path does not.
        if (item.getTrackType().isLiveStream() && PlaylistUrlLoader.isPlaylistUrl(currentStream.getUrl())) {
            // The stream URL is read from the playlist first; TrackChangeListener then plays it.
            PlaylistUrlLoader loader = new PlaylistUrlLoader(this, new TrackChangeListener(this));
            // Kept so cancelTasks can cancel it if another track starts first.
            urlLookup = loader;
            loader.execute(currentStream.getUrl());
        } else {
            playStream();
        }
    }

    /** Prepares and plays the URL of currentStream; ends the URL lookup. */
    void playStream() {
        clearUrlLookup();
        if (currentStream == null) {
            return;
        }
        AudioItem item = currentStream.getSource();
        try {
            // The player and its listeners are made once and then reused with reset for later
            // tracks, until releasePlayer drops them.
            if (mediaPlayer == null) {
                mediaPlayer = new PlayerHelper();
                // Keeps the CPU awake while playing; released with the player.
                mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
            } else {
                mediaPlayer.reset();
            }
            // Read from the assets only while the URL is still the item's own uri; a cached copy's
            // path is played as a file.
            if (item.isAsset() && currentStream.getUrl().equals(item.getUri())) {
                String folder = playlist != null ? playlist.getFolder() : null;
                // For example, folder "songs" and uri "a.mp3" open the asset songs/a.mp3; without
                // a folder, "a.mp3" is opened.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri();
                mediaPlayer.setDataSource(getAssets().openFd(path));
            } else {
                mediaPlayer.setDataSource(currentStream.getUrl());
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // playItem has already set Preparing; a reconnect arrives here in another state and is
            // set back to Preparing.
            if (playbackState != PlaybackState.Preparing) {
                setPlaybackState(PlaybackState.Preparing);
            }
            // Returns at once; onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure while setting up stops playback and sends the error broadcast.
            reportError(getString(R.string.error_accessing_audio_file));
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        hasPlaybackError = false;
        setPlaybackState(PlaybackState.Playing);
        beginPlayback();
    }

    /** Takes the audio focus and starts the prepared player. */
    void beginPlayback() {
        onAudioFocusGained();
        if (mediaPlayer != null && mediaPlayer.canPerform(PlayerAction.START)) {
            mediaPlayer.start();
            onPlaybackStarted();
        }
    }

    /** Requests the audio focus when it is not held, and sets the volume the focus allows. */
    void onAudioFocusGained() {
        // Asks again only when the focus is not held; a refused request leaves audioFocus as it
        // was.
        if (audioFocus != AudioFocusState.Focused) {
            if (focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                audioFocus = AudioFocusState.Focused;
            }
        }
        applyVolume();
    }

    /** Called by the FocusHelper: a passing loss pauses (and resumes later), a ducking one lowers the volume. */
    void onFocusChange(AudioFocusState focus, boolean passing) {
        audioFocus = focus;
        if (focus == AudioFocusState.Focused) {
            applyVolume();
            // Resumes only a pause caused by a passing loss, and clears autoPlay so this happens
            // once.
            if (autoPlay && playbackState == PlaybackState.Paused) {
                autoPlay = false;
                setPlaybackState(PlaybackState.Playing);
                beginPlayback();
            }
        } else if (focus == AudioFocusState.NoFocusCanDuck) {
            applyVolume();
        } else if (playbackState == PlaybackState.Playing) {
            // pausePlayback(false) leaves autoPlay alone; it is then set to true only for a
            // passing loss, so a lasting loss never resumes.
            pausePlayback(false);
            autoPlay = passing;
        }
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            // While ducked, both channels play at 0.1; every other state, including no focus,
            // plays at 1.0.
            float volume = audioFocus == AudioFocusState.NoFocusCanDuck ? 0.1f : 1.0f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (currentItem != null && currentItem.getTrackType().isLiveStream()) {
            // A live stream does not end: the connection dropped. Its server is checked first.
            checkStream();
        } else if (getServiceMode() == MODE_PLAYLIST && playlist != null
                && playlist.indexOf(currentItem) != -1 && playlist.advance(AdvanceMode.AUTOMATIC)) {
            playItem(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Marks the failure; onPrepared clears it once the stream plays again.
        hasPlaybackError = true;
        if (currentItem != null && currentItem.getTrackType().isLiveStream() && currentStream != null) {
            checkStream();
        } else {
            reportError(getString(R.string.error_accessing_audio_file));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        // A position of -1 is sent as 0.
        int position = Math.max(getPosition(), 0);
        broadcastPosition(position);
        onSourceSeeked(getCurrentTitle(), position);
    }

    /** Asks the stream's server for its stats; StreamResultListener decides what follows. */
    void checkStream() {
        SourceInfoLoader loader = new SourceInfoLoader(new StreamResultListener(this));
        // Kept so that a new track or a stop cancels the check.
        streamCheck = loader;
        loader.execute(currentStream.getUrl());
    }

    /** Restarts the current stream: its station's URLs are looked up anew for AudioUrlCallback. */
    void refresh() {
        if (currentStream == null) {
            return;
        }
        StationUrlLoader loader = new StationUrlLoader(this, new AudioUrlCallback(this));
        urlLookup = loader;
        // Looks up the item's own uri, not currentStream's URL, which may already be a resolved
        // stream address.
        loader.execute(currentStream.getSource().getUri());
    }

    /** Reconnects to currentStream after delayMs, unless another source is played by then. */
    void scheduleReconnect(AudioItem source, long delayMs) {
        if (reconnectTask != null) {
            // Removing the earlier task leaves only the latest reconnect pending.
            handler.removeCallbacks(reconnectTask);
        }
        reconnectTask = new ReconnectTask(this, source);
        handler.postDelayed(reconnectTask, delayMs);
    }

    void reconnect(AudioItem source) {
        reconnectTask = null;
        // Compared by reference: once any other AudioItem object is played, even one for the same
        // track, the reconnect does nothing.
        if (currentStream != null && currentStream.getSource() == source) {
            playStream();
        }
    }

    void resetRetryCount() {
        retryCount = 0;
    }

    void clearUrlLookup() {
        urlLookup = null;
    }

    /** Releases the player; nothing is rescheduled. */
    void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void cancelTasks() {
        // Removing a runnable that is not posted does nothing, so this can be called in any state.
        handler.removeCallbacks(pendingStartTask);
        if (reconnectTask != null) {
            handler.removeCallbacks(reconnectTask);
            reconnectTask = null;
        }
        if (urlLookup != null) {
            // true interrupts a lookup that is already running.
            urlLookup.cancel(true);
            urlLookup = null;
        }
        if (streamCheck != null) {
            streamCheck.cancel(true);
            streamCheck = null;
        }
    }

    /** Stops with the message: STATE_CHANGED Stopped, then ERROR with ERROR_MESSAGE. */
    void reportError(String message) {
        // Unlike stopPlayback, this keeps the audio focus and does not stop the service.
        cancelTasks();
        releasePlayer();
        autoPlay = false;
        setPlaybackState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
        onPlaybackStopped();
    }

    /* ---- state, texts and broadcasts ---- */

    /** Sets the state, shows it in the playlist and the notification, and broadcasts it. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The playlist shows the state only while it holds the current item.
        if (playlist != null && playlist.indexOf(currentItem) != -1) {
            playlist.setPlaybackState(state);
        }
        broadcastState();
        updateNotification();
    }

    void broadcastState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, playbackState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        sendBroadcast(intent);
    }

    /** The now-playing text for the item: "artist - title", its title, or its URI; "" for none. */
    void updateNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            // For example, artist "A" and title "B" give "A - B"; with no title and no artist, the
            // text is the uri.
            text = item.getTitle().length() > 0 ? item.getTitle() : item.getUri();
            if (item.getArtist().length() > 0) {
                text = item.getArtist() + " - " + text;
            }
        }
        updateStatus(text);
    }

    /** Sets the now-playing text and broadcasts it. */
    void updateStatus(String text) {
        nowPlayingText = text != null ? text : "";
        broadcastNowPlayingText();
        updateNotification();
    }

    /* ---- the notification ---- */

    /** Shows the current title and state in the notification, while there is one. */
    void updateNotification() {
        // Before the first start and after removal nothing is posted, so a state change cannot
        // bring back a removed notification.
        if (notificationShown) {
            getNotificationManager().notify(NOTIFICATION_ID, buildNotification());
        }
    }

    protected void onSourceChanged(String title) {
        updateNotification();
    }

    protected void onPlaybackStarted() {
        notificationShown = true;
        // From API 29, the media-playback foreground type is passed along.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    protected void onPlaybackStopped() {
        removeNotification();
    }

    protected void onPlaybackPaused() {
        // The paused notification stays, but may be swiped away.
        stopForeground(false);
        updateNotification();
    }

    protected void onPlaybackReset() {
        removeNotification();
    }

    protected void onSourceSeeked(String title, long position) {
        updateNotification();
    }

    private void removeNotification() {
        if (notificationShown) {
            notificationShown = false;
            // stopForeground(true) removes the foreground notification; cancel also removes one
            // that a pause has already detached from the service.
            stopForeground(true);
            getNotificationManager().cancel(NOTIFICATION_ID);
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels are required from API 26; creating an existing channel again does not add a
            // second one, so this runs on every build.
            getNotificationManager().createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_launcher_icon)
                .setContentTitle(getCurrentTitle())
                .setContentText(playbackState == PlaybackState.Paused ? getString(R.string.playback_paused) : nowPlayingText)
                .setOngoing(playbackState != PlaybackState.Paused);
        // A tap opens the screen whose playlist is played.
        if (playlist != null && playlist.getActivityClassName() != null) {
            Intent intent = new Intent().setClassName(this, playlist.getActivityClassName());
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
