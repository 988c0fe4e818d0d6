/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued Intent at a
 * time, and reports each outcome as a local broadcast. A successful LOAD becomes the static
 * current playlist. An EXPAND builds an expanded copy of it from four resource string arrays and
 * can then save that copy to a file. Progress is kept in a status field that setStatus also writes
 * to private shared preferences, so the static status helpers can read it from any context. CANCEL
 * is intercepted in onStartCommand, where it sets a flag on the instance, cancels any live loader
 * or expander and stops the service.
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
 * Operations to load and expand a playlist happen asynchronously in this IntentService. You can
 * start playlist operations from anywhere by creating and sending Intents for one of
 *
 * • PlaylistManager.action.LOAD - loads the playlist file on the device
 *     1. creates the currentPlaylist object
 *     2. broadcasts if it is successful or not
 * • PlaylistManager.action.EXPAND - expands a just loaded playlist
 *     1. creates a new expanded playlist based on the currentPlaylist and the source arrays
 *        given as resource ids
 *     2. currentPlaylist will point to the expanded playlist
 *     3. broadcasts if it is successful or not
 * • PlaylistManager.action.SAVE - saves the currentPlaylist to the given file
 *     1. broadcasts if it is successful or not
 * • PlaylistManager.action.CANCEL - stops any current load or expand operation and stops the service
 *
 * You can poll the status of an operation using getStatus(context).
 */
public class Radio187199_PlaylistManager extends IntentService
{
	// Used to identify an Intent extra containing the playlist data file's name
    static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
    // Maximum age of a loaded playlist; zero or less accepts any age
    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries PlaylistStatus.name() in PLAYLIST_NOT_LOADED and ERROR broadcasts; receivers can
     * turn it back with PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";
    /**
     * Carries the id of the playlist that a LOADED, EXPANDED or ERROR broadcast is about.
     */
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the four string arrays read by EXPAND; each defaults to 0 when the extra is
     * absent from the Intent.
     */
    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Used to specify if saving should proceed after expanding
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Action and broadcast names are built from getActionPrefix, so they share the Radio187199
     * prefix, unlike the EXTRA_ keys above.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Keeps track of current status of playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Stores the last loaded/expanded playlist
    private static Playlist toCurrentPlaylist;
    // Loads and saves playlist files
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builds the expanded playlist; it is kept in a field so onStartCommand and onDestroy, which
     * run on the main thread, can cancel it while the worker thread uses it.
     */
    private volatile Playlist.PlaylistExpander expander;
    // IntentService will queue up multiple requests; this indicates if we've cancelled
    private volatile boolean cancelled;

    /**
     * Set in onCreate, so every broadcast stays local to this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio187199_PlaylistManager()
    {
        // Names the IntentService worker thread; every Intent except CANCEL is handled there, one
        // after another.
        super("Radio187199_PlaylistManager");
    }

    /**
     * Builds a LOAD Intent with a max age of 0, which makes loadPlaylist accept a file of any age
     * instead of the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD,
                                   null,
                                   context,
                                   Radio187199_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The prefix ends with a dot; setStatus strips it to get the same preferences name that
     * getStatus reads.
     */
    public static String getActionPrefix()
    {
        return "net.mivorio.dev260045.app406724.Radio187199.PlaylistManager.";
    }

    // Called by existing LOAD action
    private Playlist loadPlaylist(String file, long maxAgeInMilliseconds)
    {
        // Stays null unless the file loads without being cancelled or failing and also passes the
        // age check.
        Playlist loaded = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
		{
			try
			{
				// Taken before loading, so the age is measured from the start of this request.
				long now = System.currentTimeMillis();
				
				loader.load(this, file);

				// A cancelled load leaves status at LOADING and a failed load sets ERROR_LOADING;
				// both return null.
				if ((!loader.isCancelled()) &&
					(!loader.hasFailed()))
				{
					// Example: with maxAgeInMilliseconds 86,400,000 (one day) and a timestamp two
					// hours before now, age is 7,200,000 and the playlist is FRESH; a timestamp in
					// the future gives a negative age and STALE unless the limit is zero or less.
					long age = now - loader.timestamp;

					if ((maxAgeInMilliseconds <= 0L) ||
						((age >= 0L) &&
						 (age <= maxAgeInMilliseconds)))
					{
						loaded = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
					else
					{
                        setStatus(PlaylistStatus.STALE);
                    }
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe)
			{
				// A missing file gets its own status so receivers of PLAYLIST_NOT_LOADED can tell
				// it apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}

        return loaded;
    }

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Falls back to UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app406724.Radio187199.PlaylistManager", android.content.Context.MODE_PRIVATE);

		if ((prefs != null) &&
			(prefs.contains("STATUS")))
		{
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
			// name; setStatus only ever stores name() values.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

        return status;
	}

    /**
     * The current playlist lives in a static field, so it outlives a single service instance and
     * is the input of the next EXPAND or SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        toCurrentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return toCurrentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than a field, so they work without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override public void onCreate()
    {
        super.onCreate();

        // Created here rather than in the constructor because the service's context is not
        // attached until onCreate.
        broadcastManager =  LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy()
    {
        // Kill loading and expanding jobs
        if (status != PlaylistStatus.SAVING)
        {
            // During a save the loader field holds the save's loader, so the loader is cancelled
            // only when the work is not a save.
            if ((loader != null) &&
                (loader.isRunning() ||
                 loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An expander that is still running or pending is cancelled whatever the status.
        if ((expander != null) &&
            (expander.isRunning() ||
             expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread; each branch sets a status first, so getStatus reflects the work
     * while it runs.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
                // createLoadIntent always sends 0 instead.
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist loaded = null;

                if ((filename != null) &&
                    (!"".equals(filename)))
                {
                    loaded = loadPlaylist(filename, maxAgeInMilliseconds);

                    // Checks the service flag as well as the loader, since a CANCEL may arrive in
                    // onStartCommand while loadPlaylist is running.
                    if ((cancelled) || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else
                {
                    // With a null or empty filename no load is tried, and an ERROR broadcast goes
                    // out with status ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loaded != null)
                {
                    if (loaded != null)
                    {
                        Intent toBroadcast = new Intent();
                        toBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist and AudioService are updated before receivers hear
                        // of the load.
                        toCurrentPlaylist = loaded;
                        AudioService.onPlaylistLoaded(loaded);

                        toBroadcast.putExtra(EXTRA_FILENAME, filename);
                        toBroadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                        broadcastManager.sendBroadcast(toBroadcast);
                    }
                }
                else
                {
                    Intent toBroadcast = new Intent();
                    toBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    toBroadcast.putExtra(EXTRA_STATUS, status.name());
                    toBroadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(toBroadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expanding return expanded or null in the case of an error
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static playlist left by the last LOAD or EXPAND; if there is none, the
                // branch ends in ERROR_EXPANDING.
                Playlist from = toCurrentPlaylist;

                if (from != null)
                {
                    boolean saveAfterExpanding = false;
                    // Captured up front so the cancellation and error broadcasts can name the
                    // source playlist.
                    final String playlistId = from.id;
                    Playlist expanded = null;
                    int sourceFilesResId = 0;
                    int sourceTitlesResId = 0;
                    int sourceDescriptionsResId = 0;
                    int sourceTrackTypesResId = 0;
                    String filename = null;

                    // Resource ids of the source arrays the loaded playlist is expanded from
                    sourceFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    sourceTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    sourceDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    sourceTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename skips the save.
                    saveAfterExpanding = (filename != null) && (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag stays set for the rest of this instance, so an EXPAND queued behind
                    // a CANCEL is reported as CANCELLED_EXPANDING.
                    if (!cancelled)
                    {
                        if (from != null)
                        {
                            Resources res = getResources();

                            if (res != null)
                            {
                                expander = new Playlist.PlaylistExpander(from.id, from.title);

                                if (expander != null)
                                {
                                    // The four arrays are passed to expand in this order: files,
                                    // titles, descriptions, track types.
                                    String[] sourceFiles = res.getStringArray(sourceFilesResId);
                                    String[] sourceTitles = res.getStringArray(sourceTitlesResId);
                                    String[] sourceDescriptions = res.getStringArray(sourceDescriptionsResId);
                                    String[] sourceTrackTypes = res.getStringArray(sourceTrackTypesResId);

                                    // Carry these fields over from the loaded playlist to the expanded one
                                    expander.lastModified = from.lastModified;
                                    expander.serverTime = from.serverTime;
                                    expander.loadTime = from.loadTime;
                                    expander.version = from.version;

                                    // expand returns a builder; build produces the new playlist,
                                    // which replaces the loaded one only after the cancel check
                                    // below.
                                    expanded = expander.expand(sourceFiles,
                                                             sourceTitles,
                                                             sourceDescriptions,
                                                             sourceTrackTypes).build();
                                }
                            }
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, from.id);
                        return;
                    }

                    // A cancellation during expand, from onStartCommand or onDestroy, takes
                    // precedence over any built result.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expanded != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

							// Notify AudioService of the change to expanded
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null)
                            {
                                Intent toBroadcast = new Intent();
                                toBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                toCurrentPlaylist = expanded;

                                toBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                                broadcastManager.sendBroadcast(toBroadcast);
                            }

                            // Saving runs after the EXPANDED broadcast and moves the status on to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(expanded, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whichever playlist is current, loaded or expanded; savePlaylist checks
                // both it and the filename for null.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(toCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the Intent is queued, so a CANCEL can reach work already
     * under way in onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) &&
            (ACTION_CANCEL.equals(intent.getAction())))
        {
            // Set before stopSelf so that work still in onHandleIntent sees it at its next check.
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }

            // After the service stops, onDestroy cancels the loader and expander again if they are
            // still running or pending.
            stopSelf();
        }

        // CANCEL Intents are still passed on and queued; onHandleIntent does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The ERROR broadcast carries the current status, so callers set the failure status before
     * calling; the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent toBroadcast = new Intent();
        toBroadcast.setAction(BROADCAST_ERROR);
        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        toBroadcast.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
        {
            toBroadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            toBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(toBroadcast);
    }

    private void savePlaylist(Playlist pl, String filename)
    {
        // Stays false for a null playlist or a null or empty filename, which ends in ERROR_SAVING.
        boolean savedPlaylist = false;

        if ((pl != null) &&
            (filename != null) &&
            (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the playlist to save; onDestroy leaves
            // it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) return;

            try
            {
                loader.save(this, filename);
                savedPlaylist = true;
            }
            catch(IOException ioe)
            {
                // An IOException leaves savedPlaylist false, so the error branch below reports it.
                ioe.printStackTrace();
            }
        }

        if (savedPlaylist)
        {
            setStatus(PlaylistStatus.SAVED);

            Intent toBroadcast = new Intent();
            toBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            toBroadcast.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(toBroadcast);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field for broadcastError and mirrors the name into shared preferences for the
     * static getters.
     */
    private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), android.content.Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before the next step of the
				// work runs.
				editor.commit();
			}
		}
	}
}
