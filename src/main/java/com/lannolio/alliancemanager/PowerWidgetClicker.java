/*
 * Confirms and runs a reboot chosen from a widget button. The button ID in the launching intent
 * picks a shell command. A dialog then asks for confirmation, and on yes a background task runs
 * the command through MyUtils.su while a progress dialog shows. The activity finishes on either
 * answer.
 */
package com.lannolio.alliancemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lannolio.alliancemanager.tools.MyUtils;

public class PowerWidgetClicker extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final PowerWidgetClicker clicker = this;
		Intent i = getIntent();
		String command = null;
		if (i.hasExtra("button")){
			Log.w("PowerWidgetClick", "ID: " + i.getIntExtra("button", 0));
			// An ID that matches no case leaves the command null.
			switch (i.getIntExtra("button", 0)){
			case R.id.reboot:
				command = "reboot now";
				break;
			case R.id.hotboot:
				command = "setprop ctl.restart surfaceflinger;setprop ctl.restart zygote";
				break;
			case R.id.recovery:
				// Writes an empty line to /cache/recovery/boot, then reboots into recovery.
				command = "echo '' > /cache/recovery/boot; reboot recovery";
				break;
			case R.id.download:
				// Samsung devices reboot into download mode, all others into the bootloader.
				if (MyUtils.isSamsung){
					command = "reboot download";
				}
				else{
					command = "reboot bootloader";
				}
				break;
			}
		}
		Log.w("PowerWidgetClick", command);
		// This final copy lets the dialog listener capture the chosen command.
		final String _cmd = command;
		
		
		AlertDialog alertDialog = createAlert();
		alertDialog.setTitle(R.string.warning);
		alertDialog.setMessage( MyUtils.getS(clicker, R.string.reboot_selected_mode ));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				new CommandRunnerTask().execute(_cmd, "Rebooting...");
				clicker.finish();
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				clicker.finish();
			}
		});
		alertDialog.show();

	}
	
	public class CommandRunnerTask extends AsyncTask<String, String, Boolean> {  
		/**
		 * The progress dialog is shown when the task is constructed on the UI thread, before
		 * execute runs.
		 */
		ProgressDialog dialog = ProgressDialog.show(PowerWidgetClicker.this, "", "" , true);

		protected Boolean doInBackground(String ... commands) {
			if (commands.length < 1){
				return false;
			}
			
			// A second argument is the message shown while running; with one argument a generic
			// message is shown.
			if (commands.length == 2){
				publishProgress(commands[1]);
			}
			else{
				publishProgress("Running...");
			}
			MyUtils.su(commands[0]);
			return true;
		}

		protected void onProgressUpdate(String ... progress) {
			if (progress.length >= 1){
				dialog.setMessage(progress[0]);
			}
		}

		protected void onPostExecute(Boolean result) {
			// Errors are ignored because the starting activity finishes right after execute, so
			// its window may already be gone.
			try{
				dialog.dismiss();
			}
			catch(Exception e){
				
			}
		}
	}
	public AlertDialog createAlert(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setCancelable(true);
    	AlertDialog alertDialog = builder.create();
    	return alertDialog;
	}
}
