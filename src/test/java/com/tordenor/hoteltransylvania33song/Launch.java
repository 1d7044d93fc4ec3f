/*
 * After a launch through Host, prints the action bar title, each laid-out row's title and
 * description, and a flattened view of the music controls. print walks the controls depth first
 * and writes buttons by content description, text views by text and the seek bar as a marker. It
 * asserts nothing, so it fails only if launching or a cast fails.
 */
package com.tordenor.hoteltransylvania33song;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README): launches it as a device's launcher would and prints
 * what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Audio363011 activity = new Host().launch(null).get();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Prints only rows the RecyclerView has laid out as children, not every item in its
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        StringBuilder controls = new StringBuilder("Controls:");
        print(activity.findViewById(R.id.music_controls), controls);
        System.out.println(controls);
    }

    private static void print(View view, StringBuilder out) {
        // Returning here also skips every child of a hidden group.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // ImageButton is tested first; a Button is a TextView, so a text button is printed by its
        // text.
        if (view instanceof ImageButton) {
            out.append(" [").append(view.getContentDescription()).append(']');
        } else if (view instanceof TextView) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof android.widget.SeekBar) {
            out.append(" [seek bar]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
