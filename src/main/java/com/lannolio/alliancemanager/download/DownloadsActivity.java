/*
 * Screen for the install queue. It decides whether downloaded updates may be installed and offers
 * menu actions to cancel all downloads or install the finished ones. Queue events from
 * DownloadService, heard only while the screen is resumed, set canInstall. When the service is not
 * running, onCreate derives canInstall from the successful downloads Download reports. Installing
 * clears the app's notifications and hands the successful downloads to InstallerActivity.
 */
package com.lannolio.alliancemanager.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lannolio.alliancemanager.InstallerActivity;
import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.tools.PingTask;

import java.util.ArrayList;

public class DownloadsActivity extends Activity {

    Button button = null;
    Button cancel = null;
    /**
     * True only when there are finished downloads to install. The queue receiver and onCreate set
     * it, and the install action reads it.
     */
    boolean canInstall = false;

    private BroadcastReceiver queueReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // Only the end event can allow installing, and only when its data bundle holds at
            // least one download. DownloadService keeps the entries of completed downloads in that
            // bundle and empties it after cancelling everything. Any other queue event, such as a
            // start or an add, blocks installing again.
            int status=intent.getIntExtra("status", 0);
            switch (status) {
                case Download.QUEUE_END:
                    Bundle data=intent.getBundleExtra("data");
                    if (data.size() > 0) {
                        canInstall = true;
                    }
                    else {
                        canInstall = false;
                    }
                    break;
                default:
                    canInstall = false;
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloads_activity);
        setTitle("Install Queue");

        button = (Button) findViewById(R.id.button);
        button.setVisibility(View.GONE);
        cancel = (Button) findViewById(R.id.cancel);
        cancel.setVisibility(View.GONE);
        canInstall = false;

        // With the service stopped, no end event will arrive, so a single successful status is
        // enough to allow installing. While the service runs, canInstall waits for the end event.
        if (!Download.isServiceRunning(this)) {
            for (Bundle s : Download.getDownloadsStatuses(this)) {
                if (s.getInt("status") == DownloadManager.STATUS_SUCCESSFUL) {
                    canInstall = true;
                    break;
                }
            }
        }

        new PingTask().execute(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.delete:
                // The confirmation is offered only when Download reports at least one status.
                if (Download.getDownloadsStatuses(this).size()>0) {
                    promptStopDownload();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Update Queue Empty", Toast.LENGTH_SHORT).show();
                    Log.e("DownloadsActivity", "Update Queue Empty");
                }
                return true;
            case R.id.install:
                // canInstall is set by onCreate or by the queue receiver.
                if (canInstall) {
                    installUpdates();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Update Queue Empty or Unfinished", Toast.LENGTH_SHORT).show();
                    Log.e("DownloadsActivity", "Can Not Install Now");
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ab_downloads, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queue events are heard only between resume and pause.
        registerReceiver(queueReceiver,new IntentFilter(Download.NOTIFY_QUEUE_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(queueReceiver);
    }

    private void cancelAllDownloads(){
        Download.deleteAllDownloads(this);
    }

    /**
     * Clears every notification of the app, including the finished queue notification. It then
     * passes the successful downloads as a parcelable list under "files".
     */
    private void installUpdates() {
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        ArrayList<Bundle> statuses = Download.getSuccessfulDownloads(this);
        Intent i = new Intent(this, InstallerActivity.class);
        i.putParcelableArrayListExtra("files", statuses);
        startActivity(i);
    }

    /**
     * Only the positive button cancels downloads. Both buttons close the dialog, and because the
     * dialog is cancelable the back key also dismisses it.
     */
    public void promptStopDownload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure that you want to cancel all running updates?")
                .setTitle("Cancel Updates?")
                .setCancelable(true)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                cancelAllDownloads();
                                dialog.cancel();
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();

        alert.show();
    }
}
