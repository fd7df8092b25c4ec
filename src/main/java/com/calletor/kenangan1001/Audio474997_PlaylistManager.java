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

/**
 * A service which:
 *      Loads playlists into memory
 *      Saves playlists to files
 *      Builds full playlist metadata from a partial list
 *
 */
public class Audio474997_PlaylistManager
		extends
		IntentService {
	/**
	 * volatile because onStartCommand runs on the main thread and reads these fields while
	 * onHandleIntent runs on the worker thread; a CANCEL must see the loader or expander currently
	 * in use.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private LocalBroadcastManager broadcaster;
	private volatile
	PlaylistStatus status
			= PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Shared by the whole process. Broadcasts carry only the playlist id, so receivers read the
	 * playlist itself through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist = null;

	// Prefix of the actions the Intent must specify in order to trigger
	// the work of this service, and prefix of the extras it reads
	private static final String
			ACTION = "com.calletor.kenangan1001.Audio474997.PlaylistManager",
			EXTRA = "com.calletor.kenangan1001.PlaylistManager.extra";

	// Prefix of the local broadcasts which this service sends, and which
	// can be filtered to by an Intent filter.

	private static final String
			BROADCAST = "com.calletor.kenangan1001.Audio474997.PlaylistManager";

	/**
	 * Actions are built as this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
	 * "action.CANCEL".
	 */
	public static String getActionPrefix() {
		return ACTION
				+ ".";
	}

	public Audio474997_PlaylistManager() {
		super("Audio474997_PlaylistManager");
	}

	/**
	 * The status is kept in preferences so static callers can query it without a service instance.
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(
			ContextWrapper contextWrapper) {
		SharedPreferences preferences = contextWrapper
				.getSharedPreferences(
						ACTION,
						Context.MODE_PRIVATE);
		PlaylistStatus status
				= PlaylistStatus.UNKNOWN;
		if ((preferences != null)
				&& preferences
				.contains("STATUS")) {
			status = PlaylistStatus
					.valueOf(
							preferences
									.getString(
											"STATUS",
											PlaylistStatus.UNKNOWN
													.name()));
		}
		return status;
	}// static PlaylistStatus readStatus

	/**
	 * commit() writes synchronously, so a readStatus() call made after this returns sees the new
	 * value.
	 */
	private void setStatus(
			PlaylistStatus nextstatus) {
		status = nextstatus;
		SharedPreferences preferences = this
				.getSharedPreferences(
						ACTION,
						Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences
					.edit();
			if (editor != null) {
				editor.putString(
						"STATUS",
						status.name());
				editor.commit();
			}
		}
	}// private void setStatus

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent uses one day.
	 */
	static Intent createLoadIntent(
			Context context,
			String filename) {
		Intent intent = new Intent(
				ACTION + ".action.LOAD",
				null,
				context,
				Audio474997_PlaylistManager.class);
		intent.putExtra(
				EXTRA + ".FILENAME",
				filename);
		intent.putExtra(
				EXTRA + ".MAX_AGE_MILLISECS",
				0l);
		return intent;
	}// static Intent createLoadIntent

	/**
	 * Returns null for a stale, missing or unreadable file, with the status set to match. A
	 * cancelled read also returns null but leaves the status unchanged; a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field so a CANCEL arriving through onStartCommand reaches this read.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			// use separate try-catch chunks so
			// can record the actual error generated
			try {
				// Taken before the read, so time spent reading does not count toward the file's
				// age.
				long now = System
						.currentTimeMillis();
				playlistStore.load(
						this,
						filename);
				if (!playlistStore
						.isCancelled()
						&& !playlistStore.hasFailed()) {
					long age = now
							- playlistStore.timestamp;
					// With maxAge 86,400,000 (one day) and a timestamp 25 hours old, age is
					// 90,000,000, so the result is STALE. A timestamp in the future (age < 0) is
					// also stale. A maxAge of 0 or less accepts any age.
					if ((maxAgeMillis > 0)
							&& ((age < 0)
							|| (age > maxAgeMillis))) {
						setStatus(
								PlaylistStatus.STALE);
					} else {
						playlist = playlistStore
								.toPlaylist(this);
						setStatus(
								PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
						AudioService
								.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfx) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(
						PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}// private Playlist loadPlaylist

	/**
	 * Writes the playlist to the named file and lets the client
	 * know whether saving worked.
	 * 
	 * @param playlist
	 *            The playlist to save
	 * @param filename
	 *            The file to save it to
	 */
	private void savePlaylist(
			Playlist playlist,
			String filename) {
		// A null playlist, null filename or empty filename goes straight to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)){
			setStatus(
					PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(
					playlist);
			if (playlistStore != null) {
				try {
					playlistStore
							.save(this,
									filename);
					// let client know that saving is complete
					setStatus(PlaylistStatus.SAVED);

					// Sent only after SAVED is stored, so a receiver calling readStatus() sees
					// SAVED.
					Intent broadcastIntent = new Intent ();
					broadcastIntent.setAction ( Audio474997_PlaylistManager.BROADCAST + ".broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra ( Audio474997_PlaylistManager.EXTRA + ".FILENAME", filename);


					broadcaster.sendBroadcast ( broadcastIntent);
					// Skips the error path below. Only an IOException from write() falls through
					// to it.
					return;
				} catch (IOException iox) {
					iox.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(
				filename,
				null);

	}// private void savePlaylist

	/**
	 * Carries the current status name, so the caller must set the status first. The filename and
	 * id extras are added only when non-null.
	 */
	private void broadcastError(
			String filename,
			String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST
						+ ".broadcast.ERROR");
		broadcastIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra(EXTRA + ".STATUS",
						status.name());
		if (filename != null) {
			broadcastIntent
					.putExtra(
							EXTRA + ".FILENAME",
							filename);
		}
		if (playlistId != null) {
			broadcastIntent
					.putExtra(
							EXTRA
									+ ".PLAYLIST_ID",
							playlistId);
		}
		broadcaster
				.sendBroadcast(broadcastIntent);
	}// private void broadcastError

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}// static getCurrentPlaylist

	static void setCurrentPlaylist(
			Playlist playlist) {
		currentPlaylist = playlist;
	}// static setCurrentPlaylist

	/**
	 * These static checks read the persisted status, so they work from any component without a
	 * service instance.
	 */
	static boolean isExpanding(
			ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}// isExpanding

	static boolean isLoadingOrExpanding(
			ContextWrapper contextWrapper) {
		boolean isLoading = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING)) {
			isLoading = true;
		}
		return isLoading;
	}// isLoadingOrExpading

	static boolean isSavingOrExpanding(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}// isSavingOrExpanding


	// ********** IntentService lifecycle *************

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast depends on this. onCreate runs before any intent is delivered.
		broadcaster = LocalBroadcastManager.getInstance ( this);
	}//protected void onCreate()

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only reads and writes are cancelled otherwise.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if ((playlistStore.isLoading())
						|| (playlistStore.isSaving())) {
					// stop the running load
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistBuilder != null) {
			if ((playlistBuilder.isPending())
					|| (playlistBuilder.isRunning())) {
				// stop the running expansion
				playlistBuilder.cancel();
			}
		}
		
		super.onDestroy();
	}// protected void onDestroy()
	
	// *********** Delegated to thread communication ***

	/**
	 * Receives intents sent to it (via Context.startService)
	 * and acts on the action in the Intent and any
	 * data specified with it by the sender
	 * 
	 * @param intent
	 *            The Intent with the Action
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio474997_PlaylistManager.ACTION
					+ ".action.LOAD")
					.equals(
							action)) {
				setStatus(
						PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(
								EXTRA + ".FILENAME");
				long maxAgeMillis = intent
						.getLongExtra(
								EXTRA
										+ ".MAX_AGE_MILLISECS",
								(1000l * 60l * 60l * 24l));
				if ((filename != null)
						&& (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(
							filename,
							maxAgeMillis);
					// Cancellation wins over a successful load, and the loaded playlist is
					// discarded.
					if (cancelled
							|| ((playlistStore != null) && (playlistStore
									.isCancelled()))
							|| ((playlistBuilder != null) && (playlistBuilder
									.isCancelled()))) {
						setStatus(
								PlaylistStatus.CANCELLED_LOADING);
						broadcastError(
								filename,
								null);
					} else {
						if (playlist != null) {
							// let client know loading is complete
							if (playlist != null) {
								Intent broadcastIntent = new Intent ();
								broadcastIntent.setAction ( Audio474997_PlaylistManager.BROADCAST + ".broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// the playlist itself is kept in a static
								// field; only its id goes with the intent
								currentPlaylist = playlist;

								broadcastIntent.putExtra(
										Audio474997_PlaylistManager.EXTRA + ".FILENAME", filename);
								broadcastIntent.putExtra(
										Audio474997_PlaylistManager.EXTRA + ".PLAYLIST_ID", playlist.id);

								broadcaster.sendBroadcast ( broadcastIntent);
							}// if (playlist != null)
						} else {
							// let client know loading failed
							Intent broadcastIntent = new Intent ();
							broadcastIntent.setAction ( Audio474997_PlaylistManager.BROADCAST + ".broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									Audio474997_PlaylistManager.EXTRA + ".STATUS",
									status.name());
							broadcastIntent.putExtra(
									Audio474997_PlaylistManager.EXTRA + ".FILENAME",
									filename);

							broadcaster.sendBroadcast ( broadcastIntent);
						}
					}
				} else {
					setStatus(
							PlaylistStatus.ERROR_LOADING);
					broadcastError(
							filename,
							null);
				}
			} else if ((Audio474997_PlaylistManager.ACTION
					+ ".action.EXPAND")
					.equals(
							action)) {
				setStatus(
						PlaylistStatus.EXPANDING);
				Playlist playlist = null;

					// EXPAND works on whatever an earlier LOAD put in currentPlaylist. A null
					// playlist gives ERROR_EXPANDING.
					Playlist sourcePlaylist = currentPlaylist;
					if (sourcePlaylist != null) {
						String topicId = sourcePlaylist.id;
						// All four resource ids must be supplied. 0 is not a valid resource id,
						// and getStringArray throws Resources.NotFoundException for it.
						int filesResourceId = intent
								.getIntExtra(
										EXTRA
												+ ".FILES_RES_ID",
										0);
						int titlesResourceId = intent
								.getIntExtra(
										EXTRA
												+ ".TITLES_RES_ID",
										0);
						int descriptionsResourceId = intent
								.getIntExtra(
										EXTRA
												+ ".DESCRIPTIONS_RES_ID",
										0);
						int typesResourceId = intent
								.getIntExtra(
										EXTRA
												+ ".TRACK_TYPES_RES_ID",
										0);
						String filename = intent
								.getStringExtra(
										EXTRA + ".FILENAME");
						boolean emailAfterExpanding = false;
						// A null filename also passes this test. savePlaylist then reports
						// ERROR_SAVING.
						if (!"".equals(filename)) {
							emailAfterExpanding = intent
									.getBooleanExtra(
											EXTRA
													+ ".SAVE_AFTER_EXPANDING",
											false);
						}
						if (cancelled) {
							setStatus(
									PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(
									null,
									sourcePlaylist.id);
							return;
						} else if (sourcePlaylist != null) {
							Resources resources = this
									.getResources();
							if (resources != null) {
								// Stored in the field so onStartCommand can cancel this expansion.
								playlistBuilder = new Playlist.PlaylistExpander(
										sourcePlaylist.id,
										sourcePlaylist.name);
								if (playlistBuilder != null) {
									String[] files = resources
											.getStringArray(filesResourceId);
									String[] titles = resources
											.getStringArray(titlesResourceId);
									String[] descriptions = resources
											.getStringArray(descriptionsResourceId);
									String[] types = resources
											.getStringArray(typesResourceId);
									playlistBuilder.author
											= sourcePlaylist.author;
									playlistBuilder.artwork
											= sourcePlaylist.artwork;
									playlistBuilder.genre
											= sourcePlaylist.genre;
									playlistBuilder.description
											= sourcePlaylist.description;
									playlist = playlistBuilder
											.addTracks(
													files,
													titles,
													descriptions,
													types)
											.build();
								}
							}
						}
						// A cancel during build() wins over any playlist that was produced.
						if ((playlistBuilder != null)
								&& (playlistBuilder
								.isCancelled())) {
							// expansion was cancelled before it finished
							playlist = null;
							setStatus(
									PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(
									null,
									topicId);
						} else if (playlist != null) {
							// let client know expansion is complete
							setStatus(
									PlaylistStatus.EXPANDED);
							// AudioService receives the source playlist, not the expanded one.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent ();
								broadcastIntent.setAction ( Audio474997_PlaylistManager.BROADCAST + ".broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// the playlist itself is kept in a static
								// field; only its id goes with the intent
								currentPlaylist = playlist;

								broadcastIntent.putExtra(
										Audio474997_PlaylistManager.EXTRA + ".PLAYLIST_ID", playlist.id);

								broadcaster.sendBroadcast ( broadcastIntent);
							}// if (playlist != null)
							// Runs after PLAYLIST_EXPANDED is sent, so receivers see that
							// broadcast before PLAYLIST_SAVED or ERROR.
							if (emailAfterExpanding) {
								this
										.savePlaylist(
												playlist,
												filename);
							}
						} else {
							// let client know expansion failed
							setStatus(
									PlaylistStatus.ERROR_EXPANDING);
							broadcastError(
									null,
									topicId);
						}
					} else {
						// let client know expansion failed
						setStatus(
								PlaylistStatus.ERROR_EXPANDING);
						broadcastError(
								null,
								null);
					}

			} else if ((Audio474997_PlaylistManager.ACTION
					+ ".action.SAVE")
					.equals(
							action)) {
				setStatus(
						PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. Null leads to ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent
						.getStringExtra(
								EXTRA + ".FILENAME");
				savePlaylist(
						playlist,
						filename);

			} else if ((Audio474997_PlaylistManager.ACTION
					+ ".action.CANCEL")
					.equals(
							action)) {
				// cancelling is done in onStartCommand()
			}
		}
	}// protected void onHandleIntent()

	/**
	 * Runs on the main thread as each intent arrives. cancelled is never cleared here, so later
	 * LOAD and EXPAND requests handled by this instance report cancellation.
	 */
	@Override
	public int onStartCommand(
			Intent intent,
			int flags,
			int startId) {
		// Cancelling must happen *now*, not after the
		// requests already waiting in the IntentService queue

		if (intent != null) {
			final String action = intent.getAction();

			if ((Audio474997_PlaylistManager.ACTION
					+ ".action.CANCEL")
					.equals(
							action)) {
				cancelled = true;

				// Cancel load or save
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Cancel expand
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				// IntentService quits its looper in onDestroy, so requests still queued are not
				// handled.
				this
						.stopSelf();
			}
		}

		// Still queues every intent, including CANCEL, for onHandleIntent, where CANCEL does
		// nothing.
		return super
				.onStartCommand(
						intent,
						flags,
						startId);
	}// public onStartCommand(Intent, int, int)

}
