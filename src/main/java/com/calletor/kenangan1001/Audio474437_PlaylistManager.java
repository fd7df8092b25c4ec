/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time on
 * the service's worker thread. Each step records a PlaylistStatus both in the volatile status
 * field and in shared preferences under "STATUS", so readStatus, isLoading, isSaving and
 * isExpanding can report progress from any component without a service instance. Outcomes are
 * announced through LocalBroadcastManager, and the static currentPlaylist carries a playlist
 * between intents. Expand and save work on whatever a prior load, expand or setCurrentPlaylist
 * left there. Cancel intents are acted on in onStartCommand on the main thread, by flagging the
 * shared loader and expander that the worker checks.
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

public class Audio474437_PlaylistManager extends IntentService {
    /**
     * Set only by a cancel intent in onStartCommand; volatile because it is written on the main
     * thread and read on the worker thread. Nothing in this class resets it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to updateStatus; broadcasts read it for STATUS_EXTRA
     * and onDestroy checks it.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader of the latest load or save, so a cancel or onDestroy can flag whichever of
     * the two is in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance; replaced after a successful load or expand and
     * read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    protected static final String LOAD_PLAYLIST_ACTION = "com.calletor.kenangan1001.Audio474437.PlaylistManager.action.LOAD";
    protected static final String CANCEL_PLAYLIST_PROCESSING_ACTION = "com.calletor.kenangan1001.Audio474437.PlaylistManager.action.CANCEL";
    protected static final String SAVE_PLAYLIST_ACTION = "com.calletor.kenangan1001.Audio474437.PlaylistManager.action.SAVE";
    protected static final String EXPAND_PLAYLIST_ACTION = "com.calletor.kenangan1001.Audio474437.PlaylistManager.action.EXPAND";
    protected static final String PLAYLIST_LOADED_BROADCAST = "com.calletor.kenangan1001.Audio474437.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.calletor.kenangan1001.Audio474437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String PLAYLIST_SAVED_BROADCAST = "com.calletor.kenangan1001.Audio474437.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String PLAYLIST_EXPANDED_BROADCAST = "com.calletor.kenangan1001.Audio474437.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String PLAYLIST_ERROR_BROADCAST = "com.calletor.kenangan1001.Audio474437.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a different prefix from the action and broadcast names.
     */
    protected static final String FILENAME_EXTRA = "com.calletor.kenangan1001.PlaylistManager.extra.FILENAME";
    protected static final String PLAYLIST_ID_EXTRA = "com.calletor.kenangan1001.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String FILES_RESOURCE_ID_EXTRA = "com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID";
    protected static final String TITLES_RESOURCE_ID_EXTRA = "com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String DESCRIPTIONS_RESOURCE_ID_EXTRA = "com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String SAVE_AFTER_EXPANDING_EXTRA = "com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String STATUS_EXTRA = "com.calletor.kenangan1001.PlaylistManager.extra.STATUS";
    /**
     * Age limit in milliseconds; values of zero or less turn the age check in loadPlaylist off.
     */
    protected static final String MAX_AGE_EXTRA = "com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String PLAYLIST_MANAGER_PREFS = "com.calletor.kenangan1001.Audio474437.PlaylistManager";

    public Audio474437_PlaylistManager() {
        super("Audio474437_PlaylistManager");
        // Only the field is reset here; the persisted status keeps whatever was last written, so
        // readStatus may still return an older state.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Shared prefix of the action and broadcast names above, but not of the extra keys.
     */
    public static String getActionPrefix() {
        return "com.calletor.kenangan1001.Audio474437.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio474437_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A maximum age of 0 disables the staleness check; an intent without this extra falls back
        // to 86400000 ms (24 hours) in onHandleIntent.
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio474437_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio474437_PlaylistManager.readStatus(contextWrapper);
        // An expansion may also save, so EXPANDING counts as loading here and as saving in
        // isSaving.
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio474437_PlaylistManager.readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the read is cancelled or failed, too old, not found, or hits an
     * IOException. Cancelled reads leave the status at LOADING; failed reads end as ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before the load starts, so the age is measured from when the
                // read began. Example: maxAge 86400000 with a file stamped 2 days earlier gives
                // age 172800000 > maxAge, so the status becomes STALE.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // A positive maximum age rejects playlists that are older (or dated in the future)
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        this.updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.toPlaylist(this);
                    this.updateStatus(PlaylistStatus.FRESH);
                    // Status is FRESH before AudioService is told about the playlist.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    if (!this.loader.isCancelled()) {
                        this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // The null playlist is returned after the catch, just as for the other failures.
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iOException) {
                iOException.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, ends as ERROR_SAVING with an error broadcast
        // that carries the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.updateStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader lets a cancel intent reach a running save.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) return;
            try {
                this.loader.save(this, filename);
                this.updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_BROADCAST);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(FILENAME_EXTRA, filename);
                // The saved broadcast is sent only after the status is already SAVED.
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException iOException) {
                iOException.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    private void updateStatus(PlaylistStatus playlistStatus) {
        // The field is written first so a following broadcastError reports this status.
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously, so the status is stored before the next step runs
                // and readStatus in other components sees it.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, so it must exist before any intent is handled;
        // Android calls onCreate before onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress is not
        // flagged cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String string = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(string)) {
                // LOADING is stored before the filename is checked, so isLoading is true for the
                // whole read.
                this.updateStatus(PlaylistStatus.LOADING);
                string = intent.getStringExtra(FILENAME_EXTRA);
                long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
                if (string == null || "".equals(string)) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(string, null);
                } else {
                    Playlist playlist = this.loadPlaylist(string, maxAge);
                    // Any cancel flag overrides a returned playlist: the result is
                    // CANCELLED_LOADING plus an error broadcast carrying the filename.
                    if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(string, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The playlist is published before the broadcast, so receivers can
                            // fetch it with getCurrentPlaylist.
                            Audio474437_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME_EXTRA, string);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, which tells
                        // receivers why nothing was loaded.
                        broadcastIntent.putExtra(STATUS_EXTRA, this.status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, string);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(string)) {
                Playlist playlist = null;
                // From here, isLoading, isSaving and isExpanding all report true until a later
                // status is written.
                this.updateStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = Audio474437_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    string = sourcePlaylist.id;
                    // The four array ids default to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // all four.
                    int filesResId = intent.getIntExtra(FILES_RESOURCE_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RESOURCE_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    }
                    // A cancel that arrived before expansion starts ends it with
                    // CANCELLED_EXPANDING before any resources are read.
                    if (this.cancelled) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes its id and name from the source playlist, copies
                            // its genre, description, artwork and author, then adds tracks from
                            // the four parallel arrays.
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.genre = sourcePlaylist.genre;
                                this.expander.description = sourcePlaylist.description;
                                this.expander.artwork = sourcePlaylist.artwork;
                                this.expander.author = sourcePlaylist.author;
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any built playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, string);
                    } else if (playlist != null) {
                        this.updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Replacing currentPlaylist means a later save action writes the
                            // expanded playlist.
                            Audio474437_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs within the same intent, after the expanded broadcast,
                            // moving the status from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING.
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, string);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither filename nor id.
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST_ACTION.equals(string)) {
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // as ERROR_SAVING inside savePlaylist.
                this.updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio474437_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                this.savePlaylist(playlist, filename);
            } else {
                // Cancellation was already applied in onStartCommand when this intent arrived, so
                // nothing further happens here.
                CANCEL_PLAYLIST_PROCESSING_ACTION.equals(string);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.calletor.kenangan1001.Audio474437.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // Every intent, including a cancel, is still handed to IntentService for queuing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reports the current status, so callers update the status first; the filename and playlist id
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_BROADCAST);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(STATUS_EXTRA, this.status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
