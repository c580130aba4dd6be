/*
 * Owns one MediaPlayer at a time and drives it through playTrack, the MediaPlayer callbacks and
 * moveOn; each state change is mirrored into the playlist and broadcast. Intents arrive through
 * onStartCommand on the main thread. The playlist managers reach the running instance through the
 * static field and post their hooks to the main looper, so the request fields are used on one
 * thread. Assets play from the app package; a remote item plays from a downloaded copy in the
 * shared cache when there is one, and is streamed otherwise.
 */
package com.norteto.ceramah.ustad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens start it with transport intents
 * (PLAY with TRACK_INDEX, PAUSE, STOP, NEXT, PREV) and bind to it through ServiceBinder to read its
 * state; it reports state, position, title and errors as local broadcasts and keeps a notification
 * in the foreground while a track is loaded. Repeat and shuffle are read from its playlist each
 * time it moves on. A PLAY naming a playlist it does not hold has that playlist's manager load it
 * first; the managers' static hooks then hand it over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state; the constant names are sent in broadcasts and parsed with valueOf. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.norteto.ceramah.ustad.audio.action.";
    private static final String BROADCAST = "com.norteto.ceramah.ustad.broadcast.";
    private static final String EXTRA = "com.norteto.ceramah.ustad.extra.";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * Reused for every state, so each change replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;
    // The cache file every screen makes current when it binds AudioCacheService.
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the managers' hooks; written on the main thread only. */
    private static volatile AudioService instance;

    /**
     * Position in ms the next prepared track starts at when setAutoStart(true) asked for it; both
     * are used once. A seek that arrives while a track is still preparing is kept here.
     */
    public int startIndex;
    private boolean autoStart;

    // Read by the screens' background tasks as well, hence volatile.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    /**
     * Replaced for every track. The callbacks compare against it to ignore events from a released
     * player.
     */
    private MediaPlayer player;
    /**
     * -1 means unknown. onPrepared sets it from getDuration, which is not positive for live
     * streams.
     */
    private int duration = -1;
    /**
     * Echoed in every STATE_CHANGED broadcast; it is 0 when a PLAY carries no PLAYER_TYPE.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    // A PLAY waiting for its playlist to be loaded by the playlist manager.
    private String requestedPlaylistId;
    /**
     * A non-null requestedPlaylistId marks a pending request. dropRequest clears it together with
     * the load intent and the error receiver.
     */
    private int requestedTrackIndex;
    private PendingIntent requestedLoadIntent;
    private BroadcastReceiver managerErrorReceiver;

    /**
     * Called by the playlist managers on their worker thread each time a playlist file is read;
     * plays the track a PLAY is waiting for when this is its playlist.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posting to the main looper puts the check and the playback on the thread that runs
        // onStartCommand, so a PLAY cannot change the request fields halfway through.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                if (service != null && service.isRequested(playlist)) {
                    int index = service.requestedTrackIndex;
                    // The request is cleared before playing, so a later load of the same playlist
                    // does not restart the track.
                    service.dropRequest();
                    service.setPlaylist(playlist);
                    service.playTrack(index);
                }
            }
        });
    }

    /**
     * Called by the playlist managers with the seed of an expansion (its id, not its tracks). A
     * PLAY waiting for that playlist loads it again: the manager saves the expansion before it
     * takes the next intent, so the load reads the new tracks.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                if (service != null && service.isRequested(playlist)) {
                    // Sends the same pending intent again. The request stays active, so the next
                    // onPlaylistLoaded for this id plays the track.
                    service.sendLoadRequest();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any command arrives, so the hooks can find this instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        dropRequest();
        releasePlayer();
        stopForeground(true);
        // Cleared only while it still points here, so a newer instance is not lost.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Binding (with START, or with the PLAY a screen also starts) only hands out the service. */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind call; binding itself never starts playback.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            moveOn(Playlist.AdvanceReason.MANUAL);
        } else if (getPrevAction().equals(action)) {
            // -1 means there is nothing to go back to. Otherwise the track played is the
            // playlist's current index after the call.
            if (playlist != null && playlist.previous() != -1) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed the service is not restarted, so a lost
        // command is not replayed.
        return START_NOT_STICKY;
    }

    /**
     * PLAY resumes the paused track when it names no other one, leaves the track it is already
     * on alone, and otherwise plays TRACK_INDEX (the first track for -1).
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Any earlier pending request is cancelled first, so the newest PLAY always wins.
        dropRequest();
        // A PLAY for another playlist, or one arriving with none loaded, waits for the manager;
        // its index is applied later in onPlaylistLoaded.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent, playlistId, index);
            return;
        }
        if (playlist == null) {
            return;
        }
        // Index -1 means whatever is current, which counts as the same track. Paused on track 2, a
        // PLAY with index 2 resumes and index 5 starts track 5 from the beginning. While Playing
        // or Preparing, a PLAY for the same track does nothing.
        boolean sameTrack = index == -1 || AudioItem.areSameTrack(playlist.getItem(index), currentItem);
        if (state == PlaybackState.Paused && sameTrack) {
            // Paused is reached only from Playing through pause(), so a prepared player exists
            // here.
            player.start();
            setState(PlaybackState.Playing);
        } else if (state == PlaybackState.Stopped || !sameTrack) {
            // Math.max turns -1 into the first track when nothing is loaded.
            playTrack(Math.max(index, 0));
        }
    }

    /** Has the playlist's manager load it; the hooks then play the track. */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        requestedPlaylistId = playlistId;
        requestedTrackIndex = index;
        // The screen supplies the pending intent that makes its manager load the playlist. Without
        // one the request fails at once in sendLoadRequest.
        requestedLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (prefix != null) {
            // Listens for the manager's ERROR broadcast under its prefix and cancels the pending
            // request on any such broadcast.
            managerErrorReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    dropRequest();
                    sendError(getString(R.string.audio_service_playlist_not_loaded));
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerErrorReceiver, filter);
        }
        sendLoadRequest();
    }

    private void sendLoadRequest() {
        try {
            if (requestedLoadIntent == null) {
                // A missing intent goes down the same failure path as a cancelled one.
                throw new PendingIntent.CanceledException();
            }
            requestedLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            dropRequest();
            sendError(getString(R.string.audio_service_playlist_not_loaded));
        }
    }

    private boolean isRequested(Playlist loaded) {
        return loaded != null && requestedPlaylistId != null && requestedPlaylistId.equals(loaded.id);
    }

    /**
     * unregisterReceiver is called only when a receiver was registered, so dropRequest may run any
     * number of times.
     */
    private void dropRequest() {
        requestedPlaylistId = null;
        requestedLoadIntent = null;
        if (managerErrorReceiver != null) {
            broadcastManager.unregisterReceiver(managerErrorReceiver);
            managerErrorReceiver = null;
        }
    }

    /** True when the shared cache holds a downloaded copy of uri whose file is on disk. */
    private static boolean isCachedLocally(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // All three must hold: the map is registered, the entry is marked downloaded, and the file
        // still exists. Otherwise the track is streamed.
        return cache != null && cache.isDownloaded(uri) && new File(cache.getFilePath(uri)).exists();
    }

    /** Makes the track at index current and prepares it; Playing follows in onPrepared. */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released before anything changes, so its late callbacks fail the mp ==
        // player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        duration = -1;
        streaming = item.isRemote();
        // TRACK_CHANGED, then the title, then Preparing are broadcast in that order.
        Intent changed = new Intent(BROADCAST + "TRACK_CHANGED");
        changed.putExtra(EXTRA + "TRACK_INDEX", index);
        send(changed);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder when it has one: folder
                // "audio" and uri "a.mp3" open "audio/a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps what it needs once setDataSource returns, so the descriptor can
                // be closed here.
                fd.close();
            } else if (isCachedLocally(item.uri)) {
                // A downloaded copy in the screens' shared cache plays instead of the stream.
                streaming = false;
                player.setDataSource(AudioCacheService.getCache(CACHE_FILE).getFilePath(item.uri));
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open or hand over the source stops playback and reports the title.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player that was replaced while it was preparing.
        if (mp != player) {
            return;
        }
        int length = mp.getDuration();
        // A getDuration of 0 or less, as for live streams, is stored as -1.
        duration = length > 0 ? length : -1;
        // The kept position is applied only when both values were set. Both are then reset, so a
        // later track starts at 0.
        if (autoStart && startIndex > 0) {
            mp.seekTo(startIndex);
        }
        startIndex = 0;
        autoStart = false;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            moveOn(Playlist.AdvanceReason.COMPLETED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    /** The playlist picks the next track by its repeat mode and order; none left stops. */
    private void moveOn(Playlist.AdvanceReason reason) {
        if (playlist == null) {
            return;
        }
        int next = playlist.advance(reason);
        // -1 from advance ends playback, and the service stops itself.
        if (next != -1) {
            playTrack(next);
        } else {
            stop();
        }
    }

    private void pause() {
        // Ignored unless Playing, so a pause during Preparing is lost.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        dropRequest();
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        // Ends the started state; the service is destroyed once no screen is bound to it.
        stopSelf();
    }

    /** Stops with ERROR sent after Stopped, since the screens blank their title on Stopped. */
    private void fail() {
        AudioItem item = currentItem;
        stop();
        sendError(getString(R.string.audio_service_cannot_play, item != null ? item.title : ""));
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The playlist carries the state too, so a screen sharing it shows it. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        send(intent);
        // Stopped removes the notification. Every other state posts it again, so its title and
        // play/pause button match the state.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Track title, the play or pause button and stop; a tap opens the playlist's screen. */
    private Notification buildNotification() {
        // Creating a channel that already exists only updates its name, so this can run on every
        // rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // FLAG_IMMUTABLE exists only from API 23. FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing pending intent with the same request code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // A paused notification can be swiped away; in every other state it is ongoing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.audio_service_notification)
                .setContentTitle(getTrackTitle())
                .setOngoing(state != PlaybackState.Paused);
        Playlist list = playlist;
        if (list != null && list.id != null) {
            // The playlist id is the owning screen's class name.
            Intent open = new Intent().setClassName(this, list.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
            builder.setContentText(list.name);
        }
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_service_play), serviceIntent(getPlayAction(), flags));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_service_pause), serviceIntent(getPauseAction(), flags));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_service_stop), serviceIntent(getStopAction(), flags));
        return builder.build();
    }

    private PendingIntent serviceIntent(String action, int flags) {
        // Each action gets its own request code from its hash, and the intents also differ by
        // action.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class), flags);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    /** A restored start position is used only after this is set to true. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list without touching playback: the track playing goes on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        // Reads the volatile field once, so a concurrent stop cannot null it between the checks.
        AudioItem item = currentItem;
        return item != null && item.title != null ? item.title : "";
    }

    /** Position in ms, -1 while no track is prepared. */
    public int getPosition() {
        // -1 during Preparing and Stopped, when the player is either absent or not yet ready.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, -1 while unknown (before preparing, and for live streams). */
    public int getDuration() {
        return duration;
    }

    /** Seeks the prepared track; while it prepares, the position is kept for when it is ready. */
    public void seekTo(int ms) {
        // A seek while Stopped is dropped.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(ms);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        } else if (state == PlaybackState.Preparing) {
            // Kept for onPrepared, which seeks before it starts the player.
            startIndex = ms;
            autoStart = true;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes over the network rather than from the app's own files. */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Read once into a local, since setPlaylist may swap the field.
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null) {
            // Takes effect at the next moveOn, since the playlist is consulted each time a track
            // ends or NEXT arrives.
            list.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist list = playlist;
        return list != null ? list.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }
}
