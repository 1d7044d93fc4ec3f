/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Each step sets a PlaylistStatus that is held in a field and
 * also committed to SharedPreferences, so other components can query progress through the static
 * readStatus helpers. A CANCEL intent is handled in onStartCommand on the main thread, which flags
 * the service and cancels the current file or expander while the worker may still be busy; the
 * volatile fields carry this across threads. The loaded or expanded playlist lives in a static
 * field that EXPAND and SAVE read, so a successful LOAD or a setCurrentPlaylist call must come
 * before them.
 */
package com.tordenor.hoteltransylvania33song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio363011_PlaylistManager extends IntentService
{
    /**
     * Action names are built from getActionPrefix(), so senders must use the same prefix for their
     * intents to match.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String EXTRA_FILENAME = "com.tordenor.hoteltransylvania33song.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.tordenor.hoteltransylvania33song.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.tordenor.hoteltransylvania33song.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tordenor.hoteltransylvania33song.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tordenor.hoteltransylvania33song.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tordenor.hoteltransylvania33song.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.tordenor.hoteltransylvania33song.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.tordenor.hoteltransylvania33song.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.tordenor.hoteltransylvania33song.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREFS_NAME = "com.tordenor.hoteltransylvania33song.Audio363011.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Static, so the playlist outlives a destroyed service instance; it is replaced by
     * broadcastLoaded, broadcastExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onDestroy,
     * hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by onStartCommand on a CANCEL intent; this class never clears it.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save so that a cancel targets the file currently being read or
     * written.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio363011_PlaylistManager()
    {
        super("Audio363011_PlaylistManager");
        // This initial value is only in memory; nothing is persisted until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, unlike an intent without the
     * extra, which gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio363011_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only on FRESH, after AudioService has been told; on NOT_FOUND, STALE,
     * ERROR_LOADING or an empty read it returns null with the status already set.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
    {
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        try
        {
            // The time is taken before the read, so a slow read doesn't count toward the file's
            // age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, playlistFilename);
            // A failed read is ERROR_LOADING. A load cancelled before a list was read leaves the
            // status as the caller set it and is reported as CANCELLED_LOADING by onHandleIntent.
            if ((playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) ||
                (playlistFile.isEmpty())) {
                if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = now - playlistFile.lastModified;
            // Example: with the one-day default (86400000 ms) a file modified two days ago has age
            // 172800000 and is STALE; a negative age, meaning a modification time in the future,
            // is STALE too.
            if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
        // EXPAND passes the freshly expanded result and SAVE passes currentPlaylist; a null
        // playlist or a null or empty filename fails at once with ERROR_SAVING.
        if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        try
        {
            // State goes WRITING, then WRITTEN or FAILED. onDestroy leaves the file untouched
            // while status is SAVING.
            playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
            DataOutputStream out = null;
            try
            {
                // openFileOutput with MODE_PRIVATE writes into the app's private files directory
                // and replaces any existing content of that name.
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFilename, MODE_PRIVATE)));
                playlistFile.write(out);
                playlistFile.state = Playlist.PlaylistFile.FileState.WRITTEN;
            }
            catch (IOException e)
            {
                // The state records the failure before the exception is rethrown to the outer
                // catch, which sets ERROR_SAVING and broadcasts the error.
                playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                throw e;
            }
            finally
            {
                // Flush runs in a try and close in its finally, so the stream is closed even when
                // flushing throws; either exception reaches the outer catch.
                if (out != null)
                {
                    try
                    {
                        out.flush();
                    }
                    finally
                    {
                        out.close();
                    }
                }
            }
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * The status extra is the current status name, so callers set the failure status before
     * calling this; filename and id extras are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit() writes synchronously on the calling thread, so once this returns readStatus in any
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((settings != null) && (settings.contains(PREF_STATUS))) {
            // With nothing stored the result is UNKNOWN; a stored name that is not a
            // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // These helpers read the persisted value, so they reflect the last status committed by any
        // instance, including one already destroyed.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix()
    {
        return "com.tordenor.hoteltransylvania33song.Audio363011.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled; onCreate runs before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A file that is saving is not marked cancelled here. A pending or running expander is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            // Only in-progress READING or WRITING states are overwritten, so finished states such
            // as WRITTEN or FAILED are kept.
            if ((playlistFile != null) &&
                ((playlistFile.state == Playlist.PlaylistFile.FileState.READING) ||
                 (playlistFile.state == Playlist.PlaylistFile.FileState.WRITING))) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if ((playlistExpander != null) &&
            ((playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) ||
             (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is committed before validation so isLoadingOrExpanding reports true for the
            // whole read.
            setStatus(PlaylistStatus.LOADING);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is one day.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if ((playlistFilename == null) || ("".equals(playlistFilename)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            Playlist result = loadPlaylist(playlistFilename, maxAgeMillisecs);
            // A load cancelled before a list was read counts as cancelled, not as not-loaded.
            // cancelled and the expander remain from earlier intents handled by the same instance.
            if ((cancelled) ||
                ((playlistFile != null) && (playlistFile.isEmpty())) ||
                ((playlistExpander != null) && (playlistExpander.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
            }
            else
            {
                // A null result without cancellation becomes NOT_LOADED carrying the status, which
                // lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
                if (result != null) {
                    broadcastLoaded(playlistFilename, result);
                }
                else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from the current static playlist; without one it fails with
            // ERROR_EXPANDING and no id.
            Playlist src = getCurrentPlaylist();
            if (src == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = src.id;
            Playlist result = null;
            // Each of the four array resource ids must be supplied; 0 is not a valid resource id,
            // and getStringArray throws Resources.NotFoundException for an id it can't resolve.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the "" test, and savePlaylist then rejects it with
            // ERROR_SAVING after the expansion has already been broadcast.
            boolean doSave = (!"".equals(playlistFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            }
            else
            {
                Resources res = getResources();
                if (res != null)
                {
                    // The expander is stored in the field before expand() runs so that a CANCEL
                    // handled in onStartCommand can cancel it mid-run.
                    playlistExpander = new Playlist.PlaylistExpander(src.id, src.name);
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // The folder and filters are copied so the expanded playlist keeps the
                    // source's settings.
                    playlistExpander.folder = src.folder;
                    playlistExpander.filterA = src.filterA;
                    playlistExpander.filterB = src.filterB;
                    playlistExpander.filterC = src.filterC;
                    result = playlistExpander.withResources(files, titles, descriptions, trackTypes).expand();
                }
            }
            // Checked after expand(): a cancel that arrives during expansion wins over any result
            // it produced.
            if ((playlistExpander != null) && (playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            }
            else
            {
                if (result != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist; broadcastExpanded then makes the
                    // result the current playlist, and the save below writes that result directly.
                    AudioService.onPlaylistExpanded(src);
                    broadcastExpanded(result);
                    if (doSave) {
                        savePlaylist(result, playlistFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // SAVING is set here before the filename is read, and savePlaylist sets it again once
            // its arguments pass validation.
            setStatus(PlaylistStatus.SAVING);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, playlistFilename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier intent is still being handled on the worker thread.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without a start id stops the service even with intents still queued, and
            // onDestroy then applies its own cancellation.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastLoaded(String playlistFilename, Playlist playlist)
    {
        if (playlist == null) {
            return;
        }
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending so receivers calling getCurrentPlaylist get the
        // playlist just loaded.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist == null) {
            return;
        }
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        // Unlike the loaded broadcast, this one carries only the playlist id and no filename.
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }
}
