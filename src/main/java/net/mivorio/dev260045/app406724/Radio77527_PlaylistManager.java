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

/**
 * IntentService runs ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE one at a time on its worker
 * thread. ACTION_CANCEL is handled in onStartCommand instead, so it is not queued behind them.
 * Status is kept in shared preferences so the static queries can read it from any context.
 */
public class Radio77527_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406724.Radio77527.PlaylistManager.";
	// Action to load (i.e. read and parse) a playlist from a file. Its extras are:
	// EXTRA_FILENAME, and EXTRA_MAX_AGE_MILLISECS.
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	// Action to expand the current playlist. Its extras are: EXTRA_FILES_RES_ID,
	// EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, and EXTRA_TRACK_TYPES_RES_ID, EXTRA_FILENAME,
	// and EXTRA_SAVE_AFTER_EXPANDING.
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	// Action to save the current playlist to the file named by the extra, EXTRA_FILENAME.
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	// Action to cancel a load or expansion in progress.
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406724.PlaylistManager.";
	// Name of the playlist file.
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	// In ACTION_LOAD, maximum age in milliseconds before a file is declared stale.
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	// The string array resource ID of the files strings.
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	// The string array resource ID of the titles strings.
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	// The string array resource ID of the descriptions strings.
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	// The string array resource ID of the track_types strings.
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	// Flag as to whether to save the expanded playlist.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Broadcast that a playlist was loaded successfully. Includes EXTRA_FILENAME, and
	// EXTRA_PLAYLIST_ID;
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	// Broadcast that a playlist was not loaded successfully. Includes EXTRA_STATUS, and
	// EXTRA_FILENAME.
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	// Broadcast that a playlist was expanded successfully. Includes EXTRA_PLAYLIST_ID;
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	// Broadcast that a playlist was saved successfully to the file named by EXTRA_FILENAME.
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// Broadcast that an error occurred on a playlist. Includes EXTRA_STATUS, and may include
	// EXTRA_FILENAME, and EXTRA_PLAYLIST_ID;
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Playlist ID string that was loaded or expanded. Only sent with BROADCAST_PLAYLIST_LOADED,
	// BROADCAST_PLAYLIST_EXPANDED, and possibly, BROADCAST_ERROR.
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	// Error status string (the enum name) of PlaylistStatus.
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String PREFERENCES_FILE_PLAYLIST_MANAGER = "net.mivorio.dev260045.app406724.Radio77527.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";

	// Default maximum age of a loaded playlist file.
	private static final long ONE_DAY_MILLISECS = 86400000L;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	// The currently loaded, and optionally expanded playlist.
	private static Playlist currentPlaylist;

	public Radio77527_PlaylistManager() {
		super("Radio77527_PlaylistManager");
	}

	// Static method that creates and returns an intent for loading a playlist.
	static Intent createLoadIntent(Context context, String playlist_file) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio77527_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlist_file);
		// A max age of 0 turns off the staleness check in loadPlaylist. The one-day default
		// applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Returns the action prefix of the playlist manager.
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Expanders must run on a separate thread, so this must be volatile.
	private volatile Playlist.PlaylistExpander expander;
	// Loaders may run on a separate thread, so this must be volatile.
	private volatile Playlist.PlaylistLoader loader;

	// Set by a cancel request and read on the worker thread, so this must be volatile.
	private volatile boolean cancelled;

	// Loades the playlist from the file. Returns null if the file does not exist, or if it is more
	// than "max_age_millisecs" milliseconds old. This method must only be called by a non-UI
	// thread because it may take a long time to load.
	private Playlist loadPlaylist(String file, long max_age_millisecs) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open so that a slow open does not add to the measured age.
				long now = System.currentTimeMillis();
				loader.load(this, file);
				// A cancel returns without changing the status. The caller then checks the cancel
				// flags.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long age = now - loader.timestamp;
				// Example: with a max of 86400000 and a file modified 25 hours ago, age is
				// 90000000, so the file is stale. A negative age, from a modification time ahead
				// of now, also counts as stale. A max of 0 or less skips the check.
				if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
					// The file is not read. Null is returned with STALE kept, and the caller
					// reports it in PLAYLIST_NOT_LOADED.
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					return playlist;
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	// Reads the persisted status of the playlist manager, or UNKNOWN if none was stored.
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);
		// A stored name that matches no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		return ((prefs != null) && prefs.contains(PREFERENCE_KEY_STATUS)
				? PlaylistStatus.valueOf(prefs.getString(PREFERENCE_KEY_STATUS,
				PlaylistStatus.UNKNOWN.name()))
				: PlaylistStatus.UNKNOWN);
	}

	// Sends an error broadcast intent identified by the filename or playlist ID if they are
	// non-null.
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcaster.sendBroadcast(intent);
	}

	// Saves the playlist into the file under the given name and broadcasts the result. This
	// method must only be called by a non-UI thread because it may take a long time to save.
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. The SAVING status keeps onDestroy from cancelling this
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Sets the current playlist manager status, also persisting that status to preferences.
	private void setStatus(PlaylistStatus new_status) {
		status = new_status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_KEY_STATUS, new_status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value once
				// this returns.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never interrupted; loading and expanding are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Main tasks for this are to load the playlist, send the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	// broadcast intent, expand the playlist, and save the playlist after expanding, if requested.
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcast;
		String filename;
		String action;

		if (intent == null) {
			return;
		}

		action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			// Set before the filename check, so isLoadingOrExpanding reports true for the whole
			// request.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, max_age_millisecs);
			// Handle canceling here.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// Cancellation wins over a successful load: the result is dropped and
				// currentPlaylist is left unchanged.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast, so receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// Catch all to send PLAYLIST_NOT_LOADED.
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Holds the reason loadPlaylist set, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// A local copy, so the null check and later reads use the same object even if
			// setCurrentPlaylist runs meanwhile.
			Playlist source = currentPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// List of all parameters currently required by expander.
			String playlist_id = source.id;
			// Missing resource extras default to 0, which is not a valid resource ID.
			// getStringArray would then throw Resources.NotFoundException.
			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null or empty filename means no save.
			boolean save_after_expanding = filename != null && !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist;
			Resources resources;

			// A cancel that arrived before this point skips expansion entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				playlist = null;
				return;
			} else if ((resources = getResources()) == null
					|| (expander = new Playlist.PlaylistExpander(source.id, source.title))
					== null) {
				playlist = null;
			} else {
				String[] files = resources.getStringArray(files_res_id);
				String[] titles = resources.getStringArray(titles_res_id);
				String[] descriptions = resources.getStringArray(descriptions_res_id);
				String[] track_types = resources.getStringArray(track_types_res_id);
				expander.author = source.author;
				expander.imageUrl = source.imageUrl;
				expander.description = source.description;
				expander.link = source.link;
				playlist = expander
						.expand(files, titles, descriptions, track_types)
						.build();
			}

			// Checked before the result, so a cancelled expansion never replaces currentPlaylist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist_id);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, as in the load path.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				// Runs after the EXPANDED broadcast. Status then moves to SAVING, and then to
				// SAVED or ERROR_SAVING.
				if (save_after_expanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist_id);
			}

		} else if (ACTION_SAVE.equals(action)) {

			// Get currently loaded playlist.
			setStatus(PlaylistStatus.SAVING);
			// If no playlist is loaded, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

		}
	}

	// Handles ACTION_CANCEL right away: cancels a load or expansion in progress and stops the
	// service.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is busy. The cancel intent is still queued, where onHandleIntent matches
		// no action and ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never reset, so later loads and expansions on this service instance also report
				// as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping triggers onDestroy, and queued requests that have not started do not
				// run.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
