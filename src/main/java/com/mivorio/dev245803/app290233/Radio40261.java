/*
 * Shows one radio playlist as a list and turns taps, list clicks, context-menu choices and
 * options-menu choices into start-service intents for AudioService, AudioCacheService,
 * SetRingtoneService and Radio40261_PlaylistManager. onCreate either asks the manager to load a
 * cached JSON playlist, when the track arrays are expandable, or builds the playlist straight from
 * resource arrays and attaches the adapter. onStart binds AudioService and registers three
 * broadcast receivers; onStop saves an expandable playlist, unbinds and unregisters them, so
 * replies arrive only between those two calls. The fields playlist, audioService,
 * audioCacheService and the trackInfo values are package-private state shared with the Radio40261
 * helper classes constructed with this activity. Track info runs in two steps: a progress dialog
 * whose preparation starts a loader, then a dialog that shows the stored values.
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
 * List activity for one radio playlist. It shows the tracks and drives the bound AudioService
 * through start-service intents. Loading, expanding and saving the playlist is done by
 * Radio40261_PlaylistManager, and its results come back as broadcasts to
 * Radio40261PlaylistManagerReceiver.
 */
public class Radio40261 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Sentinel -1 means the theme has not been looked up yet; onCreate fills it once from
	 * ActivityHelper.getThemeId, and onStart and the share fallbacks reuse it.
	 */
	int actionBarTheme = -1;

	// UI
	private ImageView backgroundImage;
	/**
	 * Looked up lazily by setTimeText; until then stopProgressAndShowTime does nothing, since it
	 * needs both this view and the repeater.
	 */
	TextView timeCurrentView;
	/**
	 * Looked up lazily by resetSeekBar and cleared in onStop, so a later start finds it again.
	 */
	SeekBar seekBar;
	/**
	 * Cached by setTrackTitle; playTrack and onStop set it to null, which makes updatePlaybackUi
	 * write the service's now-playing text on its next call.
	 */
	private TextView trackTitleView;
	/**
	 * Play and pause are looked up in onCreate and again by updatePlayPauseButtons if still null;
	 * that method keeps exactly one of the two visible when both exist.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * True when the track arrays can be expanded into a playlist; it decides whether onStop saves
	 * the playlist and whether onRestart reacts to the manager's status. It survives recreation
	 * through the saved bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only when the options menu keeps the refresh entry; while null, spinner requests are
	 * remembered in refreshInProgress instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner request made before refreshMenuItem existed; onCreateOptionsMenu replays it, and
	 * it is saved across recreation as StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh entry; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Playlist
	Playlist playlist;
	/**
	 * Added to adapter positions to form playlist indices in list clicks and both context-menu
	 * methods; it keeps its default of 0 in this class, so positions and indices match.
	 */
	private int listOffset;
	/**
	 * Cancelled and cleared in onStop when set.
	 */
	private Radio40261CacheRefreshTask backgroundTask;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one already on
	 * screen instead of queueing another.
	 */
	private Toast toast = null;

	// Audio service
	AudioService audioService;
	/**
	 * When non-null, cache actions call it directly; when null, the same actions go out as intents
	 * to AudioCacheService.
	 */
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	/**
	 * Cleared together with bindRequested in onStop after unbindService.
	 */
	boolean serviceBound = false;
	/**
	 * Keeps onStart from issuing a second bindService while one is pending; onStart and playTrack
	 * set it and onStop clears it.
	 */
	private boolean bindRequested = false;
	/**
	 * These three flags gate both adding the sound entries in onCreateContextMenu and acting on
	 * them in onContextItemSelected; they start false and nothing in this class sets them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	/**
	 * Gates the Share context-menu entry and its handling.
	 */
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the menu.
	 */
	private boolean showShareAction = false;

	// State display
	String statusText;
	boolean blinkVisible = false;
	CacheStore cacheStore;

	/**
	 * The running track-info loader started in onPrepareDialog; onDestroy cancels it, and a failed
	 * asset open clears it.
	 */
	Cancellable loadTask;

	// Track info dialog
	boolean showingTrackInfo;
	/**
	 * Title, album, artist, year, stream text and description shown by DIALOG_TRACK_INFO; each
	 * section is hidden when its value is null or empty, and all are saved and restored through
	 * the instance bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a lookup is pending, which
	 * onSaveInstanceState stores as GettingTrackInfo and onCreate uses to skip the one-day cache.
	 */
	AudioItem trackInfoItem;
	/**
	 * Vertical scroll of the description, captured in onSaveInstanceState and reapplied by
	 * Radio40261ScrollRunnable.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog and onSaveInstanceState find child views
	 * through it, so both skip that work before the dialog is first created.
	 */
	private View trackInfoView;

	/**
	 * Created when the activity is constructed, so runnables posted to it run on that thread's
	 * looper after the current callback, such as onPrepareDialog, returns.
	 */
	private final Handler handler = new Handler();

	// Interface for services
	private ServiceConnection audioConnection = new Radio40261ServiceConnection(this);
	private ServiceConnection cacheConnection = new Radio40261CacheConnection(this);

	/**
	 * Each receiver is non-null only while registered: onStart registers it when null, and onStop
	 * unregisters and clears it, so none is registered twice.
	 */
	private Radio40261AudioServiceReceiver audioServiceReceiver;
	private Radio40261SetRingtoneReceiver setRingtoneReceiver;
	private Radio40261PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Repeats the blink runnable; startProgressUpdates starts it and stopProgressAndShowTime stops
	 * it.
	 */
	DelayedRepeater progressController = new DelayedRepeater(new Radio40261BlinkRunnable(this));
	/**
	 * Posted on the time view one second after updatePlaybackUi while the service is playing.
	 */
	Runnable positionUpdater = new Radio40261ProgressRunnable(this);

	/**
	 * Builds "<listening_to> title (album, artist, year)" from whichever of the three are
	 * non-empty, then appends the URI when the item has a shareable one. For example title "Song",
	 * empty album, artist "Band" and year "1999" give the prefix followed by " Song (Band, 1999)".
	 * With no title the URI alone follows the prefix; a null item, or no title and no URI, gives
	 * an empty string, which callers replace with the app title.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			String prefix = getString(R.string.listening_to);
			String title = item.getTitle();
			if (title != null && title.length() > 0)
			{
				nowPlayingText = prefix + " " + title;
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showYear = (year != null && year.length() > 0);
				// Parentheses are added only when at least one of the three fields is non-empty,
				// so a bare title gets none.
				if (showAlbum || showArtist || showYear)
				{
					nowPlayingText = nowPlayingText + " (";

					if (showAlbum)
					{
						nowPlayingText = nowPlayingText + album;
						if (showArtist)
						{
							nowPlayingText = nowPlayingText + ", " + artist;
						}
						if (showYear)
						{
							nowPlayingText = nowPlayingText + ", " + year;
						}
					}
					else if (showArtist)
					{
						nowPlayingText = nowPlayingText + artist;
						if (showYear)
						{
							nowPlayingText = nowPlayingText + ", " + year;
						}
					}
					else if (showYear)
					{
						nowPlayingText = nowPlayingText + year;
					}

					nowPlayingText = nowPlayingText + ")";
				}

				// Add name if available
				if (item.hasShareableUri())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + item.getUri();
				}
			}
			else
			{
				// With no title, the URI stands in as the name.
				String name = item.getUri();
				if (name != null && name.length() > 0)
				{
					nowPlayingText = prefix + " " + item.getUri();
				}
			}
		}

		return nowPlayingText;

	}

	/**
	 * Asks SetRingtoneService to make the track at position the ringtone, notification or alarm
	 * sound named by type. Each failed check shows its own long toast and returns: no mounted
	 * external storage, no playlist, an index outside the playlist or a null item, and a live
	 * stream. The outcome arrives later as a RINGTONE_SET or ERROR broadcast to
	 * setRingtoneReceiver.
	 */
	private void setAsSound(int position, int type)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// Fail immediately if no external storage mounted
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		// isValidIndex keeps getItem from being called with an out-of-range position; an invalid
		// one leaves item null and ends in the toast below.
		if (playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);
		}

		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// A live stream is rejected for every sound type.
		if (item.getTrackType().isLiveStream())
		{
			Toast.makeText(this, 
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 
					Toast.LENGTH_LONG).show();
			return;
		}

		// Ringtones can't be set on devices without a phone radio
		TelephonyManager phoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// noPhone is true only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a null
		// manager counts as having a phone.
		boolean noPhone = (phoneManager != null && phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
		// The service is started unless there is no phone radio and the type is ringtone, so
		// notification and alarm sounds still go through on devices without a phone.
		if (!noPhone || type != RingtoneManager.TYPE_RINGTONE)
		{
			// Invoke service to set ringtone
			final Intent intent = new Intent(this, SetRingtoneService.class);
			// Item, playlist folder and sound type travel as extras under
			// SetRingtoneService-prefixed keys.
			intent.putExtra("com.mivorio.dev245803.app290233.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev245803.app290233.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			intent.putExtra("com.mivorio.dev245803.app290233.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		else
		{
			// Warn that ringtones can't be set without a phone radio
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the cached playlist file, with maxAgeMillisecs bounding
	 * how old the cache may be. onCreate passes 0 instead of one day while track info is showing
	 * or pending. Radio40261PlaylistManagerReceiver handles the PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// Invoke service to load playlist
		final Intent intent = new Intent(
				"com.mivorio.dev245803.app290233.Radio40261.PlaylistManager.action.LOAD", 
				null, 
				Radio40261.this, 
				Radio40261_PlaylistManager.class);
		// The same file name that expandPlaylist and savePlaylist pass, so all three manager
		// actions work on one cache file.
		intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.FILENAME", "Radio40261_playlist.json");
		// Sent as a long; onCreate passes 86400000 (24 × 60 × 60 × 1000 ms, one day) or 0, and
		// onRestart passes the one-day value.
		intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Attaches the playlist to the list: the first call creates a PlaylistAdapter, and later calls
	 * hand the current playlist to the existing adapter. It then scrolls to the listIndex and
	 * listTop that savePlaybackState wrote, defaulting to the top. A null view skips both steps.
	 */
	void setupListAdapter(ListView view)
	{
		if (view != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio40261));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					// Reusing the adapter keeps the list's adapter object the same when a reloaded
					// or expanded playlist replaces the old one.
					adapter.setPlaylist(playlist);
				}
			}

			// Restore saved scroll position
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				// setSelectionFromTop puts row index at top pixels from the list's top edge,
				// restoring the partial scroll of the first visible row.
				getListView().setSelectionFromTop(index, top);
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's current playlist,
	 * which may be a different object, then stores it under PLAYLIST_MODE. A null or empty message
	 * skips the toast, as the options menu uses it.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message)
	{
		// Update playlist object
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
		}

		// Update playing playlist if available
		Playlist playingPlaylist = null;
		if (audioService != null)
		{
			playingPlaylist = audioService.getPlaylist();
		}
		if (playingPlaylist != null)
		{
			playingPlaylist.setPlaylistMode(mode);
		}

		// A named preferences file, not getPreferences, so any activity opening that name sees the
		// same mode; getPreferences would use a file private to this class.
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev245803.app290233.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously before the toast, so the value is stored by the time
				// this method returns.
				editor.commit();
			}
		}

		// Display confirmation
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat: service first, then the activity's playlist,
	 * then REPEAT_MODE in the shared preferences file and an optional toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		// Update audio service if applicable
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		// Update playlist object
		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev245803.app290233.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Display confirmation
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts from
	 * this app reach it; earlier versions use the two-argument call, which has no such flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Empty or null text shows nothing; the Toast is created once with empty text and then reused.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shows pause instead of play only when the caller says playback is running and the service's
	 * playlist is this one; otherwise play is shown. The button views are looked up on first use
	 * if onCreate did not find them.
	 */
	void updatePlayPauseButtons(boolean showPause)
	{
		// Only want to show pause button if this playlist is playing,
		// otherwise just show play button.
		showPause = showPause && isPlayingOurPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if the cache service holds a file for the given URI
	boolean isCached(String uri)
	{
		// The null and empty checks run first, so getFilePath is only asked about a real URI;
		// without a cache service the answer is false.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Plays the playlist entry at index: it becomes the current index, the playlist is pushed to
	 * the service, autoplay is switched off, and a play intent carrying TRACK_INDEX is started.
	 * The item is read through the adapter, so index must be a valid adapter position. Without a
	 * service object nothing is started.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// Setting the index before pushing the playlist means the service receives it with
			// this track already current.
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.applyPlaylist();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, 
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev245803.app290233.extra.TRACK_INDEX", index);
				startService(intent);

				// Reset track title view so it is looked up again
				trackTitleView = null;

				// If not yet bound, the same intent is used to bind, and the UI waits for the
				// connection; otherwise the UI is refreshed at once.
				if (!serviceBound)
				{
					// If service not bound yet, bind to it
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					// If service already bound, update UI
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping the current track.
	 * If the service holds some other playlist that isSameAs the new one, its current index is
	 * carried over. When that index is -1 or points in the new playlist at a different item than
	 * the service's current one, the item is searched for first by item and then by name. If the
	 * service holds an unrelated playlist, the method returns without touching the service.
	 */
	void applyPlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			// isIdentical compares against this activity's own field, while the parameter may be a
			// newly loaded or expanded copy of it.
			if (oldPlaylist != null)
			{

				// If old playlist isn't this activity's playlist...
				if (!oldPlaylist.isIdentical(this.playlist))
				{
					// But it looks the same...
					if (oldPlaylist.isSamePlaylist(playlist))
					{
						// Try to preserve current index, adjusting as needed if playlist changed.
						int index = oldPlaylist.getCurrentIndex();
						// Example: the service was at index 4, but after expansion item 4 is a
						// different track; the index is then searched again, first by item, then
						// by URI, and stays -1 if neither finds it.
						if (index == -1
								|| !AudioItem.isSameItem(playlist.getItem(index), audioService.getCurrentItem()))
						{
							// Current index not set or differs from service's idea - try again to find index
							AudioItem item = audioService.getCurrentItem();
							index = -1;
							if (item != null)
							{
								index = playlist.indexOf(item);
								if (index == -1)
								{
									index = playlist.indexOfUri(item.getUri());
								}
							}
						}
						// A -1 from the search fails isValidIndex, so the new playlist keeps its
						// own current index.
						if (playlist.isValidIndex(index))
						{
							playlist.setCurrentIndex(index);
						}
					}
					else
					{
						// Old playlist isn't this playlist and looks different.
						// Keep playlist that's actually in use.
						return;
					}
				}
				// Pick up state of playing playlist
				playlist.setPlaybackState(audioService.getState());
			}
			// Reached when the service held no playlist, held this one, or held a matching one.
			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
		}
	}

	/**
	 * Finds the time view lazily; if the layout lacks it the text is dropped.
	 */
	void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException, and setAsSound only passes the three handled ones.
	 */
	private String getSoundTypeName(int type)
	{
		String typeName;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState can carry it and
	 * onCreate can set it again.
	 */
	void setTrackTitle(String status)
	{
		statusText = status;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(status);
		}
	}

	/**
	 * Asks the manager to expand the playlist from the track resource arrays and save the result
	 * to the JSON cache. The playlist is built without setTracks, unlike in onCreate; the
	 * array ids go as separate extras instead. Refresh progress stays up until PLAYLIST_EXPANDED
	 * or ERROR_EXPANDING hides it. If build() yields null, the playlist already held is shown
	 * again.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev245803.app290233.Radio40261.PlaylistManager.action.EXPAND", 
				null, 
				Radio40261.this, 
				Radio40261_PlaylistManager.class);

		// Same folder, modes and owner as the playlist onCreate builds, but without tracks; the
		// manager receives the array ids below to fill it.
		Playlist tempPlaylist = new PlaylistBuilder(this)
		.setFolder("Radio40261/radio_playlist_290233_245803_40261")
		.setLoadMode(LoadMode.AUTOMATIC)
		.setPlaylistMode(getPlaybackMode())
		.setRepeatMode(RepeatMode.OFF)
		.setOwner(getClass().getName())
		.build();
		if (tempPlaylist != null)
		{
			intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST", tempPlaylist);
			intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40261_track_files);
			intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40261_track_titles);
			intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40261_track_descriptions);
			intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40261_track_types);
			intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.FILENAME", "Radio40261_playlist.json");
			// Asks the manager to write the expanded playlist to the JSON file, so a later
			// onCreate can load it within the one-day window.
			intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			// Shown only after the intent is sent; if the menu is not ready yet the request waits
			// in refreshInProgress.
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			// Keeps the list attached to the playlist already held.
			setupListAdapter(getListView());
		}
	}

	/**
	 * Picks the shuffle mode from the activity's playlist, else from the service, else SEQUENTIAL.
	 * During onCreate, before the playlist is built, the result comes from the service if it is
	 * already set and otherwise is SEQUENTIAL.
	 */
	final PlaylistMode getPlaybackMode()
	{
		PlaylistMode playbackMode = null;
		if (playbackMode == null) {
			if (playlist != null)
			{
				playbackMode = playlist.getPlaylistMode();
			}
			else
			{
				if (audioService != null)
				{
					playbackMode = audioService.getPlaylistMode();
				}
				else
				{
					playbackMode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return playbackMode;
	}

	/**
	 * Records the first visible row and its pixel offset, plus the player state and current track
	 * when a playlist exists, in this activity's private preferences. Example: row 7 scrolled 30
	 * pixels up gives listIndex 7 and listTop -30, which setupListAdapter feeds back to
	 * setSelectionFromTop. An empty list stores top 0.
	 */
	private void savePlaybackState()
	{
		// Save list state
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null ? 0 : view.getTop());

		// Save list index, current track and playback state in preferences
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit is synchronous, so onPause has written the values before it returns.
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is set, this activity has a playlist and the service's playlist
	 * isSamePlaylist with it; the buttons, the menus and the UI update all rely on it.
	 */
	final boolean isPlayingOurPlaylist()
	{
		if (audioService != null && playlist != null)
		{
			Playlist playingPlaylist = audioService.getPlaylist();
			return playlist.isSamePlaylist(playingPlaylist);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Builds the ACTION_SEND text in three tiers: the service's now-playing text plus a shareable
	 * URI when it has a track, otherwise the playlist's current item through buildNowPlayingText,
	 * otherwise "<listening_to> <activity title>". The last tier also covers an empty result from
	 * either of the first two.
	 */
	private Intent buildShareIntent()
	{
		String popupText = "";

		// If service is actively playing, show now playing text
		if (audioService != null && audioService.hasTrack())
		{
			String title = audioService.getNowPlayingText();
			// The service's no_track placeholder is skipped, so it is never shared as a title.
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			{
				popupText = getString(R.string.listening_to) + " " + title;
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasShareableUri())
			{
				if (popupText.length() > 0)
				{
					popupText = popupText + " ";
				}
				popupText = popupText + item.getUri();
			}
		}

		// Otherwise use the playlist's current item if one is selected
		else if (playlist != null)
		{
			int index = playlist.getCurrentIndex();
			// -1 means no current item, which leaves the text empty for the fallback.
			if (index != -1)
			{
				AudioItem item = playlist.getCurrentItem();
				popupText = buildNowPlayingText(item);
			}
		}

		if (popupText.length() == 0)
		{
			String appName = ActivityHelper.getActivityTitle(this, actionBarTheme);
			popupText = getString(R.string.listening_to) + " " + appName;
		}

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, popupText);

		return shareIntent;
	}

	/**
	 * Acts only once both exist; the time view is made visible so it is left shown when the
	 * repeater stops.
	 */
	void stopProgressAndShowTime()
	{
		if (progressController != null && timeCurrentView != null)
		{
			progressController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With the refresh item available the spinner replaces it at once and any pending flag is
	 * cleared; otherwise the request is kept in refreshInProgress until onCreateOptionsMenu runs.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	/**
	 * Clears the spinner and any pending request; onStop calls it on every stop.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Sets the bar to 0 and the time to "0:00"; the bar is looked up lazily and a missing one is
	 * skipped.
	 */
	void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		// Reset time display
		setTimeText("0:00");
	}

	/**
	 * Refreshes title, time and play/pause state from the service, but only when it is playing
	 * this activity's playlist. The title is written only when trackTitleView is null, which is
	 * why playTrack and onStop clear it. A position of -1 shows "0:00". While playing,
	 * positionUpdater is posted to run one second later on the time view.
	 */
	final void updatePlaybackUi()
	{
		if (audioService != null && isPlayingOurPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						// Needs the time view already found; setTimeText above has looked it up
						// when the layout has one.
						timeCurrentView.postDelayed(positionUpdater, 1000L);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Sends the current playlist to the manager for writing to the shared JSON file; onStop calls
	 * this for expandable playlists unless the manager reports a save in progress.
	 */
	final void savePlaylist()
	{
		// Invoke service to save playlist
		final Intent intent = new Intent(
				"com.mivorio.dev245803.app290233.Radio40261.PlaylistManager.action.SAVE",
				null, 
				Radio40261.this, 
				Radio40261_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.FILENAME", "Radio40261_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	void startProgressUpdates()
	{
		if (progressController != null)
		{
			progressController.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The tracker hears of the back press before super, which may finish the activity.
	 */
	@Override
	public void onBackPressed()
	{
		ActivityTracker.activityBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop go to the service as intents
	 * when it is set; previous and next go to the service only when it is playing this playlist,
	 * and otherwise just move the playlist's index and redraw the list. The shuffle and repeat
	 * boxes toggle modes with a confirming toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			// Service buttons
			if (v.getId() == R.id.play)
			{
				if (audioService != null)
				{
					// The service gets this playlist before play, so the button starts this list
					// even if another one was playing.
					audioService.setPlaylist(playlist);
					audioService.applyPlaylist();

					Intent intent = new Intent(audioService.getPlayAction(), null, 
							this, audioService.getClass());
					// Plays from the current index; without a playlist index 0 is sent.
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app290233.extra.TRACK_INDEX", index);
					// The same PLAYER_TYPE value that onStart sends with its bind intent.
					intent.putExtra("com.mivorio.dev245803.app290233.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}

			else if (v.getId() == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, 
							this, audioService.getClass());
					startService(intent);
				}
			}

			else if (v.getId() == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass());
					startService(intent);
				}
			}

			else if (v.getId() == R.id.prev)
			{
				// isPlayingOurPlaylist also confirms audioService is non-null before its action is
				// read.
				if (isPlayingOurPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, 
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Move index back
					playlist.previous();

					// Refresh list view
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					// Redrawing the adapter makes the rows reflect the moved index.
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (v.getId() == R.id.next)
			{
				if (isPlayingOurPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, 
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Move index forward
					playlist.advance(AdvanceMode.MANUAL);

					// Refresh list view
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (v.getId() == R.id.indicator_shuffle_box)
			{
				// Any mode other than SEQUENTIAL, including null, turns shuffle off.
				PlaylistMode playlistMode = getPlaybackMode();
				if (playlistMode == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			}

			else if (v.getId() == R.id.indicator_repeat_box)
			{
				// Toggle between repeat modes
				RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the cycle starts
				// from OFF, so the first press sets ONE_TRACK.
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;
				default:
					break;
				}
			}
		}
	}

	// Context menu groups
	private static final int Menu_Ringtone = 1;
	/**
	 * Group ids tell which context-menu action was chosen, while the item id carries the list row;
	 * onCreateContextMenu adds items this way and onContextItemSelected reads both back.
	 */
	private static final int Menu_Notification_Sound = 2;
	private static final int Menu_Alarm_Sound = 3;
	private static final int Menu_Share = 4;
	private static final int Menu_Info = 6;
	private static final int Menu_Download_And_Play = 11;
	private static final int Menu_Download = 12;
	private static final int Menu_Cancel_Download = 13;
	private static final int Menu_Set_Next = 14;
	private static final int Menu_Play = 15;
	private static final int Menu_Pause = 16;
	private static final int Menu_Stop = 17;
	private static final int Menu_Reset = 18;
	private static final int Menu_Delete_From_Cache = 19;

	/**
	 * Turns a context-menu choice into an action on the playlist entry at listOffset plus the item
	 * id. Playback actions apply only to the current track of the playing playlist; cache actions
	 * use the bound cache service when present and otherwise send an intent to AudioCacheService.
	 * Item id -1 and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = true;

		int position = item.getItemId();
		if (position != -1)
		{
			// Adjust for page if one selected
			position = listOffset + position;

			switch (item.getGroupId())
			{
			case Menu_Ringtone:
				if (ringtoneEnabled)
				{
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case Menu_Notification_Sound:
				if (notificationSoundEnabled)
				{
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case Menu_Alarm_Sound:
				if (alarmSoundEnabled)
				{
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;

			// Share builds the same text as buildNowPlayingText with the app-title fallback, but
			// for the chosen row rather than the playing track.
			case Menu_Share:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String popupText = buildNowPlayingText(audioItem);
							if (popupText.length() == 0)
							{
								String appName = ActivityHelper.getActivityTitle(this, actionBarTheme);
								popupText = getString(R.string.listening_to) + " " + appName;
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, popupText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			// Set-next and play both start the chosen track at once through playTrack.
			case Menu_Set_Next:
				playTrack(position);
				break;

			case Menu_Play:
				playTrack(position);
				break;

			case Menu_Pause:
				if (audioService != null && playlist != null)
				{
					Playlist playingPlaylist = audioService.getPlaylist();
					// isCurrentIndex means only the row the service is on can be paused; other
					// rows are ignored.
					if (playlist.isSamePlaylist(playingPlaylist) && playlist.isCurrentIndex(position))
					{
						audioService.applyPlaylist();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, 
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case Menu_Stop:
				if (audioService != null && playlist != null)
				{
					Playlist playingPlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(playingPlaylist) && playlist.isCurrentIndex(position))
					{
						audioService.applyPlaylist();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, 
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Reset rewinds the service's track when this row is the one playing and, when the
			// cache service is bound, sets the stored progress for the row's URI to 0.
			case Menu_Reset:
				if (audioService != null && playlist != null)
				{
					boolean updated = false;
					Playlist playingPlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(playingPlaylist) && playlist.isCurrentIndex(position))
					{
						audioService.applyPlaylist();
						audioService.setAutoPlay(false);
						audioService.resetTrack();

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						updated = true;
					}
					// Any change redraws the list so the row's progress display updates.
					if (updated)
					{
						// Force progress update
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case Menu_Download_And_Play:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					// Only downloadable, non-live items are fetched; the third download argument
					// true matches AUTOPLAY true in the fallback intent.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.getUri(), false, true);
						}
						else
						{
							// Invoke service to download/cache track for playing
							Intent intent = new Intent("com.mivorio.dev245803.app290233.AudioCache.action.DOWNLOAD", null, this,
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev245803.app290233.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;

			case Menu_Download:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					// Same checks as download-and-play, with playing after download turned off in
					// both paths.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.getUri(), false, false);
						}
						else
						{
							// Invoke service to download/cache track
							Intent intent = new Intent("com.mivorio.dev245803.app290233.AudioCache.action.DOWNLOAD", null, this,
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev245803.app290233.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case Menu_Cancel_Download:
				if (playlist != null)
				{
					// Cancel has no intent fallback, so it does nothing without a bound cache
					// service.
					if (audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				break;

			case Menu_Delete_From_Cache:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.getUri());
						}
						else
						{
							// Invoke service to delete track from cache
							Intent intent = new Intent("com.mivorio.dev245803.app290233.AudioCache.action.DELETE", null, this,
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			// In both branches the item is stored and the progress dialog shown; onPrepareDialog
			// then picks the loader by track type.
			case Menu_Info:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioItem.getTrackType().isLiveStream())
						{
							// Save current item for using it in callback
							trackInfoItem = audioItem;

							// Pop up progress dialog if not already shown
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
						else
						{
							trackInfoItem = audioItem;

							// Pop up progress dialog if not already shown
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				break;

			default:
				handled = super.onContextItemSelected(item);
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Ids for showDialog; onCreateDialog builds each once and onPrepareDialog refreshes it each
	 * time it is shown.
	 */
	static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Sets up the layout, buttons, theme and context menu, restores saved state, then gets a
	 * playlist. If the manager is idle, an expandable playlist is loaded from the cache and
	 * arrives by broadcast, and any other one is built from the track arrays and attached at once.
	 * If the manager is already loading, its broadcast delivers the result and only the refresh
	 * flags and spinner are set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// The radio control layout replaces the stub; if inflation yields nothing the stub is
			// hidden.
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps its own root id.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Each button gets this activity as its click listener; missing buttons are skipped.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Look up action bar theme if not set yet
		if (actionBarTheme == -1)
		{
			actionBarTheme = ActivityHelper.getThemeId(this);
		}
		// Set theme
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			ActivityHelper.setHomeButtonEnabled(bar, false);
			ActivityHelper.applyTheme(bar, actionBarTheme);
		}

		final ListView listView = getListView();

		// Set context menu creator
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			backgroundImage.setImageResource(R.drawable.radio40261_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
		{
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		// Restore track info dialog and refresh state
		boolean trackInfoPending;
		// trackInfoPending is true when a lookup was in flight (GettingTrackInfo saved) or the
		// dialog was open; it forces a fresh playlist load below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// The title view exists after setContentView, so the saved status is shown before
				// any service reply.
				setTrackTitle(statusText);
			}
			// A spinner request pending at save time is replayed once the options menu exists.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		// isLoading keeps recreation from starting a second load while one is running.
		if (!Radio40261_PlaylistManager.isLoading(this))
		{
			// Check availability of cached playlist and load it if present
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio40261_track_types,
					R.array.Radio40261_track_files);

			if (playlistExpandable)
			{
				// Expandable playlists get the refresh action in the options menu.
				needRefreshAction = true;
				// Use cached playlist if less than 1 day old, unless track info is being shown
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// Without expandable arrays the playlist comes straight from the resources and the
				// list is attached immediately, with no manager round trip.
				playlist = new PlaylistBuilder(this)
				.setFolder("Radio40261/radio_playlist_290233_245803_40261")
				.setTracks(this,
						R.array.Radio40261_track_files,
						R.array.Radio40261_track_titles,
						R.array.Radio40261_track_descriptions,
						R.array.Radio40261_track_types)
				.setLoadMode(LoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaybackMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();

				setupListAdapter(listView);
			}
		}
		else
		{
			// Only a fresh start recomputes the flags here; after recreation they came from the
			// bundle.
			if (savedInstanceState == null)
			{
				needRefreshAction = Playlist.isExpandable(this,
						R.array.Radio40261_track_types,
						R.array.Radio40261_track_files);

				playlistExpandable = needRefreshAction;
			}

			// An expansion still running after recreation gets its spinner back.
			if (Radio40261_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys control music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.activityCreated(this);

		// Signal app to set itself up
		UiHelper.init(this);
	}

	/**
	 * Adds the Info entry when the row has an item, plus the enabled sound and share entries, each
	 * with the row's adapter position as item id. listOffset is added here only for the lookup and
	 * added again in onContextItemSelected. Rows outside the playlist get no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());

				menu.add(Menu_Info, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled)
			{
				menu.add(Menu_Ringtone, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled)
			{
				menu.add(Menu_Notification_Sound, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled)
			{
				menu.add(Menu_Alarm_Sound, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(Menu_Share, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds the track-info dialog, the about dialog or an indeterminate progress dialog; each
	 * listener receives this activity. trackInfoView is kept so onPrepareDialog can fill it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(R.string.ok, new Radio40261DialogClickListener(this))
			.setOnCancelListener(new Radio40261DialogCancelListener(this))
			.create();
			break;

		case DIALOG_ABOUT:
			dialog = AboutDialogs.createAboutDialog(this);
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Radio40261LookupCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Inflates the radio menu, then the default menu. The share action, when enabled, gets its
	 * intent from buildShareIntent at creation time. The refresh item is kept only when
	 * needRefreshAction is set, and a pending spinner request is replayed through
	 * showRefreshProgress, which clears it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(buildShareIntent());
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the track-info loader and drops the item, the service reference and the background
	 * drawables so they are not held after destruction.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityTracker.activityDestroyed(this);

		super.onDestroy();

		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Plays the tapped row; the index is the row plus listOffset, and negative indices are
	 * ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Play selected track
		int index = listOffset + position;
		if (index >= 0)
		{
			playTrack(index);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Handles stop, refresh, share, shuffle, repeat and go-to-current; anything left unhandled
	 * goes to ActivityHelper.handleOptionsItem and then to super. The shuffle cases change the
	 * mode but leave handled false, so those items also reach that fallback. Repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		// Scroll position and current track are saved first, so setupListAdapter can restore the
		// scroll once the expanded playlist arrives.
		case R.id.refresh:
			// Save playback state before refreshing
			savePlaybackState();

			// Expand new playlist in background
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			// Shows a fixed toast only.
			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}

		if (!handled)
		{
			handled = ActivityHelper.handleOptionsItem(this, item);
			if (!handled)
			{
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	/**
	 * Saves the list position and playback state whenever the activity leaves the foreground, and
	 * resets configurationChanging, which onRetainNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause()
	{
		ActivityTracker.paused();
		ActivityTracker.activityPaused(this);

		super.onPause();

		savePlaybackState();

		configurationChanging = false;
	}

	/**
	 * Fills a dialog each time it is shown. For DIALOG_TRACK_INFO it writes the title, or no_title
	 * when empty, and shows the artist, album, year, stream and description sections only when
	 * their values are non-empty. For DIALOG_GETTING_TRACK_INFO it starts the loader for
	 * trackInfoItem, so every show of the progress dialog starts a new lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Nothing is filled unless showingTrackInfo is set.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					// Show title
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.no_title));
						}
					}

					// Show or hide artist depending on whether one is known

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore last scroll position
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posting defers the scroll until after this pass, once the newly
								// set description can be laid out.
								scrollView.post(new Radio40261ScrollRunnable(this, scrollView));
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Live streams are queried by URI through SourceInfoLoader; other tracks are read
				// from an asset or from a file.
				if (item.getTrackType().isLiveStream())
				{
					// Start live stream info loading task
					trackInfoItem = item;
					Radio40261StreamInfoCallback callback =
							new Radio40261StreamInfoCallback(this, item);
					SourceInfoLoader sourceLoader = new SourceInfoLoader(callback);
					loadTask = sourceLoader;
					sourceLoader.execute(new String[] { item.getUri() });
				}
				else
				{
					trackInfoItem = item;

					Radio40261TrackInfoCallback callback =
							new Radio40261TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						// Load track info from the app's assets
						AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
						loadTask = assetLoader;
						try
						{
							String trackFilename = item.getUri();
							String playlistFolder = playlist != null ? playlist.getFolder()
									: "Radio40261/radio_playlist_290233_245803_40261";
							// Asset paths are relative to the playlist folder: URI "track.mp3"
							// with folder "Radio40261/radio_playlist_290233_245803_40261" opens
							// "Radio40261/radio_playlist_290233_245803_40261/track.mp3"; an empty
							// folder leaves the URI as is.
							if (playlistFolder != null && !"".equals(playlistFolder))
							{
								trackFilename = playlistFolder + "/" + trackFilename;
							}
							assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(trackFilename) });
						}
						catch (IOException e)
						{
							// On an open failure the loader never starts, so the task and item are
							// cleared and Radio40261TrackInfoRunnable is posted to run after this
							// callback returns.
							e.printStackTrace();
							loadTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Radio40261TrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						FileLoadTask fileLoader = new FileLoadTask(callback);
						loadTask = fileLoader;
						fileLoader.execute(new String[] { item.getUri() });
					}
				}
			}
			else
			{
				// With no pending item the error runnable is posted rather than run, so it runs
				// after the dialog has been prepared.
				if (handler != null)
				{
					handler.post(new Radio40261ErrorRunnable(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * After returning from the background, an expandable playlist follows the manager's last
	 * status: EXPANDED triggers a new expansion and SAVED reloads the cache with the one-day
	 * limit; other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			ActivityTracker.restarted();

			// Process latest playlist task status
			PlaylistStatus status = Radio40261_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// Expand new playlist
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load cached playlist
				loadPlaylist(86400000L); // Use cached playlist if less than 1 day old
			}
		}
	}

	/**
	 * Scroll state held from onRestoreInstanceState until onResume applies and clears it.
	 */
	private Parcelable listState;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Delay setting list view state until onResume
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Restore any saved scroll position
		if (listState != null)
		{
			// Applied in onResume, after onCreate has attached the adapter when the playlist was
			// built directly.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.activityResumed(this);
	}

	/**
	 * Set true in onRetainNonConfigurationInstance and reset in onPause.
	 */
	private boolean configurationChanging = false;

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list's scroll state, the track-info flags and fields, the refresh flags and the
	 * status text under the keys that onCreate and onRestoreInstanceState read back.
	 * GettingTrackInfo is written only when a lookup is pending, so its absence restores as null.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Save scroll position so it can be restored
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		// Save track info dialog status
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// Save scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// Read from the live scroll view so the saved offset is the current one, not the
				// value from the last restore.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService at most once per start, registers the audio, ringtone and playlist
	 * receivers, and refreshes the UI. The bind intent uses the START action and the same
	 * PLAYER_TYPE value as the play button.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		ActivityTracker.activityStarted(this);

		// Setup action bar's theme
		ActivityHelper.updateActionBar(getSupportActionBar(), actionBarTheme);

		// Get current player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to local service
		if (!serviceBound)
		{
			if (!bindRequested)
			{
				bindRequested = true;
				Intent intent = new Intent("com.mivorio.dev245803.app290233.audio.action.START", null, Radio40261.this,
						AudioService.class);
				intent.putExtra("com.mivorio.dev245803.app290233.extra.PLAYER_TYPE", 3);
				// BIND_AUTO_CREATE creates the service if needed; audioConnection is told when the
				// connection is made.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null)
		{
			// Register receiver to get status broadcasts from service
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app290233.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app290233.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app290233.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app290233.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app290233.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio40261AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerAppReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Register receiver to get status of set ringtone broadcasts
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app290233.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev245803.app290233.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio40261SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
			{
				registerAppReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Register receiver to get status of loaded playlists
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app290233.Radio40261.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app290233.Radio40261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app290233.Radio40261.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev245803.app290233.Radio40261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev245803.app290233.Radio40261.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio40261PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerAppReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Ensure UI reflects service status
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is running, cancels
	 * backgroundTask, unbinds and unregisters, and clears cached views so the next start finds
	 * them again and rewrites the title. The refresh spinner is hidden as well.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio40261_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// Stop loading task if running
		if (backgroundTask != null)
		{
			// Cancel loading task
			backgroundTask.cancel(true);
			backgroundTask = null;
		}

		if (serviceBound)
		{
			// Detach from the service
			unbindService(audioConnection);
			// Both flags reset so onStart binds again on the next start.
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityTracker.stopped();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
