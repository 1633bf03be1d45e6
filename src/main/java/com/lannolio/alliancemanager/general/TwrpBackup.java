/*
 * Lists backups kept in a device subfolder of TWRP/BACKUPS on internal storage, plus the external
 * card's equivalent when preferences mark it mounted, and drives creating, restoring and deleting
 * them through dialogs. Creating runs runBackup, then pickNewName on a clash or pickBackupOptions,
 * which hands Flasher.twrpBackup the name and a string of partition letters. Tapping a row opens
 * runRestore. From there, restoreBackup gets a letter string built the same way, or deleteBackup
 * runs a root-shell removal in DeleteBackupTask that ends by rebuilding the list through
 * showBackups. Here the letters name the partitions to include.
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
import java.util.ArrayList;
import java.util.Date;

public class TwrpBackup extends MyListActivity implements View.OnClickListener {
	
	/**
	 * Only a subdirectory of this folder is listed, and runBackup checks names against that same
	 * subdirectory.
	 */
	String backupPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/TWRP/BACKUPS";
	String externalBackupPath;
	Button backupButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nandroid_radio_list);
		setTitle(R.string.twrp_backup_restore);

		SharedPreferences settings = getSharedPreferences("device", MODE_PRIVATE);
		// With no "externalSD" preference the empty default gives the root-level "/TWRP/BACKUPS";
		// it is only scanned when "externalSDmounted" is true.
		externalBackupPath = settings.getString("externalSD", "")+"/TWRP/BACKUPS";
		
		backupButton = (Button)findViewById(R.id.button1);
		backupButton.setText(R.string.create_new_backup);
		backupButton.setOnClickListener(this);

        // Passes the row handler to the inherited onClick overload for item listeners; each row's
        // data is the backup's absolute path.
        onClick(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				MyListRow r =  (MyListRow) getListAdapter().getItem(position);
				Log.d("NandroidBackup", "Clicked: p:"+position+" t:"+r.text1+" path:"+r.data);
				runRestore(r.data);
			}
        });

        // Internal rows first, external rows appended after them.
        ArrayList<MyListRow> items = showBackups(backupPath);
        if (settings.getBoolean("externalSDmounted", false)) {
        	ArrayList<MyListRow> ext = showBackups(externalBackupPath);
        	for (MyListRow r:ext) items.add(r);
        }
        setItems(items);
        new PingTask().execute(this);

	}

	private ArrayList<MyListRow> showBackups(String path) {
		ArrayList<MyListRow> items = new ArrayList<MyListRow>(0);

		File bfFile = new File(path);
		// A missing folder is created and a plain file at the path is replaced by a directory, so
		// a first run shows an empty list.
		if (!bfFile.exists()) {
			bfFile.mkdirs(); bfFile.mkdir();
		} else if (!bfFile.isDirectory()){
			bfFile.delete();
			bfFile = new File(path);
			bfFile.mkdir();
		}
		// backups live in a per-device subfolder; only the first one found is listed
		File[] bDevices = bfFile.listFiles();
		if (bDevices == null) return items;
		for (File devf : bDevices) {
			// Plain files at the device level are skipped, so the first directory in listFiles
			// order is used; File.listFiles guarantees no order, so with several device folders
			// the chosen one may vary.
			if (!devf.isDirectory()) continue;
			bfFile = devf;
			File[] bFiles = bfFile.listFiles();
			// If the chosen device folder cannot be listed, the method returns an empty list
			// instead of trying the next one.
			if (bFiles == null) return items;
			for (File f : bFiles) {
				String name = f.getName();
				// The date column comes from the entry's modification time as printed by
				// Date.toString, not from its name.
				String date = new Date(f.lastModified()).toString();
				items.add(new MyListRow(getResources().getDrawable(R.drawable.backup), name, date, null, 0, f.getAbsolutePath()));
			}
			return items;
		}
		// Reached when the folder holds no subdirectory, giving an empty list.
		return items;
	}

	
	public void onClick(View view) {
		runBackup();
	}
	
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
	
	/**
	 * backupDestination is the cleaned name typed in runBackup, not a full path.
	 */
	private void pickBackupOptions(String backupDestination) {
		final CharSequence[] names = {"Backup Kernel", "Backup Recovery", "Backup System", "Backup Data", "Backup Cache", "Backup Android Secure", "Backup External SD", "Backup Extra Partition"};
		// Parallel to names; each ticked row contributes its one letter.
		final CharSequence[] items = {"B", "R", "S", "D", "C", "A", "E", "1"};
		// Kernel, System, Data and Cache start ticked; the last row starts ticked only if /preload
		// exists on the device.
		final boolean[] checked = new boolean[] {true, false, true, true, true, false, false, new File("/preload").exists()};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Options");
		builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int item, boolean isChecked) {
			}
		});
		builder.setPositiveButton("Backup", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
                 SparseBooleanArray checkedOptions = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
                 String options = "";
                 Log.w("TWRP", "Number Options: "+checkedOptions.size());
                 for (int o=0; o < names.length; o++) {
                	 Log.w("TWRP","o="+o+" name="+names[o]+" item="+items[o] +" value="+checkedOptions.get(o));
                	 // Letters are appended in array order, not in the order they were tapped.
                	 // With the defaults the result is "BSDC1" when /preload exists and "BSDC"
                	 // otherwise. Ticking nothing gives an empty string, which is still passed on.
                	 if (checkedOptions.get(o)) options += items[o]; 
                 }
                 // Flasher receives the bare name and the letter string.
                 new Flasher(TwrpBackup.this).twrpBackup(backupDestination, options);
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

	private void runBackup() {
        LayoutInflater factory = LayoutInflater.from(this);

        final View textEntryView = factory.inflate(R.layout.text_dialog, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this).setMessage("Enter backup name :").setView(textEntryView)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                EditText et = (EditText) textEntryView.findViewById(R.id.txt_password);
                                String name = et.getText().toString();
                                // No timestamp is added, so reusing an earlier name always clashes
                                // with the existing folder.
                                name = MyUtils.cleanFileName(name);
        						// Repeats the first-subdirectory choice from showBackups so the
        						// clash check looks where the list does; with no subdirectory, the
        						// top backup folder itself is checked.
        						File bP = new File(backupPath);
        						File[] devB = bP.listFiles();
        						if (devB != null)
        							for (File devf : devB) {
        								if (!devf.isDirectory()) continue;
        								bP = devf;
        								break;
        							}
        						
        						if ((new File(bP, name)).exists()) {
        							pickNewName();
        						} else {
                                	Log.d("RunBackup", "Backup Name : "+name);
                                	// A free name moves on to choosing partitions; the backup
                                	// starts only from that dialog's Backup button.
                                	pickBackupOptions(name);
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
		// Same letters and defaults as pickBackupOptions, with restore labels.
		final CharSequence[] names = {"Restore Kernel", "Restore Recovery", "Restore System", "Restore Data", "Restore Cache", "Restore Android Secure", "Restore External SD", "Restore Extra Partition"};
		final CharSequence[] items = {"B", "R", "S", "D", "C", "A", "E", "1"};
		final boolean[] checked = new boolean[] {true, false, true, true, true, false, false, new File("/preload").exists()};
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
                 Log.w("TWRP", "Number Options: "+checkedOptions.size());
                 for (int o=0; o < names.length; o++) {
                	 Log.w("TWRP","o="+o+" name="+names[o]+" item="+items[o] +" value="+checkedOptions.get(o));
                	 // Ticked rows become letters in array order: with only Data and Cache ticked
                	 // the result is "DC"; positions never touched read as false.
                	 if (checkedOptions.get(o)) options += items[o]; 
                 }
                 restoreBackup(restorePoint, options);
                 dialog.cancel();
		    }
		});
		// Delete sits in the same dialog, so the row's path reaches deleteBackup directly.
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
		builder.setMessage("Are you sure you want to restore this backup?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Runs only after this confirmation; twrpRestore gets the row's absolute
		        	   // path and the letter string.
		        	   new Flasher(TwrpBackup.this).twrpRestore(name, options);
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
		builder.setMessage("Are you sure you want to delete this backup?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Single quotes around the path, with each embedded quote turned into '\'',
		        	   // keep it one argument to rm; a folder named it's becomes 'it'\''s'.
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
	 * Inner, non-static, so onPostExecute can reach showBackups, the paths and setItems.
	 */
	class DeleteBackupTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... str) {
			// Runs the command through MyUtils.su off the UI thread; the returned output is not
			// inspected.
			return MyUtils.su(str[0]);
		}
		
		@Override
		protected void onPostExecute(String output) {
	        // Back on the UI thread, the list is rebuilt from disk as in onCreate, whether or not
	        // the removal succeeded.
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
