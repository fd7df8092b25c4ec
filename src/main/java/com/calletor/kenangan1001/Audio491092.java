/*
 * Shows an audio playlist in a RecyclerView and controls its playback through a bound
 * AudioService, while a bound AudioCacheService keeps records of downloaded copies that a
 * background sync task checks against the files and the player. onCreate builds a static playlist
 * from resource arrays or asks the playlist manager service to load or expand one. onStart binds
 * both services and registers local broadcast receivers, and onStop unbinds and unregisters them
 * again. Service broadcasts reach the inner receivers, which update the seek bar, time texts,
 * title and list rows. Repeat and shuffle modes are kept in shared preferences, and the per-track
 * context menu sets ringtones through a chain of write-settings and storage permission requests.
 */
package com.calletor.kenangan1001;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the tracks of an audio playlist and controls their playback.
 */
public class Audio491092 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    //- Constants used in code.
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both dialog IDs go to showDialog and are handled in onCreateDialog and onPrepareDialog.
     * Preparing DIALOG_PROGRESS is also what starts a track-info fetch, so each time it is shown
     * it sends one new request for pendingTrackItem.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Request code for the write settings screen.
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Maximum age of a saved playlist before it is reloaded (one day).
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Context menu groups.
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Each context menu item uses its group ID for the action and its item ID for the list row,
     * and onContextItemSelected switches on the group. The groups from 11 on act on the cache
     * service or on playback for that row's track.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;

    // Main UI management
    private static boolean initialized = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private boolean retainingInstance;
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * activity, which is the main thread. Runnables posted to it, such as the track-info dialog
     * steps, therefore run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Status information.
    private SeekBar seekBar;                                        // Used to provide time information.
    private TextView totalTimeView;                                 // Used to display total time.
    /**
     * Holds the last text passed to setTrackTitle. Other code compares it with the no_track string
     * to decide whether a title may be replaced or cleared, and it is saved across recreation so
     * onCreate can put it back.
     */
    private String statusText;                                      // What we're playing.
    private TextView trackTitleView;                                // Status text.
    /**
     * Flipped on each blinker tick. The value before the flip decides visibility, so ticks
     * alternate: false hides the time view and becomes true, and the next tick shows it and
     * becomes false again.
     */
    private boolean textBlinkVisible = false;                       // Toggle for blinking text.
    /**
     * Read from the default display in onCreate; -1 means the rotation has not been read yet.
     */
    private int lastRotation = -1;                                  // Display rotation at creation.

    // Navigation and playback.
    private AudioService audioService;                              // Plays audio files.
    /**
     * Set when the cache connection comes up. While it is null, the download and delete actions
     * send intents to the cache service, and the sync task does nothing.
     */
    private AudioCacheService audioCacheService;                    // Cache Audio files.
    /**
     * Receives the playback service's local broadcasts, registered in onStart, and turns them into
     * UI changes. The guard below drops every broadcast while the service is playing a different
     * playlist than the one this screen shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String state;
            AudioService.PlaybackState newState;
            int position;
            String nowPlayingText;
            String errorMessage;

            // Do nothing if this isn't actually the current playlist.
            if (!isCurrentPlaylistPlaying())
                return;

            // STATE_CHANGED carries the state as an enum name, and valueOf needs an exact
            // PlaybackState name in that extra.
            if ("com.calletor.kenangan1001.broadcast.STATE_CHANGED".equals(action))
            {
                state = intent.getStringExtra("com.calletor.kenangan1001.extra.STATE");
                intent.getIntExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                newState = AudioService.PlaybackState.valueOf(state);
                switch (newState)
                {
                    // Playing rebuilds the whole playback UI. While the service plays, that
                    // rebuild also posts the once-a-second progress updater again.
                    case Playing:

                        // Update the UI and stop blinking.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused keeps the seek bar where it is and starts the blinker, so the current
                    // time text flashes until playback resumes or stops.
                    case Paused:

                        // Update the UI and start blinking.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    // onStop clears seekBar, so it is looked up again here before its progress is
                    // reset.
                    case Stopped:

                        // Be sure the seek bar progress is reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Update the UI.
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Clear the status message if necessary.
                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                        {
                            // Only a real track title is cleared; the no_track text is left in
                            // place, so the idle screen keeps showing it.
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title right away. Passing true to
                    // updatePlayPauseButtons shows the pause button when this playlist is the
                    // service's.
                    case Preparing:

                        // Update the UI.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // Reset the progress.
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Repaint the list so at least the "now playing" marker will be updated.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The repaint runs for every state, including ones the switch ignores, so each
                // row's now-playing marker follows the service.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.calletor.kenangan1001.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seek bar.
                if (seekBar != null)
                {
                    // The position uses the same unit as the seek bar maximum, which
                    // refreshPlaybackUi sets from the service's duration, so it maps straight onto
                    // the bar.
                    position = intent.getIntExtra("com.calletor.kenangan1001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            }

            else if ("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A missing or empty now-playing text is shown as the no_track string.
                nowPlayingText = intent.getStringExtra("com.calletor.kenangan1001.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    // Don't display now playing text if we're stopped.  This would mean there
                    // was a change in the metadata as the player was shutting down.
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.calletor.kenangan1001.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do here.
            }

            else if ("com.calletor.kenangan1001.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title. An error broadcast without a message leaves
                // the title unchanged.
                errorMessage = intent.getStringExtra("com.calletor.kenangan1001.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Non-null exactly while registered: onStart creates and registers it when it is null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Listens for the cache service's screen broadcasts and repaints the list rows after each one,
     * since any cache change can alter a row's download or playing state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // The sync sets statuses itself, so a status change doesn't start another one.
            if (!intent.getAction().endsWith("STATUS_CHANGE")) {
                // Any other cache broadcast runs the sync again; startCacheSync cancels an earlier
                // unfinished pass first.
                startCacheSync();
            }
        }
    }

    /**
     * Paired with the cache binding: created in onStart, unregistered and cleared in onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /** Brings the cache records of this screen's tracks in line with the files and the player. */
    private void startCacheSync() {
        // Cancelling makes the old task's loop stop at its next isCancelled check, and its
        // onPostExecute skips the repaint. A new task object is needed because an AsyncTask can be
        // executed only once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new AudioCacheSyncTask();
        // The activity is set before execute, because doInBackground reads the playlist and both
        // services through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheBinding cacheSession;
    private boolean audioCacheBound;                                // Are we currently bound to the cache service?
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // The shared cache file is selected before the per-screen file is passed to
            // mergeAndDeleteCache. The sync starts last so it reads the records after both calls.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio491092_cache.dat");
                startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag and the session are reset; audioCacheService keeps its last
            // reference.
            audioCacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. With serviceBound, it keeps onStart
     * from binding twice while a connection is pending, and lets onStop unbind a request that has
     * not connected yet.
     */
    private boolean serviceBindRequested = false;
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Remember the reference for later.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before anything else here, so the seek bar, times and buttons
            // show the service's state before any autoplay below starts a track.
            refreshPlaybackUi();
            // A service paused on this playlist restarts the time blink, which stops when the
            // activity is rebuilt or restarted.
            if ((audioService != null) &&
                (isCurrentPlaylistPlaying()) &&
                (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                    blinker.start();
            }

            // Reconciling needs both a local playlist and the service. The local list is still
            // null while the playlist manager is loading or expanding it, and the manager's
            // broadcast handles that case later.
            if ((playlist != null) &&
                (audioService != null))
            {
                // Don't replace a non-empty playlist unless the two are the same.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist takes priority. If it is the same playlist, the
                // activity adopts the service's instance, so both share one current index and
                // state. If it is different, the service keeps its own list and is left untouched.
                if ((servicePlaylist != null) &&
                    (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // An absent or empty service playlist is replaced by this screen's list with
                    // autoplay off, so playback does not start here.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the default first-track
                // autoplay. Playback starts only when the service is stopped, or paused on another
                // playlist. Both are cleared once checked, so a later reconnect does not start
                // playback again.
                boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on this same playlist gives isPaused true and
                // sameService true, so canAutoPlay is false and the paused track is kept. A
                // service paused on another playlist, or stopped, gives true.
                boolean canAutoPlay = (audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!sameService));
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators show the saved preference modes, which getShuffleMode and
            // getRepeatMode prefer over the playlist's own fields.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * The list on screen. It is null while an expandable playlist is loading, and it may be the
     * same instance the service holds after onServiceConnected or reconcilePlaylist.
     */
    private Playlist playlist;                                      // Current playlist.
    /**
     * True only for a first creation that did not come from a notification. It is cleared once the
     * first-track autoplay has been decided, either in refreshList or in onServiceConnected.
     */
    private boolean autoPlayPending;                                // Should we queue up the first track?
    /**
     * Looked up in onCreate. The receivers, playTrack and the context menu call getAdapter on it
     * without a null check.
     */
    protected RecyclerView recyclerView;                            // Displays the playlist.
    protected LinearLayoutManager layoutManager;                    // Manages the RecyclerView layout.
    private AudioCacheSyncTask cacheSyncTask;                       // Synchronizes the cache.
    /**
     * Background pass over the playlist that brings each track's cache record in line with the
     * files on disk and with the service's current track. It returns whether any record changed,
     * and onPostExecute repaints the list only in that case and only if the pass was not
     * cancelled.
     */
    final class AudioCacheSyncTask extends AsyncTask
    {
        /**
         * Assigned by startCacheSync before execute. The task keeps this activity reachable for as
         * long as it runs.
         */
        Audio491092 activity;

        @Override
        protected final void onCancelled()
        {
            // No post-execute if the task was cancelled.
        }

        /**
         * The result is a Boolean; true means this pass changed at least one cache record.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            int i;
            int size;
            AudioItem audioItem;
            AudioItem activeItem;
            boolean modifiedList;
            boolean activeTrackSame;
            String uri;
            CacheItem cacheItem;
            boolean wroteCacheFile;
            boolean synchronizeCache;
            boolean downloadNewTracks;
            boolean inUse;
            CacheItem.CacheState cacheState;

            // The playlist and service are read once into locals, so a swap on the UI thread
            // during the pass does not change them partway through the loop.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            modifiedList = false;
            // The pass needs both a playlist and the cache service; without them it reports no
            // change.
            if ((currentPlaylist != null) &&
                (activity.audioCacheService != null))
            {
                // With cache sync disabled isCached is never consulted: every downloaded item is
                // marked not downloaded, and every DOWNLOADED item without that flag falls back
                // to NONE.
                synchronizeCache = CachePreferences.isCacheEnabled();
                downloadNewTracks = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    // When the service is on another playlist, activeItem is an empty item, so no
                    // track of this list matches it and none counts as in use.
                    activeTrackSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (activeTrackSame)
                    {
                        activeItem = audioService.getCurrentItem();
                    }
                    else
                    {
                        activeItem = AudioItem.empty();
                    }

                    size = currentPlaylist.size();
                    // isCancelled is checked on every iteration, so a newer sync stops this one
                    // between two tracks.
                    for (i = 0; (i < size) && (!isCancelled()); ++i)
                    {
                        audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        uri = audioItem.uri;
                        inUse = audioItem.matches(activeItem);

                        // Tracks with no cache record skip the file checks, but the playing-state
                        // update further down still runs for them.
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // A downloaded item only has its downloaded flag cleared when its file is
                            // missing; this pass never sets it to true.
                            if (cacheItem.downloaded)
                            {
                                // Example: cache sync on and the file present gives wroteCacheFile
                                // true, and nothing changes. If the file was deleted, or cache
                                // sync is off, it gives false and the downloaded flag is cleared.
                                wroteCacheFile = synchronizeCache &&
                                    activity.isCached(cacheItem.fileName);
                                if (!wroteCacheFile)
                                {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    modifiedList = true;
                                }
                            }
                            else
                            {
                                // A DOWNLOADED item without the downloaded flag always counts as
                                // modified, whether its file is found or not.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // With its file present the item gets its downloaded flag
                                    // back; without it the state goes back to NONE.
                                    wroteCacheFile = synchronizeCache &&
                                        activity.isCached(cacheItem.fileName);
                                    if (wroteCacheFile)
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    modifiedList = true;
                                }
                            }

                            cacheState = cacheItem.state;
                            // Queued tracks are handed to the download queue only when
                            // auto-download is on, the track is cacheable and it is not a live
                            // stream.
                            if (downloadNewTracks &&
                                (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if (audioItem.isCacheable() &&
                                    !audioItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                     (cacheState == CacheItem.CacheState.STREAMING))
                            {
                                // A PLAYING or STREAMING mark is reset to STOPPED when the service
                                // is on another playlist or playing another track, because this
                                // row cannot be the one that is sounding.
                                if (!activeTrackSame || !inUse)
                                {
                                    activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                    modifiedList = true;
                                }
                            }
                        }

                        // The active track takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and nothing while stopped. While the
                        // track plays, every pass counts as modified and repaints the list.
                        if (activeTrackSame && inUse)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PLAYING);
                                }
                                modifiedList = true;
                            }
                            else if (audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(uri,
                                    CacheItem.CacheState.PAUSED);
                                modifiedList = true;
                            }
                        }
                    }
                }

                else
                {
                    // Without an audio service connection, we don't know
                    // what's playing.
                    size = currentPlaylist.size();
                    // Without the service nobody knows what is playing, so only the
                    // downloaded-file checks run; queued and playing states are left as they are.
                    for (i = 0; (i < size) && (!isCancelled()); ++i)
                    {
                        audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        uri = audioItem.uri;

                        if (activity.audioCacheService.hasItem(uri))
                        {
                            cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // Make sure the state is up-to-date.
                            if (cacheItem.downloaded)
                            {
                                wroteCacheFile = synchronizeCache &&
                                    activity.isCached(cacheItem.fileName);
                                if (!wroteCacheFile)
                                {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    modifiedList = true;
                                }
                            }
                            else
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    wroteCacheFile = synchronizeCache &&
                                        activity.isCached(cacheItem.fileName);
                                    if (wroteCacheFile)
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    modifiedList = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (currentPlaylist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boolean is autoboxed to a Boolean, which onPostExecute casts back.
            return modifiedList;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modifiedList = (Boolean) result;
            RecyclerView.Adapter adapter;

            // Only update the adapter if something actually changed.
            if (!isCancelled())
            {
                // A cancelled pass never repaints, even if it changed records before it stopped;
                // the newer pass that replaced it reports its own changes.
                if (modifiedList &&
                    (activity.recyclerView != null))
                {
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    // UI elements.
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when a refresh animation is asked for before the options menu has made the refresh item.
     * onCreateOptionsMenu then starts the animation, which clears the flag. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;                             // Start the refresh progress once the menu item exists?
    /**
     * True for expandable playlists; decides whether the refresh item stays in the options menu.
     */
    private boolean needRefreshAction;                                  // Do we include the refresh action?
    /**
     * Decides whether onRestart reloads or re-expands the playlist and whether onStop saves it
     * through the playlist manager.
     */
    private boolean playlistExpandable;                                 // Is this playlist being automatically expanded?
    private int toolbarColor;
    /**
     * Inflated each time the track info dialog is created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Read again from the player preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;                  // Requested player type.
    private Toast toast = null;
    /**
     * Null until the menu is built, or after the refresh item was removed. startRefreshProgress
     * and stopRefreshProgress check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * -1 means unset. onCreate replaces it with the default id, which then selects the app name
     * used in the share text.
     */
    int appColor = -1;                                                  // Setting for share menu item.

    // Playback indicators.
    private int activeColor = 0xdfffffff;
    /**
     * Both start with the same value and are worked out again by applyThemeColors in onCreate and
     * in onToolbarSwatchReady.
     */
    private int inactiveColor = 0xdfffffff;

    // Activity initialization.
    private int autoPlayTrack = -1;                                     // Track to play once the service is bound.
    /**
     * Feature switches for the per-track context menu; each one decides both whether its item is
     * added and whether selecting it does anything.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Applies to the options menu share item, separately from the per-track share.
     */
    private boolean shareMenuEnabled = true;

    // Dialog variables.
    boolean showingTrackInfo;                                       // Dialog variable.
    int trackInfoScrollY;                                           // Dialog variable.
    String trackInfoTitle;                                          // Dialog content.
    String trackInfoAlbum;                                          // Dialog content.
    String trackInfoArtist;                                         // Dialog content.
    String trackInfoYear;                                           // Dialog content.
    String trackInfoShoutcast;                                      // Dialog content.
    String trackInfoDescription;                                    // Dialog content.
    /**
     * The track whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS) and
     * cleared when the fetch finishes, is cancelled, fails or the activity is destroyed.
     */
    AudioItem pendingTrackItem;                                     // Requested track.
    /**
     * The running fetch, kept so that cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;                                    // Task to get track info.
    /**
     * URI of the last stream whose page counts as loaded; isNewHtml compares against it. volatile
     * makes writes from other threads visible to the UI thread.
     */
    volatile String lastLoadedHtml;                                 // Last stream without statistics.

    /**
     * This event reports when the user long-clicks a row in the track list.
     * @param  menu The context menu on which we may insert items.
     * @param  position The position of the clicked row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem audioItem;


        // A missing playlist or an out-of-range position adds no items, so no menu entries appear
        // for that row.
        if ((playlist != null) &&
            (playlist.isValidIndex(position)))
        {
            audioItem = playlist.getItem(position);

            // Use the track's title if a selection was found.
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Every item's ID is the row position; onContextItemSelected reads it back through
                // getItemId to find the track.
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }

            // Otherwise title the dialog generically.
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu items choices if allowed.
            if ((ringtoneEnabled) && (hasTelephony()))
            {
                // The ringtone choice is offered only when the device reports telephony.
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This event reports when the user clicks on a row in the list.
     * @param  position The position of the clicked row.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1 during a layout change, are
        // ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**  Releases references to system resources. */
    @Override
    protected void onDestroy()
    {
        // Cancels any running track-info fetch and drops its item, so no fetch outlives the
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Only the reference is dropped here; onStop, which runs before onDestroy, has already
        // unbound the connection.
        audioService = null;
        super.onDestroy();

    }

    /**
     * Prepares the options menu for display.
     * @param  menu The menu to be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;


        // Check the currently selected shuffle mode.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // SEQUENTIAL checks the off item; any other shuffle mode checks the on item.
                menuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Check the currently selected repeat mode.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode not listed below check the off item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Specifies options menu choices for this activity.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem shareItem;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Remove the Share menu item if user shouldn't have access.
        if (shareMenuEnabled)
        {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Enable the refresh button if necessary.
        if (needRefreshAction)
        {
            // The refresh item is kept for later animation. If a refresh began before the menu
            // existed, its animation starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }

        else
        {
            // Cleared so that start and stop of the refresh progress do not touch an item that was
            // removed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the already inflated menu to the superclass's three-argument variant instead of
        // the plain one.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * This event reports that the options menu has been selected.
     * @param  item The menu item selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                handled = true;

                // The share text is chosen in this order: the service's title and remote URI, then
                // the local playlist's current track, then a generic listening_to line with the
                // app name.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();

                    // The no_track text is never shared as a title.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to,
                                title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // A remote track adds its URI after a space, so the text reads as the title
                    // followed by the stream address.
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (listeningTo.length() > 0)
                            listeningTo = listeningTo + " ";
                        listeningTo = listeningTo + audioItem.uri;
                    }
                }
                else
                {
                    // getCurrentIndex() of -1 means the playlist has no current track.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        // buildNowPlayingText already wraps the track text in the listening_to
                        // format.
                        listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                    }

                }
                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to,
                            AppNames.getName(this, appColor));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;
            }

            // The repeat choices need a playlist; without one they are passed to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop is sent as a service intent built from the action and class that the
                    // bound service reports, not as a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saving the list position first lets refreshList scroll back to it when the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items, including both shuffle choices, go to the superclass.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return handled;
    }

    /** Reloads or re-expands an expandable playlist when the activity restarts. */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart; a static playlist was built from
        // resources in onCreate and stays as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();

            // Check the playlist status.  Start expanding it or update our version if possible.
            PlaylistStatus status = Audio491092_PlaylistManager.readStatus(this);
            // EXPANDED runs the expansion again and SAVED reloads the stored file if it is at most
            // one day old. Any other status leaves the list alone.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**{@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Saves the playlist if necessary, unbinds from the playback service and
     * unregisters the broadcast receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The cache receiver and binding go first; onStart creates both again.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }

        // Saves only when the manager is not already saving or expanding, so a second save does
        // not start on top of one that is running.
        if ((playlistExpandable) && (!Audio491092_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        // Cancel and remove pending tasks.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the bind was only requested, because a pending connection must still
        // be released. Both flags are reset, so the next onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Delete references to views.
        trackTitleView = null;
        // These views are looked up again when needed. With seekBar null, progressUpdater stops
        // posting itself, so no updates run while the activity is stopped.
        seekBar = null;

        // Stop the refresh progress indicator.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * This event reports when a dynamic dialog is being shown.
     * @param  id Identifies the dialog to prepare.
     * @param  dialog The dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:

                // The view is filled only while the dialog should show. Each section hides its
                // heading, divider line and text together when its field is null or empty, and
                // shows all three otherwise.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    // Set the title.
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // A null or empty title shows the track_has_no_title text instead.
                        titleView.setText(((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ?
                            getString(R.string.track_has_no_title) :
                            trackInfoTitle);
                    }

                    // Set the artist.
                    View textView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
                    {
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (textView != null)
                            textView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set the album.
                    textView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
                    {
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (textView != null)
                            textView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set the year.
                    textView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
                    {
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (textView != null)
                            textView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set the Shoutcast information.
                    textView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
                    {
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (textView != null)
                            textView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set the description.
                    textView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
                    {
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (textView != null)
                            textView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the layout is complete.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted because the new description has not been
                                // laid out yet; a scroll done now would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            // The fetch is started here, when the progress dialog is prepared, so it runs each
            // time the dialog is shown.
            case DIALOG_PROGRESS:
            {
                final AudioItem item = pendingTrackItem;
                // With no pending item, for example after a recreation while no fetch was running,
                // the Audio491092_TrackInfoError runnable is posted for this activity.
                if (item == null)
                {
                    // Nothing was requested, so just bail.
                    if (handler != null)
                    {
                        handler.post(new Audio491092_TrackInfoError(this));
                    }
                }

                else if (item.type.isLiveStream())
                {
                    // A live stream's page is fetched by StreamInfoTask only when its URI differs
                    // from lastLoadedHtml. A match goes straight to the dialog with empty
                    // metadata.
                    if (!isNewHtml(item.uri))
                    {
                        // The stream's HTML was already loaded, so show the track info right away.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                    else
                    {
                        pendingTrackItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Audio491092_StreamInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }

                else
                {
                    // Remember this item and fire off a task to get the track information.
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Audio491092_TrackInfoCallback(this, item);

                    // Handle asset and remote requests.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try
                        {
                            // Example: the URI song.mp3 in folder music opens music/song.mp3; with
                            // a null or empty folder the URI is opened as given.
                            String filename = item.uri;

                            // Assets lie in the playlist's folder, so use it as the base.
                            if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder)))
                            {
                                filename = playlist.folder + "/" + filename;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The catch clears the request and posts the
                            // Audio491092_TrackInfoFallback runnable for the item.
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(fd);
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio491092_TrackInfoFallback(this, item));
                            }
                        }
                    }

                    // Handle a regular remote request.
                    else
                    {
                        // Any track that is neither an asset nor a live stream is read from its
                        // URI by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            break;
        }
    }

    /**
     * Called to create the track info and progress dialogs.
     *
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        result = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // A new view is inflated for each dialog creation, so after prepareTrackInfoDialog
                // removes the dialog, the next showing gets fresh views.
                trackInfoView =  LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result =  new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                          @Override
                          public final void onClick(DialogInterface dialog, int which) {
                               showingTrackInfo = false;
                          }
                     })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public final void onCancel(DialogInterface dialog) {
                              showingTrackInfo = false;
                          }
                      })
                    .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and removes the
                // dialog, so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                result = progressDialog;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**{@inheritDoc} */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        Object result;

        // Remember that we are retaining the instance.
        retainingInstance = true;
        result = super.onRetainCustomNonConfigurationInstance();

        return result;
    }

    /**
     * Save instance state to Bundle.
     * @param savedInstanceState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        View scrollView;

        // Remember track information for the dialog.
        if (pendingTrackItem != null)
        {
            // A running fetch is saved as its item. onCreate treats that as a pending track-info
            // request and loads the playlist with a maximum age of zero.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastLoadedHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            // The scroll position is read from the live view only while the dialog is showing;
            // otherwise no scroll value is saved and the restore defaults to 0.
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Remember the UI state for re-initialization.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when the user clicks on a button.
     * @param  view The view that was clicked.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;

        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
                // Play does nothing until the service is bound.
                if (audioService == null)
                {
                    break;
                }
                // The service takes this screen's playlist and starts at its current index, or at
                // 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX",
                    (playlist == null) ? 0 : playlist.getCurrentIndex());
                intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.pause:
                if (audioService == null)
                {
                    break;
                }
                intent = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
                break;

            case R.id.stop:
                if (audioService == null)
                {
                    break;
                }
                intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
                break;

            // When the service is on this playlist, NEXT moves it forward. Otherwise only the
            // local selection advances and playback is not started.
            case R.id.next:

                // If this playlist is playing, send the service a NEXT action to queue up the
                // next track.
                if (isCurrentPlaylistPlaying())
                {
                    intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }

                // If no playlist is selected, display a toast telling the user to choose one.
                else if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // Select the next track.  The user has to manually start the service.
                else
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;

            case R.id.prev:

                // If this playlist is playing, send the service a PREVIOUS action to queue up
                // the previous track.
                if (isCurrentPlaylistPlaying())
                {
                    intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }

                // If no playlist is selected, display a toast telling the user to choose one.
                else if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // Select the previous track.  The user has to manually start the service.
                else
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;

            // The shuffle indicator toggles between the two modes and shows a toast for the new
            // one.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode;

                repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; for
                // example, two taps from OFF reach ALL_TRACKS.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Binds to the playback service and registers the broadcast receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The return value of bindService marks the cache as bound right away, before
        // onServiceConnected, so onStop unbinds even if the connection never arrived.
        if (!audioCacheBound) {
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            // The cache service lists which broadcasts this screen receives.
            localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.screenBroadcasts());
        }
        playerType = PodcastPreferences.getPlayerType(this);
        Intent bindIntent;
        IntentFilter filter;

        // The playback bind is requested once per start; serviceBindRequested blocks a second
        // request while the first is still connecting.
        if ((!serviceBound) && (!serviceBindRequested))
        {
            serviceBindRequested = true;
            bindIntent = new Intent("com.calletor.kenangan1001.audio.action.START",
                null,
                this,
                AudioService.class);
            bindIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if ((audioReceiver == null))
        {
            filter = new IntentFilter("com.calletor.kenangan1001.broadcast.STATE_CHANGED");
            filter.addAction("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calletor.kenangan1001.broadcast.POSITION_CHANGED");
            filter.addAction("com.calletor.kenangan1001.broadcast.TRACK_CHANGED");
            filter.addAction("com.calletor.kenangan1001.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if ((ringtoneReceiver == null))
        {
            filter = new IntentFilter("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calletor.kenangan1001.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ((playlistReceiver == null))
        {
            filter = new IntentFilter("com.calletor.kenangan1001.Audio491092.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calletor.kenangan1001.Audio491092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calletor.kenangan1001.Audio491092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calletor.kenangan1001.Audio491092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calletor.kenangan1001.Audio491092.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes from whatever service reference is still held. Once connected,
        // onServiceConnected refreshes again with the live service.
        refreshPlaybackUi();
    }

    /**{@inheritDoc} */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /** Saves the list position when the activity is paused. */
    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so refreshList can restore it the next time
        // the list is shown.
        savePlaybackState();
        retainingInstance = false;
    }

    /** Sets up the views and loads or builds the playlist. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio491092_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // An inflated ID of -1, the value of View.NO_ID, lets the inflated layout keep its own
            // ID, so later lookups of R.id.music_controls find the controls bar.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the playback controls.
        if (playButton == null)
        {
            // Play and pause are kept in fields. Prev, next and the two indicators are only wired
            // here and are looked up again when needed.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1 )
            appColor = AppNames.getDefaultId(this);

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState stored. gettingTrackInfo becomes true when the dialog
        // was showing or a fetch was pending.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastLoadedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo |= (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the UI state for re-initialization.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check whether this activity is being passed a command to start playing automatically.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // A missing extra gives -1, meaning no explicit track was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch gives true; a recreation or a launch with fromNotification gives
        // false, so only a first creation autoplays track 0.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

        // Either wait for the playlist manager, load a saved expandable playlist, or
        // build a static playlist from the resources.
        if (Audio491092_PlaylistManager.isLoadingOrExpanding(this))
        {
            // While the manager is busy the playlist stays null and arrives by broadcast. The
            // expandable flags are worked out only on a fresh start, because a recreation has
            // already restored them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio491092_track_types,
                    R.array.Audio491092_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the refresh animation, either now or once the
            // menu exists.
            if (Audio491092_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        else
        {
            // Determine whether we're working with a static or autoexpanded playlist.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio491092_track_types,
                R.array.Audio491092_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A visible or pending track-info dialog forces a fresh load with maximum age 0;
                // otherwise a saved playlist up to one day old is used.
                loadPlaylist(((showingTrackInfo) || (gettingTrackInfo)) ?
                    0 :
                    PLAYLIST_MAX_AGE_MILLISECS);
            }
            else
            {
                // A static playlist is built at once from the resource arrays with the saved
                // shuffle and repeat modes, then shown; refreshList may also start autoplay if the
                // service is already bound.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio491092/playlist_904866_781143_491092";
                expander = expander.withResources(this,
                    R.array.Audio491092_track_files,
                    R.array.Audio491092_track_titles,
                    R.array.Audio491092_track_descriptions,
                    R.array.Audio491092_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Allow the user to modify the volume of the audio service's audio stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can be null, so lastRotation then stays -1.
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Passing -1 takes the active color from the toolbar theme.
        applyThemeColors(-1);

    }

    /** Loads the content ad once delayed ad loading is allowed. */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Receiver for playlist broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Load and expand results both swap in the manager's current playlist, keep the user's
            // repeat and shuffle modes, and pass the list to the service.
            String action = intent.getAction();
            boolean same;
            Playlist.RepeatMode oldRepeatMode;
            Playlist.ShuffleMode oldShuffleMode;
            Playlist loadedPlaylist;

            if ("com.calletor.kenangan1001.Audio491092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // same is decided before the swap, by comparing the service's list with the old
                // local playlist; a service with no playlist counts as same, and no service counts
                // as not same.
                if (audioService == null)
                {
                    same = false;
                }
                else
                {
                    same = (audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist);
                }
                oldRepeatMode = getRepeatMode();
                oldShuffleMode = getShuffleMode();

                loadedPlaylist = Audio491092_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The loaded list takes the modes from the preferences rather than the ones
                    // stored with it.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Reconcile and share the new playlist between this activity and the service.
                    reconcilePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // With same, the service is given the new list again after reconciling, and
                    // its start position is reset.
                    if (same)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if ((audioService != null) &&
                        (isCurrentPlaylistPlaying()) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }

                return;
            }

            if ("com.calletor.kenangan1001.Audio491092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the list is expanded from the resources
                // instead.
                expandPlaylist();
                return;
            }

            if ("com.calletor.kenangan1001.Audio491092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null)
                {
                    same = false;
                }
                else
                {
                    same = (audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist);
                }
                oldRepeatMode = getRepeatMode();
                oldShuffleMode = getShuffleMode();

                loadedPlaylist = Audio491092_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Reconcile and share the new playlist between this activity and the service.
                    reconcilePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (same)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Expansion is over, so the refresh animation stops whether or not a playlist came
                // back.
                stopRefreshProgress();
                return;
            }


            if ("com.calletor.kenangan1001.Audio491092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No report is being made on a successful save.
            }

            else if ("com.calletor.kenangan1001.Audio491092.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatusName = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus;

                if (playlistStatusName != null)
                {
                    // valueOf needs the status extra to be an exact PlaylistStatus name.
                    playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:

                            // Be sure the refresh buttons are enabled.
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;

    /** Receives the results of setting a ringtone. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // No action is taken for either result.
            String action = intent.getAction();
            if ("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.calletor.kenangan1001.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;

    /** Is the given file present in the audio cache? */
    private boolean isCached(String fileName)
    {
        // Example: a null or empty name gives false without touching the disk; otherwise the path
        // from getCachedPath is checked for existence. It runs on the sync task's worker thread.
        return (audioCacheService != null) &&
            (fileName != null) &&
            (fileName.length() > 0) &&
            new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Request a new expanded playlist via a background service.
     */
    private void expandPlaylist()
    {
        // Asks the playlist manager service to build the playlist from this screen's resource
        // arrays, then starts the refresh animation.
        Intent intent = new Intent("com.calletor.kenangan1001.Audio491092.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio491092_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio491092/playlist_904866_781143_491092";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The intent carries no playlist object. A playlist with this screen's key, modes and
        // owner class is handed over through setCurrentPlaylist before the service starts.
        Audio491092_PlaylistManager.setCurrentPlaylist(expander.build());

        // Expand the playlist in the background.
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491092_track_files);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491092_track_titles);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491092_track_descriptions);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491092_track_types);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio491092_playlist.json");
        // Asks the manager to save the expanded list to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts playing the given track of the current playlist.
     * @param  index The zero-based index of the track.
     */
    private void playTrack(int index)
    {
        // The index is set on the local playlist before any check, so the selection moves even
        // when nothing can be played.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        Intent intent;
        // The item comes from the adapter, so nothing plays before the adapter exists or when the
        // index has no item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter == null) ? null : adapter.getItem(index);
        if ((audioItem == null) || (audioService == null))
        {
            return;
        }

        // The service takes this playlist with autoplay off; the play intent below chooses the
        // track.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        intent = new Intent(audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
        intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropping the view makes the next setTrackTitle look it up again.
        trackTitleView = null;
        // Without a connection the same play intent is also used to bind, and onServiceConnected
        // then refreshes the UI; with a connection the UI is refreshed now.
        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }
    }

    /** Handles the blinking of the current time while paused. */
    private BlinkController blinker = new BlinkController(new Runnable()
    {

        @Override
        public final void run()
        {
            // Does nothing until the time view has been looked up; each tick then toggles it
            // between visible and invisible.
            if (currentTimeView != null)
            {
                if (textBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }

        }

    });

    /** Updates the SeekBar and current playing time text. */
    private Runnable progressUpdater = new Runnable()
    {

        @Override
        public final void run()
        {
            // Stops reposting itself once the service or seek bar is gone, for example after
            // onStop.
            if ((audioService == null) || (seekBar == null))
            {
                return;
            }
            int position = audioService.getPosition();
            // getPosition gives -1 when there is no position. The bar then gets -1, which SeekBar
            // clamps to its minimum, and the time reads 0:00.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(formatTime(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                // Posts itself again once a second only while playing. Pausing or stopping ends
                // the loop, and refreshPlaybackUi starts it again.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /** Formats a playback position as time text. */
    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /** Indicate the selected repeat mode on the repeat indicator. */
    private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode)
    {
        int fillColor;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null)
        {
            return;
        }

        // OFF and ALL_TRACKS use the plain repeat icon and differ only in tint; ONE_TRACK uses the
        // repeat-one icon.
        switch (newRepeatMode)
        {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                fillColor = inactiveColor;
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                fillColor = activeColor;
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                fillColor = activeColor;
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(fillColor, PorterDuff.Mode.SRC_IN);

    }

    /** Shows either the play or the pause button. */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing and while the service is on this playlist. Example: a
        // service playing another playlist still shows play here.
        boolean playingCurrentPlaylist = ((playing) && (isCurrentPlaylistPlaying()));
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingCurrentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingCurrentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);

            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Is the audio service bound and using the same playlist? */
    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds this playlist, in any playback state, not only while it
        // is playing.
        return ((audioService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /** Has the given stream's HTML not been loaded yet? */
    private boolean isNewHtml(String uri)
    {
        // A null URI never counts as new.
        return (uri != null) && (!uri.equals(lastLoadedHtml));
    }

    /**
     * Loads the saved playlist via the playlist manager.
     * @param  maxAgeMillisecs The maximum age in milliseconds of a saved playlist.
     * Use zero to force a new playlist to be loaded.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.calletor.kenangan1001.Audio491092.PlaylistManager.action.LOAD",
            null,
            this,
            Audio491092_PlaylistManager.class);

        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio491092_playlist.json");
        // A maximum age of zero makes every saved copy too old, which forces a new playlist.
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /** Sets a new status message (usually the "now playing" string). */
    private void setTrackTitle(String newText)
    {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // compared.
        statusText = newText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(newText);
        }
    }

    /** Sets the current time text. */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /** Sets the total time text. */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows the current playlist in the list and starts automatic playback if requested.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // Display the playlist.
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once with this activity as context and as both listeners;
            // later calls only give it the new playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio491092));
        }
        else
        {
            PlaylistAdapter list = (PlaylistAdapter) recyclerView.getAdapter();
            if (list != null)
            {
                list.setPlaylist(playlist);
            }
        }

        // Set the user's place.
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            // Restores the position written by savePlaybackState, or 0 if none was saved.
            int firstVisiblePos = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisiblePos);
            }
        }

        // Start automatic playback if requested.
        if ((playlist != null) && (audioService != null))
        {
            boolean sameService;

            // Same rule as in onServiceConnected: an explicit track takes priority over
            // autoplaying track 0, and it plays only when the service is stopped, or paused on
            // another playlist.
            if (autoPlayTrack >= 0)
            {
                sameService = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!sameService)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }

            else
            {
                // With no autoplay pending, the method ends here.
                if (!autoPlayPending)
                {
                    return;
                }

                sameService = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!sameService)))
                {
                    playTrack(0);
                }
            }
            // Reached after either branch, so autoplay is decided at most once.
            autoPlayPending = false;
        }
    }

    /** Retrieves the shared preferences holding the playback modes. */
    private SharedPreferences getPrefs()
    {
        // The modes live in a named preferences file, separate from getPreferences, which holds
        // the list position.
        return getSharedPreferences("com.calletor.kenangan1001.AudioActivity", MODE_PRIVATE);
    }

    /** Retrieves the saved repeat mode. */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedPrefs != null)
        {
            // valueOf needs the stored string to be an exact RepeatMode name. The fallbacks below
            // apply only when no preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString(PREF_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            repeatMode = null;
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /** Retrieves the saved shuffle mode. */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPrefs != null)
        {
            // Reads the PLAYLIST_MODE key written by setShuffleMode; valueOf needs an exact
            // ShuffleMode name.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            shuffleMode = null;
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /** Saves the list position and the playlist state. */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back for an empty list or when no row is fully visible; 0 is
            // stored instead.
            if (firstVisiblePos == RecyclerView.NO_POSITION)
                firstVisiblePos = 0;
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePos);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the shuffle mode and saves the selection.
     * @param  newMode The new shuffle mode.
     * @param  newEventName Message to show, if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String newEventName)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            // Switching to SHUFFLE reorders the local list right away; SEQUENTIAL only changes the
            // mode.
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            // The service's list is shuffled again only when it is not in the same order as the
            // local list, or when there is no local list.
            if ((newMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) ||
                (!servicePlaylist.hasSameOrder(playlist))))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        // Save the shuffle mode for the next run.
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((newEventName != null) && (newEventName.length() > 0))
        {
            showToast(newEventName);
        }
    }

    /**
     * Build the "now playing" text for the passed-in AudioItem.
     * @param  audioItem The audio item to format.
     * @return  The generated "now playing" text.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowText;

        nowText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            // With no title, the URI alone is used, with no artist details.
            if ((title == null) || (title.length() <= 0))
            {
                title = audioItem.uri;
                if ((title != null) && (title.length() > 0))
                {
                    nowText = audioItem.uri;
                }
            }
            else
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveGoodArtist = (artist != null) && (artist.length() > 0);
                boolean haveGoodAlbum = (album != null) && (album.length() > 0);
                boolean haveGoodYear = (year != null) && (year.length() > 0);
                // Example: the title Song with album Best and no artist gives Song (Best); artist
                // Band and album Best give Song (Band, Best).
                if (haveGoodArtist || haveGoodAlbum || haveGoodYear)
                {
                    title = title + " (";
                    if (haveGoodArtist)
                    {
                        title = title + artist;
                        if (haveGoodAlbum)
                        {
                            title = title + ", " + album;
                        }
                        if (haveGoodYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (haveGoodAlbum)
                    {
                        title = title + album;
                        if (haveGoodYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (haveGoodYear)
                    {
                        title = title + year;
                    }
                    title = title + ")";
                }

                nowText = title;
                // Remote items add their URI after a space.
                if (audioItem.isRemote())
                {
                    if (nowText.length() > 0)
                    {
                        nowText = nowText + " ";
                    }
                    nowText = nowText + audioItem.uri;
                }
            }
        }

        // Finalize and return the text.
        nowText = getString(R.string.listening_to, nowText);

        // The result is always passed through the listening_to format, even when the item is null
        // and the inner text is empty.
        return nowText;
    }

    /**
     * Save the current playlist and its status for the next launch.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.calletor.kenangan1001.Audio491092.PlaylistManager.action.SAVE",
            null,
            this,
            Audio491092_PlaylistManager.class);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio491092_playlist.json");
        // The manager receives the playlist through setCurrentPlaylist before the service starts,
        // because the intent only carries the file name.
        Audio491092_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the newly loaded playlist to the playback service, keeping the service's
     * current track where possible.
     * @param  newPlaylist The newly loaded playlist.
     */
    private void reconcilePlaylist(Playlist newPlaylist)
    {
        // Nothing is done without a service or a new list; the caller then keeps its own copy
        // only.
        if ((audioService == null) || (newPlaylist == null))
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.validate();
            // Callers assign the new list to playlist before calling, so this test and the
            // isSamePlaylist test below both compare the service's list against the new playlist.
            if (!servicePlaylist.matches(playlist))
            {
                // A service playing a different playlist keeps it, and the new list is not handed
                // over.
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                {
                    return;
                }

                // Is the service playing a valid track?
                int serviceCurrentIndex = servicePlaylist.getCurrentIndex();
                // If the service's index is -1 or points at a different item than the one playing,
                // the playing item is looked up in the new list, first by item and then by URI.
                if ((serviceCurrentIndex == -1) ||
                    (!AudioItem.areSame(servicePlaylist.getItem(serviceCurrentIndex),
                        audioService.getCurrentItem())))
                {
                    // Find the service's track in the new playlist.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        serviceCurrentIndex = newPlaylist.indexOf(currentItem);
                        if (serviceCurrentIndex == -1)
                        {
                            serviceCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        serviceCurrentIndex = -1;
                    }
                }

                // An index that is still -1 or out of range leaves the new list's current index
                // unchanged.
                if (newPlaylist.isValidIndex(serviceCurrentIndex))
                {
                    newPlaylist.setCurrentIndex(serviceCurrentIndex);
                }
            }
            // The new list takes over the service's playback state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Set the new playlist in the service as well.
        audioService.setPlaylist(newPlaylist);
        // Set in the service even when the service had no playlist before.
        audioService.startPosition = 0;
    }

    /**
     * This event reports that a context menu item was selected.
     * @param  menuItem The selected menu item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent;
        int position;
        AudioItem audioItem;
        String mimeType;

        // The item ID carries the row position set in onCreateItemContextMenu; -1 goes to the superclass.
        position = menuItem.getItemId();
        // An item ID of -1 did not come from onCreateItemContextMenu, so it goes to the
        // superclass.
        if (position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            // Show the track info.
            case GROUP_TRACK_INFO:
                // Stores the pending item and opens the progress dialog; preparing that dialog
                // starts the fetch.
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;

            // Set a ringtone.
            case GROUP_RINGTONE:
                // The types 1, 2 and 3 are also used as permission request codes, so
                // onRequestPermissionsResult can tell which sound to set. Write-settings access is
                // asked for first when it is missing.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            // Set a notification sound.
            case GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            // Set an alarm sound.
            case GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            // Share the selected track.
            case GROUP_SHARE:
                if (shareEnabled)
                {
                    intent = null;
                    // intent stays null when there is no playlist or no item, so nothing is
                    // started.
                    if (playlist == null)
                    {
                        // Report that no playlist has been selected.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    else
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem == null)
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                        else
                        {
                            String nowPlaying = buildNowPlayingText(audioItem);

                            // Falls back to the generic listening_to line with the app name if the
                            // built text is empty.
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to,
                                    AppNames.getName(this, appColor));

                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            mimeType = "text/plain";
                            intent.setType(mimeType);
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;

            // Download the track and start playback once it is downloaded.
            case GROUP_DOWNLOAD_AND_PLAY:
                // Download-and-play accepts only cacheable tracks that are not live streams;
                // others are ignored, and the item still counts as handled.
                if (playlist == null)
                {
                    return true;
                }
                audioItem = playlist.getItem(position);
                if ((audioItem == null) || (!audioItem.isCacheable()) ||
                    (audioItem.type.isLiveStream()))
                {
                    return true;
                }

                // Two separate request codes keep the playback and load PendingIntents distinct,
                // so creating one does not replace the other.
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                Intent playbackIntent = new Intent("com.calletor.kenangan1001.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class);
                playbackIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", position);
                playbackIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                {
                    playbackIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playbackIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio491092_PlaylistManager.getActionPrefix());
                if ((title != null) && (!title.isEmpty()))
                {
                    playbackIntent.putExtra("com.calletor.kenangan1001.extra.TITLE", title);
                }
                // The load intent travels inside the playback intent, so the audio service gets a
                // way to load this screen's playlist file.
                Intent loadIntent = Audio491092_PlaylistManager.createLoadIntent(this, "Audio491092_playlist.json");
                PendingIntent loadPendingIntent = PendingIntent.getService(this,
                    RequestCodes.next(),
                    loadIntent,
                    0);
                playbackIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                PendingIntent pendingIntent = PendingIntent.getService(this,
                    requestCode,
                    playbackIntent,
                    0);
                // A null PendingIntent means the download never starts and an error toast is shown
                // instead.
                if (pendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // With the cache service bound the download is requested directly; otherwise an
                // intent carries the URI, the autoplay flag and the playback PendingIntent.
                if (audioCacheService != null)
                {
                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                }
                else
                {
                    intent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", true);
                    intent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }

                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            // Download the indicated audio file.
            case GROUP_DOWNLOAD:
                if (playlist == null)
                {
                    return true;
                }
                audioItem = playlist.getItem(position);
                if ((audioItem == null) || (!audioItem.isCacheable()) || (audioItem.type.isLiveStream()))
                {
                    return true;
                }

                // A bound cache service queues the download; otherwise a DOWNLOAD intent with
                // autoplay off is sent.
                if (audioCacheService != null)
                {
                    audioCacheService.queueDownload(audioItem.uri);
                    return true;
                }
                intent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);
                startService(intent);
                return true;

            // Cancel the download of the indicated audio file.
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a playlist and a bound cache service; without them the item
                // does nothing.
                if ((playlist == null) || (audioCacheService == null))
                {
                    return true;
                }
                audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;

            // Play this track.
            case GROUP_PLAY:
            case GROUP_RESUME:
                // Play and resume both go through playTrack, which restarts the track from the
                // service's start position.
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause the active track.
            case GROUP_PAUSE:
                // Pause and stop act only on the row that is the service's current track on this
                // playlist; other rows are ignored.
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                return true;

            // Stop the active track.
            case GROUP_STOP:
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                return true;

            // Reset the playback position of this track.
            case GROUP_RESET:
                // The playing track is sought back to 0 in the service and its saved progress set
                // to 0. Any other row only has its saved progress set to 0, which needs the cache
                // service.
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        (playlist.isCurrentIndex(position)))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Delete the cached copy of this file.
            case GROUP_DELETE_FROM_CACHE:
                // A bound cache service deletes the file directly; otherwise a DELETE intent with
                // the URI is sent.
                if (playlist == null)
                {
                    return true;
                }
                audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteFromCache(audioItem.uri);
                    }
                    else
                    {
                        intent = new Intent("com.calletor.kenangan1001.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /** Helper to update the shuffle indicator. */
    private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode)
    {
        int fillColor;
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView == null)
        {
            return;
        }

        switch (newShuffleMode)
        {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                fillColor = inactiveColor;
                break;

            // SHUFFLE keeps the current drawable and only changes its tint to the active color.
            case SHUFFLE:
                fillColor = activeColor;
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(fillColor, PorterDuff.Mode.SRC_IN);

    }

    /** Generates the analytics event name. */
    private static String buildEventName()
    {
        // Always yields audio_event.
        String name = "Audio".toLowerCase() + "_event";
        return name;
    }

    /** Returns the label for the given ringtone type. */
    private String getSetTypeLabel(int ringtoneType)
    {
        String label;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /** Are we allowed to write the system settings? */
    private boolean canWriteSettings()
    {
        // Before Android M, write-settings access comes with installation, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /** Stops the time blinker and makes the current time visible. */
    private void stopTitleBlink()
    {
        // The blinker is stopped only once the time view is known, and the view is made visible so
        // it does not stay hidden partway through a blink.
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Updates the seek bar, time texts, title and buttons from the playback service.
     */
    private void refreshPlaybackUi()
    {
        // Looked up again on every call because onStop clears it; without a seek bar nothing else
        // is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // Everything below needs the service on this playlist; any other case falls through to the
        // idle display at the end.
        if ((audioService != null) && (isCurrentPlaylistPlaying()))
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                // The bar's maximum is the duration, so positions sent later map straight onto it.
                seekBar.setMax(audioService.getDuration());
                // The service's title is applied only when no real title is showing, so a
                // now-playing text already shown is not overwritten.
                if ((trackTitleView == null) || (statusText == null) ||
                    (statusText.equals(getString(R.string.no_track))))
                {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();
                String positionText;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                int duration = audioService.getDuration();
                // Example: a duration of -1 shows 0:00 as the total.
                setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                // While playing, each refresh posts another run of the progress updater.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A new listener is attached on every refresh. A drag seeks the service only while it
            // is on this playlist, but the time text always follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if (fromUser && (audioService != null))
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Idle display: seek bar disabled and reset, times at 0:00, the no_track title, and the
        // list repainted so no row looks active.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the control colors.
     * @param  color The active color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int color)
    {
        int themeId;

        // With -1 and no toolbar theme attribute, activeColor keeps its previous value.
        if (color == -1)
        {
            themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        // inactiveColor is worked out from the active color through the theme's secondary color,
        // or equals it when there is no theme.
        inactiveColor = activeColor;
        themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId),
                activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator tint them again for each mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio491092_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /** Applies the toolbar swatch colors to the music controls. */
    @Override
    protected void onToolbarSwatchReady(int initialColor, int inactiveColor)
    {
        // The swatch's first color paints the controls background. Its second color is passed to
        // applyThemeColors, where it becomes the active control color.
        if (initialColor != -1)
        {
            toolbarColor = initialColor;

            // Set the music controls toolbar color.
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null)
            {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(inactiveColor);
    }

    /**
     * Kept by onCreate and updatePlayPauseButtons so later visibility changes skip the lookup.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Looked up lazily by setCurrentTimeText; the blinker and stopTitleBlink do nothing until it
     * is set.
     */
    private TextView currentTimeView;

    private void showToast(final String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // One Toast is reused, so quick mode changes replace the visible message instead of
            // queueing new toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            }
            if (toast != null)
            {
                toast.setText(message);

                toast.show();
            }
        }
    }

    /**
     * Starts the refresh progress animation, or remembers to start it once the
     * menu item exists.
     */
    private void startRefreshProgress()
    {
        // Expanding the refresh item's action view is the progress animation. Without the item,
        // the request is remembered and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh progress animation.
     */
    private void stopRefreshProgress()
    {
        // The pending flag is cleared even when there is no item, so a later menu build does not
        // start an animation that is no longer wanted.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Formats and displays track information for the requested audio item.
     * @param  audioItem The current audio item.
     * @param  trackMetadata Any metadata information available to display.  May be an empty instance.
     */
    /** Forgets the running track-info request and its item. */
    void cancelTrackInfoRequest()
    {
        // Clears both, so onSaveInstanceState stores no pending fetch and the next progress dialog
        // starts a new request.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** New track info opens scrolled to the top. */
    void updateTrackInfoViews()
    {
        // New track info opens at the top of the scroll view.
        trackInfoScrollY = 0;
    }

    /** The info dialog is made anew for the new track. */
    void prepareTrackInfoDialog()
    {
        // removeDialog drops the cached dialog, so the next showDialog calls onCreateDialog and
        // inflates a new view.
        removeDialog(DIALOG_TRACK_INFO);
    }

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata)
    {
        // The request is cleared at once. The dialog change is posted to the handler, so it runs
        // on the UI thread even when this is called from a task callback.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    String lineSeparator;

                    removeDialog(DIALOG_PROGRESS);

                    // Compared by identity with the shared empty instance; any other metadata adds
                    // a block of stream statistics.
                    if ((trackMetadata == null) || (trackMetadata == TrackMetadata.empty()))
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    else
                    {
                        lineSeparator = System.getProperty("line.separator");
                        // Example: a non-empty song title is placed two line separators below the
                        // track title; an empty one leaves the title alone.
                        if (trackMetadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title +
                                lineSeparator + lineSeparator +
                                trackMetadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        String trackInfoMetadata;
                        // online of 0 reads as offline; any other value reads as online.
                        trackInfoMetadata = ((trackMetadata.online != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                trackMetadata.currentListeners,
                                trackMetadata.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) +
                            lineSeparator + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) +
                            lineSeparator + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                        trackInfoShoutcast = trackInfoMetadata;
                    }

                    // Artist, album and year are always cleared, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the view only when it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /** Continues a pending ringtone request after returning from the write settings screen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the write-settings screen, a stored ringtone request goes on if access
        // was granted; otherwise it is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestType != -1) && (permissionRequestIndex != -1))
                {
                    requestRingtonePermission(permissionRequestType, permissionRequestIndex);
                }
            }
            else
            {
                permissionRequestType = -1;
                permissionRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
            super.onBackPressed();

    }

    /**
     * Sets the repeat mode and saves the selection.
     * @param newMode The new repeat mode to install.
     * @param newEventName Message to show, if any.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String newEventName)
    {
        // The service, the local list and the preference all get the mode, so the next
        // getRepeatMode returns it.
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        // Save the repeat mode for the next run.
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if ((newEventName != null) && (newEventName.length() > 0))
        {
            showToast(newEventName);
        }
    }

    // Pending ringtone request.
    private int permissionRequestIndex = -1;

    /**
     * -1 in either field means no ringtone request is pending. Both are set together, and they are
     * cleared after each outcome.
     */
    private int permissionRequestType = -1;

    /**
     * Sets the sound once the storage permission is granted, requesting it if necessary.
     * @param ringtoneType 1 for ringtone, 2 for notification, 3 for alarm.
     * @param listIndex The index of the track in the playlist.
     */
    private void requestRingtonePermission(final int ringtoneType, final int listIndex)
    {
        permissionRequestType = ringtoneType;
        permissionRequestIndex = listIndex;

        // Writing the sound file needs storage permission. When it is missing, the type is used as
        // the request code and the method returns to wait for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // A rationale dialog comes first when the system reports that one should be shown; OK
            // asks again, and cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:

                                    ActivityCompat.requestPermissions(Audio491092.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                    break;


                                case DialogInterface.BUTTON_NEGATIVE:
                                default:

                                    permissionRequestType = -1;
                                    permissionRequestIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            permissionRequestType = -1;
                            permissionRequestIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
            return;
        }

        // We have permission, so set the sound.
        switch (ringtoneType)
        {
            // With permission already granted the sound is set at once, mapping 1, 2 and 3 to
            // ringtone, notification and alarm.
            case 1:
                setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // The request is finished, so it is cleared.
        permissionRequestType = -1;
        permissionRequestIndex = -1;
    }

    /**
     * Asks the user to allow writing the system settings.
     * @param ringtoneType 1 for ringtone, 2 for notification, 3 for alarm.
     * @param listIndex The index of the track in the playlist.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int listIndex)
    {
        permissionRequestType = ringtoneType;
        permissionRequestIndex = listIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens this app's own entry in the system
                            // write-settings screen.
                            intent.setData(Uri.parse("package:com.calletor.kenangan1001"));
                            // The result comes back in onActivityResult under
                            // REQUEST_CODE_WRITE_SETTINGS.
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:

                            permissionRequestType = -1;
                            permissionRequestIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    permissionRequestType = -1;
                    permissionRequestIndex = -1;
                }
            });
    }

    /** Sets the sound once the storage permission has been granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        boolean permissionEnabled;

        // Request codes 1 to 3 are the ringtone types. The track index comes from
        // permissionRequestIndex, and both stored fields are cleared whatever the result.
        switch (requestCode)
        {
            case 1:
                // An empty results array, as happens when the request is interrupted, counts as
                // denied.
                permissionEnabled = (grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionEnabled)
                {
                    setAsSound(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                permissionEnabled = (grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionEnabled)
                {
                    setAsSound(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                permissionEnabled = (grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionEnabled)
                {
                    setAsSound(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionRequestIndex = -1;
    }

    /**
     * Sets the audio file as ringtone, notification or alarm sound.
     * @param index The position of the audio item on the list.
     * @param ringtoneType The type of sound to set.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        // External storage must be mounted; the toast names the sound type through
        // getSetTypeLabel.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist != null)
        {
            // Locate the index item if the index is valid.
            if (playlist.isValidIndex(index))
            {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // Only ringtones need telephony; notification and alarm sounds can be set without
                // it.
                if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService receives the item, the playlist folder and the type;
                // SetRingtoneReceiver takes its result broadcasts.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {

            // Report that no playlist has been selected.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Displays a dialog for requesting a permission.
     * @param  message The message to show.
     * @param  okListener Button listener.
     * @param  cancelListener Cancel listener for the back button.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener okListener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons go to the same listener, which tells them apart by the button constant.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /** Does the device have telephony? */
    private boolean hasTelephony()
    {
        TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        return ((service == null) || (service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

}
