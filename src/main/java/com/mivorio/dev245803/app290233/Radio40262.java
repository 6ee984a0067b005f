/*
 * Lists a set of audio tracks, some of them live streams, and drives playback through a bound
 * AudioService. It also offers per-track context actions: setting a ringtone, sharing, caching and
 * showing track info. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded, expanded and saved by Radio40262_PlaylistManager through service intents.
 * Playback, ringtone and playlist events come back as broadcasts to three receivers that onStart
 * registers and onStop unregisters, so those two methods must stay paired. Track-info dialog
 * state, the list scroll state and the refresh-progress flags survive recreation through the saved
 * instance Bundle.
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
 * List activity that owns the playback controls and the track list, and sends every playback,
 * cache, ringtone and playlist request out as a service intent rather than doing the work itself.
 */
public class Radio40262 extends SherlockListActivity implements
        View.OnClickListener {
    /**
     * Created with the activity, so the fallback and toast tasks posted from onPrepareDialog run
     * on the thread that built the activity, which is the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * The same connection instance is passed to bindService in onStart and playTrack and to
     * unbindService in onStop; unbinding needs the identical object, so this field must not be
     * replaced while bound.
     */
    private ServiceConnection audioConnection = new Radio40262ServiceConnection( this );
    private ServiceConnection cacheConnection = new Radio40262CacheConnection( this );
    /**
     * Radio40262AudioServiceReceiver starts this when playback pauses and stops it on play,
     * prepare or stop.
     */
    DelayedRepeater progressTicker = new DelayedRepeater( new Radio40262BlinkTask( this ) );
    /**
     * Posted on currentTimeView with a 1000 ms delay by refreshPlaybackUi, and only while the
     * service is playing this activity's playlist.
     */
    Runnable progressUpdater = new Radio40262ProgressTask( this );
    /**
     * None of the methods here set this to anything but null (onDestroy does that), so every
     * control path checks it first and does nothing while it is unset.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * May be null while an expandable playlist is still loading, so nearly every method guards
     * against null before using it.
     */
    Playlist playlist;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused toast, so fast repeated shuffle or repeat taps replace the text of a single toast
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Checked by onStop before unbinding; onStop clears it together with serviceBindRequested so
     * the next onStart binds again.
     */
    boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not issue a second bind while the
     * first is still pending.
     */
    private boolean serviceBindRequested = false;
    private TextView trackTitleView;
    TextView currentTimeView;
    SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These four flags gate both adding a context menu entry and acting on it when it is selected,
     * so a disabled action is refused even if its item arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action provider is set up or the share item
     * is removed.
     */
    private boolean shareAvailable = false;
    boolean blinkVisible = false;
    /**
     * Added to adapter positions to get playlist indexes, in onCreateContextMenu,
     * onContextItemSelected and onListItemClick. With an offset of 2, adapter row 3 maps to
     * playlist index 5.
     */
    private int listOffset;
    /**
     * Holds the list scroll state from onRestoreInstanceState until onResume applies it and clears
     * it, so it is applied once.
     */
    private Parcelable listState;
    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded by the
     * playlist manager; onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when the refresh
     * action is removed.
     */
    private MenuItem refreshMenuItem;
    private Radio40262SetRingtoneReceiver setRingtoneReceiver;
    private Radio40262AudioServiceReceiver audioServiceReceiver;
    private Radio40262PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Records a request to show refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu honours it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Set only when the playlist is expandable; decides whether the refresh item stays in the
     * options menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is showing; onPrepareDialog fills that dialog only
     * when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Non-null while track info is being fetched for this item; onSaveInstanceState stores it so
     * that onCreate can resume the fetch after recreation.
     */
    AudioItem trackItem;
    /**
     * The running track-info loader, kept so that onDestroy can cancel it.
     */
    Cancellable loadTask;
    /**
     * Cancelled and cleared in onStop.
     */
    Radio40262CacheSyncTask backgroundTask;
    CacheStore cacheStore;
    /**
     * The inflated body of the track-info dialog; onPrepareDialog and onSaveInstanceState look up
     * its child views, so it is null until dialog 2 is created.
     */
    private View trackInfoView;
    /**
     * These strings are cached copies of the last fetched track info; they are saved in
     * onSaveInstanceState, restored in onCreate and shown by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info text, captured on save so the dialog can scroll back to it
     * after recreation.
     */
    int trackInfoScrollY;
    /**
     * Mirrors the last text given to setTrackTitleText so the title can be restored after
     * recreation.
     */
    String statusText;
    private ImageView backgroundImage;
    /**
     * Set in onRetainNonConfigurationInstance, which runs only when the activity is torn down for
     * a configuration change, and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * The value -1 means the theme id has not been read yet; onCreate fills it from ActivityHelper
     * on first use.
     */
    int colorTheme = -1;
    /**
     * Package-visible flag for the cache service binding; nothing in this class reads it.
     */
    boolean cacheServiceBound;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // The layout must be set before any findViewById call below, or every lookup returns null.
        super.onCreate( savedInstanceState );
        setContentView( R.layout.audio_list );

        // radio_controls is inflated into the music_controls stub. With View.NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout.
        final ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        // If the stub was already inflated it no longer exists under this id, so the null check
        // skips inflation. A null result from inflate hides the stub.
        if( stub != null ) {
            stub.setLayoutResource( R.layout.radio_controls );
            stub.setInflatedId( View.NO_ID );
            final View inflated = stub.inflate();
            if( inflated == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        // findViewById returns null when a layout lacks a control, so each button is looked up
        // only if unset and wired only if found.
        if( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( playButton != null ) {
            playButton.setOnClickListener( this );
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }
        if( stopButton == null ) {
            stopButton = (ImageButton) findViewById( R.id.stop );
        }
        if( stopButton != null ) {
            stopButton.setOnClickListener( this );
        }

        // Read once; colorTheme is then reused for the action bar here and in onStart, and for the
        // activity title used in share text.
        if( colorTheme == -1 ) {
            colorTheme = ActivityHelper.getThemeId( this );
        }

        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ) {
            ActivityHelper.setHomeButtonEnabled( actionBar, false );
            ActivityHelper.applyTheme( actionBar, colorTheme );
        }

        // Registering the list makes long presses open the menu built by onCreateContextMenu.
        ListView lv = getListView();
        registerForContextMenu( lv );

        // These background views are optional in the layout, so each is styled only when present.
        backgroundImage = (ImageView) findViewById( R.id.background_image );
        if( backgroundImage != null ) {
            backgroundImage.setImageResource( R.drawable.radio40262_background_image );
        }

        View frosting = findViewById( R.id.background_frosting );
        if( frosting != null ) {
            frosting.setBackgroundColor( 0x7f333333 );
        }

        // Whether track info was being fetched when the state was saved.
        boolean proceedWithNetworkRequest = false;
        // The keys read here must match the ones written in onSaveInstanceState; a missing boolean
        // reads as false and a missing string as null.
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            trackItem = savedInstanceState.getParcelable( "GettingTrackInfo" );

            // A saved trackItem means the track-info fetch was interrupted, so the playlist load
            // below is asked to accept any age of saved playlist.
            if( trackItem != null ) {
                proceedWithNetworkRequest = true;
            }

            // Cache this info so that we can restore it more easily and quickly in onPrepareDialog.
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // statusText is null when no title was ever set, and then the layout default stays.
            if( statusText != null ) {
                setTrackTitleText( statusText );
            }

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // Build or load the playlist unless the playlist manager is already working on it.
        if( !Radio40262_PlaylistManager.isLoadingOrExpanding( this ) ) {
            // Only reached when the manager is idle, so the expandable flag is derived here from
            // the track type and file arrays.
            if( Playlist.isExpandable( this, R.array.Radio40262_track_types, R.array.Radio40262_track_files ) ) {
                playlistExpandable = true;
            }
            else {
                playlistExpandable = false;
            }

            // Expandable playlists are never built here; they arrive from the manager later, and
            // the refresh action is enabled so the user can re-expand.
            if( playlistExpandable ) {
                needRefreshAction = true;

                long maxAgeMillis;
                if( showingTrackInfo || proceedWithNetworkRequest ) {
                    // Track info is shown or being fetched, so accept any saved playlist.
                    maxAgeMillis = 0;
                }
                else {
                    // 86,400,000 ms is 24 hours, passed as the maximum accepted age of the saved
                    // playlist file.
                    maxAgeMillis = 86400000L;
                }

                loadPlaylist( maxAgeMillis );
            }
            else {
                // A non-expandable playlist is built straight from the four resource arrays, so
                // the adapter can be bound at once without waiting for the manager.
                playlist = new PlaylistBuilder( this ).setFolder( "Radio40262/radio_playlist_290233_245803_40262" )
                        .setTracks( this, R.array.Radio40262_track_files, R.array.Radio40262_track_titles,
                                R.array.Radio40262_track_descriptions, R.array.Radio40262_track_types )
                        .setLoadMode( LoadMode.AUTOMATIC )
                        .setPlaylistMode( getPlaylistMode() )
                        .setRepeatMode( RepeatMode.OFF )
                        .setOwner( getClass().getName() )
                        .build();

                bindListAdapter( lv );
            }
        }
        else {
            // With a restored Bundle, playlistExpandable and needRefreshAction already came from
            // it, so they are recomputed only for a fresh start.
            if( savedInstanceState == null ) {
                // Saved state was not restored, so check whether the playlist is expandable here.
                if( Playlist.isExpandable( this, R.array.Radio40262_track_types, R.array.Radio40262_track_files ) ) {
                    playlistExpandable = true;
                    needRefreshAction = true;
                }
                else {
                    playlistExpandable = false;
                }
            }

            // showRefreshProgress only sets a flag if the menu does not exist yet;
            // onCreateOptionsMenu then shows the spinner.
            if( Radio40262_PlaylistManager.isExpanding( this ) )
            {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        ActivityTracker.activityCreated( this );
        UiHelper.init( this );
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
        super.onCreateContextMenu( menu, v, menuInfo );

        // The Bundle check uses the playlist index, but each menu item stores the adapter position
        // as its id. onContextItemSelected adds listOffset back, so with offset 2 and row 3 both
        // steps address playlist index 5.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + this.listOffset;
        if( playlist != null && playlist.isValidIndex( index ) ) {
            AudioItem item = playlist.getItem( index );
            // A valid index whose item is null still gets the ringtone, notification, alarm and
            // share entries, but not the track-info entry.
            if( item != null ) {
                menu.setHeaderTitle( item.getTitle() );

                // The group id selects the action in onContextItemSelected: 6 is track info, 1
                // ringtone, 2 notification, 3 alarm and 4 share.
                menu.add( 6, info.position, 0, R.string.audio_context_menu_track_info );
            }
            else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if( ringtoneEnabled ) {
                menu.add( 1, info.position, 0, R.string.audio_context_menu_ringtone );
            }

            if( notificationEnabled ) {
                menu.add( 2, info.position, 0, R.string.audio_context_menu_notification_sound );
            }

            if( alarmEnabled ) {
                menu.add( 3, info.position, 0, R.string.audio_context_menu_alarm_sound );
            }

            if( shareEnabled ) {
                menu.add( 4, info.position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    public boolean onContextItemSelected( android.view.MenuItem item ) {
        boolean handled;

        // An item id of -1 is not treated as a row position, so it goes straight to the base
        // class.
        int index = item.getItemId();
        if( index != -1 ) {
            // Now have to add back this.listOffset to get index into Playlist instance.

            handled = true;

            index += this.listOffset;
            // Groups 1 to 4 recheck their enable flags here, so an entry whose flag was turned off
            // after the menu was built does nothing.
            switch( item.getGroupId() ) {
                case 1:
                    if( ringtoneEnabled ) {
                        setAsRingtone( index, RingtoneManager.TYPE_RINGTONE );
                    }
                break;

                case 2:
                    if( notificationEnabled ) {
                        setAsRingtone( index, RingtoneManager.TYPE_NOTIFICATION );
                    }
                break;

                case 3:
                    if( alarmEnabled ) {
                        setAsRingtone( index, RingtoneManager.TYPE_ALARM );
                    }
                break;

                case 4:
                    if( shareEnabled ) {
                        Intent sendIntent = null;
                        if( playlist != null ) {
                            AudioItem audioItem = playlist.getItem( index );
                            if( audioItem != null ) {
                                String message = describeTrack( audioItem );
                                // describeTrack returns an empty string when the item has neither
                                // title nor URI; the share text then falls back to the activity
                                // title.
                                if( message.length() == 0 ) {
                                    String activityName = ActivityHelper.getActivityTitle( this, colorTheme );
                                    message = getString( R.string.listening_to ) + " " + activityName;
                                }

                                sendIntent = new Intent( Intent.ACTION_SEND );
                                sendIntent.setType( "text/plain" );
                                sendIntent.putExtra( Intent.EXTRA_TEXT, message );
                            }
                            else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        }
                        else {
                            Toast.makeText( this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG ).show();
                        }

                        // sendIntent stays null on the two error paths, so no chooser opens after
                        // an error toast.
                        if( sendIntent != null ) {
                            startActivity( sendIntent );
                        }
                    }
                break;

                // Storing trackItem before showDialog(3) matters: onPrepareDialog for id 3 reads
                // trackItem to choose and start the loader.
                case 6:
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( index );
                        if( audioItem != null ) {
                            audioItem.getTrackType().isLiveStream();

                            trackItem = audioItem;
                            showDialog( 3 );
                        }
                    }
                break;

                case 11:
                    // Cache and play.
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( index );
                        if( audioItem != null ) {
                            // Live streams and items that are not downloadable are skipped
                            // silently, with no toast.
                            if( audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream() ) {
                                if( audioCacheService != null ) {
                                    // The third argument matches the AUTOPLAY extra that the
                                    // unbound path sends, true here and false in group 12.
                                    audioCacheService.download( audioItem.getUri(), false, true );
                                }
                                else {
                                    // Service not bound; send the request as an intent.
                                    Intent cacheStartIntent = new Intent( "com.mivorio.dev245803.app290233.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class );
                                    cacheStartIntent.putExtra( "com.mivorio.dev245803.app290233.extra.FROM_URI", audioItem.getUri() );
                                    cacheStartIntent.putExtra( "com.mivorio.dev245803.app290233.extra.AUTOPLAY", true );
                                    startService( cacheStartIntent );
                                }
                            }
                        }
                    }
                break;

                case 12:
                    // Cache but do not play.
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( index );
                        if( audioItem != null ) {
                            if( audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream() ) {
                                if( audioCacheService != null ) {
                                    audioCacheService.download( audioItem.getUri(), false, false );
                                }
                                else {
                                    // Service not bound; send the request as an intent.
                                    Intent cacheStartIntent = new Intent( "com.mivorio.dev245803.app290233.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class );
                                    cacheStartIntent.putExtra( "com.mivorio.dev245803.app290233.extra.FROM_URI", audioItem.getUri() );
                                    cacheStartIntent.putExtra( "com.mivorio.dev245803.app290233.extra.AUTOPLAY", false );
                                    startService( cacheStartIntent );
                                }
                            }
                        }
                    }
                break;

                case 13:
                    // Cancel Cache Operations
                    if( playlist != null && audioCacheService != null ) {
                        AudioItem audioItem = playlist.getItem( index );
                        if( audioItem != null ) {
                            audioCacheService.cancelDownload( audioItem.getUri() );
                        }
                    }
                break;

                // Groups 14 and 15 both start the selected track through playTrack.
                case 14:
                    playTrack( index );
                break;

                case 15:
                    playTrack( index );
                break;

                case 16:
                    // Pause if the selected item is the current one.
                    if( audioService != null && playlist != null ) {
                        // The item counts as current only when the service holds this same
                        // playlist and the index is the playlist's current index; otherwise pause
                        // and stop are ignored.
                        boolean current = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
                        if( current ) {
                            audioService.applyPlaylist();
                            audioService.setAutoPlay( false );

                            // The command is sent with startService rather than by calling the
                            // bound service, so it goes through the service's intent handling.
                            startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                        }
                    }
                break;

                case 17:
                    // Stop if the selected item is the current one.
                    if( audioService != null && playlist != null ) {
                        boolean current = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
                        if( current ) {
                            audioService.applyPlaylist();
                            audioService.setAutoPlay( false );

                            startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                        }
                    }
                break;

                case 18:
                    // Release the current item and reset its cache state.
                    if( audioService != null && playlist != null ) {
                        // Tracks whether any cache progress was reset, so the list is redrawn only
                        // when a row may show a different cache state.
                        boolean cacheUpdate;

                        boolean current = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
                        // For the current item the service track is also reset; for any other item
                        // only the cache progress is zeroed, and only when the cache service is
                        // bound.
                        if( current ) {
                            audioService.applyPlaylist();
                            audioService.setAutoPlay( false );

                            audioService.resetTrack();

                            if( audioCacheService  != null ) {
                                audioCacheService.setProgress( playlist.getItemUri( index ), 0 );
                            }

                            cacheUpdate = true;
                        }
                        else {
                            if( audioCacheService != null ) {
                                audioCacheService.setProgress( playlist.getItemUri( index ), 0 );

                                cacheUpdate = true;
                            }
                            else {
                                cacheUpdate = false;
                            }
                        }

                        if( cacheUpdate ) {
                            BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                            if( baseAdapter != null ) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                break;

                case 19:
                    // Delete the cached copy.
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( index );
                        if( audioItem != null ) {
                            if( audioCacheService != null ) {
                                // Deletion works whether or not the cache service is bound: the
                                // direct call is used when bound, otherwise the DELETE intent
                                // below.
                                audioCacheService.deleteItem( audioItem.getUri() );
                            }
                            else {
                                // Service not bound; send the request as an intent.
                                Intent cacheStartIntent = new Intent( "com.mivorio.dev245803.app290233.AudioCache.action.DELETE", null, this, AudioCacheService.class );
                                cacheStartIntent.putExtra( "com.mivorio.dev245803.app290233.extra.FROM_URI", audioItem.getUri() );
                                startService( cacheStartIntent );
                            }
                        }
                    }
                break;


                default:
                    handled = super.onContextItemSelected( item );
                break;
            }
        }
        else {
            handled = super.onContextItemSelected( item );
        }

        return handled;
    }

    /**
     * @param listRowId Row ID for item long-clicked by user, which is the 0-based index of the item in the List Adapter.
     * @param type The type of ringtone to set.
     */
    private void setAsRingtone( final int listRowId, final int type ) {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // from getRingtoneTypeName and nothing else is done.
        final String externalStorageState = Environment.getExternalStorageState();

        if( Environment.MEDIA_MOUNTED.equals( externalStorageState ) ) {
            AudioItem audioItem;
            if( playlist != null ) {
                // The value is used directly as a playlist index, so callers must already have
                // added listOffset.
                if( playlist.isValidIndex( listRowId ) ) {
                    audioItem = playlist.getItem( listRowId );
                    if( audioItem != null ) {
                        // A live stream cannot become a ringtone, notification or alarm sound, so
                        // the request stops with a toast.
                        if( audioItem.getTrackType().isLiveStream() ) {
                            String errorMsg = getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) );
                            Toast.makeText( this, errorMsg, Toast.LENGTH_LONG ).show();
                        }
                        else {
                            TelephonyManager tmgr = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
                            boolean hasPhone;
                            // A missing TelephonyManager counts as having a phone. For example, a
                            // device reporting PHONE_TYPE_NONE is refused TYPE_RINGTONE but may
                            // still set a notification or alarm sound.
                            if( tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) {
                                hasPhone = true;
                            }
                            else {
                                hasPhone = false;
                            }

                            if( !hasPhone && type == RingtoneManager.TYPE_RINGTONE ) {
                                String noSetMsg = getString( R.string.unable_to_set_ringtone_on_wifi );
                                Toast.makeText( this, noSetMsg, Toast.LENGTH_LONG ).show();
                            }
                            else {
                                // SetRingtoneService does the work. Its broadcasts are received by
                                // Radio40262SetRingtoneReceiver.
                                Intent intent = new Intent( this, SetRingtoneService.class );
                                intent.putExtra( "com.mivorio.dev245803.app290233.SetRingtoneService.AUDIO_ITEM", audioItem );
                                // The playlist folder travels with the item, presumably so the
                                // service can resolve the item's file; playlist is known to be
                                // non-null on this path.
                                intent.putExtra( "com.mivorio.dev245803.app290233.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder() );
                                intent.putExtra( "com.mivorio.dev245803.app290233.SetRingtoneService.RINGTONE_TYPE", type );
                                startService( intent );
                            }
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else {
            String msg = getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) );
            Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Fire-and-forget: nothing is returned here, and the outcome can only arrive through the
     * playlist receiver that onStart registers.
     */
    private void loadPlaylist( long maxAgeMillis ) {
        Intent intent = new Intent( "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.action.LOAD",
                null, this, Radio40262_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev245803.app290233.PlaylistManager.extra.FILENAME", "Radio40262_playlist.json" );
        intent.putExtra( "com.mivorio.dev245803.app290233.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }

    /**
     * The first call creates the adapter; later calls hand the existing adapter the current
     * playlist object. Either way the scroll position saved by saveListPosition is then restored.
     */
    void bindListAdapter( ListView lv ) {
        if( lv != null ) {
            if( getListAdapter() == null ) {
                PlaylistAdapter adapter = new PlaylistAdapter( this, playlist, R.layout.audio_list_row_radio40262 );
                setListAdapter( adapter );
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if( adapter != null ) {
                    adapter.setPlaylist( playlist );
                }
            }

            // getPreferences is private to this activity, so these keys do not clash with the
            // shared AudioActivity preferences used for the modes.
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if( prefs != null ) {
                int listIndex = prefs.getInt( "listIndex", 0 );
                int listTop = prefs.getInt( "listTop", 0 );
                // Both keys default to 0, so with nothing saved the list starts at the top.
                getListView().setSelectionFromTop( listIndex, listTop );
            }
        }
    }

    /**
     * The mode is applied to the local playlist, to the playlist the service holds, and to stored
     * preferences, so all three agree even when the service plays a different list.
     */
    private void setPlaylistMode( PlaylistMode newPlaylistMode, String message ) {
        if( playlist != null ) {
            playlist.setPlaylistMode( newPlaylistMode );
        }
        Playlist boundPlaylist;
        if( audioService != null ) {
            // The service may be playing a different playlist; update its mode too.
            boundPlaylist = audioService.getPlaylist();
        }
        else {
            boundPlaylist = null;
        }

        if( boundPlaylist != null ) {
            boundPlaylist.setPlaylistMode( newPlaylistMode );
        }

        // setRepeatMode writes to the same preferences file, so both modes live side by side under
        // separate keys.
        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev245803.app290233.AudioActivity", Context.MODE_PRIVATE );
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString( "PLAYLIST_MODE", newPlaylistMode.name() );
                // commit writes synchronously, so the mode is stored before the toast below
                // appears.
                editor.commit();
            }
        }

        // Menu paths pass null, so only the on-screen indicator boxes produce a toast.
        if( message != null && message.length() > 0 ) {
            showMessage( message );
        }
    }

    /**
     * The order is service first, then local playlist, then preferences; a null service or
     * playlist is skipped without stopping the other updates.
     */
    private void setRepeatMode( RepeatMode newRepeatMode, String message ) {
        if( audioService != null ) {
            audioService.setRepeatMode( newRepeatMode );
        }

        if( playlist != null ) {
            playlist.setRepeatMode( newRepeatMode );
        }

        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev245803.app290233.AudioActivity", Context.MODE_PRIVATE );
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString( "REPEAT_MODE", newRepeatMode.name() );
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 ) {
            showMessage( message );
        }
    }

    /**
     * An empty or null message shows nothing.
     */
    private void showMessage( String message ) {
        if( message != null && message.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    void updatePlayButtons( boolean isPlaying ) {
        // Pause shows only when the service is playing and holds this activity's playlist. If the
        // service plays another list, isPlaying true still leaves play visible and pause hidden.
        boolean currentTrack = isPlaying && isPlayingPlaylist();

        if( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( playButton != null ) {
            if( currentTrack ) {
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( pauseButton != null ) {
            if( currentTrack ) {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    // Whether the cache service holds a local copy of the given URI.
    static boolean isCached( Radio40262 activity, String uri ) {
        // Needs the cache service to resolve the file path. An unbound service, or a null or empty
        // URI, returns false before any file check.
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File( activity.audioCacheService.getFilePath( uri ) ).exists();
    }

    @Override
    public void onClick( View v ) {
        // Controls are told apart by view id; all but shuffle and repeat need the service or the
        // playlist.
        if( v != null ) {
            int controlId = v.getId();
            if( controlId == R.id.play ) {
                if( audioService != null ) {
                    // Handing the service this playlist before applyPlaylist makes the play intent
                    // start this list rather than whatever the service held.
                    audioService.setPlaylist( playlist );

                    audioService.applyPlaylist();

                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    // Falls back to index 0 when there is no playlist; the service still gets a
                    // play intent.
                    int playlistPosition = 0;
                    if( playlist != null ) {
                        playlistPosition = playlist.getCurrentIndex();
                    }
                    intent.putExtra( "com.mivorio.dev245803.app290233.extra.TRACK_INDEX", playlistPosition );
                    intent.putExtra( "com.mivorio.dev245803.app290233.extra.PLAYER_TYPE", 3 );
                    startService( intent );
                }
            }
            else if( controlId == R.id.pause ) {
                if( audioService != null ) {
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if( controlId == R.id.stop ) {
                if( audioService != null ) {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if( controlId == R.id.prev ) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the local playlist cursor moves and the rows are redrawn to show
                // the new current item.
                if( isPlayingPlaylist() ) {
                    Intent intentToPlayPrevTrack = new Intent( audioService.getPreviousAction(),
                            null, this, audioService.getClass() );
                    startService( intentToPlayPrevTrack );
                }
                else if( playlist != null ) {
                    playlist.previous();

                    BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                    if( baseAdapter != null ) {
                        baseAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if( controlId == R.id.next ) {
                if( isPlayingPlaylist() ) {
                    Intent intentToPlayNextTrack = new Intent( audioService.getNextAction(),
                            null, this, audioService.getClass() );
                    startService( intentToPlayNextTrack );
                }
                else if( playlist != null ) {
                    playlist.advance( AdvanceMode.MANUAL );

                    BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                    if( baseAdapter != null ) {
                        baseAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if( controlId == R.id.indicator_shuffle_box ) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle always moves to the
                // opposite state.
                if( getPlaylistMode() == PlaylistMode.SEQUENTIAL ) {
                    setPlaylistMode( PlaylistMode.SHUFFLE, "Shuffle is on." );
                }
                else {
                    setPlaylistMode( PlaylistMode.SEQUENTIAL, "Shuffle is off." );
                }
            }
            else if( controlId == R.id.indicator_repeat_box ) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
                // current mode reads as OFF, so the first tap asks for ONE_TRACK.
                RepeatMode currentMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;

                switch( currentMode ) {
                    case OFF:
                        setRepeatMode( RepeatMode.ONE_TRACK, "Repeating current song." );
                    break;

                    case ONE_TRACK:
                        setRepeatMode( RepeatMode.ALL_TRACKS, "Repeating all songs." );
                    break;

                    case ALL_TRACKS:
                        setRepeatMode( RepeatMode.OFF, "Repeat is off." );
                    break;

                    default:
                    break;
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist; most UI refreshes depend on it.
     */
    final boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = false;

        if( audioService != null && playlist != null ) {
            Playlist svcPlaylist = audioService.getPlaylist();

            isPlayingPlaylist = playlist.isSamePlaylist( svcPlaylist );
        }

        return isPlayingPlaylist;
    }

    /**
     * The playlist cursor moves first, so the current index matches the row the service is told to
     * play.
     */
    private void playTrack( int index ) {
        if( playlist != null ) {
            playlist.setCurrentIndex( index );
        }

        AudioItem audioItem = (AudioItem) getListAdapter().getItem( index );
        if( audioItem != null ) {
            if( audioService != null ) {
                audioService.setPlaylist( playlist );
                audioService.applyPlaylist();
                audioService.setAutoPlay( false );

                // Unlike the play button, this intent carries no PLAYER_TYPE extra, only the track
                // index.
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                intent.putExtra( "com.mivorio.dev245803.app290233.extra.TRACK_INDEX", index );
                startService( intent );

                // Clearing the cached title view is how refreshPlaybackUi is told to rewrite the
                // title from the service's now-playing text, because it only sets the title while
                // the view is null.
                trackTitleView = null;

                // If no binding exists yet, this intent is also used to bind, so the service is
                // both started and bound.
                if( !serviceBound ) {
                    serviceBindRequested = true;
                    bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
                }
                else {
                    // The service will broadcast playback state changes, but if
                    // the service is currently synchronized with the new index,
                    // state will not actually change.  Therefore, we must update
                    // the timer and the buttons ourselves.

                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Builds share text. For title "Song", no album, artist "A" and year "1999" the result is the
     * listening_to string, then " Song (A, 1999)", then a space and the URI when the item has a
     * shareable URI.
     */
    private String describeTrack( AudioItem audioItem ) {
        String result = "";

        if( audioItem != null ) {
            String listeningText = getString( R.string.listening_to );
            String title = audioItem.getTitle();
            if( title != null && title.length() > 0 ) {
                result = listeningText + " " + title;

                // Gather metadata for building "aside info" in parentheses.
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String year = audioItem.getYear();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Build "aside info".
                if( hasAlbum || hasArtist || hasYear ) {
                    result += " (";
                    // The album leads when present, then artist and year each follow after ", ",
                    // so any non-empty subset is joined without stray commas.
                    if( hasAlbum ) {
                        result += album;

                        if( hasArtist ) {
                            result += ", " + artist;
                        }
                        if( hasYear ) {
                            result += ", " + year;
                        }
                    }
                    else if( hasArtist ) {
                        result += artist;

                        if( hasYear ) {
                            result += ", " + year;
                        }
                    }
                    else if( hasYear ) {
                        result += year;
                    }
                    result += ")";
                }

                if( audioItem.hasShareableUri() ) {
                    if( result.length() > 0 ) {
                        result += " ";
                    }
                    result += audioItem.getUri();
                }
            }
            else { // Use URI as last resort.
                title = audioItem.getUri();
                if( title != null && title.length() > 0 ) {
                    result = listeningText + " " + audioItem.getUri();
                }
            }
        }

        return result;
    }

    /**
     * The view is looked up lazily and cached; onStop clears the title and seek bar fields but not
     * this one.
     */
    void setTimeText( String time ) {
        if( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }

        if( currentTimeView != null ) {
            currentTimeView.setText( time );
        }
    }

    /**
     * Every call here passes one of the three RingtoneManager types, so the exception below is
     * never reached from this class.
     */
    private String getRingtoneTypeName( final int type ) {
        String retval;
        switch( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                retval = getString( R.string.ringtone );
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                retval = getString( R.string.notification_sound );
                break;
            case RingtoneManager.TYPE_ALARM:
                retval = getString( R.string.alarm_sound );
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return retval;
    }

    /**
     * statusText is recorded even when the view is missing, so the text can still be saved and
     * restored.
     */
    void setTrackTitleText( String text ) {
        statusText = text;

        if( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }

        if( trackTitleView != null ) {
            trackTitleView.setText( text );
        }
    }

    /**
     * Two menu resources are combined; share and refresh items are removed when their feature is
     * off, so later code must expect findItem to return null.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu );

        if( shareAvailable ) {
            MenuItem shareItem = menu.findItem( R.id.share );
            if( shareItem != null ) {
                // The ActionBarSherlock provider needs its share intent now; it is built from the
                // playback state at this moment.
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                // The provider keeps its ranking of recently used share targets in this history
                // file.
                shareProvider.setShareHistoryFileName( "share_history.xml" );

                Intent shareIntent = createShareIntent();
                shareProvider.setShareIntent( shareIntent );
            }
        }
        else {
            menu.removeItem( R.id.share );
        }

        inflater.inflate( R.menu.default_options_menu, menu );

        // The refresh item is kept for later spinner changes, and a spinner requested before the
        // menu existed is shown now.
        if( needRefreshAction ) {
            // Save the reference so we can change it later.
            refreshMenuItem = menu.findItem( R.id.refresh );
            if( startProgressWhenReady ) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menu );
    }

    /**
     * The message is chosen in order: the service's now-playing text plus a shareable URI, else
     * the playlist's current item via describeTrack, else the activity title.
     */
    private Intent createShareIntent() {
        String message = "";

        if( audioService != null && audioService.hasTrack() ) {
            String nowPlayingText = audioService.getNowPlayingText();

            // The no_track placeholder is not real track text, so it is skipped here and the
            // message may fall through to the URI or to the activity title.
            if( nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals( getString( R.string.no_track ) ) ) {
                message = getString( R.string.listening_to ) + " " + nowPlayingText;
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if( audioItem != null && audioItem.hasShareableUri() ) {
                if( message.length() > 0 ) {
                    message += " ";
                }
                message += audioItem.getUri();
            }
        }
        else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
            AudioItem audioItem = playlist.getCurrentItem();
            message = describeTrack( audioItem );
        }

        // If the message is still empty, then use the activity name.
        if( message.length() == 0 ) {
            String activityName = ActivityHelper.getActivityTitle( this, colorTheme );
            message = getString( R.string.listening_to ) + " " + activityName;
        }

        Intent sendIntent = new Intent( Intent.ACTION_SEND );
        sendIntent.setType( "text/plain" );
        sendIntent.putExtra( Intent.EXTRA_TEXT, message );

        return sendIntent;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Defaults to true; cases that leave it false are passed on to ActivityHelper and then the
        // base class.
        boolean handled = true;

        int itemId = item.getItemId();
        switch( itemId ) {
            case R.id.stop:
                if( audioService != null ) {
                    Intent intent = new Intent( audioService.getStopAction(),
                            null, this, audioService.getClass() );
                    startService( intent );
                }
                break;

            case R.id.refresh:

                // Save prior position so that we can jump to the same position after refreshing.
                saveListPosition();

                expandPlaylist();

                break;

            case R.id.share:
                Intent sendIntent = createShareIntent();
                startActivity( sendIntent );
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode( PlaylistMode.SHUFFLE, null );
                handled = false; // Do not consume the message.
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode( PlaylistMode.SEQUENTIAL, null );
                handled = false; // Do not consume the message.
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a local playlist; without one the item is passed on
                // unhandled.
                if( playlist != null ) {
                    setRepeatMode( RepeatMode.OFF, null );
                }
                else {
                    handled = false; // Do not consume the message.
                }
                break;

            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode( RepeatMode.ONE_TRACK, null );
                }
                else {
                    handled = false; // Do not consume the message.
                }
                break;

            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode( RepeatMode.ALL_TRACKS, null );
                }
                else {
                    handled = false; // Do not consume the message.
                }
                break;

            case R.id.goto_current_track:
                // This action only ever shows a toast.
                Toast.makeText( this, R.string.no_current_track_available, Toast.LENGTH_LONG ).show();
                break;

            default:
                handled = false;
                break;
        }

        if( !handled ) {
            // If we did not handle it, maybe the helper or our base class can?
            handled = ActivityHelper.handleOptionsItem( this, item ) || super.onOptionsItemSelected( item );
        }

        return handled;
    }

    private void saveListPosition() {
        // The first visible row and its pixel offset together restore the exact scroll. The offset
        // is negative when that row is partly scrolled off the top.
        int position = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt( 0 );
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putInt( "listIndex", position );
                editor.putInt( "listTop", top );

                // The player state and current track are stored only when a playlist exists.
                if( playlist != null ) {
                    editor.putString( "playerState", playlist.getPlayerState().name() );
                    editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                }

                editor.commit();
            }
        }
    }

    /**
     * The new playlist carries folder and modes but no tracks; the track resource ids travel as
     * extras, and the manager is asked to save the list after expanding.
     */
    final void expandPlaylist() {
        Intent intent = new Intent( "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.action.EXPAND",
                null, this, Radio40262_PlaylistManager.class );

        Playlist newPlaylist = new PlaylistBuilder( this )
                .setFolder( "Radio40262/radio_playlist_290233_245803_40262" )
                .setLoadMode( LoadMode.AUTOMATIC )
                .setPlaylistMode( getPlaylistMode() )
                .setRepeatMode( RepeatMode.OFF )
                .setOwner( this.getClass().getName() )
                .build();

        // On failure the old playlist is rebound so the list still shows content, and no spinner
        // starts.
        if( newPlaylist != null ) {
            intent.putExtra( "com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST", newPlaylist );
            intent.putExtra( "com.mivorio.dev245803.app290233.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40262_track_files );
            intent.putExtra( "com.mivorio.dev245803.app290233.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40262_track_titles );
            intent.putExtra( "com.mivorio.dev245803.app290233.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40262_track_descriptions );
            intent.putExtra( "com.mivorio.dev245803.app290233.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40262_track_types );
            intent.putExtra( "com.mivorio.dev245803.app290233.PlaylistManager.extra.FILENAME", "Radio40262_playlist.json" );
            intent.putExtra( "com.mivorio.dev245803.app290233.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

            startService( intent );

            // The spinner stays until hideRefreshProgress runs, which onStop does.
            showRefreshProgress();
        }
        else {
            Toast.makeText( this, "Unable to expand playlist.", Toast.LENGTH_LONG ).show();
            bindListAdapter( getListView() );
        }
    }

    /**
     * Before the options menu exists the request is only recorded; onCreateOptionsMenu shows the
     * spinner later, and the flag also survives recreation through onSaveInstanceState.
     */
    private void showRefreshProgress() {
        if( refreshMenuItem != null ) {
            refreshMenuItem.setActionView( R.layout.actionbar_indeterminate_progress );

            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the flag even without a menu item, so a pending spinner request is dropped.
     */
    final void hideRefreshProgress() {
        if( refreshMenuItem != null ) {
            refreshMenuItem.setActionView( null );
        }

        startProgressWhenReady = false;
    }

    /**
     * Updates the UI only when the service plays this activity's playlist, since another
     * playlist's state would be misleading.
     */
    final void refreshPlaybackUi() {
        if( audioService != null && isPlayingPlaylist() ) {
            if( audioService.hasTrack() ) {
                if( trackTitleView == null ) {
                    setTrackTitleText( audioService.getNowPlayingText() );
                }

                int position = audioService.getPosition();
                // A position of -1 is shown as "0:00" rather than formatted.
                if( position != -1 ) {
                    setTimeText( TimeFormatter.format( position ) );
                }
                else {
                    setTimeText( "0:00" );
                }

                // Restarts the one-second progress updates only while audio is actually playing
                // and the time view exists.
                if( audioService.isPlaying() && currentTimeView != null ) {
                    currentTimeView.postDelayed( progressUpdater, 1000L );
                }
            }
            else {
                setTimeText( "0:00" );
            }

            updatePlayButtons( audioService.isPlaying() );
        }
    }

    /**
     * Sends the current playlist, possibly null, to be written to the same JSON file that
     * loadPlaylist and expandPlaylist use.
     */
    final void savePlaylist() {
        Intent intent = new Intent( "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.action.SAVE",
                null, this, Radio40262_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev245803.app290233.PlaylistManager.extra.FILENAME", "Radio40262_playlist.json" );
        intent.putExtra( "com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST", playlist );

        startService( intent );
    }

    @Override
    protected void onListItemClick( ListView l, View v, int position, long id ) {
        // The adjusted index must be non-negative to be played; the base handler runs either way.
        int adjustedPosition = position + listOffset;
        if( adjustedPosition >= 0 ) {
            playTrack( adjustedPosition );
        }

        super.onListItemClick( l, v, position, id );
    }

    /**
     * The mode comes from the local playlist first, then the service, and is SEQUENTIAL when
     * neither exists.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;

        if( mode == null ) {
            if( playlist != null ) {
                mode = playlist.getPlaylistMode();
            }
            else {
                if( audioService != null ) {
                    mode = audioService.getPlaylistMode();
                }
                else {
                    mode = PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        // The tracker is told before the base class handles back, which may finish the activity.
        ActivityTracker.activityBackPressed( this );

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.activityDestroyed( this );
        super.onDestroy();

        // Any pending track-info load is cancelled and the reference dropped on destroy.
        if( loadTask != null ) {
            loadTask.cancel( true );
            loadTask = null;
        }
        trackItem = null;
        audioService = null;

        // Both the image and background drawables are removed before the view reference is
        // dropped.
        if( backgroundImage != null ) {
            backgroundImage.setImageDrawable( null );
            backgroundImage.setBackgroundDrawable( null );

            backgroundImage = null;
        }
    }

    @Override
    protected void onPause() {
        ActivityTracker.paused();
        ActivityTracker.activityPaused( this );
        super.onPause();

        // Saving on every pause keeps the last scroll position for the next bindListAdapter call,
        // even if the process is later killed.
        saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The saved list state is applied once and then cleared, so later resumes do not jump back
        // to an old position.
        if( listState != null ) {
            getListView().onRestoreInstanceState( listState );
            listState = null;
        }

        ActivityTracker.activityResumed( this );
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the teardown comes from a configuration change; onPause resets the flag.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // The same state is also kept in the field, so onResume can apply it when the activity
        // continues without recreation.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable( "listState", listState );

        // trackItem is stored only while a fetch is in progress; onCreate treats its presence as a
        // request to resume fetching.
        if( trackItem != null ) {
            outState.putParcelable( "GettingTrackInfo", trackItem );
        }

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // value is written below.
        if( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
        // Read here rather than in onCreate, and applied in onResume after the list has its
        // adapter.
        listState = savedInstanceState.getParcelable( "listState" );
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.activityStarted( this );

        // Reapplies the theme to the action bar each time the activity becomes visible.
        ActivityHelper.updateActionBar( getSupportActionBar(), colorTheme );

        playerType = PodcastPreferences.getPlayerType( this );

        // Binds only once per start; onStop resets both flags.
        if( !serviceBound ) {
            if( !serviceBindRequested ) {
                serviceBindRequested = true;
                // The bind intent uses the START action with player type 3, the same value the
                // play button sends.
                Intent intent = new Intent( "com.mivorio.dev245803.app290233.audio.action.START", null, this, AudioService.class );
                intent.putExtra( "com.mivorio.dev245803.app290233.extra.PLAYER_TYPE", 3 );
                bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
            }
        }

        // Each receiver is registered only if its field is null, and onStop unregisters and nulls
        // it, so every start gets exactly one registration of each.
        if( audioServiceReceiver == null ) {
            // These five actions are the playback events that Radio40262AudioServiceReceiver turns
            // into UI updates.
            IntentFilter filter = new IntentFilter( "com.mivorio.dev245803.app290233.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev245803.app290233.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev245803.app290233.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev245803.app290233.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev245803.app290233.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new Radio40262AudioServiceReceiver( this );
            if( audioServiceReceiver != null ) {
                registerAppReceiver( audioServiceReceiver, filter );
            }
        }

        if( setRingtoneReceiver == null ) {
            // SetRingtoneService reports success or failure through these two actions.
            IntentFilter ringtoneFilter = new IntentFilter( "com.mivorio.dev245803.app290233.SetRingtoneService.RINGTONE_SET" );
            ringtoneFilter.addAction( "com.mivorio.dev245803.app290233.SetRingtoneService.ERROR" );
            ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new Radio40262SetRingtoneReceiver( this );
            if( setRingtoneReceiver != null ) {
                registerAppReceiver( setRingtoneReceiver, ringtoneFilter );
            }
        }

        if( playlistManagerReceiver == null ) {
            // Covers load, failed load, save, expand and error results from the playlist manager.
            IntentFilter playlistFilter = new IntentFilter( "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            playlistFilter.addAction( "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistFilter.addAction( "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistFilter.addAction( "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistFilter.addAction( "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.broadcast.ERROR" );
            playlistFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new Radio40262PlaylistManagerReceiver( this );
            if( playlistManagerReceiver != null ) {
                registerAppReceiver( playlistManagerReceiver, playlistFilter );
            }
        }

        // Brings buttons, title and time up to date on start, since broadcasts sent while stopped
        // were not received.
        refreshPlaybackUi();
    }

    private void registerAppReceiver( BroadcastReceiver receiver, IntentFilter filter ) {
        // From API 33 a receiver registered at run time says whether other apps may send to it, and
        // from API 34 it must. RECEIVER_NOT_EXPORTED keeps these receivers to this app's broadcasts.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
        }
        else {
            // Earlier releases take no export flag.
            registerReceiver( receiver, filter );
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists depend on the manager; a fixed resource playlist needs no
        // reload.
        if( playlistExpandable ) {
            ActivityTracker.restarted();

            PlaylistStatus plistStatus = Radio40262_PlaylistManager.readStatus( this );
            // An EXPANDED status triggers a fresh expansion; a SAVED status reloads the saved file
            // with a 24-hour (86,400,000 ms) maximum age; other states leave the playlist alone.
            if( plistStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if( plistStatus == PlaylistStatus.SAVED ) {
                long retryMaxAgeMillis = 86400000L;
                loadPlaylist( retryMaxAgeMillis );
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, so two
        // writes of the same file do not overlap.
        if( playlistExpandable ) {
            if( !Radio40262_PlaylistManager.isSavingOrExpanding( this ) ) {
                savePlaylist();
            }
        }

        // Cancel any running background task.
        if( backgroundTask != null ) {
            backgroundTask.cancel( true );
            backgroundTask = null;
        }

        // Unbinding happens only when the bind is marked complete; both flags are then cleared so
        // onStart binds afresh.
        if( serviceBound ) {
            unbindService( audioConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Every receiver registered in onStart must be unregistered here, or the system reports a
        // leaked receiver.
        if( audioServiceReceiver != null ) {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null ) {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if( playlistManagerReceiver != null ) {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // These cached views are dropped; refreshPlaybackUi later treats a null title view as a
        // cue to rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        // The tracker is told last, after unbinding and unregistering.
        ActivityTracker.stopped();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        // onPrepareDialog runs on every showDialog call, so case 3 starts a new loader each time
        // the progress dialog is shown.
        super.onPrepareDialog( id, dialog );

        switch( id ) {
            case 2: // Track info
                // Fills the dialog from the cached trackInfo strings, which are restored after
                // recreation, rather than from the item.
                if( showingTrackInfo ) {
                    if( trackInfoView != null ) {
                        TextView textView;

                        // Title always shows, with no_title as the fallback; each of the five
                        // sections below hides its heading, divider and text when its string is
                        // empty.
                        textView = (TextView) trackInfoView.findViewById( R.id.title_text );
                        if( textView != null ) {
                            if( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                                textView.setText( trackInfoTitle );
                            }
                            else {
                                textView.setText( getString( R.string.no_title ) );
                            }
                        }

                        View headingView;
                        View lineView;

                        headingView = trackInfoView.findViewById( R.id.artist_heading );
                        lineView = trackInfoView.findViewById( R.id.artist_line );
                        textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                        if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                            if( headingView != null ) {
                                headingView.setVisibility( View.VISIBLE );
                            }
                            if( lineView != null ) {
                                lineView.setVisibility( View.VISIBLE );
                            }
                            if( textView != null ) {
                                textView.setText( trackInfoArtist );
                                textView.setVisibility( View.VISIBLE );
                            }
                        }
                        else {
                            if( headingView != null ) {
                                headingView.setVisibility( View.GONE );
                            }
                            if( lineView != null ) {
                                lineView.setVisibility( View.GONE );
                            }
                            if( textView != null ) {
                                textView.setVisibility( View.GONE );
                            }
                        }

                        headingView = trackInfoView.findViewById( R.id.album_heading );
                        lineView = trackInfoView.findViewById( R.id.album_line );
                        textView = (TextView) trackInfoView.findViewById( R.id.album_text );
                        if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                            if( headingView != null ) {
                                headingView.setVisibility( View.VISIBLE );
                            }
                            if( lineView != null ) {
                                lineView.setVisibility( View.VISIBLE );
                            }
                            if( textView != null ) {
                                textView.setText( trackInfoAlbum );
                                textView.setVisibility( View.VISIBLE );
                            }
                        }
                        else {
                            if( headingView != null ) {
                                headingView.setVisibility( View.GONE );
                            }
                            if( lineView != null ) {
                                lineView.setVisibility( View.GONE );
                            }
                            if( textView != null ) {
                                textView.setVisibility( View.GONE );
                            }
                        }

                        headingView = trackInfoView.findViewById( R.id.year_heading );
                        lineView = trackInfoView.findViewById( R.id.year_line );
                        textView = (TextView) trackInfoView.findViewById( R.id.year_text );
                        if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                            if( headingView != null ) {
                                headingView.setVisibility( View.VISIBLE );
                            }
                            if( lineView != null ) {
                                lineView.setVisibility( View.VISIBLE );
                            }
                            if( textView != null ) {
                                textView.setText( trackInfoYear );
                                textView.setVisibility( View.VISIBLE );
                            }
                        }
                        else {
                            if( headingView != null ) {
                                headingView.setVisibility( View.GONE );
                            }
                            if( lineView != null ) {
                                lineView.setVisibility( View.GONE );
                            }
                            if( textView != null ) {
                                textView.setVisibility( View.GONE );
                            }
                        }

                        headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
                        lineView = trackInfoView.findViewById( R.id.shoutcast_line );
                        textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                        if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                            if( headingView != null ) {
                                headingView.setVisibility( View.VISIBLE );
                            }
                            if( lineView != null ) {
                                lineView.setVisibility( View.VISIBLE );
                            }
                            if( textView != null ) {
                                textView.setText( trackInfoShoutcast );
                                textView.setVisibility( View.VISIBLE );
                            }
                        }
                        else {
                            if( headingView != null ) {
                                headingView.setVisibility( View.GONE );
                            }
                            if( lineView != null ) {
                                lineView.setVisibility( View.GONE );
                            }
                            if( textView != null ) {
                                textView.setVisibility( View.GONE );
                            }
                        }

                        headingView = trackInfoView.findViewById( R.id.description_heading );
                        lineView = trackInfoView.findViewById( R.id.description_line );
                        textView = (TextView) trackInfoView.findViewById( R.id.description_text );
                        if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                            if( headingView != null ) {
                                headingView.setVisibility( View.VISIBLE );
                            }
                            if( lineView != null ) {
                                lineView.setVisibility( View.VISIBLE );
                            }
                            if( textView != null ) {
                                textView.setText( trackInfoDescription );
                                textView.setVisibility( View.VISIBLE );

                                // The scroll task is posted so it runs after the description has
                                // been laid out.
                                ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                                if( scrollView != null ) {
                                    scrollView.post( new Radio40262ScrollTask( this, scrollView ) );
                                }
                            }
                        }
                        else {
                            if( headingView != null ) {
                                headingView.setVisibility( View.GONE );
                            }
                            if( lineView != null ) {
                                lineView.setVisibility( View.GONE );
                            }
                            if( textView != null ) {
                                textView.setVisibility( View.GONE );
                            }
                        }
                    }
                }
            break;

            case 3: // Fetching track info
                // A null trackItem, for example after a failed asset open, posts a toast task
                // instead of loading.
                AudioItem item = trackItem;
                if( item != null ) {
                    // Live streams take their info from SourceInfoLoader with a status callback;
                    // stored tracks use the info callback with an asset or file loader.
                    if( item.getTrackType().isLiveStream() ) {
                        trackItem = item;
                        SourceInfoLoader sourceInfoLoader = new SourceInfoLoader( new Radio40262StatusCallback( this, item ) );
                        loadTask = sourceInfoLoader;

                        sourceInfoLoader.execute( item.getUri() );
                    }
                    else {
                        trackItem = item;
                        Radio40262InfoCallback infoCallback = new Radio40262InfoCallback( this, item );

                        if( item.isAsset() ) {
                            AssetInfoLoader assetInfoLoader = new AssetInfoLoader( infoCallback );
                            loadTask = assetInfoLoader;
                            try {
                                String uri = item.getUri();
                                String playlistFolder = playlist != null ? playlist.getFolder()
                                        : "Radio40262/radio_playlist_290233_245803_40262";
                                // Asset URIs are relative to the playlist folder, so "a.mp3" in
                                // folder "F" opens "F/a.mp3"; a null or empty folder leaves the
                                // URI unchanged.
                                if( playlistFolder != null && !"".equals( playlistFolder ) ) {
                                    uri = playlistFolder + "/" + uri;
                                }
                                // openFd throws an IOException when the asset cannot be opened as
                                // a file descriptor, which leads to the fallback below.
                                AssetFileDescriptor afd = getAssets().openFd( uri );

                                assetInfoLoader.execute( afd );
                            }
                            catch( IOException e ) {
                                e.printStackTrace();

                                // The load is cleared and a fallback task posted on the handler so
                                // the result is handled on the main thread after this method
                                // returns.
                                loadTask = null;
                                trackItem = null;

                                if( handler != null ) {
                                    handler.post( new Radio40262FallbackTask( this, item ) );
                                }
                            }
                        }
                        else {
                            // Items that are neither live nor assets are read by URI with
                            // FileLoadTask.
                            FileLoadTask infoLoader = new FileLoadTask( infoCallback );
                            loadTask = infoLoader;

                            infoLoader.execute( item.getUri() );
                        }
                    }
                }
                else {
                    if( handler != null ) {
                        handler.post( new Radio40262ToastTask( this ) );
                    }
                }
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;

        // The dialog ids are 0 for about, 2 for track info and 3 for the fetching progress dialog.
        switch( id ) {
            case 0: // About
                dialog = AboutDialogs.createAboutDialog( this );
                break;

            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from( this );
                // trackInfoView is kept because onPrepareDialog and onSaveInstanceState read its
                // child views; it exists only once dialog 2 has been created.
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

                // The OK button and cancel each get their own listener object, both built with
                // this activity.
                dialog = new AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( R.string.ok, new Radio40262ClickListener( this ) )
                        .setOnCancelListener( new Radio40262CancelListener( this ) )
                        .create();

            break;

            case 3: // Fetching track info
                // Indeterminate because the loaders give no progress; cancelling is handled by
                // Radio40262CancelDialogListener.
                ProgressDialog progressDialog = new ProgressDialog( this );

                String message = getString( R.string.getting_track_info );
                progressDialog.setMessage( message );
                progressDialog.setIndeterminate( true );

                progressDialog.setOnCancelListener( new Radio40262CancelDialogListener( this ) );
                dialog = progressDialog;
            break;

            default:
                // Any other id goes to the base class.
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }
}
