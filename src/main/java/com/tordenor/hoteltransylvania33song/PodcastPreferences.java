/*
 * Reads the player type from the default shared preferences under the key PLAYER_TYPE.
 */
package com.tordenor.hoteltransylvania33song;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The player type stored in the default preferences; STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
