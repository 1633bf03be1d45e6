/*
 * Wraps the Android DownloadManager so that one remote file is downloaded to a local path, watched
 * until it finishes, optionally checked against an MD5 hash, and restarted on failure. A Download
 * instance is built from a Bundle whose keys "file", "destination", "title", "description" and
 * "md5" set the request, and whose other keys ride along as extras in every status broadcast.
 * Progress reaches listeners as NOTIFY_PROGRESS_ACTION broadcasts. These are sent by a one-second
 * polling loop on a shared scheduled thread while the download runs, and by a receiver for
 * ACTION_DOWNLOAD_COMPLETE once it ends. Static helpers query, summarise and delete
 * DownloadManager rows by remote URI, local path or id, and start the download activity or
 * service.
 */
package com.lannolio.alliancemanager.download;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * An instance tracks one download through DOWNLOAD_ID; a value of 0 means no row is being
 * followed. Once the id is zeroed, polling and the completion receiver both ignore the download.
 */
public class Download {

    public static final Class<? extends Activity> DOWNLOAD_ACTIVITY = DownloadActivity.class;
    public static final Class<? extends Activity> DOWNLOADS_ACTIVITY = DownloadsActivity.class;
    public static final Class<? extends Service> DOWNLOAD_SERVICE = DownloadService.class;

    /**
     * Intent action for every status broadcast; its extras are the Bundle built by getStatus and
     * setStatus.
     */
    public static final String NOTIFY_PROGRESS_ACTION = "com.lannolio.alliancemanager.download.DOWNLOAD_PROGRESS";
    public static final String NOTIFY_QUEUE_ACTION = "com.lannolio.alliancemanager.download.DOWNLOAD_QUEUE";

    /**
     * Written into the "status" extra by autoRestart in place of a DownloadManager status,
     * alongside an "oldId" extra.
     */
    public static final int STATUS_AUTORESTART = 8102;
    /**
     * Written into the "reason" extra, with status STATUS_FAILED, when a download is canceled
     * rather than failed.
     */
    public static final int STATUS_CANCELED = 8103;

    public static final int QUEUE_START = 8104;
    public static final int QUEUE_END = 8105;
    public static final int QUEUE_ADD = 8106;
    public static final int QUEUE_REMOVE = 8107;

    /**
     * Restart limit checked by autoRestart against CURRENT_RETRY.
     */
    static final int MAX_RETRY = 5;

    /**
     * Static, so the status polling of every Download instance in the process runs in turn on this
     * one thread.
     */
    private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor();

    private String DOWNLOAD_FILE = null;
    private String DOWNLOAD_DESTINATION = null;
    private String DOWNLOAD_MD5 = null;
    private String DOWNLOAD_TITLE = null;
    private String DOWNLOAD_DESCRIPTION = null;
    /**
     * Every input key other than the five above; copied into each broadcast by setStatus.
     */
    private Bundle DOWNLOAD_EXTRA = new Bundle();

    private long DOWNLOAD_ID = 0;
    /**
     * Counts restarts over the whole life of the object.
     */
    private int CURRENT_RETRY = 0;
    /**
     * With this false, start requests VISIBILITY_HIDDEN, so DownloadManager shows no notification
     * of its own.
     */
    private final boolean DOWNLOAD_VISIBLE = false;

    private DownloadManager downloadManager;

    private Context context;

    /**
     * The receiver is registered before any download exists, so it is active from construction
     * until clean, cancel or a finished download unregisters it.
     */
    public Download(Context context, Bundle data) {
        this.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // If the remote URI already has a DownloadManager row, its id is adopted, and this object
        // follows that download instead of starting a new one.
        if (data.containsKey("file")) {
            DOWNLOAD_FILE = data.getString("file");
            DOWNLOAD_ID = getId();
        }
        if (data.containsKey("destination")) {
            data = fixDestination(data);
            DOWNLOAD_DESTINATION = data.getString("destination");
            // Only a new download starts without a file; a known one keeps what it has written.
            File f = new File(DOWNLOAD_DESTINATION.substring(7));
            if (DOWNLOAD_ID == 0 && f.exists()) f.delete();
        }
        if (data.containsKey("title")) {
            DOWNLOAD_TITLE = data.getString("title");
        }
        if (data.containsKey("description")) {
            DOWNLOAD_DESCRIPTION = data.getString("description");
        }
        if (data.containsKey("md5")) {
            DOWNLOAD_MD5 = data.getString("md5");
        }
        // Copies the remaining keys by exact runtime class. Any other type, such as a Double, is
        // logged and stored as its toString() text.
        for (String key : data.keySet()) {
            if (key.equals("file") || key.equals("destination") || key.equals("title") || key.equals("description") || key.equals("md5"))
                continue;
            Object o = data.get(key);
            if (o == null) {
                DOWNLOAD_EXTRA.putString(key, null);
            } else if (o.getClass() == String.class) {
                DOWNLOAD_EXTRA.putString(key, (String) o);
            } else if (o.getClass() == Integer.class) {
                DOWNLOAD_EXTRA.putInt(key, (Integer) o);
            } else if (o.getClass() == Boolean.class) {
                DOWNLOAD_EXTRA.putBoolean(key, (Boolean) o);
            } else if (o.getClass() == Long.class) {
                DOWNLOAD_EXTRA.putLong(key, (Long) o);
            } else if (o.getClass() == Bundle.class) {
                DOWNLOAD_EXTRA.putBundle(key, (Bundle) o);
            } else {
                Log.w("Download", "Unknown Extra Type: " + key + " " + o.getClass().getSimpleName());
                DOWNLOAD_EXTRA.putString(key, o.toString());
            }
        }

        // Only an adopted download is polled here; a new one starts polling when start() enqueues
        // it.
        if (DOWNLOAD_ID != 0)
            WORKER.schedule(checkStatus, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns 0 without enqueuing unless file, title and destination are all set; description may
     * be null. On success the new id is stored and polling begins after 100 ms.
     */
    public long start() {
        long id = 0;
        if (DOWNLOAD_FILE != null && DOWNLOAD_TITLE != null && DOWNLOAD_DESTINATION != null) {
            Log.d("Download", "Starting: " + DOWNLOAD_FILE + " to " + DOWNLOAD_DESTINATION);
            id = downloadManager.enqueue(new DownloadManager.Request(Uri.parse(DOWNLOAD_FILE))
                    .setNotificationVisibility(DOWNLOAD_VISIBLE
                            ? DownloadManager.Request.VISIBILITY_VISIBLE
                            : DownloadManager.Request.VISIBILITY_HIDDEN)
                    .setDescription(DOWNLOAD_DESCRIPTION)
                    .setTitle(DOWNLOAD_TITLE)
                    .setVisibleInDownloadsUi(false)
                    .setDestinationUri(Uri.parse(DOWNLOAD_DESTINATION)));
            DOWNLOAD_ID = id;
            WORKER.schedule(checkStatus, 100, TimeUnit.MILLISECONDS);
        }
        return id;
    }

    /**
     * Removes the DownloadManager row but leaves the downloaded file.
     */
    public boolean delete() {
        return delete(false);
    }

    public boolean delete(boolean file) {
        boolean deleted = false;
        Cursor cursor = getCursor(DOWNLOAD_ID);
        if (cursor != null) {
            if (file) {
                String destination = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (destination != null) {
                    File f = new File(destination.substring(7));
                    if (f.exists()) f.delete();
                }
            }
            cursor.close();
            downloadManager.remove(DOWNLOAD_ID);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) DOWNLOAD_ID);
            deleted = true;
        }
        return deleted;
    }

    /**
     * First row whose remote URI equals DOWNLOAD_FILE, or 0 when none does.
     */
    public long getId() {
        long id = 0;
        Cursor cursor = getCursor(DOWNLOAD_FILE);
        if (cursor != null) {
            id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            cursor.close();
        }
        return id;
    }

    /**
     * Scans every row in the table. A matching cursor is returned still open and positioned on the
     * match, so the caller must close it.
     */
    public Cursor getCursor(String filename) {
        Cursor cursor = downloadManager.query(new DownloadManager.Query());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)).contentEquals(filename)) {
                return cursor;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return null;
    }

    /**
     * Ids below 1 return null without a query, which is how an id of 0 reads as no download. The
     * returned cursor sits on its row and the caller closes it.
     */
    public Cursor getCursor(long id) {
        if (id < 1) {
            return null;
        }
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(id);
        Cursor cursor = downloadManager.query(q);
        if (!cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * unregisterReceiver throws when the receiver is not registered. Several paths unregister it,
     * so the exception is swallowed and calling this more than once does no harm.
     */
    public void clean() {
        try {
            context.unregisterReceiver(downloadReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * The status is read before delete(true), because that removes the row. A download that has
     * already failed keeps its own reason and text; any other is reported as canceled.
     */
    public void cancel() {
        Cursor cursor = getCursor(DOWNLOAD_ID);
        if (cursor != null) {
            Bundle data = setStatus(cursor);
            cursor.close();
            if (data.getInt("status") != DownloadManager.STATUS_FAILED) {
                data.putInt("status", DownloadManager.STATUS_FAILED);
                data.putInt("reason", STATUS_CANCELED);
                data.putString("statusText", "Download Canceled");
            }
            delete(true);
            // Zeroed after delete, which still needs the id. Afterwards updateStatus finds no row
            // and stops polling, and the receiver no longer matches this download.
            DOWNLOAD_ID = 0;
            notifyProgress(data);
        }
        try {
            context.unregisterReceiver(downloadReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Builds on getStatus but replaces "file" with DOWNLOAD_FILE and adds "md5". Extras are
     * written last, so an extra whose key matches a status field, for example "id", overrides it
     * in the broadcast.
     */
    private Bundle setStatus(Cursor cursor) {
        Bundle data = getStatus(cursor);
        cursor.close();
        data.putString("file", DOWNLOAD_FILE);
        data.putString("md5", DOWNLOAD_MD5);
        for (String key : DOWNLOAD_EXTRA.keySet()) {
            Object o = DOWNLOAD_EXTRA.get(key);
            if (o == null) {
                data.putString(key, null);
            } else if (o.getClass() == String.class) {
                data.putString(key, (String) o);
            } else if (o.getClass() == Integer.class) {
                data.putInt(key, (Integer) o);
            } else if (o.getClass() == Boolean.class) {
                data.putBoolean(key, (Boolean) o);
            } else if (o.getClass() == Long.class) {
                data.putLong(key, (Long) o);
            } else if (o.getClass() == Bundle.class) {
                data.putBundle(key, (Bundle) o);
            } else {
                Log.w("Download", "Unknown Extra Type: " + key + " " + o.getClass().getSimpleName());
                data.putString(key, o.toString());
            }
        }
        return data;
    }

    /**
     * Broadcasts and reschedules itself every second only while the row is neither successful nor
     * failed. Final states are left to the completion receiver, so polling ends on them or when
     * the row is gone.
     */
    private void updateStatus() {
        Cursor cursor = getCursor(DOWNLOAD_ID);
        if (cursor != null) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
                notifyProgress(setStatus(cursor));
                WORKER.schedule(checkStatus, 1000, TimeUnit.MILLISECONDS);
            }
            cursor.close();
        }
    }

    /**
     * Scheduled on WORKER by the constructor, start and updateStatus itself.
     */
    Runnable checkStatus = new Runnable() {
        @Override
        public void run() {
            updateStatus();
        }
    };

    /**
     * Used when restarts are exhausted. Unlike cancel(), it broadcasts the given data unchanged,
     * so listeners see the real failure status and reason.
     */
    private void cancel(Bundle data) {
        delete(true);
        DOWNLOAD_ID = 0;
        notifyProgress(data);
        try {
            context.unregisterReceiver(downloadReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Each failure removes the row and its file, then enqueues again, up to MAX_RETRY (5) times.
     * CURRENT_RETRY is never reset, so the limit covers the whole life of this object. After that
     * the download is canceled.
     */
    private void autoRestart(Bundle data) {
        if (CURRENT_RETRY < MAX_RETRY) {
            CURRENT_RETRY += 1;
            // Must run before start(), while DOWNLOAD_ID still names the failed row whose file and
            // entry are removed.
            delete(true);
            long oldId = DOWNLOAD_ID;
            // start() also sets DOWNLOAD_ID and schedules polling for the new row.
            DOWNLOAD_ID = start();
            // The broadcast describes the new row, while "oldId" lets listeners tie it to the
            // download they already knew.
            data = setStatus(getCursor(DOWNLOAD_ID));
            data.putLong("oldId", oldId);
            data.putInt("status", STATUS_AUTORESTART);
            data.putString("statusText", "Download Restarted");
            Log.d("Download", "Restart " + CURRENT_RETRY + "/" + MAX_RETRY + " old:" + oldId + " new:" + DOWNLOAD_ID);
            notifyProgress(data);
        } else {
            Log.d("Download", "MaxRestarts " + MAX_RETRY + " reached. Canceling Download");
            cancel(data);
        }
    }

    private Bundle fixDestination(Bundle data) {
        String destination = data.getString("destination");
        File file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "OtaDownloads");
        file.mkdirs();
        if (destination != null && !destination.startsWith("file://")) {
            if (destination.startsWith("/")) {
                destination = "file://" + destination;
            } else {
                destination = "file://" + file.getAbsolutePath() + "/" + destination;
            }
        }
        data.putString("destination", destination);
        return data;
    }

    private void notifyProgress(Bundle data) {
        data = fixDestination(data);
        Intent intent = new Intent(NOTIFY_PROGRESS_ACTION);
        intent.putExtras(data);
        context.sendBroadcast(intent);
    }

    /**
     * DownloadManager sends ACTION_DOWNLOAD_COMPLETE for every download, successful or failed, so
     * only the id this object follows is handled.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long receivedDownloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
            if (receivedDownloadId == DOWNLOAD_ID)
                receiveBroadcast(receivedDownloadId);
        }
    };

    /**
     * Successful rows are checked by opening the downloaded file; a FileNotFoundException or
     * IOException is turned into a failure and sent to autoRestart. With no expected MD5 the
     * download is final and the receiver is unregistered. Otherwise the status is reported as
     * running during the hash check. A failed row goes straight to autoRestart, and any other
     * state is just broadcast.
     */
    private void receiveBroadcast(long receivedDownloadId) {
        Cursor cursor = getCursor(receivedDownloadId);
        if (cursor != null) {
            Bundle data = setStatus(cursor);
            cursor.close();
            if (data.getInt("status") == DownloadManager.STATUS_SUCCESSFUL) {
                Log.d("Download", "Broadcast Download Success!");
                try {
                    // The stream is opened only to show the file can be read and is closed
                    // straight away.
                    ParcelFileDescriptor file = downloadManager.openDownloadedFile(receivedDownloadId);
                    FileInputStream fileInputStream = new ParcelFileDescriptor.AutoCloseInputStream(file);
                    try {
                        fileInputStream.close();
                        if (DOWNLOAD_MD5 == null || DOWNLOAD_MD5.contentEquals("")) {
                            Log.d("Download", "Broadcast Download Ready!");
                            notifyProgress(data);
                            try {
                                context.unregisterReceiver(downloadReceiver);
                            } catch (Exception ex) {
                            }
                        } else {
                            data.putInt("status", DownloadManager.STATUS_RUNNING);
                            data.putString("statusText", "MD5 Check Running");
                            notifyProgress(data);
                            Log.d("Download", "Broadcast Checking MD5: " + DOWNLOAD_MD5);
                            // Hashing runs off the main thread; the task decides between
                            // completion and restart.
                            new CheckMD5Task().execute(data);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("Download", "Broadcast Download Failed! " + e.getMessage());
                        data.putString("statusText", e.getMessage());
                        data.putInt("status", DownloadManager.STATUS_FAILED);
                        data.putInt("reason", DownloadManager.ERROR_UNKNOWN);
                        autoRestart(data);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.e("Download", "Broadcast Download Failed! " + e.getMessage());
                    data.putString("statusText", e.getMessage());
                    data.putInt("status", DownloadManager.STATUS_FAILED);
                    data.putInt("reason", DownloadManager.ERROR_UNKNOWN);
                    autoRestart(data);
                }
            } else if (data.getInt("status") == DownloadManager.STATUS_FAILED) {
                Log.e("Download", "Broadcast Download Failed! " + data.getString("statusText"));
                autoRestart(data);
            } else {
                Log.i("Download", "Broadcast Download Status: " + data.getString("statusText"));
                notifyProgress(data);
            }
        }
    }

    /**
     * The same data Bundle is shared by the background hash and by the timer task, which
     * rebroadcasts it. Once doInBackground sets a final status, the timer stops sending even
     * before it is cancelled.
     */
    class CheckMD5Task extends AsyncTask<Bundle, Void, Bundle> {
        private Bundle data = null;
        private Timer timer;
        private NotifyTask task;

        @Override
        protected void onPreExecute() {
            timer = new Timer();
            task = new NotifyTask();
            // Rebroadcasts the "MD5 Check Running" status every 800 ms, starting after 100 ms, so
            // listeners keep getting updates during a long hash.
            timer.schedule(task, 100, 800);
        }

        @Override
        protected Bundle doInBackground(Bundle... params) {
            data = params[0];
            // md5sum returns lower-case hex or null on any read error. contentEquals is
            // case-sensitive, so the expected hash must be given in lower case to match.
            String md5 = md5sum(DOWNLOAD_DESTINATION.substring(7));
            if (md5 != null && md5.contentEquals(DOWNLOAD_MD5)) {
                data.putInt("status", DownloadManager.STATUS_SUCCESSFUL);
                data.putString("statusText", "Download Complete");
            } else {
                Log.e("Download", "CheckMD5Task MD5 Check Failed! " + DOWNLOAD_MD5 + " != " + md5);
                data.putInt("status", DownloadManager.STATUS_FAILED);
                data.putInt("reason", DownloadManager.ERROR_UNKNOWN);
                data.putString("statusText", "MD5 Check Failed");
            }
            return data;
        }

        @Override
        protected void onPostExecute(Bundle data) {
            // The timer is stopped first so that no progress broadcast can follow the final one.
            task.cancel();
            timer.cancel();
            if (data.getInt("status") == DownloadManager.STATUS_FAILED) {
                autoRestart(data);
            } else {
                notifyProgress(data);
                Log.d("Download", "CheckMD5Task Download Ready!");
                try {
                    context.unregisterReceiver(downloadReceiver);
                } catch (Exception ex) {
                }
            }
        }

        private class NotifyTask extends TimerTask {
            @Override
            public void run() {
                if (data != null && data.getInt("status") != DownloadManager.STATUS_SUCCESSFUL && data.getInt("status") != DownloadManager.STATUS_FAILED)
                    notifyProgress(data);
            }
        }
    }

    /**
     * Reads the row the cursor is on and does not move or close it. Percentages count whole
     * megabytes only, since integer division comes first. For example, 5,000,000 of 10,485,760
     * bytes gives 4 and 10 MB, so 40. A status or reason not listed below leaves statusText empty.
     */
    public static Bundle getStatus(Cursor cursor) {
        Bundle data = new Bundle();

        data.putString("file", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
        data.putString("destination", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
        data.putString("title", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)));
        data.putString("description", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)));
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        data.putLong("id", id);
        int total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        data.putInt("total", total);
        int progress = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        data.putInt("progress", progress);
        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        data.putInt("status", status);
        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        data.putInt("reason", reason);
        String statusText = "";
        int percentage = Math.round(((float) round(progress / 1024 / 1024, 3) / (float) round(total / 1024 / 1024, 3)) * 100);
        data.putInt("percentage", percentage);

        switch (status) {
            case DownloadManager.STATUS_FAILED:
                switch (reason) {
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        statusText = "Failed: Can Not Resume";
                        break;
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        statusText = "Failed: Device Not Found";
                        break;
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        statusText = "Failed: File Already Exists";
                        break;
                    case DownloadManager.ERROR_FILE_ERROR:
                        statusText = "Failed: File Error";
                        break;
                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        statusText = "Failed: HTTP Data Error";
                        break;
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        statusText = "Failed: Insufficient Space";
                        break;
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        statusText = "Failed: Too Many Redirects";
                        break;
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        statusText = "Failed: Unhandled HTTP Code";
                        break;
                    case DownloadManager.ERROR_UNKNOWN:
                        statusText = "Failed: Unknown Error";
                        break;
                }
                break;
            case DownloadManager.STATUS_PAUSED:
                switch (reason) {
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        statusText = "Paused: Queued For WiFi";
                        break;
                    case DownloadManager.PAUSED_UNKNOWN:
                        statusText = "Paused: Unknown Reason";
                        break;
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        statusText = "Paused: Waiting For Network";
                        break;
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        statusText = "Paused: Waiting To Retry";
                        break;
                }
                break;
            case DownloadManager.STATUS_PENDING:
                statusText = "Pending";
                break;
            case DownloadManager.STATUS_RUNNING:
                statusText = "Downloading";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                // A finished row reports full progress whatever byte counts the table held.
                data.putInt("progress", total);
                data.putInt("percentage", 100);
                statusText = "Download Complete";
                break;
        }
        data.putString("statusText", statusText);
        return data;
    }

    /**
     * Returns null when no row matches the name.
     */
    public static Bundle getStatus(Context context, String filename) {
        Bundle data = null;
        Cursor cursor = getCursor(context, filename);
        if (cursor != null) {
            data = getStatus(cursor);
            cursor.close();
        }
        return data;
    }

    public static Bundle getStatus(Context context, long id) {
        Bundle data = null;
        Cursor cursor = getCursor(context, id);
        if (cursor != null) {
            data = getStatus(cursor);
            cursor.close();
        }
        return data;
    }

    public static Cursor getCursor(Context context, String filename) {
        if (filename != null) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = dm.query(new DownloadManager.Query());
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String file = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                String destination = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if ((file != null && file.contentEquals(filename)) || (destination != null && destination.contentEquals("file://" + filename))) {
                    return cursor;
                }
                cursor.moveToNext();
            }
            cursor.close();
            return null;
        }
        return null;
    }

    /**
     * Matches only on the local URI. The constant is on the left of equals, so rows with a null
     * local URI are passed over.
     */
    public static Cursor getCursorByFile(Context context, String filename) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = dm.query(new DownloadManager.Query());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (("file://" + filename).equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))) {
                return cursor;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return null;
    }

    public static Cursor getCursor(Context context, long id) {
        if (id < 1) {
            return null;
        }
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(id);
        Cursor cursor = dm.query(q);
        if (!cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * One entry per remote URI; the first row in cursor order wins and later rows with the same
     * URI are only logged.
     */
    public static ArrayList<Bundle> getDownloadsStatuses(Context context) {
        Map<String, Bundle> statuses = new HashMap<String, Bundle>();
        ArrayList<Bundle> data = new ArrayList<Bundle>();
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = dm.query(new DownloadManager.Query());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Bundle bundle = getStatus(cursor);
            String key = bundle.getString("file");
            if (!statuses.containsKey(key)) {
                statuses.put(key, bundle);
                data.add(bundle);
            } else {
                Log.e("Download", "Duplicate Download " + key);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    /**
     * A null context yields an empty list rather than an exception.
     */
    public static ArrayList<Bundle> getSuccessfulDownloads(Context context) {
        ArrayList<Bundle> data = new ArrayList<Bundle>();
        if (context == null) return data;
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = dm.query(new DownloadManager.Query());
        cursor.moveToFirst();
        int status;
        while (!cursor.isAfterLast()) {
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                data.add(getStatus(cursor));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    public static long getDownloadId(Context context, String filename) {
        long id = 0;
        Cursor cursor = getCursor(context, filename);
        if (cursor != null) {
            id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            cursor.close();
        }
        return id;
    }

    /**
     * False both when no row matches and when the row is not yet successful.
     */
    public static boolean isDone(Context context, String filename) {
        boolean done = false;
        Cursor cursor = getCursor(context, filename);
        if (cursor != null) {
            done = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
            cursor.close();
        }
        return done;
    }

    public static boolean deleteDownload(Context context, String filename) {
        return deleteDownload(context, filename, false);
    }

    public static boolean deleteDownload(Context context, String filename, boolean file) {
        return deleteDownload(context, getDownloadId(context, filename), file);
    }

    public static boolean deleteDownload(Context context, long id) {
        return deleteDownload(context, id, false);
    }

    /**
     * An unknown name or id resolves to 0, getCursor returns null, and the result is false.
     */
    public static boolean deleteDownload(Context context, long id, boolean file) {
        Cursor cursor = getCursor(context, id);
        boolean deleted = deleteDownload(context, cursor, file);
        if (cursor != null) cursor.close();
        return deleted;
    }

    /**
     * Does not close or move the cursor, which stays owned by the caller. The status is read
     * before the row is removed. Only downloads that had not succeeded are broadcast as canceled,
     * and every notification of the app is then cleared.
     */
    public static boolean deleteDownload(Context context, Cursor cursor, boolean file) {
        boolean deleted = false;
        if (cursor != null) {
            String destination = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            Bundle data = getStatus(cursor);
            if (file && destination != null) {
                File f = new File(destination.substring(7));
                if (f.exists()) f.delete();
            }
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.remove(id);
            if (data.getInt("status") != DownloadManager.STATUS_SUCCESSFUL) {
                data.putInt("status", DownloadManager.STATUS_FAILED);
                data.putInt("reason", STATUS_CANCELED);
                data.putString("statusText", "Download Canceled");
                Intent intent = new Intent(NOTIFY_PROGRESS_ACTION);
                intent.putExtras(data);
                context.sendBroadcast(intent);
            }
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            deleted = true;
        }
        return deleted;
    }

    /**
     * Walks one cursor over all rows, removing each row and its file in turn.
     */
    public static void deleteAllDownloads(Context context) {
        if (context == null) return;
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = dm.query(new DownloadManager.Query());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            deleteDownload(context, cursor, true);
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Compares each running service class name against DOWNLOAD_SERVICE.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DOWNLOAD_SERVICE.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hashes the file in 1024-byte chunks and returns 32 lower-case hex characters, or null if the
     * file cannot be read.
     */
    public static String md5sum(String filename) {
        try {
            FileInputStream fis = new FileInputStream(new File(filename));
            BufferedInputStream fin = new BufferedInputStream(fis);
            MessageDigest md5er = MessageDigest.getInstance("MD5");
            byte[] fbuf = new byte[1024];
            int length;
            while ((length = fin.read(fbuf)) != -1) {
                md5er.update(fbuf, 0, length);
            }
            fin.close();
            byte[] digest = md5er.digest();
            StringBuilder hashString = new StringBuilder(digest.length * 2);
            String hexDigits = "0123456789ABCDEF";

            for (byte b : digest) {
                hashString.append(hexDigits.charAt((b & 0xF0) >> 4)).append(hexDigits.charAt((b & 0xF)));
            }
            return hashString.toString().toLowerCase(Locale.US);
        } catch (Exception error) {
            Log.e("md5sum", "run() => MD5 Exception: " + error.getMessage());
        }
        return null;
    }

    /**
     * Rounds half to even at the given decimal place; for example round(4.8828125, 2) gives 4.88.
     */
    public static double round(double unrounded, int precision) {
        BigDecimal bd = new BigDecimal(unrounded);
        BigDecimal rounded = bd.setScale(precision, BigDecimal.ROUND_HALF_EVEN);
        return rounded.doubleValue();
    }

    /**
     * bytes / 1024 is integer division, so kilobytes are whole before megabytes are derived. Under
     * 1 MB the result is whole KB, under 10 MB it is MB to two places, and otherwise whole MB. For
     * example, 300000 gives "292KB", 5242880 gives "5.0MB" and 20971520 gives "20MB".
     */
    public static String computeSize(int bytes, boolean units) {
        double k = bytes / 1024;
        double m = k / 1024;

        if ((int) m < 1) {
            return Math.round(k) + (units ? "KB" : "");
        } else if ((int) m < 10) {
            return round(m, 2) + (units ? "MB" : "");
        } else {
            return Math.round(m) + (units ? "MB" : "");
        }
    }

    public static void openDownload(Context context, Bundle data) {
        if (data != null && data.containsKey("file") && data.containsKey("destination") && data.containsKey("title")) {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
            Intent intent = new Intent(context, Download.DOWNLOAD_ACTIVITY).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(data);
            context.startActivity(intent);
        } else {
            Log.e("Download", "Missing download parameters!");
        }
    }

    public static void openDownloads(Context context) {
        context.startActivity(new Intent(context, Download.DOWNLOADS_ACTIVITY).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Starts the download service only when no DownloadManager row already has this remote URI or
     * path. A repeat request for a known download does nothing and logs nothing.
     */
    public static void queueDownload(Context context, Bundle data) {
        if (data != null && data.containsKey("file") && data.containsKey("destination") && data.containsKey("title")) {
            if (getDownloadId(context, data.getString("file")) == 0) {
                Intent intent = new Intent(context, Download.DOWNLOAD_SERVICE);
                intent.putExtras(data);
                context.startService(intent);
            }
        } else {
            Log.e("Download", "Missing download parameters!");
        }
    }
}
