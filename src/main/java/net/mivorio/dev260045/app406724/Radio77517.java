/*
 * Runs a radio screen that lists a playlist's tracks and drives a bound audio service with start
 * intents for play, pause, stop, previous and next. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved as a JSON file by the playlist manager service,
 * which answers through local broadcasts. onStart binds the audio and cache services and registers
 * receivers; onStop undoes each of these, and the receivers update the title, time, seek bar and
 * buttons only while the service holds this playlist. Track-info dialogs are filled by
 * asynchronous tasks whose callbacks end in loadTrackInfo. Per-row context menu actions cover
 * sharing, downloading, playback control and setting a track as ringtone, notification or alarm
 * sound after permission checks.
 */
package net.mivorio.dev260045.app406724;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so every user action on the list comes back to methods in this class.
 */
public class Radio77517 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Held statically, so every instance shares one helper; isParentReachable asks it about this
	 * activity with the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are present,
	 * either in onServiceConnected or in setupRecyclerAdapter; onCreate starts it false and both
	 * of those places clear it after their attempt.
	 */
	private boolean autoPlayPending;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These four flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on a choice; a choice whose flag is false is ignored even if it
	 * arrives.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flips on every Blinker tick so the elapsed-time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private int toolbarColor;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Created when the activity object is built, so posts go to that thread's looper; track-info
	 * results and error toasts are routed through it.
	 */
	private final Handler mainHandler = new Handler();
	private Playlist playlist;
	private CacheListener pendingCacheTask;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
	 */
	private boolean configChanging;
	/**
	 * True when the playlist comes from the playlist manager service rather than being built
	 * directly; it decides whether onStop saves the playlist and whether onRestart reloads or
	 * re-expands it, and it survives recreation through saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the track-info dialog is meant to be open; the OK and cancel handlers clear it,
	 * and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings are written by setTrackInfo, read by onPrepareDialog and copied
	 * through saved state so a reopened dialog shows the same text after recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the dialog's scroll view; read from the live view in
	 * onSaveInstanceState and re-applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending. Saved under
	 * "GettingTrackInfo", and a restored non-null value makes onCreate ask for the playlist with a
	 * maximum age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared in isNewHtml against a live stream's URI; a match skips the metadata fetch and
	 * opens the dialog with empty info. Declared volatile so a write on one thread is seen by
	 * reads on another.
	 */
	volatile String lastBadHtml;
	private Radio77517.PlaylistCacheTask cacheTask;
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int lastRotation = -1;

	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Obtained before onStart, which registers all three receivers through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Radio77517_activity_title );

		// Swaps the placeholder for the radio control layout; -1 is View.NO_ID, so the inflated
		// root keeps the id from its own layout. If inflation gives nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null ) {
			stub.setLayoutResource( R.layout.radio_controls );
			stub.setInflatedId( -1 );
			View inflated = stub.inflate();
			if ( inflated == null ) {
				stub.setVisibility( View.GONE );
			}
		}
		// Each button is looked up only if not already cached and wired only if present, so a
		// layout without one of them does not fail here.
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		if ( stopButton == null ) {
			stopButton = (ImageButton) findViewById( R.id.stop );
		}
		if ( stopButton != null ) {
			stopButton.setOnClickListener( this );
		}
		// The recycler is expected to exist in the layout; rows are fixed size and laid out
		// vertically, and the adapter is attached later in setupRecyclerAdapter.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// Computed once per instance; -1 marks "not yet set". The value is passed to
		// AppColors.getAppName when the share text falls back to the app name.
		if ( fallbackIconResId == -1 ) {
			fallbackIconResId = AppColors.getThemeId( this );
		}

		// Set when a restored track-info fetch is pending, which forces a fresh playlist load
		// below.
		boolean haveLoadTask = false;
		if ( savedInstanceState != null ) {
			// Restores dialog, status and refresh-menu state written by onSaveInstanceState; keys
			// must match that method exactly.
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingTrackItem != null ) {
				haveLoadTask = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) {
				// Pushes the restored title into the view so it reappears before the service
				// reconnects.
				setTrackTitle( statusText );
			}
			// Restoring these lets onCreateOptionsMenu keep the refresh item and restart its
			// spinner after recreation.
			refreshAnimating = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			refreshAvailable = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		Intent intent = getIntent();
		if ( intent != null ) {
			// Only a fresh launch honours the AutoPlayTrack extra; after recreation it is forced
			// to -1 so the track is not replayed. Example: extra 2 on first launch gives 2, and
			// after a rotation gives -1.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
			intent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayPending = false;

		// If the manager is idle, decide afresh how to build the playlist; if it is busy, its
		// broadcast will deliver the playlist later.
		if ( !Radio77517_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio77517_track_types, R.array.Radio77517_track_files );
			if ( playlistExpandable ) {
				refreshAvailable = true;
				long maxAgeMillis;
				// A max age of 0 is sent when a dialog is showing or a fetch is pending, and
				// 86,400,000 ms (24 hours) otherwise; the manager answers with PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED.
				if ( showingTrackInfo || haveLoadTask ) {
					maxAgeMillis = 0;
				} else {
					maxAgeMillis = 86400000L;
				}
				loadPlaylist( maxAgeMillis );
			} else {
				// Not expandable: the playlist is built synchronously from the four resource
				// arrays, starting with repeat off, the stored shuffle mode and the class name as
				// id, and the adapter is attached at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Radio77517/radio_playlist_406724_260045_77517";
				expander = expander.withResources( this, R.array.Radio77517_track_files,
							R.array.Radio77517_track_titles, R.array.Radio77517_track_descriptions,
							R.array.Radio77517_track_types );
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				setupRecyclerAdapter();
			}
		} else {
			// On recreation the restored flags are kept; only a fresh start recomputes them. While
			// the manager is expanding, the refresh spinner is shown or queued.
			if ( savedInstanceState == null ) {
				refreshAvailable = playlistExpandable = Playlist.isExpandable( this, R.array.Radio77517_track_types, R.array.Radio77517_track_files );
			}
			if ( Radio77517_PlaylistManager.isExpanding( this ) ) {
				showRefreshAction();
			}
		}
		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		{
			LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
			AdManager.loadContentAd( this, adLayout );
		}
		final WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		final Display display = wm.getDefaultDisplay();
		if ( display != null ) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarColor to take the colour from the toolbar theme rather than a
		// swatch.
		applyToolbarColor( -1 );
	}

	@Override
	protected Dialog onCreateDialog( final int id ) {
		Dialog dialog = null;
		switch ( id ) {
			// The view is inflated once per dialog creation and kept in trackInfoView so
			// onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Both
			// OK and cancel clear showingTrackInfo, so a closed dialog is not reopened after
			// recreation.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

				dialog = new AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( final DialogInterface dialog, final int which ) {
						showingTrackInfo = false;
					}
				} )
					.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( final DialogInterface dialogInterface ) {
						showingTrackInfo = false;
					}
				} )
					.create();
				break;

			case DIALOG_RETRIEVING_TRACK_INFO:
				// Indeterminate spinner shown while info is fetched. Cancelling it cancels the
				// task, drops the pending item and removes the dialog, so the next showDialog
				// builds a fresh one through onCreateDialog.
				final ProgressDialog progress = new ProgressDialog( this );
				progress.setMessage( getString( R.string.getting_track_info ) );
				progress.setIndeterminate( true );
				progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( final DialogInterface dialogInterface ) {
						if ( currentTask != null ) {
							currentTask.cancel( true );
							currentTask = null;
							pendingTrackItem = null;
							removeDialog( DIALOG_RETRIEVING_TRACK_INFO );
						}
					}
				} );
				dialog = progress;
				break;

			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog( final int id, final Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		switch ( id ) {
			case DIALOG_TRACK_INFO:
				// Skips filling if the dialog is not meant to be shown or its view was never
				// inflated.
				if ( !showingTrackInfo || trackInfoView == null ) {
					break;
				}
				TextView text;
				text = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( text != null ) {
					// A null or empty title falls back to the "track has no title" string.
					text.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString( R.string.track_has_no_title ) );
				}
				// Each section is a heading, a divider line and a text; all three are shown when
				// the value is non-empty and hidden together otherwise. The same pattern repeats
				// for album, year, trackInfoShoutcast and description. setTrackInfo always sets
				// artist, album and year to "", so after it those three sections are hidden.
				final View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				final View artistLine = trackInfoView.findViewById( R.id.artist_line );
				final TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( artistHeading != null ) {
						artistHeading.setVisibility( View.VISIBLE );
					}
					if ( artistLine != null ) {
						artistLine.setVisibility( View.VISIBLE );
					}
					if ( artistText != null ) {
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( artistHeading != null ) {
						artistHeading.setVisibility( View.GONE );
					}
					if ( artistLine != null ) {
						artistLine.setVisibility( View.GONE );
					}
					if ( artistText != null ) {
						artistText.setVisibility( View.GONE );
					}
				}
				final View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				final View albumLine = trackInfoView.findViewById( R.id.album_line );
				final TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( albumHeading != null ) {
						albumHeading.setVisibility( View.VISIBLE );
					}
					if ( albumLine != null ) {
						albumLine.setVisibility( View.VISIBLE );
					}
					if ( albumText != null ) {
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( albumHeading != null ) {
						albumHeading.setVisibility( View.GONE );
					}
					if ( albumLine != null ) {
						albumLine.setVisibility( View.GONE );
					}
					if ( albumText != null ) {
						albumText.setVisibility( View.GONE );
					}
				}
				final View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				final View yearLine = trackInfoView.findViewById( R.id.year_line );
				final TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( yearHeading != null ) {
						yearHeading.setVisibility( View.VISIBLE );
					}
					if ( yearLine != null ) {
						yearLine.setVisibility( View.VISIBLE );
					}
					if ( yearText != null ) {
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( yearHeading != null ) {
						yearHeading.setVisibility( View.GONE );
					}
					if ( yearLine != null ) {
						yearLine.setVisibility( View.GONE );
					}
					if ( yearText != null ) {
						yearText.setVisibility( View.GONE );
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				final View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				final TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility( View.VISIBLE );
					}
					if ( shoutcastLine != null ) {
						shoutcastLine.setVisibility( View.VISIBLE );
					}
					if ( shoutcastText != null ) {
						shoutcastText.setText( trackInfoShoutcast );
						shoutcastText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility( View.GONE );
					}
					if ( shoutcastLine != null ) {
						shoutcastLine.setVisibility( View.GONE );
					}
					if ( shoutcastText != null ) {
						shoutcastText.setVisibility( View.GONE );
					}
				}
				final View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				final View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				final TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.VISIBLE );
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility( View.VISIBLE );
					}
					if ( descriptionText != null ) {
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );
						// Posted so the scroll runs after the description has been laid out;
						// scrolling earlier would have no content height to scroll into.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null ) {
							scrollView.post( new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				} else {
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.GONE );
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility( View.GONE );
					}
					if ( descriptionText != null ) {
						descriptionText.setVisibility( View.GONE );
					}
				}
				break;

			// Preparing this dialog is what starts the fetch, so every showDialog of it launches a
			// new task for pendingTrackItem. With no item, an error toast is posted and nothing
			// runs.
			case DIALOG_RETRIEVING_TRACK_INFO:
				final AudioItem item = pendingTrackItem;
				if ( item == null ) {
					if ( mainHandler != null ) {
						mainHandler.post( new Radio77517ErrorToastRunnable( this ) );
					}
					break;
				}
				// Live streams go to MetadataTask only if their URI differs from lastBadHtml;
				// otherwise the info dialog opens straight away with empty info.
				if ( item.type.isLiveStream() ) {
					if ( isNewHtml( item.uri ) ) {
						pendingTrackItem = item;
						final MetadataTask.ResultListener metadataCallbacks = new Radio77517StreamInfoListener( this, item );
						final MetadataTask metadataTask = new MetadataTask( metadataCallbacks );
						currentTask = metadataTask;
						metadataTask.execute( new String[] {
							item.uri
						} );
					} else {
						loadTrackInfo( item, TrackInfo2.empty() );
					}
					break;
				}
				pendingTrackItem = item;
				final TrackInfoCallback infoCallbacks = new Radio77517TrackInfoCallback( this, item );
				// Asset tracks are opened by path: folder "a" and uri "b.mp3" give "a/b.mp3"; a
				// null or empty folder gives "b.mp3".
				if ( item.isAsset() ) {
					final AssetInfoTask assetTask = new AssetInfoTask( infoCallbacks );
					currentTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals( folder ) ? folder + "/" + fileName : fileName;
						assetTask.execute( new AssetFileDescriptor[] {
							getAssets().openFd( path )
						} );
					} catch ( IOException e ) {
						e.printStackTrace();
						currentTask = null;
						pendingTrackItem = null;
						if ( mainHandler != null ) {
							mainHandler.post( new Radio77517BlankInfoRunnable( this, item ) );
						}
					}
				} else {
					// Non-asset, non-stream tracks are read from their URI by a StreamInfoTask
					// with the same callbacks.
					final StreamInfoTask streamTask = new StreamInfoTask( infoCallbacks );
					currentTask = streamTask;
					streamTask.execute( new String[] {
						item.uri
					} );
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-read on every start so a changed preference applies when the screen returns.
		playerMode = PodcastPreferences.getPlayerType( this );

		// bindRequested is set before the asynchronous connection so a second onStart before the
		// callback does not bind twice. The bind intent carries the START action and the radio
		// player type; BIND_AUTO_CREATE creates the service if needed.
		if ( !serviceBound && !bindRequested ) {
			bindRequested = true;
			Intent serviceIntent = new Intent( "net.mivorio.dev260045.app406724.audio.action.START", null, this, AudioService.class );
			serviceIntent.putExtra( "net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO );
			bindService( serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}
		if ( !cacheBound ) {
			// cacheBound records whether bindService accepted the request, which tells onStop
			// whether to unbind.
			cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
		}

		// Receivers are created and registered only when null; onStop unregisters each and nulls
		// it, keeping registrations paired one to one.
		if ( audioServiceReceiver == null ) {
			// Register a receiver for playback state changes
			IntentFilter stateIntent = new IntentFilter( "net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED" );
			stateIntent.addAction( "net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			stateIntent.addAction( "net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED" );
			stateIntent.addAction( "net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED" );
			stateIntent.addAction( "net.mivorio.dev260045.app406724.broadcast.ERROR" );
			stateIntent.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver( audioServiceReceiver, stateIntent );
			}
		}

		if ( setRingtoneReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "net.mivorio.dev260045.app406724.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) {
				localBroadcastManager.registerReceiver( setRingtoneReceiver, intentFilter );
			}
		}

		// Listens for all five manager outcomes; PLAYLIST_SAVED is received but takes no action in
		// the handler.
		if ( playlistManagerReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev260045.app406724.Radio77517.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "net.mivorio.dev260045.app406724.Radio77517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "net.mivorio.dev260045.app406724.Radio77517.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "net.mivorio.dev260045.app406724.Radio77517.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "net.mivorio.dev260045.app406724.Radio77517.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				localBroadcastManager.registerReceiver( playlistManagerReceiver, intentFilter );
			}
		}

		// Does nothing until the service is connected and holds this playlist; onServiceConnected
		// calls it again then.
		refreshPlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Persists the list scroll position, player state and current track index each time the
		// screen loses focus.
		savePreferences();

		configChanging = false;
	}

	@Override
	protected void onRestoreInstanceState( final Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onSaveInstanceState( final Bundle outState ) {
		super.onSaveInstanceState( outState );
		// Stored only when a fetch is pending, so a missing key on restore means no fetch.
		if ( pendingTrackItem != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is taken from the live view only while the dialog is showing;
		// otherwise no offset is written and restore uses 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			final View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", refreshAnimating );
		outState.putBoolean( "NeedRefreshAction", refreshAvailable );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if ( playlistExpandable && !Radio77517_PlaylistManager.isSavingOrExpanding( this ) ) {
			savePlaylist();
		}
		// The cache task is cancelled before the cache service is unbound, since its background
		// loop reads that service.
		if ( cacheTask != null ) {
			cacheTask.cancel( true );
			cacheTask = null;
		}
		// Unbinds when a bind is pending as well as when connected, because bindService was
		// already called in either case.
		if ( serviceBound || bindRequested ) {
			unbindService( audioServiceConnection );
			serviceBound = false;
			bindRequested = false;
		}
		if ( cacheBound ) {
			unbindService( cacheServiceConnection );
			cacheBound = false;
		}
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so setTrackTitle and the progress updater look them up again; a
		// null trackTitleView also makes refreshPlayerUi rewrite the title on the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// A still-running info task is cancelled and the service reference released before the
		// activity goes away.
		if ( currentTask != null ) {
			currentTask.cancel( true );
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-built playlists are refreshed: EXPANDED status triggers a new expansion and
		// SAVED status a load with a 24-hour maximum age; any other status leaves the list as it
		// is.
		if ( playlistExpandable ) {
			AdManager.refresh();
			PlaylistStatus status = Radio77517_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	@Override
	public boolean onCreateOptionsMenu( final Menu mainMenu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, mainMenu );
		// The share item is forced into the toolbar with a fixed icon when shown, or removed
		// entirely.
		if ( shareMenuVisible ) {
			MenuItem item = mainMenu.findItem( R.id.share );
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null ) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			mainMenu.removeItem( R.id.share );
		}
		// The refresh item is kept only when refresh is available; refreshMenuItem is cached for
		// showRefreshAction and hideRefreshAction, and a spinner queued before the menu existed is
		// started now.
		if ( refreshAvailable ) {
			refreshMenuItem = mainMenu.findItem( R.id.refresh );
			if ( refreshAnimating ) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			mainMenu.removeItem( R.id.refresh );
		}
		final boolean result = super.onCreateOptionsMenu( inflater, mainMenu, false );
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu( final Menu menu ) {
		final boolean result = super.onPrepareOptionsMenu( menu );
		return result;
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item ) {
		// Each case that handles the item leaves retVal true; cases that set it false are offered
		// to the superclass at the end.
		boolean retVal = true;
		switch ( item.getItemId() ) {
			// Saves the scroll position before re-expanding the playlist from resources;
			// expandPlaylist also starts the spinner.
			case R.id.refresh: {
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track: {
				retVal = true;
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;
			}
			// Repeat choices apply only when a playlist exists; otherwise the item is passed on to
			// the superclass.
			case R.id.repeat_mode_off: {
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				} else {
					retVal = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				} else {
					retVal = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				} else {
					retVal = false;
				}
				break;
			}
			// Both shuffle items apply the mode and then set retVal false, so the superclass also
			// sees them.
			case R.id.shuffle_mode_off: {
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				retVal = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
				retVal = false;
				break;
			}
			// Share text prefers the service's now-playing text, skipping it when it equals the
			// no_track string, and appends the current item's URI when that item is remote.
			// Example: text "Song" with remote uri U gives listening_to("Song") followed by " U".
			case R.id.share: {
				String shareText = "";
				if ( audioService != null && audioService.hasTrack() ) {
					final String nowPlayingText = audioService.getNowPlayingText();
					if ( nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals( getString( R.string.no_track ) ) ) {
						shareText = getString( R.string.listening_to, nowPlayingText );
					}
					final AudioItem item2 = audioService.getCurrentItem();
					if ( item2 != null && item2.isRemote() ) {
						if ( shareText.length() > 0 ) {
							shareText += " ";
						}
						shareText += item2.uri;
					}
				} else if ( playlist != null ) {
					final int currentIndex = playlist.getCurrentIndex();
					if ( currentIndex != -1 ) {
						final AudioItem item2 = playlist.getCurrentItem();
						shareText = getListeningToText( item2 );
					}
				}
				// An empty result falls back to listening_to with the app name, so the share
				// intent never carries an empty string.
				if ( shareText.length() == 0 ) {
					shareText = getString( R.string.listening_to, AppColors.getAppName( this, fallbackIconResId ) );
				}
				final Intent intent = new Intent( "android.intent.action.SEND" );
				intent.setType( "text/plain" );
				intent.putExtra( "android.intent.extra.TEXT", shareText );
				startActivity( intent );
				break;
			}
			case R.id.stop: {
				Intent intent = null;
				if ( audioService != null ) {
					intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				break;
			}
			default: {
				retVal = false;
				break;
			}
		}
		// Returns true unless retVal is false and the superclass also declines the item.
		if ( !retVal && !super.onOptionsItemSelected( item ) ) {
			retVal = false;
		} else {
			retVal = true;
		}
		return retVal;
	}

	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
		// Back from the system write-settings screen: if writing is now allowed, the stored
		// ringtone request is resumed; otherwise the pending type and track are cleared.
		if ( requestCode == REQUEST_CODE_WRITE_SETTINGS ) {
			if ( canWriteSettings() ) {
				if ( pendingPermissionType != -1 && pendingPermissionTrack != -1 ) {
					requestRingtonePermission( pendingPermissionType, pendingPermissionTrack );
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick( final View v ) {
		if ( v == null ) {
			return;
		}
		final int id = v.getId();
		// Hands this playlist to the service and starts playback at its current index, or 0
		// without a playlist; nothing happens until the service is connected.
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.playerType = PLAYER_TYPE_RADIO;
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "net.mivorio.dev260045.app406724.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( "net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO );
				startService( intent );
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		} else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		} else if ( id == R.id.prev ) {
			if ( isPlayingThisPlaylist() ) {
				Intent intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
				startService( intent );
			} else if ( playlist != null ) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else if ( id == R.id.next ) {
			if ( isPlayingThisPlaylist() ) {
				Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			} else if ( playlist != null ) {
				playlist.advance( Playlist.AdvanceReason.MANUAL );
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else if ( id == R.id.indicator_shuffle ) {
			if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			} else {
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		} else if ( id == R.id.indicator_repeat ) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; a missing playlist or null mode counts
			// as OFF.
			final Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch ( mode ) {
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;

				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;

				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;

				default:
					break;
			}
		}
	}

	@Override
	public void onItemClick( final int index ) {
		// Negative indexes, such as a row without an adapter position, are ignored.
		if ( index < 0 ) {
			return;
		}
		playTrack( index );
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu( final ContextMenu menu, final int position ) {
		// Each entry carries the row position as its item id and the action as its group id;
		// onContextItemSelected reads both back. Nothing is added for an invalid position.
		if ( playlist != null && playlist.isValidIndex( position ) ) {
			final AudioItem item = playlist.getItem( position );
			if ( item != null ) {
				menu.setHeaderTitle( item.title );
				menu.add( GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			// The ringtone entry also needs a phone radio; see hasCellularRadio.
			if ( ringtoneAllowed && hasCellularRadio() ) {
				menu.add( GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationAllowed ) {
				menu.add( GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmAllowed ) {
				menu.add( GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if ( shareAllowed ) {
				menu.add( GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	public boolean onContextItemSelected( final MenuItem mi ) {
		final int index = mi.getItemId();
		// Entries with id -1 carry no row position and go straight to the superclass.
		if ( index == -1 ) {
			return super.onContextItemSelected( mi );
		}
		switch ( mi.getGroupId() ) {
			// Sets the item and shows the progress dialog; onPrepareDialog then starts the fetch
			// for pendingTrackItem.
			case GROUP_TRACK_INFO: {
				if ( playlist != null ) {
					final AudioItem item = playlist.getItem( index );
					if ( item != null ) {
						item.type.isLiveStream();
						pendingTrackItem = item;
						showDialog( DIALOG_RETRIEVING_TRACK_INFO );
					}
				}
				break;
			}
			// Ringtone, notification and alarm map to permission types 1, 2 and 3. Without
			// write-settings access the user is first sent to grant it, and onActivityResult
			// resumes the request.
			case GROUP_RINGTONE: {
				if ( ringtoneAllowed ) {
					if ( canWriteSettings() ) {
						requestRingtonePermission( 1, index );
					} else {
						requestWriteSettingsPermission( 1, index );
					}
				}
				break;
			}
			case GROUP_NOTIFICATION_SOUND: {
				if ( notificationAllowed ) {
					if ( canWriteSettings() ) {
						requestRingtonePermission( 2, index );
					} else {
						requestWriteSettingsPermission( 2, index );
					}
				}
				break;
			}
			case GROUP_ALARM_SOUND: {
				if ( alarmAllowed ) {
					if ( canWriteSettings() ) {
						requestRingtonePermission( 3, index );
					} else {
						requestWriteSettingsPermission( 3, index );
					}
				}
				break;
			}
			case GROUP_SHARE_TRACK: {
				if ( !shareAllowed ) {
					break;
				}

				Intent intent = null;
				if ( playlist != null ) {
					final AudioItem item = playlist.getItem( index );
					if ( item != null ) {
						String shareText = getListeningToText( item );
						if ( shareText.length() == 0 ) {
							shareText = getString( R.string.listening_to, AppColors.getAppName( this, fallbackIconResId ) );
						}
						intent = new Intent( "android.intent.action.SEND" );
						intent.setType( "text/plain" );
						intent.putExtra( "android.intent.extra.TEXT", shareText );
					} else {
						Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				if ( intent != null ) {
					startActivity( intent );
				}
				break;
			}
			// Downloads a non-stream track and plays it when done. The play request is wrapped in
			// a PendingIntent with the track index, playlist id, manager action prefix, title and
			// a nested PendingIntent that reloads the playlist JSON. Each PendingIntent takes its
			// own code from RequestCodes.next(), so the two are not matched to each other.
			case GROUP_DOWNLOAD_AND_PLAY_TRACK: {
				if ( playlist != null ) {
					final AudioItem item = playlist.getItem( index );
					if ( item != null && item.isDownloadable() && !item.type.isLiveStream() ) {
						final int requestCode = RequestCodes.next();
						final Playlist currentPlaylist = playlist;
						final String title = item.title;
						Intent playIntent = new Intent( "net.mivorio.dev260045.app406724.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index );
						playIntent.putExtra( "net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO );
						if ( currentPlaylist != null ) {
							playIntent.putExtra( "net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", currentPlaylist.id );
						}
						playIntent.putExtra( "net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio77517_PlaylistManager.getActionPrefix() );
						if ( title != null && !title.isEmpty() ) {
							playIntent.putExtra( "net.mivorio.dev260045.app406724.extra.TITLE", title );
						}
						Intent loadIntent = Radio77517_PlaylistManager.createLoadIntent( this, "Radio77517_playlist.json" );
						playIntent.putExtra( "net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
						final PendingIntent playPendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
						if ( playPendingIntent != null ) {
							// A bound cache service is called directly; otherwise the same
							// download with autoplay is requested by starting the service with an
							// intent.
							if ( audioCacheService != null ) {
								audioCacheService.download( item.uri, false, true, playPendingIntent );
							} else {
								Intent intent = new Intent( "net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri );
								intent.putExtra( "net.mivorio.dev260045.app406724.extra.AUTOPLAY", true );
								intent.putExtra( "net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", playPendingIntent );
								startService( intent );
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
				}
				break;
			}
			// Same path as above without autoplay.
			case GROUP_DOWNLOAD_TRACK: {
				if ( playlist != null ) {
					final AudioItem item = playlist.getItem( index );
					if ( item != null && item.isDownloadable() && !item.type.isLiveStream() ) {
						if ( audioCacheService != null ) {
							audioCacheService.downloadFile( item.uri );
						} else {
							Intent intent = new Intent( "net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri );
							intent.putExtra( "net.mivorio.dev260045.app406724.extra.AUTOPLAY", false );
							startService( intent );
						}
					}
				}
				break;
			}
			// Cancelling needs a bound cache service; without one the choice does nothing.
			case GROUP_CANCEL_DOWNLOADING_TRACK: {
				if ( playlist != null && audioCacheService != null ) {
					final AudioItem item = playlist.getItem( index );
					if ( item != null ) {
						audioCacheService.cancelDownload( item.uri );
					}
				}
				break;
			}
			case GROUP_PLAY_TRACK:
			case GROUP_RESUME_TRACK: {
				playTrack( index );
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only on the row that is current in a service holding this
			// playlist; autoplay is turned off first.
			case GROUP_PAUSE_TRACK: {
				if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay( false );
					Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( pauseIntent );
				}
				break;
			}
			case GROUP_STOP_TRACK: {
				if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay( false );
					Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( stopIntent );
				}
				break;
			}
			// For the current row, playback is reset and the stored progress set to 0; for any
			// other row only the progress is reset, and only when the cache service is bound. Rows
			// are redrawn only if something changed.
			case GROUP_RESET_TRACK: {
				if ( audioService != null && playlist != null ) {
					boolean updateUi = false;
					if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay( false );
						audioService.resetPlayback();
						if ( audioCacheService != null ) {
							audioCacheService.setItemProgress( playlist.getUri( index ), 0 );
						}
						updateUi = true;
					} else if ( audioCacheService != null ) {
						audioCacheService.setItemProgress( playlist.getUri( index ), 0 );
						updateUi = true;
					}
					if ( updateUi ) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy, directly through a bound cache service or through a DELETE
			// intent.
			case GROUP_UNDOWNLOAD_TRACK: {
				if ( playlist != null ) {
					final AudioItem item = playlist.getItem( index );
					if ( item != null ) {
						if ( audioCacheService != null ) {
							audioCacheService.deleteFile( item.uri );
						} else {
							Intent intent = new Intent( "net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "net.mivorio.dev260045.app406724.extra.FROM_URI", item.uri );
							startService( intent );
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected( mi );
		}
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Radio77517_activity_title );
	}

	/**
	 * Always gives "radio_event", the lower-cased activity type plus "_event".
	 */
	private static String getEventName() {
		final String activityType = "Radio";
		return activityType.toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * Builds "title (artist, album, year) url" and leaves out empty parts. For example, title
	 * "Song" and album "B" give "Song (B)". With no title, the URL alone is used. A non-empty
	 * result is passed through the `listening_to` format string; an empty one stays empty.
	 */
	private String getListeningToText( final AudioItem item ) {
		String title = "";
		if ( item != null ) {
			String listeningToText = item.title;
			if ( listeningToText != null && listeningToText.length() > 0 ) {
				String artistName = item.artist;
				String albumName = item.album;
				String releaseYear = item.year;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasYear = releaseYear != null && releaseYear.length() > 0;
				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
				// with none of the three, no parentheses are added.
				if ( hasArtist || hasAlbum || hasYear ) {
					listeningToText += " (";
					if ( hasArtist ) {
						listeningToText += artistName;
						if ( hasAlbum ) {
							listeningToText += ", " + albumName;
						}
						if ( hasYear ) {
							listeningToText += ", " + releaseYear;
						}
					} else if ( hasAlbum ) {
						listeningToText += albumName;
						if ( hasYear ) {
							listeningToText += ", " + releaseYear;
						}
					} else if ( hasYear ) {
						listeningToText += releaseYear;
					}
					listeningToText += ")";
				}
				if ( item.isRemote() ) {
					if ( listeningToText.length() > 0 ) {
						listeningToText += " ";
					}
					listeningToText += item.uri;
				}
				title = listeningToText;
			} else {
				final String url = item.uri;
				if ( url != null && url.length() > 0 ) {
					title = item.uri;
				}
			}
		}
		final String shareText = title.length() > 0 ? getString( R.string.listening_to, title ) : "";
		return shareText;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service currently holds this playlist, so another
		 * screen's playback does not change these controls.
		 */
		@Override
		public void onReceive( final Context context, final Intent intent ) {
			String action = intent.getAction();

			if ( !isPlayingThisPlaylist() ) {
				return;
			}
			if ( "net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals( action ) ) {
				final String state = intent.getStringExtra( "net.mivorio.dev260045.app406724.extra.STATE" );
				intent.getIntExtra( "net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0 );
				// The STATE extra must name a PlayerState constant; Enum.valueOf throws for a null
				// or unknown name.
				switch ( AudioService.PlayerState.valueOf( state ) ) {
					// Preparing shows the service's title and the pause button and zeroes the seek
					// bar and time.
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						stopBlinking();
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setTimeText( "0:00" );
						break;
					// Stopped clears progress and the title, unless the title already shows the
					// no_track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons( false );
						stopBlinking();
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;
					// Paused shows the play button and blinks the elapsed time until the state
					// changes.
					case Paused:
						updatePlayPauseButtons( false );
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so each row's state icon follows the
				// service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals( action ) ) {
				// The position is shown with or without a seek bar; only the bar update depends on
				// it.
				if ( seekBar != null ) {
					int position = intent.getIntExtra( "net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setTimeText( TimeFormatter.format( position ) );
				} else {
					int position = intent.getIntExtra( "net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0 );
					setTimeText( TimeFormatter.format( position ) );
				}
			} else if ( "net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				// An empty or missing text becomes the no_track string. While the service is
				// stopped, a non-empty text is replaced by "" unless the title already shows
				// no_track.
				String text = intent.getStringExtra( "net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT" );
				if ( text != null && text.length() != 0 ) {
					if ( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
						text = "";
					}
				} else {
					text = getString( R.string.no_track );
				}
				setTrackTitle( text );
			} else if ( !"net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals( action )
					&& "net.mivorio.dev260045.app406724.broadcast.ERROR".equals( action ) ) {
				String errorMessage = intent.getStringExtra( "net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE" );
				if ( errorMessage != null ) {
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( final Context context, final Intent intent ) {
			final String action = intent.getAction();
			if ( !"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				"net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( final Context context, final Intent intent ) {
		}
	}

	/**
	 * Receives the manager's load, expand and error results and installs a delivered playlist into
	 * the adapter and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( final Context context, final Intent intent ) {
			String action = intent.getAction();
			if ( "net.mivorio.dev260045.app406724.Radio77517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// Computed before the playlist is replaced: true when the service is bound and
				// holds no playlist or one that is the same as the old local one, so a service
				// playing another list is left alone.
				boolean service_was_setup = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				// A loaded playlist always starts with repeat off, whatever REPEAT_MODE was
				// stored, and takes the stored shuffle mode.
				final Playlist.RepeatMode repeatMode = getRepeatModeOff();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio77517_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					setupRecyclerAdapter();
					// The loaded list is written back to the JSON file at once.
					savePlaylist();
					if ( service_was_setup ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					refreshPlayerUi();
					if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused ) {
						startBlinking();
					}
				}
			} else if ( "net.mivorio.dev260045.app406724.Radio77517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				expandPlaylist();
			} else if ( "net.mivorio.dev260045.app406724.Radio77517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				boolean service_was_setup = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				final Playlist.RepeatMode repeatMode = getRepeatModeOff();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio77517_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					setupRecyclerAdapter();
					if ( service_was_setup ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}
				hideRefreshAction();
			} else if ( !"net.mivorio.dev260045.app406724.Radio77517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
					&& "net.mivorio.dev260045.app406724.Radio77517.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// Only ERROR_EXPANDING stops the spinner; save and load errors take no action.
				String statusText = intent.getStringExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS" );
				if ( statusText != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf( statusText );
					switch ( status ) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Last text given to setTrackTitle; kept in saved state and compared with no_track by the
	 * receiver.
	 */
	private String statusText;

	private void updatePlayPauseButtons( final boolean isPlaying ) {
		// The pause button shows only when playing and the service holds this playlist; exactly
		// one of play and pause is visible when both exist.
		final boolean playing = isPlaying && isPlayingThisPlaylist();
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			if ( playing ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			if ( playing ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	private void refreshPlayerUi() {
		// Runs only when the service holds this playlist. The title is written only when
		// trackTitleView is null, as after onStop or playTrack; a position of -1 shows "0:00".
		if ( audioService != null && isPlayingThisPlaylist() ) {
			if ( audioService.hasTrack() ) {
				if ( trackTitleView == null ) {
					setTrackTitle( audioService.getNowPlayingText() );
				}
				int position = audioService.getPosition();
				setTimeText( position != -1 ? TimeFormatter.format( position ) : "0:00" );
				if ( audioService.isPlaying() && timeCurrentView != null ) {
					// Starts the once-a-second progress loop, which keeps rescheduling itself
					// while the service is playing.
					timeCurrentView.postDelayed( progressUpdater, 1000L );
				}
			} else {
				setTimeText( "0:00" );
			}
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}

	private void startBlinking() {
		if ( blinkHandler != null ) {
			blinkHandler.start();
		}
	}

	private void stopBlinking() {
		if ( blinkHandler != null && timeCurrentView != null ) {
			blinkHandler.stop();
			// Forces the time visible after stopping, since the last blink may have left it
			// hidden.
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	private void resetProgress() {
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if ( seekBar != null ) {
			seekBar.setProgress( 0 );
		}
		setTimeText( "0:00" );
	}

	int fallbackIconResId = -1;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( final ComponentName className, final IBinder service ) {
			// The service instance comes from the binder's serviceRef; serviceBound is set only
			// here, once the connection exists.
			audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused ) {
				startBlinking();
			}
			// Reconciles playlists: a service with no or an empty playlist is given the local one;
			// a service already holding the same playlist lends its instance to this screen and
			// the adapter, so index and state are shared.
			if ( playlist != null && audioService != null ) {
				Playlist playlistFromService = audioService.getPlaylist();
				if ( playlistFromService == null || playlistFromService.size() == 0 ) {
					audioService.setPlaylist( playlist );
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay( false );
				} else if ( playlist.isSamePlaylist( playlistFromService ) ) {
					playlist = playlistFromService;
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay( false );
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.setPlaylist( playlistFromService );
					}
				}
				// A launch-requested track wins over the pending play-from-start; each is consumed
				// after one attempt.
				if ( autoPlayTrack >= 0 ) {
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if ( autoPlayPending ) {
					playTrack( 0 );
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected( final ComponentName className ) {
			serviceBound = false;
		}
	};

	/**
	 * Toggles the elapsed-time view each tick; blinkVisible records which way the next tick goes.
	 */
	private Blinker blinkHandler = new Blinker( new Runnable() {
		@Override
		public void run() {
			if ( timeCurrentView != null ) {
				if ( blinkVisible ) {
					timeCurrentView.setVisibility( View.VISIBLE );
				} else {
					timeCurrentView.setVisibility( View.INVISIBLE );
				}
				blinkVisible = !blinkVisible;
			}
		}
	} );

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar == null ) {
					seekBar = (SeekBar) findViewById( R.id.seekbar );
				}
				// With a seek bar, both bar and time are updated and the loop returns; without one
				// only the time changes. Either way the runnable re-posts itself after 1000 ms
				// only while the service is playing.
				if ( seekBar != null ) {
					int position = audioService.getPosition();
					if ( position != -1 ) {
						seekBar.setProgress( position );
						setTimeText( TimeFormatter.format( position ) );
					} else {
						seekBar.setProgress( position );
						setTimeText( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000L );
					}
					return;
				}
				int position = audioService.getPosition();
				if ( position != -1 ) {
					setTimeText( TimeFormatter.format( position ) );
				} else {
					setTimeText( "0:00" );
				}
				if ( audioService.isPlaying() ) {
					timeCurrentView.postDelayed( progressUpdater, 1000L );
				}
			}
		}
	};

	/**
	 * Moves the local index first, then fetches the item through the adapter; playback starts only
	 * when that item and the service both exist. Example: track 3 of a 2-row adapter yields no
	 * item if the adapter returns null, and nothing plays.
	 */
	private void playTrack( final int track ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex( track );
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem( track ) : null;
		if ( item != null && audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoPlay( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, Radio77517.this, audioService.getClass() );
			intent.putExtra( "net.mivorio.dev260045.app406724.extra.TRACK_INDEX", track );
			startService( intent );
			// Clearing the cached title view makes refreshPlayerUi write the new title.
			trackTitleView = null;
			// If the connection is not up yet, the play intent is also used to bind, and
			// onServiceConnected refreshes the UI when it arrives.
			if ( !serviceBound ) {
				bindRequested = true;
				bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service, carrying over the service's
	 * current track and player state when it holds the same playlist; if it holds a different one,
	 * nothing is handed over.
	 */
	private void syncServicePlaylist( final Playlist newPlaylist ) {
		if ( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.prepare();
				// Callers assign the field playlist to newPlaylist first, so this compares the
				// service's list with the new one; a match skips the index carry-over.
				if ( !servicePlaylist.matches( playlist ) ) {
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) ) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the service's current
					// item; otherwise the item is looked up in the new list by item, then by URI.
					// Example: service index 4 no longer matches, the item is found at 2, and the
					// new list's index becomes 2; a not-found -1 is not applied.
					if ( currentIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							currentIndex = newPlaylist.indexOf( currentItem );
							if ( currentIndex == -1 ) {
								currentIndex = newPlaylist.indexOf( currentItem.uri );
							}
						} else {
							currentIndex = -1;
						}
					}
					if ( newPlaylist.isValidIndex( currentIndex ) ) {
						newPlaylist.setCurrentIndex( currentIndex );
					}
				}
				// The new list takes the service's player state even when the indexes already
				// matched.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	private int themeColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Chooses the colour for the controls: -1 takes the toolbar theme's text colour, any other
	 * value is used as given. themeColor tints play, pause, stop, the title and the time; if the
	 * theme has no toolbar style and -1 is passed, the previous themeColor is kept.
	 */
	private void applyToolbarColor( final int swatchColor ) {
		int themeTextColor = swatchColor;
		if ( swatchColor == -1 ) {
			int toolbarStyle = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
			if ( toolbarStyle != 0 ) {
				themeTextColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarStyle ) );
				themeColor = themeTextColor;
			}
		} else {
			themeColor = swatchColor;
		}
		accentColor = themeColor;
		int toolbarStyle = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
		if ( toolbarStyle != 0 ) {
			accentColor = ThemeUtils.getTintColor( ThemeUtils.getThemedContext( this, toolbarStyle ), themeColor );
		}
		ImageView playView = (ImageView) findViewById( R.id.play );
		if ( playView != null ) {
			playView.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView pauseView = (ImageView) findViewById( R.id.pause );
		if ( pauseView != null ) {
			pauseView.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
		}
		TextView trackTitleView = (TextView) findViewById( R.id.track_title );
		if ( trackTitleView != null ) {
			trackTitleView.setTextColor( themeColor );
		}
		TextView timeCurrentView = (TextView) findViewById( R.id.time_current );
		if ( timeCurrentView != null ) {
			timeCurrentView.setTextColor( themeColor );
		}
		ImageView stopView = (ImageView) findViewById( R.id.stop );
		if ( stopView != null ) {
			stopView.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
		}
	}

	@Override
	protected void onToolbarSwatchReady( final int color, final int swatchColor ) {
		// -1 means no toolbar colour was supplied, and the controls background is left as it is.
		if ( color != -1 ) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
			if ( musicControls != null ) {
				musicControls.setBackgroundColor( toolbarColor );
			}
		}
		applyToolbarColor( swatchColor );
	}

	private void savePlaylist() {
		Intent intent = new Intent( "net.mivorio.dev260045.app406724.Radio77517.PlaylistManager.action.SAVE", null, this, Radio77517_PlaylistManager.class );
		intent.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77517_playlist.json" );
		// The playlist is handed to the manager through its static holder before the SAVE intent
		// starts, and the service reads it from there.
		Radio77517_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	/**
	 * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist( final long maxAgeMillis ) {
		Intent intent = new Intent( "net.mivorio.dev260045.app406724.Radio77517.PlaylistManager.action.LOAD", null, this, Radio77517_PlaylistManager.class );
		intent.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77517_playlist.json" );
		intent.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}

	/**
	 * The expander here gets no resource arrays; those go to the manager as resource ids, and the
	 * built list only carries id, path and modes. Uses the application context and starts the
	 * refresh spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent( "net.mivorio.dev260045.app406724.Radio77517.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77517_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Radio77517/radio_playlist_406724_260045_77517";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio77517_PlaylistManager.setCurrentPlaylist( expander.build() );
		intent.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77517_track_files );
		intent.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77517_track_titles );
		intent.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77517_track_descriptions );
		intent.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77517_track_types );
		intent.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77517_playlist.json" );
		intent.putExtra( "net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		showRefreshAction();
	}

	private void setupRecyclerAdapter() {
		if ( recyclerView == null ) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist.
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio77517 ) );
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist );
			}
		}
		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if ( preferences != null ) {
			// Restores the row saved by savePreferences, 0 if none.
			int listIndex = preferences.getInt( "listIndex", 0 );
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( listIndex );
			}
		}
		// A pending autoplay runs only if the service is stopped, or paused on a different
		// playlist, so ongoing playback is not interrupted. autoPlayTrack is consumed whether or
		// not it played; with no pending request the method returns early. Without the playlist or
		// service nothing is consumed and onServiceConnected handles it later.
		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				AudioService service = audioService;
				final Playlist servicePlaylist = service.getPlaylist();
				boolean playlistsAreSame = playlist.isSamePlaylist( servicePlaylist );
				if ( service.isStopped() || ( service.isPaused() && !playlistsAreSame ) ) {
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			} else if ( autoPlayPending ) {
				AudioService service = audioService;
				final Playlist servicePlaylist = service.getPlaylist();
				boolean playlistsAreSame = playlist.isSamePlaylist( servicePlaylist );
				if ( service.isStopped() || ( service.isPaused() && !playlistsAreSame ) ) {
					playTrack( 0 );
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private void savePreferences() {
		if ( layoutManager != null ) {
			// The first fully visible row is stored, and -1 (no fully visible row) becomes 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 ) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences( MODE_PRIVATE );
			if ( preferences != null ) {
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", listIndex );
					if ( playlist != null ) {
						// playlist.playerState must be non-null here, since its name is stored.
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					// commit writes synchronously, so the values exist before the activity can be
					// stopped.
					editor.commit();
				}
			}
		}
	}

	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private static Playlist.RepeatMode getRepeatModeOff() {
		// Always OFF; the manager receiver uses it so every loaded or expanded playlist starts
		// without repeat.
		return Playlist.RepeatMode.OFF;
	}

	private SharedPreferences getPreferences3() {
		// Preference file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the
		// activity-private preferences used for the scroll position.
		return getSharedPreferences( "net.mivorio.dev260045.app406724.AudioActivity", MODE_PRIVATE );
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// A stored mode wins; without one the local playlist's, then the service's mode is used,
		// and SEQUENTIAL last. Enum.valueOf throws for a stored name that is not a constant.
		final String modeName = getPreferences3().getString( "PLAYLIST_MODE", null );
		Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf( modeName ) : null;
		if ( mode == null ) {
			if ( playlist != null ) {
				return playlist.shuffleMode;
			}
			if ( audioService != null ) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdManager.loadContentAd( this, adLayout );
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void setTrackTitle( final String newTitle ) {
		// statusText is recorded even when the view is missing, so the title survives into saved
		// state.
		statusText = newTitle;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText( newTitle );
		}
	}

	private void setTimeText( final String timeText ) {
		if ( timeCurrentView == null ) {
			timeCurrentView = (TextView) findViewById( R.id.time_current );
		}
		if ( timeCurrentView != null ) {
			timeCurrentView.setText( timeText );
		}
	}

	private boolean isCachedFile( final String fileName ) {
		// True only when the cache service is bound, the name is non-empty and the cache path for
		// it exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File( audioCacheService.getPath( fileName ) ).exists();
	}

	private void showRefreshAction() {
		// With a menu item present the spinner starts now; otherwise refreshAnimating records the
		// request so onCreateOptionsMenu starts it once the menu is built.
		boolean showIndeterminate = true;
		if ( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView( refreshMenuItem );
			showIndeterminate = false;
		}
		refreshAnimating = showIndeterminate;
	}

	private void hideRefreshAction() {
		if ( refreshMenuItem != null ) {
			MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		refreshAnimating = false;
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( final ComponentName className, final IBinder service ) {
			// On connection the shared cache file is selected and this screen's cache file is
			// requested to load.
			audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache( "audio_cache.dat" );
			audioCacheService.requestLoad( "Radio77517_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( final ComponentName className ) {
			// The cache service reference is kept after disconnect; only the flag and pending
			// cache task are cleared.
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * -1 means no track to autoplay; onCreate takes it from the launch intent.
	 */
	private int autoPlayTrack = -1;
	/**
	 * -1 means no ringtone request is waiting for a permission result.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android M there is no write-settings permission to check, so writing counts as
		// allowed.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			canWrite = Settings.System.canWrite( this );
		}
		return canWrite;
	}

	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE rules it out.
		boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	private void requestRingtonePermission( final int permissionType, final int track ) {
		// Stored first so the dialog callbacks, onRequestPermissionsResult and onActivityResult
		// can finish the request later.
		pendingPermissionType = permissionType;
		pendingPermissionTrack = track;
		if ( ContextCompat.checkSelfPermission( Radio77517.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			// If the user already declined once, an explanation dialog comes first; OK then
			// requests the permission with pendingPermissionType as request code, and cancel
			// clears the pending request.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( Radio77517.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				final String explanation = getString( R.string.file_save_permission_request );
				showPermissionDialog( explanation, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( final DialogInterface dialogInterface, final int i ) {
						switch ( i ) {
							case DialogInterface.BUTTON_POSITIVE:
								// Display the standard permission request
								ActivityCompat.requestPermissions( Radio77517.this,
									new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, pendingPermissionType );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;

						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( final DialogInterface dialog ) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				} );
			} else {
				// No explanation needed, just request the permission directly
				ActivityCompat.requestPermissions( Radio77517.this,
					new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, permissionType );
			}
		} else {
			// Permission already granted
			switch ( permissionType ) {
				// Permission types 1, 2 and 3 become sound types 1, 2 and 4; the request is
				// cleared once handled.
				case 1:
					setRingtone( track, 1 );
					break;

				case 2:
					setRingtone( track, 2 );
					break;

				case 3:
					setRingtone( track, 4 );
					break;

				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void requestWriteSettingsPermission( final int permissionType, final int track ) {
		pendingPermissionType = permissionType;
		pendingPermissionTrack = track;
		final String explanation = getString( R.string.write_settings_permission_request );
		showPermissionDialog( explanation, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( final DialogInterface dialogInterface, final int i ) {
				switch ( i ) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings page for this package; the result comes
						// back to onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
						Intent write_settings_intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						write_settings_intent.setData( Uri.parse( "package:net.mivorio.dev260045.app406724" ) );
						startActivityForResult( write_settings_intent, REQUEST_CODE_WRITE_SETTINGS );
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( final DialogInterface dialog ) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		} );
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button constant it
	 * receives.
	 */
	private void showPermissionDialog( final String explanation, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener ) {
		new AlertDialog.Builder( this )
			.setMessage( explanation )
			.setPositiveButton( android.R.string.ok, listener )
			.setNegativeButton( android.R.string.cancel, listener )
			.setOnCancelListener( cancelListener )
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults ) {
		switch ( requestCode ) {
			case 1:
				// Request codes 1, 2 and 3 mirror requestRingtonePermission; 3 maps to sound type
				// 4. Pending values are cleared afterwards for every code, including ones passed
				// to the superclass.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingPermissionTrack, 1 );
				}
				break;
			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingPermissionTrack, 2 );
				}
				break;
			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingPermissionTrack, 4 );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private void setRingtone( final int track, final int ringtoneType ) {
		// Requires mounted external storage, a valid index, a non-stream item and, for ringtones
		// (type 1), a phone radio; each failure shows its own toast. Otherwise SetRingtoneService
		// receives the item, folder and type.
		boolean usingExternalStorage = "mounted".equals( Environment.getExternalStorageState() );
		if ( !usingExternalStorage ) {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
			return;
		}
		if ( playlist != null ) {
			final AudioItem item = playlist.isValidIndex( track ) ? playlist.getItem( track ) : null;
			if ( item != null ) {
				if ( item.type.isLiveStream() ) {
					Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
				} else if ( !hasCellularRadio() && ringtoneType == 1 ) {
					Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
				} else {
					Intent intent = new Intent( this, SetRingtoneService.class );

					intent.putExtra( "net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
					startService( intent );
				}
			} else {
				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			}
		} else {
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
	}

	private String getRingtoneTypeName( final int type ) {
		int id;
		// Only sound types 1, 2 and 4 are accepted; any other value throws
		// IllegalArgumentException. All callers here pass one of these three.
		switch ( type ) {
			case 1:
				id = R.string.ringtone;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			case 4:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		String typeName = getString( id );
		return typeName;
	}

	private void setRepeatMode( final Playlist.RepeatMode repeatMode, final String message ) {
		// Applied to the service, the local playlist and REPEAT_MODE; the toast shows only for a
		// non-empty message, so menu choices that pass null change the mode silently.
		if ( audioService != null ) {
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPreferences3();
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 ) {
			toast( message );
		}
	}

	private void setPlaylistMode( final Playlist.ShuffleMode shuffleMode, final String message ) {
		// Sets the mode on both the local and the service's playlist objects and stores
		// PLAYLIST_MODE, which getPlaylistMode reads first.
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getPreferences3();
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 ) {
			toast( message );
		}
	}

	private void toast( final String msg ) {
		if ( msg != null && msg.length() > 0 ) {
			// One Toast is created lazily and reused; later messages update its text and show it
			// again.
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( msg );
				toast.show();
			}
		}
	}

	private Toast toast = null;

	private void loadTrackInfo( final AudioItem item, final TrackInfo2 info ) {
		// Task state is cleared at once, while the dialog swap is posted through mainHandler, so
		// it runs on that handler's thread whichever thread calls this. The scroll offset is reset
		// to 0 for the new info.
		currentTask = null;
		pendingTrackItem = null;
		if ( mainHandler != null ) {
			mainHandler.post( new Runnable() {
				@Override
				public void run() {
					removeDialog( DIALOG_RETRIEVING_TRACK_INFO );
					setTrackInfo( item, info );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					isNewHtml( item.uri );
				}
			} );
		}
	}

	// Called by the track-info helpers Radio77517StreamInfoListener, Radio77517TrackInfoCallback and Radio77517BlankInfoRunnable
	static void onTrackInfoReady( final Radio77517 r, final AudioItem item, final TrackInfo2 info ) {
		r.loadTrackInfo( item, info );
	}

	static void clearPendingTrack( final Radio77517 r ) {
		r.currentTask = null;
		r.pendingTrackItem = null;
	}

	static void resetTrackInfoScroll( final Radio77517 r ) {
		r.trackInfoScrollY = 0;
	}

	static void refreshOptionsMenu( final Radio77517 r ) {
		// Rebuilds the options menu through the support API.
		r.supportInvalidateOptionsMenu();
	}

	private void setTrackInfo( final AudioItem item, final TrackInfo2 info ) {
		String shoutcastText;
		// info is compared by reference with TrackInfo2.empty(); only a different, non-null object
		// counts as real metadata.
		if ( info != null && info != TrackInfo2.empty() ) {
			final String nl = System.getProperty( "line.separator" );
			// A non-empty song title is added under the item title after a blank line: "Station"
			// and "Song" give "Station", two separators, "Song"; otherwise the item title stands
			// alone.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
			// Five lines: online or offline status, current and unique listeners, peak, maximum
			// and bitrate, separated by the system line separator.
			shoutcastText = new StringBuilder()
					.append( getString( info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ).append( nl )
					.append( getString( R.string.metadata_current_listeners, Integer.valueOf( info.currentListeners ), Integer.valueOf( info.uniqueListeners ) ) ).append( nl )
					.append( getString( R.string.metadata_peak_listeners, Integer.valueOf( info.peakListeners ) ) ).append( nl )
					.append( getString( R.string.metadata_max_listeners, Integer.valueOf( info.maxListeners ) ) ).append( nl )
					.append( getString( R.string.metadata_bitrate, Integer.valueOf( info.bitrate ) ) ).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewHtml( final String newHtml ) {
		// A null URI counts as not new; otherwise any URI different from lastBadHtml is new.
		return newHtml != null && !newHtml.equals( lastBadHtml );
	}

	/**
	 * refreshAnimating means the spinner is running or queued for the next menu build;
	 * refreshAvailable decides whether the refresh item is kept at all.
	 */
	private boolean refreshAnimating;
	private boolean refreshAvailable;
	private MenuItem refreshMenuItem;

	/**
	 * Passed to the service as the player type with every play and bind in this class.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;
	/**
	 * Context menu group ids; onCreateItemContextMenu adds entries under them and
	 * onContextItemSelected dispatches on them, with the row position as the item id.
	 */
	static final int GROUP_RINGTONE = 1;
	static final int GROUP_NOTIFICATION_SOUND = 2;
	static final int GROUP_ALARM_SOUND = 3;
	static final int GROUP_SHARE_TRACK = 4;
	static final int GROUP_TRACK_INFO = 6;
	static final int GROUP_DOWNLOAD_AND_PLAY_TRACK = 11;
	static final int GROUP_DOWNLOAD_TRACK = 12;
	static final int GROUP_CANCEL_DOWNLOADING_TRACK = 13;
	static final int GROUP_PLAY_TRACK = 14;
	static final int GROUP_RESUME_TRACK = 15;
	static final int GROUP_PAUSE_TRACK = 16;
	static final int GROUP_STOP_TRACK = 17;
	static final int GROUP_RESET_TRACK = 18;
	static final int GROUP_UNDOWNLOAD_TRACK = 19;
	/**
	 * Ids for the legacy managed dialogs handled in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_RETRIEVING_TRACK_INFO = 3;
	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Walks the owner's playlist in the background and brings each item's cache entry in line with
	 * the cache settings and the service's playback; returns true if any entry changed so
	 * onPostExecute redraws the rows.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute, since doInBackground dereferences it on its first line.
		 */
		Radio77517 owner;

		@Override
		protected Boolean doInBackground( final Void... nothing ) {
			boolean retVal = false;
			if ( owner.playlist != null && owner.audioCacheService != null ) {
				final boolean autoCache = CacheSettings.isCacheEnabled();
				final boolean startQueued = CacheSettings.isAutoDownloadEnabled();
				// With a service, each item's pinned flag is reconciled, queued items start
				// downloading when auto-download is on, and a PLAYING or STREAMING entry that is
				// not the service's current item is marked STOPPED.
				if ( owner.audioService != null ) {
					boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist( owner.audioService.getPlaylist() );
					AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int len = owner.playlist.size();
					// Cancellation is checked before each item, so a cancel stops the walk between
					// items.
					for ( int i = 0; i < len && !isCancelled(); i++ ) {
						final AudioItem item = owner.playlist.getItem( i );
						if ( item != null ) {
							final String audioUrl = item.uri;
							final boolean isCurrentItem = item.isSameAs( currentItem );
							if ( owner.audioCacheService.isDownloaded( audioUrl ) ) {
								final CacheItem cacheItem = owner.audioCacheService.getItem( audioUrl );
								// A pinned entry stays pinned only while caching is enabled and
								// its file exists; an unpinned DOWNLOADED entry is pinned under
								// those conditions and otherwise reset to NONE.
								if ( cacheItem.pinned ) {
									if ( !( autoCache && owner.isCachedFile( cacheItem.path ) ) ) {
										owner.audioCacheService.setItemFlag( audioUrl, false );
										retVal = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									if ( autoCache && owner.isCachedFile( cacheItem.path ) ) {
										owner.audioCacheService.setItemFlag( audioUrl, true );
									} else {
										owner.audioCacheService.setItemStatus( audioUrl, CacheItem.CacheState.NONE );
									}
									retVal = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								if ( startQueued && cacheState == CacheItem.CacheState.QUEUED ) {
									if ( item.isDownloadable() && !item.type.isLiveStream() ) {
										owner.audioCacheService.downloadFile( item.uri );
									}
								} else if ( ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
										&& ( !isPlayingThisPlaylist || !isCurrentItem ) ) {
									owner.audioCacheService.setItemStatus( audioUrl, CacheItem.CacheState.STOPPED );
									retVal = true;
								}
							}
							// The current item of this playlist is marked STREAMING or PLAYING
							// while playing and PAUSED while paused; a stopped service leaves it
							// unchanged.
							if ( isPlayingThisPlaylist && isCurrentItem ) {
								if ( owner.audioService.isPlaying() ) {
									if ( owner.audioService.isStreaming() ) {
										owner.audioCacheService.setItemStatus( audioUrl, CacheItem.CacheState.STREAMING );
									} else {
										owner.audioCacheService.setItemStatus( audioUrl, CacheItem.CacheState.PLAYING );
									}
									retVal = true;
								} else if ( owner.audioService.isPaused() ) {
									owner.audioCacheService.setItemStatus( audioUrl, CacheItem.CacheState.PAUSED );
									retVal = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the pinned-flag reconciliation runs, and each
					// downloaded item whose flag or status changes reports a change.
					int len = owner.playlist.size();
					for ( int i = 0; i < len && !isCancelled(); i++ ) {
						final AudioItem item = owner.playlist.getItem( i );
						if ( item != null ) {
							final String audioUrl = item.uri;
							if ( owner.audioCacheService.isDownloaded( audioUrl ) ) {
								final CacheItem cacheItem = owner.audioCacheService.getItem( audioUrl );
								if ( cacheItem.pinned ) {
									if ( autoCache && owner.isCachedFile( cacheItem.path ) ) {
										continue;
									}
									owner.audioCacheService.setItemFlag( audioUrl, false );
								} else {
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
										continue;
									}
									if ( autoCache && owner.isCachedFile( cacheItem.path ) ) {
										owner.audioCacheService.setItemFlag( audioUrl, true );
									} else {
										owner.audioCacheService.setItemStatus( audioUrl, CacheItem.CacheState.NONE );
									}
								}
								retVal = true;
							}
						}
					}
				}
			} else if ( owner.playlist != null ) {
				final AudioCacheService service = owner.audioCacheService;
			}
			final Boolean boolResult = new Boolean( retVal );
			return boolResult;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute( final Boolean didCache ) {
			// Rows are redrawn only when not cancelled, something changed and the recycler still
			// exists.
			if ( !isCancelled() && didCache && owner.recyclerView != null ) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
