/*
 * Describes one APK for the app lists: its kind, short file name, package id, label and icon. It
 * also finds lists of APK paths to build such entries from. The static getters either ask
 * PackageManager for installed apps and group their source paths by directory prefix, or list .apk
 * files in a backup folder on external storage. Each returned path is meant to be passed to the
 * constructor. The constructor classifies the path by the same prefix constants, then loads the
 * label and icon from the installed package or, for backup folders, from the archive file itself.
 */
package com.lannolio.alliancemanager.applist;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class AppInfo {
	/**
	 * Kind codes stored in type; the constructor picks one from the path prefix, and UNKNOWN_APP
	 * covers a path under none of the known folders.
	 */
	public static int FRAMEWORK_APP = 0;
	public static int SYSTEM_APP = 1;
	public static int USER_APP = 2;
	public static int SYSTEM_BACKUP_APP = 3;
	public static int USER_BACKUP_APP = 4;
	public static int UNKNOWN_APP = 5;
	
	public static String FRAMEWORK_PATH = "/system/framework/";
	public static String SYSTEM_PATH = "/system/app/";
	public static String USER_PATH = "/data/app/";
	public static String SECURE_PATH = "/mnt/asec/";
	
	/**
	 * Resolved once when the class loads, so the backup paths below are built from the external
	 * storage root at that time.
	 */
	public static String STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();	
	public static String SYSTEM_BACKUP_PATH =  STORAGE_PATH + "/Alliance/uninstalled/sys/";
	public static String USER_BACKUP_PATH = STORAGE_PATH + "/Alliance/uninstalled/user/";
	public static String DATA_BACKUP_PATH = STORAGE_PATH + "/Alliance/uninstalled/data";
	public static String VISUAL_BACKUP_PATH = STORAGE_PATH + "/Alliance/visual";
	
	/**
	 * Starts as the path given to the constructor and is replaced by the package's sourceDir once
	 * the package is resolved.
	 */
	public String file;
	public int type;	
	public Drawable icon;
	public String name;
	public String id;
	/**
	 * The path with its folder prefix removed, e.g. /data/app/com.example-1.apk gives
	 * com.example-1.apk.
	 */
	public String fileName;
	
	public AppInfo(Context context, String file) {
		this.file = file;
		// The first matching prefix decides type and fileName; SECURE_PATH entries count as user
		// apps just like /data/app/ ones.
		if (this.file.startsWith(SECURE_PATH)) {
			this.type = USER_APP;
			this.fileName = this.file.replaceFirst(SECURE_PATH, "");
		} else if (this.file.startsWith(SYSTEM_PATH)) {
			this.type = SYSTEM_APP;
			this.fileName = this.file.replaceFirst(SYSTEM_PATH, "");
		} else if (this.file.startsWith(USER_PATH)) {
			this.type = USER_APP;
			this.fileName = this.file.replaceFirst(USER_PATH, "");
		} else if (this.file.startsWith(FRAMEWORK_PATH)) {
			this.type = FRAMEWORK_APP;
			this.fileName = this.file.replaceFirst(FRAMEWORK_PATH, "");
		} else if (this.file.startsWith(SYSTEM_BACKUP_PATH)) {
			this.type = SYSTEM_BACKUP_APP;
			this.fileName = this.file.replaceFirst(SYSTEM_BACKUP_PATH, "");
		} else if (this.file.startsWith(USER_BACKUP_PATH)) {
			this.type = USER_BACKUP_APP;
			this.fileName = this.file.replaceFirst(USER_BACKUP_PATH, "");
		} else {
			this.type = UNKNOWN_APP;
			// Falls back to the text after the last slash, e.g. /foo/bar/x.apk gives x.apk; with
			// no slash lastIndexOf is -1 and the whole path is kept.
			this.fileName = this.file.substring(this.file.lastIndexOf("/") + 1);
		}
		
		try {
			PackageManager pm = context.getPackageManager();
			
			ApplicationInfo app;
			String pkgName;			
			
			// Backup APKs are not installed, so their info is read from the archive file rather
			// than looked up by package name.
			if (this.file.startsWith(SYSTEM_BACKUP_PATH) || this.file.startsWith(USER_BACKUP_PATH)) {
				PackageInfo packageInfo = pm.getPackageArchiveInfo(this.file, 0);
				// An archive's ApplicationInfo has no source paths set; pointing both at the file
				// lets getApplicationIcon and getApplicationLabel load its resources.
				packageInfo.applicationInfo.sourceDir       = file;
				packageInfo.applicationInfo.publicSourceDir = file;
				app = packageInfo.applicationInfo;
				pkgName = packageInfo.applicationInfo.packageName;
			} else {
				// If no installed package has this exact sourceDir the name is null,
				// getApplicationInfo throws, and the outer catch leaves id, name and icon null
				// with file unchanged.
				pkgName = getPackageName(context, this.file);	
				app = pm.getApplicationInfo(pkgName, 0);
			}
			
			// A failed icon load is caught on its own so the id and label are still filled.
			try {
				this.icon = pm.getApplicationIcon(app);
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			this.id = pkgName;
			this.name = pm.getApplicationLabel(app).toString();
			this.file = app.sourceDir;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear search over all installed applications comparing sourceDir exactly; returns null when
	 * none matches.
	 */
	public static String getPackageName(Context context, String apk) {
		List<ApplicationInfo> packages;
    	PackageManager pm;
    	pm = context.getPackageManager();
    	packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
    	
    	for (ApplicationInfo packageInfo : packages) {
    		if(packageInfo.sourceDir.equals(apk)) {
    			return packageInfo.packageName;
    		}
    	}

    	return null;
	}
	
	public static String[] getSystemApps(Context context) {
    	List<ApplicationInfo> packages;
    	PackageManager pm;
    	pm = context.getPackageManager();
    	packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
    	// Paths are joined with commas and split at the end; with no match the result is a
    	// one-element array holding an empty string.
    	String result = "";
    	
    	for (ApplicationInfo packageInfo : packages) {
    		if(packageInfo.sourceDir.startsWith(SYSTEM_PATH)) {
    			if (!result.contentEquals("")) {
    				result += ",";
    			}  				
    			result += packageInfo.sourceDir;
    		}
    	}
    	
    	return result.split(",");
    }

    public static String[] getUserApps(Context context) {
    	List<ApplicationInfo> packages;
    	PackageManager pm;
    	pm = context.getPackageManager();
    	packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
    	String result = "";

    	for (ApplicationInfo packageInfo : packages) {
    		if(packageInfo.sourceDir.startsWith(USER_PATH)) {
    			if (!result.contentEquals("")) {
    				result += ",";
    			}
    			result += packageInfo.sourceDir;
    		} else if(packageInfo.sourceDir.startsWith(SECURE_PATH)) {
    			if (!result.contentEquals("")) {
    				result += ",";
    			}
    			result += packageInfo.sourceDir;
    		} else if (!packageInfo.sourceDir.startsWith(FRAMEWORK_PATH) && !packageInfo.sourceDir.startsWith(SYSTEM_PATH)) {
    			Log.w("GetUserApps", "APK Path: "+packageInfo.sourceDir);
    		}
    	}
    	
    	return result.split(",");
    }

    public static String[] getFrameworkApps(Context context) {
    	List<ApplicationInfo> packages;
    	PackageManager pm;
    	pm = context.getPackageManager();
    	packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
    	String result = "";

    	for (ApplicationInfo packageInfo : packages) {
    		if(packageInfo.sourceDir.startsWith(FRAMEWORK_PATH)) {
    			if (!result.contentEquals(""))
    				result += ",";
    			
    			result += packageInfo.sourceDir;    			
    		}
    	}
    	
    	// This resource APK is added when the file exists, whether or not PackageManager reported
    	// it.
    	File twRes = new File(FRAMEWORK_PATH + "twframework-res.apk");
    	if (twRes.exists()) {
    		result += "," + FRAMEWORK_PATH + "twframework-res.apk";
    	}

    	return result.split(",");
    }
    
    /**
     * Returns names containing .apk prefixed with path, so path must end with a slash; the folder
     * is created first if absent.
     */
    public static String[] getApps(String path) {
    	String state = Environment.getExternalStorageState(); 
		
    	// Paths on external storage need it mounted; otherwise an empty array is returned.
    	if(path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) && !Environment.MEDIA_MOUNTED.equals(state)){
			Log.e("getApps", "External Storage not mounted");
			return new String[] {};
		}
	    
	    File srcDir = new File(path);
	    srcDir.mkdirs();
    	FilenameFilter apkFilter = new FilenameFilter() {
		    public boolean accept(File dir, String filename) {
		        return filename.contains(".apk");
		    }
		};

		// list returns null if the directory can't be read, and that null is returned as is.
		String[] apps = srcDir.list(apkFilter);
		if (apps != null) {
			for (int i = 0; i < apps.length; i++) {
				apps[i] = path + apps[i];
			}
		}
		
		return apps;
    }
    
    public static String[] getBackupSystemApps() {
    	return getApps(SYSTEM_BACKUP_PATH);
    }
    
    public static String[] getBackupUserApps() {
    	return getApps(USER_BACKUP_PATH);
    }
    
    /**
     * uri is used as a package name; a successful lookup means installed, NameNotFoundException
     * means not.
     */
    public static boolean isAppInstalled(Context context, String uri) {
	    PackageManager packageManager = context.getPackageManager();
	    boolean installed = false;
	    try {
	       packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	       installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	       installed = false;
	    }
	    return installed;
	}
}
