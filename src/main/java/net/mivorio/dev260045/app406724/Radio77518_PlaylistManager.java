/*
 * An IntentService that loads, expands and saves playlists on its worker thread, choosing the job
 * by the action string of each intent and reporting every outcome as a local broadcast. Loading
 * reads a file through Playlist.PlaylistLoader and keeps the result in the static currentPlaylist.
 * Expanding builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander and can then save it. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so the static helpers can read progress from other
 * components. Cancel intents are handled on the main thread in onStartCommand, which flags the
 * running loader or expander to stop.
 */
package net.mivorio.dev260045.app406724;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio77518_PlaylistManager extends IntentService {
	private static final String PKG = "net.mivorio.dev260045.app406724";
	/**
	 * The trailing dot is cut off to form the shared-preferences file name in readStatus and
	 * setStatus, so both must keep using the same substring.
	 */
	private static final String PREFIX = PKG + ".Radio77518.PlaylistManager.";
	protected static final String PREF_STATUS = "STATUS";
	protected static final String AC_LOAD_PLAYLIST = PREFIX + "action.LOAD";
	protected static final String AC_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
	private static final String AC_SAVE_PLAYLIST = PREFIX + "action.SAVE";
	private static final String AC_CANCEL = PREFIX + "action.CANCEL";

	private static final String BC_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BC_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String BC_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BC_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BC_ERROR = PREFIX + "broadcast.ERROR";
	protected static final String BC_INTENT_CATEGORY = "android.intent.category.DEFAULT";

	protected static final String PLAYLIST_ID = PKG + ".PlaylistManager.extra.PLAYLIST_ID";
	protected static final String FILENAME = PKG + ".PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID = PKG + ".PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = PKG + ".PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = PKG + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = PKG + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = PKG + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS = PKG + ".PlaylistManager.extra.STATUS";

	/**
	 * Replaced on every load or save. It is volatile because onStartCommand and onDestroy run on
	 * the main thread and reach it while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, and it only ever sets it to true, so every later load or
	 * expand handled by the same service instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it is shared by all service instances and by setCurrentPlaylist callers, and it
	 * outlives a destroyed service within the process.
	 */
	private static Playlist currentPlaylist;

	public Radio77518_PlaylistManager() {
		super("Radio77518_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(AC_LOAD_PLAYLIST, null, context, Radio77518_PlaylistManager.class);
		intent.putExtra(FILENAME, fileName);
		// A max age of 0 turns off the freshness check in loadPlaylist, because that check needs
		// maxAge > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * A non-null result is always FRESH; the caller hands it to AudioService once it accepts the
	 * load. Missing, stale, cancelled or failed loads return null.
	 */
	private Playlist loadPlaylist(String name, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started, not from when it ended.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, name);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

					// only accept a recent playlist
					long age = currentTime - playlistStore.timestamp;
					// Example: maxAge 86400000 and a timestamp two days old give age 172800000,
					// which is over the limit, so the result is STALE. A timestamp in the future
					// gives a negative age and is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// not valid
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences sharedPrefs = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Broadcast an action to indicate the error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BC_ERROR);
		intent.addCategory(BC_INTENT_CATEGORY);
		// Sends the current status field, so callers must set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(FILENAME, filename);
		if (playlistId != null) intent.putExtra(PLAYLIST_ID, playlistId);
		// broadcaster is only set in onCreate, so this can only run after the service is created.
		broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist to the given filename.
	 *
	 * @param playlist The playlist to be saved
	 * @param filename The name of the file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// For invalid input the field is set directly. The shared setStatus call after the if-else
		// later persists it.
		if (playlist == null || filename == null || "".equals(filename))
			status = PlaylistStatus.ERROR_SAVING;
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// broadcast action
					Intent intent = new Intent();
					intent.setAction(BC_PLAYLIST_SAVED);
					intent.addCategory(BC_INTENT_CATEGORY);
					intent.putExtra(FILENAME, filename);
					broadcaster.sendBroadcast(intent);

					// Returning here keeps the success path away from the error broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
					status = PlaylistStatus.ERROR_SAVING;
				}
			}
		}

		// Still here?
		setStatus(status);
		// broadcast an action to indicate an error saving
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status in the shared preferences
		android.content.SharedPreferences sharedPrefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		if (sharedPrefs != null) {
			android.content.SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes to disk before it returns, so a readStatus call made afterwards
				// sees the new value. It also blocks the calling thread.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each of these helpers reads the persisted preference afresh, not the volatile field, so they
	 * work from any context without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to finish. A load is stopped by setting the loader's state
		// directly instead of calling a method.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;		// tell it to stop
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();	// tell it to stop
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (AC_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME);
				// default maximum age is one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// An empty or missing filename fails at once with ERROR_LOADING and never creates
				// a loader.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcast an action to indicate an error loading
					broadcastError(fileName, null);
					return;
				}

				// Load the playlist
				Playlist playlist = loadPlaylist(fileName, maxAge);

				// The cancel checks come first, so even a load that succeeded is reported as
				// cancelled when the flag is set.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// broadcast an action to indicate we were cancelled
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// Broadcast an action to indicate the playlist was loaded
						Intent i = new Intent();
						i.setAction(BC_PLAYLIST_LOADED);
						i.addCategory(BC_INTENT_CATEGORY);
						// currentPlaylist is assigned before AudioService is told and before the
						// broadcast, so receivers that call getCurrentPlaylist see the new
						// playlist.
						currentPlaylist = playlist;
						// notify service we have a playlist to play
						AudioService.onPlaylistLoaded(playlist);
						i.putExtra(FILENAME, fileName);
						i.putExtra(PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(i);
					}
				} else {
					// Broadcast an action to indicate the playlist not loaded
					Intent i = new Intent();
					i.setAction(BC_PLAYLIST_NOT_LOADED);
					i.addCategory(BC_INTENT_CATEGORY);
					// Here the status can be NOT_FOUND, STALE or ERROR_LOADING, since a cancelled
					// load is handled in the branch above.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(FILENAME, fileName);
					broadcaster.sendBroadcast(i);
				}
			} else if (AC_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist already in memory, not on a file, so a load or
				// setCurrentPlaylist call must come first.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast an action to indicate there is nothing to expand
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// A missing ID extra becomes 0, which getStringArray rejects with
				// Resources.NotFoundException, so callers must supply all four IDs.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(FILENAME);
				// A null or empty filename turns saving off.
				boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;

				// The flag is checked before work starts. A cancel that arrives during expansion
				// is caught by the expander.isCancelled check after it.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// broadcast an action to indicate we were cancelled
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander is stored in the field before expand runs, so
						// onStartCommand and onDestroy can cancel it midway.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							// Load the information about the files to expand
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copy the remaining playlist fields to the expander
							expander.description = playlist.description;
							expander.genre = playlist.genre;
							expander.author = playlist.author;
							expander.options = playlist.options;
							newPlaylist = expander.expand(files, titles,
									descriptions, trackTypes)
									.build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// broadcast an action to indicate we were cancelled
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// notify service we have a playlist to play
					AudioService.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null) {
						// Broadcast an action to indicate the playlist was expanded.
						Intent i = new Intent();
						i.setAction(BC_PLAYLIST_EXPANDED);
						i.addCategory(BC_INTENT_CATEGORY);
						// The expanded playlist replaces the current one, so a later save intent
						// writes the expanded version.
						currentPlaylist = newPlaylist;
						i.putExtra(PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(i);
					}

					// Save?
					if (saveAfterExpanding) {
						// The EXPANDED broadcast has already gone out, so a failed save shows up
						// only as a separate error broadcast and status.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast an action to indicate an error expanding
					broadcastError(null, playlistId);
				}
			} else if (AC_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// A null currentPlaylist, or a missing or empty filename, ends in ERROR_SAVING and
				// an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (AC_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may still be busy, so a cancel takes
		// effect at once instead of waiting behind queued intents.
		if (intent != null && AC_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;		// tell it to stop
			if (expander != null)
				expander.cancel();	// tell it to stop
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}
}
