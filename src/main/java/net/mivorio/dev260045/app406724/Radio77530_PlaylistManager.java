/*
 * Runs playlist work requested by intents on the background worker thread that IntentService
 * provides, one request at a time. A load reads a named playlist file, an expand builds a larger
 * playlist from the one already in memory plus string-array resources, and a save writes the
 * in-memory playlist back to a file. Each step records its progress as a status, kept both in a
 * field and in private shared preferences, so other components can query it through the static
 * helpers. Every outcome is announced by a local broadcast, and load and expand results are also
 * handed to AudioService. A cancel request is caught in onStartCommand, before it is queued, so it
 * can stop the work that is already running.
 */
package net.mivorio.dev260045.app406724;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.mivorio.dev260045.app406724.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app406724.Playlist.PlaylistLoader;

/**
 * Requests arrive as intents whose actions share the prefix from getActionPrefix; an unrecognised
 * action does nothing.
 */
public class Radio77530_PlaylistManager extends IntentService {
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set by a cancel request and never cleared, so it affects every later request this instance
	 * handles.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so that the playlist outlives a single service instance; expand and save both start
	 * from it.
	 */
	private static Playlist loadedPlaylist;

	public Radio77530_PlaylistManager() {
		super("Radio77530_PlaylistManager");
	}

	/**
	 * The max age of zero disables the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent would default to one day (86400000 ms).
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD",
				null, context, Radio77530_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

		return intent;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app406724.Radio77530" + ".PlaylistManager.";
	}

	/**
	 * Returns null on cancel, failure or staleness, and the status set here tells onHandleIntent
	 * which case happened. A cancelled load sets no status itself; the caller detects it through
	 * loader.isCancelled.
	 */
	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the age is measured from the time of the request, not
				// from when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				long lastModified = loader.timestamp;
				if (loader.isCancelled()) {
					return playlist;
				}

				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// A positive max age rejects files older than it (or dated in the future)
				long age = now - lastModified;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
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
	 * Reads the value from preferences rather than the field, so any context in the app can see
	 * the status without a service instance. The stored text must be an enum constant name,
	 * because valueOf throws on any other string.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctxWrapper.getSharedPreferences(
				"net.mivorio.dev260045.app406724.Radio77530.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * The current status goes into the broadcast so receivers can tell why the request failed. The
	 * filename and id extras are added only when they are known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
	 * error broadcast. Only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit rather than apply, so the write is finished before the next step runs and
	 * readStatus sees it at once.
	 */
	private void setStatus(final PlaylistStatus st) {
		status = st;
		SharedPreferences sp = this.getSharedPreferences(
				"net.mivorio.dev260045.app406724.Radio77530.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", st.name());
				editor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctxWrapper) {
		return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand may be
	 * followed by a save.
	 */
	static boolean isLoading(final ContextWrapper ctxWrapper) {
		PlaylistStatus st = readStatus(ctxWrapper);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper ctxWrapper) {
		PlaylistStatus st = readStatus(ctxWrapper);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts reach only receivers inside this app's process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish when the service stops, while a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored first, so isLoading reports true while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				Intent broadcastIntent;
				String filename = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// This is checked after loadPlaylist returns, so a cancel that arrived during the
				// read wins over any result. A cancelled load always ends here and not in
				// PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The new playlist replaces the shared one before AudioService and the
						// receivers hear about it, so they can fetch it with getLoadedPlaylist.
						setLoadedPlaylist(playlist);
						AudioService.onPlaylistLoaded(playlist);
						broadcastIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers whether the file was missing, stale or
					// unreadable.
					broadcastIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist loadedPlaylist = getLoadedPlaylist();
				String baseplId = null;
				// Expansion needs a loaded playlist; without one, control falls through to
				// ERROR_EXPANDING with no ids.
				if (loadedPlaylist != null) {
					baseplId = loadedPlaylist.id;
					// Each id names a string-array resource, and the four arrays are passed to the
					// expander together.
					int filesResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME");
					// A null or empty filename means no save.
					boolean save = filename != null && !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, loadedPlaylist.id);
						return;
					} else {
						if (loadedPlaylist != null) {
							Resources res = this.getResources();
							if (res != null) {
								// The expander copies the base playlist's id, title, source URL,
								// cache and media directories and fallback URL, so the expanded
								// playlist keeps the same locations.
								expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(typesResId);
									expander.sourceUrl = loadedPlaylist.sourceUrl;
									expander.cacheDir = loadedPlaylist.cacheDir;
									expander.mediaDir = loadedPlaylist.mediaDir;
									expander.fallbackUrl = loadedPlaylist.fallbackUrl;
									playlist = expander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}

					// A cancel from onStartCommand or onDestroy during expand discards any result
					// that was built.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, baseplId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the base one, so a later save or
							// expand works on it.
							setLoadedPlaylist(playlist);
							broadcastIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (save) {
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, baseplId);
					}
					return;
				}

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again and checks that a playlist is loaded and a
				// filename is given.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
