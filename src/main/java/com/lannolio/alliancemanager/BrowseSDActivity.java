/*
 * Lets the user walk the external storage tree and pick a file to install. openPath records the
 * folder in lastPath and loads its listing on a background task. Tapping a folder row opens it;
 * tapping any other row sends its path to InstallerActivity as a one-item "files" list. Back
 * climbs one folder at a time until the storage root, where it leaves the activity.
 */
package com.lannolio.alliancemanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lannolio.alliancemanager.superclasses.MyListActivity;
import com.lannolio.alliancemanager.superclasses.MyListRow;
import com.lannolio.alliancemanager.tools.MyUtils;
import com.lannolio.alliancemanager.tools.PingTask;

import java.io.File;
import java.util.ArrayList;

public class BrowseSDActivity extends MyListActivity {
	
	String lastPath;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.flash_file_from_sd);
        new PingTask().execute(this);
        openPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        onClick(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MyListRow row = (MyListRow) getListAdapter().getItem(position);
				if (row.type == MyListRow.WINDOW) {
					openPath(row.data);
				} else {
					// Keeps the text after the first colon, so "x:/sdcard/a.zip" gives
					// "/sdcard/a.zip". With no colon, indexOf returns -1 and the whole string is
					// kept.
					int pos = row.data.indexOf(":");
					String path = row.data.substring(pos + 1);
					ArrayList<Bundle> updates = new ArrayList<Bundle>();
					Bundle bundle = new Bundle();
					bundle.putString("destination", "file://" + new File(path).getAbsolutePath());
					updates.add(bundle);
					Intent intent = new Intent(BrowseSDActivity.this, InstallerActivity.class);
					intent.putParcelableArrayListExtra("files", updates);
					BrowseSDActivity.this.startActivity(intent);
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		boolean isRoot = lastPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath());
		Log.d("BackPressed", lastPath + " isRoot:" + isRoot);
		if (!isRoot) {
			// Drops the last path segment, so /sdcard/roms/new becomes /sdcard/roms.
			int pos = lastPath.lastIndexOf("/");
			String path = lastPath.substring(0, pos);
			Log.d("OpenPath", path);
			openPath(path);
		} else {
			super.onBackPressed();
		}
	}
	
	private void openPath(String path) {
		lastPath = path;
		// The title is the path below the storage root: with root /sdcard, the path /sdcard/roms
		// gives "/roms". The root itself gives an empty string, which is shown as "/".
		String title = path.substring(Environment.getExternalStorageDirectory().getAbsolutePath().length());
		if (title.contentEquals("")) title = "/";
		new LoadItemsTask().execute(new TaskParams(this, path, title));
	}
	
	private class TaskParams {
		public Context context;
		public String path, title;
		public TaskParams(Context context, String path, String title) {
			this.context = context;
			this.path = path;
			this.title = title;
		}
	}
	
	private class LoadItemsTask extends AsyncTask<TaskParams, Void, Void> {
		ProgressDialog dialog = ProgressDialog.show(BrowseSDActivity.this, "", "Please wait...", true);
		private ArrayList<MyListRow> files;
		private TaskParams[] params;
		@Override
		protected Void doInBackground(TaskParams... params) {
			// Kept in a field so onPostExecute, which receives no params, can read the title.
			this.params = params;
			files = MyUtils.getFilesList(params[0].context, params[0].path);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread. The inherited adapter is replaced, filled with one section of
			// the loaded rows and attached, and only then is the dialog closed.
			replaceAdapter();
			addSection(params[0].title, files);
			setListAdapter(adapter);
			dialog.dismiss();
		}
	}
}
