/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback through
 * a bound AudioService and downloads through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or loaded and expanded by Radio77523_PlaylistManager. The
 * manager returns it through its static current playlist plus a local broadcast, which
 * PlaylistManagerReceiver turns into a new adapter and a hand-over to the player. onStart binds
 * both services and registers three local receivers; onStop saves an expandable playlist, unbinds
 * and unregisters. The playlist field, the service reference and the autoplay flags are shared by
 * connection callbacks, receivers and menu handlers.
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

public class Radio77523 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one helper serves every instance of this activity; the shown code uses it only in
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();

	private static boolean enabled = true;


    /**
     * Lower-cases the fixed word and appends a suffix, giving "radio_event"; the play, refresh and
     * download handlers call it alongside getActivityTitleForAnalytics.
     */
    private static String getAnalyticsEvent() {
	    return "Radio".toLowerCase() + "_event";
    }
	
    /**
     * Asks the playlist manager service to expand the resource-defined tracks into a full playlist
     * and save it. A fresh Playlist with the same path, id and modes as the one built in onCreate
     * is stored as the manager's current playlist first; the EXPAND intent itself carries only
     * resource ids, the file name and the save flag. The result comes back as a PLAYLIST_EXPANDED
     * broadcast handled in PlaylistManagerReceiver, which also hides the progress started at the
     * end.
     */
    private void expandPlaylist() {
		final Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77523_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.path = "Radio77523/radio_playlist_406724_260045_77523";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Shuffle comes from the saved preference via getPlaybackMode, so a rebuilt playlist keeps
        // the last shuffle choice; repeat is reset to OFF here and again when the broadcast
        // arrives.
        playlistBuilder.shuffleMode = getPlaybackMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same value onCreate uses, so the expanded
        // playlist and the resource-built one carry one id.
        playlistBuilder.id = getClass().getName();
        Playlist playlist = playlistBuilder.build();
        Radio77523_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77523_track_files);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77523_track_titles);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77523_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77523_track_types);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77523_playlist.json");
		// The manager is told to save the expanded playlist under the same JSON file name that
		// loadPlaylist and savePlaylist use, so a later LOAD can find it.
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// If the options menu is not created yet, this only sets startProgressWhenReady and
		// onCreateOptionsMenu starts the progress later.
		showRefreshing();
	}
	
	/**
	 * Plays the tapped row. Negative positions, such as RecyclerView.NO_POSITION (-1) for a row
	 * being removed, are ignored before any state is touched; the two analytics strings are
	 * computed after playback is requested.
	 */
	@Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
	    String eventAction = getAnalyticsEvent();
	    String eventLabel = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry uses its group id as the action code and
     * its item id as the row position, which onContextItemSelected reads back: group 6 is track
     * info, 1 to 3 the ringtone, notification and alarm targets, 4 share. With the field defaults
     * (ringtone, notification and alarm off, share on) a valid item gets the info and share
     * entries; an invalid index or missing playlist adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a telephony radio as well as the flag, since isPhoneDevice
        // returns false when the phone type is NONE.
        if (ringtoneAllowed && isPhoneDevice()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }


    /**
     * The title comes from the same string resource used for the toolbar in onCreate.
     */
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77523_activity_title);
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
	 * Parent activity class names are read from a shared string-array resource, not computed.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reachability is delegated to the static helper with the given style key.
	 */
	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy; it keeps its value
	 * after onServiceDisconnected, so code that reads it checks only for null.
	 */
	private AudioService audioService;
	/**
	 * On connection, stores the service, refreshes the controls and restarts the blinking time
	 * text if this playlist is paused. It then reconciles playlists: an empty or missing service
	 * playlist is replaced by this activity's one, while a service already on the same playlist
	 * wins and its instance replaces the local one so both share the current index and state.
	 * Finally a pending autoplay request is started once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes out of the binder's serviceRef; every later use here checks
            // audioService for null before calling it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Blinking is the paused indicator; only a pause on this activity's own playlist
            // restarts it.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, has nothing to keep, so it adopts
                // this playlist with auto-play off.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
	                audioService.playerType = 3;
	                audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // Adopting the service's instance makes the list's highlighted row and the
                    // player's current track come from one object; the adapter is pointed at it
                    // too so the rows redraw from it.
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // autoPlayTrack, read from the launch intent on a fresh start, takes priority over
                // pendingAutoplay; both are cleared so the play request fires once even if the
                // service reconnects. Example: launching with AutoPlayTrack 2 plays row 2, then
                // autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoplay = false;
                } else if (pendingAutoplay) {
                    playTrackAt(0);
                    pendingAutoplay = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService audioCacheService;
	/**
	 * Connects to the cache service, selects the shared cache file and then asks it to load this
	 * activity's own cache data, in that order. Disconnection only drops progressTracker, leaving
	 * cacheBound and audioCacheService as they were.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio77523_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            progressTracker = null;
        }
    };
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    /**
     * True after bindService for the cache service succeeded in onStart; onStop unbinds only when
     * it is set.
     */
    private boolean cacheBound;

    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop when set.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track info fields below hold the text shown in dialog 2: showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * over a restart. trackInfoScrollY is the offset of the dialog's scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose track info is being fetched: set by context action 6, read by
     * onPrepareDialog(3) to start the fetch, saved as "GettingTrackInfo" over a restart, and
     * cleared when the result is shown or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the activity
     * can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so a value written on another thread is seen here; hasNewHtml compares URLs
     * against it, and it is saved and restored with the instance state.
     */
    volatile String lastBad7Html;

    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service exist; onCreate
     * resets it, and setupAdapter or the service connection consume it.
     */
    private boolean pendingAutoplay;
    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu acts on it, and it is saved across restarts.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing; cleared by its OK button or by cancel, and saved so a
     * restart brings the info back.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. It can be replaced by the service's instance on connection and by the
     * manager's result on load or expand, so a reference to it is only good within one call.
     */
    private Playlist playlist;
    private CacheListener progressTracker;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppColors, and the share fallbacks use it
	 * to pick the app name.
	 */
	int themeIndex = -1;
	private int swatchColor;

    /**
     * Ringtone action waiting on a permission (1 ringtone, 2 notification, 3 alarm); -1 when
     * nothing is pending.
     */
    private int pendingRequestCode = -1;

    /**
     * Holds the list row passed as position to the permission helpers, despite its name; -1 when
     * nothing is pending.
     */
    private int pendingPermissionType = -1;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Builds "Title (Album, Artist, Year) URL", leaving out missing parts, e.g. "Title (Artist,
     * Year)". Without a title only the URL is used. A non-empty result goes through the
     * listening_to string; an empty one stays empty.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    result = result + " (";
                    if (haveAlbum) {
                        result = result + album;
                        if (haveArtist) result = result + ", " + artist;
                        if (haveYear) result = result + ", " + year;
                    } else if (haveArtist) {
                        result = result + artist;
                        if (haveYear) result = result + ", " + year;
                    } else if (haveYear) {
                        result = result + year;
                    }
                    result = result + ")";
                }
                // The URL is appended after a non-empty title only for remote items; with no title
                // the URL is used alone whether the item is remote or not. Example: title "News",
                // artist "Desk" and a remote item give "News (Desk) " followed by the uri.
                if (item.isRemote()) {
                    if (result.length() > 0) result = result + " ";
                    result = result + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }
        // An empty result stays empty rather than becoming an empty "listening to" sentence, so
        // callers can test its length and fall back to the app name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }


	/**
	 * Starts as STREAM and is reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private Toast toast = null;

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing a maximum age in
	 * milliseconds. onCreate passes one day (24 × 60 × 60 × 1000 = 86,400,000) or 0 when track
	 * info is being restored, and onRestart passes one day. The answer arrives as PLAYLIST_LOADED,
	 * or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.action.LOAD", null, Radio77523.this, Radio77523_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77523_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or anything else); the cancel listener covers dismissal by back or an
     * outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * ARGB colour: white with alpha 0xdf (223 of 255). applyToolbarTheme replaces controlColor and
     * themedColor once the toolbar theme or swatch is known.
     */
    private int controlColor = 0xdfffffff;
    private int themedColor = 0xdfffffff;

    /**
     * serviceStarted records that bindService was called, even before onServiceConnected sets
     * serviceBound, so onStop unbinds whenever either is set and onStart does not bind twice.
     */
    private boolean serviceBound = false;
	private boolean serviceStarted = false;

    /**
     * Flags that gate the context-menu entries; each action checks its flag again in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, to this activity's private preferences. setupAdapter scrolls
     * back to "listIndex". commit writes synchronously, so the values are stored before onPause
     * returns.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Callback target for the info tasks, which may report off the main thread, so the dialog work
     * is posted to uiHandler. Task state is cleared at once; the posted code removes progress
     * dialog 3, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The != is a reference comparison with the object empty() returns. With
                    // metadata, the song title goes under the item title after a blank line, and
                    // status, current, peak and maximum listeners and bitrate each get their own
                    // line.
                    if (info != null && info != TrackInfo2.empty()) {
                        String crlf = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + description;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += crlf + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += crlf + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += crlf + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only the title, listener text and item description remain.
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

    // Called by the track-info helpers TrackInfoLoadedCallback3 and ShowTrackInfoRunnable
    void clearTrackInfoState() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Starts the next info dialog at the top.
     */
    void applyTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Invalidating the options menu makes onCreateOptionsMenu run again, which re-decides the
     * refresh item and applies pending progress.
     */
    void resetRefreshState() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which can be a
     * different object, then stores its name under "PLAYLIST_MODE", where getPlaybackMode reads it
     * first. A null or empty toast text, as the options-menu entries pass, changes the mode
     * silently.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
	    SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
			    editor.putString("PLAYLIST_MODE", mode.name());
			    editor.commit();
		    }
	    }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the main thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Same pattern as setPlaybackMode: the service gets the repeat mode through its setter, the
     * local playlist through its field, and the name goes under "REPEAT_MODE"; a null message
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
	    SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
			    editor.putString("REPEAT_MODE", mode.name());
			    editor.commit();
		    }
	    }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * True only for a non-null URL that differs from lastBad7Html. Example: lastBad7Html null and
     * url "a" gives true; url null gives false; url equal to lastBad7Html gives false, and
     * onPrepareDialog then shows empty info instead of fetching.
     */
    private boolean hasNewHtml(String url) {
        return (url != null && !url.equals(lastBad7Html));
    }

    /**
     * Shows pause and hides play only when playing is true and the service is on this playlist;
     * otherwise play is shown and pause hidden. Each button is looked up lazily while its field is
     * still null.
     */
    private void updatePlayControls(boolean playing) {
        boolean thisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Second step of setting a sound, after the write-settings check: records the request, then
     * needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or a direct request follows and
     * the work resumes in onRequestPermissionsResult. With it, requestCode 1, 2 or 3 maps to
     * ringtone, notification or alarm and setRingtone runs at once; any other code sets nothing.
     * Pending values are cleared afterwards.
     */
    private void setRingtoneWithPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String question = getString(R.string.file_save_permission_request);
                showConfirmDialog(question, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // Uses the stored request code, which equals requestCode unless
                                // another request replaced it while the dialog was open;
                                // onRequestPermissionsResult maps the same codes 1 to 3 back to
                                // tone types.
                                ActivityCompat.requestPermissions(Radio77523.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            }
                            default: {
                                // Declining or cancelling the rationale drops the pending request
                                // so a later activity result does not replay it.
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
                return;
            }
            // The action code doubles as the permission request code, so the result handler knows
            // which tone type to set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1: {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Explains and then opens the system screen for letting this package change system settings,
     * with result code 50. onActivityResult picks the pending action up from pendingRequestCode
     * and pendingPermissionType; declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionType = position;
        String question = getString(R.string.write_settings_permission_request);
        showConfirmDialog(question, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The write-settings screen takes the target package as a "package:" URI.
                        Uri uri = Uri.parse("package:net.mivorio.dev260045.app406724");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Looks the time view up on first use and caches it; nothing happens if the layout lacks it.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

	/**
	 * Colours the control icons and labels. A color of -1 means derive it from the text colour of
	 * the toolbar theme; if that theme attribute does not resolve, controlColor keeps its earlier
	 * value. themedColor is the theme's tint of controlColor, falling back to controlColor itself.
	 */
	private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = color;
            }
        }
        else controlColor = color;
        themedColor = controlColor;
	    int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Toggles the time text between visible and invisible on each tick as the paused indicator. It
	 * is started on Paused and stopped, with the text forced visible, on Preparing, Stopped and
	 * Playing; nothing toggles until timeCurrentView has been looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and no ringtone on a device without telephony; each failure shows a long toast. Only when
     * all pass is SetRingtoneService started with the item, the playlist folder and the tone type.
     */
    private void setRingtone(int position, int toneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams are refused for every tone type; the toast names the type
                    // through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(toneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && toneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", toneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(toneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title is kept in
     * onSaveInstanceState and reapplied in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the row current in the local playlist, then, if the adapter has an item there and the
     * service is connected, hands the playlist to the service and sends a play intent with the
     * track index. If audioService is null nothing is sent, but the local current index has
     * already moved.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is assumed set, since onCreate assigns it before any row can be tapped.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio77523.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi set the title again from the
            // service's now-playing text, because it sets the title only while this field is null.
            trackTitleView = null;
            // When not bound yet, binding with the same intent opens the connection, whose
            // callback refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Handles the control buttons. Play resends the current index (0 without a playlist); pause
     * and stop need a connected service. Previous and next go to the service when it is on this
     * playlist, otherwise they only move the local current row and redraw the list. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play)
	        {
                if (audioService != null) {
	                audioService.setPlaylist(playlist);
	                audioService.playerType = 3;
	                Intent intent = new Intent(audioService.getPlayAction(), null, Radio77523.this, audioService.getClass());
	                // Re-sending the index starts the track the local playlist marks as current.
	                intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	                intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
	                startService(intent);
		            String eventAction = getAnalyticsEvent();
		            String eventLabel = getActivityTitleForAnalytics();
                }
            }
	        else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio77523.this, audioService.getClass());
                    startService(intent);
                }
            }
	        else if (id == R.id.stop) {
		        if (audioService != null) {
			        Intent intent = new Intent(audioService.getStopAction(), null, Radio77523.this, audioService.getClass());
			        startService(intent);
		        }
	        }
	        else if (id == R.id.prev) {
		        if (isPlayingThisPlaylist()) {
			        Intent intent = new Intent(audioService.getPrevAction(), null, Radio77523.this, audioService.getClass());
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
	        }
	        else if (id == R.id.next) {
		        if (isPlayingThisPlaylist()) {
			        Intent intent = new Intent(audioService.getNextAction(), null, Radio77523.this, audioService.getClass());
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
	        }
	        else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
		        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
			        setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		        } else {
			        setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		        }
	        }
	        else if (id == R.id.indicator_repeat) {
                // A missing repeat mode counts as OFF. The cycle is OFF to ONE_TRACK to ALL_TRACKS
                // and back to OFF, each step with its own toast.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		        switch (repeatMode) {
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
	 * Row to play once the playlist and service exist, read from the "AutoPlayTrack" extra on a
	 * fresh start only; -1 means none. Consumed by the service connection or setupAdapter,
	 * whichever first runs with both present.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Dispatches context-menu actions: the item id is the row position set in
	 * onCreateItemContextMenu and the group id is the action. An id of -1 or an unknown group goes
	 * to the superclass; handled groups return true.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneAllowed) {
                        // Setting a sound needs two permissions in turn: system settings write
                        // access first, through canWriteSettings or the settings screen, then
                        // storage access in setRingtoneWithPermission.
                        if (canWriteSettings()) setRingtoneWithPermission(1, position);
                        else requestWriteSettingsPermission(1, position);
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) setRingtoneWithPermission(2, position);
                        else requestWriteSettingsPermission(2, position);
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) setRingtoneWithPermission(3, position);
                        else requestWriteSettingsPermission(3, position);
                    }
                    break;
                }
                case 4: {
                    if (!shareAllowed) {
                        break;
                    }
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The shared text is describeItem's sentence, or "listening to" plus
                            // the app name when the item has neither title nor URI.
                            String subject = describeItem(audioItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, AppColors.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                }
                // Track info is fetched in two steps: the item is stored and dialog 3 is shown,
                // then onPrepareDialog(3) starts the matching task, whose callback opens dialog 2.
                case 6:   // Track info
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isLive = audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
	            case 11:   // COMMENT: Download and play
	            {
		            if (playlist != null) {
			            final AudioItem audioItem = playlist.getItem(position);
			            if (audioItem != null) {
				            // Live streams and items that are not downloadable are skipped without
				            // feedback.
				            if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
					            break;
				            }
				            // A fresh request code per PendingIntent keeps separate downloads from
				            // sharing one PendingIntent, since the platform reuses an existing one
				            // for an equal intent with the same code.
				            int requestCode = RequestCodes.next();
				            Playlist queuePlaylist = playlist;
				            String trackTitle = audioItem.title;
				            // The play intent carries the row, player type, playlist id, the
				            // manager's action prefix, the title when present, and a PendingIntent
				            // that reloads this playlist from its JSON file; it is then wrapped
				            // and handed to the download as its autoplay PendingIntent.
				            Intent actionIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null, this, AudioService.class);
				            actionIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
				            actionIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
				            if (queuePlaylist != null) {
					            actionIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", queuePlaylist.id);
				            }
		                    actionIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio77523_PlaylistManager.getActionPrefix());
				            if (trackTitle != null && !trackTitle.isEmpty()) {
					            actionIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", trackTitle);
				            }
		                    Intent loadIntent = Radio77523_PlaylistManager.createLoadIntent(this, "Radio77523_playlist.json");
                            // Flags 0: neither PendingIntent gets update or immutability flags.
                            PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            actionIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
				            PendingIntent autoplayIntent = PendingIntent.getService(Radio77523.this, requestCode, actionIntent, 0);
				            if (autoplayIntent != null) {
					            // When the cache service is bound the download goes straight to
					            // it; otherwise a DOWNLOAD intent with the same URI, autoplay flag
					            // and PendingIntent starts the service.
					            if (audioCacheService != null) {
						            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
					            } else {
		                            Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
	                                intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
		            		    String eventAction = getAnalyticsEvent();
		            		    String eventLabel = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				            }
			            }
		            }
		            break;
	            }
	            case 12:   // COMMENT: Download later
	            {
		            if (playlist != null) {
			            final AudioItem audioItem = playlist.getItem(position);
			            if (audioItem != null) {
				            if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
					            break;
				            }
				            // Same bound-or-intent choice as download and play, with AUTOPLAY
				            // false and no PendingIntent.
				            if (audioCacheService != null) {
					            audioCacheService.downloadFile(audioItem.uri);
				            } else {
		                        Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                                startService(intent);
                            }
			            }
		            }
		            break;
	            }
	            case 13:   // COMMENT: Cancel download
	            {
		            // Cancelling needs the bound cache service; there is no intent fallback.
		            if (playlist != null && audioCacheService != null) {
			            final AudioItem audioItem = playlist.getItem(position);
			            if (audioItem != null) {
	                        audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
	            case 14:   // COMMENT: Play
	            case 15:   // COMMENT: Play
	            {
		            playTrackAt(position);
		            String eventAction = getAnalyticsEvent();
		            String eventLabel = getActivityTitleForAnalytics();
		            break;
	            }
	            case 16:   // COMMENT: Pause
                {
                    // Pause, stop and reset act only when the service's playlist is this one and
                    // the chosen row is its current index; on any other row pause and stop do
                    // nothing.
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Radio77523.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
	            case 17:   // COMMENT: Stop
	            {
		            if (audioService != null && playlist != null) {
			            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
			            if (playing) {
				            audioService.playerType = 3;
				            audioService.setAutoPlay(false);
				            Intent intent = new Intent(audioService.getStopAction(), null, Radio77523.this, audioService.getClass());
				            startService(intent);
			            }
		            }
		            break;
	            }
	            case 18:   // COMMENT: Reset playback position
                {
                    // On the current track the service resets playback and the cached progress is
                    // zeroed; on another row only the cached progress is zeroed, which needs the
                    // cache service. The list redraws only if one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean handled = false;
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
	                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
	            case 19:   // COMMENT: Delete
	            {
		            if (playlist != null) {
			            final AudioItem audioItem = playlist.getItem(position);
			            if (audioItem != null) {
				            // Deletion uses the bound service or falls back to a DELETE intent
				            // with the URI.
				            if (audioCacheService != null) {
					            audioCacheService.deleteFile(audioItem.uri);
				            } else {
		                        Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
			            }
		            }
		            break;
	            }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Code 50 is the write-settings screen from requestWriteSettingsPermission. If access is now
     * granted and an action is pending, it continues to the storage step; otherwise the pending
     * action is dropped. Every code is also passed to the superclass.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPermissionType);
                }
			} else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
     * the row saved as "listIndex" (0 by default). With a connected service, pending autoplay runs
     * only when the player is stopped, or paused on another playlist; a playing player, or one
     * paused on this playlist, is left alone. Either way the request is cleared, so it is not
     * retried.
     */
    private void setupAdapter() {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio77523);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoplay = false;
            } else if (pendingAutoplay) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                    playTrackAt(0);
                }
                pendingAutoplay = false;
            }
        }
    }

	/**
	 * Builds the screen and decides how the playlist arrives. Controls are inflated and wired,
	 * saved state is restored and autoplay is read from the intent. Then one of three paths runs:
	 * an expandable playlist is requested from the manager, a fixed one is built from resources
	 * and shown at once, or, when the manager is already loading, only the flags and refresh
	 * progress are restored.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77523_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with its own id from the layout instead of the stub's
            // id.
            controls.setInflatedId(View.NO_ID);
            View controlsRoot = controls.inflate();
            if (controlsRoot == null) {
                controls.setVisibility(View.GONE);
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

		// Later code uses recyclerView without null checks, so the audio_main layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size tells the RecyclerView that adapter changes do not change its own size, so it
        // can skip relayout for them.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
			themeIndex = AppColors.getThemeId(this);
		}

        // true when track info was showing or being fetched before the restart
        boolean trackInfoRestored = false;
        // Keys match onSaveInstanceState. Track info counts as restored when the dialog was
        // showing or a fetch was pending.
        if (savedInstanceState != null) {
            trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRestored;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A saved item means a fetch was under way; onPrepareDialog(3) starts it again when
            // dialog 3 is prepared.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status line is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } 

        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start reads AutoPlayTrack, so a rotation does not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoplay = false;
        // When the manager is idle, expandable resources are loaded from the saved JSON with a
        // one-day maximum age (86,400,000 ms), or 0 when track info is being restored; other
        // resources become a Playlist directly and are shown through setupAdapter.
        if (!Radio77523_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77523_track_types, R.array.Radio77523_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoRestored ? 24L * 60L * 60L * 1000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio77523/radio_playlist_406724_260045_77523";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this,
	                R.array.Radio77523_track_files,
	                R.array.Radio77523_track_titles,
	                R.array.Radio77523_track_descriptions,
	                R.array.Radio77523_track_types
				);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            // With a load already running, the flags come from the bundle after a restart and are
            // recomputed only on a fresh start; progress is shown if the manager is expanding. The
            // running load's broadcast delivers the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77523_track_types, R.array.Radio77523_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio77523_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to derive the control colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows track info in a custom view kept in
     * trackInfoView for onPrepareDialog; OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress spinner; cancelling it stops a running fetch and removes the dialog
     * so a later showDialog(3) creates a fresh one.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
		        LayoutInflater factory = LayoutInflater.from(this);
		        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
		                .setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
		                })
						.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

			    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
					}
				});

				dialog = progressDialog;
		        break;
            }
            default: {
	            dialog = super.onCreateDialog(id);
	            break;
            }
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon; when sharing is off it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareItem != null) {
		            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
        } else {
            menu.removeItem(R.id.share);
        }
		// The refresh item is kept only when needRefreshAction is set and cached for
		// showRefreshing and hideRefreshing; a progress request made before the menu existed is
		// applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Returns the superclass's three-argument variant with the inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Loads the content ad again when the base class signals a delayed ad load, with the same call
	 * as onCreate.
	 */
	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference.
     */
    @Override
	protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

	/**
	 * Options menu. Refresh saves the list position and re-expands the playlist. Share prefers the
	 * service's now-playing text plus the remote URI of its current item, then the local current
	 * item via describeItem, then "listening to" plus the app name. Shuffle entries leave handled
	 * false, so their result comes from the superclass; repeat entries act only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
                savePlaylistPosition();
			    expandPlaylist();
		        String eventAction = getAnalyticsEvent();
		        String eventLabel = getActivityTitleForAnalytics();
                handled = true;
                break;
			}
			// Reports that there is no current track; it does not scroll the list.
			case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
			}
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not a real title and is not shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppColors.getAppName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
			case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackMode(shuffleMode, null);
                break;
            }
			case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackMode(shuffleMode, null);
                break;
            }
			case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio77523.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
			case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
			case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
			case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
		}
		return (handled) ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position whenever the activity leaves the foreground, so setupAdapter can
	 * restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
	}

	/**
	 * Fills managed dialogs before each display. For dialog 2 each section (artist, album, year,
	 * listener text, description) is shown only when its field is non-empty. For dialog 3
	 * preparing starts the fetch: live streams use MetadataTask, assets AssetInfoTask on an opened
	 * file descriptor, other items StreamInfoTask on the URI; without a pending item a failure
	 * runnable is posted.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        String dText = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                        titleView.setText(dText);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null) descLine.setVisibility(View.VISIBLE);
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text is laid out
                                // and the content is tall enough for the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) descHeading.setVisibility(View.GONE);
                        if (descLine != null) descLine.setVisibility(View.GONE);
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
            case 3: {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // If the URL is null or equals lastBad7Html, no request is made and the
                        // dialog gets empty info, which shows the title and description.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask.ResultListener listener = new TrackInfoResultListener2(this, item);
                            MetadataTask metaTask = new MetadataTask(listener);
                            infoTask = metaTask;
                            metaTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        // Returning skips the asset and stream paths below; live streams end here
                        // either way.
                        return;
                    }
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoLoadedCallback3(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            if (playlist == null) throw new IOException("Playlist not loaded");
                            String subfolder = item.uri;
                            String folder = playlist.folder;
                            // Folder and URI are joined with a slash. Example: folder "f" and uri
                            // "t.mp3" give "f/t.mp3"; a null or empty folder leaves "t.mp3".
                            String fullPath = (folder == null || "".equals(folder)) ? subfolder : (folder + "/" + subfolder);
                            AssetFileDescriptor file = getAssets().openFd(fullPath);
                            assetTask.execute(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, or there is no playlist, the fetch
                            // is dropped and ShowTrackInfoRunnable is posted instead.
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                } else {
                    // With no pending item, for example after the fetch was cancelled, a failure
                    // runnable is posted to the main thread.
                    if (uiHandler != null) {
                        uiHandler.post(new ShowTrackInfoFailedRunnable(this));
                    }
                }
                break;
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from setRingtoneWithPermission and map to ringtone, notification
	 * and alarm; the row comes from pendingPermissionType. Only the first grant result is checked,
	 * and the pending action is cleared whether or not access was granted.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:  // Ringtone
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:  // Notification sound
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:  // Alarm sound
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

	/**
	 * On return from the background, an expandable playlist is refreshed by the manager's status:
	 * EXPANDED re-expands, SAVED reloads with a one-day maximum age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77523_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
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
	 * Marks that the instance is being kept over a configuration change; onPause clears it again.
	 */
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Keys match those read in onCreate. The scroll offset is read from the live dialog only while
	 * it is showing; otherwise it is not written and onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START action and player type, marking serviceStarted first so onStop
	 * unbinds even if the connection never completes. It binds the cache service unless already
	 * bound and registers receivers for player, ringtone and playlist-manager broadcasts once
	 * each. The closing refreshPlaybackUi does nothing while audioService is still null.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	    playerType = PodcastPreferences.getPlayerType(this);
	    if (!serviceBound && !serviceStarted) {
		    serviceStarted = true;
		    Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, Radio77523.this, AudioService.class);
		    intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
		    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    }
	    if (!cacheBound) {
		    // bindService returns false when the service cannot be bound, which leaves cacheBound
		    // false so onStop does not unbind it.
		    cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	    }
        if (audioServiceReceiver == null) {
            // The five actions are the ones AudioServiceReceiver tests for.
            IntentFilter iFilter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }
	    refreshPlaybackUi();
    }

	/**
	 * Reverses onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the three receivers
	 * and forgets cached views. Clearing the bound flags lets the next onStart bind again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	    if (playlistExpandable && !Radio77523_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
		if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
		    serviceBound = false;
		    serviceStarted = false;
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
        // Dropping cached views makes the next refreshPlaybackUi or progress tick look them up
        // again and reset the title.
        trackTitleView = null;
        seekBar = null;
		hideRefreshing();
	}

	/**
	 * A swatch colour of -1 leaves the control bar's background as it is; the text colour always
	 * goes to applyToolbarTheme, where -1 means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
	        LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
	        if (llayout != null) llayout.setBackgroundColor(this.swatchColor);
        }
        applyToolbarTheme(textColor);
	}

	/**
	 * Overridden with an empty body, so nothing runs here, the superclass version included.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts, ignoring all of them while the service is on
     * another playlist. State changes adjust title, time, seek bar, buttons and blinking, then
     * redraw the list; position changes move the time text and seek bar; now-playing text goes to
     * the title line; errors replace the title with their message.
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
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                // STATE must be the name of an AudioService.PlayerState constant. valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException for
                // an unknown name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Preparing resets progress to 0:00 and shows the pause button before playback
                    // starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
	                    if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
	                    if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Pause starts blinking the time text as the paused indicator.
                    case Paused: {
                        updatePlayControls(false);
	                    if (blinker != null)
                        blinker.start();
                        break;
                    }
	                // Playing schedules the progress updater through refreshPlaybackUi.
	                case Playing: {
                        refreshPlaybackUi();
                        updatePlayControls(true);
	                    if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
			                timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar exists only after a Stopped broadcast or the progress updater has
                // looked it up, and onStop clears it. Until then only the time text moves.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. When the player is stopped,
                // non-empty text blanks the title unless it already shows the placeholder,
                // matching the Stopped handling above.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            } else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String message = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service maps it to.
     */
    private boolean isCachedFileAvailable(String file) {
        return audioCacheService != null && file != null && file.length() > 0 && new File(audioCacheService.getPath(file)).exists();
    }

    /*
     * Brings the cache states of the playlist's items in line with the cached files
     * and with the track the player is currently on.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground and onPostExecute read it without a null
         * check.
         */
        Radio77523 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Walks the playlist and reconciles each downloaded item's cache entry: pinned entries
         * lose the pin when caching is off or the file is gone, and DOWNLOADED entries are pinned
         * or reset to NONE. With a connected player it also starts queued downloads, stops PLAYING
         * or STREAMING marks on other items and marks the current item. Returns true if any entry
         * changed, which triggers a redraw.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            // With no playlist or cache service there is nothing to check and false is returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(result);
            }
            boolean keepDownloads = CacheSettings.isCacheEnabled();
            boolean startDownloads = CacheSettings.isAutoDownloadEnabled();
            int count;
            if (activity.audioService != null) {
                boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the player is on another playlist, comparison is against AudioItem.empty(),
                // so no row counts as the current track.
                AudioItem trackItem = (thisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                count = activity.playlist.size();
                for (int i = 0; i < count; ++i) {
                    // Cancellation is checked before each item so onStop can end a long walk
                    // early; the result so far is returned.
                    if (isCancelled()) return new Boolean(result);
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean isTrackItem = item.isSameAs(trackItem);
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cItem = activity.audioCacheService.getItem(url);
                            if (cItem.pinned) {
                                boolean result2 = keepDownloads && activity.isCachedFileAvailable(cItem.path);
                                if (!result2) {
	                                activity.audioCacheService.setItemFlag(url, false);
                                    result = true;
                                }
                            } else {
                                if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean result3 = keepDownloads && activity.isCachedFileAvailable(cItem.path);
                                    if (result3) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                            CacheItem.CacheState state = cItem.state;
                            // A queued item starts downloading only when auto-download is enabled
                            // and the item is downloadable and not a live stream; starting it does
                            // not set result.
                            if (startDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!thisPlaylist || !isTrackItem) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current track is marked STREAMING, PLAYING or PAUSED whether or not
                        // it was downloaded; a stopped player leaves its mark as it is.
                        if (thisPlaylist && isTrackItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                String url;
                // Without a player only the pin and DOWNLOADED checks run; playback marks are left
                // alone.
                count = activity.playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) return new Boolean(result);
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        url = item.uri;
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cItem = activity.audioCacheService.getItem(url);
                            if (cItem.pinned) {
                                boolean result2 = keepDownloads && activity.isCachedFileAvailable(cItem.path);
                                if (!result2) {
	                                activity.audioCacheService.setItemFlag(url, false);
                                    result = true;
                                }
                            } else {
                                if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean result3 = keepDownloads && activity.isCachedFileAvailable(cItem.path);
                                    if (result3) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        /**
         * Redraws the list only when the walk finished uncancelled and changed something.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean resultObj = (Boolean) result;
            if (!isCancelled()) {
                if (resultObj.booleanValue() && activity.recyclerView != null) {
                	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the player, keeping the player's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            // If the service has no playlist, the new one is handed over as is. If the service's
            // playlist matches the old local one, no index lookup is done; if it neither matches
            // nor is the same playlist as the new one, the service keeps its own and the method
            // returns before setPlaylist.
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    // Only look up the track if it is different
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        // Example: the service's index 4 no longer holds its current item, so the
                        // item is searched in the new playlist, then by URI; an index of -1 leaves
                        // the new playlist's current index unchanged.
                        index = (item != null) ? newPlaylist.indexOf(item) : -1;
                        if (index == -1) {
                            index = (item != null) ? newPlaylist.indexOf(item.uri) : -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the player's state so the list shows the right play or
                // pause mark.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED take the manager's current playlist,
     * reset repeat to OFF, apply the saved shuffle mode, hand it to the player and rebuild the
     * adapter; LOADED also saves it and restarts blinking if paused, EXPANDED hides the refresh
     * progress. NOT_LOADED falls back to expanding, SAVED is ignored, and an error hides progress
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean thisPlaylist;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            Playlist p;

            if ("net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or is on the old local one, in which case it gets the new instance
                // below.
                thisPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeat = Playlist.RepeatMode.OFF;
                shuffle = getPlaybackMode();
                // A null result leaves the current playlist and adapter untouched.
                p = Radio77523_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // Saving right after a load stores the playlist as the manager's current one
                    // again and sends a SAVE request for the JSON file.
                    savePlaylist();
                    if (thisPlaylist) {
                        audioService.setPlaylist(playlist);
	                    audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
                return;
            }

            if ("net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                thisPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeat = Playlist.RepeatMode.OFF;
                shuffle = getPlaybackMode();
                p = Radio77523_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (thisPlaylist) {
                        audioService.setPlaylist(playlist);
	                    audioService.playerType = 3;
                    }
                }
	            // Progress is hidden even when no playlist arrived.
	            hideRefreshing();
                return;
            }

            if ("net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);

                    switch (pStatus) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
	                        hideRefreshing();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

	/**
	 * Reads the ringtone service's action and compares it with the RINGTONE_SET and ERROR actions
	 * without changing any state.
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
	 * Settings.System.canWrite exists from API 23; earlier versions report true here and skip the
	 * settings screen.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}


	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException, and every caller here passes one of the three constants.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			} 
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	/**
	 * Defaults to true when no TelephonyManager is available; otherwise false only for
	 * PHONE_TYPE_NONE, as on devices without a cellular radio.
	 */
	private boolean isPhoneDevice() {
		boolean result = true;
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (tm != null) {
				result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
			}
		return result;
	}

	/**
	 * A named preferences file holds the shuffle and repeat modes, unlike getPreferences, which
	 * holds this activity's list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sources in order: the saved "PLAYLIST_MODE" name, then the local playlist's mode, then the
	 * service's mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

    /**
     * True whenever the service's playlist is the same as this one, whether or not it is currently
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Brings the controls in line with the service when it is on this playlist. The title is taken
     * from the service only while trackTitleView is null; the time shows the position, or 0:00
     * when it is -1; a playing service schedules progressUpdater one second later.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        int position;
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            position = audioService.getPosition();
            setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying()) {
	            if (timeCurrentView != null) timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            setTimeText("0:00");
        }
        updatePlayControls(audioService.isPlaying());
    }

    // Shows progress on the refresh action, or remembers to do so once the menu exists.
    private void showRefreshing() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        // Progress is pending only when the refresh item is missing; onCreateOptionsMenu then
        // calls this again.
        startProgressWhenReady = pending;
    }

    /**
     * Collapsing the action view ends the progress display; the pending flag is cleared even when
     * no menu item exists.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

	/**
	 * The playlist is stored as the manager's current playlist before the SAVE intent is sent,
	 * since the intent itself carries only the file name.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77523.PlaylistManager.action.SAVE", null, Radio77523.this, Radio77523_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77523_playlist.json");
        Radio77523_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates seek bar and time once and reposts itself every 1000 ms while the service is
     * playing, so it stops on its own after pause or stop. Without a seek bar only the time text
     * moves, and the repost goes through timeCurrentView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
	                int position = audioService.getPosition();
	                // A position of -1 shows 0:00.
	                if (position != -1) {
		                seekBar.setProgress(position);
		                setTimeText(TimeFormatter.format(position));
	                } else {
		                seekBar.setProgress(position);
		                setTimeText("0:00");
	                }
	                if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressUpdater, 1000);
	                }
                } else {
	                int position = audioService.getPosition();
	                if (position != -1) {
		                setTimeText(TimeFormatter.format(position));
	                } else {
		                setTimeText("0:00");
	                }
	                if (audioService.isPlaying()) {
		                timeCurrentView.postDelayed(progressUpdater, 1000);
	                }
                }
            }
        }
    };

}
