/*
 * Builds and runs the per-item action menu of a root file browser. handle gathers type-specific
 * options and then default ones, shows them as a list, and turns the picked label into a lowercase
 * underscore action that dispatchAction routes to an activity, a name prompt, a delete
 * confirmation or the installer. Writing actions go through checkDestinationExists:
 * CheckDestinationTask tests the target off the UI thread, then either handleExists asks the user
 * what to do or executeCommand builds a shell command. RunCommandTask runs that command with
 * MyUtils.suResult and remounts /system or /preload read-write around it when needed. On success
 * it calls context.reload.
 */
package com.lannolio.alliancemanager.rootbrowser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.lannolio.alliancemanager.InstallerActivity;
import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.RootBrowseActivity;
import com.lannolio.alliancemanager.superclasses.MyBrowserListRow;
import com.lannolio.alliancemanager.tools.MyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class RootItemHandler {
	/**
	 * The owning browser activity; it is used to show dialogs, start activities, reload the
	 * listing and read the internal and external sd paths.
	 */
	private RootBrowseActivity context;
	/**
	 * The single row that every action acts on; source paths, type, flags and ownership are all
	 * read from it.
	 */
	private MyBrowserListRow item;
	
	public RootItemHandler(RootBrowseActivity context, MyBrowserListRow item){
		this.context = context;
		this.item = item;
	}
	
	/**
	 * Custom options are added before the defaults, so type-specific actions head the list and
	 * Refresh, added last, always ends it.
	 */
	public void handle(){
		ArrayList<String> options = new ArrayList<String>();
		options = addCustomOptions(options, item);
		options = addDefaultOptions(options);
	    final CharSequence[] items = options.toArray(new CharSequence[options.size()]);
	    // The listener needs a final reference, and options was reassigned above, so the list is
	    // copied into a final variable.
	    final ArrayList<String> finalOptions = options;
	    Dialog dialog = createOptionsDialog(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	// The label is mapped to an action key, so "Explore Zip" becomes "explore_zip" and
	        	// "View As Text" becomes "view_as_text"; Locale.US keeps lowercasing independent
	        	// of the device language.
	        	String action = finalOptions.get(item).toLowerCase(Locale.US).replace(" ", "_");
	        	Log.w("ItemOptions", "Action:"+action);
	        	// Refresh only reloads the listing and never reaches dispatchAction.
	        	if(action.contentEquals("refresh")){
	        		context.reload();
	        	}else{
	        		dispatchAction(action);
	        	}
	        }
	    });
	    dialog.show();
	}
	
	private void dispatchAction(final String action){
		//check if we are in root (/)
		final String itemFilename = (item.path.contentEquals("/") ? "" : item.path) + "/" + item.filename;
		if(action.contentEquals("open")){
			File file = new File(itemFilename);
			// Open is acted on only if the app's own process can read the file; otherwise the
			// choice does nothing.
			if(file != null && file.canRead()){
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				// getMimeType returns null when item.canRead is false, leaving the type unset in
				// the intent.
				intent.setDataAndType(Uri.fromFile(file), getMimeType()); 
				// startActivity throws when no installed app handles the intent, and that case
				// becomes the error dialog below.
				try {
					context.startActivity(intent); 
				} catch (Exception e) {
					new AlertDialog.Builder(context)
						.setCancelable(false)
						.setTitle("ERROR!")
						.setMessage("No application is found that can open this file!")
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
						.create()
						.show();
				}
			}
		}else if(action.contentEquals("delete")){
			// Stream and dev types get no confirmation, so Delete does nothing for them.
			if(!item.type.contains("stream") && !item.type.contentEquals("dev")){
				AlertDialog confirmDelete = new AlertDialog.Builder(context).create();
				confirmDelete.setCancelable(false);
				confirmDelete.setTitle("WARNING!");
				confirmDelete.setMessage("Are you sure that you want to delete this "+(item.isDir ? "folder" : (item.isLink ? "symlink" : "file"))+"?");
				confirmDelete.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						dialog.cancel();
						// For delete, the destination is the item itself, so executeCommand builds
						// a plain rm -r of that path without an overwrite prefix.
						executeCommand(action, itemFilename, false);
						Log.w("FileHandler", "Delete:"+itemFilename);
					}
				});
				confirmDelete.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						dialog.cancel();
					}
				});
				confirmDelete.show();
			}
		}else if(action.contentEquals("view") || action.contentEquals("view_as_text")){
			context.startActivity(new Intent().setClass(context, ViewAsTextActivity.class).putExtra("file", itemFilename));
		}else if(action.contentEquals("explore_zip")){
			context.startActivity(new Intent().setClass(context, ZipBrowseActivity.class).putExtra("path", itemFilename));
		}else if(action.contentEquals("info")){
			context.startActivity(new Intent().setClass(context, FileInfoActivity.class).putExtra("input", item.input).putExtra("path", item.path));
		}else if(action.contentEquals("permissions")){
			// Request code 1 marks the permissions result; copy and move below open the same
			// destination picker and differ only by codes 2 and 3.
			context.startActivityForResult(new Intent().setClass(context, FilePermissionActivity.class).putExtra("input", item.input).putExtra("path", item.path),1);
		}else if(action.contentEquals("copy")){
			context.startActivityForResult(new Intent().setClass(context, RootBrowseDestinationActivity.class).putExtra("input", item.input).putExtra("path", item.path),2);
		}else if(action.contentEquals("move")){
			context.startActivityForResult(new Intent().setClass(context, RootBrowseDestinationActivity.class).putExtra("input", item.input).putExtra("path", item.path),3);
		}else if(action.contentEquals("rename")){
			// The rename dialog starts with the current name filled in, and the new path is built
			// in the item's own folder.
			pickName(action, item.path, item.filename, "Rename "+item.filename, "Enter new name:");
		}else if(action.contentEquals("create_empty_file")){
			// New entries are placed in item.path, the folder that holds the item, not inside the
			// item, even when the item is a folder.
			pickName(action, item.path, "", "New File", "Enter name for the new file:");
		}else if(action.contentEquals("create_new_folder")){
			pickName(action, item.path, "", "New Folder", "Enter name for the new folder:");
		}else if(action.contentEquals("extract_zip")){
			// Code 4 marks the zip-extract result; the archive goes as its full path under "zip".
			context.startActivityForResult(new Intent().setClass(context, ZipExtractDestinationActivity.class).putExtra("zip", item.fullPath).putExtra("item", "").putExtra("itemInput", item.input).putExtra("itemPath", item.path), 4);
		}else{
			ArrayList<Bundle> files = new ArrayList<Bundle>();
			Bundle fileData = new Bundle();
			
			fileData.putString("destination", "file://" + (new File(itemFilename)).getAbsolutePath());
	    	files.add(fileData);
	    	Intent intent = new Intent(context, InstallerActivity.class);
			intent.putParcelableArrayListExtra("files", files);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Prompts for a name, cleans it with MyUtils.cleanFileName, joins it to destination and hands
	 * the result to the existence check. The same command is passed on, so a rename retried from
	 * handleExists comes back through here. Cancel does nothing.
	 */
	private void pickName(final String command, final String destination, final String fileName, String title, String message){
		View textEntryView = LayoutInflater.from(context).inflate(R.layout.text_dialog, null);
		final EditText text = (EditText) textEntryView.findViewById(R.id.txt_password);
		text.setText(fileName);
		AlertDialog.Builder alert = new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setView(textEntryView)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String filename = MyUtils.cleanFileName(text.getText().toString());
					// With destination "/" and name "a.txt" this gives "/a.txt"; with
					// "/data/local" it gives "/data/local/a.txt".
					String dstToCheck = (destination.contentEquals("/") ? "" : destination) + "/" + filename;
					checkDestinationExists(command, dstToCheck);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
				}
		});
		alert.show();
	}
	
	/**
	 * Joins a chosen target folder with the item's file name, so "/sdcard/Download" and "x.apk"
	 * give "/sdcard/Download/x.apk", and then starts the existence check for a copy.
	 */
	public void copyDestination(final String destination, final String filename){
		String dstToCheck = (destination.contentEquals("/") ? "" : destination) + "/" + filename;
		checkDestinationExists("copy", dstToCheck);
	}
	
	/**
	 * Same path rule as copyDestination, but the command that is checked and later run is a move.
	 */
	public void moveDestination(final String destination, final String filename){
		String dstToCheck = (destination.contentEquals("/") ? "" : destination) + "/" + filename;
		checkDestinationExists("move", dstToCheck);
	}
	
	/**
	 * The check runs on a background thread, so this returns at once. The command starts later
	 * from CheckDestinationTask.onPostExecute, not from here.
	 */
	private void checkDestinationExists(String command, String destination){
		new CheckDestinationTask().execute(command, destination);
	}
	
	public void extractZip(String destination){
		// The archive name is cut at its last dot to name the target folder, so "update.zip"
		// extracted into "/sdcard" targets "/sdcard/update".
		String dstToCheck = destination + "/" + item.filename.substring(0, item.filename.lastIndexOf("."));
		checkDestinationExists("extract_zip", dstToCheck);
	}
	
	private void handleExists(final String command, final String destination){
		// The destination is split at its last slash: "/data/local/tmp/a" gives name "a" and
		// folder "/data/local/tmp". For "/a" the folder is empty, and pickName rebuilds "" + "/" +
		// name, so the root case still works.
		final String fileName = destination.substring(destination.lastIndexOf("/")+1);
		final String filePath = destination.substring(0, destination.lastIndexOf("/"));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(fileName+" already exists in "+filePath+"!")
			.setTitle("Error!")
			.setCancelable(false)
			.setNegativeButton("Rename", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Rename restarts the prompt in the same folder with the clashing name filled
					// in; the new name is checked again before anything runs.
					pickName(command, filePath, fileName, "New Name ("+fileName+")", "Pick New Name:");
				}
			})
			.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
			
				}
			});
		// Creating a file or folder never offers Overwrite. The user can only rename or cancel. Nor
		// does an empty, "." or ".." name, nor the item itself: removing it would take the folder or
		// the item.
		if(!command.contentEquals("create_empty_file") && !command.contentEquals("create_new_folder")
				&& !fileName.matches("\\.{0,2}") && !destination.contentEquals(item.fullPath)){
			builder.setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Overwrite reruns the command with the rm -r prefix that executeCommand adds
					// for this flag.
					executeCommand(command, destination, true);
				}
			});
		}
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private String getMimeType(){
		if(item.type.contentEquals("jpg") || item.type.contentEquals("jpeg") || item.type.contentEquals("png") || item.type.contentEquals("gif")){
			return item.canRead ? "image/" + item.type : null;
		}else if(item.type.contentEquals("ogg") || item.type.contentEquals("mp3") || item.type.contentEquals("m4a") || item.type.contentEquals("aac") || item.type.contentEquals("flaac") || item.type.contentEquals("wav")){
			return item.canRead ? "audio/*" : null;
		}else if(item.type.contentEquals("txt") || item.type.contentEquals("log") || item.type.contentEquals("xml") || item.type.contentEquals("prop") || item.type.contentEquals("conf") || item.type.contentEquals("cfg") || item.type.contentEquals("sh") || item.type.contentEquals("rc")){
			return item.canRead ? "text/plain" : null;
		}else if(item.type.contentEquals("mp4") || item.type.contentEquals("m4v") || item.type.contentEquals("mpg") || item.type.contentEquals("mpeg") || item.type.contentEquals("avi") || item.type.contentEquals("mov") || item.type.contentEquals("flv")){
			return item.canRead ? "video/" + item.type : null;
		}else{
			return item.canRead ? "application/" + item.type : null;
		}
	}
	
	private ArrayList<String> addCustomOptions(ArrayList<String> options, MyBrowserListRow item){
		//add custom created options for each filetype
        
        //check for zips
        if(item.extension != null && (item.extension.contentEquals("zip") || item.extension.contentEquals("apk"))){
        	// Explore and Extract are offered only when the app itself can read the archive, since
        	// both read it directly rather than through su.
        	File check = new File(item.fullPath);
            if(check != null && check.canRead()){
		        options.add("Explore Zip");
		        options.add("Extract Zip");
            }
        }
        
        //check for filetypes
        if(item.type.contentEquals("cwm-zip")){
        	//flashable zip
        	SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        	// An empty saved value means no external card is known, so only paths under primary
        	// external storage qualify for Flash Zip.
        	String externalSd = prefs.getString("externalSD", "");
        	String internalSd = Environment.getExternalStorageDirectory().getAbsolutePath();
        	if(item.isRoot && (item.path.startsWith(internalSd) || (!externalSd.contentEquals("") && item.path.startsWith(externalSd)))){
	        	options.add("Flash Zip");
        	}
        }else if(item.type.contentEquals("apk")){
        	// APKs already in /data/app or /system/app get no install options; System App also
        	// needs root.
        	if(!item.path.startsWith("/data/app") && !item.path.startsWith("/system/app")){
        		if(item.canRead){
        			options.add("Install User App");
        		}
	        	if(item.isRoot && item.canRead){
	        		options.add("Install System App");
	        	}
        	}
        }else if(item.type.contentEquals("theme") || item.type.contentEquals("theme-folder")){
        	if(item.canRead){
        		options.add("Install Theme");
        	}
        }else if(item.type.contentEquals("tar")){
        	if(item.isRoot && item.canRead){
        		options.add("Flash Tar");
        	}
        }else if(item.type.contentEquals("recovery")){
        	if(item.isRoot && item.canRead){
        		options.add("Flash Recovery");
        	}
        }else if(item.type.contentEquals("kernel")){
        	if(item.isRoot && item.canRead){
        		options.add("Flash Kernel");
        	}
        }else if(item.type.contentEquals("modem")){
        	if(item.isRoot && item.canRead){
        		options.add("Flash Modem");
        	}
        }else if(item.type.contentEquals("bootanimation")){
        	if(item.isRoot && item.canRead){
        		options.add("Install Bootanimation");
        	}
        }else if(item.type.contentEquals("jpg") || item.type.contentEquals("jpeg") || item.type.contentEquals("png")){
        	if(item.canRead){
        		options.add("Set As Wallpaper");
        	}
        }else if(item.type.contentEquals("ogg")){
        	if(item.canRead && item.isRoot){
        		options.add("Install Bootsound");
        	}
        }else if(item.type.contentEquals("txt") || item.type.contentEquals("log") || item.type.contentEquals("xml") || item.type.contentEquals("prop") || item.type.contentEquals("conf") || item.type.contentEquals("cfg") || item.type.contentEquals("sh") || item.type.contentEquals("rc")){
        	// Text-like files are offered the viewer only below 102400 bytes, which is 100 KiB.
        	if(item.canRead && item.size < 102400){
        		options.add("View");
        	}
        }else{
        	// Other files get View As Text only if they are regular files that can be read, are
        	// under the same 100 KiB limit, are not exactly 4096 bytes, and are not stream or dev
        	// types.
        	if(!item.isDir && !item.isLink && item.canRead && item.size != 4096 && item.size < 102400 && !item.type.contains("stream") && !item.type.contentEquals("dev")){
            	options.add("View As Text");
            }
        }
        
        return options;
	}
	
	private ArrayList<String> addDefaultOptions(ArrayList<String> options){
		//add default options that should always happen
        
        //check permissions and so we create the option if we can
        if(!item.isDir && !item.isLink && item.canRead && !item.path.startsWith("/dev") && (!item.path.startsWith("/sys") || item.path.startsWith("/system") || item.path.startsWith("/proc"))){
        	File file = new File(item.path, item.filename);
            if(file != null && file.canRead()){
            	options.add("Open");
            }
        }
        if(item.canRead && !item.type.contains("stream") && !item.path.startsWith("/dev") && (!item.path.startsWith("/sys") || item.path.startsWith("/system")) && !item.path.startsWith("/proc")){
        	options.add("Copy");
        }
        if(item.canWrite && !item.type.contains("stream") && !item.path.startsWith("/dev") && (!item.path.startsWith("/sys") || item.path.startsWith("/system")) && !item.path.startsWith("/proc")){
        	options.add("Move");
        }
        if(item.canWrite && !item.type.contains("stream") && !item.path.startsWith("/dev") && (!item.path.startsWith("/sys") || item.path.startsWith("/system")) && !item.path.startsWith("/proc")){
        	options.add("Rename");
        }
        if(item.canWrite && !item.type.contains("stream") && !item.path.startsWith("/dev") && (!item.path.startsWith("/sys") || item.path.startsWith("/system"))){
        	options.add("Delete");
        }
        // Permissions are never offered on the internal sd path, nor on the external one when it
        // is known; a null external path skips that test.
        if(item.canWrite && !item.path.startsWith("/dev") && !item.path.startsWith("/proc") 
        		&& !item.path.startsWith(context.internalSdPath)
        		&& (context.externalSdPath == null || (context.externalSdPath != null && !item.path.startsWith(context.externalSdPath)))
        		&& (!item.path.startsWith("/sys") || item.path.startsWith("/system"))) {
        	options.add("Permissions");
        }
        // Info is offered for every item, whatever its path or flags.
        options.add("Info");
        if(!item.path.startsWith("/dev") && (!item.path.startsWith("/sys") || item.path.startsWith("/system")) && !item.path.startsWith("/proc")){
        	options.add("Create New Folder");
        }
        if(!item.path.startsWith("/dev") && (!item.path.startsWith("/sys") || item.path.startsWith("/system"))){
        	options.add("Create Empty File");
        }
        
        options.add("Refresh");
        
        return options;
	}
	
	private Dialog createOptionsDialog(CharSequence[] items, DialogInterface.OnClickListener onClickListener){
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(R.string.options)
			.setItems(items, onClickListener)
			.create();
		return dialog;
	}
	
	/**
	 * The first matching prefix wins, so "/data/local/tmp" maps to "/data". Any path matching none
	 * of the listed prefixes or sd paths maps to "/". executeCommand compares these results to
	 * decide whether mv can be used.
	 */
	private String getMountPointForPath(String path){
		return path.startsWith("/system") ? "/system" 
				: path.startsWith("/data") ? "/data" 
						: path.startsWith("/cache") ? "/cache" 
								: path.startsWith("/efs") ? "/efs"
										: path.startsWith("/misc") ? "/misc"
												: path.startsWith("/preload") ? "/preload"
														: path.startsWith("/dbdata") ? "/dbdata"
																: path.startsWith(context.internalSdPath) ? context.internalSdPath
																		: (context.externalSdPath != null && path.startsWith(context.externalSdPath)) ? context.externalSdPath
				: "/";
	}
	
	//wraps a value in single quotes for the shell so that no part of it gets expanded
	private static String shellQuote(String value){
		// A quote inside the value is closed, escaped and reopened, so it's becomes 'it'\''s'.
		// String.valueOf turns null into the text "null".
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	/**
	 * Builds one shell string for the command and passes it to RunCommandTask, or starts
	 * ZipExtractorTask for extraction. The remount flags are worked out from the paths involved.
	 */
	private void executeCommand(final String command, final String destination, boolean overwrite){
		//we have the command to execute and the current item
		String cmd = "";
		boolean isSystem = false;
		boolean isPreload = false;
		if(overwrite){
			//remove existing
			cmd += "rm -r "+shellQuote(destination)+" && ";
		}
		// Remount needs come from the destination, and for a move from the source too. For delete,
		// the destination is the item itself.
		if(destination.startsWith("/system") || command.contentEquals("move") && item.fullPath.startsWith("/system")){
			isSystem = true;
		}
		if(destination.startsWith("/preload") || command.contentEquals("move") && item.fullPath.startsWith("/preload")){
			isPreload = true;
		}
		if(command.contentEquals("move") || command.contentEquals("rename")){
			String sourceMp = getMountPointForPath(item.path);
			String destinationMp = getMountPointForPath(destination);
			// rename(2) cannot cross filesystems, so when the mount points differ the item is
			// copied and its source removed only after the copy succeeds.
			if(!sourceMp.contentEquals(destinationMp)){
				//the source and destination belong to different mountpoints so this is a copy/paste instead
				if(item.isDir){
					cmd += MyUtils.BB+" cp -r "+shellQuote(item.fullPath)+" "+shellQuote(destination)+" && rm -r "+shellQuote(item.fullPath)+";";
				}else if(item.isLink){
					cmd += "/system/bin/ln -s "+shellQuote(item.link)+" "+shellQuote(destination)+" && rm -r "+shellQuote(item.fullPath)+";";
				}else{
					// A file is recreated by cat, and its mode is then set from
					// item.permissionsInt. chown follows a ";", so it runs even if an earlier step
					// failed.
					cmd += "/system/bin/cat "+shellQuote(item.fullPath)+" > "+shellQuote(destination);
					cmd += " && /system/bin/chmod "+item.permissionsInt+" "+shellQuote(destination);
					cmd += " && rm -r "+shellQuote(item.fullPath)+";";
					cmd += "/system/bin/chown "+item.user+"."+item.group+" "+shellQuote(destination)+";";
				}
			}else{
				//better use the move command
				cmd += "/system/bin/mv "+shellQuote(item.fullPath)+" "+shellQuote(destination)+";";
			}
		}else if(command.contentEquals("copy")){
			if(item.isDir){
				cmd += MyUtils.BB+" cp -r "+shellQuote(item.fullPath)+" "+shellQuote(destination);
			}else if(item.isLink){
				cmd += "/system/bin/ln -s "+shellQuote(item.link)+" "+shellQuote(destination)+";";
			}else{
				// Each step ends with ";" and a newline, so chmod and chown still run if cat
				// fails.
				cmd += "/system/bin/cat "+shellQuote(item.fullPath)+" > "+shellQuote(destination)+";\n";
				cmd += "/system/bin/chmod "+item.permissionsInt+" "+shellQuote(destination)+";\n";
				cmd += "/system/bin/chown "+item.user+"."+item.group+" "+shellQuote(destination)+";";
			}
		}else if(command.contentEquals("create_empty_file")){
			// New files get mode 666 and new folders get 777, and each chmod runs only after touch
			// or mkdir succeeds.
			cmd += "/system/bin/touch "+shellQuote(destination)+" && /system/bin/chmod 666 "+shellQuote(destination)+";";
		}else if(command.contentEquals("create_new_folder")){
			cmd += "/system/bin/mkdir -p "+shellQuote(destination)+" && /system/bin/chmod 777 "+shellQuote(destination)+";";
		}else if(command.contentEquals("delete")){
			cmd += "rm -r "+shellQuote(destination)+";";
		}else if(command.contentEquals("extract_zip")){
			// Extraction does not use the shell or remount; the return keeps RunCommandTask from
			// starting with an empty command.
			new ZipExtractorTask().execute(item.fullPath, destination);
			return;
		}else{
			Log.e("ExecuteCommand", "Unknown Command:"+command+" src:"+item.fullPath+" dst:"+destination+" force/overwrite:"+overwrite);
		}
		new RunCommandTask().execute(command, cmd, isSystem, isPreload);
	}
	
	/**
	 * The mode string is inserted unquoted, so "755" yields chmod 755 on the quoted full path. The
	 * remount flags come from the item's folder.
	 */
	public void setPermission(String permissions){
		boolean isSystem = item.path.startsWith("/system");
		boolean isPreload = item.path.startsWith("/preload");
		String cmd = "/system/bin/chmod "+permissions+" "+shellQuote(item.fullPath)+";";
		Log.d("ExecuteCommand", "EXECUTE cmd:chmod system:"+isSystem+" shell:"+cmd);
		new RunCommandTask().execute("chmod", cmd, isSystem, isPreload);
	}
	
	/**
	 * The arguments must be the command label, the shell string and the two remount flags, as
	 * String, String, Boolean, Boolean. The casts in doInBackground fail on anything else.
	 */
	private class RunCommandTask extends AsyncTask<Object, Void, Bundle> {
		String cmd;
		Bundle out;
		ProgressDialog dialog;
		boolean isSystem;
		boolean isPreload;
		String command;
		
		public RunCommandTask(){
			this.isSystem = false;
			this.isPreload = false;
			// The progress dialog is shown in the constructor, which runs on the UI thread before
			// execute, and is dismissed in onPostExecute.
			this.dialog = ProgressDialog.show(context, "", "Please wait...", true, true);
		}

	    protected Bundle doInBackground(Object... in) {
	    	command = (String)in[0];
	    	cmd = (String)in[1];
	    	isSystem = (Boolean)in[2];
	    	isPreload = (Boolean)in[3];
	    	// /system is tried first. If its remount fails and isPreload is true, /preload is
	    	// tried next. If no remount succeeds, the command never runs. After a run, the mount
	    	// is set back to read-only.
	    	if(isSystem || isPreload){
	    		if(isSystem && MyUtils.remount("/system", "rw")){
	    			out = MyUtils.suResult(cmd);
	    			MyUtils.remount("/system", "ro");
	    		}else if(isPreload && MyUtils.remount("/preload", "rw")){
	    			out = MyUtils.suResult(cmd);
	    			MyUtils.remount("/preload", "ro");
	    		}else{
	    			// The failure bundle uses the same keys, success, out and error, that
	    			// onPostExecute reads from suResult's result.
	    			ArrayList<String> error = new ArrayList<String>();
	    			error.add("Remount Failed!");
	    			out = new Bundle();
					out.putBoolean("success", false);
					out.putStringArrayList("out", new ArrayList<String>());
					out.putStringArrayList("error", error);
	    		}
	    	}else{
	    		out = MyUtils.suResult(cmd);
	    	}
	    	return out;
	    }

	    protected void onPostExecute(Bundle result) {
	    	dialog.dismiss();
			if(!result.getBoolean("success")){
				String err = "";
				ArrayList<String> error = result.getStringArrayList("error");
				// Each error line is followed by a newline, so two lines show as two rows under
				// the heading.
				for(String er : error){
					err += er + "\n";
				}
				AlertDialog dialog = new AlertDialog.Builder(context).create();
			    dialog.setCancelable(false);
				dialog.setTitle("ERROR!");
				dialog.setMessage("Command "+command+" failed!\n"+err);
		        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		            }
		        });
		        dialog.show();
			}else{
				Log.d("RootBrowserExecute", "OUT: "+result.getStringArrayList("out").toArray(new String[0]));
				// Only success reloads the listing, so the new, moved or deleted entry shows up.
				context.reload();
			}
		}
	}
	
	/**
	 * Arguments are the archive path and the target folder. A false result shows an error dialog,
	 * and success does not reload the listing.
	 */
	private class ZipExtractorTask extends AsyncTask<Object, Void, Boolean> {
		ProgressDialog dialog;
		
		public ZipExtractorTask(){
			this.dialog = ProgressDialog.show(context, "", "Extracting zip...", true, true);
		}

	    protected Boolean doInBackground(Object... in) {
	    	return MyUtils.extractZip((String)in[0], (String)in[1]);
	    }

	    protected void onPostExecute(Boolean result) {
	    	dialog.dismiss();
	    	if(!result) new AlertDialog.Builder(context).setTitle("ERROR!").setMessage("Extract Zip Error!").setPositiveButton(R.string.ok, null).show();
		}
	}
	
	private class CheckDestinationTask extends AsyncTask<Object, Void, Boolean> {
		private String command;
		private String destination;
		
	    /**
	     * The command and destination are stored in fields so that onPostExecute can pass them on.
	     */
	    protected Boolean doInBackground(Object... in) {
	    	command =(String)in[0];
	    	destination = (String)in[1];
	    	boolean exists = false;
	    	// Paths under primary external storage are checked with File.exists in the app's own
	    	// process. All other paths are tested through su with the quoted path.
	    	if(destination.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())){
	    		File check = new File(destination);
	    		return check.exists();
	    	}else {
	    		String res = MyUtils.su("if [ -e "+shellQuote(destination)+" ]; then echo \"true\"; else echo \"false\"; fi;");
	    		// Output other than exactly "true" or "false" is logged and counts as not
	    		// existing, so the command still goes ahead.
	    		if(res.contentEquals("true")){
	    			exists = true;
	    		}else if(res.contentEquals("false")){
	    			exists = false;
	    		}else{
	    			Log.e("CheckDestinationTask", "result:"+res);
	    		}
	    	}
	    	return exists;
	    }

	    protected void onPostExecute(Boolean result) {
	    	// An existing target leads to the rename, cancel or overwrite prompt; a free one runs
	    	// the command at once without overwrite.
	    	if(result){
	    		handleExists(command, destination);
	    	}else{
	    		executeCommand(command, destination, false);
	    	}
		}
	}
}
