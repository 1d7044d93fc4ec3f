package com.tordenor.hoteltransylvania33song;

/**
 * Fetch callback bound to one item, so the result is passed on together with that item.
 */
final class Audio363011$16
    implements HtmlFetchTask.Callback
{

    final Audio363011 audio;

    final AudioItem item;

    Audio363011$16(Audio363011 audio363011, AudioItem audioitem)
    {
        audio = audio363011;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata)
    {
        Audio363011.access$3300(audio, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other error codes are dropped without
        // effect.
        if (i != -3 && i != -1)
        {
            return;
        }
        audio.lastBadHtml = s;
        return;
    }
}
