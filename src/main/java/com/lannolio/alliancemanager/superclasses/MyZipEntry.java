/*
 * Turns a zip archive entry into the fields a file list shows: the full path with a directory's
 * trailing slash removed, the parent path and name split at the last "/", an extension, a type
 * string and an icon resource. The ZipEntry constructor fills all of them, then refines type and
 * icon from the extension. getParent and fromPath instead rewrite this same instance as a
 * directory and return it.
 */
package com.lannolio.alliancemanager.superclasses;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.tools.MyUtils;

import java.util.zip.ZipEntry;

public class MyZipEntry {
	/**
	 * These stay 0 unless copied in; ZipEntry reports -1 for a size or time the archive does not
	 * record.
	 */
	long size = 0;
	long date = 0;
	boolean directory = false;
	boolean root = false;
	
	String extension;
	String name;
	String path;
	String fullPath;
	String type;
	int icon;
	
	public MyZipEntry() {
		
	}
	
	public MyZipEntry(ZipEntry fromZipEntry) {
		size = fromZipEntry.getSize();
		date = fromZipEntry.getTime();
		directory = fromZipEntry.isDirectory();
		
		// ZipEntry.isDirectory is true only for names ending in "/", so the substring below drops
		// exactly that slash: "docs/img/" becomes "docs/img".
		fullPath = fromZipEntry.getName();
		if (directory) {
			type = "dir";
			icon = R.drawable.folder;
			fullPath = fullPath.substring(0,fullPath.length()-1);
		} else {
			type = "file";
			icon = R.drawable.file;
		}
		
		// "docs/img/a.png" gives path "docs/img" and name "a.png"; "a.zip" has no slash, so it is
		// marked root with an empty path.
		int pathSlash = fullPath.lastIndexOf("/");
		if (pathSlash < 0) {
			root = true;
			path = "";
			name = fullPath;
		} else {
			path = fullPath.substring(0,pathSlash);
			name = fullPath.substring(pathSlash+1);
		}
		
		// A leading dot does not count: ".profile" keeps a null extension and type "file".
		int extMark = name.lastIndexOf(".");
		if (extMark > 0) {
			extension = name.substring(extMark+1);
		}
			
		// This also runs for directories, so one named "lib.d" gets type "d" instead of "dir".
		getExtra();
	}
	
	@Override
	public String toString() {
		return "MyZipEntry{" +
				"name:'" + name + "', " +
				"extension:'" + extension + "', " +
				"type:'" + type + "', " +
				"path:'" + path + "', " +
				"size:'" + size + "', " +
				"dir:" + directory + ", " +
				"root:" + root +
				"}";
	}
	
	/**
	 * Rewrites this object as the directory holding myEntry and keeps myEntry's date. For path
	 * "docs/img" it becomes name "img" under "docs"; a top-level entry's empty path gives name ""
	 * with root set. extension keeps its earlier value.
	 */
	public MyZipEntry getParent(MyZipEntry myEntry) {
		size = 0;
		date = myEntry.getDate();
		directory = true;
		fullPath = myEntry.getPath();
		type = "dir";
		icon = R.drawable.folder;
		
		int pathSlash = fullPath.lastIndexOf("/");
		if (pathSlash < 0) {
			root = true;
			path = "";
			name = fullPath;
		} else {
			path = fullPath.substring(0,pathSlash);
			name = fullPath.substring(pathSlash+1);
		}
		
		return this;
	}
	
	public MyZipEntry fromPath(String newPath) {
		size = 0;
		date = 0;
		directory = true;
		fullPath = newPath;
		type = "dir";
		icon = R.drawable.folder;
		
		int pathSlash = fullPath.lastIndexOf("/");
		if (pathSlash < 0) {
			root = true;
			path = "";
			name = fullPath;
		} else {
			path = fullPath.substring(0,pathSlash);
			name = fullPath.substring(pathSlash+1);
		}
		
		return this;
	}
	
	/**
	 * contentEquals is case-sensitive, so "PDF" becomes type "PDF" with the plain file icon. Any
	 * extension other than tar, zip or apk becomes the type itself, and extensions not listed keep
	 * the constructor's icon.
	 */
	private void getExtra() {
		if (extension!=null&&extension.contentEquals("tar")) {
			icon = R.drawable.tar;
			type = "tar";
		} else if (extension!=null&&extension.contentEquals("zip")) {
			icon = R.drawable.zip;
			type = "zip";
		} else if (extension!=null&&extension.contentEquals("apk")) {
			icon = R.drawable.apps;
			type = "apk";
		} else if (extension!=null) {
			type = extension;
			if (extension.contentEquals("txt"))
				icon = R.drawable.text;
			else if (extension.contentEquals("xml"))
				icon = R.drawable.xml;
			else if (extension.contentEquals("log"))
				icon = R.drawable.log;
			else if (extension.contentEquals("db"))
				icon = R.drawable.database;
			else if (extension.contentEquals("prop") || extension.contentEquals("conf") || extension.contentEquals("cfg"))
				icon = R.drawable.conf;
			else if (extension.contentEquals("sh") || extension.contentEquals("rc"))
				icon = R.drawable.script;
			else if (extension.contentEquals("doc") || extension.contentEquals("docx"))
				icon = R.drawable.doc;
			else if (extension.contentEquals("xls") || extension.contentEquals("xlsx"))
				icon = R.drawable.xls;
			else if (extension.contentEquals("ppt") || extension.contentEquals("pptx"))
				icon = R.drawable.ppt;
			else if (extension.contentEquals("pdf"))
				icon = R.drawable.pdf;
			else if (extension.contentEquals("mp3") || extension.contentEquals("ogg") ||
				extension.contentEquals("m4a") || extension.contentEquals("wav"))
				icon = R.drawable.music;
			else if (extension.contentEquals("mp4") || extension.contentEquals("mpg") ||
				extension.contentEquals("avi") || extension.contentEquals("mov"))
				icon = R.drawable.video;
			else if (extension.contentEquals("jpg") || extension.contentEquals("jpeg") ||
				extension.contentEquals("gif") || extension.contentEquals("png"))
				icon = R.drawable.photo;
		}
	}
	
	public boolean isDirectory() {
		return directory;
	}
	public boolean isRoot() {
		return root;
	}
	public long getSize() {
		return size;
	}
	public long getDate() {
		return date;
	}
	public String getSizeString() {
		return MyUtils.formatBytes(size);
	}
	public String getDateString() {
		return MyUtils.formatTime(date);
	}
	public String getName() {
		return name;
	}
	public String getPath() {
		return path;
	}
	public String getFullPath() {
		return fullPath;
	}
	public String getType() {
		return type;
	}
	public String getExtension() {
		return extension;
	}
}
