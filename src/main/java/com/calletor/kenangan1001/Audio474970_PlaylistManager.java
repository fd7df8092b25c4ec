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
 * Playlist loading, expanding and saving are performed in this service, off
 * the main application thread. At completion, this service broadcasts
 * {@link #PLAYLIST_EXPANDED Audio474970_PlaylistManager.PLAYLIST_EXPANDED} or
 * {@link #ERROR Audio474970_PlaylistManager.ERROR}. Any activity that needs to
 * know the current status of things may call {@link #readStatus}.
 *
 */
public class Audio474970_PlaylistManager extends IntentService {

    /**
     * Action containing input extras to load a playlist. Send this to the
     * startService on a Context to launch the load task. It should include an
     * extra containing the filename of the playlist to load:
     * {@link #FILENAME}.
     */
    public static final String LOAD =
            getActionPrefix() + "action.LOAD";

    /**
     * Action containing input extras to expand a loaded playlist. Send this to
     * the startService on a Context to launch the expansion task. It should
     * include extras containing the string-array resource ids for files,
     * titles, descriptions and track types of the items:
     * {@link #FILES_RES_ID}, {@link #TITLES_RES_ID},
     * {@link #DESCRIPTIONS_RES_ID}, {@link #TRACK_TYPES_RES_ID}. Optionally,
     * it may also include a filename and specify that the expanded playlist
     * should be saved to it:
     * {@link #SAVE_AFTER_EXPANDING}, {@link #FILENAME}.
     */
    public static final String EXPAND =
            getActionPrefix() + "action.EXPAND";

    /**
     * Action containing input extras to save the loaded playlist. Send this to the
     * startService on a Context to launch the save task. It should include an
     * extra containing the filename to save the playlist to:
     * {@link #FILENAME}.
     */
    private static final String SAVE =
            getActionPrefix() + "action.SAVE";

    /**
     * Action to cancel a loading or expanding operation.
     */
    private static final String CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Extra specifying the filename of the file containing the playlist to
     * load, for the {@link #LOAD} action.
     */
    public static final String FILENAME =
            "com.calletor.kenangan1001.PlaylistManager.extra.FILENAME";

    /**
     * Extra specifying the playlistId for the playlist being expanded.
     */
    private static final String PLAYLIST_ID =
            "com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra specifying max age for the cached playlist, in milliseconds, for
     * the {@link #LOAD} action. If playlist's age exceeds this value, the
     * result will not contain the loaded playlist and status will be set to
     * {@link PlaylistStatus#STALE}.
     *
     * Default value is <code>86400000L</code> (one day).
     */
    public static final String MAX_AGE_MILLISECS =
            "com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra containing the string-array resource id for files.
     */
    private static final String FILES_RES_ID =
            "com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra containing the string-array resource id for titles.
     */
    private static final String TITLES_RES_ID =
            "com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra containing the string-array resource id for descriptions.
     */
    private static final String DESCRIPTIONS_RES_ID =
            "com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra containing the string-array resource id for track types.
     */
    private static final String TRACK_TYPES_RES_ID =
            "com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean extra for EXPAND that saves the expanded playlist to FILENAME. It defaults to false
     * and is ignored when FILENAME is an empty string. If FILENAME is absent (null), the extra is
     * still read, and savePlaylist then reports ERROR_SAVING.
     */
    private static final String SAVE_AFTER_EXPANDING =
            "com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast sent after the playlist has been successfully loaded. It
     * includes extras containing the filename of the loaded playlist, and the
     * playlistId in the playlist.
     * </p>
     * Playlist loading has completed. The extras contain the name of
     * the playlist file that was loaded: {@link #FILENAME}, and the playlistId
     * from the playlist itself: {@link #PLAYLIST_ID}.
     */
    public static final String PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast that is sent if the playlist could not be loaded successfully.
     * It includes extras containing the status (see {@link PlaylistStatus}) and,
     * possibly, the filename.
     */
    public static final String PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent after the playlist has been successfully expanded. It
     * includes an extra containing the playlistId of the expanded playlist.
     * The expanded playlist replaces the loaded playlist.
     */
    public static final String PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast sent after the playlist has been saved. It includes an extra
     * containing the filename: {@link #FILENAME}.
     */
    private static final String PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast that is sent if an error occurred while attempting to load or
     * expand a playlist. It includes extras containing the
     * {@link PlaylistStatus} and, possibly, the filename and playlistId.
     */
    public static final String ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra containing a {@link PlaylistStatus}.
     */
    public static final String STATUS =
            "com.calletor.kenangan1001.PlaylistManager.extra.STATUS";

    /**
     * Status of loading, expanding and saving a playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recently loaded or expanded playlist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Reads and writes the file containing the playlist.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Expands the loaded playlist.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Broadcasts status and results of loading, expanding, and saving a playlist.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Initialize broadcastManager; this instance will be used to broadcast
     * status, results, and errors to activities or other receivers interested
     * in the status of a playlist or operations performed on a playlist.
     *
     * Called once by the system when the service is created.
     */
    public void onCreate() {
        // IntentService.onCreate starts the worker thread. broadcastManager is set here because
        // onCreate runs before any onStartCommand, so onHandleIntent can always use it.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A public no-argument constructor is needed for the system to create the service.
     */
    public Audio474970_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio474970_PlaylistManager");
    }

    public void onDestroy () {
        // A file operation is marked cancelled only while the status is not SAVING. This lets a
        // save started through savePlaylist finish writing when the service is destroyed.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whether it is expanding items or downloading.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the {@code status} saved in shared prefs.
     * @param context The current context.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final PlaylistStatus UNKNOWN = PlaylistStatus.UNKNOWN;
        PlaylistStatus s = UNKNOWN;
        // This prefs file name and the "STATUS" key must match saveStatus. Other components see
        // the status only through this file.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.calletor.kenangan1001.Audio474970.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored value is an enum name. valueOf throws IllegalArgumentException if it
            // matches no PlaylistStatus constant, e.g. after a constant is renamed. A missing key
            // yields UNKNOWN.
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
        }
        return s;
    }

    /**
     * Reads the persisted status, so it reflects the last saveStatus call even after the service
     * has stopped. A status left at LOADING stays LOADING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent that loads the given playlist file, with no limit on
     * its age.
     */
    static Intent createLoadIntent(Context context, String url) {
        // Explicit intent that targets this service directly.
        Intent i = new Intent(LOAD, null, context, Audio474970_PlaylistManager.class);
        i.putExtra(FILENAME, url);
        // 0 disables the age check in loadPlaylist. Leaving the extra out would apply the one-day
        // default from onHandleIntent instead.
        i.putExtra(MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
     * is only ever set to true, so every request handled after a CANCEL by this instance reports a
     * cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Loads a playlist from file.
     *
     * @param filename
     *            The name of the file with the playlist.
     * @param maxAgeMsecs
     *            How old the playlist is allowed to be, in milliseconds. Zero
     *            or less means no limit.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        // Returns null when the load is cancelled or fails, when the file is missing or stale, or
        // on an IOException.
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in the playlist's age.
                long timeNow = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Cancellation returns without saving a status; the caller detects it through
                // isCancelled. A failure saves ERROR_LOADING.
                if (playlistFile.isCancelled()
                        || playlistFile.hasFailed()) {
                    if (!playlistFile.isCancelled()) {
                        saveStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long currentPlaylistAgeMsecs = timeNow - playlistFile.timestamp;
                // With a limit set, a negative age (timestamp later than now) also counts as
                // stale. Example: maxAgeMsecs 86400000 and age 86400001 gives STALE; age 86400000
                // still passes.
                if (maxAgeMsecs > 0
                        && (currentPlaylistAgeMsecs < 0
                            || currentPlaylistAgeMsecs > maxAgeMsecs)) {
                    saveStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is saved only after conversion succeeds. An IOException from toPlaylist
                // ends in ERROR_LOADING instead.
                playlist = playlistFile.toPlaylist(this);

                saveStatus(PlaylistStatus.FRESH);
                // AudioService is notified before onHandleIntent stores loadedPlaylist and sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to report NOT_FOUND.
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to the ERROR_SAVING branch
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is stored before the file object is assigned, so onDestroy will not mark this
            // save cancelled.
            saveStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return; // Don't drop through to error-saving logic.
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after an IOException while writing.
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status and saves it to shared prefs, where it can be read
     * with {@link #readStatus}.
     */
    private void saveStatus(PlaylistStatus newStatus) {
        // The field is updated first because broadcastError and the broadcasts in onHandleIntent
        // read it. commit() writes synchronously, so readStatus sees the new value once this
        // returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.calletor.kenangan1001.Audio474970.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     *
     * @param filename
     *            (Optional) file name related to the error. If
     *            {@code filename} is {@code null} it is not passed as an
     *            extra.
     * @param playlistId
     *            (Optional) playlistId related to the error. If {@code
     *            playlistId} is {@code null} it is not passed as an extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call saveStatus before broadcastError.
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the most recently loaded or expanded playlist.
     */
    static Playlist loadedPlaylist() {
        // Static, so the playlist outlives this service instance and is shared with any other
        // caller.
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio474970_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    /**
     * Handles the {@link #LOAD}, {@link #EXPAND} and {@link #SAVE} actions,
     * one at a time, on a worker thread.
     *
     * @param intent
     *            The action and its extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even an invalid request
                // passes through LOADING before ERROR_LOADING.
                saveStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Default limit 24 * 60 * 60 * 1000 = 86400000 ms, which fits in an int and is
                // widened to long.
                long maxAgeMsecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
                    // Cancellation is checked before the null result because loadPlaylist also
                    // returns null when cancelled. A cancelled load therefore sends ERROR with
                    // CANCELLED_LOADING, not PLAYLIST_NOT_LOADED. A cancelled expander from an
                    // earlier request also counts.
                    if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
                                  || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent ti = new Intent();
                        ti.setAction(PLAYLIST_NOT_LOADED);
                        ti.addCategory(Intent.CATEGORY_DEFAULT);
                        ti.putExtra(STATUS, status.name());
                        ti.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(ti);
                    }
                    else {
                        if (playlist != null) {
                            Intent ti = new Intent();
                            ti.setAction(PLAYLIST_LOADED);
                            ti.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load.
                            loadedPlaylist = playlist;
                            ti.putExtra(FILENAME, filename);
                            ti.putExtra(PLAYLIST_ID,  playlist.id);
                            broadcastManager.sendBroadcast(ti);
                        }
                    }
                }
                else {
                    // Null or empty filename.
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expansion works from one playlist
                // even if setLoadedPlaylist is called meanwhile.
                Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    // Missing extras default to 0, which is not a valid resource id.
                    // getStringArray then throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    boolean saveAfterExpanding = false;
                    // Only an empty string turns saving off here; a null filename does not.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    }
                    else {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist newPlaylist = null;
                    if (cancelled) { // CANCEL was received before expanding started
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        newPlaylist = null;
                    }
                    else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Playlist-level fields not passed to the constructor are copied
                                // so the expanded playlist keeps them.
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.artwork = oldPlaylist.artwork;
                                playlistExpander.genre = oldPlaylist.genre;

                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above, before expanding started.
                    }
                    // Cancellation takes precedence even when expand returned a playlist.
                    else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist, and is notified before
                        // loadedPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (newPlaylist != null) {
                            Intent ti = new Intent();
                            ti.setAction(PLAYLIST_EXPANDED);
                            ti.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            ti.putExtra(PLAYLIST_ID,  newPlaylist.id);
                            broadcastManager.sendBroadcast(ti);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent. The status then moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist was loaded, so neither a filename nor a playlistId is sent.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE.equals(action)) {
                // savePlaylist stores SAVING again, or ERROR_SAVING if there is no playlist or
                // filename.
                saveStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(loadedPlaylist(), filename);
            }
            else if (CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * On a {@link #CANCEL} action, stops any loading or expanding in progress
     * and stops the service.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so CANCEL takes effect while onHandleIntent is busy on the
        // worker thread. The CANCEL intent is still queued and does nothing when it reaches
        // onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Stop any current file loading.
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel(); // Stop any current expanding.
                }
                // stopSelf() with no start id stops the service even with intents still queued.
                // onDestroy then repeats the cancellation.
                stopSelf();
            }
        }
        // Calls onHandleIntent, above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every action and broadcast constant is built from this prefix during class initialization.
     * Changing it changes all of them, so senders and receivers must use the constants.
     */
    public static String getActionPrefix() {
        return "com.calletor.kenangan1001.Audio474970.PlaylistManager.";
    }
}
