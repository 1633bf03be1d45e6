/*
 * Browses the device file system as root, one folder at a time, starting at "/". openPath records
 * the folder in lastPath, and reload lists it on a background LoadItemsTask. On success that task
 * swaps in a new one-section list and the matching shell user info. Taps open readable folders or
 * hand files to RootItemHandler, and long presses always go to the handler. The handler's
 * follow-up screens report back through onActivityResult. Back climbs one level at a time until
 * the base path is reached.
 */
package com.lannolio.alliancemanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import com.lannolio.alliancemanager.rootbrowser.RootItemHandler;
import com.lannolio.alliancemanager.superclasses.MyBrowserListRow;
import com.lannolio.alliancemanager.superclasses.RootBrowserListActivity;
import com.lannolio.alliancemanager.superclasses.ShellUserInfo;
import com.lannolio.alliancemanager.tools.MyUtils;
import com.lannolio.alliancemanager.tools.PingTask;

import java.util.ArrayList;

public class RootBrowseActivity extends RootBrowserListActivity implements AdapterView.OnItemLongClickListener, 
AdapterView.OnItemClickListener, View.OnClickListener {


	/**
	 * Shell user info captured by the last successful listing; passed into the rows rebuilt in
	 * onActivityResult.
	 */
	ShellUserInfo shellUser;
	
	/**
	 * Folder currently requested; openPath writes it before the listing finishes, and back
	 * navigation and reload read it.
	 */
	String lastPath = "/";
	String basePath = "/";
	
	/**
	 * Resolved once, when the activity object is created.
	 */
	public String internalSdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Read from the "device" preferences in onCreate; stays null when no external card path was
	 * saved.
	 */
	public String externalSdPath;
	
	private void showItemOptions(MyBrowserListRow item){
		
		RootItemHandler handler = new RootItemHandler(RootBrowseActivity.this, item);
        handler.handle();
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setTitle(R.string.root_browser);
		openPath(basePath);
		onClick(RootBrowseActivity.this);
		onLongClick(RootBrowseActivity.this);
		
		this.externalSdPath = getSharedPreferences("device", MODE_PRIVATE).getString("externalSD", null);
		boolean externalSdMounted = getSharedPreferences("device", MODE_PRIVATE).getBoolean("externalSDmounted", false);
		
		
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.root_button).setOnClickListener(this);
		findViewById(R.id.sdcard_button).setOnClickListener(this);
		
		// The external card button is wired and shown only when a path was saved and the card was
		// marked mounted at creation time; otherwise it keeps its layout visibility.
		if(externalSdPath != null && externalSdMounted) {
			View extSd = findViewById(R.id.externalsd_button);
			extSd.setOnClickListener(this);
			extSd.setVisibility(View.VISIBLE);
			
		}
		
		new PingTask().execute(RootBrowseActivity.this);
			
	}
		
	@Override
	public void onBackPressed(){
		// Example: from "/system/app" the last slash is at 7, giving "/system"; from "/system" it
		// is at 0, giving "/"; at "/" the default back action runs.
		boolean isRoot = lastPath.equals(basePath);
		if(!isRoot){
			int end = lastPath.lastIndexOf("/");
			end = (end == 0)?1:end; // keep the leading slash for top-level folders
			String newPath = lastPath.substring(0, end);
			openPath(newPath);
		}
		else
			super.onBackPressed();
	}
	
	
	
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		
		// Request codes 1 to 4 each rebuild the affected row from the returned extras, using the
		// current shellUser, and apply one operation. Code 1 sets permissions, 2 copies and 3
		// moves to the returned destination, and 4 extracts a zip into the returned path. Any
		// other code, or a result other than RESULT_OK, is ignored.
		if(requestCode == 1 && resultCode == RESULT_OK){
			MyBrowserListRow item = new MyBrowserListRow(RootBrowseActivity.this, data.getStringExtra("input"), data.getStringExtra("path"), null, shellUser);
			RootItemHandler handler = new RootItemHandler(RootBrowseActivity.this, item);
        	handler.setPermission(data.getStringExtra("permission"));
		}
		else if(requestCode == 2 && resultCode == RESULT_OK){
			
			MyBrowserListRow item = new MyBrowserListRow(RootBrowseActivity.this, data.getStringExtra("input"), data.getStringExtra("path"), null, shellUser);
			RootItemHandler handler = new RootItemHandler(RootBrowseActivity.this, item);
        	handler.copyDestination(data.getStringExtra("destination"), item.filename);
		}
		else if(requestCode == 3 && resultCode == RESULT_OK){
		
			MyBrowserListRow item = new MyBrowserListRow(RootBrowseActivity.this, data.getStringExtra("input"), data.getStringExtra("path"), null, shellUser);
			RootItemHandler handler = new RootItemHandler(RootBrowseActivity.this, item);
        	handler.moveDestination(data.getStringExtra("destination"), item.filename);
		}
		else if(requestCode == 4 && resultCode == RESULT_OK){
			
			// This result names the row under itemInput and itemPath, because its path extra
			// carries the extraction target.
			MyBrowserListRow item = new MyBrowserListRow(RootBrowseActivity.this, data.getStringExtra("itemInput"), data.getStringExtra("itemPath"), null, shellUser);
			RootItemHandler handler = new RootItemHandler(RootBrowseActivity.this, item);
        	handler.extractZip(data.getStringExtra("path"));	
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		showItemOptions((MyBrowserListRow)getListAdapter().getItem(position));
		
		// Returning true consumes the long press so it is not also handled as a click.
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try{
			// For example, a row with path "/sdcard" and filename "Download" opens
			// "/sdcard/Download", and a row in "/" named "system" opens "/system".
			MyBrowserListRow item = (MyBrowserListRow)getListAdapter().getItem(position);
			String path = item.path.contentEquals("/") ? "" : item.path; // prevents "//sdcard"
			if(item.isDir || (item.type.contentEquals("dir-link"))){
				if(item.canRead){ // Permissions test
					openPath(path+"/"+item.filename);
				}
			}
			else
				showItemOptions(item);
		}
		catch(Exception dialogEx){}
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.refresh) {
			reload();
		}
		else if(view.getId() == R.id.root_button)
			openPath(basePath);
		else if(view.getId() == R.id.sdcard_button)
			openPath(internalSdPath);
		else if(view.getId() == R.id.externalsd_button) {
			// The mounted flag is read again here because it can differ from the value seen when
			// the button was made visible. When it is false, a non-cancelable error dialog is
			// shown and no folder is opened.
			boolean mounted = getSharedPreferences("device", MODE_PRIVATE).getBoolean("externalSDmounted", false);
			if(!mounted) new AlertDialog.Builder(RootBrowseActivity.this)
			.setCancelable(false)
			.setTitle("ERROR!")
			.setMessage("External Storage is not mounted!")
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                     dialog.cancel();
		               }
			}).create().show();
			else openPath(externalSdPath);
		}
	}
	
	private void openPath(String path){
		lastPath = path;
		reload();
	}
	
	public void reload() {
		// An empty path is titled "/"; the title goes to the task as its third parameter.
		String title = lastPath;
		if(title.contentEquals("")) title = "/";
		new LoadItemsTask().execute(RootBrowseActivity.this, lastPath, title);
	}
	
	private class LoadItemsTask extends AsyncTask<Object, Void, Void> {

		private ArrayList<MyBrowserListRow> files;
		ShellUserInfo shell;
		private Object[] params;
		/**
		 * Created with the task, so the modal progress dialog appears on the UI thread as soon as
		 * reload builds the task, before execute.
		 */
		ProgressDialog dialog = ProgressDialog.show(RootBrowseActivity.this, "", "Please wait...", true);
		
		@Override
		protected Void doInBackground(Object... params) {
			// Kept for onPostExecute, which needs the title in params[2].
			this.params = params;
			try{
				shell = MyUtils.shellUserInfo();
				files = MyUtils.listRootFolder((Context)params[0], (String)params[1]);
			}
			catch (Exception e) {
				// Any failure leaves files null, which onPostExecute reports.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A listing that failed leaves the folder shown before in place and says so.
			if(files == null){
				dialog.dismiss();
				new AlertDialog.Builder(RootBrowseActivity.this).setTitle("ERROR!").setMessage("Could not list "+params[2]+"!").setPositiveButton(R.string.ok, null).show();
				return;
			}
			// The list is rebuilt only on success: a fresh adapter, then one section titled with
			// the path, then attaching it; shellUser is updated at the same point.
			replaceAdapter();
			shellUser = shell;
			addSection((String)params[2], files);
			setListAdapter(adapter);
			dialog.dismiss();
		}
	}
	
}
