/*
 * Lets the user browse folders and pick one as the destination for the file named in the intent.
 * openPath records the folder in lastPath and runs LoadItemsTask. The task lists the folder off
 * the main thread, then rebuilds the inherited list adapter with one section titled by the path.
 * Tapping a readable folder opens it, back climbs one level until basePath is reached, and the
 * root, internal and external storage buttons jump to fixed places. The refresh button carries a
 * select icon and returns lastPath as "destination", along with the original "path" and "input".
 */
package com.lannolio.alliancemanager.rootbrowser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.superclasses.MyBrowserListRow;
import com.lannolio.alliancemanager.superclasses.RootBrowserListActivity;
import com.lannolio.alliancemanager.tools.MyUtils;

import java.util.ArrayList;

public class RootBrowseDestinationActivity extends RootBrowserListActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * lastPath holds the folder most recently passed to openPath, and it is what the select button
	 * returns.
	 */
	String lastPath="/",basePath="/",internalSdPath = Environment.getExternalStorageDirectory().getAbsolutePath(),externalSdPath;
	String itemPath, itemInput;
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.select_destination);
		// The root listing starts loading before the extras are checked.
		openPath(basePath);
		// Passes this activity, which implements both list listener interfaces, to the inherited
		// onClick and onLongClick methods.
		onClick(this);
		onLongClick(this);
		Intent i = getIntent();
		if (i.getExtras().containsKey("input") && i.getExtras().containsKey("path"))
		{
			itemInput = i.getStringExtra("input");
			itemPath = i.getStringExtra("path");
			// Both values come from the "device" shared preferences. The external storage button
			// is shown and wired only when a path is stored and the mounted flag is true.
			externalSdPath = getSharedPreferences("device", MODE_PRIVATE).getString("externalSD", null);
			boolean externalSdMounted = getSharedPreferences("device", MODE_PRIVATE).getBoolean("externalSDmounted", false);
			
			ImageButton refreshB = (ImageButton)findViewById(R.id.refresh);
			refreshB.setOnClickListener(this);
			refreshB.setImageResource(R.drawable.ic_action_select);
			findViewById(R.id.root_button).setOnClickListener(this);
			findViewById(R.id.sdcard_button).setOnClickListener(this);
			if (externalSdPath != null && externalSdMounted)
			{
				View extSd = findViewById(R.id.externalsd_button);
				extSd.setOnClickListener(this);
				extSd.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("ERROR")
			.setMessage("No file was supplied!")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, final int id)
				{
					RootBrowseDestinationActivity.this.finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	@Override
	public void onBackPressed ()
	{
		// At basePath, the default back action runs instead and closes the activity.
		boolean isRoot = lastPath.equals(basePath);
		Log.d("BackPressed", lastPath+" isRoot:"+isRoot);
		if (!isRoot)
		{
			// Cuts off the last path segment, so "/system/bin" gives "/system". For "/system" the
			// only slash is at index 0, so i becomes 1 and the result is "/" rather than an empty
			// string.
			int i = lastPath.lastIndexOf("/");
			if (i == 0) i = 1;
			String p = lastPath.substring(0, i);
			Log.d("OpenPath", p);
			openPath(p);
		}
		else super.onBackPressed();
	}
	
	private void openPath(String path)
	{
		lastPath = path;
		String title = path;
		// An empty path gets "/" as its section title, while the empty path itself is still what
		// gets listed.
		if (title.contentEquals("")) title = "/";
		new LoadItemsTask().execute(new TaskParams(this, path, title));
	}

	@Override
	public boolean onItemLongClick (AdapterView<?> parent, View view, int position, long id)
	{
		final MyBrowserListRow item = (MyBrowserListRow)getListAdapter().getItem(position);
		showItemOptions(item);
		return true;
	}
	
	private void showItemOptions(MyBrowserListRow item)
	{
	}
	
	@Override
	public void onItemClick (AdapterView<?> parent, View view, int position, long id)
	{
		final MyBrowserListRow item = (MyBrowserListRow)getListAdapter().getItem(position);
		String path = item.path;
		// A row whose path is "/" would otherwise produce "//name". With the empty prefix,
		// filename "system" opens "/system".
		if (item.path.contentEquals("/"))
		{
			path = "";
		}
		// Folders and links to folders open only when readable; an unreadable folder tap does
		// nothing.
		if (item.isDir || item.type.contentEquals("dir-link"))
		{
			if (item.canRead)
			{
				openPath(path + "/" + item.filename);
			}
		}
		else
		{
			showItemOptions(item);
		}
	}
	
	
	private class LoadItemsTask extends AsyncTask<TaskParams, Void, Void>
	{
		/**
		 * Shown non-cancelable when openPath creates the task, before the listing starts.
		 */
		ProgressDialog dialog = ProgressDialog.show(RootBrowseDestinationActivity.this, "", "Please wait...", true);
		private TaskParams[] params;
		private ArrayList<MyBrowserListRow> files;
		
		@Override
		protected Void doInBackground (TaskParams... pp)
		{
			// The parameters are kept so that onPostExecute can read the title.
			params = pp;
			files = MyUtils.listRootFolders(pp[0].context, pp[0].path);
			return null;
		}
		
		@Override
		protected void onPostExecute (Void result)
		{
			// On the main thread, the inherited adapter is replaced, given one section for the
			// listed files and set on the list before the dialog closes.
			replaceAdapter();
			addSection(params[0].title, files);
			setListAdapter(adapter);
			dialog.dismiss();
		}
	}
	
	private class TaskParams
	{
		public TaskParams(Context context, String path, String title)
		{
			this.context = context;
			this.path = path;
			this.title = title;
		}
		public Context context;
		public String path, title;
	}

	@Override
	public void onClick (View view)
	{
		// In this screen the refresh button acts as the select button.
		if (view.getId() == R.id.refresh)
		{
			Intent result = new Intent();
			result.putExtra("destination", lastPath);
			result.putExtra("path", itemPath);
			result.putExtra("input", itemInput);
			setResult(RESULT_OK, result);
			this.finish();
		}
		else if (view.getId() == R.id.root_button)
		{
			openPath(basePath);
		}
		else if (view.getId() == R.id.sdcard_button)
		{
			openPath(internalSdPath);
		}
		else if (view.getId() == R.id.externalsd_button)
		{
			// The mounted flag is read again at tap time rather than reused from onCreate. If it
			// is false, an error dialog is shown and the folder does not change.
			boolean externalSdMounted = getSharedPreferences("device", MODE_PRIVATE).getBoolean("externalSDmounted", false);
			if (!externalSdMounted)
			{
				new AlertDialog.Builder(this)
				.setCancelable(false).setTitle("ERROR!")
				.setMessage("External Storage is not mounted!")
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick (DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					}).create().show();
			}
			else
			{
				openPath(externalSdPath);
			}
		}
	}
}
