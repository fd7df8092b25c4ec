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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio475022_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the actions of this service.
     */
    private static final String ACTION_PREFIX = "com.calletor.kenangan1001.Audio475022.PlaylistManager.";

    /**
     * Name of the shared preferences holding the current status.
     */
    private static final String PREFERENCES_NAME = "com.calletor.kenangan1001.Audio475022.PlaylistManager";

    /**
     * Key of the current status in the shared preferences.
     */
    private static final String PREFERENCE_KEY_STATUS = "STATUS";

    /**
     * Maximum playlist file age used when a load intent carries no {@link #EXTRA_MAX_AGE_MILLISECS}.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * An action Intent string sent to this service containing
     * {@link java.lang.String} arguments extras of {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_LOAD = "com.calletor.kenangan1001.Audio475022.PlaylistManager.action.LOAD";

    /**
     * An action Intent string sent to this service indicating that it should abort loading a new
     * playlist or expanding the current playlist.
     */
    private static final String ACTION_CANCEL = "com.calletor.kenangan1001.Audio475022.PlaylistManager.action.CANCEL";

    /**
     * An action Intent string sent by this service containing
     * {@link java.lang.String} arguments extras of {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.calletor.kenangan1001.Audio475022.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * An action Intent string sent by this service containing
     * {@link java.lang.String} arguments extras of {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.calletor.kenangan1001.Audio475022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An action Intent string sent by this service containing
     * {@link java.lang.String} arguments extras of {@link #EXTRA_STATUS} and, when known,
     * {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
     */
    private static final String ACTION_ERROR = "com.calletor.kenangan1001.Audio475022.PlaylistManager.broadcast.ERROR";

    /**
     * An action Intent string sent to this service containing
     * {@link java.lang.String} argument extras of {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_SAVE = "com.calletor.kenangan1001.Audio475022.PlaylistManager.action.SAVE";

    /**
     * An action Intent string sent to this service containing
     * {@link java.lang.Integer} argument extras of {@link #EXTRA_FILES_RES_ID},
     * {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID},
     * and {@link #EXTRA_TRACK_TYPES_RES_ID} corresponding to the base playlist and arguments
     * of {@link #EXTRA_FILENAME} and {@link #EXTRA_SAVE_AFTER_EXPANDING} indicating
     * where to save the expanded playlist.
     */
    private static final String ACTION_EXPAND = "com.calletor.kenangan1001.Audio475022.PlaylistManager.action.EXPAND";

    /**
     * An action Intent string sent by this service containing
     * {@link java.lang.String} arguments extras of {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.calletor.kenangan1001.Audio475022.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * An action Intent string sent by this service containing
     * {@link java.lang.String} arguments extras of {@link #EXTRA_PLAYLIST_ID}.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = "com.calletor.kenangan1001.Audio475022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The key to an extra containing the name of a playlist file to be saved/loaded. This extra is optional when starting an {@link Audio475022_PlaylistManager} expand action but mandatory for save and load.
     */
    private static final String EXTRA_FILENAME = "com.calletor.kenangan1001.PlaylistManager.extra.FILENAME";

    /**
     * The key to an integer extra containing the id of a string array containing
     * relative file paths to be used when expanding the current playlist.
     */
    private static final String EXTRA_FILES_RES_ID = "com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The key to an integer extra containing the id of a string array containing
     * titles to be associated with the corresponding audio file expanding the current playlist with.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The key to an integer extra containing the id of a string array containing
     * descriptions to be associated with the corresponding audio file expanding the current playlist with.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The key to an integer extra containing the id of a string array containing
     * track types to be associated with the corresponding audio file expanding the current playlist with.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The key to a boolean extra indicating whether or not the current playlist after expanding should be saved to the filename specified in {@link #EXTRA_FILENAME}.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The key to a long extra indicating the maximum age of a playlist in milliseconds. If the playlist is older than this value,
     * it is not loaded and the status is set to {@link PlaylistStatus#STALE}.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The key to an extra containing a unique identifier for a playlist. It is broadcast by this
     * service with the loaded or expanded playlist and with errors concerning a playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The key to an extra holding the name of the current {@link PlaylistStatus} (usually after an error) when actions are broadcast by this service.
     */
    private static final String EXTRA_STATUS = "com.calletor.kenangan1001.PlaylistManager.extra.STATUS";

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The current status for the playlist being loaded or expanded.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The playlist loader, if it has been instantiated.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The playlist expander, if it has been instantiated.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The manager used to broadcast actions when the playlist has been loaded, there
     * is an error loading or expanding the playlist, or when the attempt to expand
     * the playlist was cancelled.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * If cancelled is true, attempts to load or expand the current playlist should stop. This is set
     * when a cancel action is received in {@link #onStartCommand(Intent, int, int)}.
     */
    private volatile boolean cancelled;

    /**
     * Builds a load intent that accepts a playlist file of any age. Without the max-age extra the
     * service would use DEFAULT_MAX_AGE_MILLISECS, which is 86,400,000 ms or 24 hours.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio475022_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Every action and broadcast of this service starts with this prefix, but the extra keys do
     * not.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // This is a static field, so every instance of the service shares it and it lasts only as
        // long as the process. Unlike the status, it is not written to preferences.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the current status for playlist loading and expansion.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status comes from preferences, not from a service
        // field, so callers can query it without a reference to the running service.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_KEY_STATUS)) {
            String statusString = preferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant, so only writeStatus should write this key.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Returns true if there is a playlist expansion in progress.
     *
     * @param contextWrapper The context used to read the playlist status.
     */
    static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true when the playlist is currently being loaded or expanded.
     *
     * @param contextWrapper The context used to read the playlist status.
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true when the playlist is currently being saved or expanded.
     *
     * @param contextWrapper The context used to read the playlist status.
     */
    static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    public Audio475022_PlaylistManager() {
        super("Audio475022_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // IntentService handles queued intents one at a time on its worker thread. A
                // cancel must act here, on the main thread, to reach a load or expansion that is
                // already running. onHandleIntent reads the flag and the loader and expander
                // states after the work returns.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the writer created by savePlaylist, so it is not
        // marked cancelled then.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Loads the file with the given filename. Loading will abort and return null if
     * the playlist file is more than maxAgeMillis milliseconds old. Set maxAgeMillis to 0
     * to not perform age validation of the playlist file.
     *
     * @param filename     The playlist filename to be loaded.
     * @param maxAgeMillis The maximum age in milliseconds of the file specified by filename.
     * @return The corresponding Playlist object if loaded successfully, or null otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // This replaces any loader left from an earlier intent, so the cancelled and failed states
        // apply to this load only.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus status = null;
            try {
                // The time is taken before the read so that a slow read does not add to the
                // measured age.
                long requestTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // If the read is cancelled, status stays null, nothing is written and null is
                // returned. onHandleIntent then checks for cancellation.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadTimeMillis = loader.timestamp;
                    if (maxAgeMillis > 0) {
                        long fileAgeMillis = requestTimeMillis - loadTimeMillis;
                        // A negative age means the file's timestamp is later than the request, and
                        // it is treated as stale. For example, with maxAgeMillis 86,400,000, a
                        // file written 90,000,000 ms before the request gives STALE.
                        if (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis) {
                            writeStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    status = PlaylistStatus.FRESH;
                    playlist = loader.toPlaylist(this);
                    writeStatus(status);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // currentPlaylist, so getCurrentPlaylist still returns the previous one during
                    // this call.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else if (loader.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported apart from other read errors. FileNotFoundException
                // must be caught before IOException, its superclass.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                status = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            if (status != null)
                writeStatus(status);
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // This is written first so that isLoadingOrExpanding reports true to other
                // components for the whole load.
                writeStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxPlaylistFileAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null filename is broadcast without the filename extra.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistFileAgeInMillis);
                    // Cancellation wins over a result: a loaded playlist is dropped and
                    // currentPlaylist is left unchanged. The expander check also sees an expander
                    // left from an earlier expand intent.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }
                    Intent broadcastIntent;
                    if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status field as last set by writeStatus, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The status goes to EXPANDING before the base playlist is checked, so a missing
                // base still passes through EXPANDING on the way to ERROR_EXPANDING.
                writeStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    final String basePlaylistId = basePlaylist.id;
                    // Missing resource extras default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four ids must be supplied.
                    int extraStringArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesStringArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsStringArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesStringArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the base playlist's id, name, basePath,
                            // source, description and version. addTracks takes the files, titles,
                            // descriptions and types arrays in that order.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] extraStringArray = resources.getStringArray(extraStringArrayResId);
                                String[] titlesArray = resources.getStringArray(titlesStringArrayResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsStringArrayResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesStringArrayResId);
                                expander.author = basePlaylist.author;
                                expander.description = basePlaylist.description;
                                expander.artwork = basePlaylist.artwork;
                                expandedPlaylist = expander.addTracks(extraStringArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // This is checked before the result so that a cancelled expansion never
                    // replaces currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the base playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(basePlaylist);
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }
                    Intent broadcastIntent;
                    if (expandedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the expanded broadcast, so the status moves on from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, playlistFilename);
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written before the inputs are checked. savePlaylist replaces it with
                // ERROR_SAVING if the playlist or filename is missing.
                writeStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Saves the specified playlist to a file with the filename parameter as the
     * target file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename fails without touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            writeStatus(PlaylistStatus.SAVING);
            // The loader field is reused for writing, and onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Writes the new status to an {@link android.content.SharedPreferences} object so
     * it can be read with {@link #readStatus(android.content.ContextWrapper)}.
     */
    private void writeStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError and the not-loaded broadcast read it
        // rather than the preferences.
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value. This blocks the calling thread, which is the worker thread when called
                // from onHandleIntent.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts {@link #ACTION_ERROR} with the current status and, when not null,
     * the given filename and playlist id.
     */
    private void broadcastError(String filename, String basePlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the status field, so writeStatus must run before this call for the
        // broadcast to name the right status.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (basePlaylistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
