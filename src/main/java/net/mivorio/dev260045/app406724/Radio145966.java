/*
 * Runs an audio playlist screen. It shows the list in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors the service's state in the toolbar
 * controls. onCreate either builds the playlist straight from resource arrays or asks
 * Radio145966_PlaylistManager to load a saved copy. Those answers arrive as local broadcasts in
 * PlaylistManagerReceiver, which installs the list and passes it to the service through
 * syncServicePlaylist. Playback commands go out as service intents, and state, position, title and
 * error changes come back through AudioServiceReceiver. onStart binds and registers the receivers
 * and onStop undoes both, so broadcasts reach this screen only between those two calls.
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
import android.widget.AdapterView;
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
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows. The adapter passes row positions, which this class uses
 * directly as playlist indexes.
 */
public class Radio145966 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// ====-----------------------------------------------------------
	// Fields
	// ====-----------------------------------------------------------

	private static boolean enabledByDefault = true;
	/**
	 * Static, so every instance shares it; isParentReachable is its only user and passes it the
	 * key "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Set in cacheConnection.onServiceConnected and null until that bind completes. Most menu
	 * actions check it and, when it is null, fall back to starting AudioCacheService with an
	 * explicit intent.
	 */
	private AudioCacheService cacheService;
	/**
	 * Taken from the binder in playerConnection and cleared in onDestroy. While it is null, play,
	 * pause and stop do nothing and isPlayingPlaylist is false.
	 */
	private AudioService audioService;
	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers one
	 * only when its field is null, and onStop unregisters it and clears the field, so a receiver
	 * is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means the theme has not been looked up yet; onCreate fills it from AppColors, and the
	 * share actions use it to get the app name.
	 */
	int themeId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * These two fields remember a tone request across the write-settings screen and the
	 * storage-permission prompt; -1 in either one means nothing is pending. The type is 1, 2 or 3
	 * as in the context-menu groups, and setToneIfPermitted also uses it as the permission request
	 * code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemId = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The list shown in the RecyclerView. It is replaced when the playlist manager reports a load
	 * or an expansion, and onServiceConnected swaps it for the service's own instance when the
	 * service already holds the same playlist.
	 */
	private Playlist playlist;
	private CacheListener bgLoader;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Both colours start as white with alpha 0xDF; applyToolbarColor overwrites both and tints the
	 * play, pause and stop icons, the title and the time with baseColor.
	 */
	private int baseColor = 0xDFFFFFFF;
	private int themedColor = 0xDFFFFFFF;
	/**
	 * Comes from onToolbarSwatchReady and only when the swatch is not -1.
	 */
	private int controlsBackgroundColor;

	/**
	 * serviceStarting means a bind has been requested but onServiceConnected has not run yet;
	 * serviceBound means it has run. onStart binds only when both are false, and onStop unbinds
	 * when either one is true, so at most one player bind is outstanding.
	 */
	private boolean serviceStarting = false;
	private boolean serviceBound = false;
	/**
	 * Holds the result of bindService, so a bind that fails is tried again on the next onStart.
	 */
	private boolean cacheBound;

	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Tone actions start disabled, so onCreateItemContextMenu adds no ringtone, notification or
	 * alarm entries; sharing starts enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private TextView titleView;
	/**
	 * Flipped on each blink by progressBlinker to alternate the time view between visible and
	 * invisible.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created along with the activity; it is used to post dialog changes so they run after the
	 * current callback returns.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * onStop cancels and clears this task if it is set.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once in onCreateDialog(2) and kept, so onPrepareDialog can refill the same views
	 * each time the dialog is shown.
	 */
	private View trackInfoView;

	/**
	 * These fields hold the contents of the track info dialog. setTrackInfo writes them,
	 * onSaveInstanceState stores them and onCreate restores them, so a recreated activity can
	 * refill the dialog.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched; it is non-null while progress dialog 3 is pending.
	 * When it is restored non-null, onCreate treats a fetch as pending and asks for a playlist
	 * load with max age 0.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * The URL of the last status page that failed. isNewBadHtml skips a new fetch for that same
	 * URL. The metadata callback's onError writes it, and volatile makes the write visible to any
	 * thread that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays must be expanded through the playlist manager. Only then does
	 * this screen load from or save to "Radio145966_playlist.json", refresh on restart, and keep
	 * the refresh menu item.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, updatePlaylistView and onServiceConnected start track 0 once both the playlist
	 * and the service are available; each of them clears it after acting.
	 */
	private boolean refreshPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Null until the options menu is built, and null again if the refresh item is removed.
	 * startRefreshAnimation uses startProgressWhenReady to defer the animation until this item
	 * exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
	 * starts the animation and then clears this. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * The track index from the "AutoPlayTrack" extra, or -1. It is used once, when both the
	 * playlist and the service are available, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The last text passed to setTrackTitle. It is saved so the title survives recreation, and
	 * compared with no_track when deciding whether to blank the title.
	 */
	private String statusText;

	/**
	 * True while track info dialog 2 is shown; its OK button and its cancel listener both clear
	 * it.
	 */
	boolean showingTrackInfo;

	// ====-----------------------------------------------------------
	// Initialization
	// ====-----------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio145966_activity_title);

		// The controls are a ViewStub that is swapped for radio_controls. Passing -1 to
		// setInflatedId leaves the inflated root with the id its own layout gives it, and the stub
		// is hidden if inflation yields no view.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Each button is looked up only when its field is still null, the same lazy lookup that
		// updatePlayPauseButtons uses.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
			themeId = AppColors.getThemeId(this);

		// Becomes true when a saved track-info fetch was in progress; it makes the playlist load
		// below use max age 0.
		boolean trackInfoPending = false;
		// The keys read here must match those written in onSaveInstanceState, including
		// "LastBad7Html".
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoPending = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status text straight back into the title view.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// The extra is read only on a fresh start, so recreating the activity does not start
			// the same track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// When the manager is idle, an expandable list is asked for through the manager and
		// arrives later as a broadcast. A plain list is built here at once from the four resource
		// arrays, with shuffle taken from preferences and repeat OFF.
		if (!Radio145966_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio145966_track_types,
					R.array.Radio145966_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; it drops to 0 when a track info
				// dialog was open or its fetch was pending.
				long maxAge = 86400000L;	// one day
				if (showingTrackInfo || trackInfoPending)
					maxAge = 0L;
				loadPlaylistIfStale(maxAge);
			}
			else
			{
				// The id is the class name, which later lets isSamePlaylist match this list
				// against the one the service holds.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio145966/radio_playlist_406724_260045_145966";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio145966_track_files,
						R.array.Radio145966_track_titles, R.array.Radio145966_track_descriptions,
						R.array.Radio145966_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getPreferredShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				updatePlaylistView();
			}
		}
		else
		{
			// While the manager is busy, a fresh start works out playlistExpandable again, but a
			// recreation keeps the saved value. The list itself comes later through
			// PlaylistManagerReceiver, and a running expansion shows the refresh animation.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio145966_track_types,
						R.array.Radio145966_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio145966_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is recorded only when a default display is returned.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 tells applyToolbarColor to take the text colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// Its result code is ignored and canWriteSettings is checked again instead; if access is
		// still missing, the pending tone request is dropped.
		switch (requestCode)
		{
		case 50:
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingItemId != -1)
					setToneIfPermitted(pendingRingtoneType, pendingItemId);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingItemId = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running info fetch so its callback does not post dialogs for a destroyed
		// activity, and drops the service reference.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list's scroll position, the player state and the current track to this
		// activity's preferences.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// When the app comes back from the background, an expandable list is refreshed from the
		// manager's status. EXPANDED starts a new expansion, and SAVED reloads the file when it is
		// older than one day. Any other status does nothing here.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio145966_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				long oneDay = 86400000L;
				loadPlaylistIfStale(oneDay);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The scroll offset is saved only while the info dialog is showing; otherwise the last
		// value stays in trackInfoScrollY but is not written.
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read from preferences on every start, before the service is bound.
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind intent carries the START action and a player-type extra. BIND_AUTO_CREATE
		// creates the service if needed, and serviceStarting stays true until playerConnection
		// reports the connection.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;

			Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound separately; its connection selects and loads this screen's
		// cache.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each filter lists the action strings that its receiver's onReceive compares against, so
		// the two must be kept in step when an action is added.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
			audioFilter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
			audioFilter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
			audioFilter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter(
					"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter(
					"net.mivorio.dev260045.app406724.Radio145966.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio145966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio145966.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio145966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio145966.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// Before the service is bound this returns without doing anything; onServiceConnected
		// calls it again once the service arrives.
		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is handed to the manager for saving unless the manager is already
		// saving or expanding.
		if (playlistExpandable && !Radio145966_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToDisk();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when only a bind request is outstanding, because bindService was called in
		// either case; both flags are reset so onStart binds afresh.
		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These are looked up again on next use.
		titleView = null;
		seekBar = null;

		// Collapses the refresh action and clears any deferred start, so no animation is left
		// pending from before the stop.
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 means none was found, and the controls keep their background; the text
		// colour is applied either way.
		if (swatchColor != -1)
		{
			controlsBackgroundColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(controlsBackgroundColor);
		}
		applyToolbarColor(textColor);
	}

	// ====-----------------------------------------------------------
	// Implemented Interfaces
	// ====-----------------------------------------------------------

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles clicks on the player controls.
	 */
	@Override
	public void onClick(View v)
	{
		// Play sends the whole playlist and the current index, or 0 when there is no playlist, to
		// the service. Pause and stop send plain actions. All three need a bound service.
		if (v == null)
			return;

		switch (v.getId())
		{
		case R.id.play:
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent replayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				replayIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				replayIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
				startService(replayIntent);

				buildEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		case R.id.prev:
			// When the service is playing this same playlist, the step is sent to the service.
			// Otherwise only the local index moves and the rows are redrawn. With no playlist at
			// all, an error toast is shown.
			if (isPlayingPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;

		case R.id.next:
			if (isPlayingPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;

		// Toggles between SEQUENTIAL and SHUFFLE, based on the stored preference rather than the
		// playlist's field.
		case R.id.indicator_shuffle:
			if (getPreferredShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;

		case R.id.indicator_repeat:
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the mode counts as OFF,
			// so the first tap gives ONE_TRACK.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
			{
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
			break;
		}
	}

	/**
	 * Item-click events for the audio list.
	 */
	@Override
	public final void onItemClick(int pos)
	{
		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
		if (pos < 0)
			return;

		playTrack(pos);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Handle context menu events for items in the audio list.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids hold the playlist index given in onCreateItemContextMenu. Group ids choose the
		// action: 1 ringtone, 2 notification, 3 alarm, 4 share, and 6 track info.
		int id = item.getItemId();
		// INVALID_POSITION (-1) as the item id means this menu item did not come from
		// onCreateItemContextMenu.
		if (id == AdapterView.INVALID_POSITION)
			return super.onContextItemSelected(item);

		boolean refresh = false;
		int menuType = item.getGroupId();
		switch (menuType)
		{
		// Groups 1 to 3 set a tone. With write-settings access the request goes ahead at once;
		// without it the user is first sent to the settings screen. A disabled action still
		// reports the item as handled.
		case 1:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
					setToneIfPermitted(1, id);
				else
					requestWriteSettingsPermission(1, id);
				return true;
			}
			return true;

		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					setToneIfPermitted(2, id);
				else
					requestWriteSettingsPermission(2, id);
				return true;
			}
			return true;

		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					setToneIfPermitted(3, id);
				else
					requestWriteSettingsPermission(3, id);
				return true;
			}
			return true;

		case 4:
			if (shareEnabled)
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem file = playlist.getItem(id);
					if (file != null)
					{
						// An empty description happens only when the item has neither a title nor
						// a URI; the share text then names the app instead.
						String description = describeItem(file);
						if (description.length() == 0)
							description = getString(R.string.listening_to, AppColors.getAppName(this, themeId));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, description);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
			}
			return true;

		// Only records the item and shows progress dialog 3; onPrepareDialog(3) starts the actual
		// fetch.
		case 6:
			if (playlist != null)
			{
				AudioItem file = playlist.getItem(id);
				if (file != null)
				{
					file.type.isLiveStream();
					trackInfoItem = file;
					showDialog(3);
				}
			}
			return true;

		// Group 11 downloads a non-live, downloadable item and plays it when the download is done.
		// The play intent carries the index, playlist id, manager prefix and title, plus a
		// PendingIntent that reloads the playlist JSON. Each PendingIntent gets a fresh code from
		// RequestCodes.next() so it does not match an earlier one.
		case 11:
			if (playlist != null)
			{
				AudioItem file = playlist.getItem(id);
				if (file != null && file.isDownloadable() && !file.type.isLiveStream())
				{
					int notifyId = RequestCodes.next();

					Playlist pl = playlist;
					String title = file.title;

					Intent playIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", id);
					playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
					if (pl != null)
						playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", pl.id);
					playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
							Radio145966_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);

					Intent reloadIntent = Radio145966_PlaylistManager.createLoadIntent(this,
							"Radio145966_playlist.json");
					PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(),
							reloadIntent, 0);
					playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", loadIntent);
					PendingIntent playerIntent = PendingIntent.getService(this, notifyId, playIntent, 0);

					if (playerIntent != null)
					{
						// With a bound cache service the download is requested directly; otherwise
						// the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
						if (cacheService != null)
							cacheService.download(file.uri, false, true, playerIntent);
						else
						{
							Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", file.uri);
							intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
							intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", playerIntent);
							startService(intent);
						}
						// This break, unlike the returns around it, falls through to the analytics
						// calls after the switch.
						break;
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			return true;

		// Group 12 is the same download without autoplay; live streams and items that cannot be
		// downloaded are skipped.
		case 12:
			if (playlist != null)
			{
				AudioItem file = playlist.getItem(id);
				if (file != null && file.isDownloadable() && !file.type.isLiveStream())
				{
					if (cacheService != null)
						cacheService.downloadFile(file.uri);
					else
					{
						Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", file.uri);
						intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
						startService(intent);
					}
					return true;
				}
			}
			return true;

		// Group 13 cancels a download and needs the bound cache service; without it nothing
		// happens.
		case 13:
			if (playlist != null && cacheService != null)
			{
				AudioItem file = playlist.getItem(id);
				if (file != null)
				{
					cacheService.cancelDownload(file.uri);
					return true;
				}
			}
			return true;

		// Groups 14 and 15 both play the row, then reach the analytics calls after the switch.
		case 14:
		case 15:
			playTrack(id);
			break;
		// Groups 16 and 17 pause or stop only when the row is the current item of the playlist the
		// service holds; any other row is ignored.
		case 16:
			if (audioService != null && playlist != null)
			{
				boolean isPlayable = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					isPlayable = playlist.isCurrentIndex(id);
					if (isPlayable)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}
			}
			return true;
		case 17:
			if (audioService != null && playlist != null)
			{
				boolean isPlayable = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					isPlayable = playlist.isCurrentIndex(id);
					if (isPlayable)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
			}
			return true;
		case 18:
			if (audioService != null && playlist != null)
			{
				// Group 18 rewinds the saved progress to 0. For the item the service is playing,
				// the service's playback is reset too; for any other item only the cache record
				// changes. The rows are redrawn when something was reset.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					audioService.resetPlayback();
					if (cacheService != null)
						cacheService.setItemProgress(playlist.getUri(id), 0);
					refresh = true;
				}
				else if (cacheService != null)
				{
					cacheService.setItemProgress(playlist.getUri(id), 0);
					refresh = true;
				}
				if (refresh)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		case 19:
			if (playlist != null)
			{
				AudioItem file = playlist.getItem(id);
				if (file != null)
				{
					// Group 19 deletes the cached file, directly through the cache service or with
					// a DELETE intent when it is not bound.
					if (cacheService != null)
					{
						cacheService.deleteFile(file.uri);
						return true;
					}
					Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", file.uri);
					startService(intent);
					return true;
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

		// Only the cases that end with break get here: 11 after it queues a download, and 14 and
		// 15.
		buildEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	// ====-----------------------------------------------------------
	// Menu
	// ====-----------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		// Dialog 2 keeps trackInfoView so onPrepareDialog can refill it. Both ways of closing it
		// clear showingTrackInfo, so it is not saved as showing.
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Dialog dialog = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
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
			return dialog;

		// Dialog 3 is an indeterminate wait shown during a fetch. Cancelling it stops the fetch
		// and removes the dialog, so the next showDialog(3) builds a new one; removal happens only
		// when a task exists.
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progress;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is enabled the share item is pinned to the action bar with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item stays only for expandable lists. A refresh animation asked for before
		// the menu existed starts now that the item can be found.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left with handled false go on to the superclass. The shuffle items do this even
		// after applying their mode.
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// Prefers the service's now-playing text, plus the URI for remote items, then the
		// playlist's current item, and finally the app name. For example, now-playing "Song" on a
		// remote item with URI u gives listening_to("Song") + " " + u.
		case R.id.share:
			String text = "";

			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is not treated as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);

				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += current.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				text = describeItem(playlist.getCurrentItem());

			// Neither source gave any text, so the share names the app instead.
			if (text.length() == 0)
				text = getString(R.string.listening_to, AppColors.getAppName(this, themeId));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			handled = true;
			break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}

		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		// Each group of heading, divider line and text hides when its value is null or empty.
		// setTrackInfo sets artist, album and year to "", so those groups stay hidden after it.
		case 2:
			if (!showingTrackInfo || trackInfoView == null)
				break;

			TextView titleField = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleField != null)
			{
				String title = trackTitle;
				// A missing or empty title shows the track_has_no_title text.
				if (title == null || title.length() <= 0)
					title = getString(R.string.track_has_no_title);
				titleField.setText(title);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistField = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist == null || trackArtist.length() <= 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistField != null)
					artistField.setVisibility(View.GONE);
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistField != null)
				{
					artistField.setText(trackArtist);
					artistField.setVisibility(View.VISIBLE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumField = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum == null || trackAlbum.length() <= 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumField != null)
					albumField.setVisibility(View.GONE);
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumField != null)
				{
					albumField.setText(trackAlbum);
					albumField.setVisibility(View.VISIBLE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearField = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackYear == null || trackYear.length() <= 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearField != null)
					yearField.setVisibility(View.GONE);
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearField != null)
				{
					yearField.setText(trackYear);
					yearField.setVisibility(View.VISIBLE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastField = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast == null || trackShoutcast.length() <= 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastField != null)
					shoutcastField.setVisibility(View.GONE);
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastField != null)
				{
					shoutcastField.setText(trackShoutcast);
					shoutcastField.setVisibility(View.VISIBLE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionField = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackDescription == null || trackDescription.length() <= 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionField != null)
					descriptionField.setVisibility(View.GONE);
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionField != null)
				{
					descriptionField.setText(trackDescription);
					descriptionField.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the dialog lays out its text.
					// trackInfoScrollY is either the value restored from saved state or 0 after a
					// new fetch.
					final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null)
					{
						scroll.post(new Runnable()
						{
							@Override
							public void run()
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			break;

		// Dialog 3 starts a fetch each time it is prepared, using trackInfoItem as set by the
		// context menu or restored from saved state.
		case 3:
			final AudioItem file = trackInfoItem;
			// With no item to fetch, the wait dialog is removed in a posted runnable, after this
			// prepare call has returned.
			if (file == null)
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
				break;
			}

			// A live stream queries its status page by URI unless that URI is the one that failed
			// last; in that case empty info is shown at once.
			if (file.type.isLiveStream())
			{
				if (isNewBadHtml(file.uri))
				{
					trackInfoItem = file;
					MetadataTask.ResultListener callback = new MetadataTask.ResultListener()
					{
						@Override
						public void onError(String url, int code)
						{
							// A status page that failed (-1) or was not a 7.html line (-3) is not
							// asked for again.
							if (code == -1 || code == -3)
								lastBadHtml = url;
						}

						@Override
						public void onResult(TrackInfo2 result)
						{
							showTrackInfo(file, result);
						}
					};

					MetadataTask fetch = new MetadataTask(callback);
					trackInfoTask = fetch;
					fetch.execute(file.uri);
				}
				else
					showTrackInfo(file, TrackInfo2.empty());
			}
			else
			{
				trackInfoItem = file;
				// For files, the callback shows TrackInfo2.empty() whatever TrackInfo it receives,
				// so the dialog shows the item's title and description.
				TrackInfoCallback callback = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						showTrackInfo(file, TrackInfo2.empty());
					}
				};
				// Assets are opened under the playlist's folder when it has one; for example,
				// folder "a" and uri "b.mp3" give "a/b.mp3".
				if (file.isAsset())
				{
					AssetInfoTask asset = new AssetInfoTask(callback);
					trackInfoTask = asset;
					try
					{
						String path = file.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							path = folder + "/" + file.uri;
						AssetFileDescriptor fd = getAssets().openFd(path);
						asset.execute(fd);
					}
					catch (IOException e)
					{
						// If openFd fails, the fetch state is cleared and empty info is posted, so
						// the wait dialog still gives way to the info dialog.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(file, TrackInfo2.empty());
								}
							});
						}
					}
				}
				else
				{
					// Any other file is read from its URI by StreamInfoTask, with the same
					// callback.
					StreamInfoTask stream = new StreamInfoTask(callback);
					trackInfoTask = stream;
					stream.execute(file.uri);
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the tone types that setToneIfPermitted used as request codes; each maps
		// to a RingtoneManager type. The tone is set only when the first result is a grant.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setToneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setToneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setToneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared for every code, whether it was granted, denied or
		// unrelated.
		pendingRingtoneType = -1;
		pendingItemId = -1;
	}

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

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio145966_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int info)
	{
		// Every entry carries the row index as its item id and the action as its group id, which
		// onContextItemSelected decodes. Invalid rows get no menu at all.
		if (playlist == null || !playlist.isValidIndex(info))
			return;

		AudioItem file = playlist.getItem(info);
		if (file != null)
		{
			menu.setHeaderTitle(file.title);
			// Track info is offered only when the row resolves to an item.
			menu.add(6, info, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also needs a device with telephony, as decided by isPhoneCapable.
		if (ringtoneEnabled && isPhoneCapable())
			menu.add(1, info, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, info, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, info, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, info, 0, R.string.audio_context_menu_share);
	}

	// ====-----------------------------------------------------------
	// Methods
	// ====-----------------------------------------------------------

	private SharedPreferences getAudioPreferences()
	{
		// One private preferences file holds the PLAYLIST_MODE and REPEAT_MODE names.
		return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", MODE_PRIVATE);
	}

	private void applyToolbarColor(int color)
	{
		int resId = 0;

		// -1 asks for the toolbar theme's text colour. If the theme attribute does not resolve,
		// baseColor keeps its previous value.
		if (color == -1)
		{
			resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else
			baseColor = color;

		// themedColor starts as baseColor and is then tinted through the same toolbar theme; the
		// views below are coloured with baseColor.
		themedColor = baseColor;

		final int attrsId = R.attr.toolbar_theme;
		resId = ThemeUtils.resolveAttribute(this, attrsId);
		if (resId != 0)
		{
			themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), baseColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(baseColor);

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(baseColor);

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
	}

	private Playlist.ShuffleMode getPreferredShuffleMode()
	{
		// The stored name wins. valueOf throws when the name is not a ShuffleMode constant.
		// Without a stored name the mode comes from the playlist, then from the service, and
		// otherwise defaults to SEQUENTIAL.
		String modeName = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (modeName != null) ? Playlist.ShuffleMode.valueOf(modeName) : null;
		if (mode != null)
			return mode;
		if (playlist != null)
			return playlist.shuffleMode;
		else if (audioService != null)
			return audioService.getShuffleMode();
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	private static Playlist.RepeatMode getPreferredRepeatMode()
	{
		// Returns OFF whatever value setRepeatMode has stored under REPEAT_MODE.
		return Playlist.RepeatMode.OFF;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The mode is applied to the service and to the local playlist, then stored; commit writes
		// synchronously before the toast.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The mode is set on both the local playlist and the service's playlist, because the two
		// may be different instances.
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist pl = null;
		if (audioService != null)
			pl = audioService.getPlaylist();
		if (pl != null)
			pl.shuffleMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setTrackTitle(String title)
	{
		// The text is kept in statusText even when the view is missing, so it can be saved and put
		// back later.
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private static String buildEventName()
	{
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The Toast is created on first use with empty text and then reused.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service is bound and holds this same playlist; the transport commands
		// and AudioServiceReceiver are gated on it.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * A titled item with artist "A" and year "1999" gives "Song (A, 1999)". An untitled item falls
	 * back to its URL. A non-empty result is wrapped in listening_to; an empty one stays empty.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					description = title + " (";
					if (hasArtist)
					{
						description += artist;
						if (hasAlbum)
							description += ", " + album;
						if (hasYear)
							description += ", " + year;
					}
					else if (hasAlbum)
					{
						description += album;
						if (hasYear)
							description += ", " + year;
					}
					else if (hasYear)
						description += year;
					description += ")";
				}
				else
					description = title;

				// Remote items get their URI after a space; for example, "Song (A)" with URI u
				// becomes "Song (A) u" before the listening_to wrapping.
				if (item.isRemote())
				{
					if (description.length() > 0)
						description += " ";
					description += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					description = item.uri;
			}
		}

		// An empty description is returned as "", so callers can test its length and substitute
		// their own fallback.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	private boolean canWriteSettings()
	{
		// Before Android M there is no runtime check for writing system settings, so access counts
		// as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no TelephonyManager is treated as phone-capable; only PHONE_TYPE_NONE
		// counts as no phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestWriteSettingsPermission(final int type, final int itemId)
	{
		// The request is recorded before the dialog opens. Cancel or dismissal clears it, and OK
		// opens the system screen, whose return comes to onActivityResult with code 50.
		pendingRingtoneType = type;
		pendingItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen open directly on this
							// app's entry.
							intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRingtoneType = -1;
							pendingItemId = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingItemId = -1;
					}
				}
		);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener ok,
	                               DialogInterface.OnCancelListener cancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The same listener serves OK and Cancel and tells them apart through which;
		// back-dismissal goes to the cancel listener.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, ok).setOnCancelListener(cancel).create().show();
	}

	private void setToneIfPermitted(int type, int itemId)
	{
		// The request is stored first, because the permission paths below finish later in
		// onRequestPermissionsResult, which needs the item id.
		pendingRingtoneType = type;
		pendingItemId = itemId;

		boolean permissionAlreadyGranted = true;
		// Without storage permission the tone is not set here. A rationale dialog or a direct
		// request leads to onRequestPermissionsResult, with the tone type as the request code.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			permissionAlreadyGranted = false;

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener()
						{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									switch (which)
									{
									case DialogInterface.BUTTON_POSITIVE:
										String[] REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS =
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
									// The request code is read from pendingRingtoneType when OK is
									// clicked, which still holds the type stored above.
									ActivityCompat.requestPermissions
											(Radio145966.this, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS,
													pendingRingtoneType);
										break;
									default:
										pendingRingtoneType = -1;
										pendingItemId = -1;
										break;
									}
								}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingItemId = -1;
							}
						}
				);
			}
			else
			{
				String[] REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS =
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions
						(this, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS, type);
			}
		}

		// Only the already-granted path sets the tone at once and clears the pending request.
		if (permissionAlreadyGranted)
		{
			switch (type)
			{
			case 1:
				setToneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setToneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setToneFromItem(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRingtoneType = -1;
			pendingItemId = -1;
		}
	}

	private void setToneFromItem(int id, int type)
	{
		// The checks run in order: storage mounted, a playlist present, a valid item, not a live
		// stream, and, for a ringtone, a phone-capable device. Each failure shows a toast and
		// stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem item = null;
			if (playlist.isValidIndex(id))
			{
				item = playlist.getItem(id);
			}
			if (item == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (item.type.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneLabel(type)),
						Toast.LENGTH_LONG).show();
				return;
			}

			if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// SetRingtoneService receives the item, the playlist folder and the RingtoneManager
			// type; its outcome is broadcast to SetRingtoneReceiver.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneLabel(type)),
					Toast.LENGTH_LONG).show();
	}

	private String getToneLabel(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			// Callers pass only the three RingtoneManager types, so other values are rejected by
			// throwing.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void expandPlaylist()
	{
		String myAction = "net.mivorio.dev260045.app406724.Radio145966.PlaylistManager.action.EXPAND";
		Context appContext = getApplicationContext();
		Intent intent = new Intent(myAction, null, appContext, Radio145966_PlaylistManager.class);

		// Installs a playlist built from path, modes and id as the manager's current playlist,
		// then sends EXPAND with the resource array ids. The answer arrives as PLAYLIST_EXPANDED
		// or ERROR.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio145966/radio_playlist_406724_260045_145966";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPreferredShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio145966_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio145966_track_files);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio145966_track_titles);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio145966_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio145966_track_types);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio145966_playlist.json");
		// Asks the manager to save the expanded list to "Radio145966_playlist.json" as well.
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private void loadPlaylistIfStale(long maxAgeMillisecs)
	{
		String myAction = "net.mivorio.dev260045.app406724.Radio145966.PlaylistManager.action.LOAD";
		Intent intent = new Intent(myAction, null, this, Radio145966_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio145966_playlist.json");
		// The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver turns the latter into
		// expandPlaylist.
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void updatePlaylistView()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once and afterwards only given the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio145966));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scrolls to the first fully visible row saved by savePlaybackPosition, or 0 if none was
		// saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			// An auto-play track starts only when the service is stopped, or paused on another
			// playlist, so this list does not interrupt what the service is doing. The index is
			// consumed either way.
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (!refreshPending)
				return;
			else
			{
				// A pending refresh starts track 0 under the same rule. With neither auto-play nor
				// refresh, the method has already returned.
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(0);
			}
			refreshPending = false;
		}
	}

	private void playTrack(int pos)
	{
		if (playlist != null)
			playlist.setCurrentIndex(pos);

		// The item is looked up through the adapter; nothing is sent unless it resolves and the
		// service is bound.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(pos) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", pos);
			startService(playIntent);

			// Clearing titleView makes updateNowPlaying read the title from the service again.
			titleView = null;

			// If the player bind has not completed, the play intent is reused for binding and
			// onServiceConnected brings the screen up to date.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();
		}
	}

	private void savePlaybackPosition()
	{
		if (layoutManager == null)
			return;

		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so it is
		// stored as 0.
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == -1)
			firstVisible = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", firstVisible);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void setTimeText(String timeText)
	{
		// The time view is looked up lazily and cached; onStop does not clear this cache.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Each run flips the time view between visible and invisible; Paused states start the blinking
	 * and other states stop it.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Re-posts itself every 1000 ms while the service is playing and stops once playback stops. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar == null)
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress((int)position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress((int)position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void updateNowPlaying()
	{
		// Acts only when the service is playing this playlist. It refreshes the title, the time
		// and the play/pause buttons, and starts the progress loop while playing.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is taken from the service only when titleView was cleared, as after
				// playTrack or onStop.
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				String currentTimeString = (position != -1) ?
						TimeFormatter.format(position) :
						"0:00";
				setTimeText(currentTimeString);

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000);
				}

			}
			else
				setTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void stopRefreshAnimation()
	{
	    // Collapsing the action view ends the spinner, and any deferred start is dropped.
	    if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void startRefreshAnimation()
	{
		// Without a menu item the request is remembered, and onCreateOptionsMenu starts it later.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void savePlaylistToDisk()
	{
		String action = "net.mivorio.dev260045.app406724.Radio145966.PlaylistManager.action.SAVE";
		Intent intent = new Intent(action, null, this, Radio145966_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio145966_playlist.json");
		// The playlist goes to the manager through its static current-playlist slot, because the
		// SAVE intent carries only the file name.
		Radio145966_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isNewBadHtml(String html)
	{
		// Returns false for a null URL, so such an item never starts a metadata fetch.
		return (html != null && !html.equals(lastBadHtml));
	}

	private boolean hasCacheFile(String path)
	{
		// Requires a bound cache service and a non-empty path, then checks that the resolved file
		// exists on disk.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getPath(path)).exists();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Exactly one of the two buttons is visible; pause shows only while the service is playing
		// this playlist.
		boolean playing = (isPlaying && isPlayingPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo2 result)
	{
		// The fetch state is cleared at once; the dialog changes are posted so they run on the
		// handler's thread after the callback returns.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 result)
	{
		String shoutcast;
		// TrackInfo2.empty() is compared by identity, so only that shared instance counts as
		// having no metadata.
		if (result != null && result != TrackInfo2.empty())
		{
			// The song title goes under the item title after a blank line, for example "Station",
			// an empty line, then "Song". An online value of 0 shows the offline text.
			String newline = System.getProperty("line.separator");
			trackTitle = result.getSongTitle().length() > 0
					? item.title + newline + newline + result.getSongTitle()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString(result.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate))).toString();
		}
		else
		{
			// Without metadata the dialog shows only the item's title and description.
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current
	 * track and playback state if the service already plays a matching list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				// When the service's list differs from this screen's old list, the new list takes
				// over only if it is the same playlist; otherwise the service is left unchanged.
				if (!current.matches(playlist))
				{
					if (!current.isSamePlaylist(newPlaylist))
						return;

					// The service's index is kept when its item still matches what the service
					// plays; otherwise the new list is searched by item and then by URI. For
					// example, if the service plays item X and X sits at index 4 in the new list,
					// the new list's current index becomes 4.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOf(item.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's player state is copied in, so the new list reflects what is
				// currently playing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// ====-----------------------------------------------------------
	// ServiceConnection Class
	// ====-----------------------------------------------------------

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Adopts the service's playlist instance when it is the same playlist, so the list and the
		// service share one index and mode; otherwise this screen's list is handed over. A pending
		// auto-play or refresh then starts.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null && isPlayingPlaylist() &&
					audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (progressBlinker != null)
					progressBlinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist settingsCopy = audioService.getPlaylist();
				if (settingsCopy != null && settingsCopy.size() != 0)
				{
					// A service whose playlist is the same but has no items is given this screen's
					// list.
					if (playlist.isSamePlaylist(settingsCopy))
					{
						playlist = settingsCopy;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(settingsCopy);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Auto-play takes priority over a pending refresh, and both flags are cleared
				// afterwards.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is reset; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// On connect, the shared "audio_cache.dat" cache is selected and this screen's own cache
		// file is requested.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.requestLoad("Radio145966_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// A disconnect clears the bound flag and bgLoader.
			bgLoader = null;
		}
	};

	// ====-----------------------------------------------------------
	// Internal Classes
	// ====-----------------------------------------------------------

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be set before execute, because doInBackground reads the playlist and both services
		 * through it. The task reconciles cache records with files on disk and with the service's
		 * current item, and returns whether anything changed.
		 */
		Radio145966 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean currOk = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, the current item is AudioItem.empty(),
					// so no row counts as the current song.
					AudioItem current = currOk ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int i = 0;
					int n = activity.playlist.size();
					for (i = 0; i < n; i++)
					{
						if (isCancelled())
							break;

						AudioItem file = activity.playlist.getItem(i);
						if (file == null)
							continue;

						String uri = file.uri;
						boolean currSongOk = file.isSameAs(current);

						if (activity.cacheService.isDownloaded(uri))
						{
							CacheItem item = activity.cacheService.getItem(uri);
							// A pinned item whose file is gone, or whose cache is disabled, loses
							// its pin.
							if (item.pinned)
							{
								boolean isCached = cacheEnabled && activity.hasCacheFile(item.path);
								if (!isCached)
								{
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded item is pinned when its file exists; otherwise its
								// state is reset to NONE.
								boolean isCached = cacheEnabled && activity.hasCacheFile(item.path);
								if (isCached)
									activity.cacheService.setItemFlag(uri, true);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}

							// item.state is read after the updates above; whether it reflects them
							// depends on CacheItem.
							CacheItem.CacheState state = item.state;

							// Queued items are downloaded again when auto-download is on, except
							// live streams and items that cannot be downloaded.
							if (queueEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (file.isDownloadable() && !file.type.isLiveStream())
									activity.cacheService.downloadFile(file.uri);
							}
							else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
							{
								// Playing or streaming marks are moved to STOPPED on every item
								// except the service's current one.
								if (!currOk || !currSongOk)
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current item's status is set from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (currOk && currSongOk)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.cacheService.setItemStatus(uri,
											CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setItemStatus(uri,
											CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemStatus(uri,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the pin and file reconciliation runs; changed is set
					// only when a record was rewritten.
					int i = 0;
					int n = activity.playlist.size();
					for (i = 0; i < n; i++)
					{
						if (isCancelled())
							break;

						AudioItem file = activity.playlist.getItem(i);
						if (file == null)
							continue;

						if (activity.cacheService.isDownloaded(file.uri))
						{
							CacheItem item = activity.cacheService.getItem(file.uri);
							if (item.pinned)
							{
								boolean isCached = cacheEnabled && activity.hasCacheFile(item.path);
								if (isCached)
									continue;
								activity.cacheService.setItemFlag(file.uri, false);
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean isCached = cacheEnabled && activity.hasCacheFile(item.path);
								if (isCached)
									activity.cacheService.setItemFlag(file.uri, true);
								else
									activity.cacheService.setItemStatus(file.uri, CacheItem.CacheState.NONE);
							}
							else
								continue;
							changed = true;
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// A cancelled task does not redraw, so rows are not refreshed after onStop.
			if (isCancelled())
				return;

			if (changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Acts only while the service is playing this playlist; other broadcasts are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action))
			{
				String audioStateString = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the name of a PlayerState constant. valueOf throws
				// for null or for any other string.
				AudioService.PlayerState audioState = AudioService.PlayerState.valueOf(audioStateString);
				switch (audioState)
				{
				case Playing:
					updateNowPlaying();
					updatePlayPauseButtons(true);
					if (progressBlinker != null && currentTimeView != null)
					{
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// Paused keeps the time frozen and blinking.
				case Paused:
					updatePlayPauseButtons(false);
					if (progressBlinker != null)
						progressBlinker.start();
					break;

				// Preparing shows the new title, shows the pause button, and zeroes the progress
				// and time.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (progressBlinker != null && currentTimeView != null)
					{
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;

				// Stopped zeroes the progress and time, shows the play button, and stops the
				// blinking.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (progressBlinker != null && currentTimeView != null)
					{
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				}
				// Every state change redraws the rows so their playback marks follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek bar and the time both take this value; without a seek bar only the
					// time changes.
					int duration = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
					seekBar.setProgress(duration);
					setTimeText(TimeFormatter.format(duration));
				}
				else
				{
					int duration = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(duration));
				}
			}
			else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. When the service is stopped, new text is blanked
				// unless the title already shows no_track.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without a message changes
				// nothing.
				String message = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Turns playlist manager results into screen updates: loaded or expanded lists are installed,
	 * a missing file triggers an expansion, and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app406724.Radio145966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Compared against the old playlist before it is replaced; a service with no
				// playlist counts as matching.
				boolean matchesPlaying = (audioService != null) &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getPreferredRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPreferredShuffleMode();
				// The manager's current playlist becomes this screen's list, with the preferred
				// repeat and shuffle modes, and is then synced to the service and shown.
				Playlist playlist = Radio145966_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio145966.this.playlist = playlist;
					Radio145966.this.playlist.repeatMode = repeatMode;
					Radio145966.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio145966.this.playlist);
					updatePlaylistView();
					// The loaded list is saved again through the manager.
					savePlaylistToDisk();

					// A matching service is handed the new instance directly, even after
					// syncServicePlaylist.
					if (matchesPlaying)
					{
						audioService.setPlaylist(Radio145966.this.playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (progressBlinker != null)
							progressBlinker.start();
					}
				}
			}
			else if ("net.mivorio.dev260045.app406724.Radio145966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("net.mivorio.dev260045.app406724.Radio145966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, except no save is sent, because expandPlaylist already
				// asked for saving after expanding. The spinner stops whether or not a list came
				// back.
				boolean matchesPlaying = (audioService != null) &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getPreferredRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPreferredShuffleMode();
				Playlist playlist = Radio145966_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio145966.this.playlist = playlist;
					Radio145966.this.playlist.repeatMode = repeatMode;
					Radio145966.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio145966.this.playlist);
					updatePlaylistView();
					if (matchesPlaying)
					{
						audioService.setPlaylist(Radio145966.this.playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("net.mivorio.dev260045.app406724.Radio145966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				;
			else if ("net.mivorio.dev260045.app406724.Radio145966.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
					// only ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}
}
