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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Serves as the click listener for the transport and mode buttons wired in onCreate. Through
 * PlaylistAdapter's two callback interfaces it also receives row taps and row context-menu
 * requests.
 */
public class Audio491191 extends AndromoActivity 		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, 			PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from AppNames.getDefaultId. Both share actions pass it to
     * AppNames.getName when no track text can be built.
     */
    int themeIndex = -1;
    /**
     * While a permission request is open, holds the menu action that started it: 1 for ringtone, 2
     * for notification sound, 3 for alarm sound. -1 means nothing is pending. Every accept, refuse
     * and cancel path resets it, as does onRequestPermissionsResult for any request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode, but holds the playlist position of the track the pending
     * action applies to; -1 when nothing is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    /**
     * Accent for the transport buttons and time texts. applyThemeColors replaces this starting
     * value once a theme or toolbar colour is known.
     */
    private int accentColor = -536870913; // 0xDFFFFFFF
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyThemeColors derives
     * it from the toolbar theme, or copies the accent when that theme attribute is absent.
     */
    private int dimColor = -536870913; // 0xDFFFFFFF
    private int toolbarColor;
    /**
     * Set in serviceConnection's callbacks and cleared in onStop; playTrack and onStart read it to
     * decide whether a new bind is needed.
     */
    private boolean serviceBound = false;
    /**
     * Takes the return value of bindService in onStart, so it is true as soon as the bind request
     * is accepted, before the connection callback runs; a refused bind leaves it false.
     */
    private boolean cacheServiceBound = false;
    /**
     * True from a bind request until onStop. It keeps onStart and playTrack from issuing a second
     * bind while the first one is still connecting.
     */
    private boolean serviceBinding = false;
    /**
     * These five flags start true and nothing in this class changes them; they decide which
     * context-menu entries appear and whether the share item is pinned to the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Last text given to setTrackTitle, kept even while the title view is missing. It is compared
     * against R.string.no_track to tell a real title from the placeholder, and saved across
     * recreation.
     */
    private String statusText;
    /**
     * Visibility the blink runnable applies to the current-time view on its next tick; it flips on
     * every tick.
     */
    private boolean statusBlinkOn = false;
    /**
     * Created during construction of the activity, so posted runnables run on the main thread.
     * showTrackInfo and the track-info error paths post through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate; stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshAdapter first has both a playlist and a service takes it and
     * resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification; asks for track 0 to start
     * once the playlist and service are both ready.
     */
    private boolean autoPlayFromStart;
    /**
     * Set while the activity hands over a retained instance for a configuration change, and reset
     * in onPause.
     */
    private boolean retainingInstance;
    // Stuff related to the track info dialog
    View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's ScrollView. onSaveInstanceState captures it,
     * onPrepareDialog applies it after layout, and each new result resets it to the top.
     */
    int trackInfoScrollY;
    /**
     * These text fields make up the track-info dialog (id 2): setTrackInfo fills them,
     * onPrepareDialog shows each non-empty one under its heading, and they survive recreation
     * through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means the progress dialog (id 3) is open or
     * about to be; a restored one makes onCreate treat the info dialog as showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata request, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * A stream URI that hasNewTrackInfoHtml refuses to query again; saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources call for expansion through the playlist manager, so the
     * playlist travels through a JSON file instead of being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * The list this screen shows. After onServiceConnected adopts the service's copy, it is the
     * very object the service plays.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding dataLoader;
    /**
     * Only one sync is kept: startCacheSync cancels the previous task before starting another, and
     * onStop cancels the last one.
     */
    private Audio491191.CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh entry whose expanded action view shows expansion progress; null while the
     * menu is not built or when the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu carries it out and hideRefreshMenuItem drops it.
     */
    private boolean startProgressOnReady;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable and
     * restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel
     * closes it.
     */
    boolean showingTrackInfo;
    /**
     * Playback connection. On connect it refreshes the controls, resumes the paused blink,
     * reconciles the activity and service playlists, and takes any pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance; every later step checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls first reflect the
            // service as found.
            updatePlaybackControls();

            // A paused track on this screen's list is signalled by the blinking current-time text.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startStatusBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service playlist counts the same as none: this screen's list is handed
                // over without starting playback.
                if (servicePlaylist == null || (servicePlaylist != null && servicePlaylist.size() == 0)) {
                    // The service has no usable playlist; hand it this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // A different playlist in the service is left alone; this screen keeps showing
                    // its own list and isPlaylistActive stays false.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Show the service's copy of the same playlist.
                        playlist = servicePlaylist;
                        // Adopting the service's copy also resets its startPosition to 0 and turns
                        // autoplay off; the adapter is pointed at the same object, so the screen
                        // and the service share one list.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending auto-play is taken here or in refreshAdapter, whichever first finds
                // both the playlist and the service. Both places reset autoPlayTrack and
                // autoPlayFromStart, so the request is played at most once.
                // A track starts only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the service is stopped, index 3
                // plays; if the service is paused on this same list, nothing plays but the request
                // is still cleared.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFromStart = false;
                } else if (autoPlayFromStart) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayFromStart = false;
                }
            }

            // Shuffle and repeat icons are redrawn from the stored modes once the service is
            // known.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, which holds the per-track download records used by the list
     * and by CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared record file first, then calls mergeAndDeleteCache with this
            // screen's own cache file name, and only then starts a sync against the merged
            // records.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio491191_cache.dat");
                startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            dataLoader = null;
        }
    };
    /**
     * Toggles the current-time text between visible and invisible each time BlinkController runs
     * it. Blinking starts on Paused and stops on Playing, Preparing, Stopped or when no track of
     * this list is active.
     */
    private BlinkController statusBlinker = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    // Ticks that arrive before the view is found do nothing and leave
                    // statusBlinkOn unchanged.
                    if (timeCurrentView != null) {
                        if (statusBlinkOn) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        statusBlinkOn = !statusBlinkOn;
                    }
                }
            }
    );
    /**
     * Polls the service once a second while it plays, moving the seek bar and the elapsed-time
     * text; it stops rescheduling itself as soon as isPlaying returns false.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is given -1, which
                    // ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Yields "audio_event"; callers compute it next to the screen title for analytics.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a track: the title, then artist, album and year in parentheses,
     * then the URI for remote items, all wrapped in the listening_to string. Example: title Song,
     * artist Ann, no album, year 1999 and a remote URI u gives listening_to applied to "Song (Ann,
     * 1999) u".
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean bArtist = (artist != null && artist.length() > 0);
                boolean bAlbum = (album != null && album.length() > 0);
                boolean bYear = (year != null && year.length() > 0);

                text = title;

                // Parentheses appear only when at least one of artist, album or year is non-empty;
                // the present parts are joined by ", " in that order, so album and year alone give
                // "(Album, Year)".
                if (bArtist || bAlbum || bYear) {
                    text += " (";
                    if (bArtist) {
                        text += artist;
                        if (bAlbum) {
                            text += ", " + album;
                        }
                        if (bYear) {
                            text += ", " + year;
                        }
                    } else if (bAlbum) {
                        text += album;
                        if (bYear) {
                            text += ", " + year;
                        }
                    } else if (bYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += (item.uri);
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Starts setting a track as a system sound once write access to external storage is held.
     * action is 1, 2 or 3 and position is the list index; both are parked in the pending fields so
     * a permission callback can finish the job later.
     */
    private void startSetAudioAs(int action, int position) {
        pendingRequestCode = action;
        pendingPermissionCode = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Check if an explanation should be displayed as to why the permission
            // is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the pending action, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio491191.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        });
                return;
            }

            // Without the need to explain, the system prompt is shown right away with the action
            // as request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    action);
        } else {
            // We already have permission to write to the external storage
            // directory.
            switch (action) {
                // Maps the menu action to the sound type setAudioAs expects: 1 to 1, 2 to 2, 3 to
                // 4, the values of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
                // TYPE_ALARM.
                case 1: {
                    setAudioAs(position, 1);
                    break;
                }
                case 2: {
                    setAudioAs(position, 2);
                    break;
                }
                case 3: {
                    setAudioAs(position, 4);
                    break;
                }
            }

            // The job ran synchronously, so nothing is pending any more.
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing maxAge
     * through as the age limit in milliseconds. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, the latter making the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.calletor.kenangan1001.Audio491191.PlaylistManager.action.LOAD",
                null,
                this,
                Audio491191_PlaylistManager.class
        );
        intent.putExtra(
                "com.calletor.kenangan1001.PlaylistManager.extra.FILENAME",
                "Audio491191_playlist.json"
        );
        intent.putExtra(
                "com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );
        startService(intent);
    }

    /**
     * Fills the track-info fields from an item and optional stream metadata. Artist, album and
     * year are always set empty here, so the dialog shows only title, stream status and
     * description.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata info) {
        String shoutcast;

        // The shared empty metadata is treated like null: the title is the item's own and the
        // stream section is left empty, which hides it.
        if (info != null && info != TrackMetadata.empty()) {
            String line = System.getProperty("line.separator");
            boolean bHasDescription = (info.getSongTitle().length() > 0);
            // With a current song title, it goes under the item title after a blank line, e.g.
            // "Radio One", two line separators, then "Song A".
            trackInfoTitle = (bHasDescription ? item.title + line + line + info.getSongTitle() : item.title);
            // Any nonzero info.online counts as online. The listener and bitrate lines follow,
            // one per line.
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + line
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + line
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + line
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + line
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the service's cached
     * path for it exists on disk; CacheSyncTask relies on it to confirm downloaded records.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * True for any non-null URI other than lastBadHtml, so a stream recorded as bad is not queried
     * again and gets empty info instead.
     */
    private boolean hasNewTrackInfoHtml(String html) {
        boolean has = (html != null && !html.equals(lastBadHtml));
        return has;
    }

    /** Forgets the running track-info request and its item. */
    void cancelTrackInfoRequest() {
        this.metadataTask = null;
        this.trackInfoItem = null;
    }

    /** New track info opens scrolled to the top. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** The info dialog is made anew for the new track. */
    void prepareTrackInfoDialog() {
        this.removeDialog(2);
    }

    /**
     * Called when a metadata request finishes or falls back. The request is forgotten at once, and
     * the dialog swap is posted to the handler so it runs on the main thread whichever thread
     * calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the "getting track info" progress dialog.
                    removeDialog(3);

                    setTrackInfo(item, info);

                    // A new result always opens at the top, discarding any restored scroll
                    // position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Show the track info dialog.
                    showDialog(2);

                    hasNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle indicator for a mode: SEQUENTIAL shows the plain icon in the dim colour,
     * while SHUFFLE keeps whatever drawable is set and tints it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;

            switch (shuffle) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                }
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                // Any other mode is drawn as off and returns early, skipping the shared tint
                // below.
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and the service's list, redraws the icon,
     * stores the mode under PLAYLIST_MODE and shows the optional toast; a null or empty message
     * shows nothing.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String confirmationMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders this screen's list straight away; turning it off
                // only changes the mode field.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when hasSameOrder reports it differs from this
                // screen's list, or when this screen has no list.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                // commit writes synchronously, and getShuffleMode reads this key first, so the
                // stored preference rather than the playlist field decides the mode shown later.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (confirmationMessage != null && confirmationMessage.length() > 0) {
            showToast(confirmationMessage);
        }
    }

    /**
     * Shows the repeat mode: OFF is the plain icon dimmed, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the accent tint applied below.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;

            switch (repeat) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on this screen's list, redraws the icon, stores it
     * under REPEAT_MODE and shows the optional toast. Either holder may be absent; the preference
     * is written regardless.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String confirmationMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (confirmationMessage != null && confirmationMessage.length() > 0) {
            showToast(confirmationMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; a back
     * press or outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows play or pause, never both. Pause appears only when the service is playing and this
     * screen's list is the one loaded, so play stays visible while another list plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (!isPlaying) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Names a RingtoneManager sound type for user messages; any value other than 1, 2 or 4 throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
            case 1: {
                name = getString(R.string.ringtone);
                break;
            }
            case 2: {
                name = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * Explains, then opens the system screen that grants this app write access to settings with
     * request code 50, which onActivityResult checks to resume the pending action. Refuse or
     * cancel clears the pending action.
     */
    private void requestWriteSettingsPermission(int action, int position) {
        pendingRequestCode = action;
        pendingPermissionCode = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.calletor.kenangan1001"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded list to the service, carrying over the current track and
     * playback state when the service is on the same list. If the service holds an unrelated list
     * that also differs from this screen's current one, the service is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();

                // When the service copy matches this screen's current list, the index step is
                // skipped and only the playback state is carried over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when it points at the item the service
                    // is actually on; otherwise that item is looked up in the new list, first by
                    // item, then by URI, and a service with no current item yields -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            // Find the matching item in the new playlist.
                            index = newPlaylist.indexOf(currentAudioItem);
                            if (index == -1) {
                                // Fall back to matching by source URL.
                                index = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new list's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state so the rows show the right
                // mark.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, in which case the new list is simply
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of one still showing instead of
     * queueing behind it; null or empty messages are dropped.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Recolours the player controls. An accent of -1 means derive it from the toolbar theme's
     * primary colour, and if that theme attribute is absent the previous accent stays. dimColor
     * becomes the theme's secondary colour for that accent, or the accent itself.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int index = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (index != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, index));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // Starting dim equal to the accent means a missing toolbar theme leaves both indicators
        // the same colour as the buttons.
        this.dimColor = this.accentColor;

        int index = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (index != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, index), this.accentColor);
        }

        // The accent goes to play, pause, previous, next and the three texts; the dim colour goes
        // to the shuffle and repeat indicators, which the mode icon updaters later retint per
        // mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Starts SetRingtoneService for the track at position after checking in order: external
     * storage mounted, a playlist present, a valid item, not a live stream, and for a ringtone,
     * telephony on the device. Each failed check shows a long toast instead.
     */
    private void setAudioAs(int position, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range position yields a null item and the could-not-get-item message.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean bSetRingtone = true;

                        // Type 1 is the ringtone; without telephony only notification and alarm
                        // sounds can be set.
                        if (!hasTelephony() && ringtoneType == 1) {
                            bSetRingtone = false;
                        }

                        if (bSetRingtone) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist folder and the type; its
                            // outcome comes back through SetRingtoneReceiver.
                            intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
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
     * Looks the view up once and caches it; calls made before the controls exist are silently
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Makes position current on this screen's list, hands that list to the service and sends the
     * play intent with the track index. It needs a bound service and an adapter item at position;
     * otherwise nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is checked through the adapter, so a position the adapter lacks plays nothing
        // although the playlist index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        if (ai != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The hand-over resets startPosition to 0 and turns autoplay off before the
                // explicit play intent below.
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(), // Intent action
                        null, // Intent data
                        Audio491191.this, // Context
                        audioService.getClass() // Target service/receiver
                );

                // The index travels in the intent, so the service plays exactly this row.
                intent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", position);

                // startService keeps the service running on its own; when no connection exists
                // yet, the same intent is then used for bindService, otherwise the controls
                // refresh at once.
                startService(intent);

                trackTitleView = null; // look the title view up again on the next update

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackControls();
                }
            }
        }
    }

    /**
     * Remembers the text even when the title view can't be found, so onSaveInstanceState and later
     * comparisons with no_track still see it.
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
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and to
     * save it afterwards; the result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.calletor.kenangan1001.Audio491191.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio491191_PlaylistManager.class
        );

        // The manager receives an empty playlist carrying only the key, the stored modes and the
        // owner class; it fills in the tracks from the resource ids put in the intent below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistKey = "Audio491191/playlist_904866_781143_491191";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio491191_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio491191_track_files
        );
        intent.putExtra(
                "com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio491191_track_titles
        );
        intent.putExtra(
                "com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio491191_track_descriptions
        );
        intent.putExtra(
                "com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio491191_track_types
        );
        intent.putExtra(
                "com.calletor.kenangan1001.PlaylistManager.extra.FILENAME",
                "Audio491191_playlist.json"
        );
        intent.putExtra(
                "com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        startService(intent);
        // Shows the spinning refresh action now, or as soon as the menu is built; the EXPANDED
        // broadcast or an ERROR_EXPANDING status hides it again.
        showRefreshMenuItem();
    }

    /**
     * Binds the current list to the RecyclerView, creating the adapter on first use, scrolls back
     * to the saved row, and takes a pending auto-play when the service is already bound. Does
     * nothing when the RecyclerView is missing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio491191
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row index comes from savePlaybackState in this activity's own preferences,
        // defaulting to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Restore the list position.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Same rule as onServiceConnected: play only when the service is stopped, or paused on
        // another list; the request is cleared either way, so it runs at most once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean bSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !bSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFromStart = false;
            } else if (autoPlayFromStart) {
                boolean bSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !bSamePlaylist)) {
                    playTrack(0);
                }

                autoPlayFromStart = false;
            }
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes, separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.calletor.kenangan1001.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The playlist, then the service, then OFF are consulted
     * only when no preferences object is returned. A stored name that is not a RepeatMode makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            String repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeat);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, reading PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistMode);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, plus the list's playback state and current index, to this
     * activity's preferences; runs on every pause and before a refresh. Without a layout manager
     * nothing is written.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as in an empty list; the top is stored instead.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The state is stored by enum name, and the index may be -1 when no track
                        // is current.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and plays the same list as this screen; player broadcasts are
     * ignored and most controls reset otherwise.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE hides the
     * ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu is not built yet, the request is parked in startProgressOnReady for
     * onCreateOptionsMenu to carry out.
     */
    private void showRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Zeroes the bar and the time text, looking the bar up if it is not cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also drops any parked request, so a menu built later does not show progress.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }

    private void startStatusBlinking() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * Leaves the text visible after stopping, whichever phase the blink was in; does nothing
     * before the view is found.
     */
    private void stopStatusBlinking() {
        if (statusBlinker != null && timeCurrentView != null) {
            statusBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Publishes the current list to the manager and asks it to write the JSON file; the
     * PLAYLIST_SAVED answer needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.calletor.kenangan1001.Audio491191.PlaylistManager.action.SAVE",
                null,
                this,
                Audio491191_PlaylistManager.class
        );
        intent.putExtra(
                "com.calletor.kenangan1001.PlaylistManager.extra.FILENAME",
                "Audio491191_playlist.json"
        );
        // The manager reads the list from its static slot, so the slot is filled before the intent
        // starts.
        Audio491191_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings seek bar, times, title and play/pause buttons in line with the service. When this
     * screen's list isn't the active one, everything resets to the no-track state and the rows are
     * redrawn.
     */
    private void updatePlaybackControls() {
        // Looked up again on every call because onStop drops the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                // Without a loaded track the bar stays enabled at 0, and the title and times keep
                // their previous text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the label only when none is shown yet or it
                    // shows the no-track placeholder, so an error message set earlier stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        String text = TimeFormatter.format(pos);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    // A duration of -1 means unknown and shows 0:00; the bar's maximum was already
                    // set from the same call above.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }


                    // Starts the progressUpdater loop, which keeps posting itself while the
                    // service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. Only moves made by the user seek, and
                // only on the active list, while the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar sb, int pos, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(pos);
                                }

                                setCurrentTimeText(TimeFormatter.format(pos));
                            }
                        }
                    }
                });

                // Play/pause follow the service's playing flag, further limited to the active list
                // inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled so the bar cannot seek a track this screen does not own.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlinking();

                // Redraws the rows to match the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cached lookup in the same manner as setCurrentTimeText.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Plays the tapped row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) return;

        playTrack(position);
        String event = Audio491191.getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action and its item id
     * is the row position, which onContextItemSelected reads back; an invalid position gets no
     * entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);

            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                // Track info appears only for a real item; group 6 leads to the progress dialog.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs its flag and telephony; the notification, alarm and share
            // entries need only their flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio491191_activity_title);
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

    /**
     * Asks the shared checker, with the material style tag, whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes a sound action after the write-settings screen (request code 50). The result code is
     * not consulted; canWriteSettings is checked directly, and on a grant startSetAudioAs goes on
     * to ask for storage access.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    startSetAudioAs(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons. Play, pause and stop go to the service whenever
     * it is bound; previous and next go to the service only for the active list, otherwise they
     * move this list's own index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's list to the service first, taking over from any
                    // other list, and resumes at the current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), // Intent action
                            null, // Intent data
                            Audio491191.this, // Context
                            audioService.getClass() // Target service/receiver
                    );

                    intent.putExtra(
                            "com.calletor.kenangan1001.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0)
                    );
                    intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String event = Audio491191.getEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), // Intent action
                            null, // Intent data
                            Audio491191.this, // Context
                            audioService.getClass() // Target service/receiver
                    );

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), // Intent action
                            null, // Intent data
                            Audio491191.this, // Context
                            audioService.getClass() // Target service/receiver
                    );

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // On the active list the service performs the move; the screen updates from its
                // broadcasts.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), // Intent action
                            null, // Intent data
                            Audio491191.this, // Context
                            audioService.getClass() // Target service/receiver
                    );

                    startService(intent);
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
                if (isPlaylistActive()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), // Intent action
                            null, // Intent data
                            Audio491191.this, // Context
                            audioService.getClass() // Target service/receiver
                    );

                    startService(intent);
                } else if (playlist != null) {
                    // The move is flagged as manual; the local index moves but nothing plays.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles on the stored mode, not the playlist field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs a row's context-menu action. The item id is the row position and the group id the
     * action; handled groups break out of the switch and return true, even when a check inside
     * them skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        // An item id of -1 carries no row and goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: { // ringtone
                if (ringtoneMenuEnabled) {
                    // Without settings access the permission screen comes first; onActivityResult
                    // then resumes with the same action and position.
                    if (canWriteSettings()) {
                        startSetAudioAs(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: { // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetAudioAs(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: { // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetAudioAs(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: { // play
                playTrack(position);

                String event = Audio491191.getEventName();
                String screenName = getActivityTitleForAnalytics();

                break;
            }
            // Download then play: builds a PendingIntent that starts AudioService's PLAY for this
            // row and hands it to the cache service to fire after the download. Only cacheable
            // items that are not live streams qualify.
            case 11: { // download, then play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = item2.title;
                        Intent intent = new Intent(
                                "com.calletor.kenangan1001.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        intent.putExtra(
                                "com.calletor.kenangan1001.extra.TRACK_INDEX",
                                position
                        );
                        intent.putExtra(
                                "com.calletor.kenangan1001.extra.PLAYER_TYPE",
                                0
                        );
                        if (pl != null) {
                            intent.putExtra(
                                    "com.calletor.kenangan1001.extra.PLAYLIST_ID",
                                    pl.id
                            );
                        }
                        intent.putExtra(
                                "com.calletor.kenangan1001.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio491191_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra(
                                    "com.calletor.kenangan1001.extra.TITLE",
                                    title
                            );
                        }
                        // Also attaches a PendingIntent that loads this screen's playlist file
                        // through the manager.
                        Intent loadIntent = Audio491191_PlaylistManager.createLoadIntent(
                                this,
                                "Audio491191_playlist.json"
                        );

                        // Each PendingIntent gets its own code from RequestCodes.next(); the
                        // system treats intents that differ only in extras as one PendingIntent,
                        // and distinct request codes keep them apart.
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                loadIntent,
                                0
                        );
                        intent.putExtra(
                                "com.calletor.kenangan1001.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent
                        );

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                intent,
                                0
                        );

                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent to
                            // a started service.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent service = new Intent(
                                        "com.calletor.kenangan1001.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                service.putExtra("com.calletor.kenangan1001.extra.FROM_URI", item2.uri);
                                service.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", true);
                                service.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(service);
                            }
                        } else {
                            // A null PendingIntent ends here with an error toast.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            // Queue download: same eligibility as group 11 but no play request; the intent path
            // sets AUTOPLAY false.
            case 12: { // queue download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item2.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.calletor.kenangan1001.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);

                            startService(intent);
                        }

                        return true;
                    }
                }
                break;
            }
            // Cancelling works only through a bound cache service; while unbound, this choice does
            // nothing.
            case 13: { // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }
            // Deletes the row's cached copy through the bound service, or through a DELETE intent
            // when unbound.
            case 19: { // delete cached copy
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(item2.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.calletor.kenangan1001.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", item2.uri);

                            startService(intent);
                        }

                        return true;
                    }
                }
                break;
            }
            // Sends the row's listening text as a plain-text ACTION_SEND; a missing playlist or
            // item shows an error toast and sends nothing.
            case 4: { // share
                if (shareMenuEnabled) {
                    // Open up a menu allowing the user to start a share action.
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);

                        if (ai != null) {
                            String text = buildListeningText(ai);

                            // Falls back to the app name for themeIndex if the listening text is
                            // empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNames.getName(this, themeIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Track info: stores the item and opens the progress dialog (id 3); onPrepareDialog
            // starts the fetch for it.
            case 6: { // track info
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);

                    if (ai != null) {
                        ai.type.isLiveStream();
                        trackInfoItem = ai;
                        showDialog(3);
                    }
                }
                break;
            }
            // Pause and stop act only on the row that is current on the service's own list; other
            // rows break out and return true without effect.
            case 16: { // pause
                if (audioService != null) {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(), // Intent action
                                    null, // Intent data
                                    Audio491191.this, // Context
                                    audioService.getClass() // Target service/receiver
                            );

                            startService(intent);

                            return true;
                        }
                    }
                }
                break;
            }
            case 17: { // stop
                if (audioService != null) {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(), // Intent action
                                    null, // Intent data
                                    Audio491191.this, // Context
                                    audioService.getClass() // Target service/receiver
                            );

                            startService(intent);

                            return true;
                        }
                    }
                }
                break;
            }
            // Reset position: for the playing row, seeks the service to 0 and clears the stored
            // progress; for any other row only the stored progress is cleared, which needs the
            // cache service.
            case 18: { // reset playback position
                if (audioService != null && playlist != null) {
                    boolean bCanResetPosition = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        bCanResetPosition = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        bCanResetPosition = true;
                    }

                    if (bCanResetPosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Handled actions end here and report the item consumed.
        String event = Audio491191.getEventName();
        String screenName = getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Builds the screen: inflates the transport controls, wires the buttons and list, restores
     * saved dialog and title state, reads auto-play from the intent, then obtains a playlist
     * either from the manager or directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio491191_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of assigning a new one.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Get the reference to the RecyclerView inside the layout resource.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Declares that row changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        // The LayoutManager, which lays out the list items.
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate resolves the default theme index.
        if (themeIndex == -1) {
            themeIndex = AppNames.getDefaultId(this);
        }

        boolean bShowingTrackInfo = false;

        // The keys mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            bShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch in flight counts as showing info, which makes the load below pass 0 as the
            // age limit instead of one day.
            if (trackInfoItem != null) {
                bShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean bStartFromNotification = false;

        if (intent != null) {
            // A missing extra leaves -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            bStartFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A recreated activity or a launch from a notification never auto-starts track 0.
        autoPlayFromStart = (savedInstanceState == null && !bStartFromNotification);

        // While the manager is already loading, no new load is started here; the receiver picks up
        // the manager's result.
        if (!Audio491191_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio491191_track_types,
                    R.array.Audio491191_track_files
            );

            if (playlistExpandable) {
                // An expandable list needs the refresh entry in the menu.
                needRefreshAction = true;

                if (!showingTrackInfo && !bShowingTrackInfo) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.playlistKey = "Audio491191/playlist_904866_781143_491191";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio491191_track_files,
                        R.array.Audio491191_track_titles,
                        R.array.Audio491191_track_descriptions,
                        R.array.Audio491191_track_types
                );

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are worked out again; after recreation the restored
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio491191_track_types,
                        R.array.Audio491191_track_files
                );

                needRefreshAction = playlistExpandable;
            }

            if (Audio491191_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 3 is the indeterminate progress shown while info is
     * fetched, 2 the track-info view. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3: { // getting track info
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and forgets its item;
                        // removeDialog makes the next showDialog(3) build a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = pd;
                break;
            }
            case 2: { // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog's scroll position and onPrepareDialog from refilling it.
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
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Builds the toolbar menu: the share entry is pinned as an icon, and the refresh entry is kept
     * and remembered only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A progress request made before the menu existed is carried out now.
            if (startProgressOnReady) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show ad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(
                R.id.contentAdLayout
        ));
    }

    /**
     * Cancels any running metadata fetch and drops the references to the fetched item and the
     * service.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar items. Cases that set handled return true; the shuffle choices, and the
     * repeat choices without a playlist, leave it false, so the superclass still gets the item and
     * its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode sMode;
        Playlist.RepeatMode rMode;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), // Intent action
                            null, // Intent data
                            Audio491191.this, // Context
                            audioService.getClass() // Target service/receiver
                    );

                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                sMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                sMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sMode, null);
                break;
            }
            // Refresh saves the list position first, then rebuilds the playlist from resources.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                String event = Audio491191.getEventName();
                String screenName = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Repeat choices need a playlist; without one they are left to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    rMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(rMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    rMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    rMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rMode, null);
                    handled = true;
                }
                break;
            }
            // Share prefers the service's loaded track, adding its URI for remote items; without
            // one it uses the playlist's current item; the app name fills in when both give
            // nothing.
            case R.id.share: {
                // Open up a menu allowing the user to start a share action.
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildListeningText(item2);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getName(this, themeIndex));
                }

                Intent intent;
                intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;
            }
            default: {
                // Pass call to superclass.
                return super.onOptionsItemSelected(item);
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves the list position on every pause, and clears retainingInstance set for a configuration
     * change.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills a dialog before each showing. For 2, each section with empty text is hidden together
     * with its heading and divider; for 3, it starts the metadata fetch that ends in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: { // track info
                // Filled only while showTrackInfo's flag is up and the view from onCreateDialog
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title string.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title)));
                    }

                    // Handle the artist.
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View w = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (w != null) {
                            w.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoArtist);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (w != null) {
                            w.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }

                    // Handle the album.
                    v = trackInfoView.findViewById(R.id.album_heading);
                    w = trackInfoView.findViewById(R.id.album_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (w != null) {
                            w.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoAlbum);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (w != null) {
                            w.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }

                    // Handle the year.
                    v = trackInfoView.findViewById(R.id.year_heading);
                    w = trackInfoView.findViewById(R.id.year_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (w != null) {
                            w.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoYear);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (w != null) {
                            w.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }

                    // Handle the shoutcast info.
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    w = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (w != null) {
                            w.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoShoutcast);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (w != null) {
                            w.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }

                    // Handle the description.
                    v = trackInfoView.findViewById(R.id.description_heading);
                    w = trackInfoView.findViewById(R.id.description_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (w != null) {
                            w.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoDescription);
                            tv2.setVisibility(View.VISIBLE);

                            // The saved scroll is applied in a post, after the new text is laid
                            // out, so the ScrollView has content to scroll to; it only happens
                            // when a description is shown.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (w != null) {
                            w.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            // Picks a fetch by item kind: live streams use StreamInfoTask on the URI, assets
            // AssetInfoTask on an asset file descriptor, anything else RemoteInfoTask on the URI.
            // Each callback reports back to this activity.
            case 3: { // getting track info
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream URI equal to lastBadHtml skips the request and shows empty info
                        // at once.
                        if (hasNewTrackInfoHtml(item.uri)) {
                            trackInfoItem = item;

                            StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio491191_StreamInfoCallback(this, item));
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Non-stream items always fetch; only streams consult lastBadHtml.
                        trackInfoItem = item;

                        TrackInfoCallback callback = new Audio491191_TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask metadataTask = new AssetInfoTask(callback);
                            this.metadataTask = metadataTask;

                            try {
                                AssetFileDescriptor afd;
                                String assetFilename = "";
                                String folder;

                                assetFilename = item.uri;
                                folder = (playlist != null ? playlist.folder : null);

                                // Assets live under the playlist folder when it is set, e.g.
                                // folder music and URI a.mp3 open music/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }

                                // openFd needs the asset stored uncompressed; any failure arrives
                                // as the IOException handled below.
                                afd = getAssets().openFd(assetFilename);

                                metadataTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                this.metadataTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio491191_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask awsTask = new RemoteInfoTask(callback);
                            this.metadataTask = awsTask;
                            awsTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item to fetch, the error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Audio491191_TrackInfoError(this));
                    }
                }

                break;
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Menu subMenu;
        Playlist.ShuffleMode sMode;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                sMode = getShuffleMode();

                // SEQUENTIAL checks the off item; any other mode checks the on item.
                item = subMenu.findItem((sMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on));
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Starts at the off item, which covers OFF and any other mode not listed.
                int menuItemCode = R.id.repeat_mode_off;
                Playlist.RepeatMode rMode = getRepeatMode();

                switch (rMode) {
                    case ONE_TRACK: {
                        menuItemCode = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemCode = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                item = subMenu.findItem(menuItemCode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request from startSetAudioAs. The request code is the action,
     * 1 to 3, mapped to RingtoneManager's ringtone, notification and alarm types; the position
     * comes from pendingPermissionCode.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // If the request was cancelled, both arrays will be empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                // If the request was cancelled, both arrays will be empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                // If the request was cancelled, both arrays will be empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                // Pass call to superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clears the pending action for every outcome, including refusals and unrelated codes.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Coming back from stopped: for an expandable list, refreshes ads and acts on the manager's
     * saved status, expanding again when it ended expanded or loading the file with a one-day
     * limit when it ended saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio491191_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track-info and title state that onCreate reads back. The scroll position is taken
     * from the dialog's view only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the four local receivers and refreshes the controls; each
     * step is guarded, so a repeated onStart without onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!cacheServiceBound) {
            // The bind result becomes the bound flag; a refused bind leaves it false so the next
            // onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens to the cache service's screen broadcasts; the receiver is dropped again in
        // onStop.
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.screenBroadcasts());
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action binds without asking for playback; onServiceConnected does the rest.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.calletor.kenangan1001.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );

            intent.putExtra(
                    "com.calletor.kenangan1001.extra.PLAYER_TYPE",
                    0
            );

            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and error, all in the
        // default category.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.calletor.kenangan1001.broadcast.STATE_CHANGED"
            );
            audioFilter.addAction("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.calletor.kenangan1001.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.calletor.kenangan1001.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.calletor.kenangan1001.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET"
            );
            setRingtoneFilter.addAction(
                    "com.calletor.kenangan1001.SetRingtoneService.ERROR"
            );
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Manager broadcasts for load, failed load, save, expand and error.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.calletor.kenangan1001.Audio491191.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            playlistManagerFilter.addAction(
                    "com.calletor.kenangan1001.Audio491191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            playlistManagerFilter.addAction(
                    "com.calletor.kenangan1001.Audio491191.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            playlistManagerFilter.addAction(
                    "com.calletor.kenangan1001.Audio491191.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            playlistManagerFilter.addAction(
                    "com.calletor.kenangan1001.Audio491191.PlaylistManager.broadcast.ERROR"
            );
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Refreshes from whatever service reference is held now; onServiceConnected refreshes
        // again once bound.
        updatePlaybackControls();
    }

    /**
     * Undoes onStart: unregisters the receivers, unbinds the services, cancels the cache sync and
     * saves an expandable list unless a save is already running.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // An expandable list is written on stop with its current modes and order, unless the
        // manager is already saving.
        if (playlistExpandable && !Audio491191_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed or pending bind is undone. serviceBinding is reset as well, so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh view and forgets any parked progress request.
        hideRefreshMenuItem();
    }

    /**
     * Paints the controls bar with the toolbar swatch when one is given (-1 means none) and
     * recolours the controls from the foreground colour, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fgColor);
    }

    /**
     * Empty override: the superclass is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces this screen's list and is
     * pushed to the service, and a failed load triggers expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calletor.kenangan1001.Audio491191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it tells whether a bound service was on
                // the old list or had none.
                boolean bSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Audio491191_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    // The stored modes override whatever the file or resources carried.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    // The loaded list is written back at once with the modes just applied.
                    savePlaylist();

                    // If the service was on the old list, it is handed the new object again after
                    // syncServicePlaylist.
                    if (bSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackControls();

                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startStatusBlinking();
                        }
                    }
                }
            } else if ("com.calletor.kenangan1001.Audio491191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is expanded from resources instead.
                expandPlaylist();
            } else if ("com.calletor.kenangan1001.Audio491191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean bSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Audio491191_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    if (bSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the refresh progress whether or not a playlist arrived.
                hideRefreshMenuItem();
            } else if ("com.calletor.kenangan1001.Audio491191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.calletor.kenangan1001.Audio491191.PlaylistManager.broadcast.ERROR".equals(action)) {
                String indexString = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS");
                PlaylistStatus status;

                if (indexString != null) {
                    // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING needs a
                    // visible response.
                    status = PlaylistStatus.valueOf(indexString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Redraws the rows on any cache broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Non-null only between onStart and onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /** Brings the cache records of this screen's tracks in line with the files and the player. */
    private void startCacheSync() {
        // The old task is cancelled with interruption allowed; its loops check isCancelled on each
        // item and its onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Applies player broadcasts to the controls, but only while this screen's list is the
     * service's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) return;

            if ("com.calletor.kenangan1001.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.calletor.kenangan1001.extra.STATE");
                intent.getIntExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws on anything else,
                // including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Playing runs a full refresh, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopStatusBlinking();
                        break;
                    // Paused keeps the position shown and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlinking();
                        break;
                    // Preparing shows the new title, zero progress and the pause button.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopStatusBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks a real title but leaves the no-track placeholder.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopStatusBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calletor.kenangan1001.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and time even while the progress loop is idle.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.calletor.kenangan1001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track placeholder; when the player is stopped and a
                // real title is shown, the label is blanked instead.
                String text = intent.getStringExtra("com.calletor.kenangan1001.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.calletor.kenangan1001.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.calletor.kenangan1001.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                String message = intent.getStringExtra("com.calletor.kenangan1001.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error actions; neither branch changes this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.calletor.kenangan1001.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Walks every track of the list on a background thread and corrects its cache record:
     * downloaded marks against the files on disk and the cache setting, and playing states against
     * the service's current track. Returns whether anything changed, so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; startCacheSync does so.
         */
        Audio491191 activity;

        @Override
        protected final Object doInBackground(Object... list) {
            // Fields are read once at the start; a list swapped in during the walk is handled by
            // the next sync.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean bChanged = false;

            if (playlist != null && activity.audioCacheService != null) {
                // With the cache preference off, every downloaded record is unmarked even if its
                // file is still present.
                boolean bKeepCache = CachePreferences.isCacheEnabled();
                boolean bAutoQueue = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean bSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // A service on another list makes no row current: rows are compared against
                    // AudioItem.empty().
                    AudioItem currentItem = (bSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int nCount = playlist.size();

                    for (int nItem = 0; nItem < nCount && !isCancelled(); nItem++) {
                        AudioItem ai = playlist.getItem(nItem);

                        if (ai != null) {
                            String url = ai.uri;
                            boolean bIsCurrentTrack = ai.matches(currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem ci;

                                ci = activity.audioCacheService.getCacheItem(url);

                                // Example: a record marked downloaded whose file is missing is
                                // unmarked; one in state DOWNLOADED but not marked is marked when
                                // its file exists and caching is on, otherwise reset to NONE.
                                if (ci.downloaded) {
                                    if (!(bKeepCache && activity.isCachedFilePresent(ci.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        bChanged = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (bKeepCache && activity.isCachedFilePresent(ci.fileName)) {
                                            activity.audioCacheService.setItemDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        bChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = ci.state;

                                // With auto-download on, a record still QUEUED is queued again,
                                // provided the item is cacheable and not a live stream.
                                if (bAutoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isCacheable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(ai.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!bSamePlaylist || !bIsCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        bChanged = true;
                                    }
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, unchanged when stopped. This
                            // also runs for tracks with no record yet.
                            if (bSamePlaylist && bIsCurrentTrack) {
                                CacheItem.CacheState newState;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(url, newState);
                                bChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded reconciliation runs;
                    // playing states are left alone.
                    CacheItem ci;
                    int nCount = playlist.size();

                    for (int nItem = 0; nItem < nCount && !isCancelled(); nItem++) {
                        AudioItem ai = playlist.getItem(nItem);

                        if (ai != null) {
                            String url = ai.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                ci = activity.audioCacheService.getCacheItem(url);

                                // Same rules as the first loop: a downloaded mark stays only with
                                // caching on and the file present, and a DOWNLOADED state settles
                                // into a mark or NONE.
                                if (ci.downloaded) {
                                    if (bKeepCache && activity.isCachedFilePresent(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (bKeepCache && activity.isCachedFilePresent(ci.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                bChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // When cancelled, AsyncTask calls onCancelled instead of onPostExecute, so a walk cut
            // short triggers no redraw.
            return bChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a sync that finished uncancelled and reported changes.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;

            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
