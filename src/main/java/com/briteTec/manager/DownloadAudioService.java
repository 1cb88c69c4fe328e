/*
 * Downloads queued audio tracks in the background and reports progress through notifications and
 * broadcasts. onCreate registers a local cancel receiver and starts one DownloadTask. Its
 * onPreExecute and refreshPending load the pending list from DownloadQueue. doInBackground then
 * takes the last pending track, resumes or restarts its temporary file with an HTTP Range request,
 * checks its CRC before and after the transfer, copies a verified file to the track path and
 * removes the track from the queue. Cancel broadcasts set cancelledTrackId, remove queue entries
 * or drop a whole book through onTrackFinished, and the worker loop reads that shared state after
 * each chunk. When the queue is empty, onPostExecute shows a completion notification, broadcasts
 * the result and stops the service.
 */
package com.briteTec.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.fragmentDialog.BookOverview;
import com.fragmentactivity.MainActivity;
import com.model.HoldBook;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import unnamed.AppContextHolder;
import unnamed.NotificationChannels;
import unnamed.ExtraKeys;
import unnamed.TrackRepository;
import unnamed.DownloadQueue;
import unnamed.StoragePaths;
import unnamed.AudioTrack;
import unnamed.FileUtils;
import unnamed.R;

/**
 * A started service that cannot be bound: onBind returns null and onStartCommand ignores its
 * intent, so all work begins in onCreate.
 */
public class DownloadAudioService extends Service {

    /**
     * Fixed id for failure notifications raised while offline, so repeated offline failures
     * replace one another.
     */
    static int ERROR_NOTIFICATION_ID = 1010;
    public static String ALL_DOWNLOAD_CANCEL_EXTRA = "allDownloadCancel";
    public static ArrayList<String> downloadingIds = new ArrayList<>();
    /**
     * Next id for failure notifications raised while online. It starts at 99 and goes up by one
     * per failure, so each failure stays visible on its own.
     */
    int errorNotificationCount = 99;
    /**
     * Static, so it outlives an instance. onCreate only sets up when it is false, onDestroy and
     * onTrackFinished clear it, and the chunk loop stops the current track when it turns false.
     */
    protected static boolean running = false;
    protected static boolean sessionActive = false;
    boolean finished = false;

    /**
     * These per-track values are written by the worker thread and read by the main-thread receiver
     * and the notification and broadcast code.
     */
    String currentTrackId = "";
    String currentBookId = "0";
    /**
     * Set to the current track id when that track is cancelled or fails, and reset to empty at the
     * start of each track; an empty value at the end lets the completion notification show.
     */
    String cancelledTrackId = "";
    /**
     * Percent of the current track, from 0 to 100, derived from bytes written over the expected
     * total.
     */
    int downloadProgress = 0;
    public NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    RemoteViews notificationView;
    private DownloadTask downloadTask = null;
    private String storageDir;
    private Handler mainHandler;
    private int notificationStatus = 0;
    String bookName = "";

    public static String ALL_DOWNLOAD_CANCELED_ACTION = "ALL_DOWNLOAD_IS_CANCELED";
    public static String ALL_DOWNLOAD_FINISHED_KEY = "finishedAllDownloadKey";
    public static String ACTION_BOOK_DOWNLOADED = "bookIsDownloaded";
    public static String ON_CLICK_INTENT_KEY = "onClickIntentKey";


    public static int RESULT_FAILED = -2;
    public static int RESULT_ABORTED = -3;

    public static String ACTION_CANCEL_DOWNLOAD = "CANCEL_AUDIO_DOWNLOAD_BOOK";

    /**
     * Handles ACTION_CANCEL_DOWNLOAD local broadcasts, trying three cases in order. A UNIQUE_ID
     * equal to the running track only flags it, so the worker stops after its next chunk.
     * ALL_DOWNLOAD_CANCEL_EXTRA with an ID drops that whole book through onTrackFinished. Any
     * other UNIQUE_ID is removed from the queue and is skipped when the worker next reloads the
     * pending list.
     */
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("UNIQUE_ID") && intent.getStringExtra("UNIQUE_ID").equals(currentTrackId)) {
                cancelledTrackId = currentTrackId;
            }

            else if (intent.hasExtra(ALL_DOWNLOAD_CANCEL_EXTRA) && intent.hasExtra("ID")) {
                onTrackFinished(intent.getStringExtra("ID"));
            }

            else if (intent.hasExtra("UNIQUE_ID")) {
                removeFromQueue(intent.getStringExtra("UNIQUE_ID"));
            }
        }
    };
    /**
     * One id per service instance. It is shared by the progress notification, the completion
     * notification and several PendingIntent request codes, so those notifications replace each
     * other.
     */
    private int notificationId = randomId();
    /**
     * The int sum wraps: a draw of 0 gives Integer.MAX_VALUE, and a draw of 5 gives
     * Integer.MIN_VALUE + 4, so every other draw yields a negative id.
     */
    private int randomId(){
        Random generator = new Random();
        return generator.nextInt(Integer.MAX_VALUE) + Integer.MAX_VALUE;
    }

    private int getNotificationId(){
        return notificationId;
    }

    /**
     * Returns the CRC32 of the whole file as a non-negative long below 2^32, so it compares
     * directly with the Long CRC kept for a track.
     */
    public static long computeFileCrc(String filename) {
        long retval;
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(filename));
            CRC32 crc = new CRC32();
            byte[] pData = new byte[BUFFER_SIZE];
            int len;
            // The loop reads to the end of the stream, whatever the size of each read. Any
            // exception makes the result -1 instead of a CRC.
            while ((len = is.read(pData)) != -1) {
                crc.update(pData, 0, len);
            }
            is.close();
            retval = crc.getValue();
        } catch (Exception ex) {
            ex.printStackTrace();
            retval = -1;
        }
        return retval;
    }

    /**
     * 320 * 1024 = 327,680 bytes, used both for the CRC read buffer and for each network read.
     */
    public static int BUFFER_SIZE = 320 * 1024;




    /**
     * Set in onCreate. The queue, repository and notification code all rely on it, so none of them
     * may run before onCreate.
     */
    public Context appContext;

    /**
     * Posted to mainHandler, so the result broadcast goes out on the main thread. finished true
     * sends ACTION_BOOK_DOWNLOADED with the global sendBroadcast, and false goes through
     * sendErrorBroadcast instead.
     */
    class ResultNotifier implements Runnable {
        String message;
        boolean finished = false;

        public ResultNotifier(String msg, boolean finished) {
            message = msg;
            this.finished = finished;
        }

        @Override
        public void run() {
            if (finished) {
                sendBroadcast(new Intent(ACTION_BOOK_DOWNLOADED));
            } else {
                sendErrorBroadcast(false);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancel(true);
        }
        running = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        if (!running) {
            running = true;
            appContext = getApplicationContext();
            // Created on the main thread, so it posts to the main looper.
            mainHandler = new Handler();
            LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, new IntentFilter(ACTION_CANCEL_DOWNLOAD));

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(NotificationChannels.CHANNEL_ID, "audioDownloader", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(false);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }

            notificationBuilder = new NotificationCompat.Builder(appContext, NotificationChannels.CHANNEL_ID);
            notificationView = new RemoteViews(getPackageName(), R.layout.layout_of_custom_notification_book_download);

            // Relaxes the thread policy of the calling thread, the main thread, so StrictMode
            // flags no disk or network access made on it.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            downloadTask = new DownloadTask();
            // THREAD_POOL_EXECUTOR runs this task alongside other AsyncTasks instead of queuing it
            // behind them on the serial default executor.
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            super.onCreate();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return START_STICKY;
    }

    /**
     * Used when the CRC check before a transfer rejects a track. With onClick true, a tap opens
     * BookOverview with the book id and the temporary file name as extras.
     */
    private void showErrorNotification(String downloadFileName, boolean onClick) {

        Notification mNotification = new NotificationCompat
                .Builder(getApplicationContext(), NotificationChannels.CHANNEL_ID)
                .setContentText(getResources().getString(R.string.error_in_download))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        Intent notificationIntent = new Intent(this, BookOverview.class);
        notificationIntent.putExtra("track_id", currentBookId);
        notificationIntent.putExtra("reload_book", downloadFileName);
        notificationIntent.setFlags(0);
        // Because the request code is the instance's notification id and FLAG_UPDATE_CURRENT is
        // set, a later error from the same instance updates this PendingIntent's extras.
        PendingIntent intent = PendingIntent.getActivity(this, getNotificationId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (onClick) mNotification.contentIntent = intent;
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;

        // A fixed id means repeated CRC errors replace one notification instead of stacking.
        // The task goes on with the other queued tracks and stops the service once it finishes.
        int id = 404;
        notificationManager.notify(id, mNotification);
    }




    /**
     * Sends a global error broadcast for the current track and always follows it with a failure
     * notification. The track id serves as both key and value of one extra, and the parameter
     * fills isCanceled, which is false at every shown call.
     */
    private void sendErrorBroadcast(boolean error) {
        Intent intent = new Intent("com.audio.downloadmanager.error");
        intent.putExtra("NAME", bookName);
        intent.putExtra(currentTrackId, currentTrackId);
        intent.putExtra("isCanceled", error);
        intent.setFlags(0);
        sendBroadcast(intent);
        showFailureNotification();
    }

    /**
     * Picks both text and id by network state. Offline uses the fixed ERROR_NOTIFICATION_ID;
     * online takes errorNotificationCount and then increments it, giving 99, then 100. Network
     * state is read twice, once for the text and once for the id.
     */
    private void showFailureNotification() {
        String failureText = (!MainActivity.isNetworkAvailable(getApplicationContext(), false)) ?
                appContext.getString(R.string.showErrorOnAudioLoadingNoInternet)
                :
                appContext.getString(R.string.showErrorOnAudioLoading);


        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap icon = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_launcher);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext, NotificationChannels.CHANNEL_ID);
        mBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(icon)
                .setContentTitle(bookName)
                .setContentText(failureText)
                .setAutoCancel(true);
        // Both branches set the same icon, so on every version the small icon ends as
        // R.drawable.fail, replacing the launcher icon set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.fail);
        } else {
            mBuilder.setSmallIcon(R.drawable.fail);
        }
        Notification notification = mBuilder.build();
        notification.contentIntent = pendingIntent;

        if (!MainActivity.isNetworkAvailable(getApplicationContext(), false)) {
            notificationManager.notify(ERROR_NOTIFICATION_ID, notification);
        } else {
            notificationManager.notify(errorNotificationCount++, notification);
        }


    }

    /**
     * The only shown caller passes currentTrackId as filePath, so the filepath extra carries the
     * track id. UNIQUE_ID and ID name the track and the book, and result holds the percent from 0
     * to 100.
     */
    private void sendProgressBroadcast(String filePath, int result) {
        Intent intent = new Intent("progress.com.audio.downloadmanager");
        intent.putExtra("filepath", filePath);
        intent.putExtra("result", result);
        intent.putExtra("UNIQUE_ID", currentTrackId);
        intent.putExtra("ID", currentBookId);
        intent.setFlags(0);

        sendBroadcast(intent);
    }

    /**
     * The chunk loop checks queue membership after every read, so removing the current track stops
     * its transfer and marks it incomplete.
     */
    private void removeFromQueue(String id) {

        DownloadQueue.getInstance(appContext).remove(id);
    }

    /**
     * Called on the main thread by the receiver to drop a whole book. With nothing left pending,
     * it clears running, cancels the task, stops the service and sends ACTION_BOOK_DOWNLOADED
     * through LocalBroadcastManager, unlike the global broadcast in ResultNotifier. Otherwise it
     * calls onPreExecute directly, which only reloads the pending list.
     */
    public void onTrackFinished(String bookId) {
        DownloadQueue.getInstance(appContext).removeBook(bookId);

        if (DownloadQueue.getInstance(appContext).getPending().size() == 0) {
            running = false;
            downloadTask.cancel(true);
            stopSelf();

            LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(ACTION_BOOK_DOWNLOADED));
        } else {
            running = true;
            downloadTask.onPreExecute();
        }

    }

    /**
     * The result of delete is ignored, so a missing file or a failed delete passes silently.
     */
    private void deleteDownloadFile(String path) {
        File fileToDelete = new File(path);
        fileToDelete.delete();
    }

    private void logDebug(String msg) {
        Log.d("audioDownloadService", msg + " : " + currentTrackId);
    }

    /**
     * Does every transfer on one pool thread. Each loop pass handles one track and ends by
     * reloading pending, so the loop stops only when the queue is empty or when it returns early
     * after cancellation.
     */
    class DownloadTask extends AsyncTask<Void, Boolean, Void> {

        /**
         * Snapshot of the queue that refreshPending replaces; the loop always takes its last
         * entry.
         */
        List<AudioTrack> pending = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {

            while (!pending.isEmpty()) {

                // Reset per track, so a cancel or failure of the previous track does not stop this
                // one.
                cancelledTrackId = "";
                String filePath = "";
                String trackPath = "";
                BufferedInputStream input = null;
                RandomAccessFile output = null;
                Long trackCRC = 0L;
                boolean eof = false;
                downloadProgress = 0;
                Notification notification = null;
                try {

                    // The id is set before the lookup so that any failure handling for this pass
                    // already names this track.
                    currentTrackId = pending.get(pending.size() - 1).getUniqueId();
                    AudioTrack track = TrackRepository.getInstance(AppContextHolder.applicationContext).getTrack(currentTrackId);
                    MainActivity.prepareStorage();
                    StoragePaths.prepareBookDir(track.getBookId());
                    // filePath is the temporary download file, named by the track id; trackPath is
                    // where a verified file is finally copied.
                    filePath = MainActivity.getDownloadPath() + "/" + track.getUniqueId();
                    trackPath = StoragePaths.getTrackPath(track.getBookId(), track.getFileName());
                    bookName = track.getBookName();
                    currentBookId = track.getBookId();
                    currentTrackId = track.getUniqueId();
                    storageDir = track.getStorageDir(appContext, track.getBookId());
                    String downloadFileName = new File(filePath).getName();
                    String mp3Url = track.getUrl();

                    URL mURL = new URL(mp3Url);
                    URLConnection mURLConnection = mURL.openConnection();

                    long downloadSize = 0;
                    File f = new File(filePath);
                    if (f.exists()) {
                        // Resume a partial download from the end of the existing file
                        mURLConnection.setAllowUserInteraction(true);
                        // For example, an existing 400-byte file sends bytes=400- and starts
                        // downloadSize at 400.
                        mURLConnection.setRequestProperty("Range",
                                "bytes=" + f.length() + "-");
                        downloadSize = f.length();
                    } else {
                        // storedCRC is read after this save, and a stored 0 is accepted by the
                        // check below.
                        TrackRepository.getInstance(appContext).saveCrc(currentTrackId, "0");
                    }
                    mURLConnection.connect();
                    // A server that ignores the Range header sends the whole file (no
                    // Content-Range), so it is written from the start.
                    if (mURLConnection.getHeaderField("content-range") == null) downloadSize = 0;

                    String contentLength = mURLConnection.getHeaderField("content-length");

                    notificationView.setProgressBar(R.id.progressLoading, 100, downloadProgress, false);
                    notificationView.setTextViewText(R.id.txt_book_name, track.getBookName());
                    notificationView.setTextViewText(R.id.txt_titel, track.getTitle());
                    notificationView.setTextViewText(R.id.txt_percent, String.valueOf(downloadProgress) + "%");

                    trackCRC = track.getCrc();

                    // A missing CRC becomes 404L, which the crc404 test below rejects, so such a
                    // track fails before any byte is read.
                    if (trackCRC == null || trackCRC.equals("")) {
                        trackCRC = 404L;
                    }
                    boolean crcMatch = false;
                    boolean crc404 = false;

                    Long storedCRC = TrackRepository.getInstance(appContext).getTrack(currentTrackId).getCrc();

                    crc404 = trackCRC.equals(404L);
                    // Passes when the track CRC is not 404L and is 0, equals the stored value, or
                    // the stored value is 0. For example, track CRC 123 with stored 0 or 123
                    // passes and saves 123, while stored 456 fails, deletes the partial file and
                    // moves on via refreshPending.
                    if (!crc404 && (trackCRC == 0 || storedCRC.equals(trackCRC) || storedCRC == 0)) {
                        crcMatch = true;
                        TrackRepository.getInstance(appContext).saveCrc(currentTrackId, String.valueOf(trackCRC));

                    } else {

                        showErrorNotification(downloadFileName, true);
                        if (f.exists()) {
                            f.delete();
                        }

                        cancelledTrackId = currentTrackId;
                        removeFromQueue(currentTrackId);
                        sendErrorBroadcast(false);
                        logDebug("connectionCRC : " + trackCRC);
                        refreshPending();
                        continue;
                    }

                    if (crcMatch) {
                        // Without a content-length header the partial file is discarded and the
                        // size is unknown.
                        if (contentLength == null) {
                            if (f.exists()) f.delete();
                            downloadSize = 0;
                        }

                        // For a ranged reply, content-length counts only the remaining bytes, so
                        // the existing size is added: 400 on disk plus 600 sent gives 1000.
                        // Without the header getContentLength is -1 and downloadSize was just
                        // reset to 0, so such a reply always ends in the branch below.
                        long fileLength = mURLConnection.getContentLength() + downloadSize;
                        // Flags the track, deletes the temp file, clears its progress
                        // notification, broadcasts the error and drops the track from the queue
                        // before moving on.
                        if (fileLength <= 0) {
                            cancelledTrackId = currentTrackId;
                            stopForeground(true);
                            deleteDownloadFile(filePath);
                            notificationManager.cancel(getNotificationId());
                            sendErrorBroadcast(false);
                            removeFromQueue(currentTrackId);
                            refreshPending();
                            logDebug("contentLength <= 0");
                            continue;
                        }

                        input = new BufferedInputStream(mURLConnection.getInputStream());
                        // Mode rw creates the file if it is absent. Seeking to downloadSize
                        // appends on resume and writes from byte 0 when downloadSize was reset.
                        output = new RandomAccessFile(filePath, "rw");
                        output.seek(downloadSize);


                        byte data[] = new byte[BUFFER_SIZE];
                        int readDataCount;
                        // Starting at -1 makes the first chunk always post a notification and a
                        // broadcast.
                        int currentPercent = -1;

                        Intent intent = new Intent(DownloadAudioService.this, MainActivity.class);
                        intent.putExtra(ExtraKeys.BOOK_ID, currentBookId);
                        PendingIntent pendingIntent = PendingIntent.getActivity(DownloadAudioService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        notification = new Notification();
                        notification.flags |= Notification.FLAG_ONGOING_EVENT;


                        Intent cancelNotificationIntent = new Intent(ACTION_CANCEL_DOWNLOAD).putExtra("UNIQUE_ID", currentTrackId);
                        PendingIntent cancelDownloadBook = PendingIntent.getBroadcast(DownloadAudioService.this, getNotificationId(), cancelNotificationIntent, 0);
                        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                                .setContent(notificationView)
                                .setContentIntent(pendingIntent);
                        while ((readDataCount = input.read(data)) != -1) {

                            // This is checked before the chunk just read is written, so a chunk is
                            // dropped when progress already shows 100 or when the track has left
                            // the queue. At 100 the file still goes to the CRC check; a track that
                            // has left the queue is not complete.
                            if (downloadProgress == 100 || !DownloadQueue.getInstance(appContext).contains(currentTrackId))
                                break;

                            downloadSize += readDataCount;
                            output.write(data, 0, readDataCount);
                            // For example, 750 of 1000 bytes gives 75. The notification and
                            // broadcast below fire only when this int value changes, not on every
                            // chunk.
                            downloadProgress = (int) (downloadSize * 100 / fileLength);
                            if (downloadProgress != currentPercent) {
                                notificationView.setProgressBar(R.id.progressLoading, 100, downloadProgress, false);
                                notificationView.setTextViewText(R.id.txt_percent, String.valueOf(downloadProgress) + "%");
                                notificationManager.notify(getNotificationId(), notificationBuilder.build());
                                sendProgressBroadcast(currentTrackId, downloadProgress);
                            }

                            // running turns false through onTrackFinished or onDestroy. Only a
                            // cancel by id removes the track here, so after a plain stop it stays
                            // queued.
                            if (!running || cancelledTrackId.equals(currentTrackId)) {

                                notificationManager.cancel(getNotificationId());
                                output.close();
                                logDebug(":::!!! !isRunning || downloadIsCancel");
                                if (cancelledTrackId.equals(currentTrackId))
                                    removeFromQueue(currentTrackId);
                                break;
                            }
                            currentPercent = downloadProgress;
                        }

                        // A track counts as complete only when it was not cancelled by id and is
                        // still queued. A loop that ended on end of stream or a 100% reading goes
                        // on to verification.
                        if (cancelledTrackId.equals(currentTrackId) || !DownloadQueue.getInstance(appContext).contains(currentTrackId)) {
                            eof = false;
                        } else {
                            eof = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cancelledTrackId = currentTrackId;
                    removeFromQueue(currentTrackId);
                    sendErrorBroadcast(false);
                    deleteDownloadFile(filePath);
                    eof = false;
                    logDebug("firstCatch : " + e.toString());
                } finally {
                    // A failure while closing is handled like a transfer failure: the track is
                    // dropped and its temp file deleted.
                    try {
                        if (input != null)
                            input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        removeFromQueue(currentTrackId);
                        deleteDownloadFile(filePath);
                        sendErrorBroadcast(false);
                        eof = false;
                    }
                    try {
                        if (output != null)
                            output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        removeFromQueue(currentTrackId);
                        deleteDownloadFile(filePath);
                        sendErrorBroadcast(false);
                        eof = false;
                    }
                }

                if (eof) {
                    Long crc;
                    File downloadedFile = new File(filePath);
                    File trackFile = new File(trackPath);

                    try {
                        // Reads the whole temp file again after it is closed; a read error yields
                        // -1.
                        crc = computeFileCrc(downloadedFile.getAbsolutePath());

                        // Reached after onTrackFinished or onDestroy has cancelled the task. A
                        // cancelled AsyncTask does not get onPostExecute, so no completion
                        // notification follows.
                        if (downloadTask.isCancelled())
                            return null;

                        boolean crcMatch = false;

                        // A track CRC of 0 skips verification; otherwise the computed value must
                        // equal it exactly.
                        if (trackCRC == 0 || crc.equals(trackCRC)) {
                            crcMatch = true;
                        } else {
                            boolean isPendingTrackCurrentDownloadTrack = DownloadQueue.getInstance(appContext).contains(currentTrackId);
                            // The error is raised only while the track is still queued; a track
                            // removed in the meantime is left as it is, file included.
                            if (isPendingTrackCurrentDownloadTrack) {
                                cancelledTrackId = currentTrackId;
                                downloadedFile.delete();
                                eof = false;
                                removeFromQueue(currentTrackId);
                                sendErrorBroadcast(false);
                                logDebug("crcNotMatch");
                            }
                        }

                        if (crcMatch) {
                            // The steps run in this order: copy to the final path, delete the temp
                            // file, update the book's state, then remove the track from the queue,
                            // so the next refreshPending moves on to another track.
                            FileUtils.copyFile(downloadedFile, trackFile);
                            downloadedFile.delete();
                            HoldBook.updateDownloadState(appContext, currentBookId);
                            removeFromQueue(currentTrackId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        removeFromQueue(currentTrackId);
                        deleteDownloadFile(filePath);
                        sendErrorBroadcast(false);
                        logDebug("catch2 : " + e.toString());
                        eof = false;
                    }
                }
                if (!eof) {
                    logDebug("ok ====== " + false + " !!!!");
                }

                // Reloads the whole queue, so tracks added while this one ran are picked up, and
                // the loop ends once the queue is empty.
                refreshPending();
            }
            return null;
        }

        /**
         * Replaces the list instance rather than editing it. It also runs on the main thread when
         * onTrackFinished calls onPreExecute.
         */
        private void refreshPending() {
            if (pending != null) {
                pending = DownloadQueue.getInstance(appContext).getPending();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            notifyAllFinished(aVoid);
        }

        /**
         * Does nothing unless the queue is empty at that moment. It then replaces the progress
         * notification, which has the same id, with a completion notification that appears only
         * when cancelledTrackId is empty.
         */
        protected void notifyAllFinished(Void aVoid) {
            super.onPostExecute(aVoid);
            if (DownloadQueue.getInstance(appContext).getPending().isEmpty()) {

                notificationManager.cancel(getNotificationId());

                notificationStatus = -1;

                String message = getResources().getString(R.string.download_all_finished);


                notificationBuilder = new NotificationCompat.Builder(appContext, NotificationChannels.CHANNEL_ID);
                notificationBuilder.setContentText(message)
                        .setProgress(0, 0, false)
                        .setSmallIcon(R.drawable.checkmark_done);

                Intent intent = new Intent(DownloadAudioService.this, MainActivity.class);
                // The extra named showDashboardLibrary carries the book id.
                intent.putExtra("showDashboardLibrary", currentBookId);
                intent.setFlags(0);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        DownloadAudioService.this,
                        getNotificationId(),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

                Notification endNotification = notificationBuilder.build();
                endNotification.contentIntent = pendingIntent;
                endNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                if (cancelledTrackId.isEmpty())
                    notificationManager.notify(getNotificationId(), endNotification);

                // The posted ResultNotifier runs after this method returns, so its
                // ACTION_BOOK_DOWNLOADED goes out after stopSelf and the ALL_DOWNLOAD_FINISHED_KEY
                // broadcast.
                mainHandler.post(new ResultNotifier(message, true));
                stopSelf();
                sendBroadcast(new Intent(ALL_DOWNLOAD_FINISHED_KEY));
            }
        }




        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshPending();
        }


    }


}
