/*
 * Browses a zip archive as a folder tree in a list. listZip opens the archive once, turns every
 * entry into MyZipEntry rows in `files`, and adds rows for folders that only appear inside file
 * paths; it then sorts all rows by name. openPath stores the current folder in lastPath and
 * rebuilds the adapter from listCurrentPath, which keeps only the rows whose parent path matches.
 * Tapping a directory goes down one level, and tapping a file or long-pressing any row hands it to
 * ZipItemHandler. Back goes up one level until basePath is reached. The open `zip` is kept so
 * onActivityResult can look up the item again when a destination comes back with request code 1.
 */
package com.lannolio.alliancemanager.rootbrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.superclasses.MyZipEntry;
import com.lannolio.alliancemanager.superclasses.ZipBrowserListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipBrowseActivity extends ZipBrowserListActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Folder currently shown, written relative to the archive root; basePath is never reassigned
	 * here, so the root is the empty string.
	 */
	String lastPath = "";
	String basePath = "";
	String zipFile = "";
	ZipFile zip;
	/**
	 * Flat, name-sorted list of every row in the archive, both real and added folders; only
	 * listZip replaces it.
	 */
	ArrayList<MyZipEntry> files;
	
	private void showItemOptions(MyZipEntry item) {
    	new ZipItemHandler(ZipBrowseActivity.this, item).handle();
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		Intent caller = getIntent();
		if(caller.getExtras().containsKey("path")){
			zipFile = caller.getStringExtra("path");
    		// Must run before openPath, because listCurrentPath iterates `files`; even if opening
    		// fails, `files` ends up as a list, possibly empty.
    		listZip();
			// Overwrites the archive name that listZip just set as the title.
			setTitle(R.string.zip_browser);
	    	openPath(basePath);
	    	onClick(this);
	    	onLongClick(this);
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
    	// Example: lastPath "a/b/c" opens "a/b"; "a" has no slash and falls back to basePath, the
    	// root; at the root, back leaves the activity.
    	boolean isRoot = lastPath.equals(basePath);
    	if(!isRoot){
    		String newPath = lastPath; 
    		int end = newPath.lastIndexOf("/");
    		if(end<0){
    			newPath = basePath;
    		}else{
    			newPath = newPath.substring(0, end);
    		}
    		openPath(newPath);
    	}else{
			super.onBackPressed();
    	}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// When the name has no entry of its own in the archive, such as a folder made up by
		// listZip, the item is built from the path instead.
		if(requestCode==1){
			if(resultCode==RESULT_OK){
				// Looks the name up again in the archive that is still open, using the name
				// returned by the destination picker.
				ZipEntry zEntry = zip.getEntry(data.getStringExtra("item"));
				MyZipEntry item;
				if(zEntry!=null){
					item = new MyZipEntry(zEntry);
				}else{
					item = new MyZipEntry().fromPath(data.getStringExtra("item"));
				}
				// The "path" extra holds the folder chosen in the destination picker.
				new ZipItemHandler(this, item).extractTo(data.getStringExtra("path"));
			}
		}
	}
    
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Long press opens the options for any row, directories included; returning true consumes
		// the event.
		showItemOptions((MyZipEntry) getListAdapter().getItem(position));
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MyZipEntry item = (MyZipEntry) getListAdapter().getItem(position);
		if(item.isDirectory()){
			openPath(item.getFullPath());
		}else{
			showItemOptions(item);
		}
	}

	@Override
	public void onClick(View v) {
	}
	
	private void openPath(String path) {
    	lastPath = path;
		replaceAdapter();
		// The header adds "/", so the root shows as "/" and "a/b" as "/a/b".
		addSection("/"+lastPath, listCurrentPath());
		setListAdapter(adapter);
	}
	
	/**
	 * Re-reads the whole archive and redraws the folder in lastPath without changing it.
	 */
	public void reload() {
    	listZip();
		replaceAdapter();
		addSection("/"+lastPath, listCurrentPath());
		setListAdapter(adapter);
	}
	
	private ArrayList<MyZipEntry> listCurrentPath() {
		ArrayList<MyZipEntry> out = new ArrayList<MyZipEntry>();
		
		String path = lastPath;
		// Removes a leading slash so the path can be compared with getPath values, which are
		// matched exactly.
		if(path.startsWith("/")){
			path = path.substring(1);
		}
		
		for(MyZipEntry entry : files){
			// At the root, rows flagged isRoot are listed; elsewhere only rows whose parent path
			// equals the current path exactly, so deeper descendants stay hidden.
			if(path.contentEquals("") && entry.isRoot()){
				out.add(entry);
			}else{
				if(entry.getPath().contentEquals(path)){
					out.add(entry);
				}
			}
		}
		
		return out;
	}
	
	private void listZip() {
		ArrayList<MyZipEntry> out = new ArrayList<MyZipEntry>();
		// Used only as a set of folder keys already added, so each folder row is added once.
		Bundle folders = new Bundle();
		Enumeration<? extends ZipEntry> entries;
        try {
            zip = new ZipFile(zipFile);
            setTitle(zip.getName());
            entries = zip.entries();
            
            while(entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                MyZipEntry myEntry = new MyZipEntry(entry);

                // Directory entries are added once, keyed by full path. A file whose parent key is
                // new has that key recorded and a parent row from getParent added; the loop then
                // climbs with getParent until it reaches a root row or a recorded key. This way
                // folders that have no entry of their own still appear.
                if(myEntry.isDirectory() || myEntry.isRoot() || folders.containsKey(myEntry.getPath())){
                	if(myEntry.isDirectory() && !folders.containsKey(myEntry.getFullPath())){
						folders.putBoolean(myEntry.getFullPath(), true);
						out.add(myEntry);
                	}
                }else{
					folders.putBoolean(myEntry.getPath(), true);
					
					MyZipEntry parent = new MyZipEntry().getParent(myEntry);
					out.add(parent);
					
					while(!parent.isRoot() && !folders.containsKey(parent.getPath())){
						folders.putBoolean(parent.getPath(), true);
						parent = new MyZipEntry().getParent(parent);
						out.add(parent);
					}
                }
                
                // Every non-directory entry is added exactly once, whichever branch ran above.
                if(!myEntry.isDirectory()){
                	out.add(myEntry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure, the rows collected so far are still sorted and kept in `files`.
            Log.e("ZIP", "listZip ERROR: "+e.getMessage());
        }

		MyZipEntry[] sortArray = out.toArray(new MyZipEntry[]{});
		Arrays.sort(sortArray, new Comparator<MyZipEntry>() {
			@Override
			public int compare(MyZipEntry file1, MyZipEntry file2) {
				// Compares names without case, using a fixed locale so the order does not change
				// with the device language; folders and files are mixed in one order, for example
				// "b.txt" comes before "C".
				return file1.getName().toLowerCase(Locale.US).compareTo(file2.getName().toLowerCase(Locale.US));
			}
		});

		out = new ArrayList<MyZipEntry>();
		for(MyZipEntry row : sortArray){
			out.add(row);
		}
		
		files = out;
	}
}
