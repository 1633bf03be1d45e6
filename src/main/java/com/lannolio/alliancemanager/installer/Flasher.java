/*
 * Turns a file path plus a type string into an install action on a rooted device. Most actions
 * build one shell command, sometimes one that writes CWM (extendedcommand) and TWRP
 * (openrecoveryscript) scripts under /cache/recovery, and pass it to an AsyncTask that runs it
 * through MyUtils.su. Choices such as the APK destination, wiping, romconfig options and preflash
 * items are asked in AlertDialogs, and each button carries the flow on to the next step. Progress
 * goes out as broadcasts. When an Installer is set, every finished or skipped item calls
 * installer.passNextJob(path) so its queue moves on, and reboot commands are left out. With no
 * installer, most flashing commands end with a reboot.
 */
package com.lannolio.alliancemanager.installer;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.tools.DeviceSupport;
import com.lannolio.alliancemanager.tools.MyUtils;
import com.lannolio.alliancemanager.tools.RomConfigOption;
import com.lannolio.alliancemanager.tools.RomConfigOptions;
import com.lannolio.alliancemanager.tools.RomConfigPreflash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class Flasher {
	/**
	 * Type keys compared by dispatch with contentEquals, so matching is exact and case-sensitive.
	 */
	public static final String TYPE_MODEM = "modem";
	public static final String TYPE_KERNEL = "kernel";
	public static final String TYPE_RECOVERY = "recovery";
	public static final String TYPE_JAR = "jar";
	public static final String TYPE_APK = "apk";
	public static final String TYPE_TAR = "tar";
	public static final String TYPE_CWM = "cwm";
	public static final String TYPE_SOUND= "sound";
	public static final String TYPE_WALLPAPER= "wallpaper";
	public static final String TYPE_BOOTANIMATION= "bootanimation";
	public static final String TYPE_VISUAL = "visual";
	public static final String TYPE_VISUAL_FOLDER = "visualfolder";
	public static final String TYPE_VISUAL_INSTALLER = "visualinstaller";
	private Context context;
	private DeviceSupport deviceSupport;
	/**
	 * Read once at construction. Later code strips this prefix from absolute paths to get
	 * SD-relative paths for recovery scripts.
	 */
	private String internalSDpath = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Comes from the "device" shared preferences under "externalSD" and is "" when unset, which is
	 * why users check length() before startsWith.
	 */
	private String externalSDpath;
	/**
	 * Null means standalone mode: commands append their own reboot and passNextJob is never
	 * called. Non-null means queue mode, where each item reports back here when it ends.
	 */
	Installer installer;

	public Flasher(Context context) {
		this.context = context;
		deviceSupport = new DeviceSupport(context);
		// Loaded only here, so a change to the stored external SD path after construction is not
		// seen by this instance.
		externalSDpath = context.getSharedPreferences("device", Context.MODE_PRIVATE).getString("externalSD", "");
	}

	/**
	 * Passes only the command, so CommandRunnerTask posts no label and keeps no file to pass to
	 * the installer. Mount placeholders in the command are still filled.
	 */
	public void runCommand(String command){
		CommandRunnerTask frt = new CommandRunnerTask();
		String[] params = new String[]{command };
		frt.execute(params);
	}


	/**
	 * Routes a file to its installer by type. A type that matches none of the branches posts only
	 * the debug line: no task runs and nothing is passed to the installer here.
	 */
	public void dispatch(String type,String path){
		post(Installer.STATUS_DEBUG, "Dispatching: "+type+" "+ new File(path).getName());
		if(type.contentEquals(TYPE_WALLPAPER)){
			installWallpaper(path);
		}else if(type.contentEquals(TYPE_VISUAL_FOLDER)){
			installVisualFolder(path);
		}else if(type.contentEquals(TYPE_VISUAL)){
			installVisual(path);
		}else if(type.contentEquals(TYPE_RECOVERY)){
			installRecovery(path);
		}else if(type.contentEquals(TYPE_KERNEL)){
			installKernel(path);
		}else if(type.contentEquals(TYPE_MODEM)){
			installModem(path);
		}else if(type.contentEquals(TYPE_TAR)){
			installTar(path);
		}else if(type.contentEquals(TYPE_CWM)){
			installCwm(path);
		}else if(type.contentEquals(TYPE_APK)){
			installApk(path);
		}else if(type.contentEquals(TYPE_SOUND)){
			installSound(path);
		}else if(type.contentEquals(TYPE_BOOTANIMATION)){
			installBootanimation(path);
		}else if(type.contentEquals(TYPE_VISUAL_INSTALLER)){
			installVisualZip(path);
		}else if(type.contentEquals(TYPE_JAR)){
			installFrameworkJar(path);
		}
	}

	/**
	 * Replaces the boot sound with an empty file: rm, then touch at the same path. The extension
	 * is wav when MyUtils.isRfs and ogg otherwise. With only two params, RemountRunnerTask keeps
	 * no file and so does not advance a queue.
	 */
	public void deleteSound(){
		String ext = "ogg";
		if(MyUtils.isRfs) ext = "wav";
		String command = "rm /system/etc/PowerOn." + ext + " && touch /system/etc/PowerOn." + ext;
		RemountRunnerTask frt = new RemountRunnerTask();
		String[] params = new String[]{command , "Removing Boot Sound..."};
		frt.execute(params);
	}

	public void uninstallUserApk(String path){
		File f = new File(path);
		Intent intent = new Intent(Intent.ACTION_DELETE);
		// FLAG_ACTIVITY_NEW_TASK lets the activity start even when context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Diagnostic only: it logs every activity that can handle an APK view intent for this file and
	 * changes nothing.
	 */
	public void whatCanInstallApk(String apk){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(apk)),  "application/vnd.android.package-archive");

		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
		for(ResolveInfo info : activities){
			Log.i("PackageChecker", "Result: "+info.activityInfo.packageName + " / " + info.activityInfo.name);
		}

	}
	/**
	 * Asks where the APK goes. System goes to /system/app, User opens the package installer, and
	 * Framework goes to /system/framework. The dialog is not cancelable, so the flow only carries
	 * on through one of the three buttons. Any exception while building or showing it is swallowed
	 * with no message.
	 */
	private void installApk(final String path){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(false);
			builder.setMessage("Where do you want to install this application?");
			builder.setNeutralButton("System", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					installSystemApk(path);
				}
			})
					.setPositiveButton("User", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							installUserApk(path);
						}
					})

					.setNegativeButton("Framework", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							installFrameworkApk(path);
						}
					});

			AlertDialog dia = builder.create();
			dia.show();
		}catch(Exception e){

		}
	}


	/**
	 * Stages a theme zip for recovery. The zip goes to /cache/recovery/theme.zip, and the helper
	 * binaries and busybox are copied next to it and made executable (0755) so recovery can run
	 * them. Scripts are then written for both CWM and TWRP, so whichever recovery boots finds its
	 * own. The first echo into each script uses ">", which overwrites any script already there.
	 * {system-fs}, {system-dev} and the preload tokens are left for CommandRunnerTask to fill from
	 * the live mount table.
	 */
	private void installVisual(final String path){
		String visual_method = "run_program(\"/cache/recovery/theme-from-zip\", \"/cache/recovery/theme.zip\", \"/tmp/theme\");";

		String command;
		command = MyUtils.BB + " cp " + shellQuote(path) + " /cache/recovery/theme.zip";
		command += " && " + MyUtils.BB + " cp " + MyUtils.BIN_FOLDER + "/theme-from-zip /cache/recovery/theme-from-zip";
		command += " && " + MyUtils.BB + " cp " + MyUtils.BIN_FOLDER + "/theme-from-folder /cache/recovery/theme-from-folder";


		command += " && " + MyUtils.BB + " cp " + MyUtils.BIN_FOLDER + "/zip /cache/recovery/zip";
		command += " && " + MyUtils.BB + " cp " + MyUtils.BIN_FOLDER + "/zipalign /cache/recovery/zipalign";
		command += " && " + MyUtils.BB + " cp " + MyUtils.BB + " /cache/recovery/busybox";
		command += " && chmod 0755 /cache/recovery/theme-from-zip";
		command += " && chmod 0755 /cache/recovery/theme-from-folder";
		command += " && chmod 0755 /cache/recovery/zip";
		command += " && chmod 0755 /cache/recovery/zipalign";
		command += " && chmod 0755 /cache/recovery/busybox";



		command += " && echo 'ui_print(\"Installing Visual ZIP\");' > /cache/recovery/extendedcommand";
		File preload = new File("/preload");
		// Appended with no " && " of its own, because CommandRunnerTask swaps it for text that
		// starts with " && ", or for "" when /preload is not mounted.
		if(preload != null && preload.exists()) command += "{cwm-preload}";
		command += " && echo '" + MyUtils.getCwmMountString("/system","{system-fs}","{system-dev}") + "' >> /cache/recovery/extendedcommand";
		command += " && echo '" + visual_method + "' >> /cache/recovery/extendedcommand";
		// The last CWM step deletes /cache/recovery, clearing the staged theme and helper binaries
		// after use.
		command += " && echo 'run_program(\"/cache/recovery/busybox\", \"rm\", \"-r\", \"/cache/recovery\");' >> /cache/recovery/extendedcommand";

		command += " && echo 'print Installing Visual ZIP' > /cache/recovery/openrecoveryscript";

		if(preload != null && preload.exists()) command += "{twrp-preload}";
		command += " && echo 'mount /system' >> /cache/recovery/openrecoveryscript";
		command += " && echo 'cmd /cache/recovery/theme-from-zip /cache/recovery/theme.zip /tmp/theme' >> /cache/recovery/openrecoveryscript";
		command += " && echo 'wipe cache' >> /cache/recovery/openrecoveryscript";

		// Only standalone mode reboots here. In queue mode the installer decides when to reboot.
		if (installer == null) command+=(" && echo '' > /cache/recovery/boot && reboot recovery");

		CommandRunnerTask frt = new CommandRunnerTask();
		// The third element is the source path. CommandRunnerTask hands it to passNextJob when it
		// finishes.
		String[] params = new String[]{command,"Flashing Visual " + new File(path).getName() + " ...", path};
		frt.execute(params);
	}

	/**
	 * Same flow as installVisual, but it copies a theme folder recursively to
	 * /cache/recovery/theme and uses theme-from-folder, so theme-from-zip is not staged. Both
	 * scripts are again started with ">", replacing earlier content.
	 */
	private void installVisualFolder(final String path){
		String visual_method = "run_program(\"/cache/recovery/theme-from-folder\", \"/cache/recovery/theme\");";

		String command;
		command = MyUtils.BB + " cp -r " + shellQuote(path) + " /cache/recovery/theme";
		command += " && " + MyUtils.BB + " cp " + MyUtils.BIN_FOLDER + "/theme-from-folder /cache/recovery/theme-from-folder";

		command += " && " + MyUtils.BB + " cp " + MyUtils.BIN_FOLDER + "/zip /cache/recovery/zip";
		command += " && " + MyUtils.BB + " cp " + MyUtils.BIN_FOLDER + "/zipalign /cache/recovery/zipalign";
		command += " && " + MyUtils.BB + " cp " + MyUtils.BB + " /cache/recovery/busybox";
		command += " && chmod 0755 /cache/recovery/theme-from-folder";
		command += " && chmod 0755 /cache/recovery/zip";
		command += " && chmod 0755 /cache/recovery/zipalign";
		command += " && chmod 0755 /cache/recovery/busybox";


		command += " && echo 'ui_print(\"Installing Visual Folder\");' > /cache/recovery/extendedcommand";
		File preload = new File("/preload");
		if(preload != null && preload.exists()) command += "{cwm-preload}";
		command += " && echo '" + MyUtils.getCwmMountString("/system","{system-fs}","{system-dev}") + "' >> /cache/recovery/extendedcommand";
		command += " && echo '" + visual_method + "' >> /cache/recovery/extendedcommand";
		command += " && echo 'run_program(\"/cache/recovery/busybox\", \"rm\", \"-r\", \"/cache/recovery\");' >> /cache/recovery/extendedcommand";


		command += " && echo 'print Installing Visual Folder' > /cache/recovery/openrecoveryscript";
		if(preload != null && preload.exists()) command += "{twrp-preload}";
		command += " && echo 'mount /system' >> /cache/recovery/openrecoveryscript";
		command += " && echo 'cmd /cache/recovery/theme-from-folder /cache/recovery/theme' >> /cache/recovery/openrecoveryscript";
		command += " && echo 'wipe cache' >> /cache/recovery/openrecoveryscript";

		if (installer == null) command+=(" && echo '' > /cache/recovery/boot && reboot recovery");


		CommandRunnerTask frt = new CommandRunnerTask();
		String[] params = new String[]{command,"Flashing Visual " + new File(path).getName() + " ...", path};
		frt.execute(params);
	}

	public void deleteBootanimation(){
		String aniPath = "/system/media/bootanimation.zip";
		// The second rm runs only if the first succeeds, because the parts are joined with &&.
		String commandBA = "rm " + aniPath +" && rm /data/local/bootanimation.zip";
		RemountRunnerTask frt = new RemountRunnerTask();
		String[] params = new String[]{commandBA , "Deleting Bootanimation..."};
		frt.execute(params);
	}

	/**
	 * Queues a CWM nandroid backup and always reboots into recovery, even in queue mode. The path
	 * is made SD-relative by stripping internalSDpath, or externalSDpath when the path starts with
	 * it. The edify script tries /sdcard first and falls back to /emmc.
	 */
	public void nandroidBackup(String path){
		// Assumes path is at least as long as internalSDpath; a shorter path makes substring
		// throw.
		String relpath = path.substring(internalSDpath.length()); 
		if(externalSDpath.length()>0){
			if(path.startsWith(externalSDpath)) relpath = path.substring(externalSDpath.length());
		}
		String script = "ifelse(backup_rom(\"/sdcard/"+ relpath+"\"),ui_print(\"Backup Successful\"),ifelse(backup_rom(\"/emmc/"+ relpath+"\"),ui_print(\"Backup Successful\"),ui_print(\"Backup Unsuccessful\")));";
		// mkdir -p and chmod 0777 make sure /cache/recovery exists and is writable before the
		// script and the boot marker are written.
		String command = MyUtils.BB + " mkdir -p /cache/recovery && chmod 0777 /cache/recovery && echo '" + script + "' > /cache/recovery/extendedcommand && echo '' > /cache/recovery/boot && reboot recovery";
		CommandRunnerTask frt = new CommandRunnerTask();
		frt.execute(new String[]{command});
	}

	/**
	 * Same flow as nandroidBackup, calling restore_rom. For example, with internalSDpath
	 * "/mnt/sdcard" and path "/mnt/sdcard/clockworkmod/backup/b1", the first try is
	 * restore_rom("/sdcard/clockworkmod/backup/b1"...). options is inserted right after the quoted
	 * path inside the call, so it must be empty or start with its own separator.
	 */
	public void nandroidRestore(String path,String options){
		String relpath = path.substring(internalSDpath.length()); 
		if(externalSDpath.length()>0){
			if(path.startsWith(externalSDpath)) relpath = path.substring(externalSDpath.length());
		}
		String script = "ifelse(restore_rom(\"/sdcard"+ relpath+"\""+options+"),ui_print(\"Restore Successful\"),ifelse(restore_rom(\"/emmc"+ relpath+"\""+options+"),ui_print(\"Restore Successful\"),ui_print(\"Restore Unsuccessful\")));";
		String command = MyUtils.BB + " mkdir -p /cache/recovery && chmod 0777 /cache/recovery && echo '" + script + "' > /cache/recovery/extendedcommand && echo '' > /cache/recovery/boot && reboot recovery";
		CommandRunnerTask frt = new CommandRunnerTask();
		frt.execute(new String[]{command});
	}

	/**
	 * Writes one TWRP "backup" line, with options and path inserted as given. ">" replaces any
	 * existing openrecoveryscript, and the device then reboots into recovery.
	 */
	public void twrpBackup(String path,String options){
		String command = "backup "+ options+" " + path;
		CommandRunnerTask frt = new CommandRunnerTask();
		frt.execute(new String[]{MyUtils.BB + " mkdir -p /cache/recovery && chmod 0777 /cache/recovery && echo '" + command + "' > /cache/recovery/openrecoveryscript && echo '' > /cache/recovery/boot && reboot recovery"});
	}

	public void twrpRestore(String path,String options){
		// The +1 also drops the slash after the prefix. With internalSDpath "/sdcard" and path
		// "/sdcard/TWRP/b1", script is "TWRP/b1".
		String script = path.substring(internalSDpath.length()+1); 
		if(externalSDpath.length()>0){
			if(path.startsWith(externalSDpath)) script = path.substring(externalSDpath.length()+1);
		}
		script = "restore "+  script+" "+options;
		CommandRunnerTask frt = new CommandRunnerTask();
		frt.execute(new String[]{MyUtils.BB + " mkdir -p /cache/recovery && chmod 0777 /cache/recovery && echo '" + script + "' > /cache/recovery/openrecoveryscript && echo '' > /cache/recovery/boot && reboot recovery"});
	}

	/**
	 * Only acts in queue mode with a known path. It posts a warning and advances the installer
	 * without installing anything.
	 */
	private void skipFile(String path){
		if (installer != null && path!=null){
			post(Installer.STATUS_WARN, "Installation of "+ new File(path).getName()+ " Skipped!");
			installer.passNextJob(path);
		}
	}
	
	
	
	
	/**
	 * Looks for romconfig.xml in the zip and copies it out one byte at a time. If the entry is
	 * absent, getEntry returns null and the next call throws. That exception, an empty entry, or
	 * any read error leaves romConfigLocation null, and the flow falls back to the plain wipe
	 * dialog.
	 */
	private void installCwm(final String path){
		String romConfigLocation = null;
		try {
			ZipFile theZip = new ZipFile(path);
			ZipEntry theEntry = theZip.getEntry("romconfig.xml");
			romConfigLocation = context.getCacheDir().getAbsolutePath() + theEntry.getName();
			if(theEntry.getSize() > 0){
				Log.w("ConfigCheck", "" + theEntry.toString());
				InputStream zin = theZip.getInputStream(theEntry);
				FileOutputStream fout = new FileOutputStream(romConfigLocation);
				for (int c = zin.read(); c != -1; c = zin.read()) {
					fout.write(c);
				}
				zin.close();
				fout.close();
			}else   romConfigLocation = null;
		} catch (Exception e) {
			romConfigLocation = null;
			e.printStackTrace();
		}

		// A config file that was extracted and can be read drives the option and preflash dialogs.
		// In every other case only the wipe question is asked.
		if(romConfigLocation != null){
			File romconfig = new File(romConfigLocation);
			if(romconfig != null && romconfig.exists() && romconfig.canRead()){
				configureCWMFlash(romconfig,path);
			}else configureCWMFlash(path);
		}else configureCWMFlash(path);

	}
	/**
	 * Lists each preflash item, all unchecked. On Flash, the checked items are preflashed before
	 * the zip install. If none are checked the zip is installed directly, and the wipe choice made
	 * earlier is kept in both cases. Cancel skips the file in queue mode.
	 */
	public void configureCWMPreflash(RomConfigOptions config, final String path,boolean wipe){
		final boolean runWipe = wipe;
		final List<RomConfigPreflash> preflash = config.getPreflash();
		final int count = preflash.size();
		CharSequence options[] = new CharSequence[count];
		boolean[] checkedOptions = new boolean[count];

		for (int i = 0; i < count; i ++) {
			RomConfigPreflash item = preflash.get(i);
			options[i] = item.getLabel();
			checkedOptions[i] = false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(config.getName() + " - Preflash");
		builder.setMultiChoiceItems(options, checkedOptions, new DialogInterface.OnMultiChoiceClickListener() {
			// Left empty on purpose: the ListView keeps the checked state, and Flash reads it from
			// there.
			public void onClick(DialogInterface dialog, int item, boolean isChecked) {

			}
		}).setPositiveButton("Flash", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				AlertDialog alert = (AlertDialog) dialog;
				ListView lst = alert.getListView();
				SparseBooleanArray selectedOptions = lst.getCheckedItemPositions();
				List<RomConfigPreflash> temp = new ArrayList<RomConfigPreflash>();
				// Position i matches preflash.get(i) because the labels were built from the list
				// in the same order.
				for (int i = 0; i < count; i ++) {
					if(selectedOptions.get(i)){
						temp.add(preflash.get(i));
					}
				}
				if(temp.size() > 0) preflashCWMZip(path, runWipe, temp);
				else installCwmZip(path,runWipe);
				dialog.cancel();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				skipFile(path);
				dialog.cancel();
			}
		});

		AlertDialog dia = builder.create();
		dia.show();
	}

	/**
	 * Recreates an empty cache/preflash folder for the extracted images. If the folder cannot be
	 * made usable, preflash is dropped with an error and the zip is installed directly.
	 */
	public void preflashCWMZip(String zipFile,boolean wipe,List<RomConfigPreflash> items){
		final File tmpFolder = new File(context.getCacheDir(), "preflash");
		if(tmpFolder.exists()){
			MyUtils.deleteRecursive(tmpFolder);
		}
		tmpFolder.mkdirs();

		if (tmpFolder.exists() && tmpFolder.isDirectory() && tmpFolder.canWrite()) {
			PreflashCWMTask frt = new PreflashCWMTask(zipFile,wipe,tmpFolder,items);
			frt.execute();
		}else{
			post(Installer.STATUS_ERROR, "Can not properly create the preflash folder");
			installCwmZip(zipFile,wipe );
		}
	}

	/**
	 * Writes the chosen images straight to their block devices off the UI thread. It then calls
	 * installCwmZip in onPostExecute, so the recovery script is only queued after every preflash
	 * write has run.
	 */
	public class PreflashCWMTask extends AsyncTask<Void,String,Void>{

		private String zipFile;
		private boolean runWipe;
		private List<RomConfigPreflash> preflash;
		private File extractDir;

		public PreflashCWMTask(String zipFile,boolean wipe,File extractDir,List<RomConfigPreflash> items){
			this.zipFile = zipFile;
			this.runWipe = wipe;
			this.preflash = items;
			this.extractDir = extractDir;
		}

		@Override
		protected Void doInBackground(Void... params) {
			int pl = preflash.size();
			for(int i=0;i<pl;i++){
				RomConfigPreflash item = preflash.get(i);
				String zipItem = item.getKey();
				String device = item.getDevice();
				if(zipItem != null && device != null){
					String filename = new File(zipItem).getName();
					String dstFile = new File(extractDir,filename).getAbsolutePath();
					if(MyUtils.extractZipItem(zipFile, zipItem, dstFile)){
						publishProgress("PreFlashing " + filename + "...");
						// The device is first filled from /dev/zero, which runs until the device
						// is full, and only then written with the image.
						MyUtils.su("dd if=/dev/zero of=" + shellQuote(device));
						MyUtils.su("dd if=" + shellQuote(dstFile)  + " of=" + shellQuote(device) );
						publishProgress("PreFlashing " + filename + " complete.");
					}else publishProgress("[ERROR] Could not extract " + zipItem + " for preflash!");
				}
			}
			return null;
		}
		protected void onProgressUpdate(String... values) {
			if(values.length >= 1) post(Installer.STATUS_DEBUG, values[0]);
		}


		protected void onPostExecute(Void result) {
			installCwmZip(zipFile,runWipe);
		}
	}

	/**
	 * Builds a checklist where row 0 is the wipe option and row i+1 is property i. Each property
	 * is a marker file under internalSDpath/config.getPath(): a row starts checked when its file
	 * exists, or when it is missing if getReverse() is set. On Flash the marker files are created
	 * or deleted to match the rows, and then the preflash or install step follows.
	 */
	public void configureCWMOptions(RomConfigOptions config, final String path){
		final List<RomConfigOption> options = config.getProperties();
		final int count = options.size();
		CharSequence fileOptions[] = new CharSequence[count + 1];
		String outPath = config.getPath();
		// Dropping the leading slash makes the config path act as relative under internal storage.
		// For example, "/romopts" becomes internalSDpath/romopts.
		if(outPath.startsWith("/")) outPath = outPath.substring(1);
		File outPathFile = new File(internalSDpath, outPath);
		outPathFile.mkdirs();
		final String outputPath = outPathFile.getAbsolutePath();
		boolean[] checkedOptions = new boolean[count + 1];
		fileOptions[0] = "Wipe Data/Factory Restore";
		checkedOptions[0] = false;
		for (int i = 0; i < count; i ++) {
			RomConfigOption item = options.get(i);
			File outFile = new File(outputPath, item.getKey());
			fileOptions[i + 1] = item.getLabel();
			// Example: for a reverse option whose file is missing, checked = !false = true.
			checkedOptions[i + 1] = item.getReverse() ? !outFile.exists(): outFile.exists();
		}


		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(config.getName());
		builder.setMultiChoiceItems(fileOptions, checkedOptions, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int item, boolean isChecked) {

			}
		}).setPositiveButton("Flash", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				AlertDialog alert = (AlertDialog) dialog;
				ListView lst = alert.getListView();
				SparseBooleanArray selectedOptions = lst.getCheckedItemPositions();
				boolean runWipe = false;
				for (int i = 0; i < fileOptions.length; i ++) {
					if(i > 0){
						File outFile = new File(outputPath, options.get(i - 1).getKey());
						// should is true when the selection differs from reverse. A normal checked
						// row gives true, so its file is created. An unchecked reverse row also
						// gives true, while a checked reverse row gives false, so its file is
						// removed.
						boolean should = 
								options.get(i - 1).getReverse() && !selectedOptions.get(i) ||
								!options.get(i - 1).getReverse() && selectedOptions.get(i);
						if( should && !outFile.exists()){
							try {
								outFile.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}else if(!should && outFile.exists()){
							try {
								outFile.delete();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}else if(i == 0 && selectedOptions.get(i)){
						runWipe = true;
					}
				}

				List<RomConfigPreflash> preflash = config.getPreflash();
				if(preflash != null && preflash.size() > 0) configureCWMPreflash(config,path,runWipe);
				else installCwmZip(path,runWipe);
				dialog.cancel();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				skipFile(path);
				dialog.cancel();
			}
		});

		AlertDialog dia2 = builder.create();
		dia2.show();
	}

	/**
	 * Reads the config with Simple XML. Non-empty properties open the options dialog. Otherwise,
	 * non-empty preflash asks only about wiping and then opens the preflash dialog. Otherwise the
	 * plain wipe dialog is shown. A parse failure posts a warning and falls back to the plain
	 * dialog.
	 */
	public void configureCWMFlash(File configFile,final String path){
		try{
			Serializer serializer = new Persister();
			final RomConfigOptions config = serializer.read(RomConfigOptions.class, configFile);
			final List<RomConfigOption> options = config.getProperties();
			final List<RomConfigPreflash> preflash = config.getPreflash();
			if(options != null && options.size() > 0){
				configureCWMOptions(config,path);
			}else if(preflash != null && preflash.size() > 0){

				final int count = 1;
				CharSequence wipeOptions[] = new CharSequence[count];
				boolean[] checkedOptions = new boolean[count];
				wipeOptions[0] = "Wipe Data/Factory Restore";
				checkedOptions[0] = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Do you want to wipe?" );
				builder.setMultiChoiceItems(wipeOptions, checkedOptions, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int item, boolean isChecked) {

					}
				}).setPositiveButton("Flash", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AlertDialog alert = (AlertDialog) dialog;
						ListView lst = alert.getListView();
						SparseBooleanArray selectedOptions = lst.getCheckedItemPositions();
						// SparseBooleanArray.get returns false for a row never touched, so an
						// untouched box means no wipe.
						boolean runWipe = selectedOptions.get(0);

						configureCWMPreflash(config,path,runWipe);
						dialog.cancel();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						skipFile(path);
						dialog.cancel();
					}
				});

				AlertDialog dia = builder.create();
				dia.show();
			}else {
				configureCWMFlash(path);
			}
		}catch(Exception e){
			e.printStackTrace();
			post(Installer.STATUS_WARN, "Error reading romconfig.xml" );
			configureCWMFlash(path);
		}
	}

	/**
	 * Plain path with no romconfig: asks only about wiping, then queues the zip install. Cancel
	 * skips the file in queue mode.
	 */
	public void configureCWMFlash(final String path){
		final int count = 1;
		CharSequence options[] = new CharSequence[count];
		boolean[] checkedOptions = new boolean[count];
		options[0] = "Wipe Data/Factory Restore";
		checkedOptions[0] = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Do you want to wipe?" );
		builder.setMultiChoiceItems(options, checkedOptions, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int item, boolean isChecked) {

			}
		}).setPositiveButton("Flash", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				AlertDialog alert = (AlertDialog) dialog;
				ListView lst = alert.getListView();
				SparseBooleanArray selectedOptions = lst.getCheckedItemPositions();
				boolean runWipe = selectedOptions.get(0);
				installCwmZip(path,runWipe);
				dialog.cancel();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				skipFile(path);
				dialog.cancel();
			}
		});

		AlertDialog dia = builder.create();
		dia.show();
	}



	/**
	 * Writes the sound over /system/etc/PowerOn.ogg, or .wav when MyUtils.isRfs, and sets mode
	 * 644, all under a /system remount.
	 */
	private void installSound(String path){
		String ext = "ogg";
		if(MyUtils.isRfs) ext = "wav";
		String command = "cat " + shellQuote(path) + " > /system/etc/PowerOn." + ext + " && chmod 644 /system/etc/PowerOn." + ext;
		RemountRunnerTask frt = new RemountRunnerTask();
		String[] params = new String[]{command , "Installing Boot Sound " + new File(path).getName() + " ...", path};
		frt.execute(params);
	}

	/**
	 * Shows the image in a preview dialog. Set Wallpaper runs WallpaperInstallerTask, which
	 * advances the queue when it finishes. Cancel advances the queue right away without setting
	 * anything.
	 */
	private void installWallpaper(final String path){
		LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.wallpaper_dialog,
				null);
		ImageView image = (ImageView) layout.findViewById(R.id.imageView1);
		image.setImageDrawable(Drawable.createFromPath(path));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		final AlertDialog alert = builder.create();

		alert.setButton(DialogInterface.BUTTON_POSITIVE, "Set Wallpaper", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				WallpaperInstallerTask frt = new WallpaperInstallerTask();
				String[] params = new String[]{path};
				frt.execute(params);
			}
		});

		alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(installer != null) installer.passNextJob(path);
				alert.dismiss();	

			}
		});

		alert.show();
	}

	private void installBootanimation(String path){
		String aniPath = "/system/media/bootanimation.zip";
		// The /data/local copy is removed only after the new file has been written and chmodded,
		// because each step is joined with &&.
		String commandBA = "cat " + shellQuote(path) + " > " + aniPath + 
				" && chmod 0644 " + aniPath + " && rm /data/local/bootanimation.zip";
		RemountRunnerTask frt = new RemountRunnerTask();
		String[] params = new String[]{commandBA , "Installing Bootanimation " + new File(path).getName() + " ...", path};
		frt.execute(params);
	}
	/**
	 * Sends the APK to the platform package installer activity by its explicit class name. The
	 * queue advances as soon as the activity starts, not when the user finishes installing.
	 */
	public void installUserApk(final String path){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)),  "application/vnd.android.package-archive");
		intent.setClassName("com.android.packageinstaller","com.android.packageinstaller.PackageInstallerActivity" );
		context.startActivity(intent);
		if (installer != null) installer.passNextJob(path);
	}

	/**
	 * Copies every file sharing the APK's base name, whatever its extension, into /system, sets
	 * 0644, then moves them to /system/app. For example, "/sdcard/a/Foo.apk" gives cp -f
	 * '/sdcard/a/Foo'.* /system/, so Foo.apk and Foo.odex go together. The quote closes before
	 * ".*" so the shell can expand the glob. replace removes every ".apk" in the path, not only
	 * the final one.
	 */
	public void installSystemApk(String path){
		File f = new File(path);
		String cmdMove = MyUtils.BB + " cp -f " + shellQuote(path.replace(".apk", "")) + ".* /system/";
		cmdMove += " && chmod 0644 /system/" + shellQuote(f.getName().replace(".apk", "")) + ".*";
		cmdMove += " && " + MyUtils.BB +" mv /system/" + shellQuote(f.getName().replace(".apk", "")) + ".* /system/app/";
		RemountRunnerTask frt = new RemountRunnerTask();
		String[] params = new String[]{cmdMove , "Installing System Apk " + f.getName() + "...", f.getAbsolutePath()};
		frt.execute(params);
	}

	/**
	 * Same staging as installSystemApk, but the final move is into /system/framework.
	 */
	public void installFrameworkApk(String path){
		File f = new File(path);
		String cmdMove = MyUtils.BB + " cp -f " + shellQuote(path.replace(".apk", "")) + ".* /system/";
		cmdMove += " && chmod 0644 /system/" + shellQuote(f.getName().replace(".apk", "")) + ".*";
		cmdMove += " && " + MyUtils.BB + " mv /system/" + shellQuote(f.getName().replace(".apk", "")) + ".* /system/framework/";
		RemountRunnerTask frt = new RemountRunnerTask();
		String[] params = new String[]{cmdMove , "Installing Framework Apk " + f.getName() + "...", f.getAbsolutePath()};
		frt.execute(params);
	}
	/**
	 * Same as installFrameworkApk, using the ".jar" base name, so sibling files with other
	 * extensions move with the jar.
	 */
	public void installFrameworkJar(String path){
		File f = new File(path);
		String cmdMove = MyUtils.BB + " cp -f " + shellQuote(path.replace(".jar", "")) + ".* /system/";
		cmdMove += " && chmod 0644 /system/" + shellQuote(f.getName().replace(".jar", "")) + ".*";
		cmdMove += " && " + MyUtils.BB + " mv /system/" + shellQuote(f.getName().replace(".jar", "")) + ".* /system/framework/";
		RemountRunnerTask frt = new RemountRunnerTask();
		String[] params = new String[]{cmdMove , "Installing Framework Jar " + f.getName() + "...", f.getAbsolutePath()};
		frt.execute(params);
	}
	/**
	 * DeviceSupport supplies a command template with {file} and {bin} placeholders. On a device
	 * without modem support only an error is posted and the queue is not advanced here.
	 */
	private void installModem(String path){
		if(deviceSupport.hasModem()){
			String command = deviceSupport.getModemCommand();
			command = command.replace("{file}", path);
			command = command.replace("{bin}", MyUtils.BIN_FOLDER);
			if (installer == null) command+=" && reboot now";
			CommandRunnerTask frt = new CommandRunnerTask();
			String[] params = new String[]{command ,"Flashing Modem " + new File(path).getName() + " ...", path};
			frt.execute(params);
		}else{
			post(Installer.STATUS_ERROR, "Flashing Modem is not supported on this device!!!");
		}
	}

	/**
	 * Same pattern as installModem, using the kernel command template.
	 */
	private void installKernel(String path){
		if(deviceSupport.hasKernel()){
			String command = deviceSupport.getKernelCommand();
			command = command.replace("{file}", path);
			command = command.replace("{bin}", MyUtils.BIN_FOLDER);
			if (installer == null) command+=" && reboot now";
			CommandRunnerTask frt = new CommandRunnerTask();
			String[] params = new String[]{command ,"Flashing Kernel " + new File(path).getName() + " ...", path};
			frt.execute(params);
		}else{
			post(Installer.STATUS_ERROR, "Flashing Kernel is not supported on this device!!!");
		}
	}

	/**
	 * Same pattern as installModem, using the recovery command template.
	 */
	private void installRecovery(String path){
		if(deviceSupport.hasRecovery()){
			String command = deviceSupport.getRecoveryCommand();
			command = command.replace("{file}", path);
			command = command.replace("{bin}", MyUtils.BIN_FOLDER);
			if (installer == null) command+=" && reboot now";
			CommandRunnerTask frt = new CommandRunnerTask();
			String[] params = new String[]{command ,"Flashing Recovery " + new File(path).getName() + " ...", path};
			frt.execute(params);
		}else{
			post(Installer.STATUS_ERROR, "Flashing Recovery is not supported on this device!!!");
		}
	}
	private void installTar(String path){
		// Scratch folder in external cache. TarFlasherTask also clears and recreates it in its own
		// command.
		File frp = new File(context.getExternalCacheDir().getAbsoluteFile(), "tartemp");
		frp.delete();
		frp.mkdirs();
		TarFlasherTask frt = new TarFlasherTask();
		String[] params = new String[]{path, frp.getAbsolutePath()};
		frt.execute(params);
	}
	
	
	/**
	 * Like installVisual, but the zip keeps its own name: "Dark.zip" is staged as
	 * /cache/recovery/Dark.zip and unpacked to /tmp/Dark. Both scripts are appended to with ">>",
	 * and there is no cleanup step and no reboot, so several themes and ZIPs can queue up in one
	 * recovery session. The name is shell-quoted because it comes from the file.
	 */
	public void installVisualZip(String path){
		File zipfile = new File(path);
		String theme_filename = zipfile.getName();
		String visual_method = "run_program(\"/cache/recovery/theme-from-zip\", \"/cache/recovery/" + theme_filename + "\", \"/tmp/" + theme_filename.replace(".zip", "") + "\");";

		String command;
		command = MyUtils.BB + " cp " + shellQuote(path) + " " + shellQuote("/cache/recovery/" + theme_filename);
		command += " && " + MyUtils.BB + " cp " + MyUtils.BIN_FOLDER + "/theme-from-zip /cache/recovery/theme-from-zip";
		command += " && " + MyUtils.BB + " cp " + MyUtils.BIN_FOLDER + "/theme-from-folder /cache/recovery/theme-from-folder";

		command += " && " + MyUtils.BB + " cp " + MyUtils.BIN_FOLDER + "/zip /cache/recovery/zip";
		command += " && " + MyUtils.BB + " cp " + MyUtils.BIN_FOLDER + "/zipalign /cache/recovery/zipalign";
		command += " && " + MyUtils.BB + " cp " + MyUtils.BB + " /cache/recovery/busybox";

		command += " && chmod 0755 /cache/recovery/theme-from-zip";
		command += " && chmod 0755 /cache/recovery/theme-from-folder";
		command += " && chmod 0755 /cache/recovery/zip";
		command += " && chmod 0755 /cache/recovery/zipalign";
		command += " && chmod 0755 /cache/recovery/busybox";


		command += " && echo 'ui_print(\"Installing Visual ZIP\");' >> /cache/recovery/extendedcommand";
		File preload = new File("/preload");
		if(preload != null && preload.exists()) command += "{cwm-preload}";
		command += " && echo '" + MyUtils.getCwmMountString("/system", "{system-fs}", "{system-dev}") + "' >> /cache/recovery/extendedcommand";
		command += " && echo " + shellQuote(visual_method) + " >> /cache/recovery/extendedcommand";


		command += " && echo 'print Installing Visual ZIP' >> /cache/recovery/openrecoveryscript";
		if(preload != null && preload.exists()) command += "{twrp-preload}";
		command += " && echo 'mount /system' >> /cache/recovery/openrecoveryscript";
		command += " && echo " + shellQuote("cmd /cache/recovery/theme-from-zip /cache/recovery/" + theme_filename + " /tmp/" + theme_filename.replace(".zip", "")) + " >> /cache/recovery/openrecoveryscript";


		CommandRunnerTask frt = new CommandRunnerTask();
		String[] params = new String[]{command,"Preparing installation of theme: " + new File(path).getName(), path};
		frt.execute(params);
	}
	
	
	/**
	 * Queues a flashable zip for both recoveries. The path is made SD-relative, with its leading
	 * slash dropped, and "0/" is put in front when Build.DEVICE is "ja3g". CWM tries /sdcard, then
	 * /emmc. TWRP uses "/data/media/" in front when Build.DEVICE is "m0" and the file exists
	 * there. Example: internalSDpath "/mnt/sdcard" and path "/mnt/sdcard/roms/x.zip" give
	 * install_zip("/sdcard/roms/x.zip") and "install roms/x.zip".
	 */
	private void installCwmZip(String path,boolean wipe){
		String script = path.substring(internalSDpath.length()); 
		if(externalSDpath.length()>0){
			if(path.startsWith(externalSDpath)) script = path.substring(externalSDpath.length());
		}
		if(script.startsWith("/")) script = script.substring(1);

		if(Build.DEVICE.contentEquals("ja3g")) script = "0/"+script;

		String scriptC = "ifelse(install_zip(\"/sdcard/"+ script+"\"),ui_print(\"Flash Successful\"),ifelse(install_zip(\"/emmc/"+ script+"\"),ui_print(\"Flash Successful\"),ui_print(\"Flash Unsuccessful\")));";
		String twrpPrefix = "";
		if(new File("/data/media/" +script).exists() && Build.DEVICE.contentEquals("m0")){
			twrpPrefix = "/data/media/";
			Log.w("FlashZip", "SD is on /data/media");
		}
		String scriptT = "install "+ twrpPrefix+script;
		// The wipe line comes before the install. The "\n" stays literal inside the single quotes,
		// so echo writes two lines to each script.
		if(wipe){
			scriptC = "format(\"/data\");\n" + scriptC;
			scriptT = "wipe data\n" + scriptT;
		}

		// Both scripts are appended to with ">>", so earlier queued items stay in order ahead of
		// this one.
		String command = MyUtils.BB + " mkdir -p /cache/recovery && chmod 0777 /cache/recovery && echo " + shellQuote(scriptT) + " >> /cache/recovery/openrecoveryscript && echo " + shellQuote(scriptC) + " >> /cache/recovery/extendedcommand";
		if (installer == null) command+=(" && echo \"\" > /cache/recovery/boot && reboot recovery");
		CommandRunnerTask frt = new CommandRunnerTask();
		frt.execute(new String[]{command,"Preparing " + (wipe ? "WIPE" : "NO-WIPE") + " CWM/TWRP ZIP: " + new File(path).getName(), path});
	}
	
	/**
	 * Extracts a tar archive to params[1] with busybox. Then, for each of the kernel, modem and
	 * recovery file names that DeviceSupport names, it flashes the file if the archive contained
	 * it. Finally it deletes the folder. The result is true whenever two params are given,
	 * whatever the su commands returned.
	 */
	class TarFlasherTask extends AsyncTask<String,String, Boolean> {

		String theFile;
		@Override
		protected Boolean doInBackground(String... params) {

			// With fewer than two params, theFile stays null, so onPostExecute does not advance
			// the queue.
			if(params.length < 2) return false;
			String destination = params[1];
			theFile = params[0];
			publishProgress("Extracting Tar " + new File(theFile).getName() + "...");
			String command = MyUtils.BB + " rm -r " + destination + " && ";
			command += MyUtils.BB + " mkdir -p " + destination +" && ";
			command += MyUtils.BB + " tar -xvf " + shellQuote(params[0]) + " -C " + destination;
			MyUtils.su(command);

			if(deviceSupport.getKernelFile() != null){
				File kernel = new File(destination, deviceSupport.getKernelFile());
				if(kernel != null && kernel.exists()){
					String kCommand = deviceSupport.getKernelCommand();
					kCommand = kCommand.replace("{file}", kernel.getAbsolutePath());
					kCommand = kCommand.replace("{bin}", MyUtils.BIN_FOLDER);
					if(kCommand != null){
						publishProgress("Flashing Kernel...");
						MyUtils.su(kCommand);
					}
				}
			}

			if(deviceSupport.getModemFile() != null){
				File modem = new File(destination, deviceSupport.getModemFile());
				if(modem != null && modem.exists()){
					String kCommand = deviceSupport.getModemCommand();
					kCommand = kCommand.replace("{file}", modem.getAbsolutePath());
					kCommand = kCommand.replace("{bin}", MyUtils.BIN_FOLDER);
					if(kCommand != null){
						publishProgress("Flashing Modem...");
						MyUtils.su(kCommand);
					}
				}
			}

			if(deviceSupport.getRecoveryFile() != null){
				File recovery = new File(destination, deviceSupport.getRecoveryFile());
				if(recovery != null && recovery.exists()){
					String kCommand = deviceSupport.getRecoveryCommand();
					kCommand = kCommand.replace("{file}", recovery.getAbsolutePath());
					kCommand = kCommand.replace("{bin}", MyUtils.BIN_FOLDER);
					if(kCommand != null){
						publishProgress("Flashing Recovery...");
						MyUtils.su(kCommand);
					}
				}
			}
			
			MyUtils.su(MyUtils.BB + " rm -r " + destination);
			publishProgress("Flashing Tar " + new File(theFile).getName() + " Complete!");
			// Standalone mode only: writes the boot marker and reboots into recovery from the
			// background thread.
			if (installer == null) MyUtils.su("echo \"\" > /cache/recovery/boot && reboot recovery");
			return true;
		}

		protected void onProgressUpdate(String... values) {
			 post(Installer.STATUS_DEBUG, values[0]);
		}

		protected void onPostExecute(Boolean result) {
			if (installer != null && theFile!=null){
				installer.passNextJob(theFile);
			}
		}
	}

	/**
	 * Runs a command that needs /system writable. It remounts /system, and /preload when the mount
	 * table lists it, read-write, runs the command only if every remount succeeded, then remounts
	 * them read-only. If a remount fails the command is skipped and false is returned. The file is
	 * still reported as Failed and passed on.
	 */
	class RemountRunnerTask extends AsyncTask<String,String,Boolean>{

		String theFile;
		@Override
		protected Boolean doInBackground(String... params) {
			if(params.length >= 1){
				if(params.length > 1) publishProgress(params[1]);
				if(params.length == 3) theFile = params[2];
				boolean remounted = MyUtils.remount("/system","RW");
				boolean hasPreload = false;
				ArrayList<String> mounts = MyUtils.suLines("/system/bin/mount");
				for(String s:mounts){
					if(s.contains("/preload")){
						hasPreload = true;
						// remounted stays true only if every remount so far succeeded, so one
						// failure blocks the command.
						remounted = MyUtils.remount("/preload","RW") && remounted;
					}
				}

				if(remounted){
					MyUtils.su(params[0]);
					MyUtils.remount("/system", "RO");
					if(hasPreload) MyUtils.remount("/preload", "RO");
					return true;
				}else{
					return false;
				}
			}else{
				return null;
			}
		}

		protected void onProgressUpdate(String... values) {
			if(values.length >= 1) post(Installer.STATUS_DEBUG, values[0]);
		}

		protected void onPostExecute(Boolean result) {
			if (installer != null && theFile!=null){
				post(Installer.STATUS_DEBUG, "Installation of "+ new File(theFile).getName()+ " "+ (result ? "Successful!" : "Failed!"));
				installer.passNextJob(theFile);
			}
		}
	}

	/**
	 * Runs a root command after filling the mount placeholders. It returns true whenever a command
	 * was given, because the su result is not checked.
	 */
	public class CommandRunnerTask extends AsyncTask<String,String,Boolean>{
		String theFile;
		@Override
		protected Boolean doInBackground(String... params) {
			if(params.length >= 1){
				if(params.length > 1) publishProgress(params[1]);
				if(params.length == 3) theFile = params[2];
				String cmd = params[0];
				// fill the mount placeholders from the current mount table
				ArrayList<String> mounts = MyUtils.suLines("/system/bin/mount");
				boolean hasPreload = false;
				for(String mount:mounts){
					if(mount.contains("/system") || mount.contains("/data") || mount.contains("/cache") || mount.contains("/preload")){
						// Each mount line is split as device, mount point, type. For example,
						// "/dev/block/mmcblk0p9 /system ext4 ro 0 0" sets {system-dev} to
						// /dev/block/mmcblk0p9 and {system-fs} to ext4. Placeholders whose mount
						// point is absent stay in the command as literal text.
						String[] mp = mount.split(" ", 6);
						if(mp[1].contentEquals("/system")) cmd = cmd.replace("{system-fs}", mp[2]).replace("{system-dev}", mp[0]);
						else if(mp[1].contentEquals("/data")) cmd = cmd.replace("{data-fs}", mp[2]).replace("{data-dev}", mp[0]);
						else if(mp[1].contentEquals("/cache")) cmd = cmd.replace("{cache-fs}", mp[2]).replace("{cache-dev}", mp[0]);
						else if(mp[1].contentEquals("/preload")){
							hasPreload = true;
							// The preload tokens become full " && echo ..." steps that add a
							// /preload mount to each recovery script. This is why callers append
							// the tokens with no joiner of their own.
							String cwm = " && echo '" + MyUtils.getCwmMountString("/preload", mp[2], mp[0]) + "' >> /cache/recovery/extendedcommand";
							String twrp = " && echo 'mount /preload' >> /cache/recovery/openrecoveryscript";
							cmd = cmd.replace("{cwm-preload}", cwm);
							cmd = cmd.replace("{twrp-preload}", twrp);
						}
					}
				}

				// Without a /preload mount the tokens are removed, so no placeholder text reaches
				// the shell.
				if(!hasPreload) cmd = cmd.replace("{cwm-preload}", "").replace("{twrp-preload}", "");

				MyUtils.su(cmd);
				return true;
			}else{
				return false;
			}
		}

		protected void onProgressUpdate(String... values) {
			if(values.length >= 1) post(Installer.STATUS_DEBUG, values[0]);
		}

		protected void onPostExecute(Boolean result) {
			if (installer != null && theFile!=null){
				post(Installer.STATUS_DEBUG, "Installation of "+ new File(theFile).getName()+ " "+ (result ? "Successful!" : "Failed!"));
				installer.passNextJob(theFile);
			}
		}

	}

	/**
	 * Decodes the image and sets it as the system wallpaper. An IOException from WallpaperManager
	 * gives false, which is reported as Failed while the queue still advances.
	 */
	class WallpaperInstallerTask extends AsyncTask<String,String, Boolean> {
		String theFile;

		@Override
		protected Boolean doInBackground(String... params) {
			if(params.length < 1) return false;
			theFile = params[0];
			publishProgress("Insalling Wallapaper: " + new File(theFile).getName() + "...");
			Bitmap bitmap = BitmapFactory.decodeFile(params[0]);
			WallpaperManager wm = WallpaperManager.getInstance(context);
			try {
				wm.setBitmap(bitmap);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		protected void onProgressUpdate(String... values) {
			if(values.length >= 1) post(Installer.STATUS_DEBUG, values[0]);
		}

		protected void onPostExecute(Boolean result) {
			if (installer != null && theFile!=null){
				post(Installer.STATUS_DEBUG, "Installation of wallpaper "+ new File(theFile).getName()+ " "+ (result ? "Successful!" : "Failed!"));
				installer.passNextJob(theFile);
			}
		}
	}

	
	/**
	 * Wraps s in single quotes and replaces each inner quote with '\'' so the shell reads it as
	 * one word. For example, it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String s){
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Sends status and message in a Bundle as a broadcast with
	 * Installer.ACTION_PROGRESS_INSTALLER, which is how every step here reports progress.
	 */
	private void post(int status, String message){
		Bundle p = new Bundle();
		p.putInt("status", status);
		p.putString("message", message);
		notifyProgress(p);
	}
	private void notifyProgress(Bundle message){
		Intent intent = new Intent(Installer.ACTION_PROGRESS_INSTALLER);
		intent.putExtras(message);
		context.sendBroadcast(intent);
	}

	/**
	 * Switches to queue mode. It must be called before dispatch, because commands check installer
	 * while they are being built to decide on the reboot.
	 */
	public void setInstaller(Installer i){
		this.installer = i;
	}
}
