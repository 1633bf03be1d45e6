/*
 * Lists backed-up user apps and lets the user restore or delete the checked ones after
 * confirmation. Restoring hands each APK to the platform package installer as a separate activity,
 * and appsQueue links each returned result to the app that was launched. When the queue drains,
 * all checks are cleared. Deleting removes the backup files in an AsyncTask with a progress dialog
 * and reloads the list when done.
 */
package com.lannolio.alliancemanager.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.applist.AppCheckListFragment;
import com.lannolio.alliancemanager.applist.AppInfo;

import java.io.File;
import java.util.ArrayList;

public class RestoreUserAppsFragment extends AppCheckListFragment implements View.OnClickListener {

    /**
     * Apps launched for installation, in launch order; installApps rebuilds it and
     * onActivityResult removes entries from it.
     */
    private ArrayList<AppInfo> appsQueue = new ArrayList<AppInfo>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshList();
    }


    public void setupButtons() {

        mainButton.setOnClickListener(this);
        mainButton.setVisibility(View.VISIBLE);
        mainButton.setText(R.string.menu_restore_selected);

        secondaryButton.setOnClickListener(this);
        secondaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setText(R.string.menu_delete_selected);

        refreshButton.setOnClickListener(this);
    }


    public void onClick(View button) {
        if (button == mainButton) {
            restoreAppsMain();
        } else if (button == secondaryButton) {
            deleteAppsMain();
        } else if (button == refreshButton) {
            refreshList();
        }
    }


    /**
     * Fills the list from AppInfo.getBackupUserApps() under the user backup section title.
     */
    private void refreshList() {
        createSections(new TaskParams(AppInfo.getBackupUserApps(), getResources().getString(R.string.user_backup)));
    }


    /**
     * Request code n picks queue entry n-1, which is logged as installed or not and then removed.
     * Codes larger than the queue size are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode <= appsQueue.size()) {
            AppInfo app = appsQueue.get(requestCode - 1);
            appsQueue.remove(requestCode - 1);
            if (isAppInstalled(app.id)) {
                Log.d("ActivityResult", app.name + " was installed!");
            } else {
                Log.d("ActivityResult", app.name + " was not installed!");
            }
            // Once every launched install has reported back, the selection is cleared.
            if (appsQueue.size() == 0) uncheckAll();
        }
    }


    /**
     * Starts one installer activity per checked app, all in one pass. The request code is the
     * queue size after adding, so the first app gets 1, the second 2, and so on.
     */
    private void installApps() {
        appsQueue = new ArrayList<AppInfo>();
        for (AppInfo app : getCheckedApps()) {
            appsQueue.add(app);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // An explicit component targets the platform installer directly, and the file URI and
            // APK MIME type tell it what to install.
            intent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
            intent.setDataAndType(Uri.fromFile(new File(app.file)), "application/vnd.android.package-archive");
            startActivityForResult(intent, appsQueue.size());
        }
    }

    private void restoreAppsMain() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable. Yes launches the installers straight from the UI thread, since each
        // install runs in its own activity.
        builder.setMessage("Are you sure you want to restore these " + getCheckedIds().length + " apps?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        installApps();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    private void deleteAppsMain() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to delete these " + getCheckedIds().length + " apps?")
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new DeleteUserBackupAppsTask().execute(getCheckedApps());
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Deletes each checked backup file off the UI thread. The progress dialog is shown at
     * construction and dismissed in onPostExecute, which then reloads the list.
     */
    class DeleteUserBackupAppsTask extends AsyncTask<AppInfo[], String, Boolean> {

        ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "", true);


        @Override
        protected Boolean doInBackground(AppInfo[]... params) {
            if (params.length >= 1) {
                publishProgress("Starting...");

                for (AppInfo apk : params[0]) {
                    publishProgress("Deleting " + apk.name + "...");
                    new File(apk.file).delete();
                }
                return true;
            }
            return false;
        }

        protected void onProgressUpdate(String... progress) {
            if (progress.length >= 1) {
                dialog.setMessage(progress[0]);
            }
        }

        protected void onPostExecute(Boolean result) {
            dialog.dismiss();
            Toast.makeText(getActivity(), (result ? "Success!" : "Failed!"), (result ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
            refreshList();

        }

    }

}
