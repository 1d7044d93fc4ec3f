package com.tordenor.hoteltransylvania33song;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1).
 */
final class Audio363011$19
    implements Runnable
{

    final Audio363011 audio;

    Audio363011$19(Audio363011 audio363011)
    {
        audio = audio363011;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
