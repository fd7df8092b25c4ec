package com.calletor.kenangan1001;

import android.Manifest;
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
import android.graphics.PorterDuff.Mode;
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
 * Activity for audio playlists
 */
public class Audio475019 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean featureEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle. It survives recreation under "StatusText", and
     * refreshPlayerControls and the service receiver compare it with the no_track string to decide
     * whether a service title may replace it.
     */
    private String statusText;
    /**
     * Set in onCreateOptionsMenu only when refreshPending is true, otherwise null. While it is
     * null, showRefreshSpinner has no action view to expand and records the request in
     * progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows the spinner as soon as the item is created. Saved as
     * "StartProgressWhenActionReady" so the request survives recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item is kept: onCreateOptionsMenu removes it when this is
     * false. It is set for expandable playlists and saved as "NeedRefreshAction".
     */
    private boolean refreshPending;
    /**
     * One-shot request to start track 0 once both the playlist and the service are available.
     * onCreate sets it only for a fresh launch that did not come from the notification, and
     * playbackConnection or refreshPlaylistAdapter clears it after its first use, whether or not a
     * track actually started.
     */
    private boolean autoPlayPending;

    boolean showingTrackInfo;
    /**
     * Texts shown by onPrepareDialog in track info dialog 2; each optional one hides its section
     * when null or empty. setStreamTrackInfo fills them, and onSaveInstanceState keeps them so a
     * recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, read on save and reapplied in
     * onPrepareDialog; reset to 0 whenever new info is loaded so fresh info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * -1 until onCreate fills it from AppNames.getDefaultId; used with AppNames.getName to build
     * the fallback share text when no track label is available.
     */
    int defaultIconRes = -1;
    /**
     * Sound kind waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the track it
     * applies to. Both are -1 when nothing waits; refusals, cancels and permission results reset
     * them, and onActivityResult resumes the request only when both are set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Track whose info is being fetched. Context group 6 sets it before showing progress dialog 3,
     * whose onPrepareDialog starts the loader for it; onCreate treats its presence in saved state
     * as an info request still in progress.
     */
    AudioItem gettingTrackItem;
    /**
     * Background task fetching track info; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and nulled once results arrive.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * One Toast reused by showToast so a new message replaces the text of the one on screen
     * instead of queueing another behind it.
     */
    private Toast toast = null;
    /**
     * Compared with a live stream's URI by isNewHtml: when they are equal, dialog 3 shows empty
     * metadata instead of starting a StreamInfoTask. Saved under "LastBad7Html" and restored in
     * onCreate.
     */
    volatile String lastBadHtml;
    /**
     * Colours for the player controls and for the shuffle and repeat indicators; applyThemeColors
     * replaces the defaults from the toolbar theme or from the swatch colour passed to
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    private int controlColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;

    /**
     * The list this screen shows. After the service connects it may be replaced by the service's
     * own Playlist object when both describe the same playlist, so index changes made by either
     * side are then shared.
     */
    private Playlist playlist;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; null before the first
     * connection.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding marks a bindService call
     * already made, so onStart does not bind a second time before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays. When true, the playlist is
     * loaded or expanded by Audio475019_PlaylistManager instead of being built in place, and
     * onRestart and onStop keep it in step with the manager.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Gate the ringtone, notification, alarm and share entries of the track context menu, and the
     * handlers for those entries check them again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with its own icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionVisible = true;
    private CacheBinding cacheHelper;
    /**
     * Bound cache service and whether a bind is in effect. cacheBound takes bindService's return
     * value in onStart, so a bind that fails leaves it false and is tried again at the next
     * onStart.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SeekBar seekBar;
    /**
     * Next visibility the blink tick gives the elapsed-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on that thread's
     * looper; track info results are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop, which lets onStart skip receivers that are already registered.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcast;
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on first creation; -1
     * means none. It takes precedence over autoPlayPending and is cleared after its first use.
     */
    private int autoPlayTrack = -1;
    /**
     * Only one cache sync runs at a time: startCacheSync cancels the previous task, and onStop
     * cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of info dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Receives the playback service once bound. On connect it refreshes the controls, reconciles
     * this screen's playlist with the service's, performs any pending auto-play and redraws the
     * shuffle and repeat indicators from the persisted modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the service; the null checks
            // that follow allow for that reference being empty.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Run first so the seek bar, times and buttons match the service before any auto-play
            // below changes them.
            refreshPlayerControls();

            // A session already paused on this playlist restarts the blinking elapsed-time label,
            // just as a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }

            // Both the playlist and the service are needed here; when the playlist is not ready
            // yet, refreshPlaylistAdapter or PlaylistManagerReceiver reconciles it later.
            if (playlist != null && audioService != null) {
                Playlist playbackPlaylist = audioService.getPlaylist();
                if (playbackPlaylist != null && playbackPlaylist.size() != 0) {
                    // When the service already holds this playlist, the service's object is
                    // adopted and handed to the adapter, so the list reflects the service's
                    // current index. Example: the service is paused on track 5 of this playlist;
                    // the list is then built from that object with index 5, not from the locally
                    // built copy.
                    if (playlist.isSamePlaylist(playbackPlaylist)) {
                        playlist = playbackPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playbackPlaylist);
                    }
                }
                else {
                    // The service has no playlist or an empty one: it is given this screen's
                    // playlist without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Both auto-play requests are cleared once used, so a later reconnect does not
                // start playback again.
                // A track starts only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators reflect the persisted modes, read from preferences, rather than
            // whatever the service reports.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475019_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Receives the cache service. The shared cache file is selected before this screen's own cache
     * file is passed to mergeAndDeleteCache, and only then does startCacheSync reconcile records
     * against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio475019_cache.dat");
                startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Toggles the elapsed time label on each tick
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                TextView textView = currentTimeView;
                // Visibility is taken from the flag before it flips, so starting from false the
                // ticks give invisible, visible, invisible and so on.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                textView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar is handed -1 and the label
                    // reset to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Rescheduled only while playing, so the loop ends by itself on pause or stop
                    // and refreshPlayerControls starts it again. A null seekBar, as after onStop,
                    // also ends it.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Sets up views and restores saved state, then either builds the playlist now or asks the
     * playlist manager for it; the playback and cache services are bound later, in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio475019_activity_title);

        // The controls bar lives in a ViewStub. setInflatedId(-1) passes View.NO_ID, so the
        // inflated layout keeps the ids it declares.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons send their clicks to onClick; each lookup is null-checked because a layout may
        // lack a control.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The recycler is required: later adapter lookups call playlistView without a null check.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultIconRes == -1)
            defaultIconRes = AppNames.getDefaultId(this);

        // Becomes true when saved state holds an info request still in flight, which later forces
        // a playlist load with age 0.
        boolean showTrackInfo = false;

        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackItem != null)
                showTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            boolean active;
            active = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            progressPending = active;
            active = savedInstanceState.getBoolean("NeedRefreshAction");
            refreshPending = active;
            active = savedInstanceState.getBoolean("PlaylistIsExpandable");
            playlistExpandable = active;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on first creation so a recreated activity does not start the same track
            // again.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch without fromNotification sets it true, so track 0 may start once
        // the service and playlist are ready; a launch with fromNotification, or any recreation,
        // sets it false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle the playlist is obtained now; when it is already loading or
        // expanding, its result arrives later through PlaylistManagerReceiver.
        if (!Audio475019_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio475019_track_types, R.array.Audio475019_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // Maximum age handed to the manager for the saved JSON: 0 when track info was open
                // or being fetched, otherwise 24 * 3600 * 1000 = 86,400,000 ms, one day. The
                // product fits in an int before widening to long.
                long maxAgeMillis;
                if (showingTrackInfo || showTrackInfo)
                    maxAgeMillis = 0;
                else
                    maxAgeMillis = 24 * 3600 * 1000;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Plain playlists are built synchronously from the four resource arrays with the
                // persisted modes and set on the adapter right away, which may also trigger
                // auto-play there.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio475019/playlist_904866_781143_475019";
                expander = expander.withResources(this,
                    R.array.Audio475019_track_files,
                    R.array.Audio475019_track_titles,
                    R.array.Audio475019_track_descriptions,
                    R.array.Audio475019_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // The flags are recomputed only on first creation; after recreation the saved values
            // stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio475019_track_types, R.array.Audio475019_track_files);
                refreshPending = playlistExpandable;
            }
            // The spinner comes back for an expansion that is already running.
            if (Audio475019_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds both services and registers the receivers. Each step is guarded, so an onStart without
     * a matching onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            // cacheReceiver is declared further down, next to the cache sync code.
            localBroadcast.registerReceiver(cacheReceiver, AudioCacheService.screenBroadcasts());
        }

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0; playbackConnection sets serviceBound when
        // the service arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.calletor.kenangan1001.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, now-playing text, position, track change and errors go to
        // AudioServiceReceiver, which ignores them unless the service is playing this playlist.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calletor.kenangan1001.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calletor.kenangan1001.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Manager broadcasts go to PlaylistManagerReceiver; they deliver the playlists requested
        // in onCreate, onRestart or the refresh item.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calletor.kenangan1001.Audio475019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio475019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio475019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio475019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio475019.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
        }

        // Refreshes the controls from whatever is known now; when the service is not bound yet
        // this shows the no-track state until the connection arrives.
        refreshPlayerControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * After the activity comes back from stopped, an expandable playlist is brought in line with
     * the manager's last status: EXPANDED runs the expansion again, SAVED reloads the JSON with a
     * one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio475019_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are written on every pause so refreshPlaylistAdapter
        // can restore the scroll later.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart in the same shape and clears view references that the next start looks up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // The playlist is saved only when the manager is not already saving or expanding, so a
        // save does not overlap an operation in flight.
        if (playlistExpandable && !Audio475019_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelled here because the cache service is unbound from this point on.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed or pending bind is undone. serviceBinding is reset with it so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar also ends the progressUpdater loop, which stops once seekBar is null;
        // setTrackTitle looks titleView up again.
        titleView = null;
        seekBar = null;

        // Collapses any refresh spinner and clears progressPending.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the loader keeps its result from being delivered after the activity is gone.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Writes the keys that onCreate restores. GettingTrackInfo is written only while a request is
     * in flight, because onCreate uses its presence to tell that one was.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is recorded, it
     * continues through setSoundWithPermission's storage check; otherwise the recorded request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
                    setSoundWithPermission(pendingPermissionRequest, pendingItemIndex);
            }
            else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound kinds setSoundWithPermission passes to
     * requestPermissions, so each maps back to its RingtoneManager type; a denial or empty result
     * does nothing. The pending request is cleared afterwards whatever the code, including codes
     * handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Share is pinned or removed according to shareActionVisible; refresh is kept only when
     * refreshPending, and a spinner asked for before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
              item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              if (item != null) {
                  item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                  item.setIcon(R.drawable.ic_share_black_24dp);
              }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here so showRefreshSpinner and hideRefreshSpinner can reach
        // the action view later.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks the on entry; repeat OFF, or any mode without its
     * own case, checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave handled false, so after changing the mode the item still reaches super;
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // The item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent to the service's own class with its stop action;
                    // without a service the item is still consumed.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Scroll state is saved before the manager rebuilds the playlist and the spinner
                // appears.
                savePlaybackState();
                launchPlaylistExpand();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // Share text comes from the first source that yields something: the service's
                // current title, unless it is the no_track text, followed by the URI for remote
                // items; else the label of this playlist's current item; else a message built from
                // the app name. Example: title "Song" on a remote item gives the listening_to text
                // for "Song", a space and its URI.
                Intent shareIntent = null;
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String appName = getString(R.string.listening_to, AppNames.getName(this, defaultIconRes));
                    shareText = appName;
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a service; previous and
     * next go to the service only when it holds this playlist and otherwise just move the local
     * selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService == null)
                return;
            // Play hands this playlist to the service and starts its current index, or index 0
            // without a playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
            startService(intent);

            buildEventName();
            getActivityTitleForAnalytics();
        }
        else if (viewId == R.id.pause) {
            if (audioService == null)
                return;
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (viewId == R.id.stop) {
            if (audioService == null)
                return;
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (viewId == R.id.prev) {
            // When the service is not playing this playlist, only the local current index moves
            // and the list redraws, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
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
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0)
            return;
        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu entries carry the action in the group id and the track position in the item id, which
     * onContextItemSelected decodes. Example: long-pressing track 3 adds info (group 6), ringtone
     * (group 1, only with telephony), notification (2), alarm (3) and share (4), each with id 3.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;

        // Invalid positions get no entries at all, not even the header.
        if (!playlist.isValidIndex(position))
             return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateItemContextMenu. -1 marks an item that
        // is not one of these entries and goes to super.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // Groups 1 to 3 check write-settings access first and go to setSoundWithPermission, which
        // then checks storage access; without write access the request is recorded and the user is
        // asked first.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // Share uses the tapped track's label, falling back to the app-name message when the
            // label is empty; a missing playlist or item shows an error toast instead.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = buildTrackLabel(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppNames.getName(this, defaultIconRes));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Info records the item and shows progress dialog 3; its onPrepareDialog starts the
            // loader for gettingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and play: a PLAY intent for the service, carrying the track index, playlist
            // id, manager prefix, title and a pending LOAD intent for the saved JSON, is wrapped
            // in a PendingIntent that the cache side fires after the download. Only cacheable,
            // non-live items qualify.
            case 11:
                {
                    if (playlist == null)
                        break;

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                        break;

                    // Each PendingIntent gets its own request code from RequestCodes.next().
                    int requestCode = RequestCodes.next();
                    Playlist playlist = this.playlist;

                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.calletor.kenangan1001.audio.action.PLAY", null, this, AudioService.class);

                    playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);

                    if (playlist != null)
                        playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_MANAGER_PREFIX", Audio475019_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.calletor.kenangan1001.extra.TITLE", title);

                    Intent loadIntent = Audio475019_PlaylistManager.createLoadIntent(this, "Audio475019_playlist.json");
                    playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // Without a PendingIntent nothing is downloaded; the toast reports it and the
                    // menu event is still consumed.
                    if (playPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache service is called directly; otherwise the same request goes as
                    // a DOWNLOAD intent that starts the service.
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true, playPendingIntent);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(downloadIntent);
                    }

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // Queues a download without playback, under the same cacheable and non-live rule as
            // group 11.
            case 12:
                {
                    if (playlist == null)
                        break;

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())
                        break;

                    if (cacheService != null) {
                        cacheService.queueDownload(audioItem.uri);
                    }
                    else {
                        String uri = audioItem.uri;
                        Intent downloadIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", uri);
                        downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                {
                    if (playlist == null || cacheService == null)
                        break;

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null)
                        break;

                    String uri = audioItem.uri;
                    cacheService.cancelDownload(uri);
                }
                break;

            // Both groups play the tapped track the same way a row tap does.
            case 14:
            case 15:
                {
                    playTrack(trackIndex);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // Pause applies only when the tapped track is the current one of the playlist the
            // service holds.
            case 16:
                {
                    if (audioService == null || playlist == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
                        break;

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop has the same condition as pause.
            case 17:
                {
                    if (audioService == null || playlist == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
                        break;

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Restart from the beginning: for the service's current track it seeks to 0 and also
            // zeroes the cached progress; for any other track only the cached progress is zeroed,
            // which needs the cache service. The list redraws only when something was reset.
            case 18:
                {
                    if (audioService == null || playlist == null)
                        break;

                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the track's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                {
                    if (playlist == null)
                        break;

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null)
                        break;

                    if (cacheService != null) {
                        String uri = audioItem.uri;
                        cacheService.deleteFromCache(uri);
                    }
                    else {
                        Intent intent = new Intent("com.calletor.kenangan1001.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the event; unknown groups were handed to super in the
        // default branch.
        return true;
    }

    /**
     * Builds the share text for one item. Artist, album and year go in parentheses, comma
     * separated, skipping empty ones; remote items get their URI appended; an item without a title
     * falls back to its URI. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)", which is then passed through the listening_to format.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String label = title + " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum)
                            label += ", " + album;
                        if (hasYear)
                            label += ", " + year;
                    }
                    else if (!hasAlbum) {
                        // No artist and no album: only the year goes inside, for example "Song
                        // (1999)"; with an album but no artist, the next branch gives "Song (Alb,
                        // 1999)".
                        if (hasYear)
                            label += year;
                    }
                    else {
                        label += album;
                        if (hasYear)
                            label += ", " + year;
                    }
                    title = label + ")";
                }
                // Remote items add their URI after the title so the shared text points at the
                // stream or file.
                if (audioItem.isRemote())
                    trackLabel = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                else
                    trackLabel = title;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackLabel = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. When the service holds this playlist, the bar is
     * enabled and set from its duration and position and the progress loop restarts if playing;
     * otherwise every control returns to the no-track state.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the current one only when no title view is cached
                // yet, no text is set, or the text is still no_track, so a now-playing text from a
                // broadcast is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getTrackTitle());
                int position = audioService.getPosition();
                String positionText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTime(positionText);
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Restarts the one-second progress loop while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else {
                seekBar.setProgress(0);
            }
            // User drags seek only while the service holds this playlist; the elapsed label
            // follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // No service, or a service on another playlist: the bar is disabled and zeroed, play
        // shows, times read 0:00, the title becomes no_track and the list redraws.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        startBlinking();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Stops the blink ticks and leaves the elapsed-time label visible, since stopping mid-blink
     * could otherwise leave it hidden.
     */
    private void startBlinking() {
        if (blinkController == null || currentTimeView == null)
            return;
        blinkController.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns "audio_event", the lower-cased type name with a suffix.
     */
    private static String buildEventName() {
        String tableName = "Audio".toLowerCase();
        String eventName = tableName + "_event";
        return eventName;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.calletor.kenangan1001.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Asks the manager to load the saved JSON, passing maxAgeMillis as the maximum age extra; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.calletor.kenangan1001.Audio475019.PlaylistManager.action.LOAD", null, this, Audio475019_PlaylistManager.class);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio475019_playlist.json");
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.calletor.kenangan1001.Audio475019.PlaylistManager.action.SAVE", null, this, Audio475019_PlaylistManager.class);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio475019_playlist.json");
        // The playlist travels through the manager's static setter rather than the intent, so it
        // is set before the service is started.
        Audio475019_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist through the manager: an expander built without the resource arrays is
     * handed over through setCurrentPlaylist, the track resource ids travel as extras, and
     * SAVE_AFTER_EXPANDING asks the manager to write the JSON. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void launchPlaylistExpand() {
        Intent intent = new Intent("com.calletor.kenangan1001.Audio475019.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio475019_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio475019/playlist_904866_781143_475019";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio475019_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475019_track_files);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475019_track_titles);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475019_track_descriptions);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475019_track_types);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio475019_playlist.json");
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Central test for whether the service's playlist is this screen's; controls, receivers and
     * several context entries follow the service only when it holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant to check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means a device
     * without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * so onCreateOptionsMenu shows it.
     */
    private void showRefreshSpinner() {
        boolean started = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            started = false;
        }
        progressPending = started;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaybackState and performs pending auto-play when the service is already bound.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this, this, this,
                playlist, R.layout.audio_list_row_audio475019);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState on pause; 0 when nothing was saved.
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int index = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            boolean bound = false;
            if (autoPlayTrack >= 0) {
                bound = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: the track starts when the service is stopped, or
                // paused on a different playlist. Example: paused on this playlist, nothing starts
                // and the session stays paused.
                if (audioService.isStopped() || audioService.isPaused() && !bound)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                bound = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !bound)
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Selects the track locally and, when the adapter has an item there and the service exists,
     * starts it in the service. If the service is not bound, the same intent is bound so
     * onServiceConnected refreshes the controls; otherwise they refresh now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        // The adapter item check keeps indices without an item from reaching the service; with no
        // adapter nothing starts.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // serviceBinding is set before binding so onStart does not issue a second bind.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
        }
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * package with request code 50; onActivityResult continues from there. Any other button or a
     * cancel drops the request.
     */
    private void requestWriteSettingsPermission(int rtKind, int trackIndex) {
        pendingPermissionRequest = rtKind;
        pendingItemIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.calletor.kenangan1001"));
                    startActivityForResult(intent, 50);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        Dialog alert = builder.create();
        alert.show();
    }

    /**
     * Second gate for setting a sound: external storage write access. The menu kind doubles as the
     * permission request code so onRequestPermissionsResult can map it back; when Android asks for
     * a rationale, a dialog is shown before the request.
     */
    private void setSoundWithPermission(int rtKind, int trackIndex) {
        pendingPermissionRequest = rtKind;
        pendingItemIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean requestPermission = permissionCheck != PackageManager.PERMISSION_GRANTED;
        if (requestPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                          case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the recorded kind, read when the user confirms.
                            ActivityCompat.requestPermissions(Audio475019.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                            break;

                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else {
              ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, rtKind);
            }
        }
        else {
          // With access granted the menu kind is mapped to a RingtoneManager type: 1 to
          // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM. The mapping is needed because
          // TYPE_ALARM is 4, not 3.
          int ringtoneType = 0;
          switch (rtKind) {
            case 1:
              setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
              break;
            case 2:
              ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
              setSoundFromItem(trackIndex, ringtoneType);
              break;
            case 3:
              ringtoneType = RingtoneManager.TYPE_ALARM;
              setSoundFromItem(trackIndex, ringtoneType);
              break;
            default:
              break;
          }
          // The request is finished here, so the pending values are cleared.
          pendingPermissionRequest = -1;
          pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist and a valid item exist, the
     * item is not a live stream, and, for ringtones, that the device has telephony; the first
     * failure shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the type.
     */
    private void setSoundFromItem(int trackIndex, int rtKind) {
        String status = Environment.getExternalStorageState();
        boolean sdcardAvailable = Environment.MEDIA_MOUNTED.equals(status);
        if (!sdcardAvailable) {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(rtKind));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist.isValidIndex(trackIndex))
            audioItem = playlist.getItem(trackIndex);

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        boolean isLive = audioItem.type.isLiveStream();
        if (isLive) {
            String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(rtKind));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && rtKind == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_TYPE", rtKind);
        startService(intent);
    }

    /**
     * Names the sound type for error messages; any type other than the three RingtoneManager
     * constants handled here throws IllegalArgumentException.
     */
    private String getSoundTypeName(int rtKind) {
        int messageId;
        switch (rtKind) {
          case RingtoneManager.TYPE_RINGTONE:
            messageId = R.string.ringtone;
            break;
          case RingtoneManager.TYPE_NOTIFICATION:
            messageId = R.string.notification_sound;
            break;
          case RingtoneManager.TYPE_ALARM:
            messageId = R.string.alarm_sound;
            break;
          default:
            throw new IllegalArgumentException("Invalid type: " + rtKind);
        }
        return getString(messageId);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        // Callers assign the playlist field before calling, so matches compares the service's
        // playlist with the new one. Only when they differ but still describe the same playlist is
        // the current index carried over.
        Playlist prevPlaylist = audioService.getPlaylist();
        if (prevPlaylist != null) {
            Playlist.validate();
            if (!prevPlaylist.matches(playlist)) {
                if (!prevPlaylist.isSamePlaylist(newPlaylist))
                    return;
                int index = prevPlaylist.getCurrentIndex();
                // The old index is kept only when it still points at the service's current item;
                // otherwise that item is looked up in the new list with indexOf, then with
                // indexOfUri. Example: old index -1 and the service plays "b.mp3", found at index
                // 2 of the new list, so index 2 becomes current.
                if (index == -1 || !AudioItem.areSame(prevPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(item.uri);
                    }
                    else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The service's playback state is copied into the new playlist before it is handed
            // over.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // With no previous playlist in the service, the new one is handed over unchanged.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Handles manager broadcasts. A loaded or expanded playlist replaces the local one, keeps the
     * persisted shuffle and repeat modes rather than those stored with it, and is synced to the
     * service; a failed load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calletor.kenangan1001.Audio475019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the one about to be replaced, in which case it is given the new object
                // afterwards.
                boolean mustReopen = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode prevRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = loadShuffleMode();
                Playlist incomingPlaylist = Audio475019_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded playlist is saved back with the current modes.
                    savePlaylist();

                    if (mustReopen) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("com.calletor.kenangan1001.Audio475019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: it is rebuilt from the resources.
                launchPlaylistExpand();
            }
            else if ("com.calletor.kenangan1001.Audio475019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean mustReopen = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode prevRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = loadShuffleMode();
                Playlist incomingPlaylist = Audio475019_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (mustReopen) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner hides whether or not a playlist arrived.
                hideRefreshSpinner();
            }
            else if ("com.calletor.kenangan1001.Audio475019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.calletor.kenangan1001.Audio475019.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only expansion errors need UI work, hiding the spinner; a status name that is no
                // PlaylistStatus constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                          break;
                        case ERROR_EXPANDING:
                          hideRefreshSpinner();
                          break;
                        default:
                          break;
                    }
                }
            }
        }
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row (0 when none, as -1
     * maps to 0) and, with a playlist, its playback state name and current index. commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager == null)
            return;

        listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so later comparisons see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * View references are looked up lazily and cached.
     */
    private void setTotalTime(String minutesSeconds) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(minutesSeconds);
    }

    private void setCurrentTime(String minutesSeconds) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(minutesSeconds);
    }

    /**
     * Pause shows only when playing and the service holds this playlist; otherwise play shows.
     * Example: with the service playing another screen's playlist, this screen shows the play
     * button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL gets the shuffle icon in the indicator colour; SHUFFLE keeps the current icon and
     * takes the control colour, so the active mode stands out.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the indicator colour; ONE_TRACK and ALL_TRACKS use the
     * repeat-one and repeat icons, ending in the control colour from the final filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, Mode.SRC_IN);
        }
    }

    /**
     * Reads the mode name from the named preferences file, SEQUENTIAL when absent. Only if no
     * preferences are returned does it fall back to the playlist, then the service, then
     * SEQUENTIAL. A stored name that is no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences state = getPrefs();
        if (state != null) {
            String shuffleModeName = state.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same lookup for repeat, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences state = getPrefs();
        if (state != null) {
            String repeatModeName = state.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the local playlist, reshuffling it when switching to SHUFFLE, then to
     * the service's playlist, then persists it under PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist mainPlaylist = null;
        if (audioService != null) {
            mainPlaylist = audioService.getPlaylist();
        }
        if (mainPlaylist != null) {
            mainPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled again only if hasSameOrder says its order differs
            // from the local playlist just shuffled. With no local playlist it is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylist = true;
                if (playlist != null)
                    differentPlaylist = !mainPlaylist.hasSameOrder(playlist);
                if (differentPlaylist)
                    mainPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences state = getPrefs();
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the mode to the service and the local playlist, then persists it under REPEAT_MODE;
     * the service is updated even without a playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences state = getPrefs();
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Named file holding the shuffle and repeat modes; unlike getPreferences in savePlaybackState
     * it is not tied to this activity's class name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.calletor.kenangan1001.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only with a bound cache service and a non-empty name whose cached path exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlsColor) {
        // -1 means no swatch colour; otherwise it becomes the control bar's background. The
        // control colours are reapplied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(controlsColor);
    }

    /**
     * Resolves the control colour, -1 meaning the primary colour of the toolbar theme, left
     * unchanged when the theme attribute is missing; derives the indicator colour through the
     * theme's secondary colour; then tints every control. Example: no toolbar_theme attribute
     * leaves both colours equal to the previous controlColor.
     */
    private void applyThemeColors(int controlsColor) {
        if (controlsColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                controlsColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
                controlColor = controlsColor;
            }
        }
        else {
            controlColor = controlsColor;
        }

        indicatorColor = controlColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), controlColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(controlColor, Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(controlColor, Mode.SRC_IN);
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(controlColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(controlColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(controlColor, Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(controlColor, Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(indicatorColor, Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(controlColor);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is the
     * indeterminate progress shown while info loads. Contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
          case 2: {
              LayoutInflater factory = LayoutInflater.from(this);
              int viewId = R.layout.audio_track_info;
              trackInfoView = factory.inflate(viewId, null);
              android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
              builder.setTitle(R.string.audio_context_menu_track_info)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          showingTrackInfo = false;
                      }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                      }
                  });
              Dialog dialog = builder.create();
              return dialog;
              }

          case 3: {
              ProgressDialog progress = new ProgressDialog(this);
              progress.setMessage(getString(R.string.getting_track_info));
              progress.setIndeterminate(true);
              // Cancelling the wait stops the loader and removes the dialog, so the next
              // showDialog(3) builds a new one.
              progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      if (trackInfoLoader != null) {
                          trackInfoLoader.cancel(true);
                          trackInfoLoader = null;
                          gettingTrackItem = null;
                          removeDialog(3);
                      }
                  }
              });

              return progress;
              }

          default:
              return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the sections from the
     * trackInfo fields; for dialog 3 it starts a new loader for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
          case 2:
            if (showingTrackInfo)
              if (trackInfoView != null) {
                  TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                  if (titleView != null) {
                      String title;
                      // An empty title falls back to the track_has_no_title text.
                      if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                          title = trackInfoTitle;
                      else {
                          title = getString(R.string.track_has_no_title);
                      }
                      titleView.setText(title);
                  }

                  // Each section here, artist, album, year, stream status and description, follows
                  // one rule: heading, divider line and text are shown when the text is non-empty
                  // and set to GONE otherwise.
                  View artistLabel = null;
                  View artistLine = null;
                  TextView artistView = null;
                  artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                  artistLine = trackInfoView.findViewById(R.id.artist_line);
                  artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                  if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                      if (artistLabel != null)
                          artistLabel.setVisibility(View.VISIBLE);
                      if (artistLine != null)
                          artistLine.setVisibility(View.VISIBLE);
                      if (artistView != null) {
                          artistView.setText(trackInfoArtist);
                          artistView.setVisibility(View.VISIBLE);
                      }
                  }
                  else {
                      if (artistLabel != null)
                          artistLabel.setVisibility(View.GONE);
                      if (artistLine != null)
                          artistLine.setVisibility(View.GONE);
                      if (artistView != null)
                          artistView.setVisibility(View.GONE);
                  }

                  View albumLabel = null;
                  View albumLine = null;
                  TextView albumView = null;
                  albumLabel = trackInfoView.findViewById(R.id.album_heading);
                  albumLine = trackInfoView.findViewById(R.id.album_line);
                  albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                  if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                      if (albumLabel != null)
                          albumLabel.setVisibility(View.VISIBLE);
                      if (albumLine != null)
                          albumLine.setVisibility(View.VISIBLE);
                      if (albumView != null) {
                          albumView.setText(trackInfoAlbum);
                          albumView.setVisibility(View.VISIBLE);
                      }
                  }
                  else {
                      if (albumLabel != null)
                          albumLabel.setVisibility(View.GONE);
                      if (albumLine != null)
                          albumLine.setVisibility(View.GONE);
                      if (albumView != null)
                          albumView.setVisibility(View.GONE);
                  }

                  View yearLabel = null;
                  View yearLine = null;
                  TextView yearView = null;
                  yearLabel = trackInfoView.findViewById(R.id.year_heading);
                  yearLine = trackInfoView.findViewById(R.id.year_line);
                  yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                  if (trackInfoYear != null && trackInfoYear.length() > 0) {
                      if (yearLabel != null)
                          yearLabel.setVisibility(View.VISIBLE);
                      if (yearLine != null)
                          yearLine.setVisibility(View.VISIBLE);
                      if (yearView != null) {
                          yearView.setText(trackInfoYear);
                          yearView.setVisibility(View.VISIBLE);
                      }
                  }
                  else {
                      if (yearLabel != null)
                          yearLabel.setVisibility(View.GONE);
                      if (yearLine != null)
                          yearLine.setVisibility(View.GONE);
                      if (yearView != null)
                          yearView.setVisibility(View.GONE);
                  }

                  View shoutcastLabel = null;
                  View shoutcastLine = null;
                  TextView shoutcastView = null;
                  shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                  shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                  shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                  if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                      if (shoutcastLabel != null)
                          shoutcastLabel.setVisibility(View.VISIBLE);
                      if (shoutcastLine != null)
                          shoutcastLine.setVisibility(View.VISIBLE);
                      if (shoutcastView != null) {
                          shoutcastView.setText(trackInfoShoutcast);
                          shoutcastView.setVisibility(View.VISIBLE);
                      }
                  }
                  else {
                      if (shoutcastLabel != null)
                          shoutcastLabel.setVisibility(View.GONE);
                      if (shoutcastLine != null)
                          shoutcastLine.setVisibility(View.GONE);
                      if (shoutcastView != null)
                          shoutcastView.setVisibility(View.GONE);
                  }

                  View descriptionLabel = null;
                  View descriptionLine = null;
                  TextView descriptionView = null;
                  descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                  descriptionLine = trackInfoView.findViewById(R.id.description_line);
                  descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                  if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                      if (descriptionLabel != null)
                          descriptionLabel.setVisibility(View.VISIBLE);
                      if (descriptionLine != null)
                          descriptionLine.setVisibility(View.VISIBLE);
                      if (descriptionView != null) {
                          descriptionView.setText(trackInfoDescription);
                          descriptionView.setVisibility(View.VISIBLE);

                          // The saved scroll is applied in a posted runnable so it runs after the
                          // dialog's layout.
                          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                          if (scrollView != null) {
                              scrollView.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      scrollView.scrollTo(0, trackInfoScrollY);
                                  }
                              });
                          }
                      }
                  }
                  else {
                      if (descriptionLabel != null)
                          descriptionLabel.setVisibility(View.GONE);
                      if (descriptionLine != null)
                          descriptionLine.setVisibility(View.GONE);
                      if (descriptionView != null)
                          descriptionView.setVisibility(View.GONE);
                  }
              }
            break;

          case 3:
            // Live streams use StreamInfoTask unless the URI equals lastBadHtml, in which case
            // empty metadata is shown right away; other items use AssetInfoTask for assets and
            // RemoteInfoTask otherwise.
            if (gettingTrackItem != null) {
                final AudioItem audioItem = gettingTrackItem;
                boolean isLive = audioItem.type.isLiveStream();

                if (isLive) {
                    boolean isNew = isNewHtml(audioItem.uri);
                    if (isNew) {
                        gettingTrackItem = audioItem;
                        StreamInfoTask loader = new StreamInfoTask(new Audio475019_StreamInfoCallback(this, audioItem));
                        trackInfoLoader = loader;
                        loader.execute(new String[] { audioItem.uri });
                    }
                    else {
                        onTrackInfoLoaded(audioItem, TrackMetadata.empty());
                    }
                }
                else {
                    gettingTrackItem = audioItem;
                    TrackInfoCallback callback = new Audio475019_TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(callback);
                        trackInfoLoader = loader;
                        try {
                            // Assets are opened under the playlist folder when one is set.
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String assetUri = audioItem.uri;
                            if (folder != null && !"".equals(folder))
                                assetUri = folder + "/" + assetUri;
                            AssetFileDescriptor fd = getAssets().openFd(assetUri);
                            loader.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException error) {
                            // A failed asset open ends the request and posts
                            // Audio475019_TrackInfoFallback for the item.
                            error.printStackTrace();
                            trackInfoLoader = null;
                            gettingTrackItem = null;
                            if (handler != null)
                                handler.post(new Audio475019_TrackInfoFallback(this, audioItem));
                        }
                    }
                    else {
                        RemoteInfoTask remoteLoader = new RemoteInfoTask(callback);
                        trackInfoLoader = remoteLoader;
                        remoteLoader.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else {
                // No recorded item, as after a cancel, posts Audio475019_TrackInfoError instead.
                if (handler != null)
                    handler.post(new Audio475019_TrackInfoError(this));
            }
            break;

          default:
            break;
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. Example: lastBadHtml "x" and URI "y"
     * give true; URI "x" gives false.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = (html != null && !html.equals(lastBadHtml));
        return isNew;
    }

    /**
     * Fills the dialog fields for a live stream. With metadata other than the shared empty
     * instance, the title gains the song title after a blank line, and the status text holds five
     * lines: online status, current and unique listeners, peak, maximum and bitrate. Artist, album
     * and year are cleared in both cases, and the description comes from the item.
     */
    private void setStreamTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String trackInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String eol = System.getProperty("line.separator");
            // An empty song title leaves just the item's title.
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + eol + eol + metadata.getSongTitle();
            else
                trackInfoTitle = audioItem.title;
            String onlineStatus = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
            String bitRate = getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfo = onlineStatus + eol;
            trackInfo += currentListeners + eol;
            trackInfo += peakListeners + eol;
            trackInfo += maxListeners + eol;
            trackInfo += bitRate;
        }
        else {
            trackInfoTitle = audioItem.title;
            trackInfo = "";
        }

        trackInfoShoutcast = trackInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /** Forgets the running track-info request and its item. */
    void cancelTrackInfoRequest() {
        trackInfoLoader = null;
        gettingTrackItem = null;
    }

    /** New track info opens scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is made anew for the new track. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Ends the request at once, then on the handler's thread closes the progress dialog, stores
     * the new info with the scroll reset to the top and shows dialog 2.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoLoader = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setStreamTrackInfo(audioItem, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Updates the controls from service broadcasts. Nothing happens unless the service holds this
     * playlist, so another screen's playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isMyAudio = isPlayingCurrentPlaylist();

            if (!isMyAudio)
                return;

            String error = null;

            if ("com.calletor.kenangan1001.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.calletor.kenangan1001.extra.STATE");
                intent.getIntExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                // The state name maps to PlaybackState; Preparing and Playing show the pause
                // button, Stopped and Paused the play button, and only Paused starts the blinking
                // label.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                  case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);

                        startBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    break;

                  case Playing:
                    {
                        // Playing refreshes everything from the service, which also restarts the
                        // progress loop.
                        refreshPlayerControls();

                        updatePlayPauseButtons(true);

                        startBlinking();
                    }
                    break;

                  case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        startBlinking();

                        // A real title is cleared on stop; the no_track text is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;

                  case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                            blinkController.start();
                    }
                    break;

                  default:
                    break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.calletor.kenangan1001.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar and label move to the broadcast position, 0 when the extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.calletor.kenangan1001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String seekTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(seekTime);
                }
            }
            else if ("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.calletor.kenangan1001.extra.NOW_PLAYING_TEXT");

                // Empty now-playing text shows no_track; a non-empty one is blanked while the
                // service is stopped and a real title is showing.
                if (message != null && message.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        message = "";
                }
                else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
            }
            else if ("com.calletor.kenangan1001.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.calletor.kenangan1001.broadcast.ERROR".equals(action)) {
                // Errors replace the track title with the message.
                error = intent.getStringExtra("com.calletor.kenangan1001.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast redraws the list so rows show current download states.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // The sync sets statuses itself, so a status change doesn't start another one.
            if (!intent.getAction().endsWith("STATUS_CHANGE")) {
                startCacheSync();
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    /** Brings the cache records of this screen's tracks in line with the files and the player. */
    private void startCacheSync() {
        // Cancelling with interruption makes the loops below stop at their next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields from its background thread, so the reference is set
        // before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles each playlist item's cache record off the main thread and reports whether
     * anything changed, which decides in onPostExecute whether the list redraws.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio475019 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            // Needs both the playlist and the bound cache service; with either missing nothing
            // changes.
            if (playlist != null && activity.cacheService != null) {
                boolean autoCacheOn = CachePreferences.isCacheEnabled();
                boolean autoDownloadOn = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item; isCurrentItem is only acted on together with samePlaylist.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A record marked downloaded is unmarked when caching is off or its
                            // file is gone. A record in state DOWNLOADED without the mark gets the
                            // mark if caching is on and the file exists, else its state becomes
                            // NONE. Example: caching on, file present, mark unset: the mark is
                            // set.
                            if (cacheItem.downloaded) {
                                if (!(autoCacheOn && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCacheOn && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.cacheService.setItemDownloaded(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            // State is read from the record fetched at the start of this
                            // iteration.
                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, queued cacheable non-live items are queued
                            // again; stale PLAYING or STREAMING states on tracks the service is
                            // not playing become STOPPED.
                            if (autoDownloadOn && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.cacheService.queueDownload(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrentItem)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing,
                        // PAUSED while paused, and keeps its record otherwise.
                        if (samePlaylist && isCurrentItem) {
                            CacheItem.CacheState state;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            }
                            else if (audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }
                            activity.cacheService.setItemStatus(uri, state);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service only the download mark and the DOWNLOADED state are
                    // reconciled, by the same rules as above.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (autoCacheOn && activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setItemDownloaded(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (autoCacheOn && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.cacheService.setItemDownloaded(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
              AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when the task ran to the end and changed at least one record.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
