/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It handles
 * queued intents one at a time and reports each outcome through local broadcasts. onHandleIntent
 * dispatches on the action: LOAD reads a file through Playlist.PlaylistLoader and checks its age,
 * EXPAND builds a larger playlist from string-array resources through Playlist.PlaylistExpander,
 * and SAVE writes the last playlist to a file. The last loaded or expanded playlist sits in a
 * static field, so EXPAND and SAVE work on it without carrying it in an intent. Each phase is
 * persisted to private SharedPreferences for the static status helpers, and a CANCEL intent caught
 * in onStartCommand flags running work to stop.
 */
package com.calletor.kenangan1001;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio491176_PlaylistManager extends IntentService {

	private static final String ACTIONS_PREFIX = "com.calletor.kenangan1001.Audio491176.PlaylistManager.";
	private static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTIONS_PREFIX+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
	/**
	 * Extras use a prefix that differs from the action prefix, so senders and receivers must use
	 * these constants rather than rebuild the names.
	 */
	private static final String EXTRA_PREFIX= "com.calletor.kenangan1001.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"SAVE_AFTER_EXPANDING";
	private static final String BC_ACTION_PREFIX = ACTIONS_PREFIX +
			"broadcast.";
	static final String BC_ACTION_PLAYLIST_LOADED = BC_ACTION_PREFIX+
			"PLAYLIST_LOADED";
	static final String BC_ACTION_PLAYLIST_EXPANDED = BC_ACTION_PREFIX+
			"PLAYLIST_EXPANDED";
	static final String BC_ACTION_PLAYLIST_SAVED = BC_ACTION_PREFIX+
			"PLAYLIST_SAVED";
	static final String BC_ACTION_PLAYLIST_NOT_LOADED = BC_ACTION_PREFIX+
			"PLAYLIST_NOT_LOADED";
	static final String BC_ACTION_ERROR = BC_ACTION_PREFIX+"ERROR";
	/* Note. ERROR carries either the playlist id (expanding) or the
	 * filename (loading, saving).
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * setStatus writes the status enum's name under PM_PREF_STATUS in this preferences file, and
	 * getStatus reads it back, so the state can be queried from other components.
	 */
	public static final String PM_PREFS = "com.calletor.kenangan1001.Audio491176.PlaylistManager", PM_PREF_STATUS
			= "STATUS";

	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; a stored string that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences savedManagerState = cw.getSharedPreferences(PM_PREFS,
				Context.MODE_PRIVATE);
		if (savedManagerState != null && savedManagerState.contains(PM_PREF_STATUS)) {
			String statusName = savedManagerState.getString(PM_PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper appContext) {
		return (getStatus(appContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper appContext) {
		// Reads the preferences once so both comparisons test the same value.
		PlaylistStatus status = getStatus(appContext);
		return status == PlaylistStatus.LOADING || status
				== PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = getStatus(appContext);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These are written on the worker thread and read by onStartCommand and onDestroy on the main
	 * thread; volatile makes those writes visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio491176_PlaylistManager() {
		super("Audio491176_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio491176_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check; an intent without this extra gets
		// 86400000 ms from onHandleIntent instead.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the playlist only when the loader finished unfailed and the data is young enough;
	 * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves the
	 * status untouched if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeLimit) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMilliSeconds = timestamp - loader.timestamp;
					// Age is the start time minus the saved timestamp, e.g. limit 86400000 and a
					// file saved 5000 ms earlier gives age 5000, so FRESH; a saved timestamp later
					// than now gives a negative age, so STALE.
					if (maxAgeLimit <= 0 || (ageMilliSeconds >= 0 && ageMilliSeconds <= maxAgeLimit)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND set it, EXPAND and SAVE
	 * read it.
	 */
	private static Playlist lastPlaylist;
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	private LocalBroadcastManager broadcastManager;

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bcIntent = new Intent();
				bcIntent.setAction(BC_ACTION_PLAYLIST_SAVED);
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcIntent);
				// Returning here skips the shared error path below, which is also reached after an
				// IOException.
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
		SharedPreferences savedManagerState = getSharedPreferences(PM_PREFS,
				Context.MODE_PRIVATE);
		if (savedManagerState != null) {
			SharedPreferences.Editor editor = savedManagerState.edit();
			if (editor != null) {
				editor.putString(PM_PREF_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so callers call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BC_ACTION_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bcIntent);
	}
	
	// Lifecycle

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since onHandleIntent and savePlaylist send through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks an active loader cancelled only outside the SAVING phase.
		if (status != PlaylistStatus.SAVING && loader != null && (loader
				.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxAgeLimit = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A missing or empty filename ends the load with ERROR_LOADING and no file access.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeLimit);
					// Cancellation wins over a returned result, so a CANCEL that arrives mid-load
					// reports CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent bcIntent = new Intent();
						bcIntent.setAction(BC_ACTION_PLAYLIST_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver that calls getLastPlaylist
						// gets this playlist.
						Audio491176_PlaylistManager.setLastPlaylist(playlist);
						bcIntent.putExtra(EXTRA_FILENAME, filename);
						bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcIntent);
					} else {
						Intent bcIntent = new Intent();
						bcIntent.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist set (STALE, NOT_FOUND, ERROR_LOADING).
						// It stays LOADING if the loader stopped without throwing.
						bcIntent.putExtra(EXTRA_STATUS, status.name());
						bcIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) { setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = getLastPlaylist(), playlist = null;
				// Expanding needs a playlist from an earlier LOAD or EXPAND in this process;
				// without one the error carries neither filename nor id.
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = unexpandedPlaylist.id;
				// A missing extra leaves 0, which Resources.getStringArray rejects with
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				String filename;
				boolean saveAfterExpanding = false;
				// The flag is read whenever the extra is not the empty string, including when it
				// is absent; a null filename then makes savePlaylist report ERROR_SAVING.
				if (!"".equals(filename = intent.getStringExtra(EXTRA_FILENAME)))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Catches a CANCEL that reached onStartCommand before resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (unexpandedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								unexpandedPlaylist.id,
								unexpandedPlaylist.name);
						if (expander != null) {
							String[] newFiles = resources
									.getStringArray(filesResId), newTitles = resources
									.getStringArray(titlesResId), newDescriptions = resources
									.getStringArray(descrResId), newTrackTypeStrings = resources
									.getStringArray(trackTypesResId);
							// The playlist's description, author, artwork and genre are copied
							// into the expander.
							expander.description = unexpandedPlaylist.description;
							expander.author = unexpandedPlaylist.author;
							expander.artwork = unexpandedPlaylist.artwork;
							expander.genre = unexpandedPlaylist.genre;
							// addTracks takes the four arrays side by side, and build yields the
							// expanded playlist.
							playlist = expander.addTracks(newFiles, newTitles,
									newDescriptions, newTrackTypeStrings)
									.build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the unexpanded playlist, while the expanded one
					// becomes lastPlaylist.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);
					if (playlist != null) {
						Intent bcIntent = new Intent();
						bcIntent.setAction(BC_ACTION_PLAYLIST_EXPANDED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing lastPlaylist makes a later SAVE write the expanded playlist.
						Audio491176_PlaylistManager.setLastPlaylist(playlist);
						bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcIntent);
					}
					// Runs after the EXPANDED broadcast, so receivers see EXPANDED before SAVED or
					// ERROR.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) { setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and handles a null last playlist or filename as a
				// save error.
				savePlaylist(getLastPlaylist(), intent.getStringExtra
						(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker, so cancellation
		// reaches the running loader or expander at once instead of waiting in the queue;
		// cancelled is never reset, so later intents on this instance also see it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent still goes to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
