/*
 * Tests Audio363011_PlaylistManager's save, load, expand and cancel jobs, alone and as the
 * activity uses them. TrackData shadows Resources so the track arrays name one asset and one
 * remote .m3u. A local HttpServer serves that .m3u, and setUp's receiver records the last segment
 * of each manager broadcast in heard. heard() drains those names along with readStatus, so each
 * assert covers both the broadcasts and the stored status. Jobs run through Host.deliver or an
 * IntentServiceController, synchronously, except the HTTP handler, which runs on the server's own
 * thread.
 */
package com.tordenor.hoteltransylvania33song;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's track data is swapped (TrackData) for one holding a remote .m3u served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.TrackData.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the extra keys the manager reads, such as FILENAME and FILES_RES_ID.
     */
    private static final String P = "com.tordenor.hoteltransylvania33song.PlaylistManager.extra.";
    /**
     * Every intent names this file, so save and load meet on one file in app storage.
     */
    private static final String F = "Audio363011_playlist.json";
    /**
     * Prefix of the extras on the download intent and on the play intent it carries.
     */
    private static final String X = "com.tordenor.hoteltransylvania33song.extra.";
    /**
     * Holds only the last dot-separated segment of each action, e.g. PLAYLIST_SAVED.
     */
    private final List<String> heard = new ArrayList<>();
    private Host host;
    private HttpServer server;
    private String base;
    /**
     * Runs at the start of every request on the server's thread; volatile because the test thread
     * replaces it.
     */
    private volatile Runnable onFetch = () -> { };
    private ActivityController<Audio363011> controller;

    @Implements(Resources.class)
    public static class TrackData extends ShadowResources {
        /**
         * Arrays keyed by resource id, used in place of the app's own; static so the shadow
         * instance can reach them.
         */
        static final Map<Integer, String[]> ARRAYS = new HashMap<>();
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // Ids not in ARRAYS go to the real method; @Direct skips this shadow, so the call does
            // not recurse.
            return ARRAYS.containsKey(id) ? ARRAYS.get(id) : reflector(Real.class, real).getStringArray(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            String[] getStringArray(int id);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; base is built from the bound port after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            onFetch.run();
            // The body is built per request from base. Against /lists/a.m3u, "one.mp3" resolves to
            // /lists/one.mp3 and "../three.mp3" to /three.mp3, as expanded() expects.
            byte[] body = ("#EXTM3U\n#EXTINF:1,One\none.mp3\n\n" + base + "/two.mp3\n../three.mp3\n").getBytes("UTF-8");
            boolean found = ex.getRequestURI().getPath().equals("/lists/a.m3u");
            // Only /lists/a.m3u exists; any other path gets 404, and length -1 sends no body.
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            ex.getResponseBody().write(found ? body : new byte[0]);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set only now, since the remote entry is base plus this path.
        trackData("/lists/a.m3u");
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(Audio363011_PlaylistManager.getActionPrefix() + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the instance Host just reset, so it hears only this test's broadcasts.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The arrays are static, so they are cleared to keep the next test on its own data.
        TrackData.ARRAYS.clear();
    }

    private void trackData(String remote) {
        // The second entry is an absolute URL on the local server, typed playlist below, so
        // expanding fetches it.
        TrackData.ARRAYS.put(R.array.Audio363011_track_files, new String[] {"track1.wav", base + remote});
        TrackData.ARRAYS.put(R.array.Audio363011_track_titles, new String[] {"Track One", "Remote"});
        TrackData.ARRAYS.put(R.array.Audio363011_track_descriptions, new String[] {"d1", "d2"});
        TrackData.ARRAYS.put(R.array.Audio363011_track_types, new String[] {"asset", "playlist"});
    }

    /**
     * The list after a good expand: the asset, then three URL items. Each is titled by its file
     * name and carries the remote entry's description, d2; the #EXTINF title "One" does not
     * appear.
     */
    private List<AudioItem> expanded() {
        List<AudioItem> items = new ArrayList<>(asList(new AudioItem("track1.wav", "Track One", "d1", AudioItem.Type.ASSET)));
        for (String uri : asList("/lists/one.mp3", "/two.mp3", "/three.mp3")) {
            items.add(new AudioItem(base + uri, uri.substring(uri.lastIndexOf('/') + 1), "d2", AudioItem.Type.URL));
        }
        return items;
    }

    /**
     * An explicit intent, so Host.deliver can find the manager's class from its component.
     */
    private Intent manager(String action) {
        return new Intent(Audio363011_PlaylistManager.getActionPrefix() + "action." + action, null, host.app,
                Audio363011_PlaylistManager.class).putExtra(P + "FILENAME", F);
    }

    /**
     * SAVE_AFTER_EXPANDING makes a good expand also save, hence PLAYLIST_SAVED after
     * PLAYLIST_EXPANDED.
     */
    private Intent expand() {
        return manager("EXPAND").putExtra(P + "SAVE_AFTER_EXPANDING", true)
                .putExtra(P + "FILES_RES_ID", R.array.Audio363011_track_files)
                .putExtra(P + "TITLES_RES_ID", R.array.Audio363011_track_titles)
                .putExtra(P + "DESCRIPTIONS_RES_ID", R.array.Audio363011_track_descriptions)
                .putExtra(P + "TRACK_TYPES_RES_ID", R.array.Audio363011_track_types);
    }

    /** The manager's broadcasts since the last call, then readStatus. */
    private String heard() {
        // Idling delivers the local broadcasts the job posted before they are read.
        host.idle();
        // Gives strings such as "[PLAYLIST_SAVED] SAVED": the list's toString, then the status.
        String result = heard + " " + Audio363011_PlaylistManager.readStatus(host.app);
        heard.clear();
        return result;
    }

    private String run(Intent intent) {
        host.deliver(intent);
        return heard();
    }

    private Playlist current() {
        return Audio363011_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * A two-track list with non-default modes, index 1 and filterA, made the manager's current
     * list so SAVE and EXPAND have input; later asserts check these fields after a round trip.
     */
    private Playlist source() {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio363011/list";
        String[] t = {"a.wav", "http://h/x.mp3"};
        builder.setTracks(t, t, t, new String[] {"asset", "url"});
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(1);
        playlist.filterA = "f";
        Audio363011_PlaylistManager.setCurrentPlaylist(playlist);
        return playlist;
    }

    @Test
    public void savesAndLoadsAndReportsStaleUnreadableAndMissingFiles() throws Exception {
        Playlist saved = source();
        assertEquals("[PLAYLIST_SAVED] SAVED", run(manager("SAVE")));
        assertEquals("[PLAYLIST_LOADED] FRESH", run(manager("LOAD")));
        Playlist p = current();
        assertEquals(saved.items, p.items);
        // Compared as lists so one assert covers every field, including the index 1 from source().
        assertEquals(asList(saved.id, saved.ownerClassName, saved.shuffleMode, saved.repeatMode, saved.shuffleOrder, 1),
                asList(p.id, p.ownerClassName, p.shuffleMode, p.repeatMode, p.shuffleOrder, p.getCurrentIndex()));

        File file = host.app.getFileStreamPath(F);
        // Moves the file's time back by 25 hours, so the next LOAD reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
        assertEquals("[PLAYLIST_NOT_LOADED] STALE", run(manager("LOAD")));
        // A lone '{' cannot be parsed, so LOAD gives ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write('{');
        }
        assertEquals("[PLAYLIST_NOT_LOADED] ERROR_LOADING", run(manager("LOAD")));
        assertTrue(file.delete());
        assertEquals("[PLAYLIST_NOT_LOADED] NOT_FOUND", run(manager("LOAD")));
    }

    @Test
    public void expandsTheRemotePlaylistAndSavesItOrFailsToFetchIt() {
        Playlist source = source();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED] SAVED", run(expand()));
        assertEquals(expanded(), current().items);
        // Expanding keeps the source's id and filterA; folder is the part of the name before the
        // slash.
        assertEquals(asList(source.id, "Audio363011", "f"), asList(current().id, current().folder, current().filterA));

        // Points the remote entry at a path the server answers with 404, so the expand fails.
        trackData("/lists/gone.m3u");
        assertEquals("[ERROR] ERROR_EXPANDING", run(expand()));
    }

    /**
     * Created but not yet handled, so a CANCEL can reach the instance before or during
     * handleIntent.
     */
    private IntentServiceController<Audio363011_PlaylistManager> service(Intent intent) {
        return Robolectric.buildIntentService(Audio363011_PlaylistManager.class, intent).create();
    }

    @Test
    public void cancelStopsARunningExpandAndAQueuedLoad() {
        source();
        IntentServiceController<Audio363011_PlaylistManager> job = service(expand());
        // The CANCEL arrives from inside the HTTP request, on the server's thread, while the
        // expand waits on the fetch.
        onFetch = () -> job.get().onStartCommand(manager("CANCEL"), 0, 2);
        job.handleIntent();
        assertEquals("[ERROR] CANCELLED_EXPANDING", heard());

        // With a saved file, the load would otherwise succeed; the CANCEL given before
        // handleIntent stops it.
        run(manager("SAVE"));
        IntentServiceController<Audio363011_PlaylistManager> load = service(manager("LOAD"));
        load.get().onStartCommand(manager("CANCEL"), 0, 2);
        load.handleIntent();
        assertEquals("[ERROR] CANCELLED_LOADING", heard());
    }

    private Audio363011 open() throws Exception {
        controller = host.launch(null);
        // The launch's first started service carries a one-day age limit (86400000 ms); peek
        // leaves it queued for runServices.
        assertEquals(86400000L, shadowOf(host.app).peekNextStartedService().getLongExtra(P + "MAX_AGE_MILLISECS", 0));
        host.runServices();
        return controller.get();
    }

    private List<AudioItem> shown(Audio363011 activity) {
        // The adapter's list, which the rows are drawn from.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.items;
    }

    @Test
    public void appExpandsOnFirstOpenRefreshesSavesOnLeavingAndReloadsOnReturn() throws Exception {
        Audio363011 activity = open();
        // On first open there is no saved file, so LOAD fails and the activity expands, then
        // saves.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED] SAVED", heard());
        assertEquals(expanded(), shown(activity));

        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Refresh swaps the item's action view for a progress bar; the result broadcast clears it,
        // whether the expand succeeds or fails.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.runServices();
        assertNull(refresh.getActionView());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED] SAVED", heard());
        trackData("/lists/gone.m3u");
        activity.onOptionsItemSelected(refresh);
        host.runServices();
        assertNull(refresh.getActionView());
        assertEquals("[ERROR] ERROR_EXPANDING", heard());

        // Leaving the screen saves; returning loads the saved list and then saves again.
        controller.pause().stop();
        host.runServices();
        assertEquals("[PLAYLIST_SAVED] SAVED", heard());
        controller.restart().start().resume();
        host.runServices();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED] SAVED", heard());
        assertEquals(expanded(), shown(activity));
    }

    @Test
    public void downloadAndPlayCarriesTheManagersPrefix() throws Exception {
        open().onContextItemSelected(new RoboMenu().add(11, 1, 0, "Download and play"));
        Intent download = shadowOf(host.app).getNextStartedService(); // AudioCacheService's DOWNLOAD
        // The download intent carries a PendingIntent, and getSavedIntent gives the intent that
        // PendingIntent will send.
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(X + "AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(Audio363011_PlaylistManager.getActionPrefix(), play.getStringExtra(X + "PLAYLIST_MANAGER_PREFIX"));
    }
}
