package com.calletor.kenangan1001;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio474897_PlaylistManager extends IntentService {
	/**
	 * Holds the last value passed to saveStatus, so broadcastError reports the step that just
	 * failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save. It is volatile because onStartCommand and onDestroy mark it
	 * cancelled from the main thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private static final String actionPrefix = "com.calletor.kenangan1001.Audio474897.PlaylistManager.";
	private static final String actionLoad = actionPrefix + "action.LOAD";
	private static final String actionExpand = actionPrefix + "action.EXPAND";
	private static final String actionSave = actionPrefix + "action.SAVE";
	private static final String actionCancel = actionPrefix + "action.CANCEL";
	private static final String extraFilename = "com.calletor.kenangan1001.PlaylistManager.extra.FILENAME";
	private static final String extraFilesResId = "com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID";
	private static final String extraTitlesResId = "com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extraTrackTypesResId = "com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extraDescriptionsResId = "com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extraSaveAfterExpanding = "com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String extraMaxAgeMillis = "com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String extraPlaylistId = "com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID";
	private static final String extraStatus = "com.calletor.kenangan1001.PlaylistManager.extra.STATUS";
	private static final String prefsName = "com.calletor.kenangan1001.Audio474897.PlaylistManager";
	private static final String prefsStatus = "STATUS";
	private static final String broadcastLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String broadcastNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcastSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String broadcastExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String broadcastError = actionPrefix + "broadcast.ERROR";
	private android.support.v4.content.LocalBroadcastManager broadcastManager; 
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Once set it stays true for this instance, so any later LOAD handled by it ends as
	 * CANCELLED_LOADING and any later EXPAND as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	public Audio474897_PlaylistManager() {
		super("Audio474897_PlaylistManager");
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}

	/*
	 * Builds an Intent to LOAD the specified playlist file.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent rv = new Intent(actionLoad, null, context, Audio474897_PlaylistManager.class);
		rv.putExtra(extraFilename, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which tests only positive
		// values; the one-day default in onHandleIntent applies only when this extra is absent.
		rv.putExtra(extraMaxAgeMillis, 0L);
		return rv;
	}

	/*
	 * Loads the specified playlist file if it's not too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist rv = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before loading starts, so the file's age is measured from when the request
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader returns null without touching status, so the caller still sees
				// LOADING. A failed one saves ERROR_LOADING.
				if (!loader.isCancelled()  &&  !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// For example, with maxAgeMillis 86,400,000 and a file written 90,000,000 ms
					// earlier, the result is STALE and rv stays null. A timestamp in the future
					// gives a negative age, which is also STALE.
					if (maxAgeMillis > 0  &&  (age < 0  ||  age > maxAgeMillis)) {
						saveStatus(PlaylistStatus.STALE);
					} else {
						rv = loader.toPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(rv);
					}
				} else if (loader.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, separate from other I/O errors.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return rv;
	}

	/*
	 * Saves the playlist status in SharedPreferences. 
	 */
	private void saveStatus(PlaylistStatus pStatus) {
		// The field is set first, so this thread's broadcasts carry the new status even if the
		// preferences cannot be written.
		status = pStatus;
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefsStatus, pStatus.name());
				// commit writes synchronously, so readStatus in another component sees the value
				// as soon as this returns.
				editor.commit();
			}
		}
	}

	/*
	 * Reads the playlist status from SharedPreferences.
	 * Returns UNKNOWN if no status has been saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs = null;
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;

		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null  &&  prefs.contains(prefsStatus)) {
			// The stored string is an enum name written by saveStatus, and valueOf maps it back to
			// the constant.
			rv = PlaylistStatus.valueOf(prefs.getString(prefsStatus, PlaylistStatus.UNKNOWN.name()));
		}

		return rv;
	}

	/*
	 * Returns true if the current playlist is expanding, false if not.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// EXPANDING also counts as loading and as saving in the two helpers below, because an
		// expand may end with a save.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/*
	 * Returns true if the current playlist is loading (or expanding), false if not.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Returns true if the current playlist is saving (or expanding), false if not.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	 * Sets the current playlist to the specified playlist. 
	 */
	static void setCurrentPlaylist(Playlist pCurrentPlaylist) {
		currentPlaylist = pCurrentPlaylist;
	}

	/*
	 * Saves the specified playlist to the specified filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is reported in the error broadcast without a filename extra,
		// because broadcastError adds only non-null values.
		if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		saveStatus(PlaylistStatus.SAVING);

		// A loader wrapping the playlist is stored in the field so that onDestroy can see a save
		// is in progress.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED is stored before the broadcast, so listeners that call readStatus see the
			// final state.
			saveStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(broadcastSaved);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(extraFilename, filename);
			broadcastManager.sendBroadcast(intent);
			// Returning here skips the error path below, which runs only when save throws
			// IOException.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Never cancel a save in progress.
		if (status != PlaylistStatus.SAVING) { 

			if (loader != null  &&  (loader.isLoading()  ||  loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Unlike the loader, a pending or running expander is cancelled even while a save is in
		// progress.
		if (expander != null  &&  (expander.isRunning()  ||  expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// The system may deliver a null intent when it restarts the service.
		if (intent == null) {
			return;
		}

		String filename = null;
		String plistId = null;
		String action = intent.getAction();

		if (actionLoad.equals(action)) {	
			// Stored before the filename is checked, so isLoading is true for the whole load.
			saveStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(extraFilename);
			// The default of 24 * 3600 * 1000 = 86,400,000 ms (one day) applies only when the
			// extra is missing.
			long maxAgeMillis = intent.getLongExtra(extraMaxAgeMillis, 24 * 3600 * 1000);

			if (filename == null  ||  "".equals(filename)) {
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load the playlist
			Playlist loaded = loadPlaylist(filename, maxAgeMillis);

			// Any cancel, whether from the flag, the loader or an expander, takes priority over a
			// loaded result, and that result is not made current.
			if (cancelled  ||  (loader != null  &&  loader.isCancelled())  ||  (expander != null  &&  expander.isCancelled())) {
				saveStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (loaded != null) {
				if (loaded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(broadcastLoaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set only on success, so a failed or stale load leaves the previous playlist
					// for SAVE and EXPAND.
					currentPlaylist = loaded;
					broadcastIntent.putExtra(extraFilename, filename);
					broadcastIntent.putExtra(extraPlaylistId, loaded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(broadcastNotLoaded);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells listeners why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader
				// itself reported a cancel.
				broadcastIntent.putExtra(extraStatus, status.name());
				broadcastIntent.putExtra(extraFilename, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (actionSave.equals(action)) {
			saveStatus(PlaylistStatus.SAVING);
			// SAVE always writes whatever is current; if nothing has been loaded or expanded it is
			// null, and savePlaylist reports ERROR_SAVING.
			final Playlist toBeSaved = currentPlaylist;
			filename = intent.getStringExtra(extraFilename);
			savePlaylist(toBeSaved, filename);
		} else if (actionExpand.equals(action)) {
			saveStatus(PlaylistStatus.EXPANDING);
			final Playlist baseline = currentPlaylist;
			Playlist expanded = null;
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			Resources resources = null;
			boolean saveAfterExpanding = false;
			
			if (baseline == null) {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			plistId = baseline.id;
			
			// Each resource id defaults to 0 when its extra is absent.
			int filesResId = intent.getIntExtra(extraFilesResId, 0);
			int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
			int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
			int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
			filename = intent.getStringExtra(extraFilename);
			
			// A null filename passes this test, and the chained save then fails in savePlaylist
			// with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(extraSaveAfterExpanding, false);
			}
			
			if (cancelled) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, baseline.id);
				return;
			} else if (baseline != null  &&  (resources = getResources()) != null) {
				// The expanded playlist keeps the baseline's id and name, and the metadata lines
				// below copy the rest.
				expander = new Playlist.PlaylistExpander(baseline.id, baseline.name);
				if (expander != null) {
					files = resources.getStringArray(filesResId);
					titles = resources.getStringArray(titlesResId);
					descriptions = resources.getStringArray(descriptionsResId);
					trackTypes = resources.getStringArray(trackTypesResId);
					expander.description = baseline.description;
					expander.author = baseline.author;
					expander.artwork = baseline.artwork;
					expander.genre = baseline.genre;

					// The four arrays are passed in files, titles, descriptions, trackTypes order,
					// and they are matched by index.
					expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}

			// Checked after build, so a cancel that arrives during addTracks discards the expanded
			// result.
			if (expander != null  &&  expander.isCancelled()) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plistId);
			} else {
				if (expanded != null) {
					saveStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the baseline before currentPlaylist is replaced by the
					// expanded playlist.
					AudioService.onPlaylistExpanded(baseline);
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastExpanded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						final Playlist playlist = expanded;
						currentPlaylist = playlist;
						broadcastIntent.putExtra(extraPlaylistId, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// The chained save moves the status from EXPANDED to SAVING, then to SAVED
						// or ERROR_SAVING, and sends its own broadcast.
						savePlaylist(expanded, filename);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plistId);
				}
			}
		} else if (actionCancel.equals(action)) {
			// No action to be taken. 
			// onStartCommand will already have handled this.
		}
	}


	/**
	 * Sends a broadcast with the current status name so listeners can tell which step failed; the
	 * filename and playlist id are added only when they are given.
	 */
	private void broadcastError(String filename, String plistId) {
		Intent intent = new Intent();
		intent.setAction(broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraStatus, status.name());
		if (filename != null) {
			intent.putExtra(extraFilename, filename);
		}
		if (plistId != null) {
			intent.putExtra(extraPlaylistId, plistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expand that is still running on the worker.
			if (actionCancel.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader and expander a
				// second time under its own rules.
				stopSelf();
			}
		}
		// The superclass queues the intent, including a CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
