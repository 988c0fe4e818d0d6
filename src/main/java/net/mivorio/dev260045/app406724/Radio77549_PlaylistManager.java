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
 * IntentService that handles load, expand, save and cancel requests one at a time on its worker
 * thread. Each step's status is written to shared preferences so other components can read it
 * through the static getters, and results go out as local broadcasts.
 */
public class Radio77549_PlaylistManager extends IntentService {

	final static String PKG_NAME = "net.mivorio.dev260045.app406724";

	/**
	 * getStatus and setStatus must both use this preferences name, or readers would only ever see
	 * UNKNOWN.
	 */
	final static String PREFS_NAME = PKG_NAME + ".Radio77549.PlaylistManager";
	
	final static String KEY_STATUS = "STATUS";
	
	// intent actions
	final static String ACTION_LOAD   = getPrefix() + "action.LOAD";
	final static String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	final static String ACTION_SAVE   = getPrefix() + "action.SAVE";
	final static String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	// intent extras
    final static String EXTRA_FILE_NAME                 = PKG_NAME + ".PlaylistManager.extra.FILENAME";
	final static String EXTRA_FILES_RES_ID              = PKG_NAME + ".PlaylistManager.extra.FILES_RES_ID";    
	final static String EXTRA_TITLES_RES_ID             = PKG_NAME + ".PlaylistManager.extra.TITLES_RES_ID";	
	final static String EXTRA_DESCRIPTIONS_RES_ID       = PKG_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	final static String EXTRA_TRACK_TYPES_RES_ID        = PKG_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING      = PKG_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_MAX_AGE_MILLISECONDS      = PKG_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_STATUS                    = PKG_NAME + ".PlaylistManager.extra.STATUS";	
	final static String EXTRA_PLAYLIST_ID               = PKG_NAME + ".PlaylistManager.extra.PLAYLIST_ID";	
	
    // actions for broadcast intents from this service   
	final static String ACTION_PLAYLIST_LOADED          = getPrefix() + "broadcast.PLAYLIST_LOADED";
	final static String ACTION_PLAYLIST_NOT_LOADED      = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	final static String ACTION_PLAYLIST_EXPANDED        = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	final static String ACTION_PLAYLIST_SAVED           = getPrefix() + "broadcast.PLAYLIST_SAVED";
	final static String ACTION_ERROR                    = getPrefix() + "broadcast.ERROR";
	
	// default max allowable age of saved playlist (1 day, in millisecs)
	final static long DEFAULT_MAX_AGE_MILLISECONDS = 1000L * 60 * 60 * 24;
	
	/**
	 * Idiom for creating an Intent for the load playlist operation.
	 * 
	 * @param context           context to be used to create the intent for specifying the service
	 * 
	 * @param fileName          name of the playlist file to be loaded
     *
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77549_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		// A max age of 0 means no age limit in loadPlaylist, so a load started through this helper
		// is never rejected as STALE. Without this extra, the one-day default would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}
	
	/*
	 * Prefix for the actions of the intents handled and the broadcasts sent by this Service
	 */
	public static String getPrefix() {
		return PKG_NAME + ".Radio77549.PlaylistManager.";
	}
	
	// the shared playlist
	private static Playlist sharedPlaylist;
	
	/*
	 * Loader object used to load and save playlists.
	 */		
	private volatile Playlist.PlaylistLoader loader;
	
	/*
	 * Expander object used to expand playlist.
	 */		
	private volatile Playlist.PlaylistExpander expander;
	// cancellation status
	private volatile boolean cancelled;
	
	// broadcast manager used to send broadcast intents from this service
	private LocalBroadcastManager broadcastManager;
	
	/*
	 * Current playlist status, also stored in the shared preferences
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates the service.
	 */
	public Radio77549_PlaylistManager() {
		super("Radio77549_PlaylistManager");
	}

	/*
     * Loads the requested playlist from the given file, unless it is older than maxAge.
     */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		// Kept in a volatile field so onStartCommand and onDestroy can cancel it from the main
		// thread while it runs here.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// FileNotFoundException is an IOException, so its catch must stay before the general
			// one.
			try {
				// Age is measured from when this request started, not from when the load finished.
				long startTime = System.currentTimeMillis();
				
				loader.load(this, fileName);
				// On cancellation the status is left as the caller set it (normally LOADING); a
				// failure sets ERROR_LOADING. onHandleIntent checks for cancellation afterwards.
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed.
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
                    // Example: a file saved 2 h before the load gives 7,200,000 ms, which is
                    // within the one-day default, so it is FRESH. A timestamp later than startTime
                    // gives a negative age and is STALE unless maxAge <= 0.
                    long age = startTime - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
    				    playlist = loader.getPlaylist(this);                    		
                        setStatus(PlaylistStatus.FRESH);
                    } else{
                    	playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
				}
			} catch (FileNotFoundException e) {
				// file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/*
	 * Query the status of the playlist expander/loader from the shared preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Enum valueOf throws for a string that is not a PlaylistStatus name; setStatus only ever
		// stores status.name().
		if (prefs != null && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
     * Send an error broadcast intent
     * 
     * @param fileName    name of file if an error occurred while loading
     * 
     * @param playlistId  id of the playlist if an error occurred while expanding or saving
     * 
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Always carries the current status so receivers can tell which phase failed. The file
		// name and id are added only when non-null.
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());		
        if (fileName != null) {
        	intent.putExtra(EXTRA_FILE_NAME, fileName);
        } 
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        } 
        broadcastManager.sendBroadcast(intent);		 
	}
	
	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Radio77549_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
	
	/**
     * Saves the playlist to the given file.
     */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, a null or empty file name and an IOException all end in ERROR_SAVING
		// plus an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null)
    			return;
    		try {
    			loader.save(this, fileName);
    			// indicate that the playlist has been saved
			    setStatus(PlaylistStatus.SAVED);
			    // broadcast that the playlist has been saved
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILE_NAME, fileName);
                broadcastManager.sendBroadcast(intent);       
                // Skips the error path below.
                return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/*
	 * Store the playlist status to the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first so broadcastError, which reads it, reports this status even if
		// preferences are unavailable.
		this.status = status; 
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(KEY_STATUS, status.name());
				// commit() writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				ed.commit();
			}
		}
	}

	// Get a reference to the shared playlist
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/*
	 * Return whether the playlist is being expanded or not
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Return whether the playlist is being loaded or  expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Return whether the playlist is being saved or  expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}

	@Override
	public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress is allowed
        // to finish when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) { 
        	// loading or saving is active
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
	    }
		
		super.onDestroy();
	}
	
	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)	return;
		String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
	    	// Set before validation, so even an invalid request passes through LOADING before
	    	// ERROR_LOADING.
	    	setStatus(PlaylistStatus.LOADING);
	    	String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
	    	// A missing extra means the one-day default; 0 or less means no limit.
	    	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);
            if (fileName == null || "".equals(fileName)) {
            	// invalid parameters
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(fileName, null);
    			return;
            }
            // load the playlist.
	        Playlist playlist = loadPlaylist(fileName, maxAge);   
	        // Cancellation overrides any load result. The expander field can still hold an
	        // expander cancelled during an earlier EXPAND, which also counts here.
	        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(fileName, null);
	            return;
	    	}
	    	if (playlist == null) {
	        	// playlist not loaded. cannot continue.	    		
	    		// indicate that the playlist has failed to load.
                Intent intent2 = new Intent();
                intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                intent2.putExtra(EXTRA_STATUS, status.name());    		
                intent2.putExtra(EXTRA_FILE_NAME, fileName); 
                broadcastManager.sendBroadcast(intent2);
                return;
	    	} else if (playlist != null) {
		    	// indicate that the playlist has been loaded.
                Intent intent2 = new Intent();
                intent2.setAction(ACTION_PLAYLIST_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast so receivers calling getSharedPlaylist see the
                // new playlist.
                sharedPlaylist = playlist;
                AudioService.onPlaylistLoaded(playlist);
                intent2.putExtra(EXTRA_FILE_NAME, fileName); 
                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);    		
                broadcastManager.sendBroadcast(intent2);  
                return;
	    	}
	    } else if (ACTION_EXPAND.equals(action)) {  
	    	setStatus(PlaylistStatus.EXPANDING);
        	// Expands whatever playlist the last load or setSharedPlaylist stored.
        	Playlist playlist = Radio77549_PlaylistManager.sharedPlaylist;
        	if (playlist == null) {
        		// nothing to expand
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	String playlistId = playlist.id;
        	// extract the extras
        	int filesResId                  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	    int titlesResId                 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	    int descriptionsResId           = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	    int trackTypesResId             = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	    String fileName                 = intent.getStringExtra(EXTRA_FILE_NAME);
    	    // A missing or empty file name disables saving.
    	    boolean saveAfterExpanding      = (fileName != null && !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

    	    Playlist savedPlaylist = null;
	    	if (cancelled) {
	    		// cancellation requested
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlist.id);
	    		return;
	    	} else {
	    		Resources resources = null;
		    	if (playlist != null && (resources = getResources()) != null) {		    	
		    		// expand the playlist from the resource arrays
		            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		            if (expander != null) {
		                String [] files, titles, descriptions, audioUrls;
		                files          = resources.getStringArray(filesResId);
		                titles         = resources.getStringArray(titlesResId);
		                descriptions   = resources.getStringArray(descriptionsResId);
		                audioUrls      = resources.getStringArray(trackTypesResId);

		                // copy the playlist's settings to the expander
		        		expander.description = playlist.description;
		        		expander.author = playlist.author;
		        		expander.imageUrl = playlist.imageUrl;
		        		expander.genre = playlist.genre;
	
		        		savedPlaylist = expander.expand(files, titles, descriptions, audioUrls).build();
		            }
		    	}
	    	}

	        // Cancellation during expansion wins over any result.
	        if (expander != null && expander.isCancelled()) {
	    		// cancellation requested
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
	    	}
	        
	        if (savedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist, and runs before the shared reference is
				// replaced.
				AudioService.onPlaylistExpanded(savedPlaylist);
				if (savedPlaylist != null) {
			    	// indicate that the playlist has been expanded.
		            Intent intent2 = new Intent();
		            intent2.setAction(ACTION_PLAYLIST_EXPANDED);
		            intent2.addCategory(Intent.CATEGORY_DEFAULT);
		            // Published before the broadcast, as in the load path.
		            sharedPlaylist = savedPlaylist;
		            intent2.putExtra(EXTRA_PLAYLIST_ID, savedPlaylist.id);    		
		            broadcastManager.sendBroadcast(intent2);  		        	
				}
    	        // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
    	        // SAVING, then to SAVED or ERROR_SAVING.
    	        if (saveAfterExpanding) {
    	        	// this will update the status as appropriate
    	        	savePlaylist(savedPlaylist, fileName);
    	        } 
	        } else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
	        }
	    } else if (ACTION_SAVE.equals(action)) {    
	    	setStatus(PlaylistStatus.SAVING);
        	// A null shared playlist makes savePlaylist report ERROR_SAVING.
        	Playlist playlist = Radio77549_PlaylistManager.sharedPlaylist;
        	String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
    		savePlaylist(playlist, fileName);
    		return;
	    } else if (ACTION_CANCEL.equals(action)) { 
	    	// nothing to do here
	    }
	}
	
	// onHandleIntent is called to actually process the intent command
	// while onStartCommand is used to set a flag if the command is one to cancel the service
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives. onHandleIntent would see CANCEL
        // only after earlier queued intents finish, so cancellation must act here.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	// Never reset on this instance, so later LOAD and EXPAND intents handled by it report
        	// cancellation.
        	cancelled = true;
            if (loader != null) { 
            	// stop any loading or saving
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
            if (expander != null) {
            	expander.cancel();
    	    }
        	stopSelf();
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
