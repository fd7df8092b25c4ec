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
 * Serves as click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps on rows and buttons all arrive in this one instance.
 */
public class Audio474997
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    // Controller variables
    private Playlist playlist;
    /**
     * Item whose track info is being fetched for dialog 3; non-null means a request is in flight.
     * It is saved in instance state, and onCreate treats a restored value as pending track info,
     * which switches any playlist load it sends from a one-day maximum age to zero.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata fetch (stream, asset or remote); cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfoDialog and cancelTrackInfoRequest
     * once a result or failure arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * -1 until AppNames.getDefaultId runs in onCreate.
     */
    int appNameVariant = -1;
    /**
     * Tint for play, pause, previous, next, the title, both time labels and any active shuffle or
     * repeat indicator. applyThemeColors replaces this initial value with the toolbar swatch or
     * the theme's primary color, and keeps it only when neither is available.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors sets it equal to
     * primaryColor first and replaces it with the theme's secondary color when the toolbar theme
     * attribute resolves.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Last toolbar swatch color other than -1, painted as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Flags for the optional context-menu entries and the share action item; each starts true and
     * nothing in this class assigns them again, so among the sound and share entries only the
     * ringtone one can be left out, when hasPhoneService is false.
     */
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True only for a fresh launch that did not come from a notification; it asks for track 0 to
     * start once both the playlist and the service exist, and is cleared by whichever of
     * refreshPlaylistAdapter or onServiceConnected first finds both available.
     */
    private boolean shouldAutoPlay;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It takes precedence over
     * shouldAutoPlay and is reset to -1 after one attempt, whether or not the track was actually
     * started.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Sound type request code (1 ringtone, 2 notification, 3 alarm) and track index held while the
     * user passes through the write-settings screen or the storage permission prompt. -1 means
     * nothing is pending; each completed path, granted or refused, resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean retainingInstance;
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private SyncCacheTask cacheTask;
    /**
     * Reused by showToast, so consecutive shuffle or repeat messages update one Toast object
     * instead of creating a new one each time.
     */
    private Toast toast = null;

    // Constants
    private static final long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;

    // Broadcast receiver variables
    private LocalBroadcastManager broadcastManager;
    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop;
     * a null field therefore means not registered, which keeps a second onStart from registering
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Track info dialog variables
    int trackInfoScrollY;
    /**
     * True while the track info dialog (id 2) should be on screen; the dialog's OK and cancel
     * handlers clear it. It is saved across restarts so onPrepareDialog still fills the views, and
     * onSaveInstanceState only records the scroll offset while it is true.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Text shown in the track info dialog; an empty or null value hides that row's heading,
     * divider and text. All six values are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Compared by isDifferentFromLastHtml with a live stream's uri; a match makes dialog 3 show
     * empty metadata at once instead of fetching. It is saved and restored under the LastBad7Html
     * key.
     */
    volatile String lastHtml;

    // Open playlist variables
    private boolean playlistExpandable;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, non-null only after onCreateOptionsMenu kept it; the spinner is shown
     * by expanding its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists, either
     * restored from the bundle or computed in onCreate.
     */
    private boolean needRefresh;
    /**
     * Set when a spinner was requested before the menu existed; onCreateOptionsMenu starts it once
     * refreshMenuItem is found, and it survives restarts through the bundle.
     */
    private boolean refreshPending;
    /**
     * Copy of the last text passed to setTrackTitleText. Comparing it with the no_track string
     * tells whether a real title or the placeholder is showing, which decides whether a stop
     * blanks the title.
     */
    private String statusText;

    // Audio service variables
    private boolean serviceBinding;
    /**
     * serviceBinding means bindService was called and onServiceConnected has not run yet;
     * serviceBound means connected. onStart binds only when both are false, and onStop unbinds
     * when either is true.
     */
    private boolean serviceBound;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; it stays set
     * after onStop unbinds, so most uses check it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private CacheBinding cacheHandle;
    /**
     * Bound cache service; when it is null, the download, queue and delete actions fall back to
     * start-service intents carrying the track uri.
     */
    private AudioCacheService audioCacheService;
    /**
     * Result of bindService in onStart, set again on connection and cleared on disconnect or in
     * onStop; it guards the unbind in onStop.
     */
    private boolean cacheBound;

    // Controls
    private SeekBar seekBar;
    /**
     * Views are looked up lazily and cached; onStop clears titleView and seekBar so the next use
     * looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Phase of the pause blink, which is applied to the current-time view, not the title: the
     * blink runnable shows or hides the view by this flag and then flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Updates the controls from AudioService broadcasts; onStart registers it for the state,
     * position, now-playing text, track change and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every action is ignored, errors included, unless the service is bound and holds the
            // same playlist as this screen.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            else if ("com.calletor.kenangan1001.broadcast.STATE_CHANGED".equals(action))
            {
                String stateAsString = intent.getStringExtra("com.calletor.kenangan1001.extra.STATE");
                intent.getIntExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the extra is missing or names no PlaybackState constant;
                // constants other than the four cases below reach only the list refresh after the
                // switch.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateAsString);
                switch (newState)
                {
                    case Stopped:
                    {
                        // onStop nulls seekBar, so it may need looking up again here.
                        if (seekBar == null)
                        {
                            //noinspection CastToConcreteClass
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();

                        // A stop blanks the title unless the no_track placeholder is showing, so
                        // the placeholder text stays visible.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }

                        break;
                    }

                    // refreshPlaybackControls rereads duration and position, reinstalls the seek
                    // listener and posts the progress runnable while playing.
                    case Playing:
                    {
                        refreshPlaybackControls();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();

                        break;
                    }

                    // Preparing resets the bar and clock to zero and shows the pause button, since
                    // updatePlayPauseVisibility(true) hides play whenever this playlist is the
                    // service's.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getTrackTitle());
                        }

                        updatePlayPauseVisibility(true);
                        stopTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Paused starts the blink on the current-time view; Playing, Preparing and
                    // Stopped each stop it and leave the view visible.
                    case Paused:
                    {
                        updatePlayPauseVisibility(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    }
                }

                // Every state change redraws the rows so their per-track state follows the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.calletor.kenangan1001.broadcast.POSITION_CHANGED".equals(action))
            {
                // Defaults to 0 when the extra is missing; the clock is formatted by TimeFormatter
                // from the same value the bar receives.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.calletor.kenangan1001.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newTitle = intent.getStringExtra("com.calletor.kenangan1001.extra.NOW_PLAYING_TEXT");

                // An empty title falls back to the no_track text. A non-empty title becomes an
                // empty string while the service is stopped and a real title is showing; for
                // example, stopped with statusText "Song A" and new text "Song B" leaves the title
                // blank.
                if ((newTitle == null) || (newTitle.length() == 0))
                {
                    newTitle = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    newTitle = "";
                }

                setTrackTitleText(newTitle);
            }
            else if ("com.calletor.kenangan1001.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do on a track change
            }
            else if ("com.calletor.kenangan1001.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.calletor.kenangan1001.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the cache broadcasts listed by AudioCacheService.screenBroadcasts, registered only
     * between onStart and onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any cache event redraws the rows first, so download and status changes show even
            // when no sync is started.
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
        // cancel(true) also interrupts the worker; the loop checks isCancelled for each track, and
        // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a
        // cancelled sync does not refresh the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new SyncCacheTask();
        // The activity reference must be set before execute because doInBackground reads the
        // playlist, both services and the list view through it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Applies the outcome of the playlist manager's load, expand, save and error broadcasts to
     * this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean samePlaylist;

            if ("com.calletor.kenangan1001.Audio474997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same one, false when audioService is null.
                samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Saved modes win over whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio474997_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist moves the loaded playlist's current index to the track
                    // the service is playing and hands the service the new object.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Only the load path writes back to the file; the expand request already asks
                    // for saving through SAVE_AFTER_EXPANDING.
                    savePlaylistToFile();

                    // samePlaylist can only be true when audioService is set, so the calls below
                    // do not meet a null service.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the playback controls for the loaded playlist
                    refreshPlaybackControls();

                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.calletor.kenangan1001.Audio474997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved file was loaded, the manager is asked to rebuild the playlist from
                // the resource arrays.
                expandPlaylist();
            }
            else if ("com.calletor.kenangan1001.Audio474997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing
            }
            else if ("com.calletor.kenangan1001.Audio474997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio474997_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even if the manager had no playlist to hand over.
                stopRefreshSpinner();
            }
            else if ("com.calletor.kenangan1001.Audio474997.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error changes the screen, by stopping the spinner; load and
                // save errors are received and ignored.
                String statusString = intent.getStringExtra("com.calletor.kenangan1001.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Receives the ringtone service's success and error actions; neither branch changes this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do once the sound is set
            }
            else if ("com.calletor.kenangan1001.SetRingtoneService.ERROR".equals(action))
            {
                // Errors are not shown here
            }
        }
    }

    /**
     * The runnable flips the current-time view between visible and invisible on each run;
     * BlinkController decides when it runs. stopTitleBlink stops it and forces the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * (dialog updates, track info fallbacks and errors) run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Updates bar and clock from the service and reposts itself every 1000 ms only while the
     * service reports playing, so it stops by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ((audioService != null) && (seekBar != null))
            {
                int currentPosition = audioService.getPosition();

                // -1 means the service has no position; the clock then shows 0:00.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio474997_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Evaluates to "audio_event": "Audio" lower-cased to "audio", plus "_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * -1 means no toolbar color, which leaves the controls' background as it is; the detail color
     * is passed on even when it is -1, and applyThemeColors then falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar, int detail)
    {
        if (toolbar != -1)
        {
            toolbarColor = toolbar;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null)
            {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(detail);
    }

    /**
     * Recomputes both tints and applies them. Example: with tint -1 and a toolbar_theme attribute
     * present, primary comes from the themed context and secondary from the theme given that
     * primary; with no attribute, primary keeps its previous value and secondary equals primary.
     */
    private void applyThemeColors(int toolbarTint)
    {
        // Determine primary color
        if (toolbarTint == -1)
        {
            // No toolbar color yet, fall back to theme primary color
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        }
        else
        {
            // Toolbar color is available, use it as primary color
            primaryColor = toolbarTint;
        }

        // Determine secondary color from the toolbar theme
        secondaryColor = primaryColor;
        // The attribute is resolved again so the secondary color is derived even when a toolbar
        // tint was given.
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), primaryColor);
        }

        // Now apply the colors
        ImageView imageView = (ImageView)findViewById(R.id.play);
        // Playback buttons, title and time labels take the primary tint; views missing from the
        // inflated layout are skipped.
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start with the secondary tint; updateShuffleIcon and
        // updateRepeatIcon switch them to primary for an active mode.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }


        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Needs both the blinker and the view; forcing VISIBLE afterwards keeps the clock from staying
     * hidden when the blink stops in its invisible phase.
     */
    private void stopTitleBlink()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the playlist to the list, restores the saved scroll row, then makes the single
     * autoplay attempt if both playlist and service exist. Example: autoPlayTrack 3 with a stopped
     * service plays track 3 and resets autoPlayTrack to -1; a service paused on this same playlist
     * stays paused, but autoPlayTrack is still reset.
     */
    private void refreshPlaylistAdapter()
    {
        if (playlistView == null)
        {
            return;
        }

        // The adapter is created only once; later calls swap the playlist into the existing
        // adapter.
        if (playlistView.getAdapter() == null)
        {
            // Set the adapter
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio474997));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll row comes from the activity's own preferences (getPreferences), a different
        // file from getPrefs; savePlaylistPosition writes it there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If the service is not bound yet, the autoplay decision waits for onServiceConnected,
        // which applies the same rule.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service reports isStopped, or when it is paused on a
                // different playlist. A pause on this same playlist is left alone.
                if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (shouldAutoPlay)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                return;
            }

            // Reached after either autoplay branch, so both requests are used up by one attempt.
            shouldAutoPlay = false;
        }
    }

    /**
     * Builds the controls, restores saved state, then either sends a playlist load, builds the
     * playlist from resources at once, or waits for a load or expansion already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio474997_activity_title);

        // The stub is replaced by the music_controls layout; with NO_ID the inflated view keeps
        // the id from its own layout instead of taking the stub's.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button shares this activity as click listener; onClick tells them apart by
        // view id.
        if (playButton == null)
        {
            //noinspection CastToConcreteClass
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            //noinspection CastToConcreteClass
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        //noinspection CastToConcreteClass
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        //noinspection CastToConcreteClass
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        //noinspection CastToConcreteClass
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        //noinspection CastToConcreteClass
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The list view is used without null checks in many methods, so the layout must contain
        // the recycler id.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        // Linear layout manager for the vertical list
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Only assigned while still -1.
        if (appNameVariant == -1)
        {
            appNameVariant = AppNames.getDefaultId(this);
        }

        // Whether track info was showing or being fetched before the restart
        boolean trackInfoPending = false;
        // trackInfoPending becomes true when the info dialog was showing or a fetch was in flight
        // before the restart.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back on the title at once, before the service
            // reconnects.
            if (statusText != null)
            {
               setTrackTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Examples: a rotation restores a bundle, so false; a launch from the notification passes
        // fromNotification, so false; only a plain first launch sets it.
        shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading or expanding, no new request is sent; the running
        // one reports back through PlaylistManagerReceiver.
        if (!Audio474997_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable means the track arrays need the manager; the loaded playlist then arrives
            // later by broadcast, and playlist stays null until then.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio474997_track_types, R.array.Audio474997_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // Load the playlist from an external file
                long millisecsBeforeExpanding = 0L;
                // The load normally allows a one-day maximum age; it uses zero when track info was
                // showing or pending.
                if (!showingTrackInfo && !trackInfoPending)
                {
                    millisecsBeforeExpanding = MILLISECS_PER_DAY;
                }

                loadPlaylistIfStale(millisecsBeforeExpanding);
            }
            else
            {
                // Non-expandable: the playlist is built synchronously from the four resource
                // arrays with the saved modes, and the manager is not involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio474997/playlist_904866_781143_474997";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio474997_track_files, R.array.Audio474997_track_titles, R.array.Audio474997_track_descriptions, R.array.Audio474997_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else // already loading or expanding
        {
            // On a fresh create the flags are derived here; after a restart they already came from
            // the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio474997_track_types, R.array.Audio474997_track_files);
                needRefresh = playlistExpandable;
            }

            // If the menu does not exist yet this only sets refreshPending.
            if (Audio474997_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad now
        //noinspection FieldAccessNotGuarded
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Apply accent color from theme as initial value
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Now is a good time to load the ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Keeps the share item as an always-shown action with its icon, or removes it; the refresh
     * item is kept only when needRefresh, and a spinner requested earlier is started now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries from the saved preferences rather than from the playlist object.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null)
        {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the on entry.
                MenuItem selectedItem = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null)
        {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null)
            {
                // selectedItemId starts on the off entry so an unlisted mode still checks
                // something.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selectedItem = submenu.findItem(selectedItemId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * covered true means the item was handled here; false passes it on to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean covered = true;

        switch (item.getItemId())
        {
            // Saves the scroll row first, then asks the manager to rebuild the playlist from
            // resources and starts the spinner.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // This item only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The shuffle items are also passed on to the superclass
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                covered = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                covered = false;
                break;

            // Repeat entries are handled here only when a playlist exists; otherwise the
            // superclass gets them.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    covered = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    covered = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    covered = false;
                }
            break;

        // Sends the service's stop action when one is set; otherwise nothing happens, and the item
        // still counts as handled.
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

            // Builds share text from the service's current track when it has one, else from the
            // playlist's current item, else from the app name.
            case R.id.share:
            {
                String linkText = "";
                // Example: title "Song" on a remote item gives the listening_to text for "Song", a
                // space, then the item's uri; a local item gives only the first part. A title
                // equal to no_track is left out.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        linkText = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote())
                    {
                        if (linkText.length() > 0)
                        {
                            linkText += " ";
                        }

                        linkText += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Used only when the service has no track but the playlist has a current
                    // index.
                    linkText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // The fallback names the app, using the variant chosen in onCreate.
                if (linkText.length() == 0)
                {
                    linkText = getString(R.string.listening_to, AppNames.getName(this, appNameVariant));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
                startActivity(shareIntent);
                break;
            }

            default:
                covered = false;
                break;
        }

        return covered || super.onOptionsItemSelected(item);
    }

    /**
     * Menu item ids carry the row index and group ids the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share). An invalid index or a missing playlist leaves the menu
     * empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if ((playlist == null) || !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only for an existing item.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The group id tells onContextItemSelected which action was chosen

        if (ringtoneEnabled && hasPhoneService())
        {
            // The ringtone entry needs a phone; devices reporting PHONE_TYPE_NONE do not get it.
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id; the item id is the row index set in onCreateItemContextMenu.
     * Groups 11 to 19 are not added by onCreateItemContextMenu but are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int adapterPosition = item.getItemId();
        if (adapterPosition == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 is what
        // starts the fetch.
        if (item.getGroupId() == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(adapterPosition);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();

                    gettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        Intent intent;

        // Groups 1-3 double as permission request codes: ringtone, notification and alarm
        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneEnabled)
                {
                    // On Android M and later without the write-settings grant, the user is asked
                    // first; the chosen code and row wait in the pending fields until
                    // onActivityResult sees request code 50.
                    if (!canWriteSystemSettings())
                    {
                        requestWriteSettingsAndSetSound(1, adapterPosition);
                    }
                    else
                    {
                        requestPermissionAndSetSound(1, adapterPosition);
                    }

                    return true;
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (!canWriteSystemSettings())
                    {
                        requestWriteSettingsAndSetSound(2, adapterPosition);
                    }
                    else
                    {
                        requestPermissionAndSetSound(2, adapterPosition);
                    }

                    return true;
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (!canWriteSystemSettings())
                    {
                        requestWriteSettingsAndSetSound(3, adapterPosition);
                    }
                    else
                    {
                        requestPermissionAndSetSound(3, adapterPosition);
                    }

                    return true;
                }
                break;

            // Shares one track's text; a missing item or playlist shows an error toast, and the
            // item still counts as handled.
            case 4:
                if (shareEnabled)
                {
                    intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(adapterPosition);
                        if (audioItem != null)
                        {
                            String linkText = buildNowPlayingText(audioItem);
                            if (linkText.length() == 0)
                            {
                                linkText = getString(R.string.listening_to, AppNames.getName(this, appNameVariant));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, linkText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }

                    return true;
                }
                break;

            // Downloads a cacheable, non-live track and hands the cache service a PendingIntent
            // that starts it playing. The play intent carries the row, playlist id, manager prefix
            // and title, plus a second PendingIntent that loads the saved playlist file.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(adapterPosition);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Fresh request codes keep the two PendingIntents apart, since
                        // PendingIntent.getService returns an existing one for an equal intent
                        // with the same code, and extras do not count toward equality.
                        int code = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.calletor.kenangan1001.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", adapterPosition);
                        playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_MANAGER_PREFIX", Audio474997_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.calletor.kenangan1001.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio474997_PlaylistManager.createLoadIntent(this, "Audio474997_playlist.json");
                        playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // A null PendingIntent shows the audio service error and ends the handling
                        // here.
                        PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // Bound: direct call; unbound: the same request goes as a DOWNLOAD
                            // intent with AUTOPLAY true.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                // Consumed even when the item was not cacheable.
                return true;

            // Queues a download without autoplay; items that are not cacheable or are live fall
            // through to the final return and are still consumed.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(adapterPosition);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            // Queue up the download via an intent when not bound to the audio cache service
                            intent = new Intent("com.calletor.kenangan1001.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.calletor.kenangan1001.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Cancel works only while the cache service is bound; otherwise it falls through to
            // the final return.
            case 13:
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(adapterPosition);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
                // Intentionally fall through
            case 15:
                playTrackAt(adapterPosition);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;

            case 16:
                // Pause applies only when the service is playing this playlist and the index can
                // be played. startPosition and the autoplay flag are reset before the intent goes
                // out.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;

            // Same conditions as the pause case, but sends the stop action.
            case 17:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;

            // Restarts a track from 0. The current track of this playlist is also sought to 0 on
            // the service; any other track only has its cache progress reset, which needs the
            // bound cache service.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean reloadNeeded = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(adapterPosition), 0);
                        }
                        reloadNeeded = true;
                    }
                    else if (audioCacheService != null)
                    {
                        String url = playlist.getUri(adapterPosition);
                        audioCacheService.setItemProgress(url, 0);
                        reloadNeeded = true;
                    }

                    // The list is redrawn only after a reset; with no adapter the item falls to
                    // the final return.
                    if (reloadNeeded)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file, directly when bound or through a DELETE intent otherwise.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(adapterPosition);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }

                        intent = new Intent("com.calletor.kenangan1001.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.calletor.kenangan1001.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Items of the known groups are consumed even when nothing was done
        return true;
    }

    /**
     * Dialog 2 shows track info and dialog 3 the fetch progress. These managed dialogs are kept
     * after creation, so later content changes go through onPrepareDialog, or through removeDialog
     * to force a new creation.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case 2: // track info
            {
                // The new view replaces the field on each creation, so prepareTrackInfoDialog
                // removes dialog 2 to get a fresh one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            // OK and cancel both clear the flag, so onPrepareDialog stops filling
                            // the view and onSaveInstanceState stops recording its scroll offset.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            case 3: // getting track info
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling mid-fetch cancels the task and forgets the item; removeDialog
                        // makes the next showDialog(3) build a new dialog.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;

                            removeDialog(3);
                        }
                    }
                });

                return progress;
            }

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Negative positions, such as NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Binds both services and registers all four receivers; each guard flag keeps a repeated call
     * from binding or registering twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // cacheBound keeps bindService's result, so a failed bind is not unbound in onStop.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.screenBroadcasts());
        }

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // Marked before binding so playTrackAt and onStop know a bind is outstanding.
            serviceBinding = true;
            Intent intent = new Intent("com.calletor.kenangan1001.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.broadcast.STATE_CHANGED");
            filter.addAction("com.calletor.kenangan1001.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calletor.kenangan1001.broadcast.POSITION_CHANGED");
            filter.addAction("com.calletor.kenangan1001.broadcast.TRACK_CHANGED");
            filter.addAction("com.calletor.kenangan1001.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calletor.kenangan1001.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calletor.kenangan1001.Audio474997.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calletor.kenangan1001.Audio474997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calletor.kenangan1001.Audio474997.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calletor.kenangan1001.Audio474997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calletor.kenangan1001.Audio474997.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this shows the stopped, no-track state.
        refreshPlaybackControls();
    }

    /**
     * Undoes onStart: receivers are unregistered, both services unbound and the sync task
     * cancelled; an expandable playlist is saved unless the manager is already saving or
     * expanding.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (playlistExpandable && !Audio474997_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind is outstanding; audioService keeps its reference until
        // onDestroy.
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear view references
        titleView = null;
        seekBar = null;

        // Also clears refreshPending, so a spinner request does not survive the stop.
        stopRefreshSpinner();
    }

    /**
     * The keys written here match the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the info dialog shows; otherwise onCreate falls
        // back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Play, pause and stop go to the service as intents; previous and next go to the service only
     * while it holds this playlist, and otherwise only move the local index.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 without a playlist.
                    playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.calletor.kenangan1001.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.prev:
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    // Without the service on this playlist, the local index moves and the rows
                    // redraw; nothing starts playing.
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            case R.id.indicator_shuffle:
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll row, playback state and current index each time the screen pauses.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * For expandable playlists, a manager status of EXPANDED asks for a new expansion, and SAVED
     * asks for a reload if the file is older than a day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio474997_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(MILLISECS_PER_DAY);
            }
        }
    }

    /**
     * Cancels any track-info fetch and drops the service reference; the bindings were already
     * released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Nothing to be done here
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm for the stored row. Example: code 2
     * granted sets a notification sound for pendingTrackIndex; a denied or cancelled request,
     * which gives an empty result array, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, handled or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent receivedIntent)
    {
        // 50 is the request code of the write settings screen
        if (requestCode == 50)
        {
            // Back from the settings screen: if the grant is now present, the stored pair goes on
            // to the storage permission step; otherwise the request is dropped.
            if (canWriteSystemSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    requestPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, receivedIntent);
    }

    /**
     * Marks that an instance is being retained for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Moves the playlist to the row, then hands the service this playlist and a PLAY intent for
     * that index. Nothing is sent when the adapter has no item there or audioService is null, but
     * the index has still moved.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem)((PlaylistAdapter)adapter).getItem(position) : null;
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.calletor.kenangan1001.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Make sure we don't display a stale value next time
            titleView = null;

            // After onStop the reference remains while the binding is gone, so the play intent is
            // also used to bind again; onServiceConnected then refreshes the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackControls();
            }
        }
    }

    /**
     * Copies the service's state into bar, clock and title when it holds this playlist; otherwise
     * resets everything to the stopped, no-track state. Example: duration 200 and position 50 give
     * max 200, progress 50 and both times formatted.
     */
    private void refreshPlaybackControls()
    {
        // Looked up every time, since onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        boolean playingCurrentPlaylist = (audioService != null) && isPlayingCurrentPlaylist();
        if (playingCurrentPlaylist)
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is left alone when a cached view shows a real title; otherwise it is
                // taken from the service, as after onStop or playTrackAt nulled titleView.
                if ((titleView != null) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                }
                else
                {
                    setTrackTitleText(audioService.getTrackTitle());
                }

                String currentTime = "0:00";
                // A -1 position sets the bar to 0 and keeps 0:00.
                int progress = audioService.getPosition();
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    currentTime = TimeFormatter.format(progress);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                setCurrentTimeText(currentTime);

                String totalTime = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    totalTime = TimeFormatter.format(duration);
                }
                setTotalTimeText(totalTime);

                // Make sure the seek bar will continue to increment
                if (audioService.isPlaying())
                {
                    // Keeps the progress loop running while playing; the loop ends by itself once
                    // playback stops.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the service holds this playlist; the clock
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && (audioService != null))
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseVisibility(audioService.isPlaying());
        }
        else
        {
            // Nothing is currently playing
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            stopTitleBlink();

            // Refresh the list display
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks the view up once and caches it; a missing view is skipped.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            //noinspection CastToConcreteClass
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            //noinspection CastToConcreteClass
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows exactly one of play and pause. Example: playing true while the service holds another
     * playlist shows play, since only this playlist's playback counts.
     */
    private void updatePlayPauseVisibility(boolean playing)
    {
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            //noinspection CastToConcreteClass
            playButton = (ImageButton)findViewById(R.id.play);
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
            //noinspection CastToConcreteClass
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

    /**
     * statusText is updated even when the view is missing, so the text survives save and restore.
     */
    private void setTrackTitleText(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            //noinspection CastToConcreteClass
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Hands the manager a playlist built with the key, source, saved modes and owner class but
     * without the resource arrays, which travel as resource ids in the intent.
     * PlaylistManagerReceiver stops the spinner started here on PLAYLIST_EXPANDED and on
     * ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent expanderIntent = new Intent("com.calletor.kenangan1001.Audio474997.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio474997_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio474997/playlist_904866_781143_474997";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio474997_PlaylistManager.setCurrentPlaylist(expander.build());

        expanderIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILES_RES_ID", R.array.Audio474997_track_files);
        expanderIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio474997_track_titles);
        expanderIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio474997_track_descriptions);
        expanderIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio474997_track_types);
        expanderIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio474997_playlist.json");
        expanderIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);
        startRefreshSpinner();
    }

    /**
     * The spinner is the refresh item's expanded action view; before the menu exists the request
     * is kept in refreshPending.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * The maximum age is passed to the manager; PLAYLIST_LOADED or PLAYLIST_NOT_LOADED then
     * reaches PlaylistManagerReceiver, and the latter starts an expansion.
     */
    private void loadPlaylistIfStale(long millisecsBeforeExpanding)
    {
        Intent loaderIntent = new Intent("com.calletor.kenangan1001.Audio474997.PlaylistManager.action.LOAD", null, this, Audio474997_PlaylistManager.class);
        loaderIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio474997_playlist.json");
        loaderIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecsBeforeExpanding);
        startService(loaderIntent);
    }

    /**
     * The current playlist is handed to the manager before the SAVE intent goes out, so the
     * service saves this screen's playlist.
     */
    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent("com.calletor.kenangan1001.Audio474997.PlaylistManager.action.SAVE", null, this, Audio474997_PlaylistManager.class);
        saveIntent.putExtra("com.calletor.kenangan1001.PlaylistManager.extra.FILENAME", "Audio474997_playlist.json");
        Audio474997_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Gives the service the loaded playlist while keeping its place. When the service's old
     * playlist does not match the screen's field but is the same playlist, the loaded index is
     * moved to the item the service is actually playing; when the service holds a different
     * playlist, it is left in place.
     */
    private void syncServicePlaylist(Playlist loaded)
    {
        if ((audioService != null) && (loaded != null))
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.validate();
                if (!oldPlaylist.matches(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(loaded))
                    {
                        return;
                    }

                    // Make sure we haven't become unsynchronized
                    int index = oldPlaylist.getCurrentIndex();
                    // Example: old index 2 points at an item other than the one playing; the
                    // playing item is searched in the loaded list by item and then by uri, and if
                    // found at 5 the loaded list moves to 5. An index left at -1 is not applied.
                    AudioItem audioItem = (index != -1) ? oldPlaylist.getItem(index) : null;
                    AudioItem playingItem = audioService.getCurrentItem();
                    if ((index == -1) || !AudioItem.areSame(audioItem, playingItem))
                    {
                        if (playingItem != null)
                        {
                            index = loaded.indexOf(playingItem);
                            if (index == -1)
                            {
                                index = loaded.indexOfUri(playingItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (loaded.isValidIndex(index))
                    {
                        loaded.setCurrentIndex(index);
                    }
                }

                // Copying the service's playback state lets the rows show the real state.
                loaded.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's, shuffling where needed, then
     * updates the icon, saves the mode and shows the message.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is shuffled only when its order differs from the local list, so a
            // list already shuffled through the local playlist is not shuffled again.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the file before returning.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Mirrors applyShuffleMode for repeat: service, local playlist, icon, saved preference, then
     * toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint to primary and keeps the current drawable; other modes reset
     * the drawable and use the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain drawable and
     * differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this one, so ALL_TRACKS ends with
                    // primaryColor.
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * "Playing" here means the service holds the same playlist; it is true while paused or stopped
     * too.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playback state name
     * and the current index.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            // Persist the list scroll position for next app startup
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
     * phone for ringtones. Each failure shows a toast; otherwise SetRingtoneService gets the item,
     * the playlist's folder and the type.
     */
    private void setSoundForTrack(int adapterPosition, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            // An out-of-range row counts as a missing item.
            AudioItem audioItem = playlist.isValidIndex(adapterPosition) ? playlist.getItem(adapterPosition) : null;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra("com.calletor.kenangan1001.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.calletor.kenangan1001.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtoneIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int labelResourceId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelResourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelResourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelResourceId = R.string.notification_sound;
                break;

            // Only the three RingtoneManager types are valid here.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelResourceId);
    }

    /**
     * Below Android M the grant is not needed, so the answer is true.
     */
    private boolean canWriteSystemSettings()
    {
        boolean result = true;

        // Android M adds a special "Modify system settings" permission, so when we detect Android M and
        // greater, check the special permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Stores the pair first, because the answer may arrive later in onRequestPermissionsResult.
     * Without storage permission it either asks directly or shows a rationale first; with it, the
     * code maps to a sound type and the sound is set at once.
     */
    private void requestPermissionAndSetSound(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int result = ContextCompat.checkSelfPermission(this, permission);
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode becomes the permission request code, so
                                    // onRequestPermissionsResult maps it back to a sound type.
                                    ActivityCompat.requestPermissions(Audio474997.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
        else
        {
            // Example: code 3 maps to TYPE_ALARM; any other code sets nothing but still clears the
            // pending pair.
            boolean ringtoneTypeSupported = true;
            int type = 0;

            // Request codes 1-3 map to the ringtone, notification and alarm sound types
            switch (requestCode)
            {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    break;

                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    break;

                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    break;

                default:
                    ringtoneTypeSupported = false;
                    break;
            }

            if (ringtoneTypeSupported)
            {
                setSoundForTrack(pendingTrackIndex, type);
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows the explanation; OK opens the system's write-settings screen for this package with
     * request code 50, and the negative button or a cancel drops the pending pair.
     */
    private void requestWriteSettingsAndSetSound(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettingsIntent.setData(Uri.parse("package:com.calletor.kenangan1001"));
                            startActivityForResult(writeSettingsIntent, 50);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Returns the listening_to text around the title with its extra data in parentheses. Example:
     * title T, artist A, album B, year Y gives "T (A, B, Y)"; album and year only give "T (B, Y)";
     * remote items get a space and the uri appended. Without a title the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear)
                {
                    // Build string of parenthetical data after title
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                nowPlaying = title;

                if (audioItem.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.uri;
                }
            }
            else
            {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0))
                {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // Even an empty result is passed through listening_to, so the return is always the
        // formatted resource.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Mode preferences live in this named file, separate from the per-activity file used for the
     * scroll row.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.calletor.kenangan1001.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // A missing key gives SEQUENTIAL; a stored name that is not a constant makes valueOf
            // throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else // default if there is no saved mode and no playlist or service
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else // default if there is no saved mode and no playlist or service
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * A null manager counts as having a phone; only PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Empty or null messages are ignored; the single Toast object is reused for every message.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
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
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * or outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Runs on every showDialog: dialog 2 is filled from the track info fields, and dialog 3 starts
     * the matching fetch.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case 2: // track info
                // Fills only while showingTrackInfo; each field shows its heading, divider and
                // value when non-empty and hides all three otherwise.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistValue = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistValue != null)
                        {
                            artistValue.setText(trackInfoArtist);
                            artistValue.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistValue != null) artistValue.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumValue = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumValue != null)
                        {
                            albumValue.setText(trackInfoAlbum);
                            albumValue.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumValue != null) albumValue.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearValue = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearValue != null)
                        {
                            yearValue.setText(trackInfoYear);
                            yearValue.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearValue != null) yearValue.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastValue = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastValue != null)
                        {
                            shoutcastValue.setText(trackInfoShoutcast);
                            shoutcastValue.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastValue != null) shoutcastValue.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionValue = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionValue != null)
                        {
                            descriptionValue.setText(trackInfoDescription);
                            descriptionValue.setVisibility(View.VISIBLE);

                            // Scrolls to trackInfoScrollY: the saved offset after a restart, 0 for
                            // newly fetched info.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Post so the scroll happens after layout
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionValue != null) descriptionValue.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: // getting track info
                // Live streams use the stream info task unless the uri equals lastHtml; other
                // tracks use the asset or remote task. Results go to callbacks built with this
                // activity and the item.
                final AudioItem audioItem = gettingTrackInfo;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        if (!isDifferentFromLastHtml(audioItem.uri))
                        {
                            showTrackInfoDialog(audioItem, TrackMetadata.empty());
                        }
                        else
                        {
                            gettingTrackInfo = audioItem;
                            metadataTask = new StreamInfoTask(new Audio474997_StreamInfoCallback(this, audioItem));
                            //noinspection unchecked
                            metadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                    else
                    {
                        // User selected a non-stream track
                        gettingTrackInfo = audioItem;
                        TrackInfoCallback listener = new Audio474997_TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset())
                        {
                            metadataTask = new AssetInfoTask(listener);
                            try
                            {
                                // Example: folder "audio" and uri "a.mp3" open the asset
                                // "audio/a.mp3"; an empty or null folder opens the uri as it is.
                                String url = audioItem.uri;
                                String folderPath = (playlist != null) ? playlist.folder : null;
                                if ((folderPath != null) && !"".equals(folderPath))
                                {
                                    url = folderPath + "/" + url;
                                }

                                //noinspection unchecked
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the request is forgotten and a
                                // fallback runnable is posted to the UI thread.
                                e.printStackTrace();

                                metadataTask = null;
                                gettingTrackInfo = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio474997_TrackInfoFallback(this, audioItem));

                                }
                            }
                        }
                        else
                        {
                            metadataTask = new RemoteInfoTask(listener);
                            //noinspection unchecked
                            metadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With no item to look up, an error runnable is posted.
                    if (handler != null)
                    {
                        handler.post(new Audio474997_TrackInfoError(this));

                    }
                }
                break;
        }
    }

    /**
     * Null counts as not different.
     */
    private boolean isDifferentFromLastHtml(String newHtml)
    {
        return ((newHtml != null) && !newHtml.equals(lastHtml));
    }

    /** Forgets the running track-info request and its item. */
    void cancelTrackInfoRequest()
    {
        metadataTask = null;
        gettingTrackInfo = null;
    }

    /** New track info opens scrolled to the top. */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /** The info dialog is made anew for the new track. */
    void prepareTrackInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * Forgets the request, then on the UI thread closes the progress dialog, fills the fields and
     * shows dialog 2. Artist, album and year are always cleared; only the title, description and
     * stream lines carry data.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata)
    {
        metadataTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcast = "";
                    // TrackMetadata.empty() is compared by identity, so only that shared empty
                    // object takes the plain-title path.
                    if ((metadata != null) && (metadata != TrackMetadata.empty()))
                    {
                        String enter = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after two line
                        // separators.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0)
                            ? audioItem.title + enter + enter + metadata.getSongTitle()
                            : audioItem.title;

                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum, then bitrate.
                        shoutcast = getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + enter
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + enter
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + enter
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + enter
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio474997.this.showDialog(2);

                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * On connect: takes the service from the binder, refreshes the controls, restarts the pause
     * blink, reconciles the two playlists, then makes the one autoplay attempt.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackControls();
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this screen's playlist.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // For the same playlist the screen adopts the service's object, so both share
                    // index, order and state.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track starts only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: AutoPlayTrack 2 with a service paused on another playlist plays row 2;
                // paused on this one, nothing starts, yet both requests are cleared.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay)
                {
                    if (canAutoPlay)
                        playTrackAt(0);
                    shouldAutoPlay = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        // Only the flag is cleared; the reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file, calls mergeAndDeleteCache with this screen's own cache file
     * name, then starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio474997_cache.dat");
                // Each connection triggers a sync, so records are rechecked after every bind.
                startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Reconciles each track's cache record with the files on disk and the player's state. It
     * returns whether any record changed, and onPostExecute redraws the list only then.
     */
    final class SyncCacheTask
    extends AsyncTask
    {
        Audio474997 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Reads the activity's fields from the worker thread; the playlist and service are
            // read once into locals.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            // Without a bound cache service there are no records to check, and the task returns
            // false.
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                boolean usingExternalStorage = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    // When the service holds another playlist, playingItem is the empty item, so
                    // no row counts as current.
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String key = audioItem.uri;
                        boolean isCurrent = audioItem.matches(playingItem);
                        if (activity.audioCacheService.hasItem(key))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            if (cacheItem.downloaded)
                            {
                                // A downloaded flag stands only if caching is enabled and the
                                // named file exists; for example, with caching disabled every
                                // downloaded record loses its flag.
                                boolean fileExists = usingExternalStorage && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemDownloaded(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // State DOWNLOADED without the flag: an existing file restores the
                                // flag, a missing one resets the state to NONE.
                                boolean fileExists = usingExternalStorage && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                if (fileExists)
                                {
                                    activity.audioCacheService.setItemDownloaded(key, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;
                            // With auto-download on, queued cacheable non-live tracks are passed
                            // to queueDownload.
                            if (autoDownloadEnabled && (itemState == CacheItem.CacheState.QUEUED))
                            {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                            else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) && (!playing || !isCurrent))
                            {
                                // A stale PLAYING or STREAMING state on a row that is not the
                                // current one is set to STOPPED.
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row gets STREAMING or PLAYING while the service plays and
                        // PAUSED while it is paused; a stopped service leaves it as it is.
                        if (playing && isCurrent)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only the file checks run.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String key = audioItem.uri;
                        if (activity.audioCacheService.hasItem(key))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            if (cacheItem.downloaded)
                            {
                                boolean fileExists = usingExternalStorage && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemDownloaded(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = usingExternalStorage && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                if (fileExists)
                                {
                                    activity.audioCacheService.setItemDownloaded(key, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object isChanged)
        {
            // The result is unboxed from the Object parameter.
            if (!isCancelled() && (boolean)isChanged && (activity.playlistView != null))
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * A cancelled sync leaves the list as it is.
         */
        @Override
        protected void onCancelled()
        {
        }
    }
}
