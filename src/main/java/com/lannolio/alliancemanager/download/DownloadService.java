/*
 * Runs downloads in the background as a started service. Each start intent whose "file" is not
 * already queued begins a Download, which is tracked in downloads under the id that start()
 * returns and recorded in downloadsData under that id as a string. Progress broadcasts from
 * Download reach receiveBroadcast, which refreshes one shared notification and retires a download
 * once it succeeds or fails. Queue events (start, add, remove, end) are rebroadcast on
 * Download.NOTIFY_QUEUE_ACTION for screens such as DownloadsActivity. When the last tracked
 * download ends, the service sends the end event carrying downloadsData and stops itself.
 */
package com.lannolio.alliancemanager.download;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.lannolio.alliancemanager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service {
    private static final String TAG="DownloadService";
    /**
     * Downloads still running, keyed by id. An entry leaves on success or failure, on a restart
     * under a new id, or when the service is destroyed.
     */
    Map<Long,Download> downloads=new HashMap<Long,Download>();
    /**
     * Extras of each added download, keyed by the id as a string. Entries leave only through
     * notifyRemove or onDestroy, so completed downloads stay here and are sent with the end event.
     */
    Bundle downloadsData=new Bundle();

    private BroadcastReceiver downloadReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            receiveBroadcast(intent.getExtras());
        }
    };

    /**
     * Builds the notification from the statuses Download reports rather than from downloads, and
     * sums bytes over all of them. With exactly one status, that download's title and status text
     * replace the generic queue wording. Id 123 is reused, so each call replaces the previous
     * notification and the cancel calls can find it. Every caller ignores exceptions thrown from
     * here, so a failure only leaves the notification stale.
     */
    private void generateNotification(boolean done) {
        Intent notificationIntent = new Intent(this, Download.DOWNLOADS_ACTIVITY);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ArrayList<Bundle> statuses = Download.getDownloadsStatuses(this);
        int total = 0;
        int current = 0;
        String info = "Download Queue";
        String text = statuses.size()+" downloads";
        for (Bundle status : statuses) {
            total += status.getInt("total");
            current += status.getInt("progress");
            if (statuses.size() == 1) {
                info = status.getString("title");
                text = status.getString("statusText");
            }
        }
        // With several downloads the finished notification says they completed, instead of showing
        // one file's status.
        if (done && statuses.size() > 1) {
            text = "Downloads completed";
        }
        // Both sums are reduced by integer division by 1024 twice before the ratio is taken. For
        // example, 3,500,000 of 7,000,000 bytes become 3 and 6 before they are passed to
        // Download.round.
        int percent = Math.round(((float) Download.round(current/1024/1024, 3) / (float) Download.round(total/1024/1024, 3) * 100));


        Notification.Builder notification = new Notification.Builder(this)
                .setSmallIcon((done ? R.drawable.download_done : R.drawable.download_anim))
                .setContentTitle(info)
                .setContentText(text)
                .setProgress(total,current, false)
                .setContentInfo(percent + "% of " + Download.computeSize(total,true))
                .setOngoing(!done)
                .setContentIntent(PendingIntent.getActivity(this,0,notificationIntent,0))
                .setWhen(System.currentTimeMillis())
                .setDefaults((done ? Notification.DEFAULT_VIBRATE : Notification.DEFAULT_LIGHTS))
                .setAutoCancel(true);
        Notification n = notification.getNotification();
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(123, n);
    }

    /**
     * Handles the extras of one progress broadcast. A known id that reached success or failure is
     * retired, and any other status of a known id only refreshes the notification.
     */
    private void receiveBroadcast(Bundle intent) {
        if (downloads.containsKey(intent.getLong("id"))) {
            if (intent.getInt("status")==DownloadManager.STATUS_SUCCESSFUL || intent.getInt("status")==DownloadManager.STATUS_FAILED) {
                // A failed download calls clean(). When the reason is Download.STATUS_CANCELED,
                // its stored extras are also dropped and the removal is announced, while
                // successful downloads keep theirs for the end event.
                if (intent.getInt("status")==DownloadManager.STATUS_FAILED) {
                    downloads.get(intent.getLong("id")).clean();
                    if (intent.getInt("reason") == Download.STATUS_CANCELED) {
                        notifyRemove(intent.getLong("id"));
                    }
                }
                downloads.remove(intent.getLong("id"));
                Log.i(TAG, "Removing download [" + intent.getString("title") + "]. Running: "+downloads.size());
                // The last retired download ends the queue. The end event (which posts the
                // finished notification) goes first, so the cancel that follows removes it for a
                // cancellation; then the service stops.
                if (downloads.size() == 0) {
                    notifyDone();
                    if (intent.getInt("reason") == Download.STATUS_CANCELED) {
                        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(123);
                    }
                    stopSelf();
                }
            }
            else {
                try { generateNotification(false); } catch (Exception ex) {  }
            }
        }
        else {
            // A restarted download arrives under a new id
            if (intent.getInt("status")==Download.STATUS_AUTORESTART && downloads.containsKey(intent.getLong("oldId"))) {
                Log.i(TAG, "Download Restarted: ["+intent.getString("title")+"] newId:"+intent.getLong("id")+" oldId:"+intent.getLong("oldId"));
                // Both maps are re-keyed so later broadcasts under the new id are recognised. The
                // same Download object carries on.
                Download download=downloads.get(intent.getLong("oldId"));
                downloads.put(intent.getLong("id"), download);
                downloads.remove(intent.getLong("oldId"));
                downloadsData.putBundle(intent.getLong("id")+"", downloadsData.getBundle(intent.getLong("oldId")+""));
                downloadsData.remove(intent.getLong("oldId")+"");
            }
            else {
                // An id that matches neither a tracked download nor a restart is only logged.
                Log.e(TAG, "Unknown Download: ["+intent.getString("title")+"] = " + intent.getString("statusText"));
            }
            try { generateNotification(false); } catch (Exception ex) {  }
        }
    }

    /**
     * Called from onCreate, so listeners hear of the queue before any add event.
     */
    private void notifyStart() {
        Bundle data=new Bundle();
        data.putInt("status", Download.QUEUE_START);
        notifyStatus(data);
        try { generateNotification(false); } catch (Exception ex) {  }
    }

    private void notifyDone() {
        Bundle data=new Bundle();
        data.putInt("status",Download.QUEUE_END);
        data.putBundle("data", downloadsData);
        notifyStatus(data);
        try { generateNotification(true); } catch (Exception ex) {  }
    }

    /**
     * The extras already carry the id. They are stored so that notifyDone and notifyRemove can
     * return them later.
     */
    private void notifyAdd(Bundle extras) {
        Bundle data=new Bundle();
        data.putInt("status", Download.QUEUE_ADD);
        data.putBundle("data", extras);
        downloadsData.putBundle(extras.getLong("id")+"",extras);
        notifyStatus(data);
        try { generateNotification(false); } catch (Exception ex) {  }
    }

    /**
     * The stored extras are read before they are deleted, so the remove event still carries the
     * download's data.
     */
    private void notifyRemove(long id) {
        Bundle data=new Bundle();
        data.putInt("status",Download.QUEUE_REMOVE);
        data.putBundle("data", downloadsData.getBundle(id+""));
        downloadsData.remove(id+"");
        notifyStatus(data);
        try { generateNotification(false); } catch (Exception ex) {  }
    }

    private void notifyStatus(Bundle data) {
        Intent broadcast=new Intent(Download.NOTIFY_QUEUE_ACTION);
        broadcast.putExtras(data);
        sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first onStartCommand, so the receiver is in place before any
        // download starts and no early progress broadcast is missed.
        registerReceiver(downloadReceiver, new IntentFilter(Download.NOTIFY_PROGRESS_ACTION));
        notifyStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadReceiver);
        // Cancels whatever is still running. Iterating over a copy of the key set lets entries be
        // removed inside the loop.
        if (downloads.size()>0) {
            for (long id : new ArrayList<Long>(downloads.keySet())) {
                // Each removal is announced while its extras are still stored; only then is the
                // download cancelled.
                notifyRemove(id);
                downloads.get(id).cancel();
                downloads.remove(id);
            }
            // The end event then carries an empty bundle, which DownloadsActivity reads as nothing
            // to install.
            downloadsData.clear();
            notifyDone();
        }
        // After a cancellation this is empty and every notification of the app is cleared. When
        // the queue ended normally, completed downloads keep their entries and the finished
        // notification stays.
        if (downloadsData.size()==0) {
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts this sticky service after killing it.
        // There is nothing to resume, so the service stops.
        if (intent==null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        else {
            Bundle extras=intent.getExtras();
            long id = Download.getDownloadId(this, extras.getString("file"));
            // Only an id below 1 starts a new Download. Any other id means the file is already
            // downloading, and the request is only logged.
            if (id<1) {
                Log.i(TAG, "Starting download [" + extras.getString("title") + "]. Running: "+downloads.size());
                Download download = new Download(this, extras);
                id = download.start();
                downloads.put(id, download);
                // The id is added to the caller's extras before they are stored, so receivers of
                // the add event can match later progress broadcasts by it.
                extras.putLong("id", id);
                notifyAdd(extras);
            }
            else {
                Log.w(TAG, "Already downloading ["+extras.getString("title")+"]. Running: "+downloads.size());
            }
            return START_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return(null);
    }
}
