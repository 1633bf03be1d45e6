/*
 * Shows one entry of a zip archive as plain text. onCreate expects the archive path in the "file"
 * extra and the entry name in the "item" extra and starts ViewAsTextTask, which reads the entry on
 * a background thread and puts the result in the TextView; if either extra is missing, a dialog
 * that cannot be dismissed otherwise closes the activity when Ok is pressed.
 */
package com.lannolio.alliancemanager.rootbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.lannolio.alliancemanager.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ViewAsTextZipActivity extends Activity {
	
	TextView textHolder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_as_text);
		textHolder = (TextView)findViewById(R.id.text);
		
		Intent caller = getIntent();
		
		if(caller.getExtras().containsKey("file") && caller.getExtras().containsKey("item")) {
			String file = caller.getExtras().getString("file");
			String item = caller.getExtras().getString("item");
			// The order matters: doInBackground reads params[0] as the archive path and params[1]
			// as the entry name.
			new ViewAsTextTask().execute(new String[]{file, item});
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
		    .setCancelable(false)
			.setTitle("ERROR")
		    .setMessage("No file was supplied! Nothing to open!")
		    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {            
		    	public void onClick(DialogInterface dialog, int id) {
		    		finish();
		    	}
		    });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	class ViewAsTextTask extends AsyncTask<String, String, String> {
		
		/**
		 * The dialog appears as soon as the task object is built, on the UI thread, before execute
		 * runs; it is indeterminate and the user can cancel it.
		 */
		ProgressDialog dialog = ProgressDialog.show(ViewAsTextZipActivity.this, "", "Reading File. Please wait...", true, true);
		
		@Override
		protected String doInBackground(String... params) {
			try {
				ZipFile zip = new ZipFile(params[0]);
				// A name not found here gives null, and the next call then throws, so a missing
				// entry ends up as the "ERROR:" text below rather than a crash.
				ZipEntry entry = zip.getEntry(params[1]);
			    
				InputStream inputStream = zip.getInputStream(entry);
			    // No charset is given, so bytes are decoded with the platform default charset.
			    InputStreamReader inputreader = new InputStreamReader(inputStream);
			    BufferedReader buffreader = new BufferedReader(inputreader);
			     
			    String line;
			    StringBuilder text = new StringBuilder();
			    
				// readLine drops line endings, so '\n' is added back after each line, including
				// the last one; for example "a\r\nb" becomes "a\nb\n".
				while (( line = buffreader.readLine()) != null) {
				    text.append(line);
				    text.append('\n');
				}
			     
				return text.toString();
			} 
			catch (Exception e) {
				// Errors come back as ordinary text, and onPostExecute displays them the same way
				// it displays file content.
				return "ERROR: "+e.getLocalizedMessage();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {}
		 
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			try{
				// If setText throws for any reason, the fixed "File too large!" message is shown
				// instead.
				textHolder.setText(result);
			}catch(Exception e){
				textHolder.setText("File too large!");
			}
		}
	}
}
