/*
 * Runs playlist jobs (load from disk, expand with tracks from string-array resources, save to
 * disk) one at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. Every step writes its status both to a field and to private SharedPreferences, so
 * other components can ask, using only a context, whether loading, expanding or saving is under
 * way. The loaded or expanded playlist is kept in a static field that callers read and replace
 * through the static accessors. A cancel intent takes effect immediately in onStartCommand by
 * flagging the service and cancelling the active store or builder, which the worker then sees once
 * its current step returns.
 */
package com.norteto.ceramah.ustad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622651_PlaylistManager extends IntentService {

	/**
	 * Used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_DISK_AGE_MILLISECS = 24 * 3600 * 1000L;
	private static final String ACTION_ = "com.norteto.ceramah.ustad.Audio622651.PlaylistManager.action.";
	public static final String ACTION_LOAD = ACTION_ + "LOAD";
	public static final String ACTION_EXPAND = ACTION_ + "EXPAND";
	public static final String ACTION_SAVE = ACTION_ + "SAVE";
	public static final String ACTION_CANCEL = ACTION_ + "CANCEL";

	private static final String PREFERENCES_NAME = "com.norteto.ceramah.ustad.Audio622651.PlaylistManager";
	private static final String STATUS_PREFERENCE_KEY = "STATUS";

	private static final String BROADCAST_ = "com.norteto.ceramah.ustad.Audio622651.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_ + "ERROR";

	static final String EXTRA_ = "com.norteto.ceramah.ustad.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_ + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_ + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";

	/**
	 * Static, so it is shared by every instance of the service and by callers of the static
	 * accessors, and it lasts for the life of the process rather than the service.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;

	static Intent createLoadIntent(Context context, String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context, Audio622651_PlaylistManager.class);
		result.putExtra(Audio622651_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		result.putExtra(Audio622651_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A missing preferences file or key yields UNKNOWN; otherwise the stored enum name is mapped
	 * back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preference = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preference != null && preference.contains(STATUS_PREFERENCE_KEY)) {
			final String statusAsStr = preference.getString(STATUS_PREFERENCE_KEY,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusAsStr);
		}
		return result;
	}

	/**
	 * Strips "action." so that, for example, the result is
	 * "com.norteto.ceramah.ustad.Audio622651.PlaylistManager.".
	 */
	public static String getActionPrefix() {
		return ACTION_.substring(0, ACTION_.length() - "action.".length());
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio622651_PlaylistManager() {
		super("Audio622651_PlaylistManager");
	}

	/**
	 * Returns null unless the file opens without cancellation or failure and is young enough. The
	 * status left behind (FRESH, STALE, NOT_FOUND or ERROR_LOADING) tells the caller why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The age is measured from just before opening, so the time spent opening does not
				// make the file look older.
				long startMillisecs = System.currentTimeMillis();
				store.open(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					long ageMilliSecs = startMillisecs - store.timestamp;
					// A maximum age of zero or less accepts a file of any age. With a limit, a
					// negative age (a timestamp in the future) counts as stale. For example,
					// with the 86,400,000 ms default, a file 25 hours old is STALE and null is
					// returned.
					if (maxAgeMillisecs <= 0l || (ageMilliSecs >= 0l && ageMilliSecs <= maxAgeMillisecs)) {
						result = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is writing under SAVING is not cancelled, so a save already in progress is
		// allowed to finish.
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_DISK_AGE_MILLISECS);

				// A null or empty filename is reported as ERROR_LOADING and the store is never
				// opened.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// A cancellation that arrives during loading turns any result into a
					// CANCELLED_LOADING error broadcast, even when a playlist was read.
					if (cancelled || (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// publish results
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is assigned before sending, so receivers that
								// call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the miss to receivers, for example STALE or
							// NOT_FOUND.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied to a local so that a concurrent setCurrentPlaylist
				// cannot swap the playlist partway through expansion.
				final Playlist currentLocalPlaylist = currentPlaylist;
				Playlist expandedLocalPlaylist = null;
				String playlistId = null;
				if (currentLocalPlaylist != null) {
					playlistId = currentLocalPlaylist.id;
					Resources resources = null;
					// Each id must name a string-array resource; getStringArray is called with all
					// four.
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the extra is true and the filename is not empty. A
					// null filename still reads the extra, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentLocalPlaylist.id);
						return;
					} else if (currentLocalPlaylist != null && (resources = getResources()) != null) {
						expander = new Playlist.PlaylistBuilder(currentLocalPlaylist.id, currentLocalPlaylist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(fileResId);
							final String[] titles = resources.getStringArray(titleResId);
							final String[] descriptions = resources.getStringArray(descriptionResId);
							final String[] trackTypes = resources.getStringArray(trackTypeResId);
							// The builder must start from the current playlist's arrays before
							// addTracks is called.
							expander.files = currentLocalPlaylist.files;
							expander.titles = currentLocalPlaylist.titles;
							expander.trackTypes = currentLocalPlaylist.trackTypes;
							expander.descriptions = currentLocalPlaylist.descriptions;
							expandedLocalPlaylist = expander.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
					}
					// A cancel that reaches the builder while tracks are being added results in
					// CANCELLED_EXPANDING instead of a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedLocalPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(currentLocalPlaylist);
							// publish results
							if (expandedLocalPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedLocalPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedLocalPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs after the expanded broadcast, so the persisted status
							// goes from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedLocalPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else{
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist holds at this moment; if it is null, the
				// result is an ERROR_SAVING broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist or a null or empty filename fails fast with ERROR_SAVING. Otherwise a new
	 * store wraps the playlist and replaces the store field, which is what onDestroy and a cancel
	 * act on.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store != null) {
				try {
					store.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field serves the broadcasts of this instance, and the preference serves the static
	 * readStatus checks.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS_PREFERENCE_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preference = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preference != null) {
			SharedPreferences.Editor editor = preference.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the worker moves on
				// and before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is always attached. The filename and playlist id are added only when
	 * they are non-null, so receivers must expect either one to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed to the superclass and queued; a cancel
		// then reaches onHandleIntent, which does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
