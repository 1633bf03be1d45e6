package com.lannolio.alliancemanager.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.superclasses.MyBrowserListRow;
import com.lannolio.alliancemanager.superclasses.MyListRow;
import com.lannolio.alliancemanager.superclasses.ShellUserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static helpers: root and plain shell commands, the phone's mounts, listings for the browsers,
 * zip checks and extraction, and formatting. Root commands go through the su found on PATH.
 */
public class MyUtils {

	private static final String TAG = "MyUtils";

	/**
	 * Busybox binary of the phone. Callers add the applet and its arguments after a space.
	 */
	public static final String BB = "/system/xbin/busybox";
	/**
	 * Folder of the app's bin tools (zip, zipalign, theme-from-zip, theme-from-folder), filled by
	 * installBinAssets from the assets' bin/ folder.
	 */
	public static final String BIN_FOLDER = "/data/data/com.lannolio.alliancemanager/bin";
	public static boolean isSamsung = "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	/**
	 * True when /system is mounted as rfs in the phone's mount table; read once, when the class
	 * loads.
	 */
	public static boolean isRfs = systemIsRfs();

	private static boolean systemIsRfs() {
		for (String line : suLines("/system/bin/mount")) {
			String[] mp = line.split(" ");
			if (mp.length > 2 && mp[1].contentEquals("/system")) return mp[2].contentEquals("rfs");
		}
		return false;
	}

	/**
	 * Reads the lines of a stream (without newlines) into a list. It uses nothing of MyUtils, so
	 * it also runs while MyUtils is still being initialised (isRfs).
	 */
	private static class LineReader extends Thread {
		private final InputStream in;
		private final ArrayList<String> lines;

		LineReader(InputStream in, ArrayList<String> lines) {
			this.in = in;
			this.lines = lines;
		}

		@Override
		public void run() {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) lines.add(line);
				reader.close();
			} catch (IOException e) {
				Log.e("MyUtils", "Could not read output: " + e);
			}
		}
	}

	/**
	 * Runs the command, collects stdout and stderr lines (without newlines) and returns the exit
	 * status, or -1 when it could not be started or was interrupted (the reason is added to err).
	 */
	private static int run(ArrayList<String> out, ArrayList<String> err, String... command) {
		try {
			Process process = new ProcessBuilder(command).start();
			process.getOutputStream().close();
			LineReader errReader = new LineReader(process.getErrorStream(), err);
			errReader.start();
			new LineReader(process.getInputStream(), out).run();
			int exit = process.waitFor();
			errReader.join();
			return exit;
		} catch (Exception e) {
			Log.e(TAG, "Could not run " + Arrays.toString(command) + ": " + e);
			err.add(String.valueOf(e.getMessage()));
			return -1;
		}
	}

	private static String join(ArrayList<String> lines) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.size(); i++) {
			if (i > 0) sb.append("\n");
			sb.append(lines.get(i));
		}
		return sb.toString();
	}

	private static String quote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * True only when su grants root: "id -u" run through su prints 0.
	 */
	public static boolean hasSu() {
		return su("id -u").trim().contentEquals("0");
	}

	/**
	 * Runs the command line as root through su and returns its stdout without the trailing
	 * newline; "" when su is missing or refuses.
	 */
	public static String su(String command) {
		ArrayList<String> out = new ArrayList<String>();
		run(out, new ArrayList<String>(), "su", "-c", command);
		return join(out);
	}

	/**
	 * Like su, with the stdout lines; an empty list when nothing came out.
	 */
	public static ArrayList<String> suLines(String command) {
		ArrayList<String> out = new ArrayList<String>();
		run(out, new ArrayList<String>(), "su", "-c", command);
		return out;
	}

	/**
	 * Runs the command line through su. "success" is true when it exits with 0; "out" and
	 * "error" hold the stdout and stderr lines.
	 */
	public static Bundle suResult(String command) {
		ArrayList<String> out = new ArrayList<String>();
		ArrayList<String> error = new ArrayList<String>();
		int exit = run(out, error, "su", "-c", command);
		Bundle result = new Bundle();
		result.putBoolean("success", exit == 0);
		result.putStringArrayList("out", out);
		result.putStringArrayList("error", error);
		return result;
	}

	/**
	 * Runs the command line as the app through sh and returns its stdout without the trailing
	 * newline.
	 */
	public static String shell(String command) {
		ArrayList<String> out = new ArrayList<String>();
		run(out, new ArrayList<String>(), "sh", "-c", command);
		return join(out);
	}

	/**
	 * Remounts the mount point read-write ("rw") or read-only ("ro"), in either case, as root.
	 * True when mount succeeded.
	 */
	public static boolean remount(String mountPoint, String mode) {
		String cmd = "mount -o remount," + mode.toLowerCase(Locale.US) + " " + quote(mountPoint);
		return run(new ArrayList<String>(), new ArrayList<String>(), "su", "-c", cmd) == 0;
	}

	public static long bytesTotal(String path) {
		return new File(path).getTotalSpace();
	}

	public static long bytesAvailable(String path) {
		return new File(path).getUsableSpace();
	}

	/**
	 * Total less the free space, as df counts it.
	 */
	public static long bytesUsed(String path) {
		File file = new File(path);
		return file.getTotalSpace() - file.getFreeSpace();
	}

	/**
	 * For example 512 gives "512 B", 1536 gives "1.50 KB" and 3145728 gives "3.00 MB".
	 */
	public static String formatBytes(long bytes) {
		if (bytes < 1024) return bytes + " B";
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = bytes / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.2f %s", value, units[unit]);
	}

	/**
	 * The time as "yyyy-MM-dd HH:mm" in the default time zone, as the root browser shows dates.
	 */
	public static String formatTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
	}

	/**
	 * Keeps letters, digits, ".", "_" and "-" of the trimmed name and turns every other
	 * character into "_", so the name is one path component that needs no shell quoting.
	 */
	public static String cleanFileName(String name) {
		return name.trim().replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * The edify mount statement for recovery, e.g. mount("ext4", "EMMC", "/dev/block/mmcblk0p9",
	 * "/system"); the arguments are kept verbatim, so placeholders can be filled in later.
	 */
	public static String getCwmMountString(String mountPoint, String fsType, String device) {
		return "mount(\"" + fsType + "\", \"EMMC\", \"" + device + "\", \"" + mountPoint + "\");";
	}

	/**
	 * The identity commands run with: "id" through su, or through sh when su gives nothing. User
	 * and group are never null ("" and -1 when even that fails).
	 */
	public static ShellUserInfo shellUserInfo() {
		String id = su("id");
		if (!id.startsWith("uid=")) id = shell("id");
		ShellUserInfo info = new ShellUserInfo();
		info.setUser("", -1);
		info.setGroup("", -1);
		Matcher m = Pattern.compile("uid=(\\d+)(?:\\(([^)]*)\\))?").matcher(id);
		if (m.find()) info.setUser(m.group(2) != null ? m.group(2) : m.group(1), Integer.valueOf(m.group(1)));
		m = Pattern.compile("gid=(\\d+)(?:\\(([^)]*)\\))?").matcher(id);
		if (m.find()) info.setGroup(m.group(2) != null ? m.group(2) : m.group(1), Integer.valueOf(m.group(1)));
		int groupsAt = id.indexOf("groups=");
		if (groupsAt >= 0) {
			Map<String, Integer> groups = new HashMap<String, Integer>();
			m = Pattern.compile("(\\d+)(?:\\(([^)]*)\\))?").matcher(id.substring(groupsAt + 7).split(" ")[0]);
			while (m.find()) groups.put(m.group(2) != null ? m.group(2) : m.group(1), Integer.valueOf(m.group(1)));
			info.setGroups(groups);
		}
		return info;
	}

	/**
	 * The rows of "ls -l" run through su on the folder ("/" for an empty path). The rows keep the
	 * given path. A line MyBrowserListRow cannot parse throws.
	 */
	public static ArrayList<MyBrowserListRow> listRootFolder(Context context, String path) {
		ShellUserInfo shell = shellUserInfo();
		String folder = path.endsWith("/") ? path : path + "/";
		ArrayList<MyBrowserListRow> rows = new ArrayList<MyBrowserListRow>();
		for (String line : suLines("ls -l " + quote(folder))) {
			if (line.trim().length() == 0) continue;
			rows.add(new MyBrowserListRow(context, line, path, null, shell));
		}
		return rows;
	}

	/**
	 * The same listing as listRootFolder; the destination pickers ignore taps on files.
	 */
	public static ArrayList<MyBrowserListRow> listRootFolders(Context context, String path) {
		return listRootFolder(context, path);
	}

	/**
	 * The folder's entries read without root: folders first (type WINDOW, data the path), then
	 * files (data "file:" and the path), each sorted by name ignoring case. Empty when the folder
	 * cannot be read.
	 */
	public static ArrayList<MyListRow> getFilesList(Context context, String path) {
		ArrayList<MyListRow> folders = new ArrayList<MyListRow>();
		ArrayList<MyListRow> files = new ArrayList<MyListRow>();
		File[] entries = new File(path).listFiles();
		if (entries == null) return folders;
		Arrays.sort(entries, new java.util.Comparator<File>() {
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		for (File entry : entries) {
			if (entry.isDirectory()) {
				folders.add(new MyListRow(context.getResources().getDrawable(R.drawable.folder), entry.getName(), null, null, MyListRow.WINDOW, entry.getAbsolutePath()));
			} else {
				files.add(new MyListRow(context.getResources().getDrawable(R.drawable.file), entry.getName(), null, null, MyListRow.PLAIN, "file:" + entry.getAbsolutePath()));
			}
		}
		folders.addAll(files);
		return folders;
	}

	public static String getS(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	public static Point getDisplaySize(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	private static boolean copy(InputStream in, File destFile) throws IOException {
		File parent = destFile.getParentFile();
		if (parent != null) parent.mkdirs();
		OutputStream out = new FileOutputStream(destFile);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
		} finally {
			out.close();
			in.close();
		}
		return true;
	}

	/**
	 * Extracts one entry to destFile, a full file path. For a folder entry (with or without its
	 * trailing "/") every entry below it is extracted into destFile as a folder. False when the
	 * entry is missing or a write fails.
	 */
	public static boolean extractZipItem(String zipPath, String entryName, String destFile) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipPath);
			ZipEntry entry = zip.getEntry(entryName);
			if (entry != null && !entry.isDirectory()) return copy(zip.getInputStream(entry), new File(destFile));
			boolean found = extractBelow(zip, entryName.endsWith("/") ? entryName : entryName + "/", destFile);
			if (found) new File(destFile).mkdirs();
			return found;
		} catch (Exception e) {
			Log.e(TAG, "Could not extract " + entryName + " from " + zipPath + ": " + e);
			return false;
		} finally {
			close(zip);
		}
	}

	/**
	 * Extracts every entry of the archive below destDir, creating the folders.
	 */
	public static boolean extractZip(String zipPath, String destDir) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipPath);
			new File(destDir).mkdirs();
			extractBelow(zip, "", destDir);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Could not extract " + zipPath + " to " + destDir + ": " + e);
			return false;
		} finally {
			close(zip);
		}
	}

	/**
	 * Extracts the entries whose names start with prefix into destDir, without the prefix. True
	 * when there was one.
	 */
	private static boolean extractBelow(ZipFile zip, String prefix, String destDir) throws IOException {
		boolean found = false;
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry e = entries.nextElement();
			if (!e.getName().startsWith(prefix)) continue;
			found = true;
			File target = new File(destDir, e.getName().substring(prefix.length()));
			if (e.isDirectory()) target.mkdirs();
			else copy(zip.getInputStream(e), target);
		}
		return found;
	}

	private static void close(ZipFile zip) {
		try {
			if (zip != null) zip.close();
		} catch (IOException e) {
		}
	}

	/**
	 * True when the file is a readable zip holding one of the entries; false otherwise.
	 */
	private static boolean hasEntry(String path, String... names) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(path);
			for (String name : names) {
				if (zip.getEntry(name) != null) return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			close(zip);
		}
	}

	/**
	 * A recovery-flashable zip: it holds META-INF/com/google/android/update-binary or
	 * updater-script.
	 */
	public static boolean isZipFlashable(String path) {
		return hasEntry(path, "META-INF/com/google/android/update-binary", "META-INF/com/google/android/updater-script");
	}

	public static boolean isCwmZip(String path) {
		return isZipFlashable(path);
	}

	public static boolean isApk(String path) {
		return hasEntry(path, "AndroidManifest.xml");
	}

	/**
	 * A framework jar: it holds classes.dex, or only META-INF/MANIFEST.MF when its code is odexed.
	 */
	public static boolean isJar(String path) {
		return hasEntry(path, "classes.dex", "META-INF/MANIFEST.MF");
	}

	public static boolean isBootanimation(String path) {
		return hasEntry(path, "desc.txt");
	}

	/**
	 * A theme zip is told by its name, as in the root browser: it ends with "theme.zip".
	 */
	public static boolean isVisual(String path) {
		return path.endsWith("theme.zip");
	}

	/**
	 * Copies the tools of the assets' bin/ folder into BIN_FOLDER, the app's own folder, and makes
	 * them executable; only the missing ones unless force.
	 */
	public static void installBinAssets(Context context, boolean force) {
		AssetManager assets = context.getAssets();
		String[] names;
		try {
			names = assets.list("bin");
		} catch (IOException e) {
			Log.e(TAG, "No bin assets: " + e);
			return;
		}
		File folder = new File(BIN_FOLDER);
		folder.mkdirs();
		for (String name : names) {
			File target = new File(folder, name);
			if (target.exists() && !force) continue;
			try {
				copy(assets.open("bin/" + name), target);
				target.setReadable(true, false);
				target.setExecutable(true, false);
			} catch (IOException e) {
				Log.e(TAG, "Could not install " + name + ": " + e);
			}
		}
	}

	/**
	 * The first line of /proc/version, or null when it cannot be read.
	 */
	public static String getKernelString() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new java.io.FileInputStream("/proc/version"), "UTF-8"));
			try {
				return reader.readLine();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The octal mode of an ls mode string written as decimal digits: "-rw-r--r--" gives 644,
	 * "-rwsr-xr-x" 4755, "drwxrwxrwt" 1777 (setuid 4, setgid 2, sticky 1 in front).
	 */
	public static int extractPermissionsInt(String permissions) {
		int special = 0;
		int[] digits = new int[3];
		for (int i = 1; i < permissions.length() && i < 10; i++) {
			char c = permissions.charAt(i);
			int who = (i - 1) / 3;
			int pos = (i - 1) % 3;
			if (pos == 0 && c == 'r') digits[who] += 4;
			else if (pos == 1 && c == 'w') digits[who] += 2;
			else if (pos == 2) {
				if (c == 'x' || c == 's' || c == 't') digits[who] += 1;
				if (c == 's' || c == 'S') special += (who == 0) ? 4 : 2;
				else if (c == 't' || c == 'T') special += 1;
			}
		}
		return special * 1000 + digits[0] * 100 + digits[1] * 10 + digits[2];
	}

	/**
	 * Deletes the file, or the folder with everything in it.
	 */
	public static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) deleteRecursive(child);
		}
		file.delete();
	}
}
