/*
 * Runs playlist jobs (load, expand from resource arrays, save) one at a time on the IntentService
 * worker thread, and reports each result through local broadcasts. onHandleIntent picks the job
 * from the intent action. Loading hands its result to the static loadedPlaylist, which later
 * expand and save requests read, so expanding needs an earlier successful load. Every status
 * change is written to SharedPreferences, so other components can query progress through the
 * static readers without a service instance. Cancel requests are acted on in onStartCommand as
 * they arrive, setting flags and cancelling the current loader or expander.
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

public class Radio77545_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread creates these and onStartCommand and onDestroy read them
	 * on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never cleared here, so every later job for
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last setStatus value; the broadcasts read it for EXTRA_STATUS, and
	 * onDestroy reads it to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	final private static String APP_PREFIX = "net.mivorio.dev260045.app406724.Radio77545";
	final private static String ACTION_PREFIX = APP_PREFIX + ".PlaylistManager.";

	/**
	 * Private preferences file whose PREFS_STATUS key holds the enum constant name, which
	 * readStatus parses back.
	 */
	final private static String PREFS_NAME = APP_PREFIX + ".PlaylistManager";
	final private static String PREFS_STATUS = "STATUS";

	final private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	final private static String EXTRA_PREFIX = "net.mivorio.dev260045.app406724.PlaylistManager.extra.";
	final private static String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	final private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	final private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	final private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	final private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	final private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	final private static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	final private static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	final private static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	final private static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";	
	final private static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	final private static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * These extras serve both the request intents and the outgoing broadcasts.
	 */
	final private static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	final private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	final private static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

/**
 * Reports the current status field, so callers must call setStatus with the failure reason first;
 * filename and playlist id are added only when non-null.
 */
private void broadcastError(String filename, String playlistId) {
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(BROADCAST_ERROR);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	if (null != filename)
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	if (null != playlistId)
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	broadcastManager.sendBroadcast(broadcastIntent);
}

/**
 * Static, so every service instance in the process shares it; load and expand set it, and expand
 * and save read it.
 */
static Playlist getLoadedPlaylist() {
	return loadedPlaylist;
}
private static Playlist loadedPlaylist;

static Intent createLoadIntent(Context context, String filename) {		
	Intent intent = new Intent(ACTION_LOAD, null, context, Radio77545_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	// Without this extra, onHandleIntent uses a one-day default.
	intent.putExtra(EXTRA_MAX_AGE, 0L); // 0 disables the age check
	return intent;
}

/**
 * Returns null on cancel, loader failure, stale file, missing file or IOException; it sets a
 * matching status for each case except cancel. Example: maxAgeMillis 86400000 and a timestamp
 * 90000000 ms before currentTime give fileAge 90000000, which is over the limit, so the result is
 * STALE.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	Playlist playlist = null;
	playlistLoader = new Playlist.PlaylistLoader();		
	if (null == playlistLoader) {
		return playlist;
	}
	try {
		// Taken before the load, so time spent reading the file does not count toward its age.
		long currentTime = System.currentTimeMillis();					
		playlistLoader.load(this, filename);
		// A cancelled load leaves the status as LOADING, a failed one sets ERROR_LOADING;
		// onHandleIntent checks for cancellation afterwards.
		if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
			if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		long fileAge = currentTime - playlistLoader.timestamp;					
    	// A negative age, meaning a timestamp in the future, also counts as stale; maxAgeMillis of
    	// zero or less skips the check.
    	if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
    		setStatus(PlaylistStatus.STALE);
    		playlist = null;
    		return playlist;
    	}
    	playlist = playlistLoader.getPlaylist(this);
      	setStatus(PlaylistStatus.FRESH); 
	} catch (FileNotFoundException e) {
		setStatus(PlaylistStatus.NOT_FOUND);
	} catch (IOException e) {
  		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	}
	return playlist;
}

public Radio77545_PlaylistManager() {
	// The name is passed to IntentService, which uses it for its worker thread.
	super("Radio77545_PlaylistManager");
}

public static String getActionPrefix() {
	return ACTION_PREFIX;
}

/**
 * These read the persisted status, so they still report the last job's state after the service has
 * been destroyed.
 */
static boolean isExpanding(ContextWrapper context) {
	return Radio77545_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
}

static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = Radio77545_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
}

static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = Radio77545_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
}

/**
 * Gives UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the stored
 * string is not a constant name.
 */
static PlaylistStatus readStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences playlistPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if (null != playlistPrefs) {
		if (playlistPrefs.contains(PREFS_STATUS)) {
			String statusStr = playlistPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());		
			status = PlaylistStatus.valueOf(statusStr);
		}
	}
	return status;
}

/**
 * A null playlist or an empty filename skips straight to ERROR_SAVING; success broadcasts
 * PLAYLIST_SAVED and returns before the error path, and an IOException falls through to it.
 */
private void savePlaylist(Playlist playlist, String filename) {
	if (null != playlist && null != filename && !"".equals(filename)) {				
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so onDestroy and cancel can see it; onDestroy leaves it alone
		// while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (null == playlistLoader) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);				
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		} 
	} 
	setStatus(PlaylistStatus.ERROR_SAVING);	
	broadcastError(filename, null);
}

private void setStatus(PlaylistStatus status) {
	this.status = status;
	SharedPreferences playlistPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if (null != playlistPrefs) {
		SharedPreferences.Editor editor = playlistPrefs.edit();
		if (null != editor) {
			editor.putString(PREFS_STATUS, status.name());
			// commit writes synchronously, so a readStatus call made after this returns sees the
			// new value.
			editor.commit();
		}
	}
}

static void setLoadedPlaylist(Playlist playlist) {
	loadedPlaylist = playlist;
}

@Override
public void onCreate() {
	super.onCreate();
	// Created here because onCreate runs before any intent is delivered, and every job relies on
	// it to send its result.
	broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
	// An in-progress save is not cancelled, so the file is not left half written; loads and
	// expansions are stopped.
	if (status != PlaylistStatus.SAVING) {
		if (null != playlistLoader && (playlistLoader.isRunning() || playlistLoader.isPending()))		
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	}					
	if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending()))		
		playlistExpander.cancel();
	super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) {
	if (null == intent) {
		return;
	}
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
	    setStatus(PlaylistStatus.LOADING);
    	String filename = intent.getStringExtra(EXTRA_FILENAME);
    	// One day is 24 × 60 × 60 × 1000 = 86400000 ms.
    	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // one day
	    if (null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
	    	return;    	
	    }
    	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
     	// Cancellation takes priority over the load result, so even a successfully loaded playlist
     	// is dropped.
     	if (cancelled 
     			|| (null != playlistLoader && playlistLoader.isCancelled())
     			|| (null != playlistExpander && playlistExpander.isCancelled())) {
           	setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
           	return;    	
     	}
    	// EXTRA_STATUS carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
    	if (null == playlist) {
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);				
    		broadcastManager.sendBroadcast(broadcastIntent);
    		return;
    	}
    	// Always true at this point because the null case returned above.
    	if (null != playlist) {
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		// Published before AudioService and the broadcast receivers are told, so
    		// getLoadedPlaylist already returns it when they react.
    		setLoadedPlaylist(playlist);
    		AudioService.onPlaylistLoaded(playlist);
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcastManager.sendBroadcast(broadcastIntent);
    	}
    } else if (ACTION_EXPAND.equals(action)) {
	    setStatus(PlaylistStatus.EXPANDING);
    	Playlist playlist = null;
    	// Expansion works on the playlist from an earlier load; without one it fails at once with
    	// ERROR_EXPANDING.
    	Playlist unExpandedPlaylist = Radio77545_PlaylistManager.getLoadedPlaylist();
    	String playlistId = null;
    	if (null != unExpandedPlaylist) {
    		playlistId = unExpandedPlaylist.id;
    	} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
    		return;
    	}
    	// Callers must supply all four ids, because 0 is not a valid resource id and
    	// getStringArray throws Resources.NotFoundException for it.
    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);		
    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);		
    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	String filename = intent.getStringExtra(EXTRA_FILENAME);
    	// A null or empty filename disables saving.
    	boolean saveAfterExpanding = null != filename && !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    	if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
    	} else if (null != unExpandedPlaylist) {
    		Resources resources = getResources();
    		if (null != resources) {
		    	playlistExpander = new Playlist.PlaylistExpander(unExpandedPlaylist.id, unExpandedPlaylist.title);
			    if (null != playlistExpander) {
		    		String [] fileUrls = resources.getStringArray(filesResId);
					String [] trackTitles = resources.getStringArray(titlesResId);
					String [] trackDescriptions = resources.getStringArray(descriptionsResId);
					String [] trackTypes = resources.getStringArray(trackTypesResId);
					// Carries the loaded playlist's metadata onto the expanded one.
					playlistExpander.album = unExpandedPlaylist.album;
					playlistExpander.trackTime = unExpandedPlaylist.trackTime;
					playlistExpander.artist = unExpandedPlaylist.artist;
					playlistExpander.trackNumber = unExpandedPlaylist.trackNumber;
					playlist = playlistExpander.expand(fileUrls, trackTitles, trackDescriptions, trackTypes).build();
			    }
    		}
    	}
       	// A cancel that arrives while expand runs is detected only after build finishes, and the
       	// built result is then discarded.
       	if (null != playlistExpander && playlistExpander.isCancelled()) {
           	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
           	return;    	
     	}
    	if (null != playlist) {
    		// EXPANDED is set before the optional save, which then moves the status through SAVING
    		// to SAVED or ERROR_SAVING.
    		setStatus(PlaylistStatus.EXPANDED);
    	    AudioService.onPlaylistExpanded(playlist);
    		if (null != playlist) {
        		Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		setLoadedPlaylist(playlist);
        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        		broadcastManager.sendBroadcast(broadcastIntent);
    		}
    		if (saveAfterExpanding)
    			savePlaylist(playlist, filename);
    	} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
    	}
    } else if (ACTION_SAVE.equals(action)) {
	    // Set before savePlaylist's own checks, so isSavingOrExpanding reports true for the whole
	    // call.
	    setStatus(PlaylistStatus.SAVING);
    	savePlaylist(Radio77545_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
    	// handled in onStartCommand
    }
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	if (null != intent) {		
		String action = intent.getAction();		
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (null != playlistLoader)		
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (null != playlistExpander)
				playlistExpander.cancel();
			// Requests a stop, which leads to onDestroy repeating the cancellation for any loader
			// or expander still marked running or pending.
			stopSelf();
		}
	}
	    return super.onStartCommand(intent, flags, startId);
}
}
