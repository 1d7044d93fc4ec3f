package com.tordenor.hoteltransylvania33song;

/**
 * Replaces dialog 3 with dialog 2, after filling the track-info fields from the loaded metadata.
 */
final class Audio363011$17
    implements TrackListener
{

    final Audio363011 audio;

    final AudioItem item;

    Audio363011$17(Audio363011 audio363011, AudioItem audioitem)
    {
        audio = audio363011;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackmetadata)
    {
        audio.removeDialog(3);
        Audio363011.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings rather than null, so the
        // dialog still shows the title and description.
        if (trackmetadata != null)
        {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio363011.access$5100(audio);
        // The flag is set before dialog 2 is created.
        audio.showingTrackInfo = true;
        Audio363011.access$5500(audio);
        audio.showDialog(2);
    }
}
