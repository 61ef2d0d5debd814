/*
 * Supplies a ListView with one row per track of a Playlist: getCount and getItem read the
 * playlist, and getView fills a recycled or newly inflated row with the track's title and
 * description, showing the title in bold at the playlist's current index. setPlaylist swaps in
 * another playlist and calls notifyDataSetChanged so the list asks for its rows again.
 */
package com.norsafen.tadarusalquran;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** Rows of a screen's ListView: one per track of the playlist, the current track in bold. */
public class PlaylistAdapter extends BaseAdapter {

    private final Activity activity;
    private final int rowLayoutId;
    /**
     * Replaced by setPlaylist and may be null.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Activity activity, final Playlist playlist, final int rowLayoutId) {
        this.activity = activity;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist gives a count of zero. getView reads the playlist without a null check,
        // so it depends on no rows being requested then.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        // The position is the row id, so an id names a slot and not a particular track once the
        // playlist changes.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Reuses the row the ListView offers for recycling. Otherwise it inflates one with
        // attachToRoot false, because the ListView attaches the row itself. The layout must
        // contain row_title and row_description.
        final View view = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(rowLayoutId, parent, false);
        final AudioItem item = playlist.getItem(position);
        final TextView title = (TextView) view.findViewById(R.id.row_title);
        final TextView description = (TextView) view.findViewById(R.id.row_description);
        title.setText(item.getTitle());
        // The typeface is set on every bind, not only for the current row, because a recycled row
        // may still be bold from another position.
        title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        description.setText(item.getDescription());
        return view;
    }
}
