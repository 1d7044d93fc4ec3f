/*
 * Adapts a Playlist to a RecyclerView. Each RowHolder is inflated from playlist_item, shows the
 * entry at its position, and is activated when the playlist reports that position as current.
 * Clicks and context menu requests on a row reach the two listeners given at construction, along
 * with the row's adapter position. setPlaylist swaps the list and redraws every row, and a null
 * playlist shows none.
 */
package com.tordenor.hoteltransylvania33song;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track, showing its title and description; the current track's row is activated.
 * Clicks and context menus are handed on with the row's track index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int id);
    }

    public interface ContextMenuListener {
        void onContextMenu(ContextMenu menu, int id);
    }

    /**
     * May be null; getItemCount then gives zero, so onBindViewHolder is never called for a missing
     * list.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced with no diff, so every bound row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, true or false, because holders are reused and would otherwise keep
        // another row's activated state.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes RecyclerView.NO_POSITION (-1) on unchanged when the row has no position in
            // the data, as after a setPlaylist that is not yet laid out.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onContextMenu(menu, getAdapterPosition());
        }
    }
}
