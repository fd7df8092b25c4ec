/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread. It reports each
 * step as a status that is persisted in a private SharedPreferences file, and it reports each
 * outcome through local broadcasts. A load intent goes through loadPlaylist, which checks the
 * file's age. An expand intent builds a larger playlist from string-array resources on top of the
 * static loadedPlaylist, and a save intent writes that playlist to a file. A cancel intent is
 * acted on in onStartCommand on the main thread: it flags the loader and the expander that the
 * worker is using, so the work underway stops early.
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

public class Audio491097_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance within the process; it is replaced only after a
     * successful load or expand, and other components read it through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it, and onDestroy reads it from the main thread while the worker writes it,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
     * while onHandleIntent is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true in this class; a new service instance starts with false again.
     */
    private volatile boolean cancelled;
	/**
	 * 86,400,000 ms, the default maximum age when a load intent carries no age extra.
	 */
	private static final int MILLISECS_IN_A_DAY = 1000*60*60*24;
	
	public Audio491097_PlaylistManager() {
		super("Audio491097_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.calletor.kenangan1001.Audio491097.PlaylistManager.";
	}

	/**
	 * Builds an explicit LOAD intent for startService; intents built here never use the one-day
	 * default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context parent, String filename) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, parent, Audio491097_PlaylistManager.class);
		loadIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", filename); 
		
		// a max age of zero disables the staleness check
		loadIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	static boolean isExpanding(ContextWrapper parent) {
		return PlaylistStatus.EXPANDING == readStatus(parent);
	}

	/**
	 * Reads the persisted status once, so both comparisons test the same value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper parent) {
		PlaylistStatus statusWhenCalled = readStatus(parent);
		return PlaylistStatus.LOADING == statusWhenCalled || PlaylistStatus.EXPANDING == statusWhenCalled;
	}

	static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
		Audio491097_PlaylistManager.loadedPlaylist = newLoadedPlaylist;
	}

	static boolean isSavingOrExpanding(ContextWrapper parent) {
		PlaylistStatus statusWhenCalled = readStatus(parent);
		return PlaylistStatus.SAVING == statusWhenCalled || PlaylistStatus.EXPANDING == statusWhenCalled;
	}

	/**
	 * Returns null unless the file loads and passes the age check. If the loader reports cancelled
	 * without throwing, no status is set here and LOADING from the caller remains. A failure
	 * without throwing sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)	{
        // Cancellation, failure and exceptions all leave loaded as null; only the fresh branch
        // assigns it.
        Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the playlist's age.
                long checkPoint = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 1,000 and checkPoint 5,000 give an age of 4,000, which
                    // passes a one-day limit; a timestamp later than checkPoint gives a negative
                    // age, which counts as STALE.
                    long ageInMilliSecs = checkPoint - loader.timestamp;

                    if (maxAgeInMilliSecs <= 0 || ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeInMilliSecs) {
                        loaded = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and stores it in loadedPlaylist.
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exc) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

		return loaded;
	}

	/**
	 * Uses the same preferences file and key as setStatus. It returns UNKNOWN when nothing has
	 * been written yet. valueOf throws if the stored name matches no enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper parent) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = parent.getSharedPreferences("com.calletor.kenangan1001.Audio491097.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not flagged while this instance's status is SAVING, so a write that is
		// underway is left to finish.
		if (status != PlaylistStatus.SAVING)	{
			if (loader != null)	{
				if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
			}
		}
		
		if (expander != null)	{
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
            }
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each startService call, so CANCEL takes effect at once
		// instead of waiting behind queued work.
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

				if (expander != null) {
					expander.cancel();
                }

				stopSelf();
			}
		}
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is sent. A null playlist, a null or
	 * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist newPlaylistToSave, String filename) {
		if (newPlaylistToSave != null && filename != null && !"".equals(filename))	{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(newPlaylistToSave); ;
			if (null != loader)	{
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    String action = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(action);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", filename); 

                    broadcastManager.sendBroadcast(playlistSavedIntent);

                    // Returning here is what keeps a successful save off the error path below.
                    return;
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
		}

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value before
	 * this thread moves on.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences settings = getSharedPreferences("com.calletor.kenangan1001.Audio491097.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)	{
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null)	{
				settingsEditor.putString("STATUS", newStatus.name());
				settingsEditor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is persisted before the filename is checked, so a missing name moves the
				// status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME");

				long cacheTimeoutInMilliSecs = intent.getLongExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", Audio491097_PlaylistManager.MILLISECS_IN_A_DAY);

				if (filename == null || "".equals(filename))	{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist loadedNow = loadPlaylist(filename, cacheTimeoutInMilliSecs);
				// Any one of the three cancellation signals turns the result into
				// CANCELLED_LOADING. This holds even when loadPlaylist has already set FRESH and
				// notified AudioService.
				if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
					if (null != loadedNow) {
						if (loadedNow != null)
						{
							String loadedAction = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
							Intent loadedInfo = new Intent();
							loadedInfo.setAction(loadedAction);
							loadedInfo.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored only after the cancellation check has passed, so a cancelled
							// load never replaces the current playlist.
							loadedPlaylist = loadedNow;

							loadedInfo.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", filename); 
							loadedInfo.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID", loadedNow.id); 

							broadcastManager.sendBroadcast(loadedInfo);
						}
					} else {
                        // The receiver gets the status name, so it can tell a missing file, a
                        // stale one and a failed read apart.
                        String notLoadedAction = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
                        Intent notLoadedInfo = new Intent();
                        notLoadedInfo.setAction(notLoadedAction);
                        notLoadedInfo.addCategory(Intent.CATEGORY_DEFAULT);

                        // Here status is NOT_FOUND, STALE or ERROR_LOADING.
                        notLoadedInfo.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS", status.name());
                        notLoadedInfo.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(notLoadedInfo);
                    }
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Expansion always works on the playlist in loadedPlaylist; it does not read a
				// file.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = loadedPlaylist;
				if (null == playlistToExpand) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so that the error broadcasts below can still name the original playlist.
				String oldPlaylistId = playlistToExpand.id;
				
				// All four resource ids are passed to getStringArray below; an extra that is
				// absent becomes 0.
				int filesResourceId = intent.getIntExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveLocation = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME");
				// A null location passes this test, but savePlaylist then rejects it and sets
				// ERROR_SAVING.
				boolean saveResult = intent.getBooleanExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) 
                            && !"".equals(saveLocation);

				Playlist expandedPlaylist = null;
				// Catches a CANCEL that arrived before expansion started, so no expander is
				// created.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (null != playlistToExpand) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (null != expander) {
							String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);
							
							// Copies the source playlist's metadata to the expander before the
							// tracks are added and the new playlist is built.
							expander.description = playlistToExpand.description;
							expander.genre = playlistToExpand.genre;
							expander.author = playlistToExpand.author;
							expander.artwork = playlistToExpand.artwork;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// The expander may have been cancelled by onStartCommand or onDestroy during
				// addTracks; in that case the built result is discarded.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null)	{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the playlist as it was before expanding, because
					// loadedPlaylist is replaced only after this call.
					AudioService.onPlaylistExpanded(playlistToExpand);

					if (null != expandedPlaylist) {
						String expandedAction = Audio491097_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
						Intent expandedInfo = new Intent();
						expandedInfo.setAction(expandedAction);
						expandedInfo.addCategory(Intent.CATEGORY_DEFAULT);

						loadedPlaylist = expandedPlaylist;

                        expandedInfo.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

						broadcastManager.sendBroadcast(expandedInfo);
					}

					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
					// ends at SAVED or ERROR_SAVING.
					if (saveResult) {
						savePlaylist(expandedPlaylist, saveLocation);
					}
				} else	{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever playlist is currently loaded; if none is loaded, savePlaylist
				// ends with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the status from the field, so each caller sets the failing status first. The filename
	 * and the playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        String action = getActionPrefix() + "broadcast.ERROR";
        Intent errorIntent = new Intent();
        errorIntent.setAction(action);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

		broadcastManager.sendBroadcast(errorIntent);
	}
}
