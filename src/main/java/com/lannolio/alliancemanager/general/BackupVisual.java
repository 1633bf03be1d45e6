/*
 * Lists framework and system apps and saves the visual parts of the checked ones into named
 * ".theme" folders, and can list, restore or delete those folders. The main button leads from
 * makeBackup to runBackup, which asks for a name; a name that is already taken goes through
 * pickNewName and back to runBackup. A free name starts BackupVisualTask, which unzips each APK
 * into a folder of its own. The secondary button opens showBackups, whose Restore and Delete
 * buttons go through confirmation dialogs to Flasher or CommandRunnerTask.
 */
package com.lannolio.alliancemanager.general;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.applist.AppCheckListActivity;
import com.lannolio.alliancemanager.applist.AppInfo;
import com.lannolio.alliancemanager.installer.Flasher;
import com.lannolio.alliancemanager.tools.MyUtils;
import com.lannolio.alliancemanager.tools.PingTask;

import java.io.File;
import java.util.Arrays;
import java.io.IOException;

public class BackupVisual extends AppCheckListActivity implements View.OnClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.backup_restore_visual_style);
		refreshList();
		new PingTask().execute(this);
	}
	
	public void setupButtons() {
		mainButton.setOnClickListener(this);
		mainButton.setVisibility(View.VISIBLE);
		mainButton.setText(R.string.menu_backup_selected);
		secondaryButton.setOnClickListener(this);
		secondaryButton.setVisibility(View.VISIBLE);
		secondaryButton.setText(R.string.menu_backups);
		secondaryButton.setEnabled(true);
		refreshButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View button) {
		if (button == mainButton) {
			makeBackup();
		} else if (button == secondaryButton) {
			showBackups();
		} else if (button == refreshButton) {
			refreshList();
		}
	}
	
	private void refreshList(){
		// Two sections are built in this order, framework apps first and then system apps.
		createSections(new TaskParams(AppInfo.getFrameworkApps(getBaseContext()), getResources().getString(R.string.framework)), new TaskParams(AppInfo.getSystemApps(getBaseContext()), getResources().getString(R.string.system)));
	}
	
	/**
	 * name is the target folder name with ".theme" already appended, and data holds the checked
	 * apps to unzip.
	 */
	public class BackupPayload {
		public String name;
		public AppInfo[] data;
		public BackupPayload(String payloadName,AppInfo[] payloadData) {
			name = payloadName;
			data = payloadData;
		}
	}
	
	class BackupVisualTask extends AsyncTask<BackupPayload, String, Boolean>{
		/**
		 * The dialog appears as soon as the task object is created, on the thread that creates it.
		 */
		ProgressDialog dialog = ProgressDialog.show(BackupVisual.this, "", "", true);
		@Override
		protected Boolean doInBackground(BackupPayload... params) {
			
			if (params.length < 1) {
				return false;
			}
			
			publishProgress("Starting...");
			File destination = new File(AppInfo.VISUAL_BACKUP_PATH, params[0].name);
			if (destination.exists()) {
				destination.delete();
			}
			destination.mkdirs();
			destination.mkdir();
			try {
				// The media scanner skips a folder that contains a .nomedia file, so the extracted
				// images stay out of the gallery. A failure to create the marker is ignored.
				new File(destination.getAbsolutePath(),".nomedia").createNewFile();
			} catch (IOException e) {}	
			for (AppInfo apk:params[0].data) {
				publishProgress("Backing Up " + apk.name + "...");
				// The text after the last dot is cut off, so SystemUI.apk gets the subfolder
				// SystemUI.
				String fName = apk.fileName.substring(0, apk.fileName.lastIndexOf("."));
				new File(destination.getAbsolutePath(), fName).mkdir();
				// Every archive entry that matches none of the -x patterns is extracted, so images
				// under res/ are kept while code, XML, fonts, sounds, assets and res/raw are left
				// out.
				String cmd = MyUtils.BB + " unzip " + apk.file + " -x *.xml *.html *.dex *.arsc *.ttf *META-* *.ogg *assets* *res/raw* -d " + destination.getAbsolutePath() + "/" + fName;
				MyUtils.su(cmd);
			}
			// The result is true whenever a payload was given, whatever the unzip commands
			// returned.
			return true;
		}
		@Override
		 protected void onProgressUpdate(String... progress) {
			if (progress.length >= 1) {
				dialog.setMessage(progress[0]);
			}
		}
		@Override
		 protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			Toast.makeText(BackupVisual.this, (result)?"Success!":"Failed!", (result)?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
			// Clearing the checks afterwards stops the same selection from being backed up twice
			// by accident.
			uncheckAll();
		}
	}
	
	/**
	 * params[0] is the root command, and an optional params[1] replaces the default "Running..."
	 * message. Any further arguments make it fall back to "Running...".
	 */
	public class CommandRunnerTask extends AsyncTask<String, String, Boolean>{
		ProgressDialog dialog = ProgressDialog.show(BackupVisual.this, "", "", true);
		@Override
		protected Boolean doInBackground(String... params) {
			if (params.length < 1) {
				return false;
			}
			if (params.length == 2) {
				publishProgress(params[1]);
			}else {
				publishProgress("Running...");
			}
			
			MyUtils.su(params[0]);
			return true;
		}
		@Override
		 protected void onProgressUpdate(String... progress) {
			if (progress.length >= 1) {
				dialog.setMessage(progress[0]);
			}
		}
		@Override
		 protected void onPostExecute(Boolean result) {
			dialog.dismiss();
		}
	}
	
	private void deleteBackup(final String backup){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to delete this visual backup?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // For example, a backup path ending in it's.theme becomes 'it'\''s.theme',
		        	   // which the shell reads back as the original name.
		        	   dialog.dismiss();
		        	   // Quote the path so the root shell treats it as a single argument
		        	   new CommandRunnerTask().execute("rm -r '" + backup.replace("'", "'\\''") + "'");
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
		
	protected void restoreBackup(final String backup) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to restore this visual backup?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		        	   // The full ".theme" folder path is passed to Flasher together with the
		        	   // "visualfolder" key.
		        	   new Flasher(BackupVisual.this).dispatch("visualfolder", backup);
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void makeBackup(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to create this visual backup?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   runBackup();
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void showBackups(){
		File bf = new File(AppInfo.VISUAL_BACKUP_PATH);
		if (bf.exists()) {
			// If a plain file holds the backup path, it is deleted so that the directory can be
			// created in its place.
			if (!bf.isDirectory()) {
				bf.delete();
				bf = new File(AppInfo.VISUAL_BACKUP_PATH);
			}
		}
		
		if (!bf.exists()) {
			bf.mkdirs();
			bf.mkdir();
		}
		
		File[] files = bf.listFiles();
		// listFiles returns null when the path cannot be listed, and that case is treated the same
		// as an empty folder.
		if (files == null || files.length == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle("No visual backups found!");
			AlertDialog alert = builder.create();
			alert.show();
			return;
		}
		// Only ".theme" folders are listed; other entries are left out.
		int i = 0;
		String[] themes = new String[files.length];
		for (File file : files) {
			if (file.isDirectory())
				if (file.getName().endsWith(".theme")) {
					// The extension is stripped for display, so Dark.theme is shown as Dark, and
					// the handlers below append ".theme" again.
					themes[i] = file.getName().substring(0, file.getName().lastIndexOf("."));
					i++;
				}
		}
		final String[] items = Arrays.copyOf(themes, i);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Backup");
		
		// The empty handler only lets a row be selected; the buttons read the choice through
		// getCheckedItemPosition.
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
			}
		}).setPositiveButton("Restore", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				int item = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
				// -1 means no row is selected, and in that case Restore just closes the dialog.
				if (item > -1) {
					String backup = AppInfo.VISUAL_BACKUP_PATH + "/" + items[item] + ".theme" ;
					Log.d("VisualBackup", "Restore: " + backup);
					restoreBackup(backup);
				}
				dialog.cancel();
			}
		}).setNeutralButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				int item = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
				// A position of -1 or one past the end of items closes the dialog without deleting
				// anything.
				if (item < 0 || item + 1 > items.length) {
					dialog.cancel();
				} else {
					String backup = AppInfo.VISUAL_BACKUP_PATH + "/" + items[item] + ".theme";
					Log.d("VisualBackup", "Delete: " + backup);
					deleteBackup(backup);
					dialog.cancel();
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void pickNewName() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Backup with this name already exists! Please pick a new name!")
				.setTitle("Error!").setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Returning to runBackup shows the name prompt again, so the loop repeats
						// until a name is free or the user cancels.
						runBackup();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void runBackup() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.text_dialog, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(this).setMessage("Enter backup name :")
		.setView(textEntryView).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText text = (EditText) textEntryView.findViewById(R.id.txt_password);
				// The cleaned name gets ".theme" appended before the existence check, so it is
				// compared against the real folder names.
				String name = MyUtils.cleanFileName(text.getText().toString()) +".theme";
				if(new File(AppInfo.VISUAL_BACKUP_PATH,name).exists()){
					pickNewName();
				}
				else {
					Log.d("RunBackup", "Backup Name : " + name);
					new BackupVisualTask().execute(new BackupPayload(name, getCheckedApps()));
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}
}
