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
 * Background loading, expanding and saving of {@link Playlist}s.
 */
public class Radio77513_PlaylistManager extends IntentService {

	/**
	 * Every action string below begins with this prefix, so receivers can match any action by
	 * prefix.
	 */
	private static final String PLAYLISTMANAGER_ACTION_PREFIX =
			"net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST =
			"net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST =
			"net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST =
			"net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_ERROR =
			"net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED =
			"net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"net.mivorio.dev260045.app406724.Radio77513.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Extra keys use a shorter prefix than the actions and do not start with getActionPrefix().
	 */
	private static final String EXTRA_PLAYLISTMANAGER_FILENAME =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLISTMANAGER_STATUS =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLISTMANAGER_PLAYLIST_ID =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLISTMANAGER_FILES_RES_ID =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLISTMANAGER_TITLES_RES_ID =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLISTMANAGER_DESCRIPTIONS_RES_ID =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLISTMANAGER_TRACK_TYPES_RES_ID =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLISTMANAGER_SAVE_AFTER_EXPANDING =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Same preferences file is read by readStatus(), so the status can be checked without reaching
	 * the service.
	 */
	private static final String SHARED_PREFS_PLAYLISTMANAGER =
			"net.mivorio.dev260045.app406724.Radio77513.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * 24 h * 60 min * 60 s * 1000 ms = 86400000, one day; used only when a load intent has no max
	 * age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so it outlives this service instance, and getCurrentPlaylist() can be read by other
	 * components after the service stops.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by the worker thread in onHandleIntent() and read or cancelled from onStartCommand()
	 * and onDestroy() on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never cleared; a new service instance starts with false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The prefix for action Strings used in intents sent by this manager.
	 *
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {
		return PLAYLISTMANAGER_ACTION_PREFIX;
	}

	/**
	 * Returns the status last stored by the playlist manager.
	 *
	 * @param context Non-null reference to caller's context.
	 * @return A {@link PlaylistStatus}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Default is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// The stored name must match a PlaylistStatus constant, or valueOf() throws
			// IllegalArgumentException.
			String name = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	/**
	 * Indicates whether the playlist manager is loading or expanding a
	 * playlist.
	 *
	 * @param context Non-null reference to caller's context.
	 * @return If the manager is currently loading or expanding a playlist,
	 *         returns {@code true}.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the playlist manager is saving or expanding a
	 * playlist.
	 *
	 * @param context Non-null reference to caller's context.
	 * @return If the manager is currently saving or expanding a playlist,
	 *         returns {@code true}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the playlist manager is expanding a playlist.
	 *
	 * @param context Non-null reference to caller's context.
	 * @return If the manager is currently expanding a playlist,
	 *         returns {@code true}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the {@link Playlist} most recently loaded or expanded by the
	 * playlist manager.
	 *
	 * @return A {@link Playlist}; {@code null} if none has been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Set the static internal reference to the currently loaded playlist.
	static void setCurrentPlaylist(Playlist playlist) {
		Radio77513_PlaylistManager.currentPlaylist = playlist;
	}

	public Radio77513_PlaylistManager() {
		// Names the worker thread on which IntentService runs onHandleIntent().
		super("Radio77513_PlaylistManager");
	}

	/**
	 * Creates an intent suitable for using with
	 * {@link Context#startService(Intent)}.
	 *
	 * @param myContext Non-null reference to caller's context.
	 * @param filename The name of the file to load.
	 * @return A fully-initialized {@link Intent}
	 */
	static Intent createLoadIntent(Context myContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
				myContext, Radio77513_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
		// A max age of zero accepts the stored playlist regardless of its age.
		intent.putExtra(EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Loads the specified file; a playlist older than maxAgeMillisecs
	// (when positive) is reported as stale and not returned.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the start of the load, not from when the file finishes
				// opening.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (! (loader.isCancelled() || loader.hasFailed())) {
					// Example: startTime 10000, timestamp 4000 gives an age of 6000; with a max
					// age of 5000 the playlist is STALE.
					long fileAgeMillisecs = startTime - loader.timestamp;
					// A negative age, meaning the file is newer than startTime, counts as stale
					// whenever a positive max age is set.
					if (maxAgeMillisecs <= 0L
							|| (fileAgeMillisecs >= 0L
							&& fileAgeMillisecs <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Missing file is its own status, separate from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Sets up the local broadcast manager used to report results.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any running load or expansion before the service goes away.
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel the current task if there is one, unless it is a save task.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Status is stored before any work, so isLoadingOrExpanding() returns true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME);
				long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS,
								DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				// A null or empty filename is rejected before a loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// If the manager, the loader or the expander has been cancelled,
					// report the cancellation instead of the result.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The receiver reads the reason, such as STALE or NOT_FOUND, from the
						// status extra.
						if (playlist == null) {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_PLAYLISTMANAGER_STATUS,
									status.name());
							notLoadedIntent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME,
									filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						} else {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Current playlist is set before the broadcast, so receivers
								// calling getCurrentPlaylist() get this playlist.
								setCurrentPlaylist(playlist);
								AudioService.onPlaylistLoaded(playlist);
								loadedIntent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME,
										filename);
								loadedIntent.putExtra(EXTRA_PLAYLISTMANAGER_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = Radio77513_PlaylistManager.getCurrentPlaylist();
				String originalPlaylistId = null;
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.id;
					// Each of the four ids must name a string array resource; the default is 0.
					int filesResId = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME);
					// A null or empty filename turns saving off.
					boolean saveAfterExpanding =
							filename != null && ! "".equals(filename)
							&& intent.getBooleanExtra(EXTRA_PLAYLISTMANAGER_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else {
						if (originalPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = originalPlaylist.description;
									expander.imageUrl = originalPlaylist.imageUrl;
									expander.author = originalPlaylist.author;
									expander.link = originalPlaylist.link;
									playlist = expander
											.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// If the expander has been cancelled, report the cancellation
					// instead of the result.
					if (cancelled) {
						// The cancellation has already been reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers see the expanded playlist.
							setCurrentPlaylist(playlist);
							expandedIntent.putExtra(EXTRA_PLAYLISTMANAGER_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// Saving moves the status on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever playlist is current when the intent is handled, not when it was
				// sent.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio77513_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// onStartCommand() handles ACTION_CANCEL intents.
			}
		}
	}

	// Broadcasts an error message but does not update the manager's status.
	private void broadcastError(String filename, String originalPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status, so callers must call setStatus() before this.
		errorIntent.putExtra(EXTRA_PLAYLISTMANAGER_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
		}
		if (originalPlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLISTMANAGER_PLAYLIST_ID, originalPlaylistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	// Saves the specified playlist to the specified filename.
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist or a null or empty filename fails with ERROR_SAVING and no loader is
		// created.
		if (playlist != null && !(filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					// SAVED is stored before the broadcast, so receivers reading the status see
					// it.
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (! success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Updates the manager's status and stores it in a central location where
	// other objects can access it (for example, to show the status on screen).
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				SHARED_PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit() writes synchronously, so the status is on disk before the broadcast
				// that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Handles cancellation requests immediately, then passes every intent on
	 * to the base implementation.
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base implementation queues intents, so cancellation is handled
		// here before the intent is passed on.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Only onHandleIntent() reads this flag, so intents already queued behind this one
				// see the cancellation.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The intent is still passed to super below, where onHandleIntent() ignores
				// ACTION_CANCEL.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
