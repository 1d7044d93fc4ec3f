/*
 * Runs one MediaPlayer for the current track of a Playlist and drives it from start intents and a
 * bound client. A PLAY for a list the service does not hold waits: it fires the list's load
 * PendingIntent, remembers the id and index, and plays once a playlist manager calls
 * onPlaylistLoaded, which hops to the main thread through the handler. Every state change goes
 * through setState, which mirrors the state into the list and broadcasts it, and track changes,
 * errors and seeks are broadcast too. The static instance and loadedPlaylist are shared with the
 * playlist managers.
 */
package com.tordenor.hoteltransylvania33song;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of the playlist it is given with a MediaPlayer: asset tracks from the app's
 * assets, every other track from its uri. Clients bind for the getters and send PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS intents; every change is broadcast through LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * A track moves from Stopped to Preparing and then to Playing or Paused; a stop, the list's
     * end or an error returns it to Stopped.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.tordenor.hoteltransylvania33song.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * Position in ms at which the next track that is started begins.
     */
    int startPosition;

    /**
     * The running service, so a playlist manager can hand it a list it loaded.
     */
    private static AudioService instance;
    /**
     * The last list a manager loaded, kept so a later PLAY for the same id starts without loading
     * again; onPlaylistExpanded clears it.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so work posted from a manager's thread runs where the player and
     * fields are used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean autoPlay;
    /**
     * Id of the list a PLAY is waiting for, or null, with waitingIndex holding the track it asked
     * for.
     */
    private String waitingPlaylistId;
    private int waitingIndex = -1;

    /**
     * Called by a playlist manager with a list it loaded: a PLAY that waits for that list plays
     * now. Runs on the manager's worker, so the list is handed over on the main thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Stored even when no service is running, so a PLAY that arrives later finds the list
        // here.
        loadedPlaylist = playlist;
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // playWaiting compares the list with waitingPlaylistId, so a list nobody waits
                    // for only updates loadedPlaylist.
                    service.playWaiting(playlist);
                }
            });
        }
    }

    /**
     * Called by a playlist manager after expanding the list src stands for: a loaded copy of that
     * list is out of date from now on.
     */
    static void onPlaylistExpanded(Playlist src) {
        if (loadedPlaylist != null && loadedPlaylist.isSameAs(src)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Only a matching instance is cleared, so a newer one is never dropped.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this service so that a bound client can call the getters and setters directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Defaults to -1 when absent, which play() treats as resume or current track.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // A PLAY for another list waits until that list is loaded; see onPlaylistLoaded().
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // For example, holding list "A" and asked for "B": a loaded copy of B is switched
                // to at once; otherwise the request is parked and B's load intent is sent.
                if (loadedPlaylist != null && playlistId.equals(loadedPlaylist.id)) {
                    setPlaylist(loadedPlaylist);
                } else {
                    waitingPlaylistId = playlistId;
                    waitingIndex = index;
                    PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                    // Without a load intent the request stays parked until some manager reports
                    // that list.
                    if (load != null) {
                        try {
                            load.send();
                        } catch (PendingIntent.CanceledException e) {
                            // A cancelled load can never answer, so the wait is dropped.
                            waitingPlaylistId = null;
                        }
                    }
                    return START_NOT_STICKY;
                }
            }
            play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while Preparing is ignored, so the track still starts once it is ready.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL marks a user's skip, as against the AUTOMATIC advance at a track's end.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceType.MANUAL)) {
                playMoved();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                playMoved();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * While stopped, a next or previous only moves the list's current track; the state goes out
     * again so the activity redraws its rows.
     */
    private void playMoved() {
        if (state == PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        } else {
            // From Preparing, Playing or Paused the new current track starts at once, so a skip
            // while paused resumes playback.
            startTrack(playlist.getCurrentItem());
        }
    }

    private void playWaiting(Playlist loaded) {
        if (loaded.id != null && loaded.id.equals(waitingPlaylistId)) {
            waitingPlaylistId = null;
            setPlaylist(loaded);
            play(waitingIndex);
        }
    }

    /**
     * A paused track resumes when index is -1 or its own index. An index outside the list plays
     * the current track, or the first in play order when there is none.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // For example, paused on track 2: PLAY with -1 or 2 resumes, while PLAY with 4 starts
        // track 4 from its beginning.
        if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // On a three-track list, index 7 falls back to the current track; with no current track
        // moveToNext picks the first in play order, and when it cannot move nothing plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                if (!playlist.moveToNext(Playlist.AdvanceType.MANUAL)) {
                    return;
                }
                index = playlist.getCurrentIndex();
            }
        }
        playlist.setCurrentIndex(index);
        startTrack(playlist.getItem(index));
    }

    private void startTrack(AudioItem item) {
        // Only one MediaPlayer exists at a time, so the old one is released before a new one is
        // made.
        releasePlayer();
        currentItem = item;
        // The state must leave Stopped before the text below is built, because getNowPlayingText
        // reports no_track while stopped.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks are opened relative to the playlist's folder.
                AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation runs off the calling thread and ends in onPrepared or onError.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to open or set the source stops playback and is reported the same way as a
            // player error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A startPosition of 0 or less starts the track at its beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the list decides what comes next from its repeat and shuffle modes.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A false return means the list has nothing more to play, so the player is released and
        // the state becomes Stopped.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the list.
        return true;
    }

    /**
     * STOPPED goes out before the ERROR, so the message stays on the activity's title.
     */
    private void fail() {
        // Read before release and used for the message; it is always set once a player exists,
        // since startTrack assigns it first.
        AudioItem item = currentItem;
        releasePlayer();
        setState(PlaybackState.Stopped);
        // An untitled track is named by its uri in the message.
        String name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, name)));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the list's copy in step, so code that holds only the list can read the
            // player's state.
            playlist.playerState = newState;
        }
        // Sent even when the state is unchanged, which playMoved relies on to make the rows
        // redraw.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With autoplay on, a list handed over while stopped starts at its current track.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // For example, with autoplay on, the player stopped and a valid current index 3, track 3
        // starts; an invalid index or a playing or paused player only swaps the list.
        if (playlist != null && autoPlay && state == PlaybackState.Stopped && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    void seekTo(int millis) {
        // Only a prepared player can seek; in other states the call is ignored and nothing is
        // broadcast.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(millis);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a list the mode is dropped, and the getters below then report OFF and
            // SEQUENTIAL.
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean hasCurrentTrack() {
        // After a stop getCurrentItem still returns the last item, but this returns false.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * True when the current track comes over the network rather than from the app.
     */
    boolean isStreaming() {
        // URL, STREAM and PLAYLIST tracks all count, since only ASSET tracks are read from the
        // app.
        return hasCurrentTrack() && !currentItem.isAsset();
    }

    /**
     * Duration in ms, or -1 while no track is prepared.
     */
    int getDuration() {
        // Preparing and Stopped give -1, because the player is then unprepared or null.
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    /**
     * The current track's title (its uri when it has none), or no_track.
     */
    String getNowPlayingText() {
        if (!hasCurrentTrack()) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    String getPlayAction() {
        // These getters let clients build intents without knowing the action prefix.
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
