/*
 * Shows a list of files that can be downloaded, given as Bundles, and overlays the live state of
 * any file that is downloading. The inner adapter builds each row from its Bundle's title,
 * description, extraText, size and icon. Progress broadcasts, and a full reload from Download's
 * status list, then write progress into the row whose "file" matches. Data passed to loadData
 * before the adapter exists is held until onActivityCreated, and each repopulation schedules a
 * status reload half a second later.
 */
package com.lannolio.alliancemanager.download;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannolio.alliancemanager.R;

public class DownloadableFilesFragment extends ListFragment {
    /**
     * Stays null when the hosting activity does not implement the interface; clicks on rows that
     * cannot be downloaded then do nothing.
     */
    UndownloadableFileClick activityInterface=null;
    DownloadableFilesAdapter adapter=null;

    /**
     * Holds data passed to loadData before the adapter existed. onActivityCreated consumes it and
     * sets it back to null.
     */
    Bundle[] initFiles=null;

    private BroadcastReceiver downloadReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            Bundle extras=intent.getExtras();
            // A broadcast without extras has nothing to match against and is skipped.
            if (extras != null) {
                updateStatusView(extras);
            }
        }
    };

    /**
     * The receiver is active only between resume and pause, so statuses are reloaded on resume to
     * catch changes made while paused. The delay gives the list time to create its row views,
     * since statuses are drawn only onto existing views.
     */
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(downloadReceiver,new IntentFilter(Download.NOTIFY_PROGRESS_ACTION));
        getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadStatuses();
            }
        }, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // The cast throws ClassCastException when the activity lacks the interface, which
            // leaves activityInterface null.
            activityInterface=(UndownloadableFileClick)getActivity();
        }
        catch (Exception ex) {
            //this is not critical,
            //so we will not die
        }

        adapter=new DownloadableFilesAdapter(getActivity());
        setListAdapter(adapter);
        setEmptyText("No files");
        getListView().setFastScrollEnabled(true);
        getListView().setDivider(new ColorDrawable(0xBB999999));
        getListView().setDividerHeight(1);
        // Applies data that arrived through loadData before the adapter was created.
        if (initFiles!=null) {
            adapter.addAll(initFiles);
            initFiles=null;
            getListView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadStatuses();
                }
            }, 500);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Bundle download=adapter.getItem(position);
        if (download!=null) {
            // A row with both "file" and "destination" is opened through Download; any other row
            // is handed to the activity.
            if (download.containsKey("file") && download.containsKey("destination")) {
                Download.openDownload(getActivity(),download);
            }
            else if (activityInterface!=null) {
                activityInterface.onUndownloadableFileClick(download);
            }
        }
    }

    /**
     * Replaces all rows when the adapter exists. Otherwise it only keeps the data for
     * onActivityCreated.
     */
    public void loadData(Bundle[] data) {
        if (adapter==null) {
            initFiles=data;
        }
        else {
            adapter.clear();
            adapter.addAll(data);
            adapter.notifyDataSetChanged();
            getListView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadStatuses();
                }
            }, 500);
        }
    }

    /**
     * Resets every visible row first, so rows whose downloads have left Download's list lose their
     * progress.
     */
    private void reloadStatuses() {
        clearStatuses();
        for (Bundle status : Download.getDownloadsStatuses(getActivity())) {
            updateStatusView(status);
        }
    }

    /**
     * Finds the first row whose "file" equals the broadcast's "file" and shows its progress bar,
     * status text and percentage in place of the description. Rows that are off screen are not
     * touched.
     */
    private void updateStatusView(Bundle download) {
        if (adapter!=null) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                // Only the rows on screen have a view, counted from the first visible one.
                View v = getListView().getChildAt(i - getListView().getFirstVisiblePosition());
                Bundle ourDownload = adapter.getItem(i);
                if (v != null && download != null && ourDownload != null && ourDownload.containsKey("file") && download.getString("file").equals(ourDownload.getString("file"))) {
                    View holder = v.findViewById(R.id.status_holder);
                    holder.setVisibility(View.VISIBLE);
                    TextView description = (TextView) v.findViewById(R.id.description);
                    description.setVisibility(View.GONE);
                    TextView status = (TextView) v.findViewById(R.id.status);
                    status.setVisibility(View.VISIBLE);
                    TextView bytes = (TextView) v.findViewById(R.id.bytes);
                    bytes.setVisibility(View.VISIBLE);
                    ProgressBar progress = (ProgressBar) v.findViewById(R.id.progressBar);
                    progress.setMax(download.getInt("total"));
                    progress.setProgress(download.getInt("progress"));
                    status.setText(download.getString("statusText"));
                    bytes.setText(download.getInt("percentage") + "% of " + Download.computeSize(download.getInt("total"), true));
                    // Only the first matching row is updated.
                    return;
                }
            }
        }
    }

    /**
     * Undoes updateStatusView on each visible row. It hides the status holder and shows the
     * description only when it is non-empty. It puts back the extraText and size text, and hides
     * those views when the row's Bundle lacks the key.
     */
    private void clearStatuses() {
        if (adapter!=null) {
            int count = adapter.getCount();

            if (getListView()!=null) {
                for (int i=0; i < count; i++) {
                    View v = getListView().getChildAt(i - getListView().getFirstVisiblePosition());
                    Bundle ourDownload = adapter.getItem(i);
                    if (v != null && ourDownload != null) {
                        View holder = v.findViewById(R.id.status_holder);
                        holder.setVisibility(View.GONE);
                        View description = v.findViewById(R.id.description);
                        description.setVisibility(ourDownload.containsKey("description") && ourDownload.getString("description") != null && !ourDownload.getString("description").equals("") ? View.VISIBLE : View.GONE);
                        if (ourDownload.containsKey("extraText")) {
                            ((TextView) v.findViewById(R.id.status)).setText(ourDownload.getString("extraText"));
                        } else {
                            v.findViewById(R.id.status).setVisibility(View.GONE);
                        }
                        if (ourDownload.containsKey("size")) {
                            ((TextView) v.findViewById(R.id.bytes)).setText(Download.computeSize(ourDownload.getInt("size"), true));
                        } else {
                            v.findViewById(R.id.bytes).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the downloadable_list_item layout. The base adapter binds R.id.text, and this override
     * fills the other views from the row's Bundle.
     */
    private class DownloadableFilesAdapter extends ArrayAdapter<Bundle> {
        public DownloadableFilesAdapter(Context context) {
            super(context, R.layout.downloadable_list_item, R.id.text);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            TextView title = (TextView) row.findViewById(R.id.title);
            TextView description = (TextView) row.findViewById(R.id.description);
            Bundle data = getItem(position);
            // A row that showed another file's status drops it.
            if (row.getTag() == null || !row.getTag().equals(data.getString("file"))) {
                row.findViewById(R.id.status_holder).setVisibility(View.GONE);
            }
            // The tag records which file the row now shows, for the check above when the view is
            // recycled.
            row.setTag(data.getString("file"));
            title.setText(data.getString("title"));
            description.setText(data.getString("description"));
            // A missing, null or empty description hides the view.
            description.setVisibility(data.containsKey("description") && data.getString("description") != null && !data.getString("description").equals("") ? View.VISIBLE : View.GONE);
            if (data.containsKey("extraText")) {
                ((TextView) row.findViewById(R.id.status)).setText(data.getString("extraText"));
                row.findViewById(R.id.status).setVisibility(View.VISIBLE);
            }
            else {
                row.findViewById(R.id.status).setVisibility(View.GONE);
            }
            if (data.containsKey("size")) {
                ((TextView) row.findViewById(R.id.bytes)).setText(Download.computeSize(data.getInt("size"), true));
                row.findViewById(R.id.bytes).setVisibility(View.VISIBLE);
            }
            else {
                row.findViewById(R.id.bytes).setVisibility(View.GONE);
            }
            // "icon" holds a drawable resource id.
            if (data.containsKey("icon")) {
                ImageView icon = (ImageView) row.findViewById(R.id.icon);
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(data.getInt("icon"));
            }
            else {
                row.findViewById(R.id.icon).setVisibility(View.GONE);
            }
            return row;
        }
    }
}
