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
import com.calletor.kenangan1001.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the service's worker thread and reports
 * the results through local broadcasts.
 */
public class Audio491092_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use ACTION_PREFIX, but extras use EXTRA_PREFIX, which lacks the
     * "Audio491092" segment. Senders and receivers must use these exact keys.
     */
    private static final String
            ACTION_PREFIX              = "com.calletor.kenangan1001.Audio491092.PlaylistManager.",
            ACTION_LOAD                = ACTION_PREFIX+"action.LOAD",
            ACTION_SAVE                = ACTION_PREFIX+"action.SAVE",
            ACTION_EXPAND              = ACTION_PREFIX+"action.EXPAND",
            ACTION_CANCEL              = ACTION_PREFIX+"action.CANCEL",
            BROADCAST_ERROR            = ACTION_PREFIX+"broadcast.ERROR",
            BROADCAST_PLAYLIST_LOADED  = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED   = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED",
            EXTRA_PREFIX               = "com.calletor.kenangan1001.PlaylistManager.extra.",
            EXTRA_FILENAME             = EXTRA_PREFIX+"FILENAME",
            EXTRA_MAX_AGE_MILLISECS    = EXTRA_PREFIX+"MAX_AGE_MILLISECS",
            EXTRA_STATUS               = EXTRA_PREFIX+"STATUS",
            EXTRA_PLAYLIST_ID          = EXTRA_PREFIX+"PLAYLIST_ID",
            EXTRA_FILES_RES_ID         = EXTRA_PREFIX+"FILES_RES_ID",
            EXTRA_TITLES_RES_ID        = EXTRA_PREFIX+"TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX+"TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING",
            PREFS_NAME = "com.calletor.kenangan1001.Audio491092.PlaylistManager",
            PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, which is why they are volatile.
     */
    private volatile PlaylistLoader storage;
    private volatile PlaylistExpander expander;
    /**
     * This is static, so one playlist is shared by every instance and by every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * This is only ever set to true, in onStartCommand. Once a cancel arrives, every later LOAD
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the value stored under PREF_STATUS. broadcastError and the not-loaded broadcast read
     * this field, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio491092_PlaylistManager() {
        super("Audio491092_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the stale check, so the file is used however old it is. Without
     * this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio491092_PlaylistManager.class);
        intent.putExtra(Audio491092_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio491092_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file and records the resulting status.
     *
     * If the maximum age is positive and the stored playlist is older than that
     * (or dated in the future), the playlist is treated as stale and not returned.
     *
     * @return the loaded playlist, or null if it was stale, missing or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgePlaylistMillisecs) {
        Playlist playlist = null;
        PlaylistStatus status = null;

        this.storage = new PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the playlist's age.
                long nowMsecs = System.currentTimeMillis();
                storage.load(this, filename);
                // If the load is cancelled, the local status stays null and the stored status
                // remains LOADING. A failure without throwing is recorded as ERROR_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // check if playlist is stale
                    long ageOfPlaylistMillisecs = nowMsecs - storage.timestamp;
                    if (maxAgePlaylistMillisecs > 0
                            && (ageOfPlaylistMillisecs < 0|| ageOfPlaylistMillisecs > maxAgePlaylistMillisecs)) {
                        status = PlaylistStatus.STALE;
                    } else {
                        playlist = storage.toPlaylist(this);
                        // FRESH is stored directly, and the local status stays null so it is not
                        // overwritten below.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (storage.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Retrieves the status of the manager from shared preferences.
     *
     * @param context the context needed for accessing shared preferences.
     * @return the status from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name. setStatus only stores name() values.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return the prefix used for the Intent actions of this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Overrides the playlist shared among all activities.
     *
     * @param playlist the new globally shared playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file.
     */
    private void savePlaylist(Playlist expandedPlaylist, String saveExpandedTo) {
        // A null playlist, or a null or empty filename, skips saving and is reported as
        // ERROR_SAVING.
        if (expandedPlaylist != null &&
                saveExpandedTo != null && !"".equals(saveExpandedTo)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new PlaylistLoader(expandedPlaylist);
            if (storage != null) {
                try {
                    storage.save(this, saveExpandedTo);
                    setStatus(PlaylistStatus.SAVED);
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_SAVED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_FILENAME, saveExpandedTo);
                    broadcaster.sendBroadcast(result);
                    // Returning here keeps the success path from falling through to the error
                    // report below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached both on invalid input and on an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveExpandedTo, null);
    }

    /**
     * Save the status to shared preferences.
     *
     * @param status the status to save.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before this method returns.
                editor.commit();
            }
        }
    }

    /**
     * Notify the application of an error by broadcasting the current status.
     *
     * @param filename (optional) the name of the playlist file.
     * @param playlistId (optional) the ID of the playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // This uses the status field, so callers must set the error status before calling.
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(result);
    }

    /**
     * @return the playlist shared among all activities.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context the context needed for accessing shared preferences.
     * @return true if the service's status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context needed for accessing shared preferences.
     * @return true if the service's status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context needed for accessing shared preferences.
     * @return true if the service's status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save is marked cancelled only while the status is not SAVING.
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isLoading() || storage.isSaving()) {
                storage.state = LoaderState.CANCELLED;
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
    protected void onHandleIntent (Intent intent) {
        // Intents are handled one at a time on the worker thread. ACTION_CANCEL also arrives here
        // after onStartCommand, but it matches no branch.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING rather than as not loaded.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        handlePlaylistLoaded(loadedPlaylist, filename);
                    } else {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(result);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a later setCurrentPlaylist does not change the
                // playlist mid-expansion.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    final String playlistToExpandId = playlistToExpand.id;
                    // All four resource IDs are required. The default 0 is not a valid resource
                    // ID, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveExpandedTo = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
                    final boolean saveExpanded =
                        !"".equals(saveExpandedTo) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // check if cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        // expand playlist
                        Resources res = getResources();
                        if (res != null) {
                            // expand the playlist into the temporary playlist
                            this.expander =
                                new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (this.expander != null) {
                                String [] pathnames = res.getStringArray(filesResId);
                                String [] titles = res.getStringArray(titlesResId);
                                String [] descriptions = res.getStringArray(descriptionsResId);
                                String [] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source playlist's author, description,
                                // genre and artwork.
                                this.expander.author =
                                        playlistToExpand.author;
                                this.expander.description =
                                        playlistToExpand.description;
                                this.expander.genre =
                                        playlistToExpand.genre;
                                this.expander.artwork =
                                        playlistToExpand.artwork;
                                expandedPlaylist = this.expander.addTracks(
                                    pathnames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel can arrive through onStartCommand while addTracks runs. In that
                    // case the result is discarded and reported as CANCELLED_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                        return;
                    }

                    if (expandedPlaylist != null) {

                        // notify user of expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called with the source playlist, before currentPlaylist is replaced by
                        // the expanded one.
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        if (expandedPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so that receivers calling
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(result);
                        }
                        // The status then moves from EXPANDED to SAVING, and then to SAVED or
                        // ERROR_SAVING.
                        if (saveExpanded) {
                            savePlaylist(expandedPlaylist, saveExpandedTo);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
        }
    }

    /**
     * Makes the loaded playlist the shared one and broadcasts that it has been loaded.
     */
    private void handlePlaylistLoaded(Playlist playlist, String filename) {

        if (playlist != null) {
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so that receivers calling getCurrentPlaylist see the loaded
            // playlist.
            currentPlaylist = playlist;
            result.putExtra(EXTRA_FILENAME, filename);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(result);
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, since the intents passed to
     * onHandleIntent() are queued and processed one at a time. Cancels the current
     * work and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect while a LOAD or EXPAND is still
        // running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
