package com.tordenor.hoteltransylvania33song;

/**
 * Fallback for the track-info dialog with only title and description. Every other field is blanked
 * so no value from a previous track remains.
 */
final class Audio363011$18
    implements Runnable
{

    final Audio363011 audio;

    final AudioItem item;

    Audio363011$18(Audio363011 audio363011, AudioItem audioitem)
    {
        audio = audio363011;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio363011.access$5300(audio);
        Audio363011.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio363011.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
