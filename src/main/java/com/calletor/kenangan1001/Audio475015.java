/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and reacts to local broadcasts from the player,
 * playlist manager, ringtone and cache services. The track list is built at once from string-array
 * resources, or, when Playlist.isExpandable allows it, loaded or expanded by
 * Audio475015_PlaylistManager, which returns the list through its static current playlist plus a
 * broadcast. Playlists pass to and from the player through setPlaylist and getPlaylist, and
 * shuffle and repeat modes persist in a named preferences file. onStart binds and registers what
 * onStop unbinds, unregisters and saves.
 */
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Acts as its own view-click, item-click and item-context-menu listener, so PlaylistAdapter and
 * the control buttons route every user action into the methods below; playlist row positions serve
 * as the ids passed to onItemClick and to the context menu items.
 */
public class Audio475015 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ItemContextMenuListener {
    //
    // Constants
    //
    private static final int CONTEXTMENU_GROUP_TRACK_INFO = 6;    //Track info context menu
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    //
    // UI
    //
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    //
    // Theme details
    //
    int themeId = -1;
    //
    // Pending ringtone permission request
    //
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, remembers a sound request across the write-settings
     * screen and the storage permission prompt: the menu group (1 ringtone, 2 notification, 3
     * alarm) and the playlist index. Both are -1 when nothing is pending and are reset after each
     * grant, refusal or cancel.
     */
    private int pendingItemIndex = -1;
    //
    // Playlist container class
    //
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart; the initial STREAM value only holds until
     * then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so quick repeated mode taps replace the text of one
     * toast instead of queuing several.
     */
    private Toast toast = null;
    //
    // Service
    //
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested marks a
     * bindService call still waiting; onStart binds only when both are false and onStop unbinds
     * when either is true, so one connection is not bound twice or left bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * On connect the activity takes the service from the binder, reconciles the two playlists,
     * runs any pending autoplay and redraws the controls; the order matters because autoplay and
     * the indicators depend on which playlist ended up shared.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bind to LocalService
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service; the result is still tested for null
            // below before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Activity just started - make sure controls reflect the state of the service
            refreshPlaybackUi();

            // A paused service playing this list makes the current time blink, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // If service is paused, indicate that
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Three cases: the service holds the same non-empty playlist, so its copy replaces
            // ours and the adapter shows it; the service holds nothing or an empty list, so it
            // gets ours; or it holds a different non-empty list, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Compare running playlists
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist - use the service's copy
                        playlist = servicePlaylist;
                        // Start position 0 and autoplay off keep the handover itself from resuming
                        // or starting audio; only the explicit playTrack calls below start
                        // playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service playlist is missing or empty - give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay must not interrupt what the user already hears: it may start only if
                // the service is stopped, or paused on some other playlist. Example: the service
                // is paused on this same list, so canAutoPlay is false and the pending request is
                // dropped.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()));
                // An AutoPlayTrack index from the launching intent wins over the generic
                // first-track autoplay. Both requests are cleared whether or not playback began,
                // so each fires at most once; refreshList holds the same rule for when the
                // playlist arrives after the service.
                if (pendingAutoPlayTrack >= 0) {
                    // Play the requested track
                    if (canAutoPlay) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayOnResume = false;
                } else if (autoPlayOnResume) {
                    // Start playing the first track in the playlist
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnResume = false;
                }
            }

            // Update shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; with serviceBound false, the next playTrack binds again
            // with its play intent.
            serviceBound = false;
        }
    };
    /**
     * Registered in onStart and dropped in onStop; a null value tells onStart to create and
     * register a new one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    //
    // Broadcast receivers
    //
    private LocalBroadcastManager broadcastManager;
    /**
     * These two follow the same null-means-unregistered rule as audioServiceReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True only for a fresh launch not flagged as coming from a notification; cleared once
     * autoplay has been tried in onServiceConnected or refreshList.
     */
    private boolean autoPlayOnResume;
    //
    // Cache service with stuff to do
    //
    private AudioCacheService cacheService;
    /**
     * cacheBound holds bindService's result from onStart and is set again on connect; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * On connect the cache service is pointed at the shared cache file, the older per-screen cache
     * file is merged into it, and a sync pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bind to LocalService
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Bring cache up to date
            cacheService.selectFile("audio_cache.dat");
            // Take care of old cache service, if it hasn't been taken care of already
            cacheService.mergeAndDeleteCache("Audio475015_cache.dat");
                // The sync is started here because CacheUpdateTask does nothing while cacheService
                // is still null.
                startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // artworkLoader is dropped along with the connection.
            cacheBound = false;
            artworkLoader = null;
        }
    };
    /**
     * Set true when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    private CacheBinding artworkLoader;
    /**
     * At most one sync task runs: startCacheSync cancels the previous one and onStop cancels the
     * last.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; startRefreshAnimation uses null to defer the animation.
     */
    private MenuItem refreshMenuItem;
    //
    // Track info dialog
    //
    private View trackInfoView;
    /**
     * Set when the refresh animation was requested before the menu existed; onCreateOptionsMenu
     * then starts it. It is saved in the instance state so a rotation keeps the pending animation.
     */
    private boolean startProgressWhenReady;
    //
    // UI elements
    //
    private SeekBar seekBar;
    /**
     * View fields are looked up lazily on first use; onStop clears trackTitleView and seekBar so
     * the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    //
    // Track info
    //
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and re-applied in
     * onPrepareDialog after recreation; new info resets it to 0.
     */
    int trackInfoScrollY;
    // Pending values in case the dialog needs to be recreated
    String trackInfoTitle;
    /**
     * These strings are what onPrepareDialog shows in dialog 2; showTrackInfo fills them and the
     * instance state carries them across recreation, so the dialog can be rebuilt without fetching
     * again.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Track info task
    AudioItem pendingItem;
    /**
     * The running fetch for pendingItem; it is cleared when results arrive, when the progress
     * dialog is cancelled or on destroy. pendingItem is saved as a Parcelable so a recreated
     * activity knows a fetch was in progress.
     */
    TrackInfoTask trackInfoTask;
    // Last status (last error)
    String statusText;
    /**
     * statusText mirrors the text shown in the track title view and is saved across recreation.
     * lastErrorHtml is saved and restored under the "LastBad7Html" key and compared against a
     * stream address in isNewErrorHtml.
     */
    volatile String lastErrorHtml;
    //
    // Audio stuff
    //
    private boolean needRefresh;
    /**
     * Play and pause share one slot: updatePlayPauseButtons shows exactly one of them when both
     * exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Whether the track list comes from the playlist manager instead of straight from resources;
     * it decides the refresh menu entry, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Switches for the context menu and share action; each entry is added to the menu and handled
     * only while its flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;    //option for adding the Share action to the menu

    /**
     * Current phase of the blinking time; each blink tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted by onPrepareDialog and
     * showTrackInfo run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Each tick toggles the current time between visible and invisible, giving a blinking time
     * while paused; stopBlinkingTime restores visibility because a stop can land on the invisible
     * phase.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starting colors for the controls; applyThemeColors replaces them from the toolbar theme or
     * the palette swatch.
     */
    private int primaryColor = 0xDFFFFFFF;    // bright
    private int secondaryColor = 0xDFFFFFFF;    // dimmer
    private int toolbarColor;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when none; consumed once
     * by onServiceConnected or refreshList.
     */
    private int pendingAutoPlayTrack = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475015_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the screen in a fixed order: inflate the control stub and wire buttons, set up the
     * list, restore saved state, read the launch intent, then obtain the playlist. That last step
     * either builds the list synchronously from resources or asks the playlist manager for it, in
     * which case it arrives later by broadcast and the list stays empty until then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup receiver to handle broadcasts
        Context context = this;
        // Obtained here because onStart registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(context);

        setToolbarTitle(R.string.Audio475015_activity_title);

        // The control bar comes from a stub; NO_ID keeps the id declared by the inflated layout's
        // root instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View viewControls = stub.inflate();
            if (viewControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons stay null-tolerant because the stub may yield no controls; each button found
        // sends its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null){
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null){
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Set layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept when already set; -1 means no theme chosen yet.
        if (themeId == -1) {
            themeId = AppNames.getDefaultId(this);
        }

        // Becomes true when a track info fetch was interrupted by recreation; it makes the
        // playlist load accept a stored list of any age.
        boolean showingError = false;

        if (savedInstanceState != null) {
            // Restore data
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match those written in onSaveInstanceState.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            // Restore the item whose track info was being fetched
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingError = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shown right away so the title survives rotation before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore refresh action graphic
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restore need refresh option
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restore playlist update option
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack asks to start a given track; fromNotification marks a launch flagged as
        // coming from a notification, which must not trigger the first-track autoplay.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation brings a non-null savedInstanceState, so autoPlayOnResume is false
        // and playback is not restarted.
        autoPlayOnResume = (savedInstanceState == null && ! fromNotification);

        // Load the playlist from storage or build it from resources
        if (! Audio475015_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are fetched through the manager and get a refresh action; the
            // else branch builds the list here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio475015_track_types, R.array.Audio475015_track_files);

            if (playlistExpandable) {
                // The max age passed below is 0, meaning any stored list, when an info dialog or
                // fetch must be restored, and otherwise one day: 24 * 60 * 60 * 1000 = 86,400,000
                // ms. If the manager answers PLAYLIST_NOT_LOADED, the receiver starts an
                // expansion.
                needRefresh = true;
                // Try to load the playlist from storage
                loadPlaylist(showingError || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
                // Track list will be refreshed later
            } else {
                // Construct playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The key is the screen name and a playlist name joined by a slash; expandPlaylist
                // uses the same key, so both paths describe the same list.
                expander.playlistKey = "Audio475015" + "/" + "playlist_904866_781143_475015";

                // Create the playlist, and refresh adapter
                expander = expander.withResources(
                        this,
                        R.array.Audio475015_track_files,
                        R.array.Audio475015_track_titles,
                        R.array.Audio475015_track_descriptions,
                        R.array.Audio475015_track_types
                );
                // Modes come from preferences so a rebuilt list keeps the user's last shuffle and
                // repeat choice.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Creates the adapter and tries autoplay, which only acts once audioService is
                // set.
                refreshList();
            }
        } else {
            // The manager is already busy, so no new request is sent and its broadcast will
            // deliver the list. playlistExpandable is only recomputed on a fresh start because a
            // restored state already carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio475015_track_types, R.array.Audio475015_track_files);
                needRefresh = playlistExpandable;
            }
            // Expansion in progress: show the refresh animation, which waits for the menu if
            // needed.
            if (Audio475015_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Handle onscreen ad
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad goes into its layout slot; onDelayedAdLoad repeats this later.
        AdManager.loadContentAd(this, adContainer);

        //noinspection deprecation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no palette swatch; onToolbarSwatchReady calls this again with the real color.
        applyThemeColors(-1);
    }

    /**
     * Negative ids are ignored; any other id is played as a playlist index.
     */
    @Override
    public void onItemClick(int id) {
        if (id < 0) {
            return;
        }
        playTrack(id);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service and asks it to play the current
            // index, or index 0 without a playlist; the intent targets the service's own class
            // explicitly.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop act only through a known service; without one the tap does
                // nothing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the local selection moves and the list is redrawn, so no audio
                // starts.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances while playing this list, otherwise
                // the local playlist advances with reason MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; any value other than SEQUENTIAL counts as on and
                // is switched off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (getRepeatMode()) {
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
    }

    /**
     * Create (not press) audio item context menu
     * @param menu the menu
     * @param id audio item ID
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        // Only valid indexes get a menu. Each entry uses the playlist index as its item id and a
        // group id for the action, which onContextItemSelected reads back; the ringtone entry also
        // needs a phone radio.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXTMENU_GROUP_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle click on context menu item
     * @param item the item
     * @return whether item was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // See if this has to do with an item in the list
        int id = item.getItemId();

        // The item id is the playlist index set in onCreateItemContextMenu and the group id picks
        // the action; an id of -1 goes to the superclass.
        if (id != -1) {
            // We have an id, so the user wants to work with an item in the list
            switch (item.getGroupId()) {
                // Track info: the item is parked in pendingItem and the progress dialog is shown;
                // onPrepareDialog for dialog 3 then starts the fetch.
                case CONTEXTMENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Get track info
                            // Store the item for later retrieval
                            pendingItem = audioItem;

                            showDialog(3); // getting track info dialog
                        }
                    }
                    break;

                // Ringtone, notification and alarm share one path: write-settings access is
                // checked first, then setRingtoneWithPermission checks storage access. The group
                // number travels as the type and is mapped later to sound types 1, 2 and 4.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, id);    // ring tone
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, id);    // notification sound
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, id);    // alarm sound
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                // Share sends the item's label as plain text with ACTION_SEND; a missing item or
                // playlist shows a toast instead.
                case 4: {
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String shareText = buildTrackLabel(audioItem);
                                // An empty label falls back to the listening-to text with the app
                                // name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppNames.getName(this, themeId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                //
                // Play, pause, resume, stop
                //
                case 14:
                // Groups 14 and 15 both play the chosen index.
                case 15:
                    playTrack(id);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                // Resume and stop act only when the chosen row is the current track of the list
                // the service is playing; other rows are ignored.
                case 16:    // resume
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));

                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:    // stop
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));

                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Reset rewinds the current track to 0 in the player and clears the stored
                // progress in the cache for its address. For other rows only the stored progress
                // is cleared, and only with a bound cache service; the list is redrawn only if
                // something changed.
                case 18: {    // reset
                    boolean currentTrack = false;
                    boolean updateUi = false;
                    if (audioService != null && playlist != null) {
                        currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String fromUri = playlist.getUri(id);
                                cacheService.setItemProgress(fromUri, 0);
                            }
                            updateUi = true;
                        } else {
                            // Non-current track
                            if (cacheService != null) {
                                String fromUri = playlist.getUri(id);
                                cacheService.setItemProgress(fromUri, 0);
                                updateUi = true;
                            }
                        }
                    }
                    if (updateUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                //
                // Cache management
                //
                case 11: {    // start and download
                    // Start and download accepts only cacheable, non-live items. A play intent for
                    // this index is wrapped in a PendingIntent that the cache service is given to
                    // fire when the download is ready, so audio starts then.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Start the service to download this item. Audio will be started when it's ready.
                            int requestCode = RequestCodes.next();
                            Playlist audioPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent names AudioService directly and carries the index,
                            // playlist id, manager action prefix and, when present, the title.
                            Intent intent = new Intent("com.calletor.kenangan1001.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", id);
                            intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                            if (audioPlaylist != null) {
                                intent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_ID", audioPlaylist.id);
                            }
                            intent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio475015_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                intent.putExtra("com.calletor.kenangan1001.extra.TITLE", title);
                            }
                            // A second PendingIntent, placed inside the play intent, asks the
                            // playlist manager to load the saved playlist file.
                            final Intent playlistLoadIntent = Audio475015_PlaylistManager.createLoadIntent(this, "Audio475015_playlist.json");
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(); with flags 0 an existing PendingIntent with the
                            // same code and an equal intent would otherwise be handed back with
                            // its old extras.
                            final PendingIntent intentToLoadPlaylist = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                            intent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_LOAD_INTENT", intentToLoadPlaylist);
                            PendingIntent resultIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (resultIntent != null) {
                                // Bound: call the cache service directly. Not bound: start it with
                                // a DOWNLOAD intent carrying the address, the autoplay flag and
                                // the same PendingIntent.
                                if (cacheService != null) {
                                    // Pending intent will cause audio to start when ready
                                    cacheService.download(audioItem.uri, false, true, resultIntent);
                                } else {
                                    // Not connected - ask the cache service to download with autoplay
                                    Intent downloadIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT", resultIntent);
                                    startService(downloadIntent);
                                    // Pending intent will cause audio to start when ready
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                // Couldn't start intent
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Background download uses the same bound or unbound split, with autoplay off.
                case 12:    // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Download the item in the background
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; otherwise nothing happens.
                case 13:    // pause and cancel
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Delete removes the cached copy, directly when bound or through a DELETE intent
                // otherwise.
                case 19:    // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.calletor.kenangan1001.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the superclass; every handled group returns true below.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the two managed dialogs: 2 shows track info and 3 is the progress shown while
     * fetching it. Their content is filled in onPrepareDialog, which runs each time showDialog is
     * called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 2: { // Track info
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a later save does not restore a
                // closed dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
            }
            case 3: { // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Back or a tap outside cancels the running task and forgets pendingItem;
                // removeDialog discards the managed dialog so it is not restored. Nothing is
                // cleaned up when no task is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        // User pressed Back or outside the dialog
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(3); // getting track info
                        }
                    }
                });
                return progress;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2 each section (artist, album, year, stream details, description) shows its
     * heading, divider and text only when its value is non-empty, and hides all three otherwise.
     * For dialog 3 it starts the fetch for pendingItem, picking a task by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:  // Track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;

                    // Title
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A missing or empty title shows a placeholder instead of hiding the line.
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View view;

                    // Artist
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    view = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    view = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    view = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the text has its
                                // final height; scrolling earlier could be clamped to a shorter
                                // view.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: { // Getting track info
                final AudioItem ai = pendingItem;
                if (ai != null) {
                    // Live streams fetch stream statistics unless isNewErrorHtml says the address
                    // matches lastErrorHtml, in which case empty metadata is shown at once.
                    if (ai.type.isLiveStream()) {
                        if (isNewErrorHtml(ai.uri)) {
                            pendingItem = ai;

                            trackInfoTask = new StreamInfoTask(new Audio475015_StreamInfoCallback(this, ai));
                            trackInfoTask.execute(new String[]{ai.uri});
                        } else {
                            // Same error page came up
                            showTrackInfo(ai, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = ai;

                        // Files: assets are opened by descriptor, everything else is fetched by
                        // RemoteInfoTask from its address.
                        TrackInfoCallback listener = new Audio475015_TrackInfoCallback(this, ai);

                        if (ai.isAsset()) {
                            AssetFileDescriptor afd;
                            trackInfoTask = new AssetInfoTask(listener);
                            try {
                                // An asset lives under the playlist folder when one is set.
                                // Example: folder music and uri a.mp3 give music/a.mp3; a null or
                                // empty folder leaves a.mp3.
                                String path = ai.uri;
                                //noinspection ConstantConditions
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                afd = getAssets().openFd(path);

                                trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task and item are dropped and
                                // a fallback runnable is posted to the main thread.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio475015_TrackInfoFallback(this, ai));
                                }
                            }
                        } else {
                            trackInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask.execute(new String[]{ai.uri});
                        }
                    }
                } else {
                    // Close the getting track info dialog
                    if (handler != null) {
                        // Nothing to fetch: a runnable is posted to close the progress dialog
                        // after preparation returns.
                        handler.post(new Audio475015_TrackInfoError(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled with interruption and the request state cleared, so
        // nothing is pending when the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share entry is shown as a toolbar action when shareAsAction is set, or removed. The
        // refresh entry exists only with needRefresh; keeping its reference lets a deferred
        // refresh animation start here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Use options menu to add the Share action (move to the left, as opposed to the overflow menu)
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Entries that leave result false fall through to the superclass at the end.
        boolean result = true;

        switch (item.getItemId()) {
            // This entry only shows the no current track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Refresh saves the list position and playback state, then asks the manager to rebuild
            // the playlist; the answer comes as a PLAYLIST_EXPANDED broadcast.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            // Shuffle entries apply the mode without a toast and return false, so the superclass
            // also sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            // Repeat entries need a playlist; without one they report unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;    // no playlist
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;    // no playlist
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;    // no playlist
                }
                break;
            case R.id.share: {
                // Share text order: the service's current title, with the address appended for
                // remote items, then the highlighted playlist item, then the app name. The title
                // is skipped when it is the no track placeholder.
                String sharedTrack = "";    // if no track is playing, share about the app

                if (audioService != null && audioService.hasTrack()) {
                    // Share the current track that's playing or paused
                    String text = audioService.getTrackTitle();
                    if (text != null && text.length() > 0 && ! text.equals(getString(R.string.no_track))) {
                        sharedTrack = getString(R.string.listening_to, text);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (sharedTrack.length() > 0) {
                                sharedTrack += " ";
                            }
                            sharedTrack += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the current item that's highlighted
                    sharedTrack = buildTrackLabel(playlist.getCurrentItem());
                } // else playlist is present, but no current item
                if (sharedTrack.length() == 0) {
                    sharedTrack = getString(R.string.listening_to, AppNames.getName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedTrack);
                startActivity(intent);

                result = true;
            }
            break;
            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Choose the correct shuffle mode menu option
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries matching the stored modes, so the menu reflects preferences
        // rather than the last tap.
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Choose the correct repeat mode menu option
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-driven playlists reload on return: an EXPANDED status re-runs the
        // expansion, SAVED loads a stored list up to one day old, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio475015_PlaylistManager.readStatus(this);
            // Track list will be refreshed later
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);    // ms
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending; onCreate treats its presence as an interrupted
        // fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate restores 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position on every pause so refreshList can scroll back later.
        if (layoutManager != null) {
            savePlaybackState();
        }

        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        // Sets up connections in order: bind the cache service and register its receiver, bind the
        // player unless bound or pending, register the player, ringtone and playlist receivers,
        // then redraw controls. Each step is guarded so a repeated onStart does not
        // double-register.
        super.onStart();
        if (!cacheBound) {
            // bindService's return only says the bind was accepted; cacheConnection sets the flag
            // again once connected.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.screenBroadcasts());
        }

        // Read in each onStart so a changed preference applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the media service
        if (! serviceBound && ! serviceBindRequested) {
            // Flagged before binding so a second onStart before the connection arrives does not
            // bind again.
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.calletor.kenangan1001.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        // Receiver for audio service changes
        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now playing text, position, track change and errors, all
            // handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.calletor.kenangan1001.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calletor.kenangan1001.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receiver for playlist changes
        if (playlistReceiver == null) {
            // Playlist manager broadcasts for load, failed load, save, expansion and errors.
            IntentFilter intentFilter = new IntentFilter("com.calletor.kenangan1001.Audio475015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio475015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio475015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio475015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio475015.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Controls are drawn from whatever service state is known; onServiceConnected redraws once
        // the player connects.
        refreshPlaybackUi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. Access
        // is re-checked on return because that screen reports no grant result; if granted, the
        // pending request continues to the storage permission step, otherwise it is dropped.
        if (requestCode == 50){
            if (canWriteSettings()){
                if (permissionRequestCode != -1  &&  pendingItemIndex != -1){
                    setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        // Tears down everything onStart set up, and saves the expandable playlist unless the
        // manager is already saving or expanding it.
        super.onStop();
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (playlistExpandable && ! Audio475015_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a request is pending, so a bind started in onStart or playTrack
        // is not left behind.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are released so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //
    // Private functions
    //

    private static String getEventKey() {
        // Builds the analytics event key, here audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A swatch color other than -1 becomes the primary color; otherwise the toolbar theme's
     * primary color is used when a toolbar theme is set, else the current value stays. The
     * secondary color is derived from the primary through the toolbar theme and goes to the
     * shuffle and repeat indicators, while the other controls get the primary color.
     */
    private void applyThemeColors(int swatchColor) {
        // See if the theme has specified a color, use swatch color or a default
        if (swatchColor != -1) {    // toolbar swatch passes -1 if not used
            // Use swatch color
            primaryColor = swatchColor;
        } else {
            // Is a toolbar theme specified? If so, use its foreground color.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }

        // Create a secondary color (dimmer)
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        // Set colors for drawables in music controls
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Secondary colors
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Expand playlist
     */
    private void expandPlaylist() {
        // Create the intent to expand the playlist
        Intent intent = new Intent("com.calletor.kenangan1001.Audio475015.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio475015_PlaylistManager.class);

        // Make this a new playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Expansion hands the manager an empty playlist built with this screen's key and modes,
        // plus the resource array ids and the file to save to; SAVE_AFTER_EXPANDING asks for the
        // result to be stored, and the list returns through a PLAYLIST_EXPANDED broadcast.
        expander.playlistKey = "Audio475015" + "/" + "playlist_904866_781143_475015";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The empty playlist travels through the manager's static current playlist, not the
        // intent.
        Audio475015_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475015_track_files);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475015_track_titles);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475015_track_descriptions);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475015_track_types);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio475015_playlist.json");
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send the expand intent to the service
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * statusText is updated even when the view is missing, so the saved state keeps the last
     * title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Return the display name of a ringtone type
     * (1 = ringtone, 2 = notification sound, 4 = alarm sound)
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps sound types, not menu groups: the alarm menu group 3 reaches here as type 4, and
        // any other value throws.
        String result = "";
        int resId;

        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        result = getString(resId);

        return result;
    }

    /**
     * The playlist itself travels through the manager's static current playlist; the intent
     * carries only the filename.
     */
    private void savePlaylist() {
        // Create the intent to save the playlist
        Intent intent = new Intent("com.calletor.kenangan1001.Audio475015.PlaylistManager.action.SAVE", null, this, Audio475015_PlaylistManager.class);

        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio475015_playlist.json");
        Audio475015_PlaylistManager.setCurrentPlaylist(playlist);

        // Send the save intent to the service
        startService(intent);
    }

    /**
     * Load most recent available playlist
     *
     * @param age the maximum acceptable age in ms (0 to grab whatever's there)
     */
    private void loadPlaylist(long age) {
        // Create the intent to load the playlist
        Intent intent = new Intent("com.calletor.kenangan1001.Audio475015.PlaylistManager.action.LOAD", null, this, Audio475015_PlaylistManager.class);

        // PlaylistManagerReceiver handles the replies: LOADED installs the list and NOT_LOADED
        // starts an expansion.
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio475015_playlist.json");
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

        // Send the load intent to the service. It will broadcast
        // an intent if there was a playlist available to load.
        startService(intent);
    }

    /**
     * Selects trackIndex in the playlist, then starts it only when the adapter has an item there
     * and the service is known. The service gets our playlist and a play intent; if the binding
     * was lost the same intent binds again, otherwise the controls are redrawn at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get current track info
        AudioItem audioItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Launch Audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Reset UI when connected
            trackTitleView = null;

            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Writes to the activity's own preferences: the first fully visible row (0 when none is fully
     * visible), the playback state name and the current index. commit writes synchronously, so the
     * values are stored before the method returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save track list current position
            int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisiblePosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.calletor.kenangan1001.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL; playlist and service values are consulted
     * only when no preferences object is returned. A stored name that is not a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode with a default of OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the local list and to the service's list, shuffling each when switched
     * on, then updates the indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                // The service list is shuffled only when hasSameOrder says it differs from ours,
                // so a list already reordered above, possibly the same object, is not shuffled
                // again into another order.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // Don't shuffle again if it already matches ours
                    if ((this.playlist == null) || ! playlist.hasSameOrder(this.playlist)) {
                        playlist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter and the local list by field; both change
     * before the preference is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon bright, ALL_TRACKS the
     * plain icon bright.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only brightens the current icon; SEQUENTIAL and any other value reset the icon and
     * dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Start the refresh playlist animation
     */
    private void startRefreshAnimation() {
        // Delay the animation until the menu item is available
        boolean delayAnimation = refreshMenuItem == null;
        // With no refresh item yet, the flag defers the animation until onCreateOptionsMenu finds
        // the item; otherwise the item's action view is expanded now.
        startProgressWhenReady = delayAnimation;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Stop the refresh playlist animation
     */
    private void stopRefreshAnimation() {
        // Also clears the deferred flag so a later menu creation does not restart the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first call or swaps the playlist into the existing one, then restores
     * the saved scroll row. With a known service it also runs a pending autoplay by the rule used
     * in onServiceConnected: start only if the service is stopped or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio475015));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore track list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleListedVenueIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleListedVenueIndex);
            }
        }

        // Handle autoplay when service started along with this activity
        if (playlist != null && audioService != null) {
            boolean playlistVerifiedWithService;

            // Either request is consumed here; with none pending the method returns early.
            if (pendingAutoPlayTrack >= 0) {
                playlistVerifiedWithService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistVerifiedWithService)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayOnResume) {
                playlistVerifiedWithService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistVerifiedWithService)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnResume = false;
        }
    }

    /**
     * Redraws the control bar from the service. When the service plays or pauses this list, the
     * seek bar spans the duration, times are formatted from position and duration (-1 shows 0:00),
     * the title is filled when none is shown, and polling starts if playing. Otherwise every
     * control is reset to the no track state and the list redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Playing or paused
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no text is set or it
                    // shows the no track label, so a status or error message stays.
                    if (trackTitleView == null
                            || statusText == null
                            || (statusText != null && statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        String currentTime = TimeFormatter.format(seekPosition);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int durationTime = audioService.getDuration();
                    if (durationTime != -1) {
                        String totalTime = TimeFormatter.format(durationTime);
                        setTotalTime(totalTime);
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressRunnable then repeats every 1000 ms while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag moves the service position only while it plays this list; the time
                // label follows the drag whenever the service is known.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTime(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Music is playing (or paused)
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Music not playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String noTrackText = getString(R.string.no_track);
                setTrackTitle(noTrackText);

                stopBlinkingTime();

                // Redraw the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when Playlist.isSamePlaylist says the service's playlist is ours; most controls use it
     * to choose between steering the service and acting locally.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A playing service counts only when it plays this list; then pause is shown, otherwise play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service position once per second and stops rescheduling as soon as the service is
     * not playing; a -1 position gets 0:00 as its label.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String currentTime = TimeFormatter.format(seekPosition);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // Disable callbacks when paused
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looked up lazily, so calls before the control bar exists do nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stop blinking current time
     */
    private void stopBlinkingTime() {
        // Visibility is restored because the blinker may stop on its invisible phase.
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Forgets the running track-info request and its item. */
    void cancelTrackInfoRequest() {
        trackInfoTask = null;
        pendingItem = null;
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
     * Clears the fetch state at once and posts the UI work to the main-thread handler. The posted
     * code closes the progress dialog, fills the track info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // Get rid of task
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3); // getting track info dialog

                    // Metadata counts as present unless null or the shared empty instance.
                    // Example: item title Radio with song title Tune gives Radio, two line
                    // separators, then Tune; the details list online state, current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        String statusText = "";
                        String detailText = audioItem.title;
                        if (metadata.getSongTitle().length() > 0) {
                            detailText += eol + eol + metadata.getSongTitle();
                        }

                        trackInfoTitle = detailText;

                        // Fill in details here
                        detailText = statusText;
                        detailText += (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        detailText += eol;
                        detailText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        detailText += eol;
                        detailText += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        detailText += eol;
                        detailText += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        detailText += eol;
                        detailText += getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = detailText;
                    } else {
                        // Could not get metadata
                        trackInfoTitle = audioItem.title;

                        trackInfoShoutcast = "";
                    }

                    // Album, artist and year are blanked so their sections hide; the description
                    // comes from the playlist item.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2); // Track info

                    isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Null never counts as new; any other value different from lastErrorHtml does.
     */
    private boolean isNewErrorHtml(String html) {
        boolean isNew = (html != null && ! html.equals(lastErrorHtml));

        return isNew;
    }

    /**
     * True only with a bound cache service, a non-empty name and a file at the service's cached
     * path.
     */
    private boolean isCachedFilePresent(String cachedFile) {
        return cacheService != null && cachedFile != null && cachedFile.length() > 0
                && new File(cacheService.getCachedPath(cachedFile)).exists();
    }

    /**
     * Hand a refreshed playlist to the audio service, keeping the current track selected
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the track it is on. If the service's list
        // neither matches our playlist nor is the same list as the new one, nothing changes.
        // Otherwise its current index is kept when it still points at the service's current item,
        // or found in the new list by item and then by address. Example: the playing item sits at
        // index 5 in the old list and 7 in the new one, so 7 is selected.
        if (audioService != null && newPlaylist != null) {
            Playlist copiedPlaylist = audioService.getPlaylist();
            if (copiedPlaylist != null) {
                Playlist.validate();
                // Callers in PlaylistManagerReceiver assign the new list to playlist first, so
                // this compares the service's list with the new one; when they match no index
                // search is done.
                if (! copiedPlaylist.matches(playlist)) {
                    if (! copiedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Get the copied playlist's current item
                    int newCurrentTrack = copiedPlaylist.getCurrentIndex();
                    // If no current track is set or it isn't the playing item, search by item
                    if (newCurrentTrack == -1 || ! AudioItem.areSame(copiedPlaylist.getItem(newCurrentTrack), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            newCurrentTrack = newPlaylist.indexOf(currentAudioItem);
                            // If the item is missing, try finding it by address
                            if (newCurrentTrack == -1) {
                                newCurrentTrack = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            newCurrentTrack = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(newCurrentTrack)) {
                        newPlaylist.setCurrentIndex(newCurrentTrack);
                    }
                }
                // The service's playback state is copied even when no index search was needed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list, which then simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Before Build.VERSION_CODES.M there is no runtime grant, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Second step of setting a sound: checks storage permission, explains it first when the system
     * asks for a rationale, and requests it with the menu group as request code so
     * onRequestPermissionsResult knows the type. When already granted it sets the sound at once,
     * mapping group 3 to alarm type 4, and clears the pending fields.
     */
    private void setRingtoneWithPermission(int type, int id) {
        permissionRequestCode = type;
        pendingItemIndex = id;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show why the app needs the permission
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Make the request, identifying the type of request with the requestCode.
                                        // The system will show the permission confirmation screen.
                                        ActivityCompat.requestPermissions(Audio475015.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, can request permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setRingtone(pendingItemIndex, 1);
                    break;
                case 2:
                    setRingtone(pendingItemIndex, 2);
                    break;
                case 3:
                    setRingtone(pendingItemIndex, 4);
                    break;
            }

            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the menu groups from setRingtoneWithPermission; the sound is set
     * only when the first result is a grant. The pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Charge ahead with setting a ringtone if that's what the user wants and the permission was granted
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains why settings access is needed, then opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int type, int id) {
        permissionRequestCode = type;
        pendingItemIndex = id;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calletor.kenangan1001"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancel has
     * its own listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)    // handle a positive response
                .setNegativeButton(android.R.string.cancel, clickListener)    // handle a negative response
                .setOnCancelListener(cancelListener)    // handle cancelation
                .create()
                .show();
    }

    /**
     * Counts the device as having a radio when no telephony manager is returned; only
     * PHONE_TYPE_NONE means no radio.
     */
    private boolean hasPhoneRadio() {
        boolean hasRadio = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasRadio = false;
            }
        }

        return hasRadio;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for type 1 a phone radio; each failure shows a toast. On success SetRingtoneService gets the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    boolean remote = audioItem.type.isLiveStream();
                    if (remote) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhoneRadio = hasPhoneRadio();

                        // Notification and alarm sounds work without a radio; only type 1 needs
                        // one.
                        if (hasPhoneRadio || ringtoneType != 1) {
                            // Start the service to set the ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            // No phone radio - a ringtone can't be set
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    // Build the share text for a track: title (album, artist, year) and address
    private String buildTrackLabel(AudioItem audioItem) {
        // The label is the title followed by whichever of album, artist and year are set, in
        // parentheses and joined by commas, plus the address for remote items. Example: title
        // Song, album Live, artist Band gives Song (Live, Band). Without a title the address alone
        // is used, and the result is always wrapped in the listening-to string.
        String name = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String trackLabel = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                // Are any of these items set?
                boolean albumIsValid = (album != null && album.length() > 0);
                boolean artistIsValid = (artist != null && artist.length() > 0);
                boolean yearIsValid = (year != null && year.length() > 0);

                if (albumIsValid || artistIsValid || yearIsValid) {
                    trackLabel += " (";
                    if (albumIsValid) {
                        trackLabel += album;
                        if (artistIsValid) {
                            trackLabel += ", " + artist;
                        }
                        if (yearIsValid) {
                            trackLabel += ", " + year;
                        }
                    } else {
                        if (artistIsValid) {
                            trackLabel += artist;
                            if (yearIsValid) {
                                trackLabel += ", " + year;
                            }
                        } else {
                            if (yearIsValid) {
                                trackLabel += year;
                            }
                        }
                    }
                    trackLabel += ")";  // includes album, artist, or year
                }

                // Example: a remote item titled Song with no other fields gives Song, a space and
                // its address.
                if (audioItem.isRemote()) {
                    // Append the track's address
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += audioItem.uri;
                }

                name = trackLabel;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // No title
                name = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * -1 means no palette color, so the background stays; the selected color still goes to
     * applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int selectedPaletteColor) {
        // Adjust music controls background color
        if (paletteColor != -1) {    // toolbar swatch passes -1 if not used
            toolbarColor = paletteColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Adjust controls
        applyThemeColors(selectedPaletteColor);
    }

    //
    // Broadcast receiver for audio service changes (state, position, now playing text etc.)
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service plays this list, so another playlist's events
         * do not change this screen.
         */
        @Override
        public void onReceive(Context context, Intent inputIntent) {
            String action = inputIntent.getAction();

            if (! isPlayingCurrentPlaylist()) {
                // Not updating correct list
                return;
            }

            if ("com.calletor.kenangan1001.broadcast.STATE_CHANGED".equals(action)) {
                String state = inputIntent.getStringExtra("com.calletor.kenangan1001.extra.STATE");
                inputIntent.getIntExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name; valueOf throws for a null or unknown
                // name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Stopped rewinds the display and blanks the title, unless it already shows
                    // the no track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingTime();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();

                        // Clear playback position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redraw the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn so each shows its new playback state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calletor.kenangan1001.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = inputIntent.getIntExtra("com.calletor.kenangan1001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTime);
                }
            } else if ("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = inputIntent.getStringExtra("com.calletor.kenangan1001.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no track label; with the service stopped, other text is
                // blanked unless the title already shows no track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null  &&  audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.calletor.kenangan1001.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.calletor.kenangan1001.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and statusText keeps it across rotation.
                String error = inputIntent.getStringExtra("com.calletor.kenangan1001.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    //
    // Broadcast receiver for ringtone related changes (ringtone set etc.)
    //
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inputIntent) {
            String action = inputIntent.getAction();
            if ("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.calletor.kenangan1001.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //
    // Broadcast receiver for playlist changes (loaded, expanded, etc.)
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inputIntent) {
            String action = inputIntent.getAction();
            if ("com.calletor.kenangan1001.Audio475015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // equalPlaylists is computed before our playlist is replaced: false with no
                // service or when the service holds a different list, true when its list is null
                // or the same. It is therefore only true with a known service, which the
                // setPlaylist call below relies on.
                boolean equalPlaylists = true;

                if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    equalPlaylists = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // See if we already have loaded the playlist - could be a new one
                Playlist inputPlaylist = Audio475015_PlaylistManager.getCurrentPlaylist();

                // The loaded list gets the stored modes, goes to the service, is shown and saved,
                // and then the paused blink is restored.
                if (inputPlaylist != null) {
                    playlist = inputPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (equalPlaylists) {
                        audioService.setPlaylist(playlist);    // initialize the service playlist
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // If service is paused, indicate that
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.calletor.kenangan1001.Audio475015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create a playlist (will be broadcast when done)
                expandPlaylist();
            } else if ("com.calletor.kenangan1001.Audio475015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except the list is not saved here and the refresh animation
                // stops afterward, even when no list was produced.
                boolean equalPlaylists = true;

                if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    equalPlaylists = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist inputPlaylist = Audio475015_PlaylistManager.getCurrentPlaylist();

                if (inputPlaylist != null) {
                    playlist = inputPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (equalPlaylists) {
                        audioService.setPlaylist(playlist);    // initialize the service playlist
                        audioService.startPosition = 0;
                    }
                }

                // Stop playlist expansion refresh action animation
                stopRefreshAnimation();
            } else if ("com.calletor.kenangan1001.Audio475015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.calletor.kenangan1001.Audio475015.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = inputIntent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS");
                PlaylistStatus status;

                // Only an expansion error needs action here: it stops the refresh animation.
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop playlist expansion refresh action animation
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    //
    // Broadcast receiver for audio cache changes
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Every cache broadcast redraws the rows; all but status changes also start a sync pass.
         */
        @Override
        public void onReceive(Context context, Intent inputIntent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // The sync sets statuses itself, so a status change doesn't start another one.
            if (!inputIntent.getAction().endsWith("STATUS_CHANGE")) {
                startCacheSync();
            }
        }
    }

    /**
     * Registered in onStart with the cache service's broadcast filter and removed in onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /** Brings the cache records of this screen's tracks in line with the files and the player. */
    private void startCacheSync() {
        // The previous task is cancelled first; the new one reads the activity through its field,
        // which must be set before execute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    //
    // Task to update list of downloaded tracks
    //
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Raw AsyncTask: doInBackground reads the activity's playlist and services off the main
         * thread and returns a Boolean saying whether any cache record changed.
         */
        Audio475015 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // With the player known, each row is reconciled and its playing status updated;
                // without it only the download records are reconciled.
                boolean cachingAllowed = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();

                // see if the user's been listening
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());    // is audio service playing this one?
                    // When another list is playing, isPlayingPlaylist is false and playing is the
                    // empty item, so no row here gets a playing status.
                    AudioItem playing = (isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty());

                    int ccount = playlist.size();
                    for (int i = 0; i < ccount; ++i) {
                        // Cancellation is checked once per row, so a newer sync stops this one
                        // between rows.
                        if (isCancelled()) {
                            break;
                        }
                        // Verify that downloaded-item pointer matches actual file, or set appropriately
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            boolean isCurrentTrack = item.matches(playing);    // does this item match the one playing?

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A downloaded flag needs caching enabled and the file present;
                                // otherwise it is cleared. Example: caching turned off with the
                                // file still on disk still clears the flag.
                                if (cacheItem.downloaded) {
                                    if (! (cachingAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // File doesn't exist - flip the downloaded pointer
                                        activity.cacheService.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is settled both ways:
                                    // the flag is set when the file exists, the state reset to
                                    // NONE when not.
                                    if (cachingAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // Found the cached file - set downloaded pointer
                                        activity.cacheService.setItemDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Compute queued status
                                CacheItem.CacheState status = cacheItem.state;

                                // Queued rows are queued again only with auto-download on and only
                                // for cacheable, non-live items; rows marked playing or streaming
                                // that are not the current track of this list become STOPPED.
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    // Queue downloads, as needed
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (! isPlayingPlaylist || ! isCurrentTrack)) {
                                    // Mark item as stopped if it's not this one
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                // Update item status if it's this one
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Verify all downloaded items without the awareness of playback state
                    int ccount = playlist.size();
                    for (int i = 0; i < ccount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (! (cachingAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // File doesn't exist - flip the downloaded pointer
                                        activity.cacheService.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // Found the cached file - set downloaded pointer
                                        activity.cacheService.setItemDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground triggers a redraw only when the task was not
            // cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (isCancelled() == false && changed && activity.recyclerView != null) {
                // Notify audio list adapter that the downloaded files have changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
