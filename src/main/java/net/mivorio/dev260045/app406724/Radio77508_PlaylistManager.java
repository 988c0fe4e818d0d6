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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. Functions include loading and saving
 * of 'static' playlists and expansion of playlists.
 */
public class Radio77508_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names all start with this prefix; getActionPrefix exposes it so
	 * receivers can match them.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406724.Radio77508.PlaylistManager.";
	/**
	 * The last status is kept in this private preferences file under STATUS, so the static is*
	 * helpers can read it from any component even after this service instance is gone.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app406724.Radio77508.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Intent data
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Local Broadcast Manager
	private LocalBroadcastManager bcMgr;

	// Default time period for a static playlist to be considered stale (24 hours)...
	private static final long ONE_DAY_IN_MILLISECS = 86400000L;

	// Local broadcast info
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the same holds for cancelled, loader and expander.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives each service instance; an IntentService stops itself once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;

	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates an IntentService. Invoked by the subclass's constructor.
	 */
	public Radio77508_PlaylistManager() {
		super("Radio77508_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77508_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns the age check off; without this extra, onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Ignore age
		return intent;
	}

	/**
	 * Reads the persisted status, so a status left over from an earlier run counts as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		// NOTE: Treat expanding the same as loading...
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Expanding counts as saving because an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		// NOTE: Treat saving the same as expanding...
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Carries the current status name so receivers can tell which stage failed; filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		bcMgr.sendBroadcast(intent);
	}

	/**
	 * Loads the playlist of the given playlist file name if it isn't already loaded or if the
	 * currently loaded playlist is older than the time allowed.
	 *
	 * @param filename Name of playlist file.
	 * @param maxAgeMilliSecs Max age of an already loaded static file playlist before reloading.
	 * @return The loaded playlist or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Outcomes are FRESH with the playlist returned, or STALE, NOT_FOUND or ERROR_LOADING with
		// null returned. A cancelled loader returns null and leaves the status as it was; a
		// failed loader returns null with ERROR_LOADING.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
    		try {
				// Taken before the load, so the time the load itself takes does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Don't do anything with the results if the loader was cancelled or failed...
				if (loader.hasFailed() && !loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return null;
				long age = now - loader.timestamp;
				// Example: a max age of 86,400,000 and a file modified 25 hours ago give an age of
				// 90,000,000, so the result is STALE. A negative age, meaning a modification time
				// after now, is also STALE unless the max age is <= 0.
				if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
    				playlist = loader.getPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);
    			} else {
    				setStatus(PlaylistStatus.STALE);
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
	 * Reset (remember) the status of the last playlist-management action.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a readStatus call made after this returns sees the new
		// value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, status.name())
				.commit();
			}
		}
	}

	/**
	 * Read the status of the last playlist-management action.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key leaves the status as UNKNOWN.
		if ((prefs != null) && prefs.contains(STATUS_PREF_KEY)) status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio77508_PlaylistManager.currentPlaylist = playlist;
	}

	 static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. SAVED is broadcast only after save returns.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// We want to save even if the service has been cancelled.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					// Notify receiver playlist has been saved...
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					bcMgr.sendBroadcast(intent);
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



	@Override
	public void onCreate() {
		super.onCreate();
		bcMgr = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left running while SAVING so a save in progress can finish. Expansion is
	 * always cancelled.
	 */
	@Override
	public void onDestroy() {
		// NOTE - Don't cancel the loader while a playlist is being saved.
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loading of the playlist.
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel expansion of playlist.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String lastFilename;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				lastFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is one day; createLoadIntent passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
				if ((lastFilename == null) || ("".equals(lastFilename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(lastFilename, null);
				} else {
					Playlist playlist = loadPlaylist(lastFilename, maxAge);
					// This is a good place to cancel...
					if (cancelled || (loader != null) && (loader.isCancelled()) || (expander != null) && (expander.isCancelled())) {
						// Reached when a cancel was requested or either worker reports cancelled,
						// even if a playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(lastFilename, null);
					} else if (playlist != null) {
						// Notify receiver playlist has been loaded...
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast is sent, so
							// getCurrentPlaylist already returns the new playlist.
							currentPlaylist = playlist;
							AudioService.onPlaylistLoaded(playlist);
							broadcast.putExtra(EXTRA_FILENAME, lastFilename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							bcMgr.sendBroadcast(broadcast);
						}
					} else {
						// If the playlist was too old or not found, notify receiver of that...
						Intent broadcast = new Intent();
						// Reached for STALE, NOT_FOUND and ERROR_LOADING alike; EXTRA_STATUS lets
						// the receiver tell them apart.
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, lastFilename);
						bcMgr.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean success = false;
				boolean save = false;
				String playlistId = null;
				Playlist newPlaylist = null;
				// Expands whatever was last loaded or expanded. With no current playlist this ends
				// in ERROR_EXPANDING with no ids.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					// Get expansion information
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					lastFilename = intent.getStringExtra(EXTRA_FILENAME);
					// User wants to save expanded playlist, so we trigger that here...
					if ((lastFilename != null) && !"".equals(lastFilename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// This is a good place to cancel...
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							// Start the primary action here...
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);
									// Seed the expander with settings from the original playlist...
									expander.shuffle = playlist.shuffle;
									expander.repeat = playlist.repeat;
									expander.imageUrl = playlist.imageUrl;
									expander.options = playlist.options;

									newPlaylist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
								}
							}
            			}
					}
					// If the expander has been cancelled, advise receiver again of same...
        			if ((expander != null) && (expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
        			} else {
        				// Notify receiver playlist has been expanded...
        				if (newPlaylist != null) {
        					setStatus(PlaylistStatus.EXPANDED);
        					AudioService.onPlaylistExpanded(newPlaylist);
        					if (newPlaylist != null) {
	        					Intent broadcast = new Intent();
	        					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        					// The expanded playlist replaces the current one, so a later
	        					// EXPAND or SAVE works on it.
	        					currentPlaylist = newPlaylist;
	        					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	        					bcMgr.sendBroadcast(broadcast);
        					}
        					// Now we can save the expanded playlist after 'building'...
        					if (save) {
        						// Runs only after EXPANDED is set and broadcast, so receivers
        						// learn of the expansion before any save result.
        						savePlaylist(newPlaylist, lastFilename);
        					}
        				} else if (!cancelled) {
        					setStatus(PlaylistStatus.ERROR_EXPANDING);
        					broadcastError(null, playlistId);
        				}
        			}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				lastFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, lastFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if  (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent takes intents one at a time;
			// a CANCEL queued behind running work would arrive too late.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, which is why onHandleIntent has an empty branch for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
