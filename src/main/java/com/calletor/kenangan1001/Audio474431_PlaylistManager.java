/*
 * Runs playlist load, expand and save requests in turn on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every setStatus call writes the status into shared
 * preferences, so the static getStatus and is… helpers can read it from any Context. A static
 * playlist field carries state between requests: a load sets it, an expand reads it and replaces
 * it with the built result, and a save writes it to a file. Expanding needs that field set first,
 * by a load or by setCurrentPlaylist, otherwise it fails with ERROR_EXPANDING. Cancel intents are
 * acted on in onStartCommand, before they reach the queue.
 */
package com.calletor.kenangan1001;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.calletor.kenangan1001.Playlist.PlaylistExpander;
import com.calletor.kenangan1001.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
Background service that loads, expands and saves playlists. The status of the last operation
is kept in shared preferences, and results are reported through local broadcasts.
*/
public class Audio474431_PlaylistManager extends IntentService {
	/**
	 * This string is the prefix for action and broadcast names and also names the
	 * shared-preferences file; extras use a separate prefix.
	 */
	private static final String PACKAGE = "com.calletor.kenangan1001.Audio474431.PlaylistManager";
	
	private static final String ACTION_PREFIX = PACKAGE + ".";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.calletor.kenangan1001.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; 
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String BROADCAST_PACKAGE = PACKAGE + ".broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE + ".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PACKAGE + ".ERROR";
	
	/**
	 * This category is added to every broadcast the service sends.
	 */
	private static final String CATEGORY_PLAYLIST_INTENTS = "android.intent.category.DEFAULT";
	
	private static final String PACKAGE_PREFS = PACKAGE;
	
	private static final String PREF_STATUS = "STATUS"; 
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * The field is static so the playlist outlives each service instance between requests within
	 * the process.
	 */
	private static Playlist currentPlaylist;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio474431_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check; without this extra, onHandleIntent would
		// default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing or an IO error
	 * occurs. On cancel or failure the status is set to CANCELLED_LOADING or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// A new loader is created for each call, and onStartCommand and onDestroy cancel through
		// this field.
		loader = new PlaylistLoader();
		if (loader != null) {
			long now = System.currentTimeMillis();
			Playlist pl = null;
			try {
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					// The time is taken before loading, and the playlist is accepted when the
					// saved timestamp is between 0 and maxAge old. With maxAge 86400000 and a
					// timestamp one hour earlier, the delta is 3600000, so the result is FRESH. A
					// future timestamp gives a negative delta and the result is STALE.
					long loadDelta = now - loader.timestamp;
					if (maxAge <= 0 || (loadDelta >= 0 && loadDelta <= maxAge)) {
						pl = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException missingFile) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return pl;
		}
		return null;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PACKAGE_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
			// name.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
 	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio474431_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException from save all end in
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"" .equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(CATEGORY_PLAYLIST_INTENTS);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor pe = prefs.edit();
			if (pe != null) {
				pe.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so getStatus sees the new value before any
				// broadcast that follows.
				pe.commit();
			}
		}
	}
	
	public Audio474431_PlaylistManager() {
		super("Audio474431_PlaylistManager");
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(CATEGORY_PLAYLIST_INTENTS);
		// The broadcast carries the current status field, so callers set the status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio474431_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while saving, so a file write is not marked cancelled;
		// otherwise an active load or save is flagged CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String operation = intent.getAction();
			if (ACTION_LOAD.equals(operation)) {
				Playlist pl = null;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is missing; createLoadIntent
				// always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				pl = loadPlaylist(filename, maxAge);
				// These checks run after the load returns. A cancel from onStartCommand, or a
				// cancelled expander left from an earlier expand, discards even a fresh result and
				// overwrites FRESH with CANCELLED_LOADING.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (pl != null) {
					if (pl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(CATEGORY_PLAYLIST_INTENTS);
						Audio474431_PlaylistManager.currentPlaylist = pl;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				// Here the result is null, and the status from loadPlaylist (NOT_FOUND, STALE or
				// ERROR_LOADING) travels in EXTRA_STATUS.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(CATEGORY_PLAYLIST_INTENTS);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			} else if (ACTION_EXPAND.equals(operation)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist pl = null;
				Resources res;
				final Playlist currentPl = Audio474431_PlaylistManager.currentPlaylist;
				if (currentPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = currentPl.id;
				
				// Each ID defaults to 0. The four arrays are passed together to addTracks.
				final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set savePlaylist later
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = !("" .equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPl.id);
					return;
				} else if (currentPl != null && (res = getResources()) != null) {
					// The expander takes its ID, name and metadata from the current playlist;
					// build() produces a new Playlist rather than editing the current one.
					expander = new PlaylistExpander(currentPl.id, currentPl.name);
					if (expander != null) {
						String[] files = res.getStringArray(fileResId);
						String[] titles = res.getStringArray(titleResId);
						String[] descriptions = res.getStringArray(descriptionResId);
						String[] trackTypes = res.getStringArray(trackTypeResId);
						expander.description = currentPl.description;
						expander.author = currentPl.author;
						expander.artwork = currentPl.artwork;
						expander.genre = currentPl.genre;
						pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, since the
					// current field is replaced only in the next block.
					AudioService.onPlaylistExpanded(currentPl);
					if (pl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(CATEGORY_PLAYLIST_INTENTS);
						Audio474431_PlaylistManager.currentPlaylist = pl;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(pl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(operation)) {
				// savePlaylist sets SAVING again itself after checking its arguments.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio474431_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(operation)) {
				/* cancelling is handled in onStartCommand */
				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* cancel requests are handled here, before they reach the worker queue */
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread, so it can reach the loader or expander while the
			// worker is busy in onHandleIntent. The cancel intent is still queued afterwards, and
			// onHandleIntent ignores it. stopSelf leads to onDestroy, which cancels again.
			cancelRequested = true;
			if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
