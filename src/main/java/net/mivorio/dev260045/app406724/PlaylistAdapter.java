/*
 * Binds a Playlist to RecyclerView rows. Each row shows an item's title and description, puts the
 * current index in bold and shows the playlist's player state name only on that row. Clicks and
 * context-menu creation on a row go to the two listeners with the holder's adapter position.
 * setPlaylist swaps the data and redraws every row, and a null playlist gives zero rows.
 */
package net.mivorio.dev260045.app406724;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a radio screen's playlist: title (bold on the current track), description and, on the
 * current row, the player state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private final ItemClickListener clicks;
    private final ContextMenuListener menus;
    private final int rowLayoutRes;
    /**
     * May be null; getItem and getItemCount then behave as an empty list.
     */
    private Playlist playlist;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public PlaylistAdapter(Context context, ItemClickListener clicks, ContextMenuListener menus, Playlist playlist,
            int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clicks = clicks;
        this.menus = menus;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist p) {
        this.playlist = p;
        // The whole list is redrawn because old and new playlists are not compared.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // RecyclerView binds only positions below getItemCount, which is 0 for a null playlist, so
        // playlist is non-null here.
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setText(item == null ? "" : item.title);
        // NORMAL is set explicitly because a recycled holder may still be bold from an earlier
        // current row.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item == null ? "" : item.description);
        // The text is cleared on other rows, and when playerState is null, so a recycled row does
        // not keep an old state.
        holder.state.setText(current && playlist.playerState != null ? playlist.playerState.name() : "");
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be NO_POSITION (-1) while a layout is pending; it is passed
            // to the listener unchanged.
            clicks.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menus.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
