/*
 * Lists backed-up system apps and lets the user install or delete the checked ones after a
 * confirmation dialog. Button clicks are routed by view identity to the install, delete or refresh
 * paths. Each path runs an AsyncTask. Its progress dialog is shown when the task object is created
 * on the UI thread, updated through publishProgress, and dismissed in onPostExecute, which also
 * reloads the list. Installing remounts /system read-write, along with /preload when it is
 * mounted. It then moves each app's files into /system/app with root shell commands and remounts
 * read-only afterwards.
 */
package com.lannolio.alliancemanager.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.applist.AppCheckListFragment;
import com.lannolio.alliancemanager.applist.AppInfo;
import com.lannolio.alliancemanager.tools.MyUtils;

import java.io.File;
import java.util.ArrayList;

public class InstallSystemAppsFragment extends AppCheckListFragment implements View.OnClickListener {

    /**
     * Loads the list as soon as the fragment is created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshList();
    }


    /**
     * Hooks all three buttons to this fragment; onClick tells them apart by reference.
     */
    public void setupButtons() {

        mainButton.setOnClickListener(this);
        mainButton.setVisibility(View.VISIBLE);
        mainButton.setText(R.string.menu_install_selected);

        secondaryButton.setOnClickListener(this);
        secondaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setText(R.string.menu_delete_selected);

        refreshButton.setOnClickListener(this);
    }


    public void onClick(View button) {
        if (button == mainButton) {
            installAppsMain();
        } else if (button == refreshButton) {
            refreshList();
        } else if (button == secondaryButton) {
            deleteAppsMain();
        }
    }


    private void refreshList() {

        // Fills the list from AppInfo.getBackupSystemApps() under the system backup section title.
        createSections(new TaskParams(AppInfo.getBackupSystemApps(), getResources().getString(R.string.system_backup)));
    }

    /**
     * Single-quotes a path for the shell but leaves each * unquoted, so the shell still expands
     * it. Embedded quotes become '\'' and close and reopen the quoting. Example: /sd/a.* becomes
     * '/sd/a.'*'' which the shell reads as the literal /sd/a. followed by a glob.
     */
    private static String quoteKeepingWildcard(String value) {
        return "'" + value.replace("'", "'\\''").replace("*", "'*'") + "'";
    }

    private void installAppsMain() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The count shown is taken now, but the apps passed to the task are read again when Yes is
        // tapped. The dialog is not cancelable, so only Yes or No closes it.
        builder.setMessage("Are you sure you want to install these " + getCheckedIds().length + " system apps?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new InstallSysytemAppsTask().execute(getCheckedApps());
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
                        new DeleteSystemBackupAppsTask().execute(getCheckedApps());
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
     * Runs the root install off the UI thread. It returns true when remounting succeeded and false
     * when it failed.
     */
    class InstallSysytemAppsTask extends AsyncTask<AppInfo[], String, Boolean> {

        /**
         * Created in the field initializer, so the dialog appears on the UI thread when the task
         * is constructed, before execute.
         */
        ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "", true);


        @Override
        protected Boolean doInBackground(AppInfo[]... params) {
            if (params.length >= 1) {
                publishProgress("Starting...");

                // Every remount is attempted, and the results are ANDed, so a single failure means
                // nothing is copied.
                boolean remounted = MyUtils.remount("/system", "RW");
                boolean hasPreload = false;
                // Output of the mount command is scanned for /preload, and each matching line
                // triggers a remount of that path.
                ArrayList<String> mounts = MyUtils.suLines("/system/bin/mount");
                for (String mount : mounts) {
                    if (mount.contains("/preload")) {
                        hasPreload = true;
                        // remount is called before the && test, so it still runs when an earlier
                        // remount failed.
                        remounted = MyUtils.remount("/preload", "RW") && remounted;
                    }
                }
                if (remounted) {

                    for (AppInfo apk : params[0]) {
                        publishProgress("Installing " + apk.name + "...");
                        // For Foo.apk, the glob Foo.* also picks up sibling files with the same
                        // base name. The chain copies them to /system, sets mode 0644, moves them
                        // into /system/app, then removes the backups. && stops at the first
                        // failing step, so backups are removed only after the move succeeds.
                        MyUtils.su(MyUtils.BB + " cp -f " + quoteKeepingWildcard(apk.file.replace(".apk", ".*"))
                                + " /system/"
                                + " && "
                                + "chmod 0644 /system/" + quoteKeepingWildcard(apk.fileName.replace(".apk", ".*"))
                                + " && "
                                + MyUtils.BB + " mv " + "/system/" + quoteKeepingWildcard(apk.fileName.replace(".apk", ".*")) + " /system/app/"
                                + " && "
                                + "rm " + quoteKeepingWildcard(apk.file.replace(".apk", ".*"))
                        );
                    }
                    // Restores read-only mounts once every app has been processed.
                    MyUtils.remount("/system", "RO");
                    if (hasPreload) MyUtils.remount("/preload", "RO");
                    return true;
                } else {
                    return false;
                }

            }
            return null;
        }


        /**
         * Runs on the UI thread and shows the latest message in the dialog.
         */
        protected void onProgressUpdate(String... progress) {
            if (progress.length >= 1) {
                dialog.setMessage(progress[0]);
            }
        }

        /**
         * Dismisses the dialog, reports the result in a toast, then reloads the list.
         */
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();
            Toast.makeText(getActivity(), (result ? "Success!" : "Failed!"), (result ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
            refreshList();

        }

    }

    /**
     * Deletes the backup file of each checked app. Only the exact path in apk.file is removed,
     * unlike the glob used when installing. The result is true whenever the array was passed.
     */
    class DeleteSystemBackupAppsTask extends AsyncTask<AppInfo[], String, Boolean> {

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
