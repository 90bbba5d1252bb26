/*
 * Adapts a Playlist to a RecyclerView, building each row in code as a padded TextView that shows
 * the item's title, with the playlist's current index drawn bold on amber. Clicks and context-menu
 * requests go, with the row's adapter position, to the two listeners given at construction.
 * setPlaylist swaps the data and redraws every row, and a null playlist gives zero rows, so
 * binding never runs without one.
 */
package com.garvevik.chewing;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, showing its title. The playlist's current track is set apart in bold
 * on a highlight colour.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.ViewHolder> {

    // Light amber with near-black text, readable whatever text colour the theme gives the rows.
    private static final int CURRENT_BACKGROUND_COLOR = 0xFFFFE082;
    /**
     * Alpha 0xDE is 222 of 255, about 87% opaque black.
     */
    private static final int CURRENT_TEXT_COLOR = 0xDE000000;

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Not final because setPlaylist replaces it; it may be null, which getItem and getItemCount
     * turn into null and 0.
     */
    private Playlist playlist;

    public AudioAdapter(final Context context, final OnItemClickListener clickListener,
        final OnItemContextMenuListener contextMenuListener, final Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public AudioItem getItem(final int index) {
        return this.playlist != null ? this.playlist.getItem(index) : null;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in size and content throughout, so every row is rebound
        // rather than reporting finer changes.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final TextView view = new TextView(this.context);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // Converts 16 dp to pixels for this display's density, e.g. 32 px at density 2.0.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
            this.context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        // Sp units also follow the user's font-size setting.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // No null check on playlist is needed: getItemCount is 0 when it is null, so no position
        // is bound; a null item shows an empty title.
        final AudioItem item = this.playlist.getItem(position);
        holder.titleView.setText(item != null ? item.title : "");
        if (this.playlist.isCurrentIndex(position)) {
            holder.titleView.setTypeface(null, Typeface.BOLD);
            holder.titleView.setTextColor(CURRENT_TEXT_COLOR);
            holder.titleView.setBackgroundColor(CURRENT_BACKGROUND_COLOR);
        } else {
            // Rows are recycled, so a former current row gets the plain look back.
            holder.titleView.setTypeface(null, Typeface.NORMAL);
            holder.titleView.setTextColor(holder.defaultTextColors);
            holder.titleView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        /**
         * Captured before any binding changes the colour, so the plain branch can restore the
         * theme's full ColorStateList, pressed and disabled states included.
         */
        final ColorStateList defaultTextColors;

        ViewHolder(final TextView view) {
            super(view);
            this.titleView = view;
            this.defaultTextColors = view.getTextColors();
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        // The position is read at event time: it is -1 while the row is being removed, which
        // the listeners ignore.
        @Override
        public void onClick(final View view) {
            AudioAdapter.this.clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
            final ContextMenu.ContextMenuInfo menuInfo) {
            AudioAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
