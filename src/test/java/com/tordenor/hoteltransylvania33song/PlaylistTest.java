/*
 * Unit tests of Playlist's moves and identity on a three-track list named "folder/list". next()
 * and previous() wrap moveToNext and moveToPrevious, so each assert checks whether a move happened
 * and where it went. In these cases AUTOMATIC and MANUAL advances differ only under ONE_TRACK.
 */
package com.tordenor.hoteltransylvania33song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules playback rests on: where next and previous go with each repeat and shuffle mode, and
 * which lists count as the same.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final Playlist.AdvanceType AUTO = Playlist.AdvanceType.AUTOMATIC;
    private static final Playlist.AdvanceType MANUAL = Playlist.AdvanceType.MANUAL;

    private static Playlist list(String name, Playlist.RepeatMode repeat) {
        Playlist.Builder b = new Playlist.Builder(RuntimeEnvironment.getApplication());
        b.name = name;
        b.repeatMode = repeat;
        String[] t = {"a", "b", "c"};
        return b.setTracks(t, t, t, new String[] {"asset", "asset", "asset"}).build();
    }

    // Each move gives the new current index, or -9 when it is refused.
    private static int next(Playlist p, Playlist.AdvanceType type) { return p.moveToNext(type) ? p.getCurrentIndex() : -9; }

    private static int previous(Playlist p) { return p.moveToPrevious() ? p.getCurrentIndex() : -9; }

    @Test
    public void nextFollowsTheRepeatMode() {
        Playlist p = list("f/l", Playlist.RepeatMode.OFF);
        // A new list has no current item; from index -1 the first next goes to 0.
        assertNull(p.getCurrentItem());
        assertEquals(0, next(p, AUTO));
        assertEquals(1, next(p, AUTO));
        assertEquals(2, next(p, MANUAL));
        // With repeat OFF, at the last index both kinds of next are refused, and the index stays
        // at 2.
        assertEquals(-9, next(p, AUTO));
        assertEquals(-9, next(p, MANUAL));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK an automatic advance stays on the track, while a manual next moves on as
        // with OFF and is refused at the end.
        assertEquals(2, next(p, AUTO));
        assertEquals(-9, next(p, MANUAL));
        p.setCurrentIndex(0);
        assertEquals(1, next(p, MANUAL));
        p.setCurrentIndex(-1);
        assertEquals(0, next(p, AUTO));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps from 2 to 0 for both kinds of advance.
        assertEquals(0, next(p, AUTO));
        p.setCurrentIndex(2);
        assertEquals(0, next(p, MANUAL));
    }

    @Test
    public void previousStopsAtTheStartUnlessRepeatingAll() {
        Playlist p = list("f/l", Playlist.RepeatMode.OFF);
        // From -1, previous goes to 0 and is then refused there; only ALL_TRACKS wraps 0 back to
        // 2.
        assertEquals(0, previous(p));
        assertEquals(-9, previous(p));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertEquals(1, previous(p));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(0);
        assertEquals(2, previous(p));
    }

    @Test
    public void shuffleOrderDecidesNextAndPrevious() {
        Playlist p = list("f/l", Playlist.RepeatMode.OFF);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() draws a random order, so it is sorted before being checked as a permutation of
        // 0..2.
        p.shuffle();
        List<Integer> drawn = new ArrayList<>(p.shuffleOrder);
        Collections.sort(drawn);
        assertEquals(Arrays.asList(0, 1, 2), drawn);

        // With order [2,0,1], next walks 2, 0, 1 and is then refused. Previous walks back to 0,
        // then 2, then is refused. Under ALL_TRACKS, previous wraps from 2 to 1 and next from 1 to
        // 2.
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        assertEquals(2, next(p, AUTO));
        assertEquals(0, next(p, AUTO));
        assertEquals(1, next(p, MANUAL));
        assertEquals(-9, next(p, AUTO));
        assertEquals(0, previous(p));
        assertEquals(2, previous(p));
        assertEquals(-9, previous(p));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(1, previous(p));
        assertEquals(2, next(p, AUTO));

        // An order that no longer covers the list is not used.
        p.shuffleOrder = Arrays.asList(2, 0);
        assertEquals(0, next(p, AUTO));
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        assertEquals(1, next(p, AUTO));
    }

    @Test
    public void listsWithTheSameNameAreTheSame() {
        Playlist p = list("f/l", Playlist.RepeatMode.OFF);
        // Sameness follows the name and ignores the repeat mode; null is never the same.
        assertTrue(p.isSameAs(list("f/l", Playlist.RepeatMode.ALL_TRACKS)));
        assertFalse(p.isSameAs(list("f/m", Playlist.RepeatMode.OFF)));
        assertFalse(p.isSameAs(null));
        // folder is the name up to the slash, "f" for "f/l".
        assertEquals("f", p.folder);
    }
}
