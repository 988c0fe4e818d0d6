/*
 * Lists a radio playlist and plays it through a bound AudioService, while a bound
 * AudioCacheService tracks cached copies. The play, pause and stop controls, the title and the
 * elapsed-time text are kept in step with the player. onStart binds both services and registers
 * three local broadcast receivers, and onStop saves an expandable playlist, unbinds the services
 * and unregisters the receivers, so service-driven updates reach the screen only between those two
 * calls. The playlist is either built straight from string-array resources in onCreate or loaded
 * and expanded by Radio77525_PlaylistManager, whose broadcasts replace the playlist field and pass
 * it to the service. Button, options-menu and row context-menu actions become intents started
 * against the service classes, and ringtone requests first pass write-settings and storage
 * permission checks. A track-info dialog is filled by background tasks chosen by item type and is
 * carried across recreation in the saved instance state.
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

/**
 * Serves as the click listener for the play, pause and stop buttons wired in onCreate.
 * refreshTrackList also passes it to PlaylistAdapter as both the row click listener and the
 * context menu listener.
 */
public class Radio77525 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only user here.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Last non-default toolbar color from onToolbarSwatchReady, also painted onto the music
     * controls background.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and restored in onCreate. The audio receiver compares it with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection; null until the first connection and again after
     * onDestroy, so the playback paths here test it, directly or through isPlayingThisPlaylist,
     * before use.
     */
    private AudioService audioService;
    /**
     * Each of the three receiver fields is non-null exactly while its receiver is registered:
     * onStart creates and registers one only when its field is null, and onStop unregisters it and
     * sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of the bindService call in onStart and is set again on connection. It is
     * not cleared on disconnection, so onStop still unbinds, and it is cleared only after that
     * unbind.
     */
    private boolean cacheBound;
    /**
     * Set on connection; paths that could call it directly fall back to starting AudioCacheService
     * with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered with it, so they only see
     * broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption allowed and cleared in onStop; its loop checks isCancelled, so a
     * cancelled pass stops between items.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once, when dialog 2 is first created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view. Both check it for null first.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog. New info resets it to 0, onSaveInstanceState
     * reads it from the live scroll view, and onPrepareDialog reapplies it, but only when a
     * description is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays. fillTrackInfo writes them, and onPrepareDialog
     * hides any section whose string is null or empty. onSaveInstanceState and onCreate carry them
     * across recreation under the "TrackInfo..." keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched, set before dialog 3 is shown. It is cleared when
     * showTrackInfo runs, when the progress dialog is cancelled during a fetch, and in onDestroy.
     * Saved under "GettingTrackInfo"; a restored value makes onCreate treat a fetch as in
     * progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, kept so that the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with item URIs by isNewBadUrl and saved under "LastBad7Html". Being volatile, a
     * value written on one thread is seen by reads on any other.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onCreate loads a saved file, whether onRestart reloads and whether onStop saves. It
     * is saved under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshTrackList call starts track 0, and both
     * paths clear it. onCreate starts it at false.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, found only when needRefreshAction is set and null otherwise.
     * startRefreshProgress and stopRefreshProgress expand or collapse its action view only when it
     * is present.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that the refresh spinner was requested while refreshMenuItem was still null;
     * onCreateOptionsMenu replays the request once the item exists. Saved under
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open or about to reopen; its OK button and its cancel clear it. In
     * onCreate, a true value or a pending fetch makes loadPlaylist use a maximum age of 0 instead
     * of 24 hours.
     */
    boolean showingTrackInfo;

    /**
     * This screen's playlist. It is replaced by the service's object when the service already
     * holds the same playlist, and by the manager's current playlist after a load or expansion
     * broadcast.
     */
    private Playlist playlist;

    private CacheListener bgLoader;
    /**
     * These views are looked up lazily with findViewById and then kept. onStop nulls titleView and
     * seekBar, and playTrack nulls titleView so that syncPlaybackUi refreshes the title from the
     * service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved. onCreate fills it from AppColors.getThemeId, and share text uses
     * it to fetch the app name when nothing is playing.
     */
    int themeId = -1;

    /**
     * This pair holds a ringtone request across a permission prompt or the write-settings screen.
     * It stores the type code 1, 2 or 3 (ringtone, notification, alarm, matching the context menu
     * groups) and the playlist position. -1 in either means none is pending, and every outcome of
     * the request resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so successive messages update a single toast instead of
     * creating new ones.
     */
    private Toast toast = null;

    /**
     * Both start at the same value and are overwritten by applyThemeColor. baseColor tints the
     * play, pause and stop icons and the title and time text; themedColor is the theme tint
     * derived from it.
     */
    private int baseColor = -536870913;
    private int themedColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. serviceStarting
     * is true from a bindService call until onStop. Either one stops onStart from binding again
     * and makes onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches for the row context menu: the ringtone, notification and alarm entries
     * start off and sharing starts on. onContextItemSelected checks the same flag again before
     * acting. shareMenuEnabled separately keeps or removes the toolbar share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The visibility the blinker applies on its next run; it flips after each run.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper; dialog work
     * coming from info fetch callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track to start once both the playlist and the service are ready. It is read from the
     * "AutoPlayTrack" extra only on a fresh launch, and -1 means none. The service connection or
     * refreshTrackList consumes it, whichever finds both ready first.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService, bound from onStart or from playTrack; the binder's serviceRef
     * yields the service instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            shouldUpdateProgress();
            syncPlaybackUi();
            // A player already paused on this playlist makes the elapsed time blink, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            // If the service holds a non-empty playlist that is the same as this one, this screen
            // switches to the service's object. If the service holds none or an empty one, this
            // playlist is handed over. A different non-empty playlist in the service is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopt the service's copy of this playlist so both share the same state.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        // The adapter must follow the adopted object, otherwise rows would render
                        // the old local copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    // As with every setPlaylist call in this class, playerType is set to 3
                    // straight after the playlist is handed over.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // A pending auto-play wins over a pending refresh: it plays its own track, clears
                // both requests and returns. With autoPlayTrack 5 and refreshPending true, only
                // track 5 starts.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }
                // Otherwise a pending refresh starts from the first track.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps the last instance until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // On every connection the shared cache file is selected before this screen's own file
            // is requested for loading.
            cacheService.selectCache("audio_cache.dat");
            cacheService.requestLoad("Radio77525_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the loader is dropped; cacheBound and cacheService keep their values, so onStop
            // still unbinds.
            bgLoader = null;
            isCacheEnabled();
        }
    };

    // Toggles the visibility of the elapsed time view while playback is paused.
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                // Each run applies timeBlinkVisible and then inverts it, so consecutive runs
                // alternate between shown and hidden. stopTimeBlink makes the view visible again
                // after stopping.
                if (timeBlinkVisible) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Reads the service position once and shows it, then reposts itself after 1000 ms only while
     * the service reports playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none and is shown as "0:00"; other
                    // values go through formatTime.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio77525.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // In a layout without a seek bar only the time text is updated, and the repost
                // goes through currentTimeView instead.
                shouldUpdateProgress();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio77525.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With title "Song", album "A", artist "B" and year "1999"
     * the title part reads "Song (A, B, 1999)". With only a year it is "Song (1999)", and with
     * artist and year it is "Song (B, 1999)". A playable item then gets a space and its URL
     * appended. Without a title the URL alone is used. A non-empty result is wrapped in the
     * listening_to string; an empty one stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String prefix = title + " (";
                    if (hasAlbum) {
                        prefix += album;
                        if (hasArtist) {
                            prefix += ", " + artist;
                        }
                        if (hasYear) {
                            prefix += ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            prefix += year;
                        }
                    } else {
                        prefix += artist;
                        if (hasYear) {
                            prefix += ", " + year;
                        }
                    }
                    title = prefix + ")";
                }
                // title is non-empty here, so a remote item always gets a separating space: "Song
                // (B)" with URI "u" becomes "Song (B) u".
                nowPlaying = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // An untitled item falls back to its URI whether or not it is remote.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Callers test for an empty result and substitute the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private void setRingtoneWithPermission(int requestType, int position) {
        // Stored first because onRequestPermissionsResult receives only the request code, which
        // here equals the type code, and must read the position back from pendingItemId.
        pendingRingtoneType = requestType;
        pendingItemId = position;
        // Any result other than 0, PackageManager.PERMISSION_GRANTED, means storage access is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform asks for a rationale, the permission request is made only after
            // the user accepts the explanation. Declining or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio77525.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemId = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                            }
                        });
                return;
            }
            // Request directly; the pending values stay set until onRequestPermissionsResult
            // clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // The permission is held, so the type code is mapped to a RingtoneManager constant; any
        // other code starts nothing. The pending values are cleared either way.
        switch (requestType) {
            case 1:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    /**
     * Starts the manager service with LOAD for "Radio77525_playlist.json", passing maxAgeMillis
     * under MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the LOADED and NOT_LOADED
     * broadcasts and starts an expansion on the latter.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77525.PlaylistManager.action.LOAD", null, this,
                Radio77525_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77525_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument. The
     * cancel listener covers a dialog dismissed by cancelling, such as with the back key.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the fetch state at once. Then, on the handler's thread, it removes the progress
     * dialog, fills the text fields, resets the scroll and shows dialog 2, whose onPrepareDialog
     * reads those fields. Removing dialog 3 instead of dismissing it means the next fetch gets a
     * newly created progress dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 status) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on both this screen's playlist and the service's, which may be separate
     * objects, then commits its name under "PLAYLIST_MODE", where getPlaylistMode looks first. The
     * toast appears only for non-empty text, so menu callers passing null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Same shape as setShuffleMode: the service is told through its setRepeatMode, the local
     * playlist gets the field, and the mode name is committed under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Fills the fields that onPrepareDialog reads for dialog 2. status is compared by reference
     * with TrackInfo2.empty(), so only that sentinel counts as no status. With a status, the
     * title becomes the item title, a blank line and the station description. The status block
     * then lists online state, listeners, peak, maximum and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 status) {
        String shoutcastStatus;
        if (status != null && status != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // An empty song title leaves just the item title.
            trackTitle = status.getSongTitle().length() > 0
                    ? item.title + newline + newline + status.getSongTitle() : item.title;
            // An online value of 0 reads as offline; any other value reads as online.
            shoutcastStatus = new StringBuilder()
                    .append(getString(status.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(status.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(status.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(status.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcastStatus = "";
        }
        trackInfoShoutcast = shoutcastStatus;
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections
        // for any info this method fills.
        trackArtist = "";
        trackAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the status.
        trackDescription = item.description;
    }

    /**
     * Exactly one of play and pause ends up visible. Pause shows only when playing is true and the
     * service holds this playlist, so a player busy with another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean shouldResetProgress() {
        return false;
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. A null URL counts as not new, so
     * onPrepareDialog shows empty info for it instead of starting a fetch.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise it checks
     * the file that cacheService.getPath maps the path to.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Records the request as setRingtoneWithPermission does, then shows the explanation. Accepting
     * opens the system screen that lets this package change system settings, with request code 50,
     * and onActivityResult resumes from the saved pair. Declining or cancelling clears the pair.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingRingtoneType = requestType;
        pendingItemId = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Null or empty text is ignored.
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

    /**
     * Carries the service's position and state onto a newly loaded or expanded playlist before the
     * service receives it. Nothing happens without a service or a new playlist. If the service's
     * playlist neither matches the old local one nor is the same playlist as the new one, the
     * method returns and the service keeps its playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the current track in step with what the service is playing.
                    int servicePos = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing; otherwise the item is looked up in the new list, first as
                    // an item, then by URI. Example: the service plays an item that moved from
                    // index 4 to 6, so indexOf finds 6 and that becomes current.
                    if (servicePos == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePos), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            servicePos = newPlaylist.indexOf(item);
                            if (servicePos == -1) {
                                servicePos = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            servicePos = -1;
                        }
                    }
                    // An index of -1, or any other invalid index, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(servicePos)) {
                        newPlaylist.setCurrentIndex(servicePos);
                    }
                }
                // The player state is copied whether or not the index was carried. The service
                // then gets the new playlist, also when it previously had none.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean shouldUpdateProgress() {
        return true;
    }

    /**
     * A hint of -1 means none: the text color is taken from the toolbar theme attribute, and when
     * that attribute is absent baseColor keeps its previous value. Any other hint is used
     * directly.
     */
    private void applyThemeColor(int hintColor) {
        if (hintColor == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                hintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                baseColor = hintColor;
            }
        } else {
            baseColor = hintColor;
        }
        themedColor = baseColor;
        int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            // themedColor is recomputed from baseColor on every call and equals baseColor when no
            // toolbar theme resolves.
            themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), baseColor);
        }
        // SRC_IN keeps each icon's shape and fills it with baseColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in order, and each shows a long toast on failure: external storage mounted, a
     * playlist, an item at the position, not a live stream, and, for the ringtone type only, a
     * phone radio. Only then is SetRingtoneService started with the item, the playlist folder and
     * the type.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, describeRingtoneType(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up on first use; a layout without it silently drops the text.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    /**
     * The current index is set first, even when no item or service is there to play it. The play
     * intent carries TRACK_INDEX and is started before binding, so an unbound screen binds with
     * that same intent and onServiceConnected syncs the UI. titleView is nulled so that
     * syncPlaybackUi reads the title afresh from the service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Needs both an adapter row at the position and a service instance.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Fire the audio service to play the selected track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * statusText is updated even when no title view is found, so saved state and the Stopped
     * checks see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException.
     */
    private String describeRingtoneType(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Loaded and expanded playlists start with repeat OFF through this value.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A bare playlist carrying the path, the id and the effective shuffle mode is built and stored
     * as the manager's current playlist. EXPAND is then started with the four resource array ids
     * and SAVE_AFTER_EXPANDING set. The spinner shown here is stopped by the EXPANDED or
     * ERROR_EXPANDING broadcast.
     */
    private void refreshPlaylist() {
        Intent service = new Intent("net.mivorio.dev260045.app406724.Radio77525.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77525_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio77525/radio_playlist_406724_260045_77525";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio77525_PlaylistManager.setCurrentPlaylist(builder.build());
        service.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77525_track_files);
        service.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77525_track_titles);
        service.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77525_track_descriptions);
        service.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77525_track_types);
        service.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77525_playlist.json");
        service.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        startRefreshProgress();
    }

    /**
     * Updates changed playlist content in the recycler adapter.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // Register or reset the recycler adapter, which will cause the view to refresh its list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77525));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved row comes from savePlaybackState under "listIndex" and defaults to 0.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // This reads as isStopped() || (isPaused() && !samePlaylist). A pending auto-play or
            // refresh only starts a track when the service is preparing, or is paused on some
            // other playlist. The auto-play request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request only a pending refresh goes on; when neither is
                // pending the flags are left alone. Example: refreshPending is true while the
                // service is paused on this same playlist, so nothing starts, but the refresh is
                // still marked done.
                if (!refreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Named preferences file, separate from the activity-scoped getPreferences file that holds the
     * list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence runs: the saved "PLAYLIST_MODE" name, then the local playlist's mode, then the
     * service's, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", null);
            if (name != null) {
                mode = Playlist.ShuffleMode.valueOf(name);
            }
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
     * Runs only once the layout manager exists. It saves the first fully visible row (0 when no
     * row is fully visible) together with the playlist's player state name and current index;
     * commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen; most UI updates driven by the
     * service are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Leaves the time visible, so a blink stopped in its hidden phase does not leave it hidden.
     */
    private void stopTimeBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API level 23 there is no runtime grant for system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Reports false only when the phone type is NONE; a missing TelephonyManager counts as having
     * a phone. The result hides the ringtone menu entry and blocks ringtone setting.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item available the action view is expanded now; otherwise
     * startProgressWhenReady asks onCreateOptionsMenu to do it later.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Resets both the seek bar and the time text, finding the seek bar again after onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Collapses the spinner if it is shown and drops any deferred request.
     */
    void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Called by the track-info helpers Radio77525TrackInfoCallback and Radio77525BlankInfoRunnable: new info opens at the top.
    void refreshTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * Invalidates the options menu so that onCreateOptionsMenu rebuilds it.
     */
    void refreshTrackInfoDisplay() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Syncs the play/pause controls, title and elapsed time with the state of the player.
     */
    private void syncPlaybackUi() {
        // Does nothing unless the service holds this playlist. The title is set only when
        // titleView is null, as after playTrack or onStop. The progress loop starts while the
        // service is playing, and the buttons follow isPlaying.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist becomes the manager's current one before SAVE is started, under the same file
     * name that loadPlaylist uses.
     */
    private void savePlaylist() {
        Intent service = new Intent("net.mivorio.dev260045.app406724.Radio77525.PlaylistManager.action.SAVE", null, this,
                Radio77525_PlaylistManager.class);
        service.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77525_playlist.json");
        Radio77525_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    private void startTimeBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // Start our custom audio service playing this track.
        playTrack(position);

        // Report a play event to any listening analytics engines.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action and its item id as the playlist position, and
     * onContextItemSelected decodes both. A null item gets a generic header and no info entry, but
     * the other entries are still added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77525_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
     * grant is now present and a request is pending, setRingtoneWithPermission runs and may still
     * ask for storage access; without the grant the request is dropped. super always receives the
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemId != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemId);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Null views are ignored. Play, pause and stop need a service instance and otherwise do
     * nothing.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int id = clickedView.getId();
            if (id == R.id.play) {
                // Start the audio service playing the provided playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or at 0 without a playlist.
                    intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Report the start event to any listening analytics engines.
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next go to the service while it holds this playlist. Otherwise only
                // the local cursor moves and the rows are redrawn, so nothing starts playing.
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // The toggle reads the effective mode from getPlaylistMode, so a saved preference
                // wins over the playlist's own field.
                if (id == R.id.indicator_shuffle) {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycle through the repeat modes.
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // A missing playlist or mode counts as OFF, so the first tap sets ONE_TRACK;
                    // the cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The item id is the playlist position set by onCreateItemContextMenu; an id of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The info is not fetched here. Showing dialog 3 runs onPrepareDialog, which starts the
        // fetch for trackInfoItem.
        if (groupId == 6) {
            // Show the track info dialog.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            // Each set-sound group checks the write-settings grant first and storage access after
            // it. A disabled feature breaks out to the final return true, so the click is consumed
            // with no action.
            case 1:
                // The user wants to set this item as a ringtone.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                        return true;
                    }
                    requestWriteSettingsPermission(1, id);
                    return true;
                }
                break;
            case 2:
                // The user wants to set this item as a notification sound.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                        return true;
                    }
                    requestWriteSettingsPermission(2, id);
                    return true;
                }
                break;
            case 3:
                // The user wants to set this item as an alarm sound.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                        return true;
                    }
                    requestWriteSettingsPermission(3, id);
                    return true;
                }
                break;
            case 4:
                // The user wants to share this item.
                if (shareEnabled) {
                    // The share text is built as for the toolbar share, falling back to the app
                    // name when buildNowPlayingText returns empty.
                    int messageId;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            String shareText = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, AppColors.getAppName(this, themeId))
                                    : nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download, then play. The play intent names the track, the player type, the playlist
            // id, the manager's action prefix and the title, and it carries a second PendingIntent
            // that reloads the playlist file. Both PendingIntents take codes from
            // RequestCodes.next() and flags 0.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download the file and play it as soon as the download is done.
                        int requestCode = RequestCodes.next();
                        Playlist contextPlaylist = playlist;
                        String sourceTitle = audioItem.title;
                        Intent serviceIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", id);
                        serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        if (contextPlaylist != null) {
                            serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID",
                                    contextPlaylist.id);
                        }
                        serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77525_PlaylistManager.getActionPrefix());
                        if (sourceTitle != null && !sourceTitle.isEmpty()) {
                            serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", sourceTitle);
                        }
                        Intent refreshIntent = Radio77525_PlaylistManager.createLoadIntent(this,
                                "Radio77525_playlist.json");
                        serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), refreshIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        // With the cache service bound the download is requested directly.
                        // Otherwise AudioCacheService is started with a DOWNLOAD intent carrying
                        // AUTOPLAY true and the play PendingIntent.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            // Report a play event to any listening analytics engines.
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only, with AUTOPLAY false when the service has to be started.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent service = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        service.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                        service.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                        startService(service);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the click is consumed with no
            // action.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Start our custom audio service playing this track.
                playTrack(id);

                // Report a play event to any listening analytics engines.
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause only applies to the track of the playlist being played.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                // Like pause, stop only applies to the track of the playlist being played.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                // Reset the last known playback position of this track.
                if (audioService != null && playlist != null) {
                    boolean needNotify = false;
                    // For the track the service is playing, playback is reset as well as the
                    // stored progress. For any other row only the cache entry is set to 0, which
                    // needs the cache service. Rows are redrawn when either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        needNotify = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(id), 0);
                        needNotify = true;
                    }
                    if (needNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Remove the cached file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Deleted directly through the bound service, or else through a DELETE
                        // intent.
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Unknown groups go to the superclass; known groups that did nothing still return
            // true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77525_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
            // stub's.
            musicControls.setInflatedId(-1);
            // If inflation yields nothing, the stub is hidden.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Initialize our recycler UI.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppColors.getThemeId(this);
        }

        // Restore our UI state.
        boolean fetchingTrackInfo;
        // Restores the dialog, spinner and menu flags written by onSaveInstanceState. A saved
        // fetch item marks a fetch in progress even when no dialog was showing.
        if (savedInstanceState != null) {
            fetchingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = fetchingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                fetchingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            fetchingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh launch, so recreation does not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // When the manager is neither loading nor expanding, the playlist is either requested from
        // it or built here; otherwise this screen only settles the flags and the spinner.
        if (!Radio77525_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77525_track_types,
                    R.array.Radio77525_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, that is 24 hours, or 0 when an info dialog is
                // open or being fetched.
                loadPlaylist(!showingTrackInfo && !fetchingTrackInfo ? 86400000L : 0L);
            } else {
                // Create the list of tracks we wish to play.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio77525/radio_playlist_406724_260045_77525";
                Playlist.PlaylistExpander tracks = builder.withResources(this, R.array.Radio77525_track_files,
                        R.array.Radio77525_track_titles, R.array.Radio77525_track_descriptions,
                        R.array.Radio77525_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // Built directly, the playlist is shown at once; its shuffle mode comes from
                // getPlaylistMode and repeat starts OFF.
                refreshTrackList();
            }
        } else {
            // On a fresh launch the flags are computed again; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77525_track_types, R.array.Radio77525_track_files);
            }
            // The playlist manager is expanding a playlist. Show the spinner.
            if (Radio77525_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor resolve its colors from the toolbar theme; onToolbarSwatchReady
        // can repaint later.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 keeps its content view in trackInfoView so onPrepareDialog can fill it each time,
     * and closing it either way clears showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog; cancelling it during a fetch stops the task and removes the dialog, so the next
     * showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, the share item is pinned to the action bar with a share icon; otherwise it
        // is removed.
        if (shareMenuEnabled) {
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
        // The refresh item stays only when needRefreshAction is set, and a spinner requested
        // earlier is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument variant finishes the menu and supplies the result.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout when the base class reports the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * audioService is dropped so that any later callback finds no service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This screen always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is expanded again.
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items need a playlist; without one they are passed to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // While the service has a track its text is used: the no_track placeholder is left out
            // and a remote item's URI is appended. Otherwise the playlist's current item is
            // formatted, and when that also gives nothing the app name is shared.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppColors.getAppName(this, themeId)) : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items are applied here and are also passed on to the superclass, since
            // handled stays false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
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
     * Saves the list position and player state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists. The title
        // falls back to track_has_no_title, and each other section appears only when its text is
        // non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted instead of run at once, so the scroll is applied on a later
                            // pass, after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataTask task = new MetadataTask(new Radio77525StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback listener = new Radio77525TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder when one is set:
                        // folder "a" and URI "b.mp3" give "a/b.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened the info dialog still appears, with the
                        // item's title and description only.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio77525BlankInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed and a message shown.
            if (handler != null) {
                handler.post(new Radio77525ErrorToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the type codes from setRingtoneWithPermission. 0 is
     * PERMISSION_GRANTED, and an empty result array, as for an interrupted request, counts as
     * denied. The pending pair is cleared after every code, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    /**
     * Only an expandable playlist is checked. An EXPANDED status starts a new expansion, a SAVED
     * status reloads the file with a 24-hour maximum age, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77525_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * The keys mirror those read in onCreate. The scroll offset is written only while the info
     * dialog shows; otherwise onCreate falls back to 0.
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
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent only when neither bound nor binding; serviceStarting blocks a
        // second bind before the connection arrives.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The result of bindService is stored, so a failed bind leaves cacheBound false and
            // onStop skips unbinding.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            // A broadcast matches only if every category it carries is in the filter, here
            // CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77525.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77525.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406724.Radio77525.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date at once from a service connection that is still live.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No save is started while the manager is already saving or expanding.
        if (playlistExpandable && !Radio77525_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still in progress is released as well.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // The views are dropped so the next start finds them again, and the refresh spinner is
        // collapsed.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A color of -1 leaves the controls' background as it is. The text color goes to
     * applyThemeColor, where -1 means resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int wantedColor, int wantedTextColor) {
        if (wantedColor != -1) {
            toolbarColor = wantedColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(wantedTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handle completion of ringtone setting service operations.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handle playlist manager operations.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "net.mivorio.dev260045.app406724.Radio77525.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean sameServicePlaylist = false;
            // Whether the service should take the new playlist is decided before the field is
            // replaced: the service must hold no playlist, or the same one as the old local
            // playlist.
            if (loaded) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameServicePlaylist = true;
                }
                // New playlists get repeat OFF and the effective shuffle mode.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio77525_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's position and state over first; the
                    // list is then redrawn and the playlist saved through the manager.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (sameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    shouldResetProgress();
                    shouldUpdateProgress();
                    syncPlaybackUi();
                    // As on connection, a paused player makes the time blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("net.mivorio.dev260045.app406724.Radio77525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Start expanding the playlist.
                refreshPlaylist();
                return;
            }
            // Handled like a load, except that nothing is saved here because refreshPlaylist's
            // request already sets SAVE_AFTER_EXPANDING. The spinner stops even when no playlist
            // came back.
            if ("net.mivorio.dev260045.app406724.Radio77525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameServicePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio77525_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (sameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                stopRefreshProgress();
                return;
            }
            // Only ERROR broadcasts reach the status check, and PlaylistStatus.valueOf throws on
            // an unknown name. Of the statuses, only ERROR_EXPANDING stops the spinner.
            if (!"net.mivorio.dev260045.app406724.Radio77525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app406724.Radio77525.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                // STATE must be a PlayerState name; valueOf throws on null or unknown values.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button, the service's title and zeroed progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play; the title is blanked unless it
                    // already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the progress loop through syncPlaybackUi; Paused starts the
                    // blink instead.
                    case Playing:
                        shouldResetProgress();
                        shouldUpdateProgress();
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates read SEEK_POSITION, which defaults to 0.
            if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                shouldUpdateProgress();
                int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateNowPlaying();
                String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // While stopped no track title is shown.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    // Null or empty text shows no_track.
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR shows a message, and a present message replaces the title.
            if (!"net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the keep-offline and
     * auto-download settings and with what the player is doing. It reports whether any entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the pass reads the playlist and both services through it.
         */
        Radio77525 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean itemsChanged = false;
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass.
                boolean keep = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // For a playlist the service does not hold, currentItem is AudioItem.empty(),
                    // and isSameAs compares against that.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    itemsChanged = false;
                    // Stops between items once cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A pinned item is unpinned unless offline keeping is on and its
                                // file still exists. A downloaded, unpinned item is pinned when
                                // it can be kept, and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(keep && activity.isCachedFilePresent(cacheItem.path))) {
                                        activity.cacheService.setItemFlag(key, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                // The state tested next comes from the cacheItem fetched before
                                // the flag updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto-download on, and
                                // only for downloadable items that are not live streams.
                                // Downloaded entries marked PLAYING or STREAMING for anything but
                                // the service's current track become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // Reflect the player's play/pause state on the current track.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                // Playing maps to STREAMING or PLAYING and paused maps to PAUSED;
                                // any other player state leaves the entry unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(key, state);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pinning is reconciled. Example: with keeping on
                    // and the file present, an unpinned DOWNLOADED entry becomes pinned and
                    // itemsChanged turns true.
                    int count = activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.isDownloaded(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    if (keep && activity.isCachedFilePresent(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keep && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result tells onPostExecute whether rows need redrawing.
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
