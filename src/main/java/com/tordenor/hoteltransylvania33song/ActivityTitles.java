/*
 * Maps a position in the activity class list to its title string resource, and falls back to the
 * app name for any position outside the table.
 */
package com.tordenor.hoteltransylvania33song;

import android.content.Context;

final class ActivityTitles {

    /**
     * Title of each activity, in the order of R.array.activity_000_classes.
     */
    private static final int[] TITLES = {R.string.Audio363011_activity_title};

    private ActivityTitles() {
    }

    /**
     * The title of the activity at that position of the class list; the app's name for a position
     * outside it, such as -1.
     */
    static String getTitle(Context context, int activityIndex) {
        // With the single entry only 0 is in range, so -1 or 1 fall through to app_name.
        if (activityIndex >= 0 && activityIndex < TITLES.length) {
            return context.getString(TITLES[activityIndex]);
        }
        return context.getString(R.string.app_name);
    }
}
