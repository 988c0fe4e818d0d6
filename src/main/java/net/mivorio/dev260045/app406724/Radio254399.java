/*
 * Shows a radio-style playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService and a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or requested from the Radio254399_PlaylistManager service,
 * whose LOAD, EXPAND and SAVE results come back as local broadcasts to PlaylistManagerReceiver.
 * Both service connections, the receivers and the context menu all read and replace the shared
 * playlist field and keep it in step with the list the audio service holds. onStart binds both
 * services and registers the three receivers; onStop saves the playlist, unbinds and unregisters
 * them. Track info runs through dialog 3, a progress dialog whose preparation starts a lookup, and
 * then dialog 2, which shows the result.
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
 * Handles adapter row clicks and row context menus, and handles view clicks itself; onCreate
 * registers it as the click listener of the play, pause and stop buttons.
 */
public class Radio254399 extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
															PlaylistAdapter.ContextMenuListener,
															View.OnClickListener
{
	/**
	 * -1 means not yet resolved; onCreate fills it from AppColors.getThemeId, and the share paths
	 * pass it to AppColors.getAppName for the fallback text.
	 */
	int appIconId = -1;
	private static boolean resumable = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable queries it.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private int toolbarColor;
	/**
	 * Both fields are -1 when no sound request is pending. They hold the request across the
	 * permission dialog, the system settings screen and their callbacks. pendingRingtoneType holds
	 * the playlist position of the chosen track, because onContextItemSelected passes the item id
	 * into the ringtoneType parameter.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Mirrors the last text given to setTrackTitle. It is saved as "StatusText" and restored in
	 * onCreate, and the Stopped and now-playing handlers compare it with the no_track string.
	 */
	private String statusText;
	/**
	 * Both service references are null until their ServiceConnection reports a connection.
	 * onDestroy clears audioService.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set from the return value of bindService in onStart and set again on connection, so a second
	 * bind is skipped while one is pending.
	 */
	private boolean cacheBound;
	/**
	 * Cancelled and cleared in onStop so a running sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheTask;

		/* Brings the cache states of the playlist items in line with the files and the player. */
		final class CacheSyncTask extends AsyncTask
		{
			/**
			 * Must be set before execute; every step dereferences it.
			 */
			Radio254399 owner;

			@Override
			protected final void onCancelled()
			{
			}


			@Override
			protected final Object doInBackground(Object[] args)
			{
				boolean changed = false;
				// With no playlist or no cache service the task touches no item and returns false.
				if(owner.playlist == null || owner.audioCacheService == null)
				{
					if(owner.playlist != null)
					{
						final AudioCacheService cache = owner.audioCacheService;
					}
				}
				else
				{
					// saveOnDownloaded follows CacheSettings.isCacheEnabled and governs pinning.
					// deleteUnpinned follows isAutoDownloadEnabled and only gates the download of
					// queued items below.
					boolean saveOnDownloaded = CacheSettings.isCacheEnabled();
					boolean deleteUnpinned = CacheSettings.isAutoDownloadEnabled();
					if(owner.audioService != null)
					{
						int size;
						int idx;
						// When the service holds a different list, currentTrack is the
						// AudioItem.empty() placeholder, and the sameList checks below stop any
						// item here from taking a playback state.
						boolean sameList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
						AudioItem currentTrack = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
						size = owner.playlist.size();
						idx = 0;
						// A cancel stops the walk between items. Changes made before it stay, and
						// the partial result is still returned.
						while(idx < size && !isCancelled())
						{
							AudioItem item = owner.playlist.getItem(idx);
							if(item != null)
							{
								String fromUri = item.uri;
								boolean isCurrentTrack = item.isSameAs(currentTrack);
								// Only entries that the cache reports as downloaded are reconciled
								// here; the playback state of the current track is set further
								// down for every item.
								if(owner.audioCacheService.isDownloaded(fromUri))
								{
									CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
									// A pinned entry loses its pin when caching is off or its file
									// no longer exists under the cache path.
									if(cacheItem.pinned)
									{
										if(!saveOnDownloaded || !owner.isCachedFile(cacheItem.path))
										{
											owner.audioCacheService.setItemFlag(fromUri, false);
											changed = true;
										}
									}
									else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										// An unpinned DOWNLOADED entry becomes pinned if caching
										// is on and its file exists; otherwise it falls back to
										// NONE. For example, caching on with the file deleted
										// gives NONE.
										if(saveOnDownloaded && owner.isCachedFile(cacheItem.path))
											owner.audioCacheService.setItemFlag(fromUri, true);
										else
											owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
										changed = true;
									}
									// curState comes from the cacheItem fetched before the flag
									// and status updates above.
									CacheItem.CacheState curState = cacheItem.state;
									// Queued entries start downloading only when auto-download is
									// on, the item is downloadable and it is not a live stream.
									if(deleteUnpinned && curState == CacheItem.CacheState.QUEUED)
									{
										if(item.isDownloadable() && !item.type.isLiveStream())
											owner.audioCacheService.downloadFile(item.uri);
									}
									else if(curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING)
									{
										// A leftover PLAYING or STREAMING mark on any item that is
										// not the service's current track is reset to STOPPED.
										if(!sameList || !isCurrentTrack)
										{
											owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
								// The current track takes its state from the service: STREAMING or
								// PLAYING while playing, PAUSED while paused. Any other player
								// state leaves the entry as it is.
								if(sameList && isCurrentTrack)
								{
									if(owner.audioService.isPlaying())
									{
										if(owner.audioService.isStreaming())
											owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
										else
											owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
									else if(owner.audioService.isPaused())
									{
										owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
							idx++;
						}
					}
					else
					{
						// Without a bound audio service only the pin and unpin rules apply; no
						// item gets a playback state.
						int size = owner.playlist.size();
						int idx = 0;
						while(idx < size && !isCancelled())
						{
							AudioItem item = owner.playlist.getItem(idx);
							if(item != null)
							{
								String fromUri = item.uri;
								if(owner.audioCacheService.isDownloaded(fromUri))
								{
									CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
									if(cacheItem.pinned)
									{
										if(!saveOnDownloaded || !owner.isCachedFile(cacheItem.path))
										{
											owner.audioCacheService.setItemFlag(fromUri, false);
											changed = true;
										}
									}
									else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if(saveOnDownloaded && owner.isCachedFile(cacheItem.path))
											owner.audioCacheService.setItemFlag(fromUri, true);
										else
											owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
										changed = true;
									}
								}
							}
							idx++;
						}
					}
				}
				// Boxed because the raw AsyncTask passes Object to onPostExecute.
				return new Boolean(changed);
			}


			@Override
			protected final void onPostExecute(Object changed)
			{
				// Runs on the main thread. The whole adapter is notified, and only when the task
				// was not cancelled and at least one entry changed.
				boolean refresh = ((Boolean)changed).booleanValue();
				if(!isCancelled() && refresh && owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}

			CacheSyncTask()
			{
			}
		}

	private CacheListener cacheSession;
	private Playlist playlist;
	/**
	 * True when the list comes from the playlist manager rather than straight from resources. It
	 * decides whether onStop saves the list and whether onRestart reloads it, and it is kept in
	 * instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a configuration-change instance is retained and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshItem;
	/**
	 * Records a request for the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean refreshNeeded;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Overwritten by applyToolbarTint; themedColor is then derived from tintColor through the
	 * toolbar theme.
	 */
	private int tintColor = -536870913;
	private int themedColor = -536870913;
	/**
	 * serviceBinding is true from bindService until onStop, and serviceBound becomes true once
	 * connected. Together they stop onStart and playTrack from binding twice, and onStop unbinds
	 * if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * With these three false, onCreateItemContextMenu adds no sound entries, and the matching
	 * context cases do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	/**
	 * shareEnabled gates the share context entry; showShareAction decides whether the toolbar
	 * share item is shown or removed.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * True while the track-info dialog is up. It is cleared by the dialog's OK and cancel handlers
	 * and saved across restarts so the dialog can be rebuilt.
	 */
	boolean showingTrackInfo;
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" extra on a fresh start, and -1 means none.
	 * Whichever of onServiceConnected and refreshPlaylistView first has both a playlist and a
	 * service plays it and clears both fields.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	
	/**
	 * With -1 the tint is read from the text colour of the toolbar theme; if that attribute does
	 * not resolve (0), tintColor keeps its earlier value. themedColor is then derived from
	 * tintColor the same way. The tint goes onto the play, pause and stop icons as an SRC_IN
	 * filter and onto the title and time text.
	 */
	private void applyToolbarTint(int themeColor) {
		if (themeColor == -1) {
			int currentTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (currentTheme != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentTheme));
				tintColor = themeColor;
			}

		} else {
			tintColor = themeColor;
		}

		themedColor = tintColor;
		int currentTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (currentTheme != 0) {
			themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, currentTheme), tintColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tView = (TextView) findViewById(R.id.track_title);
		if (tView != null) {
			tView.setTextColor(tintColor);
		}

		tView = (TextView) findViewById(R.id.time_current);
		if (tView != null) {
			tView.setTextColor(tintColor);
		}

		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Runs on the main thread when the bind from onStart or playTrack completes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName serviceName, IBinder service) {
			// The binder carries a reference to the service; if get() yields null, audioService
			// stays null and the steps below that check it are skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerControls();
			// A paused service on this list makes the time label blink at once, before any state
			// broadcast arrives.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
				startTimeBlink();
			}
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty list that is the same playlist, its
				// instance replaces ours so both share one current index and state. A different
				// non-empty list is left alone. A null or empty one is replaced with ours.
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A specific track from the launch intent takes priority over autoPlayPending; the
				// return skips the track-0 fallback.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName serviceName) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Asks the manager service to load the JSON playlist, accepting a stored copy up to
	 * maxAgeMillis old. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter
	 * makes the receiver expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.action.LOAD", null,
			this, Radio254399_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio254399_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	
	/**
	 * PlaylistManagerReceiver applies this to every loaded or expanded playlist, so repeat goes
	 * back to OFF after each load.
	 */
	private Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	
	/**
	 * Gives the service a newly loaded list while keeping the track it is on. If the service's
	 * list is a different playlist, the method returns without handing it over. If it is the same
	 * playlist in another instance, the index of the service's current item is looked up in the
	 * new list and set as current. The service's player state is copied in either case.
	 */
	private void setPlaylistOnService(Playlist list) {
		if(audioService != null && list != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if(currentPlaylist != null)
			{
				Playlist.prepare();
				// The check is against the playlist field, which the receivers set to list just
				// before calling, so it asks whether the service already holds this exact list.
				if(!currentPlaylist.matches((Object) playlist))
				{
					if(!currentPlaylist.isSamePlaylist(list))
						return;
					int index = currentPlaylist.getCurrentIndex();
					// Follow the track the service is on, even if the list order changed
					if(index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							// Looks the item up first by the item itself and then by its uri. For
							// example, if the service is on the item with uri "b" and the
							// reordered list has "b" at 5, index becomes 5.
							index = list.indexOf(currentItem);
							if(index == -1)
								index = list.indexOf(currentItem.uri);
						} else
						{
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the list's current index
					// unchanged.
					if(list.isValidIndex(index))
						list.setCurrentIndex(index);
				}
				// Copied so the new list reports the same player state the service is in.
				list.playerState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.playerType = 3;
		}
	}
		

	
	/**
	 * Asks the manager service to write the current playlist to the JSON file. PLAYLIST_SAVED
	 * comes back and is ignored by the receiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.action.SAVE", null,
			this, Radio254399_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio254399_playlist.json");
		// The list travels through this static setter rather than the intent, and it is set before
		// the service is started.
		Radio254399_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}
	
	
	
	/**
	 * mode starts null, so the branch always runs. The order is the playlist's shuffle mode, then
	 * the service's, then SEQUENTIAL. A playlist whose shuffleMode is null returns null, and the
	 * service is not consulted.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode mode = null;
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
	 * Rebuilds the playlist from the track resource arrays through the manager service and saves
	 * it after expanding. PLAYLIST_EXPANDED or an ERROR_EXPANDING status later stops the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Radio254399_PlaylistManager.class);

		// The builder's output is stored as the manager's last playlist before the EXPAND intent
		// is sent, carrying the path, the modes and the activity class name as id.
		Playlist.PlaylistExpander working = new Playlist.PlaylistExpander(this);
		working.path = "Radio254399/radio_playlist_406724_260045_254399";
		working.loadMode = Playlist.LoadMode.AUTOMATIC;
		working.shuffleMode = getPlaybackMode();
		working.repeatMode = Playlist.RepeatMode.OFF;
		working.id = getClass().getName();
		Radio254399_PlaylistManager.setLastPlaylist(working.build());

		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio254399_track_files);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio254399_track_titles);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio254399_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio254399_track_types);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio254399_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}
	/**
	 * E.g. title "Song", album "A", artist "B", no year, no web uri gives "Song (A, B)". Without a
	 * title the uri alone is used. A non-empty text is wrapped in the listening_to string; an
	 * empty one stays empty.
	 */
	private String nowPlayingText(AudioItem item) {
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasYear;
		String songInfo;
		String artist;
		String album;
		String year;
		String nowPlayingText = "";
		if (item != null) {
			songInfo = item.title;
			if (songInfo != null && songInfo.length() > 0) {
				album = item.album;
				artist = item.artist;
				year = item.year;
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;

				// A year joins with a comma only after an album or artist. With title "Song" and
				// only year "Y" the result is "Song (Y)"; with only artist "B" it is "Song (B)".
				if (hasAlbum || hasArtist || hasYear) {
					songInfo += " (";
					if (hasAlbum) {
						songInfo += album;
						if (hasArtist) {
							songInfo += ", " + artist;
						}

						if (hasYear) {
							songInfo += ", " + year;
						}
					} else if (hasArtist) {
						songInfo += artist;
						if (hasYear) {
							songInfo += ", " + year;
						}
					} else if (hasYear) {
						songInfo += year;
					}

					songInfo += ")";
				}

				// Remote items get their uri appended after a space, so they can be shared with
				// their address.
				if (item.isRemote()) {
					if (songInfo.length() > 0) {
						songInfo += " ";
					}

					songInfo += item.uri;
				}
				nowPlayingText = songInfo;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}
	
	/**
	 * Below API 23 no special grant exists, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}
	/**
	 * Stores the pending pair and asks for confirmation. On OK the system write-settings screen
	 * for this package opens with request code 50, and onActivityResult resumes from there. Any
	 * other button or a cancel clears the pending pair.
	 */
	private void requestWriteSettings(int requestCode, final int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		DialogInterface.OnClickListener writeSettingsCallback = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// The same listener serves both dialog buttons, so which tells them apart; -1 is
				// the positive button.
				switch (which) {
					case -1 :
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
						startActivityForResult(settingsIntent, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;

				}
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), writeSettingsCallback, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}
	
	
	/**
	 * requestCode 1, 2 or 3 selects ringtone, notification or alarm, and ringtoneType carries the
	 * track position. When storage permission is missing, the request goes out either after a
	 * rationale dialog or at once, and onRequestPermissionsResult finishes it from the pending
	 * fields. When permission is already held, the sound is set at once and the pending pair is
	 * cleared.
	 */
	private void setSoundWithPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		// The pending pair is stored first because the permission result arrives asynchronously
		// and only carries the request code.
		if (ContextCompat.checkSelfPermission(this, Manifest
				.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest
					.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener actionCallback = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -1 :
								ActivityCompat.requestPermissions(Radio254399.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;

							case -2 :
							default :
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;

						}
					}
				};
				DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), actionCallback, cancelCallback);
				return;
			}

			/*
			 * You can directly ask for the permission. The registered
			 * callback function will be called asynchronously.
			 */
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		} else {
			// Codes other than 1, 2 or 3 set nothing but still clear the pending pair.
			switch (requestCode) {
				case 1 :
					setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2 :
					setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3 :
					setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;

			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * position indexes the playlist. The checks run in order: storage mounted, a playlist present,
	 * a valid item, not a live stream, and for ringtones a device with a phone radio. Only when
	 * all pass are the item, its folder and the type handed to SetRingtoneService.
	 */
	private void setAsSound(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if(item != null)
				{
					// Each refusal shows a long toast naming the sound type, from
					// getSoundTypeName, so nothing is sent to the service.
					if(item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else
					if(!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * Creates the adapter the first time and swaps the playlist into it afterwards, then scrolls
	 * to the row stored by saveTrackPosition (0 if none).
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if(recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio254399);

				recyclerView.setAdapter(adapter);
			} else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if(layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			// Auto-play needs both the playlist and the service. If the service is missing the
			// request stays pending for onServiceConnected.
			if(playlist != null && audioService != null)
				if(autoPlayTrack >= 0)
				{
					boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// && binds tighter than ||, so playback starts when the service is stopped, or
					// paused on some other list. If it is playing, or paused on this list, the
					// request is dropped but still cleared.
					if(audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else
				if(autoPlayPending)
				{
					boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
						playTrack(0);
					autoPlayPending = false;
				}
		}
	}
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE :
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION :
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM :
				typeName = getString(R.string.alarm_sound);
				break;

			default :
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}
	
	/**
	 * Polls the service once a second and reschedules itself only while the service reports
	 * playing, so the loop ends on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			AudioService service = audioService;
			// The seekbar is looked up lazily because onStop clears the field.
			if (service != null && progressBar == null) {
				progressBar = (SeekBar) findViewById(R.id.seekbar);
			}
			if (service != null &&  progressBar != null) {
				int seekPosition = service.getPosition();
				// -1 means no position; the bar gets -1 and the label shows "0:00". Otherwise, for
				// example, TimeFormatter formats the position for the label.
				if (seekPosition != -1) {
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					progressBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				// Posting through the seekbar ties the callback to that view's message queue;
				// without a seekbar the time label is used instead.
				if (service.isPlaying()) {
					progressBar.postDelayed(progressUpdater, 1000L);
				}
			} else if (service != null) {
				int seekPosition = service.getPosition();
				if (seekPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					setCurrentTimeText("0:00");
				}

				if (service.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}

		}
	};
	
	/**
	 * Clears both the bar and the time label, and looks the bar up again if onStop cleared it.
	 */
	private void resetProgressBar() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (progressBar != null) {
			progressBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Both buttons get the same listener, so callers switch on which (-1 positive, -2 negative).
	 * Back or touch-outside goes to cancelCallback.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener actionCallback, DialogInterface.OnCancelListener cancelCallback) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, actionCallback).setNegativeButton(android.R.string.cancel, actionCallback).setOnCancelListener(cancelCallback).create().show();
	}
	
	
	/**
	 * Ids other than those handled below are ignored, as are null views.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.stop :
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.pause :
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.play :
					if (audioService != null) {
						// Play first hands the service this playlist, then sends PLAY with the
						// list's current index (0 with no playlist) and player type 3.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				// Previous and next go to the service only when it holds this list. Otherwise they
				// just move the local cursor and redraw the rows without playing, and without a
				// playlist they show a toast.
				case R.id.prev :
					if (isPlaylistActive()) {
						startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next :
					if (isPlaylistActive()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle :
					// Toggles between SEQUENTIAL and SHUFFLE based on getPlaybackMode; any other
					// mode, including null, switches to SEQUENTIAL.
					if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat :
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
					// default when there is no playlist or its mode is null.
					Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatModeDefault();
					switch (mode) {
						case OFF :
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK :
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS :
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

					}
					break;

			}
		}
	}

	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The share item is either pinned to the toolbar or removed. The refresh item is kept only
	 * when refreshNeeded, and a spinner requested earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		// refreshItem is kept for the spinner helpers; it is null whenever the item was removed.
		if(refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(progressPending)
				startRefreshAnimation();
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	
	/**
	 * With no refresh item yet, the request is remembered in progressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}

	}

	/**
	 * Always clears progressPending, so a stop also cancels a spinner that has not been shown yet.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Saves the track-info dialog state, the pending lookup item, the refresh flags and the status
	 * line. onCreate restores them, since onRestoreInstanceState only calls super.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored trackInfoScrollY is not saved.
		if(showingTrackInfo && trackInfoView != null)
		{
			View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
			if(trackInfoScroll != null)
			{
				trackInfoScrollY = trackInfoScroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio254399_activity_title);
	}
	
	
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return ("Radio").toLowerCase() + "_event";
	}

	
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Delegates to the shared helper with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	/**
	 * Marks that this instance is being carried across a configuration change; onPause resets the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	protected void onUserLeaveHint() {
	}
	
	
	/**
	 * Negative positions are ignored, so only a real row starts playback.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Moves the playlist cursor even without a service, but sends PLAY only when the adapter has
	 * an item at that index and the service is known.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the view reference makes updatePlayerControls look it up again and reload
			// the title from the service.
			trackTitleView = null;
			// Reuses the play intent for binding if no connection exists yet; otherwise the
			// controls are refreshed at once.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else
			{
				updatePlayerControls();
			}
		}
	}
	
	/**
	 * One Toast is kept and reused, so a new message replaces the one on screen rather than
	 * queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Called when a lookup finishes; the work is posted to the handler so the dialogs change on
	 * the main thread. The progress dialog 3 is removed before dialog 2 is shown with the new
	 * fields and the scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfoFields(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
	}
	
	/**
	 * The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and the item id carries the row position; onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also needs a phone radio, matching the check in setAsSound.
			if(ringtoneEnabled && hasCellularRadio())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if(notificationSoundEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmSoundEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Applies the manager service's replies. A load or an expand replaces the playlist with the
	 * manager's last list and syncs the service; not-loaded triggers an expand; an error stops the
	 * spinner when it came from expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist is replaced, so it compares the service's list
				// with the old list; the shuffle mode read next also comes from the old list.
				boolean servicePlaylistUpdateNeeded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist updatedPlaylist = Radio254399_PlaylistManager.getLastPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistOnService(playlist);
					refreshPlaylistView();
					// The loaded list is saved straight back; the PLAYLIST_SAVED reply is ignored.
					savePlaylist();
					if (servicePlaylistUpdateNeeded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlayerControls();
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
						startTimeBlink();
					}
				}

			} else if ("net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no stored list to load, the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean servicePlaylistUpdateNeeded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist updatedPlaylist = Radio254399_PlaylistManager.getLastPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistOnService(playlist);
					refreshPlaylistView();
					if (servicePlaylistUpdateNeeded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if(!"net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					// Only an expand failure needs the spinner stopped; load and save failures
					// leave the screen as it is.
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
	/**
	 * Exactly one of play and pause is visible. Pause shows only when havePlayer is true and the
	 * service holds this list.
	 */
	private void updatePlayPauseButtons(boolean havePlayer) {
		boolean isPlaying = havePlayer && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * True only when the service is bound and holds the same playlist as this screen. The
	 * broadcast receiver and control updates ignore the service otherwise.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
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
	
		
	/**
	 * Does nothing unless the service holds this list. The progress loop starts here when playback
	 * is already running, such as after a rebind.
	 */
	private void updatePlayerControls() {
		if (audioService != null && isPlaylistActive()) {
			if(audioService.hasTrack())
			{
				// The title is fetched only when the view reference was cleared by playTrack or
				// onStop, so a text set by a broadcast is not overwritten on each call.
				if(trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int seekPosition = audioService.getPosition();
				setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				if(audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			} else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	private void startTimeBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}
	/**
	 * Leaves the label visible, so a stop in the middle of a blink does not leave the time hidden.
	 */
	private void stopTimeBlink() {
		if (blinkHelper != null && timeCurrentView != null) {
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Each tick flips the time label between visible and invisible.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility((blinkState) ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}

		}
	});

	/**
	 * metadataTask is the running track-info lookup. pendingItem is the item it was started for;
	 * it is saved as "GettingTrackInfo" and cleared when the lookup ends or is cancelled.
	 */
	TrackInfoTask metadataTask;
	AudioItem pendingItem;
	/**
	 * volatile so a value written off the main thread is seen by the main thread. isNewHtml
	 * compares a uri against it.
	 */
	volatile String lastHtml;
	/**
	 * On connection the shared cache file is selected first, then the load of this screen's cache
	 * is requested.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName serviceName, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.requestLoad("Radio254399_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName serviceName) {
			// Disconnection clears the bound flag and the session reference.
			cacheBound = false;
			cacheSession = null;
		}
	};
	// Called by the track-info helpers Radio254399TrackInfoCallback and Radio254399BlankInfoRunnable
	static void clearTrackInfo(Radio254399 r) {
		r.metadataTask = null;
		r.pendingItem = null;
	}

	/**
	 * Resets the saved scroll so the next dialog opens at the top.
	 */
	static void updateTrackInfoView(Radio254399 r) {
		r.trackInfoScrollY = 0;
	}

	static void dismissTrackInfoProgress(Radio254399 r) {
		r.supportInvalidateOptionsMenu();
	}

	/**
	 * Builds the dialog fields. A non-empty stream song title follows the item title after two
	 * line separators, and the listener and bitrate lines form the shoutcast block. Artist, album
	 * and year are always emptied, so those sections stay hidden.
	 */
	private void setTrackInfoFields(AudioItem pendingItem, TrackInfo2 trackInfo) {
		String shoutcastInfo;
		// The check against TrackInfo2.empty() is by reference, so it only recognises that exact
		// instance as empty.
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String lineEnding = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? pendingItem.title + lineEnding + lineEnding + trackInfo.getSongTitle() : pendingItem.title;
			shoutcastInfo = getString(trackInfo.online != 0
																			 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								   + lineEnding + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
								   + lineEnding + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
								   + lineEnding + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
								   + lineEnding + getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = pendingItem.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = pendingItem.description;
	}
	
	
	/**
	 * A bkColor of -1 leaves the control bar background as it is. primaryColor goes to
	 * applyToolbarTint, where -1 means use the theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int bkColor, int primaryColor) {
		if (bkColor != -1) {
			toolbarColor = bkColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTint(primaryColor);
	}
	
	
	private void setCurrentTimeText(String timeStr) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeStr);
		}

	}
	/**
	 * True for a non-null uri that differs from lastHtml. A live stream whose uri equals lastHtml
	 * skips the metadata fetch and shows empty info.
	 */
	private boolean isNewHtml(String currentHtml) {
		return currentHtml != null && !currentHtml.equals(lastHtml);
	}

	/**
	 * True only with a bound cache service, a non-empty path and an existing file at the path the
	 * service resolves.
	 */
	private boolean isCachedFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
	}
	
	/**
	 * statusText is updated even when the view is missing, so the text still survives in instance
	 * state.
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
	 * Sets the mode on this playlist and on the service's list (these may be one object) and
	 * stores its name under "PLAYLIST_MODE". The menu passes null for the message, so it shows no
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String popupMessage) {
		Playlist.ShuffleMode newShuffle = shuffleMode;
		if (playlist != null) {
			playlist.shuffleMode = newShuffle;
		}

		Playlist listToUse = audioService != null ? audioService.getPlaylist() : null;
		if (listToUse != null) {
			listToUse.shuffleMode = newShuffle;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffle.name());
				editor.commit();
			}
		}

		if (popupMessage != null && popupMessage.length() > 0) {
			showToast(popupMessage);
		}

	}

	
	/**
	 * The service gets the new mode through its setter, the playlist directly. The name is stored
	 * under "REPEAT_MODE"; getRepeatModeDefault does not read it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String popupMessage) {
		Playlist.RepeatMode newRepeat = repeatMode;
		if (audioService != null) {
			audioService.setRepeatMode(newRepeat);
		}

		if (playlist != null) {
			playlist.repeatMode = newRepeat;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeat.name());
				editor.commit();
			}
		}

		if (popupMessage != null && popupMessage.length() > 0) {
			showToast(popupMessage);
		}

	}
	/**
	 * Filled by setTrackInfoFields or restored in onCreate, and read by onPrepareDialog; a null or
	 * empty value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Stores the first fully visible row for refreshPlaylistView, plus the player state and
	 * current index of the playlist.
	 */
	private void saveTrackPosition() {
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, such as an empty list; 0 is stored instead.
			if (firstVisibleIndex == -1) {
				firstVisibleIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}

		}
	}


	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * A named file rather than the activity's own preferences, so the shuffle and repeat modes are
	 * shared with any other code that opens the same file.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. If the grant is
	 * now there and a request is pending, the sound flow resumes at the storage check; otherwise
	 * the pending pair is cleared.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
					}

				}
				else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * The item id is the row position set in onCreateItemContextMenu and the group id is the
	 * action. Cases that break rather than return end at the analytics calls below and return
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info only stores the item and shows progress dialog 3; onPrepareDialog starts the
		// lookup.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					pendingItem = selectedItem;
					showDialog(3);
				}
			}
			return true;
		}

		// The sound cases need the system write-settings grant before the storage permission
		// check.
		switch (groupId) {
			case 1 :
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, itemId);
					} else {
						requestWriteSettings(1, itemId);
					}
				}
				return true;

			case 2 :
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, itemId);
					} else {
						requestWriteSettings(2, itemId);
					}
				}
				return true;

			case 3 :
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, itemId);
					} else {
						requestWriteSettings(3, itemId);
					}
				}
				return true;

			case 4 :
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							String nowPlayingText = nowPlayingText(selectedItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppColors.getAppName(this, appIconId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
				return true;

			// Download-then-play builds a PLAY intent for the service with the track index, the
			// playlist id, the manager's action prefix and a load intent, and wraps it so the
			// cache can fire it once the download finishes.
			case 11 :
				{
					if (playlist == null) {
						return true;
					}
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
						return true;
					}
					// Each PendingIntent gets its own request code from RequestCodes.next(), so
					// the play intent and the load intent are held as separate PendingIntents.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio254399_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
					}
					// The load intent lets the service that receives PLAY reload this screen's
					// JSON playlist.
					Intent loadIntent = Radio254399_PlaylistManager.buildLoadIntent(this, "Radio254399_playlist.json");
					playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// Download first, then start playback when the download is done
					if (audioCacheService != null) {
						audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
					} else {
						Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
						downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(downloadIntent);
					}
				}
				break;

			// Download only. The bound cache service is used when available; otherwise a DOWNLOAD
			// intent with autoplay off starts it.
			case 12 :
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(selectedItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;

			case 13 :
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				return true;

			// Both ids simply play the chosen row.
			case 14 :
			case 15 :
				playTrack(itemId);
				break;

			// Pause and stop act only on the row the service is currently playing from this list;
			// other rows are ignored.
			case 16 :
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;

			case 17 :
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;

			// On the current row the service also resets playback. On any row the cache progress
			// goes back to 0, and the rows are redrawn only when something changed.
			case 18 :
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			// Delete uses the bound cache service when available and falls back to a DELETE
			// intent.
			case 19 :
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(selectedItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", selectedItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;

			default :
				return super.onContextItemSelected(item);
		}

		// Reached only by cases that break out of the switch.
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}


	/**
	 * Builds the controls and the list, restores saved state, then obtains the playlist. While the
	 * manager is not expanding, an expandable list is loaded through the manager and a plain one
	 * is built from resources and shown at once. While it is expanding, the spinner is started and
	 * the result is awaited.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio254399_activity_title);

		// The control bar is a ViewStub inflated with the radio layout; a failed inflate hides the
		// stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			int stubLayoutId = R.layout.radio_controls;


			stub.setLayoutResource(stubLayoutId);

			stub.setInflatedId(-1);
			View stubInflated = stub.inflate();
			if (stubInflated == null) {
				stub.setVisibility(View.GONE);
			}
		}


		// statusSet records that a track-info dialog or lookup was restored; it makes the load
		// below accept any stored age.
		boolean statusSet = false;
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


		int filesId = R.array.Radio254399_track_files;
		int titlesId = R.array.Radio254399_track_titles;
		int descriptionsId = R.array.Radio254399_track_descriptions;
		int trackTypesId = R.array.Radio254399_track_types;

		if (appIconId == -1) {
			appIconId = AppColors.getThemeId(this);
		}

		// Restores what onSaveInstanceState wrote. The dialogs come back through onCreateDialog
		// and onPrepareDialog using these fields.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			statusSet = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				statusSet = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			// Read only on a fresh start, so a rotation does not replay the launch request.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Asks whether the manager service is still expanding from an earlier run. If so, its
		// broadcast will deliver the list and nothing is loaded here.
		boolean maybeLoadingFromPlaylistManager = Radio254399_PlaylistManager.isExpanding(this);
		if(!maybeLoadingFromPlaylistManager)
		{
			// Decides from the track type and file arrays whether the list needs the manager.
			playlistExpandable = Playlist.isExpandable(this, trackTypesId, filesId);
			if(playlistExpandable)
			{
				refreshNeeded = true;
				// 86400000 ms is 24 hours. A restored dialog or lookup passes 0 instead.
				loadPlaylist(!showingTrackInfo && !statusSet ? 86400000L : 0L);
			} else
			{
				// A non-expandable list is built straight from the four resource arrays, with
				// shuffle taken from getPlaybackMode and repeat OFF.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio254399/radio_playlist_406724_260045_254399";
				Playlist.PlaylistExpander loaded = builder.withResources(this, filesId, titlesId, descriptionsId, trackTypesId);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getPlaybackMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, trackTypesId, filesId);
				refreshNeeded = playlistExpandable;
			}
			// The check is repeated, and the spinner starts only if the manager is still expanding
			// at this point.
			if(Radio254399_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the rotation at creation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();
		applyToolbarTint(-1);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown during a lookup;
	 * other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;

		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dlg = builder.create();
				break;

			// Cancelling the progress dialog cancels the running lookup and removes the dialog, so
			// the next request builds a fresh one.
			case 3 :
				dlg = new ProgressDialog(this);
				((ProgressDialog) dlg).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dlg).setIndeterminate(true);
				((ProgressDialog) dlg).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}

					}
				});
				break;

			default :
				dlg = super.onCreateDialog(id);
				break;

		}

		return dlg;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup so it cannot call back into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	


	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * Returns true for handled items. The shuffle items are applied but not marked handled, so
	 * they are also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.refresh :
				saveTrackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			// Shuffle choices from the menu set the mode without a toast.
			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.goto_current_track :
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			// Builds share text from the service's now-playing text, or else from the list's
			// current item, or else from the app name.
			case R.id.share :
				{
					String nowPlayingText = "";
					if (audioService != null && audioService.hasTrack()) {
						String trackTitle = audioService.getNowPlayingText();
						// The no_track string is itself a placeholder, so it is not shared as a
						// title.
						if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
							nowPlayingText = getString(R.string.listening_to, trackTitle);
						}

						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null && currentTrack.isRemote()) {
							if (nowPlayingText.length() > 0) {
								nowPlayingText += " ";
							}

							nowPlayingText += currentTrack.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						// Used only when the service has no track; nowPlayingText here is the
						// method, which returns an empty text for an item with no title or uri.
						nowPlayingText = nowPlayingText(playlist.getCurrentItem());
					}

					if (nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.listening_to, AppColors
								.getAppName(this, appIconId));
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

					startActivity(shareIntent);
					processed = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;

		}

		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				processed = true;
			}
		}

		return processed;
	}

	
	/**
	 * Saves the scroll row and playback position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveTrackPosition();
		retainingInstance = false;
	}
	/*   This method is called once before showing the Dialog
	 * and again before each time it is made visible.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

		// Case 2 fills the info view from the fields. Case 3 starts the lookup for pendingItem, or
		// posts an error toast when it is null.
		switch (id) {
			case 2 :
				// Each section has a heading, a divider line and a text; all three show when the
				// text is non-empty and are gone otherwise.
				if (showingTrackInfo && trackInfoView != null) {

					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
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

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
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
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Posted so the scroll is applied after the dialog lays out, which
							// restores the offset from before a restart.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});

							}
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
				}
				break;

			case 3 :
				final AudioItem currentItem = pendingItem;
				if (currentItem != null) {
					// Live streams use MetadataTask, but only for a uri that differs from
					// lastHtml; a repeat uri shows empty info at once.
					if (currentItem.type.isLiveStream()) {
						if (isNewHtml(currentItem.uri)) {
							pendingItem = currentItem;
							MetadataTask task = new MetadataTask(new Radio254399StreamInfoListener(this, currentItem));
							metadataTask = task;
							task.execute(new String[]{currentItem.uri});
							break;
						}
						showTrackInfo(currentItem, TrackInfo2.empty());
						break;
					}
					pendingItem = currentItem;
					TrackInfoCallback callback = new Radio254399TrackInfoCallback(this, currentItem);
					// Asset items are read from an AssetFileDescriptor, and other items by uri
					// through StreamInfoTask.
					if (currentItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						metadataTask = task;
						try {

							String fullPath = currentItem.uri;
							// A non-empty playlist folder becomes a prefix: folder "F" and uri
							// "a.mp3" give "F/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fullPath = folder + "/" + fullPath;
							}

							AssetFileDescriptor fd = getAssets().openFd(fullPath);
							task.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException ioe) {
							// When the asset cannot be opened, the lookup state is cleared and
							// blank info is posted, so the dialog still appears.
							ioe.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio254399BlankInfoRunnable(this, currentItem));
							}
						}

						break;
					}
					StreamInfoTask task = new StreamInfoTask(callback);
					metadataTask = task;
					task.execute(new String[]{currentItem.uri});
					break;
				}

				// With no pending item there is nothing to look up; only a toast is posted.
				if (handler != null) {
					handler.post(new Radio254399ErrorToastRunnable(this));
				}
				break;

		}
		return;
}

	/**
	 * Codes 1 to 3 are those passed to requestPermissions by setSoundWithPermission. On a grant,
	 * the track stored in pendingRingtoneType is set as the matching sound type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every code, granted or not, including codes handled by the superclass.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	/**
	 * On return to the screen, an expandable list is refreshed according to the manager's stored
	 * status: EXPANDED triggers a new expand, SAVED a load accepting copies up to 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio254399_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();

	}
	/**
	 * Binds both services and registers the three local receivers; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Read on every start so a changed preference applies after returning.
		playerType = PodcastPreferences.getPlayerType(this);
		// The bind intent carries the START action and player type 3, so the service is created
		// ready for this screen if it is not running yet.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startServiceIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null,
				this, AudioService.class);
			startServiceIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);

			bindService(startServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's return value, so a failed bind is tried again on the next
		// start.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop nulls it
		// after unregistering.
		if (audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter(
				"net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction(
				"net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction(
				"net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction(
				"net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
			audioIntentFilter
			.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
				"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
			.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter(
				"net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction(
				"net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction(
				"net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction(
				"net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("net.mivorio.dev260045.app406724.Radio254399.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}
		// Refreshes the buttons and time for a service that is already connected; otherwise the
		// connection callback does it later.
		updatePlayerControls();
	}
	
	/**
	 * Saves an expandable list unless the manager is saving or expanding, cancels the cache sync,
	 * unbinds both services and unregisters the receivers. The cached views are cleared so they
	 * are looked up again on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is busy, since saving the list then could overlap its own save
		// or expand.
		if (playlistExpandable && !Radio254399_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// serviceBinding is included because a bind still in progress also has to be released.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next updatePlayerControls reloads the title from the service and the
		// seekbar is looked up again.
		trackTitleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}
	
	
	/**
	 * Updates the controls from the audio service's broadcasts. Every broadcast is ignored while
	 * the service holds another list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive()) {
				return;
			}
			if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name, so the service must send one of
				// the PlayerState names.
				AudioService.PlayerState playerState = AudioService.PlayerState
				.valueOf(state);

				switch (playerState) {
					case Playing :
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					// A stop resets the bar and time, and clears the title unless it already shows
					// the no_track text.
					case Stopped:
						resetProgressBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Paused :
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					// Preparing shows the upcoming title and the pause button, and zeroes the
					// progress before any position arrives.
					case Preparing :
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();
						if(progressBar != null)
							progressBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					default :
						break;

				}

				// Redraws every row after any state change, so per-row playback indicators follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
				if(progressBar != null)
				{
					// A missing position defaults to 0, shown as the formatted start time.
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));

				} else
				{
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no_track placeholder. A real text that arrives while the
				// service is stopped and another text is shown blanks the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if (!"net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
				// Error broadcasts replace the title with the message, if one was sent;
				// TRACK_CHANGED broadcasts are not acted on.
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}
	
	
	
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
