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
 * 
 * A service that manages the loading, expanding, and saving of playlists.
 * 
 * All of the load/expand/save operations are handled via intents, which
 * are sent using the {@link Context#startService(Intent)} method.
 * 
 * {@link #ACTION_LOAD_PLAYLIST} - Loads a previously saved playlist from the given filename.
 * 
 * {@link #ACTION_EXPAND_PLAYLIST} - Expands the loaded playlist using the string array
 * resources for files, titles, descriptions and track types.
 * 
 * {@link #ACTION_SAVE_PLAYLIST} - Serializes a playlist to a file.
 * 
 * {@link #ACTION_CANCEL_PLAYLIST} - To cancel any of the previous actions.
 * 
 *
 */
public class Radio187200_PlaylistManager extends IntentService {
	
	/** The default maximum age of a saved playlist, one day in milliseconds. */
	private static final long DEFAULT_MAX_AGE_MS = 86400000L;
	
	/**
	 * Shared by all callers and service instances. LOAD and a successful EXPAND replace it, EXPAND
	 * and SAVE read it, and setLoadedPlaylist can set it from outside.
	 */
	private static Playlist loadedPlaylist = null;
	
	/** Returns the prefix of the actions and broadcasts of this service. */
	public static String getActionPrefix() {
		// Every action and broadcast name is built from this prefix, so changing it renames all of
		// them at once; the extra keys do not use it.
		return "net.mivorio.dev260045.app406724.Radio187200.PlaylistManager.";
	}
	
	/** Load playlist intent action. */
	private static final String ACTION_LOAD_PLAYLIST =
			getActionPrefix() + "action.LOAD";
	
	/** Expand playlist intent action. */
	private static final String ACTION_EXPAND_PLAYLIST =
			getActionPrefix() + "action.EXPAND";
	
	/** Save playlist intent action. */
	private static final String ACTION_SAVE_PLAYLIST =
			getActionPrefix() + "action.SAVE";
	
	/** Intent Action constant for when a playlist has been loaded. */
	public static final String ACTION_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/** Intent Action constant for when tracks have been expanded. */
	public static final String ACTION_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/** Intent Action constant for when a playlist has been saved. */
	public static final String ACTION_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Intent Action constant of the broadcast that is sent when a load,
	 * expand, or save operation of this class failed or was cancelled.
	 */
	private static final String ACTION_PLAYLIST_MANAGER_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Intent action constant for when a playlist has NOT properly loaded.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() +
			"broadcast.PLAYLIST_NOT_LOADED";
	
	/** An Intent Action constant to use when cancelling playlist operations. */
	private static final String ACTION_CANCEL_PLAYLIST =
			getActionPrefix() + "action.CANCEL";
	
	/** The intent extra constant for a filename, in the load and save cases. */
	private static final String EXTRA_FILENAME =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
	
	/** The intent extra constant for a maximum age, for previously saved playlists in the load case. */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** The intent extra constant for the status name associated with the event. */
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";
	
	/** The intent extra constant for a playlist ID. */
	private static final String EXTRA_PLAYLIST_ID =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";
	
	/** The intent extra constant for the resource ID of the string array of files, for playlist items. */
	private static final String EXTRA_FILES_RES_ID =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
	
	/** The intent extra constant for a titles resource ID, for titles of playlist items. */
	private static final String EXTRA_TITLES_RES_ID =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
	
	/** The intent extra constant for descriptions resource ids, for playlist item descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** The intent extra constant for resource ids, for playlist item track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * The intent extra constant for a boolean value that indicates whether
	 * a save should happen after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Name of the private preferences file where setStatus persists the status, so getStatus can
	 * read it from any context, even when this service is not running.
	 */
	private static final String SHARED_PREF_NAME = "net.mivorio.dev260045.app406724.Radio187200.PlaylistManager";
	/**
	 * Holds a PlaylistStatus constant name. getStatus passes it to valueOf, so only enum constant
	 * names may be stored here.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Local broadcaster of playlist events.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set when a cancel was requested.
	 */
	private volatile boolean cancelRequested = false;
	
	/** Loader used for reading and writing playlist files. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Volatile because onStartCommand and onDestroy cancel the loader and expander on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Latest status. setStatus also persists it, and the error and not-loaded broadcasts report
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates an intent that loads the playlist saved in the given file.
	 * @return The load playlist intent.
	 */
	static Intent createLoadIntent(Context caller, String filename) {
		// Explicit intent, so it is delivered to this service only.
		Intent locustLoadPlaylistIntent = new Intent(Radio187200_PlaylistManager.ACTION_LOAD_PLAYLIST, null, caller,
				Radio187200_PlaylistManager.class);
		
		/* The file name of the saved playlist. */
		locustLoadPlaylistIntent.putExtra(Radio187200_PlaylistManager.EXTRA_FILENAME, filename);
		
		/* A max age of 0 accepts a saved playlist of any age. */
		locustLoadPlaylistIntent.putExtra(Radio187200_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		
		return locustLoadPlaylistIntent;
	}

	/**
	 * The name is given to the IntentService worker thread, which handles queued intents one at a
	 * time, in order.
	 */
	public Radio187200_PlaylistManager() {
		super("Radio187200_PlaylistManager");
	}
	
	/**
	 * This method does the actual work of loading the playlist.
	 * @param filename The filename to use for the playlist (from previous saves).
	 * @param maxAgeIfLoading The max age in milliseconds of the saved playlist,
	 * or 0 for no limit.
	 * @return A loaded playlist or null if there was some issue.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeIfLoading) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				
				/* Read the saved playlist file. */
				playlistLoader.load(this, filename);

				// A cancelled load returns null without changing the status, so the caller's
				// LOADING status remains. A failed load returns null with ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {					
					// Example: saved at 1,000 and now 86,401,001 gives an age of 86,400,001 ms.
					// That is one over the one-day default, so the playlist is STALE. A negative
					// age means the save time is later than now.
					long ageOfPlaylistSave = now - playlistLoader.timestamp;

					// A max age of 0 or less turns the age check off.
					if (maxAgeIfLoading > 0
							&& (ageOfPlaylistSave < 0 || ageOfPlaylistSave > maxAgeIfLoading)) {
						/*
						 * If data was saved in the future or if it is older 
						 * than maxAgeIfLoading MS, mark this as stale and return.
						 */
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, so a
				// missing file is reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so other components can query it. Returns UNKNOWN when nothing
	 * has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	/**
	 * Broadcasts the current status as an error.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Reports the current status field rather than a parameter, so callers set the status
		// first. The filename and ID extras are added only when non-null.
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// Local broadcasts reach only receivers registered in this app's process.
		broadcaster.sendBroadcast(errorIntent);
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Requires a non-null playlist and a non-empty filename; otherwise it ends in ERROR_SAVING
	 * with an error broadcast. Runs synchronously on the calling worker thread.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		/* If a save was requested and we have a playlist, go ahead and save it synchronously. */
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader makes a later cancel target this save. onDestroy leaves the
			// loader alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					/* Broadcast that the playlist was saved. */
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(playlistSavedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this sees the new value.
	 * Every transition is persisted, including LOADING and EXPANDING.
	 */
	private void setStatus(PlaylistStatus status) {
		/* Keep the status in memory and persist it to the shared preferences. */
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as saving, because an expand can end with a save.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The broadcaster must exist before any intent is handled, since every handler sends through
	 * it.
	 */
	@Override
	public void onCreate() {
		/* Call super onCreate(). */
		super.onCreate();
		
		/* Create a local broadcaster to send broadcasts out. */
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is allowed to finish. The expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		/*
		 * Unless a save is in progress, stop the playlist loader.
		 */
		if (status != PlaylistStatus.SAVING) {
			/* Disable the playlist loader if it was in use. */
			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader.isRunning()
					)) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending()
				|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		/* We are now terminating the service. */
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. Cancel intents also arrive here after
	 * onStartCommand has acted on them, and nothing is done with them.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {		
			final String action = intent.getAction();	
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				/*
				 * Load a previously saved playlist.
				 */
				final String filename =
						intent.getStringExtra(Radio187200_PlaylistManager.EXTRA_FILENAME);
				
				// A missing extra means one day. createLoadIntent always puts 0, which means no
				// limit.
				final long maxAgeMs =
						intent.getLongExtra(Radio187200_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_MS);
				
				// A null or empty filename ends in ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					/* This command may have loaded a previously saved playlist (cache). */
					Playlist playlist = loadPlaylist(filename, maxAgeMs);

					/*
					 * Only report the result if nothing was cancelled.
					 */
					if (!cancelRequested
							&& (playlistLoader == null || !playlistLoader
									.isCancelled())
							&& (playlistExpander == null || !playlistExpander
									.isCancelled())) {

						// A null playlist covers NOT_FOUND, ERROR_LOADING, STALE and a failed
						// load, and the not-loaded broadcast carries that status.
						if (playlist != null) {
							/* Make sure we alert this guy that we loaded a playlist. */
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent
										.setAction(ACTION_PLAYLIST_LOADED);
								playlistLoadedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before broadcasting, so receivers that call
								// getLoadedPlaylist see the new playlist.
								loadedPlaylist = playlist;
								AudioService.onPlaylistLoaded(playlist);

								playlistLoadedIntent.putExtra(EXTRA_FILENAME,
										filename);
								playlistLoadedIntent.putExtra(
										EXTRA_PLAYLIST_ID,
										playlist.id);

								broadcaster.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							/*
							 * Notify broadcast listeners that no playlist
							 * could be loaded, along with the status.
							 */
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
											status.name());
							playlistNotLoadedIntent
									.putExtra(EXTRA_FILENAME, filename);
							
							broadcaster.sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						/* We need to know that the cancel happened. */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// A cancel is reported through the error broadcast, with CANCELLED_LOADING
						// as its status.
						broadcastError(filename, null);
					}
				} else {
					/* A filename is required for loading. */
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				/*
				 * This guy was loaded earlier using the LOAD PLAYLIST Intent
				 * action.
				 */
				Playlist playlistToExpand = loadedPlaylist;
				
				// Expanding needs a playlist from an earlier LOAD or from setLoadedPlaylist.
				// Without one, the error broadcast has neither a filename nor an ID.
				if (playlistToExpand != null) {
					/* Expand a playlist using the file name, titles, and description resource values. */
					Playlist playlist = null;
					String playlistId = playlistToExpand.id;
					
					// A missing resource ID extra defaults to 0. All four IDs must name string
					// array resources, or getStringArray throws Resources.NotFoundException.
					final int filesResourceId =
							intent.getIntExtra(Radio187200_PlaylistManager.EXTRA_FILES_RES_ID, 0);

					final int titlesResourceId =
							intent.getIntExtra(Radio187200_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					
					final int descsResourceId =
							intent.getIntExtra(Radio187200_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					final int trackTypesResourceId =
							intent.getIntExtra(Radio187200_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					
					/* This allows saving the playlist to a file after expanding it, if specified. */
					final String filename =
							intent.getStringExtra(Radio187200_PlaylistManager.EXTRA_FILENAME);
					
					// A null or empty filename turns the save off.
					final boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false));
					
					// The flag is checked only before expanding. A cancel during the expand is
					// detected below through isCancelled.
					if (!cancelRequested) {
						Resources resources = getResources();
						
						if (resources != null) {
							String[] files = null, titles = null, descs = null, trackTypes = null;
							
							/* Create a playlist expander with the specified resource ID info. */
							playlistExpander = new Playlist.PlaylistExpander(
									playlistToExpand.id, playlistToExpand.title);
							
							if (playlistExpander != null) {
								files = resources.getStringArray(
											filesResourceId);

								titles = resources.getStringArray(
										titlesResourceId);

								descs = resources.getStringArray(
										descsResourceId);
								
								trackTypes = resources.getStringArray(
										trackTypesResourceId);
										
								// The expanded playlist keeps the kind, source, category and
								// format of the loaded one.
								playlistExpander.kind = playlistToExpand.kind;
								playlistExpander.source = playlistToExpand.source;
								playlistExpander.genre = playlistToExpand.genre;
								playlistExpander.format = playlistToExpand.format;

								
								Playlist.PlaylistExpander pleResult = playlistExpander.expand(files, titles,
										descs, trackTypes);

								playlist = pleResult.build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					
					/* The expander may have been cancelled while running. */
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist.
						// loadedPlaylist is replaced only afterwards.
						AudioService.onPlaylistExpanded(playlist);
						
						/* Make sure we alert this guy that we expanded a playlist. */
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before broadcasting, so receivers and any later SAVE use
							// the expanded playlist.
							loadedPlaylist = playlist;
							
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							
							broadcaster.sendBroadcast(playlistExpandedIntent);
						}

						// The save runs after the expanded broadcast, so listeners get EXPANDED
						// before SAVED or a save error.
						if (saveAfterExpanding) {
							/* Now that we have a playlist, we just need to save it if requested. */
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					/* There is no loaded playlist to expand. */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves the shared playlist. A SAVE before any successful LOAD or EXPAND ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				/* Save a playlist to a file. */
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				/* Cancel requests are handled in onStartCommand. */
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, while onHandleIntent waits in the
	 * queue. This lets a cancel reach an operation that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Nothing resets this flag, so it stays set for the rest of this service instance.
				cancelRequested = true;
				
				/* Disable the playlist loader if it was in use. */
				if (playlistLoader != null) {
						// Unlike in onDestroy, this applies even while a save is running.
						playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				/* Disable the expander. */
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				/*
				 * After we get the cancel request, we can stop this service.
				 */
				stopSelf();
			}
		}
		
		// Queues the intent for onHandleIntent, cancels included.
		return super.onStartCommand(intent, flags, startId);
	}

}
