/*
 * Loads, expands and saves playlists on the IntentService worker thread, stores each stage as a
 * PlaylistStatus in shared preferences and reports each outcome as a local broadcast. LOAD reads a
 * file through a Playlist.PlaylistLoader and checks how old it is, EXPAND builds a larger playlist
 * from four string-array resources on top of the static current playlist, and SAVE writes the
 * current playlist. CANCEL is caught in onStartCommand on the main thread, so it can flag the
 * loader and expander while a queued intent is still running. Other components share the static
 * current playlist through the static accessors and poll the stored status through readStatus.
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

public class Radio77515_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service. It is replaced after a successful load or
     * expansion, or through setCurrentPlaylist, and EXPAND reads it as its base.
     */
    private static Playlist currentPlaylist ;
	/**
	 * These volatile fields are written on one thread and read on the other: the worker thread in
	 * onHandleIntent, and the main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader ;
	private volatile Playlist.PlaylistExpander expander ;
	/**
	 * Once set, it stays true for the life of this instance, so any LOAD or EXPAND handled
	 * afterwards by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled ;
	private LocalBroadcastManager broadcaster ;
	/**
	 * Holds the last value passed to setStatus; error and not-loaded broadcasts copy its name into
	 * the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;

	/**
	 * Prefix of the action names handled by this service
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app406724.Radio77515.PlaylistManager." ;
	}

    public Radio77515_PlaylistManager() {
		super( "Radio77515_PlaylistManager" ) ;
	}

	@Override
	public void onCreate() {
		super.onCreate() ;
		broadcaster = LocalBroadcastManager.getInstance( this ) ;
	}

	@Override
	public int onStartCommand( Intent intent , int flags , int startId ) {
		if( intent != null ) {
			final String action = intent.getAction() ;
			if( "net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.action.CANCEL".equals( action ) ) {
				cancelled = true ;
				if( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
				}
				if( expander != null ) {
					expander.cancel() ;
				}
				stopSelf() ;
			}
		}
		return super.onStartCommand( intent , flags , startId ) ;
	}
	
	/**
	 * Every failure uses this one ERROR action, so receivers tell failures apart only by the
	 * STATUS extra, which callers must set through setStatus first. Filename and id extras are
	 * left out when null.
	 */
	private void broadcastError( String filename , String id ) {
		Intent intent = new Intent() ;
		intent.setAction( "net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.broadcast.ERROR" ) ;
		intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
		intent.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS" , status.name() ) ;

		if( filename != null ) {
			intent.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME" , filename ) ;
		}
		if( id != null ) {
			intent.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID", id  ) ;
		}
	 	broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status ;
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app406724.Radio77515.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit() ;
			if( editor != null ) {
				editor.putString( "STATUS" , status.name() );
				editor.commit() ;
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper wrapper ) {
		SharedPreferences prefs = wrapper.getSharedPreferences( "net.mivorio.dev260045.app406724.Radio77515.PlaylistManager", Context.MODE_PRIVATE);
		PlaylistStatus status  ;
		status = (prefs != null && prefs.contains( "STATUS" ) )
				? PlaylistStatus.valueOf( prefs.getString( "STATUS" , PlaylistStatus.UNKNOWN.name()) )
				: PlaylistStatus.UNKNOWN;
		return status ;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist. An intent without this extra gets
	 * the default of 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent( Context ctx , String filename ) {
		Intent intent = new Intent( "net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.action.LOAD", null, ctx , Radio77515_PlaylistManager.class );
		intent.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME" , filename );
		intent.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS" , 0L );
		return intent;
	}

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist ;
    }

    static boolean isSaving( ContextWrapper wrapper ) {
		PlaylistStatus status = readStatus( wrapper );
		// EXPANDING counts here and in isLoading, so during an expansion both isSaving and
		// isLoading return true.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
	}

	static boolean isLoading( ContextWrapper wrapper ) {
		PlaylistStatus status = readStatus( wrapper );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
	}

	static boolean isExpanding( ContextWrapper wrapper ) {
		PlaylistStatus status = readStatus( wrapper );
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running. Otherwise the loader and expander are cancelled
		// only if they are pending or running.
		if( status != PlaylistStatus.SAVING ) {
			if (loader != null) {
				if( loader.isPending() || loader.isRunning() ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel() ;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if( intent != null ) {
			final String action = intent.getAction() ;
			
			if( "net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.action.LOAD".equals( action  ) ) {
				setStatus( PlaylistStatus.LOADING ) ;
				final String filename = intent.getStringExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME" ) ;
				final long maxAge = intent.getLongExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS" ,
						86400000L ) ;
				// Validation happens after LOADING is stored, so an empty filename leaves
				// ERROR_LOADING as the final status.
				if( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING ) ;
					broadcastError(filename, null);
				}
				else {

					Playlist playlist = loadPlaylist( filename , maxAge ) ;

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back. The expander field can still
					// hold one from an earlier EXPAND.
					if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if( playlist == null ) {
						Intent notLoaded = new Intent();
						notLoaded.setAction("net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// This forwards the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoaded.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS" , status.name() );
						notLoaded.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename );
						broadcaster.sendBroadcast(notLoaded);
					}
					else {
						if( playlist != null ) {
							Intent loaded = new Intent() ;
							loaded.setAction( "net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.broadcast.PLAYLIST_LOADED" ) ;
							loaded.addCategory( Intent.CATEGORY_DEFAULT ) ;
                            // The playlist becomes current before AudioService and receivers are
                            // told, so getCurrentPlaylist already returns it by then. The stored
                            // status stays FRESH, as set by loadPlaylist.
                            currentPlaylist = playlist ;
							AudioService.onPlaylistLoaded(playlist);
							loaded.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME" , filename ) ;
							loaded.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID" , playlist.id) ;
							 broadcaster.sendBroadcast(loaded);
						}
						return;
					}
				}
			}
			else if( "net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.action.EXPAND".equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = null ;
                // The static field is copied into a local, so a later setCurrentPlaylist cannot
                // change the base halfway through the expansion.
                Playlist basePlaylist = currentPlaylist ;

				if( basePlaylist != null ) {
                    String basePlaylistId = basePlaylist.id ;

					// All four ids default to 0, which is never a valid resource id.
					// getStringArray would then throw Resources.NotFoundException, so the caller
					// must supply every one of them.
					int filesResId = intent.getIntExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID" , 0 ) ;
					int titlesResId = intent.getIntExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID" , 0 ) ;
					int descResId = intent.getIntExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID" , 0 ) ;
					int trackTypesResId = intent.getIntExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID" , 0 ) ;
					String filename = intent.getStringExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME" ) ;
					// A null or empty filename turns saving off.
					boolean saveAfterSuccessfulExpansion = filename != null && !"".equals( filename ) && intent.getBooleanExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING" , false ) ;

					// This check only catches a cancel that arrived before the expansion starts. A
					// cancel during expand is seen through expander.isCancelled below.
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return ;
					}
					else {
						if( basePlaylist != null ) {
							Resources resources = getResources() ;
							if( resources != null ) {
								expander = new Playlist.PlaylistExpander( basePlaylist.id , basePlaylist.title );
								if( expander != null ) {
									String[] files = resources.getStringArray(filesResId) ;
									String[] titles = resources.getStringArray( titlesResId ) ;
									String[] descs = resources.getStringArray(descResId) ;
									String[] trackTypes = resources.getStringArray( trackTypesResId );

									// Carries the base playlist's index, shuffle, position and
									// repeat settings over, so playback continues in the same
									// place in the expanded list.
									expander.currentIndex = basePlaylist.getCurrentIndex() ;
									expander.shuffle = basePlaylist.shuffle;
									expander.currentPosition = basePlaylist.currentPosition;
									expander.repeat = basePlaylist.repeat;
									playlist = expander.expand( files , titles , descs , trackTypes ).build() ;
								}
							}
						}
					}
					if( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if( playlist != null ) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);

						if( playlist != null ) {
							Intent expanded = new Intent() ;
							expanded.setAction( "net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ) ;
							expanded.addCategory( Intent.CATEGORY_DEFAULT ) ;
                            currentPlaylist = playlist ;
							expanded.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.PLAYLIST_ID" , playlist.id ) ;
							 broadcaster.sendBroadcast(expanded);
						}
						// Saving runs after the EXPANDED broadcast. savePlaylist then stores
						// SAVING and then SAVED or ERROR_SAVING, so EXPANDED is not the final
						// stored status.
						if( saveAfterSuccessfulExpansion ) {
							savePlaylist( playlist , filename ) ;
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
				else {
					// With no base playlist, the error broadcast carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if( "net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.action.SAVE".equals( action ) ) {
				setStatus( PlaylistStatus.SAVING ) ;
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist( currentPlaylist , intent.getStringExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME" ) ) ;
			}
		}
	}

	private void savePlaylist( Playlist playlist , String filename ) {
		if( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus(PlaylistStatus.ERROR_SAVING) ;
			broadcastError( filename , null );
		}
		else {
			setStatus(PlaylistStatus.SAVING );
			// Replaces any loader left from a LOAD. Because status is SAVING, onDestroy does not
			// cancel this one.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return ;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction("net.mivorio.dev260045.app406724.Radio77515.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(saved);
			}
			catch (IOException ie) {
				ie.printStackTrace() ;
				setStatus( PlaylistStatus.ERROR_SAVING ) ;
				broadcastError( filename , null );
			}
		}
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file, with the status set to
	 * ERROR_LOADING, STALE or NOT_FOUND. A plain cancel leaves the status at LOADING, and
	 * onHandleIntent detects it through loader.isCancelled.
	 */
	private Playlist loadPlaylist( String url , long maxAgeInMillisecs ) {
		Playlist playlist = null  ;
		loader = new Playlist.PlaylistLoader();
		if( loader != null ) {
			try {
				// The time is taken before loading, so time spent loading does not add to the age.
				long now = System.currentTimeMillis() ;
				loader.load( this , url );
				if( loader.isCancelled() || loader.hasFailed() ) {
					playlist = null ;
					if( loader.hasFailed() ) {
						setStatus( PlaylistStatus.ERROR_LOADING ) ;
					}
				}
				else {
					// A positive maximum age rejects playlists that are too old or dated in the future
					long age = now - loader.timestamp;
					if (maxAgeInMillisecs > 0L && (age < 0L || age > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist =  loader.getPlaylist(this) ;
						setStatus( PlaylistStatus.FRESH ) ;
					}
				}
			}
			 catch( FileNotFoundException fe ) {
				setStatus( PlaylistStatus.NOT_FOUND ) ;
			}
			 catch( IOException ie ) {
				 ie.printStackTrace();
				 setStatus( PlaylistStatus.ERROR_LOADING ) ;
			}
		}
		return playlist ;
	}
}
