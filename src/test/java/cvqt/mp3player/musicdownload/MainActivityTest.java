/*
 * Robolectric tests that drive MainActivity end to end: the stored track list, playback through
 * shadowed MediaPlayers, the row popup menu, the interstitial count, and downloads from a local
 * HTTP server. Each test seeds DBManager before launch(), after setUp has dropped the store's
 * instance. Players that the app creates are collected through the ShadowMediaPlayer create
 * listener. Downloads run on real threads, so those tests release the server's latches in steps
 * and poll with waitFor, which idles the main looper between checks so that posted progress and
 * completion callbacks run.
 */
package cvqt.mp3player.musicdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import services.DBManager;
import services.Events;
import services.MyApplication;

/**
 * The tall h800dp screen lets every row of these short lists be laid out, so getChildAt(i) finds
 * row i.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MainActivityTest {
    /**
     * Set only by launch(); tests that never launch leave it null, and tearDown then skips the
     * lifecycle calls.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Every MediaPlayer made during the test, in creation order, so a test can count new players
     * and check which one plays.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        restartStore();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Drops the store's instance, as a restart of the app does; the next shared() reads it anew. */
    private static void restartStore() throws Exception {
        // If this private field is renamed, getDeclaredField throws NoSuchFieldException and every
        // test fails in setUp.
        Field instance = DBManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void launch() {
        // setup() takes the activity through create, start, resume and visible, so the fragments'
        // views exist before idle() runs their queued work.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Runs every task due on the paused main looper, including callbacks the download manager
        // posts from its threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject track(String name, int fileId, String url, String ts) throws Exception {
        // File size and extension carry spaces, so the expected detail "MP3 1.2MB - Length: 3:05"
        // shows that the app trims and upper-cases them.
        JSONObject track = new JSONObject("{\"upload_name\": \"" + name + "\", \"upload_description_plain\": \"about " + name + "\","
                + " \"files\": [{\"file_id\": " + fileId + ", \"download_url\": \"" + url + "\", \"file_filesize\": \" 1.2MB \","
                + " \"file_format_info\": {\"default-ext\": \" mp3 \", \"ps\": \"3:05\"}}]}");
        // A ts marks the track as downloaded. It gets a local_url under /music, and the shadow
        // player is told that this file lasts 60 s and prepares at once. With null, the track is
        // an undownloaded search result.
        if (ts != null) {
            track.put("ts", ts);
            track.put("local_url", "/music/" + fileId + ".mp3");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MyApplication.getAppContext(), Uri.parse("/music/" + fileId + ".mp3")),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        return track;
    }

    private ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void tapTrack(int position) {
        ListView listMp3 = list(R.id.listMp3);
        listMp3.performItemClick(listMp3.getChildAt(position), position, position);
    }

    @Test
    public void start() {
        launch();
        assertTrue(list(R.id.listMp3).isShown());
        assertTrue(activity.findViewById(R.id.textViewMain).isShown());
        assertTrue(activity.findViewById(R.id.textViewDetail).isShown());
        assertTrue(activity.findViewById(R.id.imgViewPlayPause).isShown());
        assertTrue(list(R.id.listDownloads).isShown());
    }

    @Test
    public void trackListIsNewestFirstAndOutlivesARestart() throws Exception {
        // Timestamps are added out of order, so the expected New, Middle, Old proves sorting by ts
        // descending rather than insertion order. restartStore makes launch read the tracks back
        // from preferences.
        DBManager.shared().addTrack(track("Old", 1, "", "1700000100"));
        DBManager.shared().addTrack(track("New", 2, "", "1700000300"));
        DBManager.shared().addTrack(track("Middle", 3, "", "1700000200"));
        restartStore();
        launch();

        ListView listMp3 = list(R.id.listMp3);
        assertEquals(3, listMp3.getChildCount());
        assertEquals("New", text(listMp3.getChildAt(0), R.id.textViewMain));
        assertEquals("Middle", text(listMp3.getChildAt(1), R.id.textViewMain));
        assertEquals("Old", text(listMp3.getChildAt(2), R.id.textViewMain));
        assertEquals("MP3 1.2MB - Length: 3:05", text(listMp3.getChildAt(0), R.id.textViewDetail));
    }

    @Test
    public void tapPlaysTheRowAndTheButtonStopsAndRestartsIt() throws Exception {
        DBManager.shared().addTrack(track("Gone", 3, "", "1700000050"));
        // This exception makes setting Gone's file as a data source throw, and the last step of
        // the test relies on that.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MyApplication.getAppContext(), Uri.parse("/music/3.mp3")), new IOException("no file"));
        DBManager.shared().addTrack(track("First", 1, "", "1700000100"));
        DBManager.shared().addTrack(track("Second", 2, "", "1700000200"));
        launch();
        View button = activity.findViewById(R.id.imgViewPlayPause);

        // Rows are newest first: Second at 0, First at 1, Gone at 2. Position 1 therefore plays
        // First.
        tapTrack(1);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertEquals(DataSource.toDataSource(activity, Uri.parse("/music/1.mp3")),
                ((ShadowMediaPlayer) Shadow.extract(players.get(0))).getDataSource());
        // The first textViewMain in the window belongs to the player bar, not a row, since row 0
        // would read Second.
        assertEquals("First", text(activity.getWindow().getDecorView(), R.id.textViewMain));
        assertEquals("about First", text(activity.getWindow().getDecorView(), R.id.textViewDetail));
        assertTrue(button.isSelected());

        button.performClick();
        assertFalse(players.get(0).isPlaying());
        assertFalse(button.isSelected());

        // Restarting makes a second player on the same file; the first one has been released,
        // which is its END state.
        button.performClick();
        assertEquals(2, players.size());
        assertTrue(players.get(1).isPlaying());
        assertEquals(DataSource.toDataSource(activity, Uri.parse("/music/1.mp3")),
                ((ShadowMediaPlayer) Shadow.extract(players.get(1))).getDataSource());
        assertTrue(button.isSelected());
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(players.get(0))).getState());

        // Gone's player fails to load, so the previous player is released, the button turns off
        // and a toast names the track.
        tapTrack(2);
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(players.get(1))).getState());
        assertFalse(button.isSelected());
        assertEquals("Cannot play - Gone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everySeventhPlayShowsTheInterstitial() throws Exception {
        DBManager.shared().addTrack(track("Song", 1, "", "1700000100"));
        launch();
        // Six plays log nothing. The stub ad always loads, so the seventh play alone decides
        // whether show() logs.
        for (int i = 0; i < 6; i++) {
            tapTrack(0);
        }
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        tapTrack(0);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void rowMenuOffersPlayAndDeleteWithTheRowsPosition() throws Exception {
        DBManager.shared().addTrack(track("First", 1, "", "1700000100"));
        DBManager.shared().addTrack(track("Second", 2, "", "1700000200"));
        launch();

        list(R.id.listMp3).getChildAt(1).findViewById(R.id.imgMore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        assertEquals(2, menu.size());
        assertEquals("Play", menu.getItem(0).getTitle().toString());
        assertEquals("Delete", menu.getItem(1).getTitle().toString());

        // ShadowToast.reset clears the earlier toast, so each check sees this item's text. Both
        // items must report row 1, with the app's two spaces before the colon.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("position  : 1"));
        }
    }

    @Test
    public void downloadShowsProgressThenStoresAndListsTheTrack() throws Exception {
        // 4000 bytes are served in two halves of 2000. At the halfway point,
        // humanReadableByteCount with si gives "2.0 kB" of "4.0 kB".
        final byte[] body = new byte[4000];
        Arrays.fill(body, (byte) 7);
        final CountDownLatch firstHalf = new CountDownLatch(1);
        final CountDownLatch secondHalf = new CountDownLatch(1);
        HttpServer server = serve("/42.mp3", body, firstHalf, secondHalf);
        try {
            launch();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/42.mp3";
            EventBus.getDefault().post(new Events.DownloadEvent(track("Night Drive", 42, url, null)));
            // This is checked before idle(), so the app must show the toast while it handles the
            // post itself.
            assertEquals("Downloading - Night Drive", ShadowToast.getTextOfLatestToast());
            idle();
            ListView downloads = list(R.id.listDownloads);
            assertEquals(1, downloads.getChildCount());
            View row = downloads.getChildAt(0);
            assertEquals("Night Drive", text(row, R.id.textViewMain));

            // The first half reaches the client; waitFor idles until its posted progress has
            // updated the same row view.
            firstHalf.countDown();
            waitFor(() -> text(row, R.id.textViewDetail).equals("Downloading (2.0 kB/4.0 kB)"));
            secondHalf.countDown();
            // The row leaves the downloads list once completion is delivered.
            waitFor(() -> downloads.getAdapter().getCount() == 0);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }

        assertEquals("Download Completed - Night Drive", ShadowToast.getTextOfLatestToast());
        File file = new File(activity.getExternalCacheDir(), "42.mp3");
        assertTrue(Arrays.equals(body, Files.readAllBytes(file.toPath())));
        // Dropping the instance and calling shared() again reads preferences, so local_url and ts
        // are shown to be persisted, not only held in memory.
        restartStore();
        JSONObject stored = DBManager.shared().tracks.getJSONObject(0);
        assertEquals(file.getPath(), stored.getString("local_url"));
        assertTrue(stored.has("ts"));
        idle();
        assertEquals("Night Drive", text(list(R.id.listMp3).getChildAt(0), R.id.textViewMain));
    }

    @Test
    public void failedDownloadLeavesTheListAndOneEndingAfterARotationIsStored() throws Exception {
        final CountDownLatch answer = new CountDownLatch(1);
        // Only /7.mp3 is served, so the request for /9.mp3 gets a 404 and must fail without
        // storing anything.
        HttpServer server = serve("/7.mp3", new byte[3000], answer);
        try {
            launch();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            EventBus.getDefault().post(new Events.DownloadEvent(track("Missing", 9, base + "/9.mp3", null)));
            idle();
            waitFor(() -> list(R.id.listDownloads).getAdapter().getCount() == 0);

            EventBus.getDefault().post(new Events.DownloadEvent(track("Rotated", 7, base + "/7.mp3", null)));
            idle();
            // The activity is rebuilt while /7.mp3 is still held back. Completion then arrives
            // after the rotation, and exactly one stored track is expected.
            controller.recreate();
            activity = controller.get();
            answer.countDown();
            waitFor(() -> DBManager.shared().tracks.length() == 1);
        } finally {
            server.stop(0);
        }
        idle();
        assertEquals("Rotated", text(list(R.id.listMp3).getChildAt(0), R.id.textViewMain));
    }

    @Test
    public void downloadEventWithoutFilesAddsNoRowAndTheAppGoesOn() throws Exception {
        launch();
        // A track with an empty files array gives the handler no file to download. The test
        // expects no row, no toast and an activity that is not finishing.
        JSONObject track = track("Empty", 1, "", null);
        track.put("files", new org.json.JSONArray());
        EventBus.getDefault().post(new Events.DownloadEvent(track));
        idle();
        assertEquals(0, list(R.id.listDownloads).getAdapter().getCount());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /**
     * Serves body at path on 127.0.0.1, split into as many equal parts as there are latches (its
     * length must divide evenly); each part is sent once its latch is counted down. Any other path
     * answers 404.
     */
    private static HttpServer serve(String path, byte[] body, CountDownLatch... parts) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            try {
                // The full length is sent first, so the client knows the total before any byte and
                // can show it in progress.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                // For example, 4000 bytes with two latches gives parts of 2000, and 3000 with one
                // gives a single part. An uneven split would leave the remainder unsent.
                int part = body.length / parts.length;
                for (int i = 0; i < parts.length; i++) {
                    // The result of await is ignored, so a latch never counted down still lets its
                    // part go after 10 s.
                    parts[i].await(10, TimeUnit.SECONDS);
                    out.write(body, i * part, part);
                    out.flush();
                }
                out.close();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        return server;
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        // Polls every 10 ms for up to 10 s, idling the main looper between checks so that
        // callbacks posted by download threads can change what the condition reads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }
}
