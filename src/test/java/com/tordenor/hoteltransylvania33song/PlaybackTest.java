/*
 * Drives playback end to end. Each test builds a Host, opens the launcher activity and acts
 * through clicks, menu items and the seek bar listener. It then reads both the bound AudioService
 * and the screen. Every action helper runs the started service intents afterwards, so service and
 * activity have caught up before any assert. The main looper's clock is advanced to end tracks or
 * tick timers. Durations come from ShadowMediaPlayer's info provider: one second by Host's
 * default, five where a test replaces it.
 */
package com.tordenor.hoteltransylvania33song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * The playback jobs, run through Audio363011's rows, buttons and menu and the bound
 * AudioService, with ShadowMediaPlayer as the decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    /**
     * The same instance the activity binds to, so its state is what the screen should show.
     */
    private AudioService s;
    private ActivityController<Audio363011> c;
    private Audio363011 a;

    @Before
    public void setUp() {
        host = new Host();
        s = host.audioService;
    }

    /**
     * Runs the services the launch started, so the list and the binding exist before any click.
     */
    private void open(Intent extras) throws Exception {
        c = host.launch(extras);
        a = c.get();
        host.runServices();
    }

    /**
     * The child position on screen; it matches the track index only while every row is laid out
     * from the top.
     */
    private View row(int i) { return ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(i); }

    private void click(View v) {
        v.performClick();
        host.runServices();
    }

    private void click(int id) { click(a.findViewById(id)); }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        host.runServices();
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private boolean shown(int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    private SeekBar bar() { return a.findViewById(R.id.seekbar); }

    /**
     * Advances the main looper clock and runs delayed work that falls due, such as the updater
     * tick and the paused blink.
     */
    private void pass(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Fails unless the service is playing, then returns the current item's title.
     */
    private String playing() {
        assertTrue(s.isPlaying());
        return s.getCurrentItem().title;
    }

    @Test
    public void tapRowPlaysTrack() throws Exception {
        open(null);
        click(row(1));
        assertEquals("Track Two", playing());
        assertEquals("Track Two", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Host's 1000 ms duration becomes both the seek bar's max and the 0:01 total.
        assertEquals(1000, bar().getMax());
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void playPauseResumeAndStop() throws Exception {
        open(null);
        click(R.id.play);
        assertEquals("Track One", playing());
        click(R.id.pause);
        assertTrue(s.isPaused());
        assertTrue(shown(R.id.play));
        // While paused, the current time blinks: invisible after 500 ms and visible again after
        // another 500.
        pass(500);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        pass(500);
        assertTrue(shown(R.id.time_current));
        pass(500);
        // Resuming keeps the same track and shows the time steadily.
        click(R.id.play);
        assertEquals("Track One", playing());
        assertTrue(shown(R.id.time_current));
        assertTrue(shown(R.id.pause));
        menu(R.id.stop);
        assertTrue(s.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(0, bar().getProgress());
    }

    @Test
    public void nextAndPreviousMovePlaybackOrTheCurrentTrack() throws Exception {
        open(null);
        // With nothing playing, next and previous only move the current row. Two nexts from the
        // start land on row 1; previous then stops at row 0 instead of wrapping.
        click(R.id.next);
        click(R.id.next);
        assertTrue(s.isStopped());
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        click(row(1));
        // Once a track is playing, next and previous change what plays: from Track Two, next plays
        // Track Three, and two previous clicks return to Track One.
        click(R.id.next);
        assertEquals("Track Three", playing());
        assertEquals("Track Three", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Track One", playing());
        assertTrue(row(0).isActivated());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() throws Exception {
        open(null);
        click(row(1));
        // With repeat off, the end of Track Two plays Track Three, and the end of the last track
        // stops.
        host.finishTrack();
        assertEquals("Track Three", playing());
        host.finishTrack();
        assertTrue(s.isStopped());
        // One repeat click gives ONE_TRACK, so Track Three plays again; a second click gives
        // ALL_TRACKS, so the last track's end wraps to Track One.
        click(R.id.indicator_repeat);
        click(row(2));
        host.finishTrack();
        assertEquals("Track Three", playing());
        click(R.id.indicator_repeat);
        host.finishTrack();
        assertEquals("Track One", playing());
        click(R.id.indicator_shuffle);
        List<Integer> order = s.getPlaylist().shuffleOrder;
        // The shuffle order is random, so the expected index comes from it: the entry after index
        // 0, wrapping with % 3. For example, with order [1,2,0], 0 is at position 2, and (2+1)%3
        // is 0, which gives track 1.
        int next = order.get((order.indexOf(0) + 1) % 3);
        host.finishTrack();
        assertEquals(next, s.getPlaylist().getCurrentIndex());
        assertEquals(s.getPlaylist().getItem(next).title, playing());
    }

    @Test
    public void indicatorsAndSubmenusSwitchModes() throws Exception {
        open(null);
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        // Compared with equals later to see the tint change on and come back off.
        Object off = shuffle.getColorFilter();
        click(shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
        // Repeat clicks cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, s.getRepeatMode());
        // The overflow submenus set the modes directly, and the shuffle tint returns to its off
        // value.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.getShuffleMode());
        assertEquals(off, shuffle.getColorFilter());
        // Modes are kept in shared preferences under this file and key, which the relaunch below
        // reads back into the checked menu items.
        assertEquals("ALL_TRACKS", a.getSharedPreferences("com.tordenor.hoteltransylvania33song.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        c.pause().stop().destroy();
        // The second open builds a new activity on the same Host, so AudioService is the same
        // instance.
        open(null);
        Menu m = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(m.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(m.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void seekBarDragMovesPlaybackAndTheUpdaterFollows() throws Exception {
        // Set before open, so the track is 5000 ms long, long enough to seek to 2500 and still be
        // playing a second later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        open(null);
        click(row(0));
        SeekBar bar = bar();
        // Calls the listener as a drag would, with fromUser true, rather than setting the
        // progress.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        host.idle();
        assertEquals(2500, s.getCurrentPosition());
        // 2500 ms shows as 0:02 and 3400 to 3500 ms as 0:03, so the display drops part seconds.
        assertEquals("0:02", text(R.id.time_current));
        pass(1000);
        // The updater's 1 s tick may fall a little before the second is over.
        assertTrue(bar.getProgress() > 3400 && bar.getProgress() <= 3500);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void autoPlayTrackExtraPlaysOnceConnected() throws Exception {
        // The extra holds a track index: 2 is Track Three, which plays once the activity has
        // connected.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Track Three", playing());
        assertEquals("Track Three", text(R.id.track_title));
    }

    @Test
    public void unplayableTrackShowsItsErrorAsTitle() throws Exception {
        open(null);
        // Puts an asset that cannot be opened at row 1 in the service's own list, so starting it
        // fails at once.
        s.getPlaylist().items.set(1, new AudioItem("missing.wav", "Gone", "", AudioItem.Type.ASSET));
        click(row(1));
        assertTrue(s.isStopped());
        assertEquals("Unable to play Gone", text(R.id.track_title));
        // From here on every source reports an error 500 ms in, so the failure comes during
        // playback; finishTrack's 1100 ms passes it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        click(row(0));
        host.finishTrack();
        assertTrue(s.isStopped());
        assertEquals("Unable to play Track One", text(R.id.track_title));
    }
}
