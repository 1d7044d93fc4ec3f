/*
 * Keeps the screens' ad calls working without showing anything: every banner area passed in is
 * hidden.
 */
package com.tordenor.hoteltransylvania33song;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: this build has no ad network, so no banner is ever loaded and the
 * ad area stays hidden. It only keeps the activity's calls in place.
 */
final class AdManager {

    private AdManager() {
    }

    /**
     * A null layout is ignored; otherwise GONE makes the area take no room.
     */
    static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing is held, so there is nothing to clear.
     */
    static void reset() {
    }
}
