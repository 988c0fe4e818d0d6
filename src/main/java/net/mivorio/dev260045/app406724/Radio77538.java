/*
 * Drives a radio playlist screen: a RecyclerView of stations with play, pause and stop controls
 * that send commands as intents to a bound AudioService, and that update from the service's local
 * broadcasts. The playlist is either built right away from resource arrays, or loaded and expanded
 * by the Radio77538_PlaylistManager service; that service's broadcasts replace the playlist field
 * and pass the new list to the audio service. onStart binds the audio and cache services and
 * registers three receivers, and onStop unbinds, unregisters and saves the playlist, so those
 * references are live only between the two calls. Context-menu "set as" actions go through a
 * write-settings step and then a storage-permission step, with the request held in
 * pendingPermissionType and pendingPermissionTrack until the result callbacks run. Track info is
 * fetched by background tasks behind dialog 3 (progress) and shown in dialog 2, and its fields
 * survive activity recreation.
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
 * Handles its own control clicks and also receives row clicks and row context-menu requests from
 * PlaylistAdapter, because setupPlaylistView passes the activity itself into the adapter
 * constructor.
 */
public class Radio77538 extends MivorioActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
private static boolean firstRun = true;
/**
 * -1 means not resolved yet; onCreate fills it once from AppColors.getThemeId, and the share paths
 * pass it to AppColors.getAppName for the fallback text.
 */
int appNameRes = -1;	// cached app name string resource id

/**
 * These codes have two jobs: they are the requestCode passed to requestPermissions, and they are
 * the "kind of sound" stored in pendingPermissionType; onRequestPermissionsResult and
 * requestSetAsPermission map each one back to a RingtoneManager type.
 */
private static final int REQUEST_PERMISSION_SET_RINGTONE =		1;
private static final int REQUEST_PERMISSION_SET_NOTIFICATION =	2;
private static final int REQUEST_PERMISSION_SET_ALARM =			3;

/**
 * Request code for the system write-settings screen started in requestWriteSettingsPermission;
 * onActivityResult matches it to resume the pending "set as" request.
 */
private static final int ACTION_WRITE_SETTINGS = 50;
/**
 * Both values are -1 when no "set as" request is in flight; the request methods set them, and they
 * are reset on deny, cancel, a permission result, or a failed write-settings check.
 */
private int pendingPermissionType = -1;
private int pendingPermissionTrack = -1;
/**
 * Obtained in onCreate and used in onStart and onStop to register and unregister the three
 * receivers, so onCreate must run before either.
 */
private LocalBroadcastManager localBroadcastManager;
/**
 * Static and shared by every instance; only isParentReachable reads it.
 */
private static MivorioActivity.ActivityHelper featureChecker = new MivorioActivity.ActivityHelper();
// Audio player
private PlayerType playerMode = PlayerType.STREAM;
private SeekBar seekBar;
private ImageButton playButton;
private ImageButton pauseButton;
private ImageButton stopButton;
private TextView timeCurrentView;
private TextView trackTitleView;
/**
 * The last text given to setTrackTitle, kept even when no title view exists; it is saved in
 * instance state and compared with the no_track string to decide whether a stopped player blanks
 * the title.
 */
private String statusText;
// Intent options
private boolean pendingAutoPlay;
/**
 * Track index from the "AutoPlayTrack" launch extra, read only on a fresh launch; -1 means none,
 * and it is set back to -1 after one attempt to play.
 */
private int autoPlayTrack = -1;
// Toolbar colors
private int tintColor = 0xdfffffff;
private int textColor = 0xdfffffff;
private int toolbarColor;
// Refresh
private boolean retainingInstance;
/**
 * True when a refresh spinner was requested before refreshMenuItem existed; onCreateOptionsMenu
 * replays it, and it is saved as "StartProgressWhenActionReady".
 */
private boolean refreshPending;
private MenuItem refreshMenuItem;
/**
 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist is
 * expandable.
 */
private boolean needRefreshAction;
// Toasts
private Toast toast = null;
// Track info
boolean showingTrackInfo;
/**
 * Field values for dialog 2: onPrepareDialog hides each row whose value is null or empty, and
 * showTrackInfoDialog fills them.
 */
String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
/**
 * The item whose info is being fetched; it is non-null while dialog 3 is pending, and a restored
 * non-null value makes onCreate reload the playlist with max age 0.
 */
AudioItem trackInfoItem;
private View trackInfoView;
/**
 * Scroll offset of the info dialog's description; captured on save only while the dialog is
 * showing, and reset to 0 for each new result.
 */
int trackInfoScrollY;
/**
 * The running info fetch; cancelling dialog 3 or destroying the activity cancels it and clears it.
 */
TrackInfoTask trackInfoTask;
/**
 * isNewBadHtml compares a live stream's URI with this value: when they are equal, the metadata
 * fetch is skipped and an empty info dialog is shown. It is saved under "LastBad7Html".
 */
volatile String lastBadHtml;
// Options
private int lastRotation = -1;
/**
 * These flags decide which context-menu entries are added. With the values here, a row offers only
 * track info and share, since ringtone, notification and alarm start off.
 */
private boolean notificationAllowed = false;
private boolean alarmAllowed = false;
private boolean ringtoneAllowed = false;
private boolean shareAllowed = true;
private boolean shareVisible = true;
// Service binding
private AudioService audioService;
/**
 * serviceBinding means bindService was called and no connection has arrived yet. onStart binds
 * only when both flags are false, and onStop unbinds when either is true.
 */
private boolean serviceBinding = false;
private boolean serviceBound = false;
private AudioCacheService audioCacheService;
/**
 * Holds bindService's return value, so it can be true before the cache connection arrives.
 */
private boolean cacheBound;
private CacheListener cacheHelper;
/**
 * Cancelled and cleared in onStop.
 */
private CacheSyncTask cacheSyncTask;
// Broadcast receivers
private AudioServiceReceiver audioServiceReceiver;
private SetRingtoneReceiver setRingtoneReceiver;
private PlaylistManagerReceiver playlistManagerReceiver;
// Handlers
private final Handler handler = new Handler();
// Blinker threads
private boolean titleBlinkVisible = false;
/**
 * Each tick flips the elapsed-time view between visible and invisible. The receivers start it on
 * Paused and stop it on every other state, forcing the view visible each time so it never stays
 * hidden.
 */
private final Blinker blinkHelper = new Blinker(new Runnable() {
	@Override
	public void run() {
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
			titleBlinkVisible = !titleBlinkVisible;
		}
	}
});
// Misc other runnables
private Runnable progressUpdater = new Runnable() {
public void run() {
	if (audioService != null) {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			int pos = audioService.getPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setTimeText(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				setTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			int pos = audioService.getPosition();
			if (pos != -1) {
				setTimeText(TimeFormatter.format(pos));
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

private Playlist playlist;

protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;

private boolean playlistExpandable;

/**
 * Runs when AudioService binds: it syncs the playlist between the screen and the service, then
 * starts any pending autoplay.
 */
private ServiceConnection serviceConnection = new ServiceConnection() {
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		
		// The binder exposes the service through serviceRef; the steps below still check
		// audioService for null before using it.
		audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
		serviceBound = true;

		updateNowPlaying();
		// On reconnect to a paused player on this playlist, the time view starts blinking again,
		// the same as a live Paused broadcast would do.
		if (audioService != null && isPlaylistActive()) {
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
		}

		// If the service holds a non-empty playlist that is the same as this one, this screen
		// adopts the service's instance, which keeps its current index and state. If the service
		// has none or an empty one, it receives this playlist. A different non-empty service
		// playlist leaves both untouched.
		if (playlist != null && audioService != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null && svcPlaylist.size() != 0) {
				if (playlist.isSamePlaylist(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
			} else {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			
			// An explicit launch index wins over pendingAutoPlay, and both are cleared after one
			// try. This runs only when both the playlist and the service exist.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				playTrack(0);
				pendingAutoPlay = false;
			}
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		serviceBound = false;
	}
	
};

/**
 * Once the cache service binds, it is told which cache file to use and asked to load this screen's
 * cache data.
 */
private ServiceConnection cacheServiceConnection = new ServiceConnection() {

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Audio cache service
		audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		cacheBound = true;
		// Load cache object
		audioCacheService.selectCache("audio_cache.dat");
		audioCacheService.requestLoad("Radio77538_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only cacheHelper is cleared here; audioCacheService and cacheBound keep their values
		// until onStop.
		cacheHelper = null;
	}
	
};

/**
 * Drops every broadcast unless the service is playing this screen's playlist, so events from
 * another playlist never change these controls.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (isPlaylistActive()) {
			if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must be a PlayerState constant name; valueOf throws for null or
				// an unknown name.
				String playStateName = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(playStateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Passing true shows the pause button, because updatePlayPauseButtons also
						// checks isPlaylistActive, which is true here.
						updatePlayPauseButtons(true);
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					// Stopped resets the seek bar and the clock. The title is blanked unless it
					// already shows the no_track text, so "no track" stays visible.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws all rows, so each row is bound again against the new
				// player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackName = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
				if (trackName == null || trackName.length() == 0) {
					trackName = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackName = "";
					}
				}
				setTrackTitle(trackName);
			} else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) {
				// Ignored
			} else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}
}

/**
 * Handles replies from the playlist manager service after load, expand, save or error requests,
 * and swaps the finished playlist into the screen and the audio service.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("net.mivorio.dev260045.app406724.Radio77538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Worked out before the playlist field is replaced, so it compares the service with
			// the old list: the service takes the new list if it had none or was playing the old
			// one.
			boolean changeService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
			// Loaded lists always start with repeat off. Shuffle is read from the current playlist
			// before it is replaced, so the user's shuffle choice carries over.
			Playlist.RepeatMode repeatMode = repeatModeOff();
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			// Reads the manager's static current-playlist slot, which expandPlaylist and
			// savePlaylist also write.
			Playlist newPlaylist = Radio77538_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				// Runs before the view is rebuilt, so the new list already holds the service's
				// current track index and state when the adapter binds it.
				syncServicePlaylist(playlist);

				setupPlaylistView();
				// Writes the loaded list back through the manager, which also puts it in the
				// shared slot.
				savePlaylist();

				if (changeService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
				updateNowPlaying();
				if (audioService != null && isPlaylistActive()) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			}
		} else if ("net.mivorio.dev260045.app406724.Radio77538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Expand playlist and save it
			expandPlaylist();
		} else if ("net.mivorio.dev260045.app406724.Radio77538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean changeService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
			Playlist.RepeatMode repeatMode = repeatModeOff();
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			Playlist newPlaylist = Radio77538_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncServicePlaylist(playlist);

				setupPlaylistView();

				if (changeService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
			}
			stopRefreshAnimation();
		} else if ("net.mivorio.dev260045.app406724.Radio77538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// no-op
		} else if ("net.mivorio.dev260045.app406724.Radio77538.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
			if (status != null) {
				switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
				}
			}
		}
	}
	
}

/**
 * Registered in onStart for both SetRingtoneService actions; both branches do nothing.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// no-op
		} else if ("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action)) {
			// no-op
		}
	}

}

public class AudioCacheServiceReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
}

/**
 * Control clicks: play, pause and stop go to the service as intents; prev and next either go to
 * the service or move the local selection; the two indicators change shuffle and repeat.
 */
public void onClick(View v) {
	if (v == null) return;
	
	int id = v.getId();
	if (id == R.id.play) {
		// Play hands this playlist to the service and starts it at the playlist's current index,
		// or at 0 when there is no playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int selected = (playlist != null) ? playlist.getCurrentIndex() : 0;			
			i.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", selected);
			i.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
			startService(i);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	} else if (id == R.id.pause) {
		if (audioService != null) {
			Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(i);
		}
	} else if (id == R.id.stop) {
		if (audioService != null) {
			Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(i);
		}
	} else if (id == R.id.prev) {
		// isPlaylistActive also ensures audioService is non-null. When the service is playing
		// another list, prev and next only move this list's selection and redraw it, without
		// starting playback.
		if (isPlaylistActive()) {
			Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
			startService(i);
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
			Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			startService(i);
		} else if (playlist != null) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	} else if (id == R.id.indicator_shuffle) {
		// just toggle
		Playlist.ShuffleMode mode = getPlaylistMode();
		if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		} else {
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
	} else if (id == R.id.indicator_repeat) {
		// cycle through OFF -> ONE -> ALL
		Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		switch (mode) {
		case OFF:
			applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			break;
		case ALL_TRACKS:
			applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			break;
		case ONE_TRACK:
			applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
			break;
		default:
			break;
		}
	}
}

/**
 * Negative positions are ignored; any other position is played at once through playTrack.
 */
@Override
public void onItemClick(int position) {
	if (position < 0) {
		return;
	}

	// Just play the item that was clicked on
	playTrack(position);

	getAnalyticsEventName();
	getActivityTitleForAnalytics();
}

/**
 * The group id encodes the action and the item id encodes the row position, and
 * onContextItemSelected decodes both. Example: share on row 5 is added as group 4, id 5. Entries
 * appear only for valid indexes, and ringtone also needs a phone radio.
 */
@Override
public void onCreateItemContextMenu(ContextMenu menu, int position) {
	if (playlist != null && playlist.isValidIndex(position)) {
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
}

/**
 * Routes a context-menu choice by group, using the item id as the row index; an id of -1 goes to
 * super. A known group that does nothing still reaches the final return true, so the selection
 * counts as consumed.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
	int position = item.getItemId();
	if (position == -1) {
		return super.onContextItemSelected(item);
	}

	int group = item.getGroupId();
	switch (group) {
		// Each "set as" group first needs the write-settings grant (API 23 and later) and then the
		// storage permission; both paths remember the group and row as pending.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestSetAsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
				}
				return true;
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestSetAsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
				} else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
				}
				return true;
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestSetAsPermission(REQUEST_PERMISSION_SET_ALARM, position);
				} else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, position);
				}
				return true;
			}
			break;
		// Share text comes from describeTrack; when that is empty it falls back to listening_to
		// with the app name. Without a playlist or item, only a toast is shown.
		case 4:
			if (shareAllowed) {
				String trackInfo = "";
				Intent shareIntent = null;
				
				if (this.playlist != null) {
					AudioItem it = this.playlist.getItem(position);
					if (it != null) {
						trackInfo = describeTrack(it);
						if (trackInfo.length() == 0) {
							trackInfo = getString(R.string.listening_to, AppColors.getAppName(Radio77538.this, appNameRes));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
					} else {
						Toast.makeText(Radio77538.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Radio77538.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		case 6:
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		case 11:
			// Download to the cache, then play
			if (playlist != null) {
				AudioItem it = playlist.getItem(position);
				if (it != null && it.isDownloadable() && !it.type.isLiveStream()) {
					int notifyCode = RequestCodes.next();
					Playlist playList = playlist;
					String title = it.title;
					
					Intent onLoadIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null, this, AudioService.class);
					onLoadIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
					onLoadIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
					
					if (playList != null) {
						onLoadIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", playList.id);
					}
					onLoadIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio77538_PlaylistManager.getActionPrefix());
					
					if (title != null && !title.isEmpty()) {
						onLoadIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
					}
					
					// A nested PendingIntent that reloads the saved playlist file, carried inside
					// the play intent.
					Intent onNotLoadedIntent = Radio77538_PlaylistManager.createLoadIntent(Radio77538.this,
							"Radio77538_playlist.json");
					onLoadIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
									Radio77538.this, RequestCodes.next(), onNotLoadedIntent, 0));
					
					PendingIntent onDownloaded = PendingIntent.getService(this, notifyCode, onLoadIntent, 0);
					if (onDownloaded != null) {
						// Goes straight to the bound cache service, or starts it with a DOWNLOAD
						// intent that carries the same autoplay PendingIntent when it is not
						// bound.
						if (audioCacheService != null) {
							audioCacheService.download(it.uri, false, true, onDownloaded);
						} else {
							Intent ds = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							ds.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", it.uri);
							ds.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
							ds.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", onDownloaded);
							startService(ds);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		case 12:
			// Download to the cache
			if (playlist != null) {
				AudioItem it = playlist.getItem(position);
				if (it != null && it.isDownloadable() && !it.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(it.uri);
					} else {
						Intent ds = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						ds.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", it.uri);
						ds.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
						startService(ds);
					}
					return true;
				}
			}
			break;
		case 13:
			// Stop download
			if (playlist != null && audioCacheService != null) {
				AudioItem it = playlist.getItem(position);
				if (it != null) {
					audioCacheService.cancelDownload(it.uri);
					return true;
				}
			}
			break;
		case 14:
		case 15:
			// Play now
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause
			if (audioService != null && playlist != null) {
				boolean changeService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (changeService && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
			}
			break;
		case 17:
			// Stop
			if (audioService != null && playlist != null) {
				boolean changeService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (changeService && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
			}
			break;
		case 18:
			// Stop the player if it has this item, then reset the cached item
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			// Delete from the cache
			if (playlist != null) {
				AudioItem it = playlist.getItem(position);
				if (it != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFile(it.uri);
					} else {
						Intent ds = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						ds.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", it.uri);
						startService(ds);
					}
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
	}
	
	return true;
}

/**
 * Builds the controls and list, restores saved state, then either starts a playlist load or build,
 * or joins an operation the manager already has running.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	
	setToolbarTitle(R.string.Radio77538_activity_title);

	// NO_ID leaves the inflated root with the id from its own layout instead of the stub's id.
	ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
	if (audioControlsStub != null) {
		audioControlsStub.setLayoutResource(R.layout.radio_controls);
		audioControlsStub.setInflatedId(android.view.View.NO_ID);
		View inflated = audioControlsStub.inflate();
		if (inflated == null) {
			audioControlsStub.setVisibility(View.GONE);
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

	// Playlist prep
	recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

	// cached app name resource id
	if (appNameRes == -1) {
		appNameRes = AppColors.getThemeId(Radio77538.this);
	}

	// Used below so that a recreation while the manager is busy does not recompute the expandable
	// flag restored from the bundle.
	boolean firstSetup = savedInstanceState == null;
	boolean restoreRefresh = false;

	if (savedInstanceState != null) {
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		// restoreRefresh becomes true when the info dialog was open or a fetch was in flight; that
		// forces a playlist reload with max age 0.
		restoreRefresh = showingTrackInfo;
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
		if (trackInfoItem != null) {
			restoreRefresh = true;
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
		// Restore refresh indicator
		refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	
	{
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// Read only on a fresh launch, so a rotation does not replay the launch autoplay.
			autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			startIntent.getBooleanExtra("fromNotification", false);
		}
	}
	pendingAutoPlay = false;

	// First thing, prepare the playlist and view.
	if (!Radio77538_PlaylistManager.isLoading(Radio77538.this)) {
		playlistExpandable = Playlist.isExpandable(this, R.array.Radio77538_track_types, R.array.Radio77538_track_files);
		if (playlistExpandable) {
			needRefreshAction = true;
			// Reload right away while track info is showing or pending,
			// otherwise accept a saved playlist up to a day old.
			loadPlaylist((showingTrackInfo || restoreRefresh) ? 0 : 1000*60*60*24);
		} else {
			// A non-expandable list is built synchronously. Here getPlaylistMode returns
			// SEQUENTIAL, because neither a playlist nor the service exists yet in a new instance.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio77538.this);
			expander.path = "Radio77538/radio_playlist_406724_260045_77538";
			Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio77538_track_files,
					R.array.Radio77538_track_titles, R.array.Radio77538_track_descriptions,
					R.array.Radio77538_track_types);
			tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
			tracks.shuffleMode = getPlaylistMode();
			tracks.repeatMode = Playlist.RepeatMode.OFF;
			// The class name serves as the playlist id, which download-then-play sends as
			// PLAYLIST_ID.
			tracks.id = getClass().getName();
			playlist = tracks.build();
			setupPlaylistView();
		}
	} else {
		if (firstSetup) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77538_track_types, R.array.Radio77538_track_files);
			needRefreshAction = playlistExpandable;
		}
		if (Radio77538_PlaylistManager.isExpanding(Radio77538.this)) {
			startRefreshAnimation();
		}
	}

	// Volume keys control the music stream while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
	// wire up the ad banner if present
	AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	if (display != null) {
		lastRotation = display.getRotation();
	}
	
	// Just apply default colors.
	applyToolbarColors(-1);
}

/**
 * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog to fill. Dialog 3 is the
 * fetch spinner; cancelling it cancels the task and removes the dialog, so the next showDialog(3)
 * builds a new one.
 */
@Override
protected Dialog onCreateDialog(int id) {
	switch (id) {
		case 2:
			// Track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag on OK and on cancel stops a recreated activity
							// from trying to refill a closed dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
					    public void onCancel(DialogInterface dialog) {
					    	showingTrackInfo = false;
					    }
					});
			return builder.create();
		case 3:
			// "Getting track info" progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
	}

	return super.onCreateDialog(id);
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.radio_list_options_menu, menu);

	if (shareVisible) {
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
	// The refresh item is kept only for expandable playlists. A spinner requested before the menu
	// existed is started now that refreshMenuItem is set.
	if (needRefreshAction) {
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (refreshPending) {
			startRefreshAnimation();
		}
	} else {
		refreshMenuItem = null;
		menu.removeItem(R.id.refresh);
	}
	return super.onCreateOptionsMenu(inflater, menu, false);
}

@Override
public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

/**
 * Stops any running info fetch and drops the service reference; unbinding has already happened in
 * onStop.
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

/**
 * Options menu: shuffle items apply their mode but leave handled false, so super also receives
 * them and its result is returned; every other listed item returns true.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = false;
	
	switch (item.getItemId()) {
	case R.id.stop:
		if (audioService != null) {
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
		handled = true;
		break;
	case R.id.refresh:
		// Saves the scroll position and playback state before re-expanding, so setupPlaylistView
		// can scroll back after the EXPANDED broadcast.
		savePlaybackState();
		expandPlaylist();
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		handled = true;
		break;
	case R.id.shuffle_mode_off:
		applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		break;
	case R.id.shuffle_mode_on:
		applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		break;
	case R.id.repeat_mode_off:
		if (playlist != null) {
			applyRepeatMode(Playlist.RepeatMode.OFF, null);
			handled = true;
		}
		break;
	case R.id.repeat_mode_single:
		if (playlist != null) {
			applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			handled = true;
		}
		break;
	case R.id.repeat_mode_all:
		if (playlist != null) {
			applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			handled = true;
		}
		break;
	case R.id.goto_current_track:
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		handled = true;
		break;
	case R.id.share:
		String trackInfo = "";
		AudioItem it;
		// Uses the service's now-playing text, plus the URI for remote items, whenever the service
		// has a track, even if it belongs to another playlist. Example: "Song" and URI "u" give
		// listening_to("Song") + " u". Otherwise the local current item is described.
		if (audioService != null && audioService.hasTrack()) {
			String trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0 &&
					!trackName.equals(getString(R.string.no_track))) {
				trackInfo = getString(R.string.listening_to, trackName);
			}
			it = audioService.getCurrentItem();
			if (it != null && it.isRemote()) {
				if (trackInfo.length() > 0) {
					trackInfo += " ";
				}
				trackInfo += it.uri;
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			it = playlist.getCurrentItem();
			trackInfo = describeTrack(it);
		}
		if (trackInfo.length() == 0) {
			trackInfo = getString(R.string.listening_to, AppColors.getAppName(Radio77538.this, appNameRes));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
		startActivity(shareIntent);
		handled = true;
		break;
	}

	if (!handled) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		} else {
			return false;
		}
	} else {
		return true;
	}
}

/**
 * Saves the scroll position and playback state every time the screen leaves the foreground.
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
	
	// Fills dialog 2 from the track-info fields. Each optional group of heading, line and text is
	// shown only when its value is non-empty, and an empty title shows track_has_no_title instead.
	if (id == 2) {
		if (!showingTrackInfo || trackInfoView == null) {
			return;
		}
		TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
		if (titleText != null) {
			String text = getString(R.string.track_has_no_title);
			if (trackInfoTitle != null && trackInfoTitle.length() > 0) text = trackInfoTitle;
			titleText.setText(text);
		}
		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(trackInfoArtist);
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
		View albumHead = trackInfoView.findViewById(R.id.album_heading);
		View albumLine = trackInfoView.findViewById(R.id.album_line);
		TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (albumHead != null) {
				albumHead.setVisibility(View.VISIBLE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.VISIBLE);
			}
			if (albumText != null) {
				albumText.setText(trackInfoAlbum);
				albumText.setVisibility(View.VISIBLE);
			}
		} else {
			if (albumHead != null) {
				albumHead.setVisibility(View.GONE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.GONE);
			}
			if (albumText != null) {
				albumText.setVisibility(View.GONE);
			}
		}
		View yearHead = trackInfoView.findViewById(R.id.year_heading);
		View yearLine = trackInfoView.findViewById(R.id.year_line);
		TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (yearHead != null) {
				yearHead.setVisibility(View.VISIBLE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.VISIBLE);
			}
			if (yearText != null) {
				yearText.setText(trackInfoYear);
				yearText.setVisibility(View.VISIBLE);
			}
		} else {
			if (yearHead != null) {
				yearHead.setVisibility(View.GONE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.GONE);
			}
			if (yearText != null) {
				yearText.setVisibility(View.GONE);
			}
		}
		View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (shoutcastHead != null) {
				shoutcastHead.setVisibility(View.VISIBLE);
			}
			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.VISIBLE);
			}
			if (shoutcastText != null) {
				shoutcastText.setText(trackInfoShoutcast);
				shoutcastText.setVisibility(View.VISIBLE);
			}
		} else {
			if (shoutcastHead != null) {
				shoutcastHead.setVisibility(View.GONE);
			}
			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.GONE);
			}
			if (shoutcastText != null) {
				shoutcastText.setVisibility(View.GONE);
			}
		}
		View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if (descriptionHead != null) {
				descriptionHead.setVisibility(View.VISIBLE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.VISIBLE);
			}
			if (descriptionText != null) {
				descriptionText.setText(trackInfoDescription);
				descriptionText.setVisibility(View.VISIBLE);
				final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (scrollview != null) {
					// Posted so the scroll runs after the dialog lays out; scrolling before layout
					// would have no content height to move within.
					scrollview.post(new Runnable() {
					    public void run() {
					    	scrollview.scrollTo(0, trackInfoScrollY);
					    }
					});
				}
			}
		} else {
			if (descriptionHead != null) {
				descriptionHead.setVisibility(View.GONE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.GONE);
			}
			if (descriptionText != null) {
				descriptionText.setVisibility(View.GONE);
			}
		}
	} else if (id == 3) {
		// "Getting track info" progress dialog
		final AudioItem audioItem = trackInfoItem;
		if (audioItem != null) {
			if (audioItem.type.isLiveStream()) {
				if (isNewBadHtml(audioItem.uri)) {
					trackInfoItem = audioItem;
					MetadataTask.ResultListener listener = new Radio77538StreamInfoListener(this, audioItem);
					MetadataTask metadataTask = new MetadataTask(listener);
					trackInfoTask = metadataTask;
					metadataTask.execute(new String[]{audioItem.uri});
					return;
				}
				// A live stream whose URI equals lastBadHtml skips the network fetch and shows the
				// dialog with empty info.
				showTrackInfoDialog(audioItem, TrackInfo2.empty());
				return;
			}
			trackInfoItem = audioItem;
			TrackInfoCallback listener = new Radio77538TrackInfoCallback(this, audioItem);
			if (audioItem.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(listener);
				trackInfoTask = assetTask;
				try {
					String uri = audioItem.uri;
					String folder = (playlist != null) ? playlist.folder : null;
					// The asset path is prefixed with the playlist folder when one is set.
					// Example: folder "radio" and uri "a.mp3" open "radio/a.mp3".
					String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
					return;
				} catch(IOException e) {
					// When the asset cannot be opened, the fetch state is cleared and a blank-info
					// runnable is posted instead.
					e.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;
					
					if (handler != null) {
						handler.post(new Radio77538BlankInfoRunnable(this, audioItem));
					}
					return;
				}
			}
			StreamInfoTask streamTask = new StreamInfoTask(listener);
			trackInfoTask = streamTask;
			streamTask.execute(new String[]{audioItem.uri});
		} else if (handler != null) {
			// With no item to fetch, an error toast is posted.
			handler.post(new Radio77538ErrorToastRunnable(this));
		}
	}
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	return super.onPrepareOptionsMenu(menu);
}

/**
 * A grant runs the pending action for the stored track. The pending state is cleared afterwards
 * for every request code, including ones passed on to super.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	
	// need to check grant status
	
	switch (requestCode) {
	case REQUEST_PERMISSION_SET_RINGTONE:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// permission granted; proceed with the action
			setItemAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
		}
		break;
	case REQUEST_PERMISSION_SET_NOTIFICATION:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// permission granted; proceed with the action
			setItemAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
		}
		break;
	case REQUEST_PERMISSION_SET_ALARM:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// permission granted; proceed with the action
			setItemAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
		}
		break;
	default:
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		break;
	}
	pendingPermissionType = -1;
	pendingPermissionTrack = -1;
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// resultCode is not used; canWriteSettings is checked again, because the system screen reports
	// the user's choice only through the setting itself. When the grant exists, the flow moves on
	// to the storage-permission step.
	if (requestCode == ACTION_WRITE_SETTINGS) {
		if (canWriteSettings()) {
			// continue with the pending "set as" request
			if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
				requestSetAsPermission(pendingPermissionType, pendingPermissionTrack);
			}
		} else {
			pendingPermissionType = -1;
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
 * For expandable playlists, returning to the screen re-expands when the stored status is EXPANDED
 * and reloads a saved copy up to a day old when it is SAVED; other statuses do nothing.
 */
@Override
protected void onRestart() {
	super.onRestart();
	if (playlistExpandable) {
		AdManager.refresh();
		PlaylistStatus status = Radio77538_PlaylistManager.getStoredStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			long delay = 1000*60*60*24;
			loadPlaylist(delay);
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

/**
 * The scroll offset is written only while dialog 2 is showing; otherwise the key is missing and
 * onCreate reads the default 0.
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
		View scrollview = trackInfoView.findViewById(R.id.scrollview);
		if (scrollview != null) {
			trackInfoScrollY = scrollview.getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
	}
	outState.putString("TrackInfoTitle", trackInfoTitle);
	outState.putString("TrackInfoAlbum", trackInfoAlbum);
	outState.putString("TrackInfoArtist", trackInfoArtist);
	outState.putString("TrackInfoYear", trackInfoYear);
	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	outState.putString("TrackInfoDescription", trackInfoDescription);
	
	// save refresh info
	outState.putBoolean("StartProgressWhenActionReady", refreshPending);
	outState.putBoolean("NeedRefreshAction", needRefreshAction);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

	outState.putString("StatusText", statusText);
}

/**
 * Binds both services and registers the receivers. The null checks keep a receiver from being
 * registered twice; updateNowPlaying runs again once the service connects.
 */
@Override
protected void onStart() {
	super.onStart();

	playerMode = PodcastPreferences.getPlayerType(Radio77538.this);
	
	if (!serviceBound && !serviceBinding) {
		serviceBinding = true;
		Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this, AudioService.class);
		intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	if (!cacheBound) {
		// bindService's return value becomes cacheBound, so a failed bind is retried on the next
		// start.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
	}
	// Register for broadcasts from AudioService
	if (audioServiceReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
		intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
		intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
		intentFilter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null) {
			localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
	}
	if (setRingtoneReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
		intentFilter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		setRingtoneReceiver = new SetRingtoneReceiver();
		if (setRingtoneReceiver != null) {
			localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
	}
	if (playlistManagerReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77538.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77538.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intentFilter.addAction("net.mivorio.dev260045.app406724.Radio77538.PlaylistManager.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		if (playlistManagerReceiver != null) {
			localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}
	updateNowPlaying();
}

/**
 * Saves an expandable playlist unless the manager is already saving it, cancels the cache sync,
 * unbinds, unregisters, and drops the cached title view and seek bar so they are looked up again
 * after the next start.
 */
@Override
protected void onStop() {
	super.onStop();
	if (playlistExpandable && !Radio77538_PlaylistManager.isSaving(Radio77538.this)) {
		savePlaylist();
	}
	
	if (cacheSyncTask != null) {
		cacheSyncTask.cancel(true);
		cacheSyncTask = null;
	}
	
	if (serviceBound || serviceBinding) {
		unbindService(serviceConnection);
		serviceBound = false;
		serviceBinding = false;
	}
	if (cacheBound) {
		unbindService(cacheServiceConnection);
		cacheBound = false;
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
	trackTitleView = null;
	seekBar = null;
	stopRefreshAnimation();
}

@Override
protected void onToolbarSwatchReady(int primaryColor, int tintColor) {
	// A primary color of -1 leaves the controls background as it is; a tint of -1 makes
	// applyToolbarColors use the theme color.
	if (primaryColor != -1) {
		toolbarColor = primaryColor;
		
		// Apply background color to audio controls section.
		LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
		if (controlsContainer != null) {
			controlsContainer.setBackgroundColor(toolbarColor);
		}
	}
	
	applyToolbarColors(tintColor);
}

@Override
protected String getActivityTitleForAnalytics() {
	return getString(R.string.Radio77538_activity_title);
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
	return featureChecker.isReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled() {
	return true;
}

@Override
protected void onUserLeaveHint() {
}

@Override
protected void setContentView() {
	setContentView(R.layout.audio_main);
}

/**
 * Sets the mode on both the local playlist and the service's playlist, then saves its name under
 * PLAYLIST_MODE. Menu items pass a null message, so only indicator taps show a toast.
 */
private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
	if (playlist != null) {
		playlist.shuffleMode = shuffleMode;
	}
	Playlist audioServicePlaylist = null;
	if (audioService != null) {
		audioServicePlaylist = audioService.getPlaylist();
	}
	if (audioServicePlaylist != null) {
		audioServicePlaylist.shuffleMode = shuffleMode;
	}
	SharedPreferences preferences = getAudioPrefs();
	if (preferences != null) {
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putString("PLAYLIST_MODE", shuffleMode.name());
			editor.commit();
		}
	}
	if (msg != null && msg.length() > 0) {
		showToast(msg);
	}
}

/**
 * The service gets the mode through setRepeatMode and the local list directly; the name is saved
 * under REPEAT_MODE, though loaded or expanded lists still start with repeat OFF.
 */
private void applyRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
	if (audioService != null) {
		audioService.setRepeatMode(repeatMode);
	}
	if (playlist != null) {
		playlist.repeatMode = repeatMode;
	}
	SharedPreferences preferences = getAudioPrefs();
	if (preferences != null) {
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}
	}
	if (msg != null && msg.length() > 0) {
		showToast(msg);
	}
}

// -1 means: take the text color from the toolbar theme
private void applyToolbarColors(int color) {
	
	// When the toolbar theme attribute is missing, a -1 call keeps the previous textColor, which
	// on the first call is the field default.
	if (color == -1) {
		int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (resId != 0) {
			color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			textColor = color;
		}
	} else {
		textColor = color;
	}
	
	// tintColor follows the text color unless the theme gives a tint. Only textColor is applied to
	// the views below, and SRC_IN keeps each icon's shape while replacing its color.
	tintColor = textColor;
	
	int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
	if (resId != 0) {
		tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), textColor);
	}

	{
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	{
		ImageView imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	{
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
	}
	{
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		
	}
	{
		ImageView imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

}

/**
 * Before API 23 the write-settings right is granted at install time, so there is nothing to ask
 * for.
 */
private boolean canWriteSettings() {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		return Settings.System.canWrite(this);
	} else {
		return true;
	}
}

/**
 * Puts a fresh playlist in the manager's shared slot, then sends the resource array ids and file
 * name and asks the manager to save after expanding; the EXPANDED or ERROR broadcast later stops
 * the spinner.
 */
private void expandPlaylist() {
	Intent expandIntent =
			new Intent("net.mivorio.dev260045.app406724.Radio77538.PlaylistManager.action.EXPAND",
					null, getApplicationContext(), Radio77538_PlaylistManager.class);

	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio77538.this);
	expander.path = "Radio77538/radio_playlist_406724_260045_77538";
	expander.loadMode = Playlist.LoadMode.AUTOMATIC;
	expander.shuffleMode = getPlaylistMode();
	expander.repeatMode = Playlist.RepeatMode.OFF;
	expander.id = getClass().getName();
	
	Radio77538_PlaylistManager.setCurrentPlaylist(expander.build());
	expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77538_track_files);
	expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77538_track_titles);
	expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77538_track_descriptions);
	expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77538_track_types);
	expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77538_playlist.json");
	expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(expandIntent);
	
	startRefreshAnimation();
}

/**
 * Builds the share text. For example, title "T", album "B" and URI "u", with no artist or year,
 * give "T (B) u". A non-empty result is wrapped in the listening_to string, and without a title
 * only the URI is used.
 */
private String describeTrack(AudioItem it) {
	String trackInfo = "";
	if (it != null) {
		String title = it.title;
		if (title != null && title.length() > 0) {
			String artist = it.artist;
			String album = it.album;
			String year = it.year;
			boolean addArtist = artist != null && artist.length() > 0;
			boolean addAlbum = album != null && album.length() > 0;
			boolean addYear = year != null && year.length() > 0;
			if (addArtist || addAlbum || addYear) {
				trackInfo = title + " (";
				if (addArtist) {
					trackInfo += artist;
					if (addAlbum) {
						trackInfo += ", " + album;
					}
					if (addYear) {
						trackInfo += ", " + year;
					}
				} else if (addAlbum) {
					trackInfo += album;
					if (addYear) {
						trackInfo += ", " + year;
					}
				} else if (addYear) {
					trackInfo += year;
				}
				trackInfo += ")";
			} else {
				trackInfo = title;
			}
			if (it.isRemote()) {
				if (trackInfo.length() > 0) {
					trackInfo += " ";
				}
				trackInfo += it.uri;
			}
		} else {
			String uri = it.uri;
			if (uri != null && uri.length() > 0) {
				trackInfo = it.uri;
			}
		}
	}
	if (trackInfo.length() > 0) {
		trackInfo = getString(R.string.listening_to, trackInfo);
	}
	return trackInfo;
}

/**
 * Always returns "radio_event".
 */
private static String getAnalyticsEventName() {
	return "Radio".toLowerCase() + "_event";
}

/**
 * Mode 0 is MODE_PRIVATE. The shuffle and repeat choices are stored in this named file, apart from
 * getPreferences, which holds list and playback state.
 */
private SharedPreferences getAudioPrefs() {
	return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", 0);
}

/**
 * Order of preference: the local playlist's mode, then the service's mode, then SEQUENTIAL when
 * neither exists.
 */
private Playlist.ShuffleMode getPlaylistMode() {
	Playlist.ShuffleMode shuffleMode = null;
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
 * PHONE_TYPE_NONE means the device has no telephony radio; that hides the ringtone menu entry and
 * blocks setting a ringtone.
 */
private boolean hasPhoneService() {
	TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	if (telephony != null) {
		return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	return true;	// Assume full service if we can't detect it
}

/**
 * A null URI never counts as new.
 */
private boolean isNewBadHtml(String uri) {
	return uri != null && !uri.equals(lastBadHtml);
}

/**
 * True only when the cache service is bound, the name is non-empty, and the path it resolves
 * exists on disk.
 */
private boolean isCachedFileAvailable(String fileName) {
	return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getPath(fileName)).exists();
}

/**
 * The main check for UI updates: true only when the service is bound and playing a playlist that
 * isSamePlaylist accepts as this screen's.
 */
private boolean isPlaylistActive() {
	return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
}

/**
 * delay is the largest age of saved copy the manager should accept; it replies with
 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
 */
private void loadPlaylist(long delay) {
	Intent loadIntent =
			new Intent("net.mivorio.dev260045.app406724.Radio77538.PlaylistManager.action.LOAD", null, this,
					Radio77538_PlaylistManager.class);
	loadIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77538_playlist.json");
	loadIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
	startService(loadIntent);
}

/**
 * Selects the row locally, then plays only if the adapter has an item at that position and the
 * service is bound. Clearing trackTitleView makes the following updateNowPlaying push the new
 * track's title, since that method sets the title only when no view is cached.
 */
private void playTrack(int position) {
	if (playlist != null) {
		playlist.setCurrentIndex(position);
	}
	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
	if (item != null && audioService != null) {
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		
		Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		i.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);
		startService(i);
		
		trackTitleView = null;
		if (!serviceBound) {
			serviceBinding = true;
			// If the connection has not arrived, it binds again with the play intent;
			// onServiceConnected then refreshes the screen.
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateNowPlaying();
		}
	}
}

/**
 * Stores the request as pending. Without storage permission it asks the system, after an
 * explanation dialog when the rationale applies, using ringtoneType as the request code. With
 * permission it acts at once and clears the pending state; an unknown type does nothing.
 */
private void requestSetAsPermission(int ringtoneType, int position) {
	this.pendingPermissionType = ringtoneType;
	this.pendingPermissionTrack = position;
						
	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			
		// Should we show an explanation?
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

			// Show an explanation to the user *asynchronously* -- don't block
			// this thread waiting for the user's response! After the user
			// sees the explanation, try again to request the permission.
			
			showPermissionDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio77538.this,
									        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									        pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
		            }
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
		} else {
			// No explanation needed; request the permission
			ActivityCompat.requestPermissions(this,
			        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			        ringtoneType);
		}
	} else {
		// Permission has already been granted. Go for it.
		switch (ringtoneType) {
			case REQUEST_PERMISSION_SET_RINGTONE:
				setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_SET_NOTIFICATION:
				setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_SET_ALARM:
				setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}					
}

/**
 * Stores the request as pending, then opens the system write-settings screen for this package on
 * OK; onActivityResult continues from there.
 */
private void requestWriteSettingsPermission(int ringtoneType, int position) {
	this.pendingPermissionType = ringtoneType;
	this.pendingPermissionTrack = position;
	
	showPermissionDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent requestWritePermission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						requestWritePermission.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
						startActivityForResult(requestWritePermission, ACTION_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
            }
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
}

/**
 * Maps a RingtoneManager type to its label and throws for any other type; the callers in this
 * class pass only the three TYPE_ constants.
 */
private String ringtoneTypeName(int type) {
	int resId = -1;
	switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
	}
	return getString(resId);
}

/**
 * Loaded and expanded playlists always start with repeat off, whatever REPEAT_MODE holds.
 */
private static Playlist.RepeatMode repeatModeOff() {
	return Playlist.RepeatMode.OFF;
}

private void savePlaybackState() {
	if (layoutManager != null) {
		// -1 means no row is fully visible, for example an empty list, so 0 is stored;
		// setupPlaylistView scrolls back to listIndex.
		int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (currentIndex == -1) {
			currentIndex = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", currentIndex);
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
 * The SAVE intent carries only the file name; the playlist itself goes to the manager through its
 * static current-playlist slot, set just before the service starts.
 */
private void savePlaylist() {
	Intent saveIntent =
			new Intent("net.mivorio.dev260045.app406724.Radio77538.PlaylistManager.action.SAVE", null,
					this, Radio77538_PlaylistManager.class);
	saveIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77538_playlist.json");
	Radio77538_PlaylistManager.setCurrentPlaylist(playlist);
	startService(saveIntent);
}

/**
 * Checks that external storage is mounted, that the row exists and is not a live stream, and that
 * ringtones have a phone radio; SetRingtoneService then does the work, and its reply broadcasts
 * are ignored.
 */
private void setItemAsRingtone(int position, int type) {
	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		return;
	}
	if (playlist != null) {
		AudioItem ringtone = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (ringtone != null) {
			if (ringtone.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
						Toast.LENGTH_LONG).show();
			} else {
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent setIntent = new Intent(Radio77538.this, SetRingtoneService.class);
				setIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", ringtone);
				setIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setIntent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setIntent);
			}
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	} else {
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
}

/**
 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved scroll
 * row and tries any pending autoplay.
 */
private void setupPlaylistView() {
	if (recyclerView == null) return;

	// Set up adapter
	if (recyclerView.getAdapter() == null) {
		recyclerView.setAdapter(
				new PlaylistAdapter(this, this,
						this, playlist, R.layout.audio_list_row_radio77538));
	} else {
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setPlaylist(playlist);
		}
	}

	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	if (prefs != null) {
		int currentIndex = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(currentIndex);
		}
	}

	// This depends on the adapter having the most recent playlist.
	if (playlist != null && audioService != null) {
		if (autoPlayTrack >= 0) {
			boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// && binds tighter than ||, so this reads stopped || (paused && other playlist).
			// Example: paused on this same playlist gives no autoplay, yet autoPlayTrack is still
			// cleared below.
			if (audioService.isStopped() ||
				audioService.isPaused() && !serviceIsSamePlaylist) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			// Without a pending autoplay it returns at once, skipping the reset of
			// pendingAutoPlay, which is already false.
			if (!pendingAutoPlay) {
				return;
			}
			boolean serviceIsSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
				audioService.isPaused() && !serviceIsSamePlaylist) {
				playTrack(0);
			}
		}
		pendingAutoPlay = false;
	}
}

// Carry the service's current track and state over to a newly loaded playlist
private void syncServicePlaylist(Playlist newPlaylist) {
	if (audioService != null && newPlaylist != null) {
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// The index carries over only when the service's list does not match the old local
			// list but is the same as the new one. It uses the service's own index when its item
			// is the current item; otherwise it searches the new list by item, then by URI.
			// Example: current item X found at 2 gives index 2.
			if (!servicePlaylist.matches((Object) playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					// A service playing an unrelated playlist keeps it; the new list is not handed
					// over.
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						index = newPlaylist.indexOf(current);
						if (index == -1) {
							index = newPlaylist.indexOf(current.uri);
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

/**
 * One listener serves both buttons and tells them apart by the which argument.
 */
private void showPermissionDialog(String message,
									DialogInterface.OnClickListener clickListener,
									DialogInterface.OnCancelListener cancelListener) {
	new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();		
}

/**
 * Clears the fetch state at once, then on the handler's thread closes dialog 3 and fills the
 * fields for dialog 2.
 */
void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 trackInfo) {
	trackInfoTask = null;
	trackInfoItem = null;
	
	if (handler != null) {
		handler.post(new Runnable() {
			public void run() {
				Radio77538.this.removeDialog(3);
				// TrackInfo2.empty() is compared by identity. Example: title "Station" with song
				// "Hit" becomes "Station", two line separators, then "Hit".
				if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = "";
				} else {
					String line = System.getProperty("line.separator");
					if (trackInfo.getSongTitle().length() > 0) {
						trackInfoTitle = audioItem.title + line + line +
								trackInfo.getSongTitle();
					} else {
						trackInfoTitle = audioItem.title;
					}		
					// Stream details joined by the system line separator: online or offline,
					// current and unique listeners, peak, maximum, and bitrate.
					trackInfoShoutcast =
							getString((trackInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
							getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + line +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + line +
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + line +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);
				}
				// Artist, album and year are blanked so dialog 2 hides those rows for radio
				// results.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				Radio77538 activity = Radio77538.this;
				activity.showDialog(2);	// show track info dialog
				isNewBadHtml(audioItem.uri);
			}
		});
	}
}

// Called by the track-info helpers Radio77538TrackInfoCallback and Radio77538BlankInfoRunnable
void clearTrackInfo() {
	trackInfoTask = null;
	trackInfoItem = null;
}

/**
 * A new result starts at the top of the description.
 */
void refreshTrackInfoView() {
	trackInfoScrollY = 0;
}

/**
 * Rebuilds the options menu so onCreateOptionsMenu runs again.
 */
void prepareTrackInfoDialog() {
	supportInvalidateOptionsMenu();
}

// show the user what's playing right now
private void setTrackTitle(String title) {
	// Recorded before the view lookup, so the text is saved and restored even if the title view
	// does not exist yet.
	statusText = title;
	
	if (trackTitleView == null) {
		trackTitleView = (TextView) findViewById(R.id.track_title);
	}
	if (trackTitleView != null) {
		trackTitleView.setText(title);	
	}
}

// show where we currently are in the current recording 
private void setTimeText(String elapsed) {
	// The lookup is cached; onStop does not clear this field, unlike the title view and seek bar.
	if (timeCurrentView == null) {
		timeCurrentView = (TextView) findViewById(R.id.time_current);
	}
	if (timeCurrentView != null) {
		timeCurrentView.setText(elapsed);	
	}
}

/**
 * Empty or null messages are skipped; later messages replace the text of the single toast.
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

// show the pause button while this playlist is playing, otherwise the play button
private void updatePlayPauseButtons(boolean show) {
	// Example: show true while the service plays another playlist still shows the play button.
	boolean playing = show && isPlaylistActive();
	
	if (playButton == null) {
		playButton = (ImageButton) findViewById(R.id.play);
	}
	if (playButton != null) {
		if (playing) {
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
	}
	
	if (pauseButton == null) {
		pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	if (pauseButton != null) {
		if (playing) {
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			pauseButton.setVisibility(View.GONE);
		}
	}
	
}

// show or hide the refresh progress indicator; deferred until the menu item exists
private void startRefreshAnimation() {
	refreshPending = true;
	if (refreshMenuItem != null) {
		refreshPending = false;
		MenuItemCompat.expandActionView(refreshMenuItem);
	} 
}

/**
 * Clears refreshPending even when the menu item does not exist, so a later onCreateOptionsMenu
 * will not restart the spinner.
 */
private void stopRefreshAnimation() {
	if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
	refreshPending = false;
}

// Refresh the title, elapsed time and buttons from the service
private void updateNowPlaying() {
	// Does nothing unless the service is playing this playlist. The title is set only when no
	// title view is cached, and the one-second progress loop starts only while playing and once
	// the time view exists.
	if (audioService != null && isPlaylistActive()) {
		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				String trackTitle = audioService.getNowPlayingText();
				setTrackTitle(trackTitle);
			} 
			int position = audioService.getPosition();
			if (position != -1) {
				setTimeText(TimeFormatter.format(position));
			} else {
				setTimeText("0:00");	
			}
			if (audioService.isPlaying() && timeCurrentView != null) {
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}
		
		// Set button state
		updatePlayPauseButtons(audioService.isPlaying());
	}
}

	/**
	 * Background pass that aligns each playlist item's cache entry with the cache settings and the
	 * player's state, returning whether any entry changed; onPostExecute then redraws the list.
	 * radio must be set before execute, because it is read without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio77538 radio;
		
		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = radio.playlist;
			boolean needNotify = false;
			if (playlist != null && radio.audioCacheService != null) {
				boolean autoPinEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					boolean isPlaylistActive = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When this playlist is not active, selection is matched against an empty
					// item; isSelected matters only together with isPlaylistActive.
					AudioItem selected = isPlaylistActive ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isSelected = item.isSameAs(selected);
							if (radio.audioCacheService.isDownloaded(uri)) {
								CacheItem cached = radio.audioCacheService.getItem(uri);
								// Pinned entries are unpinned when auto-pinning is off or the file
								// is missing. Unpinned DOWNLOADED entries are pinned when both
								// hold, and reset to NONE otherwise.
								if (cached.pinned) {
									if (!(autoPinEnabled && radio.isCachedFileAvailable(cached.path))) {
										radio.audioCacheService.setItemFlag(uri, false);
										needNotify = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoPinEnabled && radio.isCachedFileAvailable(cached.path)) {
										radio.audioCacheService.setItemFlag(uri, true);
									} else {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needNotify = true;
								}
								CacheItem.CacheState state = cached.state;
								// Queued entries are downloaded when auto-download is on, skipping
								// live streams. PLAYING or STREAMING entries that are not the
								// active selection are marked STOPPED.
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isPlaylistActive || !isSelected)) {
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									needNotify = true;
								}
							}
							// The active selection's entry mirrors the player: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isPlaylistActive && isSelected) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needNotify = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									needNotify = true;
								}
							}
						}
					}
				} else {
					// Without a service there is no selection, so only the pin reconciliation
					// runs.
					int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (radio.audioCacheService.isDownloaded(uri)) {
								CacheItem cached = radio.audioCacheService.getItem(uri);
								if (cached.pinned) {
									if (!(autoPinEnabled && radio.isCachedFileAvailable(cached.path))) {
										radio.audioCacheService.setItemFlag(uri, false);
										needNotify = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoPinEnabled && radio.isCachedFileAvailable(cached.path)) {
										radio.audioCacheService.setItemFlag(uri, true);
									} else {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needNotify = true;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService cacheService = radio.audioCacheService;
			}
			return new Boolean(needNotify);
		}
		
		@Override
		protected void onCancelled() {
			// No-op. Nothing to clean up.
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean needNotify = (Boolean) result;
			// A cancelled task skips the redraw; a redraw happens only when something changed and
			// the list still exists.
			if (!isCancelled()) {
				if (needNotify && radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
	}

}
