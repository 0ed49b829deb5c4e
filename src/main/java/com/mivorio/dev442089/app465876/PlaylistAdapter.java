/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller picks, showing each
 * item's title and, if the layout has a description view, its description. Each holder gets its
 * click and context-menu listeners once, when it is created. The listeners read the holder's
 * adapter position when they fire, so a recycled row reports the position it shows now. Binding
 * compares the row's position with the playlist's current index to set the selected and activated
 * states. setPlaylist swaps the list and redraws every row, and a null playlist gives zero rows.
 */
package com.mivorio.dev442089.app465876;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track selected, and activated
 * while it plays or is paused. A tap and a long press (the context menu) report the row's position
 * to the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Keeps the row's text views so binding does not have to look them up again.
	 */
	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView titleText;
		// optional in the row layout
		final TextView descriptionText;

		RowHolder(View view) {
			super(view);
			titleText = (TextView) view.findViewById(R.id.title_text);
			// Null when the row layout has no description_text view, and onBindViewHolder checks
			// for that.
			descriptionText = (TextView) view.findViewById(R.id.description_text);
		}
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	/**
	 * Inflated for every row, and it must hold R.id.title_text, because binding sets that view's
	 * text without a null check.
	 */
	private final int rowLayoutId;
	/**
	 * May be null, and then getItem gives null and getItemCount gives 0.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, because the new list's size and current index can differ in any way.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself, and the parent is passed
		// only so the row gets its layout params.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at tap time, not when the holder is made, because one
				// holder is bound to many positions in turn.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// RecyclerView binds only positions below getItemCount, which is 0 for a null playlist, so
		// item and playlist are set here.
		AudioItem item = getItem(position);
		holder.titleText.setText(item.title);
		if (holder.descriptionText != null) holder.descriptionText.setText(item.description);
		// If the current index is 2, only row 2 is selected, and it is activated as long as
		// playerState is not Stopped.
		boolean current = position == playlist.getCurrentIndex();
		holder.itemView.setSelected(current);
		// Both flags are set on every bind because a recycled view keeps the flags of the row it
		// showed before.
		holder.itemView.setActivated(current && playlist.playerState != AudioService.PlaybackState.Stopped);
	}
}
