/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts named by the constants below. Each
 * step is recorded as a PlaylistStatus, both in a volatile field and in a private preferences
 * file, so other components can poll it through the static readStatus helpers. A successful load
 * or expansion replaces the process-wide loadedPlaylist, and later expand and save intents work on
 * that playlist, so a load has to come first. Cancel intents are acted on in onStartCommand on the
 * main thread, which flags the worker and cancels the current loader or expander.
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

public class Audio479492_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.calletor.kenangan1001.Audio479492.PlaylistManager.";
    // extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.calletor.kenangan1001.PlaylistManager.";
    /**
     * Actions handled by onHandleIntent; the cancel action takes effect in onStartCommand before
     * the intent is queued.
     */
    public static final String ACTION_PLAYLIST_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST_OPERATION = PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them: LOADED
     * carries filename and playlist id, NOT_LOADED carries status and filename, EXPANDED carries
     * the id, SAVED carries the filename, and ERROR carries the status plus whichever of filename
     * and id are non-null.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The four *_RES_ID extras are string-array resource ids read by expandPlaylist, and each
     * defaults to 0 when absent.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The preferences file name is PREFIX without its trailing dot, e.g.
     * "com.calletor.kenangan1001.Audio479492.PlaylistManager".
     */
    private static final String STATUS_PREFS_NAME = PREFIX.substring(0, PREFIX.length()-1);
    private static final String STATUS_PREFS_KEY = "STATUS";

    /**
     * Includes the trailing dot, so callers can append a suffix directly.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN if the key was never written.
     * setStatus stores status.name(), which valueOf parses back into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains(STATUS_PREFS_KEY)) {
                status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Each of these helpers re-reads the preferences file on every call instead of caching the
     * status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts in both this check and the loading check, so either check returns true
     * while an expansion runs.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * set them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * The field is set first, then the value is persisted, so broadcastError and the NOT_LOADED
     * broadcast can read the in-memory status that was just set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusEditor = statusPrefs.edit();
            if (statusEditor != null) {
                statusEditor.putString(STATUS_PREFS_KEY, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status as soon as this returns.
                statusEditor.commit();
            }
        }
    }

    public Audio479492_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio479492_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
        cancelled = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent sends through this manager, and onCreate runs before any intent is
        // delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio479492_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check entirely.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, which applies only when the sender omitted the extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel that arrives mid-load is
                    // reported as CANCELLED_LOADING even if loadPlaylist already set another
                    // status.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio479492_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers that call getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio479492_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported a
                        // cancel.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expansion stored; without a prior
                // load it ends in ERROR_EXPANDING with no filename or id.
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String loadedPlaylistId = null;
                if (playlist != null) {
                    loadedPlaylistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before expanding, so a pending cancel avoids reading the resource
                    // arrays; the status test below then stops this case from being reported
                    // twice.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else {
                        expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while
                        // loadedPlaylist is switched to the expanded copy below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs on this same worker thread, so the SAVED or ERROR broadcast
                            // follows EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared loadedPlaylist, not a playlist passed in the intent, so the
                // last load or expansion decides what is written.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_PLAYLIST_OPERATION.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Static, so it outlives each service instance and is shared with other classes through the
     * accessors below.
     */
    private static Playlist loadedPlaylist = null;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Kept in a field so that a cancel or onDestroy on the main thread can mark the loader in use
     * as CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Returns null on cancel, failure or staleness. The status tells which, except that a loader
     * cancel leaves it unchanged.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        // A new loader replaces any earlier one, including a loader left by a save.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Taken before loading, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long ageMillis = now - loader.timestamp;
                // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age
                // exceeds the limit and the result is STALE; a timestamp after now gives a
                // negative age and is also STALE.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller broadcasts LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException error) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException error) {
                error.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return null;

    }

    /**
     * Held in a field so onStartCommand and onDestroy can cancel an expansion in progress.
     */
    private volatile Playlist.PlaylistExpander expander;

    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
                // The expanded playlist keeps the original id and name, and the description,
                // genre, author and artwork are copied over below.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    expander.description = playlist.description;
                    expander.genre = playlist.genre;
                    expander.author = playlist.author;
                    expander.artwork = playlist.artwork;
                    // The four arrays are passed in files, titles, descriptions, track-types
                    // order.
                    return expander.addTracks(files, titles, descriptions, trackTypes).build();
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Each failure path sets ERROR_SAVING before broadcasting, because broadcastError reports
     * whatever status is current.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing the loader field lets a cancel reach the save as well, while onDestroy
                // leaves a loader alone while the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio479492_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } catch (IOException error) {
                        error.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Callers must set the failing status first, since the broadcast copies status.name() at send
     * time.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio479492_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL_PLAYLIST_OPERATION.equals(intent.getAction())) {
                // The loader is cancelled by writing its state directly, while the expander is
                // cancelled through its own method.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, so onDestroy also checks the loader and expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so destroying the service does not
        // cancel a save that is under way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander is cancelled only while it is pending or running, and one that has finished
        // is left as it is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
