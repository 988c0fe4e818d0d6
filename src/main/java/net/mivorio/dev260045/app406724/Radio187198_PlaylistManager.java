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
 * A service which can load, expand and save playlists.
 */
public class Radio187198_PlaylistManager extends IntentService {

	/** Last loaded playlist. */
	private static Playlist lastPlaylist;
	
	/** Current status of the service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Current playlist loader. */
	private volatile PlaylistLoader playlistLoader;

	/** Current playlist expander. */
	private volatile PlaylistExpander playlistExpander;
	
	/** Set to true if we were cancelled. */
	private volatile boolean cancelled;
	
	/** Broadcast manager. */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates a load intent.
	 * 
	 * @param ctx Context.
	 * @param fileName Full filepath.
	 * 
	 * @return Intent with action PlaylistManager.action.LOAD and filename.
	 */
	static Intent createLoadIntent(Context ctx, String fileName)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started here
		// accepts a file of any age. An intent without this extra gets the one-day default read in
		// onHandleIntent.
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Radio187198_PlaylistManager.class);
		i.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", fileName);
		i.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * @return Prefix for action and broadcast names.
	 */
	public static String getActionPrefix()
	{
		return "net.mivorio.dev260045.app406724.Radio187198.PlaylistManager.";
	}

	/**
	 * Gets the current status of the service.
	 * 
	 * @param ctx Context.
	 * @return The current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preferences name is the action prefix without its trailing dot. It must match the
		// name used in setStatus, or this always returns UNKNOWN. valueOf throws if the stored
		// text is not a PlaylistStatus constant.
		SharedPreferences prefs = ctx.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Determines if the service is expanding a playlist.
	 * 
	 * @param ctx Context.
	 * 
	 * @return Whether the status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines if the service is loading.
	 * 
	 * @param ctx Context.
	 * 
	 * @return Whether the status is LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines if the service is saving.
	 * 
	 * @param ctx Context.
	 * 
	 * @return Whether the status is SAVING or EXPANDING.
	 */
	static boolean isSaving(ContextWrapper ctx)
	{
		// EXPANDING counts as saving because an expansion can end with savePlaylist.
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets the last loaded playlist.
	 * 
	 * @return Last loaded playlist.
	 */
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
	
	/**
	 * Stores the last loaded playlist.
	 * 
	 * @param playlist The playlist.
	 */
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	
	/**
	 * Creates a new instance.
	 */
	public Radio187198_PlaylistManager() {
		super("Radio187198_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel a running loader unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Cancel any playlist expansion
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles incoming intents.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	String fileName = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME");
            	// When the extra is absent, files older than 86400000 ms (one day) are rejected as
            	// STALE.
            	long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	
            	if (fileName == null || "".equals(fileName)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            		return;
            	}
            	
            	Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
            	
            	// Cancellation is set from onStartCommand on the main thread while this runs on
            	// the worker thread. The check comes after loadPlaylist so a cancel during the
            	// read is reported as CANCELLED_LOADING, not as a missing playlist.
            	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
            			(playlistExpander != null && playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(fileName, null);
            		return;
            	}
            	
    			// The STATUS extra gives the reason set by loadPlaylist, such as STALE, NOT_FOUND
    			// or ERROR_LOADING.
    			if (newPlaylist == null) {
    				Intent e = new Intent();
    	    		e.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    	    		e.addCategory(Intent.CATEGORY_DEFAULT);
    	    		e.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS", status.name());
    	    		e.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", fileName);
    	    		broadcastManager.sendBroadcast(e);
    				return;
    			}
    			
            	if (newPlaylist != null) {
    	    		Intent e = new Intent();
    	    		e.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    	    		e.addCategory(Intent.CATEGORY_DEFAULT);
    	    		// lastPlaylist is set before broadcasting, so receivers calling
    	    		// getLastPlaylist see the new playlist.
    	    		lastPlaylist = newPlaylist;
    	    		// AudioService is told only about playlists that were built and not cancelled.
    	    		AudioService.onPlaylistLoaded(newPlaylist);
    	    		e.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", fileName);
    	    		e.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
    				broadcastManager.sendBroadcast(e);
            	}
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	// Get the playlist to expand
            	setStatus(PlaylistStatus.EXPANDING);
            	// EXPAND works only on the last loaded or stored playlist. Without a prior LOAD or
            	// setLastPlaylist it fails with ERROR_EXPANDING.
            	Playlist playlist = lastPlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = playlist.id;
            	Playlist newPlaylist = null;
            	// The resource ids default to 0. Resources.getStringArray throws for id 0, so
            	// every array extra must be supplied.
            	int filesResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", 0);
            	int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", 0);
            	int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	String saveFileName = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME");
            	// A null or empty file name turns off the save.
            	boolean saveAfterExpanding = (saveFileName == null || "".equals(saveFileName) ? false : intent.getBooleanExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlist.id);
	        		return;
	        	}
	        	else {
	            	Resources res = this.getResources();
	            	if (res != null) {
	            		playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
	            		if (playlistExpander != null) {
			            	String[] files = res.getStringArray(filesResId);
    		            	String[] titles = res.getStringArray(titlesResId);
    		            	String[] descriptions = res.getStringArray(descriptionsResId);
    		            	String[] trackTypes = res.getStringArray(trackTypesResId);
    		            	playlistExpander.artist = playlist.artist;
    		            	playlistExpander.album = playlist.album;
    		            	playlistExpander.description = playlist.description;
    	    				playlistExpander.imageUrl = playlist.imageUrl;
    		            	newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	            		}
	            	}
        		}
    			// Checked after expanding, so an expansion cancelled mid-way is
    			// reported as cancelled, not as a failed build.
    			if (playlistExpander != null && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
    				return;
    			}
            	if (newPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(newPlaylist);
    	    		if (newPlaylist != null) {
    	    			Intent e = new Intent();
    	    			e.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    	    			e.addCategory(Intent.CATEGORY_DEFAULT);
    	    			// As with loading, lastPlaylist is replaced before the broadcast goes out.
    	    			lastPlaylist = newPlaylist;
    	    			e.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
    	    			broadcastManager.sendBroadcast(e);
            		}
   					if (saveAfterExpanding) {
   						savePlaylist(newPlaylist, saveFileName);
   					}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
            	}
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	String fileName = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME");
            	
            	// Saves whatever was last loaded or expanded. A null playlist is reported as
            	// ERROR_SAVING.
            	savePlaylist(lastPlaylist, fileName);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// Nothing to do here
            }
        }
    }

	/**
	 * Loads the specified playlist.
	 * 
	 * @param fileName File to use to load the playlist.
	 * @param maxAgeMillis The maximum allowed age in millisecs.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist newPlaylist = null;
		
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
    	    	// The time is taken before reading, so the time spent reading does not add to the
    	    	// computed age.
    	    	long timestamp = System.currentTimeMillis();
    	    	
    	    	playlistLoader.load(this, fileName);
    	    	// A cancelled read returns null and leaves the status unchanged; a failed read sets
    	    	// ERROR_LOADING.
    	    	if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
    	    		if (playlistLoader.hasFailed())
    	    			setStatus(PlaylistStatus.ERROR_LOADING);
    	    		return newPlaylist;
    	    	}
    	    	
    	    	// Example: now 1,000,000 and file stamped 900,000 gives age 100,000, well under a
    	    	// one-day limit. A negative age means a stamp in the future and is also treated as
    	    	// stale.
    	    	long age = timestamp - playlistLoader.timestamp;
    	    	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
    	    		setStatus(PlaylistStatus.STALE);
    	    		return null;
    	    	}

    	    	newPlaylist = playlistLoader.getPlaylist(this);
    	    	setStatus(PlaylistStatus.FRESH);
    		} catch (FileNotFoundException e) {
    	    	setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    	    	setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		
		return newPlaylist;
	}
	
	/**
	 * Saves the playlist to file.
	 * 
	 * @param playlist The playlist to save.
	 * @param fileName The filepath to save to.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
      	if (playlist != null && fileName != null && !"".equals(fileName)) {
      		setStatus(PlaylistStatus.SAVING);
      		
      		// Replacing playlistLoader lets onDestroy and CANCEL reach the writer as well.
      		playlistLoader = new PlaylistLoader(playlist);
      		if (playlistLoader != null) {
	      		try {
					playlistLoader.save(this, fileName);
		    		setStatus(PlaylistStatus.SAVED);
		    		Intent e = new Intent();
		    		e.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		    		e.addCategory(Intent.CATEGORY_DEFAULT);
		    		e.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", fileName);
		    		broadcastManager.sendBroadcast(e);
		    		return;
				} catch (IOException e) {
					// Ignore; it will get broadcast as a failure below
					e.printStackTrace();
				}
      		}
    	}
    	
    	// Reached for a null playlist, a null or empty name, or an IOException while writing.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
	}
	
	/**
	 * Sets the current status.
	 * 
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field serves this instance. The preference lets getStatus answer callers with no
		// reference to the service. commit writes synchronously, so a read right after sees the
		// new value.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error.
	 * 
	 * @param fileName Optional parameter for the playlist filename.
	 * @param playlistId Optional parameter for the playlist id.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent error = new Intent();
		error.setAction(getActionPrefix() + "broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status as it stands when the error is sent, so callers must set the status
		// before calling.
		error.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null) {
			error.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", fileName);
		}
		
		if (playlistId != null) {
			error.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(error);
	}

	/**
	 * Called when the service gets an intent to start.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread and is not queued behind the intent being
        // handled, so CANCEL takes effect at once. The intent is still passed to super and later
        // reaches onHandleIntent, which does nothing with it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
        	cancelled = true;
        	if (playlistLoader != null) {
        		playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (playlistExpander != null) {
        		playlistExpander.cancel();
        	}
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
