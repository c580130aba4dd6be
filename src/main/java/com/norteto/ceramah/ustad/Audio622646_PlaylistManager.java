/*
 * Loads, expands and saves the app's audio playlist on the IntentService worker thread and reports
 * each outcome through local broadcasts. Callers send a load, expand or save action;
 * onHandleIntent dispatches it to loadPlaylist, the expand branch or savePlaylist. Each step
 * records progress with setStatus, which keeps a volatile field and also persists the value to
 * SharedPreferences so the static getStatus helpers can read it from any context. The static
 * currentPlaylist is shared state: expand and save read it, and a successful load or expand
 * replaces it. A cancel action is handled in onStartCommand on the main thread, which flags the
 * running store or builder so the worker discards its result.
 */
package com.norteto.ceramah.ustad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622646_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix, while extras use the separate
	 * EXTRA_PREFIX.
	 */
	public static String getActionPrefix() {
		return "com.norteto.ceramah.ustad.Audio622646.PlaylistManager.";
	}

	static final String AUDIO_CLASS = "com.norteto.ceramah.ustad.Audio622646";
	/**
	 * Used as the SharedPreferences file name that holds the persisted status under STATUS_KEY.
	 */
	static final String PLAYLIST_MANAGER_CLASS = AUDIO_CLASS + ".PlaylistManager";
	static final String EXTRA_PREFIX = "com.norteto.ceramah.ustad.PlaylistManager.extra.";
	public static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	public static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives any single service instance; broadcastLoadSuccess,
	 * broadcastExpandSuccess and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string is parsed with valueOf,
	 * so it must be a constant name, which setStatus ensures by writing status.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper instance) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = instance.getSharedPreferences(PLAYLIST_MANAGER_CLASS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String sStatus = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				return PlaylistStatus.valueOf(sStatus);
			}
		}
		return defaultStatus;
	}

	static boolean isExpanding(ContextWrapper instance) {
		return getStatus(instance) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper instance) {
		PlaylistStatus status = getStatus(instance);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper instance) {
		PlaylistStatus status = getStatus(instance);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
	 * maxAgeMillis > 0. An intent without this extra would instead get the one-day default in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio622646_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The store is kept in the loader field so that onStartCommand and onDestroy can cancel it
	 * from the main thread. If the store ends up cancelled or failed after open, the method
	 * returns null without changing the status, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist newPlaylist = null;
		PlaylistStatus status;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = currentTime - loader.timestamp;
					// The file is too old when its age exceeds the limit, or when its timestamp
					// lies in the future. For example, with a one-day limit of 86,400,000 ms, a
					// file written two days ago has an age of 172,800,000 ms, so the status
					// becomes STALE and null is returned without reading the file.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return newPlaylist;
					}
					newPlaylist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the new playlist before onHandleIntent broadcasts
					// the load.
					AudioService.onPlaylistLoaded(newPlaylist);
				}
				return newPlaylist;
			} catch (FileNotFoundException fnfe) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(status);

		}
		return newPlaylist;
	}

	/**
	 * A null playlist, or a null or empty file name, skips the write and is reported as
	 * ERROR_SAVING. So is an IOException during the write. Only a completed write sets SAVED and
	 * sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		Boolean success = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.write(this, fileName);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker. broadcastError reads this field, so setStatus must be called before it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only onStartCommand sets this flag, and the shown code never clears it. Once it is set,
	 * later load and expand requests handled by this instance report cancellation.
	 */
	private volatile boolean cancelled;

	public Audio622646_PlaylistManager() {
		super("Audio622646_PlaylistManager");
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_CLASS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so once setStatus returns, getStatus on another
				// thread already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * A local broadcast manager, used to send local broadcast messages,
	 * which are received only by the local application. This prevents
	 * other applications from intercepting these messages and thus doing
	 * things like making this application crash.
	 */
	private LocalBroadcastManager broadcaster;

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(PLAYLIST_SAVED_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is not marked cancelled here, so a write in progress is left
		// alone. A pending or running builder is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind the queued work. The intent is still passed to super and
		// later reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty file name is reported as ERROR_LOADING without touching any
				// store.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Do not send the loaded data if loading or expanding
					// was cancelled in the meantime.
					boolean doCancel = cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled());
					// Cancellation takes precedence over a playlist that was in fact loaded, so no
					// load broadcast is sent.
					if (doCancel) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						broadcastLoadSuccess(fileName, playlist);
					} else {
						// A null result without cancellation leaves the status as STALE, NOT_FOUND
						// or ERROR_LOADING, or as LOADING if the store failed silently. Receivers
						// can tell these cases apart through the EXTRA_STATUS extra.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Put the status code in the Intent
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String currentPlaylistId = currentPlaylist.id;
					// Callers must supply all four array resource ids. The default of 0 is not a
					// valid resource id, so getStringArray would throw.
					int fileListResID = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int titleListResID = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int descriptionListResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypeListResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off. A null name still enables it, and
					// savePlaylist then reports ERROR_SAVING. For example, saveAfterExpanding is
					// true with a null name, and the expansion succeeds but the save fails.
					boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
									currentPlaylist.name);
							if (expander != null) {
								String[] fileList = res.getStringArray(fileListResID);
								String[] titleList = res.getStringArray(titleListResID);
								String[] descriptionList = res.getStringArray(descriptionListResID);
								String[] trackTypeList = res.getStringArray(trackTypeListResID);
								// Copying the playback state lets the expanded playlist resume at
								// the same track, position, repeat mode and shuffle setting.
								expander.currentTrackIndex = currentPlaylist.currentTrackIndex;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.currentPosition = currentPlaylist.currentPosition;
								expander.shuffle = currentPlaylist.shuffle;
								newPlaylist = expander.addTracks(fileList, titleList, descriptionList,
										trackTypeList).build();
							}
						}
					}
					// If no longer expanding (due to cancellation), do
					// not send any info to callers.
					if (!(expander != null && expander.isCancelled())) {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// This receives the pre-expansion playlist object, because the static
							// currentPlaylist is replaced only inside broadcastExpandSuccess,
							// which runs next.
							AudioService.onPlaylistExpanded(currentPlaylist);
							broadcastExpandSuccess(newPlaylist);
							// The save runs after the expanded broadcast, so receivers learn of
							// the expansion even if the save later fails.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// No playlist has been loaded or set yet, so there is nothing to expand and no
					// playlist id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * The static playlist is replaced before the broadcast is sent, so receivers that call
	 * getCurrentPlaylist see the expanded one.
	 */
	private void broadcastExpandSuccess(Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(PLAYLIST_EXPANDED_ACTION);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = newPlaylist;
			localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcaster.sendBroadcast(localIntent);
		}
	}

	private void broadcastLoadSuccess(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(PLAYLIST_LOADED_ACTION);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before the broadcast for the same reason, so receivers
			// find the loaded playlist through getCurrentPlaylist.
			currentPlaylist = playlist;
			// Passes the filename and playlist ID back in an extended
			// data field.
			localIntent.putExtra(EXTRA_FILENAME, filename);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			// Broadcasts the Intent to receivers in this application.
			broadcaster.sendBroadcast(localIntent);
		}
	}
}
