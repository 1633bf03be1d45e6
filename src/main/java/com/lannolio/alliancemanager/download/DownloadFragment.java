/*
 * Shows one download's title, description, preview image and progress, and lets the user start or
 * cancel it. The activity's intent extras seed downloadParams, which refreshStatus merges with the
 * status Download reports for the same file. This bundle is the shared state that every view
 * update and action reads. Progress broadcasts are merged the same way and redrawn while the
 * fragment is resumed. Because refreshStatus reads the file key from downloadParams, the extras
 * must be loaded before its first call.
 */
package com.lannolio.alliancemanager.download;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.tools.RemoteImageFragment;

public class DownloadFragment extends Fragment{
	Button button = null;
	Button cancel = null;
	Button open = null;
	RemoteImageFragment image = null;
	TextView bytes = null;
	TextView status = null;	
	TextView title = null;
	TextView description = null;
	ProgressBar progress = null;
	LinearLayout statusLayout = null;
	/**
	 * Holds the intent extras merged with the latest status; it must contain a file key before
	 * refreshStatus, cancelDownload or the receiver run.
	 */
	Bundle downloadParams = null;
	DownloadManager downloadManager = null;
	
	/**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	downloadManager = (DownloadManager) this.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);    	    		
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.download_fragment, container, false);

	    image = ((RemoteImageFragment)this.getActivity().getFragmentManager().findFragmentById(R.id.image));
	    // Extras passed in through loadData beforehand take precedence over the intent's.
	    if (downloadParams == null) {
	    	downloadParams = this.getActivity().getIntent().getExtras();
	    }
    	
	    // If Download has no status for the file, the bundle comes back unchanged.
	    downloadParams = refreshStatus(null);
	    setupDownload(v, container == null);
	    
	    return v;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Registered only while resumed; the refresh updates downloadParams from the current
    	// status but does not touch the views.
    	this.getActivity().registerReceiver(downloadReceiver, new IntentFilter(Download.NOTIFY_PROGRESS_ACTION));
    	refreshStatus(null);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Undoes the registration from onResume and also finishes the activity, so leaving the
    	// screen closes it.
    	this.getActivity().unregisterReceiver(downloadReceiver);
    	this.getActivity().finish();
    }
    
    public void loadData(Bundle extras) {
    	if (extras != null)
    		downloadParams = extras;
    }
    
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	 // Ignores progress broadcasts for any other download; the broadcast's "file" must be
        	 // this one. The final broadcast comes after its row is removed, so the id can't tell.
        	 if (downloadParams.getString("file").equals(intent.getExtras().getString("file"))) {
	        	 Bundle extras = intent.getExtras();
	        	 
	        	 // Merges the broadcast extras into downloadParams, which the view updates below
	        	 // then read.
	        	 refreshStatus(extras);
	        	 
	        	 // Once progress arrives, the start button is hidden and the status block is
	        	 // shown.
	        	 button.setVisibility(View.GONE);	        	 
	        	 statusLayout.setVisibility(View.VISIBLE);	        	 
	        	 status.setText(downloadParams.getString("statusText"));
	        	 progress.setMax(downloadParams.getInt("total"));
	        	 progress.setProgress(downloadParams.getInt("progress"));
	        	 bytes.setText(downloadParams.getInt("percentage") + "% of " + Download.computeSize(downloadParams.getInt("total"), true));
        	 }
        }
    };
    
    /**
     * Status keys win over the stored extras, except file and destination, which are always copied
     * from the old bundle. Example: extras {file, title, destination} and status {status,
     * progress, total} give one bundle with all six keys, and that bundle becomes downloadParams.
     */
    private Bundle refreshStatus(Bundle download) {
    	if (download == null) {
    		download = Download.getStatus(getActivity(), downloadParams.getString("file"));
    	}

   		if (download != null) {
   			download.putString("file", downloadParams.getString("file"));
			download.putString("destination", downloadParams.getString("destination"));
			
			// Carry over any extras the status bundle doesn't already have
			for (String s : downloadParams.keySet()) {
				if (!download.containsKey(s)) {
					Object o = downloadParams.get(s);
					if (o == null) {
						download.putString(s, null);
					} else if (o.getClass() == String.class) {
						download.putString(s, (String) o);
					} else if (o.getClass() == Integer.class) {
						download.putInt(s, (Integer) o);
					} else if (o.getClass() == Boolean.class) {
						download.putBoolean(s, (Boolean) o);
					} else if (o.getClass() == Long.class) {
						download.putLong(s, (Long) o);
					} else if (o.getClass() == Bundle.class) {
						download.putBundle(s, (Bundle) o);
					} else {
						Log.w("Download", "Unknown Extra Type: " + s + " " + o.getClass().getSimpleName());
						download.putString(s, o.toString());
					}
				}
			}
   		} else {
   			// No status is known, so the current bundle is kept and returned.
   			return downloadParams;
   		}
		
		downloadParams = download;
		return download;
    }
    
    private void cancelDownload() {
    	Download.deleteDownload(getActivity(), downloadParams.getString("file"), true);
    	getActivity().finish();
    }
    
    private void setupDownload(View v, boolean firstLoad) {
    	title = ((TextView) v.findViewById(R.id.title));
		description = (TextView) v.findViewById(R.id.description);
		statusLayout = (LinearLayout) v.findViewById(R.id.status_holder);
    	button = (Button) v.findViewById(R.id.start);
    	cancel = (Button) v.findViewById(R.id.cancel);
    	open = (Button) v.findViewById(R.id.open);
    	bytes = (TextView) v.findViewById(R.id.bytes);
	    status = (TextView) v.findViewById(R.id.status);
	    progress = (ProgressBar) v.findViewById(R.id.progressBar);
	    
	    title.setText(downloadParams.getString("title"));
		description.setText(downloadParams.getString("description"));
    	
    	// All action buttons start hidden; only the start button may be shown again below.
    	open.setVisibility(View.GONE);
    	cancel.setVisibility(View.GONE);
    	button.setVisibility(View.GONE);
    	button.setText("Start");
    	
    	if (firstLoad) {
    		button.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		startDownload();
		    	}
		    });	
    	}
    	
    	// A status key means Download knows this file, so progress is shown instead of the start
    	// button.
    	if (downloadParams.containsKey("status")) {
    		statusLayout.setVisibility(View.VISIBLE);
       	    status.setText(downloadParams.getString("statusText"));
       	    progress.setMax(downloadParams.getInt("total"));
       	    progress.setProgress(downloadParams.getInt("progress"));
       	    bytes.setText(downloadParams.getInt("percentage") + "% of " + Download.computeSize(downloadParams.getInt("total"), true));
    	} else {
    		button.setVisibility(View.VISIBLE);
    	}
    	
    	// The image fragment is shown and loaded only when a preview_image extra is present;
    	// otherwise it is hidden.
    	if (downloadParams.getString("preview_image", null) != null) {
    		FragmentTransaction ft = this.getActivity().getFragmentManager().beginTransaction();
    		ft.show(image);
		    ft.commit();
		    image.loadImage(downloadParams.getString("preview_image"), downloadParams.getStringArray("preview_images"), true);
    	} else {
    		FragmentTransaction ft = this.getActivity().getFragmentManager().beginTransaction();
    		ft.hide(image);
		    ft.commit();
    	}
    }
    
    private void startDownload() {
    	Download.queueDownload(getActivity(), downloadParams);
    }
    
    /**
     * Confirms before cancelling: Yes deletes the download through Download and finishes the
     * activity, and No just closes the dialog.
     */
    public void promptStopDownload() {
    	 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	 builder.setMessage("Are you sure that you want to cancel the running download?").setTitle("Cancel Download?").setCancelable(true)
         .setPositiveButton("Yes",
         new DialogInterface.OnClickListener() {
        	 public void onClick(DialogInterface dialog, int id) {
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
}
