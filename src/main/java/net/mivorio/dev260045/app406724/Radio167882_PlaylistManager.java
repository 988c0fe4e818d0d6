/*
 * An IntentService that does playlist work on its worker thread: it loads a playlist file, expands
 * the shared playlist with tracks from string-array resources, or saves it, and reports each
 * outcome by local broadcast. Progress is kept as a PlaylistStatus that setStatus writes both to a
 * field and to shared preferences, so static helpers such as getStatus can read it from other
 * components. A loaded or expanded playlist is stored in the static sharedPlaylist, which EXPAND
 * and SAVE then read, so an expand needs an earlier load or setSharedPlaylist. Cancellation
 * arrives through onStartCommand, which flags and stops the loader and expander while
 * onHandleIntent is still busy.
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

public class Radio167882_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file that holds the STATUS key; every action and broadcast name
     * begins with it plus a dot, which getActionPrefix returns.
     */
    private static final String SETTINGS_NAME = "net.mivorio.dev260045.app406724.Radio167882.PlaylistManager";
    
	// Action to load a playlist file
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406724.Radio167882.PlaylistManager.broadcast.ERROR";

	/**
	 * Maximum age in milliseconds of a loaded playlist; a value of 0 or less turns the staleness
	 * check off, and an intent without this extra gets one day.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and never cleared within this instance, so each later load or expand
     * here reports cancellation.
     */
    private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	 
	/**
	 * Static so it outlives the service instance; written after a successful load or expand and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist sharedPlaylist;

	public Radio167882_PlaylistManager() {
		super("Radio167882_PlaylistManager");
	}

    static Intent createLoadIntent(final Context context, final String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio167882_PlaylistManager.class);
    	intent.putExtra(Radio167882_PlaylistManager.EXTRA_FILENAME, filename);
    	// A max age of 0 disables the staleness check, so a playlist loaded through this intent is
    	// accepted however old it is.
    	intent.putExtra(Radio167882_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    public static String getActionPrefix()
    {
    	return SETTINGS_NAME + ".";
    }
    
    /**
     * Returns the playlist only when loading succeeded and it is within maxAge; otherwise returns
     * null with status STALE, ERROR_LOADING or NOT_FOUND. A cancelled load returns null and leaves
     * status as the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	playlistLoader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	if (playlistLoader != null)
    	{
		    try 
		    {
		    	long dateModified = System.currentTimeMillis();
		    	playlistLoader.load(this, filename);
		    	if (   !playlistLoader.isCancelled()
		    		&& !playlistLoader.hasFailed()
		    		)
		    	{
			    	// For example, maxAge 86400000 and a loader timestamp 90000000 ms before the
			    	// start give age 90000000, over the limit, so STALE; a negative age, from a
			    	// timestamp in the future, is also stale.
			    	long age = dateModified - playlistLoader.timestamp;
			    	if (   maxAge > 0 // Only if a maximum age was requested
			    		&& (age < 0 || age > maxAge) )
			    	{
			    		setStatus(PlaylistStatus.STALE);
			    	}
			    	else
			    	{
		    			playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
			    	}
		    	}
		    	else if (playlistLoader.hasFailed())
		    	{
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
		    }
		    catch (FileNotFoundException fEx)
		    {
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    }
	        catch (IOException e) 
	        {
	          e.printStackTrace();
	  		  setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
		return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, so it works without a running service; UNKNOWN
     * when nothing is stored. A stored name that is not a PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, 0);
    	if (   settings != null
    		&& settings.contains("STATUS") )
    	{
    		String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
   			status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }

    /**
     * Callers set the status first, since receivers learn the kind of failure only from
     * EXTRA_STATUS; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent =  new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static void setSharedPlaylist(Playlist playlist)
    {
    	sharedPlaylist = playlist;
    }
    
    static Playlist getSharedPlaylist()
    {
    	return sharedPlaylist;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save, playlistLoader is the saver created in savePlaylist, so it is left alone
		// to finish writing.
		if (   status != PlaylistStatus.SAVING
			&& playlistLoader != null
			&& (playlistLoader.isRunning() || playlistLoader.isPending()) )
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (   playlistExpander != null
			&& (playlistExpander.isRunning() || playlistExpander.isPending()) )
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
	
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) 
		{
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 1000*60*60*24 is 86400000, an int product that fits and is widened to long.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // One day
			if (   filename != null 
				&& !"".equals(filename) )
			{
				playlist = loadPlaylist(filename, maxAge);
				
			    // Not cancelled ?
				if (   !cancelled 
					&& (playlistLoader == null || !playlistLoader.isCancelled())
					&& (playlistExpander == null || !playlistExpander.isCancelled()) )
				{
					// Loaded ?
					if (playlist != null)
					{
				        if (playlist != null)
				        {
				        	Intent intent2 =  new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory("android.intent.category.DEFAULT");
				        	// Stored before the broadcast so a receiver calling getSharedPlaylist
				        	// sees the new playlist.
				        	sharedPlaylist = playlist;
				        	AudioService.onPlaylistLoaded(playlist);
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent2);
				        }
					}
					else
					{
			            // Not loaded and not cancelled, so the status extra carries the reason,
			            // such as STALE, NOT_FOUND or ERROR_LOADING.
			            Intent intent2 =  new Intent();
			            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            intent2.addCategory("android.intent.category.DEFAULT");
			            intent2.putExtra(EXTRA_STATUS, status.name());
				        intent2.putExtra(EXTRA_FILENAME, filename);
			            broadcaster.sendBroadcast(intent2);					
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			{
				// A missing or empty filename is reported as a loading error without touching the
				// loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} 
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist expandedPlaylist = null;
			
			// Without an earlier load or setSharedPlaylist there is nothing to expand, and the
			// error carries neither filename nor id.
			Playlist playlist = sharedPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null or empty filename turns off saving.
			boolean saveAfterExpanding = filename == null || "".equals(filename) ? false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled)
			{
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
        		final Resources resources = getResources();
		        if (resources != null)
		        {
					// Kept in the field so a CANCEL or onDestroy on the main thread can cancel it
					// during expand.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (playlistExpander != null)
					{
				        final String[] files =  resources.getStringArray(filesResId);
				        final String[] titles =  resources.getStringArray(titlesResId);
				        final String[] descriptions =  resources.getStringArray(descriptionsResId);
				        final String[] trackTypes =  resources.getStringArray(trackTypesResId);
				        Playlist.PlaylistExpander expander = playlistExpander;
				        // Copies the source metadata so the built playlist keeps author, image,
				        // description and genre.
				        expander.author = playlist.author;
				        expander.imageUrl = playlist.imageUrl;
				        expander.description = playlist.description;
				        expander.genre = playlist.genre;
				        
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
		        }
			}

			// The cancelled flag was checked only before expanding, so a cancel during expand is
			// seen through the expander's own state.
			if (   playlistExpander == null
				|| !playlistExpander.isCancelled()
				)
			{
		        // Finished expanding
				if (expandedPlaylist != null)
				{
	    			setStatus(PlaylistStatus.EXPANDED);
			        AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						Intent intent2 =  new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory("android.intent.category.DEFAULT");
						// Replacing the shared playlist before broadcasting means a following SAVE
						// writes the expanded version.
						sharedPlaylist = expandedPlaylist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(intent2);
					}
					// Saving comes after the EXPANDED broadcast and sends its own SAVED or error
					// broadcast.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				}
				else
				{
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else // Playlist expanding cancelled
			{
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// With no shared playlist or an empty filename, savePlaylist sets ERROR_SAVING and
			// broadcasts the error.
			savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{					
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent waits behind
		// queued work, so a running load or expand is stopped at once. The intent still goes to
		// super and is queued, and onHandleIntent then ignores it.
		if (   intent != null
		    && ACTION_CANCEL.equals(intent.getAction()) )
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			
			// Stop this Android Service once we've cancelled
			stopSelf();
			
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (   playlist != null
			&& filename != null
			&& !"".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; onDestroy skips it while
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try 
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent2 =  new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_SAVED);
					intent2.addCategory("android.intent.category.DEFAULT");
					intent2.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent2);
				} 
				catch (IOException e)
				{
					e.printStackTrace();
			    	setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
	    	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Commits synchronously, so getStatus in another component sees the new value once this
	 * returns; the disk write blocks the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * These helpers read the persisted status, so they can report a state left by a service that
	 * has since stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
}
