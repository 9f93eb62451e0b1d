/*
 * Lists the tracks of a Playlist held in a swappable field. getItemCount and getItem read that
 * field, and both fall back to empty or null when it is null. Each RowHolder registers itself as
 * the click and context-menu listener of its row. It forwards those events, with the row's
 * position, to the two listener interfaces passed to the constructor. Either listener may be null,
 * and then that event is dropped. The caller's row layout must contain TextViews with the ids
 * title and description.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row layout per track with its title and description; the current
 * track's row is activated. Taps and long presses go to the screen with the row's position.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives getAdapterPosition, which is RecyclerView.NO_POSITION (-1) when the row has already
     * left the adapter, so implementations should check the value before indexing.
     */
    interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called while the menu for a long-pressed row is being built; the implementation adds its own
     * items to the menu it receives.
     */
    interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; RowHolder casts its title and description views to
     * TextView, so they must be of that type.
     */
    private final int rowLayout;
    /**
     * May be null, which gives an empty list and null items.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because there is no per-item change information when the whole
        // playlist is replaced.
        notifyDataSetChanged();
    }

    /** The track at a row, or null out of range. */
    AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(rowLayout, parent, false);
        // The theme's activated background shows which row is the current track.
        TypedValue background = new TypedValue();
        // If the theme lacks this attribute, the row keeps its layout's own background, and
        // setActivated then has no visible effect.
        if (parent.getContext().getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator, background, true)) {
            row.setBackgroundResource(background.resourceId);
        }
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText((item != null) ? item.title : null);
        holder.description.setText((item != null) ? item.description : null);
        // Set on every bind because a recycled row keeps the activated state of the position it
        // showed before.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    /** One row: its two text views and the listeners that report its position. */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition gives the row's current position after insertions or moves,
                // not the position it had when it was bound.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
