/*
 * Binds a Playlist to RecyclerView rows. Each row shows the title (or the URI when the title is
 * empty), an optional description, and a play or pause marker tinted with the theme's
 * colorPrimary. Taps and long presses reach the two listeners given at construction as adapter
 * positions. The playlist's current index and state choose the marker, so the adapter must be
 * notified when either changes.
 */
package com.lanmerix.pop.rock;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with a marker on the current track.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Told the position of a tapped row.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * Public and may be null, in which case getItemCount reports no rows; assigning it directly
     * skips the notification that setPlaylist sends.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final int markerColor;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        // Read once here, so a theme change after construction does not recolour the markers.
        this.markerColor = ThemeUtils.getColorFromAttr(context, R.attr.colorPrimary);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are set once per holder, not on each bind, and read the holder's position only
        // when they fire, so they stay correct after rows move; while an update is pending that
        // position can be RecyclerView.NO_POSITION (-1).
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.track_row, parent, false));
        // The tint applies to the image view, so it covers whichever play or pause drawable is set
        // during binding.
        holder.marker.setColorFilter(markerColor);
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        // With this listener a long press opens the window's context menu, whose choice reaches
        // the activity's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        if (item.description != null && item.description.length() > 0) {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so rows without a description take no space for it; it
            // must be set on every bind because holders are reused.
            holder.description.setVisibility(View.GONE);
        }
        AudioService.PlaybackState state = playlist.state;
        // The marker shows only on the current track, and only while it is not Stopped; Paused
        // shows the pause icon and any other state shows the play icon.
        if (playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped) {
            holder.marker.setImageResource(state == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.marker.setVisibility(View.VISIBLE);
        } else {
            holder.marker.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the three row views, looked up once for each inflated row.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;
        final ImageView marker;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
            description = itemView.findViewById(R.id.track_row_description);
            marker = itemView.findViewById(R.id.track_row_marker);
        }
    }
}
