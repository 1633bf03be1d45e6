/*
 * Lists backup folders found under clockworkmod/backup on internal storage, plus the same folder
 * on the external card when preferences mark it mounted. Through dialogs the user can create,
 * restore or delete a backup. onCreate and DeleteBackupTask both build the list with showBackups,
 * so after a delete the list is rebuilt from disk the same way as at start-up. Tapping a row opens
 * runRestore, whose buttons lead to restoreBackup or deleteBackup, and each asks for confirmation
 * before Flasher or a root shell does the work. The create button starts runBackup, which loops
 * back to itself through pickNewName when the name is taken.
 */
package com.lannolio.alliancemanager.general;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.installer.Flasher;
import com.lannolio.alliancemanager.superclasses.MyListActivity;
import com.lannolio.alliancemanager.superclasses.MyListRow;
import com.lannolio.alliancemanager.tools.MyUtils;
import com.lannolio.alliancemanager.tools.PingTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NandroidBackup extends MyListActivity implements View.OnClickListener {
	
	/**
	 * Resolved when the activity object is constructed; new backups are only written here, while
	 * the external path is only used for listing.
	 */
	String backupPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/clockworkmod/backup";
	String externalBackupPath;
	Button backupButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nandroid_radio_list);
		setTitle(R.string.nandroid_backup_restore);

		SharedPreferences settings = getSharedPreferences("device", MODE_PRIVATE);
		// With no "externalSD" preference the empty default yields the root-level
		// "/clockworkmod/backup"; that path is only scanned when "externalSDmounted" is true.
		externalBackupPath = settings.getString("externalSD", "")+"/clockworkmod/backup";
		
		backupButton = (Button)findViewById(R.id.button1);
		backupButton.setText(R.string.create_new_backup);
		backupButton.setOnClickListener(this);

        // Hands the row handler to the inherited onClick overload that takes an item listener;
        // each row's data holds the backup's absolute path, which runRestore receives.
        onClick(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				MyListRow r =  (MyListRow) getListAdapter().getItem(position);
				Log.d("NandroidBackup", "Clicked: p:"+position+" t:"+r.text1+" path:"+r.data);
				runRestore(r.data);
			}
        });
        
        // Internal entries come first, then the external ones are appended in their own listing
        // order.
        ArrayList<MyListRow> items = showBackups(backupPath);
        if (settings.getBoolean("externalSDmounted", false)) {
        	ArrayList<MyListRow> ext = showBackups(externalBackupPath);
        	for (MyListRow r:ext) items.add(r);
        }
        setItems(items);
        
        new PingTask().execute(this);

	}

	/**
	 * Makes sure the folder exists, then returns one row per entry, file or directory alike; if
	 * listing fails, listFiles gives null and an empty list comes back.
	 */
	private ArrayList<MyListRow> showBackups(String path) {
		File bfFile = new File(path);
		if (!bfFile.exists()) {
			bfFile.mkdirs(); bfFile.mkdir();
		} else if (!bfFile.isDirectory()){
			bfFile.delete();
			bfFile = new File(path);
			bfFile.mkdir();
		}

		ArrayList<MyListRow> items = new ArrayList<MyListRow>(0);
		File[] bFiles = bfFile.listFiles();
		if (bFiles == null) return items;
		for (File f : bFiles) {
			// backup folders are named "<name>_<date>"
			String name = f.getName();
			String date = name;
			// Splitting at the last underscore keeps underscores inside the user's name:
			// "my_rom_X" gives name "my_rom" and date "X"; with no underscore both fields show the
			// whole folder name.
			if (name.lastIndexOf("_") != -1) {
				date = name.substring(name.lastIndexOf("_")+1);
				name = name.substring(0, name.lastIndexOf("_"));
			}
			items.add(new MyListRow(getResources().getDrawable(R.drawable.backup), name, date, null, 0, f.getAbsolutePath()));
		}
		return items;
	}

	
	/**
	 * Only the create button registers this activity as its listener, so a click here always
	 * starts a new backup.
	 */
	public void onClick(View view) {
		runBackup();
	}
	
	/**
	 * Shown on a name clash; it cannot be dismissed with back, and its only button reopens
	 * runBackup so the user can type another name.
	 */
	private void pickNewName() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Backup with this name already exists! Please pick a new name!")
		       .setTitle("Error!")
		       .setCancelable(false)
		       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   runBackup();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	private void runBackup() {
        LayoutInflater factory = LayoutInflater.from(this);

        final View textEntryView = factory.inflate(R.layout.text_dialog, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this).setMessage("Enter backup name :").setView(textEntryView)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                EditText et = (EditText) textEntryView.findViewById(R.id.txt_password);
                                String name = et.getText().toString();
                                name = MyUtils.cleanFileName(name);
        						// Appending an underscore and a timestamp down to seconds matches
        						// the "<name>_<date>" split in showBackups, so a clash needs the
        						// same name within the same second.
        						name = name + "_" +
        						new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss").format(Calendar.getInstance().getTime());                                
        						// Only the internal folder is checked, since that is where Flasher
        						// is told to write.
        						if ((new File(backupPath, name)).exists()) {
        							pickNewName();
        						} else {
                                	Log.d("RunBackup", "Backup Name : "+name);
                                	new Flasher(NandroidBackup.this).nandroidBackup(new File(backupPath, name).getAbsolutePath());
        						}
                        }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                });
        alert.show();
	}

    public void runRestore(String path) {
		final String restorePoint = path;
		final CharSequence[] names = {"Restore Kernel", "Restore System", "Restore Data", "Restore Cache", "Restore External SD"};
		// Parallel to names: dialog position o maps to the skip word items[o].
		final CharSequence[] items = {"noboot", "nosystem", "nodata", "nocache", "nosd-ext"};
		final boolean[] checked = new boolean[] {true, true, true, true, false};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Options");
		builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int item, boolean isChecked) {
			}
		});
		builder.setPositiveButton("Restore", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
                 SparseBooleanArray checkedOptions = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
                 String options = "";
                 // unchecked partitions are passed as "no..." options to skip them
                 for (int o=0; o < names.length; o++) {
                	 // SparseBooleanArray.get returns false for untouched positions. Each unticked
                	 // row adds a comma, a space and a quoted skip word. With only External SD
                	 // unticked (the default) the result is , "nosd-ext", and with everything
                	 // ticked it stays empty.
                	 if (!checkedOptions.get(o))  options += ", \""+items[o]+"\"";
                 }
                 restoreBackup(restorePoint, options);
                 dialog.cancel();
		    }
		});
		builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	Log.w("NandroidRestore", "Delete Backup: "+restorePoint);
               deleteBackup(restorePoint);
                dialog.cancel();
		    }
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
    }
    
	public void restoreBackup(String name, String options) {
		Log.w("NandroidRestore", "Restore Backup: "+name+" -> "+options);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to restore this nandroid backup?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // The restore starts only after this second confirmation; Flasher gets the
		        	   // folder path and the skip list built in runRestore.
		        	   new Flasher(NandroidBackup.this).nandroidRestore(name, options);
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
    
	public void deleteBackup(String path) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to delete this nandroid backup?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Wrapping the path in single quotes and turning each embedded quote into
		        	   // '\'' keeps it one argument to rm, so a folder named it's becomes
		        	   // 'it'\''s'.
		        	   new DeleteBackupTask().execute("rm -r '"+path.replace("'", "'\\''")+"'");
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

	/**
	 * Inner, non-static, so onPostExecute can call showBackups and setItems on the activity.
	 */
	class DeleteBackupTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... str) {
			// Runs the command through MyUtils.su on a background thread; the returned output is
			// not inspected.
			return MyUtils.su(str[0]);
		}
		
		@Override
		protected void onPostExecute(String output) {
	        // Runs on the UI thread once the command ends and rebuilds the list exactly as
	        // onCreate does, whatever the command's result.
	        ArrayList<MyListRow> items = showBackups(backupPath);
	        SharedPreferences settings = getSharedPreferences("device", MODE_PRIVATE);
	        if (settings.getBoolean("externalSDmounted", false)) {
	        	ArrayList<MyListRow> ext = showBackups(externalBackupPath);
	        	for (MyListRow r:ext) items.add(r);
	        }
	        setItems(items);
		}
	}

}
