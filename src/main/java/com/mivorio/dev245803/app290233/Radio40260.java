/*
 * Shows a playlist of radio tracks in a list screen with play, pause and stop controls, and hands
 * playback to a bound AudioService through intents and direct calls. onCreate either builds the
 * playlist at once from resource arrays or, for an expandable playlist, asks
 * Radio40260_PlaylistManager to load it from ITEMS_FILENAME. onStart binds the audio service and
 * registers three broadcast receivers, and onStop undoes both and saves an expandable playlist.
 * The receivers and listener classes get this activity and call back into its package-private
 * fields and methods. The list, the options menu, the context menu and the track info dialogs all
 * read the shared playlist and audioService fields, which may be null at any point, so nearly
 * every path checks them first.
 */
package com.mivorio.dev245803.app290233;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener itself, so the play, pause and stop buttons share the one
 * onClick below, which dispatches on the view id.
 */
public class Radio40260 extends SherlockListActivity implements View.OnClickListener {

  /**
   * True when refresh progress was requested before refreshMenuItem existed; onCreateOptionsMenu
   * then shows the spinner. It is saved and restored under the key "StartProgressWhenActionReady".
   */
  private boolean progressRunning;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
   * expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Set from Playlist.isExpandable on the track resource arrays; it selects the
   * load-through-manager path in onCreate and the save and reload steps in onStop and onRestart.
   */
  private boolean playlistExpandable;

  /**
   * Added to every list position to get a playlist index. At its default of 0, list row 3 maps to
   * playlist index 3.
   */
  private int listOffset;

  /**
   * Null until the options menu is built, and set back to null when the refresh item is removed;
   * showRefreshProgress falls back to progressRunning in that case.
   */
  private MenuItem refreshMenuItem;
  /**
   * List scroll state from onRestoreInstanceState, held until onResume applies it once and clears
   * it.
   */
  private Parcelable listState;
  
  /**
   * Set true in onRetainNonConfigurationInstance and reset to false in every onPause.
   */
  private boolean configChanging;

  /**
   * Root of the track info dialog's layout, inflated in onCreateDialog; onPrepareDialog fills it
   * and onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  private TextView trackTitleView;
  private ImageView backgroundImage;

  /**
   * The play, pause and stop buttons are looked up lazily, and each user of them looks them up
   * again while the field is null.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * seekBar and timeCurrentView are package-private; onStop clears seekBar, and setCurrentTime
   * looks up timeCurrentView when it is null.
   */
  SeekBar seekBar;
  TextView timeCurrentView;

  /**
   * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
   */
  private static final int ABOUT_DIALOG_ID = 0;
  static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
  static final int TRACK_INFO_DIALOG_ID = 2;

  /**
   * Created with the activity, so it posts to the thread that created it; onPrepareDialog uses it
   * to report lookup results outside the current call.
   */
  private final Handler handler = new Handler();
  
  /**
   * History file handed to the ShareActionProvider so it can rank share targets.
   */
  private static final String SHARE_HISTORY_FILE = "share_history.xml";

  /**
   * File name the playlist manager uses for both loading and saving this playlist.
   */
  private static final String ITEMS_FILENAME = "Radio40260_playlist.json";
  /**
   * Asset folder for the tracks; it is prefixed to asset URIs when a track's info is read.
   */
  private static final String BASE_FOLDER = "Radio40260/radio_playlist_290233_245803_40260";

  /**
   * Built in onCreate only for a non-expandable playlist; in the expandable path onCreate only
   * asks the manager for a load and leaves this field as it is.
   */
  Playlist playlist;

  /**
   * Bound service references; most methods check them for null because binding completes
   * asynchronously.
   */
  AudioService audioService;
  AudioCacheService audioCacheService;
  boolean cacheConnected;

  /**
   * -1 means the theme has not been resolved yet; onCreate resolves it once.
   */
  int themeId = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;

  /**
   * A single Toast reused by showToast, so a new message replaces the text of the same toast.
   */
  private Toast toast = null;
  /**
   * audioBindRequested stops onStart and playTrack from binding a second time while a bind is
   * pending; onStop clears both flags, but only when connected.
   */
  boolean audioConnected = false;
  private boolean audioBindRequested = false;

  /**
   * Context menu features: only sharing is on by default, and the options menu share item is off,
   * so onCreateOptionsMenu removes it.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = false;

  /**
   * Track info values are kept on the activity so that onSaveInstanceState can carry an open info
   * dialog's contents across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;

  /**
   * The item whose info is being looked up; a non-null value is saved as "GettingTrackInfo" and on
   * restore makes onCreate treat the info dialog as pending.
   */
  AudioItem trackInfoItem;

  /**
   * Running info lookup; onDestroy cancels it.
   */
  Cancellable loaderTask;
  private Radio40260CacheRefreshTask backgroundTask;

  /**
   * Last text given to setTrackTitle; it is saved and restored so the title survives recreation.
   */
  String statusText;
  boolean showingTrackInfo;

  private Radio40260PlaylistManagerReceiver playlistManagerReceiver;
  CacheStore cacheStore;
  
  boolean blinkVisible = false;

  /**
   * Connection used by every bindService and unbindService call for the audio service in this
   * class.
   */
  private ServiceConnection audioConnection = new Radio40260ServiceConnection(this);

  private Radio40260AudioServiceReceiver audioServiceReceiver;
  private Radio40260SetRingtoneReceiver setRingtoneReceiver;

  private ServiceConnection cacheConnection = new Radio40260CacheConnection(this);

  DelayedRepeater progressIndicator = new DelayedRepeater(new Radio40260BlinkTask(this));
  /**
   * Posted one second after updateNowPlaying sees the service playing, to refresh the shown
   * position.
   */
  Runnable positionUpdater = new Radio40260ProgressTask(this);

  /* ------------------------------------------------------------------------------------------- */
  void setCurrentTime(String time) {
    // Looks the view up on first use; if the layout has no such view the time is silently dropped.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  void setTrackTitle(String title) {
    // Stored before the view lookup, so the text is saved even when the title view is missing.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // Becomes true when the restored state shows that an info dialog was open or a lookup was
    // pending; it shortens the playlist max age below.
    boolean showTrackInfo = false;

    // The layout must be set before any findViewById below.
    setContentView(R.layout.audio_list);

    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      // The radio controls are inflated into the stub. With View.NO_ID the inflated root
      // keeps its own id from the layout. A stub can inflate only once and is replaced in the
      // hierarchy by the inflated view.
      musicControls.setLayoutResource(R.layout.radio_controls);
      musicControls.setInflatedId(View.NO_ID);
      View inflated = musicControls.inflate();
      // If nothing was inflated, the stub is hidden so it takes no space.
      if (inflated == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // Only play, pause and stop are wired here; onClick also has branches for prev, next and the
    // two indicator boxes, which this method does not register.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // Resolved only once; a recreated instance starts at -1 again and resolves the theme anew.
    if (themeId == -1) {
      themeId = ActivityHelper.getThemeId(this);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ActivityHelper.setHomeButtonEnabled(actionBar, false);
      ActivityHelper.applyTheme(actionBar, themeId);
    }

    ListView listView = getListView();

    // Long presses on list rows then reach onCreateContextMenu.
    registerForContextMenu(listView);

    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) {
      backgroundImage.setImageResource(R.drawable.radio40260_background_image);
    }

    View frosting = findViewById(R.id.background_frosting);
    if (frosting != null) {
      // ARGB colour: alpha 0x7f (127 of 255, about half opaque) over a dark grey, so the
      // background image shows through dimmed.
      frosting.setBackgroundColor(0x7f333333);
    }

    // A non-null bundle means the activity is being recreated, so dialog, title and refresh state
    // come from the saved values.
    if (icicle != null) {
      showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");

      trackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
      showTrackInfo = (trackInfoItem != null) || showingTrackInfo;

      trackInfoTitle = icicle.getString("TrackInfoTitle");
      trackInfoAlbum = icicle.getString("TrackInfoAlbum");
      trackInfoArtist = icicle.getString("TrackInfoArtist");
      trackInfoYear = icicle.getString("TrackInfoYear");
      trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
      trackInfoDescription = icicle.getString("TrackInfoDescription");
      // Defaults to 0 because onSaveInstanceState writes this key only while the info dialog is
      // showing.
      trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

      statusText = icicle.getString("StatusText");
      if (statusText != null) {
        // Goes through setTrackTitle so the restored text also reaches the title view.
        setTrackTitle(statusText);
      }

      progressRunning = icicle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = icicle.getBoolean("NeedRefreshAction");

      playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");

    }
    
    // When the manager is not loading or expanding, this instance decides how to get the playlist;
    // otherwise it waits for the manager's broadcasts.
    if(!Radio40260_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio40260_track_types, R.array.Radio40260_track_files);  

      if (playlistExpandable) {

        needRefreshAction = true;

        // 0 is passed while a track info dialog is being restored, otherwise 86,400,000 ms (24 ×
        // 60 × 60 × 1000, that is 24 hours); the manager receives it as MAX_AGE_MILLISECS.
        long maxAgeMillis = (showingTrackInfo || showTrackInfo) ? 0 : 86400000L;
        loadPlaylist(maxAgeMillis);
      }
      else {
        // The four arrays are parallel: entry i of the files, titles, descriptions and types
        // arrays describes track i.
        playlist = new PlaylistBuilder(this)
            .setFolder(Radio40260.BASE_FOLDER)
            .setTracks(this,
                R.array.Radio40260_track_files,
                R.array.Radio40260_track_titles,
                R.array.Radio40260_track_descriptions,
                R.array.Radio40260_track_types)
            .setLoadMode(LoadMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(this.getClass().getName())
            .build();
        populateList(listView);
      }
    }
    else {
      // On a fresh start with the manager busy, expandability is computed here; on recreation the
      // restored flags stand.
      if(icicle == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio40260_track_types, R.array.Radio40260_track_files);              
        needRefreshAction = playlistExpandable;
      }
      if (Radio40260_PlaylistManager.isExpanding(this)) {
          // Shows the spinner now or, before the menu exists, records the request in
          // progressRunning.
          showRefreshProgress();
        }
    }

    // Volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ActivityTracker.activityCreated(this);
    UiHelper.init(this);
  }

  /* ------------------------------------------------------------------------------------------- */
  final boolean isPlayingThisPlaylist() {
    // False when either side is missing; otherwise Playlist.isSamePlaylist decides whether the
    // service plays this list.
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /* ------------------------------------------------------------------------------------------- */
  final boolean isCachedLocally(String uri) {
    // True only when the cache service is bound, the URI is non-empty and a file already exists at
    // the cache path for that URI.
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /* ------------------------------------------------------------------------------------------- */
  // Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
  final void attachPlaylistToService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // When the service already holds exactly the activity's current playlist, the index
        // matching is skipped and only the playback state is copied.
        if (!servicePlaylist.isIdentical(playlist)) {
          // A service playing some other playlist is left untouched and the new playlist is not
          // attached.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int currentTrack = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only if it points at the item being played in the
          // new playlist too. Otherwise the playing item is searched for in the new playlist, first
          // as an item and then by URI. -1 means not found.
          if (currentTrack == -1 || !AudioItem.isSameItem(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
            AudioItem serviceTrack = audioService.getCurrentItem();
            if (serviceTrack != null) {
              currentTrack = newPlaylist.indexOf(serviceTrack);
              if (currentTrack == -1) {
                currentTrack = newPlaylist.indexOfUri(serviceTrack.getUri());
              }
            }
            else {
              currentTrack = -1;
            }
          }
          // An index that is still -1 or out of range leaves the new playlist's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }
        newPlaylist.setPlaybackState(audioService.getState());
      }
      // With no playlist in the service, the new one is attached with no index or state carried
      // over.
      audioService.setPlaylist(newPlaylist);
      audioService.applyPlaylist();
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  void updatePlayPauseButtons(boolean isPlaying) {

    // A playing service counts only when it plays this playlist, so playback of another list still
    // shows the play button here.
    isPlaying = isPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      // When both buttons exist, exactly one of them is visible: pause while playing, play
      // otherwise.
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  final void updateNowPlaying() {
    // Does nothing while the service is unbound or plays another playlist.
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        // The title is rewritten only after the view reference has been cleared, as playTrack and
        // onStop do; setTrackTitle then looks the view up again.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int currentPosition = audioService.getPosition();
        // A position of -1 is shown as "0:00".
        if (currentPosition != -1) {
          setCurrentTime(TimeFormatter.format(currentPosition));
        }
        else {
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            // Runs positionUpdater one second later on the time view's message queue, and only
            // while the service reports playing.
            timeCurrentView.postDelayed(positionUpdater, 1000);
          }
        }
      }
      else {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  void populateList(ListView listView) {

    if (listView != null) {
      // The first call creates the adapter; later calls hand the new playlist to the existing
      // PlaylistAdapter, so the list is not replaced.
      if (getListAdapter() == null) {
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio40260));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        // Restores the scroll position that savePlaybackState wrote to this activity's private
        // preferences; with nothing saved it is row 0 at offset 0.
        final int firstPosition = preferences.getInt("listIndex", 0);
        final int top = preferences.getInt("listTop", 0);
        getListView().setSelectionFromTop(firstPosition, top);
      }
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  private void loadPlaylist(long maxAgeMillis) {
    // Starts the manager service with a LOAD action; the outcome comes back as one of the
    // PlaylistManager broadcasts that onStart registers playlistManagerReceiver for.
    Intent intent = new Intent("com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.action.LOAD", null, this,
        Radio40260_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.FILENAME", ITEMS_FILENAME);
    intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /* ------------------------------------------------------------------------------------------- */
  final void expandPlaylist() {
    // Builds a playlist with the same folder, modes and owner but without setTracks, and sends it
    // with the track resource ids so the manager fills and then saves it.
    Intent intent = new Intent("com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.action.EXPAND", null, this,
        Radio40260_PlaylistManager.class);

    Playlist newPlaylist = new PlaylistBuilder(this)
      .setFolder(BASE_FOLDER)
      .setLoadMode(LoadMode.AUTOMATIC)
      .setPlaylistMode(getPlaylistMode())
      .setRepeatMode(RepeatMode.OFF)
      .setOwner(getClass().getName())
      .build();

    // If build returns null, the user is told and the list is redrawn from the current playlist.
    if (newPlaylist != null) {
      intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST", newPlaylist);

      intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40260_track_files);
      intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40260_track_titles);
      intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Radio40260_track_descriptions);
      intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Radio40260_track_types);
      intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.FILENAME", ITEMS_FILENAME);
      intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The spinner stays until hideRefreshProgress runs.
      showRefreshProgress();
    }
    else {
      Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
      populateList(getListView());
    }
  }


  /* ------------------------------------------------------------------------------------------- */
  private void setPlaylistMode(PlaylistMode playlistMode, String toastMessage) {
    // The activity's playlist and the service's playlist are changed separately, as they can be
    // distinct objects.
    if (playlist != null) {
      playlist.setPlaylistMode(playlistMode);
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.setPlaylistMode(playlistMode);
    }

    // Stored by enum name in a shared preferences file named for AudioActivity, which is not the
    // getPreferences file that holds the list position.
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app290233.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }

    // A null or empty message changes the mode without a toast, as the options menu items do.
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {

    // The service gets the mode through its own setter rather than through its playlist.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.setRepeatMode(repeatMode);
    }

    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app290233.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // From API 33 a receiver registered at run time says whether other apps may send to it, and
    // from API 34 it must. RECEIVER_NOT_EXPORTED keeps these receivers to this app's broadcasts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
    else {
      registerReceiver(receiver, filter);
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The toast is created once with empty text and then only has its text replaced.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }


  /* ------------------------------------------------------------------------------------------- */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // shareMenuEnabled is false as initialised, so the share item is normally removed.
    if (shareMenuEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        // The provider gets a fixed share intent built from the now-playing state at the moment
        // the menu is created.
        ShareActionProvider shareActionProvider = (ShareActionProvider) menuItem.getActionProvider();
        shareActionProvider.setShareHistoryFileName(SHARE_HISTORY_FILE);
        shareActionProvider.setShareIntent(createShareIntent());
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The default items are inflated into the same menu after the list items.
    inflater.inflate(R.menu.default_options_menu, menu);
    // Keeps the refresh item only for expandable playlists and attaches a spinner that was
    // requested before the menu existed.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressRunning) {
        showRefreshProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menu);
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled = false;

    switch (item.getItemId()) {
    // Stopping goes through an intent to the service class with the service's own stop action
    // rather than a direct call.
    case R.id.stop:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;

    case R.id.refresh:
      // The list position and player state are stored before the playlist is rebuilt.
      savePlaybackState();
      expandPlaylist();
      handled = true;
      break;

    case R.id.share:
      startActivity(createShareIntent());
      handled = true;
      break;

    // The shuffle items leave handled false, so after the mode change the item is still offered to
    // ActivityHelper and super.
    case R.id.shuffle_mode_on:
      setPlaylistMode(PlaylistMode.SHUFFLE, null);
      break;

    case R.id.shuffle_mode_off:
      setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
      break;

    // The repeat items count as handled only when a playlist exists; otherwise the item falls
    // through to ActivityHelper and super.
    case R.id.repeat_mode_off: {
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
      }
      break;
    }

    case R.id.repeat_mode_single: {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    }

    case R.id.repeat_mode_all: {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    }

    // This item always answers with a toast and changes nothing.
    case R.id.goto_current_track: {
      Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    }
    }

    // Short-circuit order: items handled here never reach ActivityHelper, and items that
    // ActivityHelper handles never reach super.
    return handled || ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);

  }


  /* ------------------------------------------------------------------------------------------- */
  @Override
  protected void onListItemClick(ListView list, View view, int position, long id) {

    // List positions are shifted by listOffset into playlist indexes; a negative result is
    // ignored.
    int index = position + listOffset;

    if (index >= 0) {
      playTrack(index);
    }
    super.onListItemClick(list, view, position, id);
  }

  /* ------------------------------------------------------------------------------------------- */
  private void playTrack(int position) {
    if (playlist != null) {
      // The current index is moved before the play intent goes out, so the playlist attached to
      // the service below already points at the chosen track.
      playlist.setCurrentIndex(position);
    }
    // The item is looked up through the adapter; without it, or without a bound service, nothing
    // is played.
    AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.applyPlaylist();
      // Autoplay is turned off before the explicit play intent is sent.
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev245803.app290233.extra.TRACK_INDEX", position);

      startService(intent);

      // Cleared so that updateNowPlaying writes the new track's title.
      trackTitleView = null;
      // An unbound activity binds with the same play intent; once connected, the display is
      // refreshed at once.
      if (!audioConnected) {
        audioBindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateNowPlaying();
      }
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Kept until onResume because the list is restored there and then the field is cleared, so it
    // is applied only once.
    listState = savedInstanceState.getParcelable("listState");
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  protected void onResume() {
    super.onResume();
    if (listState != null) {
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    ActivityTracker.activityResumed(this);
  }


  /* ------------------------------------------------------------------------------------------- */
  @Override
  protected void onPause() {
    // The tracker is told before super.onPause and the list and player state are written after it.
    ActivityTracker.paused();
    ActivityTracker.activityPaused(this);
    super.onPause();
    savePlaybackState();
    configChanging = false;
  }

  /* ------------------------------------------------------------------------------------------- */
  private void savePlaybackState() {

    // Saves the first visible row and its pixel offset; for example, row 12 scrolled 30 px up
    // gives 12 and -30, which setSelectionFromTop(12, -30) restores.
    int index = getListView().getFirstVisiblePosition();
    View v = getListView().getChildAt(0);
    int top = (v == null) ? 0 : v.getTop();

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);

        // The player state name and current index are written only when a playlist exists; the
        // list position is written either way.
        if(playlist != null) {
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are on disk before onPause returns.
        editor.commit();
      }
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  public Object onRetainNonConfigurationInstance() {
    // Marks a configuration change in progress; onPause resets the flag.
    configChanging = true;
    return super.onRetainNonConfigurationInstance();  
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Also stored in the field, which onResume applies to the list.
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);

    // Saved only while a lookup is pending; on restore its presence sets showTrackInfo in
    // onCreate.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    // Record dialog state so we can reinitialize values on restore
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is saved only while the info dialog is showing and inflated; otherwise the
    // key is left out and restore reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // The refresh and expandability flags are carried over so a recreated instance can skip
    // recomputing them while the manager is busy.
    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved on every stop unless the manager is already saving or
    // expanding it.
    if (playlistExpandable && !Radio40260_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    
    if (backgroundTask != null) {
      backgroundTask.cancel(true);
      backgroundTask = null;
    }

    // unbindService is called only after a completed bind; audioBindRequested is reset only in
    // this branch.
    if (audioConnected) {
      unbindService(audioConnection);
      audioConnected = false;
      audioBindRequested = false;
    }

    // Each receiver is unregistered and nulled so that the matching null check in onStart
    // registers it again.
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached view references are dropped and looked up again when next needed.
    trackTitleView = null;
    seekBar = null;

    // Takes the spinner off the refresh item and clears any pending progress request.
    hideRefreshProgress();

    ActivityTracker.stopped();
  }

  /* ------------------------------------------------------------------------------------------- */
  final void savePlaylist() {
    // Sends the current playlist, even a null one, to the manager with a SAVE action and the
    // shared items file name.
    Intent intent = new Intent("com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.action.SAVE", null, this,
        Radio40260_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.FILENAME", ITEMS_FILENAME);
    intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST", playlist);
    startService(intent);
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  public void onBackPressed() {
    ActivityTracker.activityBackPressed(this);
    super.onBackPressed();
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  protected void onStart() {
    super.onStart();

    ActivityTracker.activityStarted(this);

    ActivityHelper.updateActionBar(getSupportActionBar(), themeId);

    // Re-read on every start so that a changed preference applies when the screen returns.
    playerMode = PodcastPreferences.getPlayerType(this);

    // Binds only if neither connected nor already requested; the START intent carries PLAYER_TYPE
    // 3.
    if (!audioConnected && !audioBindRequested) {
      audioBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev245803.app290233.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev245803.app290233.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    {
      // Every receiver is created and registered only when its field is null, pairing each
      // registration with the unregister in onStop.
      if(audioServiceReceiver == null) {

        final String[] intentActions = {
          "com.mivorio.dev245803.app290233.broadcast.STATE_CHANGED",
          "com.mivorio.dev245803.app290233.broadcast.NOW_PLAYING_TEXT_CHANGED",
          "com.mivorio.dev245803.app290233.broadcast.POSITION_CHANGED",
          "com.mivorio.dev245803.app290233.broadcast.TRACK_CHANGED",
          "com.mivorio.dev245803.app290233.broadcast.ERROR"
        };
        IntentFilter filter = new IntentFilter();
        for(String intentAction : intentActions) {
          filter.addAction(intentAction);
        }
        // With CATEGORY_DEFAULT in the filter, broadcasts match whether or not they carry that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        audioServiceReceiver = new Radio40260AudioServiceReceiver(this);
        if(audioServiceReceiver != null) {
          registerAppReceiver(audioServiceReceiver, filter);
        }
      }

      if(setRingtoneReceiver == null) {
        final String[] intentActions = {
            "com.mivorio.dev245803.app290233.SetRingtoneService.RINGTONE_SET",
            "com.mivorio.dev245803.app290233.SetRingtoneService.ERROR"
        };

        IntentFilter filter = new IntentFilter();
        for(String intentAction : intentActions) {
          filter.addAction(intentAction);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        setRingtoneReceiver = new Radio40260SetRingtoneReceiver(this);
        if(setRingtoneReceiver != null) {
          registerAppReceiver(setRingtoneReceiver, filter);
        }
      }

      if(playlistManagerReceiver == null) {
        final String[] intentActions = {
          "com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.broadcast.PLAYLIST_LOADED",
          "com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
          "com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.broadcast.PLAYLIST_SAVED",
          "com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
          "com.mivorio.dev245803.app290233.Radio40260.PlaylistManager.broadcast.ERROR"
        };

        IntentFilter filter = new IntentFilter();
        for(String intentAction : intentActions) {
          filter.addAction(intentAction);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        playlistManagerReceiver = new Radio40260PlaylistManagerReceiver(this);
        if(playlistManagerReceiver != null) {
          registerAppReceiver(playlistManagerReceiver, filter);
        }
      }
    }

    // Does nothing until audioService is set and plays this playlist.
    updateNowPlaying();

  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists ask the manager for the last saved status: EXPANDED expands again,
    // SAVED reloads with a 24-hour max age, and any other status does nothing.
    if (playlistExpandable) {
      ActivityTracker.restarted();
      PlaylistStatus status = Radio40260_PlaylistManager.loadStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if(status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  protected Dialog onCreateDialog(int id) {
    // With managed dialogs, this runs once per id and onPrepareDialog runs each time the dialog is
    // shown.
    switch (id) {
    case ABOUT_DIALOG_ID: {
      return AboutDialogs.createAboutDialog(this);
    }
    case GETTING_TRACK_INFO_DIALOG_ID: {
      // Cancelling the progress dialog is handled by Radio40260LookupCancelListener.
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new Radio40260LookupCancelListener(this));
      return progressDialog;
    }
    case TRACK_INFO_DIALOG_ID: {
      LayoutInflater factory = LayoutInflater.from(this);
      // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its scroll
      // position.
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);
      return new  AlertDialog.Builder(this)
                          .setTitle(R.string.track_info_dialog_title)
                          .setView(trackInfoView)
                          .setPositiveButton(R.string.ok, new Radio40260DialogClickListener(this))
                          .setOnCancelListener(new Radio40260DialogCancelListener(this))
                          .create();
    }
    }
    return super.onCreateDialog(id);
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
    case TRACK_INFO_DIALOG_ID: {
      // The fields are filled only while showingTrackInfo is set, so a dialog shown without it
      // keeps its previous contents.
      if (showingTrackInfo && trackInfoView != null) {

        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title shows the no_title text instead of hiding the row.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          }
          else {
            titleText.setText(getString(R.string.no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each field shows its heading, divider line and text together when the value is non-empty
        // and hides all three otherwise; album, year, shoutcast and description follow the same
        // pattern.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Posted so that it runs after the scroll view's pending layout; it receives this
            // activity and the scroll view.
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Radio40260ScrollRunnable(this, scrollView));
            }
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
      break;
    }

    case GETTING_TRACK_INFO_DIALOG_ID: {
      // Each time the progress dialog is prepared a new lookup starts for trackInfoItem: live
      // streams go to SourceInfoLoader, assets to AssetInfoLoader and all other items to
      // FileLoadTask.
      AudioItem audioItem = trackInfoItem;
      if (audioItem != null) {
        if (audioItem.getTrackType().isLiveStream()) {
          trackInfoItem = audioItem;
          Radio40260StreamInfoCallback loaderListener = new Radio40260StreamInfoCallback(this, audioItem);
          loaderTask = new SourceInfoLoader(loaderListener);
          ((SourceInfoLoader) loaderTask).execute(new String[] { audioItem.getUri() });
        }
        else {
          trackInfoItem = audioItem;
          Radio40260TrackInfoCallback loaderCallback = new Radio40260TrackInfoCallback(this, audioItem);
          if (audioItem.isAsset()) {
            loaderTask = new AssetInfoLoader(loaderCallback);
            try {
              String fileName = audioItem.getUri();
              // The folder of the current playlist, or BASE_FOLDER without one, is prefixed; for
              // example, URI "a.mp3" becomes the folder + "/a.mp3".
              String baseFolder = playlist != null ? playlist.getFolder() : BASE_FOLDER;
              if (baseFolder != null && !"".equals(baseFolder)) {
                fileName = baseFolder + "/" + fileName;
              }
              ((AssetInfoLoader) loaderTask).execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
            } catch (IOException e) {
              e.printStackTrace();
              // If opening the asset fails, the lookup state is cleared and Radio40260TrackInfoRunnable
              // is posted instead.
              loaderTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Radio40260TrackInfoRunnable(this, audioItem));
              }
            }
          }
          else {
            loaderTask = new FileLoadTask(loaderCallback);
            ((FileLoadTask) loaderTask).execute(new String[] { audioItem.getUri() });
          }
        }
      }
      else {
        if (handler != null) {
          handler.post(new Radio40260TrackInfoErrorRunnable(this));
        }
      }
      break;
    }
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  protected void onDestroy() {
    // The tracker is told before super.onDestroy, while the activity is still intact.
    ActivityTracker.activityDestroyed(this);

    super.onDestroy();

    // A lookup still running is cancelled so that its callback does not reach a destroyed
    // activity.
    if (loaderTask != null) {
      loaderTask.cancel(true);
      loaderTask = null;
    }
    // The service reference and pending item are dropped, as this instance will not be used again.
    trackInfoItem = null;
    this.audioService = null;

    // Removing the drawables lets the large background image be released with the activity.
    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // The row position is shifted by listOffset to index the playlist; rows outside the playlist
    // get no menu.
    int adapterIndex = info.position + listOffset;

    if (playlist != null && playlist.isValidIndex(adapterIndex)) {
      AudioItem audioItem = playlist.getItem(adapterIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.getTitle());
        // The item id carries the row position and the group id the action: 6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share; onContextItemSelected adds listOffset back.
        menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Each sound entry appears only when its flag is on; the flags are checked again on
      // selection.
      if (ringtoneEnabled) {
        menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  private String getTypeLabel(int type) {
    String label;
    // Only the three RingtoneManager types have labels; any other value throws
    // IllegalArgumentException, including from the toast paths of setAsRingtone.
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      label = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      label = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      label = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return label;
  }

  /* ------------------------------------------------------------------------------------------- */
  private void setAsRingtone(int adapterIndex, int type) {

    // Requires mounted external storage; without it, a toast names the sound type that could not
    // be set.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(adapterIndex)) {
          audioItem = playlist.getItem(adapterIndex);
        }
        if (audioItem != null) {
          // Live streams cannot become a sound, so only a toast is shown.
          if (audioItem.getTrackType().isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                Toast.LENGTH_LONG)
                .show();
          }
          else {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // A phone type of NONE means the device has no phone radio; a missing TelephonyManager
            // is treated as having one, and only the ringtone type is refused.
            boolean cellularEnabled = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

            if (!cellularEnabled && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              // SetRingtoneService does the work; it reports through the RINGTONE_SET and ERROR
              // broadcasts that setRingtoneReceiver listens for.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev245803.app290233.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.mivorio.dev245803.app290233.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
              intent.putExtra("com.mivorio.dev245803.app290233.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG)
           .show();
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {

    boolean handled = false;
    boolean playlistUpdated = false;

    // The item id is the list row stored by onCreateContextMenu; -1 skips every action.
    int position = item.getItemId();
    if (position != -1) {

      // Shifted by listOffset so that every case below indexes the playlist.
      position += listOffset;

      int groupId = item.getGroupId();
      switch (groupId) {
      // The feature flag is checked again, but the item counts as handled either way.
      case 1:
        if (ringtoneEnabled) {
          setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
        }
        handled = true;
        break;

      case 2:
        if (notificationEnabled) {
          setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        }
        handled = true;
        break;

      case 3:
        if (alarmEnabled) {
          setAsRingtone(position, RingtoneManager.TYPE_ALARM);
        }
        handled = true;
        break;

      case 4:
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String shareText = describeItem(audioItem);
              // describeItem returns empty for an item with neither title nor URI; the activity
              // title then stands in.
              if (shareText.length() == 0) {
                String activityTitle = ActivityHelper.getActivityTitle(this, themeId);
                shareText = getString(R.string.listening_to) + " " + activityTitle;
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        handled = true;
        break;
        
      // Stores the item and shows the progress dialog; onPrepareDialog then starts the lookup for
      // trackInfoItem.
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.getTrackType().isLiveStream();
            trackInfoItem = audioItem;
            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
          }
        }
        handled = true;
        break;

      // Stops only when this playlist is in the service and the selected index is its current one;
      // other rows do nothing.
      case 17:
        if (audioService != null && playlist != null) {
          boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playingThisPlaylist) {
            boolean playingThisTrack = playlist.isCurrentIndex(position);
            if (playingThisTrack) {
              audioService.applyPlaylist();
              audioService.setAutoPlay(false);

              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
        handled = true;
        break;
        
      // Groups 11 and 12 both download downloadable, non-live items and differ only in the final
      // boolean and the AUTOPLAY extra; without a bound cache service a DOWNLOAD intent is sent
      // instead.
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            boolean cacheable = audioItem.isDownloadable();
            if (cacheable && !audioItem.getTrackType().isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.getUri(), false, true);
              }
              else {
                Intent intent = new Intent("com.mivorio.dev245803.app290233.AudioCache.action.DOWNLOAD", null, this,
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", audioItem.getUri());
                intent.putExtra("com.mivorio.dev245803.app290233.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
        }
        handled = true;
        break;
        
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            boolean cacheable = audioItem.isDownloadable();
            if (cacheable && !audioItem.getTrackType().isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.getUri(), false, false);
              }
              else {
                Intent intent = new Intent("com.mivorio.dev245803.app290233.AudioCache.action.DOWNLOAD", null, this,
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", audioItem.getUri());
                intent.putExtra("com.mivorio.dev245803.app290233.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        handled = true;
        break;
        
      // Cancelling needs the bound cache service; there is no intent fallback here.
      case 13:
        if (playlist != null) {
          if (audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.getUri());
            }
          }
        }
        handled = true;
        break;
        
      // Groups 14 and 15 both start playback of the selected row.
      case 14:
        playTrack(position);
        handled = true;
        break;
        
      case 15:
        playTrack(position);
        handled = true;
        break;

      // Pauses only when the selected row is the current track of the playlist the service is
      // playing.
      case 16:
        if (audioService != null && playlist != null) {
          boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playingThisPlaylist) {
            boolean playingThisTrack = playlist.isCurrentIndex(position);
            if (playingThisTrack) {
              audioService.applyPlaylist();
              audioService.setAutoPlay(false);

              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
        handled = true;
        break;

      // For the current track the service position and the cached progress are reset; for another
      // row only the cached progress is set to 0, and only with a bound cache service.
      case 18:
        if (audioService != null && playlist != null) {
          boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(position);
          boolean reset = false;
          if (playingThisTrack) {
            audioService.applyPlaylist();
            audioService.setAutoPlay(false);
            audioService.resetTrack();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(position), 0);
            }
            reset = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getItemUri(position), 0);
            reset = true;
          }
          if (reset) {
            // Any reset redraws the list below so that the row's progress display changes.
            playlistUpdated = true;
          }
        }
        handled = true;
        break;
        
      // Deletes the cached copy through the bound service or, when unbound, through a DELETE
      // intent.
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteItem(audioItem.getUri());
            }
            else {
              Intent intent = new Intent("com.mivorio.dev245803.app290233.AudioCache.action.DELETE", null, this,
                  AudioCacheService.class);
              intent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", audioItem.getUri());
              startService(intent);
            }
          }
        }
        handled = true;
        break;
        
      }
    }

    // Only the reset case asks the adapter to redraw.
    if (playlistUpdated) {
      BaseAdapter adapter = (BaseAdapter) getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }

    // Unhandled items, including a row id of -1, go to super.
    return handled || super.onContextItemSelected(item);
  }

  /* ------------------------------------------------------------------------------------------- */
  private Intent createShareIntent() {

    String statusMessage = "";

    // The service's now-playing text wins unless it is empty or equals the no_track placeholder,
    // and a shareable URI is appended; for example, title "Song" gives the listening_to text + "
    // Song" + " " + the URI.
    if (audioService != null && audioService.hasTrack()) {
      String trackTitle = audioService.getNowPlayingText();
      if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
        statusMessage = getString(R.string.listening_to) + " " + trackTitle;
      }
      AudioItem audioItem = audioService.getCurrentItem();
      if (audioItem != null && audioItem.hasShareableUri()) {
        if (statusMessage.length() > 0) {
          statusMessage += " ";
        }
        statusMessage += audioItem.getUri();
      }
    }
    else if (playlist != null && playlist.getCurrentIndex() != -1) {
      statusMessage = describeItem(playlist.getCurrentItem());
    }

    // With nothing found, the message is the listening_to text followed by the activity title.
    if (statusMessage.length() == 0) {
      String activityTitle = ActivityHelper.getActivityTitle(this, themeId);
      statusMessage = getString(R.string.listening_to) + " " + activityTitle;
    }

    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("text/plain");
    share.putExtra(Intent.EXTRA_TEXT, statusMessage);
    return share;
  }
  
  /* ------------------------------------------------------------------------------------------- */
  private String describeItem(AudioItem audioItem) {

    // Returns empty for a null item or for an item with neither title nor URI.
    String description = "";

    if (audioItem != null) {
      String listeningText = getString(R.string.listening_to);

      String trackTitle = audioItem.getTitle();
      if (trackTitle != null && trackTitle.length() > 0) {
        description = listeningText + " " + trackTitle;
        
        String artist = audioItem.getArtist();
        String album = audioItem.getAlbum();
        String year = audioItem.getYear();

        boolean addArtist = (artist != null && artist.length() > 0);
        boolean addAlbum = (album != null && album.length() > 0);
        boolean addYear = (year != null && year.length() > 0);
        
        // Metadata goes in one bracket pair in artist, album, year order; for example, artist "A"
        // and year "Y" without an album give " (A, Y)".
        if (addArtist || addAlbum || addYear) {
          description += " (";
          if (addArtist) {
            description += artist;
            if (addAlbum) {
              description += ", " + album;
            }
            if (addYear) {
              description += ", " + year;
            }
          }
          else if (addAlbum) {
            description += album;
            if (addYear) {
              description += ", " + year;
            }
          }
          else if (addYear){
            description += year;
          }
          description += ")";
        }
  
        // A shareable URI is appended after the bracket.
        boolean streamSource = audioItem.hasShareableUri();
        if (streamSource) {
          if (description.length() > 0) {
            description += " ";
          }
          description += audioItem.getUri();
        }
      }
      else {
        // Without a title only the URI is named, and metadata is not added.
        String fileName = audioItem.getUri();
        if (fileName != null && fileName.length() > 0) {
          description = listeningText + " " + audioItem.getUri();
        }
      }
    }

    return description;
  }

  /* ------------------------------------------------------------------------------------------- */
  private void showRefreshProgress() {
    // With the menu item present the spinner is attached now and the pending flag cleared; before
    // the menu exists only the flag is set for onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressRunning = false;
    }
    else {
      progressRunning = true;
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  final void hideRefreshProgress() {
    // The flag is cleared even without a menu item, so a pending request is dropped too.
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    progressRunning = false;
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The activity's playlist is attached before the play intent, which asks for its current
          // index or 0 without a playlist.
          audioService.setPlaylist(playlist);
          audioService.applyPlaylist();

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev245803.app290233.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev245803.app290233.extra.PLAYER_TYPE", 3);
          startService(intent);
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // When the service plays this playlist, prev and next go to the service; otherwise only
        // the local playlist's position moves and the list is redrawn, with nothing played.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, Radio40260.this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, Radio40260.this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(AdvanceMode.MANUAL);
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle_box) {
        // Toggles between the two modes and announces the result with a toast.
        if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
          setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
        }
        else {
          setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
        }
      }
      else if (id == R.id.indicator_repeat_box) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the mode reads as
        // OFF, so each click sets ONE_TRACK.
        RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
        switch (repeatMode) {
        case OFF: {
          setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
          break;
        }
        case ALL_TRACKS: {
          setRepeatMode(RepeatMode.OFF, "Repeat is off.");
          break;
        }
        default:
          break;
        }
      }
    }
  }

  /**
   * Takes the mode from the activity's playlist first, then from the service, and falls back to
   * SEQUENTIAL.
   */
  final PlaylistMode getPlaylistMode() {
    PlaylistMode playlistMode = null;
    
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.getPlaylistMode();
      }
      else if (audioService != null) {
        playlistMode = audioService.getPlaylistMode();
      }
      else {
        playlistMode = PlaylistMode.SEQUENTIAL;
      }
    }
    
    return playlistMode;
  }

  /* ------------------------------------------------------------------------------------------- */
  @Override
  protected void onUserLeaveHint() {
  }

  /* ------------------------------------------------------------------------------------------- */
}
