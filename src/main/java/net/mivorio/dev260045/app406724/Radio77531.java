/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and cached files through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded and expanded by the
 * Radio77531_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; AudioServiceReceiver keeps the title, elapsed time and buttons in step
 * with the player. Binding and receiver registration happen in onStart and are undone in onStop,
 * where an expandable playlist is also saved. Track info uses the managed dialogs
 * SHOWING_TRACK_INFO and GETTING_SHOUTCAST_INFO: preparing the progress dialog starts a background
 * fetch, and its result reaches showTrackInfo, which swaps in the info dialog. Setting a track as
 * ringtone, notification or alarm sound first passes the write-settings and storage permission
 * checks, and then SetRingtoneService is started.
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

public class Radio77531 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                  PlaylistAdapter.ContextMenuListener
{
	private static boolean sFlag;
	static { sFlag = true; }
	/**
	 * One ActivityHelper shared by every instance of this activity; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static ActivityHelper helper;
	static { helper = new ActivityHelper(); }
	/**
	 * Stays -1 until onCreate resolves it through AppColors.getThemeId; it selects the app name
	 * used as fallback share text.
	 */
	int themeIndex = -1;
	/**
	 * Kind of sound request waiting on a permission dialog or the system settings screen: 1, 2 or
	 * 3, matching the context menu groups. It doubles as the permission request code. -1 means
	 * nothing is pending.
	 */
	private int pendingPermission = -1;
	/**
	 * Holds the playlist position of the item waiting to be set as a sound, not a sound type; -1
	 * when nothing is pending. It is read back in onActivityResult and onRequestPermissionsResult.
	 */
	private int pendingSoundType = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerPreference = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Both colours keep this default until applyToolbarColor replaces them from the toolbar theme
	 * or the palette swatch.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
	 * bindService is called, so a second onStart does not bind again before the connection
	 * arrives. onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and are checked
	 * again in onContextItemSelected; only sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	private boolean timeVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from background result
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
	 */
	private final int SHOWING_TRACK_INFO = 2;
	private final int GETTING_SHOUTCAST_INFO = 3;
	/**
	 * Scroll offset of the track info dialog. It is read from the live view in onSaveInstanceState
	 * and applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private int initialRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, taken only on a fresh create.
	 * updateRecyclerAdapter or onServiceConnected consumes it and sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The track* strings are what the info dialog shows. fillTrackInfo sets them, onPrepareDialog
	 * reads them, and they are kept in the instance state.
	 */
	String trackTitle;
	private View trackInfoView;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable, so a recreated activity
	 * treats track info as pending and loads the playlist with max age 0.
	 */
	AudioItem pendingItem;
	/**
	 * Background fetch for pendingItem; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A live-stream URI equal to this value skips the metadata fetch in onPrepareDialog and gets
	 * empty info at once; it is kept in the instance state under LastBad7Html.
	 */
	volatile String lastBadUrl;
	/**
	 * Last text put in the title view, saved so onCreate can show it again after recreation.
	 */
	private String statusText;
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem exists only once the options menu is built. Until then refreshInProgress
	 * records that the spinner should start, and onCreateOptionsMenu honours it. needRefreshAction
	 * decides whether the refresh item stays in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible. OK and cancel on that dialog clear
	 * it; onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheListener cacheSession;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Toggles the visibility of the elapsed time while playback is paused
	private Blinker blinker = new Blinker(new Runnable()
	{
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Flipping after each run makes the next run show the view if this one hid it, so
				// repeated runs alternate.
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Builds the share text for an item. For example, title "Song", album "Live" and year "1999"
	 * give "Song (Live, 1999)", and with only an artist the result is "Song (Band)". A shareable
	 * URI is appended after a space. Without a title only the URI is used. A non-empty result goes
	 * through the listening_to string; an empty one stays empty.
	 */
	private String describeNowPlaying(AudioItem item) {
		String ret = "";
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
					ret = title + " (";
					if (hasAlbum) {
						ret += album;
						if (hasArtist) {
							ret += ", " + artist;
						}
						if (hasYear) {
							ret += ", " + year;
						}
					}
					else if (hasArtist) {
						ret += artist;
						if (hasYear) {
							ret += ", " + year;
						}
					}
					else if (hasYear) {
						ret += year;
					}
					ret += ")";
				}
				else
					ret = title;
				if (item.isRemote()) {
					if (ret.length() > 0)
						ret += " ";
					ret += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					ret = item.uri;
			}
		}
		if (ret.length() > 0)
			ret = getString(R.string.listening_to, ret);
		return ret;
	}

	/**
	 * Records the request first, so a later permission callback can finish it. If storage
	 * permission is missing, either a rationale dialog or a direct request follows, with soundType
	 * as the request code that onRequestPermissionsResult switches on. With the permission
	 * granted, the sound is set at once and the pending values are cleared.
	 */
	private void applySoundWithPermission(int soundType, final int position) {
		pendingPermission = soundType;
		pendingSoundType = position;
		// checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held; anything
		// else starts the request path.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						// which is -1 for the positive (OK) button and -2 for the negative one;
						// showConfirmDialog attaches this listener to both buttons, so only OK
						// goes on to the request.
						switch (which) {
							default:
								pendingPermission = -1;
								pendingSoundType = -1;
								break;
							case -2:
								pendingPermission = -1;
								pendingSoundType = -1;
								break;
							case -1:
								// pendingPermission still holds soundType here, so the request
								// code is the same as in the direct request below.
								ActivityCompat.requestPermissions(Radio77531.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermission);
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermission = -1;
						pendingSoundType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
			}
		}
		else {
			// Menu kinds map to SetRingtoneService types: 1 stays 1, 2 stays 2, but 3 (alarm)
			// becomes 4, the only alarm value getSoundTypeLabel accepts.
			switch (soundType)
			{
				case 1:
					setAsSound(position, 1);
					break;
				case 2:
					setAsSound(position, 2);
					break;
				case 3:
					setAsSound(position, 4);
					break;
			}
			pendingPermission = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * Used when the app may not modify system settings. The pending values survive the system
	 * settings screen opened with request code 50, and onActivityResult then resumes with
	 * applySoundWithPermission if canWriteSettings has become true.
	 */
	private void requestWriteSettingsPermission(int soundType, final int position) {
		pendingPermission = soundType;
		pendingSoundType = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					default:
						pendingPermission = -1;
						pendingSoundType = -1;
						break;
					case -2:
						pendingPermission = -1;
						pendingSoundType = -1;
						break;
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// Opens the write-settings page for this package instead of the general
						// list.
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
						startActivityForResult(intent, 50);
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermission = -1;
				pendingSoundType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, passing the given max age
	 * as MAX_AGE_MILLISECS. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the second case falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.action.LOAD", null, this, Radio77531_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77531_playlist.json");
		loadIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Builds a playlist descriptor and passes it to the manager through the static
	 * setCurrentPlaylist before the EXPAND intent is started, together with the resource ids of
	 * the track arrays. The manager is asked to save after expanding. PlaylistManagerReceiver
	 * takes the result from getCurrentPlaylist on PLAYLIST_EXPANDED, which also stops the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77531_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio77531/radio_playlist_406724_260045_77531";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio77531_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77531_track_files);
		expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77531_track_titles);
		expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77531_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77531_track_types);
		expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77531_playlist.json");
		expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}


	/**
	 * A swatch of 0xFFFFFFFF, which is also -1 as an int, means there is no palette colour: the
	 * text colour then comes from the toolbar theme, or keeps its current value if the theme
	 * attribute is unresolved. The accent starts as the text colour and is replaced by the theme's
	 * tint for it when the attribute resolves.
	 */
	private void applyToolbarColor(int textSwatch) {
		if (textSwatch == 0xFFFFFFFF) {
			int style = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (style != 0) {
				int value = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
				textColor = value;
			}
		}
		else
		{
			textColor = textSwatch;
		}
		accentColor = textColor;
		int style = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (style != 0) {
			int accent = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, style), textColor);
			accentColor = accent;
		}
		// Play, pause and stop icons are tinted and the title and time texts recoloured; views
		// missing from the layout are skipped.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(textColor);
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(textColor);
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}



	/**
	 * Called with the result of a track info fetch. Pending state is cleared at once, so a state
	 * save no longer restarts the fetch. The dialog work is posted to the UI handler: the progress
	 * dialog is removed, the fields are filled, the scroll is reset to the top and the info dialog
	 * is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				public void run() {
					removeDialog(GETTING_SHOUTCAST_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOWING_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
	}

	// Called by the track-info helpers Radio77531TrackInfoCallback and Radio77531BlankInfoRunnable
	void dismissTrackInfoLoading() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Resets the info dialog to scroll from the top the next time it is prepared.
	 */
	void refreshTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfo() {
		supportInvalidateOptionsMenu();
	}

	/**
	 * With no info, or the shared TrackInfo2.empty() instance (compared by identity), only the
	 * item title is kept and the stream section is empty. Otherwise a non-empty song title is
	 * added below the item title after two line separators, and the stream section gets five
	 * lines: status, current and unique listeners, peak, max and bitrate. Artist, album and year
	 * are always cleared, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast = "";
		if (info == null || info == TrackInfo2.empty()) {
			trackTitle = item.title;
		}
		else {
			String sep = System.getProperty("line.separator");
			String desc = info.getSongTitle();
			if (desc.length() > 0)
				trackTitle = item.title + sep + sep + info.getSongTitle();
			else
				trackTitle = item.title;
			shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
			shoutcast += getString(R.string.metadata_current_listeners, new Object[]{ info.currentListeners, info.uniqueListeners }) + sep;
			shoutcast += getString(R.string.metadata_peak_listeners, new Object[]{ info.peakListeners }) + sep;
			shoutcast += getString(R.string.metadata_max_listeners, new Object[]{ info.maxListeners }) + sep;
			shoutcast += getString(R.string.metadata_bitrate, new Object[]{ info.bitrate });
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getEventPrefix() { return "Radio".toLowerCase() + "_event"; }

	/**
	 * One listener serves both buttons and tells them apart by its which argument; dismissing the
	 * dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Order of precedence: the activity's playlist, then the PLAYLIST_MODE preference, then the
	 * bound service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			SharedPreferences prefs = getPrefs();
			String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (saved != null) {
				mode = Playlist.ShuffleMode.valueOf(saved);
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Always OFF, so every playlist taken from a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
	 * starts with repeat off.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which can be a
	 * different object, and stores it synchronously with commit, so getShuffleMode can read it
	 * back when no playlist exists yet. A null or empty message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeName = shuffleMode.name();
				editor.putString("PLAYLIST_MODE", modeName);
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Works like setPlaylistMode for the repeat mode, which the service applies through
	 * setRepeatMode and which is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeName = repeatMode.name();
				editor.putString("REPEAT_MODE", modeName);
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * True for any non-null URI that differs from lastBadUrl; while lastBadUrl is null, every
	 * non-null URI counts as new.
	 */
	private boolean isNewHtml(String html)
	{
		boolean value = false;
		if (html != null && !html.equals(lastBadUrl))
			value = true;
		return value;
	}

	/**
	 * Needs a bound cache service; the cache-relative path is resolved through it and checked on
	 * disk. Null or empty paths give false.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
	}

	/**
	 * The pause button is shown only when asked for and the service is playing this activity's
	 * playlist; otherwise play is shown. Buttons are looked up lazily because onStop does not keep
	 * them and the layout may lack them.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		showPause = showPause && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A single Toast is reused, so a quick new message replaces the visible text instead of
	 * queuing behind it. Empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Hands the service's playlist over to the newly loaded one, keeping the current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches((Object) playlist)) {
					// The service is on an unrelated playlist, so it keeps that one.
					if (!current.isSamePlaylist(newPlaylist))
						return;
					// The service's own index is trusted only if it points at the item actually
					// playing. Otherwise the playing item is searched for in the new playlist,
					// first as an item and then by URI, and -1 means not found.
					int trackIndex = current.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(current.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOf(item.uri);
						}
						else
							trackIndex = -1;
					}
					// An index that is not found or out of range leaves the new playlist's current
					// index untouched.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// Copied so the new playlist reports the player's state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Refuses with a long toast when external storage is not mounted, there is no playlist, the
	 * position has no item, the item is a live stream, or a ringtone (type 1) is asked for on a
	 * device without phone service. Otherwise SetRingtoneService is started with the item, the
	 * playlist folder and the type. The type must be 1, 2 or 4, because getSoundTypeLabel throws
	 * for anything else.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String msg = getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeLabel(type) });
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			toast.show();
		}
		else if (playlist == null) {
			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
		}
		else {
			AudioItem item = null;
			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);
			if (item == null) {
				Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				toast.show();
			}
			else {
				if (item.type.isLiveStream()) {
					Toast toast = Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeLabel(type) }), Toast.LENGTH_LONG);
					toast.show();
				}
				else {
					boolean hasPhone = hasPhoneService();
					if (!hasPhone && type == 1) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				}
			}
		}
	}

	/**
	 * Throws IllegalArgumentException for any other type, for example 3, so the alarm menu kind
	 * must be mapped to 4 before this is called.
	 */
	private String getSoundTypeLabel(int type) {
		int msgId;
		switch (type) {
			case 1:
				msgId = R.string.ringtone;
				break;
			case 2:
				msgId = R.string.notification_sound;
				break;
			case 4:
				msgId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(msgId);
	}


	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the row saved under listIndex by savePreferences, 0 by default.
	 */
	private void updateRecyclerAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter.ItemClickListener itemClickListener = this;
			PlaylistAdapter.ContextMenuListener contextMenuListener = this;
			int rowResourceId = R.layout.audio_list_row_radio77531;
			PlaylistAdapter listAdapter = new PlaylistAdapter(this, itemClickListener, contextMenuListener, playlist, rowResourceId);
			recyclerView.setAdapter(listAdapter);
		}
		else {
			PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (listAdapter != null)
				listAdapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int selectedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(selectedIndex);
		}
		// Autoplay happens only with a bound service. The requested track, or track 0 for
		// autoPlayFirst, starts when the player is stopped, or paused on a different playlist; a
		// playing service is left alone. Without a service, both values survive for
		// onServiceConnected.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean inSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped())
						playTrack(autoPlayTrack);
					else if (audioService.isPaused()) {
						if (!inSamePlaylist)
							playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (autoPlayFirst) {
					boolean inSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped())
						playTrack(0);
					else if (audioService.isPaused()) {
						if (!inSamePlaylist)
							playTrack(0);
					}
				}
				autoPlayFirst = false;
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Compares the activity's playlist with the one the service holds; false while either is
		// missing.
		boolean isHere = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isHere;
	}

	/**
	 * Makes the time visible again, so stopping never leaves it hidden in the off phase.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * With the menu item built, the spinner starts now. Otherwise the request is remembered in
	 * refreshInProgress for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}

	/**
	 * Settings.System.canWrite exists only from API 23; older versions grant the permission at
	 * install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * No TelephonyManager counts as having phone service. Otherwise only PHONE_TYPE_NONE is
	 * treated as no phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telemgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean value = false;
		if (telemgr == null)
			value = true;
		else {
			int phoneType = telemgr.getPhoneType();
			value = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return value;
	}

	/**
	 * The playlist is handed over through the static setCurrentPlaylist before the SAVE intent is
	 * started; the manager reports back with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.action.SAVE", null, this, Radio77531_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77531_playlist.json");
		Playlist playlist = this.playlist;
		Radio77531_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * refreshInProgress is cleared even without a menu item, so a later onCreateOptionsMenu does
	 * not restart the spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress = false;
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is taken from the
	 * service only while trackTitleView is unset, which is the case after onStop or playTrack. A
	 * position of -1 shows "0:00". While playing, progressUpdater is queued on the time view for
	 * one second later.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int seekPos = audioService.getPosition();
				String time;
				if (seekPos != -1)
					time = TimeFormatter.format(seekPos);
				else
					time = "0:00";
				setTimeText(time);
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Looks the view up lazily; a layout without it makes this a no-op.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * statusText is stored even when the view is missing, so it is still saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio77531_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Named file holding the PLAYLIST_MODE and REPEAT_MODE values, unlike the per-activity
	 * getPreferences file that savePreferences uses for the list position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] resources = getResources().getStringArray(R.array.activity_000_classes);
		return resources;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	/**
	 * Order matters: the controls are inflated before the buttons are looked up, and recyclerView
	 * and layoutManager must exist before updateRecyclerAdapter or playTrack run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77531_activity_title);
		// The control layout is inflated into the stub. With NO_ID the inflated root keeps its own
		// id, and the stub is hidden if inflation gives nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		// The layout must contain this RecyclerView; the next line dereferences it without a
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1)
			themeIndex = AppColors.getThemeId(this);
		boolean trackInfoPending;
		// Restores the track info state. A saved pendingItem also counts as pending, so the
		// playlist is loaded with max age 0 below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoPending = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Autoplay is read only on a fresh create, so a recreation does not restart the
			// requested track; the fromNotification extra is read and discarded.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// If the manager is idle, an expandable playlist is loaded asynchronously and the refresh
		// action is enabled. Any other playlist is built at once from the resource arrays and
		// shown.
		if (!Radio77531_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77531_track_types, R.array.Radio77531_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: with no track info dialog shown or pending, the max age is 86400000 ms,
				// which is 24 × 60 × 60 × 1000, one day; otherwise 0 is passed.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio77531/radio_playlist_406724_260045_77531";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio77531_track_files,
						R.array.Radio77531_track_titles, R.array.Radio77531_track_descriptions,
						R.array.Radio77531_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				updateRecyclerAdapter();
			}
		}
		else {
			// The manager is already busy, so restored flags are kept. Only a fresh start
			// recomputes them, and the spinner is shown if expansion is under way.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77531_track_types, R.array.Radio77531_track_files);
			if (Radio77531_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			initialRotation = defaultDisplay.getRotation();
		// -1 equals 0xFFFFFFFF as an int, so the colours come from the toolbar theme until a
		// swatch arrives in onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The item is taken through the adapter, so recyclerView must already be set up. Nothing is
	 * played until the service reference exists. trackTitleView is cleared so the next UI refresh
	 * reads the new now-playing text. When the connection is not live, the activity binds with the
	 * play intent and onServiceConnected refreshes the UI.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (listAdapter != null)
			item = (AudioItem)listAdapter.getItem(trackIndex);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The service's own action and class are used, so the intent reaches the instance that
			// already holds the playlist.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Polls the player each second while it plays, updating the seek bar and the time, and queues
	 * itself again on whichever view exists. A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run() {
			if (audioService != null) {
				if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						String text = TimeFormatter.format(pos);
						setTimeText(text);
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						String text = TimeFormatter.format(pos);
						setTimeText(text);
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
	 * state name and current index, using commit.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (selectedIndex == -1)
				selectedIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", selectedIndex);
					if (playlist != null) {
						String stateName = playlist.playerState.name();
						editor.putString("playerState", stateName);
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Each entry uses its action kind as group id and the playlist position as item id;
	 * onContextItemSelected reads both back. Invalid positions get no menu. The ringtone entry
	 * also needs phone service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, for example when no row is bound, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventPrefix();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerPreference = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 3, unless a bind is already live or
		// requested.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent audioIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound keeps bindService's return value, so a failed bind is tried again on the next
		// onStart.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// clears the field, so each start and stop pair registers it once.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
			audioFilter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
			audioFilter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
			audioFilter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
		// Brings controls up to date when the service was already connected.
		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is still saving or expanding.
		if (playlistExpandable && !Radio77531_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind that was requested but never connected is still undone here.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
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
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * These group ids must match the ones added in onCreateItemContextMenu and the request codes
	 * read in onRequestPermissionsResult.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;


	/**
	 * Managed dialogs are created once per id and reused, so content is filled in onPrepareDialog
	 * on every show. The info dialog keeps its inflated view in trackInfoView for that purpose; OK
	 * and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id)
		{
			case SHOWING_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};
				builder = builder.setPositiveButton(android.R.string.ok, listener);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				builder = builder.setOnCancelListener(cancelListener);
				dialog = builder.create();
				break;
			}
			case GETTING_SHOUTCAST_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					// Cancelling stops the fetch and removes the dialog, so the next request
					// creates a fresh one.
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(GETTING_SHOUTCAST_INFO);
						}
					}
				};
				progressDialog.setOnCancelListener(cancelListener);
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The info dialog is filled only while showingTrackInfo is set. Each section, with
		// heading, divider and text, is shown when its string is non-empty and hidden otherwise;
		// the title falls back to track_has_no_title.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case SHOWING_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String title = getString(R.string.track_has_no_title);
						if (trackTitle != null && trackTitle.length() > 0)
							title = trackTitle;
						titleTextView.setText(title);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after layout, when the dialog's
							// content height is known; it only happens when a description is
							// shown.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);

					}
				}
				break;
			}
			// Each time the progress dialog is shown, a fetch starts for pendingItem, and its
			// result reaches the helpers Radio77531StreamInfoListener and Radio77531TrackInfoCallback.
			case GETTING_SHOUTCAST_INFO:
			{
				final AudioItem item = pendingItem;
				// Non-live items get a file info task: a stream task on the URI, or an asset task
				// on an opened asset. Live streams get a metadata fetch when their URI is new, and
				// otherwise empty info is shown at once. A missing pendingItem shows an error
				// toast.
				if (item != null) {
					if (!item.type.isLiveStream()) {
						pendingItem = item;
						TrackInfoCallback listener = new Radio77531TrackInfoCallback(this, item);
						boolean isAsset = item.isAsset();
						if (!isAsset) {
							StreamInfoTask task = new StreamInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{ item.uri });
						}
						else {
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;
							try {
								// The asset name is prefixed with the playlist folder when one is
								// set; for example, folder "music" and URI "a.mp3" open
								// "music/a.mp3".
								String assetName = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								String qualifiedName;
								if (folder != null && !"".equals(folder))
									qualifiedName = folder + "/" + assetName;
								else
									qualifiedName = assetName;
								AssetFileDescriptor afd = getAssets().openFd(qualifiedName);
								task.execute(new AssetFileDescriptor[]{ afd });
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new Radio77531BlankInfoRunnable(this, item));
							}
						}
					}
					else if (isNewHtml(item.uri)) {
						pendingItem = item;
						MetadataTask.ResultListener listener = new Radio77531StreamInfoListener(this, item);
						MetadataTask task = new MetadataTask(listener);
						pendingTask = task;
						task.execute(new String[]{ item.uri });
					}
					else
					{
						TrackInfo2 trackInfo2 = TrackInfo2.empty();
						showTrackInfo(item, trackInfo2);
					}
				}
				else if (handler != null)
					handler.post(new Radio77531ErrorToastRunnable(this));
				break;
			}
		}
	}

	/**
	 * Runs off the main thread and brings the cache records for every playlist item in line with
	 * the files on disk and the player state, stopping early when cancelled. It returns whether
	 * anything changed, and onPostExecute then refreshes the list rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio77531 activity;

		protected void onCancelled() {
		}

		protected Object doInBackground(Object ... params) {
			boolean changed = false;
			Playlist p = activity.playlist;
			if (p != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean inSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					// Items are matched to the playing item only when the service plays this
					// playlist; otherwise AudioItem.empty() stands in for the current item.
					if (inSamePlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int trackCount = activity.playlist.size();
					int track = 0;

					while (track < trackCount && !isCancelled()) {
						AudioItem item = activity.playlist.getItem(track);
						if (item != null) {
							String fromFile = item.uri;
							boolean itemIsCurrentTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.isDownloaded(fromFile)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromFile);
								// A pinned item whose file is missing, or whose cache is disabled,
								// loses its flag. An unpinned downloaded item gets the flag if its
								// file exists and otherwise drops back to NONE.
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.path))) {
										activity.audioCacheService.setItemFlag(fromFile, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path))
										activity.audioCacheService.setItemFlag(fromFile, true);
									else
										activity.audioCacheService.setItemStatus(fromFile, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are downloaded when auto-download is on, except
								// live streams and items that cannot be downloaded. Items still
								// marked as playing or streaming are reset to STOPPED unless they
								// are the current track.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!inSamePlaylist || !itemIsCurrentTrack) {
										activity.audioCacheService.setItemStatus(fromFile, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's record mirrors the player: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (inSamePlaylist && itemIsCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(fromFile, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(fromFile, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(fromFile, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
						++track;
					}
				}
				else {
					// Without a bound service only the flag and file reconciliation runs; playback
					// states are left as they are.
					int trackCount = activity.playlist.size();
					int track = 0;

					while (track < trackCount && !isCancelled()) {
						AudioItem item = activity.playlist.getItem(track);
						if (item != null) {
							String fromFile = item.uri;
							if (activity.audioCacheService.isDownloaded(fromFile)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromFile);
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.path))) {
										activity.audioCacheService.setItemFlag(fromFile, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path))
										activity.audioCacheService.setItemFlag(fromFile, true);
									else
										activity.audioCacheService.setItemStatus(fromFile, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
						++track;
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		protected void onPostExecute(Object result) {
			Boolean doNotify = (Boolean)result;
			// The list is refreshed only for an uncancelled run that changed something.
			if (!isCancelled() && doNotify.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Takes the service from the binder's serviceRef. A paused player on this playlist starts
		// the time blinking. A service with no playlist, or an empty one, receives this activity's
		// playlist; one holding the same playlist is adopted instead, so both sides share its
		// current index. Pending autoplay runs last.
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlayerState state = audioService.getState();
				if (state == AudioService.PlayerState.Paused)
					startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					boolean refilled = playlist.isSamePlaylist(p);
					if (refilled) {
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(p);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// The shared cache file is selected before this activity's cache data is requested.
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.requestLoad("Radio77531_cache.dat");

		}


		public void onServiceDisconnected(ComponentName arg0) {
			cacheSession = null;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		/**
		 * Broadcasts are ignored unless the service is playing this activity's playlist. A missing
		 * or unknown STATE extra makes valueOf throw.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
					intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
					switch (state)
					{
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							// Preparing shows the pause button at once and resets the progress
							// display for the new track.
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							break;
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							// Stopping clears the title unless it already shows the no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						case Playing:
							// refreshPlaybackUi also queues progressUpdater again now that the
							// player runs.
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Rows are refreshed after every state change so they can show the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position counts as 0.
						int seekPos = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						String text = TimeFormatter.format(seekPos);
						setTimeText(text);

					}
					else {
						int seekPos = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
						String text = TimeFormatter.format(seekPos);
						setTimeText(text);

					}
				}
				else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the player is stopped, new text is
					// blanked unless the title already shows no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				}
				else if (!"net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)
						&& "net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
					// A player error message replaces the title; TRACK_CHANGED itself triggers
					// nothing here.
					String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		/**
		 * LOADED and EXPANDED adopt the manager's playlist with the current shuffle mode and
		 * repeat OFF, sync and refill the service, and refresh the list; only LOADED saves the
		 * playlist again. NOT_LOADED falls back to expansion. An unknown STATUS string on ERROR
		 * makes valueOf throw.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean refilled = false;
				// Checked against the previous playlist before it is replaced: the service gets
				// the new one when it holds no playlist or the same one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio77531.this.playlist)))
					refilled = true;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Radio77531_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio77531.this.playlist = playlist;
					Radio77531.this.playlist.repeatMode = repeatMode;
					Radio77531.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio77531.this.playlist);
					updateRecyclerAdapter();
					savePlaylist();
					if (refilled) {
						audioService.setPlaylist(Radio77531.this.playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// Restores blinking when the player was already paused on this playlist.
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Paused)
							startBlinking();
					}
				}
			}
			else if ("net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean refilled = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio77531.this.playlist)))
					refilled = true;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Radio77531_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio77531.this.playlist = playlist;
					Radio77531.this.playlist.repeatMode = repeatMode;
					Radio77531.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio77531.this.playlist);
					updateRecyclerAdapter();
					if (refilled) {
						audioService.setPlaylist(Radio77531.this.playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			}
			else if ("net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						default:
							break;
						case ERROR_EXPANDING:
							// Expansion failures stop the spinner and fall through to the shared
							// break; load and save errors change nothing.
							stopRefreshSpinner();
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int windowSwatch, int textSwatch) {
		// A window swatch of 0xFFFFFFFF (-1) leaves the controls background as it is.
		if (windowSwatch != 0xFFFFFFFF) {
			toolbarColor = windowSwatch;
			LinearLayout toolbarLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (toolbarLayout != null)
				toolbarLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(textSwatch);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
			// 50 is the request code used by requestWriteSettingsPermission. If settings may now
			// be written, the saved request resumes with the storage permission step; otherwise it
			// is dropped.
			case 50:
			{
				if (canWriteSettings()) {
					if (pendingPermission != -1 && pendingSoundType != -1)
						applySoundWithPermission(pendingPermission, pendingSoundType);
				}
				else {
					pendingPermission = -1;
					pendingSoundType = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			// Request codes 1 to 3 are the sound kinds passed by applySoundWithPermission, and a
			// first grant result of 0 is PERMISSION_GRANTED. pendingSoundType holds the position,
			// and kind 3 maps to type 4 as in applySoundWithPermission.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0)
					setAsSound(pendingSoundType, 1);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0)
					setAsSound(pendingSoundType, 2);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0)
					setAsSound(pendingSoundType, 4);
				break;
		}
		// Pending values are cleared for every request code, including ones handled by the base
		// class.
		pendingPermission = -1;
		pendingSoundType = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When visible, share is always shown as an action with a share icon; otherwise it is
		// removed from the menu.
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed starts here; otherwise the item is removed and the reference cleared.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId())
		{
			default:
				break;
			case R.id.refresh:
				// The list position is stored first because the expanded playlist resets the
				// adapter, which then scrolls back to the saved row.
				savePreferences();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String text = "";
				// Prefers the service's now-playing text, skipping the no_track text, and appends
				// the URI of a remote current item. Without a service track, the playlist's
				// current item is described instead. Example: now-playing "Song" on a remote item
				// gives the listening_to text for "Song" followed by a space and the URI.
				if (audioService != null && audioService.hasTrack()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, track);
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						String uri = item1.uri;
						if (text.length() > 0)
							text += " ";
						text += uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item1 = playlist.getCurrentItem();
					text = describeNowPlaying(item1);
				}
				String message = text;
				// Nothing to describe, so the app name for the current theme is shared.
				if (message.length() == 0) {
					String activityName = AppColors.getAppName(this, themeIndex);
					message = getString(R.string.listening_to, activityName);
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				String extra = "android.intent.extra.TEXT";
				shareIntent.putExtra(extra, message);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.repeat_mode_off:
				// Repeat choices need a playlist; without one the item is left unhandled.
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
			{
				// Shuffle choices leave handled false, so the base class also receives these ids.
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;
			}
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
		}
		if (!handled)
			if (super.onOptionsItemSelected(item))
				handled = true;
		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position set in onCreateItemContextMenu; -1 means the
		// item did not come from that menu.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		int group = item.getGroupId();
		AudioItem audioItem = null;
		boolean logEvent = false;
		switch (group)
		{
			case CONTEXT_MENU_GROUP_TRACK_INFO:
			{
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The progress dialog's prepare step reads pendingItem and starts the
						// fetch.
						pendingItem = audioItem;
						showDialog(GETTING_SHOUTCAST_INFO);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_RINGTONE:
			{
				if (ringtoneAllowed)
				{
					// Without the write-settings permission, the system settings screen comes
					// first; otherwise the storage permission check follows directly.
					boolean hasPermission = canWriteSettings();
					if (hasPermission)
						applySoundWithPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_NOTIFICATION:
			{
				if (notificationAllowed)
				{
					boolean hasPermission = canWriteSettings();
					if (hasPermission)
						applySoundWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_ALARM:
				if (alarmAllowed)
				{
					boolean hasPermission = canWriteSettings();
					if (hasPermission)
						applySoundWithPermission(CONTEXT_MENU_GROUP_ALARM, position);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, position);
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareAllowed)
				{
					Intent shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// describeNowPlaying gives "" for an item with neither title nor URI,
							// and then the app name is shared instead.
							String text = describeNowPlaying(audioItem);

							if (text.length() == 0) {
								String activityName = AppColors.getAppName(this, themeIndex);
								text = getString(R.string.listening_to, activityName);
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							String extra = "android.intent.extra.TEXT";
							shareIntent.putExtra(extra, text);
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
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			// Each PendingIntent gets its own request code from RequestCodes. Intents that
			// differ only in their extras would otherwise match an earlier one, which flags 0
			// would reuse.
			case 11:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					// Only downloadable non-live items are queued, with a PendingIntent that plays
					// the item and carries a PendingIntent for reloading the saved playlist.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist p = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
						playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
						if (p != null)
							playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", p.id);
						playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio77531_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
						Intent loadIntent = Radio77531_PlaylistManager.createLoadIntent(this, "Radio77531_playlist.json");
						playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							// Uses the bound cache service when available, and otherwise sends the
							// same request as a DOWNLOAD intent to AudioCacheService.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							logEvent = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					// Downloads without autoplay, through the bound service or a DOWNLOAD intent.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
			{
				// Cancelling needs a bound cache service; otherwise nothing happens.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			case 14:
			case 15:
				playTrack(position);
				logEvent = true;
				break;
			case 16:
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					boolean inSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
													 && playlist.isCurrentIndex(position);
					if (inSamePlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean inSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
													 && playlist.isCurrentIndex(position);
					if (inSamePlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean inSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
													 && playlist.isCurrentIndex(position);
					boolean changed = false;
					// The current track has its playback reset and its cached progress set to 0;
					// any other row only has its cached progress reset, which needs the cache
					// service. Rows are refreshed when something changed.
					if (inSamePlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Deletes through the bound service, or else with a DELETE intent to
						// AudioCacheService.
						if (audioCacheService != null)
							audioCacheService.deleteFile(audioItem.uri);
						else
						{
							Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// The event helpers are only called here; their results are not used.
		if (logEvent) {
			getEventPrefix();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A pending fetch is saved so onCreate can treat track info as pending after recreation.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);

		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while the info dialog is
		// showing; otherwise the last known value is not stored.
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
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// A fetch still running is cancelled so its result does not reach a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's stored status picks the next step: EXPANDED
		// triggers a new expansion, and SAVED reloads with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77531_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and player state each time the activity leaves the foreground.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears the mark.
		retainingInstance = true;
		Object retained = super.onRetainCustomNonConfigurationInstance();
		return retained;
	}

	@Override
	public void onClick(View v) {
		if (v != null)
		{
			int viewId = v.getId();
			switch (viewId)
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						// The service gets this playlist and plays its current index, or index 0
						// when there is no playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = 0;
						if (playlist != null)
							trackIndex = playlist.getCurrentIndex();
						playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
						startService(playIntent);
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
				{
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case R.id.stop:
				{
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case R.id.prev:
				{
					// If the service plays this playlist, the step goes to the service. Otherwise
					// only the local playlist's current index moves, and rows are refreshed
					// without starting playback.
					if (isPlayingThisPlaylist()) {
						Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else if (playlist == null) {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					break;
				}
				case R.id.next:
				{
					if (isPlayingThisPlaylist()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else if (playlist == null) {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					break;
				}
				case R.id.indicator_shuffle:
				{
					// Toggles between SEQUENTIAL and SHUFFLE as reported by getShuffleMode, with a
					// toast naming the new state.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						String toastMessage = getString(R.string.audio_shuffle_is_on);
						setPlaylistMode(shuffleMode, toastMessage);
					}
					else {
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						String toastMessage = getString(R.string.audio_shuffle_is_off);
						setPlaylistMode(shuffleMode, toastMessage);
					}
					break;
				}
				case R.id.indicator_repeat:
				{
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF with a toast each
					// time; without a playlist the cycle starts from OFF.
					Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (currentMode)
					{
						default:
							break;
						case OFF:
							currentMode = Playlist.RepeatMode.ONE_TRACK;
							String toastMessage = getString(R.string.repeating_current_song);
							setRepeatMode(currentMode, toastMessage);
							break;
						case ONE_TRACK:
							currentMode = Playlist.RepeatMode.ALL_TRACKS;
							toastMessage = getString(R.string.repeating_all_songs);
							setRepeatMode(currentMode, toastMessage);
							break;
						case ALL_TRACKS:
							currentMode = Playlist.RepeatMode.OFF;
							toastMessage = getString(R.string.repeat_is_off);
							setRepeatMode(currentMode, toastMessage);
							break;
					}
					break;
				}
			}
		}
	}


}
