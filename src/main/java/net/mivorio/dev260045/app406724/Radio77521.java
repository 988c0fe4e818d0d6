/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while tracking downloads through a bound AudioCacheService.
 * onCreate either builds the playlist from resource arrays at once or asks
 * Radio77521_PlaylistManager to load or expand it. That service answers with local broadcasts,
 * which PlaylistManagerReceiver turns into the playlist field, the adapter and the service's
 * playlist. onStart binds both services and registers the receivers; onStop saves, unbinds and
 * unregisters them, and AudioServiceReceiver keeps the title, time and buttons in step with the
 * player. Context-menu actions become service intents, and ringtone actions pass through a
 * write-settings check and a storage-permission request before SetRingtoneService is started.
 */
package net.mivorio.dev260045.app406724;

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
 * Receives row clicks and row context-menu requests from PlaylistAdapter and clicks from the
 * control buttons, and routes each to playTrack, a service intent or the ringtone permission
 * chain.
 */
public class Radio77521 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids. Calling showDialog with the progress id makes onPrepareDialog start a
     * track-info fetch. The result is later shown with the info id, and onPrepareDialog fills that
     * dialog from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Used as context-menu group ids, while each item's id carries the track position.
     * onCreateItemContextMenu adds items in the track-info, ringtone, notification, alarm and
     * share groups, and onContextItemSelected switches on the group id.
     */
    private static final int MENU_SET_AS_RINGTONE = 1;
    private static final int MENU_SET_AS_NOTIFICATION = 2;
    private static final int MENU_SET_AS_ALARM = 3;
    private static final int MENU_SHARE_TRACK = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_START_DOWNLOADING = 11;
    private static final int MENU_PREFETCH_FILE = 12;
    private static final int MENU_CANCEL_DOWNLOADING = 13;
    private static final int MENU_TOGGLE_PLAY = 14;
    private static final int MENU_START_PLAYING = 15;
    private static final int MENU_PAUSE_PLAYING = 16;
    private static final int MENU_STOP_PLAYING = 17;
    private static final int MENU_RESUME_PLAYING = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so an open track-info
     * dialog, its scroll offset, the status line and the refresh-action state survive recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_STRING = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares one helper; isParentReachable queries it with the
     * "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is absent, so it can
	 * be saved, restored and compared against the no_track string by AudioServiceReceiver.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the result of bindService for the cache service; onStop unbinds only while it is true.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info ScrollView. onSaveInstanceState reads it from the live view,
	 * and onPrepareDialog reapplies it through a post.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track-info dialog. showTrackInfo fills them, and onPrepareDialog hides
	 * each section whose text is null or empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null only between choosing Track info and the
	 * fetch ending, and it is saved so a recreated activity knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background task of the running fetch, kept so the progress dialog's cancel listener and
	 * onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewBad7Html against a live stream's uri to decide whether to start a metadata
	 * fetch; saved and restored across recreation.
	 */
	volatile String lastBad7Html;
	private boolean playlistExpandable;
	/**
	 * When true, the next playlist setup with a bound service starts track 0; onServiceConnected
	 * and setupPlaylistAdapter clear it once they act on it.
	 */
	private boolean autoPlayPending;

	/**
	 * -1 means not yet resolved. onCreate replaces it with AppColors.getThemeId, and both share
	 * paths pass it to AppColors.getAppName.
	 */
	int themeResId = -1;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-animation request made before the menu item existed. onCreateOptionsMenu
	 * replays it once refreshMenuItem is found, and it is saved with the instance state.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be on screen. Both of its dismiss paths clear it,
	 * and it is saved so the dialog content can be refilled after recreation.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheListener cacheDialogTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

	/**
	 * Deferred ringtone request: a type of 1, 2 or 3 (ringtone, notification, alarm) and a track
	 * index, or -1 for none. These carry the request across the rationale dialog, the system
	 * settings screen and onRequestPermissionsResult. Each path resets both to -1 when it finishes
	 * or is refused.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType audioPreferenceMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colours for the control tint; applyToolbarTheme replaces them with colours from the
	 * toolbar theme or the swatch.
	 */
	private int primaryTextColor = 0xDFFFFFFF;
    private int secondaryTextColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set before bindService so that onStart does not bind twice while a
	 * connection is pending. onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Context-menu capabilities: onCreateItemContextMenu adds an entry, and onContextItemSelected
	 * acts on it, only while the matching flag is true. shareVisible decides whether the share
	 * action stays in the options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Flipped by the blink runnable on each run to alternate the time view's visibility.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it posts to
	 * the main thread's Looper. showTrackInfo and the info helpers post their UI work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. The first playlist
	 * setup with a bound service plays that track and resets this field.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callback for AudioService. It picks up the service, refreshes the controls and
	 * resumes the pause blink. It then reconciles the activity's playlist with the service's and
	 * performs any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder holds the service through serviceRef; the null checks that follow cover
			// get() returning null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// When the player is already paused on this playlist, the time display starts blinking
			// straight after binding, matching what the Paused broadcast does.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if(blinkTask != null) blinkTask.start();
			}
			// Fetch current service-playlist, if any
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service has no playlist, the activity's playlist is handed over. If both
				// describe the same playlist, the service's instance is adopted and given to the
				// adapter, so the list shows the service's current index and state.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if(playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null) adapter.setPlaylist(servicePlaylist);
				}

				// Runs after the reconciliation so playTrack hands the settled playlist to the
				// service; an explicit track takes priority over a pending start at 0. While
				// playlist is still null nothing is cleared here, and setupPlaylistAdapter
				// performs the autoplay once the playlist arrives.
				if(autoPlayTrack >= 0) {
					// If we received an "AutoPlayTrack" intent extra, we want to autoplay that track.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only serviceBound is cleared. audioService keeps its last reference, and
			// serviceBinding keeps its value until onStop.
			serviceBound = false;
		}
	};

	/**
	 * Binding callback for AudioCacheService. It selects the shared cache file and then asks the
	 * service to load this activity's cache data file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.requestLoad("Radio77521_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// audioCacheBound stays true here, so onStop still calls unbindService for this
			// connection.
			cacheDialogTask = null;
		}
	};

	/**
	 * Each run toggles the time view between visible and invisible. It is started on the Paused
	 * state; the Preparing, Stopped and Playing broadcasts stop it and force the view back to
	 * visible.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Reads the service position into the seek bar and the time text, then reposts itself 1000 ms
	 * later while the service is playing. The display therefore ticks once a second and stops
	 * rescheduling when playback stops. Without a seek bar it posts through the time view instead.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null) {
					int pos = audioService.getPosition();

					// A position of -1 from getPosition is shown as 0:00 instead of being
					// formatted.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A streamed
	 * item then gets a space and its path appended. Without a title, only the path is used. A
	 * non-empty result is wrapped in the listening_to string; an empty one stays empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String str = "";

		// A null item yields an empty string, and the method then returns "" instead of the
		// listening_to text.
		if(item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean getAlbum = album != null && album.length() > 0;
				boolean getArtist = artist != null && artist.length() > 0;
				boolean getYear = year != null && year.length() > 0;

				str = item.title;

				// The parenthesised part lists album, artist and year in that order,
				// comma-separated, skipping empty ones. For example, title "Song" with artist "B"
				// and year "2001" but no album gives "Song (B, 2001)", and an album "A" alone
				// gives "Song (A)".
				if (getAlbum || getArtist || getYear) {
					str = str + " (";
					if (getAlbum) {
						str = str + album;
						if (getArtist) str = str + ", " + artist;
						if (getYear) str = str + ", " + year;
					} else if(getArtist) {
						str = str + artist;
						if (getYear) str = str + ", " + year;
					} else if (getYear) {
						str = str + year;
					}
					str = str + ")";
				}
				if (item.isRemote()) {
					if(str.length() > 0) str += ' ';
					str = str + item.uri;
				}
			} else {
				// Without a title, only the uri is used and the remote suffix is not added, so the
				// uri appears just once.
				if (item.uri != null && item.uri.length() > 0) str = item.uri;
			}
		}

		return str.length() > 0 ? getString(R.string.listening_to, str) : "";
	}

	/**
	 * Starts the storage step of the ringtone chain. type and track are stored first because the
	 * dialog buttons and onRequestPermissionsResult read them later. type also serves as the
	 * permission request code, and onRequestPermissionsResult maps codes 1, 2 and 3 to ringtone,
	 * notification and alarm just as the granted branch here does. Without a rationale the system
	 * request goes out at once.
	 */
	private void requestRingtonePermission(int type, int track) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = track;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Display UI and wait for user interaction
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Shown when the system says a rationale is needed. The system request is made
				// only after OK; Cancel, any other button, or dismissing the dialog clears the
				// pending request.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio77521.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Permission has already been granted
			switch(type) {
				case 1:
					setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			// No callback follows the granted branch, so the pending request is cleared here.
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Used on API 23 and later when Settings.System.canWrite is false. OK opens the system
	 * write-settings screen for this package with request code 50. onActivityResult then checks
	 * again and, if writing is allowed, resumes with requestRingtonePermission using the stored
	 * type and track.
	 */
	private void requestWriteSettingsPermission(int type, int track) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = track;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
						startActivityForResult(settingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Asks Radio77521_PlaylistManager to load the playlist from its JSON file, passing an age
	 * limit. Callers pass either one day (24 × 3,600,000 = 86,400,000 ms) or 0. The answer arrives
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
	 * PlaylistManagerReceiver expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent =
				new Intent("net.mivorio.dev260045.app406724.Radio77521.PlaylistManager.action.LOAD",
						null,
						this,
						Radio77521_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77521_playlist.json");
		loadIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument. The cancel
	 * listener covers dismissal by the back key or a touch outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Receives the outcome of a fetch. The fetch references are cleared at once, and the dialog
	 * work is posted to the main-thread handler so it runs on the UI thread. A null result, or one
	 * identical by reference to TrackInfo2.empty(), gives a title-only dialog without listener
	 * statistics.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		infoTask = null;
		trackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String info;

					if(result == null || result == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						info = "";
					} else {
						String lf = System.getProperty("line.separator");
						// The stream's song title follows the item title after two line
						// separators: title "Station" and song "Tune" give "Station", a blank
						// line, then "Tune". An empty song title leaves the item title as it is.
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lf + lf + result.getSongTitle() : item.title;
						// Builds five lines: online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, each from a
						// string resource.
						info = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lf +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + lf +
								getString(R.string.metadata_max_listeners, result.maxListeners) + lf +
								getString(R.string.metadata_bitrate, result.bitrate);
					}

					// The statistics go into the shoutcast section. Artist, album and year are
					// blanked so onPrepareDialog hides those sections, and the scroll offset
					// restarts at the top.
					trackInfoShoutcast = info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog comes after the fields are set because onPrepareDialog reads them
					// to fill the view.
					showDialog(DIALOG_TRACK_INFO);
					isNewBad7Html(item.uri);
				}
			});
		}
	}

	// Called by the track-info helpers Radio77521TrackInfoCallback and Radio77521BlankInfoRunnable
	void dismissLoading() {
		infoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Returns the info dialog's stored scroll offset to the top for the next time onPrepareDialog
	 * applies it.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Asks the framework to rebuild the options menu.
	 */
	void resetTrackInfoState() {
		supportInvalidateOptionsMenu();
	}

	/**
	 * Writes the shuffle mode into the activity's playlist and into the service's, which can be
	 * the same object. It then commits the mode name under PLAYLIST_MODE, which getShuffleMode
	 * checks first. A null or empty message suppresses the toast, as the options-menu callers rely
	 * on.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMessage) {
		if(playlist != null) playlist.shuffleMode = mode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPlayerPreferences();
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if(statusMessage != null && statusMessage.length() > 0) showToast(statusMessage);
	}

    /**
     * Same pattern for repeat: the service, the activity's playlist and the REPEAT_MODE preference
     * are updated, and a toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if(audioService != null) audioService.setRepeatMode(mode);
        if(playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getPlayerPreferences();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if(statusMessage != null && statusMessage.length() > 0) showToast(statusMessage);
    }

    /**
     * Pause is shown only while playing and only when the service's playlist is this one;
     * otherwise play is shown. Each branch hides one button and shows the other, so the two never
     * appear together.
     */
    private void updatePlaybackControls(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

	/**
	 * Returns true for a non-null uri that differs from lastBad7Html. A null uri, or the same uri
	 * as before, returns false, and onPrepareDialog then shows an empty result at once.
	 */
	private boolean isNewBad7Html(String html) {
		if(html == null || html.equals(lastBad7Html)) return false;
		return true;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and a file exists at the
	 * path the cache service gives for that name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one on
	 * screen. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Keeps the service's playlist in step with a newly loaded or expanded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				// The index carry-over runs only when the service's playlist does not match the
				// activity's playlist field (callers have just set that field to the new
				// playlist). The service's playlist must still describe the same playlist as
				// newPlaylist; if it describes a different one, the method returns without handing
				// anything over.
				if(!servicePlaylist.matches((Object) playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is used when it points at the service's current
					// item. Otherwise the current item is searched for in newPlaylist, first as an
					// item and then by its uri. For example, if service index 4 holds a different
					// item and the current item sits at 6 in the new list, the new list's index
					// becomes 6. If the item is not found, the index is -1 and the new list's
					// index is left unchanged.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) index = newPlaylist.indexOf(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The player state is copied so the new playlist reports the same playing or
				// paused state, which savePlaylistIndex later stores.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist; the service then receives the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Colours the control icons and text. A textColor of -1 means derive the colour from the
	 * theme's toolbar_theme attribute; if that attribute is unset, the previous primaryTextColor
	 * stays. The secondary colour becomes a tint of the primary when a toolbar theme exists, and
	 * equals the primary otherwise.
	 */
	private void applyToolbarTheme(int textColor) {
		if(textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryTextColor = textColor;
			}
		} else {
			primaryTextColor = textColor;
		}
		secondaryTextColor = primaryTextColor;
		int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if(themeRes != 0) {
			secondaryTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), primaryTextColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		// SRC_IN keeps each icon's shape and alpha and replaces its colour with primaryTextColor.
		if(playView != null) playView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if(pauseView != null) pauseView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null) titleView.setTextColor(primaryTextColor);
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if(timeView != null) timeView.setTextColor(primaryTextColor);
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if(stopView != null) stopView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks, in order: mounted external storage, an existing playlist, a valid track, a non-live
	 * item and, for ringtones only, a phone-capable device. Each failure shows a long toast and
	 * returns. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type, and it answers with a RINGTONE_SET or ERROR broadcast.
	 */
	private void setAsRingtone(int track, int ringtoneType) {
		if(!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if(playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
		if(item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if(item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		// Notification and alarm sounds are allowed on devices without telephony; only the
		// ringtone type is refused there.
		if(!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
		ringtoneIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(ringtoneIntent);
	}

	private void setTimeText(String text) {
		if(timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if(timeCurrentView != null) timeCurrentView.setText(text);
	}

	/**
	 * Sets the current index first, so the playlist handed to the service already points at the
	 * chosen track. Nothing more happens unless the adapter has an item at that position and the
	 * service is known. When the service is not bound, the same play intent is also used to bind,
	 * and the UI refresh then happens in onServiceConnected.
	 */
	private void playTrack(int position) {
		if(playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent serviceIntent =
					new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
			serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Dropping the cached title view makes refreshPlaybackUi look it up again and set the
			// title from the service, because it writes the title only while this reference is
			// null.
			trackTitleView = null;
			if(!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so the text is still saved with the
	 * instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other type throws
	 * IllegalArgumentException; every caller here passes one of the three handled types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;
		switch(ringtoneType) {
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

		return Radio77521.this.getString(resId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Seeds Radio77521_PlaylistManager with a base playlist built from the path, automatic
	 * loading, the stored shuffle mode, repeat off and this class name as the id. It then sends
	 * EXPAND with the resource arrays and the JSON file name and asks for a save afterwards. The
	 * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
				new Intent("net.mivorio.dev260045.app406724.Radio77521.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Radio77521_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio77521/radio_playlist_406724_260045_77521";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio77521_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77521_track_files);
		expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77521_track_titles);
		expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77521_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77521_track_types);
		expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77521_playlist.json");
		expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, or gives the existing adapter the new playlist, then
	 * scrolls to the row saved under listIndex (0 when absent). With both a playlist and a
	 * service, a pending autoplay runs only when the service is stopped, or paused on another
	 * playlist. This means a track already playing or paused here is not restarted.
	 */
	private void setupPlaylistAdapter() {
		if(recyclerView == null) return;
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77521));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int lastIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(lastIndex);
		}
		if(playlist != null && audioService != null) {
			boolean playingThis;

			// autoPlayTrack is reset after this check whether or not playback started, so it is
			// used only once; autoPlayPending is cleared the same way below. When neither is set,
			// the method returns before clearing anything.
			if(autoPlayTrack >= 0) {
				playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if(autoPlayPending) {
				playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrack(0);
				}
			} else return;
			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences file for playback modes, separate from the activity-private file that
	 * holds listIndex, playerState and currentTrack.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored PLAYLIST_MODE name wins. Otherwise the mode comes from the activity's playlist,
	 * then from the service, then defaults to SEQUENTIAL. valueOf throws IllegalArgumentException
	 * if the stored name matches no ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if(storedMode != null) mode = Playlist.ShuffleMode.valueOf(storedMode);
		if(mode == null) {
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row (0 when no row is fully visible), together with the
	 * playlist's player state and current index. commit writes the values synchronously.
	 */
	private void savePlaylistIndex() {
		if(layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			pos = pos != RecyclerView.NO_POSITION ? pos : 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", pos);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	/**
	 * True when the service's playlist is the same playlist as the activity's according to
	 * isSamePlaylist; false while either one is absent.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M). On earlier versions this returns true, so
	 * the settings screen is skipped.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A null TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE is
	 * treated as non-phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before the options menu exists, refreshMenuItem is null and the request is only recorded in
	 * refreshAnimating. Once the item exists, expanding its action view shows the animation and
	 * the flag becomes false.
	 */
	private void startRefreshAnimation() {
		refreshAnimating = refreshMenuItem == null;
		if(refreshMenuItem != null) MenuItemCompat.expandActionView(refreshMenuItem);
	}

	/**
	 * Collapses the refresh action view and drops any recorded request, so a later menu rebuild
	 * does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshAnimating = false;
	}

    /**
     * Acts only while the service plays this playlist. With a track loaded, it sets the title if
     * the title view reference was dropped and shows the position (0:00 for -1). While playing, it
     * also schedules progressUpdater one second later. Without a track it shows 0:00. In both
     * cases the play and pause buttons follow the player state.
     */
    private void refreshPlaybackUi() {
        if(audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if(audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlaybackControls(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to Radio77521_PlaylistManager and then asks it to save to the
     * JSON file. The PLAYLIST_SAVED broadcast that follows needs no action here.
     */
    private void savePlaylist() {
		Intent saveIntent =
				new Intent("net.mivorio.dev260045.app406724.Radio77521.PlaylistManager.action.SAVE",
						null,
						this,
						Radio77521_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77521_playlist.json");
		Radio77521_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Negative positions are ignored; any other tap starts that row through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return; // No position passed

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Built only for a valid row. Every entry's item id is the row position and its group id names
	 * the action, and onContextItemSelected reads both back. The ringtone entry also requires a
	 * phone-capable device.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if(item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneAllowed && isPhoneDevice())
				menu.add(MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if(notificationAllowed)
				menu.add(MENU_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmAllowed)
				menu.add(MENU_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareAllowed)
				menu.add(MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77521_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Request code 50 identifies the write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed and a request is pending, the
	 * chain continues with the storage-permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) { // Came back from settings
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					// Re-create deferred request
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				// Permission Denied
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's playlist to the service and asks it to play the current index, or
	 * 0 without a playlist. Previous and next go to the service only while it plays this playlist.
	 * Otherwise they move the playlist's own cursor and redraw the list, or show a toast when
	 * there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent =
                            new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(serviceIntent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(serviceIntent);
                }
            } else if(id == R.id.prev) {
                if(isPlayingThisPlaylist()) {
                    Intent serviceIntent =
                            new Intent(audioService.getPrevAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent serviceIntent =
                            new Intent(audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
				// Shuffle toggles from the stored mode: sequential turns shuffle on, and any other
				// mode turns it off.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating an absent
                // playlist or mode as OFF. For example, ONE_TRACK becomes ALL_TRACKS with the
                // repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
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

	/**
	 * The item id is the track position set in onCreateItemContextMenu, and the group id selects
	 * the action. A recognised group returns true even when its guard fails and nothing is done.
	 * Unknown groups, and items whose id is -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackNumber = item.getItemId();

		if(trackNumber != -1) {
			int menuId = item.getGroupId();
			Intent intent = null;

			switch(menuId) {
				// Handles only downloadable, non-live items. A PLAY intent for AudioService
				// carries the track, playlist id, manager prefix, title and a pending LOAD intent
				// for the playlist file. It is wrapped in a PendingIntent and sent with the
				// download: directly to the bound cache service, or as AUTOPLAY_INTENT with
				// AUTOPLAY true inside a DOWNLOAD intent when the service is not bound.
				case MENU_START_DOWNLOADING:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackNumber);

						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// PendingIntents whose intents differ only in extras match each other
							// when the request code is the same. Fresh codes from
							// RequestCodes.next() keep these from matching ones created for
							// earlier tracks.
							int requestCode = RequestCodes.next();
							Playlist p = playlist;
							String title = audioItem.title;
							Intent intent2 =
									new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY",
											null,
											this,
											AudioService.class);
							intent2.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackNumber);
							intent2.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
							if(p != null) intent2.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", p.id);
							intent2.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio77521_PlaylistManager.getActionPrefix());
							if(title != null && !title.isEmpty())
								intent2.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);

							Intent loadIntent = Radio77521_PlaylistManager.createLoadIntent(this, "Radio77521_playlist.json");
							intent2.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent2, 0);
							if(pendingIntent != null) {
								if(audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
									intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Radio77521.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
							return true;
						}
					}
					break;
				// Remembers the item and shows the progress dialog; onPrepareDialog for that
				// dialog reads trackInfoItem and starts the matching fetch.
				case MENU_TRACK_INFO:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackNumber);
						if(audioItem != null) {
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;
				case MENU_TOGGLE_PLAY:
				case MENU_START_PLAYING:
					playTrack(trackNumber);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Requires the bound cache service. When it is bound, the action counts as handled
				// even if the row has no item.
				case MENU_CANCEL_DOWNLOADING:
					if(playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackNumber);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
						return true;
					}
					break;
				case MENU_DELETE_DOWNLOAD:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackNumber);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.uri);
							} else {
								intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							return true;
						}
					}
					break;
				// Stop and pause act only on the row that is current in the service's playlist;
				// other rows fall through without effect.
				case MENU_STOP_PLAYING:
					if(audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();

						if(playlist.isSamePlaylist(servicePlaylist) && (playlist.isCurrentIndex(trackNumber))) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(),
												null,
												this,
												audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case MENU_PAUSE_PLAYING:
					if(audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();

						if(playlist.isSamePlaylist(servicePlaylist) && (playlist.isCurrentIndex(trackNumber))) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				// On the current row of the service's playlist, the player is reset and the cached
				// progress set to 0. On any other row, only the cached progress is reset, which
				// requires the cache service. The list is redrawn when either happened.
				case MENU_RESUME_PLAYING:
					if(audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean didIt = false;

						if(playlist.isSamePlaylist(servicePlaylist) && (playlist.isCurrentIndex(trackNumber))) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if(audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(trackNumber), 0);
							}
							didIt = true;
						} else if(audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackNumber), 0);
							didIt = true;
						}
						if(didIt) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				// Same eligibility as a download, but the file is queued without autoplay.
				case MENU_PREFETCH_FILE:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackNumber);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							} else {
								intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				// Shares the row's now-playing text, or the listening_to text with the app name
				// when that text is empty. An absent item or playlist shows a toast instead.
				case MENU_SHARE_TRACK:
					if(shareAllowed) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackNumber);
							String text = "";

							if (audioItem != null) {
								text = buildNowPlayingText(audioItem);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								return true;
							}

							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppColors.getAppName(this, themeResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				// With write-settings access, the storage step runs directly; without it, the
				// settings screen comes first. The numbers 1, 2 and 3 identify ringtone,
				// notification and alarm through the rest of the chain.
				case MENU_SET_AS_RINGTONE:
					if(ringtoneAllowed) {
						if(canWriteSettings()) {
							requestRingtonePermission(1, trackNumber);
							return true;
						} else {
							requestWriteSettingsPermission(1, trackNumber);
							return true;
						}
					}
					break;
				case MENU_SET_AS_NOTIFICATION:
					if(notificationAllowed) {
						if(canWriteSettings()) {
							requestRingtonePermission(2, trackNumber);
							return true;
						} else {
							requestWriteSettingsPermission(2, trackNumber);
							return true;
						}
					}
					break;
				case MENU_SET_AS_ALARM:
					if(alarmAllowed) {
						if(canWriteSettings()) {
							requestRingtonePermission(3, trackNumber);
							return true;
						} else {
							requestWriteSettingsPermission(3, trackNumber);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the controls and the list, restores saved state, and then decides where the playlist
	 * comes from.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77521_activity_title);

        ViewStub headerStub = (ViewStub) findViewById(R.id.music_controls);
        if(headerStub != null) {
            headerStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated layout's own root id in place.
            headerStub.setInflatedId(View.NO_ID);
            View headerContent = headerStub.inflate();
            if(headerContent == null) {
                headerStub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);
        if(stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if(stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeResId == -1) themeResId = AppColors.getThemeId(this);

		// Restore state
		boolean trackInfoPending;
		// A saved trackInfoItem means a fetch was running, so it counts as pending track info,
		// just like an open dialog.
		if(savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBad7Html = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if(trackInfoItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_STRING);
			if(statusText != null) setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if(intent != null) {
			// The extra is read only on a fresh start, so recreation after a rotation does not
			// start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is neither loading nor expanding, an expandable playlist is loaded
		// from its saved file, and any other playlist is built directly from the resource arrays
		// and shown at once. While the manager is busy, the result will arrive by broadcast, so
		// only the refresh state is prepared.
		if(!Radio77521_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77521_track_types, R.array.Radio77521_track_files);
			if(playlistExpandable) {
				// If browseable html files or podcast files found, we will load/save playlists
				needRefreshAction = true;
				// On a normal start, a saved playlist up to 86,400,000 ms (one day) old is
				// accepted; with a track-info dialog open or pending, 0 is passed.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 3600000L : 0L);
			} else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio77521/radio_playlist_406724_260045_77521";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio77521_track_files, R.array.Radio77521_track_titles, R.array.Radio77521_track_descriptions, R.array.Radio77521_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                setupPlaylistAdapter();
            }
		} else {
			// Expandability is recomputed only on a fresh start; after recreation the restored
			// value is kept, and the animation restarts if an expansion is still running.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio77521_track_types, R.array.Radio77521_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Radio77521_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) lastRotation = display.getRotation();

        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme;
        // onToolbarSwatchReady can apply a swatch colour later.
        applyToolbarTheme(-1);
	}

	/**
	 * The info dialog wraps trackInfoView, which onPrepareDialog fills on each showing. OK or
	 * cancel clears showingTrackInfo, so the dialog is no longer saved as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater layoutInflater = LayoutInflater.from(this);

				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this)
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
						});
				dialog = builder2.create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog;
				progressDialog = new ProgressDialog(this) ;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling while a fetch runs cancels the task, drops the item and removes the
				// managed dialog. The next showDialog therefore creates the dialog afresh, and
				// onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is either pinned to the toolbar with the share icon or removed. The refresh
	 * item is kept only when needRefreshAction is set, and a request recorded in refreshAnimating
	 * is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(shareVisible) {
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

		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshAnimating) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Reloads the content ad into the same container used in onCreate.
	 */
	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    /**
     * Cancels any running info fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
	protected void onDestroy() {
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items marked handled return true at once; the rest go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode;
		boolean handled = true;
		switch(item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before expansion, so setupPlaylistAdapter can
				// return to it when the expanded playlist arrives.
				savePlaylistIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
				break;
			// Prefers the service's now-playing text (ignoring the no_track text), followed by the
			// uri of a remote current item. Without a service track, it describes the playlist's
			// current item. An empty message falls back to the listening_to text with the app
			// name.
			case R.id.share: {
				String message = "";
				if(audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackTitle);
					}
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(message.length() > 0) message += ' ';
                        message += currentItem.uri;
                    }
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
				if(message.length() == 0) {
					message = getString(R.string.listening_to, AppColors.getAppName(this, themeResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
			}
            break;
			case R.id.stop:
				if(audioService != null) {
					Intent serviceIntent =
							new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The repeat options update the mode without a toast; with no playlist they are passed
			// to the superclass.
			case R.id.repeat_mode_off:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
				break;
			case R.id.repeat_mode_all:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
				break;
			case R.id.repeat_mode_single:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
				break;
			// The shuffle mode is set but handled stays false, so the superclass also receives
			// these items.
			case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			default:
				handled = false;
		}

		if(handled) return true;

		if(super.onOptionsItemSelected(item)) return true;

		return false;
	}

	/**
	 * Saves the scroll position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistIndex();
		retainedInstance = false;
	}

	/**
	 * Runs on every showDialog, so the info dialog shows the latest fields and each showing of the
	 * progress dialog starts a fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_TRACK_INFO) {
			// Each of the artist, album, year, shoutcast and description sections shows its
			// heading, divider and text when its value is non-empty, and is hidden entirely
			// otherwise. A null or empty title shows track_has_no_title.
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
					trackInfoTitle : getString(R.string.track_has_no_title));

				View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistTitle != null) artistTitle.setVisibility(View.VISIBLE);
					if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistTitle != null) artistTitle.setVisibility(View.GONE);
					if(artistLine != null) artistLine.setVisibility(View.GONE);
					if(artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumTitle = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumTitle != null) albumTitle.setVisibility(View.VISIBLE);
					if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumTitle != null) albumTitle.setVisibility(View.GONE);
					if(albumLine != null) albumLine.setVisibility(View.GONE);
					if(albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearTitle = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearTitle != null) yearTitle.setVisibility(View.VISIBLE);
					if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearTitle != null) yearTitle.setVisibility(View.GONE);
					if(yearLine != null) yearLine.setVisibility(View.GONE);
					if(yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastTitle != null) shoutcastTitle.setVisibility(View.VISIBLE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastTitle != null) shoutcastTitle.setVisibility(View.GONE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionTitle != null) descriptionTitle.setVisibility(View.VISIBLE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posting waits until layout has run, so the saved offset applies to
							// the measured content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionTitle != null) descriptionTitle.setVisibility(View.GONE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if(id == DIALOG_TRACK_INFO_PROGRESS) {
			// Live streams get a MetadataTask only when isNewBad7Html accepts the uri; otherwise
			// an empty result is shown at once. Other items use an AssetInfoTask on an asset
			// descriptor, or a StreamInfoTask on the uri, each with a callback built from this
			// activity and the item. Without an item, an error toast is posted.
			AudioItem trackItem = trackInfoItem;

			if(trackItem != null) {
				if(trackItem.type.isLiveStream()) {
					if (isNewBad7Html(trackItem.uri)) {
						trackInfoItem = trackItem;
						MetadataTask.ResultListener streamListener = new Radio77521StreamInfoListener(this, trackItem);
						MetadataTask metadataTask = new MetadataTask(streamListener);
						infoTask = metadataTask;
						metadataTask.execute(new String[] { trackItem.uri });
					} else {
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				} else {
					trackInfoItem = trackItem;
					TrackInfoCallback streamInfoListener = new Radio77521TrackInfoCallback(this, trackItem);
					if(trackItem.isAsset()) {
						AssetInfoTask audioListener = new AssetInfoTask(streamInfoListener);
						infoTask = audioListener;
						try {
							String path = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder: folder "radio" and
							// uri "a.mp3" open "radio/a.mp3". A null or empty folder leaves the
							// uri as it is.
							if(folder != null && !"".equals(folder)) path = folder + "/" + path;
							AssetFileDescriptor fd = getAssets().openFd(path);
							audioListener.execute(new AssetFileDescriptor[] { fd });
						} catch(IOException ex) {
							// When the asset cannot be opened, the fetch state is cleared and a
							// blank-info runnable is posted instead.
							ex.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if(handler != null) handler.post(new Radio77521BlankInfoRunnable(this, trackItem));
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				if(handler != null) handler.post(new Radio77521ErrorToastRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types sent by requestRingtonePermission, and a grant
	 * applies the stored track. The pending request is cleared afterwards whatever the outcome,
	 * including for codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * For an expandable playlist, the ad is refreshed and the manager's stored status decides the
	 * next step. EXPANDED means expand again, SAVED means load with a one-day limit, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			AdManager.refresh();
			// Expand the current or load the latest playlist if playlist is expandable
			PlaylistStatus storedStatus = Radio77521_PlaylistManager.getStoredStatus(this);

			if(storedStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(storedStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle instanceState) {
		super.onRestoreInstanceState(instanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * trackInfoItem is written only when non-null, because onCreate treats its presence as a
	 * running fetch. The scroll offset is read from the live view only while the dialog is
	 * showing; otherwise the field keeps its last value.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(trackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(KEY_LAST_BAD7_HTML, lastBad7Html);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_STRING, statusText);
	}

	/**
	 * Binds the audio service with a START intent unless a binding exists or is in progress, then
	 * binds the cache service and registers each local receiver once. onStop unregisters the
	 * receivers and sets them to null, so the next onStart registers them again. The UI is
	 * refreshed last from whatever service reference is already held.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		audioPreferenceMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) {
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
			IntentFilter intentFilter2 = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");

			intentFilter2.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter2.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
			intentFilter2.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
			intentFilter2.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
			intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter2);
			}
		}

		if(setRingtoneReceiver == null) {
			IntentFilter intentFilter4 = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");

			intentFilter4.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
			intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter4);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter intentFilter6 = new IntentFilter("net.mivorio.dev260045.app406724.Radio77521.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter6.addAction("net.mivorio.dev260045.app406724.Radio77521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter6.addAction("net.mivorio.dev260045.app406724.Radio77521.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter6.addAction("net.mivorio.dev260045.app406724.Radio77521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter6.addAction("net.mivorio.dev260045.app406724.Radio77521.PlaylistManager.broadcast.ERROR");
			intentFilter6.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter6);
			}
		}

        refreshPlaybackUi();
	}

	/**
	 * The expandable playlist is saved unless the manager is already saving or expanding. After
	 * that, any cache sync is cancelled, both services are unbound and the three receivers are
	 * unregistered.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the current or latest playlist if playlist is expandable
		if(playlistExpandable && !Radio77521_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
		}

		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

        // The cached views are dropped so they are looked up again, and refreshPlaybackUi sets the
        // title anew after the next start.
        trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

    /**
     * A swatch colour of -1 leaves the controls' background unchanged. The text colour is passed
     * on, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if(swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(linearLayout != null) linearLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(swatchTextColor);
    }

    @Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Walks the playlist off the UI thread, reconciles each downloaded cache entry with its file
	 * on disk and with the player, and reports whether anything changed. The loop checks
	 * isCancelled before each track, so a cancel ends it early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Radio77521 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			AudioItem item;
			String path;
			boolean didChange = false;

			if(activity.playlist != null && activity.audioCacheService != null) {
				boolean autoCache = CacheSettings.isCacheEnabled();
				boolean prefetch = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, current-item checks are made
					// against AudioItem.empty() instead of the service's item.
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int tracks = activity.playlist.size();
					for (int i = 0; i < tracks && !isCancelled(); ++i) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							path = item.uri;
							boolean isThisCurrentItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.isDownloaded(path)) {
								CacheItem ci = activity.audioCacheService.getItem(path);
								// A pinned entry is unpinned when auto-caching is off or its file
								// is gone. An unpinned DOWNLOADED entry is pinned when its file is
								// present and auto-caching is on; otherwise it is reset to NONE.
								if (ci.pinned) {
									if (!(autoCache && activity.isCachedFilePresent(ci.path))) {
										// File has disappeared, don't save as cached/default
										activity.audioCacheService.setItemFlag(path, false);
										didChange = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoCache && activity.isCachedFilePresent(ci.path)) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									didChange = true;
								}
								CacheItem.CacheState state = ci.state;
								// With auto-download on, QUEUED items that are downloadable and
								// not live are downloaded. Entries marked PLAYING or STREAMING
								// that are not the playing current item become STOPPED.
								if (prefetch && state == CacheItem.CacheState.QUEUED) {
									// If file is checked for download, and it's not a live file, queue it for download
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state ==
										CacheItem.CacheState.STREAMING) && (!isPlaying || !isThisCurrentItem)) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									didChange = true;
								}
							}

							// Is this the current item, and playing? if so, set state as appropriate
							if (isPlaying && isThisCurrentItem) {
								// The current item of this playlist becomes STREAMING or PLAYING,
								// as the service reports, while it plays, and PAUSED while it is
								// paused.
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setItemStatus(path, activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									didChange = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
									didChange = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only the pin and download checks are made; no play
					// states change.
					int tracks = activity.playlist.size();
					for(int i = 0; i < tracks && !isCancelled(); ++i) {
						item = activity.playlist.getItem(i);
						if(item != null) {
							path = item.uri;

							if (activity.audioCacheService.isDownloaded(path)) {
								CacheItem ci = activity.audioCacheService.getItem(path);
								if(ci.pinned) {
									if (!(autoCache && activity.isCachedFilePresent(ci.path))) {
										activity.audioCacheService.setItemFlag(path, false);

										didChange = true;
									}
								} else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoCache && activity.isCachedFilePresent(ci.path)) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									didChange = true;
								}
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return new Boolean(didChange);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Results of a cancelled run are ignored; otherwise the list is redrawn only when an
			// entry changed.
			if(!isCancelled()) {
				boolean doDisplay = result.booleanValue();
				if(doDisplay) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service's playlist is this one. Otherwise it updates the
	 * title, time, seek bar and buttons from the player's broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(!isPlayingThisPlaylist()) return;

			if("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);

				// The STATE extra holds a PlayerState name; valueOf throws when the extra is
				// absent or names no constant.
				switch (AudioService.PlayerState.valueOf(playerState)) {
					case Preparing:
						if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlaybackControls(true);
						if(blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// Stopped resets the bar and time to zero, shows the play button and leaves
					// the time view steady.
					case Stopped:
						if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if(seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlaybackControls(false);
						if(blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
                        // Don't clear the status text if it shows the "No track" message
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlaybackControls(true);
						if(blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and starts the blink, which continues until
					// another state stops it.
					case Paused:
						updatePlaybackControls(false);
						if(blinkTask != null) blinkTask.start();
						break;
					default:
						break;
				}

				// Update current item display
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
            } else if("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent. The bar moves only if it was already
                // found; the time text updates either way.
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
			} else if("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track string. A non-empty text while the player is
				// stopped blanks the title unless it currently shows no_track: a status of "Song"
				// becomes "", while a no_track status takes the new text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
			} else if("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a null message leaves it.
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
				if(errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Installs the playlists that the manager service produces and keeps the refresh animation in
	 * step with its work.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The useTheServicePlaylist test below is made before the playlist field is replaced,
			// so it compares the service's playlist with the one shown until now.
			if("net.mivorio.dev260045.app406724.Radio77521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Use the playlist only if loading and service's playlist match, or if service has no playlist.
				boolean useTheServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager's current playlist replaces the activity's, with repeat forced to
				// OFF and the stored shuffle mode applied. It is then passed to the service, the
				// adapter and the JSON file.
				Playlist p = Radio77521_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					savePlaylist();
					// If the service had no playlist or held the previous version, it is given the
					// new instance explicitly.
					if(useTheServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// If the service's playlist matches the current playlist, update the time and playing/paused strings
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTask != null) blinkTask.start();
					}
				}
			} else if("net.mivorio.dev260045.app406724.Radio77521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("net.mivorio.dev260045.app406724.Radio77521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Use the playlist only if expanding and service's playlist match, or if service has no playlist
				boolean useTheServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Same swap as for a load, with the service test again made against the previous
				// playlist.
				Playlist p = Radio77521_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

					// No explicit save here, because the EXPAND request already asked for a save
					// after expanding.
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					if(useTheServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops even when the manager had no playlist to give.
				stopRefreshAnimation();
			} else if("net.mivorio.dev260045.app406724.Radio77521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("net.mivorio.dev260045.app406724.Radio77521.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
				if(status != null) {
					// Only ERROR_EXPANDING needs action, which is to stop the animation. valueOf
					// throws if the status names no PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
