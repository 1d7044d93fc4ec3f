package com.tordenor.hoteltransylvania33song;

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
import android.content.res.Resources;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and is also passed to
 * PlaylistAdapter as both its item-click and its context-menu listener. Taps on rows therefore
 * reach onItemClick and playTrackAt, and long presses reach onContextMenu, where the menu item id
 * carries the row's track index back to onContextItemSelected.
 */
public class Audio363011 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Stays -1 until onCreate searches the parent class list for this class; it also stays -1 when
     * the class is not listed. The share actions pass it to ActivityTitles.getTitle to build their
     * fallback text when no track text can be made.
     */
    int activityIndex = -1;

    /**
     * Starting value shared by the five feature flags below; each flag gates one entry of the
     * track context menu or the toolbar share item.
     */
    private static boolean defaultEnabled = true;

    /**
     * Set only by playerConnection once the bind completes, and set back to null in onDestroy.
     * Nearly every caller tests it for null, because the activity can run for some time before the
     * service connects.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection. While it is null, the cache actions fall back to starting
     * AudioCacheService with explicit DOWNLOAD or DELETE intents.
     */
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the adapter shows. It stays null on the expandable path until a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast arrives. When the service already holds a matching list,
     * onServiceConnected swaps in the service's instance, so that both sides then share one
     * object.
     */
    private Playlist playlist;

    /**
     * serviceBinding is set before bindService returns and is cleared only in onStop. Together
     * with serviceBound it keeps onStart from issuing a second bind while the first connection is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which rows onContextMenu adds, and onContextItemSelected checks them
     * again before acting, so turning a flag off hides the entry and also ignores a stale click on
     * it.
     */
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart registers
     * a receiver only when the field is null, and onStop unregisters it and clears the field, so a
     * receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These hold the ringtone request code (1 to 3) and the track index while the user passes
     * through the write-settings screen or the storage permission prompt. -1 in both means nothing
     * is waiting. Every deny, cancel or finished result resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The background cache reconciliation task, if one is running. onStop cancels it so that it
     * does not keep working for a stopped screen.
     */
    private CacheSyncTask syncTask;
    private AudioCacheListener cacheLoader;

    /**
     * Re-read from PodcastPreferences on every onStart, so a change made on another screen takes
     * effect when this one becomes visible again.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
     * refills it every time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * A single Toast is reused by showToast, so a quick series of mode changes replaces the
     * visible text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * accentColor and iconTint are overwritten by applyToolbarTheme, which onCreate calls, before
     * any indicator uses them; the literal is only a starting value.
     */
    private int accentColor = -536870913;
    private int iconTint = -536870913;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted onto the music_controls
     * layout.
     */
    private int controlsBackgroundColor;

    private static AndromoActivity.ParentHelper andromoHelper = new AndromoActivity.ParentHelper();

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" key; the helper decides
        // whether a parent screen can be navigated to.
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same class-name array that onCreate searches to compute activityIndex, so the two
        // must stay in the same order.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        // audio_main has to contain the recycler, music_controls stub, seekbar and ad layout ids
        // that onCreate and the other methods look up; the recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio363011_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen is handled here. It was opened from
        // requestWriteSettingsPermission with code 50, and every code still reaches super
        // afterwards.
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                // The result code is not used; the permission is checked directly. If the user
                // granted it, the remembered ringtone request continues to the storage permission
                // step with the same track. Otherwise the pending pair is cleared so that a later
                // result cannot act on it.
                if (canWriteSettings())
                {
                    // Both values must still be set. If the dialog flow has already cleared them,
                    // a late return from the settings screen starts nothing.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order here matters: the controls stub is inflated before the buttons are looked up,
        // the recycler and layout manager exist before any playlist is attached, and saved state
        // is restored before the code chooses how to load the playlist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio363011_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by the music_controls layout. With NO_ID the inflated root
            // keeps the id from its own layout, which onToolbarSwatchReady later finds as a
            // LinearLayout under R.id.music_controls.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are looked up lazily and cached. updatePlayPauseButtons uses the same
        // check, so whichever code runs first fills them.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id. A layout without one of these ids simply leaves that control unwired.
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The recycler's size does not depend on its contents, so item changes through
        // notifyDataSetChanged do not trigger a relayout of the list itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (activityIndex == -1)
        {
            // Position of this activity in the parent class list, or -1 when not listed
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            // The class name is matched as package name plus "." plus the entry. Example: entry
            // "Audio363011" matches when getPackageName() returns
            // "com.tordenor.hoteltransylvania33song".
            for (int i = 0; i < classNames.length; i++)
            {
                if (className.equals(prefix + classNames[i]))
                {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Becomes true when a track-info request was still in flight at save time. The playlist is
        // then reloaded with no age allowance, so the item being asked about is present again.
        boolean needRefreshPlaylist = false;
        if (savedInstanceState != null)
        {
            // Restores the track-info dialog contents and flags. The framework re-shows a managed
            // dialog after recreation, and onPrepareDialog rebuilds its fields from these values.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(PENDING_ITEM);
            needRefreshPlaylist = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The status line text is re-applied right away, so the title view does not come back
            // blank while the service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // progressStarted records a refresh spinner that was asked for before the menu
            // existed, and needRefresh decides whether the refresh menu item is kept at all.
            progressStarted = savedInstanceState.getBoolean(START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A track index asked for by the launching intent, or -1 for none. It is consumed
            // once, by refreshTrackList or onServiceConnected, whichever first finds both the
            // playlist and the service ready.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // On this screen the first track is not started automatically, so only an explicit
        // AUTOPLAY_TRACK causes playback on open.
        autoPlayFirst = false;
        // While the manager service is already loading or expanding, no second request is sent.
        // The broadcast from the running job fills the playlist, and the spinner is shown only
        // during an expansion.
        if (Audio363011_PlaylistManager.isLoadingOrExpanding(this))
        {
            // After recreation the expandable flags come from the bundle; on a fresh start they
            // are computed here. needRefresh mirrors expandability because only an expandable list
            // offers the refresh item.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            if (Audio363011_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }
        else
        {
            // An expandable playlist is loaded asynchronously from the saved JSON file, and
            // playlist stays null until the manager broadcasts its result.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefresh = true;
                // One day, or 0 when track info was showing or pending at save time.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if ((showingTrackInfo) || (needRefreshPlaylist))
                {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // A fixed playlist is built in place from the four parallel string arrays. The
                // name must match the one expandPlaylist uses, because isSameAs comparisons
                // between the activity's and the service's lists depend on it.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio363011/playlist_829696_702461_363011";
                builder.expandState = Playlist.Builder.ExpandState.EXPANDED;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio363011_track_files),
                        res.getStringArray(R.array.Audio363011_track_titles),
                        res.getStringArray(R.array.Audio363011_track_descriptions),
                        res.getStringArray(R.array.Audio363011_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Shuffle and repeat modes come from shared preferences rather than defaults, so
                // the list opens in the modes the user last chose.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Attaches the adapter now, because on this path no manager broadcast will arrive
                // to do it.
                refreshTrackList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Records the current rotation in lastRotation when a display is available; otherwise it
        // stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take the accent from the toolbar theme's text color, since
        // the toolbar swatch is not known yet.
        applyToolbarTheme(-1);
    }

    /**
     * Bundle keys for onSaveInstanceState and onCreate. The stored strings, not the constant
     * names, are what must stay stable; PENDING_ITEM for example stores under "GettingTrackInfo".
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PENDING_ITEM = "GettingTrackInfo";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";


    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on each start; nothing in this class writes it back.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding, so returning to the screen while a
        // connection is pending does not create a second connection.
        if ((!serviceBound) && (!serviceBinding))
        {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed. audioService stays null until
            // playerConnection's onServiceConnected runs later on the main thread.
            Intent intent = new Intent("com.tordenor.hoteltransylvania33song.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tordenor.hoteltransylvania33song.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers go through LocalBroadcastManager, so they hear only broadcasts sent
        // inside this app's process, and the service and playlist manager must send them the same
        // way.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.tordenor.hoteltransylvania33song.broadcast.STATE_CHANGED");
            filter.addAction("com.tordenor.hoteltransylvania33song.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tordenor.hoteltransylvania33song.broadcast.POSITION_CHANGED");
            filter.addAction("com.tordenor.hoteltransylvania33song.broadcast.TRACK_CHANGED");
            filter.addAction("com.tordenor.hoteltransylvania33song.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.tordenor.hoteltransylvania33song.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tordenor.hoteltransylvania33song.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.tordenor.hoteltransylvania33song.Audio363011.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tordenor.hoteltransylvania33song.Audio363011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tordenor.hoteltransylvania33song.Audio363011.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tordenor.hoteltransylvania33song.Audio363011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tordenor.hoteltransylvania33song.Audio363011.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Called before the service is connected, this disables the seek bar; onServiceConnected
        // calls it again once audioService is set.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved before the service is unbound, so the manager receives the current
        // order and modes. The save is skipped while the manager is saving or expanding, because
        // an expansion started here also asks it to save afterwards.
        if ((playlistExpandable) && (!Audio363011_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        // A running cache sync task is cancelled with interruption, and onPostExecute checks
        // isCancelled, so a late result does not redraw a stopped screen.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds only after a completed connection. Both flags are cleared so that the next
        // onStart binds afresh.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped, so the next setTrackTitle and
        // updateSeekBar look them up again. progressUpdater also stops rescheduling itself once
        // seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels an outstanding metadata fetch so its callback does not try to show a dialog on a
        // destroyed activity, and drops the pending item and service reference.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart. An EXPANDED status triggers a new
        // expansion, a SAVED status loads the file when it is under a day old, and any other
        // status leaves the current list alone.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio363011_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Writes the scroll position, player state and current track to this activity's own
        // preferences before the screen can be killed.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being carried across a configuration change; onPause sets the
        // flag false again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is stored only when a fetch is pending. A missing key restores as null, which
        // leaves needRefreshPlaylist false on recreation.
        if (pendingItem != null)
        {
            outState.putParcelable(PENDING_ITEM, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // Saves the dialog's current scroll offset, so the description text is reopened at the
        // same place after rotation.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS, progressStarted);
        outState.putBoolean(NEED_REFRESH, needRefresh);
        outState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code names the sound type, and the track comes from pendingTrackIndex
        // because the permission result does not carry it.
        switch (requestCode)
        {
            case REQUEST_RINGTONE_STORAGE:
            {
                // The grant array can be empty when the permission request was interrupted, so
                // both its length and the first entry are checked before the service is started.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_STORAGE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_STORAGE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending pair is cleared after every permission result, including codes handled by
        // the superclass, so one request starts at most one ringtone job.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time.
            // Both OK and cancel clear showingTrackInfo, which stops a later save from reopening
            // the dialog.
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case PROGRESS_DIALOG:
            {
                // An indeterminate progress dialog shown while metadata loads. onPrepareDialog
                // starts the actual fetch, so the fetch begins each time the dialog is shown.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and calls removeDialog, which discards the
                        // cached dialog so the next showDialog builds a new one through
                        // onCreateDialog.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Called by the framework before every showing, so the track-info fields and the progress
        // fetch are refreshed each time rather than only on creation.
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // The dialog is filled only when the fields are meant to be shown and the view was
                // inflated. Each optional field has a heading, a divider and a text view that
                // become visible together or disappear together.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title falls back to the track_has_no_title string
                        // instead of a blank line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    // The artist row appears only for a non-empty artist string; null and "" both
                    // hide the heading, divider and text.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null)
                            {
                                artistText.setVisibility(View.GONE);
                            }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    // The album, year and shoutcast blocks below follow the same rule as the
                    // artist block, each keyed on its own string being non-empty.
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    // The description block also restores the saved scroll offset, because it is
                    // the part that can be long enough to scroll.
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog has laid out the new
                                // text; scrolling before layout has no content height to move
                                // within.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case PROGRESS_DIALOG:
            {
                // Dispatches one of three fetches for the pending item. A live stream whose uri is
                // not marked bad uses HtmlFetchTask; a live stream already marked bad shows its
                // info at once with empty metadata; any other item reads tags from an asset file
                // or a URL.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // isNewHtml compares against lastBadHtml. A stream that returned nothing
                        // useful last time therefore skips the network request and goes straight
                        // to the basic dialog.
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;

                            HtmlFetchTask.Callback callback = new HtmlFetchTask.Callback()
                            {
                                @Override
                                public void onResult(StreamMetadata result)
                                {
                                    // An empty or null result is recorded as the last bad uri
                                    // before the dialog is shown, so the next request for the same
                                    // stream goes straight to the basic dialog.
                                    if ((result == null) || (result == StreamMetadata.empty()))
                                    {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public final void onError(String uri, int errorCode)
                                {
                                    // Only an unreadable page or no answer keeps the uri in
                                    // lastBadHtml. Other error codes leave it as it is, so the
                                    // stream is asked again.
                                    if ((errorCode == HtmlFetchTask.ERROR_UNREADABLE) || (errorCode == HtmlFetchTask.ERROR_NO_ANSWER))
                                    {
                                        lastBadHtml = uri;
                                    }
                                    // The task and pending item are cleared before the failure is
                                    // posted, so a save during the failure toast does not revive
                                    // the request.
                                    metadataTask = null;
                                    pendingItem = null;
                                    // The dialog removal and toast run through the handler, so
                                    // they happen on the thread that created it, which is the
                                    // activity's main thread.
                                    handler.post(new TrackInfoFailure(Audio363011.this));
                                }
                            };

                            HtmlFetchTask task = new HtmlFetchTask(callback);
                            // The task is stored before it starts so that onDestroy or the
                            // progress dialog's cancel can stop it.
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        TrackListener callback = new TrackInfoListener(this, item);

                        // Asset tracks are read through a file descriptor from the APK's assets;
                        // all other tracks are fetched by URL.
                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            metadataTask = task;
                            try
                            {
                                // The asset path joins the playlist folder and the file name. With
                                // folder "audio" and uri "a.mp3" it opens "audio/a.mp3"; with a
                                // null or empty folder it opens "a.mp3".
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                String path;
                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    path = folder + "/" + fileName;
                                }
                                else
                                {
                                    path = fileName;
                                }

                                // openFd throws when the asset is missing or cannot be opened as a
                                // descriptor, for example when it is stored compressed, and the
                                // catch below handles that.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            }
                            catch (IOException ex)
                            {
                                // On failure the task and pending item are cleared, and the
                                // progress dialog removal plus an error toast are posted to the
                                // handler.
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(PROGRESS_DIALOG);
                                            Toast.makeText(Audio363011.this, R.string.metadata_error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlMetadataTask task = new UrlMetadataTask(callback);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Without a pending item there is nothing to fetch, so the just-shown progress
                    // dialog is removed on the next handler turn and an error toast explains why.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(PROGRESS_DIALOG);
                                Toast.makeText(Audio363011.this, R.string.metadata_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is forced onto the toolbar with its icon; otherwise
        // it is removed from the inflated menu.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. If startRefreshProgress ran
        // before the menu was built, progressStarted is still true and the spinner is attached
        // now.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass's three-argument variant with false instead of the plain super
        // call.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entry that matches the stored shuffle mode. Any mode other than
        // SEQUENTIAL maps to the "on" entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (mode != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = sub.findItem(id);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat defaults to the "off" entry. ALL_TRACKS and ONE_TRACK pick their own
                // entries, and ONE_TRACK is the last case, so it needs no break.
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                    }
                }
                MenuItem modeItem = sub.findItem(id);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The scroll position and current track are saved first, because expanding
                // replaces the playlist and its adapter contents.
                savePlaybackPosition();
                expandPlaylist();
                consumed = true;
                break;
            }
            case R.id.goto_current_track:
            {
                // On this screen the go-to-current-track item only shows a toast saying there is
                // no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // The shuffle items leave consumed false, so after switching the mode the item is
                // also passed to super.onOptionsItemSelected.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat items act only when a playlist exists, and otherwise fall through to the
            // superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop is sent as an intent to the service class rather than a direct call, so
                    // the service handles it on its own start path.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            }
            case R.id.share:
            {
                Intent intent = null;
                String text = "";
                // Share text comes from the service when it has a current track. A title equal to
                // the no_track string is left out, and URL tracks add their uri after a space.
                // Example: now playing "Song" from a URL gives the listening_to text for "Song"
                // followed by the URL.
                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && (trackItem.isUrl()))
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text += trackItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem trackItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(trackItem);
                }
                // If nothing could be built, for instance when the service reports no usable title
                // and a non-URL track, the share text names this screen's title instead.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                consumed = true;
                break;
            }
        }
        if (!consumed)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio363011.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.tordenor.hoteltransylvania33song.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.tordenor.hoteltransylvania33song.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, Audio363011.this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio363011.this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this list, previous and next go to the service. Otherwise
                // only the local cursor moves and the list is redrawn to show the new current row.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio363011.this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio363011.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, Audio363011.this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio363011.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onContextMenu(ContextMenu menu, int id)
    {
        // The menu group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm,
        // 4 share) and the item id carries the track index that onContextItemSelected reads back.
        // Invalid indexes get no menu entries at all.
        if ((playlist != null) && (playlist.isValidIndex(id)))
        {
            AudioItem item = playlist.getItem(id);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony; notification and alarm
            // sounds do not need it.
            if ((ringtoneEnabled) && (hasTelephony()))
            {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 cannot be a track index, so such items go straight to the superclass.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // Each group that breaks out of this switch still ends at the final return true, so only
        // id -1 and unknown groups reach the superclass.
        switch (item.getGroupId())
        {
            case 1:
            {
                if (ringtoneEnabled)
                {
                    // On Android 6 and later, writing system settings needs the special
                    // write-settings grant, so that screen is visited first and the storage
                    // permission is requested only after it.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_RINGTONE_STORAGE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_STORAGE, id);
                    }
                    return true;
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_NOTIFICATION_STORAGE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_STORAGE, id);
                    }
                    return true;
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_ALARM_STORAGE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM_STORAGE, id);
                    }
                    return true;
                }
                break;
            }
            case 4:
            {
                if (shareEnabled)
                {
                    // A track share builds its text from the selected row rather than from the
                    // current track, with the same fallback to this screen's title.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            String text = buildNowPlayingText(trackItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 6:
            {
                if ((playlist != null))
                {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        // The progress dialog's onPrepareDialog reads pendingItem to start the
                        // fetch, so it must be set before showDialog.
                        pendingItem = trackItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;
            }
            case 11:
            {
                if ((playlist != null))
                {
                    AudioItem trackItem = playlist.getItem(id);
                    // Groups 11 and 12 download only cacheable, non-live tracks; live streams
                    // cannot be stored as files.
                    if ((trackItem != null) && (trackItem.isCacheable()) && (!trackItem.type.isLiveStream()))
                    {
                        // Two separate codes from RequestCodeGenerator keep the play and load
                        // PendingIntents distinct; PendingIntents with the same code and equal
                        // intents would be merged into one.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.tordenor.hoteltransylvania33song.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.tordenor.hoteltransylvania33song.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.tordenor.hoteltransylvania33song.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.tordenor.hoteltransylvania33song.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.tordenor.hoteltransylvania33song.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio363011_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                        {
                            playIntent.putExtra("com.tordenor.hoteltransylvania33song.extra.TITLE", title);
                        }
                        // The cache service receives a PendingIntent that tells the playlist
                        // manager to reload the saved playlist file, together with the play intent
                        // to run as the autoplay action.
                        Intent loadIntent = Audio363011_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.tordenor.hoteltransylvania33song.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // When the cache service is bound, the download is queued directly;
                            // otherwise the same request goes out as a DOWNLOAD intent that starts
                            // the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.tordenor.hoteltransylvania33song.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.tordenor.hoteltransylvania33song.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.tordenor.hoteltransylvania33song.extra.AUTOPLAY", true);
                                intent.putExtra("com.tordenor.hoteltransylvania33song.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12:
            {
                if ((playlist != null))
                {
                    AudioItem trackItem = playlist.getItem(id);
                    if ((trackItem != null) && (trackItem.isCacheable()) && (!trackItem.type.isLiveStream()))
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadAudio(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.tordenor.hoteltransylvania33song.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.tordenor.hoteltransylvania33song.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.tordenor.hoteltransylvania33song.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 13:
            {
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null)
                    {
                        AudioCacheService service = audioCacheService;
                        String uri = trackItem.uri;
                        // Cancelling applies only to entries in the QUEUED or DOWNLOADING state.
                        // The cancel intent names the uri, the time and the cache file currently
                        // in use.
                        if ((service.cacheMap != null) && (uri != null) && (uri.length() > 0))
                        {
                            CacheItem.CacheState state = service.cacheMap.getCacheState(uri);
                            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
                            {
                                Intent intent = new Intent("com.tordenor.hoteltransylvania33song.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.tordenor.hoteltransylvania33song.extra.FROM_URI", uri);
                                intent.putExtra("com.tordenor.hoteltransylvania33song.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.tordenor.hoteltransylvania33song.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            case 14:
            case 15:
            {
                playTrackAt(id);
                return true;
            }
            case 16:
            {
                // Pause and stop from the menu act only when this row is the service's current
                // track in this same list; autoplay is switched off so the service does not move
                // on.
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17:
            {
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case 18:
            {
                // Restart rewinds the row's saved progress to 0. If the row is the service's
                // current track, the service also seeks to 0.
                boolean playing = false;
                if ((audioService != null) && (playlist != null))
                {
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id)))
                    {
                        playing = true;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                    }
                    else if (audioCacheService != null)
                    {
                        playing = true;
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                    }
                    if (playing)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19:
            {
                if ((playlist != null))
                {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(trackItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.tordenor.hoteltransylvania33song.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.tordenor.hoteltransylvania33song.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                        return true;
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

    @Override
    public final void onItemClick(int id)
    {
        // Negative positions, such as -1 for a row without a valid adapter position, are ignored.
        if (id < 0)
        {
            return;
        }
        playTrackAt(id);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 means the swatch has none, and the controls keep their layout color;
        // the foreground is handed on, where -1 again means "use the theme".
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Retries the banner after the ad manager reports a delayed load.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * 50 is the write-settings activity result code. 1 to 3 are both permission request codes and
     * the sound-type selectors used in the permission switches.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_RINGTONE_STORAGE = 1;
    private static final int REQUEST_NOTIFICATION_STORAGE = 2;
    private static final int REQUEST_ALARM_STORAGE = 3;
    private int lastRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;



    /**
     * The intent's track index, -1 when none; it is reset to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once the service and playlist are both ready; onCreate sets it
     * false.
     */
    private boolean autoPlayFirst;
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";


    /**
     * The refresh menu item while the menu shows it, otherwise null; the spinner is attached to
     * this item.
     */
    private MenuItem refreshItem;
    private boolean progressStarted;
    private boolean needRefresh;
    /**
     * Attaches a spinner to the refresh item if the menu exists. If it does not, progressStarted
     * stays true so onCreateOptionsMenu attaches the spinner once the menu is built.
     */
    private void startRefreshProgress()
    {
        boolean stillToDo = true;
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            stillToDo = false;
        }
        progressStarted = stillToDo;
    }

    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            // Removing the action view restores the refresh icon; progressStarted is cleared even
            // when no menu exists, so no spinner appears later.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressStarted = false;
    }


    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager service to read PLAYLIST_FILENAME, passing the age limit in
        // milliseconds, for example 86,400,000 for DateUtils.DAY_IN_MILLIS. The result arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
        Intent intent = new Intent("com.tordenor.hoteltransylvania33song.Audio363011.PlaylistManager.action.LOAD", null, this, Audio363011_PlaylistManager.class);
        intent.putExtra("com.tordenor.hoteltransylvania33song.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.tordenor.hoteltransylvania33song.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.tordenor.hoteltransylvania33song.Audio363011.PlaylistManager.action.SAVE", null, this, Audio363011_PlaylistManager.class);
        intent.putExtra("com.tordenor.hoteltransylvania33song.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through the manager's static slot before the start request,
        // so it is in place when the service handles SAVE.
        Audio363011_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Expansion starts from an empty list with the same name and modes, and passes the four
        // array resource ids so the service builds the tracks itself. The service then saves the
        // result and broadcasts PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.tordenor.hoteltransylvania33song.Audio363011.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio363011_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio363011/playlist_829696_702461_363011";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio363011_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.tordenor.hoteltransylvania33song.PlaylistManager.extra.FILES_RES_ID", R.array.Audio363011_track_files);
        intent.putExtra("com.tordenor.hoteltransylvania33song.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio363011_track_titles);
        intent.putExtra("com.tordenor.hoteltransylvania33song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio363011_track_descriptions);
        intent.putExtra("com.tordenor.hoteltransylvania33song.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio363011_track_types);
        intent.putExtra("com.tordenor.hoteltransylvania33song.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.tordenor.hoteltransylvania33song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner at once, or queues it until the menu exists; the
        // PLAYLIST_EXPANDED or ERROR_EXPANDING handler stops it.
        startRefreshProgress();
    }

    private boolean canWriteSettings()
    {
        // Below Android 6 there is no runtime check for writing settings, so the result stays
        // true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on
        // devices without a phone radio, blocks ringtone setting.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        // The request and track are remembered before the dialog opens, since onActivityResult
        // needs them after the system settings screen closes.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system write-settings page for this package; the user's choice
                        // comes back through onActivityResult with REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.tordenor.hoteltransylvania33song"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    // The negative button shares this listener, so any button other than OK drops
                    // the pending request.
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // If storage permission is missing, the method returns without starting anything and
        // leaves the pending pair set for onRequestPermissionsResult. A rationale dialog comes
        // first when the system asks for one.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener clickListener;
                DialogInterface.OnCancelListener cancelListener;
                clickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingRequestCode is passed as the permission request code,
                                    // so the result switch maps it back to the right sound type.
                                    ActivityCompat.requestPermissions(Audio363011.this,
                                                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                    break;
                                }
                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }
                    };
                cancelListener = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // With the permission already granted the service starts right away, and the pending pair
        // is cleared afterwards.
        switch (requestCode)
        {
            case REQUEST_RINGTONE_STORAGE:
            {
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_NOTIFICATION_STORAGE:
            {
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_ALARM_STORAGE:
            {
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissing the dialog goes to the separate cancel listener.
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private void startSetRingtoneService(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        // Read-only or absent storage refuses the request with a message naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // Checks run in order: a valid index and item, not a live stream, and telephony for
            // ringtones. Each failed check shows its own toast and starts nothing.
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String actionLabel = getRingtoneTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, actionLabel), Toast.LENGTH_LONG).show();
                    }
                    else if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE))
                    {
                        // SetRingtoneService receives the item, the playlist folder needed to
                        // locate asset files, and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.tordenor.hoteltransylvania33song.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.tordenor.hoteltransylvania33song.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.tordenor.hoteltransylvania33song.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String actionLabel = getRingtoneTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, actionLabel), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int type)
    {
        // Maps the RingtoneManager type to its display name for the error toasts. Any other value
        // throws, and all callers in this class pass one of the three handled types.
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service holds a playlist that isSameAs this one, whether or not audio is
        // currently sounding.
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example with an empty list, and is stored as 0
            // so refreshTrackList scrolls to the top.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
            {
                pos = 0;
            }
            // These keys go to the activity's own preferences file, separate from the named file
            // that holds shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, pos);
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // is paused or killed.
                    editor.commit();
                }
            }
        }
    }

    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            // The local cursor moves even if the service is not connected, so the chosen row is
            // current once playback starts.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            // The item is read through the adapter's playlist, so a position the adapter does not
            // know yields no item and no playback request.
            item = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
        }
        if (item != null)
        {
            if (audioService != null)
            {
                // The service receives this playlist before the play intent, so the track index in
                // the intent refers to the right list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.tordenor.hoteltransylvania33song.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes updateSeekBar write the new now-playing
                // text.
                trackTitleView = null;
                // If the service is not bound yet, the same play intent is used to bind it. The
                // seek bar is refreshed by onServiceConnected instead of here.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * PLAYLIST_FILENAME is the JSON file the manager loads, saves and expands into. CACHE_FILENAME
     * is this screen's own cache file, which the cache connection merges into the shared one.
     */
    private static final String PLAYLIST_FILENAME = "Audio363011_playlist.json";
    private static final String CACHE_FILENAME = "Audio363011_cache.dat";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        boolean found = false;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The stored string is parsed with valueOf, so it must be an enum constant name, as
            // setRepeatMode writes. The playlist and service are consulted only if no preferences
            // object is returned.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            found = true;
        }
        if (!found)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file shared by the shuffle and repeat setters and getters in this
        // class.
        return getSharedPreferences("com.tordenor.hoteltransylvania33song.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        boolean found = false;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Same scheme as the repeat mode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the
            // default.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            found = true;
        }
        if (!found)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
        }
        return mode;
    }

    private void refreshTrackList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once and afterwards only has its playlist swapped, which keeps
        // the recycler's scroll state.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the row saved by savePlaybackPosition, or to 0 if none was saved.
            int pos = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }
        if ((playlist != null) && (audioService != null))
        {
            // The requested track plays only when the service is stopped, or paused on a different
            // list. Either way the request is used up, so it does not fire again on a later
            // refresh.
            if (autoPlayTrack >= 0)
            {
                boolean differentList = !playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (differentList)))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else
            {
                // With no requested track and autoPlayFirst false, the method ends here.
                if (!autoPlayFirst)
                {
                    return;
                }
                boolean differentList = !playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (differentList)))
                {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private void showToast(String message)
    {
        // Null and empty messages are ignored. Otherwise the shared Toast's text is replaced and
        // shown again.
        if ((message != null) && (message.length() > 0))
        {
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
    }

    private void applyToolbarTheme(int color)
    {
        // -1 means the accent comes from the toolbar theme's text color. If the theme attribute
        // does not resolve, accentColor keeps its previous value.
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }
        // iconTint is the theme's inactive variant of the accent. The mode indicators start with
        // it and switch to the full accent when their mode is on.
        iconTint = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        // Play, pause, previous, next and both time labels take the full accent; shuffle and
        // repeat take the inactive tint.
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(accentColor);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        int color = iconTint;
        ImageButton btn = findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            // SHUFFLE shows the icon in the accent color; SEQUENTIAL and any other value reset the
            // shuffle icon and use the inactive tint.
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    color = accentColor;
                    break;
                }
                case SEQUENTIAL:
                default:
                {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                }
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            // The local list is reshuffled when shuffle is switched on; SEQUENTIAL only changes
            // the mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list copies the local order when the sizes agree or the service
                // list is empty, so both play in the same order. Example: 10 shuffled local
                // entries and 10 service items are copied; 10 against 12 makes the service
                // reshuffle on its own.
                if ((playlist != null) && (playlist.shuffleOrder != null))
                {
                    boolean sizesOk = (servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (playlist.shuffleOrder.size() == servicePlaylist.items.size());
                    if (sizesOk)
                    {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    }
                    else
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The mode is stored by enum name so that getShuffleMode can parse it back with
                // valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            // OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon
            // in the accent, and ALL_TRACKS the plain icon in the accent.
            switch (repeatMode)
            {
                case OFF:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service, the local list, the indicator and the preference are all updated together,
        // so the next getRepeatMode returns the new mode from preferences.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }

        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    // Hands the loaded playlist to the service, keeping the current track where it can be found again
    private void updateAndAttach(Playlist newPlaylist)
    {
        // With no service or no new list nothing happens. If the service holds no playlist, the
        // new one is attached without any index matching.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.beginUpdate();
                Playlist current = playlist;
                boolean equal = true;
                // The lists count as equal when they are the same object or agree in every listed
                // field, including items and shuffle order; in that case only the player state is
                // copied across.
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.expandState, current.expandState)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
                        {
                            equal = false;
                        }
                    }
                    else
                    {
                        equal = false;
                    }
                }
                if (!equal)
                {
                    // A service list that is a different playlist altogether is left alone, and
                    // the method returns without attaching the new list.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept if it still points at the service's
                    // current item. Otherwise the new list is searched for that item, first with
                    // equals and then by uri ignoring case. Example: current uri "A.mp3" matches
                    // an entry "a.mp3" at index 3, and index 3 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                String uri = currentItem.uri;
                                if ((newPlaylist.items != null) && (uri != null))
                                {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that could not be found stays -1 and fails isValidIndex, so the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, and the service is then
                // pointed at it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean cacheFileExists(String fileName)
    {
        // False when no cache service is bound or the name is null or empty; otherwise checks the
        // file at the service's path for that name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

    // Fixed results in this build; the calls mark where the seek bar, status text and cache state are refreshed
    private static boolean hasSeekBar()
    {
        return true;
    }

    private static boolean isSeekBarHidden()
    {
        return false;
    }

    private static boolean hasStatusText()
    {
        return true;
    }

    private static boolean refreshCacheState()
    {
        return false;
    }

    private void startBlinking()
    {
        // The running flag keeps a second call from posting the blink runnable again while a post
        // is already pending.
        if (progressHider != null)
        {
            DelayedHider hider = progressHider;
            if (!hider.running)
            {
                hider.handler.postDelayed(hider.runnable, hider.interval);
                hider.running = true;
            }
        }
    }

    private void stopBlinking()
    {
        // Cancels the pending blink and makes the time visible. When currentTimeView has not been
        // found yet, this does nothing and running is left unchanged.
        if ((progressHider != null) && (currentTimeView != null))
        {
            DelayedHider hider = progressHider;
            hider.handler.removeCallbacks(hider.runnable);
            hider.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // audioService is set and marked bound before anything else, because updateSeekBar and
            // the playlist reconciliation below read it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            isSeekBarHidden();
            // A service found paused makes the elapsed-time label blink, the same as a Paused
            // broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if ((playlist != null) && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list that isSameAs this one, the activity
                // adopts the service's instance so both share the current index and order. If the
                // service's list is empty, it receives the activity's list. A different non-empty
                // service list is left in place.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(refreshCacheState());
                        refreshCacheState();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(refreshCacheState());
                }
                refreshCacheState();

                // A pending autoplay request is honoured here when the service connects after the
                // playlist is ready, and is then used up.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are drawn after connection because the modes may now come from the
            // service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            AudioCacheService cacheService = audioCacheService;
            // Ensures the cache service works on "audio_cache.dat". If it had another file loaded,
            // that map is stored and saved before switching; if it had no map, it switches
            // directly.
            String filename = "audio_cache.dat";
            if (filename.length() > 0)
            {
                if (cacheService.cacheMap != null)
                {
                    if (!filename.equals(cacheService.currentFilename))
                    {
                        if ((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0))
                        {
                            cacheService.setCurrent(filename, true);
                        }
                        else
                        {
                            AudioCacheService.putCache(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.startSave(cacheService.currentFilename);
                            cacheService.setCurrent(filename, false);
                        }
                    }
                }
                else
                {
                    cacheService.setCurrent(filename, false);
                }
            }

            AudioCacheService mergeService = audioCacheService;
            String mergeFilename = CACHE_FILENAME;
            // When this screen's own cache file exists and is not the one in use, an
            // AudioCacheLoader job merges its entries into the shared cache and deletes it.
            if ((mergeFilename.length() > 0) && (!AudioCacheService.getNotFound(mergeService, mergeFilename))
                    && (!mergeFilename.equals(mergeService.currentFilename)))
            {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.tordenor.hoteltransylvania33song.extra.FILENAME", mergeFilename);
                intent.putExtra("com.tordenor.hoteltransylvania33song.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }
            refreshCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Drops the loader reference along with the bound flag.
            cacheLoader = null;
            refreshCacheState();
        }
    };

    /**
     * The track whose info is being fetched. It survives recreation through the bundle and is
     * cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The uri of the last live stream that gave no usable metadata; isNewHtml compares against it
     * so that stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata fetch, kept so it can be cancelled from onDestroy or from the progress
     * dialog.
     */
    MetadataFetchTask metadataTask;

    private void showTrackInfo(AudioItem item, StreamMetadata result)
    {
        // The task and pending item are cleared at once, while the dialog work is posted to the
        // handler so it runs on the activity's thread.
        metadataTask = null;
        pendingItem = null;
        final AudioItem audioItem = item;
        final StreamMetadata streamMetadata = result;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG);
                    if ((streamMetadata != null) && (streamMetadata != StreamMetadata.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        String shoutcast = "";
                        String metadataTitle = streamMetadata.getSongTitle();
                        // With a song title the dialog title becomes the track title, two line
                        // separators, then the song. Example: "Radio" and "Tune" give "Radio", a
                        // blank line, then "Tune".
                        if (metadataTitle.length() > 0)
                        {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadataTitle;
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        String status;
                        // Any non-zero status counts as online. The block then lists current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        if (streamMetadata.status != 0)
                        {
                            status = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            status = getString(R.string.metadata_status_offline);
                        }
                        shoutcast = status + lineSeparator +
                                getString(R.string.metadata_current_listeners, streamMetadata.currentListeners,
                                    streamMetadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, streamMetadata.bitrate);

                        trackInfoShoutcast = shoutcast;
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no tag fields, so artist, album and year are blanked and
                    // their rows are hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first, because onPrepareDialog fills the fields only
                    // while that flag is true.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewHtml(final String url)
    {
        // Null uris count as already tried. Any other uri counts as new unless it equals the last
        // bad one, including when lastBadHtml is still null.
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Created during construction, so it posts to the activity's main thread.
     */
    private final Handler handler = new Handler();

    private boolean titleBlinkVisible = false;

    /**
     * Each run flips currentTimeView between visible and invisible, which makes the elapsed time
     * blink while playback is paused.
     */
    private DelayedHider progressHider = new DelayedHider(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (titleBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            String itemTitle = item.title;
            // Titled tracks get a parenthesised list of whichever of artist, album and year are
            // present, joined by ", ". Example: "Song" with artist "A" and year "1999" gives "Song
            // (A, 1999)", and a URL track then adds its uri after a space.
            if ((itemTitle != null) && (itemTitle.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist || hasAlbum) || (hasYear))
                {
                    title = title + itemTitle + " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title = title + ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                else
                {
                    title = itemTitle;
                }
                if (item.isUrl())
                {
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            }
            else
            {
                // Untitled tracks are described by their uri alone, and by an empty string when
                // the uri is empty too; the result is always wrapped in the listening_to resource.
                if ((item.uri != null) && (item.uri.length() > 0))
                {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up again on each call, since onStop drops the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Unless the service is connected and holds this list, the seek bar is disabled, and
            // the method returns before the listener or buttons are touched.
            if ((audioService == null) || (!isPlaylistPlaying()))
            {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The now-playing text is written only when the title view has not been cached,
                // which is after onStop or playTrackAt reset it.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getCurrentPosition();
                // A position of -1 means the service has none yet, and the bar and label show 0
                // and "0:00".
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                if (total != -1)
                {
                    setTotalTime(TimeFormatter.format(total));
                }
                else
                {
                    setTotalTime("0:00");
                }
                // The one-second progress loop starts only while audio is playing; progressUpdater
                // keeps itself going from there.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek, and only when the service holds this list;
                    // programmatic setProgress calls come back with fromUser false.
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when audio is playing and the service holds this list; in
        // every other case the play button shows instead.
        boolean playlistPlaying = false;
        if (isPlaying)
        {
            playlistPlaying = isPlaylistPlaying();
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playlistPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playlistPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Moves the bar to the service's position. It reschedules itself only while the
            // service reports playing, so pausing or stopping ends the loop, and a null seek bar
            // after onStop ends it too.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(formatTime(progress));
                    }
                    else
                    {
                        // A -1 position is passed straight to setProgress, which the seek bar
                        // clamps, and the label shows "0:00".
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isSeekBarHidden();
            }
        }
    };

    private TextView currentTimeView;

    private void setCurrentTime(String time)
    {
        // The time label is looked up once and cached. stopBlinking and the blink runnable use the
        // same field, so they act only after this has found the view.
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private TextView totalTimeView;

    private void setTotalTime(String time)
    {
        // Cached lookup of the total-time label, written from the service's duration.
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }


    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * The track-info fields are package-private so that the static TrackInfoListener can fill
     * them. onPrepareDialog reads them, and onSaveInstanceState stores them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private View trackInfoView;

    private void setTrackTitle(String title)
    {
        // statusText is recorded even when the view is missing, so it is saved in the bundle and
        // compared against no_track by the broadcast handlers.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    private String statusText;



    /**
     * Reconciles the cache service's records with the files on storage and with the service's
     * playback state. It reads the activity field, which has to be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio363011 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean listUpdated = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // Read-only storage still counts as available here, because the code only checks
                // whether cached files exist.
                String externalState = Environment.getExternalStorageState();
                boolean externalAvailable = false;
                if ((Environment.MEDIA_MOUNTED.equals(externalState)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalState)))
                {
                    externalAvailable = true;
                }
                // Read once for the whole pass, so a policy change during the loop takes effect on
                // the next run.
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // When the service is on another list, an empty item stands in as the current
                    // one, so no row is treated as playing.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (samePlaylist)
                    {
                        current = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        current = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step, so cancelling in onStop stops it
                    // between items.
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            boolean isPlaying = false;
                            if ((current != null) && (item.uri != null) && (current.uri != null))
                            {
                                // Rows are compared with the current item by normalized uri,
                                // ignoring case.
                                isPlaying = (AudioItem.normalizeUri(item.uri)).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
                            }
                            if (activity.audioCacheService.hasItem(itemUrl))
                            {
                                CacheItem entry = activity.audioCacheService.getItem(itemUrl);
                                // A record marked cached whose file is gone, or whose storage is
                                // unavailable, is marked unsaved. A DOWNLOADED record not yet
                                // marked cached is promoted when its file exists and reset to NONE
                                // when it does not.
                                if (entry.cached)
                                {
                                    if (!(externalAvailable && activity.cacheFileExists(entry.fileName)))
                                    {
                                        activity.audioCacheService.setSaved(itemUrl, false);
                                        listUpdated = true;
                                    }
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (externalAvailable && activity.cacheFileExists(entry.fileName))
                                    {
                                        activity.audioCacheService.setSaved(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    listUpdated = true;
                                }
                                CacheItem.CacheState state = entry.state;
                                // Queued downloads are restarted only when the network policy
                                // allows it and the track is cacheable and not live.
                                if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isCacheable()) && (!item.type.isLiveStream()))
                                    {
                                        activity.audioCacheService.downloadAudio(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    if ((!samePlaylist) || (!isPlaying))
                                    {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        listUpdated = true;
                                    }
                                }
                            }
                            // The current row mirrors the service: STREAMING or PLAYING while
                            // sounding, PAUSED while paused. Each change marks the list for
                            // redraw.
                            if ((samePlaylist) && (isPlaying))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    listUpdated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run; playback states are left as
                    // recorded.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.hasItem(itemUrl))
                            {
                                CacheItem entry = activity.audioCacheService.getItem(itemUrl);
                                if (entry.cached)
                                {
                                    if (externalAvailable && activity.cacheFileExists(entry.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(itemUrl, false);
                                }
                                else
                                {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (externalAvailable && activity.cacheFileExists(entry.fileName))
                                    {
                                        activity.audioCacheService.setSaved(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                listUpdated = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed as the task result, and onPostExecute redraws the list only when
            // it is true and the task was not cancelled.
            return listUpdated;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            if ((!isCancelled()) && (updated) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }


    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this list, so events about
            // another screen's playlist do not touch these controls.
            if (!isPlaylistPlaying())
            {
                return;
            }
            if ("com.tordenor.hoteltransylvania33song.broadcast.STATE_CHANGED".equals(action))
            {
                // The state name is parsed with valueOf, so the service must send an exact
                // PlaybackState constant name.
                String stateName = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.STATE");

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new track's text, switches to the pause button early,
                    // stops blinking and rewinds the time display to 0.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On Stopped the title is cleared, unless it already shows the no_track
                        // text.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    // Paused shows the play button and starts the elapsed-time blink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Playing:
                    {
                        // Playing refreshes the seek bar, which also restarts the one-second
                        // progress loop, then shows the pause button and stops blinking.
                        hasSeekBar();
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                }
                // The list is redrawn after every state change, so row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.tordenor.hoteltransylvania33song.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seek position updates apply only while the seek bar is cached, and the time
                // label moves with the bar.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.tordenor.hoteltransylvania33song.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                else
                {
                    isSeekBarHidden();
                }
            }
            else if ("com.tordenor.hoteltransylvania33song.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                hasStatusText();
                String text = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. While the service is stopped, a new
                // non-empty text is blanked unless the title already reads no_track. Example:
                // stopped with title "Song" and new text "Next" leaves the line empty.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlaybackState currentState = audioService.getState();
                    if (currentState == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.tordenor.hoteltransylvania33song.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.tordenor.hoteltransylvania33song.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title line with the message; a missing message leaves
                // the title unchanged.
                String error = intent.getStringExtra("com.tordenor.hoteltransylvania33song.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any cache broadcast triggers the same refreshCacheState call.
            refreshCacheState();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.tordenor.hoteltransylvania33song.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.tordenor.hoteltransylvania33song.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.tordenor.hoteltransylvania33song.Audio363011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // sameList is computed before the playlist field is replaced. It is true when a
                // service exists and holds either no list or one that isSameAs the old list.
                // Example: with no service it is false.
                boolean sameList = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
                {
                    sameList = false;
                }
                // The loaded list takes the modes from preferences, so the user's choice wins over
                // the modes stored in the file.
                Playlist.RepeatMode localMode = getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = getShuffleMode();

                Playlist loaded = Audio363011_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = localMode;
                    playlist.shuffleMode = localShuffleMode;
                    // updateAndAttach matches the service's current track in the new list before
                    // the adapter is refreshed with it.
                    updateAndAttach(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is written back through the manager right away, with
                    // the local modes applied.
                    savePlaylist();

                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    hasSeekBar();
                    updateSeekBar();
                    isSeekBarHidden();
                    // A paused service on this list makes the elapsed time blink, just as in
                    // onServiceConnected.
                    if ((audioService != null) && (isPlaylistPlaying())
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                    refreshCacheState();
                }
            }
            else if ("com.tordenor.hoteltransylvania33song.Audio363011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A file that could not be loaded, for example because it is missing or too old,
                // is rebuilt from resources by expanding.
                expandPlaylist();
            }
            else if ("com.tordenor.hoteltransylvania33song.Audio363011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same sameList rule as for PLAYLIST_LOADED. There is no save here, because the
                // expand request already asked the manager to save.
                boolean sameList = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode localMode = getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = getShuffleMode();

                Playlist loaded = Audio363011_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = localMode;
                    playlist.shuffleMode = localShuffleMode;
                    updateAndAttach(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshCacheState();
                }
                // The spinner stops when expansion finishes, whether or not a playlist was
                // returned.
                stopRefreshProgress();
            }
            else if ("com.tordenor.hoteltransylvania33song.Audio363011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.tordenor.hoteltransylvania33song.Audio363011.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stateName = intent.getStringExtra("com.tordenor.hoteltransylvania33song.PlaylistManager.extra.STATUS");
                if (stateName != null)
                {
                    // Only an expansion error stops the spinner; loading and saving errors fall
                    // through to the break without any visible change.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state)
                    {
                        case ERROR_LOADING:
                        {
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the progress dialog with the track info dialog, after filling the track-info fields
     * from the loaded metadata.
     */
    static final class TrackInfoListener
        implements TrackListener
    {

        /**
         * A static class holding an explicit activity reference, so the callback reaches the
         * track-info fields and dialogs through it.
         */
        final Audio363011 audio;

        final AudioItem item;

        TrackInfoListener(Audio363011 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(TrackMetadata metadata)
        {
            audio.removeDialog(PROGRESS_DIALOG);
            audio.metadataTask = null;
            audio.trackInfoTitle = item.title;
            // Null metadata leaves artist, album and year empty, so onPrepareDialog hides those
            // rows.
            if (metadata != null)
            {
                audio.trackInfoArtist = metadata.artist;
                audio.trackInfoAlbum = metadata.album;
                audio.trackInfoYear = metadata.year;
            } else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // File tracks have no stream block, so the shoutcast text is blanked and its row
            // hidden.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            // The flag is set before the track info dialog is created.
            audio.showingTrackInfo = true;
            // The pending item is cleared before showDialog, so a save during the info dialog does
            // not trigger another fetch.
            audio.pendingItem = null;
            audio.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Closes the progress dialog and shows a long toast.
     */
    static final class TrackInfoFailure
        implements Runnable
    {

        final Audio363011 audio;

        TrackInfoFailure(Audio363011 audio)
        {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(PROGRESS_DIALOG);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
