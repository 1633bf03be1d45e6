/*
 * Lets the user choose a folder on device storage as the destination for an archive item, then
 * returns it to the caller. Browsing starts at the external storage directory, and LoadItemsTask
 * fetches each folder's rows off the UI thread through MyUtils.listRootFolders. Tapping a readable
 * directory or directory link goes down one level, and back goes up until basePath. The refresh
 * button is turned into a select button: pressing it finishes with RESULT_OK and passes back the
 * current lastPath together with the four extras received.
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

public class ZipExtractDestinationActivity extends RootBrowserListActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Both start at external storage; since back stops at basePath, the back key cannot climb
	 * above it.
	 */
	String lastPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	String zipFile;
	String zipItem;
	String itemInput;
	String itemPath;
	
	private void showItemOptions(MyBrowserListRow item) {
		
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		setTitle(R.string.select_destination);
    	// Listing starts before the extras are checked, so it also runs when the error dialog is
    	// shown.
    	openPath(basePath);
    	onClick(this);
    	onLongClick(this);
    	
		Intent caller = getIntent();
		if(caller.getExtras().containsKey("zip")){
			zipFile = caller.getStringExtra("zip");
			// These four values are not used here; they are passed back unchanged in the result.
			zipItem = caller.getStringExtra("item");
			itemInput = caller.getStringExtra("itemInput");
			itemPath = caller.getStringExtra("itemPath");
			ImageButton refreshB = (ImageButton)findViewById(R.id.refresh);
			refreshB.setOnClickListener(this);
			refreshB.setImageResource(R.drawable.ic_action_select);
			
			// With these buttons hidden, the only ways to move are tapping folders and pressing
			// back.
			findViewById(R.id.root_button).setVisibility(View.GONE);
			findViewById(R.id.sdcard_button).setVisibility(View.GONE);
			findViewById(R.id.externalsd_button).setVisibility(View.GONE);
			
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
		    .setCancelable(false)
			.setTitle("ERROR")
		    .setMessage("No file was supplied!")
		    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {            
		    	public void onClick(DialogInterface dialog, int id) {
		    		finish();
		    	}
		    });
			AlertDialog alert = builder.create();
			alert.show();
		}
    }
    
    @Override
    public void onBackPressed() {
    	boolean isRoot = lastPath.equals(basePath);
    	Log.d("BackPressed", lastPath+" isRoot:"+isRoot);
    	if(!isRoot){
    		int end = lastPath.lastIndexOf("/");
    		// Example: "/storage/emulated/0/Download" opens "/storage/emulated/0"; for "/mnt" the
    		// slash is at index 0, and forcing 1 gives "/" instead of an empty path.
    		if(end==0) end = 1;
    		String newPath = lastPath.substring(0, end);
    		Log.d("OpenPath", newPath);
    		openPath(newPath);
    	}else{
			super.onBackPressed();
    	}
    }
    
    private class LoadItemsTask extends AsyncTask<Object, Void, Void> {
    	/**
    	 * Shown when the task is built, on the UI thread; this overload makes it indeterminate and
    	 * not cancelable.
    	 */
    	ProgressDialog dialog = ProgressDialog.show(ZipExtractDestinationActivity.this, "", "Please wait...", true);
	    private ArrayList<MyBrowserListRow> files;
	    private Object[] params;
	    
	    @Override
    	protected Void doInBackground(Object... params) {
	    	// Stored so onPostExecute can read the header title at index 2; openPath passes the
	    	// context, path and title in that order.
	    	this.params = params;
			files = MyUtils.listRootFolders((Context) params[0], (String) params[1]);
			return null;
		}
 		
        @Override
        protected void onPostExecute(Void result) {
        	replaceAdapter();
			// The adapter is rebuilt on the UI thread, and the dialog is dismissed only after the
			// new list is set.
			addSection((String) params[2], files);
			setListAdapter(adapter);
			dialog.dismiss();
        }
    }

	private void openPath(String path) {
    	lastPath = path;
    	String title = path;
    	// An empty path is shown as "/" in the header.
    	if(title.contentEquals("")) title = "/";
    	new LoadItemsTask().execute(this, path, title);
	}
    
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		showItemOptions((MyBrowserListRow) getListAdapter().getItem(position));
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MyBrowserListRow item = (MyBrowserListRow) getListAdapter().getItem(position);
		String path = "";
		// A row whose path is "/" is joined as "" + "/" + filename, so "/" with "sdcard" becomes
		// "/sdcard" rather than "//sdcard".
		if(item.path.contentEquals("/")) {
			path = "";
		}else {
			path = item.path;
		}
		
		if(item.isDir || item.type.contentEquals("dir-link")){
			// Unreadable folders are silently ignored.
			if(item.canRead){
				openPath(path+"/"+item.filename);
			}
		}else{
			// showItemOptions is empty, so tapping a file does nothing; long press likewise only
			// consumes the event.
			showItemOptions(item);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the refresh id acts.
		switch(v.getId()){
        case R.id.refresh:
    		Intent result = new Intent();
    		result.putExtra("path", lastPath);
    		result.putExtra("zip", zipFile);
    		result.putExtra("item", zipItem);
    		result.putExtra("itemInput", itemInput);
    		result.putExtra("itemPath", itemPath);
    		// ZipBrowseActivity reads "path" and "item" from this result when its request code is
    		// 1.
    		setResult(RESULT_OK, result);
    		finish();
			break;
		}
	}
}
