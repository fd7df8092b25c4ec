/*
 * Loads, expands and saves a playlist on a background worker thread, one queued intent at a time,
 * and reports each outcome through local broadcasts. onHandleIntent sends each action to
 * loadPlaylist, an inline expansion from string-array resources, or savePlaylist, and each path
 * records its progress with setStatus. The status lives both in a volatile field and in
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read it from
 * other components. The static currentPlaylist carries a loaded playlist into later expand and
 * save intents, so an expand or save only works after a load or a setCurrentPlaylist call.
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

public class Audio491191_PlaylistManager extends IntentService 
{
    /**
     * Actions that onHandleIntent dispatches on; CANCEL is acted on earlier, in onStartCommand, so
     * it can take effect while another intent is still being handled.
     */
    static final String ACTION_CANCEL = "com.calletor.kenangan1001.Audio491191.PlaylistManager.action.CANCEL";
    static final String ACTION_LOAD = "com.calletor.kenangan1001.Audio491191.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.calletor.kenangan1001.Audio491191.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.calletor.kenangan1001.Audio491191.PlaylistManager.action.SAVE";

    static final String EXTRA_FILENAME = "com.calletor.kenangan1001.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_PREFIX = "com.calletor.kenangan1001.PlaylistManager.extra.";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PLAYLIST_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PLAYLIST_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PLAYLIST_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = EXTRA_PLAYLIST_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PLAYLIST_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PLAYLIST_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PLAYLIST_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = EXTRA_PLAYLIST_PREFIX + "STATUS";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app
     * process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.calletor.kenangan1001.Audio491191.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calletor.kenangan1001.Audio491191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.calletor.kenangan1001.Audio491191.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.calletor.kenangan1001.Audio491191.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.calletor.kenangan1001.Audio491191.PlaylistManager.broadcast.ERROR";

    private static final String PREFIX = "com.calletor.kenangan1001.Audio491191.PlaylistManager.";
    /**
     * The volatile fields are written from the main thread (onStartCommand, onDestroy) and read on
     * the worker thread, so each side sees the other's latest write.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistWorker;
    /**
     * Once set by a cancel intent, this stays true for the life of this service instance, so later
     * load and expand intents on it also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * This is static, so it outlives a single service instance and is shared by every caller in
     * the process.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any saved copy is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) 
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio491191_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio491191_PlaylistManager() 
    {
        super("Audio491191_PlaylistManager");
    }

    /**
     * Returns null unless the file loads, is not cancelled and is fresh enough; the reason is left
     * in status (NOT_FOUND, STALE, ERROR_LOADING). On a cancelled load no status is set here, so
     * status stays LOADING until onHandleIntent sees the cancellation.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) 
    {
        Playlist playlist = null;
        playlistWorker = new Playlist.PlaylistLoader();
        PlaylistStatus statusVal;
        if (playlistWorker != null) 
        {
            try 
            {
                long loadStartMillis = System.currentTimeMillis();
                playlistWorker.load(this, playlistFileName);
                if (!playlistWorker.isCancelled() && !playlistWorker.hasFailed()) {
                    // For example, if the file was stamped 1,000 ms before loading started, age is
                    // 1,000; a stamp later than the load start gives a negative age, which always
                    // counts as stale.
                    long age = loadStartMillis - playlistWorker.timestamp;
                    // With the default 86,400,000 ms limit, an age of 1,000 passes; an age of
                    // 90,000,000 gives STALE and a null result.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        playlist = playlistWorker.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistWorker.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } 
            catch (FileNotFoundException e) 
            {
                statusVal = PlaylistStatus.NOT_FOUND;
                setStatus(statusVal);
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                statusVal = PlaylistStatus.ERROR_LOADING;
                setStatus(statusVal);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, or UNKNOWN if nothing was stored yet; the
     * stored string must be the name of a PlaylistStatus constant for valueOf to resolve it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) 
    {
        PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;
        // The preferences file is named after the prefix without its trailing dot.
        SharedPreferences prefs = context.getSharedPreferences(PREFIX.substring(0, PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            statusVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusVal;
    }

    public static String getActionPrefix() 
    {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) 
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFileName) 
    {
        // A null playlist, a null name or an empty name skips the save and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistWorker = new Playlist.PlaylistLoader(playlist);
            if (playlistWorker == null) {
                return;
            }
            try {
                playlistWorker.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from reaching the ERROR_SAVING report
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * commit writes synchronously, so a static status check made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus statusVal) 
    {
        status = statusVal;
        SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", statusVal.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers must call setStatus with the failure
     * state before calling this.
     */
    private void broadcastError(String playlistFileName, String playlistID) 
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) 
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) 
    {
        PlaylistStatus statusVal = readStatus(context);
        return statusVal == PlaylistStatus.LOADING ||
                statusVal == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) 
    {
        PlaylistStatus statusVal = readStatus(context);
        return statusVal == PlaylistStatus.SAVING ||
                statusVal == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        // The manager is only set here, so every broadcast helper depends on onCreate having run
        // first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() 
    {
        // While a save is in progress the loader is not marked cancelled, so the save can still
        // run to its end.
        if (status!=(PlaylistStatus.SAVING)) {
            if (playlistWorker != null && 
                    (playlistWorker.isLoading() ||
                    playlistWorker.isSaving())) {
                playlistWorker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A running or pending expansion is cancelled when the service stops.
        if (expander != null && 
                (expander.isRunning() ||
                expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread; intents queued together are handled one after
     * another, never in parallel.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the limit defaults to 24 hours, 86,400,000 ms;
                // createLoadIntent always sets 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                setStatus(PlaylistStatus.LOADING);
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    final Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillis);
                    // Cancellation can come from the flag set in onStartCommand or from the state
                    // of the loader or expander, so all three are checked after the load returns.
                    if (cancelled || 
                            playlistWorker != null && playlistWorker.isCancelled() || 
                            expander != null && expander.isCancelled()) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else {
                        if (loadedPlaylist != null) {
                            Playlist playlist = loadedPlaylist;
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current playlist before
                                // receivers are told, so a receiver that calls getCurrentPlaylist
                                // gets it.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status says why nothing was returned, for example NOT_FOUND or
                            // STALE, as set by loadPlaylist.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on whatever was last stored as the current playlist; with none,
                // it ends with ERROR_EXPANDING and an error broadcast with neither a filename nor
                // an ID.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistID = playlist.id;
                    // The four resource IDs name string arrays; a missing extra gives the value 0.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so with the flag set savePlaylist
                    // receives null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's ID and name and
                            // copies its metadata, then adds the tracks read from the four arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander!=null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from onStartCommand while addTracks runs, so
                    // its state is checked before the result is used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared current playlist, so a
                                // later save intent writes the expanded version.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs only after the expanded broadcast has gone out, so
                            // receivers hear about the expansion before the save result.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, playlistFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running loader
     * and expander at once instead of waiting behind them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistWorker != null) {
                    playlistWorker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which runs onDestroy and its own cancellation of the
                // expander.
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass, so it is also queued for
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
