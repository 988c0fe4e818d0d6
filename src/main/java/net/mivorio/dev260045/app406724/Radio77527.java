/*
 * Runs one radio-style playlist screen. It builds the track list from resource arrays or loads it
 * through Radio77527_PlaylistManager, shows it in a RecyclerView, and passes play, pause, stop,
 * skip, shuffle and repeat commands to a bound AudioService by starting it with action intents.
 * Manager results arrive as local broadcasts; each one replaces the playlist field, after which
 * setupAdapter redraws the list and the service may be given the new list. A second bound
 * AudioCacheService handles per-track downloads. Context-menu actions open track-info dialogs,
 * share a track, or set it as ringtone, notification or alarm sound after the needed permission
 * prompts. Services are bound and receivers registered in onStart and released in onStop, so
 * service references are only refreshed between those two calls.
 */
package net.mivorio.dev260045.app406724;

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
import android.media.RingtoneManager;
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

import net.mivorio.dev260045.app406724.AudioService.PlayerState;
import net.mivorio.dev260045.app406724.Playlist.RepeatMode;
import net.mivorio.dev260045.app406724.Playlist.ShuffleMode;

/**
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows, so all three kinds of input are handled by methods of this
 * activity.
 */
public class Radio77527 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * True while the track-info dialog (id 2) should show its content. onTrackInfoReady sets it,
	 * the dialog's OK and cancel clear it, and onPrepareDialog fills the dialog only when it is
	 * set. It is also kept across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it only while
	 * the dialog shows, onPrepareDialog reapplies it, and each new result resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackTitle through trackDescription strings are the content of dialog 2. setTrackInfo
	 * writes them, and any that are null or empty hide their section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is running. It is saved as a
	 * parcelable, and restoring it makes onCreate request the playlist with no age allowance.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task. It is cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A uri that isNewHtml compares against; a live stream whose uri equals it is not queried for
	 * metadata. It is volatile so writes from another thread are seen here, and it is saved across
	 * recreation.
	 */
	volatile String lastBadHtml;
	private int toolbarColor;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Whether the track list comes from the manager rather than being built in place; it decides
	 * the path in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a startRefresh call made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start the indicator once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; when false the item is removed.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * When true and no autoplay track is set, track 0 starts once both the service and the list
	 * are ready (see setupAdapter and onServiceConnected).
	 */
	private boolean refreshPending;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppColors, and it is later passed to
	 * AppColors.getAppName for share text.
	 */
	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Display rotation seen at creation; -1 until onCreate reads it.
	 */
	private int lastRotation = -1;

	private static boolean sInitialized = true;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio77527_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50: {		// Returned from the write settings screen
				if(canWriteSettings()) {
					if(pendingRingtoneType != -1 && pendingItemId != -1) {
						applyWithPermission(pendingRingtoneType, pendingItemId);
					}
				} else {
					pendingRingtoneType = -1;
					pendingItemId = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View aView) {
		if(aView != null) {
			int id = aView.getId();
			if(id == R.id.play) {
				// The playlist is given to the service before the play action, so TRACK_INDEX
				// indexes into this list; with no playlist the index sent is 0.
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int savedTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", savedTrack);
					intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// When the service already plays this list it moves to the other track itself.
				// Otherwise only the local cursor moves and the list redraws to mark the new
				// current row, without starting playback.
				if(isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// The toggle reads defaultShuffleMode, which prefers the stored PLAYLIST_MODE, so
				// it flips the last saved choice even if the playlist field holds another mode.
				ShuffleMode mode = defaultShuffleMode();
				if(mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
				// the current mode counts as OFF, so the first tap selects ONE_TRACK.
				RepeatMode current = this.playlist != null ? this.playlist.repeatMode : RepeatMode.OFF;
				switch(current) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if(index != RecyclerView.NO_POSITION) {
			switch(item.getGroupId()) {
				case 1: {		// Set as ringtone
					// Groups 1 to 3 pass their own number as the ringtone type. Without the system
					// write-settings permission, requestWriteSettings stores the request and
					// onActivityResult resumes it.
					if(ringtoneEnabled) {
						if(canWriteSettings()) {
							applyWithPermission(1, index);
						} else {
							requestWriteSettings(1, index);
						}
						return true;
					}
					break;
				}
				case 2: {		// Set as notification sound
					if(notificationEnabled) {
						if(canWriteSettings()) {
							applyWithPermission(2, index);
						} else {
							requestWriteSettings(2, index);
						}
						return true;
					}
					break;
				}
				case 3: {		// Set as alarm sound
					if(alarmEnabled) {
						if(canWriteSettings()) {
							applyWithPermission(3, index);
						} else {
							requestWriteSettings(3, index);
						}
						return true;
					}
					break;
				}
				case 4: {		// Share track
					// The share text comes from describeNowPlaying. If the item has no title and
					// no uri, the text falls back to listening_to with the app name. A missing
					// playlist or item shows a toast and sends nothing.
					if(shareEnabled) {
						Intent intent = null;
						if(this.playlist != null) {
							AudioItem trackItem = this.playlist.getItem(index);
							if(trackItem != null) {
								String msg = describeNowPlaying(trackItem);
								if(msg.length() == 0) {
									msg = getString(R.string.listening_to, AppColors.getAppName(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				}
				case 6: {		// Track info
					// Only records the item and shows progress dialog 3; onPrepareDialog case 3
					// starts the actual fetch when that dialog appears.
					if(this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(index);
						if(trackItem != null) {
							trackItem.type.isLiveStream();
							this.trackInfoItem = trackItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {		// Download into the cache and play
					// Live streams and items that cannot be downloaded fall through to the final
					// return true. For the rest, a play request is wrapped in a PendingIntent that
					// the cache download is given to fire later. It carries the row index, player
					// type 3, playlist id, manager prefix, an optional title, and a nested
					// PendingIntent for the manager's load of Radio77527_playlist.json.
					if(this.playlist != null) {
						AudioItem audio = this.playlist.getItem(index);
						if(audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
							int requestId = RequestCodes.next();
							Playlist listToPlay = this.playlist;
							String itemTitle = audio.title;
							Intent playIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", index);
							playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
							if(listToPlay != null) {
								playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", listToPlay.id);
							}
							playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX", Radio77527_PlaylistManager.getActionPrefix());
							if(itemTitle != null && ! itemTitle.isEmpty()) {
								playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", itemTitle);
							}
							Intent loadIntent = Radio77527_PlaylistManager.createLoadIntent(this, "Radio77527_playlist.json");
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(). With flags 0, a PendingIntent that matches
							// an existing one on request code and intent (extras are not compared)
							// comes back with the old extras. A reused code could then replay an
							// earlier track index, title or load intent.
							playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pending = PendingIntent.getService(this, requestId, playIntent, 0);
							if(pending != null) {
								// Calls the bound cache service when there is one. Otherwise
								// AudioCacheService is started with a DOWNLOAD intent carrying the
								// same uri, the autoplay flag and the pending play.
								if(this.cacheService != null) {
									this.cacheService.download(audio.uri, false, true, pending);
								} else {
									Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audio.uri);
									intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", pending);
									startService(intent);
								}
								eventName();
								getActivityTitleForAnalytics();
								return true;
							}
							// A null PendingIntent still returns true after the toast, so the
							// selection counts as handled.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				}
				case 12: {		// Download into the cache
					if(this.playlist != null) {
						AudioItem audio = this.playlist.getItem(index);
						if(audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
							// Same guards as download-and-play, but AUTOPLAY is false and no play
							// request is attached, so the file is only cached.
							if(this.cacheService != null) {
								this.cacheService.downloadFile(audio.uri);
							} else {
								Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audio.uri);
								intent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				}
				case 13: {		// Cancel caching
					// Cancelling needs the bound cache service; unlike download and delete, there
					// is no start-service fallback.
					if(this.playlist != null && this.cacheService != null) {
						AudioItem audio = this.playlist.getItem(index);
						if(audio != null) {
							this.cacheService.cancelDownload(audio.uri);
							return true;
						}
					}
					break;
				}
				case 14:
				case 15: {		// Play track
					// Groups 14 and 15 both play the row: playTrack sets the current index and
					// starts the service.
					playTrack(index);
					eventName();
					getActivityTitleForAnalytics();
					return true;
				}
				case 16: {		// Pause track
					// Pause and stop act only when the service holds the same playlist and this
					// row is its current index; any other row breaks out and is still reported
					// handled.
					if(this.audioService != null && this.playlist != null) {
						boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
						if(isCurrentTrack) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				}
				case 17: {		// Stop track
					if(this.audioService != null && this.playlist != null) {
						boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
						if(isCurrentTrack) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				}
				case 18: {		// Reset track progress
					// On the current track this resets playback in the service and, if bound,
					// zeroes the cache's stored progress. On any other row only the stored
					// progress is zeroed, which needs the cache service. The adapter redraws only
					// when something changed.
					if(this.audioService != null && this.playlist != null) {
						boolean changed = false;
						boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
						if(isCurrentTrack) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.audioService.resetPlayback();
							if(this.cacheService != null) {
								this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
							}
							changed = true;
						} else if(this.cacheService != null) {
							this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
							changed = true;
						}
						if(changed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				case 19: {		// Delete cached file
					if(this.playlist != null) {
						AudioItem audio = this.playlist.getItem(index);
						if(audio != null) {
							// Deletes through the bound cache service, or starts AudioCacheService
							// with a DELETE intent for the same uri.
							if(this.cacheService != null) {
								this.cacheService.deleteFile(audio.uri);
							} else {
								Intent intent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", audio.uri);
								startService(intent);
							}
							return true;
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77527_activity_title);

		boolean restoredOnline;

		// The music_controls stub is filled with radio_controls. Setting View.NO_ID as the
		// inflated id keeps the inflated root's own id, and the button lookups below then find the
		// inflated views.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		if(stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null) stopButton.setOnClickListener(this);

		// Build the UI
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		// Setup linear layout manager
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Resolved once; a value already set is kept.
		if(this.themeId == -1) {
			this.themeId = AppColors.getThemeId(this);
		}

		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// restoredOnline is true when dialog 2 was showing or a fetch was running, and it
			// makes the playlist load below ask for a list with no age allowance.
			restoredOnline = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.trackInfoItem != null) {
				restoredOnline = true;
			}
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				setTitleText(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoredOnline = false;
		}

		Intent intent = getIntent();
		if(intent != null) {
			// Read only on a fresh start, so recreating the activity after rotation does not
			// replay the requested track.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// While the manager is already loading or expanding, no new request is sent. On a fresh
		// start the expandable flags are computed; while expanding, the refresh indicator starts
		// or waits until the menu exists. The list then arrives by the PLAYLIST_LOADED or
		// PLAYLIST_EXPANDED broadcast.
		if(Radio77527_PlaylistManager.isLoadingOrExpanding(this)) {
			if(savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77527_track_types, R.array.Radio77527_track_files);
			}
			if(Radio77527_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		} else {
			// Expandable lists are loaded from Radio77527_playlist.json through the manager with a
			// maximum age of 1000 * 60 * 60 * 24 = 86,400,000 ms, or 0 when restoredOnline or
			// showingTrackInfo; the result comes to PlaylistManagerReceiver.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio77527_track_types, R.array.Radio77527_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				boolean urgent = showingTrackInfo || restoredOnline;
				long maxPlaylistAge = 1000 * 60 * 60 * 24;		// One day in milliseconds
				requestPlaylistLoad(urgent ? 0 : maxPlaylistAge);
			} else {
				// Otherwise the list is built here from the resource arrays, so setupAdapter can
				// run at once. Shuffle comes from defaultShuffleMode, repeat starts OFF, and the
				// class name is the playlist id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio77527/radio_playlist_406724_260045_77527";
				Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Radio77527_track_files, R.array.Radio77527_track_titles, R.array.Radio77527_track_descriptions, R.array.Radio77527_track_types);
				withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				withTracks.shuffleMode = defaultShuffleMode();
				withTracks.repeatMode = RepeatMode.OFF;
				withTracks.id = this.getClass().getName();
				this.playlist = withTracks.build();
				setupAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Rotation is stored in lastRotation; a null display leaves it at -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors read the text color from the toolbar theme instead of using a
		// given color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields. OK and cancel both clear showingTrackInfo,
			// so saved state no longer reports the dialog as open.
			case 2: {		// Track info
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case 3: {		// Getting track info
				// Cancelling stops the running task and clears the pending item, then removeDialog
				// drops the cached dialog instance. If no task is set, cancel only dismisses the
				// dialog.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is pinned to the toolbar when enabled, or removed from the menu.
		if(this.shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set. Capturing it here lets a
		// startRefresh that came earlier (startProgressWhenReady) expand it now; otherwise
		// refreshMenuItem is nulled so startRefresh and stopRefresh skip it.
		if(this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.startProgressWhenReady) {
				startRefresh();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
	}

	@Override
	protected void onDestroy() {
		// The task is cancelled before the activity goes away, so its callback does not reach this
		// instance through a pending fetch.
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			// This screen keeps no "current track" target, so the item only shows a toast.
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				handled = true;
				// savePosition runs before expanding so the next setupAdapter scrolls back to the
				// same row.
				savePosition();		// Save our visible position -- otherwise list may jump
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Repeat items are handled only when there is a playlist. The shuffle items always
			// call setShuffleMode but leave handled false, so super also receives them.
			case R.id.repeat_mode_off: {
				if(this.playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(this.playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if(this.playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.share: {
				// The message prefers what the service is playing: its now-playing text unless
				// that equals no_track, plus the uri for remote items. Otherwise it uses the
				// playlist's current item through describeNowPlaying. An empty message falls back
				// to listening_to with the app name.
				handled = true;
				String msg = "";
				if(this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem item2 = this.audioService.getCurrentItem();
					if(item2 != null && item2.isRemote()) {
						if(msg.length() > 0) msg += " ";
						msg += item2.uri;
					}
				} else {
					if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						AudioItem item2 = this.playlist.getCurrentItem();
						msg = describeNowPlaying(item2);
					}
				}
				if(msg.length() == 0) {
					msg = getString(R.string.listening_to, AppColors.getAppName(this, themeId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				break;
			}
			case R.id.stop: {
				handled = true;
				if(this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				break;
			}
		}
		// Unhandled items go to super, and its answer is returned.
		if(!handled) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The first fully visible row is saved so the list can return to it after the next
		// setupAdapter.
		savePosition();
		this.retainingInstance = false;					// Not retaining any more
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2: {		// Track info
				// Content is filled only when showingTrackInfo is set. Each optional section
				// (artist, album, year, status block, description) shows its heading, divider and
				// text together or hides all three. setTrackInfo leaves artist, album and year
				// empty, so those stay hidden for its results.
				boolean show = this.showingTrackInfo;
				if(show && this.trackInfoView != null) {
					View layout = this.trackInfoView;
					TextView titleText = (TextView)layout.findViewById(R.id.title_text);
					if(titleText != null) {
						String title = this.trackTitle;
						if(title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}
					View artistHeading = layout.findViewById(R.id.artist_heading);
					View artistLine = layout.findViewById(R.id.artist_line);
					TextView artistText = (TextView)layout.findViewById(R.id.artist_text);
					if(this.trackArtist != null && this.trackArtist.length() > 0) {
						if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if(artistText != null) {
							artistText.setText(this.trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null) artistHeading.setVisibility(View.GONE);
						if(artistLine != null) artistLine.setVisibility(View.GONE);
						if(artistText != null) artistText.setVisibility(View.GONE);
					}
					View albumHeading = layout.findViewById(R.id.album_heading);
					View albumLine = layout.findViewById(R.id.album_line);
					TextView albumText = (TextView)layout.findViewById(R.id.album_text);
					if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
						if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if(albumText != null) {
							albumText.setText(this.trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeading != null) albumHeading.setVisibility(View.GONE);
						if(albumLine != null) albumLine.setVisibility(View.GONE);
						if(albumText != null) albumText.setVisibility(View.GONE);
					}
					View yearHeading = layout.findViewById(R.id.year_heading);
					View yearLine = layout.findViewById(R.id.year_line);
					TextView yearText = (TextView)layout.findViewById(R.id.year_text);
					if(this.trackYear != null && this.trackYear.length() > 0) {
						if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if(yearText != null) {
							yearText.setText(this.trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeading != null) yearHeading.setVisibility(View.GONE);
						if(yearLine != null) yearLine.setVisibility(View.GONE);
						if(yearText != null) yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = layout.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = layout.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)layout.findViewById(R.id.shoutcast_text);
					if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
						if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if(shoutcastText != null) {
							shoutcastText.setText(this.trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = layout.findViewById(R.id.description_heading);
					View descriptionLine = layout.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)layout.findViewById(R.id.description_text);
					if(this.trackDescription != null && this.trackDescription.length() > 0) {
						if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if(descriptionText != null) {
							descriptionText.setText(this.trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog's views are laid
							// out; scrolling before layout would have no content height to move
							// through.
							final ScrollView scrollView = (ScrollView)layout.findViewById(R.id.scrollview);
							if(scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if(descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3: {		// Getting track info
				// With no trackInfoItem an error toast is posted and nothing is fetched. Otherwise
				// a task is chosen by item kind, and each callback path ends in onTrackInfoReady.
				AudioItem item = this.trackInfoItem;
				if(item == null) {
					if(this.handler != null) {
						handler.post(new Radio77527ErrorToastRunnable(this));
					}
					return;
				}

				// Live streams are queried for metadata only when their uri differs from
				// lastBadHtml. A match goes straight to an empty result, which setTrackInfo shows
				// as the item title with no status block.
				if(item.type.isLiveStream()) {
					boolean isNewHtml = isNewHtml(item.uri);
					if(isNewHtml) {
						this.trackInfoItem = item;
						MetadataTask metadataTask = new MetadataTask(new Radio77527DialogCallback(this, item));
						this.trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					} else {
						onTrackInfoReady(item, TrackInfo2.empty());
					}
				} else {
					this.trackInfoItem = item;
					TrackInfoCallback callback = new Radio77527TrackInfoCallback(this, item);
					// Asset paths are prefixed with the playlist folder: folder "audio" and uri
					// "a.mp3" open "audio/a.mp3", while a null or empty folder opens the uri as
					// given.
					if(item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						this.trackInfoTask = assetTask;
						try {
							String assetPath = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							if(folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							AssetFileDescriptor assetDesc = getAssets().openFd(assetPath);
							assetTask.execute(assetDesc);
						} catch(IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if(this.handler != null) {
								handler.post(new Radio77527BlankInfoRunnable(this, item));
							}
						}
					} else {
						// Every other item is read by StreamInfoTask straight from its uri.
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						this.trackInfoTask = streamTask;
						streamTask.execute(item.uri);
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = super.onPrepareOptionsMenu(menu);
		return handled;
	}

	/**
	 * Aligns toSync with the service and then gives it to the service. If the service's list
	 * neither matches this.playlist nor is the same playlist as toSync, it returns and the service
	 * is untouched. Otherwise, when the lists do not match, the index is taken from the service's
	 * list, or looked up in toSync by item and then by uri when that index is -1 or points
	 * elsewhere; an invalid index leaves toSync unchanged. The state is then copied. A service
	 * with no list simply receives toSync.
	 */
	private void syncPlaylistFromService(Playlist toSync) {
		if(this.audioService != null && toSync != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				if(!servicePlaylist.matches((Object)this.playlist)) {
					if(!servicePlaylist.isSamePlaylist(toSync)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if(current != null) {
							trackIndex = toSync.indexOf(current);
							if(trackIndex == -1) {
								trackIndex = toSync.indexOf(current.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if(toSync.isValidIndex(trackIndex)) {
						toSync.setCurrentIndex(trackIndex);
					}
				}
				toSync.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(toSync);
			this.audioService.playerType = 3;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRingtoneType = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77527_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				long maxAge = 1000 * 60 * 60 * 24;
				requestPlaylistLoad(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// trackInfoScrollY is read from the live ScrollView only while dialog 2 shows; otherwise
		// the last stored value is saved.
		super.onSaveInstanceState(outState);
		if(this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		boolean showing = this.showingTrackInfo;
		outState.putBoolean("ShowingTrackInfo", showing);
		if(showing && this.trackInfoView != null) {
			View layout = this.trackInfoView;
			View scrollArea = layout.findViewById(R.id.scrollview);
			if(scrollArea != null) {
				this.trackInfoScrollY = scrollArea.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// playerType is read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the playback service
		if(!this.serviceBound && !this.serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(!this.cacheBound) {
			// cacheBound takes bindService's return value, so onStop unbinds only after a bind
			// request was accepted.
			this.cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The playback service sends us messages when it has something to tell us.
		if(this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77527.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app406724.Radio77527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app406724.Radio77527.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app406724.Radio77527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app406724.Radio77527.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// On a first start the service is usually not yet bound, so this does nothing;
		// onServiceConnected calls it again.
		refreshPlaybackState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved only when the manager is not already saving or expanding it.
		if(this.playlistExpandable && !Radio77527_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// These tasks are no longer needed
		if(this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbind from services
		if(this.serviceBound || this.serviceStarting) {
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}
		if(this.cacheBound) {
			unbindService(cacheConnection);
			this.cacheBound = false;
		}

		// Unregister receivers
		if(this.audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if(this.ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if(this.playlistReceiver != null) {
			broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Release views as appropriate
		this.titleView = null;
		this.seekBar = null;

		stopRefresh();
	}

	@Override
	protected void onToolbarSwatchReady(int darkVibrant, int contrast) {
		// -1 means no swatch color; the controls background then keeps its color, but text and
		// icon tints are still refreshed.
		if(darkVibrant != -1) {
			this.toolbarColor = darkVibrant;
			LinearLayout layout = ((LinearLayout)findViewById(R.id.music_controls));
			if(layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(contrast);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onItemClick(int listIndex) {
		// Negative indexes, such as a missing adapter position, are ignored.
		if(listIndex < 0) return;
		playTrack(listIndex);
		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
		if(this.playlist != null && this.playlist.isValidIndex(listIndex)) {
			AudioItem item = this.playlist.getItem(listIndex);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(this.ringtoneEnabled && hasTelephony()) {
				menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if(this.notificationEnabled) {
				menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if(this.alarmEnabled) {
				menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(this.shareEnabled) {
				menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Worked examples: title "Song", artist "Band", album "Live" gives "Song (Band, Live)"; only
	 * album gives "Song (Live)". A stream adds a space and its uri; no title falls back to the uri
	 * alone. A non-empty result is wrapped in listening_to; an empty one stays empty.
	 */
	private String describeNowPlaying(AudioItem item) {
		String msg = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if(haveArtist || haveAlbum || haveYear) {
					msg = title + " (";
					if(haveArtist) {
						msg += artist;
						if(haveAlbum) {
							msg += ", " + album;
						}
						if(haveYear) {
							msg += ", " + year;
						}
					} else if(haveAlbum) {
						msg += album;
						if(haveYear) {
							msg += ", " + year;
						}
					} else if(haveYear) {
						msg += year;
					}
					msg += ")";
				} else {
					msg = title;
				}
				if(item.isRemote()) {
					if(msg.length() > 0) msg += " ";
					msg += item.uri;
				}
			} else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					msg = item.uri;
				}
			}
		}
		return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
	}

	private void applyWithPermission(int ringtoneType, int itemId) {
		// Setting a sound needs WRITE_EXTERNAL_STORAGE. The request is recorded first so
		// onRequestPermissionsResult can finish it, with the ringtone type (1, 2 or 3) as request
		// code. If a rationale is due, OK asks for permission and cancel clears the pending pair.
		// If the permission is already held, the sound is set at once and the pending pair
		// cleared.
		pendingRingtoneType = ringtoneType;
		pendingItemId = itemId;
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio77527.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
								break;
							}
							default: {
								pendingRingtoneType = -1;
								pendingItemId = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Radio77527.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
			}
			return;
		}
		switch(ringtoneType) {
			case 1: {
				setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingRingtoneType = -1;
		pendingItemId = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by which; a back-press or outside
		// tap goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestPlaylistLoad(long maxAge) {
		// The manager loads Radio77527_playlist.json with the given age limit in milliseconds and
		// answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77527.PlaylistManager.action.LOAD", null, this, Radio77527_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77527_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77527.PlaylistManager.action.SAVE", null, this, Radio77527_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77527_playlist.json");
		// The playlist is published through the manager's static setter before the SAVE intent
		// starts, so the service finds it when it runs.
		Radio77527_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app406724.Radio77527.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77527_PlaylistManager.class);
		// A bare playlist with the same path, modes and id as onCreate's in-place build is
		// published. The track resource arrays go in the intent as ids instead, and
		// SAVE_AFTER_EXPANDING asks the manager to write the file itself, so PLAYLIST_EXPANDED
		// does not save again.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio77527/radio_playlist_406724_260045_77527";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = defaultShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio77527_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77527_track_files);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77527_track_titles);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77527_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77527_track_types);
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77527_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefresh();
	}

	private void setupAdapter() {
		// The adapter is created once with the audio_list_row_radio77527 row and afterwards only
		// gets the new playlist. The list then scrolls to the listIndex saved by savePosition, or
		// 0.
		if(this.recyclerView == null) return;

		if(this.recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio77527);
			this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);		// Activity-specific
		if(settings != null) {
			int savedListIndex = settings.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(savedListIndex);
			}
		}
		// With a bound service, a pending autoPlayTrack plays when the service is stopped, or
		// paused on another playlist, and is then cleared whether or not it played. Without one,
		// refreshPending triggers the same check for track 0.
		if(this.playlist != null && this.audioService != null) {
			if(this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				boolean preparing = this.audioService.isStopped();
				if(preparing || (this.audioService.isPaused() && ! samePlaylist)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if(!this.refreshPending) return;
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				boolean preparing = this.audioService.isStopped();
				if(preparing || (this.audioService.isPaused() && ! samePlaylist)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	private SharedPreferences getAppPreferences() {
		// A shared file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity-only
		// preferences that hold the list position.
		return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode defaultShuffleMode() {
		// Order of sources: the stored PLAYLIST_MODE, then the playlist's mode, then the
		// service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
		// valueOf throw.
		SharedPreferences settings = getAppPreferences();
		String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
		ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if(mode == null) {
			if(this.playlist != null) {
				mode = playlist.shuffleMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private static RepeatMode defaultRepeatMode() {
		// Returns OFF whatever REPEAT_MODE setRepeatMode stored, so loaded and expanded lists
		// always start with repeat off.
		return RepeatMode.OFF;
	}

	private void savePosition() {
		// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible (an empty
		// list, for example), which is saved as 0. playerState and currentTrack are stored only
		// with a playlist, and commit writes at once.
		if(this.layoutManager != null) {
			int currentVisiblePos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(currentVisiblePos == -1) currentVisiblePos = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);		// Activity-specific
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					editor.putInt("listIndex", currentVisiblePos);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setRepeatMode(RepeatMode mode, String message) {
		// The mode goes to the service, the playlist and the stored REPEAT_MODE. A null or empty
		// message, as from the options menu, shows no toast.
		if(this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if(this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		SharedPreferences settings = getAppPreferences();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(ShuffleMode mode, String message) {
		// The mode is set on both this playlist and the service's, which may be the same object,
		// and stored as PLAYLIST_MODE for defaultShuffleMode.
		if(this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}
		AudioService service = this.audioService;
		Playlist plist = service != null ? service.getPlaylist() : null;
		if(plist != null) {
			plist.shuffleMode = mode;
		}
		SharedPreferences settings = getAppPreferences();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both references exist and the service holds this same playlist; most
		// playback UI updates and the service broadcasts are gated on it.
		return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	private void updatePlayButtons(boolean isActive) {
		// Pause shows only while active and playing this list. For example, isActive true with the
		// service on another playlist still shows play.
		isActive = isActive && isPlayingThisPlaylist();
		if(this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
		if(this.playButton != null) {
			if(isActive) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if(this.pauseButton == null) this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if(this.pauseButton != null) {
			if(isActive) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewHtml(String fromUri) {
		// False for a null uri or one equal to lastBadHtml; a null lastBadHtml lets any non-null
		// uri through.
		return fromUri != null && ! fromUri.equals(this.lastBadHtml);
	}

	private boolean isCachedFileAvailable(String path) {
		// Maps the cache path through the cache service and checks the file. It is false with no
		// cache service or an empty path, and is called from CacheSyncTask's background thread.
		return this.cacheService != null && path != null && path.length() > 0
			&& new File(this.cacheService.getPath(path)).exists();
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no separate write-settings grant, so the answer is true.
		boolean yes = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			yes = Settings.System.canWrite(this);
		}
		return yes;
	}

	private boolean hasTelephony() {
		// Assumes a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
		// telephony.
		boolean hasPhone = true;
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telMgr != null) {
			int t = telMgr.getPhoneType();
			if(t == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	private void requestWriteSettings(int ringtoneType, int itemId) {
		// Records the request, then explains and opens the system write-settings screen for this
		// app's package under request code 50; cancel or back clears the pending pair.
		pendingRingtoneType = ringtoneType;
		pendingItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						pendingRingtoneType = -1;
						pendingItemId = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * One toast is created lazily and reused; later calls only change its text and show it again.
	 */
	private Toast toast = null;

	private void showToast(String aMessage) {
		if(aMessage != null && aMessage.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(this.toast != null) {
				this.toast.setText(aMessage);
				this.toast.show();
			}
		}
	}

	/**
	 * Used when no color is passed and the toolbar theme attribute does not resolve.
	 */
	private int baseColor = 0xdfffffff;
	private int themedColor = 0xdfffffff;

	private void applyThemeColors(int textColor) {
		// -1 asks for the toolbar theme's text color. Any other value is taken as the new base
		// color. Play, pause, stop, title and time all use baseColor, while themedColor is derived
		// from it by the theme's tint.
		if(textColor == -1) {
			// Find base theme color attribute
			int baseThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(baseThemeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, baseThemeId));
				baseColor = textColor;
			}
		} else {
			baseColor = textColor;
		}
		this.themedColor = baseColor;
		// Find base theme color attribute
		int themedThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if(themedThemeId != 0) {
			this.themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themedThemeId), baseColor);
		}

		ImageView iv = (ImageView)findViewById(R.id.play);
		if(iv != null) {
			iv.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if(iv != null) {
			iv.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if(tv != null) {
			tv.setTextColor(baseColor);
		}

		TextView tvt = (TextView)findViewById(R.id.time_current);
		if(tvt != null) {
			tvt.setTextColor(baseColor);
		}

		iv = (ImageView)findViewById(R.id.stop);
		if(iv != null) {
			iv.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void startRefresh() {
		// If the refresh item exists, its action view is expanded as the progress indicator;
		// otherwise startProgressWhenReady holds the request until onCreateOptionsMenu.
		if(this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);		// Starts toolbar-based progress indicator
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void stopRefresh() {
		// Also clears a held request, so a menu created later does not start the indicator.
		if(this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);		// Stops toolbar-based progress indicator
		}
		this.startProgressWhenReady = false;
	}

	private void refreshPlaybackState() {
		// Acts only when the service plays this list. The title is set only while titleView is not
		// cached, which playTrack forces by nulling it. A position of -1 shows 0:00. While
		// playing, progressUpdater is scheduled one second later.
		if(this.audioService != null && isPlayingThisPlaylist()) {
			if(this.audioService.hasTrack()) {
				if(this.titleView == null) {
					setTitleText(this.audioService.getNowPlayingText());
				}
				int seekPosition = this.audioService.getPosition();
				if(seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				boolean playing = this.audioService.isPlaying();
				if(playing) {
					if(this.currentTimeView != null) {
						this.currentTimeView.postDelayed(this.progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(this.audioService.isPlaying());		// Show pause if playing, otherwise play
		}
	}

	void onTrackInfoReady(final AudioItem item, final TrackInfo2 stats) {
		// The task fields are cleared at once, and the UI work is posted to the handler because
		// the callbacks that call this may not run on the main thread. showingTrackInfo must be
		// true before showDialog(2), since onPrepareDialog fills that dialog only then.
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Called by the track-info helpers Radio77527DialogCallback, Radio77527TrackInfoCallback and
	// Radio77527BlankInfoRunnable
	static void onTrackInfoReady(Radio77527 r, AudioItem item, TrackInfo2 info) {
		// Static entry points let the track-info callback classes reach this instance's
		// package-private state through a passed reference.
		r.onTrackInfoReady(item, info);
	}

	static void clearPendingTrack(Radio77527 r) {
		// Clears the pending fetch without showing a result.
		r.trackInfoTask = null;
		r.trackInfoItem = null;
	}

	static void resetTrackInfoScroll(Radio77527 r) {
		r.trackInfoScrollY = 0;
	}

	static void refreshOptionsMenu(Radio77527 r) {
		// Rebuilds the options menu so onCreateOptionsMenu reruns with current flags.
		r.supportInvalidateOptionsMenu();
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 stats) {
		// Only a stats object that is not the same reference as TrackInfo2.empty() produces the
		// status block. Example: title "Radio" and song "Tune" give "Radio", two line separators,
		// then "Tune"; an empty song leaves just "Radio". Artist, album and year are always
		// emptied, and the description comes from the item.
		String shoutcast;
		if(stats != null && stats != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			this.trackTitle = stats.getSongTitle().length() > 0 ? item.title + newline + newline + stats.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
				.append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(newline)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(newline)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
		} else {
			this.trackTitle = item.title;
			shoutcast = "";
		}
		this.trackShoutcast = shoutcast;
		this.trackArtist = "";
		this.trackAlbum = "";
		this.trackYear = "";
		this.trackDescription = item.description;
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Registered for both RINGTONE_SET and ERROR in onStart; neither branch takes any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// ----------------------------------------------------------------------------
	// Audio Cache Service
	// ----------------------------------------------------------------------------

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheListener bgLoader;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// selectCache runs before requestLoad so the Radio77527 cache data loads into the chosen
		// cache; onStop unbinds this connection when cacheBound is set.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.requestLoad("Radio77527_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only bgLoader is cleared; cacheService and cacheBound keep their values until
			// onStop.
			bgLoader = null;
		}
	};

	// ---

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// ----------------------------------------------------------------------------
	// Audio Service
	// ----------------------------------------------------------------------------

	private AudioService audioService;
	/**
	 * serviceBound is set on connection. serviceStarting covers the time between bindService and
	 * that callback; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Each tick flips currentTimeView between visible and invisible; before the view has been
	 * looked up a tick does nothing.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = ! timeBlinkVisible;
			}
		}
	});
	private boolean timeBlinkVisible = false;

	private void startTimeBlinker() {
		// The time is made visible at once, so the blink starts from a shown state.
		if(progressBlinker != null && currentTimeView != null) {
			progressBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopTimeBlinker() {
		if(progressBlinker != null) {
			progressBlinker.stop();
		}
	}

	private void resetProgress() {
		// Looks up the seek bar if it is not cached, zeroes it, and shows 0:00.
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Order: state is refreshed first, and the time blink is stopped for a paused track on
			// this list.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackState();
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlayerState.Paused) {
				stopTimeBlinker();
			}

			if(playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service with no list or an empty one gets this playlist without autoplay.
				if(svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// A service already on the same playlist is kept, and its instance replaces
					// the field and the adapter's list, so index and state are shared from then
					// on.
					boolean haveSamePlaylist = playlist.isSamePlaylist(svcPlaylist);
					if(haveSamePlaylist) {
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// A pending autoPlayTrack wins over refreshPending; either plays once and is then
				// cleared.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if(refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only serviceBound is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	// ----

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this list. A missing STATE extra
			// would make PlayerState.valueOf throw.
			if(!isPlayingThisPlaylist()) return;
			if("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch(state) {
					// Preparing shows the now-playing text and the pause button, starts the time
					// blink, and zeroes the progress.
					case Preparing: {
						if(audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						startTimeBlinker();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped: {
						// Stopped resets progress, shows play, and clears the title unless it
						// already reads no_track.
						resetProgress();
						updatePlayButtons(false);
						startTimeBlinker();
						if(statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					}
					case Playing: {
						refreshPlaybackState();
						updatePlayButtons(true);
						startTimeBlinker();
						break;
					}
					case Paused: {
						// Paused shows play and stops the blink, which may leave the time hidden
						// or shown.
						updatePlayButtons(false);
						stopTimeBlinker();
						break;
					}
				}
				// The list redraws after every state change so row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar and the time both take SEEK_POSITION; with no seek bar cached only
				// the time changes, and a missing extra counts as 0.
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A real text while stopped is blanked unless the
				// title already reads no_track.
				if(nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if(audioService != null && audioService.getState() == PlayerState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTitleText(nowPlaying);
			} else if("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message changes nothing.
				String msg = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
				if(msg != null) {
					setTitleText(msg);
				}
			}
		}
	}

	/**
	 * Row to play once the service and list are ready; -1 means none. It is read from the
	 * launching intent only on a fresh start.
	 */
	private int autoPlayTrack = -1;

	private void playTrack(int listIndex) {
		// The current index is set before the item is looked up. The item comes from the adapter,
		// so recyclerView must already exist, as onCreate ensures.
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(listIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(listIndex) : null;
		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", listIndex);
			startService(intent);
			// Nulling titleView makes refreshPlaybackState write the new track's title.
			titleView = null;
			// When not yet bound, the same play intent is used to bind, and onServiceConnected
			// then refreshes the state.
			if(!serviceBound) {
				serviceStarting = true;							// Once we receive binding, we'll call refreshPlaybackState
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackState();
			}
		}
	}

	private TextView currentTimeView;
	private SeekBar seekBar;
	private String statusText;

	private void setTitleText(String text) {
		// statusText is kept even when the view is missing, so the text survives into saved state.
		this.statusText = text;
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		// The time view is looked up lazily and cached; progressBlinker and progressUpdater reuse
		// it.
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// ----------------------------------------------------------------------------
	// Position Updates
	// ----------------------------------------------------------------------------

	private final Handler handler = new Handler();

	/**
	 * Reads the service position once a second and reschedules itself only while playing. A
	 * position of -1 shows 0:00, and without a seek bar it posts on currentTimeView.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar == null) {
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if(seekBar != null) {
					int seekPosition = audioService.getPosition();
					if(seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if(seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Receives the manager's load, not-loaded, saved, expanded and error broadcasts, and turns
	 * each into playlist replacement, a new expansion or an end to the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The loaded list replaces the field, gets repeat OFF and the stored shuffle mode, is
			// aligned with what the service plays, shown, and then saved back through the manager.
			if("net.mivorio.dev260045.app406724.Radio77527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The sync decision is taken before the field is replaced. isSamePlaylist must compare the
				// service's list with the playlist shown until now, not with the one just loaded,
				// or a service playing the old list would never be handed the new one.
				boolean shouldSyncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode localRepeat = defaultRepeatMode();
				ShuffleMode localShuffle = defaultShuffleMode();
				Playlist newPlaylist = Radio77527_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = localRepeat;
					playlist.shuffleMode = localShuffle;
					syncPlaylistFromService(playlist);
					setupAdapter();
					savePlaylist();
					if(shouldSyncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackState();

					if(audioService != null) {
						if(isPlayingThisPlaylist()) {
							if(audioService.getState() == PlayerState.Paused) {
								stopTimeBlinker();
							}
						}
					}
				}
			} else if("net.mivorio.dev260045.app406724.Radio77527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable saved list exists, the list is rebuilt from resources.
				expandPlaylist();
			} else if("net.mivorio.dev260045.app406724.Radio77527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion follows the load path but does not save, since the expand request
				// asked the manager to save. The refresh indicator ends even when no list is
				// returned.
				boolean needToSyncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode localRepeat = defaultRepeatMode();
				ShuffleMode localShuffle = defaultShuffleMode();
				Playlist newPlaylist = Radio77527_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = localRepeat;
					playlist.shuffleMode = localShuffle;
					syncPlaylistFromService(playlist);
					setupAdapter();
					if(needToSyncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefresh();
			} else if("net.mivorio.dev260045.app406724.Radio77527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("net.mivorio.dev260045.app406724.Radio77527.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS names a PlaylistStatus constant; an unknown name makes valueOf throw.
				// Only ERROR_EXPANDING stops the indicator.
				String value = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
				if(value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch(status) {
						case ERROR_EXPANDING: {
							stopRefresh();
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
					}
				}
			}
		}
	}

	// ----------------------------------------------------------------------------
	// Audio Cache Synchronization
	// ----------------------------------------------------------------------------

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads the playlist and services through it
		 * without a null check.
		 */
		Radio77527 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean anyChanges = false;
			Playlist initialPlaylist = this.activity.playlist;
			if(initialPlaylist != null && this.activity.cacheService != null) {
				boolean keepCachedFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(this.activity.audioService != null) {			// We have an audio service
					boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

					// When the service plays another playlist, AudioItem.empty() is the current
					// item, and samePlaylist is false in every check below.
					AudioItem currentInPlaylist = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = this.activity.playlist.size();
					for(int index = 0; index < itemCount; index++) {
						if(isCancelled()) break;
						AudioItem audioItem = this.activity.playlist.getItem(index);
						if(audioItem == null) continue;
						String audioUri = audioItem.uri;
						boolean playingThisTrack = audioItem.isSameAs(currentInPlaylist);

						if(this.activity.cacheService.isDownloaded(audioUri)) {
							CacheItem cacheItem = this.activity.cacheService.getItem(audioUri);
							// A pinned entry is unpinned when its file is gone or caching is off.
							// An unpinned DOWNLOADED entry is pinned when its file exists and
							// reset to NONE otherwise.
							if(cacheItem.pinned) {
								boolean fileExists = keepCachedFiles && this.activity.isCachedFileAvailable(cacheItem.path);
								if(! fileExists) {		// Manually deleted or just not allowed
									this.activity.cacheService.setItemFlag(audioUri, false);
									anyChanges = true;
								}
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = keepCachedFiles && this.activity.isCachedFileAvailable(cacheItem.path);
								if(fileExists) {
									this.activity.cacheService.setItemFlag(audioUri, true);
								} else {
									this.activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
								}
								anyChanges = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, QUEUED items that are downloadable and not
							// live start downloading. PLAYING or STREAMING entries for tracks not
							// now playing are set to STOPPED.
							if(autoDownload && state == CacheItem.CacheState.QUEUED) {
								if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									this.activity.cacheService.downloadFile(audioItem.uri);
								}
							} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !playingThisTrack)) {
								this.activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
								anyChanges = true;
							}
						}
						// The playing track is marked STREAMING or PLAYING by how the service
						// reads it, or PAUSED; a stopped track is left as is.
						if(samePlaylist && playingThisTrack) {
							if(this.activity.audioService.isPlaying()) {
								boolean wasStream = this.activity.audioService.isStreaming();
								if(wasStream) {
									this.activity.cacheService.setItemStatus(audioUri,
										CacheItem.CacheState.STREAMING);
								} else {
									this.activity.cacheService.setItemStatus(audioUri,
										CacheItem.CacheState.PLAYING);
								}
								anyChanges = true;
							} else if(this.activity.audioService.isPaused()) {
								this.activity.cacheService.setItemStatus(audioUri,
									CacheItem.CacheState.PAUSED);
								anyChanges = true;
							}
						}
					}
				} else {		// No audio service
					// Without a service only the file checks run, and every item that reaches the
					// end of the loop counts as a change.
					int itemCount = this.activity.playlist.size();
					for(int index = 0; index < itemCount; index++) {
						if(isCancelled()) break;
						AudioItem audioItem = this.activity.playlist.getItem(index);
						if(audioItem == null) continue;
						String audioUri = audioItem.uri;

						if(!this.activity.cacheService.isDownloaded(audioUri)) continue;

						CacheItem cacheItem = this.activity.cacheService.getItem(audioUri);
						if(cacheItem.pinned) {
							boolean fileExists = keepCachedFiles && this.activity.isCachedFileAvailable(cacheItem.path);
							if(fileExists) continue;
							this.activity.cacheService.setItemFlag(audioUri, false);
						} else {
							if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
							boolean fileExists = keepCachedFiles && this.activity.isCachedFileAvailable(cacheItem.path);
							if(fileExists) {
								this.activity.cacheService.setItemFlag(audioUri, true);
							} else {
								this.activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
							}
						}
						anyChanges = true;
					}
				}
			} else if(this.activity.playlist != null) {
				AudioCacheService service = this.activity.cacheService;
			}
			// The Boolean is unboxed in onPostExecute.
			return new Boolean(anyChanges);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean anyChanges = (Boolean)result;
			if(!this.isCancelled() && anyChanges.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The request waiting on a permission answer: type 1, 2 or 3 and row index, both -1 when
	 * nothing waits.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemId = -1;

	private void setAsSound(int itemId, int ringtoneType) {
		// Checks in order: storage mounted, a valid row, not a live stream, and for ringtones a
		// phone radio. The item, playlist folder and type then go to SetRingtoneService, which
		// replies with the broadcasts SetRingtoneReceiver listens for.
		boolean mounted = "mounted".equals(Environment.getExternalStorageState());
		if(mounted) {
			if(playlist != null) {
				AudioItem chosen = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if(chosen != null) {
					if(chosen.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if(! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", chosen);
						intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String soundTypeName(int ringtoneType) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException, and every caller in this class passes one of the three.
		int resId = 0;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resId);
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String eventName() { return ("Radio".toLowerCase() + "_" + "event"); }
}
