/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every status change is also committed to
 * shared preferences, so the static helpers can tell other components what the service is doing
 * without holding an instance. The static current playlist carries state between intents: expand
 * works on whatever load or setCurrentPlaylist left there, and save writes it. Cancellation
 * arrives through onStartCommand on the main thread and sets flags that the worker checks once a
 * load or expansion returns.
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

import net.mivorio.dev260045.app406724.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app406724.Playlist.PlaylistLoader;

public class Radio77541_PlaylistManager extends IntentService {
	private static final String ACTIONS_PREFIX 	= "net.mivorio.dev260045.app406724.Radio77541.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions, so receivers must read extras through these
	 * constants rather than building keys from getActionPrefix.
	 */
	private static final String EXTRAS_PREFIX 	= "net.mivorio.dev260045.app406724.PlaylistManager.";
	private static final String SHARED_PREFS_NAME 	= "net.mivorio.dev260045.app406724.Radio77541.PlaylistManager";

	private static final String ACTION_LOAD 	= ACTIONS_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND 	= ACTIONS_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 	= ACTIONS_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL 	= ACTIONS_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED 	= ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 	= ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED 	= ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR 				= ACTIONS_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME 		= EXTRAS_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID 	= EXTRAS_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID 	= EXTRAS_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 		= EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 		= EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 		= EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS 		= EXTRAS_PREFIX + "extra.STATUS";

	private final static String KEY_STATUS 			= "STATUS";

	/**
	 * Written by setStatus on the worker thread and read by onDestroy and broadcastError, so it is
	 * volatile; shared preferences hold the same value for readers outside the instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the loaded or expanded playlist survives when the service stops after its queue
	 * empties and a new instance handles the next intent.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel these objects
	 * while onHandleIntent may still be using them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Set only by ACTION_CANCEL and never cleared, so any load or expand finishing in the same
	 * instance afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Reads the persisted status, which setStatus writes as the enum name; if no status was ever
	 * stored it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusLocal = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if ((sharedPrefs != null) && sharedPrefs.contains(KEY_STATUS)) {
			String lastStatusStr = sharedPrefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			statusLocal = PlaylistStatus.valueOf(lastStatusStr);
		}
		return statusLocal;
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// write to shared preferences
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE); 
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit(); 
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name()); 		
				editor.commit(); 
			}
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusLocal = readStatus(context);
		return ((statusLocal == PlaylistStatus.LOADING) || 
				(statusLocal == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusLocal = readStatus(context);
		return ((statusLocal == PlaylistStatus.SAVING) || 
				(statusLocal == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus statusLocal = readStatus(context);
		return (statusLocal == PlaylistStatus.EXPANDING);
	}

	public Radio77541_PlaylistManager() {
		super("Radio77541_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, which is why cancellation can reach a
	 * loader or expander while onHandleIntent is still busy. The cancel intent is still passed to
	 * super and queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running; only a pending or running load is cancelled here.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || 
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
				// passes 0, which disables the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if ((filename != null) && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, maxAgeMillis);

					// The && operators bind tighter than ||, giving three alternative cancellation
					// tests; any one of them makes cancellation win even when a playlist was
					// loaded.
					if (cancelled ||
							(loader != null) && loader.isCancelled() ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loaded != null) {
						if (loaded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before AudioService is notified and
							// the broadcast is sent, so receivers that call getCurrentPlaylist see
							// the new playlist. Status is already FRESH from loadPlaylist.
							currentPlaylist = loaded;
							AudioService.onPlaylistLoaded(loaded);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else { // error loading
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, including when
						// the loader reported an error without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A missing or empty filename is reported as BROADCAST_ERROR rather than
					// PLAYLIST_NOT_LOADED.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or setCurrentPlaylist; without
				// one it fails with ERROR_EXPANDING and no filename or id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expanded = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// if no filename, don't save
					boolean saveAfterExpanding = (filename != null) && (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel received before expansion starts returns at once with
					// CANCELLED_EXPANDING, skipping the result checks below.
					if (!cancelled) {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander is stored in the field before expand runs so that
								// onStartCommand and onDestroy can cancel it mid-expansion.
								playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									// The four string-array resource ids come from the intent and
									// default to 0; the expander starts from the current
									// playlist's lists and expands them with these arrays.
									String[] filesArray = resources.getStringArray(filesResId);
									String[] titlesArray = resources.getStringArray(titlesResId);
									String[] descriptionsArray = resources.getStringArray(descriptionsResId);
									String[] trackTypesArray = resources.getStringArray(trackTypesResId);
									playlistExpander.fileUrls = playlist.fileUrls;
									playlistExpander.titles = playlist.titles;
									playlistExpander.descriptions = playlist.descriptions;
									playlistExpander.trackTypes = playlist.trackTypes;
									// expand them
									expanded = playlistExpander.expand(filesArray, titlesArray, 
											descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}

					// As with loading, a cancelled expander is reported as cancelled even if it
					// produced a playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the static playlist here means a later ACTION_SAVE writes
							// the expanded version.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving happens after the expanded broadcast, so status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its input is valid, or ERROR_SAVING when the
				// playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Assigns the save to the loader field, so while status is SAVING onDestroy leaves it alone;
	 * an ACTION_CANCEL still marks it cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					// A failed write reports ERROR_SAVING with the filename, so receivers can
					// match the error to their request.
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sends whatever status the field holds at call time, so every caller sets the status first.
	 * The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * Returns a playlist only when the status ends as FRESH; every other outcome returns null, and
     * the status says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new PlaylistLoader();
		Playlist loaded = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so age runs to the start of the load. Example:
				// maxAgeMillis 86400000 and a timestamp 90000000 ms older than currentTime give an
				// age above the limit, so the status is STALE.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					// a max age of zero or less means any age is accepted
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))  {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loaded = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
		    } catch (FileNotFoundException e) {
		    	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
    }
    
    /**
     * Lets other code supply the playlist that a later expand or save will use, without loading
     * one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent playlistManagerIntent = new Intent(Radio77541_PlaylistManager.ACTION_LOAD,
				null, context, Radio77541_PlaylistManager.class);
		playlistManagerIntent.putExtra(Radio77541_PlaylistManager.EXTRA_FILENAME, filename);
		playlistManagerIntent.putExtra(Radio77541_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0l);	// Always load, regardless of the file's age.
		return playlistManagerIntent;
	}

	/**
	 * Broadcast and action names start with this prefix, so receivers can match them by prefix.
	 */
	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}
}
