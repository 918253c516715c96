/*
 * Adapts a Playlist to a RecyclerView. Each row is a single inflated TextView, bound to the
 * track's title and marked selected when its index is the playlist's current one. Every holder
 * registers itself as the click and context-menu listener of its row and forwards both events,
 * with the row's adapter position, to the two listeners given at construction. A null playlist
 * counts as empty.
 */
package com.zalrefen.songs.ikhits;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks by title, the current one marked. A tap plays a track, and a long
 * press opens its context menu.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    public TrackAdapter(Context context, OnTrackClickListener clickListener,
                        OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole data set is reported changed, so every row rebinds and the current-track mark
        // follows the new playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder, which uses the playlist directly,
        // is never called.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout's root must be a TextView, or this cast fails; the RecyclerView attaches
        // the row itself, hence false.
        return new TrackHolder((TextView) inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        final TextView row = (TextView) holder.itemView;
        row.setText(getItem(position).title);
        row.setSelected(playlist.isCurrentIndex(position));
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        TrackHolder(TextView row) {
            super(row);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at click time, so it reflects changes notified since the
            // row was bound.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
