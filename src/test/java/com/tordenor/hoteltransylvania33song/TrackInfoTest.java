/*
 * Exercises the playlist row's long-press menu, the track info lookup and the share action. Tracks
 * come either from the app's own playlist or from quadruples that launch hands to the service
 * before the activity starts. Asset and URL tags come from Robolectric's metadata retriever, and
 * live stream status comes from a local HTTP server whose hits are counted. Each lookup shows a
 * progress dialog that must be gone once the lookup ends, and then either a track info dialog
 * whose sections info reads or a toast. The tests also check that a stream lookup which failed is
 * not repeated, that cancelling stops the result, and what the share text names in each player
 * state.
 */
package com.tordenor.hoteltransylvania33song;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String NL = System.lineSeparator();
    private final Host host = new Host();
    /**
     * Number of requests the local status server has answered, used to prove when a lookup did or
     * did not go to the network.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private Audio363011 activity;

    /**
     * The app's own tracks, or these (type, uri, title, description each) held by the service as
     * the activity's list, as when the service outlives the activity.
     */
    private void launch(String... tracks) throws Exception {
        if (tracks.length > 0) {
            // Transposes the flat quadruples: with two tracks, argument 5 lands in columns[1][1],
            // the second track's URI, and column 0 holds the types.
            String[][] columns = new String[4][tracks.length / 4];
            for (int i = 0; i < tracks.length; i++) {
                columns[i % 4][i / 4] = tracks[i];
            }
            Playlist.Builder builder = new Playlist.Builder(host.app);
            builder.name = "Audio363011/playlist_829696_702461_363011";
            // setTracks takes URIs, titles and descriptions first and the types last, hence the
            // reordered columns.
            host.audioService.setPlaylist(builder.setTracks(columns[1], columns[2], columns[3], columns[0]).build());
        }
        activity = host.launch(null).get();
    }

    /** A local status server answering /7.html with the page; its base address. */
    private String serve(String page) throws Exception {
        // Port 0 makes the system choose a free port, which the returned base address then
        // carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            // page.length() equals the byte count only because ISO-8859-1 writes one byte per
            // character; a length of 0 makes the JDK server send the body chunked.
            exchange.sendResponseHeaders(200, page.length());
            exchange.getResponseBody().write(page.getBytes("ISO-8859-1"));
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Stops at once so that the next test can bind its own server.
            server.stop(0);
        }
    }

    private AlertDialog longPress(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The long click must be consumed, and the dialog it opens is taken as the row menu.
        assertTrue(list.getChildAt(row).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> entries(AlertDialog menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void choose(int row, int entry) {
        AlertDialog menu = longPress(row);
        // An entry missing from the menu gives index -1.
        shadowOf(menu).clickOnItem(entries(menu).indexOf(activity.getString(entry)));
    }

    /** Asks for a row's track info: the progress dialog shows, then goes with the lookup done. */
    private void trackInfo(int row) {
        choose(row, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.idle();
        // Robolectric's removeDialog only forgets the dialog (a device also dismisses it): the
        // activity no longer holds its progress dialog (id 3).
        assertNull(shadowOf(activity).getDialogById(3));
    }

    /** A section's text in the showing track info dialog; null when the section is hidden. */
    private String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private String shared() {
        // Takes the next started activity, which must be a plain-text send, and returns the shared
        // text.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void longPressOpensTheRowMenuAndItsChoiceIsCarriedOut() throws Exception {
        launch();
        AlertDialog menu = longPress(1);
        assertEquals("Track Two", shadowOf(menu).getTitle().toString());
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), entries(menu));
        menu.dismiss();
        // Without a telephone the ringtone entry drops out of the row menu while the others stay.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(entries(longPress(1)).contains("Set as ringtone"));
        choose(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Track Two", shared());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception {
        // Every asset's file descriptor resolves to the key "asset", so the tags added under it
        // are found for the bundled track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "2001");
        launch();
        trackInfo(0);
        assertEquals("Track One", info(R.id.title_text));
        assertEquals("Ann", info(R.id.artist_text));
        // Tags that the retriever lacks leave their section hidden, so info answers null.
        assertNull(info(R.id.album_text));
        assertEquals("2001", info(R.id.year_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("One second of silence.", info(R.id.description_text));
    }

    @Test
    public void trackInfoOfAUrlTrackShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/song.mp3", METADATA_KEY_ALBUM, "Best Of");
        launch("url", "http://127.0.0.1/song.mp3", "Song", "");
        trackInfo(0);
        assertEquals("Song", info(R.id.title_text));
        assertNull(info(R.id.artist_text));
        assertEquals("Best Of", info(R.id.album_text));
        assertNull(info(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServerStatus() throws Exception {
        // From the comma-separated status, 3 becomes the listeners, the fifth field 2 the unique
        // listeners, 10 the peak, 100 the maximum, 128 the bitrate, and the last field is added to
        // the title after a blank line.
        launch("stream", serve("<html><body>3,1,10,100,2,128,Some Song</body></html>") + "/stream", "Radio", "Live.");
        trackInfo(0);
        assertEquals("Radio" + NL + NL + "Some Song", info(R.id.title_text));
        assertEquals(String.join(NL, "Stream is online", "Listeners: 3 (2 unique)", "Peak listeners: 10",
                "Max listeners: 100", "Bitrate: 128 kbps"), info(R.id.shoutcast_text));
        assertEquals("Live.", info(R.id.description_text));
        assertEquals(1, hits.get());
    }

    @Test
    public void aStreamThatGaveNothingIsNotAskedAgainUntilAnotherWas() throws Exception {
        String base = serve("no status here");
        launch("stream", base + "/a", "A", "", "stream", base + "/b", "B", "");
        // A page without a status fails the first lookup of A with a toast.
        trackInfo(0);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // Asking for A again does not hit the server, and the dialog shows only what the playlist
        // holds.
        trackInfo(0);
        assertEquals(1, hits.get());
        assertEquals("A", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        trackInfo(1);
        trackInfo(0);
        // Looking up B and then A costs one request each, so a different stream's lookup clears
        // A's failure.
        assertEquals(3, hits.get());
    }

    @Test
    public void failedLookupsCloseTheProgressAndSaySo() throws Exception {
        String closed = serve("");
        // Freeing the port leaves the stream address with nothing listening, so that lookup fails
        // to connect.
        server.stop(0);
        server = null;
        launch("asset", "missing.wav", "Gone", "", "stream", closed + "/stream", "Radio", "");
        trackInfo(0);
        // The missing asset fails with the "read" message and the unreachable stream with the
        // "get" message.
        assertEquals("Unable to read the track info", ShadowToast.getTextOfLatestToast());
        trackInfo(1);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() throws Exception {
        launch();
        List<Runnable> background = new ArrayList<>();
        // The background work is collected instead of run, so the progress dialog can be cancelled
        // while the lookup is still pending.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        choose(0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.idle();
        assertEquals(1, background.size());
        // Running the lookup after the cancel must show neither a new dialog nor a toast.
        background.forEach(Runnable::run);
        host.idle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlayingElseTheCurrentTrackElseTheTitle() throws Exception {
        launch("url", "http://127.0.0.1/song.mp3", "Song", "");
        host.audioService.getPlaylist().getItem(0).artist = "Ann";
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing played yet, the share names the playlist title and not a track.
        assertEquals("Listening to Songs", shared());
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(0).performClick();
        host.runServices();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Once the row is playing, the share names that track and its URI.
        assertEquals("Listening to Song http://127.0.0.1/song.mp3", shared());
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.runServices();
        shadowOf(activity).clickMenuItem(R.id.share);
        // After a stop the share still names the current track, now with the artist set earlier,
        // while the goto_current_track action reports that nothing is playing.
        assertEquals("Listening to Song (Ann) http://127.0.0.1/song.mp3", shared());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
