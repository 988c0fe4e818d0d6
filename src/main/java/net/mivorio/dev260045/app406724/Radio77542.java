/*
 * Runs an audio playlist screen that binds to AudioService for playback and to AudioCacheService
 * for downloads. Its playlist is either built at once from resource arrays or loaded and expanded
 * by Radio77542_PlaylistManager, which answers through local broadcasts. onStart binds both
 * services and registers three receivers, and onStop undoes each of those steps, so any code
 * reading audioService or cacheService checks for null until a connection arrives. Manager
 * broadcasts feed syncPlaylistWithService and updatePlaylistView, while service broadcasts drive
 * the buttons, seek bar, title and blinking time. Track menus lead to ringtone setting, sharing,
 * cache actions and info dialogs.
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, which is why updatePlaylistView passes this for
 * all three roles when it builds a PlaylistAdapter.
 */
public class Radio77542 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean isEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Taken from the binder's reference in playerConnection and set to null in onDestroy; it stays
     * null until the first connection, so every use here checks it or goes through
     * isCurrentPlaylist first.
     */
    private AudioService audioService;
    /**
     * Filled in by cacheConnection; download, delete and progress actions fall back to intents
     * sent to AudioCacheService when it is still null.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService from onStart; while true, onStop unbinds cacheConnection and
     * clears it.
     */
    private boolean cacheBound;
    private CacheListener bgLoader;
    /**
     * The list the screen shows. It is replaced by the manager's loaded playlist on the LOADED or
     * EXPANDED broadcasts, and onServiceConnected swaps in the service's own instance when both
     * hold the same list, so index changes are then seen by both sides.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starts as a translucent white and is recomputed by applyThemeColor; the play, pause and stop
     * icons and the title and time text are tinted with it.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint that applyThemeColor derives from accentColor against the toolbar theme; it falls back
     * to accentColor when the theme attribute is missing.
     */
    private int themedColor = 0xdfffffff;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. With the values set here, only the track-info and share
     * entries appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls the share action in the options menu: when true it is forced to always show with an
     * icon, when false onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * serviceStarting is set when a bind to AudioService is requested and serviceBound once the
     * connection arrives. onStart skips binding while either is set, and onStop unbinds when
     * either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * When true and no autoPlayIndex is waiting, the next service connection or playlist update
     * starts track 0. Both of those paths clear it after use.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * consumed once, either by onServiceConnected or by updatePlaylistView, whichever first finds
     * both a playlist and a service.
     */
    private int autoPlayIndex = -1;
    /**
     * Flipped on each blinker tick so the time label alternates between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Toolbar swatch color last applied to the controls bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tells onCreateOptionsMenu whether to keep the refresh item. It is set for expandable
     * playlists and saved across recreation under NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a startRefreshing call made before the options menu existed, so that
     * onCreateOptionsMenu can expand the refresh action once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the track arrays describe a playlist that the manager must expand. It decides the
     * load path in onCreate and the save in onStop, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * This Handler is created on the thread that constructs the activity, so runnables posted from
     * the track-info helpers run on that thread's looper rather than on the worker that produced
     * the result.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * Refresh item from the options menu, or null when the menu is not built yet or has no refresh
     * entry. startRefreshing and stopRefreshing expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Holds a ringtone request while a permission prompt or the write-settings screen is open: the
     * type uses the menu options (1 ringtone, 2 notification, 3 alarm) and the item is a track
     * index. A value of -1 in either field means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;

    /**
     * Runnable handed to Blinker. Each run flips the current-time label, so the time flashes while
     * the blinker is active; startBlinker forces the label visible when it starts.
     */
    private Blinker progressBlinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    // The label is looked up lazily by setCurrentTime, so a tick can arrive before
                    // it exists and then does nothing.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            }
    );

    /**
     * Sets a ringtone type for a track once storage write permission is held; options 1, 2 and 3
     * map to ringtone, notification and alarm. Without the permission, the option becomes the
     * permission request code, so onRequestPermissionsResult can tell which type was asked for,
     * and the method returns early, leaving the pending fields for that callback. When a rationale
     * is due, a confirm dialog asks first, and declining or cancelling drops the request.
     */
    private void applyWithCheck(int applyToOption, int itemId) {
        // Remember the request; ask for storage permission first if it is not granted yet
        pendingRingtoneType = applyToOption;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after the user has declined once without choosing never to be asked again, so
            // the reason is explained before the system prompt is shown again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, so the result
                                        // callback dispatches on 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Radio77542.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType
                                        );
                                        break;
                                    // The negative button shares this listener, so any answer
                                    // other than OK clears the pending request.
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        applyToOption
                );
            }

            // Stop here; onRequestPermissionsResult finishes the work once the user answers.
            return;
        }

        // Any other option value sets nothing, but still reaches the reset below.
        switch (applyToOption) {
            case 1:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Reached only when the permission is already held, so the request is complete and is
        // forgotten.
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    /**
     * Before API 23 there is no runtime grant for WRITE_SETTINGS, so the answer is true; from API
     * 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Hands the track to SetRingtoneService together with the playlist folder and the
     * RingtoneManager type, once several checks pass. External storage must be mounted, a playlist
     * and a valid item must exist, and the item must not be a live stream; a plain ringtone also
     * needs telephony. Each failure shows a long toast instead. Example: TYPE_NOTIFICATION on a
     * device without a phone radio still starts the service, because only TYPE_RINGTONE needs
     * hasTelephony.
     */
    private void setRingtone(int itemId, int forType) {
        // The toast text is built through typeName, so forType must be one of the three
        // RingtoneManager values it knows.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(forType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // The isValidIndex check keeps an out-of-range position from reaching getItem and
            // turns it into the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
            if (item != null) {
                // A live stream has no file that could be copied, so it is refused for every
                // ringtone type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(forType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // A plain ringtone is refused only when hasTelephony reports no phone type;
                // notification and alarm sounds go ahead on any device.
                if (hasTelephony() || forType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_TYPE", forType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RingtoneManager type values to display names: TYPE_RINGTONE is 1, TYPE_NOTIFICATION is
     * 2 and TYPE_ALARM is 4. These are not the menu options; any other value throws
     * IllegalArgumentException.
     */
    private String typeName(int applyToOption) {
        switch (applyToOption) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + applyToOption);
    }

    /**
     * Stores the request and asks through a confirm dialog. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult re-runs applyWithCheck if
     * access was granted there. Any other answer, or cancelling, drops the request.
     */
    private void requestWriteSettings(int type, int itemId) {
        pendingRingtoneType = type;
        pendingItemId = itemId;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS needs the package URI as data so
                                // the system opens the toggle for this app directly.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406724"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; when no
     * TelephonyManager is available, it counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A single Toast reused by showToast, so successive mode messages update one toast instead of
     * building a new one each time.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored; the first call creates the toast with empty text and
     * later calls only change the text and show it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissal by back or an outside touch goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Writes the mode to the local playlist, to the service's playlist when there is one, and to
     * player preferences under PLAYLIST_MODE, which currentShuffleMode reads first. commit writes
     * synchronously, so the next read sees the new mode. A null or empty toast, as the options
     * menu passes, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist actual = (audioService != null) ? audioService.getPlaylist() : null;
        if (actual != null) {
            actual.shuffleMode = mode;
        }

        // getPlayerPreferences does not return null here; the null checks only skip the write in
        // that case.
        SharedPreferences prefs = getPlayerPreferences();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode rather than by
     * setting a field, and the preference key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shows pause and hides play while playing, and the reverse otherwise. Playback of another
     * playlist counts as not playing, so this screen offers play while the service plays something
     * else.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // The &= folds in isCurrentPlaylist, so isPlaying stays true only when the service is also
        // playing this playlist.
        isPlaying &= isCurrentPlaylist();

        // The buttons are looked up lazily, so this works even if it is called before onCreate has
        // cached them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Apply the given color to the play/pause/stop buttons, and to the title and time indicators in the player at the top
     *
     * @param color the color to apply, or -1 to take it from the toolbar theme
     */
    private void applyThemeColor(int color) {

        // 0xffffffff is -1 as an int, the value onCreate passes. In that case the accent comes
        // from the text color of the toolbar theme; otherwise the given color is used as is.
        if (color == 0xffffffff) {
            int original = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // resolveAttribute gives 0 when the theme has no toolbar_theme; accentColor then keeps
            // its previous value.
            if (original != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, original));
            }
        } else {
            accentColor = color;
        }

        // themedColor defaults to the accent and is replaced by a theme-aware tint only when the
        // toolbar theme resolves.
        themedColor = accentColor;

        int other = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (other != 0) {
            themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, other), accentColor);
        }

        // SRC_IN keeps the icon's shape and alpha but replaces its color with the accent.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Marks position as current, hands this playlist to the service with auto-play off, and sends
     * a play intent with TRACK_INDEX through startService, so playback continues independently of
     * the binding. Nothing plays when the adapter has no item at that position or no service is
     * connected. Example: position 4 sets playlist index 4 and sends TRACK_INDEX 4.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is assigned in onCreate, so this assumes the activity has been created.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                // Set up the player with our new playlist & get it playing
                audioService.setPlaylist(playlist);
                // Player type 3 is the value every play path in this class sets or sends.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Start playing the selected track
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", position);

                startService(startIntent);

                // Clearing titleView makes refreshPlaybackUi, which only sets the title while
                // titleView is null, read the new now-playing text.
                titleView = null;

                // When not bound yet, the same intent is used to bind, and onServiceConnected
                // refreshes the UI; when already bound, the UI refreshes now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Last text passed to setTrackTitle, kept even when no view exists. It is saved as StatusText
     * and compared with no_track when playback stops.
     */
    private String statusText;

    /**
     * Records the text first, so it survives a missing view and is restored after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The time label is looked up lazily; onStop does not clear it, unlike titleView and seekBar.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The blinker is started only once the time label exists, and the label is shown so a blink
     * cycle begins from visible.
     */
    private void startBlinker() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stopping leaves the label in whatever visibility the last tick set.
     */
    private void stopBlinker() {
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
    }

    /**
     * Looks up the seek bar lazily, because onStop drops the cached one; then shows position 0 and
     * 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reads the service position once, updates the seek bar and time, and reposts itself one
     * second later while the service is playing, so the loop ends on its own when playback stops.
     * A position of -1 means no position and shows 0:00. Without a seek bar the repost goes
     * through the time label instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The position is in the same units as the seek bar and TimeFormatter, so it
                    // is passed through unchanged.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Posting on the view ties the next tick to the UI thread that owns the view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                    return;
                }

                // No seek bar was found, so only the time text is updated; setCurrentTime has just
                // looked up currentTimeView.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * On connection it takes the service from the binder's reference, refreshes the UI, then
     * reconciles playlists. A service with no playlist, or an empty one, receives ours; a service
     * holding the same list gives us its instance, so both share one object; a different list is
     * left playing. Then a pending autoPlayIndex, or else refreshPending, starts playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, so calls go to the service
            // directly instead of through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // refreshPlaybackUi does not touch the blinker, so a paused service has it stopped
            // here to keep the time still.
            if (audioService != null && isCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                stopBlinker();
            }

            // Reconciliation waits until a playlist exists; before that, the manager broadcast
            // handlers do it when the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist actual = audioService.getPlaylist();
                if (actual == null || actual.size() == 0) {
                    // Our playlist is not set up in the player, do so now
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // isSamePlaylist compares list identity rather than object identity, so our
                    // copy is dropped in favour of the service's.
                    if (playlist.isSamePlaylist(actual)) {
                        playlist = actual;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(actual);
                        }
                    }
                }

                // autoPlayIndex takes priority over refreshPending, and both are cleared so that a
                // later reconnection does not replay them.
                if (autoPlayIndex >= 0) {
                    // Don't play the current track, play the one we were asked to
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old service object.
            serviceBound = false;
        }
    };

    /**
     * Acts only when the service is playing this playlist. With a track loaded it sets the title
     * while titleView is unset, shows the position and, during playback, schedules
     * progressUpdater; with no track it shows 0:00. The buttons are updated in both cases.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");

                // Each call while playing posts another updater run one second out.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            // updatePlayButtons applies isCurrentPlaylist again, which is already true at this
            // point.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // Stops before playTrack, which would otherwise set the negative index on the playlist.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the track position, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
     * invalid position leaves the menu empty, and a null item gets a generic header without the
     * info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes the control buttons. Play hands our playlist to the service and starts its current
     * index, while pause and stop send the service's own actions. Prev and next go through the
     * service only when it is playing this playlist; otherwise they move the local index and
     * redraw the list. The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the
     * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int controlId = view.getId();

            if (controlId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    startIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                    startService(startIntent);

                    // Log the fact that we pressed play
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (controlId == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (controlId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (controlId == R.id.prev) {
                // isCurrentPlaylist implies that audioService is non-null, so the dereference
                // below cannot fail.
                if (isCurrentPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (controlId == R.id.next) {
                if (isCurrentPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (controlId == R.id.indicator_shuffle) {
                // The current mode comes from currentShuffleMode, so a saved preference wins over
                // the playlist field.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (controlId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press gives
                // ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the track position; an item id of -1 goes to
     * the superclass. Groups 1 to 3 need their enable flag, then WRITE_SETTINGS access, and ask
     * for that access first if it is missing. Groups 11 to 19 drive download, playback and cache
     * actions. Each group handled here returns true even when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 marks an item created without a track position, which this class does not handle.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The item is stored in trackInfoItem, and showDialog runs onPrepareDialog, which starts
        // the fetch for that item.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    trackInfoItem = selected;
                    // onPrepareDialog for this id starts the fetch that matches the item type.
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        // Groups 1, 2 and 3 pass the same number to applyWithCheck or requestWriteSettings, which
        // use it as the option.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithCheck(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithCheck(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithCheck(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;

            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String message = describeItem(selected);
                            // describeItem returns an empty string when the item has neither a
                            // title nor a uri, and then the message names the app instead.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppColors.getAppName(this, themeId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;

            // Download, then play: builds a PLAY intent for AudioService with the track index,
            // player type, playlist id, manager prefix and title, plus a PendingIntent that
            // reloads the saved playlist JSON. It then gives a play PendingIntent to the cache
            // service for auto-play. Without a bound cache service the same request goes as a
            // DOWNLOAD intent with AUTOPLAY set.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so intents for the same service component are not matched to an earlier
                        // PendingIntent and reused with stale extras.
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
                        if (current != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77542_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app406724.extra.TITLE", title);
                        }
                        // The load intent points at the same JSON file that savePlaylistState
                        // writes.
                        Intent loadIntent = Radio77542_PlaylistManager.createLoadIntent(this, "Radio77542_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // getService may return null, and the error toast below covers that case.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, playPendingIntent);
                            } else {
                                // getApplicationContext ties the intent to the application rather
                                // than to this activity.
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // Download only: the same checks as group 11, but AUTOPLAY is false and no play intent
            // is attached.
            case 12:
                // Download the track only
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app406724.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            // Cancelling needs a bound cache service; unlike download and delete there is no
            // intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                return true;

            // Both groups simply play the track at that position and log the event.
            case 14:
            case 15:
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause applies only when the service's playlist is ours and this item is its current
            // one; otherwise nothing is sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // Resets saved progress to 0. For the track currently playing from this list it also
            // resets the player; for any other track it only updates the cache record, and only
            // when the cache service is bound. The list redraws when something changed.
            case 18:
                // Reset the stored position of the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file, directly through the bound cache service or with a DELETE
            // intent when it is not bound.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app406724.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app406724.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * On connection it keeps the service object, marks the binding, selects the cache file and
     * asks it to load this screen's cache data. Disconnection clears bgLoader but keeps the
     * cacheService reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // We need to ensure the cache is loaded
            cacheService.selectCache("audio_cache.dat");
            // The load request names this activity's own cache file, after the shared cache was
            // selected above.
            cacheService.requestLoad("Radio77542_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its value; only bgLoader is dropped.
            bgLoader = null;
        }
    };

    /**
     * Attaches a PlaylistAdapter on the first call and swaps the playlist into it afterwards, then
     * restores the saved scroll index. With a service connected it handles a pending autoplay or
     * refresh, but starts playback only when the service is stopped, or paused on another list, so
     * current playback is not interrupted. Both flags are cleared either way.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Set up adapter if not already done
        if (recyclerView.getAdapter() == null) {
            // The adapter uses this activity for its click and context-menu callbacks and the
            // radio row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77542));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get our previous scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // listIndex is written by savePosition; with nothing saved yet, it scrolls to row 0.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // The same isSame rule applies to both branches: a paused service on the same list keeps
        // its track, and so does one that is playing.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                // Don't play the current track, play the one we were asked to
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on this same list is left as it is, while one paused
                // on another list is switched to our track.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The preference file is named for the audio activity rather than this class, so any code
     * opening the same name shares the shuffle and repeat choices.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app406724.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority order: the saved preference, then the playlist's mode, then the service's mode,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
        // ShuffleMode constant.
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;

        // The playlist's field may itself be null, and it is returned as is.
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex in this activity's private preferences, for
     * updatePlaylistView to scroll back to. When a playlist exists it also stores its player state
     * and current track.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs when no row is fully visible, for example with an empty
            // list, and 0 is saved instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Save the preferences & keep them
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists and the service holds the same
     * list; many UI updates are skipped otherwise.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only when the cache service maps the path to a file that exists on disk; no service or
     * an empty path gives false.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }

    /**
     * Carries playback state over to a newly loaded playlist before handing it to the service.
     * When the service's list is neither ours nor the same list as the loaded one, it returns and
     * the service keeps playing its own list. When the service has no list, the loaded one is
     * handed over directly.
     */
    private void syncPlaylistWithService(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist actual = audioService.getPlaylist();
            if (actual != null) {
                Playlist.prepare();
                // When the service still holds exactly our playlist, the index transfer is skipped
                // and only the state is copied.
                if (!actual.matches((Object) playlist)) {
                    if (!actual.isSamePlaylist(loaded)) {
                        return;
                    }
                    // Carry the current track over to the loaded playlist
                    int index = actual.getCurrentIndex();
                    // If the service's index is -1 or does not point at the item it is playing,
                    // that item is looked up in the loaded list, first as an item and then by uri.
                    // Example: playing item found at 5 sets index 5; not found gives -1, which
                    // isValidIndex rejects, leaving the loaded index alone.
                    if (index == -1 || !AudioItem.areSame(actual.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only valid indices are applied, so a failed lookup keeps the loaded
                    // playlist's own index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's state, so the adapter shows playing or
                // paused as the service reports it.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to write the playlist to the JSON file. The playlist object itself is
     * passed through the manager's static setter, and the intent carries only the file name.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app406724.Radio77542.PlaylistManager.action.SAVE", null, this, Radio77542_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77542_playlist.json");
        // Published before startService so the object is in place when the SAVE request is
        // handled.
        Radio77542_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Background pass that reconciles each downloaded item's cache record with the files on disk
     * and with the player. Pinned entries lose the flag unless caching is enabled and the file
     * exists; plain DOWNLOADED entries become pinned in that case and NONE otherwise. With a
     * service connected it also downloads QUEUED items when auto-download is on, marks non-current
     * PLAYING or STREAMING entries STOPPED, and writes the current track's state. The changed flag
     * tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and services
         * through it.
         */
        Radio77542 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (radio.playlist != null && radio.cacheService != null) {
                // The settings are read once, so the whole pass uses the same values.
                final boolean merge = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                AudioItem current;

                if (radio.audioService != null) {
                    boolean isActiveTrack = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // Outside the active playlist the comparison item is AudioItem.empty(), and
                    // isCurrentTrack is decided against it.
                    current = isActiveTrack ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel(true) in onStop ends
                    // it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(current);

                            // Only items the cache lists as downloaded are reconciled; the others
                            // are only checked for the current-track update below.
                            if (radio.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);

                                // A pinned entry stays pinned only while caching is enabled and
                                // its file still exists.
                                if (cacheItem.pinned) {
                                    if (!(merge && radio.isCachedFile(cacheItem.path))) {
                                        radio.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded entry becomes pinned when its file
                                    // can be kept, and is reset to NONE otherwise; either way the
                                    // row changes.
                                    if (merge && radio.isCachedFile(cacheItem.path)) {
                                        radio.cacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download starts queued files only when they are
                                // downloadable and not live streams, the same rule the menu
                                // download actions use.
                                if (autoDownload
                                        && state == CacheItem.CacheState.QUEUED) {
                                    // File shows as queued, we'll download it since auto-download is enabled
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark left on a row that is not the
                                    // current track of the active list is turned into STOPPED.
                                    if (!isActiveTrack || !isCurrentTrack) {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Playing maps to STREAMING or PLAYING depending on isStreaming, and
                            // paused maps to PAUSED. Any other player state leaves the record
                            // unchanged.
                            if (isActiveTrack && isCurrentTrack) {
                                CacheItem.CacheState state = null;
                                if (radio.audioService.isPlaying()) {
                                    state = radio.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (radio.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    radio.cacheService.setItemStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and download state are reconciled, because
                    // there is no player state to compare.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    if (!(merge && radio.isCachedFile(cacheItem.path))) {
                                        radio.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (merge && radio.isCachedFile(cacheItem.path)) {
                                        radio.cacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (radio.playlist != null) {
                AudioCacheService svc = radio.cacheService;
            }

            // The result is boxed so it fits AsyncTask's Object result type, and onPostExecute
            // unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Results that arrive after cancellation are ignored, so a stopped activity does not
            // redraw its list.
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles manager broadcasts. LOADED and EXPANDED both adopt the manager's loaded playlist
     * with repeat OFF and the current shuffle mode, sync it with the service and redraw. LOADED
     * then saves the list and refreshes the playback UI, while EXPANDED ends the refresh spinner.
     * NOT_LOADED falls back to expanding from resources, and for ERROR only ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The updateService flag is computed before playlist is replaced, so it compares the
            // service's list with the old playlist.
            if ("net.mivorio.dev260045.app406724.Radio77542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Service has succeeded in loading and has cached our playlist, so get it
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode previousMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffle = currentShuffleMode();
                // The loaded playlist is read from the manager's static holder, the same holder
                // that savePlaylistState and expandPlaylist fill.
                Playlist loaded = Radio77542_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    // The shuffle mode is kept from preferences, but repeat is set to OFF on every
                    // load.
                    playlist.repeatMode = previousMode;
                    playlist.shuffleMode = previousShuffle;

                    syncPlaylistWithService(playlist);
                    updatePlaylistView();

                    // Save details of the loaded playlist
                    savePlaylistState();

                    // The service is handed the new list only if it had none or held the previous
                    // version of ours.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        stopBlinker();
                    }
                }
            } else if ("net.mivorio.dev260045.app406724.Radio77542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Service failed to load the playlist cache, so we need to expand it
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406724.Radio77542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, without the save or UI refresh, followed by ending the
                // refresh spinner.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current repeat/shuffle status on the expanded playlist
                Playlist.RepeatMode previousMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffle = currentShuffleMode();
                Playlist loaded = Radio77542_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = previousMode;
                    playlist.shuffleMode = previousShuffle;

                    syncPlaylistWithService(playlist);
                    updatePlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the spinner never stays expanded after
                // an expand result.
                stopRefreshing();
            } else if (!"net.mivorio.dev260045.app406724.Radio77542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app406724.Radio77542.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. Its STATUS extra names a
                // PlaylistStatus, and valueOf throws if the text is not one.
                String status = intent.getStringExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // ERROR_LOADING and ERROR_SAVING need no visible change here.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds an empty playlist with the resource path, automatic load mode, shuffle from
     * currentShuffleMode, repeat OFF and this class's name as its id, and publishes it through the
     * manager's static setter. It then asks the manager to fill it from the four resource arrays,
     * save it to the JSON file and broadcast the result, and starts the refresh spinner.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app406724.Radio77542.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77542_PlaylistManager.class);

        // Set up the details of our current playlist so that it is initialized with repeat & shuffle modes
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The path matches the one onCreate uses for a non-expandable list, so both paths produce
        // the same kind of playlist.
        expander.path = "Radio77542/radio_playlist_406724_260045_77542";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, so the same value is used for this activity every time.
        expander.id = getClass().getName();

        // Hand it to the Playlist Manager as the pre-initialized playlist
        Radio77542_PlaylistManager.setLoadedPlaylist(expander.build());

        // Set the resource ID's in the intent which are needed to build up the expanded list of tracks
        expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77542_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77542_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77542_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77542_track_types);

        // Give the filename of the cache of the expanded playlist
        expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77542_playlist.json");

        // With this set, the manager also saves the expanded list to the JSON file named above.
        expandIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The spinner is started after the request; PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
        startRefreshing();
    }

    /**
     * Asks the manager to load the cached JSON playlist if it is no older than the given age.
     * Callers pass 86400000 ms, which is 24 × 60 × 60 × 1000, one day, or 0 while track info is
     * up. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long desiredMaxAgeInMilliseconds) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app406724.Radio77542.PlaylistManager.action.LOAD", null, this, Radio77542_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.FILENAME", "Radio77542_playlist.json");

        // Max age is in milliseconds
        loadIntent.putExtra("net.mivorio.dev260045.app406724.PlaylistManager.extra.MAX_AGE_MILLISECS", desiredMaxAgeInMilliseconds);

        startService(loadIntent);
    }

    /**
     * When the menu does not exist yet, the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu built later does not start a spinner that is no
     * longer wanted.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns radio_event; the lowercasing happens on each call.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app406724.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Shared by every instance of this activity, and consulted in isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ignores every broadcast while the service is playing some other playlist. STATE_CHANGED
     * updates the controls for the new state and redraws the rows, and POSITION_CHANGED moves the
     * seek bar and time. NOW_PLAYING_TEXT_CHANGED sets the title, using no_track for empty text
     * and blanking it after a stop, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist must not change this screen's controls.
            if (!isCurrentPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    // While preparing, the title is set from the service, the pause button shows,
                    // and the time blinks from 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // After a stop the progress resets and the blinker runs. The title is blanked
                    // unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        startBlinker();

                        // statusText holds the last title, so the check compares with what the
                        // screen shows now.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi restarts the one-second progress updates along with the
                    // title and time.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        startBlinker();
                        break;

                    // Pausing stops the blink, so the paused position stays readable.
                    case Paused:
                        updatePlayButtons(false);
                        stopBlinker();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn so their playing and paused marks follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar may be null after onStop, and then only the text moves.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app406724.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // After a stop, a new non-empty text is blanked unless the title already shows
                    // no_track, which keeps the Stopped branch's blank title.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app406724.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title unchanged.
                String message = intent.getStringExtra("net.mivorio.dev260045.app406724.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77542_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. A granted
     * return re-runs applyWithCheck with the stored request, which may still prompt for storage
     * permission; a refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                // The request is replayed only if both pending fields are still set.
                if (pendingRingtoneType != -1 && pendingItemId != -1) {
                    applyWithCheck(pendingRingtoneType, pendingItemId);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saving in onPause records the scroll position before the activity can be stopped or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed here. After an ad refresh, the manager's stored
     * status decides the step: EXPANDED re-expands from resources, and SAVED reloads the cache,
     * accepting up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            // The status is read from the manager, so it reflects what the manager last did while
            // the activity was stopped.
            PlaylistStatus status = Radio77542_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Playlist expanded already, refresh it
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Playlist cached, reload it
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The flag is set before delegating and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Theme id, -1 until onCreate resolves it; share messages use it to look up the app name.
     */
    int themeId = -1;

    /**
     * Root view of the track-info dialog, captured in onCreateDialog so onPrepareDialog and
     * onSaveInstanceState can reach its children.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml returns false for the uri stored here, and the progress dialog then shows empty
     * stream info without fetching metadata. It is saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open; its OK button and cancel clear it, and
     * onSaveInstanceState uses it to decide whether to save the scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Inflates the radio controls into the stub, wires the buttons and list, restores dialog and
     * refresh state, and reads AutoPlayTrack only on a fresh start. Then it gets a playlist: with
     * the manager idle, an expandable list is requested from cache and arrives by broadcast, while
     * a fixed one is built from resources at once. With the manager busy it only resumes the
     * spinner while expanding. Finally it sets the volume stream, loads the ad and applies the
     * theme color.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77542_activity_title);

        // The stub may be absent from the layout, so the controls are optional.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id of the inflated layout's own root rather than renaming it.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            // If inflation gives nothing, the stub is hidden.
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the calls below dereference it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (themeId == -1) {
            themeId = AppColors.getThemeId(this);
        }

        // restoredTrackInfo is true when the saved state had an open info dialog or a pending
        // fetch; it selects a zero cache age below.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfo = showingTrackInfo;

            // The bundle keys must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a fetch was in progress when the state was saved.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring these lets a spinner that was active before recreation resume when the
            // menu is rebuilt.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // The AutoPlayTrack extra is honoured only when there is no saved state, so recreating the
        // activity, for example on rotation, does not play the track again.
        if (i != null) {
            // The 'AutoPlayTrack' extra tells which track to play after loading the playlist
            autoPlayIndex = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;

            i.getBooleanExtra("fromNotification", false);
        }

        // Cleared on each creation; nothing later in this class sets it to true.
        refreshPending = false;

        // When the manager is already loading or expanding, no new request is made and its
        // broadcast delivers the playlist.
        if (!Radio77542_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio77542_track_types,
                    R.array.Radio77542_track_files
            );
            // For an expandable list the refresh action is offered and a cached copy is requested.
            if (playlistExpandable) {
                needRefreshAction = true;

                // While track info is being shown or fetched, accept a cached playlist of any age
                loadPlaylist(!showingTrackInfo && !restoredTrackInfo
                        ? 86400000L
                        : 0L
                );
            } else {
                // All the details can be set up immediately if not expandable
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // For a fixed list the expander is filled straight from the four resource arrays,
                // with the same path, id and modes as expandPlaylist.
                expander.path = "Radio77542/radio_playlist_406724_260045_77542";
                // withResources returns the expander to use, so the result is reassigned.
                expander = expander.withResources(
                        this,
                        R.array.Radio77542_track_files,
                        R.array.Radio77542_track_titles,
                        R.array.Radio77542_track_descriptions,
                        R.array.Radio77542_track_types
                );
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                // updatePlaylistView runs at once; the service is usually not connected yet, so
                // playback is handled later by onServiceConnected.
                playlist = expander.build();
                updatePlaylistView();
            }
        } else {
            // Without saved state the flags are recomputed; with it, the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77542_track_types,
                        R.array.Radio77542_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            // A manager that is expanding gets the spinner back; a manager that is only loading
            // does not.
            if (Radio77542_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display of the window manager.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // 0xffffffff, which is -1, asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(0xffffffff);
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are present, then adds the uri if
     * there is one. Example: title "Song", album "A", year "1999", no artist gives "Song (A,
     * 1999)". With no title only the uri is used. A non-empty result is wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String word = "";

        if (item != null) {
            String awesomeTuneName = item.title;
            if (awesomeTuneName != null && awesomeTuneName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Each part counts only when it is non-null and non-empty, and the parentheses are
                // added only if at least one part is present.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: artist "B" and year "2001" with no album gives "title (B, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    awesomeTuneName += " (";
                    if (hasAlbum) {
                        awesomeTuneName += album;
                        if (hasArtist) {
                            awesomeTuneName += ", " + artist;
                        }
                        if (hasYear) {
                            awesomeTuneName += ", " + year;
                        }
                    } else if (hasArtist) {
                        awesomeTuneName += artist;
                        if (hasYear) {
                            awesomeTuneName += ", " + year;
                        }
                    } else if (hasYear) {
                        awesomeTuneName += year;
                    }
                    awesomeTuneName += ")";
                }

                word = awesomeTuneName;
                // Only remote items get the uri appended, with a space between the name and the
                // uri.
                if (item.isRemote()) {
                    if (word.length() > 0) {
                        word += " ";
                    }
                    word += item.uri;
                }
            } else {
                String altUrl = item.uri;
                if (altUrl != null && altUrl.length() > 0) {
                    word = item.uri;
                }
            }
        }

        return word.length() == 0 ? "" : getString(R.string.listening_to, word);
    }

    /**
     * Share becomes an always-shown action with its icon when enabled, and is removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and finding it here is when a
     * deferred startRefreshing finally runs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The second null check repeats the first; both set the same show-as-action value.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Capturing the item before startRefreshing lets that call expand it instead of deferring
        // again.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * first colors the controls bar unless it is 0xffffffff, and second goes to applyThemeColor,
     * where 0xffffffff means to derive the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int first, int second) {
        // A value of 0xffffffff is skipped, leaving the bar's current background.
        if (first != 0xffffffff) {
            toolbarColor = first;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(second);
    }

    /**
     * Handles options. recognized false passes the item on to super even after it was handled, as
     * the shuffle items do and as the repeat items do when there is no playlist. Share builds its
     * text from the service's now-playing text and remote uri, or from the playlist's current
     * item, and names the app when both are empty.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean recognized = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Saving first lets the list return to the same place once the expanded playlist
            // arrives.
            case R.id.refresh:
                // Save our current position for restoring on restart
                savePosition();

                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                break;

            // The mode is applied silently (null toast) and the superclass still sees the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                recognized = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                recognized = false;
                break;

            // The repeat items apply only when a playlist exists; with none they go to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    recognized = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    recognized = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    recognized = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Falls through to the superclass never: recognized stays true, so the result is true.
            case R.id.share:
                String message = "";
                // The service's text is preferred while it has a track; no_track is not shared as
                // a title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeItem gives "" for a null item, so the app-name fallback below covers
                    // it.
                    AudioItem item1 = playlist.getCurrentItem();
                    message = describeItem(item1);
                }

                // Example: nothing playing and no current index leaves the message empty, so it
                // becomes listening_to with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppColors.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;

            default:
                recognized = false;
                break;
        }

        // Handled items return true; others go to the superclass.
        return recognized
                ? true
                : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from applyWithCheck and map back to the RingtoneManager types.
     * Only a first grant result of PERMISSION_GRANTED continues. The pending fields are cleared
     * after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after the switch, whatever the result was.
        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    /**
     * Cancels a running track-info fetch so that its result does not reach a destroyed activity,
     * then drops the item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache task. It unbinds whichever services onStart bound, unregisters the three
     * receivers, drops the cached title and seek bar views, and collapses the spinner. onStart
     * redoes each step, so the two methods must stay matched.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, since that work writes the same file.
        if (playlistExpandable && !Radio77542_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // cancel(true) also interrupts the worker; the task's loop checks isCancelled as well.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when the connection is only pending, because bindService was already called
        // and must be balanced.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // cacheBound was set from bindService's result, so an unbind happens only after a bind
        // that succeeded.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is nulled after unregistering, so onStart's null checks register it again.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these forces fresh lookups, and makes refreshPlaybackUi reset the title on the
        // next start.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears any deferred start, so no stale spinner survives the
        // stop.
        stopRefreshing();
    }

    /**
     * Saves the track-info dialog state, the refresh flags and the status text under the keys
     * onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending; its presence tells onCreate that one
        // was under way.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is measured only while the info dialog is open and its scroll view
        // exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // These let a recreated activity restore the refresh action and spinner without asking the
        // manager again.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog ids for showDialog: 2 is the info dialog and 3 the progress dialog shown while
     * fetching.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private final static int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Receives fetched stream metadata. The task state is cleared at once, then on the handler's
     * thread the progress dialog is removed, the fields are filled, the scroll is reset to the top
     * and the info dialog is shown.
     */
    void showStreamInfo(final AudioItem item, final TrackInfo2 metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        // The dialog work is posted, so it runs on the UI thread even if the call comes from
        // elsewhere.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Called by the track-info helpers Radio77542TrackInfoCallback and Radio77542BlankInfoRunnable
    void clearRefreshState() {
        // Clears the running task and the pending item, so the next info request starts fresh.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Resets the dialog to open at the top of its scroll view.
     */
    void bindTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Rebuilds the options menu, which reruns onCreateOptionsMenu.
     */
    void refreshMenus() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Fills the dialog fields from stream metadata. The title gets the song title after a blank
     * line when there is one, and the stream block lists status, current and unique listeners,
     * peak, maximum and bitrate, one per line. With null or the empty metadata only the item title
     * is used. Artist, album and year are blanked on both paths, and the description comes from
     * the item.
     */
    private void setStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        // TrackInfo2.empty() is compared by reference, so only that exact object counts as empty.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item "Station" with song "Tune" gives "Station", a blank line, then "Tune".
            trackTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;

            // A non-zero online value selects the online text, and zero selects offline.
            trackShoutcast = getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline
                    ) + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners
                    ) + lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                            info.peakListeners
                    ) + lineSeparator +
                    getString(R.string.metadata_max_listeners,
                            info.maxListeners
                    ) + lineSeparator +
                    getString(R.string.metadata_bitrate,
                            info.bitrate
                    );
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Runs before each showDialog. For the info dialog, each section (artist, album, year, stream
     * stats, description) shows its heading, line and text only when its field is non-empty. For
     * the progress dialog it starts the fetch that matches the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // When the dialog is not flagged as showing, its views are left as they were.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            titleText.setText((trackTitle != null && trackTitle.length() > 0)
                                    ? trackTitle
                                    : getString(R.string.track_has_no_title));
                        }

                        // The same show-or-hide pattern is repeated for each of the five sections
                        // below.
                        View divider = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        divider = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        divider = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        divider = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The saved scroll offset is restored only in the description
                                // branch, where the dialog has the text that can scroll.
                                final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroller != null) {
                                    // Posted so the scroll happens after the dialog has laid out
                                    // its content.
                                    scroller.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scroller.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Live streams fetch metadata with MetadataTask, unless the uri equals lastBadHtml, in
            // which case empty info shows at once. Asset items read an AssetFileDescriptor from
            // the playlist folder, and other items go through StreamInfoTask. Each task is kept in
            // trackInfoTask so the dialog's cancel can stop it.
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams carry stream metadata instead of file tags, so they use a
                    // separate task and result listener.
                    if (item.type.isLiveStream()) {
                        // A uri equal to lastBadHtml skips the network fetch and shows the dialog
                        // with empty metadata.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            MetadataTask.ResultListener metaListener = new Radio77542StreamInfoListener(this, item);

                            MetadataTask metaTask = new MetadataTask(metaListener);
                            trackInfoTask = metaTask;
                            metaTask.execute(new String[]{item.uri});
                        } else {
                            showStreamInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Files get file tags through a track-info callback that refers back to
                        // this activity and the item.
                        trackInfoItem = item;
                        TrackInfoCallback trackListener = new Radio77542TrackInfoCallback(this, item);

                        // Assets are opened through AssetManager, so the task receives a file
                        // descriptor instead of a uri.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(trackListener);
                            trackInfoTask = task;
                            try {
                                String fileUri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves the uri as it is.
                                fileUri = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileUri
                                        : fileUri;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio77542BlankInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset files are read by uri.
                            StreamInfoTask task = new StreamInfoTask(trackListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item, for example after restoring without one, the progress dialog
                    // is removed and the failure reported.
                    if (handler != null) {
                        handler.post(new Radio77542ErrorToastRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Builds each dialog the first time its id is shown. The info dialog's view is kept in
     * trackInfoView for onPrepareDialog, and its OK button and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the dialog supplies its own container.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface buildDialog, int which) {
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

            // Indeterminate progress shown while a fetch runs; cancelling it stops the task.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancel acts only when a task exists, and then removes the dialog so the next
                // request creates a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The task is interrupted, and the fields are cleared so that a late
                        // result finds no pending item.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return progress;
        }

        return super.onCreateDialog(id);
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; null gives false, so a null uri
     * is treated as already failed.
     */
    private boolean isNewHtml(String html) {
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the player type, binds AudioService with a START intent only if no bind is active or
     * pending, and binds the cache service. It then registers the three local receivers for
     * service, ringtone and manager broadcasts, and refreshes the UI from any service already
     * connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // playerType is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Make sure we're bound to our audio service
        if (!serviceBound && !serviceStarting) {
            // serviceStarting is set before bindService so that a repeated onStart does not bind
            // again while the connection is pending.
            serviceStarting = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app406724.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app406724.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Only actions listed in each filter reach its receiver; every filter also adds
        // CATEGORY_DEFAULT.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406724.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406724.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app406724.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app406724.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Listens for all five manager results, including SAVED, which the receiver takes in
        // without acting on it.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app406724.Radio77542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio77542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio77542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio77542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app406724.Radio77542.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Uses whatever service is already connected; a fresh connection refreshes again in
        // onServiceConnected.
        refreshPlaybackUi();
    }

}
