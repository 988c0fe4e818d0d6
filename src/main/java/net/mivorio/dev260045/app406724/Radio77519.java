/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService handles downloads. The playlist is either built at once from resource
 * arrays or requested from Radio77519_PlaylistManager, whose answers arrive as local broadcasts.
 * onStart binds both services and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so every receiver and binding lives only between those two calls. Playback
 * broadcasts update the title, time, seek bar and play/pause buttons. Context menu groups lead to
 * ringtone setting behind two permission steps, sharing, the track-info dialogs and cache actions.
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
 * The activity is its own click listener for the transport buttons and its own item and
 * context-menu listener; setupPlaylistView passes this instance to the PlaylistAdapter in both
 * roles.
 */
public class Radio77519 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Static, so every instance shares one helper; isParentReachable asks it about this activity
	 * with the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Lowercasing "Radio" and adding the suffix gives "radio_event" on every call.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * -1 means not yet resolved; onCreate fills it from AppColors, and the share paths pass it to
	 * getAppName for the fallback text.
	 */
	int themeId = -1;

	/**
	 * Bundle key under which statusText is saved in onSaveInstanceState and read back in onCreate.
	 */
	private static final String PC_STATUS_TEXT = "StatusText";

	/**
	 * File name the playlist manager loads, saves and expands into; play-after-download also
	 * builds its reload intent from it.
	 */
	private static final String PLAYLIST_FILENAME = "Radio77519_playlist.json";
	/**
	 * Selected on the cache service as soon as it connects, before any load is requested.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Requested for loading right after CACHE_FILENAME is selected in onServiceConnected.
	 */
	private static final String CACHE_RESOURCE_NAME = "Radio77519_cache.dat";
	/**
	 * Path given to every PlaylistExpander, whether it is built in onCreate or in expandPlaylist.
	 */
	private static final String PLAYLIST_EXPANSION_PATH = "Radio77519/radio_playlist_406724_260045_77519";

	/**
	 * Written by saveListState as the first fully visible row and read by setupPlaylistView to
	 * restore the scroll position.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	/**
	 * Stores the enum name of the playlist's playerState; playerState must be non-null when
	 * saveListState runs.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
	/**
	 * Stores the playlist's current index, which can be -1.
	 */
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Obtained in onCreate, so it exists before onStart registers any receiver.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Null while unregistered; onStart creates a receiver only when this is null and onStop nulls
	 * it after unregistering, so it is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True only between onServiceConnected and onStop or onServiceDisconnected.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bind request still waiting for onServiceConnected; onStart checks it together with
	 * serviceBound so it does not issue a second bind, and onStop unbinds when either flag is set.
	 */
	private boolean serviceStarting = false;

	/**
	 * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; the waiting dialog for
	 * track info shows first and is replaced by DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * All three start false and are read in two places: onCreateItemContextMenu adds the menu
	 * entry and onContextItemSelected acts on it only when the matching flag is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * shareEnabled gates the SHARE context entry; shareMenuEnabled decides whether
	 * onCreateOptionsMenu keeps the share action or removes it.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * True when the resource arrays say the playlist must be expanded by the manager. It decides
	 * loading in onCreate, re-expanding or reloading in onRestart and saving in onStop, and it is
	 * carried across recreation in the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both the service and the playlist are present;
	 * onServiceConnected and setupPlaylistView clear it after acting.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved in the bundle so a
	 * recreated activity keeps the same menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Index of the track to start from the launching intent's "AutoPlayTrack" extra, or -1 for
	 * none; whichever of onServiceConnected or setupPlaylistView first sees both service and
	 * playlist uses it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed; onCreateOptionsMenu replays it
	 * through stopRefreshAnimation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Null until it is built or loaded. It is replaced by each loaded or expanded list, and by the
	 * service's own instance when onServiceConnected finds that both describe the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Set only from a swatch other than -1 and used as the background of the control bar.
	 */
	private int toolbarColor;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Display rotation taken in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Short-circuits before touching the service: an unbound cache, a null path or "" all give
	 * false, and only then is the path mapped through the cache service and checked on disk.
	 */
	private boolean isCachedFile(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getPath(path)).exists();
	}

	/**
	 * Handles STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR; TRACK_CHANGED
	 * is registered in onStart but matches no branch and is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist owned by the service are dropped whole, so this
			// screen never shows another list's state.
			boolean playingPlaylist = isPlayingPlaylist();
			if (!playingPlaylist) {
				return;
			}

			if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
				// Enum.valueOf throws if the extra is missing or names no PlayerState constant.
				AudioService.PlayerState player_state = AudioService.PlayerState.valueOf(stateName);
				switch (player_state) {
					// updatePlayButtons(true) shows pause here, because isPlayingPlaylist was
					// already checked true above.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);

						// The blinker may have left the time invisible mid-cycle, so stopping it
						// is followed by forcing the view visible again.
						if (progressBlinker != null) {
							if (currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again lazily before resetting
						// to 0.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayButtons(false);
						if (progressBlinker != null) {
							if (currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// Example: a title reading "listening to X" is blanked, while a title that
						// already equals the no_track string is kept as it is.
						if (statusText != null && !Radio77519.this.statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Puts the title, time and buttons back in step with the service before
						// the buttons are forced to the playing layout.
						refreshPlaybackUi();

						updatePlayButtons(true);

						if (progressBlinker != null) {
							if (currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						// Pause keeps the last time shown but makes it blink, and any other state
						// stops the blinking.
						updatePlayButtons(false);

						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws all rows; recyclerView is assumed set, which onCreate
				// does before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String currentTimeText = TimeFormatter.format(seekPosition);
					setCurrentTime(currentTimeText);
				} else {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
					String currentTimeText = TimeFormatter.format(seekPosition);
					setCurrentTime(currentTimeText);
				}
			} else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track string. A non-empty text sent while
				// the service is stopped is blanked unless the title already shows no_track, which
				// matches how the Stopped state clears it.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (Radio77519.this.statusText != null && !Radio77519.this.statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
				// A null message leaves the current title untouched.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * statusText is updated even when no view is found, so onSaveInstanceState still saves the
	 * latest text. The view is looked up lazily because onStop and playTrack null titleView.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Same lazy lookup as setTrackTitle; when no time view exists the text is simply dropped.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list, and the service's list is replaced only
		// after the index has been carried over.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// The comparison is against the playlist field. When the service's list does not
				// match it and is not the same playlist as newPlaylist either, the method returns
				// without handing anything over.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's saved index is trusted only when it still points at the item
					// the service is playing. Otherwise the current item is searched in the new
					// list by item and then by uri. Example: the service is on index 2, but its
					// current item sits at index 5 in the new list, so 5 is chosen.
					int savedTrackIndex = audioPlaylist.getCurrentIndex();
					if (savedTrackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(savedTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							savedTrackIndex = newPlaylist.indexOf(currentTrack);
							if (savedTrackIndex == -1) {
								savedTrackIndex = newPlaylist.indexOf(currentTrack.uri);
							}
						} else {
							savedTrackIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(savedTrackIndex)) {
						newPlaylist.setCurrentIndex(savedTrackIndex);
					}
				}
				// The new list takes over the service's player state, so saveListState later
				// records the real state.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service held no list, in which case the new list is handed
			// over without any index carry-over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reacts to the playlist manager's results: a loaded list is adopted and saved, a missing one
	 * triggers expansion, an expanded one is adopted, and an expansion error stops the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app406724.Radio77519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced, so it answers whether
				// the service was already playing this screen's list or had none.
				boolean isSame = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Repeat is reset to OFF on each load. Shuffle is read through getShuffleMode
				// before the assignment below, so it comes from the previous playlist, or from the
				// service, or defaults to SEQUENTIAL.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Radio77519_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order matters: the service gets the list with its track carried over, then
					// the adapter shows it, then it is written to PLAYLIST_FILENAME.
					syncServicePlaylist(playlist);

					setupPlaylistView();
					savePlaylist();

					// syncServicePlaylist can return early without handing the list over, so a
					// service that was on this playlist, or on none, is given it again here.
					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// After a reload while the service is paused on this list, the time display
					// starts blinking again.
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlayerState.Paused) {
								if (progressBlinker != null) {
									progressBlinker.start();
								}
							}
						}
					}
				}

			} else if ("net.mivorio.dev260045.app406724.Radio77519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so one is built by expansion; the result comes back as
				// PLAYLIST_EXPANDED.
				expandPlaylist();

			} else if ("net.mivorio.dev260045.app406724.Radio77519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as PLAYLIST_LOADED but with no save here, because expandPlaylist
				// already asks the manager to save after expanding.
				boolean isSame = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Radio77519_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupPlaylistView();

					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when no list came back, so the refresh progress always ends.
				startRefreshAnimation();

			} else if (!"net.mivorio.dev260045.app406724.Radio77519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app406724.Radio77519.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING affects the screen, by ending the refresh progress; saving
				// and loading errors are ignored. An unknown status name makes valueOf throw.
				String message = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
				if (message != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							startRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Last text written to the title view. It is saved in the bundle and compared with the
	 * no_track string to decide when to blank the title.
	 */
	private String statusText;

	/**
	 * Example: title "Song", composer "A", performer "B" gives "Song (A, B)". No credits gives
	 * "Song". A URL item appends a space and its uri. With no title the uri alone is used. A
	 * non-empty result is wrapped in the listening_to string; an empty one stays empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String result = "";

		if (audioItem != null) {
			String name = audioItem.title;
			if (name != null && name.length() > 0) {
				// album, artist and year fill the three credit slots in that order; an empty
				// string counts the same as null.
				String composer = audioItem.album;
				boolean hasComposer = false;
				if (composer != null && composer.length() > 0) {
					hasComposer = true;
				}
				String performer = audioItem.artist;
				boolean hasPerformer = false;
				if (performer != null && performer.length() > 0) {
					hasPerformer = true;
				}
				String ensemble = audioItem.year;
				boolean hasEnsemble = false;
				if (ensemble != null && ensemble.length() > 0) {
					hasEnsemble = true;
				}

				// Example: title "Song" with only year "1999" gives "Song (1999)", and artist "B"
				// with year "1999" gives "Song (B, 1999)".
				if (hasComposer || hasPerformer || hasEnsemble) {
					StringBuilder b = new StringBuilder();
					b.append(name);
					b.append(" (");
					if (hasComposer) {
						b.append(composer);
						if (hasPerformer) {
							b.append(", ");
							b.append(performer);
						}
						if (hasEnsemble) {
							b.append(", ");
							b.append(ensemble);
						}
					} else if (hasPerformer) {
						b.append(performer);
						if (hasEnsemble) {
							b.append(", ");
							b.append(ensemble);
						}
					} else if (hasEnsemble) {
						b.append(ensemble);
					}
					b.append(")");

					result = b.toString();
				} else {
					result = name;
				}

				// For a remote item the uri follows after one space, for example "Song (B)" plus a
				// space and the uri. The length check only matters when result is empty.
				if (audioItem.isRemote()) {
					StringBuilder b = new StringBuilder();
					b.append(result);

					if (result.length() > 0) {
						b.append(" ");
					}
					b.append(audioItem.uri);
					result = b.toString();
				}
			} else {
				// Without a title the uri is used bare; with neither, result stays "" and is not
				// wrapped.
				String scAd = audioItem.uri;
				if (scAd != null && scAd.length() > 0) {
					result = audioItem.uri;
				}
			}
		}

		// Only a non-empty result is wrapped.
		if (result.length() > 0) {
			result = getString(R.string.listening_to, result);
		}

		return result;
	}

	/**
	 * Turns a RingtoneManager type into its label for error toasts. Any other value throws
	 * IllegalArgumentException, and the callers shown pass only the three constants.
	 */
	private String getSoundTypeName(int type) {
		int soundType;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundType = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundType = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				soundType = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		String typeName = getString(soundType);
		return typeName;
	}

	/**
	 * Checks run in a fixed order and each failure toasts and returns: storage mounted, playlist
	 * present, valid index and item, not a live stream, and a phone radio for ringtones. Only then
	 * is SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void setItemAsSound(int itemIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String typeName = getSoundTypeName(type);
			String message = getString(
					R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(itemIndex)) {
			audioItem = playlist.getItem(itemIndex);
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// A live stream has no file to copy, so it is refused for every sound type.
		if (audioItem.type.isLiveStream()) {
			String typeName = getSoundTypeName(type);
			String message = getString(
					R.string.unable_to_set_live_stream, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs a phone radio; notification and alarm sounds go ahead on
		// any device.
		if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	// Request type is one of the context menu groups RINGTONE, NOTIFICATION or ALARM.
	private int pendingRingtoneType = -1;
	/**
	 * With pendingRingtoneType, -1 means no request is pending. Every path that ends a request,
	 * whether granted, refused or cancelled, resets both, so a stale item is never applied later.
	 */
	private int pendingItemId = -1;

	/**
	 * Checked before any ringtone, notification or alarm request; a false result sends the user
	 * through requestWriteSettings first.
	 */
	private boolean canWriteSettings() {
		boolean result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			// The WRITE_SETTINGS permission is granted by default pre-Marshmallow.
			result = true;
		}

		return result;
	}

	/**
	 * The same listener serves both buttons, so it must switch on the button id. The cancel
	 * listener covers back and outside taps, which fire neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the request so it survives the permission round trip. Without storage permission it
	 * either shows the rationale dialog or asks the system at once, using type as the request code
	 * so onRequestPermissionsResult can map the answer back. With permission it applies the sound
	 * immediately.
	 */
	private void handleRingtoneRequest(int type, int itemId) {
		pendingRingtoneType = type;
		pendingItemId = itemId;

		boolean hasPermission =
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED;

		if (!hasPermission) {
			boolean mustExplain =
					ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (mustExplain) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRingtoneType still holds type here, so the
										// request code matches one of the ContextMenuMode cases in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Radio77519.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType = -1;
										pendingItemId = -1;
										break;
									default:
										pendingRingtoneType = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemId = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Example: group NOTIFICATION (2) becomes RingtoneManager.TYPE_NOTIFICATION. Any other
		// group does nothing but still clears the pending request.
		switch (type) {
			case ContextMenuMode.RINGTONE:
				setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case ContextMenuMode.NOTIFICATION:
				setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ContextMenuMode.ALARM:
				setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRingtoneType = -1;
		pendingItemId = -1;
	}

	/**
	 * The pending request stays set while the user visits the system settings screen;
	 * onActivityResult picks it up under request code 50.
	 */
	private void requestWriteSettings(int type, int itemId) {
		pendingRingtoneType = type;
		pendingItemId = itemId;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data uri names this app's package so the settings screen opens on
						// its entry.
						writeSettings.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
						startActivityForResult(writeSettings, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingItemId = -1;
						break;
					default:
						pendingRingtoneType = -1;
						pendingItemId = -1;
						break;
				}
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				dialogClickListener,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemId = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not consulted; the permission is read again. A granted request goes back
		// through handleRingtoneRequest, which may still ask for storage permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemId != -1) {
					handleRingtoneRequest(pendingRingtoneType, pendingItemId);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {

		// Request codes are the ContextMenuMode group ids 1 to 3 set in handleRingtoneRequest; any
		// other code goes to super. The pending fields are cleared afterwards in every case,
		// including a denial.
		switch (requestCode) {
			case ContextMenuMode.RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case ContextMenuMode.NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ContextMenuMode.ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingItemId = -1;
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is this app's ServiceBinder, and the service is read from its serviceRef.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = ((AudioService) serviceBinder.serviceRef.get());

			serviceBound = true;

			// The UI is refreshed before the playlists are reconciled, so title, time and buttons
			// reflect what the service was already doing.
			refreshPlaybackUi();

			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			}

			// If the service holds a non-empty list that is the same playlist, its instance is
			// adopted so the activity and service share one object and the adapter shows it. If
			// the service holds no list or an empty one, this list is handed over. A different
			// non-empty playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();

				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					boolean isEqual = playlist.isSamePlaylist(audioPlaylist);
					if (isEqual) {
						playlist = audioPlaylist;

						audioService.playerType = 3;

						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					audioService.setAutoPlay(false);
				}

				// A launch request for a track wins over a pending refresh, and both are consumed
				// here so setupPlaylistView does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing at the old service until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * True only when the service exists and holds the same playlist as this screen; most UI
	 * updates and service commands are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		boolean result = audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());

		return result;
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Pause shows only when forceShowPlay is true and the service is on this list; otherwise play
	 * shows. Example: playing another playlist shows play even with true. The two buttons are
	 * never visible together.
	 */
	private void updatePlayButtons(boolean forceShowPlay) {
		boolean showPause;
		if (forceShowPlay) {
			showPause = isPlayingPlaylist();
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
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private CacheListener bgLoader;

	/**
	 * Set from the bindService result in onStart, again true on connect, and cleared in onStop
	 * after unbinding.
	 */
	private boolean cacheBound;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			// Selecting the cache file must come before the load request so the load reads into
			// it.
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();

			cacheBound = true;

			cacheService.selectCache(CACHE_FILENAME);

			cacheService.requestLoad(CACHE_RESOURCE_NAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			bgLoader = null;
		}
	};

	/**
	 * Null until connected. The context-menu cache actions fall back to explicit AudioCacheService
	 * intents while it is null.
	 */
	private AudioCacheService cacheService;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Brings the cache states of the playlist's items in line with the cache settings and with
	 * what the service is playing. doInBackground returns whether anything changed and
	 * onPostExecute redraws the list. The activity field must be set before execute because every
	 * step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio77519 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean wasChanged = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepDownload = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With a service, the first loop also syncs playing, streaming and paused marks;
				// without one, the second loop only fixes pins and downloaded states.
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					// When the service plays another list, the current item is taken from
					// AudioItem.empty() instead of the service.
					if (isPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);

						if (activity.cacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							// A pinned item loses its pin when caching is off or its file is gone.
							if (cacheItem.pinned) {
								if (!keepDownload || !activity.isCachedFile(cacheItem.path)) {
									activity.cacheService.setItemFlag(uri, false);
									wasChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (!keepDownload || !activity.isCachedFile(cacheItem.path)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								} else {
									activity.cacheService.setItemFlag(uri, true);
								}

								wasChanged = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// cacheState comes from the item read before the updates above. A
							// QUEUED item starts downloading only when auto-download is on and the
							// item is downloadable and not a live stream.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.cacheService.downloadFile(audioItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlaying || !isCurrentItem)) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								wasChanged = true;
							}
						}
						// The current item gets STREAMING, PLAYING or PAUSED from the service; in
						// any other state continue skips it without marking a change.
						if (isPlaying) {
							if (isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								wasChanged = true;
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;

						if (activity.cacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							if (cacheItem.pinned) {
								if (!keepDownload || !activity.isCachedFile(cacheItem.path)) {
									activity.cacheService.setItemFlag(uri, false);
									wasChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (!keepDownload || !activity.isCachedFile(cacheItem.path)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								} else {
									activity.cacheService.setItemFlag(uri, true);
								}

								wasChanged = true;
							}
						}
					}
				}
			}

			// Boxed so onPostExecute can read it back from the Object argument.
			Boolean result = wasChanged;
			return result;
		}

		@Override
		protected final void onPostExecute(Object arg) {
			Boolean wasChanged = (Boolean) arg;
			// A cancelled task never touches the views, which may already be gone after onStop.
			if (!isCancelled()) {
				if (wasChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * The menu item id carries the playlist index, which onContextItemSelected reads back. An
	 * invalid index or no playlist leaves the menu empty. Track info needs an item; ringtone also
	 * needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem audioItem = playlist.getItem(itemId);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(ContextMenuMode.TRACK_INFO, itemId, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(ContextMenuMode.RINGTONE, itemId, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(ContextMenuMode.NOTIFICATION, itemId, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ContextMenuMode.ALARM, itemId, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(ContextMenuMode.SHARE, itemId, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the playlist index. NO_POSITION (-1) and
	 * unknown groups go to super; every handled group returns true even when its checks fail.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}

		boolean played = false;
		switch (item.getGroupId()) {
			// Write-settings permission is secured first, and handleRingtoneRequest then checks
			// storage permission.
			case ContextMenuMode.RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(ContextMenuMode.RINGTONE, itemId);
					} else {
						requestWriteSettings(ContextMenuMode.RINGTONE, itemId);
					}
				}
				break;
			case ContextMenuMode.NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(ContextMenuMode.NOTIFICATION, itemId);
					} else {
						requestWriteSettings(ContextMenuMode.NOTIFICATION, itemId);
					}
				}
				break;
			case ContextMenuMode.ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(ContextMenuMode.ALARM, itemId);
					} else {
						requestWriteSettings(ContextMenuMode.ALARM, itemId);
					}
				}
				break;
			case ContextMenuMode.SHARE:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						// Example: an item with no title or uri gives "", so the app name wrapped
						// in listening_to is shared instead.
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppColors.getAppName(this, themeId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case ContextMenuMode.TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// The item is stored for onPrepareDialog, which starts the fetch while the
						// waiting dialog shows.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Builds a PLAY intent for AudioService carrying the index, playlist id, manager
			// prefix, title and a nested intent that reloads PLAYLIST_FILENAME, and hands it to
			// the cache download so playback starts once the file arrives. The two
			// RequestCodes.next calls keep the two PendingIntents distinct.
			case ContextMenuMode.PLAY_AFTER_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();

						Playlist listCopy = playlist;
						String title = audioItem.title;

						Intent serviceIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null,
								this, AudioService.class);
						serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", itemId);
						serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);

						if (listCopy != null) {
							serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID",
									listCopy.id);
						}
						String prefName = Radio77519_PlaylistManager.getActionPrefix();

						serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
								prefName);

						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
						}

						Intent loadIntent =
								Radio77519_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

						serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(),
										loadIntent, 0));

						PendingIntent playPendingIntent =
								PendingIntent.getService(this, requestCode, serviceIntent, 0);

						// Flags 0 leave the pending intent's extras as first created if one with
						// the same request code already exists.
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							break;
						}

						String trackFile = audioItem.uri;

						// A bound cache service takes the pending intent directly; otherwise the
						// same request goes out as a DOWNLOAD intent with AUTOPLAY true.
						if (cacheService != null) {
							cacheService.download(trackFile, false, true,
									playPendingIntent);
						} else {
							serviceIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", trackFile);
							serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);

							serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService(serviceIntent);
						}
						played = true;
					}
				}
				break;
			case ContextMenuMode.DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					// Same gate as play-after-download, but AUTOPLAY is false and no play intent
					// is attached.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						String trackFile = audioItem.uri;

						if (cacheService != null) {
							cacheService.downloadFile(trackFile);
						} else {
							Intent serviceIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", trackFile);
							serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			case ContextMenuMode.CANCEL_CACHE_DOWNLOAD:
				// Cancelling needs the bound service; there is no intent fallback.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null) {
						String trackFile = audioItem.uri;
						cacheService.cancelDownload(trackFile);
					}
				}
				break;
			// Both groups restart from the start of the chosen track through playTrack.
			case ContextMenuMode.TRACK_PLAY:
			case ContextMenuMode.TRACK_RESTART:
				playTrack(itemId);
				played = true;
				break;
			case ContextMenuMode.PAUSE: {
				// Pause and stop act only when the chosen row is the current track of the list the
				// service is playing; for any other row nothing is sent.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			case ContextMenuMode.STOP: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			case ContextMenuMode.RESET_CACHE_PROGRESS: {
				if (audioService != null && playlist != null) {
					boolean changed = false;

					// For the playing track the playback is reset too; for any other track only
					// the stored progress is zeroed, and only when the cache service is bound. The
					// list is redrawn when either path ran.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case ContextMenuMode.DELETE_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String trackFile = audioItem.uri;

						// The same fallback pattern as downloading: direct call when bound, DELETE
						// intent otherwise.
						if (cacheService != null) {
							cacheService.deleteFile(trackFile);
						} else {
							Intent serviceIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", trackFile);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Actions that start playback also run the analytics name lookups.
		if (played) {
			getEventName();

			getActivityTitleForAnalytics();
		}

		return true;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private void playTrack(int index) {
		// The current index moves even when playback cannot start, so the list highlight still
		// follows the tap.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read through the adapter; without an adapter, an item or a service nothing
		// is sent.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (audioItem == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index);
		startService(serviceIntent);

		// Nulling the view makes the next refreshPlaybackUi set the title from the service, since
		// it writes the title only when titleView is null.
		titleView = null;

		// Binding here covers a tap that comes before the onStart bind has completed.
		if (!serviceBound) {
			serviceStarting = true;
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Created with the activity, so posted runnables run on the thread that created the activity;
	 * track-info results are posted through it.
	 */
	private final Handler handler = new Handler();

	private View trackInfoView;

	/**
	 * Contents of the track-info dialog; all are saved in onSaveInstanceState and restored in
	 * onCreate so the dialog survives recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;

	/**
	 * True while the track-info dialog is meant to show; OK and cancel clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * A uri equal to this is not fetched again; the dialog opens with the item's own details only.
	 */
	volatile String lastBadHtml;

	private boolean isNewUrl(String uri) {
		boolean result = uri != null
				&& !uri.equals(lastBadHtml);

		return result;
	}

	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * May be called off the main thread, so the dialog work is posted to handler. The task and
	 * item are cleared first so a later cancel finds nothing to cancel.
	 */
	void showTrackInfo(final AudioItem audioItem,
					   final TrackInfo2 result) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String trackShoutcast = "";
					// TrackInfo2.empty() is compared by reference; only a real result fills the
					// stream section.
					if (result != null && result != TrackInfo2.empty()) {
						String eol = System.getProperty("line.separator");
						// Example: item title "Jazz FM" and song title "Blue" give "Jazz FM", two
						// line separators, then "Blue".
						if (result.getSongTitle().length() > 0) {
							trackTitle = audioItem.title + eol + eol + result.getSongTitle();
						} else {
							trackTitle = audioItem.title;
						}

						StringBuilder b = new StringBuilder();

						String statusText;
						// Any non-zero online value counts as online.
						if (result.online != 0) {
							statusText = getString(R.string.metadata_status_online);
						} else {
							statusText = getString(R.string.metadata_status_offline);
						}
						b.append(statusText).append(eol);

						String currentListenersText =
								getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners);

						b.append(currentListenersText).append(eol);

						String peakListenersText =
								getString(R.string.metadata_peak_listeners, result.peakListeners);

						b.append(peakListenersText).append(eol);

						String maxListenersText =
								getString(R.string.metadata_max_listeners, result.maxListeners);

						b.append(maxListenersText).append(eol);

						String bitRateText =
								getString(R.string.metadata_bitrate, result.bitrate);

						b.append(bitRateText);

						trackShoutcast = b.toString();
					} else {
						trackTitle = audioItem.title;
					}
					Radio77519.this.trackShoutcast = trackShoutcast;

					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for every item.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	// Called by the track-info helpers Radio77519TrackInfoCallback and Radio77519BlankInfoRunnable
	void discardTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	void saveTrackInfo() {
		// Resets the scroll position to the top of the dialog.
		trackInfoScrollY = 0;
	}

	void stopTrackInfoRequest() {
		// Asks the framework to rebuild the options menu.
		supportInvalidateOptionsMenu();
	}

	private Toast toast = null;

	/**
	 * One Toast is kept and reused, so each new message replaces the text of the previous one;
	 * null or empty text shows nothing.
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
	 * Cached views, nulled in onStop and looked up lazily again by the setters.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * Flips on every blinker tick, so the time view alternates between visible and invisible.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Started when the service pauses on this list and stopped on every other state, after which
	 * the callers force the time view visible again.
	 */
	private Blinker progressBlinker = new Blinker(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						if (timeBlinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						timeBlinkVisible = !timeBlinkVisible;
					}
				}
			});

	/**
	 * Initial value, kept when applyThemeColors(-1) finds no toolbar theme attribute.
	 */
	private int accentColor = -536870913;
	private int themedColor = -536870913;

	/**
	 * A swatch of -1 means the accent is taken from the toolbar theme's text color, if that theme
	 * resolves. themedColor is the accent tinted through the same theme, but only accentColor is
	 * applied to play, pause, stop, title and time.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int paletteId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (paletteId != 0) {
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, paletteId));
				accentColor = swatchColor;
			}
		} else {
			accentColor = swatchColor;
		}

		themedColor = accentColor;

		int paletteId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (paletteId != 0) {
			themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, paletteId), accentColor);
		}

		ImageView playButtonView = (ImageView) findViewById(R.id.play);
		if (playButtonView != null) {
			playButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(accentColor);
		}

		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(accentColor);
		}

		ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
		if (stopButtonView != null) {
			stopButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		// A swatch of -1 leaves the control bar background as it is; the accent is passed on, and
		// -1 there again means the theme lookup.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controlView =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controlView != null) {
				controlView.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	private AudioService audioService;

	/**
	 * Collapses the refresh action view and drops any pending progress request; called when
	 * expansion ends, on an expansion error and in onStop.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Expands the refresh action view; before the menu exists the request is kept in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);

			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	// Context menu group ids; RINGTONE, NOTIFICATION and ALARM also serve as permission request codes.
	private static final class ContextMenuMode {
		static final int RINGTONE = 1;
		static final int NOTIFICATION = 2;
		static final int ALARM = 3;
		static final int SHARE = 4;
		static final int TRACK_INFO = 6;
		static final int PLAY_AFTER_DOWNLOAD = 11;
		static final int DOWNLOAD = 12;
		static final int CANCEL_CACHE_DOWNLOAD = 13;
		static final int TRACK_PLAY = 14;
		static final int TRACK_RESTART = 15;
		static final int PAUSE = 16;
		static final int STOP = 17;
		static final int RESET_CACHE_PROGRESS = 18;
		static final int DELETE_CACHE = 19;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * The playlist built by the expander is set as the manager's current playlist before the
	 * service is started. The service is then asked to expand from the four track arrays into
	 * PLAYLIST_FILENAME and save afterwards, and the refresh progress is shown.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("net.mivorio.dev260045.app406724.Radio77519.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio77519_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_EXPANSION_PATH;

		expander.loadMode = Playlist.LoadMode.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		Playlist tempPlaylist = expander.build();
		Radio77519_PlaylistManager.setCurrentPlaylist(tempPlaylist);

		serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio77519_track_files);

		serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio77519_track_titles);

		serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio77519_track_descriptions);

		serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio77519_track_types);

		serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		stopRefreshAnimation();
	}

	/**
	 * The adapter is created once and later only given the new list. The scroll position is
	 * restored from preferences. A pending autoplay or refresh plays only when the service is
	 * stopped, or paused on another playlist, so a paused track from this same list is not
	 * restarted.
	 */
	private void setupPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio77519));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean isEqual = playlist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isEqual)) {
					playTrack(autoPlayTrack);
				}

				// The autoplay request is consumed even when nothing was started.
				autoPlayTrack = -1;
			} else {
				if (!refreshPending) {
					return;
				}
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean isEqual = playlist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isEqual)) {
					playTrack(0);
				}
			}

			refreshPending = false;
		}
	}

	/**
	 * The manager reuses a saved list younger than maxAgeMillis; 0 is passed when track info is
	 * being restored.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent(
				"net.mivorio.dev260045.app406724.Radio77519.PlaylistManager.action.LOAD", null,
				this, Radio77519_PlaylistManager.class);
		serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Priority is the playlist's mode, then the service's, then SEQUENTIAL; the null check on
	 * result always passes.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Updates the service and the playlist, then stores the enum name under "REPEAT_MODE" with a
	 * synchronous commit. The menu passes null text, so only the repeat button shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String enumValue = mode.name();
				editor.putString("REPEAT_MODE", enumValue);
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Both this playlist and the service's list get the mode, which may be a different playlist;
	 * the enum name is stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String enumValue = mode.name();
				editor.putString("PLAYLIST_MODE", enumValue);
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * A named preferences file, separate from the per-activity getPreferences file used for list
	 * state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The playlist is set on the manager before the service starts, so the SAVE request carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"net.mivorio.dev260045.app406724.Radio77519.PlaylistManager.action.SAVE", null,
				this, Radio77519_PlaylistManager.class);
		serviceIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio77519_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * NO_POSITION becomes 0, so an empty or unlaid list restores to the top.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstItem);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Acts only when the service plays this list. The title is set only when titleView is null, a
	 * position of -1 shows "0:00", and while playing progressUpdater is scheduled one second
	 * ahead.
	 */
	private void refreshPlaybackUi() {
		boolean isPlayingList = audioService != null
				&& isPlayingPlaylist();
		if (isPlayingList) {

			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				String currentTimeText;
				if (seekPosition != -1) {
					currentTimeText = TimeFormatter.format(seekPosition);
				} else {
					currentTimeText = "0:00";
				}

				setCurrentTime(currentTimeText);

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				String currentTimeText = "0:00";
				setCurrentTime(currentTimeText);
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A missing TelephonyManager counts as a phone, so only a confirmed PHONE_TYPE_NONE disables
	 * ringtones.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean result = manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return result;
	}

	/**
	 * Reschedules itself every 1000 ms while the service plays and stops by not reposting; it
	 * posts on the seek bar when present, else on the time view.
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
					String currentTimeText;
					if (position != -1) {
						currentTimeText = TimeFormatter.format(position);
					} else {
						currentTimeText = "0:00";
					}

					seekBar.setProgress(position);
					setCurrentTime(currentTimeText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					String currentTimeText;
					if (position != -1) {
						currentTimeText = TimeFormatter.format(position);
					} else {
						currentTimeText = "0:00";
					}
					setCurrentTime(currentTimeText);

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Play hands this list to the service and starts its current index, or 0 without a list. Prev
	 * and next go through the service only when it plays this list; otherwise they just move the
	 * selection and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
					getEventName();

					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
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
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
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
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and anything else
				// becomes SEQUENTIAL.
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null mode or no
				// playlist counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77519_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The control stub is inflated before the buttons are looked up, and the RecyclerView is set
	 * up before any playlist is shown. Saved state is then restored, and the playlist is built at
	 * once, requested from the manager, or awaited when the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77519_activity_title);

		ViewStub controlStub =
				(ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(View.NO_ID);
			View inflated = controlStub.inflate();
			if (inflated == null) {
				controlStub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppColors.getThemeId(this);
		}

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// A bundle without the key gives null, so every uri counts as new again.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				// A track-info fetch that was still running counts as pending, which forces a
				// fresh playlist load below.
				trackInfoPending = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(PC_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Only a fresh start reads the extra, so recreation does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
		}

		refreshPending = false;

		// When the manager is idle, an expandable playlist is loaded asynchronously and arrives by
		// broadcast; otherwise it is built here from the resource arrays and shown at once.
		if (!Radio77519_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio77519_track_types,
					R.array.Radio77519_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A cached playlist is reused for up to a day unless track info is being restored.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_EXPANSION_PATH;
				expander = expander
						.withResources(this, R.array.Radio77519_track_files,
								R.array.Radio77519_track_titles,
								R.array.Radio77519_track_descriptions,
								R.array.Radio77519_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();
				playlist = expander.build();

				setupPlaylistView();
			}
		} else {
			// The manager is already working. A fresh start recomputes the flags, and an expansion
			// in progress shows the refresh progress; the result arrives by broadcast after
			// onStart registers the receiver.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Radio77519_track_types,
								R.array.Radio77519_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Radio77519_PlaylistManager.isExpanding(this)) {
				stopRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display =
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Runs after the controls are inflated so the colored views exist.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's view is kept in trackInfoView for onPrepareDialog and for saving the
	 * scroll. Cancelling the waiting dialog cancels a running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;

		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog waitDialog = new ProgressDialog(this);
				waitDialog.setMessage(getString(R.string.getting_track_info));
				waitDialog.setIndeterminate(true);
				waitDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// With no task running, the cancel simply closes the dialog.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;

									trackInfoItem = null;

									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});

				dialog = waitDialog;

				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_TRACK_INFO) {
			// Each section is shown only when its text is non-empty, and an empty title falls back
			// to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView =
						(TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String displayedTitle = null;
					if (trackTitle != null && trackTitle.length() > 0) {
						displayedTitle = trackTitle;
					} else {
						displayedTitle = getString(R.string.track_has_no_title);
					}
					titleView.setText(displayedTitle);
				}

				final View artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine =
						trackInfoView.findViewById(R.id.artist_line);
				final TextView artistValue =
						(TextView) trackInfoView.findViewById(R.id.artist_text);

				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;

				if (hasArtist) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistValue != null) {
						artistValue.setText(trackArtist);
						artistValue.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistValue != null) {
						artistValue.setVisibility(View.GONE);
					}
				}

				final View albumHeading =
						trackInfoView.findViewById(R.id.album_heading);
				final View albumLine =
						trackInfoView.findViewById(R.id.album_line);
				final TextView albumValue =
						(TextView) trackInfoView.findViewById(R.id.album_text);

				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;

				if (hasAlbum) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumValue != null) {
						albumValue.setText(trackAlbum);
						albumValue.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumValue != null) {
						albumValue.setVisibility(View.GONE);
					}
				}

				final View yearHeading =
						trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearValue =
						(TextView) trackInfoView.findViewById(R.id.year_text);

				boolean hasYear = trackYear != null && trackYear.length() > 0;

				if (hasYear) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearValue != null) {
						yearValue.setText(trackYear);
						yearValue.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearValue != null) {
						yearValue.setVisibility(View.GONE);
					}
				}

				final View stcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				final View stcastLine =
						trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView stcastValue =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				boolean hasShoutcast = trackShoutcast != null && trackShoutcast.length() > 0;

				if (hasShoutcast) {
					if (stcastHeading != null) {
						stcastHeading.setVisibility(View.VISIBLE);
					}
					if (stcastLine != null) {
						stcastLine.setVisibility(View.VISIBLE);
					}
					if (stcastValue != null) {
						stcastValue.setText(trackShoutcast);
						stcastValue.setVisibility(View.VISIBLE);
					}
				} else {
					if (stcastHeading != null) {
						stcastHeading.setVisibility(View.GONE);
					}
					if (stcastLine != null) {
						stcastLine.setVisibility(View.GONE);
					}
					if (stcastValue != null) {
						stcastValue.setVisibility(View.GONE);
					}
				}

				final View descHeading =
						trackInfoView.findViewById(R.id.description_heading);
				final View descLine =
						trackInfoView.findViewById(R.id.description_line);
				final TextView descValue =
						(TextView) trackInfoView.findViewById(R.id.description_text);

				boolean hasDescription =
						trackDescription != null && trackDescription.length() > 0;

				if (hasDescription) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (descValue != null) {
						descValue.setText(trackDescription);
						descValue.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out; an earlier
							// scroll would be clamped to the old height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (descValue != null) {
						descValue.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
			// Starts the fetch for the item picked in the context menu: live streams use
			// MetadataTask unless the uri is lastBadHtml, assets use AssetInfoTask on an opened
			// descriptor, and other items use StreamInfoTask.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String uri = audioItem.uri;
					if (isNewUrl(uri)) {
						trackInfoItem = audioItem;

						MetadataTask.ResultListener streamListener = new Radio77519StreamInfoListener(this, audioItem);
						MetadataTask metadataFetchTask = new MetadataTask(streamListener);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[]{
								uri
						});
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					trackInfoItem = audioItem;

					TrackInfoCallback fileListener = new Radio77519TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
						trackInfoTask = assetInfoTask;

						try {
							String trackFilename = audioItem.uri;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder leaves the uri as is.
							String historyRootPath = playlist != null ? playlist.folder : null;
							if (historyRootPath != null) {
								if (!"".equals(historyRootPath)) {
									trackFilename = historyRootPath + "/" + trackFilename;
								}
							}
							AssetFileDescriptor descriptor = getAssets().openFd(trackFilename);

							assetInfoTask.execute(new AssetFileDescriptor[]{
									descriptor
							});
						} catch (IOException e) {
							e.printStackTrace();

							// If the asset cannot be opened, the info dialog still appears with
							// only title and description.
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Radio77519BlankInfoRunnable(this, audioItem));
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(fileListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{
								audioItem.uri
						});
					}
				}
			} else {
				// With no stored item there is nothing to fetch, so an error toast is posted
				// instead.
				if (handler != null) {
					handler.post(new Radio77519ErrorToastRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A running fetch is cancelled so its callback does not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while a fetch is pending, which onCreate uses to set trackInfoPending.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			// The scroll is read from the live view only while the dialog shows; otherwise the
			// bundle has no key and onCreate defaults to 0.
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString(PC_STATUS_TEXT, statusText);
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
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed: an EXPANDED status expands again and a SAVED
		// one reloads with a one-day limit; other statuses leave the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77519_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saved on every pause so setupPlaylistView can restore the scroll after recreation.
		saveListState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// The two flags keep a bind already in progress from playTrack from being repeated.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent serviceIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.START",
					null, this, AudioService.class);

			serviceIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);

			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// Stores whether binding started, so onStop unbinds only a connection that exists.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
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
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77519.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app406724.Radio77519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app406724.Radio77519.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app406724.Radio77519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app406724.Radio77519.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows the state the service is already in, if already bound, before any broadcast
		// arrives.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved only when the manager is not already saving or expanding, so two
		// writes never overlap.
		if (playlistExpandable && !Radio77519_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Either flag means a bind was requested and must be undone.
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

		// Dropped so no stale views are used; the setters look them up again.
		titleView = null;
		seekBar = null;

		// Any refresh progress ends when the activity stops.
		startRefreshAnimation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when needed. A progress request made before the menu
		// existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				stopRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu,
				false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		Playlist.RepeatMode repeatMode;
		String repeatModeText;
		Playlist.ShuffleMode shuffleMode;
		String shuffleModeText;
		switch (item.getItemId()) {
			// The three repeat items need a playlist; without one they fall through to super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					repeatModeText = null;
					setRepeatMode(repeatMode,
							repeatModeText);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					repeatModeText = null;
					setRepeatMode(repeatMode,
							repeatModeText);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					repeatModeText = null;
					setRepeatMode(repeatMode,
							repeatModeText);
					handled = true;
				} else {
					handled = false;
				}
				break;
			// The shuffle items apply the mode but stay unhandled, so super also receives them.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				shuffleModeText = null;
				setShuffleMode(shuffleMode,
						shuffleModeText);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				shuffleModeText = null;
				setShuffleMode(shuffleMode,
						shuffleModeText);
				handled = false;
				break;
			case R.id.goto_current_track:
				// Always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before the manager replaces the playlist.
				saveListState();
				expandPlaylist();
				getEventName();

				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}

				handled = true;

				break;
			case R.id.share: {
				String shareText = "";
				// With a loaded track, the share text is built from the service's now-playing
				// text, excluding the no_track string, plus the uri for a remote item; otherwise
				// it is built from this list's current item.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText = shareText + currentTrack.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						shareText = buildNowPlayingText(audioItem);
					}
				}
				// Example: nothing playing and no current index gives "", so the app name wrapped
				// in listening_to is shared.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppColors.getAppName(this, themeId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			default:
				handled = false;
				break;
		}

		// Unhandled items are passed to super, and its answer is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onItemClick(int itemIndex) {
		// A negative index from the adapter is ignored; any other index starts that track.
		if (itemIndex < 0) {
			return;
		}

		playTrack(itemIndex);

		getEventName();

		getActivityTitleForAnalytics();
	}
}
