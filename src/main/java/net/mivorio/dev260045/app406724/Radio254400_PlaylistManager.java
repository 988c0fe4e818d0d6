/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast that carries the current status. The status is also persisted in
 * SharedPreferences, so other components can query it through the static helpers without binding.
 * A load reads a saved file through Playlist.PlaylistLoader, checks its age, then publishes the
 * result as the static shared playlist and hands it to AudioService. An expand builds a new
 * playlist from the shared one plus four string-array resources, replaces the shared playlist and
 * can then save it. A cancel intent is acted on in onStartCommand, so it reaches work already in
 * progress.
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

public class Radio254400_PlaylistManager extends IntentService {
	private static final String _PREFIX = "net.mivorio.dev260045.app406724.Radio254400.PlaylistManager.";
	// Extras use a prefix without the "Radio254400." part
	private static final String _EXTRA_PREFIX = "net.mivorio.dev260045.app406724.PlaylistManager.";
	/**
	 * SharedPreferences file whose only key used here is "STATUS", holding a PlaylistStatus name.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app406724.Radio254400.PlaylistManager";

	// Actions
	private static final String ACTION_LOAD    = _PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND  = _PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE    = _PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL  = _PREFIX+"action.CANCEL";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED     = _PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = _PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED	  = _PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR               = _PREFIX+"broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED      = _PREFIX+"broadcast.PLAYLIST_SAVED";
	
	// Extras
	private static final String EXTRA_FILES_RES_ID = _EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = _EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = _EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = _EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE = _EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = _EXTRA_PREFIX+"extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance. Load and expand set it, and expand and
	 * save read it.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent; the load and expand branches check it before reporting a
	 * result.
	 */
	private volatile boolean cancelled;
	
	public Radio254400_PlaylistManager() {
		super("Radio254400_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is not interrupted. savePlaylist stores its saving loader in the same
		// field, so only loads are marked cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand sees an intent as soon as it arrives, ahead of queued work, so a cancel
		// can reach the loader or expander currently running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();

			// After stopping, onDestroy cancels whatever is still pending. The intent still goes
			// to super below and gets queued, but onHandleIntent does nothing for it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getPrefix() {
		return _PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf would throw for a name that is not a
	 * PlaylistStatus constant, but setStatus only writes enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * The field is set first because broadcasts read it. commit writes synchronously, so
	 * readStatus from another component sees the new value right away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * These helpers read the persisted value, not the instance field, so they work from any
	 * component holding a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Utility method to create Intent that can be passed to startService() to load a Playlist.
	 *
	 * This method only does in-memory work (well - aside from creating the Intent) and 
	 * does not actually do any load operation, so it is safe to call on the UI thread.
	 * 
	 * @param context  context used to create Intent
	 * @param filename  filename of saved playlist
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		    // A max age of 0 turns off the staleness check, since loadPlaylist only enforces
		    // positive ages. An intent without this extra gets a one-day limit instead.
		    Intent intent = new Intent(ACTION_LOAD, null, context, Radio254400_PlaylistManager.class);
		    intent.putExtra(EXTRA_FILENAME, filename);
		    intent.putExtra(EXTRA_MAX_AGE, 0L);

		    return intent;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				// An IOException falls through to the ERROR_SAVING broadcast below.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;
			Intent broadcast;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// A playlist that loaded successfully is still reported as CANCELLED_LOADING if a
				// cancel arrived while it was loading.
				if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status extra is whatever loadPlaylist left, such as NOT_FOUND, STALE or
				// ERROR_LOADING, so receivers can tell why nothing loaded.
				if (playlist == null) {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				if (playlist != null) {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is stored before AudioService and receivers are
					// notified, so anything they do with getSharedPlaylist sees the new one.
					setSharedPlaylist(playlist);
					AudioService.onPlaylistLoaded(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getSharedPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept so error broadcasts can name the playlist after the local
				// variable has been replaced or cleared.
				final Playlist original = playlist;
				final String playlistId = playlist.id;

				// Resource ids of the arrays describing the tracks
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);	// Only Relevant if save flag is true
				// A missing (null) or empty filename skips the save.
				final boolean save = (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					playlist = null;
					return;
				} else {
					if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// These properties are copied from the source playlist so the
								// expanded one keeps the same folder, mime type, extension and
								// flags.
								expander.folder = playlist.folder;
								expander.mime = playlist.mime;
								expander.ext = playlist.ext;
								expander.flags = playlist.flags;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
				}
				// A cancel can arrive while expand runs, so it is checked again after the build.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is given the expanded playlist. The shared
					// playlist is then replaced by the expanded one.
					AudioService.onPlaylistExpanded(playlist);

				// The expanded playlist becomes the shared one before the broadcast, so a later
				// save intent writes the expanded version.
				if (playlist != null) {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setSharedPlaylist(playlist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
					// savePlaylist moves the status through SAVING to SAVED or ERROR_SAVING, so
					// after expand plus save the final status is not EXPANDED.
					if (save) {
						savePlaylist(playlist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded or expanded yet, this is null and savePlaylist
				// reports ERROR_SAVING.
				playlist = getSharedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// This Intent is handled in onStartCommand() immediately (at the beginning of processing).
				// No need to still process it here.

			}
		}
	}
	
	/**
	 * Loads the playlist saved under the given filename.
	 *
	 * Loading fails if the saved file is older than maxAgeMillis (when maxAgeMillis is positive).
	 *
	 * @param filename
	 * @param maxAgeMillis
	 * @return  the loaded Playlist or null if loading failed, was cancelled or the playlist is stale
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// Each load gets a new loader, and the cancel paths act on whichever loader this field
		// holds at that moment.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try {
			// The time is taken before loading, so time spent reading the file does not count
			// toward the playlist's age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			final long age = now - loader.timestamp;
			// Example: with a max age of 86,400,000 ms and a file saved 25 hours ago, the age is
			// 90,000,000 ms, which is over the limit, so the result is STALE. A negative age means
			// the timestamp is later than now, and that also counts as stale.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * The status extra comes from the current field, so callers set the error status before
	 * calling. Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
