/*
 * Lets the user browse the external SD card as a list and send a chosen file to InstallerActivity.
 * The card's root path and a mounted flag come from the "device" shared preferences; if the card
 * is not mounted, an alert closes the activity. Otherwise openPath records lastPath and starts
 * LoadItemsTask, which builds the rows off the UI thread and replaces the list adapter. Tapping a
 * folder row calls openPath again, and Back walks up one level until lastPath equals basePath.
 */
package com.lannolio.alliancemanager.general;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lannolio.alliancemanager.InstallerActivity;
import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.superclasses.MyListActivity;
import com.lannolio.alliancemanager.superclasses.MyListRow;
import com.lannolio.alliancemanager.tools.MyUtils;
import com.lannolio.alliancemanager.tools.PingTask;

import java.io.File;
import java.util.ArrayList;

public class BrowseExternalSDActivity extends MyListActivity {
	
	/**
	 * basePath is the browse root, and lastPath is the folder currently shown.
	 */
	String basePath;
	String lastPath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.flash_file_from_external);
		basePath  = getSharedPreferences("device", MODE_PRIVATE).getString("externalSD", "");
		boolean mounted = getSharedPreferences("device", MODE_PRIVATE).getBoolean("externalSDmounted", false);		
		if (!mounted) {
			new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("ERROR!")
			.setMessage("External Storage is not mounted!")
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			}).create().show();
		}else {
			openPath(basePath);
		}
		// The click handler is registered whether or not the card is mounted.
		onClick(new AdapterView.OnItemClickListener (){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MyListRow item = (MyListRow) getListAdapter().getItem(position);
				if (item.type == MyListRow.WINDOW) {
					openPath(item.data);
				}else {
					// The path is the text after the first colon, so "kind:/sd/a.zip" gives
					// "/sd/a.zip". If there is no colon, indexOf returns -1 and substring(0) keeps
					// the whole string.
					int separator = item.data.indexOf(":");
					String data = item.data.substring(separator + 1);
					ArrayList<Bundle> files = new ArrayList<Bundle>();
					Bundle fileData = new Bundle();
					fileData.putString("destination", "file://" + new File(data).getAbsolutePath());
					files.add(fileData);
					Intent intent = new Intent(BrowseExternalSDActivity.this, InstallerActivity.class);
					intent.putParcelableArrayListExtra("files", files);
					startActivity(intent);
				}
			}
		});
		new PingTask().execute(this);
	}
		
	@Override
	public void onBackPressed(){
		boolean isRoot = lastPath.equals(basePath);
		Log.d("BackPressed", lastPath + " isRoot:" + isRoot);
		if (!isRoot) {
			int end = lastPath.lastIndexOf("/");
			// Cutting at the last slash goes up one level, so /sd/a/b becomes /sd/a.
			String newPath = lastPath.substring(0, end);
			Log.d("OpenPath", newPath);
			openPath(newPath);
		}
		else {
			super.onBackPressed();
		}
	}
		
	private void openPath(String path){
		lastPath = path;
		// The title is the path relative to the root, so with the root /sd the path /sd/a gives
		// /a. The root itself gives an empty string, which is shown as /.
		String title = path.substring(basePath.length());
		if (title.contentEquals("")) {
			title = "/";
		}
		new LoadItemsTask().execute(new TaskParams(this, path, title));
	}
	
	private class LoadItemsTask extends AsyncTask<TaskParams, Void, Void>{
		ProgressDialog dialog = ProgressDialog.show(BrowseExternalSDActivity.this, "", "Please wait...", true);
		private ArrayList<MyListRow> files;
		private TaskParams[] params;
		
		@Override
		protected Void doInBackground(TaskParams...params) {
			this.params = params;
			files = MyUtils.getFilesList(params[0].context, params[0].path);
			return null;
		}
		@Override
		protected void onPostExecute(Void result){
			replaceAdapter();
			// The old adapter is replaced first, so the new section does not pile up on top of the
			// previous folder's rows.
			addSection(params[0].title, files);
			setListAdapter(adapter);
			dialog.dismiss();
		}
	}
	
	private class TaskParams{
		public Context context;
		public String path;
		public String title;
		public TaskParams(Context context, String path, String title) {
			this.context = context;
			this.path = path;
			this.title = title;
		}
	}
}
