/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist, EXPAND
 * builds a fuller one from string-array resources, and SAVE writes one to a file. The static
 * loadedPlaylist links the steps. LOAD sets it, EXPAND uses it as the base and replaces it with
 * the result, and SAVE writes whatever it holds, so EXPAND and SAVE need an earlier LOAD or
 * setLoadedPlaylist in the same process. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, which readStatus and its helpers read back. Results go out as local
 * broadcasts. CANCEL is acted on in onStartCommand, before it reaches the queue.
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

public class Radio77539_PlaylistManager extends IntentService {

	/**
	 * Builds every action and broadcast name and also names the SharedPreferences file; getPrefix
	 * returns it with a trailing dot, the form the action and broadcast names use.
	 */
	private static String prefix = "net.mivorio.dev260045.app406724.Radio77539.PlaylistManager";

	private static final String ACTION_LOAD = prefix + ".action.LOAD";
	private static final String ACTION_EXPAND = prefix + ".action.EXPAND";
	private static final String ACTION_SAVE = prefix + ".action.SAVE";
	private static final String ACTION_CANCEL = prefix + ".action.CANCEL";

	/**
	 * Extras by broadcast: LOADED carries filename and playlist id, NOT_LOADED carries status and
	 * filename, EXPANDED carries the id, SAVED carries the filename, and ERROR carries status plus
	 * whichever of filename and id is non-null.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = prefix
			+ ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = prefix
			+ ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = prefix
			+ ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = prefix + ".broadcast.ERROR";

	// Extras use a prefix without the station part
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is stored under STATUS as the enum name, which readStatus turns back with
	 * valueOf.
	 */
	private static final String status_pref_name = prefix;
	private static final String status_key_name = "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read by the worker, hence volatile; nothing
	 * here sets it back to false for this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * One field serves both loading and saving; onStartCommand and onDestroy read it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty.
	 */
	private static Playlist loadedPlaylist;

	public static String getPrefix() {
		return prefix + ".";
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio77539_PlaylistManager() {
		super("Radio77539_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving so a write in progress is not cut short; the
		// expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && fileLoader != null
				&& (fileLoader.isPending() || fileLoader.isRunning()))
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Without the extra, the maximum age is 86400000 ms (24 hours); createLoadIntent
			// passes 0, which turns the age check off.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long max_age_millisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load playlist
					final Playlist playlist = loadPlaylist(filename,
							max_age_millisecs);

					// Cancellation from the flag, the loader or a leftover expander is checked
					// only after loading returns; loadedPlaylist then keeps its previous value.
					if (cancelled
							|| (fileLoader != null && fileLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					else if (playlist != null) {
						if (playlist != null) {
							final Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before AudioService and the broadcast are told, so
							// getLoadedPlaylist already returns the new playlist when receivers
							// run.
							loadedPlaylist = playlist;
							AudioService.onPlaylistLoaded(playlist);
							bcast.putExtra(EXTRA_FILENAME, filename);
							bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcast);
						}
					} else {
						// The status says why: STALE, NOT_FOUND or ERROR_LOADING. A loader that
						// failed sets ERROR_LOADING.
						final Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A missing id defaults to 0, so callers must supply all four array resource ids.
				final int filesid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesid = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsid = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesid = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null or empty filename means no save.
				final boolean saveAfterExpanding = filename != null && !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				// Copied to a local so that later reassignment of the static field does not change
				// the base in the middle of expanding.
				final Playlist basePlaylist = loadedPlaylist;
				final String base_playlist_id = basePlaylist != null ? basePlaylist.id
						: null;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base_playlist_id);
						return;
					} else if (basePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander takes id and title from the base, and the other
							// metadata is copied in before expand combines the four parallel
							// arrays and build creates the result.
							playlistExpander = new Playlist.PlaylistExpander(
									basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
								final String[] files = res
										.getStringArray(filesid);
								final String[] titles = res
										.getStringArray(titlesid);
								final String[] descriptions = res
										.getStringArray(descriptionsid);
								final String[] trackTypes = res
										.getStringArray(trackTypesid);
								playlistExpander.description = basePlaylist.description;
								playlistExpander.author = basePlaylist.author;
								playlistExpander.imageUrl = basePlaylist.imageUrl;
								playlistExpander.genre = basePlaylist.genre;
								expandedPlaylist = playlistExpander.expand(files,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// The expander can be cancelled from onStartCommand or onDestroy while expand
					// runs, so this is checked before the result is used.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base_playlist_id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the base means a later SAVE writes the expanded playlist.
							loadedPlaylist = expandedPlaylist;
							bcast.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(bcast);
						}

						// Runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, base_playlist_id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds; a null playlist or an empty filename ends
				// in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// onStartCommand runs on the main thread at once, while onHandleIntent would see CANCEL
		// only after the current work. So the flag and cancellations are set here, and the intent
		// still goes to super, which queues it for the empty branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;

			if (fileLoader != null)
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (playlistExpander != null)
				playlistExpander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename,
			final long max_age_millisecs) {

		Playlist playlist = null;

		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// Taken before load, so the age is measured from the request rather than from when
				// loading ended.
				final long checkTime = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if ((fileLoader.isCancelled() || fileLoader.hasFailed())) {
					// cancelled or failed
					setStatus(fileLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
							: PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: timestamp 1000 and checkTime 5000 give age 4000, which is STALE
					// with a maximum of 3000. A negative age, where the timestamp lies ahead of
					// the clock, is also STALE.
					final long ageMillisecs = checkTime - fileLoader.timestamp;
					if (max_age_millisecs > 0
							&& (ageMillisecs < 0 || ageMillisecs > max_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Success returns early after the SAVED broadcast. A null playlist, an empty filename or an
	 * IOException falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by one wrapping the playlist; onDestroy skips cancelling it
			// while status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(playlist);

			if (fileLoader != null) {

				try {

					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_SAVED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcast);

					// Succeeded
					return;
				} catch (final IOException ioe) {
					ioe.printStackTrace();
					// Failed.
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		// Failed
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status field, so callers set the status first.
	 */
	private void broadcastError(final String filename,
			final String playlist_id) {
		final Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(bcast);
	}

	/**
	 * commit writes synchronously, so a component calling readStatus right after sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		// Persist the status
		final SharedPreferences prefs = getSharedPreferences(status_pref_name,
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(status_key_name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				status_pref_name, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(status_key_name))
			status = PlaylistStatus.valueOf(prefs.getString(status_key_name,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a LOAD or an EXPAND is in progress according to the stored status.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a SAVE or an EXPAND is in progress according to the stored status.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets a caller supply the base for EXPAND or SAVE without running LOAD.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Explicit intent for this service with a maximum age of 0, so a stored playlist of any age is
	 * returned.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio77539_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
