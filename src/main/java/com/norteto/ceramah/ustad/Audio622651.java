/*
 * Runs a screen that lists audio tracks and drives their playback, caching, sharing, track-info
 * lookup and use as ringtone, notification or alarm sound. Playback goes through the bound
 * AudioService, cache state through the bound AudioCacheService, and the playlist is either built
 * at once from resource arrays or loaded and expanded by the Audio622651_PlaylistManager service,
 * whose results come back as local broadcasts. The shared playlist field is the list the adapter
 * shows, and isServicePlaylist decides whether service state and broadcasts concern this screen at
 * all. onStart binds both services and registers three receivers; onStop saves the playlist,
 * cancels the cache sync and undoes each binding and registration. Track-info lookups run through
 * pendingItem, infoTask and the managed dialogs, and ringtone requests pass a write-settings check
 * and then a storage-permission check before reaching SetRingtoneService.
 */
package com.norteto.ceramah.ustad;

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
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player controls and is passed as item-click
 * listener and context-menu creator to the AudioListAdapter built in refreshPlaylistView, so row
 * taps arrive in onItemClick and row menus in onCreateItemContextMenu.
 */
public class Audio622651
		extends AndromoActivity
		implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuCreator {
	/**
	 * Created with the activity, so it is bound to the main thread; track-info results and dialog
	 * removals are posted through it so dialog calls run there.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private static boolean firstLaunch = true;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private String statusText;
	private Playlist playlist;
	/**
	 * Request id of a ringtone action waiting on a permission: 1 ringtone, 2 notification sound, 3
	 * alarm sound, -1 none. It is set together with pendingTrackIndex, and every path that ends
	 * the request resets both to -1.
	 */
	private int pendingPermissionRequest = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private int toolbarColor;
	private Toast toast = null;
	private int primaryColor = ThemeUtils.FALLBACK_COLOR;
	private int secondaryColor = ThemeUtils.FALLBACK_COLOR;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop. playTrackAt and
	 * onStart bind only while it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, so a second onStart or playTrackAt before the connection
	 * arrives does not bind again; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindPending = false;
	private boolean reloadPending;
	private MenuItem refreshItem;
	/**
	 * True when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu then expands it once refreshItem is found. Saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh entry in the options menu; set when the playlist comes from the playlist
	 * manager and restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.isExpandable finds the resource tracks need the playlist manager. It
	 * chooses between an asynchronous load and a direct build in onCreate, and enables saving in
	 * onStop and status checks in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retaining;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These four flags gate the ringtone, notification, alarm and share entries both when the
	 * context menu is built and when an entry is handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Track index from the AUTOPLAY_TRACK intent extra, -1 for none. Whichever of
	 * onServiceConnected or refreshPlaylistView first sees both a playlist and a service consumes
	 * it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean timeVisible = false;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so at most the latest
	 * sync for this screen is tracked here.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioInfoLoader audioInfoLoader;
	private SeekBar seekBar;
	private int displayRotation = -1;
	/**
	 * Each run flips the elapsed-time label between visible and invisible, so repeated runs make
	 * the label blink. timeVisible holds the visibility to set next. The blinker is started while
	 * paused and stopped by stopBlinking.
	 */
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// The label is looked up lazily by setCurrentTime; until then each run does nothing,
			// and timeVisible is not flipped either.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);

				timeVisible = !timeVisible;
			}
		}
	});

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the running service, which is read once here and
			// kept for menu actions and the sync task.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			cacheBound = true;

			// The cache entries are set up before CacheSyncTask starts below, since the task reads
			// the entry of each playlist track.
			cacheService.setCurrentFile("audio_cache.dat");

			cacheService.loadAndMerge("Audio622651_cache.dat");

			cacheTask = new CacheSyncTask();
			// The activity is assigned before execute because doInBackground reads playlist,
			// cacheService and audioService through it.
			cacheTask.activity = Audio622651.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			audioInfoLoader = null;
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			// Controls are refreshed first so the seek bar, times and buttons reflect the service
			// before the playlist is reconciled below.
			updatePlayerControls();

			// A service that is paused on this screen's playlist makes the elapsed time blink, the
			// same as a Paused state broadcast does.
			if (audioService != null && isServicePlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				// A service with no tracks gets this screen's playlist without starting playback.
				// A service already playing the same playlist keeps playing, and its instance
				// replaces the local one so the list shows the service's current index and state.
				// A service playing another playlist is left alone.
				if ((playlist == null || playlist.size() == 0)) {
					audioService.setPlaylist(Audio622651.this.playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (Audio622651.this.playlist.isSamePlaylist(playlist)) {
					Audio622651.this.playlist = playlist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// A requested auto-play track wins over a pending reload; either one is consumed
				// here so refreshPlaylistView does not start it a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;

					reloadPending = false;
				} else {
					if (reloadPending) {
						playTrackAt(0);

						reloadPending = false;
					}
				}
			}

			// Indicators are refreshed last because the stored modes may now apply to a different
			// playlist object.
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Mirrors the service position into the seek bar and elapsed-time label, then reschedules
	 * itself every 1000 ms only while the service is playing, so it stops on its own after a pause
	 * or stop. updatePlayerControls starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Get position and display it
					int pos = audioService.getPosition();
					// A position of -1 means the service has none; the widget clamps the negative
					// progress to its minimum and the label shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Static, so all instances of this screen share one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622651_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Lower-cases the literal, giving "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Resource id for the fallback name used in share text when no track text is available; filled
	 * once in onCreate from DefaultNames while it is still -1.
	 */
	int defaultNameId = -1;

	/**
	 * Playlist position that a pending ringtone request applies to; -1 when none is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Builds share text for one item as the title plus any artist, album and year in parentheses,
	 * then the URI for remote items. Example: title "Talk", artist "A", no album, year "Y" gives
	 * "Talk (A, Y)"; with only album "B" it gives "Talk (B)". An item with no title yields just
	 * its URI. The result is always wrapped in the listening_to string, including for a null item.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artistName = item.artist;
				String albumName = item.album;
				String yearTitle = item.year;

				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				if (artistName != null && artistName.length() > 0) {
					hasArtist = true;
				}
				if (albumName != null && albumName.length() > 0) {
					hasAlbum = true;
				}
				if (yearTitle != null && yearTitle.length() > 0) {
					hasYear = true;
				}

				text = trackTitle;

				// Parentheses are added only when at least one of artist, album or year is
				// non-empty, so a bare title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";

					if (hasArtist) {
						text += artistName;
						if (hasAlbum) {
							text += ", " + albumName;
						}
						if (hasYear) {
							text += ", " + yearTitle;
						}
					} else {
						if (hasAlbum) {
							text += albumName;
							if (hasYear) {
								text += ", " + yearTitle;
							}
						} else if (hasYear) {
							text += yearTitle;
						}
					}

					text += ")";
				}

				// The URI of a remote item follows the text after a single space.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// Without a title the URI stands alone, and remote items get no second copy of it.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the one requestWriteSettingsPermission uses for the system settings
		// page. When the permission is now granted, the ringtone request saved before leaving
		// resumes with the storage-permission step; otherwise it is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						saveToStorageWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		// The base class sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Second step of a ringtone request, after write-settings access is confirmed. Request and
	 * index are stored first so the permission callbacks can finish the job. The requestId doubles
	 * as the permission request code, which onRequestPermissionsResult maps back to a sound type.
	 * With the permission already granted, the sound is set at once and the pending state cleared.
	 */
	private void saveToStorageWithPermission(int requestId, final int index) {
		pendingPermissionRequest = requestId;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says an explanation is due, a confirm dialog comes first; OK asks
			// for the permission, and Cancel or dismissal drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionRequest holds the requestId stored above, so
								// the request code is still 1, 2 or 3.
								ActivityCompat.requestPermissions(Audio622651.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
			}
		} else {
			// Request ids 1, 2 and 3 map to the ringtone, notification and alarm types; any other
			// id sets nothing, but the pending state is still cleared.
			switch (requestId) {
				case 1:
					setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the requestId given to requestPermissions, so 1, 2 and 3 map to
		// sound types 1, 2 and 4 as in saveToStorageWithPermission. pendingTrackIndex holds the
		// track position saved before asking.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cleared on every result, granted or not, so a denied request cannot be resumed later.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes. Scroll position and playback
	 * state go to the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.norteto.ceramah.ustad.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing an age limit in
	 * milliseconds; callers pass one day or 0. The reply arrives through the
	 * PlaylistManagerReceiver registered in onStart.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent loadIntent = new Intent("com.norteto.ceramah.ustad.Audio622651.PlaylistManager.action.LOAD", null, this, Audio622651_PlaylistManager.class);
		loadIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		loadIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Track whose information is being looked up. It is non-null while the progress dialog's
	 * lookup runs, cleared when a result or error ends it, and saved in state so the lookup starts
	 * again after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL of a live stream whose last lookup timed out or returned a bad page; isNewUrl skips the
	 * network for it. volatile, so a write is visible to any thread that reads it.
	 */
	volatile String lastFailedUrl;
	/**
	 * One file name is shared by load, save, expand and the reload intent built for
	 * download-and-play.
	 */
	private static final String PLAYLIST_FILE = "Audio622651_playlist.json";

	/**
	 * Handles a live-stream lookup result. The task references are cleared at once, and the dialog
	 * work is posted to the handler so it runs on the main thread. A status with a song title
	 * shows as the item title, a blank line and the song title; a null or empty status gives just
	 * the title and no status section.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastStatus data) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastInfo = "";

					if (data != null && data != ShoutcastStatus.empty()) {
						// The separator appears twice between the item title and the song title,
						// which leaves one blank line between them.
						String eol = System.getProperty("line.separator");

						if (data.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + data.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// online != 0 selects the online wording; the other four lines fill in
						// listener counts, peak, maximum and bitrate from the status.
						shoutcastInfo = getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ eol + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners)
								+ eol + getString(R.string.metadata_peak_listeners, data.peakListeners)
								+ eol + getString(R.string.metadata_max_listeners, data.maxListeners)
								+ eol + getString(R.string.metadata_bitrate, data.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked because this path has no tag data, which
					// also hides those sections in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * One Toast is reused so quick messages replace each other instead of queuing; null or empty
	 * messages show nothing.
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
	 * Shuffle on tints the button with the primary color; off, and any other value, restores the
	 * shuffle icon with the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the order to both the local playlist and the service's playlist, then updates the
	 * button, stores the choice and shows the message if one is given. Entering SHUFFLE reshuffles
	 * the local list.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
		if (playlist != null) {
			playlist.playbackOrder = mode;

			if (playlist.playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}

		if (playlist != null) {
			playlist.playbackOrder = mode;
			if (playlist.playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				// The service's list is reshuffled only when there is no local list or its tracks
				// differ from it. onServiceConnected can make both fields the same object, which
				// was already shuffled just above.
				if (this.playlist == null || (!playlist.hasSameTracks(this.playlist))) {
					playlist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Stored under the PLAYLIST_MODE key as the enum name; loadShuffleMode reads it back with
		// valueOf, so the name must stay a PlaybackOrder constant.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PLAYLIST_SHUFFLE_MODE, mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, refreshes the indicator and
	 * stores the mode by name under REPEAT_MODE. A message is shown only when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PLAYLIST_REPEAT_MODE, mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Dialog with OK/Cancel
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, and its which argument tells OK from Cancel; back or
		// outside taps go to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The stored preference comes first. loadRepeatMode falls back to OFF for a missing key and
	 * returns null only when the preferences object is null, so the playlist and service values
	 * are reached only in that case.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same precedence as the repeat mode, with SEQUENTIAL as the stored default and the final
	 * fallback.
	 */
	private Playlist.PlaybackOrder getEffectiveShuffleMode() {
		Playlist.PlaybackOrder mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playbackOrder;
			} else if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			} else {
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void updatePlayPauseButtons(boolean playbackNow) {
		// Pause shows only when playback is on and the service plays this screen's playlist;
		// otherwise Play shows, so exactly one of the two is visible when both exist.
		boolean playing = playbackNow && isServicePlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null URL is never new, so a live item without a URI goes straight to showTrackInfo with an
	 * empty status.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Needs a bound cache service to resolve the path; without one every file counts as absent.
	 */
	private boolean isCachedFilePresent(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * First step of a ringtone request when the app cannot write system settings. After
	 * confirmation it opens the system page for this package with request code 50, and
	 * onActivityResult continues the request from there.
	 */
	private void requestWriteSettingsPermission(int requestId, int index) {
		pendingPermissionRequest = requestId;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.norteto.ceramah.ustad"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Keeps the service's current track when a reloaded playlist replaces the one it plays
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new playlist nothing is handed over. A service without a playlist
		// receives the new one directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncCacheValues();
				// When the service plays the old local playlist, the new one is handed over
				// without moving its cursor. When it plays something that is not the same
				// playlist, the method returns and the service keeps it.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it still points at the playing item,
					// for example index 3 holding that item. Otherwise the playing item is found
					// in the new list by item and then by URI, and -1 results when neither
					// matches.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index the new list cannot hold leaves its cursor where it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so paused or playing stays
				// visible after the swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void applyThemeColors(int defaultColor) {
		// -1 means resolve the primary color from the toolbar theme; with no toolbar theme it
		// keeps its prior value, FALLBACK_COLOR on first use. Any other value is used directly, as
		// onToolbarSwatchReady passes a text color.
		if (defaultColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		} else {
			primaryColor = defaultColor;
		}

		// The secondary color defaults to the primary one and is derived from the toolbar theme
		// when that exists; it tints the shuffle and repeat indicators.
		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
		}

		final ImageView buttonPrimary = findViewById(R.id.play);
		if (buttonPrimary != null) {
			buttonPrimary.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView buttonPause = findViewById(R.id.pause);
		if (buttonPause != null) {
			buttonPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView textTrackInfo = findViewById(R.id.track_title);
		if (textTrackInfo != null) {
			textTrackInfo.setTextColor(primaryColor);
		}

		final TextView textTimeCurrent = findViewById(R.id.time_current);
		if (textTimeCurrent != null) {
			textTimeCurrent.setTextColor(primaryColor);
		}
		final ImageView buttonPrevious = findViewById(R.id.prev);
		if (buttonPrevious != null) {
			buttonPrevious.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView buttonNext = findViewById(R.id.next);
		if (buttonNext != null) {
			buttonNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView buttonShuffle = findViewById(R.id.indicator_shuffle);
		if (buttonShuffle != null) {
			buttonShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView buttonRepeat = findViewById(R.id.indicator_repeat);
		if (buttonRepeat != null) {
			buttonRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textTimeTotal = findViewById(R.id.time_total);
		if (textTimeTotal != null) {
			textTimeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for the ringtone type a phone radio. Each failure shows a toast and stops.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the sound type.
	 * soundType must be one of the three RingtoneManager types used here, since getSoundTypeName
	 * throws for any other.
	 */
	private void setRingtoneFor(int position, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem selectedItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
			if (selectedItem != null) {
				if (selectedItem.playerType.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				} else {
					if (!isCellularPhone()) {
						// Only the ringtone is refused on devices without a phone radio;
						// notification and alarm sounds pass.
						if (soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.norteto.ceramah.ustad.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.norteto.ceramah.ustad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.norteto.ceramah.ustad.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				// The ringtone entry needs a phone radio, matching the check in setRingtoneFor.
				if (isCellularPhone()) {
					menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
			}

			// The cache and player entries, each shown when its handler would act on it.
			if (item != null && item.isDownloadable() && !item.playerType.isLive()) {
				menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_stream_and_cache);
				menu.add(MENU_GROUP_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cache);
			}
			if (cacheService != null) {
				menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
			}
			menu.add(MENU_GROUP_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
			menu.add(MENU_GROUP_PLAY_TRACK, index, Menu.NONE, R.string.audio_context_menu_stream);
			// Pause and stop are offered only for the track the service is currently on in this
			// screen's playlist.
			if (isServicePlaylist() && playlist.isCurrentIndex(index)) {
				menu.add(MENU_GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
				menu.add(MENU_GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
			}
			if (audioService != null) {
				menu.add(MENU_GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_reset);
			}
			if (item != null) {
				menu.add(MENU_GROUP_DELETE_FROM_CACHE, index, Menu.NONE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			// Play hands this screen's playlist to the service and starts it at the list's current
			// index, or at 0 when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.norteto.ceramah.ustad.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.norteto.ceramah.ustad.extra.PLAYER_TYPE", 0);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// With the service on this playlist, previous and next go to the service.
				// Otherwise only the local cursor moves and the list redraws, so the highlight
				// changes without playing anything.
				if (isServicePlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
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
			} else if (viewId == R.id.next) {
				if (isServicePlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle based on the effective mode, so a stored
				// choice wins over the playlist's own value.
				Playlist.PlaybackOrder mode = getEffectiveShuffleMode();
				if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getEffectiveRepeatMode();
				// Tapping the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Share text comes from the first available source: the service's track title, unless
			// it is the no-track placeholder, plus the URI of a remote track; then the local
			// current item; then the default name.
			case R.id.share: {
				String text = "";

				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}

					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += trackItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildListeningText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, DefaultNames.getDefaultName(this, defaultNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
			}
			break;
			case R.id.refresh: {
				// The scroll position is saved before the playlist is rebuilt, so
				// refreshPlaylistView can restore it after the expansion.
				saveListPosition();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				handled = true;
			}
			break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle entries leave handled false, so the base class also receives them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat entries act only with a playlist present; otherwise the base class
				// handles them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Managed-dialog ids: 2 is the info dialog and 3 the progress dialog that runs the lookup.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * True while the info dialog is meant to be visible; it is saved and restored so the dialog
	 * comes back after recreation, and dismissing it clears it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The info texts are filled by whichever path ends a lookup, read in onPrepareDialog and saved
	 * with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Context menu item groups
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_TRACK = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								// Closing by OK or cancel clears the flag, so the dialog is not
								// restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running lookup and forgets the
						// item, so no result reopens the info dialog. With no task running, the
						// dialog simply closes.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = pdialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Fills the title, then shows each of the artist, album, year, status and
				// description sections only when its text is non-empty, hiding the heading,
				// divider and text together otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textTitle = trackInfoView.findViewById(R.id.title_text);
					if (textTitle != null) {
						String title;

						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							// An empty title shows a placeholder string instead of a blank line.
							title = getString(R.string.track_has_no_title);
						}
						textTitle.setText(title);
					}

					View headingArtist = trackInfoView.findViewById(R.id.artist_heading);
					View lineArtist = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingArtist != null) {
							headingArtist.setVisibility(View.VISIBLE);
						}
						if (lineArtist != null) {
							lineArtist.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingArtist != null) {
							headingArtist.setVisibility(View.GONE);
						}
						if (lineArtist != null) {
							lineArtist.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View headingAlbum = trackInfoView.findViewById(R.id.album_heading);
					View lineAlbum = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingAlbum != null) {
							headingAlbum.setVisibility(View.VISIBLE);
						}
						if (lineAlbum != null) {
							lineAlbum.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingAlbum != null) {
							headingAlbum.setVisibility(View.GONE);
						}
						if (lineAlbum != null) {
							lineAlbum.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View headingYear = trackInfoView.findViewById(R.id.year_heading);
					View lineYear = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingYear != null) {
							headingYear.setVisibility(View.VISIBLE);
						}
						if (lineYear != null) {
							lineYear.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingYear != null) {
							headingYear.setVisibility(View.GONE);
						}
						if (lineYear != null) {
							lineYear.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View headingShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
					View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingShoutcast != null) {
							headingShoutcast.setVisibility(View.VISIBLE);
						}
						if (lineShoutcast != null) {
							lineShoutcast.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingShoutcast != null) {
							headingShoutcast.setVisibility(View.GONE);
						}
						if (lineShoutcast != null) {
							lineShoutcast.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View headingInfo = trackInfoView.findViewById(R.id.description_heading);
					View lineInfo = trackInfoView.findViewById(R.id.description_line);
					TextView infoTextView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingInfo != null) {
							headingInfo.setVisibility(View.VISIBLE);
						}
						if (lineInfo != null) {
							lineInfo.setVisibility(View.VISIBLE);
						}
						if (infoTextView != null) {
							infoTextView.setText(trackInfoDescription);
							infoTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// trackInfoScrollY holds 0 for a new lookup or the saved offset
								// after recreation.
								scrollView.post(new Runnable() {
									@Override
									public void run() {

										scrollView.scrollTo(0, trackInfoScrollY);

									}
								});
							}
						}
					} else {
						if (headingInfo != null) {
							headingInfo.setVisibility(View.GONE);
						}
						if (lineInfo != null) {
							lineInfo.setVisibility(View.GONE);
						}
						if (infoTextView != null) {
							infoTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			// The lookup starts each time the progress dialog is prepared, including when a
			// restored pendingItem brings the dialog back after recreation. Live streams are
			// queried over the network unless their URL last timed out or gave no status page.
			// Assets are read through a file descriptor, and everything else goes through
			// StreamInfoTask.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingItem;

				if (item != null) {
					if (item.playerType.isLive()) {
						if (isNewUrl(item.uri)) {
							pendingItem = item;

							// The listener holds the activity and the item, so the result can be
							// shown for that item even if pendingItem changes meanwhile.
							final RemoteInfoTask.LoadListener callbacks = new RemoteTrackInfoListener(this, item);

							RemoteInfoTask task = new RemoteInfoTask(callbacks);
							infoTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, ShoutcastStatus.empty());
						}
					} else {
						pendingItem = item;

						final TrackInfoListener callbacks = new AssetTrackInfoListener(this, item);

						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callbacks);
							infoTask = task;
							try {
								AssetFileDescriptor descriptor;
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder when one is set:
								// folder "talks" and file "a.mp3" open "talks/a.mp3". A screen
								// recreated while its playlist still loads has no folder yet.
								if (folder != null && ("".equals(folder)) == false) {
									filename = folder + "/" + filename;
								}
								descriptor = getAssets().openFd(filename);
								task.execute(descriptor);
							} catch (IOException ex) {
								ex.printStackTrace();
								infoTask = null;
								pendingItem = null;

								// When openFd fails, the lookup ends: the progress dialog is
								// removed and the info dialog shows the title and description alone.
								if (handler != null) {
									handler.post(new AssetErrorRunnable(this, item));
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(callbacks);
							infoTask = task;
							task.execute(item.uri);
						}
					}
					break;
				} else {
					// With nothing to look up, the progress dialog is removed and a toast says so.
					// The removal is posted so it runs after showDialog has finished with this dialog.
					if (handler != null) {
						handler.post(new NoTrackInfoRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Receives live-stream lookup results. It is a static nested class holding an explicit
	 * activity reference, and sends each result to showTrackInfo.
	 */
	static final class RemoteTrackInfoListener implements RemoteInfoTask.LoadListener {

		RemoteTrackInfoListener(Audio622651 activity, AudioItem audioItem) {
	        super();
	        outer = activity;
	        item = audioItem;
	    }

		@Override
		public final void onLoaded(ShoutcastStatus status) {
			outer.showTrackInfo(item, status);
		}

		/**
		 * Only TIMED_OUT and BAD_PAGE record the URL in lastFailedUrl. Other codes leave it unchanged.
		 */
		@Override
		public final void onError(String uri, int code) {
			if(code == RemoteInfoTask.TIMED_OUT || code == RemoteInfoTask.BAD_PAGE)
				outer.lastFailedUrl = uri;
		}

		final Audio622651 outer;
		final AudioItem item;
	}

	/**
	 * Receives tag results for asset and stream lookups. It closes the progress dialog, takes
	 * title and description from the item and artist, album and year from the tags, blanking all
	 * three when none came, then opens the info dialog.
	 */
	static final class AssetTrackInfoListener implements TrackInfoListener {

		AssetTrackInfoListener(Audio622651 activity, AudioItem audioItem) {
	        super();
	        outer = activity;
	        item = audioItem;
	    }

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
			outer.infoTask = null;
			outer.trackInfoTitle = item.title;
			if(trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else {
				outer.trackInfoYear = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoArtist = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.pendingItem = null;
			outer.showDialog(DIALOG_TRACK_INFO);
		}

	    final Audio622651 outer;
	    final AudioItem item;

	}

	/**
	 * Posted when an asset cannot be opened. It ends the lookup the same way as a tag result with
	 * no tags: title and description only.
	 */
	static final class AssetErrorRunnable implements Runnable {

		AssetErrorRunnable(Audio622651 activity, AudioItem audioItem) {
	        super();
	        outer = activity;
	        item = audioItem;
	    }

		@Override
		public final void run() {
			outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
			outer.infoTask = null;
			outer.pendingItem = null;
			outer.trackInfoTitle = item.title;
			outer.trackInfoYear = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoArtist = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.showDialog(DIALOG_TRACK_INFO);
		}

	    final Audio622651 outer;
	    final AudioItem item;

	}

	/**
	 * Posted when the progress dialog was prepared with no item to look up; it closes that dialog
	 * and explains with a toast.
	 */
	static final class NoTrackInfoRunnable implements Runnable {

		NoTrackInfoRunnable(Audio622651 activity) {
	        super();
	        outer = activity;
	    }

		@Override
		public final void run() {
			outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	    final Audio622651 outer;

	}

	/**
	 * Entry point for the three ringtone entries. Write-settings access is checked first, and only
	 * once it is available does the storage-permission step run.
	 */
	private void setRingtone(int index, int requestId) {
		if (canWriteSettings()) {
			saveToStorageWithPermission(requestId, index);
		} else {
			requestWriteSettingsPermission(requestId, index);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// A visible share entry is pinned to the toolbar with its icon; otherwise it is removed
		// from the menu.
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh entry is kept in refreshItem so showRefreshAction can expand it later; a
		// spinner requested before the menu existed is shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getEffectiveRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index set in onCreateItemContextMenu; -1 marks an entry from
		// elsewhere, which goes to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();

		Intent intent;

		switch (groupId) {
			// The ringtone, notification and alarm groups pass request ids 1, 2 and 3, which
			// saveToStorageWithPermission later maps to sound types.
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					setRingtone(position, 1);
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					setRingtone(position, 2);
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					setRingtone(position, 3);
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					// The share intent is started only when an item was found; the text falls back
					// to the default name if the built text is empty.
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildListeningText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, DefaultNames.getDefaultName(this, defaultNameId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.playerType.isLive()) {
							// Live streams are never cached. The bound service is called directly
							// when available; otherwise the cache service is started with a
							// DOWNLOAD action and autoplay off.
							if (cacheService == null) {
								intent = new Intent("com.norteto.ceramah.ustad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.downloadFileDefault(audioItem.uri);
							}
						}
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.playerType.isLive()) {
							// Builds a PendingIntent that plays this track in AudioService with
							// the playlist id, manager prefix, optional title and a nested
							// PendingIntent that reloads the playlist file, then hands it to the
							// cache service as the autoplay action for the download.
							PendingIntent playIntent = null;
							// Fresh request codes from IdGenerator keep these PendingIntents from
							// matching earlier ones built for other tracks, since matching uses
							// the request code and not the extras.
							int requestCode = IdGenerator.next();
							String title = audioItem.title;

							Intent service = new Intent("com.norteto.ceramah.ustad.audio.action.PLAY", null, this, AudioService.class);
							service.putExtra("com.norteto.ceramah.ustad.extra.TRACK_INDEX", position);
							service.putExtra("com.norteto.ceramah.ustad.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								service.putExtra("com.norteto.ceramah.ustad.extra.PLAYLIST_ID", playlist.id);
							}
							service.putExtra("com.norteto.ceramah.ustad.extra.PLAYLIST_MANAGER_PREFIX", Audio622651_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								service.putExtra("com.norteto.ceramah.ustad.extra.TITLE", title);
							}
							Intent loadIntent = Audio622651_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							service.putExtra("com.norteto.ceramah.ustad.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							playIntent = PendingIntent.getService(this, requestCode, service, 0);

							if (playIntent != null) {
								if (cacheService != null) {
									cacheService.downloadFile(audioItem.uri, false, true, playIntent);
								} else {
									Intent downloadIntent = new Intent("com.norteto.ceramah.ustad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.norteto.ceramah.ustad.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}

								buildEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// pendingItem is set before showDialog because onPrepareDialog reads it to
						// start the lookup.
						pendingItem = audioItem;

						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_GROUP_DELETE_FROM_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService == null) {
							intent = new Intent("com.norteto.ceramah.ustad.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.norteto.ceramah.ustad.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_TRACK:
				playTrackAt(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause, stop and rewind act on the service only when it plays our playlist
					// and the position is its current track.
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					isCurrent &= playlist.isCurrentIndex(position);
					if (isCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					isCurrent &= playlist.isCurrentIndex(position);
					if (isCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_GROUP_REWIND:
				if (audioService != null && playlist != null) {
					boolean rewind = false;
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					isCurrent &= playlist.isCurrentIndex(position);
					if (isCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						// For the current track the service seeks to the start; in both branches a
						// bound cache service records size 0 for the item's key, and the list
						// redraws only when something was reset.
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemKey(position), 0);
						}
						rewind = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemKey(position), 0);
							rewind = true;
						}
					}
					if (rewind) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * True only when the service is bound, a local playlist exists and the service plays the same
	 * playlist; most playback updates are ignored otherwise.
	 */
	private boolean isServicePlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.resume();

			PlaylistStatus playlistStatus = Audio622651_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Before API 23 there is no runtime settings permission, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean result = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = (Settings.System.canWrite(this));
		} else {
			result = true;
		}

		return result;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio622651_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// A stub that yields no view is hidden, so the controls area takes no space.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton backButton = findViewById(R.id.prev);
		if (backButton != null) {
			backButton.setOnClickListener(this);
		}

		ImageButton forwardButton = findViewById(R.id.next);
		if (forwardButton != null) {
			forwardButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean wasShowingTrackInfo = false;
		boolean goingToShowTrackInfo = false;

		if (defaultNameId == -1) {
			defaultNameId = DefaultNames.getDefaultNameId(this);
		}

		// Restore state
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = wasShowingTrackInfo;

			// Restoring the failed URL keeps isNewUrl from querying a stream that failed before
			// recreation.
			lastFailedUrl = savedInstanceState.getString(BAD_7_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A restored pending item means the progress dialog comes back and onPrepareDialog
			// starts the lookup again.
			if (pendingItem != null) {
				goingToShowTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				// The restored status text is shown again so the title does not flash the
				// placeholder.
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean(PENDING_PROGRESS);

			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();

		if (intent != null) {
			// -1 when the extra is absent, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);

			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}

		reloadPending = false;

		if (Audio622651_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622651_track_types, R.array.Audio622651_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A restored or pending track-info dialog passes 0 instead of one day.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || goingToShowTrackInfo) {
					maxAge = 0;
				}
				startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// Path, load mode, modes and id match those in expandPlaylist, so both
				// paths build the same playlist identity.
				playlistBuilder.path = "Audio622651/playlist_3";
				playlistBuilder = playlistBuilder.addResources(this, R.array.Audio622651_track_files,
						R.array.Audio622651_track_titles, R.array.Audio622651_track_descriptions,
						R.array.Audio622651_track_types);
				playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistBuilder.playbackOrder = this.getEffectiveShuffleMode();
				playlistBuilder.repeatMode = this.getEffectiveRepeatMode();
				playlistBuilder.id = this.getClass().getName();
				playlist = playlistBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// After recreation the flags come from saved state, so they are recomputed only on a
			// fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio622651_track_types, R.array.Audio622651_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio622651_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 resolves colors from the toolbar theme until onToolbarSwatchReady supplies a color.
		applyThemeColors(-1);
	}

	/**
	 * Reconciles cache entries with the cache settings and the service's playback on a background
	 * thread. For each track with an entry: keep-offline is cleared unless caching is kept and the
	 * file exists; DOWNLOADED becomes keep-offline or NONE by the same test; QUEUED downloads
	 * start when auto-download is on; PLAYING or STREAMING on a track that is not the current one
	 * becomes STOPPED. The current track then gets STREAMING, PLAYING or PAUSED from the service.
	 * The loop stops early when onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio622651 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCached = CacheSettings.isKeepCached();
				boolean downloadQueued = CacheSettings.isAutoDownload();

				if (activity.audioService != null) {
					// downloading is true when the service plays this playlist; only then is its
					// current item compared with each track.
					boolean downloading = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// A placeholder item stands in when the service plays another list.
					AudioItem loadingItem = downloading ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							boolean isCurrent = item.isSameTrack(loadingItem);

							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.keepOffline) {
									if (!(keepCached && activity.isCachedFilePresent(cacheItem.filePath))) {
										activity.cacheService.setItemFlag(url, false);

										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (keepCached && activity.isCachedFilePresent(cacheItem.filePath)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;

								if (downloadQueued && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.playerType.isLive()) {
											activity.cacheService.downloadFileDefault(item.uri);
										}
									}
								} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									if (!downloading || !isCurrent) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);

										changed = true;
									}
								}
							}

							if (downloading) {
								if (isCurrent) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
										} else {
											activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
										}
										changed = true;
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);

										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a service only the keep-offline and downloaded rules apply.
					int count = activity.playlist.size();
					for (int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.keepOffline) {
									if (!(keepCached && activity.isCachedFilePresent(cacheItem.filePath))) {
										activity.cacheService.setItemFlag(url, false);

										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (keepCached && activity.isCachedFilePresent(cacheItem.filePath)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, and the list redraws only when some entry
			// changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, but only while the service plays this screen's
	 * playlist. The state token must be a PlaybackState name, since valueOf throws for any other
	 * string or null.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isServicePlaylist() == false) {
				return;
			}

			if ("com.norteto.ceramah.ustad.broadcast.STATE_CHANGED".equals(action)) {
				String token = intent.getStringExtra("com.norteto.ceramah.ustad.extra.STATE");
				intent.getIntExtra("com.norteto.ceramah.ustad.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(token)) {
					// Preparing shows the new title, shows Pause and resets progress to 0:00.
					// Stopped resets everything and blanks a real title. Playing refreshes the
					// controls, which restarts the progress updater. Paused shows Play and starts
					// the blinking time.
					case Preparing:
						if (audioService != null) {
							String trackTitle = audioService.getTrackTitle();
							setTrackTitle(trackTitle);
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					default:
						break;
				}

				// Every state change redraws the list so row states follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.norteto.ceramah.ustad.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.norteto.ceramah.ustad.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
			} else if ("com.norteto.ceramah.ustad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.norteto.ceramah.ustad.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track placeholder. Non-empty text arriving while the
				// service is stopped and a real title is shown blanks the title instead.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.norteto.ceramah.ustad.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.norteto.ceramah.ustad.extra.ERROR_MESSAGE");
				// Error messages replace the title; a null message changes nothing.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * statusText mirrors whatever the title shows and is saved with the instance state; the view
	 * is looked up lazily because onStop drops it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updatePlayerControls() {
		// Looked up on every call because onStop clears the field; without a seek bar nothing is
		// updated.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Duration and position share units, so the maximum and the progress stay
					// comparable.
					seekBar.setMax(audioService.getDuration());

					// A title is fetched from the service only when none is shown, the view was
					// dropped or the placeholder is showing, so a newer broadcast title is not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getTrackTitle();
						setTrackTitle(trackTitle);
					}

					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// The updater is posted only while playing, and it then keeps itself going.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this playlist;
						// programmatic progress changes do not feed back into the service.
						if (fromUser && audioService != null) {
							if (isServicePlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				boolean playing = false;
				if (audioService != null) {
					playing = audioService.isPlaying();
				}
				updatePlayPauseButtons(playing);
			} else {
				// When the service is absent or plays another list, the controls go idle with the
				// placeholder title and a redrawn list.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The label is left alone until setCurrentTime has found it; when present, blinking stops and
	 * it is made visible again.
	 */
	private void stopBlinking() {
		if (timeBlinker != null) {
			if (currentTimeView != null) {
				timeBlinker.stop();

				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The list's cursor moves even when no service is bound. The adapter must be a
	 * AudioListAdapter, and a position it holds no item for starts nothing.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			// The list cursor moves first, so the highlight changes even if no playback starts.
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(position) : null);
		if (item != null && audioService != null) {
			// The service gets this playlist before the PLAY intent, so the index refers to these
			// tracks.
			audioService.setPlaylist(this.playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.norteto.ceramah.ustad.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached view makes updatePlayerControls treat the title as unset and
			// fetch the new track's title; setTrackTitle finds the view again.
			trackTitleView = null;

			// Without a binding, the same intent is used to bind, and onServiceConnected later
			// refreshes the controls; with one, they are refreshed now.
			if (serviceBound == false) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false) {
			if (bindPending == false) {
				bindPending = true;

				Intent intent = new Intent("com.norteto.ceramah.ustad.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.norteto.ceramah.ustad.extra.PLAYER_TYPE", 0);

				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// This binding has no guard; the unconditional unbind in onStop balances it.
		bindService(new Intent("com.norteto.ceramah.ustad.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norteto.ceramah.ustad.broadcast.STATE_CHANGED");
			filter.addAction("com.norteto.ceramah.ustad.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norteto.ceramah.ustad.broadcast.POSITION_CHANGED");
			filter.addAction("com.norteto.ceramah.ustad.broadcast.TRACK_CHANGED");
			filter.addAction("com.norteto.ceramah.ustad.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norteto.ceramah.ustad.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norteto.ceramah.ustad.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norteto.ceramah.ustad.Audio622651.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norteto.ceramah.ustad.Audio622651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norteto.ceramah.ustad.Audio622651.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norteto.ceramah.ustad.Audio622651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norteto.ceramah.ustad.Audio622651.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlayerControls();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// ad
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is saved on every pause, so returning restores it through
		// refreshPlaylistView.
		saveListPosition();

		retaining = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// Saving the pending item lets onCreate bring the progress dialog back and restart the
		// lookup.
		if (pendingItem != null) {
			state.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		state.putString(BAD_7_HTML, lastFailedUrl);
		state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog view, so only a visible info dialog
		// updates it.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		state.putString(TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		state.putBoolean(PENDING_PROGRESS, progressPending);
		state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStop() {
		super.onStop();

		// A manager-built playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio622651_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind still in flight, and both flags are reset so the next
		// onStart binds again.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);

			serviceBound = false;

			bindPending = false;
		}

		unbindService(cacheConnection);

		cacheBound = false;

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);

			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);

			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);

			playlistReceiver = null;
		}

		// The cached views are dropped here and found again lazily on the next start.
		trackTitleView = null;

		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * The playlist is published through the manager's static holder before the SAVE intent starts,
	 * so the service has something to write.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.norteto.ceramah.ustad.Audio622651.PlaylistManager.action.SAVE", null, this, Audio622651_PlaylistManager.class);
		saveIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio622651_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * If the menu item does not exist yet, progressPending records the request so
	 * onCreateOptionsMenu can expand it later.
	 */
	private void showRefreshAction() {
		boolean delayed = true;

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			delayed = false;
		}

		progressPending = delayed;
	}

	/**
	 * Collapsing also clears any spinner request still waiting for the menu.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.norteto.ceramah.ustad.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.norteto.ceramah.ustad.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * SEQUENTIAL is the default when nothing is stored; valueOf throws for a name that is no
	 * longer a PlaybackOrder constant.
	 */
	private Playlist.PlaybackOrder loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String token = prefs.getString(PLAYLIST_SHUFFLE_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name());
			return Playlist.PlaybackOrder.valueOf(token);
		} else {
			return null;
		}
	}

	/**
	 * The stored key strings differ from the constant names, so renaming a constant keeps existing
	 * preferences while changing a string loses them.
	 */
	private static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Keys for the instance-state bundle; onCreate reads back what onSaveInstanceState writes
	 * under the same names.
	 */
	static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String BAD_7_HTML = "LastBad7Html";
	static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String TRACK_INFO_YEAR = "TrackInfoYear";
	static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	static final String PENDING_PROGRESS = "StartProgressWhenActionReady";
	static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Intent extras read in onCreate; AUTOPLAY_TRACK names the track index to start.
	 */
	static final String AUTOPLAY_TRACK = "AutoPlayTrack";
	static final String FROM_NOTIFICATION = "fromNotification";

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Maps a RingtoneManager type to its display string; TYPE_ALARM, for example, gives the
	 * alarm_sound string. Any other type throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int id;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(id);
	}

	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone; only PHONE_TYPE_NONE counts as no radio.
		boolean isCellPhone = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return isCellPhone;
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist, restores the
	 * saved scroll position, then, when both playlist and service exist, consumes any requested
	 * auto-play track.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio622651));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist. A requested track is consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && sameList == false)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// Without auto-play, a pending reload starts track 0 under the same
				// stopped-or-paused-elsewhere rule.
				if (!reloadPending) {
					return;
				}

				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && sameList == false)) {
					playTrackAt(0);
				}
			}

			reloadPending = false;
		}
	}

	/**
	 * Publishes an empty playlist with the same path, load mode, modes and id as onCreate, then
	 * asks the manager to fill it from the four resource arrays and save it after expanding. The
	 * spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.norteto.ceramah.ustad.Audio622651.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622651_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio622651/playlist_3";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.playbackOrder = this.getEffectiveShuffleMode();
		playlistBuilder.repeatMode = this.getEffectiveRepeatMode();
		playlistBuilder.id = this.getClass().getName();

		Audio622651_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		expandIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622651_track_files);
		expandIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622651_track_titles);
		expandIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622651_track_descriptions);
		expandIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622651_track_types);
		expandIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		expandIntent.putExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshAction();
	}

	private LocalBroadcastManager broadcastManager;

	private static final String SCROLL_POSITION = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	/**
	 * Scrolls to the stored first fully visible row; 0 when nothing is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			int index = 0;

			index = preferences.getInt(SCROLL_POSITION, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state and current index. Without a layout manager nothing is written.
	 */
	private void saveListPosition() {
		int listIndex = 0;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt(SCROLL_POSITION, listIndex);

					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Same as loadShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String token = prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(token);
		} else {
			return null;
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist, apply
	 * the stored modes, hand it to the service, redraw and update the indicators; only LOADED
	 * saves again. NOT_LOADED falls back to expanding from resources, and ERROR hides the spinner
	 * only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.norteto.ceramah.ustad.Audio622651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old local one; a service without a list also counts.
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getEffectiveShuffleMode();

				Playlist loadedPlaylist = Audio622651_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					// The loaded list, now carrying the stored modes, is saved back through the
					// manager.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerControls();

					// Refreshing controls after the swap restarts blinking if the service is
					// paused on this playlist.
					if (audioService != null && isServicePlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (timeBlinker != null) {
								timeBlinker.start();
							}
						}
					}
				}
			} else if ("com.norteto.ceramah.ustad.Audio622651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.norteto.ceramah.ustad.Audio622651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getEffectiveShuffleMode();

				Playlist loadedPlaylist = Audio622651_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hidden even when no playlist arrived, so the spinner never keeps spinning after
				// expansion ends.
				hideRefreshAction();
			} else if ("com.norteto.ceramah.ustad.Audio622651.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusToken = intent.getStringExtra("com.norteto.ceramah.ustad.PlaylistManager.extra.STATUS");
				if (statusToken != null) {
					// The status token must be a PlaylistStatus name, since valueOf throws for any
					// other string.
					PlaylistStatus status = PlaylistStatus.valueOf(statusToken);
					switch (status) {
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
}
