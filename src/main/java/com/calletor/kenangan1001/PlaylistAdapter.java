/*
 * Binds a Playlist to RecyclerView rows and builds each row's context menu from two inputs: the
 * playlist's current index with its playback state, and the download state read from the cache
 * registered as audio_cache.dat. Rows change on screen only when the adapter is notified;
 * setPlaylist redraws every row. Taps and menu choices come back as adapter positions, so the
 * screen resolves them against the same playlist the adapter holds.
 */
package com.calletor.kenangan1001;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calletor.kenangan1001.CacheItem.CacheState;

/**
 * The rows of a screen's playlist, from the screen's row layout: the title, the description and
 * a status line (the current track's state, a track's download state). A tap and the row menu go
 * to the screen; the row menu also gets play, pause and stop, and the download entries of a
 * cacheable track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	/**
	 * Called with the adapter position of the tapped row.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * The screen adds its own row-menu entries here, before the adapter appends its playback and
	 * download entries.
	 */
	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Looks up the three text views once when the row is made, so each rebind only sets text.
	 */
	static final class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView status;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			status = (TextView) row.findViewById(R.id.row_status);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener menuListener;
	/**
	 * Inflated for every row; it must contain row_title, row_description and row_status, because
	 * RowHolder casts what it finds to TextView.
	 */
	private final int rowLayoutRes;
	/**
	 * May be null: the adapter then shows no rows and getItem returns null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener,
			Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list may differ, so every row is rebound rather than a range.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	/** The shared cache that every screen selects. */
	private static CacheItem cacheItem(AudioItem item) {
		// Looked up on each call, so a cache that is registered or dropped later is seen at the
		// next bind or menu.
		AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
		// Without a registered cache an empty item is returned, so callers read downloaded and
		// state without a null check.
		return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read when the tap happens, not when the holder was made, because
				// a recycled holder moves between rows.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = holder.getAdapterPosition();
				// The screen's entries go in first; the adapter's entries follow.
				menuListener.onCreateItemContextMenu(menu, position);
				AudioItem item = getItem(position);
				if (item == null)
					return;
				if (!isCurrent(position)) {
					// The group id tells the screen which action was picked, and the item id
					// carries the row position.
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				} else {
					// The current row while paused offers play under a different group than a
					// non-current row, so the screen can tell the two plays apart; while playing
					// it offers pause; both offer stop.
					if (playlist.playbackState == AudioService.PlaybackState.Paused)
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					else
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				if (!item.isCacheable())
					return;
				CacheItem cached = cacheItem(item);
				// Downloaded rows offer reset-position and delete; queued or downloading rows
				// offer only cancel; every other state, error included, offers download-and-play
				// and plain download.
				if (cached.downloaded) {
					menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else if (cached.state == CacheState.QUEUED || cached.state == CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
		});
		return holder;
	}

	/** The current track, while it plays or is paused. */
	private boolean isCurrent(int position) {
		// Example: the current index with state Stopped is not current, so its row is neither
		// activated nor labelled, and its menu offers the plain play entry.
		return playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		boolean current = isCurrent(position);
		// The activated state lets the row layout highlight the current track.
		holder.itemView.setActivated(current);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		String status = current ? context.getString(playlist.playbackState == AudioService.PlaybackState.Paused
				? R.string.status_paused : R.string.status_playing) : "";
		if (item.isCacheable()) {
			CacheItem cached = cacheItem(item);
			// 0 means no cache label, since Android resource ids are never 0; a cacheable item in
			// none of these states shows only the playback part.
			int cacheStatus = cached.downloaded ? R.string.cache_downloaded
					: cached.state == CacheState.DOWNLOADING ? R.string.cache_downloading
					: cached.state == CacheState.QUEUED ? R.string.cache_queued
					: cached.state == CacheState.ERROR ? R.string.cache_error : 0;
			if (cacheStatus != 0)
				status += (status.isEmpty() ? "" : " · ") + context.getString(cacheStatus);
		}
		holder.status.setText(status);
	}
}
