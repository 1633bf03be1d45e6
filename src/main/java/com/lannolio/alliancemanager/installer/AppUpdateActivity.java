/*
 * Drives an in-app update of this application and shows its state. On start it takes the download
 * details from the launching intent's extras, or else asks the server through
 * CheckForAppUpdateTask; either way the result lands in downloadParams, the state that every other
 * path reads. refreshStatus merges live download status into downloadParams, and refreshDownload
 * redraws the views from it. Start hands downloadParams to AppUpdateService. Progress broadcasts
 * received while the screen is resumed flow back through refreshStatus. Cancel deletes the
 * download and closes the screen.
 */
package com.lannolio.alliancemanager.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.download.Download;
import com.lannolio.alliancemanager.tools.OTATools;

import java.util.Iterator;

import org.json.JSONObject;

public class AppUpdateActivity extends Activity {
	 
	DownloadManager downloadManager;

	Button button = null;
	Button cancel = null;
	Button open = null;
	
	TextView bytes = null;
	TextView status = null;
	TextView title = null;
	TextView description = null;
	ProgressBar progress = null;
	
	LinearLayout statusLayout = null;
	
	/**
	 * Update metadata (file, title, destination, description, plus server keys) and, after a
	 * status merge, keys such as status, statusText, total, progress and percentage; stays null
	 * until intent extras or a successful server check fill it.
	 */
	Bundle downloadParams = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

	    setContentView(R.layout.app_update_activity);
	    
	    setTitle("ROM Customizer Update");
	    
	    title = (TextView) findViewById(R.id.title);
	    description = (TextView) findViewById(R.id.description);
	    statusLayout = (LinearLayout) findViewById(R.id.status_holder);
	    button = (Button) findViewById(R.id.start);
	    cancel = (Button) findViewById(R.id.cancel);
	    open = (Button) findViewById(R.id.open);
	    bytes = (TextView) findViewById(R.id.bytes);
	    status = (TextView) findViewById(R.id.status);
	    progress = (ProgressBar) findViewById(R.id.progressBar);
	    
	    title.setText("");
	    description.setText("");
	    // Every action button and the status area start hidden; refreshDownload or the update
	    // check later decides which ones appear.
	    statusLayout.setVisibility(View.GONE);
	    
	    open.setVisibility(View.GONE);
	    open.setText("Check Again");
	    open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	new CheckForAppUpdateTask().execute();
            }
        });    
	   
	    cancel.setVisibility(View.GONE);
	    cancel.setText("Cancel Update");
	    cancel.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		cancelDownload();
	    		
	    	}
	    });    
	    
	    button.setVisibility(View.GONE);
	    button.setText("Start Update");
	    button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	startDownload();
            }
	    });    
	    
	    // Extras carrying file, title and destination describe a known download, such as those the
	    // service's progress notification attaches; without all three, the server is asked
	    // instead.
	    Bundle params = getIntent().getExtras();
		if (params != null &&
				params.containsKey("file") &&
				params.containsKey("title") &&
				params.containsKey("destination")) {
			downloadParams = params;
			// Passing downloadParams itself merges nothing new, because every key is already
			// present, so this call only redraws the views.
			refreshStatus(downloadParams);
		} else {
        	new CheckForAppUpdateTask().execute();
		}
	    	
	}
	
	/**
	 * Hides everything first, then lets the presence of a "status" key choose the view: with it,
	 * the cancel button and progress area; without it, only the start button.
	 */
	private void refreshDownload() {
		if (downloadParams != null) {
    		description.setText(downloadParams.getString("description"));
    		title.setText("Rom Customizer Update");
    		open.setVisibility(View.GONE);
    		cancel.setVisibility(View.GONE);
    		button.setVisibility(View.GONE);
    		statusLayout.setVisibility(View.GONE);
    		if (downloadParams.containsKey("status")) {
    			cancel.setVisibility(View.VISIBLE);
    			statusLayout.setVisibility(View.VISIBLE);
    			status.setText(downloadParams.getString("statusText"));
	    		progress.setMax(downloadParams.getInt("total"));
	    		progress.setProgress(downloadParams.getInt("progress"));
	    		// Shows, for example, "40% of " followed by the total size as formatted by
	    		// Download.computeSize.
	    		bytes.setText(downloadParams
						.getInt("percentage") + "% of "
						+ Download.computeSize(
								downloadParams
								.getInt("total"), true));
    		} else {
    			button.setVisibility(View.VISIBLE);
    		}
    	}
	}
	
	/**
	 * With a null argument, fetches the current status for downloadParams' file from Download. The
	 * fetched bundle keeps its own status values, is forced to carry downloadParams' file and
	 * destination, and gains every other key it lacks, so fresh progress replaces stale progress
	 * while metadata survives. The merged bundle then becomes downloadParams.
	 */
	private Bundle refreshStatus(Bundle download) {

		if (download == null && downloadParams != null) {
			download = Download.getStatus(this, downloadParams.getString("file"));
		}
		
		if (download != null) {
			download.putString("file", downloadParams.getString("file"));
			download.putString("destination", downloadParams.getString("destination"));
			
			// Bundle has only typed setters, so each missing value is copied through the setter
			// for its runtime class; nulls stay null strings, and unrecognised types are logged
			// and stored as their toString.
			for (String key : downloadParams.keySet()) {
	        	if (!download.containsKey(key)) {	        		
	        		Object extra = downloadParams.get(key);
	        		if (extra == null) {
	        			download.putString(key, null);
	        		} else if (extra.getClass() == String.class) {
	        			download.putString(key, (String)extra);
	        		} else if (extra.getClass() == Integer.class) {
	        			download.putInt(key, (Integer)extra);
	        		} else if (extra.getClass() == Boolean.class) {
	        			download.putBoolean(key, (Boolean)extra);
	        		} else if (extra.getClass() == Long.class) {
	        			download.putLong(key, (Long)extra);
	        		} else if (extra.getClass() == Bundle.class) {
	        			download.putBundle(key, (Bundle)extra);
	        		} else {
	        			Log.w("Download", "Unknown Extra Type: " + key + " " + extra.getClass().getSimpleName());
	        			download.putString(key, extra.toString());
	        		}
	        	}

	        }

			downloadParams = download;

		}
		// Redraws whenever any data exists, even when the status lookup returned nothing.
		if (downloadParams != null)
			refreshDownload();
		
		return downloadParams;
	}
	
	/**
	 * Progress broadcasts can arrive for any download; only the one whose "file" is the update
	 * file is applied.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        
        @Override 
        public void onReceive(Context context, Intent intent) {
        	
        	// Broadcasts that arrive before any update data exists, for example while the server
        	// check is running, have nothing to match against.
        	if (downloadParams == null)
        		return ;
        	
        	Bundle extras = intent.getExtras();
        	if (downloadParams.getString("file").equals(extras.getString("file"))) {
	       		refreshStatus(extras);
        	}
        }
	};

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only between onResume and onPause; refreshStatus(null) picks
		// up any progress made while the screen was not listening.
		this.registerReceiver(downloadReceiver, new IntentFilter(Download.NOTIFY_PROGRESS_ACTION));
        refreshStatus(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(downloadReceiver);
		// The activity closes whenever it leaves the foreground, so returning to it, for example
		// from the notification, creates a fresh instance with fresh extras.
		this.finish();
	}

	/**
	 * "Yes" deletes the download through cancelDownload, which also closes the activity; "No" only
	 * dismisses the dialog.
	 */
	public void promptStopDownload() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure that you want to cancel the running download?")
				.setTitle("Cancel Update?").setCancelable(true)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								cancelDownload();
								dialog.cancel();
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}


	private void startDownload() {
		// The whole downloadParams bundle becomes the service's extras; the service keys its work
		// on "file", and later progress reaches this screen as broadcasts.
		Intent intent = new Intent(this, AppUpdateService.class);
		intent.putExtras(downloadParams);
		startService(intent);
	}
	
	private void cancelDownload() {
		// Deletes the download for this file through Download and then closes the screen.
		Download.deleteDownload(this, downloadParams.getString("file"), true);
		finish();
	}
	

	/**
	 * onPreExecute shows an indeterminate progress bar on the UI thread, doInBackground queries
	 * and validates off it, and onPostExecute restores the views and shows the outcome.
	 */
	public class CheckForAppUpdateTask extends AsyncTask<Void, Void, Boolean> {

    	Context context;
    	
		@Override
		protected void onPreExecute() {
			// Taken on the UI thread before the background work begins.
			context = getBaseContext();
			statusLayout.setVisibility(View.VISIBLE);
			status.setText("Checking for update...");
			progress.setIndeterminate(true);
		}
		
        @Override
        protected Boolean doInBackground(Void... unused) {
        	
			// The request is built by OTATools for the "checkappupdate" action and posted; the raw
			// response is parsed as a JSON object.
			java.util.List<org.apache.http.NameValuePair> postData = OTATools.getRequestBundle(context, "checkappupdate", null);
			String response = OTATools.postData(postData);
			Log.i("CheckForAppUpdateTask", "Result from server: " + response);
			
			try {
				JSONObject data = new JSONObject(response);
				// Without these four keys the method falls through to false without logging. A
				// missing min_sdk or package_name throws below and ends in the catch, which also
				// returns false.
				if (data.has("version") &&
						data.has("title") &&
						data.has("file") &&
						data.has("destination")) {
					PackageManager manager = context.getPackageManager();
					PackageInfo info = manager.getPackageInfo(
							context.getPackageName(), 0);
					
					int versionCode = data.getInt("version");
					int ourSdkInt = Build.VERSION.SDK_INT;
					int serverSdkInt = data.getInt("min_sdk");
					String serverPackageName = data.getString("package_name");
					
					// Accepted only if the package name equals ours, the server version is
					// strictly higher and min_sdk does not exceed the device SDK. For example,
					// installed 12, server 13, min_sdk 14 on SDK 16 is accepted; server 12 is
					// rejected.
					if (serverPackageName != null && serverPackageName.equals(info.packageName) && versionCode > info.versionCode && serverSdkInt <= ourSdkInt) {
						Bundle updateParams = new Bundle();
						Iterator<String> iter = data.keys();
						while (iter.hasNext()) {
							String key = iter.next();

							// These four keys are stored as ints and every other key as a string,
							// so readers such as the service can use getInt("size"); a non-numeric
							// value here throws and yields false.
							if (key.equals("size") || key.equals("time") || key.equals("version") || key.equals("min_sdk")) {
								updateParams.putInt(key, data.getInt(key));
							} else {
								updateParams.putString(key, data.getString(key));
							}
						}
						// Set on the background thread and read afterwards by onPostExecute on the
						// UI thread.
						downloadParams = updateParams;
						
						Log.i("CheckForAppUpdateTask", "Updating Application: "
								+ "OURS: package:" + info.packageName + " version:" + info.versionCode + " sdk:" + ourSdkInt + " "
								+ "SERVER: package:" + serverPackageName + " version:" + versionCode + " min_sdk:" + serverSdkInt);
						
						return true;
					} else {
						// Logs the first failed condition, testing them in the same order as the
						// acceptance check.
						if (serverPackageName == null) {
							Log.e("CheckForAppUpdateTask", "Package Name is NULL");
						} else if (!serverPackageName.equals(info.packageName)) {
							Log.e("CheckForAppUpdateTask", "Package Name is different than ours! OURS:" + info.packageName + " SERVER:" + serverPackageName);
						} else if (!(info.versionCode < versionCode)) {
							Log.w("CheckForAppUpdateTask", "Our version is not older than the one on the server! OURS:" + info.versionCode + " SERVER:" + versionCode);
						} else if (!(serverSdkInt <= ourSdkInt)) {
							Log.w("CheckForAppUpdateTask", "Our Android version does not meet the requirements! OURS:" + ourSdkInt + "  SERVER:" + serverSdkInt);
						} else {
							Log.e("CheckForAppUpdateTask", "Unknown Error: " + "OURS: package:" + info.packageName + " version:" + info.versionCode + " sdk:" + ourSdkInt + " "
									+ "SERVER: package:" + serverPackageName + " version:" + versionCode + " min_sdk:" + serverSdkInt);
						}
					}
				} 
            } catch (Exception e) {
            	Log.e("CheckForUpdateTask", "Exception: " + e.getMessage());
            	e.printStackTrace();
            }
            return false;
        }
			
        @Override
        protected void onPostExecute(Boolean result) {
        	statusLayout.setVisibility(View.GONE);
			status.setText("");
			progress.setIndeterminate(false);
        	// On success, refreshStatus redraws the views; with no "status" key yet, only "Start
        	// Update" is shown. On failure, the "Check Again" button reruns this task.
        	if (result) {
        		
        		refreshStatus(downloadParams);
        		
        	} else {

        		title.setText("You are up to date :)");
        		description.setText("");
        		open.setVisibility(View.VISIBLE);

        	}

        }

	}
	
}
