/*
 * Drives a music screen that shows a playlist in a RecyclerView, binds to a playback service and a
 * cache service, and mirrors their state in a control bar with play, pause, previous, next,
 * shuffle, repeat, a seek bar and time labels. onCreate builds the playlist directly from resource
 * arrays or asks a playlist manager service to load or expand it, and the result arrives as local
 * broadcasts that PlaylistManagerReceiver hands on to the bound AudioService. onStart binds both
 * services and registers the receivers, and onStop undoes each of these, so service references and
 * broadcasts are live only between those two calls. Row context menus set a track as ringtone,
 * notification or alarm sound after permission steps, share it, show a track info dialog, or drive
 * cache downloads. CacheSyncTask runs in the background to bring cache records in line with files
 * on disk and the player state.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity passes itself as the click listener for every control button and as both the
 * row-click and row-context-menu listener when it builds the PlaylistAdapter, so all user input on
 * the list and the control bar ends up in the methods below.
 */
public class Audio474437 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabledFlag = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * using the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour from the toolbar swatch, painted onto the control bar in
     * onToolbarSwatchReady; it keeps its default until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and it is compared with the no_track string to decide whether the title may be
     * overwritten from the service.
     */
    private String statusText;
    /**
     * Set when playbackConnection connects and cleared in onDestroy; it stays null until the first
     * bind completes, so every user of it checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True while the cache service is bound or a bind has been accepted; onStart only binds when
     * it is false and onStop only unbinds when it is true, which keeps bind and unbind calls
     * paired.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one sync is kept; startCacheSync cancels the previous task before it starts a new
     * one, and onStop cancels the running one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog for id 2 and read by
     * onPrepareDialog and onSaveInstanceState; it is null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved while the dialog shows and replayed
     * by a posted scrollTo when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * The info dialog texts below are filled by fillTrackInfo, survive recreation through the
     * instance state bundle, and an empty or null value hides the matching section in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means the progress dialog (id 3) is in progress.
     * It is saved as "GettingTrackInfo" so a recreated activity resumes the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background request started by onPrepareDialog for id 3; cancelling the progress dialog or
     * destroying the activity cancels it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * Location compared by hasNewHtml. When a live stream's location equals it, the info dialog
     * opens with empty metadata instead of starting a StreamInfoTask. It is saved under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist must be built by the playlist manager service; only then does onStop
     * save it and onRestart reload or expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification; the first place that has
     * both a playlist and a bound service consumes it and clears it.
     */
    private boolean shouldAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only while needRefresh holds; updateRefreshAnimation and
     * stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that an expand started while the refresh item did not exist yet, so
     * onCreateOptionsMenu replays the animation once the item is created; it is saved with the
     * instance state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it is true only for playlists the manager
     * expands.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog only when this is
     * set, and it is saved so the dialog is rebuilt after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own playlist. When the service already holds the same playlist, this field is
     * replaced by the service's instance so both share one current index and order.
     */
    private Playlist playlist;

    private CacheBinding progressHelper;

    /**
     * Control views are looked up lazily and cached; onStop clears the seek bar and title view so
     * they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not chosen yet; onCreate fills it from AppNames.getDefaultId, and share texts pass
     * it to AppNames.getName for the fallback app name.
     */
    int themeColor;

    /**
     * Sound request in progress: 1 for ringtone, 2 for notification sound and 3 for alarm sound,
     * or -1 when nothing is pending. It also serves as the runtime permission request code.
     */
    private int pendingRequestCode;
    /**
     * Playlist position of the row chosen for the sound request, taken from the context menu item
     * id, or -1 when nothing is pending; setAsSound receives it as the position.
     */
    private int pendingRingtoneType;
    private PlayerType playerType;

    /**
     * One Toast is reused so that a new message replaces the one still on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Both tint colours start at a fixed value and are replaced by applyControlColors, which
     * onCreate calls with -1; primary tints the main controls and secondary the shuffle and repeat
     * indicators in their off state.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound is true only after onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called; onStart checks both so a pending bind is not repeated, and
     * onStop unbinds if either is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Feature switches for the context menu and the share action; each starts true in the
     * constructor, and a false value hides the menu entry and makes its handler ignore the
     * selection.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;

    /**
     * Phase of the paused-time blink. Each blink tick shows the current time when this is true and
     * hides it when false, then flips it.
     */
    private boolean titleVisible;
    /**
     * Created in the constructor, so posted work runs on the thread that built the activity;
     * showTrackInfo posts its dialog work here so that callers on other threads never touch views.
     */
    private final Handler handler;

    /**
     * Rotation of the default display, recorded in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1. It wins over shouldAutoPlay and is
     * cleared after its first use.
     */
    private int autoPlayTrack;

    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;

    private BlinkController blinkHelper;

    private Runnable progressUpdater;

    public Audio474437() {
        super();
        themeColor = -1;
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneEnabled = true;
        notificationSoundEnabled = true;
        alarmSoundEnabled = true;
        shareEnabled = true;
        shareVisible = true;
        titleVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Playback service connection. On connect it adopts or installs the playlist, performs any
        // pending autoplay, and refreshes the controls, so the UI is correct whether the playlist
        // arrived before or after the service.
        playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder holds a reference to the service; get() can return null, and the null
                // checks below and in refreshPlaybackUi then leave the controls in their "no
                // track" state.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                refreshPlaybackUi();
                // A service paused on this screen's playlist starts the blinking time label at
                // once, matching what AudioServiceReceiver does on a Paused broadcast.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                // Three cases for the service's playlist. A non-empty playlist that is the same as
                // this one is adopted, keeping the service's index and order. A non-empty playlist
                // that differs is left alone, so other playback goes on. A null or empty one is
                // replaced by this activity's playlist.
                if (playlist != null && audioService != null) {
                    final Playlist playlist = audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio474437.this.playlist.isSamePlaylist(playlist)) {
                            Audio474437.this.playlist = playlist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(Audio474437.this.playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // autoPlayTrack, from the "AutoPlayTrack" intent extra, wins over
                    // shouldAutoPlay. Both are cleared after use, so a single launch autoplays at
                    // most once even if the service rebinds.
                    // A track starts only when the service is stopped, or paused on another playlist.
                    boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay)
                            playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        shouldAutoPlay = false;
                    }
                    else if (shouldAutoPlay) {
                        if (canAutoPlay)
                            playTrackAt(0);
                        shouldAutoPlay = false;
                    }
                }
                // Indicators are redrawn last because getShuffleMode and getRepeatMode may fall
                // back to the service when no preferences are available.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until the next
                // connect or onDestroy.
                serviceBound = false;
            }
        };
        // Cache service connection. On connect it gives the service the shared cache file name,
        // then this screen's own cache file name via mergeAndDeleteCache, in that order, and
        // starts a sync so the rows show the current cache state.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Audio474437_cache.dat");
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheBound = false;
                // progressHelper is dropped together with the binding so nothing keeps pointing at
                // a service that is gone.
                progressHelper = null;
            }
        };
        // Runnable driven repeatedly by BlinkController. Visibility 0 is View.VISIBLE and 4 is
        // View.INVISIBLE. Starting with titleVisible false, the first tick hides the label and
        // sets the flag to true, and the next tick shows it again. stopBlinking forces it back to
        // visible.
        blinkHelper = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    if (titleVisible) {
                        textView = currentTimeView;
                        visibility = 0;
                    }
                    else {
                        textView = currentTimeView;
                        visibility = 4;
                    }
                    textView.setVisibility(visibility);
                    titleVisible = !titleVisible;
                }
            }
        });
        // Moves the seek bar and current-time label once a second. It reposts itself only while
        // the service reports playing, so pausing or stopping ends the loop after one more tick.
        // refreshPlaybackUi starts it again.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getPosition();
                        // The service reports -1 when it has no position; the label then shows
                        // 0:00, while a real position such as 65000 ms is formatted by
                        // TimeFormatter.
                        if (position != -1) {
                            Audio474437.this.seekBar.setProgress(position);
                            Audio474437.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Audio474437.this.seekBar.setProgress(position);
                            Audio474437.this.setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for an item. Title "T" with album "A", artist "B" and year "Y" gives
     * "T (A, B, Y)". With only artist and year it gives "T (B, Y)". With no details it gives "T".
     * Remote items get their uri appended after a space. An item without a title gives the uri
     * alone, and a null item gives an empty text. The result is always wrapped in the listening_to
     * format string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist and year is
                // non-empty, so a bare title never ends in "()".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                // An untitled item falls back to its uri; if that is also empty the text stays "".
                final String location = audioItem.uri;
                if (location != null && location.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, reached when system settings may be written. The pair is
     * stored first because the rationale dialog, the permission callback and onActivityResult all
     * read it later. When storage permission is held, request codes 1, 2 and 3 map to sound types
     * 1, 2 and 4 for setAsSound, and the pair is then cleared.
     */
    private void applyRingtoneWithPermission(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        // 0 is PackageManager.PERMISSION_GRANTED; any other result starts the permission request,
        // with or without a rationale first.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // The same listener serves both buttons, so any value but BUTTON_POSITIVE
                        // means the user declined. Declining or
                        // cancelling clears the pending pair so a later permission result does
                        // nothing.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio474437.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio474437.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio474437.this.pendingRequestCode = -1;
                                Audio474437.this.pendingRingtoneType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio474437.this.pendingRequestCode = -1;
                        Audio474437.this.pendingRingtoneType = -1;
                    }
                });
            }
            else {
                // The request code equals the pending request code, so onRequestPermissionsResult
                // can tell ringtone, notification and alarm apart by its case 1, 2 or 3.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            switch (pendingRequestCode) {
                case 1: {
                    this.setAsSound(pendingRingtoneType, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingRingtoneType, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingRingtoneType, 4);
                    break;
                }
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist JSON if it is not older than
     * maxAge milliseconds. The outcome comes back as PLAYLIST_LOADED, whose handler installs the
     * list, or PLAYLIST_NOT_LOADED, whose handler falls back to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(final long maxAge) {
        final Intent intent = new Intent("com.calletor.kenangan1001.Audio474437.PlaylistManager.action.LOAD", null, this, Audio474437_PlaylistManager.class);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio474437_playlist.json");
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the info dialog texts. With real metadata the title becomes the item title, two line
     * separators and the song title, and the stream section lists status, current and unique
     * listeners, peak, maximum and bitrate on separate lines. Only the very object returned by
     * TrackMetadata.empty() counts as no metadata. Artist, album and year are always cleared, so
     * those dialog sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        String trackInfoShoutcast;
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (trackMetadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            // online != 0 picks the online status string; the counters are boxed because getString
            // takes varargs format arguments.
            trackInfoShoutcast = this.getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))
                    + lineSeparator + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners))
                    + lineSeparator + this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners))
                    + lineSeparator + this.getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate));
        }
        else {
            this.trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        this.trackInfoShoutcast = trackInfoShoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the playlist item, not from the fetched metadata, so it shows
        // even when the fetch found nothing.
        this.trackInfoDescription = audioItem.description;
    }

    /** Forgets the running track-info request and its item. */
    void cancelTrackInfoRequest() {
        this.infoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /** New track info opens scrolled to the top. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** The info dialog is made anew for the new track. */
    void prepareTrackInfoDialog() {
        // Ids used with the managed dialogs: 2 is the track info dialog and 3 the progress dialog
        // shown while info is fetched.
        this.removeDialog(2);
    }

    /**
     * Finishes an info fetch: the request fields are cleared at once, and the view work is posted
     * to handler so a caller on a background thread never touches the dialogs.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.infoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens, and
                    // showingTrackInfo must be set before showDialog because onPrepareDialog fills
                    // the views only when it is true.
                    Audio474437.this.removeDialog(3);
                    Audio474437.this.fillTrackInfo(audioItem, trackMetadata);
                    Audio474437.this.trackInfoScrollY = 0;
                    Audio474437.this.showingTrackInfo = true;
                    Audio474437.this.showDialog(2);
                    Audio474437.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL tints the shuffle icon with the secondary colour and SHUFFLE with the primary
     * one; SHUFFLE keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then redraws the
     * indicator, stores the mode name under "PLAYLIST_MODE" and shows the message if one is given.
     * Turning shuffle on reshuffles the activity's list right away.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from the activity's list,
            // so a list that already matches the order just made is not shuffled again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // after.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
     * the primary colour, and ALL_TRACKS the plain icon in the primary colour; the tint applied
     * after the switch is the one left on the view.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, redraws the indicator,
     * and stores the name under "REPEAT_MODE" for getRepeatMode. The menu paths pass a null
     * message, so they show no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id. Dismissing
     * with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this list. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static and taking the activity so CacheSyncTask can call it off the main thread. It checks
     * the disk for the service's cached path of the file name, and returns false when no cache
     * service is bound or the name is null or empty.
     */
    private static boolean isCachedFilePresent(final Audio474437 audio, final String path) {
        return audio.audioCacheService != null && path != null && path.length() > 0
                && new File(audio.audioCacheService.getCachedPath(path)).exists();
    }

    // True when the location differs from the last one whose info page could not be read.
    private boolean hasNewHtml(final String location) {
        return location != null && !location.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound when system settings may not be written. OK opens the system
     * screen for managing write settings for this package with request code 50, and
     * onActivityResult picks the flow up again. Any other button, or a cancel, clears the pending
     * pair.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.calletor.kenangan1001"));
                        Audio474437.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio474437.this.pendingRequestCode = -1;
                        Audio474437.this.pendingRingtoneType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio474437.this.pendingRequestCode = -1;
                Audio474437.this.pendingRingtoneType = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Runs only when there is a service and a new list; if the service has no playlist, the
        // new list is handed over as it is, without copying an index.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's list is the activity's current one, no index is copied. A
                // service list that is a different playlist makes the method return without
                // handing anything over, so the service keeps playing its own list.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when it still points at the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by uri; for example, a match at 5 makes 5
                    // the new current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A failed lookup leaves -1, which is not a valid index, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows and controls drawn from
                // it match what is really playing.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single cached toast gets the new text and
     * is shown again.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no explicit colour: the primary colour is then taken from the toolbar_theme
     * attribute, and if that attribute is missing primaryColor keeps its current value. The
     * secondary colour starts equal to the primary one and is derived from the theme when one
     * exists. Each control found is then tinted, play to repeat and both time labels.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeRes));
                this.primaryColor = color;
            }
        }
        else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        final int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeRes), this.primaryColor);
        }
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        final TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }
        final ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    /**
     * Final checks before handing a track to SetRingtoneService: external storage must be mounted,
     * a playlist must exist, the position must be valid, the item must not be a live stream, and a
     * ringtone (type 1) also needs telephony. Each failed check shows a long toast and stops. The
     * service receives the item, the playlist folder and the sound type, and reports back through
     * the RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(final int position, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track. The index is set on the activity's list first, and the service is only told
     * when the adapter has an item at that index and the service is known. The playlist is handed
     * over and a play intent carries the index.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi fetch the view again and take
            // the title from the service, because its title check passes whenever the view is
            // null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // serviceBindRequested stops onStart from binding a
                // second time while this connection is pending.
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                // Without a bound service the play intent doubles as the bind intent, and the
                // controls are refreshed when onServiceConnected runs rather than now.
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException. The values passed in come from setAsSound, whose callers pass only
     * 1, 2 or 4.
     */
    private String getSoundTypeName(final int soundType) {
        int nameResId = 0;
        switch (soundType) {
            case 1: {
                nameResId = R.string.ringtone;
                break;
            }
            case 2: {
                nameResId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return this.getString(nameResId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the "no
     * track" comparisons still see the latest text.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays of files, titles,
     * descriptions and types. A template carrying the playlist key, the current shuffle and repeat
     * modes and this class name is first set as the manager's current playlist. The manager saves
     * the result to the JSON file and answers with PLAYLIST_EXPANDED, which stops the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.calletor.kenangan1001.Audio474437.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio474437_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistKey = "Audio474437/playlist_904866_781143_474437";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio474437_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio474437_track_files);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio474437_track_titles);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio474437_track_descriptions);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio474437_track_types);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio474437_playlist.json");
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshAnimation();
    }

    /**
     * Shows the current playlist. The adapter is made on the first call and updated later. The
     * scroll position saved under "listIndex" by savePlaylistState is restored. Any pending
     * autoplay runs only once both a playlist and a service exist; otherwise onServiceConnected
     * handles it.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio474437));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is the activity's private preference file, separate from the named
        // file used for the shuffle and repeat modes.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // a launch never interrupts playback of this same list.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrackAt(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else if (this.shouldAutoPlay) {
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrackAt(0);
            }
        }
        else {
            return;
        }
        // Reached from both autoplay branches, so an explicit track request also consumes the
        // first-launch autoplay.
        this.shouldAutoPlay = false;
    }

    /**
     * Named preference file holding the "PLAYLIST_MODE" and "REPEAT_MODE" values read and written
     * by the mode getters and setters.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.calletor.kenangan1001.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Whenever getPrefs returns an object, the stored name (or OFF when none is stored) decides,
     * because getString returns the default rather than null; the playlist, the service and OFF
     * are fallbacks only when getPrefs returns null. Enum.valueOf throws IllegalArgumentException
     * for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode: the stored "PLAYLIST_MODE" name or SEQUENTIAL decides, and the
     * fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's playback state name and current index. It runs on pause and before a refresh, and
     * only after the layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
     * the control bar and broadcast handling follow the service only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so the write-settings
     * step is skipped there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony; phone type 0 (PHONE_TYPE_NONE) means the
     * device cannot take calls, which hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the refresh item available, its action view is expanded at once and the deferred flag
     * is cleared. Without it, the flag is set so onCreateOptionsMenu calls this again when the
     * item exists.
     */
    private void updateRefreshAnimation() {
        boolean refreshSpinning;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
        this.refreshSpinning = refreshSpinning;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Redraws the control bar from the service. The seek bar is always looked up again because
     * onStop clears it. When the service is missing or holds another playlist, the bar is reset to
     * a disabled "no track" state. Otherwise it shows duration, position and title, restarts the
     * once-a-second updater while playing, and installs the seek listener.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // Rows are redrawn in the reset branch so no row keeps showing a playing state
                // that no longer applies to this list.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's title is applied only when no title is shown yet, to keep
                    // texts from NOW_PLAYING_TEXT_CHANGED broadcasts; a cached view that was
                    // cleared forces the update.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(audioService.getTrackTitle());
                    }
                    final int position = audioService.getPosition();
                    final String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    final int duration = audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    this.setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags act. The service seeks only when it plays this list, but
                        // the label always follows the thumb, so a drag on another list just moves
                        // the display.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager reads the list from its static current playlist, so that must be set before
     * startService; the intent carries only the file name. It answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.calletor.kenangan1001.Audio474437.PlaylistManager.action.SAVE", null, this, Audio474437_PlaylistManager.class);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio474437_playlist.json");
        Audio474437_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Stopping needs the cached current-time view, which is then forced visible so a blink never
     * leaves the label hidden.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after playlist changes and service connects, because either can change what the mode
     * getters fall back to.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions from the adapter are ignored so no invalid index reaches playTrackAt.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The menu group id names the action and the item id carries the row position;
     * onContextItemSelected reads both back. Group 6 opens track info, 1 sets a ringtone (only
     * with telephony), 2 a notification sound, 3 an alarm sound and 4 shares. Invalid positions
     * give an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio474437_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the system write-settings screen. If writing is now allowed and a
     * request is still pending, the flow moves on to the storage permission step; otherwise the
     * pending pair is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.applyRingtoneWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks. Play hands the playlist to the service and starts the current index, or
     * 0 without a playlist. Pause and stop go straight to the service. Previous and next go to the
     * service only when it holds this list; otherwise they just move the local selection and
     * redraw the rows. Shuffle toggles its mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Context item handling, keyed on the group id set when the menu was built, with the item id
     * as the row position. An item id of -1 goes to the superclass. Groups that are recognised but
     * cannot act fall through to the final return true, so the selection is still consumed; only
     * unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingTrackInfoItem = item;
                    // Only the item is stored here; onPrepareDialog for id 3 starts the actual
                    // fetch, so the same path serves a restored activity.
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        boolean changed = false;
        switch (groupId) {
            case 1:
                // Each sound group checks write-settings access first; without it the user is sent
                // to the system screen, and the storage permission step follows when they return.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.applyRingtoneWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.applyRingtoneWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.applyRingtoneWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String nowPlaying = this.buildNowPlayingText(item);
                            // When the item text is empty, the share falls back to the
                            // listening_to string with the app name.
                            final String text = nowPlaying.length() == 0 ? this.getString(R.string.listening_to, AppNames.getName(this, this.themeColor)) : nowPlaying;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download then play: a PendingIntent that plays this index, with the playlist id,
            // manager prefix and title, is given to the cache service so playback starts when the
            // download finishes. It also carries a second PendingIntent that reloads the saved
            // playlist. Each PendingIntent gets its own request code from RequestCodes.next().
            // Without a bound cache service, a DOWNLOAD intent carries the same autoplay intent.
            case 11:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.calletor.kenangan1001.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_MANAGER_PREFIX", Audio474437_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.calletor.kenangan1001.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio474437_PlaylistManager.createLoadIntent(this, "Audio474437_playlist.json");
                        playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues a background download of a cacheable, non-live item, either through the bound
            // service or with a DOWNLOAD intent that has autoplay off.
            case 12:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            // Pause (16) and stop (17) act only on the row that is the current track of the list
            // the service holds; other rows fall through and are consumed without effect.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // Restart from the beginning: for the current track of this list the service seeks to
            // 0; for any other row only its stored cache progress is reset to 0. Rows are redrawn
            // when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Removes the item's cached file through the bound service, or with a DELETE intent
            // when the service is not bound.
            case 19:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
     * the saved state, decides on autoplay, and gets the playlist either built directly or from
     * the playlist manager. Service binding waits for onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio474437_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) keeps the id from the inflated layout, which onToolbarSwatchReady
            // later looks up to paint the bar background.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppNames.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // Track info is being restored when the dialog was showing or a fetch was pending; the
            // playlist load below then uses a max age of 0 instead of a day.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Autoplay only on a first creation; a recreated activity or a launch from the
        // notification never starts playback by itself.
        this.shouldAutoPlay = bundle == null && !fromNotification;
        // If the manager is already busy, its broadcast will deliver the playlist, so only the
        // flags and the refresh animation are set up here.
        if (!Audio474437_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio474437_track_types, R.array.Audio474437_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 hours, the age up to which the saved JSON playlist is reused.
                this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A playlist that needs no expanding is built straight from the resource arrays
                // with the stored modes and shown at once, with no round trip through the manager.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistKey = "Audio474437/playlist_904866_781143_474437";
                final Playlist.PlaylistExpander loaded = playlistExpander.withResources(this, R.array.Audio474437_track_files,
                        R.array.Audio474437_track_titles, R.array.Audio474437_track_descriptions, R.array.Audio474437_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistView();
            }
        }
        else {
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio474437_track_types, R.array.Audio474437_track_files);
            }
            if (Audio474437_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAnimation();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyControlColors(-1);
    }

    /**
     * Id 2 is the track info dialog; its OK and cancel both clear showingTrackInfo so it is not
     * rebuilt after recreation. Id 3 is an indeterminate progress dialog whose cancel stops a
     * running fetch and removes the dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio474437.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio474437.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio474437.this.infoTask != null) {
                            Audio474437.this.infoTask.cancel(true);
                            Audio474437.this.infoTask = null;
                            Audio474437.this.pendingTrackInfoItem = null;
                            Audio474437.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is shown as an action with its icon or removed; refresh is kept only for expandable
     * playlists, and a deferred spin is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.updateRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info fetch is cancelled and the service reference dropped; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Refresh saves the list position before expanding. The repeat items act only
     * with a playlist. Share describes the service's current track, or the playlist's current
     * item, falling back to the app name. The shuffle items set the mode and still pass the item
     * on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getTrackTitle();
                    // The service title is used unless it is empty or the "no track" text; a
                    // remote current item adds its uri after a space.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppNames.getName(this, this.themeColor)) : shareText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position for refreshPlaylistView after any
        // recreation.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * A section is a heading, a divider line and a text. A non-empty value shows all three with
     * the text set; a null or empty value hides all three. Views not found are skipped.
     */
    private void showSection(final View heading, final View line, final TextView text, final String value) {
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Id 2 fills the info dialog from the stored texts when showingTrackInfo is set. Id 3 starts
     * the fetch for pendingTrackInfoItem, and each result path ends in showTrackInfo or in a
     * posted fallback or error runnable.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows track_has_no_title instead, so the title line is never
                    // blank.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                this.showSection(this.trackInfoView.findViewById(R.id.artist_heading), this.trackInfoView.findViewById(R.id.artist_line),
                        (TextView) this.trackInfoView.findViewById(R.id.artist_text), this.trackInfoArtist);
                this.showSection(this.trackInfoView.findViewById(R.id.album_heading), this.trackInfoView.findViewById(R.id.album_line),
                        (TextView) this.trackInfoView.findViewById(R.id.album_text), this.trackInfoAlbum);
                this.showSection(this.trackInfoView.findViewById(R.id.year_heading), this.trackInfoView.findViewById(R.id.year_line),
                        (TextView) this.trackInfoView.findViewById(R.id.year_text), this.trackInfoYear);
                this.showSection(this.trackInfoView.findViewById(R.id.shoutcast_heading), this.trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text), this.trackInfoShoutcast);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                this.showSection(this.trackInfoView.findViewById(R.id.description_heading), this.trackInfoView.findViewById(R.id.description_line),
                        descriptionText, this.trackInfoDescription);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0 && descriptionText != null) {
                    // Restore the scroll position saved with the instance state.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted because the scroll view has no content height until
                        // layout, and an earlier scrollTo would be clamped to 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio474437.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams use StreamInfoTask unless their location equals lastBadHtml; in
                // that case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        final StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio474437_StreamInfoCallback(this, item));
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                final TrackInfoCallback tagsListener = new Audio474437_TrackInfoCallback(this, item);
                // Bundled assets are read through a file descriptor from the playlist folder:
                // folder "music" and uri "a.mp3" open "music/a.mp3", while a null or empty folder
                // opens "a.mp3". Other items go to RemoteInfoTask with the uri.
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                    this.infoTask = assetTask;
                    try {
                        final String location = item.uri;
                        final String folder = (this.playlist != null) ? this.playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio474437_TrackInfoFallback(this, item));
                        }
                    }
                    return;
                }
                final RemoteInfoTask urlTask = new RemoteInfoTask(tagsListener);
                this.infoTask = urlTask;
                urlTask.execute(new String[] { item.uri });
                return;
            }
            // Reached when no item is pending, for example a dialog prepared again with nothing to
            // fetch; the error runnable is posted to the handler.
            if (this.handler != null) {
                this.handler.post(new Audio474437_TrackInfoError(this));
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle mode and repeat mode each time the
     * menu opens; without a repeat match, repeat_mode_off is checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checked = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checked = subMenu.findItem(itemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to sound types 1, 2 and 4 when the first result is 0
     * (PERMISSION_GRANTED). The pending pair is cleared for every code, so a denial or an
     * unrelated request leaves nothing behind.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Only expandable playlists react. A manager status of EXPANDED triggers a new expand, and
     * SAVED reloads the saved file with a one-day max age; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio474437_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read only while the info dialog shows; otherwise the last known value
     * is not written, and onCreate reads 0 as the default.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the cache service, registers the cache receiver, reads the player type, binds the
     * playback service with a START intent unless a bind is bound or pending, and registers the
     * playback, ringtone and playlist manager receivers. A non-null receiver field means it is
     * registered, so each registration happens once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            // The cache receiver listens to the filter returned by
            // AudioCacheService.screenBroadcasts.
            localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.screenBroadcasts());
        }
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.calletor.kenangan1001.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.calletor.kenangan1001.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calletor.kenangan1001.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.calletor.kenangan1001.Audio474437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio474437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio474437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio474437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio474437.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Reverses onStart: unregisters and nulls each receiver and unbinds each service so the next
     * onStart redoes them. An expandable playlist is saved unless a save is already running, the
     * cache sync is cancelled, and cached views are dropped so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (this.playlistExpandable && !Audio474437_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind that is still pending is unbound too, since bindService already registered the
        // connection.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch colour, so the bar keeps its colour. The text colour goes
     * to applyControlColors, where -1 means take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calletor.kenangan1001.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Playlist manager results. LOADED and EXPANDED install the manager's current playlist with
     * the stored modes, sync it to the service, redraw the rows and indicators, and hand it to the
     * service when the service's list was this one. LOADED also saves the list and refreshes the
     * controls; EXPANDED ends the refresh animation. NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.calletor.kenangan1001.Audio474437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist;
                // Computed before the field is replaced, while the comparison is still against the
                // old list. No service gives false; a service with no playlist gives true, and so
                // does one whose list is this one.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                }
                else {
                    samePlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = Audio474437.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio474437.this.getShuffleMode();
                final Playlist currentPlaylist = Audio474437_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio474437.this.playlist = currentPlaylist;
                    Audio474437.this.playlist.repeatMode = repeatMode;
                    Audio474437.this.playlist.shuffleMode = shuffleMode;
                    Audio474437.this.syncServicePlaylist(Audio474437.this.playlist);
                    Audio474437.this.refreshPlaylistView();
                    Audio474437.this.updateModeIndicators();
                    // The loaded list is written back straight away, with the modes just applied
                    // to it.
                    Audio474437.this.savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(Audio474437.this.playlist);
                        audioService.startPosition = 0;
                    }
                    Audio474437.this.refreshPlaybackUi();
                    if (audioService != null && Audio474437.this.isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio474437.this.startBlinking();
                    }
                }
                return;
            }
            // A missing or stale saved file leads to a full expand from the resource arrays.
            if ("com.calletor.kenangan1001.Audio474437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.calletor.kenangan1001.Audio474437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                }
                else {
                    samePlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = Audio474437.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio474437.this.getShuffleMode();
                final Playlist currentPlaylist = Audio474437_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio474437.this.playlist = currentPlaylist;
                    Audio474437.this.playlist.repeatMode = repeatMode;
                    Audio474437.this.playlist.shuffleMode = shuffleMode;
                    Audio474437.this.syncServicePlaylist(Audio474437.this.playlist);
                    Audio474437.this.refreshPlaylistView();
                    Audio474437.this.updateModeIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(Audio474437.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Of the error statuses, only ERROR_EXPANDING has a visible effect here: it ends the
            // refresh animation.
            if (!"com.calletor.kenangan1001.Audio474437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.calletor.kenangan1001.Audio474437.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Any cache broadcast redraws the rows. Every action except a status change also starts a
     * fresh sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // The sync sets statuses itself, so a status change doesn't start another one.
            if (!intent.getAction().endsWith("STATUS_CHANGE")) {
                startCacheSync();
            }
        }
    }

    /**
     * Non-null while registered with the local broadcast manager; onStop unregisters it and sets
     * it back to null.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /** Brings the cache records of this screen's tracks in line with the files and the player. */
    private void startCacheSync() {
        // The earlier run is cancelled with interruption; its onPostExecute checks isCancelled, so
        // only the newest run redraws the rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Playback broadcasts are ignored unless the service holds this screen's playlist, so another
     * list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio474437.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.calletor.kenangan1001.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.calletor.kenangan1001.extra.STATE");
                intent.getIntExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                // Enum.valueOf requires the STATE extra to hold a PlaybackState constant name; a
                // null or unknown value throws.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the service title and the pause button and resets the
                    // position to 0:00, so a new track starts at the beginning of the seek bar.
                    case Preparing: {
                        if (audioService != null) {
                            Audio474437.this.setTrackTitle(audioService.getTrackTitle());
                        }
                        Audio474437.this.updatePlayPauseButtons(true);
                        Audio474437.this.stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio474437.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets progress and buttons and blanks the title, unless it already
                    // reads "no track".
                    case Stopped: {
                        Audio474437.this.resetProgress();
                        Audio474437.this.updatePlayPauseButtons(false);
                        Audio474437.this.stopBlinking();
                        if (Audio474437.this.statusText != null && !Audio474437.this.statusText.equals(Audio474437.this.getString(R.string.no_track))) {
                            Audio474437.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing goes through refreshPlaybackUi, which sets duration and position and
                    // restarts the once-a-second updater.
                    case Playing: {
                        Audio474437.this.refreshPlaybackUi();
                        Audio474437.this.updatePlayPauseButtons(true);
                        Audio474437.this.stopBlinking();
                        break;
                    }
                    // Paused shows play and starts blinking the current time; the updater stops on
                    // its own because it reposts only while playing.
                    case Paused: {
                        Audio474437.this.updatePlayPauseButtons(false);
                        Audio474437.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the row of the current track shows
                // the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.calletor.kenangan1001.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast position moves the seek bar and label directly, for example
                    // 65000 formatted by TimeFormatter; a missing extra reads as 0.
                    final int intExtra = intent.getIntExtra("com.calletor.kenangan1001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    Audio474437.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
                return;
            }
            if ("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string;
                // An empty or missing text shows "no track". A real text is replaced by "" when
                // the service is stopped and a title other than "no track" is shown, so a stopped
                // player shows no stale title.
                if ((string = intent.getStringExtra("com.calletor.kenangan1001.extra.NOW_PLAYING_TEXT")) == null || string.length() == 0) {
                    string = Audio474437.this.getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio474437.this.statusText != null && !Audio474437.this.statusText.equals(Audio474437.this.getString(R.string.no_track))) {
                    string = "";
                }
                Audio474437.this.setTrackTitle(string);
                return;
            }
            if ("com.calletor.kenangan1001.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // A service error message replaces the title text; an error without a message leaves
            // the title as it is.
            if ("com.calletor.kenangan1001.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.calletor.kenangan1001.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio474437.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * services through it from the worker thread.
         */
        Audio474437 activity;

        /**
         * With a service, each row's cache record is reconciled and the row of the current track
         * gets PLAYING, STREAMING or PAUSED. Without a service, only the downloaded flags are
         * reconciled. The loops stop early once the task is cancelled. The result is a Boolean
         * telling onPostExecute whether anything changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist the empty item is used, so no row matches and every
                    // PLAYING or STREAMING row is set to STOPPED.
                    final AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = currentPlaylist.size();
                    for (int n = 0; n < size && !this.isCancelled(); n++) {
                        final AudioItem item = currentPlaylist.getItem(n);
                        if (item == null) {
                            continue;
                        }
                        final String location = item.uri;
                        final boolean isCurrent = item.matches(currentItem);
                        if (activity.audioCacheService.hasItem(location)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                            // Downloaded rows are marked not downloaded when caching is off or
                            // the file is gone. Plain DOWNLOADED rows are confirmed, or reset to
                            // NONE.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && isCachedFilePresent(activity, cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(location, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && isCachedFilePresent(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(location, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, QUEUED rows that are cacheable and not live
                            // are queued again. Otherwise a PLAYING or STREAMING row that is not
                            // the service's current track is set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's row is marked STREAMING or PLAYING while the service
                        // plays; when the service is paused it becomes PAUSED, and in any other
                        // state the row is left as it is and does not count as changed.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState newState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(location, newState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a playback service no player states are touched; a downloaded row
                    // whose file is still present, or a plain row that is not DOWNLOADED, is
                    // skipped without counting as a change.
                    final int size = currentPlaylist.size();
                    for (int n = 0; n < size && !this.isCancelled(); n++) {
                        final AudioItem item = currentPlaylist.getItem(n);
                        if (item == null) {
                            continue;
                        }
                        final String location = item.uri;
                        if (activity.audioCacheService.hasItem(location)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && isCachedFilePresent(activity, cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemDownloaded(location, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && isCachedFilePresent(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(location, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the run finished uncancelled, changed something, and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
