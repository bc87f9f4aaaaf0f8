/*
 * Feeds a RecyclerView from a Playlist. Each row shows an AudioItem's title and description, and
 * the row at the playlist's current index gets a background colour chosen from the playlist's play
 * state. Row taps and context-menu requests go to the two listeners given at construction, as the
 * row's adapter position. A null playlist yields no rows, and setPlaylist swaps the list and
 * rebinds every row.
 */
package com.fenvarix.afassi3;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the playlist's tracks; the current track's row is coloured by the player's state.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null, which the adapter reports as zero rows; it is replaced only through
     * setPlaylist.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged makes the RecyclerView rebind all rows, so none keeps text or colour
     * from the old list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null rather than failing when no playlist is set.
     */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.track_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // No null check is needed here, because rows are only bound when getItemCount is above 0,
        // which needs a playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Non-current rows are set to transparent explicitly, because a recycled view may still
        // carry the coloured background of a previous binding.
        int color = android.R.color.transparent;
        if (playlist.isCurrentIndex(position)) {
            // PLAYING maps to track_playing and PAUSED to track_paused; any other state, such as
            // stopped, still marks the current row with track_current.
            color = playlist.state == Playlist.PlayState.PLAYING ? R.color.track_playing
                    : playlist.state == Playlist.PlayState.PAUSED ? R.color.track_paused : R.color.track_current;
        }
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, color));
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_item_title);
            description = view.findViewById(R.id.track_item_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time rather than stored at bind time, so it stays
            // correct after rows move.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
