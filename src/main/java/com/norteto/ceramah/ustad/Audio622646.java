/*
 * Shows a list of audio tracks, drives playback through a bound AudioService and download state
 * through a bound AudioCacheService, and keeps its controls in step with both. onCreate either
 * builds a plain playlist from resource arrays or asks Audio622646_PlaylistManager to load or
 * expand one. The manager answers by local broadcast and hands the list over through its static
 * current-playlist slot. onStart binds both services and registers three receivers, and onStop
 * undoes all of that. The shared playlist field is swapped in by those callbacks, and most
 * controls act on the service only when isPlayingCurrentPlaylist finds that the service holds that
 * same list.
 */
package com.norteto.ceramah.ustad;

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
import android.view.SubMenu;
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

import com.norteto.ceramah.ustad.AudioService.PlaybackState;
import com.norteto.ceramah.ustad.CacheItem.CacheStatus;
import com.norteto.ceramah.ustad.Playlist.LoadMode;
import com.norteto.ceramah.ustad.Playlist.PlaybackOrder;
import com.norteto.ceramah.ustad.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio622646 extends AndromoActivity
	implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuCreator
{
    /**************************************************************************/
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    /**************************************************************************/
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**************************************************************************/
	private static String getEventName()
	{
		// Builds the analytics event name by lower-casing the literal, so the result is
		// "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**************************************************************************/
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static ParentChecker with the key "material"; the checker is a single
		// static instance shared by every instance of this activity.
		return parentHelper.isReachable(this, "material");
	}

	/**************************************************************************/
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Last valid toolbar swatch color. It is written only when the swatch is not -1, and it is
	 * used as the background of the inflated control panel.
	 */
	private int toolbarColor;

	/**
	 * -1 marks a missing swatch for both arguments. A -1 control color leaves the panel background
	 * unchanged. A -1 text color is passed on and makes applyThemeColors read its colors from the
	 * toolbar theme instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchUiControlColor,
										int swatchMatchingTextColor)
	{
		// Apply toolbar background color (change only if valid)
		if (swatchUiControlColor != -1)
		{
			toolbarColor = swatchUiControlColor;

			// This finds a view only if the inflated panel carries this id; a null result just
			// skips the background color.
			LinearLayout lin = findViewById(R.id.music_controls);
			if (lin != null)
				lin.setBackgroundColor(toolbarColor);
		}

		// Update button colors
		applyThemeColors(swatchMatchingTextColor);
	}

	/**************************************************************************/
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**************************************************************************/
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * -1 until the app's default name id is read in onCreate.
	 */
	int defaultNameId = -1;


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio622646_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**************************************************************************/
	private static boolean firstRun = true;

	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * Refresh entry of the options menu. It is non-null only after onCreateOptionsMenu ran with
	 * refreshNeeded set, and startProgressBlink and stopProgressBlink need it to expand or
	 * collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	private AudioInfoLoader cacheRef;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set when a progress animation is asked for before the refresh item exists;
	 * onCreateOptionsMenu replays it. It is saved across recreation.
	 */
	private boolean progressActive;
	/**
	 * Decides whether the options menu keeps its refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog is meant to be shown. It is restored in onCreate, where it also
	 * makes the saved playlist load with a zero max age.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the track list comes through the playlist manager instead of being built in
	 * onCreate; it also decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, the first track is played once both a playlist and the service are available; it
	 * is cleared after use.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private SeekBar seekBar;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once the
	 * service connects or the list is refreshed with the service present, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing and is
	 * saved across recreation. It is compared against the no_track string to decide whether a stop
	 * clears the title.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single toast reused by showToast, so a new message replaces the text of the last one
	 * instead of queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * Both colors start at the theme fallback. applyThemeColors sets them, and the shuffle and
	 * repeat indicators switch between them.
	 */
	private int activeColor = ThemeUtils.FALLBACK_COLOR;
	private int inactiveColor = ThemeUtils.FALLBACK_COLOR;

	/**
	 * Set from the binder in onServiceConnected and set to null only in onDestroy, so it keeps its
	 * value after onStop unbinds.
	 */
	private AudioService audioService;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Flags that gate both the context-menu entries and their handlers in onContextItemSelected.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenuOption = true;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**************************************************************************/
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind twice and
	 * onStop unbinds even if the connection has not come up yet.
	 */
	private boolean bindRequested = false;

	/**
	 * On connect, the service is read from the binder, the controls are refreshed, and the
	 * playlists are reconciled. An empty service gets this list. A service holding the same list
	 * lends its object to this activity and the adapter. A different list is left alone. Pending
	 * auto-play then starts. The order matters because playTrackAt hands the playlist field to the
	 * service, so it must run after that field may have been swapped.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service)
		{
			// The binder carries a reference to the service; the null checks that follow cover a
			// reference that yields null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			// Update ui features
			refreshPlaybackUi();

			// A paused service playing this list starts the blinking current time, the same as a
			// Paused broadcast does.
			if (audioService != null && isPlayingCurrentPlaylist())
				if (audioService.getPlaybackState() == PlaybackState.Paused)
					if (statusBlinker != null)
						statusBlinker.start();

			// Make sure service has the current playlist
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// Each place that hands a list to the service also resets startIndex to 0; here
				// auto start is also turned off.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Send current playlist to the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else
				{
					// Take over the service playlist if it is the same list
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's object means later changes, such as the current
						// index, are shared with the service instead of kept in a separate copy.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track from the intent wins over autoPlayPending. Both are cleared so
				// a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Update shuffle and repeat states
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());

		}

		// Only the bound flag is cleared; audioService keeps pointing at the old object.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service gets setCurrentFile and then loadAndMerge with this screen's
	 * cache file name. A CacheSyncTask then brings the cache states of the playlist items in line
	 * with the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service)
		{
			cacheService =
				(AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio622646_cache.dat");
			// The task reads this activity's fields from a background thread; the task started
			// here is cancelled in onStop.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio622646.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// cacheService itself keeps its value; only the flag and cacheRef are cleared.
			cacheBound = false;
			cacheRef = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible. BlinkController decides
	 * the timing, and stopStatusBlink forces the view back to visible.
	 */
	private BlinkController statusBlinker = new BlinkController(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(
					(blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Next visibility to apply. It is toggled after each tick and starts as false, so the first
	 * tick hides the view.
	 */
	private boolean blinkVisible = false;

	/**************************************************************************/
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the service broadcasts registered in onStart. Every broadcast is ignored unless
		 * the service holds this activity's playlist, so news about another list never touches
		 * these controls. STATE_CHANGED sets the buttons, seek bar and blinking for the new state
		 * and redraws the list. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED and
		 * ERROR set the title line.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Check if the current playlist is loaded before doing the rest
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.norteto.ceramah.ustad.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.norteto.ceramah.ustad.extra.STATE");

				intent.getIntExtra("com.norteto.ceramah.ustad.extra.PLAYER_TYPE", 0);

				// The state extra must be the exact name of a PlaybackState constant; valueOf throws
				// on any other string and on null.
				PlaybackState state = PlaybackState.valueOf(stateString);

				switch (state)
				{
					case Stopped:
					{
						// The seek bar may have been dropped in onStop, so it is looked up again
						// before being reset.
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						stopStatusBlink();

						// The title is cleared unless it already shows the no-track text, which is
						// left in place.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							setTrackTitle("");

						break;
					}

					case Preparing:
					{
						// Preparing shows the service's track title and the pause button at once,
						// before playback has started.
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());

						updatePlayPauseButtons(true);
						stopStatusBlink();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;
					}

					case Playing:
					{
						// Playing re-reads duration and position through refreshPlaybackUi, which
						// also starts the one-second progress updater.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopStatusBlink();
						break;
					}

					case Paused:
					{
						// Paused keeps the shown position and blinks the time instead.
						updatePlayPauseButtons(false);
						if (statusBlinker != null)
							statusBlinker.start();
						break;
					}

					default:
						break;
				}

				// The list is redrawn after every state change so its rows are rebound with the
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

			}
			else if ("com.norteto.ceramah.ustad.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped while no seek bar is known. The same value is shown
				// as text through TimeFormat.
				if (seekBar != null)
				{
					int seekPosition =
						intent.getIntExtra("com.norteto.ceramah.ustad.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.norteto.ceramah.ustad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying =
					intent.getStringExtra("com.norteto.ceramah.ustad.extra.NOW_PLAYING_TEXT");

				// An empty or missing text becomes the no-track string. Otherwise, while the
				// service is stopped and the title is not already the no-track string, the title
				// is blanked instead of showing the new text.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null &&
					audioService.getPlaybackState() == PlaybackState.Stopped &&
					statusText != null && statusText.equals(getString(R.string.no_track)) == false)
				{
						nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.norteto.ceramah.ustad.broadcast.ERROR".equals(action))
			{
				String errorMessage = 
					intent.getStringExtra("com.norteto.ceramah.ustad.extra.ERROR_MESSAGE");

				// A broadcast without a message leaves the title as it is.
				if (errorMessage != null)
				{
					// Show the message in the title line
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**************************************************************************/
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.norteto.ceramah.ustad.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.norteto.ceramah.ustad.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**************************************************************************/
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's broadcasts. LOADED and EXPANDED both take the manager's
		 * current playlist, keep the current repeat and shuffle modes on it, sync the service and
		 * rebuild the list. LOADED also saves the list and refreshes the playback controls.
		 * NOT_LOADED is answered by an expand request. An ERROR_EXPANDING status stops the
		 * progress animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.norteto.ceramah.ustad.Audio622646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, so the isSamePlaylist check compares
				// against the list shown until now.
				boolean synchronizeService = audioService != null &&
						(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the field is replaced, so the loaded list follows the
				// current settings rather than the modes stored with it.
				RepeatMode activeRepeatMode = getRepeatMode();
				PlaybackOrder activeShuffleMode = getShuffleMode();

				Playlist freshPlaylist = Audio622646_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null)
				{
					playlist = freshPlaylist;
					playlist.repeatMode = activeRepeatMode;
					playlist.playbackOrder = activeShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					// Update shuffle and repeat states
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saving right after a load writes the list back with the carried-over modes.
					savePlaylist();

					// Make sure service is up to date in case they have
					// different content while having the same list id
					if (synchronizeService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update various controls (such as Seekbar) so they match
					// the current state of the audioService.
					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist())
						if (audioService.getPlaybackState() == PlaybackState.Paused)
							if (statusBlinker != null)
								statusBlinker.start();
				}
			}
			else if ("com.norteto.ceramah.ustad.Audio622646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load is answered by an expand request, which also starts the progress
				// animation.
				expandPlaylist();
			}
			else if ("com.norteto.ceramah.ustad.Audio622646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// This works like the loaded case, except that it neither saves the list nor
				// refreshes the playback controls, and the progress animation stops whether or not
				// a list came back.
				boolean synchronizeService = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode activeRepeatMode = getRepeatMode();
				PlaybackOrder activeShuffleMode = getShuffleMode();

				Playlist freshPlaylist = Audio622646_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null)
				{
					playlist = freshPlaylist;
					playlist.repeatMode = activeRepeatMode;
					playlist.playbackOrder = activeShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					// Update shuffle and repeat states
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Make sure service has latest content
					if (synchronizeService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopProgressBlink();
			}
			else if ("com.norteto.ceramah.ustad.Audio622646.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString =
					intent.getStringExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// valueOf throws on a status string that is not a PlaylistStatus name; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopProgressBlink();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**************************************************************************/
	// Copies playback properties from the service playlist to the given
	// playlist, and hands it to the service.
	//
	private void syncServicePlaylist(Playlist freshPlaylist)
	{
		// Worked case: the service still holds an older object of the same list. Its current track
		// is looked up in the fresh list, first by item and then by uri, and the index found
		// becomes the fresh list's current index, so the highlighted row survives a reload.
		if (audioService != null && freshPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				Playlist.syncCacheValues();

				// Both callers assign the fresh list to the playlist field first, so this compares
				// the service list with the fresh one.
				if (!serviceList.matches(playlist))
				{
					// A service busy with a different list keeps it, and the fresh list is not
					// handed over.
					if (!serviceList.isSamePlaylist(freshPlaylist))
						return;

					// Try to match the current track from service
					// playlist with the freshly loaded playlist
					int matchingTrackIndex = serviceList.getCurrentIndex();

					// The service list's own index is trusted only if its item is the one the
					// service reports as current. Otherwise the reported item is searched for in
					// the fresh list.
					if (matchingTrackIndex == -1 || AudioItem.areSameTrack(
						serviceList.getItem(matchingTrackIndex),
						audioService.getCurrentItem()) == false)
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							matchingTrackIndex = freshPlaylist.indexOf(currentItem);

							if (matchingTrackIndex == -1)
								matchingTrackIndex = freshPlaylist.indexOf(currentItem.uri);
						}
						else
						{
							matchingTrackIndex = -1;
						}
					}

					// An index that was not found (-1) fails isValidIndex, which leaves the fresh
					// list's current index as loaded.
					if (freshPlaylist.isValidIndex(matchingTrackIndex))
						freshPlaylist.setCurrentIndex(matchingTrackIndex);
				}

				// The playback state is copied so the fresh list reports what the service is
				// doing.
				freshPlaylist.playbackState =
					audioService.getPlaybackState();
			}

			// This is also reached when the service has no list at all, which then receives the
			// fresh one.
			audioService.setPlaylist(freshPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**************************************************************************/
	private int pendingPermissionType = -1;
	/**
	 * Request code and track index of a sound action waiting on a permission; -1 means nothing is
	 * pending.
	 */
	private int pendingPermissionItem = -1;

	/**************************************************************************/
	// Request codes 1, 2 and 3 stand for ringtone, notification sound and
	// alarm sound.
	//
	private void requestStoragePermission(int requestCode, int index)
	{
		// Stored before asking because the answer arrives later, in onRequestPermissionsResult or,
		// after the settings screen, in onActivityResult, which read the item back from these
		// fields.
		pendingPermissionType = requestCode;
		pendingPermissionItem = index;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Ask user for permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// When the platform wants a rationale, the user confirms first; only the positive
				// button goes on to the system request.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
							DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The stored request code is reused so that
									// onRequestPermissionsResult can map it back to the ringtone
									// type.
									ActivityCompat.requestPermissions(
										Audio622646.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
									break;
								default:
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				// Already granted: the sound is set at once, and the pending fields are cleared
				// because no permission callback follows.
				case 1:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**************************************************************************/
	private boolean canWriteSettings()
	{
		// Below API 23, writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(Audio622646.this);
		return true;
	}

	/**************************************************************************/
	private void requestWriteSettingsPermission(int requestCode, int item)
	{
		// The positive button opens the system write-settings screen for this package with request
		// code 50. onActivityResult then checks the grant and continues with the storage
		// permission step.
		pendingPermissionType = requestCode;
		pendingPermissionItem = item;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent;

							intent = new
								Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

							intent.setData(Uri.parse("package:com.norteto.ceramah.ustad"));

							startActivityForResult(intent, 50);
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			});
	}

	/**************************************************************************/
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons, which is why callers switch on the button id. Back or
		// an outside touch goes to the cancel listener instead.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**************************************************************************/
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Receivers are created and registered in onStart and unregistered and set to null in onStop,
	 * so a null field means not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the control panel, wires the buttons to onClick and restores saved state. It then
		// chooses how the playlist arrives: a plain list built here, a load request to the
		// playlist manager, or no new request while the manager is already busy. Nothing can play
		// until the service connects after onStart.
		super.onCreate(savedInstanceState);

		// Ui support for local broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio622646_activity_title);

		// Inflate control panel to get player controls
		ViewStub viewStub =
			findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// The stub is inflated with the control panel layout; NO_ID makes the panel keep the
			// id given in its own layout.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
		// often.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton skipButton = findViewById(R.id.prev);
		if (skipButton != null)
			skipButton.setOnClickListener(this);

		skipButton = findViewById(R.id.next);
		if (skipButton != null)
			skipButton.setOnClickListener(this);

		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// As we are using a RecyclerView, we will use a LinearLayoutManager
		recyclerView = findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Read once per instance; the default name is the fallback text in share messages.
		if (defaultNameId == -1)
			defaultNameId = DefaultNames.getDefaultNameId(this);

		boolean reloadPlaylist = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The uri whose last info lookup failed, restored so that isNewTrack keeps skipping it
			// after recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was still running forces reloadPlaylist, which makes the saved
			// playlist load with a zero max age.
			reloadPlaylist = pendingItem != null;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// delivers the list.
		boolean managerHasPlaylist = Audio622646_PlaylistManager.isLoadingOrExpanding(this);

		if (managerHasPlaylist == false)
		{
			// Expandable lists are loaded from a saved file or expanded by the manager. Other
			// lists are built here at once from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio622646_track_types, R.array.Audio622646_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Load the saved playlist; a day old copy is still fine
				// unless track info is being shown or fetched
				boolean generalUpdate = showingTrackInfo == false && reloadPlaylist == false;
				// One day is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms; 0 is requested instead while
				// track info is shown or fetched.
				loadPlaylist(generalUpdate ? 1L * 24L * 60L * 60L * 1000L : 0L);
			}
			else
			{
				// Create a plain playlist
				Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);

				builder.path = "Audio622646/playlist_2";

				builder = builder.addResources(
					this, R.array.Audio622646_track_files,
					R.array.Audio622646_track_titles,
					R.array.Audio622646_track_descriptions,
					R.array.Audio622646_track_types);

				builder.loadMode = LoadMode.AUTOMATIC;
				builder.playbackOrder = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// The id is the class name, the same id that expandPlaylist gives its template.
				builder.id = getClass().getName();

				playlist = builder.build();

				refreshList();
			}
		}
		else
		{
			// On a fresh start the expandable flag is worked out here because nothing was
			// restored; after recreation the saved flags are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio622646_track_types,
						R.array.Audio622646_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Only an expansion shows the progress animation; a plain load does not.
			if (Audio622646_PlaylistManager.isExpanding(this))
			{
				startProgressBlink();
			}
		}

	    // Volume keys control the media volume
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout =
			findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout);

		// Get the display
		WindowManager mgr =
			(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		
		// Apply default theme colors
		applyThemeColors(-1);
	}

	/**************************************************************************/
	private int lastRotation = -1;

	/**************************************************************************/
	@Override
	public void onStart()
	{
		// Binds both services once per start and registers the three receivers with the local
		// broadcast manager. A receiver is created only when its field is null, which onStop
		// restores.
		super.onStart();

		// Get player type
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bindRequested prevents a second bind while the first connection is still pending.
		if (serviceBound == false && bindRequested == false)
		{
			bindRequested = true;

			Intent intent = new Intent(
				"com.norteto.ceramah.ustad.audio.action.START", null,
					Audio622646.this, AudioService.class);

			intent.putExtra("com.norteto.ceramah.ustad.extra.PLAYER_TYPE", 0);	// Audio

			bindService(intent, audioConnection,
				Context.BIND_AUTO_CREATE);
			// The cache service is bound in the same step; onStop unbinds it without checking a
			// flag.
			bindService(new Intent("com.norteto.ceramah.ustad.AudioCache.action.START", null,
				Audio622646.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter i = new IntentFilter(
				"com.norteto.ceramah.ustad.broadcast.STATE_CHANGED");

			i.addAction("com.norteto.ceramah.ustad.broadcast.NOW_PLAYING_TEXT_CHANGED");
			i.addAction("com.norteto.ceramah.ustad.broadcast.POSITION_CHANGED");
			i.addAction("com.norteto.ceramah.ustad.broadcast.TRACK_CHANGED");
			i.addAction("com.norteto.ceramah.ustad.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, i);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter i = new IntentFilter(
				"com.norteto.ceramah.ustad.SetRingtoneService.RINGTONE_SET");

			i.addAction("com.norteto.ceramah.ustad.SetRingtoneService.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, i);
		}

		if (playlistReceiver == null)
		{
			IntentFilter i =
				new IntentFilter("com.norteto.ceramah.ustad.Audio622646.PlaylistManager.broadcast.PLAYLIST_LOADED");

			i.addAction("com.norteto.ceramah.ustad.Audio622646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			i.addAction("com.norteto.ceramah.ustad.Audio622646.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addAction("com.norteto.ceramah.ustad.Audio622646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			i.addAction("com.norteto.ceramah.ustad.Audio622646.PlaylistManager.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, i);
		}

		// The controls are refreshed now in case the service is already connected; otherwise they
		// show the no-track state until onServiceConnected.
		refreshPlaybackUi();
	}

	/**************************************************************************/
	private boolean isNewTrack(String uri)
	{
		// False for null and for the uri whose last remote lookup timed out or returned a bad
		// page, so that stream is not queried again.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**************************************************************************/
	@Override
	public void onStop()
	{
		// Saves an expandable list unless the manager is busy saving or expanding. It then cancels
		// the cache sync, unbinds both services, unregisters every receiver and drops the view
		// references the receivers update.
		super.onStop();

		if (playlistExpandable && Audio622646_PlaylistManager.isSavingOrExpanding(this) == false)
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}


		// titleView and seekBar are cleared so they are looked up again after a restart;
		// setTrackTitle and refreshPlaybackUi do that lookup.
		titleView = null;
		seekBar = null;
		
		stopProgressBlink();
	}

	/**************************************************************************/
	@Override
	public void onDestroy()
	{
		// A running info lookup is cancelled so that its result no longer drives dialogs on this
		// instance.
		if (infoLoadTask != null)
		{
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**************************************************************************/
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	/**************************************************************************/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu is shown, checks the submenu entries that match the current modes.
		// Any order other than SEQUENTIAL checks shuffle on, and any repeat mode other than
		// ONE_TRACK and ALL_TRACKS checks repeat off.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				PlaybackOrder playbackOrder = getShuffleMode();

				int id = (playbackOrder == PlaybackOrder.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem item = subMenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				int id = R.id.repeat_mode_off;

				switch (getRepeatMode())
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem item = subMenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon; when sharing is disabled it is
		// removed from the menu.
		if (showShareMenuOption)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove share option
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists. A progress animation asked for
		// earlier starts now that the item exists.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) startProgressBlink();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**************************************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled stays true for items fully dealt with here. Shuffle items, and repeat items
		// without a playlist, fall through to the base class after acting.
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
				break;
			}
			case R.id.share:
			{
				// The message prefers what the service is playing: its title, plus the uri for
				// remote items. It then falls back to the list's current item and finally to the
				// default name.
				String message = "";

				if (audioService != null && audioService.hasTrack())
				{
					// Create a share message based on what user
					// is currently listening to
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 &&
						title.equals(getString(R.string.no_track)) == false)
					{
						message = getString(R.string.listening_to, title);
					}

					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote())
					{
						if (message.length() > 0) message += " ";
						message += playingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = describeItem(playlist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to,
						DefaultNames.getDefaultName(this, defaultNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(shareIntent);
				break;
			}
			case R.id.shuffle_mode_on:
				setShuffleMode(PlaybackOrder.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.stop:
			{
				// Send stop intent to the audio service.
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						Audio622646.this, audioService.getClass());

					startService(intent);
				}
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first so the rebuilt list can return to it through
				// restoreListPosition.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}
			default:
				handled = false;
				break;
		}
		if (handled)
			return true;
		return super.onOptionsItemSelected(item);
	}

	/**************************************************************************/
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			// Play hands the list on screen to the service, so pressing play switches the service
			// to it. Playback starts at the list's current index, or at 0 without a list.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio622646.this, audioService.getClass());

				intent.putExtra("com.norteto.ceramah.ustad.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.norteto.ceramah.ustad.extra.PLAYER_TYPE", 0);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null,
					Audio622646.this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null,
					Audio622646.this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// Prev and next go through the service only while it plays this list; otherwise only
			// the highlighted row moves.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null,
					Audio622646.this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null,
					Audio622646.this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE and names the new state in a toast.
			if (getShuffleMode() == PlaybackOrder.SEQUENTIAL)
				setShuffleMode(PlaybackOrder.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(PlaybackOrder.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**************************************************************************/
	private void savePlaylist()
	{
		// The list does not travel in the intent; it is parked in the manager's static slot first,
		// and the intent carries only the file name.
		Intent intent = new Intent("com.norteto.ceramah.ustad.Audio622646.PlaylistManager.action.SAVE", null,
			Audio622646.this, Audio622646_PlaylistManager.class);

		intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME", "Audio622646_playlist.json");

		Audio622646_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**************************************************************************/
	private void loadPlaylist(long maxAgeMillis)
	{
		// Nothing comes back from this call; PlaylistManagerReceiver handles the manager's
		// broadcasts.
		Intent intent =
			new Intent("com.norteto.ceramah.ustad.Audio622646.PlaylistManager.action.LOAD", null,
				Audio622646.this, Audio622646_PlaylistManager.class);
		intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME", "Audio622646_playlist.json");
		// Requested max age
		intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**************************************************************************/
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**************************************************************************/
	private static final int DIALOG_INFO = 2;
	/**
	 * Ids of the two managed dialogs: the info dialog, and the progress dialog shown while info is
	 * fetched. The lookup itself starts in onPrepareDialog for the progress dialog.
	 */
	private static final int DIALOG_PROGRESS = 3;

	/**************************************************************************/
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The info dialog's view is kept in trackInfoView so that onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll position. Closing the dialog either way clears
		// showingTrackInfo.
		Dialog dialog;

		switch (id)
		{
			case DIALOG_INFO:
			{
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case DIALOG_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and removes the dialog, so a
				// fresh one is built next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoLoadTask != null)
						{
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**************************************************************************/
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For the info dialog, fills each field from the info strings and hides the heading, line
		// and text of every empty one. For the progress dialog, starts the lookup for pendingItem.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text;

				text = trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					String title;
					if (infoTitle != null && infoTitle.length() > 0)
						title = infoTitle;
					else
						title = getString(R.string.track_has_no_title);

					text.setText(title);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);

				if (infoArtist != null && infoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(infoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);

				if (infoAlbum != null && infoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(infoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);

				if (infoYear != null && infoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(infoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);

				if (infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(infoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);

				if (infoDescription != null && infoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(infoDescription);
						text.setVisibility(View.VISIBLE);

						// The scroll is posted so that it runs after the new text has been laid
						// out, which restores the saved offset.
						final ScrollView scroll =
								trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							scroll.post(new Runnable() {
								@Override
								public void run()
								{
									scroll.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);

				}
			}
		}
		else if (id == DIALOG_PROGRESS)
		{
			// Live streams are queried remotely unless their uri failed last time; files and
			// assets have their tags read.
			final AudioItem pending = pendingItem;

			if (pending != null)
			{
				if (pending.playerType.isLive())
				{
					// A uri that failed last time skips the lookup and opens the info dialog with
					// no statistics.
					if (isNewTrack(pending.uri))
					{
						pendingItem = pending;

						RemoteInfoTask.LoadListener listener = new RemoteTrackInfoListener(this, pending);

						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						infoLoadTask = remoteTask;
						remoteTask.execute(new String[] { pending.uri });
					}
					else
					{
						showTrackInfoLater(pending,
							ShoutcastStatus.empty());
					}
				}
				else
				{
					pendingItem = pending;

					// For files and assets the listener shows the item with the artist, album and
					// year read from the track's tags.
					TrackInfoListener listener = new AssetTrackInfoListener(this, pending);

					if (pending.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoLoadTask = assetTask;

						try
						{
							// Asset paths are relative to the playlist folder
							String relativePath = pending.uri;
							// Asset paths are joined with the playlist folder when it is not
							// empty: folder "a" and uri "b.mp3" give "a/b.mp3".
							// A screen recreated while its playlist still loads has no folder yet.
							String folder = playlist != null ? playlist.folder : null;

							String assetFile =
								folder != null && "".equals(folder) == false ?
									folder + "/" + relativePath : relativePath;

							AssetFileDescriptor assetInfo = getAssets()
								.openFd(assetFile);

							assetTask.execute(new AssetFileDescriptor[] { assetInfo });
						}
						catch (IOException e)
						{
							// An asset that cannot be opened still gets an info dialog with only
							// the item's title and description. It is posted so that it runs after
							// this prepare call.
							e.printStackTrace();

							infoLoadTask = null;
							pendingItem = null;

							if (handler != null)
								handler.post(new AssetErrorRunnable(this, pending));
						}
					}
					else
					{
						// Non-asset, non-live items go to StreamInfoTask with their uri.
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						infoLoadTask = streamTask;
						streamTask.execute(new String[] { pending.uri });
					}
				}
			}
			else
			{
				// With nothing pending the dialog is removed after the current prepare call
				// finishes, and a toast says no track info could be had.
				if (handler != null)
					handler.post(new NoTrackInfoRunnable(this));
				}
		}
	}

	/**************************************************************************/
	protected void applyThemeColors(int toolbarMatchingTextColor)
	{
		// Without a given color, take it from the toolbar theme
		if (toolbarMatchingTextColor == -1)
		{
			// The active color is the given text color, or else the toolbar theme's primary color.
			// The inactive color is the theme's secondary color, worked out from the active one.
			// With -1 and no toolbar theme, activeColor keeps its previous value, which is
			// FALLBACK_COLOR at first.
			int themeResId =
				ThemeUtils.resolveThemeAttr(
					this, R.attr.toolbar_theme);

			if (themeResId != 0)
			{
				toolbarMatchingTextColor = ThemeUtils.getPrimaryColor(
					ThemeUtils.resolveTheme(this, themeResId));
				activeColor = toolbarMatchingTextColor;
			}
		}
		else
			activeColor = toolbarMatchingTextColor;

		inactiveColor = activeColor;

		int themeResId =
			ThemeUtils.resolveThemeAttr(
				this, R.attr.toolbar_theme);

		if (themeResId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.resolveTheme(this, themeResId), activeColor);
		}

		ImageView v;

		v = findViewById(R.id.play);
		if (v != null)
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		v = findViewById(R.id.pause);
		if (v != null)
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView text = findViewById(R.id.track_title);
		if (text != null) text.setTextColor(activeColor);

		text = findViewById(R.id.time_current);
		if (text != null) text.setTextColor(activeColor);

		v = findViewById(R.id.prev);
		if (v != null)
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		v = findViewById(R.id.next);
		if (v != null)
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		v = findViewById(R.id.indicator_shuffle);
		if (v != null)
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		v = findViewById(R.id.indicator_repeat);
		if (v != null)
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		text = findViewById(R.id.time_total);
		if (text != null) text.setTextColor(activeColor);
	}

	/**************************************************************************/
	private void refreshPlaybackUi()
	{
		// Get the seekbar
		seekBar = findViewById(R.id.seekbar);

		// Be sure we have a view to work with
		if (seekBar != null)
		{
			// If audioService is bound and playlist is the actual current
			// playlist of the service
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				// With the service on this list, the bar is enabled and takes its maximum from the
				// service duration.
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// Set the max value of the seekBar
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when nothing is shown yet, when the
					// view was dropped, or when it shows the no-track text, so a title set by a
					// broadcast is kept.
					if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					// Set the current progress (0 if possible player error)
					int currentPosition = audioService.getPosition();
					// A position of -1 shows 0:00; the one-second updater is posted only while the
					// service is playing.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// A duration of -1 shows 0:00 as the total time.
					int duration = audioService.getDuration();
					setTotalTime((duration != -1) ?
						TimeFormat.format(duration) : "0:00");

					// Start updating the progress
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Start listening for seekbar changes
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						// Only user drags seek, and only while the service plays this list; the
						// time text follows the drag either way.
						@Override
						public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser)
						{
							if (fromUser && audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);

								setCurrentTime(TimeFormat.format(progress));
							}
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekbar)
						{
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekbar)
						{
						}
					});

				// Update play/pause button state
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Reset the seekbar
				seekBar.setEnabled(false);
				// Without the service on this list, everything is reset and the title shows the
				// no-track string.
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopStatusBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**************************************************************************/
	private Runnable progressUpdater = new Runnable() {
		// Runs every 1000 ms while the service plays. Each run reposts itself only if playback
		// continues, so a pause ends the chain. A -1 position is passed to the bar and shown as
		// 0:00.
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				// Update the progress bar
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormat.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				// Repeat
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**************************************************************************/
	private void stopStatusBlink()
	{
		// The view is forced visible because a blink may have stopped on its hidden phase.
		if (statusBlinker != null && currentTimeView != null)
		{
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}		
	}

	/**************************************************************************/
	private void setCurrentTime(String time)
	{
		// The view is looked up lazily, so this works both before and after the panel exists;
		// without a view the text is dropped.
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**************************************************************************/
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**************************************************************************/
	private void setTrackTitle(String text)
	{
		// statusText is updated even without a view, so the text is still saved and compared
		// later.
		statusText = text;

		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**************************************************************************/
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while playing and while the service holds this list; otherwise play
		// shows.
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**************************************************************************/
	private boolean isPlayingCurrentPlaylist()
	{
		// True when the service is known and its list counts as this one under isSamePlaylist. It
		// says nothing about whether audio is actually playing.
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**************************************************************************/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request 50 returns from the write-settings screen. Without the grant, the pending action
		// is dropped. With it, the flow goes on to the storage permission step using the stored
		// code and item.
		switch(requestCode)
		{
			case (50) :
			{
				if (canWriteSettings() == false)
				{
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
				else if (pendingPermissionType != -1 &&
						pendingPermissionItem != -1)
				{
					requestStoragePermission(pendingPermissionType, pendingPermissionItem);
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**************************************************************************/
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**************************************************************************/
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**************************************************************************/
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**************************************************************************/
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    // Stores the info dialog state, the pending lookup item, and the title and menu flags
	    // under the keys that onCreate reads. The scroll offset is read from the live dialog only
	    // while it is being shown.
	    super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll =
				trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				infoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**************************************************************************/
	private void setAsRingtoneOrSound(
		int item, int ringtoneType)
	{
		// Checks, in order, mounted external storage, a valid list item, a non-live item, and a
		// phone for ringtones, and shows a toast for the first check that fails. Otherwise
		// SetRingtoneService receives the item, the list's folder and the ringtone type.
		if (isExternalStorageMounted() == false)
		{
			// If external storage is not yet available, trying to save to
			// it would fail. Avoid that and display an appropriate message.
			Toast.makeText(this,
					getString(
						R.string.unable_to_set_no_external_storage,
						getRingtoneTypeLabel(ringtoneType)),
						Toast.LENGTH_LONG).show();
		}
		else
		{
			AudioItem audioItem = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(item))
					audioItem = playlist.getItem(item);

				if (audioItem != null)
				{
					if (audioItem.playerType.isLive())
					{
						// Live streams cannot be set as ring tone or sound
						Toast.makeText(this,
							getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} 
					else if (!hasPhoneFeature() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} 
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.norteto.ceramah.ustad.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.norteto.ceramah.ustad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.norteto.ceramah.ustad.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**************************************************************************/
	private boolean hasPhoneFeature()
	{
		// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE means no phone, which
		// hides the ringtone entry and blocks setting a ringtone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			return true;
		}
		return false;
	}

	/**************************************************************************/
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**************************************************************************/
	private String getRingtoneTypeLabel(
		int ringtoneType)
	{
		// Any type other than the three RingtoneManager types throws IllegalArgumentException.
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**************************************************************************/
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
        // Codes 1 to 3 map to ringtone, notification and alarm; a denial or an empty result does
        // nothing. The pending fields are cleared after every code, including codes passed on to
        // the base class.
        switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
        }

		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**************************************************************************/
	private SharedPreferences getPrefs()
	{
		// Private preferences that hold the repeat and shuffle modes under REPEAT_MODE and
		// PLAYLIST_MODE.
		return getSharedPreferences(
			"com.norteto.ceramah.ustad.AudioActivity", Context.MODE_PRIVATE);
	}

	/**************************************************************************/
	// Returns stored value, if found, or current value, if saved item is
	// not found, or default, if current value is not available.
	//
	private Playlist.RepeatMode getRepeatMode()
	{
		// readSavedRepeatMode returns null only when getPrefs does, because it defaults to OFF; so
		// the saved setting decides whenever preferences are available.
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}

	/**************************************************************************/
	// Returns stored value, if found, or current value, if saved item is
	// not found, or default, if current value is not available.
	//
	private Playlist.PlaybackOrder getShuffleMode()
	{
		// As with repeat, the saved value defaults to SEQUENTIAL, so the playlist and service
		// fallbacks are reached only without preferences.
		PlaybackOrder mode = readSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.playbackOrder;
			else if (audioService != null)
				mode = audioService.getPlaybackOrder();
			else
				mode = PlaybackOrder.SEQUENTIAL;
		}
		return mode;
	}

	/**************************************************************************/
	private Playlist.RepeatMode readSavedRepeatMode()
	{
		// valueOf throws if the stored string is not a RepeatMode name.
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = RepeatMode.valueOf(
				prefs.getString(
					"REPEAT_MODE",
					RepeatMode.OFF.name()));
		return mode;
	}

	/**************************************************************************/
	private Playlist.PlaybackOrder readSavedShuffleMode()
	{
		// valueOf throws if the stored string is not a PlaybackOrder name.
		PlaybackOrder mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = PlaybackOrder.valueOf(
				prefs.getString(
					"PLAYLIST_MODE",
					PlaybackOrder.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**************************************************************************/
	private void updateShuffleIndicator(PlaybackOrder playbackOrder)
	{
		// SHUFFLE keeps the current drawable and uses the active color; SEQUENTIAL resets the
		// drawable and uses the inactive color.
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color;

			switch (playbackOrder)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**************************************************************************/
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int color;

			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(color);
					color = activeColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**************************************************************************/
	private void setShuffleMode(final Playlist.PlaybackOrder order, String message)
	{
		// Both the screen's list and the service's list get the new order. The service list is
		// reshuffled only if its tracks differ from the screen's list; otherwise its order is
		// kept. The mode is committed to preferences synchronously, and then the optional toast
		// shows.
		if (playlist != null)
		{
			playlist.playbackOrder = order;

			if (order == Playlist.PlaybackOrder.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist =
			audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.playbackOrder = order;

			if (order == Playlist.PlaybackOrder.SHUFFLE)
			{
				boolean sameTracks =
					playlist != null ? servicePlaylist.hasSameTracks(playlist) : false;

				if (sameTracks == false)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(order);

		// Save current mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE",
					order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**************************************************************************/
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The mode goes to the service, the screen's list, the indicator and the preferences. The
		// service call happens even when the service holds another list.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		// Save current mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE",
					mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**************************************************************************/
	private void showToast(String message)
	{
		// Empty messages are ignored, so callers can pass null to act without a toast.
		if (message == null || message.length() == 0)
			return;

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**************************************************************************/
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		// Each entry uses its group id as the action and the track index as the item id, and
		// onContextItemSelected reads them back the same way. Group 6 is track info, groups 1 to 3
		// set sounds, group 4 shares, and groups 11 to 19 cover caching and playback.
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem audioItem = playlist.getItem(itemIndex);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);

				menu.add(
					6,		// Track info group
					itemIndex,
					0,
					R.string.audio_context_menu_track_info
				);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && hasPhoneFeature())
			{
				menu.add(
					1,		// Set as ringtone group
					itemIndex,
					0,
					R.string.audio_context_menu_ringtone
				);
			}

			if (showNotificationOption)
			{
				menu.add(
					2,		// Set as notification sound group
					itemIndex,
					0,
					R.string.audio_context_menu_notification_sound
				);
			}

			if (showAlarmOption)
			{
				menu.add(
					3,		// Set as alarm sound group
					itemIndex,
					0,
					R.string.audio_context_menu_alarm_sound
				);
			}

			if (showShareOption)
			{
				menu.add(
					4,		// Share group
					itemIndex,
					0,
					R.string.audio_context_menu_share
				);
			}

			// The cache and player entries, each shown under the check its handler makes.
			if (audioItem != null && audioItem.isDownloadable() && audioItem.playerType.isLive() == false)
			{
				menu.add(11, itemIndex, 0, R.string.audio_context_menu_stream_and_cache);
				menu.add(12, itemIndex, 0, R.string.audio_context_menu_cache);
			}
			if (cacheService != null)
				menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
			menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
			menu.add(15, itemIndex, 0, R.string.audio_context_menu_stream);
			// Pause and stop appear only for the current track of this list while the service
			// holds it.
			if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(itemIndex))
			{
				menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
				menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
			}
			if (audioService != null)
				menu.add(18, itemIndex, 0, R.string.audio_context_menu_reset);
			if (audioItem != null)
				menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
		}
	}

	/**************************************************************************/
	private void playTrackAt(int trackIndex)
	{
		// Marks the index as current on the screen's list. Then, if the adapter has an item there
		// and the service is known, it hands the list to the service and starts playback at that
		// index. Without a live binding, the play intent is also used to bind again; otherwise the
		// controls are refreshed at once.
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ?
			adapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null)
		{
			// Force service to have the playlist object
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			// Get an intent for the desired action
			Intent intent = new Intent(audioService.getPlayAction(),
				null, Audio622646.this,
				audioService.getClass());

			intent.putExtra(
				"com.norteto.ceramah.ustad.extra.TRACK_INDEX",
					trackIndex);

			startService(intent);

			// Dropping titleView makes refreshPlaybackUi take the new track title from the
			// service.
			titleView = null;

			if (serviceBound == false)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**************************************************************************/
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**************************************************************************/
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex;
		int groupId;

		// The item id carries the track index and the group id carries the action; -1 as the id
		// means the item is not from the track menu.
		trackIndex = item.getItemId();
		if (trackIndex == -1) 
			return super.onContextItemSelected(item);

		groupId = item.getGroupId();
		switch (groupId)
		{
			case 1:
			{
				// Set as ringtone
				if (showRingtoneOption)
				{
					// Sound types first need the write-settings grant and then the storage grant.
					// Each step resumes through the stored pending fields.
					if (canWriteSettings())
						requestStoragePermission(1, trackIndex);
					else
						requestWriteSettingsPermission(1, trackIndex);
				}
				break;
			}
			case 2:
			{
				// Set as notification sound
				if (showNotificationOption)
				{
					if (canWriteSettings())
						requestStoragePermission(2, trackIndex);
					else
						requestWriteSettingsPermission(2, trackIndex);
				}
				break;
			}
			case 3:
			{
				// Set as alarm sound
				if (showAlarmOption)
				{
					if (canWriteSettings())
						requestStoragePermission(3, trackIndex);
					else
						requestWriteSettingsPermission(3, trackIndex);
				}
				break;
			}
			case 4:
			{
				// Share
				if (showShareOption)
				{
					String message = "";

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							message =
								describeItem(audioItem);
							if (message.length() == 0)
							{
								message =
									getString(R.string.listening_to,
										DefaultNames.getDefaultName(this, defaultNameId));
							}
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					Intent shareIntent =
						message == null || message.length() == 0 ? null :
							new Intent(Intent.ACTION_SEND);

					if (shareIntent != null)
					{
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 11:
			{
				// Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isDownloadable() &&
						audioItem.playerType.isLive() == false)
					{
						// The play intent for this track carries the list id, the manager's action
						// prefix, the title and a PendingIntent that loads the saved list. It is
						// wrapped in a PendingIntent and passed to the cache download, either
						// directly or through a DOWNLOAD intent with autoplay set.
						int requestId = IdGenerator.next();

						String name = audioItem.title;

						Playlist plList = playlist;
						
						Intent targetIntent =
							new Intent("com.norteto.ceramah.ustad.audio.action.PLAY",
								null, Audio622646.this, AudioService.class);

						targetIntent.putExtra(
							"com.norteto.ceramah.ustad.extra.TRACK_INDEX",
								trackIndex);

						targetIntent.putExtra("com.norteto.ceramah.ustad.extra.PLAYER_TYPE", 0);

						if (plList != null)
							targetIntent.putExtra(
								"com.norteto.ceramah.ustad.extra.PLAYLIST_ID", plList.id);
						targetIntent.putExtra("com.norteto.ceramah.ustad.extra.PLAYLIST_MANAGER_PREFIX",
							Audio622646_PlaylistManager.getActionPrefix());

						if (name != null && name.isEmpty() == false)
							targetIntent.putExtra("com.norteto.ceramah.ustad.extra.TITLE", name);

						Intent loadIntent = Audio622646_PlaylistManager.createLoadIntent(this,
							"Audio622646_playlist.json");

						// Request codes come from IdGenerator, so the two PendingIntents differ
						// from each other and from earlier ones instead of replacing them.
						targetIntent.putExtra(
							"com.norteto.ceramah.ustad.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
									this,
									IdGenerator.next(),
									loadIntent, 0));

						PendingIntent broadcastSender =
							PendingIntent.getService(
								this, requestId, targetIntent, 0);

						if (broadcastSender != null)
						{
							if (cacheService != null)
							{
								cacheService.downloadFile(
									audioItem.uri, false, true,
										broadcastSender);
							}
							else
							{
								Intent intent;

								intent = new Intent(
									"com.norteto.ceramah.ustad.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY", true);
								intent.putExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY_INTENT", broadcastSender);

								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null &&
						audioItem.isDownloadable() &&
						audioItem.playerType.isLive() == false)
					{
						// Without a bound cache service, the same download goes through a DOWNLOAD
						// intent with autoplay off.
						if (cacheService != null)
						{
							cacheService.downloadFileDefault(audioItem.uri);
						}
						else
						{
							Intent intent;

							intent = new Intent(
								"com.norteto.ceramah.ustad.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both play the track through playTrackAt.
			case 14:
				{
					playTrackAt(trackIndex);

					// Log an Analytics event
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
			case 15:
				{
					playTrackAt(trackIndex);

					// Log an Analytics event
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
			case 16:
			{
				// Pause the current track
				boolean serviceTrackInitialized = audioService != null &&
					playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(trackIndex);

				if (serviceTrackInitialized)
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getPauseAction(), null,
						Audio622646.this, audioService.getClass());

					startService(intent);
				}
				break;
			}
			case 17:
			{
				// Stop the current track
				boolean serviceTrackInitialized = audioService != null &&
					playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(trackIndex);

				if (serviceTrackInitialized)
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					// Get an intent for the desired action
					Intent intent = new Intent(audioService.getStopAction(), null,
						Audio622646.this, audioService.getClass());

					startService(intent);
				}
				break;
			}
			case 18:
			{
				// Reset playback position
				if (audioService == null || playlist == null)
					break;

				// Seeks to 0 when the service holds this track, and calls setItemSize with 0 for
				// the item's key whenever the cache service is bound. The list is redrawn only if
				// something was reset.
				boolean serviceItemInitialized =
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(trackIndex);

				int position = 0;

				boolean cleared = false;

				if (serviceItemInitialized)
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					audioService.seekTo(position);

					if (cacheService != null)
					{
						String uri = playlist.getItemKey(trackIndex);
						cacheService.setItemSize(uri, position);
					}

					cleared = true;
				}
				else if (cacheService != null)
				{
					String uri = playlist.getItemKey(trackIndex);
					cacheService.setItemSize(uri, position);
					cleared = true;
				}

				if (cleared)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				break;
			}
			case 19:
			{
				// Delete downloaded file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Without a bound cache service, the delete goes through a DELETE intent
						// carrying the uri.
						if (cacheService == null)
						{
							Intent intent = new Intent(
								"com.norteto.ceramah.ustad.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI",
								audioItem.uri);

							startService(intent);
						}
						else
							cacheService.deleteItem(audioItem.uri);
					}
				}
				break;
			}
			// Track info only records the item and opens the progress dialog; onPrepareDialog
			// starts the lookup.
			case 6:
			{
				// Track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}					
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**************************************************************************/
	private void startProgressBlink()
	{
		// Expands the refresh item's action view if the item exists; otherwise progressActive is
		// set so that onCreateOptionsMenu starts it later.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		}
		else
		{
			progressActive = true;
		}
	}

	/**************************************************************************/
	private void stopProgressBlink()
	{
		// progressActive is cleared even without a refresh item, so the animation is not replayed
		// by the next onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressActive = false;
	}

	/**************************************************************************/
	private void expandPlaylist()
	{
		// Parks a template list in the manager's slot, built with the current modes and id but
		// without the resource tracks. It then asks the manager to expand it from the four
		// resource arrays and save the result to the playlist file. The result returns as
		// PLAYLIST_EXPANDED.
		Intent intent = new Intent(
			"com.norteto.ceramah.ustad.Audio622646.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio622646_PlaylistManager.class);

		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(this);

		builder.path = "Audio622646/playlist_2";
		builder.loadMode = LoadMode.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Playlist listTemplate = builder.build();
		Audio622646_PlaylistManager.setCurrentPlaylist(listTemplate);

		intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio622646_track_files);
		intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio622646_track_titles);
		intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio622646_track_descriptions);
		intent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio622646_track_types);

		intent.putExtra(
			"com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME",
				"Audio622646_playlist.json");

		intent.putExtra(
			"com.norteto.ceramah.ustad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startProgressBlink();
	}

	/**************************************************************************/
	private void restoreListPosition()
	{
		// Reads listIndex from this activity's private preferences, with 0 when nothing was saved,
		// and scrolls there.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int firstVisibleItem =
				prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisibleItem);
		}
	}

	/**************************************************************************/
	private void refreshList()
	{
		// Creates the adapter on first use and afterwards only swaps its list, then restores the
		// scroll position. With a list and a service, auto-play starts only when the service is
		// stopped, or paused on a different list, so a list the user paused is not restarted.
		// Pending auto-play is consumed only when both a list and the service exist.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new AudioListAdapter(
					this, this, this, playlist,
						R.layout.audio_list_row_audio622646));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			boolean samePlaylist = false;

			if (autoPlayTrack >= 0)
			{
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}

			autoPlayPending = false;
		}
	}

	/**************************************************************************/
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem =
				layoutManager.findFirstCompletelyVisibleItemPosition();

			// With no row fully visible, 0 is stored instead.
			if (firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);

					// The list's playback state name and current index are stored next to the
					// scroll position, under playerState and currentTrack.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**************************************************************************/
	@Override
	public void onPause()
	{
		// The scroll position is saved on every pause.
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**************************************************************************/
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**************************************************************************/
	@Override
	protected void onRestart()
	{
		// On return for an expandable list, an EXPANDED manager status triggers a new expand and
		// SAVED triggers a load that accepts an 86,400,000 ms (one day) old copy; other statuses
		// do nothing.
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.resume();

			PlaylistStatus status =
				Audio622646_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1L * 24L * 60L * 60L * 1000L);
			}
		}
	}

	/**************************************************************************/
	private boolean isCachedFilePresent(String filename)
	{
		// False without the cache service or with an empty name; otherwise checks the file at the
		// path the service gives.
		return cacheService != null && filename != null && filename.length() > 0 &&
			new File(cacheService.getFilePath(filename)).exists();
	}

	/**************************************************************************/
	// Brings the cache states of the playlist items up to date.
	//
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; doInBackground then reads this activity's playlist and services off
		 * the main thread.
		 */
		Audio622646 activity;

		/**
		 * Reconciles each list item the cache service knows. Kept-offline flags are dropped when
		 * keeping is off or the file is gone. DOWNLOADED entries become kept-offline or fall back
		 * to NONE. Queued items are downloaded when auto download is on. PLAYING or STREAMING on
		 * any other item becomes STOPPED. The loop stops early on cancel, and the result says
		 * whether anything changed.
		 */
		@Override
		protected Object doInBackground(Object[] parameters)
		{
			Playlist list = activity.playlist;
			boolean changed = false;

			if (list != null && activity.cacheService != null)
			{
				boolean keepDownloads = CacheSettings.isKeepCached();
				boolean queueDownloads = CacheSettings.isAutoDownload();

				if (activity.audioService != null)
				{
					boolean currentList =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// Get current item in the service playlist
					AudioItem serviceItem =
						currentList ?
							activity.audioService.getCurrentItem() :
								AudioItem.empty();
	
					int itemCount = activity.playlist.size();
					for (int i = 0;
						i < itemCount && isCancelled() == false;
							i ++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;

						String uri = audioItem.uri;

						boolean isServiceItem =
							audioItem.isSameTrack(serviceItem);

						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = 
								activity.cacheService.getItem(uri);

							if (cacheItem.keepOffline)
							{
								if (!(keepDownloads && activity.isCachedFilePresent(cacheItem.filePath)))
								{
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheStatus.DOWNLOADED)
							{
								if (keepDownloads && activity.isCachedFilePresent(cacheItem.filePath))
								{
									activity.cacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri,
										CacheStatus.NONE);
								}

								changed = true;
							}

							CacheStatus status = cacheItem.status;
							if (queueDownloads && status == CacheStatus.QUEUED)
							{
								if (audioItem.isDownloadable() &&
									audioItem.playerType.isLive() == false)
								{
									activity.cacheService.downloadFileDefault(audioItem.uri);
								}
							}
							else if ((status == CacheStatus.PLAYING ||
									status == CacheStatus.STREAMING) &&
								(currentList == false || isServiceItem == false))
							{
								// Only the service item can be playing
								activity.cacheService.setItemStatus(uri, CacheStatus.STOPPED);
								changed = true;
							}
						}

						// If item is currently playing, update its status
						// in the cache
						if (currentList && isServiceItem)
						{
							// The playing item's cache status follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and left alone when
							// neither.
							CacheStatus playStatus;

							if (activity.audioService.isPlaying())
							{
								playStatus = activity.audioService.isStreaming() ?
									CacheStatus.STREAMING : CacheStatus.PLAYING;
							}
							else
							{
								if (!activity.audioService.isPaused())
									continue;

								playStatus = CacheStatus.PAUSED;
							}

							activity.cacheService.setItemStatus(uri, playStatus);
							changed = true;
						}
					}	// Loop items
				}
				else
				{
					// No audioService
					int itemCount = activity.playlist.size();
					// Without the audio service, only the kept-offline and DOWNLOADED
					// reconciliation runs; play statuses are not touched.
					for (int i = 0;
						i < itemCount && isCancelled() == false;
							i ++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;

						String uri = audioItem.uri;

						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = 
								activity.cacheService.getItem(uri);

							if (cacheItem.keepOffline)
							{
								if (keepDownloads && activity.isCachedFilePresent(cacheItem.filePath))
									continue;

								activity.cacheService.setItemFlag(uri, false);
							}
							else
							{
								if (cacheItem.status != CacheStatus.DOWNLOADED)
									continue;

								if (keepDownloads && activity.isCachedFilePresent(cacheItem.filePath))
								{
									activity.cacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri,
										CacheStatus.NONE);
								}
							}

							changed = true;
						}

					}	// Loop items
				}

			}

			return changed;
		}	// doInBackground

		@Override
		protected void onPostExecute(Object result)
		{
			// Runs on the main thread; the list is redrawn only when something changed and the
			// task was not cancelled.
			boolean changed = ((Boolean) result).booleanValue();

			if (isCancelled() == false && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**************************************************************************/
	private String describeItem(AudioItem item)
	{
		// Worked case: title "T", artist "A", no album and year "Y" give "T (A, Y)", followed by a
		// space and the uri for remote items. Without a title the uri is used alone. The text is
		// then formatted into listening_to.
		String text = "";

		if (item != null)
		{
			if (item.title != null &&
				item.title.length() > 0)
			{
				boolean artistPresent =
					item.artist != null && item.artist.length() > 0;
				boolean albumPresent =
					item.album != null && item.album.length() > 0;
				boolean yearPresent =
					item.year != null && item.year.length() > 0;

				text = item.title;

				if (artistPresent || albumPresent || yearPresent)
				{
					text += " (";

					if (artistPresent)
					{
						text += item.artist;
						if (albumPresent)
							text += ", " + item.album;
						if (yearPresent)
								text += ", " + item.year;
					}
					else if (albumPresent)
					{
						text += item.album;
						if (yearPresent)
							text += ", " + item.year;
					}
					else if (yearPresent)
					{
						text += item.year;
					}

					text += ")";
				}

				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}
			}
			else if (item.uri != null &&
				item.uri.length() > 0)
			{
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**************************************************************************/
	private String infoTitle;
	/**
	 * The info strings are what the info dialog shows. Each lookup path sets all of them before
	 * showing the dialog, and they are saved across recreation.
	 */
	private String infoAlbum;
	private String infoArtist;
	private String infoYear;
	private String infoShoutcast;
	private String infoDescription;

	/**************************************************************************/
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved on recreation and applied by a posted scroll; it is
	 * reset to 0 for each new lookup.
	 */
	int infoScrollY;

	/**************************************************************************/
	private void showTrackInfo(AudioItem audioItem,
		ShoutcastStatus statistics)
	{
		// With statistics, the title gets the current song after a blank line. The statistics text
		// lists online status, current and unique listeners, peak listeners, maximum listeners and
		// bitrate, one per line. Artist, album and year are emptied.
		String shoutcast;
		String title;

		// Null, or the very ShoutcastStatus.empty() instance compared by reference, means there are no
		// statistics.
		if (statistics == null ||
			statistics == ShoutcastStatus.empty())
		{
			title = audioItem.title;
			shoutcast = "";
		}
		else
		{
			String lineSep = System.getProperty("line.separator");

			// Worked case: item title "T" and song "S" give "T", two line separators, then "S"; an
			// empty song title leaves just "T".
			title = statistics.getSongTitle().length() > 0 ?
				audioItem.title +
					lineSep + lineSep + statistics.getSongTitle() :
						audioItem.title;

			String onlineText = getString(
				statistics.online != 0 ? 
					R.string.metadata_status_online :
						R.string.metadata_status_offline);

			String currentListenersText = getString(
				R.string.metadata_current_listeners,
					statistics.currentListeners, statistics.uniqueListeners);

			String peakListenersText = getString(
				R.string.metadata_peak_listeners,
					statistics.peakListeners);

			String maxListenersText = getString(
				R.string.metadata_max_listeners,
					statistics.maxListeners);

			String bitrateText = getString(
				R.string.metadata_bitrate,
					statistics.bitrate);

			shoutcast = 
				onlineText + lineSep +
				currentListenersText + lineSep +
				peakListenersText + lineSep +
				maxListenersText +
				lineSep + bitrateText;
		}

		infoTitle = title;
		infoShoutcast = shoutcast;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = audioItem.description;
	}

	/**************************************************************************/
	private void showTrackInfoLater(AudioItem audioItem,
		ShoutcastStatus statistics)
	{
		// Clears the lookup state at once. Then, on the main thread, it removes the progress
		// dialog, fills the info strings and opens the info dialog scrolled to the top.
		final AudioItem item = audioItem;
		final ShoutcastStatus stats = statistics;

		infoLoadTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					// Hide pending progress dialog
					removeDialog(DIALOG_PROGRESS);

					showTrackInfo(item, stats);
					infoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_INFO);

					isNewTrack(item.uri);
				}
			});
		}
	}

	/**************************************************************************/
	// The track info lookups' listener and runnables; they show DIALOG_INFO in place of
	// DIALOG_PROGRESS.
	static final class RemoteTrackInfoListener implements RemoteInfoTask.LoadListener {

	    final Audio622646 owner;
	    final AudioItem item;

	    RemoteTrackInfoListener(Audio622646 activity, AudioItem audioItem) {
	        owner = activity;
	        item = audioItem;
	    }

	    /**
	     * Only the uri is recorded here, so isNewTrack sends the next request for that stream
	     * straight to the dialog with no statistics.
	     */
	    @Override
	    public final void onError(String uri, int code) {
	        // Only TIMED_OUT and BAD_PAGE keep the stream uri in lastBadHtml. Every other
	        // code is dropped.
	        if (code == RemoteInfoTask.TIMED_OUT || code == RemoteInfoTask.BAD_PAGE) {
	            owner.lastBadHtml = uri;
	        }
	    }

	    /**
	     * Hands the statistics to showTrackInfoLater, which posts the dialog switch to the main
	     * thread.
	     */
	    @Override
	    public final void onLoaded(ShoutcastStatus result) {
	        owner.showTrackInfoLater(item, result);
	    }
	}

	static final class AssetTrackInfoListener implements TrackInfoListener {

	    final Audio622646 owner;
	    final AudioItem item;

	    AssetTrackInfoListener(Audio622646 activity, AudioItem audioItem) {
	        owner = activity;
	        item = audioItem;
	    }

	    /**
	     * Unlike the remote path, this switches the dialogs directly instead of posting through
	     * the handler.
	     */
	    @Override
	    public final void onTrackInfo(TrackInfo info) {
	        // DIALOG_PROGRESS is removed before DIALOG_INFO opens with the freshly set info fields.
	        owner.removeDialog(DIALOG_PROGRESS);
	        owner.infoLoadTask = null;
	        owner.infoTitle = item.title;
	        // A null result still opens DIALOG_INFO. Artist, album and year become empty strings, never
	        // null.
	        if (info != null) {
	            owner.infoArtist = info.artist;
	            owner.infoAlbum = info.album;
	            owner.infoYear = info.year;
	        } else {
	            owner.infoArtist = "";
	            owner.infoAlbum = "";
	            owner.infoYear = "";
	        }
	        owner.infoShoutcast = "";
	        owner.infoDescription = item.description;
	        owner.infoScrollY = 0;
	        owner.showingTrackInfo = true;
	        owner.pendingItem = null;
	        owner.showDialog(DIALOG_INFO);
	    }
	}

	static final class AssetErrorRunnable implements Runnable {

	    /**
	     * Posted when an asset cannot be opened; it shows the info dialog with the item's title
	     * and description and every tag field empty.
	     */
	    final Audio622646 owner;
	    final AudioItem item;

	    @Override
	    public final void run() {
	        owner.removeDialog(DIALOG_PROGRESS);
	        owner.infoLoadTask = null;
	        owner.pendingItem = null;
	        owner.infoTitle = item.title;
	        owner.infoArtist = "";
	        owner.infoAlbum = "";
	        owner.infoYear = "";
	        owner.infoShoutcast = "";
	        owner.infoDescription = item.description;
	        owner.infoScrollY = 0;
	        owner.showingTrackInfo = true;
	        owner.showDialog(DIALOG_INFO);
	    }

	    AssetErrorRunnable(Audio622646 activity, AudioItem audioItem) {
	        owner = activity;
	        item = audioItem;
	    }
	}

	static final class NoTrackInfoRunnable implements Runnable {

	    /**
	     * Posted when the progress dialog is prepared with no pending item; it removes that dialog
	     * and shows a toast.
	     */
	    final Audio622646 owner;

	    @Override
	    public final void run() {
	        owner.removeDialog(DIALOG_PROGRESS);
	        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }

	    NoTrackInfoRunnable(Audio622646 activity) {
	        owner = activity;
	    }
	}

	/**************************************************************************/
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{					
		}
	  }

	/**************************************************************************/
	private CacheSyncTask cacheSyncTask;
	/**
	 * The lookup currently running; it is cancelled by the progress dialog's cancel and by
	 * onDestroy, and is null when none runs.
	 */
	TrackInfoTask infoLoadTask;
	/**
	 * Last stream uri whose lookup timed out or returned a bad page; it is written by the remote
	 * listener and read by isNewTrack.
	 */
	volatile String lastBadHtml;

	/**
	 * Item whose info is being fetched. It is set before the progress dialog opens and saved as a
	 * parcelable across recreation, where it also forces a zero-age playlist load.
	 */
	AudioItem pendingItem;

}	// class Audio622646
