/*
 * Binds each track of the playlist to a row that shows its title, description and cache state
 * word, plus a play or pause icon on the current track. The activity supplies the playlist, and
 * setPlaylist swaps it and redraws every row. Taps and context menus pass the adapter position to
 * the two listeners; after the activity adds its own entries, onCreateContextMenu appends the
 * cache and player entries.
 */
package com.music.fayrouzmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The list of the playlist's tracks, each with its cache state. A tap plays a track, a long press
 * opens its context menu: the activity's items, then the cache and player requests that it handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface OnItemClickListener
	{
		void onItemClicked(int position);
	}

	public interface OnContextMenuCreateListener
	{
		void onCreateItemContextMenu(ContextMenu contextMenu, int position);
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnContextMenuCreateListener contextMenuListener;
	/** The words of the cache states, in CacheItem.CacheState's order. */
	private final String[] cacheStateWords;
	public Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnContextMenuCreateListener contextMenuListener, Playlist playlist)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		// This array must hold one word for each CacheState value, because onBindViewHolder
		// indexes it by ordinal; a shorter array throws ArrayIndexOutOfBoundsException.
		this.cacheStateWords = context.getResources().getStringArray(R.array.audio_cache_states);
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The whole list is redrawn, because the new playlist may differ in both length and
		// content.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// A null playlist shows as an empty list.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		// RecyclerView only binds positions below getItemCount, so getItem finds a track here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);

		// The cache state of the open cache, as AudioService reads it: none without an entry or map.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		CacheItem.CacheState cacheState = cacheMap != null ? cacheMap.getStatus(item.url) : CacheItem.CacheState.NONE;
		// For example, DOWNLOADING has ordinal 3, so the fourth word of audio_cache_states is
		// shown.
		holder.cacheState.setText(cacheStateWords[cacheState.ordinal()]);

		// The current track shows the player state: playing (or preparing) or paused.
		boolean current = position == playlist.getCurrentIndex();
		AudioService.PlayerState state = playlist.playerState;
		if (current && state == AudioService.PlayerState.Paused)
		{
			holder.state.setImageResource(android.R.drawable.ic_media_pause);
			holder.state.setVisibility(View.VISIBLE);
		}
		else if (current && state != AudioService.PlayerState.Stopped)
		{
			holder.state.setImageResource(android.R.drawable.ic_media_play);
			holder.state.setVisibility(View.VISIBLE);
		}
		else
		{
			// Other rows, and the current row when stopped, hide the icon; setting it explicitly
			// matters because holders are reused for other positions.
			holder.state.setVisibility(View.GONE);
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final ImageView state;
		final TextView cacheState;

		/**
		 * Views are looked up once per holder and then reused on every rebind.
		 */
		ViewHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.audio_item_title);
			description = itemView.findViewById(R.id.audio_item_description);
			state = itemView.findViewById(R.id.audio_item_state);
			cacheState = itemView.findViewById(R.id.audio_item_cache_state);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// getAdapterPosition can be NO_POSITION (-1) while the list is changing, and that
			// value is passed to the listener as it is.
			clickListener.onItemClicked(getAdapterPosition());
		}

		/**
		 * Group ids are the requests of Audio578169.onContextItemSelected, item ids the position.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = getAdapterPosition();
			// The activity's own entries are added first, so they come before the entries added
			// below.
			contextMenuListener.onCreateItemContextMenu(menu, position);

			AudioItem item = playlist != null ? playlist.getItem(position) : null;
			// When no track is at this position, only the activity's entries are shown.
			if (item == null)
				return;

			// The four download and delete entries appear only for tracks the cache can hold. All
			// entries use Menu.NONE as their order, so they show in the order they are added.
			if (item.isCacheable())
			{
				menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
			}

			// The player entries appear for every track, whether it can be cached or not.
			menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
			menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
			menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
			menu.add(18, position, Menu.NONE, R.string.audio_context_menu_seek_to_beginning);
		}
	}
}
