/*
 * Parses one long-listing text line (permissions, owner, group, size or device fields, date, time,
 * name) into a row model for a file browser. It also derives the read, write and execute flags for
 * the current shell user and picks an icon and a finer type. Both constructors set the static
 * shellUser before extractInfo runs, because getPermissions reads it. extractInfo fills the fields
 * in order and then calls getPermissions and getExtraTypes, which depend on user, group,
 * permissions, type and extension already being set.
 */
package com.lannolio.alliancemanager.superclasses;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.tools.DeviceSupport;
import com.lannolio.alliancemanager.tools.MyUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyBrowserListRow {

	public String type;
	public String extension;
	public Object data;
	public String user;
	public String group;
	public String permissions;
	public int permissionsInt;
	public String link;
	public long size=0;
	public long modified;
	public String dateString="1970-01-01 01:00";
	public String filename;
	public String fullPath;
	public String input;
	public boolean isDir = false;
	public boolean isLink = false;	
	public boolean canRead = false;
	public boolean canWrite = false;
	public boolean canExecute = false;
	
	/**
	 * Static and shared by all rows. Each constructor overwrites it, so currentUser() returns the
	 * user given to the most recently constructed row.
	 */
	public static ShellUserInfo shellUser;
	private Context context;
	public int icon;
	public boolean isRoot=false;
	public Drawable drawable;
	public String path;
	
	public String currentUser(){
		return shellUser.user;
	}
	
	public MyBrowserListRow(Context context, String currentLine, String path, Object optionalData) {
		this.data = optionalData;
		this.context = context;
		this.path = path;
		// This constructor queries the shell user on every construction; the other one accepts a
		// value fetched in advance.
		shellUser = MyUtils.shellUserInfo();
		isRoot = shellUser.uid==0;
		extractInfo(currentLine);
	}
	
	public MyBrowserListRow(Context context, String currentLine, String path, Object optionalData, ShellUserInfo shell) {
		this.data = optionalData;
		this.context = context;
		this.path = path;
		shellUser = shell;
		isRoot = shellUser.uid==0;
		extractInfo(currentLine);
	}
	
	/**
	 * Rejoins the tokens from position onward with single spaces, so names containing spaces
	 * survive the split. For example, ["d","r","my","file"] at position 2 gives "my file".
	 */
	private String extractFilename(String[] lineSplit, int position){
		String out = "";
		for (int i=position;i<lineSplit.length;i++){
			out += (i==position ? "" : " ")+lineSplit[i];
		}
		return out;
	}
	
	private void extractInfo(String currentLine){
		input=currentLine;
		// Appending "||" makes the loop run at least once. Each pass strips tabs, form feeds and
		// carriage returns, turns spaces into '|' and collapses "||". For example, "drwx  root||"
		// becomes "drwx|root|", the trailing '|' is dropped, and the result is "drwx;root".
		String line = currentLine+"||";
		// Remove Extra Spaces and extra characters
		while (line.indexOf("||")!=-1){
			line = line.replace("\t", "").replace("\f", "").replace("\r", "").replace(" ", "|").replace("||", "|");
		}
		line = line.substring(0, line.length()-1).replace("|", ";");
		
		// With a limit of 10, the tenth field keeps any remaining separators as ';', which callers
		// turn back into spaces. Runs of spaces inside a name come back as single spaces.
		String[] lineSplit = line.split(";", 10);

		
		// Not a socket, directory or pipe
		if (!lineSplit[0].startsWith("s") && !lineSplit[0].startsWith("d") && !lineSplit[0].startsWith("p")) {
			if (lineSplit[0].startsWith("l")) {
				size=0;
				dateString=lineSplit[3]+" "+lineSplit[4];
				// The name and the link target are split at the first " -> ". The line must
				// contain that arrow, or fileLink[1] is out of range.
				String[] fileLink=extractFilename(lineSplit,5).replace(";", " ").split(" -> ", 2);
				filename=fileLink[0];
				if (filename.lastIndexOf(".")!=-1) extension=filename.substring(filename.lastIndexOf(".")+1);
				link=fileLink[1];
				isLink=true;
				type="link";
				icon=R.drawable.file_link;
				File theLink=new File(link);
				// The target is checked through java.io.File, so the row only becomes a dir-link
				// if this process can see the target as a directory.
				if (theLink.exists() && theLink.isDirectory()){
					type="dir-link";
					icon=R.drawable.folder_link;
				}
			} else if (lineSplit[0].startsWith("c") || lineSplit[0].startsWith("b")){
				// character device file or block special file
				size=0;
				dateString=lineSplit[5]+" "+lineSplit[6];
				filename=extractFilename(lineSplit,7).replace(";", " ");
				if (filename.lastIndexOf(".")!=-1) extension=filename.substring(filename.lastIndexOf(".")+1);
				type="dev";
				icon=R.drawable.file;
			} else if (lineSplit[0].startsWith("-")) {
				// Regular-file layout: permissions, user, group, size, date, time, name from field
				// 6.
				size=Long.valueOf(lineSplit[3]);
				dateString=lineSplit[4]+" "+lineSplit[5];
				filename=extractFilename(lineSplit,6).replace(";", " ");
				if (filename.lastIndexOf(".")!=-1) extension=filename.substring(filename.lastIndexOf(".")+1);
				type="file";
				icon=R.drawable.file;				
			} else {
				Log.e("MyBrowserListRow","Unknown Type: "+currentLine);
				// Unknown type
				size=0;
				dateString="1970-01-01 00:00";
				// The name is built from the first character, so a line starting "x" gives
				// "unknown-x".
				filename="unknown-"+lineSplit[0].substring(0, 1);
				type="unknown";
				icon=R.drawable.file;
				if (size == 4096) {
					type = "stream";
				}
			}
		} else {
			// socket, directory or pipe
			size=0;
			dateString=lineSplit[3]+" "+lineSplit[4];
			filename=extractFilename(lineSplit,5).replace(";", " ");
			if (filename.lastIndexOf(".")!=-1) extension=filename.substring(filename.lastIndexOf(".")+1);
			if (lineSplit[0].startsWith("s")) {
				type="stream";
				icon=R.drawable.file;
			} else if (lineSplit[0].startsWith("d")) {				
				isDir=true;
				type="dir";
				icon=R.drawable.folder;
			} else {
				type="file";
				icon=R.drawable.file;
			}
		}
		
		// Extensions are lowercased for matching later, except a literal "zImage", which is kept
		// as written.
		if (extension!=null && !extension.contentEquals("zImage")) extension=extension.toLowerCase(Locale.US);
		user=lineSplit[1];
		group=lineSplit[2];
		permissions=lineSplit[0];
		
		
		// date time formatting
		String dateFormat="yyyy-MM-dd HH:mm";
		// Starts as the current time, so a date that fails to parse leaves modified at "now".
		Date convertedDate = new Date();
		try {
			convertedDate = new SimpleDateFormat(dateFormat, Locale.US).parse(dateString.replace(";", " "));
		} catch (Exception e) {
			e.printStackTrace();
		}
		modified=convertedDate.getTime();
		// A path of "/" is special-cased: path "/" with name "etc" gives "/etc", and path
		// "/sdcard" gives "/sdcard/etc".
		fullPath=(path.contentEquals("/")?"":path)+"/"+filename;

		// Extract Permissions to local vars
		getPermissions();		
		// Get other types
		getExtraTypes();
	}

	/**
	 * Characters 1-3 of the permission string are the owner's rwx, 4-6 the group's and 7-9
	 * everyone else's. Because && binds tighter than ||, the group clause means (primary or
	 * supplementary group matches) and the group bit is set. Root can always read, but can write
	 * only when it is not the owner; as owner, the owner bit decides. Execute is never set for
	 * directories or dir-links, and root needs at least one x bit. substring(9) equals "x" only
	 * when 'x' is the last character.
	 */
	private void getPermissions(){
		// Numeric form of the permission string, computed by MyUtils.
		permissionsInt = MyUtils.extractPermissionsInt(permissions);
		// Check Read
		// If root, can always read || if owner and read || if group and group can read || if others can read
		if (	shellUser.uid == 0 ||
				// else if owner && owner can read
				(shellUser.user.contentEquals(user) && permissions.substring(1, 2).contentEquals("r")) || 
				// else if in group && group can read	
				(shellUser.group.contentEquals(group) || (shellUser.groups!=null && shellUser.groups.containsKey(group))) && permissions.substring(4, 5).contentEquals("r") ||
			// else if all can read
			permissions.substring(7, 8).contentEquals("r") ) canRead=true;
		// Check Write
		// If root and not owner || if owner and write || if group and group can write || if others can write
		if (	(shellUser.uid == 0 && !user.contentEquals(shellUser.user)) ||
				// else if owner && owner can write
				(shellUser.user.contentEquals(user) && permissions.substring(2, 3).contentEquals("w")) ||
				// else if in group && group can write	
				(shellUser.group.contentEquals(group) || (shellUser.groups!=null && shellUser.groups.containsKey(group))) && permissions.substring(5, 6).contentEquals("w") ||
			// else if all can write
			permissions.substring(8, 9).contentEquals("w") ) canWrite=true;
		// Check Execute
		// If root, check if not owner and anyone can execute || if owner and execute || if group and group can execute || if others can execute
		if (	!isDir && !type.contentEquals("dir-link") && 
				((shellUser.uid == 0 && !user.contentEquals(shellUser.user) && 
						(permissions.substring(3, 4).contentEquals("x") || permissions.substring(6, 7).contentEquals("x") || permissions.substring(9).contentEquals("x"))) ||
				// else if owner && owner can execute
				(shellUser.user.contentEquals(user) && permissions.substring(3, 4).contentEquals("x")) ||
				// else if in group && group can execute	
				(shellUser.group.contentEquals(group) || (shellUser.groups!=null && shellUser.groups.containsKey(group))) && permissions.substring(6, 7).contentEquals("x") ||
					// else if all can execute
				permissions.substring(9).contentEquals("x") ) ) canExecute=true;
	}
	
	/**
	 * Get other types
	 */
	private void getExtraTypes(){
		// Files that are not links, and links whose target is a directory, enter the first branch;
		// other links keep the type "link". The first match wins, so "bootanimation.zip" becomes
		// bootanimation and not zip.
		DeviceSupport ds = new DeviceSupport(context);
		// Extra Types for files
		if (!isDir && ( !isLink || (isLink && type.contentEquals("dir-link")) ) ) {
			if (extension!=null && extension.contentEquals("apk")) {
				// Get APK Info			
				PackageManager pm = context.getPackageManager();
				// getPackageArchiveInfo returns null for an unparseable APK; the type and icon
				// then stay as set earlier. The source dirs are pointed at the archive so
				// getApplicationIcon can load its icon from the file.
				PackageInfo packageInfo = pm.getPackageArchiveInfo(path+"/"+filename, 0);
				if (packageInfo!=null) {
					packageInfo.applicationInfo.sourceDir = path+"/"+filename;
					packageInfo.applicationInfo.publicSourceDir = path+"/"+filename;
					drawable = pm.getApplicationIcon(packageInfo.applicationInfo);
					type="apk";
				}
			} else if (extension!=null && extension.contentEquals("tar")) {
				icon=R.drawable.tar;
				type="tar";
			} else if (filename!=null && filename.endsWith("bootanimation.zip")) {
				icon=R.drawable.bootanimation;
				type="bootanimation";
			} else if (filename!=null && filename.endsWith("theme.zip")) {
				icon=R.drawable.theme;
				type="theme";
			} else if (extension!=null && extension.contentEquals("zip")) {
				icon=R.drawable.zip;
				type="zip";
				// A zip that MyUtils reports as flashable is refined from "zip" to "cwm-zip".
				if (MyUtils.isZipFlashable(path+"/"+filename)) type="cwm-zip";
			} else if (ds.isSupported() && ds.hasModem() && filename.endsWith(ds.getModemFile())) {
				icon=R.drawable.modem;
				type="modem";
			} else if (ds.isSupported() && ds.hasKernel() && filename.endsWith(ds.getKernelFile())) {
				icon=R.drawable.kernel;
				type="kernel";
			} else if (ds.isSupported() && ds.hasRecovery() && filename.endsWith(ds.getRecoveryFile())) {
				icon=R.drawable.download_mode;
				type="recovery";
			} else if (extension!=null) {
				// The type becomes the extension itself, for example "txt". Extensions not listed
				// below keep the default file icon.
				type=extension;
				if (extension.contentEquals("txt")) icon=R.drawable.text;
				else if (extension.contentEquals("xml")) icon=R.drawable.xml;
				else if (extension.contentEquals("log")) icon=R.drawable.log;
				else if (extension.contentEquals("db")) icon=R.drawable.database;
				else if (extension.contentEquals("prop") || extension.contentEquals("conf") || extension.contentEquals("cfg")) icon=R.drawable.conf;
				else if (extension.contentEquals("sh") || extension.contentEquals("rc")) icon=R.drawable.script;
				else if (extension.contentEquals("doc") || extension.contentEquals("docx")) icon=R.drawable.doc;
				else if (extension.contentEquals("xls") || extension.contentEquals("xlsx")) icon=R.drawable.xls;
				else if (extension.contentEquals("ppt") || extension.contentEquals("pptx")) icon=R.drawable.ppt;
				else if (extension.contentEquals("pdf")) icon=R.drawable.pdf;
				else if (extension.contentEquals("mp3") || extension.contentEquals("ogg") || extension.contentEquals("m4a") || extension.contentEquals("wav")) icon=R.drawable.music;
				else if (extension.contentEquals("mp4") || extension.contentEquals("mpg") || extension.contentEquals("avi") || extension.contentEquals("mov")) icon=R.drawable.video;
				else if (extension.contentEquals("jpg") || extension.contentEquals("jpeg") || extension.contentEquals("gif") || extension.contentEquals("png")) icon=R.drawable.photo;
			} else if (path.startsWith("/system") && !isLink && permissions.substring(3, 4).contentEquals("x") ||
					path.contentEquals("/system") && !isLink && permissions.substring(3, 4).contentEquals("x") ||
					path.contentEquals("/sbin") && !isLink && permissions.substring(3, 4).contentEquals("x") ||
					path.contentEquals("/") && !isLink && permissions.substring(3, 4).contentEquals("x") ) {
				// Reached only by files without an extension whose owner execute bit is set and
				// that are located under /system, /sbin or /.
				icon=R.drawable.exe;
				type="exe";
			}
		} else if (isDir && extension!=null && extension.contentEquals("theme")) {
			// Directories whose name ends in ".theme" get the theme icon.
			icon=R.drawable.theme;
			type="theme-folder";
		}
	}
		
	@Override
	public String toString() {
		// Debug text covering the main parsed fields; the permission flags and fullPath are not
		// included.
		String r="MyBrowserListRow [ ";
		r+="filename:"+filename+" ";
		r+="extension:"+extension+" ";
		r+="user:"+user+" ";
		r+="group:"+group+" ";
		r+="permissions:"+permissions+" ";
		r+="type:"+type+" ";
		r+="link:"+link+" ";
		r+="size:"+size+" ";
		r+="modified:"+modified+" ";
		r+="dateString:"+dateString+" ";
		r+="path:"+path+" ";
		r+="icon:"+icon+" ";
		r+="]";
		return r;
	}
}
