/*
 * Exercises the audio cache end to end under Robolectric. Every download goes to an HttpServer on
 * a free local port, which counts hits, records the Accept header and serves BODY as audio/mpeg.
 * It answers paths starting /err with 500, serves /page as text/html, and holds /slow until go
 * opens. A receiver collects each local broadcast of the five senders into got, and events()
 * shortens them for exact-order or presence checks.
 */
package com.tordenor.hoteltransylvania33song;

import static com.tordenor.hoteltransylvania33song.CacheItem.CacheState.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

/** The audio cache; every download comes from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * P prefixes actions and component names in the package; X prefixes extra keys.
     */
    static final String P = "com.tordenor.hoteltransylvania33song.", X = P + "extra.";
    /**
     * CACHE is the file start() makes current; MERGE is the old file the merge test writes and
     * expects to be deleted.
     */
    static final String CACHE = "audio_cache.dat", MERGE = "Audio363011_cache.dat";
    /**
     * All zeros; the server sends exactly this many bytes, and a downloaded file must equal them.
     */
    static final byte[] BODY = new byte[4718592];
    final List<Intent> got = new ArrayList<>();
    /**
     * arrived opens when a /slow request reaches the handler and go lets it finish; tearDown opens
     * go so a held handler ends with the test.
     */
    final CountDownLatch arrived = new CountDownLatch(1), go = new CountDownLatch(1);
    volatile int hits;
    volatile String accept;
    Host host;
    Application app;
    HttpServer server;
    String a, slow;

    @Before
    public void setUp() throws Exception {
        // These cache registrations are static, so each file name used below is reset before Host
        // starts the app.
        for (String name : asList(CACHE, MERGE, "b.dat")) {
            AudioCacheService.putCache(name, null);
        }
        host = new Host();
        app = host.app;
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            hits++;
            accept = x.getRequestHeaders().getFirst("Accept");
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/slow")) {
                arrived.countDown();
                try {
                    go.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            x.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            boolean fail = path.startsWith("/err");
            // Length -1 sends no body with the 500, so the empty write below only closes the
            // exchange.
            x.sendResponseHeaders(fail ? 500 : 200, fail ? -1 : BODY.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(fail ? new byte[0] : BODY);
            }
        });
        server.start();
        a = url("a");
        slow = url("slow");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Five senders times eleven events give 55 actions; the filter lists CATEGORY_DEFAULT so
        // broadcasts that add that category still match.
        String whats = "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR STATUS_CHANGE ALREADY_IN_CACHE DELETED SAVED"
                + " LOADED FILE_NOT_FOUND";
        for (String who : "FileDownloader AudioCache AudioCacheSaver AudioCacheLoader AudioCacheUpdater".split(" ")) {
            for (String what : whats.split(" ")) {
                filter.addAction(P + who + ".broadcast." + what);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        go.countDown();
        server.stop(0);
    }

    /** "FileDownloader.PROGRESS", or "STATUS_CHANGE QUEUED" for AudioCache's own. */
    List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent i : got) {
            String status = i.getStringExtra(X + "STATUS");
            // P + "FileDownloader.broadcast.PROGRESS" becomes "FileDownloader.PROGRESS". P +
            // "AudioCache.broadcast.STATUS_CHANGE" with STATUS QUEUED becomes "STATUS_CHANGE
            // QUEUED". The AudioCache replacement must run first, and
            // "AudioCacheSaver.broadcast.SAVED" escapes it because "Saver" follows "AudioCache",
            // so it becomes "AudioCacheSaver.SAVED".
            String name = i.getAction().replace("AudioCache.broadcast.", "").replace(P, "").replace("broadcast.", "");
            events.add(status != null ? name + " " + status : name);
        }
        return events;
    }

    void heard(String... events) {
        // containsAll ignores order and repeats, unlike the exact list comparisons in the tests.
        assertTrue(events().containsAll(asList(events)));
    }

    String url(String name) {
        // The .mp3 suffix keeps the handler's prefix checks working, since /slow.mp3 still starts
        // with /slow.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + ".mp3";
    }

    Intent cache(String action, String uri) {
        // An explicit intent to AudioCacheService; FROM_URI is null for actions that take no
        // track.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        return intent.putExtra(X + "FROM_URI", uri);
    }

    MenuItem item(int group, int id) {
        return new RoboMenu(app).add(group, id, 0, "");
    }

    /** The cache service running with its cache file set, as the app's cacheConnection sets it. */
    AudioCacheService start() {
        AudioCacheService service = host.deliver(cache("START", null));
        service.setCurrent(CACHE, true);
        host.runServices();
        // Clearing here keeps start-up broadcasts out of what each test asserts.
        got.clear();
        return service;
    }

    /** The app with the tracks a and slow, handed over as the playlist manager hands an expanded list. */
    Audio363011 launch() throws Exception {
        Audio363011 activity = host.launch(null).get();
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.name = host.audioService.getPlaylist().name;
        String[] none = {"", ""};
        // Track a is index 0 and slow is index 1, both marked "url"; the same array of two empty
        // strings fills both middle arguments.
        builder.setTracks(new String[] {a, slow}, none, none, new String[] {"url", "url"});
        Audio363011_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expanded = new Intent(P + "Audio363011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        LocalBroadcastManager.getInstance(app).sendBroadcast(expanded.addCategory(Intent.CATEGORY_DEFAULT));
        host.runServices();
        return activity;
    }

    static byte[] bytes(AudioCacheMap map) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);
        return out.toByteArray();
    }

    @Test
    public void downloadAndPlayCachesTheTrackThenPlaysIt() throws Exception {
        Audio363011 activity = launch();
        AudioCacheService service = start();
        // Group 11 with id 0 works on track a; the sequence below shows it queued, downloaded in
        // three progress steps, marked downloaded and saved.
        assertTrue(activity.onContextItemSelected(item(11, 0)));
        host.runServices();
        assertEquals(asList("STATUS_CHANGE QUEUED", "FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS",
                "FileDownloader.PROGRESS", "FileDownloader.PROGRESS", "FileDownloader.DOWNLOADED",
                "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED",
                "DOWNLOADED", "AudioCacheSaver.SAVED", "SAVED"), events());
        assertEquals("audio/*", accept);
        File file = new File(service.getPath(a));
        assertEquals(new File(service.cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(a));
        assertEquals(a, host.audioService.getCurrentItem().uri);
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void cachedTrackIsNotFetchedAgainAndFailedOneNotKept() throws Exception {
        AudioCacheService service = start();
        host.deliver(cache("DOWNLOAD", a));
        host.runServices();
        got.clear();
        host.deliver(cache("DOWNLOAD", a));
        host.runServices();
        // A second DOWNLOAD of a cached uri makes no request, so the server still counts one hit.
        assertEquals(1, hits);
        assertEquals(asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events());
        // No download was started, so none holds the service in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // A 500 answer and a text/html answer both end in the ERROR state with nothing cached.
        for (String name : new String[] {"err", "page"}) {
            got.clear();
            host.deliver(cache("DOWNLOAD", url(name)));
            host.runServices();
            heard("FileDownloader.ERROR", "STATUS_CHANGE ERROR", "ERROR");
            assertEquals(ERROR, service.getItem(url(name)).state);
            assertFalse(service.isCached(url(name)));
        }
        // Only a's file remains, so failed downloads leave no file behind.
        assertEquals(1, new File(service.cacheMap.getDirectory()).list().length);
    }

    @Test
    public void cancelFromTheMenuStopsTheRunningDownload() throws Exception {
        Audio363011 activity = launch();
        // Unlike in start(), the cache file here is set by the activity's own connection below.
        AudioCacheService service = host.deliver(cache("START", null));
        // The activity is bound to the cache service through its own cacheConnection.
        ServiceConnection connection = ReflectionHelpers.getField(activity, "cacheConnection");
        // Hands the connection the service's own binder, as a real bind would.
        connection.onServiceConnected(null, service.onBind(null));
        host.runServices();
        got.clear();
        // Group 12 with id 1 asks for slow's download; cancelWhileRunning takes the FileDownloader
        // request this starts.
        activity.onContextItemSelected(item(12, 1));
        cancelWhileRunning(() -> {
            // The intent that group 13 starts on the same id is the cancel that is handed to the
            // downloader.
            assertTrue(activity.onContextItemSelected(item(13, 1)));
            return shadowOf(app).getNextStartedService();
        });
        assertEquals(CANCELLED, service.getItem(slow).state);
        assertFalse(service.isCached(slow));
        // No file of the cancelled download is left in the cache folder.
        assertEquals(0, new File(service.cacheMap.getDirectory()).list().length);
        assertFalse(events().contains("FileDownloader.ERROR") || events().contains("FileDownloader.DOWNLOADED"));
    }

    @Test
    public void cancelWithoutExtrasStopsWhateverIsDownloading() throws Exception {
        AudioCacheService service = start();
        host.deliver(cache("DOWNLOAD", slow));
        // A bare ACTION_CANCEL, with no uri, still stops the download held at the server.
        cancelWhileRunning(() -> new Intent(FileDownloader.ACTION_CANCEL));
        assertEquals(CANCELLED, service.getItem(slow).state);
        assertFalse(service.isCached(slow));
    }

    /** Runs the started download on a worker until the server holds it, then hands the downloader the cancel. */
    void cancelWhileRunning(Callable<Intent> cancel) throws Exception {
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // onHandleIntent runs on its own thread because it blocks inside the server handler until
        // go opens; on the test thread nothing could then deliver the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waiting for arrived makes the cancel land while the request is in flight.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        // The cancel enters through onStartCommand on the test thread while onHandleIntent is
        // still blocked; 2 is its start id after the first request.
        downloader.onStartCommand(cancel.call(), 0, 2);
        go.countDown();
        worker.join();
        // IntentService.onStartCommand queues intents on the service's own looper, so that looper
        // is idled to run what the cancel queued there.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        host.runServices();
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
        Audio363011 activity = launch();
        AudioCacheService service = start();
        activity.onContextItemSelected(item(12, 0));
        host.runServices();
        File file = new File(service.getPath(a));
        got.clear();
        // Group 19 with id 0 removes both the file and the cache entry.
        activity.onContextItemSelected(item(19, 0));
        host.runServices();
        assertFalse(file.exists() || service.isCached(a));
        assertEquals(asList("STATUS_CHANGE READY", "DELETED"), events());
        // A cached entry whose file can't go: a folder with something in it.
        assertTrue(new File(file, "x").mkdirs());
        service.setSaved(a, true);
        got.clear();
        host.deliver(cache("DELETE", a));
        host.runServices();
        assertEquals(asList("ERROR"), events());
        String message = app.getString(R.string.unable_to_delete_file, file.getPath());
        // The error message carries the path that could not be deleted, formatted through
        // unable_to_delete_file.
        assertEquals(message, got.get(0).getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.isCached(a));
    }

    @Test
    public void savesLoadsAndMergesCacheFiles() throws Exception {
        AudioCacheService service = start();
        service.cacheMap.put(a, "a.mp3");
        service.setSaved(a, true);
        host.deliver(cache("SAVE_CACHE", null));
        host.runServices();
        assertEquals(asList("AudioCacheSaver.SAVED", "SAVED"), events());
        // Snapshot of the saved file, compared below with the map after reloading.
        byte[] saved = Files.readAllBytes(app.getFileStreamPath(CACHE).toPath());
        service.setStatus(a, PLAYING);
        got.clear();
        host.deliver(cache("LOAD_CACHE", null));
        host.runServices();
        // The reloaded map serialises to the same bytes as the saved file, despite the PLAYING
        // status set before the load.
        assertArrayEquals(saved, bytes(service.cacheMap));
        heard("AudioCacheLoader.LOADED", "LOADED");
        got.clear();
        host.deliver(cache("LOAD_CACHE", null).putExtra(X + "FILENAME", "b.dat"));
        host.runServices();
        // A missing file gives the loader's FILE_NOT_FOUND, followed by the cache service's ERROR.
        assertEquals(asList("AudioCacheLoader.FILE_NOT_FOUND", "ERROR"), events());
        // Another file's map is only registered, and that file can be loaded again.
        AudioCacheSaver.save(app, new AudioCacheMap(null), "b.dat");
        for (int i = 0; i < 2; i++) {
            got.clear();
            host.deliver(cache("LOAD_CACHE", null).putExtra(X + "FILENAME", "b.dat"));
            host.runServices();
            // Each load of b.dat sends only the loader's LOADED, not the service's own.
            assertEquals(asList("AudioCacheLoader.LOADED"), events());
        }
        // The app's old cache file is merged in and deleted, as its cacheConnection asks.
        AudioCacheMap old = new AudioCacheMap(null);
        old.put(slow, "slow.mp3");
        old.setCached(slow, true);
        AudioCacheSaver.save(app, old, MERGE);
        got.clear();
        // Sent straight to AudioCacheLoader, not through the cache service's LOAD_CACHE action.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", MERGE);
        host.deliver(merge.putExtra(X + "MERGE_AND_DELETE", true));
        host.runServices();
        // After the merge, the entry from CACHE and the one from MERGE are both cached.
        assertTrue(service.isCached(a) && service.isCached(slow));
        assertFalse(app.getFileStreamPath(MERGE).exists());
        // getNotFound reports the deleted MERGE file as not found.
        assertTrue(AudioCacheService.getNotFound(app, MERGE));
        assertEquals(asList("AudioCacheLoader.LOADED", "LOADED"), events());
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = start();
        host.deliver(cache("DOWNLOAD", a));
        // The current file changes to b.dat before the queued download runs, so the finished
        // download belongs to an earlier file.
        service.setCurrent("b.dat", false);
        host.runServices();
        // Reads CACHE straight from storage, since the download was recorded there and not in the
        // current map.
        AudioCacheMap earlier = AudioCacheMap.read(app.openFileInput(CACHE));
        assertTrue(earlier.isCached(a));
        assertEquals(DOWNLOADED, earlier.getCacheState(a));
        assertFalse(service.hasItem(a));
        heard("AudioCacheUpdater.SAVED", "DOWNLOADED");
    }

    @Test
    public void playbackEntriesReachTheAudioService() throws Exception {
        Audio363011 activity = launch();
        activity.onContextItemSelected(item(14, 0));
        host.runServices();
        assertEquals(a, host.audioService.getCurrentItem().uri);
        assertTrue(host.audioService.isPlaying());
        // Advancing the main looper by 500 ms lets playback move, so the position checked after
        // pausing is above zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.onContextItemSelected(item(16, 0));
        host.runServices();
        assertTrue(host.audioService.isPaused() && host.audioService.getCurrentPosition() > 0);
        // Group 18 is followed by host.idle rather than runServices, and it leaves the position at
        // 0.
        activity.onContextItemSelected(item(18, 0));
        host.idle();
        assertEquals(0, host.audioService.getCurrentPosition());
        activity.onContextItemSelected(item(17, 0));
        host.runServices();
        assertTrue(host.audioService.isStopped());
    }
}
