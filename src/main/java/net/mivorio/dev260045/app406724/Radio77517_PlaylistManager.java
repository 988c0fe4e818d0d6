/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so other components can poll it through the
 * static getters without binding to the service. A successful load or expand stores its result in
 * the static currentPlaylist, which save and expand later read, and also hands it to AudioService.
 * Cancel requests are caught in onStartCommand on the main thread and set flags that
 * onHandleIntent checks after each long step.
 */
package net.mivorio.dev260045.app406724;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio77517_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "net.mivorio.dev260045.app406724.Radio77517.PlaylistManager.";
	/**
	 * The setStatus writer and the static getStatus reader must use the same file and key, or
	 * polling callers only ever see UNKNOWN.
	 */
	static final String PLAYLIST_MANAGER_PREFS_NAME = "net.mivorio.dev260045.app406724.Radio77517.PlaylistManager";
	static final String STATUS_PREF_KEY = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406724.PlaylistManager.extra.";
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the playlist outlives this service instance between intents; LOAD and EXPAND set
	 * it, EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private LocalBroadcastManager broadcastManager;

	public Radio77517_PlaylistManager() {
		super("Radio77517_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; a stored name that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus managerStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(STATUS_PREF_KEY)) {
				managerStatus = PlaylistStatus.valueOf(pref.getString(STATUS_PREF_KEY, 
																	  PlaylistStatus.UNKNOWN.name()));
			}
		}
		return managerStatus;
	}

	/**
	 * For example, a persisted "EXPANDING" makes this true, while "FRESH" or an absent key makes
	 * it false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Radio77517_PlaylistManager.class);
		load.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		// With 0 the staleness test in loadPlaylist is skipped, because it only applies when
		// max_age_millisecs > 0.
		long maxage = 0; // 0 == always re-load the playlist if it exists
		load.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, maxage);
		return load;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is the one writing the file, so it is left running; the
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int startFlags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, startFlags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// supplies 0.
			long max_age_millisecs = intent.getLongExtra(
														 PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
														 86400000L); // one day
			if (filename != null && ! "".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, max_age_millisecs);
				// Checked after the load because a CANCEL can arrive while loadPlaylist is
				// running; a cancelled load then becomes CANCELLED_LOADING even if a playlist was
				// read.
				if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Broadcast the PLAYLIST_LOADED action.
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, because LocalBroadcastManager delivers later on the
						// main thread, so receivers that call getCurrentPlaylist see the new
						// playlist.
						currentPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
						broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Status is whatever loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING), so
					// receivers can tell the cases apart.
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
					broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Get the currently loaded playlist, if any.
			Playlist existing = Radio77517_PlaylistManager.currentPlaylist;
			if (existing == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String existingId = (existing != null ? existing.id : null);
			// Each resource id defaults to 0 when missing, and getStringArray throws
			// Resources.NotFoundException for an id that does not exist, so callers must supply
			// all four arrays.
			int filesResourceId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
			int titlesResourceId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
			int descriptionsResourceId =
				intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResourceId =
				intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
			// A null or empty filename turns saving off.
			boolean save = (filename != null && ! "".equals(filename)
							&& intent.getBooleanExtra(
													  PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, (existing != null ? existing.id : null));
				return;
			} else if (existing != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expanded playlist keeps the existing id and title, and the metadata
					// copied below, so only its tracks change.
					this.playlistExpander = new Playlist.PlaylistExpander(existing.id, existing.title);
					if (this.playlistExpander != null) {
						String[] files = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						Playlist.PlaylistExpander expander = this.playlistExpander;
						expander.author = existing.author;
						expander.description = existing.description;
						expander.imageUrl = existing.imageUrl;
						expander.link = existing.link;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after expand because cancel() may be called from onStartCommand or onDestroy
			// while expand is running.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, existingId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist; currentPlaylist is replaced only
				// below.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					// Broadcast the PLAYLIST_EXPANDED action.
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
				// ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, existingId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; if no load or expand has set it, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	/**
	 * error starts true and is cleared only after save returns and the SAVED broadcast is sent. A
	 * null playlist, a null or empty filename and an IOException all end as ERROR_SAVING with an
	 * error broadcast. The loader is stored in the field so onStartCommand and onDestroy can reach
	 * it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns a playlist only when the status ends as FRESH. In every other case it returns null
	 * and leaves STALE, NOT_FOUND, ERROR_LOADING, or for a cancelled load still LOADING.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before load, so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING; a failed one
				// sets ERROR_LOADING.
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (! playlistLoader.isCancelled()) {
					long age = now - playlistLoader.timestamp;
					// Example: max 86400000 with a file timestamp 90000000 ms before now gives age
					// 90000000 > max, so STALE. A timestamp in the future gives a negative age and
					// is also STALE.
					if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit() writes synchronously, so a getStatus call in this process made after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(STATUS_PREF_KEY, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the current status, so callers set the failure or cancel
	 * status first, as each call site here does. Filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
