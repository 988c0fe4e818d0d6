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

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand runs on the main thread. The fields shared by both threads are volatile for that
 * reason.
 */
public class Radio77531_PlaylistManager extends IntentService {
	
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives the service instance, which stops once its queue is empty.
     * ACTION_EXPAND and ACTION_SAVE both read it.
     */
    private static Playlist currentPlaylist;
    
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406724.Radio77531.PlaylistManager.broadcast.ERROR";
	private static final String PREFS = "net.mivorio.dev260045.app406724.Radio77531.PlaylistManager";
	
	/**
	 * Creates an intent that starts this service to load the playlist in the given filename,
	 * regardless of the age of the file.
	 *
	 * @param context host from which this method was called.
	 * @param filename file name 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null, context, Radio77531_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
		// A max age of zero turns off the age check in loadPlaylist. An intent without this extra
		// gets the one-day default in onHandleIntent instead.
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
    /**
     * 
     * @return action prefix
     */
	public static String getActionPrefix() {
		// The prefs name plus a dot is also the start of every action and broadcast string
		// declared above.
		return PREFS + ".";
	}
	
	/**
	 * Constructor
	 */
	public Radio77531_PlaylistManager() {
		super("Radio77531_PlaylistManager");
	}

	/**
	 * Loads the provided playlist file.
	 *
	 * @param filename the name of the local file from which to load the playlist
	 * @param maxAgeMillisecs the maximum age in milliseconds of the file to be loaded. If zero, the age is ignored
	 * @return the loaded playlist if successful, null otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
		try {
			// The time is taken before open, so the age is measured from when the load started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load returns without setting a status, so the status stays as the caller
			// left it. The caller then checks the cancel flags itself.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null; // cancelled or error
			}
			// For example, with a max age of 86,400,000 (one day) and a file stamped 25 hours ago,
			// the age is 90,000,000, so the file is STALE. A timestamp later than now gives a
			// negative age and is STALE too.
			long loadedAge = now - loader.timestamp;
			// Make sure the age of the loaded file is between now and the max age
			if (maxAgeMillisecs > 0 && (loadedAge < 0 || loadedAge > maxAgeMillisecs)) {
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
		}
		return playlist;
	}
	
	/**
	 * Returns stored status
	 * @param context
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context){
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Only setStatus writes this key, always with an enum name(), so valueOf gets a
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Receivers get the current status name, and the filename and playlist id extras are present
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING with an
	 * error broadcast. Only success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String name) {
	    if (playlist != null && name != null && !"".equals(name)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
        	}
	    	try {
				loader.save(this, name);
		    	setStatus(PlaylistStatus.SAVED);
		    	
		    	Intent intent = new Intent();
		    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
		    	intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", name);
		    	broadcaster.sendBroadcast(intent);
		    	return;
	    	} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(name,null);
	}

	/**
	 * The status is kept in the field and also committed synchronously to shared preferences. The
	 * static is* queries read only the stored copy, which keeps its last value until the next call
	 * here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString("STATUS", status.name());
			editor.commit();
			}
		}
	}
	
	/**
	 * Getter for the current playlist
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the service is expanding a playlist.
	 * @param context the caller's context
	 * @return true if the service is expanding a playlist, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reflects the last stored status, not whether a service instance is alive.
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the service is loading or expanding a playlist.
	 * @param context the caller's context
	 * @return true if the service is loading of expanding a playlist, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the service is saving or expanding a playlist.
	 * @param context the caller's context
	 * @return true if the service is saving or expanding a playlist, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		// don't interrupt a save in progress
		if (status != PlaylistStatus.SAVING && loader != null) {
			// The loader is cancelled only while it is reading or writing, and the expander only
			// while it is running or pending.
			if (loader.isRunning() || loader.isPending()) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    final String action = intent.getAction();
		    // Cancel is handled here on the main thread, because onHandleIntent would only see it
		    // after the queued work had finished. The intent is still passed to super, and
		    // onHandleIntent ignores it.
		    if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	if (loader != null) {
	    			loader.state = PlaylistLoader.LoaderState.CANCELLED;
	    		}		    	
		    	if (expander != null) {
	    			expander.cancel();
		    	}
		    	stopSelf();
		    }
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME");
				// The default max age is 24*60*60*1000 = 86,400,000 ms, that is one day.
				long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename,null);
		    		} else if (playlist == null) {
						// Send a broadcast letting listeners know the playlist could not be loaded
				    	Intent iIntent = new Intent();
				    	iIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    	iIntent.addCategory(Intent.CATEGORY_DEFAULT);
						iIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS", status.name());
						iIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
				    	broadcaster.sendBroadcast(iIntent);
					} else {
				    	// Send a broadcast letting listeners know there's a new playlist
				    	if (playlist != null) {
					    	Intent iIntent = new Intent();
					    	iIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    	iIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a successful load, and a
							// failed load leaves the previous one.
							currentPlaylist = playlist;
							AudioService.onPlaylistLoaded(playlist);
							iIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
					    	iIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    	broadcaster.sendBroadcast(iIntent);
				    	} 
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
		    } else if (ACTION_EXPAND.equals(action)) {
		    	
		    	// Figure out which resources to expand
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Expanding works on whatever the last load or setCurrentPlaylist left. If that is
		    	// null, the result is ERROR_EXPANDING.
		    	Playlist playlist = currentPlaylist;
		    	String playlistUrl = null;
		    	if (playlist != null) {

		    		playlistUrl = playlist.id;
		    		boolean saveAfterExpanding = false;
		    		
			    	// A missing resource id extra defaults to 0. Resources.getStringArray(0)
			    	// throws NotFoundException, so callers must pass all four ids.
			    	int filesResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", 0);
			    	int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", 0);
			    	int descriptionsResId	= intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    	int trackTypesResId	= intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			    	String saveFilename	= intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME");
					// The save only happens when the flag is true and the filename is neither null nor empty.
					if (saveFilename != null && !"".equals(saveFilename)) {
						if (intent.getBooleanExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
							saveAfterExpanding = true;
						}
					}
			    	
			    	// Expand, but check for cancel before
			    	Playlist expandedPlaylist = null;
		    		if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					} else if (playlist != null) {
			    		Resources resources = getResources();
			    		if (resources != null) {
			    		
			    			// Prepare the expander
			    			expander = new PlaylistExpander(playlist.id, playlist.title);
			    			if (expander != null) {
				    			String[] files = resources.getStringArray(filesResId);
				    			String[] titles = resources.getStringArray(titlesResId);
				    			String[] descriptions = resources.getStringArray(descriptionsResId);
				    			String[] trackTypes = resources.getStringArray(trackTypesResId);
				    			expander.author = playlist.author;
				    			expander.description = playlist.description;
				    			expander.imageUrl = playlist.imageUrl;
				    			expander.link = playlist.link;
				    			expandedPlaylist = expander.expand(files,titles,descriptions,trackTypes).build();
				    		}
			    		}
					} 
					if (expander == null || !expander.isCancelled()) {
		    			if (expandedPlaylist != null) {
		    				setStatus(PlaylistStatus.EXPANDED);
		    				
		    				// Hand the expanded playlist to the audio service
			    			AudioService.onPlaylistExpanded(expandedPlaylist);
		    				
		    				// Send a broadcast letting listeners know the playlist has been expanded
					    	if (expandedPlaylist != null) {
						    	Intent iIntent = new Intent();
						    	iIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    	iIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist becomes current before the broadcast, so
								// receivers calling getCurrentPlaylist see it.
								currentPlaylist = expandedPlaylist;
						    	iIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						    	broadcaster.sendBroadcast(iIntent);
					    	} 
		    				
				    		if (saveAfterExpanding) {
				    			// The save runs on this same worker thread, and its SAVING and
				    			// SAVED or ERROR_SAVING statuses replace EXPANDED.
				    			savePlaylist(expandedPlaylist,saveFilename);
				    		}
			    		} else {
				    		setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,playlistUrl);
			    		}
		    		} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistUrl);
			    	}
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null,playlistUrl);
		    	}
		    } else if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
		    	
		    	// Saves whatever is current, which after an expand is the expanded playlist.
		    	Playlist playlistToSave = Radio77531_PlaylistManager.getCurrentPlaylist();
		    	String filename	= intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME");
		    	
		    	savePlaylist(playlistToSave,filename);
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// cancelling is handled in onStartCommand
		    }
		}
	}

}
