/*
 * Shows a radio playlist in a list screen and drives playback through a bound AudioService by
 * sending it action intents, while a set of broadcast receivers registered in onStart feed state
 * back into the screen. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded, expanded and saved through the Radio40263_PlaylistManager service, with a
 * spinner on the refresh menu item while that runs. Row context menus encode the list position as
 * the item id and the action as the group id. Track info is fetched in two dialog steps: a
 * progress dialog whose preparation starts a loader task, and an info dialog filled from the
 * trackInfo fields. Screen state, including those fields and the list scroll position, is saved
 * and restored across recreation and stop/start.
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

public class Radio40263 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * ActivityTracker is told about the back press before the default handling runs, because that
	 * handling may finish the activity.
	 */
	@Override
	public void onBackPressed() {
		ActivityTracker.activityBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Posted on timeView one second ahead by updatePlaybackUi whenever the service reports it is
	 * playing.
	 */
	Runnable progressTicker = new Radio40263ProgressTask(this);

	/**
	 * Dispatches the transport and mode buttons by view id; a null view is ignored. Play, pause
	 * and stop only act when the service is connected; prev and next fall back to moving the local
	 * selection when this playlist is not the one the service plays.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();

		if (id == R.id.play) {
			// The service is handed this playlist and told to apply it before the play intent is
			// sent, so the intent's track index refers to this list and not to whatever the
			// service held before.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.applyPlaylist();
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// With no playlist the index sent is 0; a current index of -1 from the playlist is
				// passed through unchanged.
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev245803.app290233.extra.TRACK_INDEX", trackIndex);
				// The same player-type value is sent with the bind intent in onStart.
				intent.putExtra("com.mivorio.dev245803.app290233.extra.PLAYER_TYPE", 3);
				startService(intent);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// isPlaylistActive is true only when audioService and playlist are both non-null, so
			// the service calls in this branch need no separate null check.
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				// Move selection back one track
				playlist.previous();
				// Rows are redrawn so the moved current track shows in the list; nothing is sent
				// to the service in this branch.
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				// Move selection forward one track
				playlist.advance(AdvanceMode.MANUAL);
				// Same redraw as for prev, after the playlist advanced in MANUAL mode.
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle_box) {
			// Any mode other than SEQUENTIAL counts as shuffle on, so a press from SHUFFLE sets
			// SEQUENTIAL and a press from SEQUENTIAL sets SHUFFLE.
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
			} else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
			}
		}
		else if (id == R.id.indicator_repeat_box) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle starts
			// from OFF, so the first press sets ONE_TRACK on the service only.
			RepeatMode mode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		// The item id is the row position given to menu.add in onCreateContextMenu; -1 marks an
		// item this class did not add, so it goes to the default handling.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		// listOffset is only read in this class and stays at its default 0, so row 3 maps to
		// playlist index 3.
		int index = listOffset + position;
		boolean handled = true;
		AudioItem item = null;
		switch(menuItem.getGroupId()) {
			// Each sound entry re-checks its enabled flag, so a menu item reaching here while the
			// flag is off does nothing but still counts as handled.
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (notificationEnabled) {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (alarmEnabled) {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Share builds its text from the selected row, not from the track the service is
			// playing; createShareIntent covers the playing track for the options menu.
			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						item = playlist.getItem(index);
						if (item != null) {
							String text = buildNowPlayingText(item);
							// buildNowPlayingText returns an empty string when the item has
							// neither a title nor a uri, and the activity title is used instead.
							if (text.length() == 0) {
								String title = ActivityHelper.getActivityTitle(this, actionBarColor);
								text = this.getString(R.string.listening_to) + " " + title;
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_attached_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// The chosen item is parked in infoItem and the progress dialog is opened;
			// onPrepareDialog for that dialog id starts the loader that reads infoItem.
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						item.getTrackType().isLiveStream();
						infoItem = item;
						showDialog(DIALOG_ID_GET_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_PLAY_NOW:
				playTrack(index);
				break;
			case CONTEXT_MENU_PLAY_NEXT:
				playTrack(index);
				break;
			// Only downloadable items that are not live streams are fetched. A connected cache
			// service is called directly; otherwise AudioCacheService is started with a DOWNLOAD
			// intent, which also creates the service if needed.
			case CONTEXT_MENU_DOWNLOAD_PLAY:
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.getUri(), false, true);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev245803.app290233.AudioCache.action.DOWNLOAD",
										null, this, AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", item.getUri());
								serviceIntent.putExtra("com.mivorio.dev245803.app290233.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			// Same as the download-and-play case except that the third download argument and the
			// AUTOPLAY extra are false.
			case CONTEXT_MENU_DOWNLOAD_CACHE:
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.getUri(), false, false);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev245803.app290233.AudioCache.action.DOWNLOAD",
										null, this, AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", item.getUri());
								serviceIntent.putExtra("com.mivorio.dev245803.app290233.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			// Cancelling needs a connected cache service; unlike download and delete there is no
			// intent fallback, so with no connection the entry does nothing.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.getUri());
					}
				}
				break;
			// Delete uses the connected cache service when present and otherwise starts
			// AudioCacheService with a DELETE intent for the item uri.
			case CONTEXT_MENU_DELETE_DOWNLOAD:
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item.getUri());
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev245803.app290233.AudioCache.action.DELETE",
									null, this, AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev245803.app290233.extra.FROM_URI", item.getUri());
							startService(serviceIntent);
						}
					}
				}
				break;
			// When the row is the current item of the playlist the service is playing, the service
			// first resets its track with autoplay off; in both branches the cached progress for
			// the item's uri is set to 0 and rows are redrawn. Without a cache service, only the
			// first branch still resets the track.
			case CONTEXT_MENU_CLEAR_DOWNLOAD_STATUS:
				boolean updateUi = false;
				if (audioService != null && playlist != null) {
					Playlist aPl = audioService.getPlaylist();
					if (playlist.isSamePlaylist(aPl) && playlist.isCurrentIndex(index)) {
						audioService.applyPlaylist();
						audioService.setAutoPlay(false);
						audioService.resetTrack();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}
						updateUi = true;
					} else if (audioCacheService != null){
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						updateUi = true;
					}
					if (updateUi) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Pause and stop only act on the row that is current in the playlist the service is
			// playing; on any other row they do nothing.
			case CONTEXT_MENU_PAUSE_PLAY:
				if (audioService != null && playlist != null) {
					Playlist aPl = audioService.getPlaylist();
					if (playlist.isSamePlaylist(aPl) && playlist.isCurrentIndex(index)) {
						audioService.applyPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
				}
				break;
			case CONTEXT_MENU_STOP_PLAY:
				if (audioService != null && playlist != null) {
					Playlist aPl = audioService.getPlaylist();
					if (playlist.isSamePlaylist(aPl) && playlist.isCurrentIndex(index)) {
						audioService.applyPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(menuItem);
				break;
		}
		return handled;
	}

	/**
	 * Builds the screen: inflates the radio controls into the stub, wires the three buttons to
	 * onClick, applies the action bar theme, registers the list for context menus, restores saved
	 * state and then obtains the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated controls with the root id from their own layout instead of
			// replacing it with the stub's id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// -1 marks the theme as not yet resolved, so it is looked up once per instance.
		if (actionBarColor == -1) {
			actionBarColor = ActivityHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.setHomeButtonEnabled(actionBar, false);
			ActivityHelper.applyTheme(actionBar, actionBarColor);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundView = (ImageView)findViewById(R.id.background_image);
		if (backgroundView != null) {
			backgroundView.setImageResource(R.drawable.radio40263_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB value: alpha 0x7F, about half of 255, over a dark grey, so the background image
			// shows through dimmed.
			frosting.setBackgroundColor(0x7F333333);
		}
		// True when a track info fetch or dialog was active before recreation; it changes the max
		// age passed to loadPlaylist below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved infoItem means a fetch was in progress, so the flag is true even when
			// showingTrackInfo is false.
			trackInfoPending = infoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// A spinner request that arrived before the menu existed is kept, so
			// onCreateOptionsMenu can show the spinner once the refresh item exists.
			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		// When the manager is idle the playlist source is chosen here; when it is already loading
		// or expanding, no playlist is built and the saved flags are kept.
		if (!Radio40263_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio40263_track_types,
					R.array.Radio40263_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Accept a saved playlist up to one day old
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and bound to the list at once.
				playlist = new PlaylistBuilder(this).setFolder("Radio40263/radio_playlist_290233_245803_40263")
						.setTracks(this, R.array.Radio40263_track_files,
								R.array.Radio40263_track_titles,
								R.array.Radio40263_track_descriptions,
								R.array.Radio40263_track_types)
						.setLoadMode(LoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				bindListAdapter(listView);
			}
		} else {
			// On a fresh start expandability is recomputed, and needRefresh follows it so the
			// refresh item appears only for expandable playlists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio40263_track_types,
						R.array.Radio40263_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio40263_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.activityCreated(this);
		UiHelper.init(this);
	}

	/**
	 * Adds entries only for a valid playlist index. Each uses info.position as its item id;
	 * onContextItemSelected adds listOffset back to get the playlist index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(CONTEXT_MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				// Without an item the header falls back to a generic title and the track info
				// entry is left out, while the sound and share entries still follow their flags.
				menu.setHeaderTitle(R.string.audio_context_menu_title);				
			}
			if (ringtoneEnabled) {
				menu.add(CONTEXT_MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates the about dialog, the track info dialog and the indeterminate progress dialog shown
	 * while track info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_ID_ABOUT:
				dialog = AboutDialogs.createAboutDialog(this);
				break;
			case DIALOG_ID_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill its text views and
				// onSaveInstanceState can read the scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new Radio40263OkClickListener(this))
					.setOnCancelListener(new Radio40263InfoCancelListener(this))
					.create();
				break;
			case DIALOG_ID_GET_TRACK_INFO:
				dialog = new ProgressDialog(this);
				ProgressDialog pd = (ProgressDialog)dialog;
				pd.setMessage(this.getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new Radio40263ProgressCancelListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share provider is attached only when shareActionEnabled; the refresh item is kept only when
	 * needRefresh, and a spinner deferred by showRefreshProgress is shown now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				Intent intent = createShareIntent();
				provider.setShareIntent(intent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The default menu is inflated after the share item is handled, so its items follow the
		// radio items.
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressVisible) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track info loader, drops the service and item references and detaches both
	 * drawables from the background view.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.activityDestroyed(this);
		super.onDestroy();
		if (itemTask != null) {
			itemTask.cancel(true);
			itemTask = null;
		}
		infoItem = null;
		audioService = null;
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		boolean playable = true;
		// Index can only be negative if listOffset is; with listOffset 0, row 0 plays index 0.
		int index = position + listOffset;
		if (index < 0) {
			playable = false;
		}
		if (playable) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items set handled to false to pass on to ActivityHelper.handleOptionsItem and then the
	 * default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;
			case R.id.share:
				Intent intent = createShareIntent();
				startActivity(intent);
				break;
			case R.id.refresh:
				// The scroll position is saved first so bindListAdapter can restore it when the
				// expanded playlist is bound.
				saveListPosition();
				expandPlaylist();
				break;
			// Shuffle items set the mode and still report unhandled, so they also reach
			// ActivityHelper and the default handling.
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			// With no playlist the repeat items do not change any mode and are passed on instead.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			// This item only ever shows the toast, whatever is playing.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			handled = ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Scroll position and playback state are written on every pause, and configChanging is reset;
	 * it is set to true again in onRetainNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.paused();
		ActivityTracker.activityPaused(this);
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Fills the track info dialog each time it is shown. For artist, album, year, shoutcast and
	 * description, a null or empty value hides the heading, line and text together, while a value
	 * shows all three; the title always shows, with a fallback.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String text;
		switch(id) {
			case DIALOG_ID_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv;
					// Update the track info strings
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// A missing or empty title shows the no_title string rather than blank
						// text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text = trackInfoTitle;
						} else {
							text = this.getString(R.string.no_title);
						}
						tv.setText(text);
					}
					// The same three view references are reused for each optional section below.
					View vHeader = null, vLine = null;
					vHeader = trackInfoView.findViewById(R.id.artist_heading);
					vLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (vHeader != null) {
							vHeader.setVisibility(View.VISIBLE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (vHeader != null) {
							vHeader.setVisibility(View.GONE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					
					vHeader = trackInfoView.findViewById(R.id.album_heading);
					vLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (vHeader != null) {
							vHeader.setVisibility(View.VISIBLE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (vHeader != null) {
							vHeader.setVisibility(View.GONE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					vHeader = trackInfoView.findViewById(R.id.year_heading);
					vLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (vHeader != null) {
							vHeader.setVisibility(View.VISIBLE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (vHeader != null) {
							vHeader.setVisibility(View.GONE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					vHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					vLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (vHeader != null) {
							vHeader.setVisibility(View.VISIBLE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (vHeader != null) {
							vHeader.setVisibility(View.GONE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					vHeader = trackInfoView.findViewById(R.id.description_heading);
					vLine = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (vHeader != null) {
							vHeader.setVisibility(View.VISIBLE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								// Posted rather than run here, so it runs later on the UI thread,
								// after this method returns and the dialog is on screen.
								sv.post(new Radio40263ScrollRunnable(this, sv));
							}
						}
					} else {
						if (vHeader != null) {
							vHeader.setVisibility(View.GONE);
						}
						if (vLine != null) {
							vLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

				}
				break;
			// Starts the loader matching the item: live streams use SourceInfoLoader on the uri,
			// assets use AssetInfoLoader on a file descriptor, and other items use FileLoadTask.
			// The task is kept in itemTask so onDestroy can cancel it.
			case DIALOG_ID_GET_TRACK_INFO:
				AudioItem workItem = infoItem;
				if (workItem != null) {
					if (workItem.getTrackType().isLiveStream()) {
						infoItem = workItem;
						Radio40263StatusCallback stationCallback = new Radio40263StatusCallback(this, workItem);
						SourceInfoLoader stationLoader = new SourceInfoLoader(stationCallback);
						itemTask = stationLoader;
						stationLoader.execute(new String[] { workItem.getUri() });
					} else {
						infoItem = workItem;
						Radio40263InfoCallback infoCallback = new Radio40263InfoCallback(this, workItem);
						if (workItem.isAsset()) {
							AssetInfoLoader assetLoader = new AssetInfoLoader(infoCallback);
							itemTask = assetLoader;
							try {
								String from = workItem.getUri();
								// The asset path joins folder and uri: with folder F and uri a.mp3
								// the path is F/a.mp3; a null or empty folder leaves the uri
								// unchanged.
								String aFolder = playlist != null ? playlist.getFolder()
										: "Radio40263/radio_playlist_290233_245803_40263";
								if (aFolder != null && !"".equals(aFolder)) {
									from = aFolder + "/" + from;
								}
								AssetFileDescriptor fd = getAssets().openFd(from);
								assetLoader.execute(new AssetFileDescriptor[] { fd });
							} catch (IOException e) {
								e.printStackTrace();
								itemTask = null;
								infoItem = null;
								if (handler != null) {
									handler.post(new Radio40263LoadFailedRunnable(this, workItem));
								}
							}
						} else {
							FileLoadTask fileLoader = new FileLoadTask(infoCallback);
							itemTask = fileLoader;
							fileLoader.execute(new String[] { workItem.getUri() });
						}
					}
				} else {
					// With no item to load, the no-item runnable is posted to the handler.
					if (handler != null) {
						handler.post(new Radio40263NoItemRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists are refreshed after a restart: an EXPANDED status triggers a new
	 * expansion, a SAVED status a one-day-limited load, and any other status nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.restarted();
			PlaylistStatus status = Radio40263_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Accept a saved playlist up to one day old
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is only stored here; onResume applies it once the list can take it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			// Cleared after use so a later resume does not jump back to an old scroll position.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.activityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the keys read back in onCreate and onRestoreInstanceState. GettingTrackInfo is
	 * written only while a fetch is pending, so onCreate reads null otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (infoItem != null) {
			outState.putParcelable("GettingTrackInfo", infoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// The dialog scroll offset is only read while the dialog is showing; otherwise the
			// last stored value is saved.
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressVisible);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService at most once per start, registers the three receivers and refreshes
	 * the playback controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.activityStarted(this);
		ActivityHelper.updateActionBar(getSupportActionBar(), actionBarColor);

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bind between bindService and the connection callback;
		// onStop clears both flags after unbinding.
		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;
			Intent playerIntent = new Intent("com.mivorio.dev245803.app290233.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.mivorio.dev245803.app290233.extra.PLAYER_TYPE", 3);
			// Context.BIND_AUTO_CREATE creates the service if it is not running.
			bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only when their field is null; onStop unregisters them and sets
		// the fields back to null, so each start and stop pair registers and unregisters once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app290233.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app290233.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app290233.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app290233.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app290233.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio40263AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerAppReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev245803.app290233.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev245803.app290233.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio40263SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio40263PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Until audioService is set, updatePlaybackUi does nothing.
		updatePlaybackUi();
	}

	/**
	 * From API 33 the three-argument overload is used with RECEIVER_NOT_EXPORTED, so the receiver
	 * only gets broadcasts from this app; older versions use the plain overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * loading, unbinds the service, unregisters every receiver and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio40263_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (loaderTask != null) {
			loaderTask.cancel(true);
			loaderTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing the title view makes updatePlaybackUi, which only sets the title while this is
		// null, refresh the title on the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.stopped();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Used by getPlaylistMode when there is neither a local playlist nor a service.
	 */
	private static final PlaylistMode DEFAULT_PLAYLIST_MODE = PlaylistMode.SEQUENTIAL;

	/**
	 * Context menu group ids; each is a case label in onContextItemSelected, so the values must
	 * stay distinct.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO       = 6;
	private static final int CONTEXT_MENU_SHARE            = 4;
	private static final int CONTEXT_MENU_PLAY_NOW 	= 14;
	private static final int CONTEXT_MENU_PLAY_NEXT 	= 15;

	private static final int CONTEXT_MENU_DELETE_DOWNLOAD      = 19;

	/**
	 * Null until connected and cleared in onDestroy; every use in this class checks it for null
	 * first.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * -1 until onCreate resolves the theme id.
	 */
	int actionBarColor = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Added to a list row position to get the playlist index.
	 */
	private int listOffset;
	/**
	 * Last text given to setTrackTitle, saved and restored across recreation.
	 */
	String statusText;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	TextView timeView;
	SeekBar seekBar;
	private TextView trackTitleView;

	private Parcelable listState;
	private ImageView backgroundView;
	/**
	 * Whether the refresh item stays in the options menu.
	 */
	private boolean needRefresh;
	/**
	 * True when a spinner was requested before the refresh menu item existed.
	 */
	private boolean progressVisible;
	/**
	 * Read by onPrepareDialog and saved in onSaveInstanceState; its restored value also picks the
	 * max age in onCreate.
	 */
	boolean showingTrackInfo;
	private boolean configChanging;
	/**
	 * Item whose track info is being fetched; the dialog preparation reads it, and it is saved in
	 * the state bundle.
	 */
	AudioItem infoItem;
	private View trackInfoView;
	/**
	 * Running track info loader, cancelled in onDestroy.
	 */
	Cancellable itemTask;

	Playlist playlist;
	private Cancellable loaderTask;

	private ImageButton playButton, pauseButton, stopButton;

	private Toast statusToast = null;

	boolean serviceBound = false;
	private boolean bindRequested = false;
	boolean cacheServiceBound;
	private MenuItem refreshMenuItem;
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int DIALOG_ID_ABOUT = 0;
	static final int DIALOG_ID_TRACK_INFO = 2;
	static final int DIALOG_ID_GET_TRACK_INFO = 3;
	private static final int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_CACHE = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PAUSE_PLAY = 16;
	private static final int CONTEXT_MENU_STOP_PLAY = 17;
	private static final int CONTEXT_MENU_CLEAR_DOWNLOAD_STATUS = 18;
	private Radio40263AudioServiceReceiver audioReceiver;
	private Radio40263SetRingtoneReceiver ringtoneReceiver;
	private Radio40263PlaylistManagerReceiver playlistReceiver;

	/**
	 * Context menu and share flags; the context menu only adds an entry when its flag is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = false;

	boolean blinkVisible = false;
	private boolean playlistExpandable;
	
	/**
	 * Created with no looper argument, so it posts to the thread that constructed the activity.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioConnection = new Radio40263ServiceConnection(this);
	private ServiceConnection cacheConnection = new Radio40263CacheConnection(this);

	/**
	 * Started and stopped by startProgressIndicator and stopProgressIndicator.
	 */
	DelayedRepeater progressIndicator = new DelayedRepeater(new Radio40263BlinkTask(this));

	/**
	 * Gets the text to share for an item, in this format:
	 * 
	 * Listening to [title] ([album], [artist], [year]) [uri]
	 * 
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title X, album A, artist B and no year give the listening_to string followed by
		// X (A, B), then the uri if it can be shared.
		String text = "";
		if (item != null) {
			String listeningTo = this.getString(R.string.listening_to);
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				text = listeningTo + " " + title;
				String album = item.getAlbum();
				boolean hasAlbum = album != null && album.length() > 0;
				String artist = item.getArtist();
				boolean hasArtist = artist != null && artist.length() > 0;
				String year = item.getYear();
				boolean hasYear = year != null && year.length() > 0;
				// Commas only go between present values, so artist B alone gives (B) and year
				// alone gives just the year in brackets.
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = listeningTo + " " + item.getUri();
				}
			}
		}
		return text;
	}

	/**
	 * Requires mounted external storage, a valid index and an item that is not a live stream;
	 * ringtones also need a phone radio. Work is handed to SetRingtoneService with the item,
	 * folder and type, and its result arrives through ringtoneReceiver.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						boolean isPhone = true;
						// A missing TelephonyManager counts as a phone; only a device reporting
						// PHONE_TYPE_NONE is blocked from ringtones.
						if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							isPhone = false;
						}
						if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app290233.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev245803.app290233.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivorio.dev245803.app290233.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the current index before reading the adapter, then hands the playlist to the service
	 * and starts the play intent for that index with autoplay off.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.applyPlaylist();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev245803.app290233.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes the next updatePlaybackUi re-read the now
				// playing text.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					// If the service is not bound yet the play intent is also used to bind;
					// otherwise the controls are refreshed at once.
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// Returns true when the given uri has a cached file on disk
	boolean isCached(String uri) {
		// Returns false whenever the cache service is not connected, even if a cached file exists.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands pl to the service unless the service already plays a different playlist. When the
	 * service's playlist matches pl but is not identical to this.playlist, pl's current index is
	 * aligned to the service's item, and pl takes the service's playback state.
	 */
	void attachPlaylist(Playlist pl) {
		if (audioService != null) {
			if (pl != null) {
				Playlist aPlaylist = audioService.getPlaylist();
				if (aPlaylist != null) {
					if (!aPlaylist.isIdentical(playlist)) {
						if (!aPlaylist.isSamePlaylist(pl)) {
							return;
						}
						// The service index is kept if it points at the service's current item in
						// pl too. Otherwise pl is searched by item, then by uri, and -1 leaves pl's
						// index as it was.
						int plIdx = aPlaylist.getCurrentIndex();
						// Find the service's current item in the new playlist
						if (plIdx == -1 || !AudioItem.isSameItem(pl.getItem(plIdx), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								plIdx = pl.indexOf(item);
								if (plIdx == -1) {
									plIdx = pl.indexOfUri(item.getUri());
								}
							} else {
								plIdx = -1;
							}
						}
						if (pl.isValidIndex(plIdx)) {
							pl.setCurrentIndex(plIdx);
						}
					}
					pl.setPlaybackState(audioService.getState());
				}
				audioService.setPlaylist(pl);
				audioService.applyPlaylist();
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise only swaps its playlist, then restores the
	 * scroll position saved by saveListPosition, with 0 and 0 when nothing is stored.
	 */
	void bindListAdapter(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio40263));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences store = getPreferences(MODE_PRIVATE);
			if (store != null) {
				int listIndex = store.getInt("listIndex", 0);
				int listTop = store.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and the service's playlist, then stores its name
	 * under PLAYLIST_MODE; a null or empty message shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode pm, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(pm);
		}
		Playlist aPlaylist = null;
		if (audioService != null) {
			aPlaylist = audioService.getPlaylist();
		}
		if (aPlaylist != null) {
			aPlaylist.setPlaylistMode(pm);
		}
		// Save shuffle mode in preferences
		SharedPreferences store = getSharedPreferences("com.mivorio.dev245803.app290233.AudioActivity", MODE_PRIVATE);
		if (store != null) {
			SharedPreferences.Editor e = store.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", pm.name());
				// commit writes synchronously on the calling thread.
				e.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the repeat mode directly rather than through its playlist, and the name is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode rm, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(rm);
		}
		if (playlist != null) {
			playlist.setRepeatMode(rm);
		}
		// Save repeat mode in preferences
		SharedPreferences store = getSharedPreferences("com.mivorio.dev245803.app290233.AudioActivity", MODE_PRIVATE);
		if (store != null) {
			SharedPreferences.Editor e = store.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", rm.name());
				e.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One toast is reused, so quick repeated toggles replace its text.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause only while playing and this is the playlist
	 * the service plays.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		// If there is a different playlist active, just don't show the pause
		// button.
		isPlaying = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Update the currently displayed position in the current playing track
	void setCurrentTime(String s) {
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(s);
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels and throws for any other value; setAsSound is
	 * only called with those three.
	 */
	private String getSoundTypeLabel(int soundType) {
		String label;
		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return label;
	}

	void setTrackTitle(String s) {
		// Stored first so the text survives recreation even when the view is not found.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Sends the manager an EXPAND request with an empty playlist built with this folder and these
	 * modes plus the resource ids to fill it from, asking it to save the result, then shows the
	 * spinner.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.action.EXPAND",
				null, this, Radio40263_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist pl = builder.setFolder("Radio40263/radio_playlist_290233_245803_40263").
				setLoadMode(LoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).
				setRepeatMode(RepeatMode.OFF).
				setOwner(this.getClass().getName()).build();
		if (pl != null) {
			intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST", pl);
			intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40263_track_files);
			intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40263_track_titles);
			intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40263_track_descriptions);
			intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40263_track_types);
			intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.FILENAME", "Radio40263_playlist.json");
			intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// When no playlist can be built, the current playlist is bound instead so the list is
			// not left without data.
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			this.bindListAdapter(getListView());
		}
	}

	/**
	 * Prefers the local playlist's mode, then the service's, then the default.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode pm = null;
		if (pm == null) {
			if (playlist != null) {
				pm = playlist.getPlaylistMode();
			} else if (audioService != null) {
				pm = audioService.getPlaylistMode();
			} else {
				pm = DEFAULT_PLAYLIST_MODE;
			}
		}
		return pm;
	}

	/**
	 * Nothing is returned here; playlistReceiver, registered in onStart, listens for the manager's
	 * loaded and not-loaded broadcasts.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.action.LOAD",
				null, this, Radio40263_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.FILENAME", "Radio40263_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Stores the first visible row and its pixel top. Row 12 scrolled 30 pixels off the top stores
	 * 12 and -30, which bindListAdapter passes to setSelectionFromTop.
	 */
	private void saveListPosition() {
		int top, pos;
		pos = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		top = (v == null) ? 0 : v.getTop();
		SharedPreferences store = getPreferences(MODE_PRIVATE);
		if (store != null) {
			SharedPreferences.Editor e = store.edit();
			if (e != null) {
				e.putInt("listIndex", pos);
				e.putInt("listTop", top);
				if (playlist != null) {
					// Player state and current track are only written when a playlist exists.
					PlaybackState state = playlist.getPlayerState();
					e.putString("playerState", state.name());
					int track = playlist.getCurrentIndex();
					e.putInt("currentTrack", track);
				}
				e.commit();
			}
		}
	}

	/**
	 * Sends the current playlist to the manager for saving; a null playlist is sent as a null
	 * extra.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.action.SAVE",
				null, this, Radio40263_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.FILENAME", "Radio40263_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	/**
	 * True only when the service is connected and plays the same playlist as this screen.
	 */
	final boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Prefers the service's now playing text, skipping the no_track placeholder, plus a shareable
	 * uri. Without a service track it falls back to the local current item, and when the text is
	 * still empty, to the activity title.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasTrack()) {
			String track = audioService.getNowPlayingText();
			if (track != null && track.length() > 0 &&
					!track.equals(getString(R.string.no_track))) {
				text = this.getString(R.string.listening_to) + " " + track;
			}
			// Look for a track URL
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasShareableUri()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item = playlist.getCurrentItem();
				text = buildNowPlayingText(item);
			}
		}
		if (text.length() == 0) {
			String title = ActivityHelper.getActivityTitle(this, actionBarColor);
			text = this.getString(R.string.listening_to) + " " + title;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * Without the menu item the request is stored in progressVisible, and onCreateOptionsMenu
	 * shows the spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			// Show an indeterminate progress indicator in place of the refresh icon
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressVisible = false;
		} else {
			progressVisible = true;
		}

	}

	/**
	 * Hides the spinner and drops any pending request.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressVisible = false;
	}

	/**
	 * Needs timeView to exist; it is made visible again after the indicator stops.
	 */
	void stopProgressIndicator() {
		if (progressIndicator != null && timeView != null) {
			progressIndicator.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	void startProgressIndicator() {
		if (progressIndicator != null) {
			progressIndicator.start();
		}
	}

	/**
	 * Puts the seek bar and time text back to the start.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Does nothing unless the service plays this playlist; otherwise refreshes the title, position
	 * text and buttons. A position of -1 shows 0:00.
	 */
	final void updatePlaybackUi() {
		// Make sure this is for the current playlist
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// Show the current playback position
				int currentTime = audioService.getPosition();
				if (currentTime != -1) {
					String timeStr = TimeFormatter.format(currentTime);
					setCurrentTime(timeStr);				
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && timeView != null) {
					// Re-arms progressTicker for one second later while playing.
					timeView.postDelayed(progressTicker, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

}
