/*
 * Drives DownloadAudioService end to end in Robolectric against a local HTTP server. Each test
 * queues tracks through DownloadQueue and serves their bytes from the files map. It runs the
 * service through StartDownloads.run, then checks the book folders, the download folder, the
 * queue, broadcasts and notifications. The server records every request as "name range" in
 * requests, which lets tests check order and Range headers. The gate latch holds back "gated"
 * bodies after 1000 bytes, so an action registered with onFirstProgress runs while a download is
 * still in flight and then opens the gate.
 */
package com.briteTec.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.fragmentDialog.BookOverview;
import com.fragmentactivity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import unnamed.AudioTrack;
import unnamed.DownloadQueue;
import unnamed.ExtraKeys;
import unnamed.R;
import unnamed.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class DownloadAudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Built but not started; StartDownloads.run creates and starts it, and actions reach the
     * running instance through controller.get().
     */
    private final ServiceController<DownloadAudioService> controller = Robolectric.buildService(DownloadAudioService.class);
    /** Served files by name; one named "gated…" stops after its first 1000 bytes until the gate opens,
     * one named "whole…" ignores Range requests. */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * The count of one is opened once, either by a test after its first-progress action has run or
     * by stopServing.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path without its leading slash names the file, so "/gated" gives "gated".
            String name = exchange.getRequestURI().getPath().substring(1);
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Each entry is the name and the Range header, for example "one bytes=123456-", or
            // "two null" when no Range was sent.
            requests.add(name + " " + range);
            // An unknown name is answered with status 500 and this short text body.
            byte[] data = files.getOrDefault(name, "server error".getBytes());
            // A name starting with "whole" ignores Range and gets the full file with status 200,
            // as a server without range support would send.
            boolean ranged = range != null && !name.startsWith("whole");
            // Only the digits of the header are kept, so "bytes=123456-" gives 123456; this
            // handles only an open-ended start offset.
            int from = ranged ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            int status = !files.containsKey(name) ? 500 : ranged ? 206 : 200;
            if (status == 206) {
                // For a 500-byte file resumed at 100, this header reads "bytes 100-499/500".
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            // A length of 0 makes HttpServer use chunked encoding, so "unknown-length" is sent
            // without a Content-Length.
            exchange.sendResponseHeaders(status, name.equals("unknown-length") ? 0 : data.length - from);
            // A gated file sends 1000 bytes from the offset first and holds the rest back; any
            // other file is sent in one write.
            int firstPart = name.startsWith("gated") ? 1000 : data.length - from;
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(data, from, firstPart);
                // Flushed so the client receives the first part before the handler starts waiting.
                body.flush();
                // If the gate stays shut for 10 seconds, the body closes short and the client gets
                // a truncated response.
                if (from + firstPart < data.length && gate.await(10, TimeUnit.SECONDS)) {
                    body.write(data, from + firstPart, data.length - from - firstPart);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
    }

    @After
    public void stopServing() {
        // The gate is opened first so a handler waiting on it can finish before the server stops.
        gate.countDown();
        server.stop(0);
    }

    @Test
    public void downloadsQueuedTracksNewestFirstIntoTheBookFolder() throws Exception {
        byte[] first = queue("t1", "b1", "one", 200_000, true);
        // This track is exactly one service buffer long, so its body ends on a buffer boundary.
        byte[] second = queue("t2", "b1", "two", DownloadAudioService.BUFFER_SIZE, true);

        assertTrue(StartDownloads.run(controller));

        assertArrayEquals(first, Files.readAllBytes(Paths.get(StoragePaths.getTrackPath("b1", "t1.mp3"))));
        assertArrayEquals(second, Files.readAllBytes(Paths.get(StoragePaths.getTrackPath("b1", "t2.mp3"))));
        // t2 was queued after t1 yet is fetched first, so the newest track is expected first.
        // Neither request carries a Range header because no partial file exists.
        assertEquals(Arrays.asList("two null", "one null"), requests);
        // The download folder must be empty afterwards, with both tracks in the book folder.
        assertEquals(0, new File(MainActivity.getDownloadPath()).list().length);
        // HoldBook's count for b1 must be 2, one per track file.
        assertEquals(2, app.getSharedPreferences("download_state", Context.MODE_PRIVATE).getInt("b1", 0));
        assertTrue(DownloadQueue.getInstance(app).getPending().isEmpty());
        List<String> broadcasts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps only final progress broadcasts, where result is 100, and broadcasts carrying
            // no result, so intermediate progress values cannot make the list depend on timing.
            if (intent.getIntExtra("result", 0) == 100 || !intent.hasExtra("result")) {
                broadcasts.add(intent.getAction() + " " + intent.getStringExtra("UNIQUE_ID"));
            }
        }
        assertEquals(Arrays.asList("progress.com.audio.downloadmanager t2", "progress.com.audio.downloadmanager t1",
                DownloadAudioService.ALL_DOWNLOAD_FINISHED_KEY + " null", DownloadAudioService.ACTION_BOOK_DOWNLOADED + " null"), broadcasts);
        assertEquals(app.getString(R.string.download_all_finished), text(onlyNotification()));
    }

    @Test
    public void resumesAPartialDownloadWithARangeRequest() throws Exception {
        byte[] data = queue("t1", "b1", "one", 500_000, true);
        byte[] whole = queue("t2", "b1", "whole", 300_000, true);
        byte[] unknownLength = bytes(200_000);
        // t3 is served with chunked encoding and queued with CRC 0; the test expects no t3.mp3
        // afterwards.
        queue("t3", "b1", "unknown-length", unknownLength, 0L);
        MainActivity.prepareStorage();
        // Partial files are named by unique id in the download folder, and their lengths become
        // the Range offsets seen in requests.
        Files.write(Paths.get(MainActivity.getDownloadPath(), "t1"), Arrays.copyOf(data, 123_456));
        Files.write(Paths.get(MainActivity.getDownloadPath(), "t2"), Arrays.copyOf(whole, 1000));
        Files.write(Paths.get(MainActivity.getDownloadPath(), "t3"), Arrays.copyOf(unknownLength, 1000));

        assertTrue(StartDownloads.run(controller));

        // The order is newest first again: t3, t2, t1. Every request resumes from the partial
        // file's length, even the one for "whole", whose server then ignores the range.
        assertEquals(Arrays.asList("unknown-length bytes=1000-", "whole bytes=1000-", "one bytes=123456-"), requests);
        assertArrayEquals(data, Files.readAllBytes(Paths.get(StoragePaths.getTrackPath("b1", "t1.mp3"))));
        // The full 200 answer must still give exactly the served bytes, not the 1000 old bytes
        // followed by a whole copy.
        assertArrayEquals(whole, Files.readAllBytes(Paths.get(StoragePaths.getTrackPath("b1", "t2.mp3"))));
        assertFalse(new File(StoragePaths.getTrackPath("b1", "t3.mp3")).exists());
    }

    @Test
    public void deletesADownloadWhoseCrcDoesNotMatch() throws Exception {
        queue("t1", "b1", "one", 100_000, false);

        assertTrue(StartDownloads.run(controller));

        assertFalse(new File(StoragePaths.getTrackPath("b1", "t1.mp3")).exists());
        assertEquals(0, new File(MainActivity.getDownloadPath()).list().length);
        // The error broadcast carries the unique id as both the key and the value of an extra.
        assertEquals("t1", errorBroadcast().getStringExtra("t1"));
        // A failed track leaves the queue too.
        assertTrue(DownloadQueue.getInstance(app).getPending().isEmpty());
        assertEquals(app.getString(R.string.showErrorOnAudioLoading), text(onlyNotification()));
    }

    @Test
    public void rejectsATrackWithoutCrcWithANotificationThatOpensBookOverview() throws Exception {
        byte[] other = queue("t0", "b1", "two", 1000, true);
        // Queued with a null CRC: its file must not be kept, while t0 is still downloaded
        // normally.
        queue("t1", "b1", "one", bytes(100_000), null);

        assertTrue(StartDownloads.run(controller));

        Notification error = shadowOf(notifications).getNotification(404);
        assertEquals(app.getString(R.string.error_in_download), text(error));
        Intent tap = shadowOf(error.contentIntent).getSavedIntent();
        assertEquals(BookOverview.class.getName(), tap.getComponent().getClassName());
        // The tap intent carries the book id, not a track id, under the "track_id" key.
        assertEquals("b1", tap.getStringExtra("track_id"));
        assertFalse(new File(StoragePaths.getTrackPath("b1", "t1.mp3")).exists());
        assertArrayEquals(other, Files.readAllBytes(Paths.get(StoragePaths.getTrackPath("b1", "t0.mp3"))));
    }

    @Test
    public void reportsAFailedDownloadWordedForOnlineAndOffline() throws Exception {
        // url("missing") names no served file, so the server answers with status 500.
        DownloadQueue.getInstance(app).add(new AudioTrack("t1", "b1", "Book b1", "Title t1", "t1.mp3", url("missing"), 1L));
        assertTrue(StartDownloads.run(controller));
        assertEquals(app.getString(R.string.showErrorOnAudioLoading), text(shadowOf(notifications).getNotification(99)));

        // With no active network, the error text must switch to the no-internet wording.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        queue("t2", "b1", "unknown-length", bytes(1000), 1L);
        // A new controller is built because run destroyed the first service instance.
        assertTrue(StartDownloads.run(Robolectric.buildService(DownloadAudioService.class)));
        assertEquals(app.getString(R.string.showErrorOnAudioLoadingNoInternet),
                text(shadowOf(notifications).getNotification(DownloadAudioService.ERROR_NOTIFICATION_ID)));
        assertEquals("t2", errorBroadcast().getStringExtra("t2"));
        assertTrue(DownloadQueue.getInstance(app).getPending().isEmpty());
    }

    @Test
    public void cancelsTheTrackNowDownloading() throws Exception {
        queue("t1", "b1", "gated", 400_000, true);
        // The gated body stalls after 1000 bytes, so the cancel arrives while t1 is mid-download.
        actAtFirstProgress("cancel t1");

        assertTrue(StartDownloads.run(controller));

        assertFalse(new File(StoragePaths.getTrackPath("b1", "t1.mp3")).exists());
        assertTrue(DownloadQueue.getInstance(app).getPending().isEmpty());
        // Cancelling leaves no notification showing.
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void cancelsAQueuedTrackBeforeItsDownload() throws Exception {
        queue("t1", "b1", "one", 1000, true);
        queue("t2", "b1", "gated", 400_000, true);
        actAtFirstProgress("cancel t1");

        assertTrue(StartDownloads.run(controller));

        // t2 is newest and starts first; t1 is cancelled while still queued, so it is never
        // requested.
        assertEquals(Arrays.asList("gated null"), requests);
        assertTrue(new File(StoragePaths.getTrackPath("b1", "t2.mp3")).exists());
    }

    @Test
    public void cancelsAllOfABookAndGoesOnWithTheOthers() throws Exception {
        queue("t3", "b2", "other", 1000, true);
        queue("t1", "b1", "one", 1000, true);
        queue("t2", "b1", "gated", bytes(400_000), 0L);
        // t2 is newest, so its download is running when all of b1 is cancelled.
        actAtFirstProgress("cancelBook b1");

        assertTrue(StartDownloads.run(controller));

        // Only t2 was requested from b1; t1 is skipped after the book cancel, and b2's t3 still
        // follows.
        assertEquals(Arrays.asList("gated null", "other null"), requests);
        assertFalse(new File(StoragePaths.getTrackPath("b1", "t2.mp3")).exists());
        assertTrue(new File(StoragePaths.getTrackPath("b2", "t3.mp3")).exists());
    }

    @Test
    public void computesTheCrcOfAnEmptyFileAndMinusOneForAMissingOne() throws Exception {
        File empty = File.createTempFile("empty", ".mp3");
        // CRC32 of no bytes is 0. A path below a regular file cannot exist, so the second call
        // yields -1, the value for a missing file.
        assertEquals(0, DownloadAudioService.computeFileCrc(empty.getPath()));
        assertEquals(-1, DownloadAudioService.computeFileCrc(new File(empty, "missing").getPath()));
    }

    @Test
    public void clearsTheNotificationsWhenTheTaskIsRemoved() throws Exception {
        queue("t1", "b1", "gated", 400_000, true);
        // showing[0] and showing[1] hold the number of active notifications before and after
        // removeTask.
        int[] showing = new int[2];
        StartDownloads.onFirstProgress(app, () -> {
            showing[0] = notifications.getActiveNotifications().length;
            StartDownloads.act(app, controller.get(), "removeTask");
            showing[1] = notifications.getActiveNotifications().length;
            gate.countDown();
        });

        assertTrue(StartDownloads.run(controller));

        // One progress notification shows before removeTask and none after it.
        assertArrayEquals(new int[] {1, 0}, showing);
    }

    @Test
    public void progressAndFinishedNotificationsShowTheBookAndOpenMainActivity() throws Exception {
        queue("t1", "b1", "gated", 400_000, true);
        List<Notification> shown = new ArrayList<>();
        List<View> views = new ArrayList<>();
        StartDownloads.onFirstProgress(app, () -> {
            for (StatusBarNotification progress : notifications.getActiveNotifications()) {
                shown.add(progress.getNotification());
                // Inflates the custom view so its text fields can be read as a user would see
                // them.
                views.add(progress.getNotification().contentView.apply(app, new FrameLayout(app)));
            }
            gate.countDown();
        });

        assertTrue(StartDownloads.run(controller));

        shown.add(onlyNotification());
        // Exactly one notification was showing at the first progress, plus the finished one.
        assertEquals(2, shown.size());
        View view = views.get(0);
        assertEquals("Book b1", StartDownloads.text(view, R.id.txt_book_name));
        assertEquals("Title t1", StartDownloads.text(view, R.id.txt_titel));
        // The view is captured at the first progress broadcast, when it still shows 0%.
        assertEquals("0%", StartDownloads.text(view, R.id.txt_percent));
        assertEquals(0, ((ProgressBar) view.findViewById(R.id.progressLoading)).getProgress());
        Intent progressTap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), progressTap.getComponent().getClassName());
        assertEquals("b1", progressTap.getStringExtra(ExtraKeys.BOOK_ID));
        Intent finishedTap = shadowOf(shown.get(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), finishedTap.getComponent().getClassName());
        // The finished notification's tap passes the book id under "showDashboardLibrary", not
        // under BOOK_ID.
        assertEquals("b1", finishedTap.getStringExtra("showDashboardLibrary"));
    }

    /** Serves random bytes under the name and queues them as the track, with their CRC32 or a wrong one. */
    private byte[] queue(String uniqueId, String bookId, String name, int size, boolean rightCrc) throws Exception {
        byte[] data = bytes(size);
        CRC32 crc = new CRC32();
        crc.update(data);
        // A wrong CRC is the real value plus one, so it always differs from the bytes' CRC32.
        queue(uniqueId, bookId, name, data, rightCrc ? crc.getValue() : crc.getValue() + 1);
        return data;
    }

    /** Serves the bytes under the name and queues them as the track with the given CRC. */
    private void queue(String uniqueId, String bookId, String name, byte[] data, Long crc) throws Exception {
        files.put(name, data);
        DownloadQueue.getInstance(app).add(new AudioTrack(uniqueId, bookId, "Book " + bookId, "Title " + uniqueId,
                uniqueId + ".mp3", url(name), crc));
    }

    private void actAtFirstProgress(String action) {
        // The gate opens after the action so the stalled download can go on and meet the change.
        StartDownloads.onFirstProgress(app, () -> {
            StartDownloads.act(app, controller.get(), action);
            gate.countDown();
        });
    }

    private String url(String name) {
        // Every URL points at this test's server on the port it picked.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the bytes repeatable: the same size always gives the same
        // data.
        new Random(size).nextBytes(data);
        return data;
    }

    private Notification onlyNotification() {
        // Fails unless exactly one notification is showing.
        assertEquals(1, notifications.getActiveNotifications().length);
        return notifications.getActiveNotifications()[0].getNotification();
    }

    private Intent errorBroadcast() {
        // Returns the last error broadcast, or null when there was none.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.audio.downloadmanager.error")) {
                found = intent;
            }
        }
        return found;
    }

    private static String text(Notification notification) {
        // Reads the notification's text line; a notification with no text fails here with a
        // NullPointerException.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
