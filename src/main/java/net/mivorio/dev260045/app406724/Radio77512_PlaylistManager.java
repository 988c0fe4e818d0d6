/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, expanding
 * the loaded one with string-array resources, and saving it. The current playlist is kept in a
 * static field shared by every instance, and results go out as local broadcasts. LOAD, EXPAND and
 * SAVE requests write their progress to both a field and shared preferences, so the static status
 * helpers can answer from any Context after the service is gone. EXPAND and SAVE act on the
 * playlist left by an earlier LOAD or by setLoadedPlaylist. CANCEL is caught in onStartCommand on
 * the main thread, which flags the running loader or expander so the worker sees it when that call
 * returns.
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

public class Radio77512_PlaylistManager  extends IntentService
{
    /**
     * Each action name is this prefix plus "action." and a verb, for example LOAD is the prefix
     * followed by "action.LOAD".
     */
    public static String getActionPrefix()
    {
        return "net.mivorio.dev260045.app406724.Radio77512.PlaylistManager.";
    }

    /**
     * Extra keys used both in request intents and in the outgoing broadcasts; the four *_RES_ID
     * keys carry string-array resource ids read only by EXPAND.
     */
    private static abstract class PlaylistManagerExtra
    {
        private static String getExtraPrefix()
        {
            return "net.mivorio.dev260045.app406724.PlaylistManager.extra.";
        }

        static final String FILENAME = getExtraPrefix().concat("FILENAME");
        static final String MAX_AGE_MILLISECS = getExtraPrefix().concat("MAX_AGE_MILLISECS");
        static final String PLAYLIST_ID = getExtraPrefix().concat("PLAYLIST_ID");
        static final String STATUS = getExtraPrefix().concat("STATUS");

        static final String FILES_RES_ID = getExtraPrefix().concat("FILES_RES_ID");
        static final String TITLES_RES_ID = getExtraPrefix().concat("TITLES_RES_ID");
        static final String DESCRIPTIONS_RES_ID = getExtraPrefix().concat("DESCRIPTIONS_RES_ID");
        static final String TRACK_TYPES_RES_ID = getExtraPrefix().concat("TRACK_TYPES_RES_ID");
        static final String SAVE_AFTER_EXPANDING = getExtraPrefix().concat("SAVE_AFTER_EXPANDING");
    }

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered with it
     * in this process get them; every broadcast also carries CATEGORY_DEFAULT.
     */
    private static abstract class PlaylistManagerBroadcast
    {
        static String getBroadcastPrefix()
        {
            return "net.mivorio.dev260045.app406724.Radio77512.PlaylistManager.broadcast.";
        }

        static final String PLAYLIST_LOADED = getBroadcastPrefix().concat("PLAYLIST_LOADED");
        static final String PLAYLIST_NOT_LOADED = getBroadcastPrefix().concat("PLAYLIST_NOT_LOADED");
        static final String PLAYLIST_EXPANDED = getBroadcastPrefix().concat("PLAYLIST_EXPANDED");
        static final String PLAYLIST_SAVED = getBroadcastPrefix().concat("PLAYLIST_SAVED");
        static final String ERROR = getBroadcastPrefix().concat("ERROR");
    }

    /**
     * LOAD, EXPAND and SAVE are handled on the worker thread in onHandleIntent, while CANCEL does
     * its work in onStartCommand.
     */
    private static abstract class PlaylistManagerAction
    {
        static final String LOAD = getActionPrefix().concat("action.LOAD");
        static final String EXPAND = getActionPrefix().concat("action.EXPAND");
        static final String CANCEL = getActionPrefix().concat("action.CANCEL");
        static final String SAVE = getActionPrefix().concat("action.SAVE");
    }

    /**
     * Static so the result of LOAD outlives this instance and can be used by a later EXPAND or
     * SAVE request.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * In-memory copy of the last status; broadcasts read this copy, and setStatus mirrors it to
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only CANCEL sets this and nothing resets it, so later requests handled by the same instance
     * also see it.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * A maximum age of 0 turns off the staleness check; an intent without this extra gets a
     * one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent  = new Intent(PlaylistManagerAction.LOAD, null, context, Radio77512_PlaylistManager.class);
        intent.putExtra(PlaylistManagerExtra.FILENAME, filename);
        intent.putExtra(PlaylistManagerExtra.MAX_AGE_MILLISECS, 0L);   // If > 0 only load playlist if it is not older than this.
        return intent;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN when no
     * status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = ctx.getSharedPreferences("net.mivorio.dev260045.app406724.Radio77512.PlaylistManager", MODE_PRIVATE);

        if ( (sharedPrefs != null) && sharedPrefs.contains("STATUS") )
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isPlaylistExpanding(ContextWrapper ctx)
    {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isPlaylistLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isPlaylistSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio77512_PlaylistManager()
	{
		super("Radio77512_PlaylistManager");
	}

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Needed before any request runs, since every branch of onHandleIntent may broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is still pending or running is marked cancelled unless a save is under
        // way, so a save in progress is left to finish.
        if ( (status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()) )
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ( (playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()) )
            playlistExpander.cancel();
        super.onDestroy();
   }

    // Store the status in the preferences so it can be read even if this object is temporary
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences sprefs = getSharedPreferences("net.mivorio.dev260045.app406724.Radio77512.PlaylistManager", MODE_PRIVATE);
        if (sprefs == null)
            return;
        SharedPreferences.Editor editor = sprefs.edit();
        if (editor == null)
            return;

        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so a readStatus call made after a broadcast already sees
        // the status set before it.
        editor.commit();
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Radio77512_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Returns the playlist only on success with status FRESH; otherwise returns null, leaving
     * STALE, NOT_FOUND or ERROR_LOADING, or no status change if the load was cancelled.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Stored in the field before loading so a CANCEL arriving on the main thread can mark this
        // loader while load runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null)
            return null;

        try
        {
            // Taken before the load, so the age is measured from when the request started.
            long t1 = System.currentTimeMillis();
            playlistLoader.load(this, filePath);

            // A cancelled open returns null without changing status; a failed one sets
            // ERROR_LOADING.
            if ( playlistLoader.hasFailed() )
                setStatus(PlaylistStatus.ERROR_LOADING);
            if ( playlistLoader.isCancelled() || playlistLoader.hasFailed() )
                return null;

            // Treat the playlist as stale if it is older than the maximum age
            long age = t1 - playlistLoader.timestamp;
            // With maxAge 86,400,000 and a file timestamp 90,000,000 ms before t1, the age exceeds
            // the limit and the result is STALE; a timestamp later than t1 gives a negative age
            // and is stale as well.
            if ( (maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)) )
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistLoader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
        }
        catch (FileNotFoundException fnfe)
        {
            // A missing file is reported separately from other read errors so receivers can tell
            // them apart.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Sends the current status field, so callers must call setStatus first; the filename and id
     * extras are left out when null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent  = new Intent();
        intent.setAction(PlaylistManagerBroadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManagerExtra.STATUS, status.name());
        if (fileName != null)
            intent.putExtra(PlaylistManagerExtra.FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(PlaylistManagerExtra.PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * On success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; an invalid argument
     * or an IOException sets ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ( (playlist == null) || (filename == null) || "".equals(filename) )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Kept in the field while status is SAVING, which makes onDestroy leave this loader alone.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;

        try
        {
            playlistLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intent  = new Intent();
            intent.setAction(PlaylistManagerBroadcast.PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PlaylistManagerExtra.FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so cancelling takes effect at once
        // instead of waiting behind the request in progress.
        if ( (intent != null) && (PlaylistManagerAction.CANCEL.equals(intent.getAction())) )
        {
            cancelled = true;

            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null)
                playlistExpander.cancel();

            // Asks the service to stop once the current work returns.
            stopSelf();
        }

        // The CANCEL intent is still queued and later reaches the empty CANCEL branch of
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (PlaylistManagerAction.LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            String filePath = intent.getStringExtra(PlaylistManagerExtra.FILENAME);
            // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int
            // before widening to long.
            long maxAgeMillisecs = intent.getLongExtra(PlaylistManagerExtra.MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));

            if ( (filePath != null) && !"".equals(filePath) )
            {
                Playlist pl = loadPlaylist(filePath, maxAgeMillisecs);

                // Checked after loading because a cancel can arrive from the main thread while
                // load runs; this outranks any status loadPlaylist set.
                if ( cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()) )
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                    return;
                }

                // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                if (pl == null)
                {
                    Intent bintent = new Intent();
                    bintent.setAction(PlaylistManagerBroadcast.PLAYLIST_NOT_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(PlaylistManagerExtra.STATUS, status.name());
                    bintent.putExtra(PlaylistManagerExtra.FILENAME, filePath);
                    broadcastManager.sendBroadcast(bintent);
                    return;
                }

                // Status stays FRESH from loadPlaylist; the playlist is stored and passed to
                // AudioService before the broadcast, so receivers calling getLoadedPlaylist get
                // this one.
                if (pl != null)
                {
                    Intent bintent = new Intent();
                    bintent.setAction(PlaylistManagerBroadcast.PLAYLIST_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    setLoadedPlaylist(pl);
                    AudioService.onPlaylistLoaded(pl);
                    bintent.putExtra(PlaylistManagerExtra.FILENAME, filePath);
                    bintent.putExtra(PlaylistManagerExtra.PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(bintent);
                }
            }
            else
            {
                // A null or empty filename ends the request with ERROR_LOADING and an ERROR
                // broadcast without touching the loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filePath, null);
            }
        }
        else if (PlaylistManagerAction.EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Local copy of the static playlist, so the rest of the request works on one object
            // even if the field is replaced.
            Playlist pl = loadedPlaylist;

            if (pl == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = pl.id;
            boolean savePlaylist = false;
            int filesResId = intent.getIntExtra(PlaylistManagerExtra.FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(PlaylistManagerExtra.TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(PlaylistManagerExtra.DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(PlaylistManagerExtra.TRACK_TYPES_RES_ID, 0);
            String filepath = intent.getStringExtra(PlaylistManagerExtra.FILENAME);
            // Save after expanding only if requested and the filename is not null or empty
            savePlaylist = ((filepath != null) && !("".equals(filepath)) && intent.getBooleanExtra(PlaylistManagerExtra.SAVE_AFTER_EXPANDING, false));
            Playlist newPlaylist = null;

            // A cancel that came before expansion started ends the request here, reporting the old
            // playlist id.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                return;
            }
            else
            {
                Resources res = getResources();
                if (res != null)
                {
                    // Stored in the field so CANCEL can stop it during expand; it gets the id and
                    // title of the current playlist, and the four lines after the arrays copy the
                    // remaining metadata.
                    playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);

                    if (playlistExpander != null)
                    {
                        String[] fileUrl = res.getStringArray(filesResId);
                        String[] tracks = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        playlistExpander.author = pl.author;
                        playlistExpander.genre = pl.genre;
                        playlistExpander.description = pl.description;
                        playlistExpander.imageUrl = pl.imageUrl;

                        // The four arrays come from the resource ids in the intent; the expander
                        // combines them with the copied metadata, and build gives the new
                        // playlist.
                        newPlaylist = playlistExpander.expand(fileUrl, tracks, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after expand returns, because a cancel may have arrived while it ran.
            if ( (playlistExpander != null) && playlistExpander.isCancelled() )
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // The new playlist replaces the stored one, and AudioService is told before the
            // PLAYLIST_EXPANDED broadcast goes out.
            if (newPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null)
                {
                    Intent bintent = new Intent();
                    bintent.setAction(PlaylistManagerBroadcast.PLAYLIST_EXPANDED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    setLoadedPlaylist(newPlaylist);
                    bintent.putExtra(PlaylistManagerExtra.PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(bintent);
                }

                // Saving then moves status from EXPANDED to SAVING and then SAVED or ERROR_SAVING,
                // and sends its own broadcast.
                if (savePlaylist)
                    savePlaylist(newPlaylist, filepath);
             }
            else
            {
                // A null result with no cancel, including when getResources returned null, is
                // reported as ERROR_EXPANDING with the old playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ( PlaylistManagerAction.SAVE.equals(action) )
        {
            // savePlaylist sets SAVING again, or ERROR_SAVING when no playlist is loaded or the
            // filename is null or empty.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(loadedPlaylist, intent.getStringExtra(PlaylistManagerExtra.FILENAME));
        }
        else if ( PlaylistManagerAction.CANCEL.equals(action) )
        {
            // Cancelling is handled in onStartCommand()
        }
    }
}
