/*
 * Runs playlist jobs one at a time on a worker thread, picked by the intent action in
 * onHandleIntent. A load reads a saved playlist file and keeps it only if it is fresh enough. An
 * expand builds a full playlist from a compact one plus resource string arrays, and a save writes
 * a playlist to a file. Each job records its progress as a PlaylistStatus, both in a field and in
 * shared preferences, and reports its outcome as a broadcast. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the serializer or builder that is in progress;
 * onDestroy does the same unless the status is SAVING.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio40263_PlaylistManager extends IntentService {
    private static final String TAG = "PlaylistManager";

	/**
	 * Shared preferences file that holds the last status under KEY_STATUS, so the static getters
	 * can read it from any context, also after the service has stopped.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev245803.app290233.Radio40263.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

    /**
     * Accepted intent actions; CANCEL is acted on in onStartCommand, and onHandleIntent ignores
     * it.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.action.SAVE";
    
    /**
     * Result broadcasts; each is sent with the default category and uses the extra keys below.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app290233.Radio40263.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app290233.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app290233.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST = "com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev245803.app290233.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RESID = "com.mivorio.dev245803.app290233.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.mivorio.dev245803.app290233.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev245803.app290233.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev245803.app290233.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read in the EXPAND branch; when true and a filename is given, the expanded playlist is saved
     * right after the expanded broadcast.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app290233.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Written by a CANCEL request on the main thread and read on the worker thread, hence
     * volatile; the shown code only ever sets it to true, so it stays set for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
	
	/**
	 * Every change goes through setStatus so that the field and the stored preference match.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Serializer and builder of the latest job, kept in fields so cancel requests from the main
	 * thread can reach the work in progress.
	 */
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;

	public Radio40263_PlaylistManager() {
        super("Radio40263_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    
    @Override
    public void onDestroy() {
    	// While the status is SAVING, a serializer is not flagged here; in every other status a
    	// pending or running serializer is marked cancelled.
    	if (status != PlaylistStatus.SAVING 				// don't cancel while saving
				&& serializer != null 
				&& (serializer.isPending() || serializer.isRunning())) {
			serializer.state = CancelState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
        super.onDestroy();
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	Playlist expandedPlaylist;
        	String playlistID;
        	
            final String action = intent.getAction();
            Log.d(TAG, "onHandleIntent() - action: " + action);
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
	            String filename =  intent.getStringExtra(Radio40263_PlaylistManager.EXTRA_FILENAME);
	            // Without the extra, the maximum age is 86400000 ms (24 hours); loadSavedPlaylist
	            // treats zero or less as no limit.
	            long maxAge = intent.getLongExtra(Radio40263_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
	            // A null or empty filename skips loading and reports ERROR_LOADING; broadcastError
	            // leaves out the filename extra when it is null.
	            if (filename != null && !"".equals(filename)) {
	            	handleLoading(filename, maxAge);
	            } else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	            
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            		Playlist playlist = intent.getParcelableExtra(Radio40263_PlaylistManager.EXTRA_PLAYLIST);
                	if (playlist == null) {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, null);
                	} else {
	            		playlistID = playlist.getId();
	            		// Missing resource IDs read as 0 and are passed on to getStringArray
	            		// unchanged.
	            		int filesResId = intent.getIntExtra(Radio40263_PlaylistManager.EXTRA_FILES_RESID, 0);
	    	            int titlesResId = intent.getIntExtra(Radio40263_PlaylistManager.EXTRA_TITLES_RESID, 0);
	    	            int descriptionsResId = intent.getIntExtra(Radio40263_PlaylistManager.EXTRA_DESCRIPTIONS_RESID, 0);
	    	            int trackTypesResId = intent.getIntExtra(Radio40263_PlaylistManager.EXTRA_TRACK_TYPES_RESID, 0);
	    	            String filename = intent.getStringExtra(Radio40263_PlaylistManager.EXTRA_FILENAME);	    	            
	    	            // Needs the flag and a filename that is not empty; a null filename passes
	    	            // this test, but handleSaving then rejects it with ERROR_SAVING.
	    	            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Radio40263_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
	    	            
	    	            expandedPlaylist = handleExpanding(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId, filename);
	    	            // Checked before the result, so a cancelled builder reports
	    	            // CANCELLED_EXPANDING with the playlist ID even when build returned a
	    	            // playlist.
	    	            if (builder != null && builder.isCancelled()) {
	                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                		broadcastError(null, playlistID);
	    	            } else if (expandedPlaylist != null) {
	                    	setStatus(PlaylistStatus.EXPANDED);
	                    	broadcastExpanded(expandedPlaylist);
	                    	if (saveAfterExpanding) {
		                    	handleSaving(expandedPlaylist, filename);
	                    	}
	            		} else if (!cancelled) {
	                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                		broadcastError(null, playlistID);
	            		}
                	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Playlist and filename are passed on unchecked; handleSaving turns a null or
            	// empty one into ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist =  intent.getParcelableExtra(Radio40263_PlaylistManager.EXTRA_PLAYLIST);
                String filename = intent.getStringExtra(Radio40263_PlaylistManager.EXTRA_FILENAME);
                handleSaving(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            }
            
        }
    }

    @Override
    public int onStartCommand(Intent aIntent, int flags, int startId) {
		// This runs on the main thread for each start request, before the intent is queued, so a
		// CANCEL reaches a job that is still running on the worker thread.
		if (aIntent != null) {
			final String action = aIntent.getAction();
            Log.d(TAG, "onStartCommand() - action: " + action);
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (serializer != null) {
            		serializer.state = CancelState.CANCELLED;
            	}
            	if (builder != null) {
            		builder.cancel();
            	}
            	// Stopping leads to onDestroy, which checks the serializer and builder again.
            	stopSelf();
            }
        }
        // The CANCEL intent is still queued as usual; onHandleIntent ignores it.
        return super.onStartCommand(aIntent, flags, startId);
    }
    
    
    /**
     * Handle action loading, via synchronous call
     */
    private void handleLoading(String aFilename, long aMaxAgeMillis) {
    	Log.d(TAG, "handleLoading: \"" +  aFilename + "\", " + aMaxAgeMillis + ", mCancelled: " + cancelled);

    	// loadSavedPlaylist sets the FRESH, STALE, NOT_FOUND or ERROR_LOADING status itself; a
    	// null result means the file was missing, stale, failed or cancelled.
    	Playlist playlist = loadSavedPlaylist(aFilename, aMaxAgeMillis);
		
		// Any cancel flag, whether the service's, the serializer's or a builder left over from an
		// earlier expand, wins over a loaded playlist and reports CANCELLED_LOADING.
		if (cancelled || (serializer != null && serializer.isCancelled()) 
							|| (builder != null && builder.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(aFilename, null);
		} else if (playlist != null) {  // loaded
	    	// The loaded broadcast carries the playlist and filename but no status extra, unlike
	    	// the not-loaded one.
	    	broadcastLoaded(playlist, aFilename);
		} else {  // does not exist or could not be loaded
	    	broadcastNotLoaded(aFilename);
		}
    }
    
    
    /**
     * Handle action expanding, via synchronous call
     */
   private Playlist handleExpanding(Playlist aCompactPlaylist, int aFilesResId, int aTitlesResId, int aDescriptionsResId, 
			int aTrackTypesResId, String aFilename) {
	
	Log.d(TAG, "handleExpanding: \"" +  aFilename + "\", mCancelled: " + cancelled);
   	
        // Stays null when cancelled or when no resources are available, which sends the caller
        // into its error or cancel branch.
        Playlist expandedPlaylist = null;
        if (cancelled) {
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	broadcastError(null, aCompactPlaylist.getId());
        } else if (aCompactPlaylist != null) {
	    	Resources res = getResources();
	    	if (res != null) {
		       	// Replaces any earlier builder in the field, so later cancel requests and the
		       	// isCancelled check in onHandleIntent apply to this job.
		       	builder = new PlaylistBuilder(this, aCompactPlaylist.getId(), aCompactPlaylist.getActivityClassName());
		       	
		   		if (builder != null) {
		   			// load the resource string arrays into the builder
		   			String[] filesStringArray = res.getStringArray(aFilesResId);
		   			String[] titlesStringArray = res.getStringArray(aTitlesResId);
					String[] descriptionsStringArray = res.getStringArray(aDescriptionsResId);
					String[] trackTypesStringArray = res.getStringArray(aTrackTypesResId);

		   			// Artwork, title, description and flags are copied from the compact playlist;
		   			// only the tracks come from the resource arrays.
		   			expandedPlaylist = builder
								   		.setArtworkUri(aCompactPlaylist.getArtworkUri())
								   		.setTitle(aCompactPlaylist.getTitle())
								   		.setDescription(aCompactPlaylist.getDescription())
								   		.setFlags(aCompactPlaylist.getFlags())
										.addTracks(filesStringArray, titlesStringArray, 
												descriptionsStringArray, trackTypesStringArray)
										.build();
		   			
					Log.v(TAG, "playlist ID = " + aCompactPlaylist.getId() + ", activityClassName = " + aCompactPlaylist.getActivityClassName());
					Log.v(TAG, "mPlaylistBuilder ID = " + builder.getId());
					Log.v(TAG, "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + aCompactPlaylist.getActivityClassName());
		   		}
	   		}
	    }
	
	return expandedPlaylist;

	}
    
    
    
    /**
     * Handle action saving, via synchronous call
     */
    private void handleSaving(Playlist aPlaylist, String aFilename) {
        Log.d(TAG, "savePlaylist(), filename: " + aFilename);
        Log.d(TAG, "playlist: " + aPlaylist);
        	// A save needs a non-null playlist and a non-empty filename; anything else falls
        	// through to the ERROR_SAVING report below.
        	if (aPlaylist != null && aFilename != null && !"".equals(aFilename)) {
        		setStatus(PlaylistStatus.SAVING);
        		Log.d(TAG, "Saving playlist to: \"" + aFilename + "\"");
	       	// Stored in the field so that a CANCEL can flag it; onDestroy skips it while the
	       	// status is SAVING.
	       	serializer = new PlaylistSerializer(aPlaylist);
        		Log.v(TAG, "playlist ID = " + aPlaylist.getId());
			Log.v(TAG, "mPlaylistSerializer ID = " + serializer.id);
	       	if (serializer == null) {
	       		return;
	       	}
		        try {
		        	if (false) {
		        		throw new IOException();
		        	}
		        	// On success the return skips the error report; an IOException from save falls
		        	// through to it.
		        	serializer.save(this, aFilename);
		        	setStatus(PlaylistStatus.SAVED);
		        	broadcastSaved(aFilename);
		        	return;
    	    	} catch(IOException e) {
	    	    	e.printStackTrace();
    	    	}
    	} 
    	// Reached for rejected arguments or a failed save; the filename extra is added only when
    	// it is not null.
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(aFilename, null);
	}


	    private Playlist loadSavedPlaylist(String filename, long maxAge) {
	        Log.d(TAG, "loadSavedPlaylist: \"" +  filename + "\", " + maxAge);
	    	Playlist playlist = null;
	        Log.d(TAG, "Checking for playlist: " + filename);
	        // Each load gets a new serializer, stored in the field so cancel requests can flag it.
	        serializer = new PlaylistSerializer();
	    	if (serializer != null) {
		        try {
		        	// Taken before loading, so the time spent reading the file is not counted in
		        	// the age.
		        	long currTime = System.currentTimeMillis();
		        	serializer.load(this, filename);
		        	if (!serializer.isCancelled() && !serializer.isFailed()) {
		        		Log.v(TAG, "mPlaylistSerializer ID = " + serializer.id);
		        		long savedTime = serializer.timestamp;
			        	long age = currTime - savedTime;
			        	// Fresh when maxAge is zero or less, or when age is between 0 and maxAge
			        	// inclusive. For example, a file saved 3600000 ms ago under the default
			        	// 86400000 is fresh. A timestamp later than currTime gives a negative age
			        	// and counts as stale.
			        	if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
			        		playlist = serializer.getPlaylist(this);

				        		Log.v(TAG, "playlist ID = " + playlist.getId());
				        		
			        		Log.d(TAG, "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename);    		
			    	    	setStatus(PlaylistStatus.FRESH);
			        	} else {
		    		    	Log.d(TAG, "Playlist deemed stale, age: " + age + "ms, rejected: " + filename);    		
		    		    	setStatus(PlaylistStatus.STALE);
		        	}
	        	} else if (serializer.isFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
			} catch (FileNotFoundException e) {
		    	Log.w(TAG, "File not found, VAVAVOOM: " + filename);    		
		    	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
		    	e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
	    	}
	    	return playlist;
	    } 	

	/**
	 * Carries the status set by loadSavedPlaylist, which tells receivers why no playlist came
	 * back.
	 */
	private void broadcastNotLoaded(String filename) {
        Log.d(TAG, "broadcastNotLoaded(), status: " + status);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
        Log.d(TAG, "broadcastLoaded(), status: " + status);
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
	 * The ID also goes in its own extra, under the same key that error broadcasts use.
	 */
	private void broadcastExpanded(Playlist expandedPlaylist) {
        Log.d(TAG, "broadcastExpanded(), status: " + status);
        if (expandedPlaylist != null) {
        	Intent broadcastIntent = new Intent();
        	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
        	sendBroadcast(broadcastIntent);
        }
	}
	
	private void broadcastSaved(String filename) {
        Log.d(TAG, "broadcastSaved(), status: " + status);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
	}


	/**
	 * Used for every failure and cancel; the status name tells which one, and the filename and ID
	 * extras are added only when not null.
	 */
	private void broadcastError(String aFilename, String aPlaylistID) {
        Log.d(TAG, "broadcastError(), status: " + status);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (aFilename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, aFilename);
        }
        if (aPlaylistID != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistID);
        }
        sendBroadcast(broadcastIntent);
	}

    
	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored name is turned back into a
	 * constant with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper aContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = aContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
		        Log.d(TAG, "got Status from prefs: " + status);
			}
		}
		return status;
	}

	/**
	 * commit writes before returning, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status =  aStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reflects only the last stored status, which stays in preferences after the service stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus status = getStatus(aContext);
		return (status == PlaylistStatus.LOADING ||
					status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper aContext) {
		return (getStatus(aContext) == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a save or an expand is recorded as under way; an expand can be followed by a save
	 * within the same request.
	 */
	static boolean isSavingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus status = getStatus(aContext);
		return (status == PlaylistStatus.SAVING ||
					status == PlaylistStatus.EXPANDING);
	}

}
