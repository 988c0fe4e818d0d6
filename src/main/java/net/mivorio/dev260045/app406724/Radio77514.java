/*
 * Runs a screen that lists a radio playlist in a RecyclerView, drives playback through a bound
 * AudioService and keeps download records in step through a bound AudioCacheService. onCreate
 * builds the playlist from array resources, or asks the playlist manager service to load a saved
 * JSON file or expand the resources; PlaylistManagerReceiver later installs what that service
 * produced. onStart binds both services and registers three local-broadcast receivers, and onStop
 * saves the playlist, unbinds and unregisters them. Buttons, list taps and context menus become
 * intents to the services, and AudioServiceReceiver turns state broadcasts into title, timer, seek
 * bar and play/pause updates. Setting a track as a sound passes a write-settings check, then a
 * storage-permission request, using two shared pending fields.
 */
package net.mivorio.dev260045.app406724;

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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Radio77514 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so it is shared by every instance of this screen; only isParentReachable uses it,
     * passing this activity and the key "material".
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /**
     * Set from a non -1 swatch title color in onToolbarSwatchReady and painted onto the music
     * controls background.
     */
    int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppColors.getThemeId, and the share
     * actions pass it to AppColors.getAppName for their fallback text.
     */
    int iconResId = -1;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) that is waiting for a permission
     * answer, or -1 when nothing is pending. It outlives the trip to the system write-settings
     * screen so onActivityResult can carry on with the storage step.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist position that callers pass in as ringtoneType; setAsSound receives it as
     * the track position. -1 means nothing is pending, and it is reset together with
     * pendingPermissionRequest on every cancel or result.
     */
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences at the start of each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", shown again in onCreate, and compared against the no_track string by the
     * Stopped and now-playing handlers.
     */
    private String statusText;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Content of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * ARGB colors with alpha 0xdf over white; applyToolbarTheme replaces them with theme or swatch
     * colors.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Taken from the binder in playerConnection; it is cleared only in onDestroy, so it can still
     * be set after onStop has unbound the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    /**
     * Set to true in onStart straight after bindService, before the connection completes, so a
     * later onStart does not bind a second time; cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBound turns true once the audio service is connected; serviceBinding turns true when
     * a bind is started and stays so until onStop, which unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide both which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; with the ringtone, notification and alarm flags false
     * those entries never appear and their cases do nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * Playlist shown by the adapter; built in onCreate or installed by PlaylistManagerReceiver,
     * and may be null until one of those happens. Many handlers check it for null and show
     * error_no_playlist instead.
     */
    private Playlist playlist;
    /**
     * Cancelled and dropped in onStop; doInBackground checks isCancelled on each loop step.
     */
    private CacheSyncTask syncTask;
    private CacheListener cacheCallback;

    /**
     * True when Playlist.isExpandable says the resource arrays have to be expanded by the manager
     * service; it decides whether onStop saves and onRestart reloads, and is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the service and the playlist are ready; onCreate resets
     * it, and it is consumed by playerConnection or refreshPlaylistView.
     */
    private boolean autoPlayPending;
    private boolean titleBlinkVisible = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Created with the activity, so posted runnables run on the thread that built it, which the
     * dialog and toast work in showTrackInfo relies on.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only when the activity starts fresh; -1
     * means none. It is consumed once, by whichever of playerConnection or refreshPlaylistView
     * first sees both the service and the playlist.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, or null when the menu has not been built yet or refresh was removed from
     * it.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was asked for before refreshItem existed; onCreateOptionsMenu
     * starts it then. Saved under "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether onCreateOptionsMenu keeps the refresh entry; saved under "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
     * onCreate reads it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Vertical scroll of the track info dialog, captured on save and reapplied after the dialog is
     * laid out.
     */
    int trackInfoScrollY;

    /**
     * Texts fed into dialog 2 by onPrepareDialog; an empty or null value hides that section. All
     * six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details dialog 3 is fetching; saved as a parcelable so onCreate can tell that a
     * lookup was under way.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared against a live-stream URI by hasNewHtml; when they are equal no metadata request is
     * made and empty info is shown. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Reconciles the service's playlist with this screen's on every connection, then starts any
     * pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the ServiceBinder's serviceRef; if that yields null,
            // the null checks below skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, timer and buttons at once instead of waiting for the next state
            // broadcast.
            updatePlaybackUi();

            // A service already paused on this playlist resumes the blinking timer, matching what
            // the Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // If the service has no tracks it takes this playlist; if it already holds the same
            // playlist, this screen adopts the service's instance so the list shows its current
            // index. A different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist_ = audioService.getPlaylist();
                if (playlist_ == null || playlist_.size() == 0) {
                    // The service has no current playlist, so use this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(playlist_)) {
                        playlist = playlist_;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist_);
                        }
                    }
                }

                // Runs after the reconciliation so playTrack hands the right playlist to the
                // service; a specific track from the intent wins over the generic start-at-zero
                // request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Like playerConnection, the cache service is read from the binder's serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects "audio_cache.dat" and then asks for "Radio77514_cache.dat" to be loaded, in
            // that order, on every connection.
            cacheService.selectCache("audio_cache.dat");
            cacheService.requestLoad("Radio77514_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clears cacheCallback along with the bound flag.
            cacheBound = false;
            cacheCallback = null;
        }
    };
    /**
     * Each run flips the timer between visible and invisible; it is started while paused, and the
     * Preparing, Stopped and Playing handlers stop it and force the timer visible again.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Builds "title (album, artist, year) url", leaving out empty parts. For example, title "Song"
     * with album "A" and year "1999" gives "Song (A, 1999)" followed by a space and the URL when
     * the item has one. Without a title only the URL is used. A null item yields "". A non-empty
     * result is passed through the listening_to format string; an empty one stays empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String artistDetails = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String title = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean validAlbum = album != null && album.length() > 0;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validYear = year != null && year.length() > 0;

                // A second case: no album, artist "B" and year "2001" give "Song (B, 2001)"; with
                // only a year the bracket holds just the year.
                if (validAlbum || validArtist || validYear) {
                    title += " (";

                    if (validAlbum) {
                        title += album;
                        if (validArtist) {
                            title += ", " + artist;
                        }
                        if (validYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (validArtist) {
                            title += artist;
                            if (validYear) {
                                title += ", " + year;
                            }
                        } else if (validYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                // Remote items get their URI appended after a space, so shared text carries a link
                // to the stream.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                artistDetails = title;
            } else {
                // There's no title
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    artistDetails = audioItem.uri;
                }
            }
        }

        return artistDetails.length() > 0 ? getString(R.string.listening_to, artistDetails) : "";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the request code and position first, because the rationale dialog and
     * onRequestPermissionsResult read them from the fields later. With storage permission already
     * granted it maps the code to a RingtoneManager type and calls setAsSound at once; otherwise
     * the answer arrives in onRequestPermissionsResult. For example, code 2 with position 5 and
     * permission granted calls setAsSound(5, TYPE_NOTIFICATION).
     */
    private void requestStoragePermissionFor(int requestCode, int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system says so; its OK button asks again
            // using the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Call requestPermissions again.
                                ActivityCompat.requestPermissions(Radio77514.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;
                            // showPermissionDialog passes this same listener for both buttons, so
                            // the button constant tells OK apart from Cancel here.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                // Cancel
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // Request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Codes other than 1 to 3 do nothing, but the pending fields are still cleared below.
            switch (requestCode) {
                case 1:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyTextColor) {
        // -1 means the swatch has no title color, and the current background is left as it is.
        if (swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchBodyTextColor);
    }

    /**
     * An explicit body color wins; -1 falls back to the text color of the toolbar_theme themed
     * context, and if that attribute does not resolve, textColor keeps its last value. tintColor
     * is derived from the final textColor through the same theme.
     */
    private void applyToolbarTheme(int swatchBodyTextColor) {
        if (swatchBodyTextColor == -1) {
            // Use default controls color
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchBodyTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = swatchBodyTextColor;
            }
        } else {
            textColor = swatchBodyTextColor;
        }

        tintColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // SRC_IN keeps each icon's alpha but replaces its color, so the play, pause and stop icons
        // take the text color.
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        button = findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77514_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys, separate from
     * the getPreferences file that stores the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Get the shuffle mode to use for the playlist
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // A stored PLAYLIST_MODE wins; Enum.valueOf throws if the stored text names no ShuffleMode
        // constant. Without one, the mode comes from the playlist, then from the service, and
        // finally defaults to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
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
     * Asks the manager service to load Radio77514_playlist.json, passing the maximum age in
     * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the latter triggers an expand.
     */
    private void loadPlaylistFile(long maxAgeInMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77514.PlaylistManager.action.LOAD", null, this, Radio77514_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77514_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Has to be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77514_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout; if
        // nothing is inflated the stub is hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the stub is inflated so that views added by
        // radio_controls can be found.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that the list's size does not depend on adapter
        // changes, so it can skip relayout passes.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconResId == -1) {
            iconResId = AppColors.getThemeId(this);
        }

        // trackInfoPending becomes true when the info dialog was showing or a lookup was in
        // progress; it forces a maximum age of 0 below.
        boolean trackInfoPending;
        if (icicle != null) {
            trackInfoPending = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingTrack = icicle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // Shows the previous title right away, before the service reconnects and sends fresh
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The extra is honoured only on a fresh start, so a rotation does not start the track
            // again.
            autoPlayTrack = icicle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager service is idle, an expandable playlist is loaded from its saved file
        // and a plain one is built here from the four resource arrays; when it is busy, the result
        // will arrive by broadcast.
        if (!Radio77514_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio77514_track_types,
                R.array.Radio77514_track_files);

            if (playlistExpandable) {
                // We'll need the refresh button
                needRefresh = true;
                // Load playlist from file
                // Use a maximum age of 24 hours unless the track info dialog is being restored
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylistFile(maxAge);
            } else {
                // Builds the playlist synchronously with automatic loading, the stored or default
                // shuffle mode, repeat off and the class name as id, then shows it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77514/radio_playlist_406724_260045_77514";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                    R.array.Radio77514_track_files,
                    R.array.Radio77514_track_titles,
                    R.array.Radio77514_track_descriptions,
                    R.array.Radio77514_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // Update the adapter
                refreshPlaylistView();
            }
        } else {
            // On recreation playlistExpandable was already restored from the bundle, so it is only
            // computed on a fresh start.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77514_track_types,
                    R.array.Radio77514_track_files);
                // We'll need the refresh button
                needRefresh = playlistExpandable;
            }
            if (Radio77514_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show app ad
        LinearLayout adContent = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContent);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies theme colors until onToolbarSwatchReady supplies swatch colors.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog builds each id once here and calls onPrepareDialog on every
        // show, until removeDialog discards it. Id 2 is the track info and id 3 the progress shown
        // while it is fetched.
        switch (id) {
            case 2: {
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog_, int which) {
                            // Clearing the flag keeps the dialog from being restored after a
                            // recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    });
                return dialog.create();
            }
            case 3: {
                // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling also removes dialog 3, so the next showDialog(3) builds a
                        // fresh one; this only happens while a lookup task exists.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the running lookup; the service bindings were already
        // released in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. If the grant now holds, the saved code and position continue to the
        // storage-permission step; otherwise they are dropped. Every code still reaches the
        // superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestStoragePermissionFor(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 with no playlist. Nothing happens until the service is bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on this playlist the service moves the track; otherwise only
                // the local selection moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu entries are added with the action as the group id and the playlist position
        // as the item id (see onCreateItemContextMenu). Here, therefore, the item id is the track
        // position and the group id selects the action. An item id of -1 is passed to the
        // superclass untouched.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // These group ids must stay in step with the ids used in onCreateItemContextMenu. Groups 1 to
        // 3 also double as permission request codes, which requestStoragePermissionFor and
        // onRequestPermissionsResult map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        int itemId = item.getGroupId();
        boolean result = true;

        switch (itemId) {
            // Without write-settings permission the system screen is opened first and
            // onActivityResult resumes the flow; with it, the storage-permission step runs
            // directly.
            case 1: // Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        // Request storage permission
                        requestStoragePermissionFor(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Notification Sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        // Request storage permission
                        requestStoragePermissionFor(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Alarm Sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        // Request storage permission
                        requestStoragePermissionFor(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // The share text comes from buildNowPlayingText, with the listening_to string around
            // the app name as the fallback when the item gives no text.
            case 4: // Share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String artistDetails = buildNowPlayingText(audioItem);
                            if (artistDetails.length() == 0) {
                                artistDetails = getString(R.string.listening_to,
                                    AppColors.getAppName(this, iconResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, artistDetails);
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
                break;
            // Only records the item and shows dialog 3; onPrepareDialog then starts the lookup for
            // pendingTrack.
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(position);
                    if (item_ != null) {
                        item_.type.isLiveStream();
                        pendingTrack = item_;
                        showDialog(3);
                    }
                }
                break;
            // Builds a PLAY intent for AudioService carrying the position, playlist id, manager
            // prefix, title and a PendingIntent that reloads the playlist, then wraps it in a
            // PendingIntent the cache service can fire when the download is done. Each
            // PendingIntent gets its own RequestCodes.next() value so the system does not merge
            // them with earlier ones.
            case 11: // Play after download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Start playing the track after caching it
                        int callbackRequestCode = RequestCodes.next();
                        String url = audioItem.uri;
                        Playlist playlist_ = playlist;
                        String title = audioItem.title;
                        Intent callbackIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null,
                                this, AudioService.class);
                        callbackIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
                        callbackIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);

                        if (playlist_ != null) {
                            callbackIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", playlist_.id);
                        }

                        // Add the playlist manager prefix
                        callbackIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio77514_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            // Title to show when the notification is active
                            callbackIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
                        }

                        // Create the action for loading the playlist
                        Intent loadIntent =
                            Radio77514_PlaylistManager
                                .createLoadIntent(this, "Radio77514_playlist.json");

                        // Add the load intent in a pending intent that will be passed to the AudioService
                        callbackIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingCallbackIntent = PendingIntent
                            .getService(this, callbackRequestCode, callbackIntent, 0);

                        if (pendingCallbackIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the autoplay flag and callback.
                            if (cacheService != null) {
                                cacheService.download(url, false, true, pendingCallbackIntent);
                            } else {
                                Intent serviceIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", url);
                                serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", pendingCallbackIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        result = true;
                    }
                }
                break;
            // Only downloadable items that are not live streams are queued, directly or through a
            // DOWNLOAD intent without autoplay.
            case 12: // Cache Now
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            result = true;
                        } else {
                            Intent serviceIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                            result = true;
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        result = true;
                    }
                }
                break;
            // Ids 14 and 15 both play the track at this position.
            case 14:
            case 15: // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Pause and stop only act when the service holds this playlist and the position is its
            // current track; other rows are ignored.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameAs && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        result = true;
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameAs && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        result = true;
                    }
                }
                break;
            // For the service's current track of this playlist, playback is reset and the stored
            // progress zeroed; for any other track only the stored progress is zeroed, which needs
            // the cache service. The list is redrawn when either happened.
            case 18: // Reset
                if (audioService != null && playlist != null) {
                    boolean resetTrackProgress = false;
                    boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameAs && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        resetTrackProgress = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        resetTrackProgress = true;
                    }

                    if (resetTrackProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        result = true;
                    }
                }
                break;
            // Deletes through the bound cache service, or with a DELETE intent when it is not
            // bound.
            case 19: // Delete Downloaded File
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                            result = true;
                        } else {
                            Intent serviceIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                            result = true;
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share entry is always shown in the toolbar with its icon, or removed altogether when
        // sharing is off.
        if (shareButtonEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only when needed, and a pending animation starts now that the
        // item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        // Always reports no current track.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (itemId == R.id.share) {
            // Prefers the service's now-playing text unless it equals no_track, adding the URI for
            // remote items; without a service track it uses the playlist's current item; with
            // nothing at all it falls back to the app name.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                shareText = buildNowPlayingText(audioItem);
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppColors.getAppName(this, iconResId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            result = true;
        } else if (itemId == R.id.refresh) {
            // Saves the list position before asking the manager service to rebuild the playlist.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        } else {
            // Menu choices pass a null message, so no toast is shown, and repeat changes need a
            // playlist.
            Playlist.RepeatMode repeat;
            switch (itemId) {
                case R.id.repeat_mode_all: {
                    if (playlist != null) {
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, null);
                        result = true;
                    }
                    break;
                }
                case R.id.repeat_mode_off: {
                    if (playlist != null) {
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat, null);
                        result = true;
                    }
                    break;
                }
                case R.id.repeat_mode_single: {
                    if (playlist != null) {
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, null);
                        result = true;
                    }
                    break;
                }
            }

            // Shuffle choices leave result false, so the item is also offered to the superclass
            // below.
            Playlist.ShuffleMode shuffleMode;
            switch (itemId) {
                case R.id.shuffle_mode_off: {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, null);
                    result = false;
                    break;
                }
                case R.id.shuffle_mode_on: {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, null);
                    result = false;
                    break;
                }
            }
        }

        // Handled items return true; the rest return whatever the superclass decides.
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position and player state each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set. The title falls back to
        // track_has_no_title, and each other section hides its heading, line and text when its
        // value is null or empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog is laid out; an earlier
                        // scrollTo could be ignored.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrack. Live streams use MetadataTask unless
            // their URI matches lastBadHtml, which shows empty info at once; asset tracks read an
            // AssetFileDescriptor; other tracks use StreamInfoTask on the URI.
            final AudioItem trackItem = pendingTrack;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Shoutcast metadata
                    if (hasNewHtml(trackItem.uri)) {
                        pendingTrack = trackItem;
                        MetadataTask.ResultListener listener = new Radio77514StreamInfoListener(this, trackItem);
                        MetadataTask task = new MetadataTask(listener);
                        metadataTask = task;
                        task.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = trackItem;
                    TrackInfoCallback taskListener = new Radio77514TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        metadataTask = assetTask;
                        try {
                            // The playlist folder prefixes the asset path: folder "radio" and URI
                            // "a.mp3" open "radio/a.mp3". An empty or null folder leaves the URI
                            // as it is.
                            String trackUrl = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackUrl = folder + "/" + trackUrl;
                            }
                            final AssetFileDescriptor fileDescriptor = getAssets().openFd(trackUrl);
                            assetTask.execute(fileDescriptor);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // blank-info runnable is posted instead.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Radio77514BlankInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(taskListener);
                        metadataTask = streamTask;
                        streamTask.execute(trackItem.uri);
                    }
                }
            } else {
                // With no item to look up, an error toast is posted.
                if (handler != null) {
                    handler.post(new Radio77514ErrorToastRunnable(this));
                }
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as not granted
                // and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not, including codes handled
        // by the superclass.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: EXPANDED runs a fresh expand, SAVED reloads the file
        // with a 24-hour maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77514_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000l);   // 24 hours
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those onCreate reads back.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while one is in flight; the audio service is bound
        // with its START action and a player type extra.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to the audio service
            Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set before the connection completes so the service is not bound twice.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Each receiver is registered only when its field is null; onStop unregisters them and
        // nulls the fields so the next onStart registers again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77514.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses whatever audioService reference is still held; the connection callback refreshes
        // again once bound.
        updatePlaybackUi();
    }

    /**
     * Shows the service position every second and posts itself again only while the service is
     * playing, so the updates end on their own once playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            boolean playing = false;
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    playing = audioService.isPlaying();
                    if (playing) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only expandable playlists, and not while the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio77514_PlaylistManager.isSavingOrExpanding(this)) {
            // Save playlist state
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding is needed whenever bindService was called, even if the connection never
        // completed.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start, and setting
        // trackTitleView to null also makes updatePlaybackUi reload the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Hands the manager a playlist built with the shuffle mode, repeat off and this class's id as
     * its starting point, then asks it to expand the four resource arrays and save to
     * Radio77514_playlist.json; the result returns as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77514.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77514_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77514/radio_playlist_406724_260045_77514";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio77514_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77514_track_files);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77514_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77514_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77514_track_types);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77514_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start the service
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the saved listIndex.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio77514));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            // Scroll to track
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        // Autoplay only starts a track when the service is stopped, or paused on another playlist;
        // in either case the request is used up. For example, autoPlayTrack 4 with the service
        // paused on this playlist plays nothing and resets the field to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // A particular track index was supplied in the intent that started this activity, so activate it
                boolean isPlayable = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayable)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayable = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayable)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The playlist goes into the manager's shared holder first, because the SAVE intent itself
     * only carries the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77514.PlaylistManager.action.SAVE", null, this, Radio77514_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77514_playlist.json");
        Radio77514_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and is stored as 0. commit writes synchronously.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", pos);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when both exist and isSamePlaylist matches them, whether or not anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so it counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than NONE does.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The playlist index moves first; if the adapter has no item at the position the method
     * returns without contacting the service, leaving the index changed.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // Set the playlist to play
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            // Tell the service the item to play
            intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
            // Start playing the track
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi load the new track's title.
            trackTitleView = null;
            // Bind to the audio service
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * With the menu item present its action view expands now; otherwise refreshAnimating is left
     * true for onCreateOptionsMenu to start it.
     */
    private void startRefreshAnimation() {
        boolean animate = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            animate = false;
        }
        refreshAnimating = animate;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is set only when trackTitleView is
     * null, and progress updates are scheduled while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position_ = audioService.getPosition();
                String time = position_ != -1 ? TimeFormatter.format(position_) : "0:00";
                setCurrentTimeText(time);

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing on another playlist counts as not playing here; exactly one of play and pause
        // stays visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
     * Applies the mode to the service and the local playlist, stores it under REPEAT_MODE and
     * shows the message when it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, which may be the same
     * object, and stores it under PLAYLIST_MODE, the key getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved with
     * the instance state.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Checks in order that external storage is mounted, the playlist exists, the position is
     * valid, the track is not a live stream, and for ringtones that the device has phone service;
     * each failure shows its own toast. Position 7 on a five-track playlist, for example, gives
     * error_could_not_get_selected_item.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Notify the user that live streams can't be set as sounds
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Check for phone service
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            // Notify the user that a ringtone can't be set without phone service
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their names; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int pluralResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                pluralResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                pluralResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                pluralResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(pluralResId);
    }

    /**
     * Clears the lookup state at once on the calling thread, then posts the dialog work to the
     * handler. With real info the title becomes item title, a blank line and the song title, so
     * "Station" and "Tune" give "Station", two line breaks and "Tune", and five status lines are
     * built. TrackInfo2.empty() is detected by identity and keeps just the item title.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String line2 = "";
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        line2 = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are cleared, so only title, status lines and
                    // description are shown.
                    trackInfoShoutcast = line2;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Called by the track-info helpers Radio77514StreamInfoListener, Radio77514TrackInfoCallback and Radio77514BlankInfoRunnable
    static void onTrackInfoReady(Radio77514 r, AudioItem item, TrackInfo2 info) {
        r.showTrackInfo(item, info);
    }

    /**
     * Lets the lookup helpers drop the pending state without showing a dialog.
     */
    static void clearPendingTrack(Radio77514 r) {
        r.metadataTask = null;
        r.pendingTrack = null;
    }

    static void resetTrackInfoScroll(Radio77514 r) {
        r.trackInfoScrollY = 0;
    }

    /**
     * Makes the activity rebuild its options menu through onCreateOptionsMenu.
     */
    static void refreshOptionsMenu(Radio77514 r) {
        r.supportInvalidateOptionsMenu();
    }

    /**
     * A service without a playlist simply takes the new one. Otherwise the service's current track
     * is located in the new playlist, first by item and then by URI, and the service state is
     * copied over. If the service holds an unrelated playlist the method returns without changing
     * the service.
     */
    private void setCurrentPlaylistOnService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The comparison uses the playlist field, which the receiver has already set to
                // newPlaylist before calling.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is currently on within the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is kept when its item is the service's current
                    // item; otherwise the item is searched for, and -1 leaves the new playlist's
                    // index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the action as group id and the position as item id, which
        // onContextItemSelected decodes. Track Info needs a non-null item, and the ringtone entry
        // also needs phone service.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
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

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * path the cache service maps it to.
     */
    static boolean canCheckCache(Radio77514 activity, String url) {
        boolean result = false;

        if (activity.cacheService != null && (url != null && url.length() > 0)) {
            String path = activity.cacheService.getPath(url);
            File file = new File(path);
            result = file.exists();
        }

        return result;
    }

    /**
     * The same listener is attached to OK and Cancel so it tells them apart by button constant;
     * back or a tap outside reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                              DialogInterface.OnClickListener positiveCallback,
                                              DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Add the buttons
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveCallback)
            .setNegativeButton(android.R.string.cancel, positiveCallback)
            .setOnCancelListener(onCancelListener);

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stores the pending pair, then on OK opens the system write-settings screen for this package
     * with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Call ACTION_MANAGE_WRITE_SETTINGS.
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                        startActivityForResult(writeSettings, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        // Cancel
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Reconciles the cache records of each playlist track with the cache setting and playback
     * state in the background, and redraws the list when anything changed. doInBackground reads
     * everything through radio, so that field has to be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio77514 radio;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;

            Playlist playlist_ = radio.playlist;
            if (playlist_ != null && radio.cacheService != null) {
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    // currentItem is AudioItem.empty() when the service plays another playlist, so
                    // no track of this playlist is treated as current.
                    boolean playlistIsPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        boolean itemIsCurrent = audioItem.isSameAs(currentItem);
                        if (radio.cacheService.isDownloaded(url)) {
                            // Get cached item
                            CacheItem cacheItem = radio.cacheService.getItem(url);

                            // Verify item
                            if (cacheItem.pinned) {
                                if (!(keepCachedFiles && canCheckCache(radio, cacheItem.path))) {
                                    // Remove the flag
                                    radio.cacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCachedFiles && canCheckCache(radio, cacheItem.path)) {
                                    // Flag the downloaded item
                                    radio.cacheService.setItemFlag(url, true);
                                } else {
                                    // Mark the item as needing to be downloaded
                                    radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // Queued records start downloading when auto-download is on, and
                            // PLAYING or STREAMING records that are no longer the service's
                            // current track are set to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    radio.cacheService.downloadFile(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playlistIsPlaying || !itemIsCurrent) {
                                    // The item is no longer playing
                                    radio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state the record is
                        // left as it is.
                        if (playlistIsPlaying && itemIsCurrent) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    // Item is playing as a stream
                                    radio.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    // Item is playing as a local file
                                    radio.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!radio.audioService.isPaused()) {
                                    continue;
                                }
                                // Item is paused
                                radio.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Without an audio service only the pin and DOWNLOADED reconciliation runs,
                    // and playback states are left alone.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        if (!radio.cacheService.isDownloaded(url)) {
                            continue;
                        }

                        // Get cached item
                        CacheItem cacheItem = radio.cacheService.getItem(url);

                        // Verify item
                        if (cacheItem.pinned) {
                            if (keepCachedFiles && canCheckCache(radio, cacheItem.path)) {
                                // Downloaded file exists, so move to the next item
                                continue;
                            }
                            // Remove the flag
                            radio.cacheService.setItemFlag(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (keepCachedFiles && canCheckCache(radio, cacheItem.path)) {
                                // Flag the downloaded item
                                radio.cacheService.setItemFlag(url, true);
                            } else {
                                // Mark the item as needing to be downloaded
                                radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        updated = true;
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.cacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean updated) {
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && (updated && radio.recyclerView != null)) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0x0);

                // The STATE extra must name a PlayerState constant; Enum.valueOf throws on null or
                // an unknown name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button and the new title and resets timer and bar
                    // before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeCurrentView != null && titleBlinker != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeCurrentView != null && titleBlinker != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (timeCurrentView != null && titleBlinker != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the timer blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }

                // The list is redrawn after every state change so row indicators follow it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only if it has already been looked up; the time text always
                // updates.
                if (seekBar != null) {
                    int position_ = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position_);
                    setCurrentTimeText(TimeFormatter.format(position_));
                } else {
                    int position_ = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position_));
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped a real title is blanked
                // unless no_track is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayable is computed before the playlist field is replaced, so it compares the
            // service's playlist with the old one; a service with no playlist counts as playable.
            // The loaded playlist gets repeat OFF and the stored shuffle mode, is reconciled with
            // the service, shown, saved back and, when playable, given to the service.
            if ("net.mivorio.dev260045.app406724.Radio77514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayable = false;
                if (audioService != null) {
                    Playlist playlist_ = audioService.getPlaylist();
                    isPlayable = null == playlist_ || playlist_.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist_ = Radio77514_PlaylistManager.getCurrentPlaylist();
                if (playlist_ != null) {
                    playlist = playlist_;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistOnService(playlist);
                    refreshPlaylistView();

                    savePlaylist();

                    if (isPlayable) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service already paused on this playlist resumes the blinking timer.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app406724.Radio77514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded leads to a rebuild from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406724.Radio77514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without saving, since expandPlaylist already
                // asked the manager to save after expanding; the refresh animation stops even when
                // no playlist came back.
                boolean isPlayable = false;
                if (audioService != null) {
                    Playlist playlist_ = audioService.getPlaylist();
                    isPlayable = null == playlist_ || playlist_.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist_ = Radio77514_PlaylistManager.getCurrentPlaylist();
                if (playlist_ != null) {
                    playlist = playlist_;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistOnService(playlist);
                    refreshPlaylistView();

                    if (isPlayable) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app406724.Radio77514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406724.Radio77514.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expand error
                    // stops the refresh animation.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
