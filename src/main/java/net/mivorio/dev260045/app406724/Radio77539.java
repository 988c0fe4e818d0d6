/*
 * Hosts a radio playlist screen: it shows a list of stations, drives playback through a bound
 * AudioService, and keeps an AudioCacheService bound for downloads and cached progress. At
 * creation the playlist is either built at once from resource arrays, or loaded or expanded by
 * Radio77539_PlaylistManager, whose results come back as local broadcasts. onStart binds both
 * services and registers three local receivers, and onStop undoes all of it. The service
 * connection and the receivers keep the activity's playlist, the service's playlist, the title,
 * time and play or pause controls in step. Context menu actions cover track info dialogs, sharing,
 * setting a sound after permission checks, and cache downloads.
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
 * Serves as the click listener for the play, pause and stop buttons, and as the row click and row
 * context menu listener for PlaylistAdapter, so one instance routes all list and control input.
 */
public class Radio77539 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener bgLoader;
	/**
	 * Background cache reconciliation task, if one is running; onStop cancels it and drops the
	 * reference.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * -1 means not resolved yet; onCreate fills it from AppColors, and the share actions use it to
	 * look up the app name as fallback text.
	 */
	int themeId = -1;

	private int toolbarColor;

	private View trackInfoView;

	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private Toast toast = null;
	/**
	 * Tint colours for the controls; applyThemeColor replaces both once a theme or toolbar swatch
	 * colour is known.
	 */
	private int baseColor = -536870913;
	private int themedColor = -536870913;

	/**
	 * Set from the return value of bindService in onStart, so unbindService in onStop runs only
	 * after a bind that was accepted.
	 */
	private boolean cacheBound;
	/**
	 * True only between onServiceConnected and onStop or a disconnect; audioService can still be
	 * non-null while this is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bind in flight so onStart does not bind a second time, and so onStop unbinds even if
	 * the connection never completed.
	 */
	private boolean serviceStarting = false;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Feature switches for the row context menu and the share menu item; with these values the
	 * ringtone, notification and alarm rows are not offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when the menu drops
	 * it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh progress must be shown before the menu exists; onCreateOptionsMenu
	 * applies it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with instance
	 * state.
	 */
	private boolean needRefreshAction;

	/**
	 * True when the track resource arrays describe a list that the playlist manager has to expand;
	 * only then is the playlist loaded, saved and refreshed through that service.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or list update starts track 0 if the service is idle;
	 * both paths clear it.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	// Support for track info dialog
	boolean showingTrackInfo;
	/**
	 * Texts shown in the track info dialog; onPrepareDialog hides each section whose text is null
	 * or empty, and all of them survive a restart through instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending, and it is saved as
	 * "GettingTrackInfo" so a restarted activity knows one was interrupted.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after the
	 * dialog lays out.
	 */
	int trackInfoScrollY;
	// Last stream url whose status check was rejected
	volatile String lastBadHtml;

	// Toggled by the blinker to flash the current time
	private boolean timeVisible = false;
	/**
	 * Created with the activity, so the runnables posted to it from fetch callbacks run on the
	 * thread that created the activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * consumed once by either the service connection or updateList.
	 */
	private int autoPlayTrack = -1;

	// Ringtone variables
	private int ringtoneType = -1;
	/**
	 * Together with ringtoneType this holds a set-sound request across permission dialogs and
	 * results; -1 in both means nothing is pending.
	 */
	private int ringtoneItemId = -1;

	/**
	 * Receives the AudioService binding and reconciles the activity's playlist with the one the
	 * service holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes a reference to the service; the null checks below cover a null
			// result from get().
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			isTimeShown();
			updateControls();
			// A paused session of this playlist resumes the blinking time display.
			if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			// If the service already holds this same playlist, the activity adopts the service's
			// instance so both share one object and its current index; if the service holds
			// nothing, it is given this playlist instead. A different non-empty list in the
			// service is left alone.
			if(playlist != null && audioService != null) {
				Playlist songlist = audioService.getPlaylist();
				if(songlist != null && songlist.size() != 0) {
					if(playlist.isSamePlaylist(songlist)) {
						playlist = songlist;
						audioService.playerType = 3;
						audioService.setAutoPlay(shouldAutoPlay());
						shouldAutoPlay();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(songlist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(shouldAutoPlay());
				}
				shouldAutoPlay();
				// A launch request for a specific track wins over a pending refresh, and clears
				// both so neither runs again.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
					return;
				}
				// A pending refresh with no explicit track starts from the first row.
				if(refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference, and onDestroy drops
			// it.
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service binding and points it at its cache files.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// Selects the shared audio cache, then asks for this screen's own cache data to be
			// loaded.
			cacheService.selectCache("audio_cache.dat");
			cacheService.requestLoad("Radio77539_cache.dat");
			shouldAutoPlay();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheBound stays true here, so onStop still calls unbindService for this connection.
			bgLoader = null;
			shouldAutoPlay();
		}
	};

	/**
	 * Each tick applies the current flag and then flips it, so the time view alternates between
	 * visible and invisible; startBlinking runs it for a paused track and showCurrentTime stops it
	 * and leaves the time visible.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {

		@Override
		public final void run() {
			if(currentTimeView != null) {
				if(timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second and shows it on the seek bar and as text; it
	 * reposts itself only while the service reports playing, so a pause or stop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if(audioService != null) {
				// The seek bar is looked up lazily; a layout without one falls to the text-only
				// branch below, which reposts on the time view instead.
				if(seekBar == null) {
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if(seekBar != null) {
					int pos = audioService.getPosition();
					// -1 stands for no position; the text then shows "0:00" rather than a
					// formatted negative time.
					if(pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isTimeShown();
				int pos = audioService.getPosition();
				if(pos != -1) {
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					setCurrentTime("0:00");
				}
				if(audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" with only the non-empty parts. For example title
	 * "Song", artist "Band" and album "Live" give "Song (Band, Live)". The URI is appended after a
	 * space when the item shows it. An item without a title falls back to its URI alone, and a
	 * non-empty result is wrapped in the listening_to string.
	 */
	private String buildShareText(final AudioItem item) {

		String shareText = "";
		// A few tests to keep the field from having a null or empty appearance
		if(item != null && item.title != null && item.title.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean showArtist = artist != null && artist.length() > 0;
			boolean showAlbum = album != null && album.length() > 0;
			boolean showYear = year != null && year.length() > 0;

			shareText = item.title;
			// Separators go only between parts that are present: album "Live" and year "1999"
			// without an artist give "Song (Live, 1999)", and only a year gives "Song (1999)".
			if(showArtist || showAlbum || showYear) {
				shareText += " (";
				if(showArtist) {
					shareText += artist;
					if(showAlbum) {
						shareText += ", " + album;
					}
					if(showYear) {
						shareText += ", " + year;
					}
				} else if(showAlbum) {
					shareText += album;
					if(showYear) {
						shareText += ", " + year;
					}
				} else if(showYear) {
					shareText += year;
				}
				shareText += ")";
			}
			// Remote items also carry their URI so the receiver can open the station, e.g. "Song
			// (Band) " followed by the URI.
			if(item.isRemote()) {
				if(shareText.length() > 0) {
					shareText += " ";
				}
				shareText += item.uri;
			}
		} else if(item != null && item.uri != null && item.uri.length() > 0) {
			shareText = item.uri;
		}
		// An empty result stays empty so callers can substitute the app name.
		return shareText.length() == 0 ? "" : getString(R.string.listening_to, shareText);
	}

	/**
	 * Stores the request, then checks storage permission. When it is missing, the type (1, 2 or 3)
	 * becomes the permission request code, so onRequestPermissionsResult can map the answer back
	 * to ringtone, notification or alarm. When it is granted, the same mapping is applied here at
	 * once and the pending request is cleared.
	 */
	private void setSoundWithPermission(int type, int itemId) {

		ringtoneType = type;
		ringtoneItemId = itemId;
		if(ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {

							switch(which) {
							case Dialog.BUTTON_POSITIVE:
								// Uses the stored ringtoneType as request code, which equals the
								// type passed to this method.
								ActivityCompat.requestPermissions(Radio77539.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									ringtoneType);
								break;

							// Negative button and dismissal both drop the pending request.
							default:
								ringtoneType = -1;
								ringtoneItemId = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {

							ringtoneType = -1;
							ringtoneItemId = -1;
						}
					}
				);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
			// Returns with the request still pending; the permission result handler consumes it.
			return;
		}
		// Permission has already been granted
		switch(type) {

		case 1:
			setSound(itemId, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setSound(itemId, RingtoneManager.TYPE_ALARM);
			break;
		}
		// Any other type is ignored but still clears the pending request.
		ringtoneType = -1;
		ringtoneItemId = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age;
	 * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAgeMillisecs) {

		Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77539.PlaylistManager.action.LOAD"
			, null
			, this
			, Radio77539_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77539_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button code; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}

	/**
	 * Clears the pending fetch first so a later save does not record a finished fetch. The dialog
	 * work is posted to the handler because fetch callbacks may arrive off that thread: it drops
	 * the progress dialog 3, fills the fields, resets scroll, and shows info dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	// Called by the track-info helpers Radio77539StreamInfoListener, Radio77539TrackInfoCallback and Radio77539BlankInfoRunnable
	static void onTrackInfoReady(Radio77539 r, AudioItem item, TrackInfo2 info) {
		// Lets the package's info helper classes reach the private display method.
		r.showTrackInfo(item, info);
	}

	/**
	 * Lets helpers drop the pending fetch without showing a dialog.
	 */
	static void clearPendingTrack(Radio77539 r) {
		r.trackInfoTask = null;
		r.trackInfoItem = null;
	}

	static void resetTrackInfoScroll(Radio77539 r) {
		r.trackInfoScrollY = 0;
	}

	/**
	 * Rebuilds the options menu on request from helpers.
	 */
	static void refreshOptionsMenu(Radio77539 r) {
		r.supportInvalidateOptionsMenu();
	}

	/**
	 * Fills the dialog fields from stream metadata. The info compares by reference against what
	 * TrackInfo2.empty() returns, so only that instance counts as no metadata. Artist, album and
	 * year are blanked, so those sections are hidden, and an empty status string hides the status
	 * section.
	 */
	private void setTrackInfo(final AudioItem item, final TrackInfo2 info) {

		String status;
		if(info != null && info != TrackInfo2.empty()) {

			String nl = System.getProperty("line.separator");

			// A known song is shown under the station title after a blank line, e.g. "Station", an
			// empty line, then "Song".
			if(info.getSongTitle().length() > 0) {
				trackTitle = item.title + nl + nl + info.getSongTitle();
			} else {
				trackTitle = item.title;
			}
			// Builds five lines: online or offline, current and unique listeners, peak, maximum,
			// and bitrate.
			status =
				getString(info.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline)
				+ nl +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ nl +
				getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ nl +
				getString(R.string.metadata_max_listeners, info.maxListeners)
				+ nl +
				getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackTitle = item.title;
			status = "";
		}
		trackShoutcast = status;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, which may be separate
	 * objects, then persists its enum name under PLAYLIST_MODE. commit writes synchronously, and
	 * the toast appears only for a non-empty message.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String successToast) {

		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist songlist = null;
		if(audioService != null) {
			songlist = audioService.getPlaylist();
		}
		if(songlist != null) {
			songlist.shuffleMode = shuffleMode;
		}
		SharedPreferences settings = getPlayerPrefs();
		if(settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if(ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		if(successToast != null && successToast.length() > 0) {
			showToast(successToast);
		}
	}

	/**
	 * Same pattern as shuffle: the service gets the mode through its setter, the local list
	 * directly, and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String successToast) {

		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getPlayerPrefs();
		if(settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if(ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if(successToast != null && successToast.length() > 0) {
			showToast(successToast);
		}
	}

	/**
	 * Shows pause only when asked to and the service is playing this playlist; otherwise play is
	 * shown. Exactly one of the two buttons is visible after each call.
	 */
	private void updatePlayControls(boolean showPause) {

		boolean showingPause = showPause && isPlayingPlaylist();

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showingPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean isSeekBarShown() {
		return false;
	}

	/**
	 * True for a non-null URL that differs from the last rejected one; onPrepareDialog shows empty
	 * info instead of fetching when this is false.
	 */
	private boolean isNewUrl(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is unbound or the key is null or empty; otherwise it checks the
	 * file at the path the cache service maps the key to.
	 */
	private boolean cacheFileExists(final String key) {
		return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getPath(key)).exists();
	}

	/**
	 * Newer platforms need the user to allow writing system settings, so this stores the request
	 * and opens the settings screen for this package with request code 50; onActivityResult
	 * resumes from there.
	 */
	private void requestWriteSettings(int type, int index) {

		ringtoneType = type;
		ringtoneItemId = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {

					switch(which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
						startActivityForResult(intent, 50);
						break;

					default:
						ringtoneType = -1;
						ringtoneItemId = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {

					ringtoneType = -1;
					ringtoneItemId = -1;
				}
			}
		);
	}

	/**
	 * Reuses one Toast, so quick successive messages replace each other instead of queueing; null
	 * or empty messages are dropped.
	 */
	private void showToast(String message) {

		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Carries the current track and player state over to a newly loaded list
	private void syncWithService(final Playlist songlist) {

		if(audioService != null && songlist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if(audioPlaylist != null) {
				// The service list must exist before the comparisons below run.
				Playlist.prepare();

				// When the service list already matches the current playlist, the index carry-over
				// is skipped and only the state is copied. When it is a different playlist from
				// the new one, the method returns and leaves the service untouched.
				if(!audioPlaylist.matches(playlist)) {
					if(!audioPlaylist.isSamePlaylist(songlist)) {
						return;
					}
					// Try to identify the current tracklist item with an item
					// in the new list so we can carry over the index
					int trackIndex = audioPlaylist.getCurrentIndex();
					// The service's index is trusted only if its item there is the service's
					// current item; otherwise the new list is searched by item and then by URI.
					// For example, if the current item sits at index 5 of the new list, index 5 is
					// applied.
					if(trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							trackIndex = songlist.indexOf(currentItem);
							if(trackIndex == -1) {
								// Try for a matching URI
								trackIndex = songlist.indexOf(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// A -1 or out-of-range result leaves the new list's own current index.
					if(songlist.isValidIndex(trackIndex)) {
						songlist.setCurrentIndex(trackIndex);
					}
				}
				// Sync player state
				songlist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, which hands the new list over.
			audioService.setPlaylist(songlist);
			audioService.playerType = 3;
		}
	}

	private static boolean isTimeShown() {
		return true;
	}

	/**
	 * -1 means no colour was supplied, so the toolbar theme's text colour is used, if that theme
	 * attribute resolves. Play, pause and stop are tinted with SRC_IN, and the title and time text
	 * take the same base colour.
	 */
	private void applyThemeColor(int pri) {

		// If no primary provided, calculate color from the toolbar theme
		if(pri == -1) {
			int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(toolbarThemeAttr != 0) {
				pri = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
				baseColor = pri;
			}
		} else {
			baseColor = pri;
		}
		themedColor = baseColor;
		int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if(toolbarThemeAttr != 0) {
			themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), baseColor);
		}
		ImageView iv = (ImageView)findViewById(R.id.play);
		if(iv != null) {
			iv.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if(iv != null) {
			iv.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if(tv != null) {
			tv.setTextColor(baseColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if(tv != null) {
			tv.setTextColor(baseColor);
		}
		iv = (ImageView)findViewById(R.id.stop);
		if(iv != null) {
			iv.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that the index is valid, that the item
	 * is not a live stream, and that a ringtone is possible on this device. It then hands the
	 * item, its folder and the type to SetRingtoneService, which reports back through the
	 * RINGTONE_SET or ERROR broadcast.
	 */
	private void setSound(int itemId, int ringtoneType) {

		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem audioItem = null;
				if(playlist.isValidIndex(itemId)) {
					audioItem = playlist.getItem(itemId);
				}
				if(audioItem != null) {
					if(audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only ringtones need telephony; notification and alarm sounds pass this check
					// on any device.
					if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// Create intent and send it off to ringtone service for processing
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage
				, getSoundName(ringtoneType))
				, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view may not be inflated yet, so it is looked up on demand and the call is skipped
	 * while it is still missing.
	 */
	private void setCurrentTime(final String timeStr) {

		// We may get here before the time view is available
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	private static boolean isNowPlayingShown() {
		return true;
	}

	/**
	 * Selects the row locally, gives the service this playlist with auto play off, and sends a
	 * play action carrying the index. If the service is not bound yet, the same intent is bound,
	 * and onServiceConnected refreshes the controls when it arrives.
	 */
	private void playTrack(int index) {

		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Assumes recyclerView was set in onCreate; the item comes from the adapter, so an index
		// the adapter cannot resolve starts nothing.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached view makes the next updateControls rewrite the title, since it
			// sets it only when this is null.
			titleView = null;

			if(!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * Keeps the text in statusText for instance state and for the "no track" checks in the
	 * receiver.
	 */
	private void setTrackTitle(final String title) {

		statusText = title;
		// We may get here before the title view is available
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(title);
		}
	}

	private static boolean shouldAutoPlay() {
		return false;
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException, and setSound receives only those three.
	 */
	private String getSoundName(int ringtoneType) {

		int resId;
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
		return getString(resId);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registers a base playlist built with the same settings as onCreate's static path, then asks
	 * the manager to expand it from the resource arrays and save it afterward. The refresh
	 * progress is shown at once, and completion arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77539.PlaylistManager.action.EXPAND"
			, null
			, getApplicationContext(), Radio77539_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Radio77539/radio_playlist_406724_260045_77539";
		pe.loadMode = Playlist.LoadMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.id = getClass().getName();
		Radio77539_PlaylistManager.setLoadedPlaylist(pe.build());
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77539_track_files);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77539_track_titles);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77539_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77539_track_types);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77539_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		collapseRefreshOrExpand();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, then scrolls to the saved
	 * "listIndex". A pending launch track or refresh starts playback only if the service is
	 * stopped, or paused on another playlist, so a paused session of this list is not restarted.
	 */
	private void updateList() {

		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this
				, this
				, this
				, playlist
				, R.layout.audio_list_row_radio77539));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if(settings != null) {
			int index = settings.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean sameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() ||
					(audioService.isPaused() && !sameAsPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if(!refreshPending) {
					// Nothing is pending, so refreshPending is left as it is.
					return;
				}
				boolean sameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() ||
					(audioService.isPaused() && !sameAsPlaylist)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * Shared player settings file for shuffle and repeat, separate from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", 0);
	}

	/**
	 * The local starts as null, so the lookup runs in order: the activity's playlist, then the
	 * service, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;
		if(shuffleMode == null) {
			if(playlist != null) {
				return playlist.shuffleMode;
			}
			if(audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with -1 (none fully visible) stored as 0, plus the
	 * list's player state and current track, so updateList can scroll back.
	 */
	private void savePosition() {

		if(layoutManager != null) {
			// Save index and top position
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service holds a playlist that isSamePlaylist treats as this one; many UI
	 * updates are gated on it.
	 */
	private boolean isPlayingPlaylist() {

		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void showCurrentTime() {

		if(progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before Android M no runtime grant was needed for writing settings, so this reports true.
	 */
	private boolean canWriteSettings() {

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
	 * false.
	 */
	private boolean hasPhoneService() {

		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view to show progress, or defers that through
	 * startProgressWhenReady until onCreateOptionsMenu has the item.
	 */
	private void collapseRefreshOrExpand() {

		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void resetProgress() {

		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Collapses the progress and cancels any deferred request.
	 */
	private void collapseRefresh() {

		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * If an audio service is bound and is playing the playlist, update display
	 */
	private void updateControls() {

		if(audioService != null && isPlayingPlaylist()) {

			if(audioService.hasTrack()) {
				// The title is only written when titleView is null, which is after playTrack or
				// onStop cleared it; other title changes come from broadcasts.
				if(titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if(audioService.isPlaying() && currentTimeView != null) {
					// Starts the once-a-second progress loop while playing.
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist object to the manager through its static slot and starts a save;
	 * the resulting PLAYLIST_SAVED broadcast needs no handling.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77539.PlaylistManager.action.SAVE"
			, null
			, this, Radio77539_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77539_playlist.json");
		Radio77539_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {

		if(progressBlinker != null) {
			progressBlinker.start();
		}
	}

	@Override
	public final void onItemClick(final int pos) {

		// Negative positions (no row) are ignored.
		if(pos < 0) {
			return;
		}
		playTrack(pos);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int pos) {

		// Context for other commands will be the track associated with this index
		if(playlist != null && playlist.isValidIndex(pos)) {

			AudioItem item = playlist.getItem(pos);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Not all devices have phone service
			if(ringtoneEnabled && hasPhoneService()) {
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77539_activity_title);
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
		// Parent screen class names come from a string array resource.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

		// Code 50 comes from requestWriteSettings; if writing is now allowed, the stored request
		// is retried, which may go on to ask for storage permission; otherwise it is dropped.
		switch(requestCode) {
		case 50:
			if(canWriteSettings()) {
				if(ringtoneType != -1 && ringtoneItemId != -1) {
					setSoundWithPermission(ringtoneType, ringtoneItemId);
				}
			} else {
				ringtoneType = -1;
				ringtoneItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Unified handling of click events
	 *
	 * @param v The view being clicked
	 */
	@Override
	public void onClick(final View v) {

		if(v != null) {
			int id = v.getId();

			// Sends the current index, or 0 without a playlist, together with PLAYER_TYPE 3.
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// When the service plays this playlist the step goes to the service; otherwise
				// only the local selection moves and the rows are redrawn.
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else {
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if(playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, showing a toast for the new one.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
				// current mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the row position set when the menu was built; -1 skips all handling.
		int pos = item.getItemId();
		if(pos != -1) {
			// Context for other commands will be the track associated with this index
			Intent intent = null;

			switch(item.getGroupId()) {

			case 1:
				// Settings write permission is checked before storage permission; each missing
				// grant starts its own request flow, and both flows end in setSound.
				if(ringtoneEnabled) {
					if(canWriteSettings()) {
						setSoundWithPermission(1, pos);
					} else {
						requestWriteSettings(1, pos);
					}
				}
				return true;

			case 2:
				if(notificationEnabled) {
					if(canWriteSettings()) {
						setSoundWithPermission(2, pos);
					} else {
						requestWriteSettings(2, pos);
					}
				}
				return true;

			case 3:
				if(alarmEnabled) {
					if(canWriteSettings()) {
						setSoundWithPermission(3, pos);
					} else {
						requestWriteSettings(3, pos);
					}
				}
				return true;

			case 4: {

				if(shareEnabled) {

					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if(audioItem != null) {

							// Share uses the track that is clicked.
							String shareText = buildShareText(audioItem);
							// Falls back to the app name when the item has neither title nor URI.
							if(shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
									AppColors.getAppName(this, themeId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null) {
						startActivity(intent);
					}
				}
			}
			return true;

			case 6: {
				// Track info
				if(playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if(selectedItem != null) {
						// Stores the item and shows the progress dialog; onPrepareDialog starts
						// the fetch for it.
						selectedItem.type.isLiveStream();
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
			}
			return true;

			case 11: {
				// Download and then play
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						// Distinct request codes keep this PendingIntent and the nested load
						// intent from matching earlier ones, since PendingIntents with equal
						// intents and equal codes are reused.
						int id = RequestCodes.next();

						Playlist songlist = playlist;
						String rawTitle = audioItem.title;
						Intent pi = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY"
							, null
							, this
							, AudioService.class);
						pi.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", pos);
						pi.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
						if(songlist != null) {
							pi.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", songlist.id);
						}
						pi.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio77539_PlaylistManager.getPrefix());
						if(rawTitle != null && !rawTitle.isEmpty()) {
							pi.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", rawTitle);
						}
						// The nested load intent lets the service reload this playlist file when
						// the download finishes and playback starts.
						Intent loadIntent = Radio77539_PlaylistManager.createLoadIntent(this, "Radio77539_playlist.json");
						pi.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, id, pi, 0);

						if(autoPlayIntent != null) {
							// Uses the bound cache service when available, otherwise starts it
							// with a DOWNLOAD action carrying the same auto-play intent.
							if(cacheService != null) {
								cacheService.download(audioItem.uri, false, true, autoPlayIntent);
							} else {
								intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD"
									, null
									, getApplicationContext()
									, AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
			}
			return true;

			case 12: {
				// Download for later
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if(cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
						} else {
							// This is useful if the activity is not tied to the cache service
							intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD"
								, null
								, getApplicationContext()
								, AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			return true;

			case 13: {
				// Cancel download
				if(playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if(audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			return true;

			case 14:
			case 15: {
				playTrack(pos);
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;

			case 16: {
				// Pause
				if(audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(pos)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;

			case 17: {
				// Stop
				if(audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(pos)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;

			case 18: {
				// Reset playback progress
				boolean resetAll = false;
				// The current track is reset in the service and in the cache; any other row only
				// has its cached progress set to 0. Rows are redrawn when either happened.
				if(audioService != null && playlist != null) {
					if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(pos)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if(cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(pos), 0);
						}
						resetAll = true;
					} else if(cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(pos), 0);
						resetAll = true;
					}
					if(resetAll) {
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			return true;

			case 19: {
				// Delete downloaded file
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if(audioItem != null) {
						if(cacheService != null) {
							cacheService.deleteFile(audioItem.uri);
						} else {
							// This is useful if the activity is not tied to the cache service
							intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE"
								, null
								, getApplicationContext()
								, AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
			}
			return true;

			default:
				// Unknown group ids go to the superclass.
				return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77539_activity_title);

		// The controls are inflated into a stub; setInflatedId(-1) (View.NO_ID) keeps the id of
		// the inflated layout's root.
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if(vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			vs.setInflatedId(-1);
			// If controls are hidden, inflate() will return null
			if(vs.inflate() == null) {
				vs.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		//// List ////
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeId == -1) {
			themeId = AppColors.getThemeId(this);
		}
		boolean trackInfoPending;
		// Restores dialog, title and menu state; an interrupted fetch counts as pending info,
		// which affects the playlist load age below.
		if(savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if(intent != null) {
			// Only a fresh start honours AutoPlayTrack, so recreating the activity, e.g. on
			// rotation, does not replay the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// If the manager is idle, an expandable list is loaded asynchronously and arrives by
		// broadcast, while a static list is built from resources and shown at once.
		if(!Radio77539_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio77539_track_types,
				R.array.Radio77539_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// Check once per day unless restoring track info
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Radio77539/radio_playlist_406724_260045_77539";
				pe = pe.withResources(this,
					R.array.Radio77539_track_files,
					R.array.Radio77539_track_titles,
					R.array.Radio77539_track_descriptions,
					R.array.Radio77539_track_types);
				pe.loadMode = Playlist.LoadMode.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				pe.id = getClass().getName();
				playlist = pe.build();
				updateList();
			}
		} else {
			// While the manager is busy, its result arrives by broadcast; the progress is shown
			// again if it is expanding.
			if(savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio77539_track_types,
					R.array.Radio77539_track_files);
			}
			if(Radio77539_PlaylistManager.isExpanding(this)) {
				collapseRefreshOrExpand();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}

		// -1 derives the colour from the theme until onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched.
		switch(id) {

		case 2:
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {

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

		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(final DialogInterface dialog) {

					// Cancelling the progress dialog stops the fetch only if one is running.
					if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return pd;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced onto the toolbar when enabled and removed otherwise.
		if(shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists; a deferred progress request is
		// applied now that it exists.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				collapseRefreshOrExpand();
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
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {

		// Stops any info fetch and drops the service reference; unbinding already happened in
		// onStop.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retval = true;

		switch(item.getItemId()) {

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:
			// Saves the scroll position before a refresh replaces the list.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				retval = false;
			}
			break;

		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				retval = false;
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				retval = false;
			}
			break;

		case R.id.share: {

			String shareText = "";
			// Prefers the service's now-playing text unless it is the "no track" string, then
			// appends the URI of a remote item; without a track, the current list item is used.
			if(audioService != null && audioService.hasTrack()) {
				String audioTitle = audioService.getNowPlayingText();
				if(audioTitle != null && audioTitle.length() > 0
					&& !audioTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, audioTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if(audioItem != null && audioItem.isRemote()) {
					if(shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildShareText(playlist.getCurrentItem());
			}
			if(shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppColors.getAppName(this, themeId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
		}
		break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// These report false after handling, so the superclass also sees the shuffle items.
			retval = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			retval = false;
			break;

		case R.id.stop:
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		default:
			retval = false;
			break;
		}
		if(!retval) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {

		super.onPause();

		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch(id) {
		case 2:
			// Each of the five sections (artist, album, year, status, description) appears only
			// when its text is non-empty, showing or hiding heading, divider and text together.
			if(showingTrackInfo && trackInfoView != null) {

				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}
				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView sectionText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackArtist != null && trackArtist.length() > 0) {
					if(labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(sectionText != null) {
						sectionText.setText(trackArtist);
						sectionText.setVisibility(View.VISIBLE);
					}
				} else {
					if(labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				sectionText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackAlbum != null && trackAlbum.length() > 0) {
					if(labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(sectionText != null) {
						sectionText.setText(trackAlbum);
						sectionText.setVisibility(View.VISIBLE);
					}
				} else {
					if(labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				sectionText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackYear != null && trackYear.length() > 0) {
					if(labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(sectionText != null) {
						sectionText.setText(trackYear);
						sectionText.setVisibility(View.VISIBLE);
					}
				} else {
					if(labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				sectionText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackShoutcast != null && trackShoutcast.length() > 0) {
					if(labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(sectionText != null) {
						sectionText.setText(trackShoutcast);
						sectionText.setVisibility(View.VISIBLE);
					}
				} else {
					if(labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				sectionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackDescription != null && trackDescription.length() > 0) {
					if(labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(sectionText != null) {
						sectionText.setText(trackDescription);
						sectionText.setVisibility(View.VISIBLE);
						// Move to last scrolled location
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// content.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {

									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			// Dialog 3 is prepared each time it is shown, so each showDialog(3) starts a new fetch
			// for trackInfoItem.
			final AudioItem trackItem = trackInfoItem;
			if(trackItem != null) {
				// A live stream URL that was rejected before gets empty info at once; otherwise
				// its metadata is read from the stream.
				if(trackItem.type.isLiveStream()) {
					if(!isNewUrl(trackItem.uri)) {
						showTrackInfo(trackItem, TrackInfo2.empty());
					} else {
						trackInfoItem = trackItem;
						MetadataTask.ResultListener callback = new Radio77539StreamInfoListener(this, trackItem);
						// Use the stream to get metadata and parse it
						MetadataTask mt = new MetadataTask(callback);
						trackInfoTask = mt;
						mt.execute(new String[]{trackItem.uri});
					}
				} else {
					trackInfoItem = trackItem;
					final TrackInfoCallback callback = new Radio77539TrackInfoCallback(this, trackItem);
					if(trackItem.isAsset()) {
						AssetInfoTask at = new AssetInfoTask(callback);
						trackInfoTask = at;
						try {
							String assetUriStr = trackItem.uri;
							// An asset path is prefixed with the playlist folder when one is set,
							// e.g. folder "music" and URI "a.mp3" open "music/a.mp3".
							String folderStr = (playlist != null) ? playlist.folder : null;
							if(folderStr != null && !"".equals(folderStr)) {
								assetUriStr = folderStr + "/" + assetUriStr;
							}
							at.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUriStr)});
						} catch(IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if(handler != null) {
								handler.post(new Radio77539BlankInfoRunnable(this, trackItem));
							}
						}
					} else {
						StreamInfoTask st = new StreamInfoTask(callback);
						trackInfoTask = st;
						st.execute(new String[]{trackItem.uri});
					}
				}
			} else {
				// Without an item, an error toast is posted instead of a fetch.
				if(handler != null) {
					handler.post(new Radio77539ErrorToastRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[],
		int[] grantResults) {

		// Request codes 1, 2 and 3 are the ringtone types from setSoundWithPermission; an empty
		// result array means the request was cancelled.
		switch(requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if(grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setSound(ringtoneItemId, RingtoneManager.TYPE_RINGTONE);
			}
		}
		break;

		case 2: {
			// If request is cancelled, the result arrays are empty.
			if(grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setSound(ringtoneItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		break;

		case 3: {
			// If request is cancelled, the result arrays are empty.
			if(grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setSound(ringtoneItemId, RingtoneManager.TYPE_ALARM);
			}
		}
		break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared whatever the outcome, including unknown codes.
		ringtoneType = -1;
		ringtoneItemId = -1;
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// For expandable lists, an EXPANDED status on disk triggers a new expansion, and a SAVED
		// status a reload with a one-day age.
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77539_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if(trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog is showing; otherwise the
		// field keeps its last value.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
	protected void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with the START action also creates the service if it is not running; the
		// connection callback completes setup.
		if(!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent bindIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
			// Binding this will start it up if the service is not already running
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound) {
			// Stores whether the bind was accepted, so a refused bind is not unbound later.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so each onStart registers it once.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter ri = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
			ri.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
			ri.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ri);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter pm = new IntentFilter("net.mivorio.dev260045.app406724.Radio77539.PlaylistManager.broadcast.PLAYLIST_LOADED");
			pm.addAction("net.mivorio.dev260045.app406724.Radio77539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pm.addAction("net.mivorio.dev260045.app406724.Radio77539.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pm.addAction("net.mivorio.dev260045.app406724.Radio77539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pm.addAction("net.mivorio.dev260045.app406724.Radio77539.PlaylistManager.broadcast.ERROR");
			pm.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, pm);
			}
		}
		updateControls();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if(playlistExpandable && !Radio77539_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The service persists past destroy, so disconnect
		if(serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Unregister receivers
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;

		collapseRefresh();
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
		// -1 means no primary colour; the secondary goes to applyThemeColor, where -1 falls back
		// to the theme.
		if(primary != -1) {
			toolbarColor = primary;
			LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
			if(panel != null) {
				panel.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(secondary);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if(!"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results: loaded or expanded lists replace the current one, a
	 * missing file triggers expansion, and expansion errors stop the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if("net.mivorio.dev260045.app406724.Radio77539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed against the old list before the swap, so the service gets the new
				// instance if it held nothing or was playing the old list.
				boolean sameAsAudioList = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Apply most recent repeat and shuffle settings
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Swap out the loaded instance with the newly-loaded one.
				Playlist songlist = Radio77539_PlaylistManager.getLoadedPlaylist();
				if(songlist != null) {
					playlist = songlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					updateList();
					// A freshly loaded list is written back at once.
					savePlaylist();
					if(sameAsAudioList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekBarShown();
					isTimeShown();
					updateControls();
					if(audioService != null && isPlayingPlaylist()
						&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
					shouldAutoPlay();
				}
			} else if("net.mivorio.dev260045.app406724.Radio77539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list yet, so it is built by expansion.
				expandPlaylist();
			} else if("net.mivorio.dev260045.app406724.Radio77539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean sameAsAudioList = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Apply most recent repeat and shuffle settings
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Swap out the loaded instance with the newly-expanded one.
				Playlist songlist = Radio77539_PlaylistManager.getLoadedPlaylist();
				if(songlist != null) {
					playlist = songlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					updateList();
					if(sameAsAudioList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					shouldAutoPlay();
				}
				// The refresh progress stops whether or not a list arrived.
				collapseRefresh();
			} else if(!"net.mivorio.dev260045.app406724.Radio77539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "net.mivorio.dev260045.app406724.Radio77539.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusStr = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
				if(statusStr != null) {
					// This may indicate an expansion error
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						collapseRefresh();
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			shouldAutoPlay();
		}
	}

	/**
	 * Mirrors service broadcasts onto the controls, but only while the service is playing this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if(!isPlayingPlaylist()) {
				return;
			}

			if("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {

				String stateStr = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlayerState name; a missing or unknown value makes
				// valueOf throw.
				switch(AudioService.PlayerState.valueOf(stateStr)) {

				// Preparing shows the new title and the pause button and resets the time to 0:00.
				case Preparing:
					if(audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayControls(true);
					showCurrentTime();
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayControls(false);
					showCurrentTime();
					// Stopping clears the title unless it already reads "no track".
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					isSeekBarShown();
					isTimeShown();
					// Playing restarts the progress loop through updateControls.
					updateControls();
					updatePlayControls(true);
					showCurrentTime();
					break;

				case Paused:
					updatePlayControls(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Update the adapter to flip to the new index
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int time = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setCurrentTime(TimeFormatter.format(time));
				} else {
					isTimeShown();
					int time = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(time));
				}
			} else if("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				isNowPlayingShown();
				String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track"; while stopped, other text is blanked unless the
				// title already reads "no track".
				if(trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if(!"net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)
				&& "net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {

				// Errors replace the title with the service's message when one is given.
				String message = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
				if(message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with the playlist and the playback state,
	 * reporting whether anything changed so onPostExecute can redraw. radio must be set before
	 * execute, since doInBackground reads it at once. Both loops stop early once the task is
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio77539 radio;

		@Override
		protected final Object doInBackground(Object[] objs) {

			Playlist songlist = radio.playlist;
			boolean needSync = false;
			if(songlist != null && radio.cacheService != null) {
				boolean checkForExpiration = CacheSettings.isCacheEnabled();
				boolean isAutoDown = CacheSettings.isAutoDownloadEnabled();

				if(radio.audioService != null) {
					boolean isCurrentList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {

						AudioItem item = radio.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if(radio.cacheService.isDownloaded(uri)) {

								CacheItem cItem = radio.cacheService.getItem(uri);
								// A pinned entry is unpinned unless expiration checks are on and
								// its file exists; with checks off, every pinned entry is
								// unpinned.
								if(cItem.pinned) {
									if(!(checkForExpiration && radio.cacheFileExists(cItem.path))) {
										radio.cacheService.setItemFlag(uri, false);
										needSync = true;
									}
								} else if(cItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(checkForExpiration && radio.cacheFileExists(cItem.path)) {
										radio.cacheService.setItemFlag(uri, true);
									} else {
										radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needSync = true;
								}
								CacheItem.CacheState cachedState = cItem.state;
								// Queued entries start downloading when auto-download is on, for
								// downloadable non-live items only.
								if(isAutoDown && cachedState == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										radio.cacheService.downloadFile(item.uri);
									}
								} else if((cachedState == CacheItem.CacheState.PLAYING
									|| cachedState == CacheItem.CacheState.STREAMING)
									&& (!isCurrentList || !isCurrentItem)) {
									// If current item is no longer playing, restore state
									radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									needSync = true;
								}
							}
							// Item might be playing without having been cached
							if(isCurrentList && isCurrentItem) {
								CacheItem.CacheState cacheState;
								if(radio.audioService.isPlaying()) {
									cacheState = radio.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
								} else {
									if(!radio.audioService.isPaused()) {
										continue;
									}
									cacheState = CacheItem.CacheState.PAUSED;
								}
								radio.cacheService.setItemStatus(uri, cacheState);
								needSync = true;
							}
						}
					}
				} else {
					// Without a service only the pinned and downloaded reconciliation runs.
					int count = radio.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {

						AudioItem item = radio.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(radio.cacheService.isDownloaded(uri)) {

								CacheItem cItem = radio.cacheService.getItem(uri);
								if(cItem.pinned) {
									if(checkForExpiration && radio.cacheFileExists(cItem.path)) {
										continue;
									}
									radio.cacheService.setItemFlag(uri, false);
								} else {
									if(cItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(checkForExpiration && radio.cacheFileExists(cItem.path)) {
										radio.cacheService.setItemFlag(uri, true);
									} else {
										radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								needSync = true;
							}
						}
					}
				}
			} else if(radio.playlist != null) {
				AudioCacheService service = radio.cacheService;
			}
			return new Boolean(needSync);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {

			Boolean b = (Boolean)obj;
			// A cancelled task leaves the list untouched; otherwise rows are redrawn only when
			// something changed.
			if(!isCancelled() && b && radio.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = radio.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
