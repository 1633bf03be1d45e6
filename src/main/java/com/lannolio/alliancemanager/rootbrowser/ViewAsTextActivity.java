/*
 * Shows a file's contents as text. onCreate takes the "file" extra and starts ViewAsTextTask,
 * unless su is unavailable and the file is also unreadable. The task gets the file's lines from a
 * cat command run through MyUtils.suLines and joins them into the text view. A missing extra or
 * blocked access each shows an error dialog that finishes the activity.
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
import com.lannolio.alliancemanager.tools.MyUtils;

import java.io.File;
import java.util.ArrayList;

public class ViewAsTextActivity extends Activity
{
	TextView textHolder;
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_as_text);
		
		textHolder = (TextView)findViewById(R.id.text);
		
		Intent i = getIntent();
		if(i.getExtras().containsKey("file"))
		{
			String file = i.getExtras().getString("file");
			File theFile = new File(file);
			// The error appears only when both checks fail: su is unavailable and the file cannot
			// be read directly.
			if (!MyUtils.hasSu() && (theFile == null || !theFile.canRead()))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle("ERROR")
				.setMessage("Your phone is not rooted or root was denied! This file requires ROOT in order to be viewed!")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog, final int id)
					{
						ViewAsTextActivity.this.finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else
			{
				new ViewAsTextTask().execute(file);
			}
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("ERROR")
			.setMessage("No file was supplied! Nothing to open!")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, final int id)
				{
					ViewAsTextActivity.this.finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	class ViewAsTextTask extends AsyncTask<String, String, ArrayList<String>>
	{
		ProgressDialog dialog = ProgressDialog.show(ViewAsTextActivity.this, "", "Reading File. Please wait...", true, true);
		
		/**
		 * With the quoting, a path a'b becomes 'a'\''b': the quote is closed, an escaped quote is
		 * added and the quote is reopened.
		 */
		@Override
		protected ArrayList<String> doInBackground (String... params)
		{
			// single-quote the path so the shell takes it literally
			return MyUtils.suLines("cat '"+params[0].replace("'", "'\\''")+"'");
		}
		@Override
		protected void onProgressUpdate (String... progress)
		{
			
		}
		@Override
		protected void onPostExecute (ArrayList<String> result)
		{
			dialog.dismiss();
			String out = "";
			// Every line gets a trailing newline, so the lines "x" and "y" give "x\ny\n".
			for (int o = 0; o < result.size(); o++)
			{
				out += result.get(o)+"\n";
			}
			textHolder.setText(out);
		}
	}
}
