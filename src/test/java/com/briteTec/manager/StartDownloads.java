/*
 * Provides the shared harness for driving DownloadAudioService and a runnable start point. run
 * takes one service from start to self-stop, and onFirstProgress with act injects cancels or task
 * removal while a download runs. The printing helpers render broadcasts, notifications, their
 * views and the screens their taps open. start reads a track file into DownloadQueue and uses
 * these in that order, then lists each book folder with file sizes and CRCs.
 */
package com.briteTec.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fragmentactivity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

import unnamed.AudioTrack;
import unnamed.DownloadQueue;
import unnamed.R;

/**
 * The start: queues the tracks of a file through DownloadQueue, runs DownloadAudioService in
 * Robolectric as the system does after startService, and prints what a person would see or a
 * caller receive. Run: mvn -q test -Dtest=StartDownloads -Dtracks=FILE [-Doffline=true]
 * FILE has a line a track, bookId|uniqueId|bookName|title|fileName|url|crc (crc empty when
 * unknown), and the app's actions, done at the first progress broadcast: cancel UNIQUE_ID,
 * cancelBook BOOK_ID, removeTask.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDownloads {

    /**
     * The shared limit for the service to stop itself; run waits up to 10 s more for download
     * threads.
     */
    static final long TIME_LIMIT_MS = 120_000;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        Set<String> bookIds = new LinkedHashSet<>();
        // Reads the file named by the tracks system property; if the property is missing,
        // Paths.get fails with a NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("tracks")))) {
            String[] field = line.split("\\|", -1);
            if (field.length == 7) {
                // An empty crc field queues the track with no CRC; a non-numeric one throws
                // NumberFormatException.
                Long crc = field[6].isEmpty() ? null : Long.valueOf(field[6]);
                // The file lists bookId before uniqueId, but AudioTrack takes uniqueId first,
                // hence field 1 before field 0.
                DownloadQueue.getInstance(app).add(new AudioTrack(field[1], field[0], field[2], field[3], field[4], field[5], crc));
                // LinkedHashSet keeps books in first-seen order without repeats for the report at
                // the end.
                bookIds.add(field[0]);
            } else if (!line.trim().isEmpty()) {
                // Any other non-blank line is an action, run later in file order.
                actions.add(line.trim());
            }
        }
        if (Boolean.getBoolean("offline")) {
            // Robolectric's ConnectivityManager shadow then reports no active network.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        // Registered before the service starts, so no ACTION_BOOK_DOWNLOADED local broadcast is
        // missed.
        List<Intent> localBroadcasts = recordLocalBroadcasts(app);
        ServiceController<DownloadAudioService> controller = Robolectric.buildService(DownloadAudioService.class);
        // All actions run together inside the first progress broadcast, each followed by the
        // number of notifications then showing.
        onFirstProgress(app, () -> {
            for (String action : actions) {
                act(app, controller.get(), action);
                System.out.println(action + ": " + app.getSystemService(NotificationManager.class)
                        .getActiveNotifications().length + " notifications show");
            }
        });
        if (!run(controller)) {
            System.out.println("gave up after " + TIME_LIMIT_MS / 1000 + " s");
        }

        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            System.out.println("broadcast " + describe(intent));
        }
        for (Intent intent : localBroadcasts) {
            System.out.println("local broadcast " + describe(intent));
        }
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            printNotification(app, shown);
        }
        for (String bookId : bookIds) {
            // A book whose folder was never made lists as null and prints no files.
            File[] files = new File(AudioTrack.getStorageDir(app, bookId)).listFiles();
            System.out.println("book " + bookId + ": download state "
                    + app.getSharedPreferences("download_state", Context.MODE_PRIVATE).getInt(bookId, 0));
            for (File file : files == null ? new File[0] : files) {
                System.out.println("  " + file.getName() + " " + file.length() + " bytes, CRC32 "
                        + DownloadAudioService.computeFileCrc(file.getPath()));
            }
        }
    }

    /** Starts the service as the system does, runs the main looper until the service stops itself
     * or the time limit passes, destroys it and waits for its download thread. */
    static boolean run(ServiceController<DownloadAudioService> controller) throws InterruptedException {
        // One deadline covers the wait for self-stop; the thread wait below gets 10 s beyond it.
        long end = System.currentTimeMillis() + TIME_LIMIT_MS;
        // Calls create, then startCommand with flags 0 and start id 1, as the system does after
        // startService.
        controller.create().startCommand(0, 1);
        boolean stopped;
        while (!(stopped = shadowOf(controller.get()).isStoppedBySelf()) && System.currentTimeMillis() < end) {
            // Each pass runs the work posted to the main looper so far, then sleeps 5 ms so
            // background threads can move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The service is destroyed even after a timeout, so onDestroy always runs.
        controller.destroy();
        ThreadPoolExecutor downloadThreads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until the AsyncTask pool reports no active threads, for at most 10 s past the
        // deadline, idling the looper so work those threads post can be delivered.
        while (downloadThreads.getActiveCount() > 0 && System.currentTimeMillis() < end + 10_000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A last idle delivers what the threads posted just before they finished.
        shadowOf(Looper.getMainLooper()).idle();
        // False means the time limit passed before the service stopped itself.
        return stopped;
    }

    /** Runs the action once, when the service's first progress broadcast arrives. */
    static void onFirstProgress(Context context, Runnable action) {
        // Registered on the context rather than LocalBroadcastManager because progress goes out as
        // a context broadcast. The receiver stays registered and ignores every later progress
        // broadcast.
        context.registerReceiver(new BroadcastReceiver() {
            boolean done;

            @Override
            public void onReceive(Context context, Intent intent) {
                if (!done) {
                    done = true;
                    action.run();
                }
            }
        }, new IntentFilter("progress.com.audio.downloadmanager"));
    }

    /** Does one of the app's actions: cancel UNIQUE_ID, cancelBook BOOK_ID or removeTask. */
    static void act(Context context, DownloadAudioService service, String action) {
        String[] words = action.split(" ");
        // An action other than cancel, cancelBook or removeTask still sends this intent, with no
        // extras.
        Intent cancel = new Intent(DownloadAudioService.ACTION_CANCEL_DOWNLOAD);
        if (words[0].equals("cancel")) {
            cancel.putExtra("UNIQUE_ID", words[1]);
        } else if (words[0].equals("cancelBook")) {
            // A book cancel sets ALL_DOWNLOAD_CANCEL_EXTRA and passes the book id under "ID".
            cancel.putExtra(DownloadAudioService.ALL_DOWNLOAD_CANCEL_EXTRA, true).putExtra("ID", words[1]);
        } else if (words[0].equals("removeTask")) {
            // Task removal is a direct call on the running service, not a broadcast.
            service.onTaskRemoved(new Intent(context, MainActivity.class));
            return;
        }
        // sendBroadcastSync runs the matching local receivers before it returns, so the cancel has
        // been handled by the time a test opens the gate.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(cancel);
    }

    static List<Intent> recordLocalBroadcasts(Context context) {
        // The list fills as broadcasts arrive; callers read it after the service has run.
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(DownloadAudioService.ACTION_BOOK_DOWNLOADED));
        return received;
    }

    /** Prints the notification and what a tap on it opens, opening that screen as a tap would. */
    static void printNotification(Context context, StatusBarNotification shown) throws Exception {
        Notification notification = shown.getNotification();
        System.out.println("notification " + shown.getId() + ": title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ", text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Only notifications with a custom view print this line, which shows book name, title,
        // percent and progress bar.
        if (notification.contentView != null) {
            View view = notification.contentView.apply(context, new FrameLayout(context));
            System.out.println("  view: " + text(view, R.id.txt_book_name) + " | " + text(view, R.id.txt_titel) + " | "
                    + text(view, R.id.txt_percent) + " | progress " + ((ProgressBar) view.findViewById(R.id.progressLoading)).getProgress());
        }
        PendingIntent tap = notification.contentIntent;
        if (tap != null) {
            System.out.println("  tap: " + describe(shadowOf(tap).getSavedIntent()));
            // Sending the PendingIntent records the started activity, which is then built with
            // setup so its lifecycle runs through resume as after a tap.
            tap.send();
            Intent started = shadowOf((Application) context.getApplicationContext()).getNextStartedActivity();
            // Null when the tap started no activity.
            if (started != null) {
                Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get();
                System.out.println("  opened " + screen.getClass().getName() + " " + describe(screen.getIntent()));
            }
        }
    }

    static String describe(Intent intent) {
        // String.valueOf prints "null" for an intent without an action.
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) {
            text.append(" -> ").append(intent.getComponent().getClassName());
        }
        if (intent.getExtras() != null) {
            // Keys are sorted so the printed line does not depend on the Bundle's order.
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
        }
        return text.toString();
    }

    static String text(View view, int id) {
        // String.valueOf turns unset text into "null" instead of throwing.
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }
}
