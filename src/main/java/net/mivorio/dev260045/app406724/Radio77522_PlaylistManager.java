/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each request reports its outcome through local broadcasts and persists a status name in private
 * shared preferences, which readStatus and the isX helpers read back from any component. A
 * successful load or expand replaces the static current playlist and notifies AudioService. A
 * later save or expand works from that stored playlist. Cancel requests are acted on in
 * onStartCommand on the main thread, setting flags and loader or expander state that the worker
 * checks after each step.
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

public class Radio77522_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file shared by setStatus and the static readStatus, so status written by the
	 * service is visible to callers holding any ContextWrapper.
	 */
	static final String PREFS_NAME = "net.mivorio.dev260045.app406724.Radio77522.PlaylistManager";
	
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406724.Radio77522.PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406724.PlaylistManager.";
	
	public static final String ACTION_LOAD  = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND= ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE  = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL= ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME     = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MSEC = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Key holding the PlaylistStatus enum name; readStatus parses it back with valueOf.
	 */
	public static final String PREF_STATUS = "STATUS";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	public static final String BROADCAST_ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Static, so the playlist outlives the service instance. A SAVE or EXPAND handled after the
	 * service has stopped and restarted still sees the last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These are volatile because the worker thread writes them, while onStartCommand and onDestroy
	 * read and change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Radio77522_PlaylistManager() {
		super("Radio77522_PlaylistManager");
	}

	/**
	 * Max age 0 disables the staleness test in loadPlaylist, so any file that reads successfully
	 * is accepted. Without this extra, onHandleIntent defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio77522_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MSEC, 0l);
		return i;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when no playlist is accepted, after setting NOT_FOUND, ERROR_LOADING or STALE.
	 * If the loader reports cancellation, the status is left unchanged (still LOADING from the
	 * caller).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before load, so the time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) return playlist;
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long age = now - playlistLoader.timestamp;
				// Example: with a limit of 86400000 and a loader timestamp 90000000 ms before now,
				// age 90000000 exceeds the limit and the result is STALE with no playlist. A
				// negative age (timestamp after now) is also treated as stale.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null &&
		    prefs.contains(PREF_STATUS)) readStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return readStatus;
	}
	
	/**
	 * Receivers tell failure kinds apart by the STATUS extra, which carries the status most
	 * recently set. Filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
    Radio77522_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Success sets SAVED and broadcasts the filename. A null playlist, a null or empty filename,
	 * or an IOException during save ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null &&
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the loader in the field makes it visible to onDestroy, which deliberately
			// leaves it alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ACTION_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Uses commit, which writes synchronously, so the status is stored before the following
	 * broadcast goes out.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both helpers read the persisted status, not the instance field, so they work without a
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before onHandleIntent runs, since every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is under way, so stopping
		// the service does not abort a write in progress.
		if (this.status != PlaylistStatus.SAVING && 
			this.playlistLoader != null &&
			(this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null &&
			(this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MSEC, 86400000L /* one day */);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
						playlist = loadPlaylist(filename, maxAgeMilliseconds);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading returns. This catches a cancel from onStartCommand as well
				// as cancellation the loader or expander recorded itself, and reports
				// CANCELLED_LOADING.
				if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_ACTION_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before AudioService is told and the broadcast is
					// sent, so getCurrentPlaylist already returns it when they react.
					Radio77522_PlaylistManager.currentPlaylist = playlist;
		        AudioService.onPlaylistLoaded(playlist);
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				else {
					Intent i = new Intent();
					i.setAction(BROADCAST_ACTION_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here comes from loadPlaylist, for example STALE or NOT_FOUND,
					// letting receivers decide whether to retry or fall back.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always builds on the current static playlist. Without one, the outer
				// else sets ERROR_EXPANDING with no id.
				Playlist base = Radio77522_PlaylistManager.currentPlaylist;
				if (base != null) {
					String basePlaylistId = base.id;
					int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename means no save.
					boolean saveAfter = filename != null && !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else if (base != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the base id and title. Artist, album, year
							// and genre are copied below, so the built playlist keeps the base
							// metadata.
							playlistExpander = new Playlist.PlaylistExpander(base.id, base.title);
							if (playlistExpander != null) {
								String [] files = res.getStringArray(filesResId);
								String [] titles = res.getStringArray(titlesResId);
								String [] descrs = res.getStringArray(descrsResId);
								String [] types  = res.getStringArray(trackTypeResId);
								playlistExpander.artist = base.artist;
								playlistExpander.album = base.album;
								playlistExpander.year = base.year;
								playlistExpander.genre = base.genre;
								playlist = playlistExpander.expand(files, titles, descrs, types).build();
							}
						}
					}
					// Expander cancellation is reported with the base id, which was captured
					// before expansion began.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
		        AudioService.onPlaylistExpanded(playlist);
					}
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later SAVE writes
						// it.
						Radio77522_PlaylistManager.currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
						if (saveAfter) {
							// Runs after the EXPANDED broadcast. The status then moves through
							// SAVING to SAVED or ERROR_SAVING, overwriting EXPANDED.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. If none exists, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = Radio77522_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
