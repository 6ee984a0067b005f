/*
 * Handles the playlist manager's broadcasts for Radio40262. A loaded or expanded playlist replaces
 * activity.playlist and gets repeat OFF and the activity's playlist mode. It is handed to the
 * bound audioService when that service had no playlist, or held the same playlist, before the
 * swap, and the service's current track is carried into the new instance first. A load is then
 * saved and the playback UI refreshed. A failed load calls expandPlaylist, whose result comes back
 * later as PLAYLIST_EXPANDED. The refresh spinner stops only for an expansion result or an
 * ERROR_EXPANDING status.
 */
package com.mivorio.dev245803.app290233;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles playlist manager results for Radio40262. It swaps in loaded or expanded playlists, keeps
 * the bound service on the same track, and stops the refresh spinner.
 */
public class Radio40262PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Every branch reads and writes this activity's playlist, audioService and progressTicker
     * fields directly; the receiver keeps no state of its own.
     */
    final Radio40262 activity;

    public Radio40262PlaylistManagerReceiver( Radio40262 activity ){
        this.activity = activity;
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        // Each action is compared as literal.equals(action), so a null action matches no branch
        // and the intent is dropped.
        String action = intent.getAction();

        if( "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
            boolean refreshService;
            // refreshService is decided against the old playlist, before the new one replaces it.
            if( activity.audioService != null ) {
                Playlist boundPlaylist = activity.audioService.getPlaylist();
                if( boundPlaylist == null || boundPlaylist.isSamePlaylist( activity.playlist ) ) {
                    // Service is not bound to a playlist, or is playing the same playlist.
                    refreshService = true;
                }
                else {
                    // Service is playing a different playlist.
                    refreshService = false;
                }
            }
            else {
                refreshService = false;
            }

            // Repeat mode always restarts at OFF. The playlist mode comes from the activity.
            RepeatMode lastRepeatModeUsed = RepeatMode.OFF;
            PlaylistMode lastPlaylistModeUsed = activity.getPlaylistMode();

            // When the extra is absent the whole branch does nothing: the old playlist, the
            // service, the list and the saved copy stay as they were.
            Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra( "com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST" );
            if( loadedPlaylist != null ) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode( lastRepeatModeUsed );
                activity.playlist.setPlaylistMode( lastPlaylistModeUsed );

                // Bring the service in line with the new playlist instance.
                Playlist refreshPlaylist = activity.playlist;

                // With no bound service this block is skipped, and only the list, the saved copy
                // and the UI follow the new playlist.
                if( activity.audioService != null && refreshPlaylist != null ) {
                    // Ends false only when the service holds a playlist that is not the same
                    // playlist as the new one; in every other case the service is handed the new
                    // instance.
                    boolean updateService = true;

                    // If we're already playing this playlist, don't let the AudioService reset its position to 0.
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    if( servicePlaylist != null ) {

                        // When the service holds a different instance of the same playlist, the
                        // current track is carried over into the new instance.
                        if( !servicePlaylist.isIdentical( activity.playlist ) ) {
                            // Reached only when the service holds a different object, so the index
                            // has to be copied across rather than shared.
                            if( servicePlaylist.isSamePlaylist( refreshPlaylist ) ) {
                                // The service index is trusted only if the new playlist holds
                                // the item the service is playing at that index. Otherwise the
                                // item is searched for in the new playlist, first by equality and
                                // then by URI; a track that moved from index 4 to 2 resumes at 2.
                                // If it is not found, the new playlist's index stays as it was.
                                int servicePosition = servicePlaylist.getCurrentIndex();

                                // The -1 test short-circuits before getItem, so getItem is never
                                // asked for index -1; only when the item at the service's index
                                // differs does the search below run.
                                if( servicePosition == -1 || !AudioItem.isSameItem( refreshPlaylist.getItem( servicePosition ), activity.audioService.getCurrentItem() ) ) {
                                    AudioItem serviceItem = activity.audioService.getCurrentItem();
                                    if( serviceItem != null ) {
                                        servicePosition = refreshPlaylist.indexOf( serviceItem );

                                        if( servicePosition == -1 ) {
                                            // Second lookup for a service item that indexOf does
                                            // not match but that points at the same URI.
                                            servicePosition = refreshPlaylist.indexOfUri( serviceItem.getUri() );
                                        }
                                    }
                                    else {
                                        // With no current item in the service there is nothing to
                                        // look up, and -1 makes the isValidIndex test below fail.
                                        servicePosition = -1;
                                    }
                                }

                                // This is the only place the new playlist's position is moved, and
                                // setCurrentIndex is never given -1 or any index isValidIndex
                                // rejects.
                                if( refreshPlaylist.isValidIndex( servicePosition ) ) {
                                    refreshPlaylist.setCurrentIndex( servicePosition );
                                }
                            }
                            else {
                                // The service is playing another playlist; leave it alone.
                                updateService = false;
                            }
                        }

                        // Also true when the service already holds this very instance; then no
                        // index is copied, but the state is still refreshed and the instance
                        // handed over again.
                        if( updateService ) {
                            // Keep the playback state of the playlist in sync with the service.
                            refreshPlaylist.setPlaybackState( activity.audioService.getState() );
                        }
                    }

                    // Handing over the new instance keeps the service and the list on the same
                    // object.
                    if( updateService ) {
                        // setPlaylist stores the instance and applyPlaylist makes the service act
                        // on it; every hand-over in this file calls the two as a pair, in this
                        // order.
                        activity.audioService.setPlaylist( refreshPlaylist );
                        activity.audioService.applyPlaylist();
                    }
                }

                // The list shows the new playlist only after the service has been updated.
                activity.bindListAdapter( activity.getListView() );

                // Save immediately.
                activity.savePlaylist();

                // refreshService is true only with a bound service, so audioService is non-null
                // here.
                if( refreshService ) {
                    // Second hand-over, chosen by the check made against the old playlist before
                    // the swap; it passes the same instance as the block above.
                    activity.audioService.setPlaylist( activity.playlist );
                    activity.audioService.applyPlaylist();
                }

                // Runs after both hand-overs, so the controls reflect the service's state on the
                // new playlist.
                activity.refreshPlaybackUi();

                // A service that is already paused gets progressTicker started here, since no
                // Paused broadcast will arrive for it.
                if( activity.audioService != null && activity.isPlayingPlaylist() ) {
                    // Read directly from the service, not from the playlist's stored playback
                    // state.
                    PlaybackState state = activity.audioService.getState();
                    if( state == PlaybackState.Paused ) {
                        if( activity.progressTicker != null ) {
                            // With no progressTicker a paused service gets no ticker, and nothing
                            // else starts one here.
                            activity.progressTicker.start();
                        }
                    }
                }
            }
        }
        else if( "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
            // No usable saved playlist, so it is built from the resources instead.
            activity.expandPlaylist();
        }
        else if( "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
            // Same hand-over as PLAYLIST_LOADED but without saving; the expand request already
            // asked the manager to save.
            boolean refreshService;

            // Same check as in PLAYLIST_LOADED, again against the playlist that is about to be
            // replaced.
            if( activity.audioService != null ) {
                Playlist boundPlaylist = activity.audioService.getPlaylist();
                if( boundPlaylist == null || boundPlaylist.isSamePlaylist( activity.playlist ) ) {
                    // Service is not bound to a playlist, or is playing the same playlist.
                    refreshService = true;
                }
                else {
                    // Service is playing a different playlist.
                    refreshService = false;
                }
            }
            else {
                refreshService = false;
            }

            // Same rule as for a load: repeat goes back to OFF and the playlist mode is taken from
            // the activity.
            RepeatMode plRepeatMode = RepeatMode.OFF;
            PlaylistMode plPlaylistMode = activity.getPlaylistMode();

            // Without this extra the playlist, the list and the service are left as they were.
            Playlist expandedPlaylist = (Playlist) intent.getParcelableExtra( "com.mivorio.dev245803.app290233.PlaylistManager.extra.PLAYLIST" );
            if( expandedPlaylist != null ) {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode( plRepeatMode );
                activity.playlist.setPlaylistMode( plPlaylistMode );

                // Bring the service in line with the new playlist instance.
                Playlist refreshPlaylist = activity.playlist;

                // The same carry-over as in PLAYLIST_LOADED follows: keep the service's index if
                // its item matches, or else search by equality and then by URI.
                if( activity.audioService != null && refreshPlaylist != null ) {
                    boolean updateService = true;

                    // If we're already playing this playlist, don't let the AudioService reset its position to 0.
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    if( servicePlaylist != null ) {

                        if( !servicePlaylist.isIdentical( activity.playlist ) ) {
                            if( servicePlaylist.isSamePlaylist( refreshPlaylist ) ) {
                                int servicePosition = servicePlaylist.getCurrentIndex();

                                // Short-circuits on -1 as in the load branch, so getItem never
                                // sees -1.
                                if( servicePosition == -1 || !AudioItem.isSameItem( refreshPlaylist.getItem( servicePosition ), activity.audioService.getCurrentItem() ) ) {
                                    AudioItem serviceItem = activity.audioService.getCurrentItem();
                                    if( serviceItem != null ) {
                                        servicePosition = refreshPlaylist.indexOf( serviceItem );

                                        if( servicePosition == -1 ) {
                                            servicePosition = refreshPlaylist.indexOfUri( serviceItem.getUri() );
                                        }
                                    }
                                    else {
                                        servicePosition = -1;
                                    }
                                }

                                // A track that is not found leaves the expanded playlist's own
                                // current index in place.
                                if( refreshPlaylist.isValidIndex( servicePosition ) ) {
                                    refreshPlaylist.setCurrentIndex( servicePosition );
                                }
                            }
                            else {
                                // The service is playing another playlist; leave it alone.
                                updateService = false;
                            }
                        }

                        if( updateService ) {
                            // Keep the playback state of the playlist in sync with the service.
                            refreshPlaylist.setPlaybackState( activity.audioService.getState() );
                        }
                    }

                    // Skipped when the service is playing another playlist, so that playback is
                    // not disturbed.
                    if( updateService ) {
                        activity.audioService.setPlaylist( refreshPlaylist );
                        activity.audioService.applyPlaylist();
                    }
                }

                // Unlike PLAYLIST_LOADED, no savePlaylist, refreshPlaybackUi or progressTicker
                // start follows.
                activity.bindListAdapter( activity.getListView() );

                if( refreshService ) {
                    activity.audioService.setPlaylist( activity.playlist );
                    activity.audioService.applyPlaylist();
                }
            }

            // The spinner stops even when the broadcast carries no playlist.
            activity.hideRefreshProgress();
        }
        else if( "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            // Nothing to do once the playlist is saved.
        }
        else if( "com.mivorio.dev245803.app290233.Radio40262.PlaylistManager.broadcast.ERROR".equals( action ) ) {
            // A missing status extra ends the branch without any effect.
            String statusText = intent.getStringExtra( "com.mivorio.dev245803.app290233.PlaylistManager.extra.STATUS" );
            if( statusText != null ) {
                PlaylistStatus status;
                try {
                    status = PlaylistStatus.valueOf( statusText );
                }
                catch( IllegalArgumentException e ) {
                    // Returning here ends onReceive, since the ERROR branch is the last thing it
                    // does.
                    return;
                }

                switch( status ) {
                    // Only a failed expansion needs the spinner stopped. Other statuses and
                    // unknown names are ignored.
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
