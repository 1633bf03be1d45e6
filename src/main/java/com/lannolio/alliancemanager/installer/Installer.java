/*
 * Sorts a batch of file paths into install categories, builds an ordered flash queue and feeds it
 * one item at a time to a Flasher, reporting progress as broadcasts. The constructor starts
 * QueueInstallerTask, which classifies paths off the main thread and fills the per-category lists
 * on the main thread. Its onPostExecute turns those lists into queue Bundles and dispatches the
 * head. The Flasher, which the constructor links back to this object, must call passNextJob with
 * the finished file before the next item is dispatched. When the queue empties, a dialog offers a
 * reboot if any item needed one, and its buttons broadcast STATUS_COMPLETE.
 */
package com.lannolio.alliancemanager.installer;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.download.Download;
import com.lannolio.alliancemanager.tools.DeviceSupport;
import com.lannolio.alliancemanager.tools.MyUtils;

import java.io.File;
import java.util.ArrayList;

public class Installer {
	/**
	 * Only tar, modem, kernel and recovery items raise this to REBOOT_NORMAL, and only cwm,
	 * visualinstaller and visualfolder items raise it to REBOOT_RECOVERY. Recovery types are queued
	 * last, so when both kinds are present the recovery reboot wins.
	 */
	private int rebootType = NO_REBOOT;
	/**
	 * Per-category paths, filled by QueueInstallerTask.onProgressUpdate and read once, in
	 * onPostExecute, to build the queue.
	 */
	ArrayList<String> bootanimations = new ArrayList<String>();
	ArrayList<String> apks = new ArrayList<String>();
	ArrayList<String> jars = new ArrayList<String>();
	ArrayList<String> tars = new ArrayList<String>();
	ArrayList<String> zips = new ArrayList<String>();
	ArrayList<String> visuals = new ArrayList<String>();
	ArrayList<String> kernels = new ArrayList<String>();
	ArrayList<String> modems = new ArrayList<String>();
	ArrayList<String> recoverys = new ArrayList<String>();
	ArrayList<String> wallpapers = new ArrayList<String>();
	ArrayList<String> sounds = new ArrayList<String>();
	/**
	 * Each Bundle holds "file" and "type". Index 0 is the item currently with the Flasher, and it
	 * is removed only after passNextJob confirms that file.
	 */
	ArrayList<Bundle> queue = new ArrayList<Bundle>();
	
	private Context context;
	private Flasher flasher;
	private ArrayList<String> initialData;
	
	//Progress Installer Contants
	public final static String ACTION_PROGRESS_INSTALLER = "com.lannolio.alliancemanager.INSTALLER_PROGRESS";
	/**
	 * Values sent under the "status" extra of ACTION_PROGRESS_INSTALLER broadcasts.
	 * InstallerService marks itself busy on START and stops on COMPLETE or ERROR.
	 */
	public final static int 
		STATUS_START     = 1,
		STATUS_COMPLETE  = 2,
		STATUS_MESSAGE   = 3,
		STATUS_DEBUG     = 4,
		STATUS_WARN      = 5,
		STATUS_ERROR     = 6;
	
	//Installer Constants
	public final static int
		NO_REBOOT        = 7,
		REBOOT_NORMAL    = 8,
		REBOOT_RECOVERY  = 9;
	
	/**
	 * A null array posts STATUS_ERROR and starts nothing. An empty array still posts a start of 0
	 * items and runs the task, which then posts the no-files error. The Flasher is linked first so
	 * it can call passNextJob later.
	 */
	public Installer(Context c, Flasher f, String[] data) {
		context = c;
		flasher = f;
		flasher.setInstaller(this);
		initialData = new ArrayList<String>();
		if (data != null) {
			for (String file : data) initialData.add(file);
			post(STATUS_START, "Starting installation of " + initialData.size() + " items...");
			new QueueInstallerTask().execute();
		} else post(STATUS_ERROR, "No files supplied!");
    }
	
	/**
	 * Dispatches only the head, and the rest follow one by one through passNextJob. It is called
	 * only from onPostExecute, after at least one item was queued.
	 */
	private void startInstall() {
		Bundle item = queue.get(0);
		flasher.dispatch(item.getString("type"), item.getString("file"));
	}
	
	/**
	 * Called by the Flasher when an item finishes. The returned path must equal the head's "file";
	 * otherwise an error is posted and nothing further is dispatched.
	 */
	public void passNextJob(String oldFile) {
		if (oldFile == null) post(STATUS_ERROR, "NULL file returned from flasher: " + oldFile);
		Bundle item = queue.get(0);
		String file = item.getString("file");
		if (file.equals(oldFile)) {
			boolean canDelete = false;
			// Types such as apk, jar, bootanimation, wallpaper and sound leave rebootType
			// unchanged, so a batch of only those finishes with NO_REBOOT.
			if (item.getString("type").contentEquals("tar") 
					|| item.getString("type").contentEquals("modem")
					|| item.getString("type").contentEquals("kernel")
					|| item.getString("type").contentEquals("recovery")) {
				rebootType = REBOOT_NORMAL;
			} else if (item.getString("type").contentEquals("cwm")
					|| item.getString("type").contentEquals("visualinstaller")
					|| item.getString("type").contentEquals("visualfolder")) {
				rebootType = REBOOT_RECOVERY;
				canDelete = false;
			}
			
			// Only files known to the download queue have a cursor. The cursor is closed here
			// after use. Removing a download deletes its file, so a zip that recovery still has to
			// read after the reboot stays in the queue.
			Cursor cursor = rebootType == REBOOT_RECOVERY && !canDelete ? null : Download.getCursorByFile(context, oldFile);
			if (cursor != null) {
				post(STATUS_MESSAGE, "Deleting '" + new File(oldFile).getName() + "' from Download Queue");
				Download.deleteDownload(context, cursor, canDelete);
				cursor.close();
			}
			
			try {
				// Removing the head before the next dispatch keeps index 0 equal to the item the
				// Flasher is working on.
				queue.remove(0);
				if (queue.size() < 1) {
					finishInstall();
				} else {
					item = queue.get(0);
					flasher.dispatch(item.getString("type"), item.getString("file"));	
				}
			} catch (IndexOutOfBoundsException e) {
				finishInstall();
			}
		} else post(STATUS_ERROR, "Bad file returned from flasher: " + oldFile);
	}
	
	/**
	 * rebootType only ever holds one of the three reboot constants, so one of these cases always
	 * runs.
	 */
	private void finishInstall() {
		switch(rebootType) {
		case NO_REBOOT:
			finishNoReboot();
			break;
		case REBOOT_NORMAL:
		case REBOOT_RECOVERY:
			finishReboot(rebootType);
			break;
		}
	}
	/**
	 * Back can't dismiss the dialog. Only OK sends STATUS_COMPLETE, which is what lets
	 * InstallerService stop.
	 */
	private void finishNoReboot() {
		new AlertDialog.Builder(context)
			.setCancelable(false)
			.setMessage("Your installation has completed!")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					post(STATUS_COMPLETE, "Completed installation...");
				}
			}).create().show();
	}
	/**
	 * Both buttons send STATUS_COMPLETE. "Later" leaves the reboot to the user.
	 */
	private void finishReboot(final int type) {
		String msg = "You need to reboot to finish your installation. Do you want to reboot now, or will you do it manually later?";
		if (type == REBOOT_RECOVERY)
			msg = "You need to reboot into recovery to finish your installation. Do you want to reboot now, or will you do it manually later?";
		new AlertDialog.Builder(context)
			.setCancelable(false)
			.setMessage(msg)
			.setNegativeButton("Later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					post(STATUS_COMPLETE, "Completed installation...");
				}
			}).setPositiveButton("Reboot", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String cmd = "reboot now";
					// Writes an empty line to /cache/recovery/boot and then reboots into recovery.
					// Both commands go to MyUtils.su as one shell string joined by &&, so the
					// reboot runs only if the write succeeds.
					if (type == REBOOT_RECOVERY)
						cmd = "echo \"\" > /cache/recovery/boot && reboot recovery";
					// Completion is broadcast before the reboot command is issued.
					post(STATUS_COMPLETE, "Completed installation. Rebooting...");
					MyUtils.su(cmd);
				}
			}).create().show();
	}
	/**
	 * Every status report goes out as a broadcast with "status" and "message" extras.
	 * InstallerService's receiver reads only "status".
	 */
	private void post(int status, String message) {
		Bundle progress = new Bundle();
		progress.putInt("status", status);
		progress.putString("message", message);
		notifyProgress(progress);
	}
	private void notifyProgress(Bundle message) {
		Intent pushUpdate = new Intent(ACTION_PROGRESS_INSTALLER);
		pushUpdate.putExtras(message);
		context.sendBroadcast(pushUpdate);
	}
	
	/**
	 * Maps singular and plural category names to a drawable; for example, "kernels" and "kernel"
	 * both give R.drawable.kernel. Any unmatched name gives R.drawable.file, so 0 is never
	 * returned. type must be non-null, since equals is called on it.
	 */
	public static int getIconForType(String type) {
		int icon = 0;
		if (type.equals("applications") || type.equals("application")) icon = R.drawable.apps;
		else if (type.equals("updates") || type.equals("update")) icon = R.drawable.zip;
		else if (type.equals("kernels") || type.equals("kernel")) icon = R.drawable.kernel;
		else if (type.equals("modems") || type.equals("modem")) icon = R.drawable.modem;
		else if (type.equals("recoverys") || type.equals("recovery")) icon = R.drawable.recovery;
		else if (type.equals("bootanimations") || type.equals("bootanimation")) icon = R.drawable.bootanimation;
		else if (type.equals("visuals") || type.equals("theme")) icon = R.drawable.theme;
		else if (type.equals("misc") || type.equals("folder") 
				|| type.equals("updatefolder") || type.equals("applicationfolder")
				|| type.equals("kernelfolder") || type.equals("modemfolder")
				|| type.equals("recoveryfolder") || type.equals("bootanimationfolder")
				|| type.equals("themefolder")) icon = R.drawable.folder;
		else if (type.equals("flashable")) icon = R.drawable.tar;
		else if (type.equals("sound")) icon = R.drawable.sound;
		else if (type.equals("image")) icon = R.drawable.photo;
		else if (type.equals("library")) icon = R.drawable.jar;
		else if (type.equals("newitems")) icon = R.drawable.new_item;
		else icon = R.drawable.file;
		return icon;
	}
	
	/**
	 * Compares each running service's class name with InstallerService. Integer.MAX_VALUE asks for
	 * the whole list.
	 */
	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (InstallerService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * The array travels under the "files" extra, which InstallerService.onStartCommand requires
	 * before it builds an Installer.
	 */
	public static void installItems(Context context, String[] files) {
		Intent installer = new Intent(context, InstallerService.class);
		installer.putExtra("files", files);
		context.startService(installer);
	}
	
	//Lets give the user an update on the progress of the installation and build the flash queue
	public class QueueInstallerTask extends AsyncTask<Void, Object, Void> {
		/**
		 * Snapshot of initialData taken on the main thread in onPreExecute. doInBackground only
		 * reads it.
		 */
		private ArrayList<String> data;
		
		/**
		 * The warning is broadcast by onProgressUpdate, and the path is not queued.
		 */
		private void skip(String message) {
			Bundle a = new Bundle();
			a.putInt("status", STATUS_WARN);
			a.putString("message", message);
			publishProgress(a);
		}
		/**
		 * Debug messages are not broadcast. The three-element progress carries the path and the
		 * list key into onProgressUpdate.
		 */
		private void add(String message, String path, String array) {
			Bundle a = new Bundle();
			a.putInt("status", Installer.STATUS_DEBUG);
			a.putString("message", message);
			publishProgress(a, path, array);
		}
		@Override
		protected void onProgressUpdate(Object... progress) {
			// Runs on the main thread, so the category lists are changed only there and never from
			// doInBackground. The key must match exactly: "modem", "kernel", "recovery",
			// "wallpaper" and "sound" are singular while the others are plural. An unknown key
			// drops the path silently.
			Bundle progressArgs = (Bundle) progress[0];
			if (progressArgs.getInt("status") != Installer.STATUS_DEBUG) {
				notifyProgress(progressArgs);
			}
			if (progress.length == 3) {
				String path = (String) progress[1];
				String array = (String) progress[2];
				if (array.equals("tars")) tars.add(path);
				else if (array.equals("apks")) apks.add(path);
				else if (array.equals("jars")) jars.add(path);
				else if (array.equals("zips")) zips.add(path);
				else if (array.equals("visuals")) visuals.add(path);
				else if (array.equals("bootanimations")) bootanimations.add(path);
				else if (array.equals("modem")) modems.add(path);
				else if (array.equals("kernel")) kernels.add(path);
				else if (array.equals("recovery")) recoverys.add(path);
				else if (array.equals("wallpaper")) wallpapers.add(path);
				else if (array.equals("sound")) sounds.add(path);
			}
		}
		@Override
		protected void onPreExecute() {
			data = initialData;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Suffix checks are case-sensitive, so "ROM.ZIP" misses the .zip branch and ends as
			// Unrecognized File unless a device file name matches. Within .zip, boot animation is
			// tested before theme and theme before CWM, and the first match wins.
			for (String file : data) {
				if (file.endsWith(".tar")) {
					add("Adding TAR: " + new File(file).getName(), file, "tars");
				} else if (file.endsWith(".jar")) {
					if (MyUtils.isJar(file)) 
						add("Adding JAR: " + new File(file).getName(), file, "jars");
					else skip("Unrecognized JAR: " + new File(file).getName());
				} else if (file.endsWith(".apk")) {
					if (MyUtils.isApk(file)) {
						// Called on the background thread, before the APK is queued.
						flasher.whatCanInstallApk(file);
						add("Adding APK: " + new File(file).getName(), file, "apks");
					} else skip("Unrecognized APK: " + new File(file).getName());
				} else if (file.endsWith(".zip")) {
					if (MyUtils.isBootanimation(file))
						add("Adding Boot Animation: " + new File(file).getName(), file, "bootanimations");
					else if (MyUtils.isVisual(file))
						add("Adding Theme: " + new File(file).getName(), file, "visuals");
					else if (MyUtils.isCwmZip(file))
						add("Adding CWM/TWRP ZIP: " + new File(file).getName(), file, "zips");
					else skip("Unrecognized ZIP: " + new File(file).getName());
				} else if (file.endsWith(".theme") && new File(file).isDirectory()) {
					add("Adding Theme Folder: " + new File(file).getName(), file, "visuals");
				} else {
					// Device files are only checked for names not ending in .tar, .jar, .apk or
					// .zip, theme folders aside. A new DeviceSupport is built for each such file.
					DeviceSupport device = new DeviceSupport(context);
					// Modem, kernel and recovery each need a supported device with that part
					// present. The path only has to end with the device's file name.
					if (device.isSupported() && device.hasModem() && file.endsWith(device.getModemFile())) {
						add("Adding Modem: " + new File(file).getName(), file, "modem");
					} else if (device.isSupported() && device.hasKernel() && file.endsWith(device.getKernelFile())) {
						add("Adding Kernel: " + new File(file).getName(), file, "kernel");
					} else if (device.isSupported() && device.hasRecovery() && file.endsWith(device.getRecoveryFile())) {
						add("Adding Recovery: " + new File(file).getName(), file, "recovery");
					} else if (file.endsWith(".jpg") || file.endsWith(".png")) {
						add("Adding Wallpaper: " + new File(file).getName(), file, "wallpaper");
					} else if (file.endsWith(".ogg")) {
						add("Adding Sound: " + new File(file).getName(), file, "sound");
					} else skip("Unrecognized File: " +new File(file).getName());
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// AsyncTask delivers progress updates and this call through the main thread in order,
			// so all lists are filled before they are counted here.
			if (tars.size() + jars.size() + apks.size() + bootanimations.size()
					+ visuals.size() + zips.size() + kernels.size() + modems.size()
					+ recoverys.size() + wallpapers.size() + sounds.size() == 0) {
				// The ERROR broadcast makes InstallerService stop, and startInstall is never
				// reached.
				post(STATUS_ERROR, "No files were recognized for instalation!");
			} else {
				// The blocks below fix the queue order: boot animations, wallpapers, sounds, APKs,
				// JARs, TARs, kernels, modems, recoveries, CWM zips, themes. For example, 2 APKs
				// and 1 CWM zip give the lines "2 APKs" and "1 CWM/TWRP ZIPs" and a queue of apk,
				// apk, cwm that ends with REBOOT_RECOVERY.
				String string = "Successfully queued:\n";
				
				if (bootanimations.size() > 0) {
					string = string + "    " + bootanimations.size() + " Boot Animations\n";
					for (String file : bootanimations) {
						Bundle a = new Bundle();
						a.putString("file", file);
						a.putString("type", "bootanimation");
						queue.add(a);
					}
				}
				
				if (wallpapers.size() > 0) {
					string = string + "    " + wallpapers.size() + " Wallpapers\n";
					for (String file : wallpapers) {
						Bundle a = new Bundle();
						a.putString("file", file);
						a.putString("type", "wallpaper");
						queue.add(a);
					}
				}
				
				if (sounds.size() > 0) {
					string = string + "    " + sounds.size() + " Boot Sounds\n";
					for (String file : sounds) {
						Bundle a = new Bundle();
						a.putString("file", file);
						a.putString("type", "sound");
						queue.add(a);
					}
				}
				
				if (apks.size() > 0) {
					string = string + "    " + apks.size() + " APKs\n";
					for (String file : apks) {
						Bundle a = new Bundle();
						a.putString("file", file);
						a.putString("type", "apk");
						queue.add(a);
					}
				}
				
				if (jars.size() > 0) {
					string = string + "    " + jars.size() + " JARs\n";
					for (String file : jars) {
						Bundle a = new Bundle();
						a.putString("file", file);
						a.putString("type", "jar");
						queue.add(a);
					}
				}
				
				if (tars.size() > 0) {
					string = string + "    " + tars.size() + " TARs\n";
					for (String file : tars) {
						Bundle a = new Bundle();
						a.putString("file", file);
						a.putString("type", "tar");
						queue.add(a);
					}
				}
				
				if (kernels.size() > 0) {
					string = string + "    " + kernels.size() + " Kernels\n";
					for (String file : kernels) {
						Bundle a = new Bundle();
						a.putString("file", file);
						a.putString("type", "kernel");
						queue.add(a);
					}
				}
				
				if (modems.size() > 0) {
					string = string + "    " + modems.size() + " Modems\n";
					for (String file : modems) {
						Bundle a = new Bundle();
						a.putString("file", file);
						a.putString("type", "modem");
						queue.add(a);
					}
				}
				
				if (recoverys.size() > 0) {
					string = string + "    " + recoverys.size() + " Recoverys\n";
					for (String file : recoverys) {
						Bundle a = new Bundle();
						a.putString("file", file);
						a.putString("type", "recovery");
						queue.add(a);
					}
				}
				
				if (zips.size() > 0) {
					string = string + "    " + zips.size() + " CWM/TWRP ZIPs\n";
					for (String file : zips) {
						Bundle a = new Bundle();
						a.putString("file", file);
						a.putString("type", "cwm");
						queue.add(a);
					}
				}
				
				if (visuals.size() > 0) {
					string = string + "    " + visuals.size() + " Themes\n";
					for (String file : visuals) {
						Bundle a = new Bundle();
						a.putString("file", file);
						// Theme folders, whose paths end in .theme, get "visualfolder". Theme zips
						// get "visualinstaller".
						a.putString("type", file.endsWith(".theme") ? "visualfolder" : "visualinstaller");
						queue.add(a);
					}
				}
				
				post(STATUS_MESSAGE, string);
				// The queue is non-empty here, because at least one list had an item.
				startInstall();
			}
		}
	}
}
