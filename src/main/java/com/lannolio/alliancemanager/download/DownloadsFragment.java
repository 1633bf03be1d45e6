/*
 * Lists the downloads Download currently reports. Each row shows title, description, status text,
 * a progress bar and the percentage of the total size. Every progress broadcast received while
 * resumed is cached by id in downloadsData and triggers a full rebuild of the list from Download's
 * statuses. When a row is drawn, the cached broadcast for its id is used in place of the status
 * Bundle if there is one.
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

import java.util.HashMap;
import java.util.Map;

public class DownloadsFragment extends ListFragment {
    DownloadsAdapter downloads=null;
    /**
     * Latest progress broadcast for each download id. Newer broadcasts overwrite entries, and
     * nothing here removes them.
     */
    Map<Long,Bundle> downloadsData = new HashMap<Long,Bundle>();

    private BroadcastReceiver downloadReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            Bundle extras=intent.getExtras();
            if (extras!=null) {
                // A broadcast without an id is stored under 0, since Bundle.getLong returns 0 for
                // a missing key.
                downloadsData.put(extras.getLong("id"), extras);
                refreshDownloads();
            }
        }
    };

    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(downloadReceiver,new IntentFilter(Download.NOTIFY_PROGRESS_ACTION));
        // Rebuilds on resume because broadcasts sent while paused are not received.
        refreshDownloads();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        downloads=new DownloadsAdapter(getActivity());
        setListAdapter(downloads);
        setEmptyText("No updates queued");
        getListView().setFastScrollEnabled(true);
        getListView().setDivider(new ColorDrawable(0xBB999999));
        getListView().setDividerHeight(1);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Download.openDownload(getActivity(), downloads.getItem(position));
    }

    /**
     * Replaces all rows with Download's current statuses. Rows for downloads that are no longer
     * reported disappear here, while their cached broadcasts stay in downloadsData.
     */
    private void refreshDownloads() {
        downloads.clear();
        downloads.addAll(Download.getDownloadsStatuses(getActivity()).toArray(new Bundle[0]));
        downloads.notifyDataSetChanged();
    }

    private class DownloadsAdapter extends ArrayAdapter<Bundle> {
        public DownloadsAdapter(Context context) {
            super(context, R.layout.downloads_list_item, R.id.text);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row=super.getView(position, convertView, parent);
            ImageView icon=(ImageView)row.findViewById(R.id.icon);
            TextView title=(TextView)row.findViewById(R.id.title);
            TextView description=(TextView)row.findViewById(R.id.description);
            ProgressBar progress=(ProgressBar)row.findViewById(R.id.progressBar);
            TextView status=(TextView)row.findViewById(R.id.status);
            TextView bytes=(TextView)row.findViewById(R.id.bytes);
            Bundle data = getItem(position);
            // The cached broadcast wins, so the row shows the newest progress heard, even when it
            // is fresher than the status list.
            if (downloadsData.containsKey(data.getLong("id"))) {
                data = downloadsData.get(data.getLong("id"));
            }
            if (data.containsKey("icon")) {
                icon.setImageResource(data.getInt("icon"));
            }
            title.setText(data.getString("title"));
            description.setText(data.getString("description"));
            status.setText(data.getString("statusText"));
            progress.setMax(data.getInt("total"));
            progress.setProgress(data.getInt("progress"));
            // The percentage is taken from the Bundle as given, and the total in bytes is
            // formatted by Download.computeSize.
            bytes.setText(data.getInt("percentage") + "% of " + Download.computeSize(data.getInt("total"), true));
            return(row);
        }
    }
}
