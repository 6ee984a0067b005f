/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast intent carrying the filename, the playlist or a status.
 * Every state change goes through setStatus, which keeps the status in a volatile field and also
 * persists it in private shared preferences, so the static helpers can answer from any
 * ContextWrapper without a reference to the service. Loading reads a file through
 * PlaylistSerializer and rejects it by age. Expanding fills a PlaylistBuilder from four resource
 * string arrays and may then chain into a save. Cancellation arrives through onStartCommand on the
 * main thread and marks the serializer, the builder and a flag, which the worker checks once the
 * load or build returns.
 */
package com.mivorio.dev245803.app290233;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio40262_PlaylistManager extends IntentService
{
	private static final String LOG_TAG = "PlaylistManager";
	
	/**
	 * Actions this service accepts. LOAD, EXPAND and SAVE are handled in onHandleIntent in arrival
	 * order, while CANCEL takes effect in onStartCommand before it is queued.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.action.CANCEL";
	//
	static final String EXTRA_PLAYLIST = "com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev245803.app290233.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.mivorio.dev245803.app290233.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app290233.PlaylistManager.extra.MAX_AGE_MILLISECS";
	//
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app290233.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app290233.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app290233.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app290233.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app290233.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	//
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.broadcast.ERROR";
	//
	private static final String PREFS_NAME = "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager";
	//
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder playlistBuilder;
	//
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true in this class, so once a cancel arrives it lasts for the life of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	public Radio40262_PlaylistManager()
	{
		super("Radio40262_PlaylistManager");
	}

	/**
	 * Attempt to load the Playlist.
	 * 
	 * @param filename The name of the file to load.
	 * @param maxAgeMilliseconds The maximum allowed age of the Playlist (any older will be rejected).
	 * @return The Playlist object, or null if no suitable Playlist was found.
	 */
	private Playlist loadSavedPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		String msg = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMilliseconds;
		Playlist playlist = null;
		msg = "Checking for playlist: " + filename;
		// Check the saved Playlist, to make sure it exists and is not too old.
		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer != null)
		{
			try
			{
				// The current time is taken before the load so that the time spent reading the
				// file is not counted in the playlist's age.
				final long now = System.currentTimeMillis();
				playlistSerializer.load(this, filename);
				// A cancelled load sets no status here and returns null, so the status stays as
				// the caller left it. A file that holds no playlist is ERROR_LOADING.
				if (!playlistSerializer.isCancelled()  && !playlistSerializer.isFailed())
				{
					msg = "mPlaylistSerializer ID = " + playlistSerializer.id;
					final long age = now - playlistSerializer.timestamp;
					// A non-positive maximum age accepts a playlist of any age.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
					{
						// Reject the playlist as too old.
						msg = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only fresh playlists are returned; every other path leaves playlist
						// null, and onHandleIntent then broadcasts "not loaded".
						playlist = playlistSerializer.getPlaylist(this);
						msg = "playlist ID = " + playlist.getId();
						msg = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistSerializer.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException ex)
			{
				msg = "File not found, VAVAVOOM: " + filename;
				Log.w(LOG_TAG, msg);
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted in the shared preferences.
	 * @param wrapper Context used to open the preferences.
	 * @return The persisted status, or UNKNOWN if none was stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null &&  settings.contains("STATUS"))
		{
			// Stored values come only from status.name() in setStatus, so valueOf always finds a
			// matching constant.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			final String msg = "got Status from prefs: " + status;
		}
		return status;
	}
	
	/**
	 * Saves a Playlist to the given filename and broadcasts the outcome.
	 * 
	 * @param playlist The Playlist to save.
	 * @param filename The name of the file to save to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		String msg = "savePlaylist(), filename: " + filename;
		msg = "playlist: " + playlist;
		// An empty or missing filename or playlist is reported as ERROR_SAVING before any
		// serializer is created. The error broadcast then omits the filename extra when it is
		// null.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		msg = "Saving playlist to: \"" + filename + "\"";
		// Replacing the field means a later onDestroy sees this save's serializer, and onDestroy
		// leaves that serializer alone while the status is SAVING.
		playlistSerializer = new PlaylistSerializer(playlist);
		msg = "playlist ID = " + playlist.getId();
		msg = "mPlaylistSerializer ID = " + playlistSerializer.id;
		if (playlistSerializer == null)
		{
			return;
		}
		try
		{
			playlistSerializer.save(this, filename);
			// SAVED is persisted before the broadcast, so a receiver that calls readStatus already
			// sees the final state.
			setStatus(PlaylistStatus.SAVED);
			msg = "broadcastSaved(), status: " + status;
			// Broadcast an event to say the playlist has saved.
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
			return;
		}
		catch (final IOException ex)
		{
			ex.printStackTrace();
		}
		// If we got here the save failed, send back a failure status.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Both the field and the preferences are updated on every change. commit() writes
	 * synchronously, so the static helpers read the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// Set the member status var (above)...
		this.status = status;
		//...and persist it in prefs.
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	    if (settings != null)
    	    {
    	    	   final SharedPreferences.Editor editor = settings.edit();
    	    	   if (editor != null)
    	    	   {
	    	    	   editor.putString("STATUS", status.name());
	    	    	   editor.commit();
    	    		   }
    	    }
	}
	
	/** Sends an {@link #BROADCAST_ERROR} intent with the given parameters. */
	private void broadcastError(final String filename, final String playlistId)
	{
		// The EXTRA_STATUS value is the current status, so callers must call setStatus with the
		// failure reason before calling this method.
		final String msg = "broadcastError(), status: " + status;
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Is the PlaylistManager currently expanding a Playlist?
	 * This may be called when we don't have a reference to the PlaylistManager.
	 * @param wrapper Context used to read the persisted status.
	 * @return true if the persisted status is EXPANDING.
	 */
	static boolean isExpanding(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status, so it can be answered from any component, even after this
	 * service has been destroyed.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled here, so the write can finish. Loads and
		// builds that are pending or running are cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistSerializer != null && (playlistSerializer.isPending() ||
												playlistSerializer.isRunning()))
			{
				playlistSerializer.state = CancelState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() ||
										playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		final String actionMsg = "onHandleIntent() - action: " + action;
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								(24l/*hours*/ * 60l/*minutes*/ * 60l/*seconds*/ * 1000l/*milliseconds*/));
			if (filename != null && !"".equals(filename))
			{
					final String loadingMsg = "handleLoading: \"" + filename + "\", "
								+ maxAgeMilliseconds + ", mCancelled: " + cancelled;
					playlist = loadSavedPlaylist(filename, maxAgeMilliseconds);
				// Something may have set the cancel flag
				// in the playlistSerializer or playlistBuilder...
				if (cancelled || (playlistSerializer != null && (playlistSerializer.isCancelled()))
						|| (playlistBuilder != null && (playlistBuilder.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Broadcast an event to say the playlist has loaded.
					if (playlist != null)
					{
						final String msg = "broadcastLoaded(), status: " + status;
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
						final String msg = "broadcastNotLoaded(), status: " + status;
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
				setStatus(PlaylistStatus.EXPANDING);
				// Without a playlist extra there is nothing to expand, and the else branch at the
				// end reports ERROR_EXPANDING with no ID.
				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				Playlist expandedPlaylist = null;
				if (playlist != null)
				{
					final String playlistId = playlist.getId();
					// Resource IDs default to 0. Callers must supply all four as real string-array
					// resources, because getStringArray throws Resources.NotFoundException for an
					// ID it cannot find.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					//
					final boolean saveAfter = ((!"".equals(filename)) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					final String expandingMsg = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						expandedPlaylist = null;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The builder is stored in the field before any tracks are added, so a
							// CANCEL during the build can call cancel() on it.
							playlistBuilder = new PlaylistBuilder(this, playlist.getId(), playlist.getActivityClassName());
							if (playlistBuilder != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = playlistBuilder.setTitle(playlist.getTitle())
																.setDescription(playlist.getDescription())
																.setArtworkUri(playlist.getArtworkUri())
																.setFlags(playlist.getFlags())
																.addTracks(files, titles, descriptions, trackTypes)
																.build();
								//
								String msg = "playlist ID = " + playlist.getId()
											  + ", activityClassName = " + playlist.getActivityClassName();
								msg = "mPlaylistBuilder ID = " + playlistBuilder.getId();
								msg = "expandedPlaylist ID = " + expandedPlaylist.getId()
											  + ", activityClassName = " + playlist.getActivityClassName();
							}
						}
					}
					//
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						final String msg = "broadcastExpanded(), status: " + status;
								// Broadcast an event to say the playlist has expanded.
							if (expandedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
								// The expanded playlist goes out before any save begins. With
								// saveAfter set, the status then moves on to SAVING and then to
								// SAVED or ERROR_SAVING, so the persisted status ends up as the
								// save result rather than EXPANDED.
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
								sendBroadcast(broadcastIntent);
								//
								// Now save the expanded playlist.
								if (saveAfter)
								{
									savePlaylist(expandedPlaylist, filename);
								}
							}
					}
					else if (!cancelled)
					{
						// If the flag was raised during the build but the builder did not report a
						// cancel, this branch is skipped and no status or broadcast is sent.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// SAVING is persisted before the playlist is unparcelled, so isSavingOrExpanding is
			// true for the whole request, including the early checks in savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand().
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			final String msg = "onStartCommand() - action: " + action;
			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread while the worker may be busy, so all three cancel
				// signals are raised at once for whichever step the worker is in.
				cancelled = true;
				if (playlistSerializer != null)
				{
					playlistSerializer.state = CancelState.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any pending or running builder again
				// and skips the serializer only while the status is SAVING.
				stopSelf();
			}
		}
		// The superclass queues every intent, including CANCEL, for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
