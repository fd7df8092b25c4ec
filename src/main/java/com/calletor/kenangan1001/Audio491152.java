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

import com.calletor.kenangan1001.AudioService.PlaybackState;
import com.calletor.kenangan1001.Playlist.AdvanceReason;
import com.calletor.kenangan1001.Playlist.PlaylistSource;
import com.calletor.kenangan1001.Playlist.RepeatMode;
import com.calletor.kenangan1001.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Lifecycle order matters here: onCreate builds or requests the playlist, onStart binds both
 * services and registers the four receivers, and onStop unregisters and unbinds them again. A
 * playlist and a bound service can arrive in either order, so onServiceConnected and
 * refreshPlaylistAdapter both carry the auto-play and hand-over logic, and whichever runs with
 * both present does the work.
 */
public class Audio491152 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * These request codes serve two purposes. They go to requestPermissions, and they are kept in
     * permissionRequestCode so that later callbacks know which RingtoneManager type to set once
     * access is granted.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Used only as the startActivityForResult code for the system write-settings screen, and
     * matched in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * The MI_ values become context-menu group ids, and the row's track index becomes the item id.
     * onContextItemSelected switches on the group and uses the item id as the playlist index.
     */
    private static final int MI_RINGTONE = 1;
    private static final int MI_NOTIFICATION_SOUND = 2;
    private static final int MI_ALARM_SOUND = 3;
    private static final int MI_SHARE = 4;
    private static final int MI_TRACK_INFO = 6;
    private static final int MI_DOWNLOAD_AND_PLAY = 11;
    private static final int MI_DOWNLOAD_AND_QUEUE = 12;
    private static final int MI_CANCEL_DOWNLOAD = 13;
    private static final int MI_PLAY = 14;
    private static final int MI_PLAY_CACHED_FILE = 15;
    private static final int MI_PAUSE = 16;
    private static final int MI_STOP = 17;
    private static final int MI_RESET_POSITION = 18;
    private static final int MI_DELETE_FROM_CACHE = 19;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They are compared only with
     * other dialog ids, so sharing the value 2 with MI_NOTIFICATION_SOUND does not cause a clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static boolean cacheUpdatesEnabled = true;
    /**
     * A single static checker is shared by every instance of this screen; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the app-name resource is not resolved yet; onCreate fills it from
     * AppNames.getDefaultId, and the share fallback text uses it.
     */
    int appNameRes = -1;
    /**
     * A ringtone request waiting on a permission step is kept in these two fields: the request
     * code picks the sound type and the index picks the track. Both hold -1 when nothing is
     * pending, and every outcome path (granted, denied, cancelled) resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated toggles replace the visible text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colours start from the same literal and are overwritten by applyThemeColors, first from
     * onCreate and again whenever a toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Feature switches read both when building the row context menu and again when handling its
     * items, so a disabled entry has no effect even if selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * serviceStarting is true from the moment a bind is requested until onStop. serviceBound is
     * true once the connection is delivered. onStop unbinds when either is set, so a bind that is
     * still pending is released as well.
     */
    private boolean serviceStarting = false;
    private boolean serviceBound = false;
    /**
     * Set from the bindService result in onStart and again on connection; cleared on disconnect
     * and in onStop so the next onStart binds again.
     */
    private boolean cacheBound;
    private boolean titleBlinkVisible = false;
    private int toolbarColor;
    /**
     * Created on the thread that constructs the activity, so runnables posted from task callbacks
     * run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent extra "AutoPlayTrack". A value of -1 means no
     * explicit track. It is consumed once, by whichever of onServiceConnected and
     * refreshPlaylistAdapter first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing. It is
     * saved across recreation and compared with the no_track string to decide whether a title may
     * be replaced.
     */
    private String statusText;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding queuedAction;

    /**
     * View references are looked up lazily. onStop clears titleView and seekBar so they are looked
     * up afresh after the screen returns.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private MenuItem refreshItem;
    /**
     * State of the track-info dialog. It is saved in onSaveInstanceState and read back in onCreate
     * so that the dialog shows the same text after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. Non-null means a fetch is in progress, and it is
     * parcelled into the saved state so that onCreate knows one was running.
     */
    AudioItem pendingItem;
    /**
     * The live-stream uri whose statistics page last came back bad. A repeat request for the same
     * uri shows the dialog without querying again. It is kept across recreation under "LastBad7Html".
     */
    volatile String lastUrl;
    /**
     * The info task currently running. It is cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * At most one cache sync runs at a time: startCacheSync cancels this one before replacing it,
     * and onStop cancels it as well.
     */
    private CacheStatusTask cacheTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True on a fresh launch that did not come from a notification. It asks for track 0 to start
     * once a playlist and the service are both available, unless autoPlayTrack names another
     * track.
     */
    private boolean autoPlayPending;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays the request, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item is kept. It is set only for playlists built through
     * the playlist manager.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It enables
     * saving in onStop and the reload checks in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Each run flips the current-time view between visible and invisible. The blinker is started
     * when playback pauses on this playlist and stopped by startTitleBlink.
     */
    private BlinkController titleBlinker = new BlinkController( new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reads the service position, moves the seek bar and the elapsed-time label, then reposts
     * itself one second later while playback continues. It stops on its own once isPlaying is
     * false, and bindPlaybackUi posts it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int pos = audioService.getPosition();

                // A position of -1 means the service has none yet; the label then reads 0:00
                // instead of a formatted -1.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    String s = TimeFormatter.format(pos);
                    Audio491152.this.setCurrentTime(s);

                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Connection to AudioService. It fills audioService from the binder, reconciles which playlist
     * instance the service and the screen use, and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object; the checks below allow for it
            // yielding null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first, so the seek bar, times and buttons reflect the service
            // before the playlist is swapped below.
            bindPlaybackUi();

            // A service already paused on this playlist is shown by blinking the elapsed time, the
            // same as after a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                switch (playbackState)
                {
                    case Paused:
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                }
            }

            if (playlist != null && audioService != null)
            {
                // There are three outcomes. If the service has a non-empty playlist that matches
                // ours, the screen adopts the service's instance, which keeps its current index
                // and state. If the service has no playlist or an empty one, it receives ours. If
                // its non-empty playlist is a different one, both stay as they are.
                Playlist loadedPlaylist = audioService.getPlaylist();

                if (loadedPlaylist != null && loadedPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(loadedPlaylist))
                    {
                        playlist = loadedPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(loadedPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play runs here only if the playlist was ready before the bind completed. An
                // explicit track wins over the fresh-launch default of track 0. Both flags are
                // cleared so refreshPlaylistAdapter does not play a second time.
                // A track starts only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the stored preferences, which take precedence over the
            // modes carried by either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once it is bound, the shared cache file is selected, the
     * file named "Audio491152_cache.dat" is merged into it and deleted, and a sync then brings the
     * rows in line.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Selecting the target file comes before the merge, so the merged records land in
            // "audio_cache.dat".
            cacheService.selectFile("audio_cache.dat");

            cacheService.mergeAndDeleteCache("Audio491152_cache.dat");
                // The sync needs cacheService, which is set only at this point; an earlier sync
                // would find it null and change nothing.
                startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            queuedAction = null;
        }
    };

    /**
     * onPrepareDialog runs every time showDialog displays a dialog. For track info it fills the
     * inflated view from the trackInfo fields. For the progress dialog it starts the fetch, so
     * each showing begins one request.
     */
    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // This is skipped when no info is meant to be shown, or when onCreateDialog has
                // not inflated the view.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                // An empty or null title falls back to the track_has_no_title string.
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                // Each section has a heading, a divider line and a text view. All three are made
                // visible only when the text is non-empty and are set to GONE otherwise, so no
                // empty heading is left behind. Album, year, stream statistics and description
                // follow the same pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Album section, shown or hidden as a group like the artist section.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Year section, shown or hidden as a group.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Stream-statistics section. It is filled only when showTrackInfo received
                // metadata and is an empty string otherwise.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Description section. It is the only one that also restores a scroll offset,
                // since it can exceed the dialog's height.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the new text has been laid
                        // out; scrolling before layout would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }

                break;

            // The source is chosen by item type. A live stream goes to StreamInfoTask, unless its
            // uri equals lastUrl. A bundled asset goes to AssetInfoTask with an opened file
            // descriptor. Any other item goes to RemoteInfoTask with its uri. Each task reports to
            // a callback holding this activity and the item.
            case DIALOG_PROGRESS:
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;

                    if (item.type.isLiveStream())
                    {
                        // When isNewUrl is false, nothing is queried and the dialog opens with no
                        // stream statistics.
                        if (isNewUrl(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio491152_StreamInfoCallback(this, item));
                            currentTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                        else
                        {
                            // the stream was already queried, show it without metadata
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        TrackInfoCallback callback = new Audio491152_TrackInfoCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            currentTask = assetTask;

                            try
                            {
                                String path = item.uri;
                                // The playlist folder prefixes the asset path. For example, folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                                // folder opens "a.mp3" as is.
                                String folder = (playlist != null) ? playlist.folder : null;

                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;

                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor. The catch below clears the request state and posts
                                // the fallback runnable, so the progress dialog still gets
                                // resolved.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[] { fd });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio491152_TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            currentTask = remoteTask;
                            remoteTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Audio491152_TrackInfoError(this));
                }
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastUrl. For example, with lastUrl
     * "s1", "s1" gives false and "s2" gives true; a null uri always gives false.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null && !url.equals(lastUrl));
    }

    /** Forgets the running track-info request and its item. */
    void cancelTrackInfoRequest()
    {
        currentTask = null;
        pendingItem = null;
    }

    /** New track info opens scrolled to the top. */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /** The info dialog is made anew for the new track. */
    void prepareTrackInfoDialog()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The task fields are cleared at once, whichever thread calls this. The dialog work is posted
     * to the handler: the progress dialog is removed, the trackInfo fields are rebuilt from the
     * item and any stream metadata, the scroll is reset and the info dialog is shown, which makes
     * onPrepareDialog copy the fields into the view.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    // Metadata counts only when it is non-null and is not the very object returned
                    // by TrackMetadata.empty(); the comparison uses != on references.
                    if (info != null && info != TrackMetadata.empty())
                    {
                        // shoutcast metadata

                        String nl = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. For example, item
                        // "Morning FM" with song "Tune" gives "Morning FM", two line separators,
                        // then "Tune"; an empty song title leaves just "Morning FM".
                        trackInfoTitle = (info.getSongTitle().length() > 0)?
                                item.title + nl + nl + info.getSongTitle() : item.title;

                        // online != 0 picks the online status text. Listener counts, peak, maximum
                        // and bitrate follow on separate lines, each formatted through its own
                        // string resource.
                        trackInfoShoutcast = getString(
                                (info.online != 0)? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked on every call, so those sections are
                    // hidden and stale values from an earlier track cannot show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which reads the fields set just above;
                    // setting them after this call would show the old values.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The base activity receives the list of parent class names from this resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio491152_activity_title);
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

    /**
     * Delegates to the shared static checker with the key "material".
     */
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

    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which holds the list position and the playback snapshot.
     */
    private SharedPreferences getPreferences2()
    {
        return getSharedPreferences("com.calletor.kenangan1001.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins, defaulting to SEQUENTIAL when nothing is stored. The playlist,
     * then the service, then SEQUENTIAL are consulted only when prefs is null. valueOf throws if
     * the stored string is not the name of a ShuffleMode constant.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences2();

        if (prefs != null)
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * The mode goes to both playlists, the indicator, and storage. The screen's playlist is
     * reshuffled first; the service's playlist is reshuffled only when its order differs from
     * ours. When the two share one instance, the first shuffle already made their orders equal, so
     * it is not shuffled a second time.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist playingPlaylist = (audioService != null)?
                audioService.getPlaylist() : null;

        if (playingPlaylist != null)
        {
            playingPlaylist.shuffleMode = mode;
            boolean samePlaylist = (playlist != null)? playingPlaylist.hasSameOrder(playlist) : false;

            if (mode == ShuffleMode.SHUFFLE && !samePlaylist)
                playingPlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so a getShuffleMode call right after this returns the new
        // mode.
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * In SHUFFLE mode the current drawable is kept and tinted with the active colour. SEQUENTIAL
     * and any other value reset the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default and last fallback.
     * valueOf throws on an unknown stored name.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences2();

        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * The mode is pushed to the service and the screen's playlist, drawn on the indicator, stored
     * synchronously, and announced with a toast only when text is given.
     */
    private void setRepeatMode(RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon and
     * differ only in tint, active or inactive.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(Audio491152.this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only when the service and a playlist are both present and the service's playlist
     * matches this one. Most UI updates from the service are gated on this.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The pending request is stored first, because the user's answer arrives later through
     * onActivityResult. OK opens the system write-settings screen for this package. The negative
     * button and a cancel both clear the request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calletor.kenangan1001"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so true is returned
     * without asking.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else
            return Settings.System.canWrite(this);
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE makes this false. It
     * gates the ringtone entry and the ringtone request.
     */
    private boolean isCellularPhone()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The result code is ignored. canWriteSettings is asked again instead, so a grant made on the
     * settings screen continues into the storage check even if the screen returned a cancel
     * result. A refusal clears the pending request. Every request code is still passed on to
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                        checkStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With storage access already granted, the sound is set at once and the pending request is
     * cleared. Otherwise either a rationale dialog or the system prompt is shown, and
     * onRequestPermissionsResult receives the answer under the same request code.
     */
    private void checkStoragePermission(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field stored above,
                                        // which the rationale dialog leaves untouched until the
                                        // user refuses.
                                        ActivityCompat.requestPermissions(Audio491152.this, new String[]
                                                        {
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                        },
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed; we can request the permission.
                ActivityCompat.requestPermissions(Audio491152.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, },
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // The request code selects the RingtoneManager type: 1 gives TYPE_RINGTONE, 2
                // TYPE_NOTIFICATION and 3 TYPE_ALARM.
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * The track comes from permissionTrackIndex, since the grant callback carries no index.
     * grantResults can be empty when the request was interrupted, which counts as a refusal. The
     * pending request is cleared after every code, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Checks run in order, each ending with a toast: storage mounted, a playlist present, a valid
     * index with an item, not a live stream, and for the ringtone type only, a telephone-capable
     * device. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // "mounted" is the value Environment.getExternalStorageState returns for readable and
        // writable shared storage.
        boolean available = "mounted".equals(Environment.getExternalStorageState());

        if (available)
        {
            AudioItem item = null;

            if (playlist != null)
            {
                item = (playlist.isValidIndex(trackIndex))?
                        playlist.getItem(trackIndex) : null;

                if (item != null)
                {
                    boolean isStream = item.type.isLiveStream();

                    if (isStream)
                    {
                        Toast.makeText(Audio491152.this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio491152.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                else
                {
                    Toast.makeText(Audio491152.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(Audio491152.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            Toast.makeText(Audio491152.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * The playlist is put into the manager's static slot before the service starts, because the
     * intent carries only the file name, not the playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.calletor.kenangan1001.Audio491152.PlaylistManager.action.SAVE",
                null, Audio491152.this, Audio491152_PlaylistManager.class);

        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio491152_playlist.json");
        Audio491152_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.calletor.kenangan1001.Audio491152.PlaylistManager.action.LOAD",
                null, Audio491152.this, Audio491152_PlaylistManager.class);

        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio491152_playlist.json");
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A default playlist is built from the key and the current modes, without resource arrays, and
     * placed in the static slot. The resource ids for files, titles, descriptions and types travel
     * in the intent for the manager to expand, with saving requested afterwards. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status comes back.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.calletor.kenangan1001.Audio491152.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio491152_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio491152.this);
        expander.playlistKey = "Audio491152/playlist_904866_781143_491152";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist defaultPlaylist = expander.build();
        Audio491152_PlaylistManager.setCurrentPlaylist(defaultPlaylist);

        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio491152_track_files);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio491152_track_titles);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio491152_track_descriptions);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio491152_track_types);
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio491152_playlist.json");
        intent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * statusText is recorded even when the view is missing, so the text survives recreation and is
     * later compared against no_track.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int viewId = v.getId();

        // onClick dispatches on the clicked view id, covering the transport buttons and the two
        // mode indicators.
        if (viewId == R.id.play)
        {
            // Play hands the screen's playlist to the service and starts the play action at the
            // playlist's current index, or 0 when there is no playlist. Nothing happens while the
            // service is unbound.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null, Audio491152.this, audioService.getClass());

                playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        Audio491152.this, audioService.getClass());

                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        Audio491152.this, audioService.getClass());

                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service plays this playlist, it moves to the previous track itself.
            // Otherwise only the screen's selection moves back and the rows are redrawn, without
            // playing. With no playlist, a toast reports it.
            if (isPlayingThisPlaylist())
            {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                        Audio491152.this, audioService.getClass());

                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(Audio491152.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            // Same split as previous: the service advances when it plays this playlist, otherwise
            // the local selection advances with AdvanceReason.MANUAL and nothing plays.
            if (isPlayingThisPlaylist())
            {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                        Audio491152.this, audioService.getClass());

                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(Audio491152.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between its two modes, with a toast naming the new state.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    /**
     * Handles playback broadcasts from AudioService. Everything is ignored while the service holds
     * another playlist, so another screen's playback does not disturb this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.calletor.kenangan1001.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.calletor.kenangan1001.extra.STATE");
                intent.getIntExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                // The extra must hold the name of a PlaybackState constant; valueOf throws on any
                // other value.
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // A pause shows the play button and starts the elapsed time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    case Playing:
                        // The UI is rebound on Playing, which reads the new duration and reposts
                        // the progress updater that stopped when playback halted.
                        bindPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    // While a track prepares, the title is taken from the service, the pause
                    // button shows, and the bar and label reset to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        // The title is blanked after a stop, unless it already reads the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                }

                // Rows are redrawn after every state change so their per-track indicators follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.calletor.kenangan1001.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position arrives in the same units the bar's maximum was set in,
                    // from getDuration, so it can be used without scaling.
                    int position = intent.getIntExtra("com.calletor.kenangan1001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String s = TimeFormatter.format(position);
                    setCurrentTime(s);
                }
            }
            else if ("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String playingText = intent.getStringExtra("com.calletor.kenangan1001.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. While the service is stopped, a real text is
                // replaced by an empty string unless the title already shows no_track. For
                // example, "Song B" after a stop gives "", and after a previous "no_track" title
                // it gives "Song B".
                if (playingText == null || playingText.length() == 0)
                {
                    playingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        playingText = "";
                }

                setTrackTitle(playingText);
            }
            else if ("com.calletor.kenangan1001.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.calletor.kenangan1001.broadcast.ERROR".equals(action))
            {
                // An error message, when present, replaces the title line.
                String s = intent.getStringExtra("com.calletor.kenangan1001.extra.ERROR_MESSAGE");
                if (s != null)
                    setTrackTitle(s);
            }
        }
    }

    /**
     * Stops the blinker and forces the elapsed-time view visible, so a blink halted mid-cycle does
     * not leave the time hidden.
     */
    private void startTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The filter comes from AudioCacheService.screenBroadcasts(). Rows are redrawn on any
            // cache broadcast so they show download and play states.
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

    private AudioCacheServiceReceiver cacheReceiver;

    /** Brings the cache records of this screen's tracks in line with the files and the player. */
    private void startCacheSync() {
        // cancel(true) interrupts the old sync, whose loop checks isCancelled before every track.
        // Only the newest sync goes on to redraw the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheStatusTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.calletor.kenangan1001.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the screen's
     * one and is handed to the service. A missing saved playlist triggers expansion. An expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.calletor.kenangan1001.Audio491152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist,
                // or holds one matching the screen's old playlist; false when the service is
                // unbound.
                boolean playlistOnPlayer = (audioService != null)?
                        (audioService.getPlaylist() != null) ? audioService.getPlaylist().isSamePlaylist(playlist) : true : false;

                // The modes are read before the swap and written onto the loaded playlist, so the
                // stored preferences override whatever modes the saved file carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio491152_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field is already the loaded playlist at this point, which
                    // syncPlayerPlaylist relies on when it compares against playlist.
                    syncPlayerPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the stored modes, is written back through
                    // the manager.
                    savePlaylist();

                    if (playlistOnPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    bindPlaybackUi();

                    // A paused service on this playlist restarts the blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();

                        switch (state)
                        {
                            case Paused:
                                if (titleBlinker != null)
                                    titleBlinker.start();
                                break;
                        }
                    }
                }
            }
            else if ("com.calletor.kenangan1001.Audio491152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist means it is built anew from the resource arrays.
                expandPlaylist();
            }
            else if ("com.calletor.kenangan1001.Audio491152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistOnPlayer = (audioService != null)?
                        (audioService.getPlaylist() != null) ? audioService.getPlaylist().isSamePlaylist(playlist) : true : false;

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio491152_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistOnPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshProgress();
            }
            else if ("com.calletor.kenangan1001.Audio491152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.calletor.kenangan1001.Audio491152.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, stopping the spinner.
                String playlistStatusString = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);

                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when it plays the same playlist.
     */
    private void syncPlayerPlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist playingPlaylist = audioService.getPlaylist();

            if (playingPlaylist != null)
            {
                Playlist.validate();

                // Callers assign playlist before calling, so this compares the service's playlist
                // with the loaded one. When they differ and isSamePlaylist also fails, the method
                // returns before the hand-over, leaving the service as it was.
                if (!playingPlaylist.matches((Object)playlist))
                {
                    if (!playingPlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    // The service's index is used when it points at the service's current item.
                    // Otherwise that item is looked up in the loaded playlist, first as an item
                    // and then by uri. For example, index -1 with a current item of uri "b" found
                    // at position 3 selects track 3.
                    int playerTrack = playingPlaylist.getCurrentIndex();

                    if (playerTrack == -1 ||
                            !AudioItem.areSame(playingPlaylist.getItem(playerTrack), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            playerTrack = loadedPlaylist.indexOf(item);
                            if (playerTrack == -1)
                                playerTrack = loadedPlaylist.indexOfUri(item.uri);
                        }
                        else
                            playerTrack = -1;
                    }

                    // An index that is not found (-1) or out of range leaves the loaded playlist's
                    // own selection unchanged.
                    if (loadedPlaylist.isValidIndex(playerTrack))
                        loadedPlaylist.setCurrentIndex(playerTrack);
                }

                // Copying the state lets the rows of the new instance show the service's play
                // state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, then scrolls to the row
     * saved by savePlaylistState. It then runs the same auto-play check as onServiceConnected, for
     * the case where the service bound before the playlist arrived; clearing the flags keeps a
     * track from starting twice.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(Audio491152.this,
                    (PlaylistAdapter.ItemClickListener)Audio491152.this,
                    (PlaylistAdapter.ItemContextMenuListener)Audio491152.this,
                    playlist, R.layout.audio_list_row_audio491152));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // "listIndex" is written by savePlaylistState on every pause; the default of 0 gives
            // the top of the list on first launch.
            int currentItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(currentItemIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean alreadySamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !alreadySamePlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean alreadySamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !alreadySamePlaylist))
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * The item is read from the adapter at the same index, so the adapter must already hold the
     * playlist. Without an item or a service nothing plays, although the selection has still
     * moved.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null)?
                (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Audio491152.this, audioService.getClass());

            playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing titleView makes bindPlaybackUi take the new track's title from the service
            // instead of keeping the old text.
            titleView = null;

            // If the service is not bound yet, it is bound with the play intent and the UI
            // refreshes in onServiceConnected; when already bound, it refreshes now.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                bindPlaybackUi();
            }
        }
    }

    /**
     * Inflates the control bar and wires clicks, restores the dialog and title state, reads the
     * launch extras, then gets a playlist in one of three ways: waiting on a manager that is
     * already busy, asking the manager to load a saved copy, or building one straight from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Audio491152.this);

        setToolbarTitle(R.string.Audio491152_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            // NO_ID keeps the id declared inside the inflated layout rather than replacing it with
            // a stub-assigned id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
            {
                // Layout resource failed to inflate
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional, since a layout without it leaves the lookup null; a missing
        // control is simply not wired.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // *** RECYCLERVIEW

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // High performance
        recyclerView.setHasFixedSize(true);

        // A vertical linear layout manager; savePlaylistState and refreshPlaylistAdapter read and
        // set its scroll position.
        layoutManager = new LinearLayoutManager(Audio491152.this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
        {
            appNameRes = AppNames.getDefaultId(this);
        }

        // *** APP FLOW CONTROL

        boolean gettingTrackInfo = false;

        // A restart after recreation: the track-info fields, title and refresh flags are restored
        // from the bundle.
        if (savedInstanceState != null)
        {
            // activity restart

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // gettingTrackInfo is true when the info dialog was open, or when a fetch was still
            // running, shown by a parcelled pending item.
            gettingTrackInfo = showingTrackInfo;
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent activityIntent = getIntent();

        if (activityIntent != null)
        {
            // The auto-play track is read only on a fresh start, so a rotation does not start the
            // track again.
            if (savedInstanceState == null)
                autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification =
                    activityIntent.getBooleanExtra("fromNotification", false);
        }

        // For example, a fresh launch from the app list sets this to true, while a launch carrying
        // fromNotification=true or a recreation leaves it false.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Is service already running?
        if (Audio491152_PlaylistManager.isLoadingOrExpanding(this))
        {
            // running, either waiting for a playlist to load or expanding one
            if (savedInstanceState == null)
            {
                // fresh start
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(Audio491152.this, R.array.Audio491152_track_types, R.array.Audio491152_track_files);
            }

            // The spinner is restarted only while the manager is expanding; while it is just
            // loading, the screen waits quietly for the broadcast.
            if (Audio491152_PlaylistManager.isExpanding(Audio491152.this))
                startRefreshProgress();

            // wait for broadcast intent
        }
        else
        {
            // When the manager is idle: an expandable playlist is requested from the saved file
            // with a maximum age of 86400000 ms, one day. While track info is open or being
            // fetched, 0 is passed instead.
            playlistExpandable = Playlist.isExpandable(Audio491152.this,
                    R.array.Audio491152_track_types, R.array.Audio491152_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                long timeLimit = (!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
                loadPlaylist(timeLimit);

                // wait for broadcast intent
            }
            else
            {
                // get embedded playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio491152.this);
                // A playlist that needs no expansion is built here from the four resource arrays
                // and shown at once, without any broadcast round trip.
                expander.playlistKey = "Audio491152/playlist_904866_781143_491152";
                expander = expander.withResources(this,
                        R.array.Audio491152_track_files, R.array.Audio491152_track_titles,
                        R.array.Audio491152_track_descriptions, R.array.Audio491152_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();

        // -1 tells applyThemeColors to take its colours from the toolbar theme until a toolbar
        // swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * The group id carries the action and the item id carries the row index, which
     * onContextItemSelected reads back. The track-info entry is added only when the item exists,
     * and the ringtone entry only on phones.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MI_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isCellularPhone())
        {
            // only a cell phone can have a ringtone
            menu.add(MI_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled)
            menu.add(MI_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmSoundEnabled)
            menu.add(MI_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
        {
            menu.add(MI_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * An item id of -1 carries no row index and goes to super; known groups act on the playlist
     * item at that index, and unknown groups also go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean consumed = true;

        int index = item.getItemId();

        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case MI_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // The item is stored before the progress dialog is shown, because
                            // onPrepareDialog reads pendingItem to start the fetch.
                            pendingItem = audioItem;

                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case MI_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // Write-settings access is checked before storage access; both must be
                        // granted before setRingtone runs.
                        if (canWriteSettings())
                            checkStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                        else
                            requestWriteSettings(PERMISSION_REQUEST_RINGTONE, index);
                    }
                    break;

                case MI_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                            checkStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        else
                            requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                    break;

                case MI_ALARM_SOUND:
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                            checkStoragePermission(PERMISSION_REQUEST_ALARM, index);
                        else
                            requestWriteSettings(PERMISSION_REQUEST_ALARM, index);
                    }
                    break;

                case MI_SHARE:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null)
                            {
                                // The share text comes from describeTrack; an empty result falls
                                // back to the app name.
                                String text = describeTrack(audioItem);

                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppNames.getName(this, appNameRes));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(Audio491152.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio491152.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case MI_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            // Only cacheable, non-live items are downloaded; any other item leaves
                            // this case with nothing done.
                            boolean shouldDownload = audioItem.isCacheable() && !audioItem.type.isLiveStream();

                            if (shouldDownload)
                            {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next. PendingIntents are matched on request code
                                // and intent, not extras, so reusing a code would hand back an
                                // older intent with stale extras.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String itemTitle = audioItem.title;

                                Intent playListIntent = new Intent("com.calletor.kenangan1001.audio.action.PLAY",
                                        null, Audio491152.this, AudioService.class);

                                playListIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", index);
                                playListIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null)
                                    playListIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_ID", currentPlaylist.id);

                                playListIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio491152_PlaylistManager.getPrefix());

                                if (itemTitle != null && !itemTitle.isEmpty())
                                {
                                    playListIntent.putExtra("com.calletor.kenangan1001.extra.TITLE", itemTitle);
                                }

                                // The nested load intent lets the service reload this playlist
                                // from "Audio491152_playlist.json" when the cached file later
                                // starts playing.
                                Intent loadIntent = Audio491152_PlaylistManager.newLoadIntent(
                                        Audio491152.this,
                                        "Audio491152_playlist.json");

                                // lets the service reload the playlist when playback is started later
                                playListIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(Audio491152.this,
                                                RequestCodes.next(),
                                                loadIntent,
                                                0));

                                PendingIntent pendingIntent = PendingIntent.getService(Audio491152.this,
                                        requestCode, playListIntent, 0);

                                if (pendingIntent != null)
                                {
                                    // A bound cache service is called directly. Otherwise the
                                    // service is started with a DOWNLOAD action carrying the uri,
                                    // the autoplay flag and the play PendingIntent, which the
                                    // cache service fires once the download finishes.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem.uri,
                                                false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                        cacheIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    break;
                                }
                                else
                                {
                                    Toast.makeText(Audio491152.this,
                                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    }
                    break;

                case MI_DOWNLOAD_AND_QUEUE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            boolean shouldDownload = audioItem.isCacheable() && !audioItem.type.isLiveStream();

                            if (shouldDownload)
                            {
                                // Queuing only downloads; nothing is set to play afterwards, which
                                // is why AUTOPLAY is false in the fallback intent.
                                if (cacheService != null)
                                {
                                    cacheService.queueDownload(audioItem.uri);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }

                                break;
                            }
                        }
                    }
                    break;

                case MI_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound service; without it this does nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MI_PLAY:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MI_PLAY_CACHED_FILE:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MI_PAUSE:
                    // Pause, stop and reset act only on the row that is the service's current
                    // track in this same playlist.
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                    Audio491152.this, audioService.getClass());

                            startService(serviceIntent);
                        }
                    }
                    break;

                case MI_STOP:
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                    Audio491152.this, audioService.getClass());

                            startService(serviceIntent);
                        }
                    }
                    break;

                case MI_RESET_POSITION:
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean refreshListView = false;

                        // On the playing row, the service seeks to 0 and the cached progress is
                        // zeroed. On any other row, only the cached progress is zeroed. The list
                        // is redrawn whenever something changed.
                        if (samePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            refreshListView = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            refreshListView = true;
                        }

                        if (refreshListView)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case MI_DELETE_FROM_CACHE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            // A bound cache service deletes directly; otherwise a DELETE action is
                            // sent to start it with the uri.
                            if (cacheService != null)
                            {
                                cacheService.deleteFromCache(audioItem.uri);
                                break;
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                                break;
                            }
                        }
                    }
                    break;

                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * Negative positions, such as the -1 RecyclerView uses for an unknown row, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * For example, this returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = true;
        int itemId = item.getItemId();

        switch (itemId)
        {
            // This entry shows a fixed no_current_track message and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(Audio491152.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                // fall through
            case R.id.refresh:
                // Stop and refresh share one case. Stop sends the stop action; refresh saves the
                // list position, then rebuilds the playlist from resources through expandPlaylist.
                if (itemId == R.id.stop)
                {
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio491152.this,
                                audioService.getClass());

                        startService(serviceIntent);
                    }
                }
                else
                {
                    savePlaylistState();
                    expandPlaylist();

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.share:
                String text = "";

                // Share text is built from the first source available. A loaded track in the
                // service gives its title wrapped in listening_to, followed by the uri for remote
                // items. Failing that, the local current item goes through describeTrack.
                // Otherwise the app name is used.
                if (audioService != null && audioService.hasTrack())
                {
                    String songName = audioService.getTrackTitle();

                    if (songName != null && songName.length() > 0 &&
                            !songName.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, songName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote())
                    {
                        String urlString = audioItem.uri;

                        if (text.length() > 0)
                            text += " ";

                        text += urlString;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppNames.getName(this, appNameRes));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.repeat_mode_off:
                // Repeat menu entries need a playlist; without one, the item is passed on to
                // super.
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    consumed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    consumed = false;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle entries leave consumed false after applying the mode, so super also
                // receives the item.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            default:
                consumed = false;
        }

        return (consumed) ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The share item is forced into the action bar or removed, depending on shareMenuVisible. The
     * refresh item is kept only when needRefresh is set, and its reference is stored so that a
     * spinner requested earlier can be shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        boolean called;

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh action is only offered for expandable playlists
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
                startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the menu, with false as its third argument.
        called = super.onCreateOptionsMenu(inflater, menu, false);
        return called;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout once the delayed ad load fires.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * A light colour of -1 means no swatch, so the control bar keeps its background. The dark
     * colour, possibly -1, goes to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor)
    {
        if (lightColor != -1)
        {
            toolbarColor = lightColor;

            LinearLayout musicControlsLayout = (LinearLayout)
                    findViewById(R.id.music_controls);

            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(darkColor);
    }

    /**
     * For colour -1, the primary colour of the toolbar theme becomes active; if the theme
     * attribute resolves to 0, activeColor keeps its previous value. The inactive colour is
     * derived from the same theme, or equals the active colour without a theme. Transport buttons
     * and texts get the active tint, and the two mode indicators the inactive tint.
     */
    private void applyThemeColors(int color)
    {
        ImageView imageView;
        TextView textView;

        if (color == -1)
        {
            // take the color from the toolbar theme
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);

        imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null)
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null)
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        // The indicators start with the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint for the matching modes.
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Dialogs are created once per id and reused until removeDialog. prepareTrackInfoDialog and
     * the cancel handler remove them, so the next showDialog builds a fresh one. The track-info
     * view is kept in trackInfoView so that onPrepareDialog can fill it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog progressDialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running task and removes the dialog, so the next
                        // request starts with a new progress dialog. When no task is set,
                        // cancelling changes nothing here.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean consumed = false;

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeSubMenu != null)
            {
                ShuffleMode mode = getShuffleMode();
                int shuffleItemId =
                        mode == ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem activeItem =
                        shuffleModeSubMenu.findItem(shuffleItemId);

                if (activeItem != null)
                {
                    activeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();

            if (repeatModeSubMenu != null)
            {
                RepeatMode mode = getRepeatMode();

                int repeatItemId;
                switch (mode)
                {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem activeItem =
                        repeatModeSubMenu.findItem(repeatItemId);

                if (activeItem != null)
                {
                    activeItem.setChecked(true);
                }
            }
        }

        consumed = super.onPrepareOptionsMenu(menu);
        return consumed;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is parcelled so that onCreate knows a fetch was running. The scroll offset
     * is read from the live view only while the dialog shows; otherwise the last stored offset is
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache service and registers its receiver, binds AudioService with a START intent
     * unless a bind is already bound or pending, and registers the three other receivers. Every
     * registration is guarded by a null check, and onStop clears each reference so the next
     * onStart registers again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.screenBroadcasts());
        }

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent intent =
                    new Intent("com.calletor.kenangan1001.audio.action.START", null,
                            Audio491152.this, AudioService.class);
            intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.calletor.kenangan1001.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calletor.kenangan1001.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.calletor.kenangan1001.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.calletor.kenangan1001.Audio491152.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.calletor.kenangan1001.Audio491152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio491152.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio491152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calletor.kenangan1001.Audio491152.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // The UI is refreshed at once. It is refreshed again in onServiceConnected once the
        // service becomes available.
        bindPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Runs only for expandable playlists, where the manager's stored status decides: EXPANDED
     * rebuilds the playlist from resources, SAVED reloads the file with a one-day maximum age, and
     * any other status leaves the screen as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            // Determine playlist availability
            PlaylistStatus playlistStatus = Audio491152_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Undoes onStart in roughly reverse order: receivers off, cache service unbound, playlist
     * saved unless the manager is already saving or expanding, cache sync cancelled, audio service
     * unbound when bound or pending, views forgotten and spinner stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (playlistExpandable && !Audio491152_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarting)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * The scroll position and playback snapshot are saved on every pause, before any later stop or
     * destruction.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * The info task is cancelled before super so its callback does not post work to a finishing
     * activity.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Runs off the main thread and reads the activity's fields directly, reconciling each track's
     * cache record with the files and the player. Without a bound service, only the file checks
     * run. It returns whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio491152 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null)
            {
                boolean keepCache = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean alreadySamePlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead. Since currentPreparingStreaming also requires alreadySamePlaylist,
                    // no track of this list counts as current then.
                    AudioItem serviceItem = (alreadySamePlaylist)?
                            audioService.getCurrentItem() : AudioItem.empty();

                    boolean currentPreparingStreaming;
                    int trackCount = playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount;
                         trackIndex++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null)
                        {
                            String url = item.uri;

                            boolean sameTrack = item.matches(serviceItem);

                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                boolean cachedFileExists = false;

                                // A record flagged as downloaded whose file is gone loses the
                                // flag. With caching disabled, keepCache is false, so every such
                                // record loses it.
                                if (cacheItem.downloaded)
                                {
                                    cachedFileExists = keepCache
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService.getCachedPath(
                                            cacheItem.fileName))).exists();

                                    if (cachedFileExists == false)
                                    {
                                        // Cached file is missing
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    cachedFileExists = keepCache
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService.getCachedPath(
                                            cacheItem.fileName))).exists();

                                    if (cachedFileExists)
                                    {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState trackCacheState = cacheItem.state;

                                // With auto-download on, queued cacheable non-live items are
                                // handed to the download queue.
                                if (autoDownload && trackCacheState == CacheItem.CacheState.QUEUED)
                                {
                                    boolean shouldDownload = item.isCacheable() && !item.type.isLiveStream();

                                    if (shouldDownload)
                                    {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (trackCacheState == CacheItem.CacheState.PLAYING ||
                                        trackCacheState == CacheItem.CacheState.STREAMING)
                                {
                                    currentPreparingStreaming = (alreadySamePlaylist && sameTrack);
                                    if (!currentPreparingStreaming)
                                    {
                                        // Reset status so this item will not look like it's playing anymore
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            currentPreparingStreaming = (alreadySamePlaylist &&
                                    sameTrack);

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A stopped current track keeps its record
                            // unchanged.
                            if (currentPreparingStreaming)
                            {
                                CacheItem.CacheState cacheState;

                                if (audioService.isPlaying())
                                {
                                    // Playing

                                    if (audioService.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;

                                    activity.cacheService.setItemStatus(url, cacheState);
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    // Paused

                                    cacheState = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setItemStatus(url, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int trackCount = playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount;
                         trackIndex++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                boolean cachedFileExists = false;

                                if (cacheItem.downloaded)
                                {
                                    cachedFileExists = keepCache
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService.getCachedPath(
                                            cacheItem.fileName))).exists();

                                    if (cachedFileExists == false)
                                    {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    cachedFileExists = keepCache
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService.getCachedPath(
                                            cacheItem.fileName))).exists();

                                    if (cachedFileExists)
                                    {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result_cast)
        {
            Boolean result = (Boolean)result_cast;

            // A cancelled sync skips the redraw; the newer sync started in its place does it
            // instead.
            if (!isCancelled())
            {
                if (result && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The seek bar is looked up on every call. When this playlist plays, the bar, title, times and
     * buttons are set from the service and a seek listener is attached. Otherwise the bar is
     * disabled and the screen shows no_track with zero times.
     */
    private void bindPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                int trackLength = audioService.getDuration();
                // The bar uses the duration as its maximum, so positions from getPosition and seek
                // broadcasts map onto it directly.
                seekBar.setMax(trackLength);

                // The title is replaced only when there is no view yet, no status, or the status
                // is no_track. An error or now-playing text therefore stays, unless playTrack
                // cleared titleView to force a refresh.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    String titleString = audioService.getTrackTitle();
                    setTrackTitle(titleString);
                }

                int currentTime = audioService.getPosition();

                if (currentTime != -1)
                {
                    seekBar.setProgress(currentTime);
                    String s = TimeFormatter.format(currentTime);
                    Audio491152.this.setCurrentTime(s);

                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();
                String timeString = (totalTime != -1) ?
                        TimeFormatter.format(totalTime) : "0:00";
                Audio491152.this.setTotalTime(timeString);

                // This starts the once-a-second progress updates, which then repost themselves
                // while playback continues.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek, and only when the service plays this playlist;
                    // otherwise just the label follows the thumb.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        String s = TimeFormatter.format(progress);
                        Audio491152.this.setCurrentTime(s);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause when this playlist is playing, play in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean show = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * If the refresh menu item exists, its action view is expanded now. Otherwise the request is
     * recorded in progressPending, and onCreateOptionsMenu shows the spinner once the item is
     * created.
     */
    private void startRefreshProgress()
    {
        boolean pending = true;

        if (refreshItem != null)
        {
            pending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        progressPending = pending;
    }

    /**
     * Clears progressPending as well, so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the call returns -1,
     * together with the playlist's playback state name and current index. refreshPlaylistAdapter
     * reads listIndex back to restore the scroll.
     */
    private void savePlaylistState()
    {
        if (layoutManager == null)
            return;

        int currentItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentItemIndex == -1)
            currentItemIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", currentItemIndex);

                if (playlist != null)
                {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEditor.commit();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * The same listener serves OK and Cancel, so callers must check which; a dismissal without a
     * button goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                          DialogInterface.OnClickListener listener,
                                          DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(Audio491152.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty text is ignored, and a single Toast is created lazily and reused.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the uri for
     * remote items, and wraps the result in the listening_to string. For example, title "Rain",
     * artist "Ann", no album and year "1999" gives "Rain (Ann, 1999)". With no title, the uri
     * alone is used; a null item gives listening_to with an empty string.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = null;
            String artist = null;
            String album = null;
            String year = null;
            boolean artistHasText;
            boolean albumHasText;
            boolean yearHasText;

            String nl = ", ";

            title = item.title;
            artist = item.artist;
            album = item.album;
            year = item.year;

            if (title != null && title.length() > 0)
            {
                artistHasText = (artist != null && artist.length() > 0);
                albumHasText = (album != null && album.length() > 0);
                yearHasText = (year != null && year.length() > 0);

                if (artistHasText || albumHasText || yearHasText)
                {
                    StringBuilder info = new StringBuilder();

                    info.append(title).append(" (");

                    if (artistHasText)
                    {
                        info.append(artist);

                        if (albumHasText)
                            info.append(nl).append(album);

                        if (yearHasText)
                            info.append(nl).append(year);
                    }
                    else if (albumHasText)
                    {
                        info.append(album);

                        if (yearHasText)
                            info.append(nl).append(year);
                    }
                    else if (yearHasText)
                    {
                        info.append(year);
                    }

                    info.append(")");
                    title = info.toString();
                }

                // Remote items get their uri appended after a space, so the shared text carries a
                // playable address.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";

                    text = title + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }
}
