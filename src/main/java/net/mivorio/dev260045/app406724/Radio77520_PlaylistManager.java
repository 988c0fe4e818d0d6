/*
 * Runs as an IntentService that loads a playlist file, expands the current playlist from
 * string-array resources, and saves it, with each request handled one at a time on the service's
 * worker thread. Every step records a PlaylistStatus both in a field and in SharedPreferences, so
 * other components can poll progress through the static query methods. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The last loaded or expanded
 * playlist is kept in a static field, which is what expand and save work on. Cancel requests
 * bypass the queue in onStartCommand and flag the running loader or expander.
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

/**
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */
public class Radio77520_PlaylistManager extends IntentService {

	// Intent actions
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.action.LOAD";
	/**
	 * Expand and save operate on currentPlaylist, so a load or an expand must normally have
	 * completed first.
	 */
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.action.CANCEL";
	
    // Intent extras
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
    /**
     * Resource ids of string arrays; the four arrays are read in parallel and passed together to
     * PlaylistExpander.expand.
     */
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, one day is used.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED= "net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading finishes without a playlist; EXTRA_STATUS then tells STALE, NOT_FOUND or
     * ERROR_LOADING apart.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED= "net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED= "net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED= "net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR= "net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.broadcast.ERROR";
    
    // Broadcast extras
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";
    /**
     * Sent with loaded and expanded broadcasts, and with expand errors once a current playlist
     * exists.
     */
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";

	// Preferences
	private static final String PREFS_NAME = "net.mivorio.dev260045.app406724.Radio77520.PlaylistManager";
    /**
     * The status enum is stored under this key by its name() and read back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Shared across service instances because it is static; set after a successful load or expand
     * and read by expand and save.
     */
    private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel the object the
	 * worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent; both load and expand check it before reporting success.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status written by setStatus; the broadcasts read their
     * EXTRA_STATUS from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio77520_PlaylistManager() {
		super("Radio77520_PlaylistManager");
	}

    /**
     * The max age of 0 means a load started through this intent accepts a file of any age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio77520_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
	/**
	 * The action and broadcast names start with this prefix, and so does PREFS_NAME; the extra
	 * keys do not, because they lack the "Radio77520." segment.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app406724.Radio77520.PlaylistManager.";
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * service; UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref =
                context.getSharedPreferences(PREFS_NAME, 0);
        if ((pref != null) && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Uses commit, which writes synchronously, so a getStatus call made right after sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref =
                getSharedPreferences(PREFS_NAME, 0);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets callers hold off on starting work while a load or an expand is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||(status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||(status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any intent is handled, as every broadcast path uses this manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the saver that savePlaylist created, so it is left running so
        // the write can finish; a load or expand still pending or running is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the load succeeds and passes the age check; otherwise it
     * returns null and records the reason in the status for onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

    	Playlist playlist = null;

    	this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return playlist;
		}
    	
		try {
	    	long loadStart = System.currentTimeMillis();
			this.loader.load(this, filename);
            // Returns null here, marking a failed load as ERROR_LOADING; the caller then decides
            // between CANCELLED_LOADING and NOT_LOADED.
            if (loader.isCancelled() || loader.hasFailed()) {
                // PlaylistLoader was cancelled or encountered an error while loading
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // The loader's timestamp is compared with the moment this load began; for example,
            // loadStart 10,000,000 and timestamp 9,000,000 give an age of 1,000,000 ms, which is
            // within a one-day maxAge of 86,400,000.
            long age = loadStart - this.loader.timestamp;
            if (maxAge > 0) {
                // A negative age, meaning a timestamp later than the load start, is treated as
                // stale too.
                if ((age < 0) || (age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

	    	// Reached only for a fresh load, so FRESH is set only when a playlist has been built.
	    	playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

		} catch (FileNotFoundException e) {
            // A missing file gets its own status so listeners can tell it apart from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
    }

    /**
     * A null playlist or an empty filename skips the write, so success stays false and
     * ERROR_SAVING is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

    	boolean success = false;
    	
        if ((playlist != null) && (filename != null) &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
        	// Replaces the loader field, which is why onDestroy checks for SAVING before
        	// cancelling it.
        	this.loader = new Playlist.PlaylistLoader(playlist);
    		if (this.loader == null) {
    			return;
    		}
    		
			try {
				this.loader.save(this, filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}

        }
		// Success means only that save returned without throwing an IOException.
		if (success) {
            setStatus(PlaylistStatus.SAVED);
		    // Notify listener(s)
		    Intent savedIntent = new Intent();
		    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    savedIntent.putExtra(EXTRA_FILENAME, filename);
		    broadcaster.sendBroadcast(savedIntent);
		} else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
    }

    /**
     * Either id may be null and is then left out of the intent; the status comes from the field,
     * so setStatus must run before this call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }


	/**
	 * Runs on the IntentService worker thread, one intent after another, so loads, expands and
	 * saves never overlap with each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

                Playlist playlist = null;

                // Set before the filename is checked, so pollers see LOADING right away.
                setStatus(PlaylistStatus.LOADING);

		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, /* one day */ 24 * 60 * 60 * 1000L);

                // An empty or missing filename fails at once without creating a loader.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

		    	playlist = loadPlaylist(filename, maxAge);

                // The cancel check comes before the null check, so a cancelled load is reported as
                // CANCELLED_LOADING even though loadPlaylist also returned null.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist == null) {
                    // Signal that a playlist was not loaded
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }

                if (playlist != null) {
                    // Signal that a playlist was loaded
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before AudioService is notified and before the
                    // broadcast, so receivers that call getCurrentPlaylist get the new list.
                    currentPlaylist = playlist;
                    // Hand the loaded playlist to the AudioService
                    AudioService.onPlaylistLoaded(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
	    	} else if (ACTION_EXPAND.equals(action)) {
                // This status is also what isExpanding and isSavingOrExpanding report while the
                // expand is running.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;
            	
		    	Playlist currentList = currentPlaylist;

                // Expansion builds on the current playlist's id and metadata, so it fails when no
                // load or expand has set one.
                if (currentList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                    return;
                }

                playlistId = currentList.id;

		    	// A missing extra gives resource id 0.
		    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null or empty filename means no save.
            	boolean saveAfterExpanding = (filename != null && !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, /*default*/ false) );

            	// A cancel that arrived before this intent was taken from the queue stops the
            	// expand before any resources are read.
            	if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, playlistId);
                    return;
            	} else if (currentList != null) {
                    Resources resources = getResources();
                    if (resources != null) {
    		    		// The id and title come from the current playlist, and the other metadata
    		    		// is copied below, so the expanded list keeps the original's identity and
    		    		// playlistId stays valid in the broadcasts.
    		    		this.expander = new Playlist.PlaylistExpander(currentList.id, currentList.title);
    		    		if (this.expander != null) {
    		    			// The four arrays are read by resource id and passed as they are to
    		    			// expand.
    		    			String[] files = resources.getStringArray(filesResId);
    		    			String[] titles = resources.getStringArray(titlesResId);
    		    			String[] desciptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
    		        		this.expander.description = currentList.description;
    		        		this.expander.imageUrl = currentList.imageUrl;
    		        		this.expander.author = currentList.author;
    		        		this.expander.link = currentList.link;
                            playlist = this.expander.expand(files, titles, desciptions, trackTypes).build();
    		    		}
                    }
    	    	}

                // Checked after building, so a cancel that arrives during expand discards the
                // result.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, playlistId);
                    return;
                }

                // A null playlist here means the resources or expander could not be obtained, and
                // this is reported as ERROR_EXPANDING.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the AudioService that the playlist was expanded
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // Signal that a playlist was expanded
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
    		    	// The save runs on the same worker thread, after the expanded broadcast, and
    		    	// sends its own saved or error broadcast.
    		    	if (saveAfterExpanding) {
    		    		savePlaylist(playlist, filename);
    		    	}
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, playlistId);
                }
		    	
	    	} else if (ACTION_SAVE.equals(action)) {

                // Set here as well as inside savePlaylist, so that a null playlist or filename
                // still passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

		    	Playlist currentList = currentPlaylist;
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);

		    	savePlaylist(currentList, filename);
		    	
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle "cancel" intents immediately
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, so a cancel reaches
			// the running work instead of waiting behind it in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The service stops once the current intent finishes, and onDestroy then cancels
				// any remaining loader or expander.
				stopSelf();
			}
		}
		// Passing every intent, cancel included, to the superclass queues it for onHandleIntent,
		// where a cancel does nothing more.
		return super.onStartCommand(intent, flags, startId);
	}
}
