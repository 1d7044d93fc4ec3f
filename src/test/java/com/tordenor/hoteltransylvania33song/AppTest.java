/*
 * Launches Audio363011 through Host and checks the first screen. There must be one row per entry
 * of R.array.Audio363011_track_titles, in order and with those titles. The action bar must show
 * the activity title, and the play control must be visible.
 */
package com.tordenor.hoteltransylvania33song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void opensWithARowForEachTrack() throws Exception {
        Host host = new Host();
        Audio363011 activity = host.launch(null).get();
        String[] titles = activity.getResources().getStringArray(R.array.Audio363011_track_titles);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only laid-out rows, so this holds only while every track fits on
        // screen.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(activity.getString(R.string.Audio363011_activity_title), activity.getSupportActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.play).isShown());
    }
}
