/*
 * Shows a bootanimation preview where moving the seek bar downloads one preview frame from the
 * server and displays it. onCreate builds a URL prefix from the folder name, sets up the widgets
 * and registers the activity as the seek bar's listener. Each progress change appends the progress
 * value to that prefix and starts a LoadImageTask. The task downloads on a background thread and
 * sets the result on the shared ImageView on the UI thread. The button gets no click handler, and
 * the progress bar shows a fixed 38 of 100.
 */
package com.lannolio.alliancemanager.old;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.tools.OTATools;

import java.net.URL;

public class BootanimationActivity extends Activity implements SeekBar.OnSeekBarChangeListener {	
	
	/**
	 * These views are looked up once in onCreate and then shared by the seek bar callbacks and
	 * LoadImageTask.
	 */
	Button button; ProgressBar progress; ImageView image; SeekBar seek;
	
	/**
	 * URL prefix ending in "&p="; each request appends the seek bar's progress, e.g. progress 42
	 * gives "...&p=42".
	 */
	String server;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ota_bootanimation);
        setTitle("Some Bootanimation");
       
        String foldername = "extreme-edition-green";
        
        // photofile name is ending with current progress

        server = OTATools.SERVER + "/preview.php?f="+foldername+"&p=";
        
        button = (Button) findViewById(R.id.button1);
        button.setText("Download Bootanimation");
        button.setOnClickListener(null);
        
        // progress
        progress = (ProgressBar) findViewById(R.id.progressBar1);
        progress.setMax(100);
        progress.setProgress(38);
        progress.setVisibility(View.VISIBLE);
        
        image = (ImageView) findViewById(R.id.imageView1);
        image.setBackgroundResource(R.drawable.background_holo_dark);
        
        seek = (SeekBar)findViewById(R.id.seekBar1);
        // The listener is registered before setProgress(15), so that call counts as a change from
        // 0 and loads frame 15 before any touch.
        seek.setOnSeekBarChangeListener(this);
        seek.setMax(100);
        seek.setProgress(15);

        
    } // end onCreate
	
	  
	 // Progress Dialog
	 @Override
	 protected Dialog onCreateDialog(int id) {
	     // Every dialog id gets the same indeterminate "Loading..." dialog, and the user can
	     // cancel it.
	     return ProgressDialog.show(BootanimationActivity.this, "", "Loading...", true, true);
	 }

	 
	 @Override
     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
             Log.d("SeekBar", "onProgressChanged: " + seekBar.getProgress());
             // Every change, whether from the user or from code, starts its own download, so fast
             // dragging starts many tasks at once.
             loadImage(server+progress);
     }

     @Override
     public void onStartTrackingTouch(SeekBar seekBar) {
             Log.d("SeekBar", "onStartTrackingTouch: " + seekBar.getProgress());
     }

     @Override
     public void onStopTrackingTouch(SeekBar seekBar) {
             Log.d("SeekBar", "onStopTrackingTouch: " + seekBar.getProgress());
     }
     
     public void loadImage(String url) {
    	 // AsyncTask.execute must be called on the UI thread, which holds here because the seek
    	 // bar callbacks run there.
    	 new LoadImageTask().execute(url);
     }
	 
	 
	  class LoadImageTask extends AsyncTask<String, Void, Drawable> {
	
	    	@Override
	         protected Drawable doInBackground(String... urls) {
		    	 Drawable result;
		            try {
		                // Any failure, such as a bad URL, a network error or undecodable data,
		                // ends in the catch and gives a null result.
		                result = Drawable.createFromStream(new URL(urls[0]).openStream(), "src");
		            } catch (Exception ex) {
		            	result = null;
		            	ex.printStackTrace();
		            }
		        return result;
	    	}

	    	@Override
	    	protected void onPostExecute(Drawable d) {
                // onPostExecute runs on the UI thread; a null drawable clears the image.
                image.setImageDrawable(d);
	    	}
			
		}
	  
	  
} // end Activity
