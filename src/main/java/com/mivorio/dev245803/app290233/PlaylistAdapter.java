/*
 * Adapts a Playlist to a ListView without copying its items. getCount and getItem read straight
 * from the playlist. getView fills a recycled or newly inflated row with the track's title and
 * description, and with the playlist's player state name on the current index only. setPlaylist
 * swaps the source and tells the list to redraw, so the rows always reflect the playlist object
 * given last.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a radio screen's list: each track's title and description. The current track's
 * title is bold and its row shows the playlist's playback state.
 */
public class PlaylistAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** Shows another playlist (or another copy of it). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist yields an empty list, so getView is never asked for a row while there is
        // none.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);
        AudioItem item = getItem(position);
        boolean current = playlist != null && playlist.isCurrentIndex(position);

        TextView titleView = (TextView) row.findViewById(R.id.audio_title);
        // An empty title falls back to the track's URI so no row shows a blank title.
        titleView.setText(item.getTitle().length() > 0 ? item.getTitle() : item.getUri());
        titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        TextView descriptionView = (TextView) row.findViewById(R.id.audio_description);
        descriptionView.setText(item.getDescription());
        // GONE rather than INVISIBLE, so a row without a description takes no space.
        descriptionView.setVisibility(item.getDescription().length() > 0 ? View.VISIBLE : View.GONE);

        TextView stateView = (TextView) row.findViewById(R.id.audio_state);
        // A recycled row keeps its old text, so rows that are not current are cleared and hidden
        // here, not just left alone.
        stateView.setText(current ? playlist.getPlayerState().name() : "");
        stateView.setVisibility(current ? View.VISIBLE : View.GONE);
        return row;
    }
}
