/*
 * Runs playlist load, expand and save requests as a background intent service and reports each
 * outcome as an in-process local broadcast. Queued intents are handled one at a time on the worker
 * thread in onHandleIntent, while CANCEL is acted on at once in onStartCommand by setting the
 * volatile cancelled flag and cancelling the active loader or expander, whose volatile fields the
 * two threads share. Each step goes through setStatus, which keeps the status in a field and in
 * private shared preferences, so the static status helpers work without a service instance. The
 * static currentPlaylist is what EXPAND and SAVE read, so a successful LOAD or setCurrentPlaylist
 * must come first.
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

public class Audio474961_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and by callers of the static accessors; only a successful LOAD or
	 * EXPAND, or setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Read by broadcastError and the NOT_LOADED broadcast, so setStatus must run before either is
	 * sent.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
	 * cancel the work the worker thread is doing.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio474961_PlaylistManager() {
		super("Audio474961_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist; the one-day
	 * default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent("com.calletor.kenangan1001.Audio474961.PlaylistManager.action.LOAD", null,
				context, Audio474961_PlaylistManager.class);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns a playlist only when loading succeeded and it is fresh enough; in every other case
	 * it returns null and leaves the reason in status, except on cancel, where the caller checks
	 * the loader itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Assigned before load starts so a CANCEL arriving mid-load reaches this loader.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from the moment the request began.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// On cancel no status is set here, and a failure reported by the loader sets
				// ERROR_LOADING. The caller reports the outcome from the loader's cancelled flag
				// or from the null result.
				if (playlistLoader.isCancelled() == false
						&& playlistLoader.hasFailed() == false) {
					long ageMilliSecs = timeNow
							- playlistLoader.timestamp;
					// A negative age (timestamp in the future) also counts as stale. Example:
					// with maxAge 86,400,000 and a file last modified two days ago, age is
					// 172,800,000, so the status becomes STALE and null is returned.
					if (maxAgeMillisecs > 0
							&& (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillisecs)) {
						// Stale playlist
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the new playlist before onHandleIntent sends
						// the PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.isCancelled() == false) {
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
	 * Reads the status that setStatus last committed, so any component can ask for it; with no
	 * stored entry the result is UNKNOWN. setStatus stores the enum's name, which valueOf maps
	 * back.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.calletor.kenangan1001.Audio474961.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.calletor.kenangan1001.Audio474961.PlaylistManager.";
	}


	/**
	 * Lets other code set the playlist that a later EXPAND or SAVE acts on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
	 * loader field.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Status is set before broadcastError because the broadcast carries the current status
			// name.
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			// Set again here because the EXPAND path reaches this method with status EXPANDED.
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();

					intent.setAction("com.calletor.kenangan1001.Audio474961.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", filename);

					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes the preference synchronously, so a getStatus call that runs after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(
				"com.calletor.kenangan1001.Audio474961.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Either id may be null; null values are left out of the intent, so receivers must handle a
	 * missing FILENAME or PLAYLIST_ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction("com.calletor.kenangan1001.Audio474961.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks depend only on the stored status, so they reflect the last state written, even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any intent is handled, since every outcome is sent through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any unfinished work
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.calletor.kenangan1001.Audio474961.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME");
				// 60 * 24 * 60 * 1000 is 86,400,000 ms, one day, and fits in an int.
				long maxAge = intent.getLongExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", 60 * 24 * 60 * 1000);

				Playlist playlist = null;

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation takes priority over a result, so a load cancelled after
					// loadPlaylist returned is still reported as CANCELLED_LOADING.
					if (cancelled // Cancel requested
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						Intent doneIntent;

						if (playlist != null) {
							doneIntent = new Intent();
							doneIntent.setAction("com.calletor.kenangan1001.Audio474961.PlaylistManager.broadcast.PLAYLIST_LOADED");
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the input for later EXPAND and SAVE
							// requests.
							currentPlaylist = playlist;

							doneIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", filename);
							doneIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(doneIntent);
						}
					} else {
						Intent notDoneIntent = new Intent();

						notDoneIntent.setAction("com.calletor.kenangan1001.Audio474961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notDoneIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS", status.name());
						notDoneIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", filename);

						broadcaster.sendBroadcast(notDoneIntent);
					}
				}
			} else if ("com.calletor.kenangan1001.Audio474961.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand me
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taken once, so the rest of this branch works on the same playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					String playlistIdToExpand = playlistToExpand.id;
					int filesResId = intent.getIntExtra(
							"com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra(
							"com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME");
					// Saving after expansion also needs the SAVE_AFTER_EXPANDING extra set to
					// true; it defaults to false.
					boolean saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) { // User cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources resources = getResources();

						if (resources != null) {
							// The expanded playlist keeps the source's id and name, and the four
							// lines after the arrays copy description, author, artwork and genre
							// as well.
							playlistExpander = new Playlist.PlaylistExpander(
									playlistToExpand.id, playlistToExpand.name);

							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								playlistExpander.description = playlistToExpand.description;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.artwork = playlistToExpand.artwork;
								playlistExpander.genre = playlistToExpand.genre;

								// The four arrays from the given resource ids are passed to
								// addTracks together, and build yields the playlist that replaces
								// currentPlaylist.
								playlist = playlistExpander.addTracks(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Relies on the status set in the cancelled branch above so that cancel is
					// reported only once.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before expanding; already reported above
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistIdToExpand);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the playlist as it was before expansion;
						// currentPlaylist is replaced by the expanded one just below.
						AudioService.onPlaylistExpanded(playlistToExpand);

						Intent doneIntent;

						if (playlist != null) {
							doneIntent = new Intent();
							doneIntent.setAction("com.calletor.kenangan1001.Audio474961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;

							doneIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcaster.sendBroadcast(doneIntent);
						}
						
						// Runs after PLAYLIST_EXPANDED is sent, so receivers see the expansion
						// first and then PLAYLIST_SAVED or an ERROR broadcast.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistIdToExpand);
					}
				}
			} else if ("com.calletor.kenangan1001.Audio474961.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME");
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = currentPlaylist;

				savePlaylist(playlist, filename);
			} else if ("com.calletor.kenangan1001.Audio474961.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while an
		// earlier request is still running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.calletor.kenangan1001.Audio474961.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy; the CANCEL intent is still
				// handed to super and queued, where onHandleIntent ignores it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
