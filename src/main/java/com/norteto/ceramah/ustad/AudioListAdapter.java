/*
 * Binds a Playlist to RecyclerView rows. The count and the items come straight from the playlist,
 * and the row at the playlist's current index shows an icon chosen from its playbackState. Rows
 * forward taps and context-menu requests to the two callbacks with their adapter position. The
 * adapter keeps no copy of the data, so a change to the playlist shows only after setPlaylist or a
 * notify call.
 */
package com.norteto.ceramah.ustad;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The screens' track list: one row per playlist item with its title and description, the
 * list's current track marked as playing or paused. A tap goes to the ItemClickListener, a long
 * press opens the context menu the ContextMenuCreator fills; both get the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;

    private final ItemClickListener clickListener;

    private final ContextMenuCreator menuCreator;

    /**
     * The layout resource inflated for every row. It must contain row_title, row_description and
     * row_state, or binding fails on a null view.
     */
    private final int rowLayout;

    /**
     * Shared with the screen and not copied. It may be null, which shows an empty list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another list (or the same one changed) in the rows already there. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row, including the playing marker, since the adapter cannot tell
        // what changed.
        notifyDataSetChanged();
    }

    /** The item at the position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself; the parent is passed only so
        // the layout params apply.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is not checked for null here: getItemCount returns 0 when it is null, so no
        // rows are bound then.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // An empty or null description uses GONE, so the row collapses to the title alone.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        int marker = 0;
        // Only the current row gets an icon: Preparing shows the play icon like Playing, Paused
        // shows pause, and Stopped shows none.
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playbackState) {
                case Preparing:
                case Playing:
                    marker = R.drawable.ic_control_play;
                    break;
                case Paused:
                    marker = R.drawable.ic_control_pause;
                    break;
                default:
                    break;
            }
        }
        // A marker of 0 leaves the recycled row's old image set, but the next line hides it.
        if (marker != 0) {
            holder.state.setImageResource(marker);
        }
        // INVISIBLE instead of GONE keeps the icon's space in the row.
        holder.state.setVisibility(marker != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;

        final TextView description;

        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or before a pending layout, so the listener can receive -1.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position rule as onClick applies, so the menu creator may get -1 too.
            menuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
