/*
 * Stand-in for the platform's download service behind android.app.DownloadManager (its download
 * provider and download threads), which Robolectric does not run. A Robolectric shadow, registered
 * for every test in robolectric.properties (shadows=).
 *
 * enqueue() hands out ids from 1 and fetches the request's http URL with HttpURLConnection on a
 * background thread into its file:// destination (missing folders are made, an existing file is
 * overwritten). A row goes PENDING -> RUNNING -> SUCCESSFUL or FAILED. COLUMN_REASON of a failure is,
 * as on the platform, the HTTP status for a 4xx/5xx answer, ERROR_UNHANDLED_HTTP_CODE for any other
 * answer but 200, ERROR_TOO_MANY_REDIRECTS, ERROR_FILE_ERROR when the file cannot be opened, and
 * ERROR_HTTP_DATA_ERROR when the connection fails (or sends nothing for 20 s) or the body is shorter
 * than its Content-Length.
 * COLUMN_TOTAL_SIZE_BYTES is -1 until the answer gives its length, and COLUMN_LOCAL_URI is null until
 * the file is opened for it, as on the platform. query() answers a MatrixCursor,
 * last changed row first (the platform's default order), filtered by ids and status flags.
 * remove() drops rows, stops their fetch and deletes their file at once. openDownloadedFile() opens
 * the file; closing its ParcelFileDescriptor on Java 17 needs the JVM option
 * --add-opens java.base/java.io=ALL-UNNAMED.
 *
 * When a fetch ends, or is stopped by remove(), ACTION_DOWNLOAD_COMPLETE with EXTRA_DOWNLOAD_ID is
 * posted to the main looper and sent from there: tests receive it only after
 * shadowOf(getMainLooper()).idle(). It is posted before query() shows the end status, so a test
 * waits with awaitFetches(millis) (or polls query()), then idles the main looper.
 *
 * The rows are static per sandbox. Robolectric runs @Resetter only in shadows of a ShadowProvider,
 * so the rows are dropped at the first call in each test (a new Application), and fetches of an
 * earlier test are stopped and never broadcast.
 */
package com.lannolio.alliancemanager.host;

import static android.app.DownloadManager.*;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class ShadowDownloads {

	private static final String[] COLUMNS = {COLUMN_ID, COLUMN_TITLE, COLUMN_DESCRIPTION, COLUMN_URI,
			COLUMN_MEDIA_TYPE, COLUMN_TOTAL_SIZE_BYTES, COLUMN_LOCAL_URI, COLUMN_STATUS, COLUMN_REASON,
			COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_LAST_MODIFIED_TIMESTAMP};

	/** Every row by id; also the lock of all state and the monitor awaitFetches waits on. */
	private static final Map<Long, Row> ROWS = new LinkedHashMap<Long, Row>();
	private static long nextId = 1;
	private static long changes = 0;
	/** The test's Application the rows belong to. */
	private static Application owner;

	private static class Row {
		long id, total = -1, done, modified, order;
		String uri, title, description, mediaType;
		File file;
		int status = STATUS_PENDING, reason;
		boolean removed, opened;
		Application owner;
		HttpURLConnection connection;
	}

	@Implementation
	protected long enqueue(Request request) {
		Uri uri = ReflectionHelpers.getField(request, "mUri");
		Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
		CharSequence title = ReflectionHelpers.getField(request, "mTitle");
		CharSequence description = ReflectionHelpers.getField(request, "mDescription");
		if (destination != null && !"file".equals(destination.getScheme()))
			throw new IllegalArgumentException("Not a file URI: " + destination);
		final Row row = new Row();
		row.uri = uri.toString();
		row.title = title == null ? "" : title.toString();
		row.description = description == null ? "" : description.toString();
		synchronized (ROWS) {
			row.owner = current();
			row.id = nextId++;
			row.file = destination != null ? new File(destination.getPath())
					: new File(RuntimeEnvironment.getApplication().getCacheDir(), "download-" + row.id);
			touch(row);
			ROWS.put(row.id, row);
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				fetch(row);
			}
		}, "download-" + row.id);
		thread.setDaemon(true);
		thread.start();
		return row.id;
	}

	private static void fetch(Row row) {
		int status = STATUS_FAILED, reason = ERROR_HTTP_DATA_ERROR;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(row.uri).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			synchronized (ROWS) {
				if (row.removed) throw new IOException("removed");
				row.connection = connection;
				row.status = STATUS_RUNNING;
				touch(row);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				reason = code >= 400 && code < 600 ? code : ERROR_UNHANDLED_HTTP_CODE;
			} else {
				OutputStream out;
				synchronized (ROWS) {
					// Opened under the lock, so remove() either stops it first or deletes the file after.
					if (row.removed) throw new IOException("removed");
					row.total = connection.getContentLengthLong();
					row.mediaType = connection.getContentType();
					touch(row);
					try {
						row.file.getAbsoluteFile().getParentFile().mkdirs();
						out = new FileOutputStream(row.file);
						row.opened = true;
					} catch (FileNotFoundException e) {
						reason = ERROR_FILE_ERROR;
						throw e;
					}
				}
				try (InputStream in = connection.getInputStream(); OutputStream o = out) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						o.write(buffer, 0, n);
						synchronized (ROWS) {
							row.done += n;
							touch(row);
						}
					}
				}
				if (row.total < 0 || row.done == row.total) {
					status = STATUS_SUCCESSFUL;
					reason = 0;
				}
			}
		} catch (ProtocolException e) {
			if (String.valueOf(e.getMessage()).contains("redirected")) reason = ERROR_TOO_MANY_REDIRECTS;
		} catch (IOException e) {
			// reason stays as set: ERROR_FILE_ERROR or ERROR_HTTP_DATA_ERROR.
		}
		finish(row, status, reason);
	}

	private static void finish(final Row row, int status, int reason) {
		synchronized (ROWS) {
			if (row.owner != RuntimeEnvironment.getApplication()) return;
			if (!row.removed) {
				row.status = status;
				row.reason = reason;
				if (status == STATUS_SUCCESSFUL) row.total = row.done;
				row.connection = null;
				touch(row);
			}
			final Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, row.id)
					.setPackage(row.owner.getPackageName());
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (row.owner == RuntimeEnvironment.getApplication()) row.owner.sendBroadcast(intent);
				}
			});
			ROWS.notifyAll();
		}
	}

	private static void touch(Row row) {
		row.modified = System.currentTimeMillis();
		row.order = ++changes;
	}

	@Implementation
	protected Cursor query(Query query) {
		long[] ids = ReflectionHelpers.getField(query, "mIds");
		Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		synchronized (ROWS) {
			current();
			List<Row> rows = new ArrayList<Row>(ROWS.values());
			rows.sort((a, b) -> Long.compare(b.order, a.order));
			for (Row row : rows) {
				if (ids != null && !contains(ids, row.id)) continue;
				if (statuses != null && (statuses & row.status) == 0) continue;
				cursor.addRow(new Object[] {row.id, row.title, row.description, row.uri, row.mediaType, row.total,
						row.opened ? Uri.fromFile(row.file).toString() : null, row.status, row.reason, row.done, row.modified});
			}
		}
		return cursor;
	}

	private static boolean contains(long[] ids, long id) {
		for (long i : ids) {
			if (i == id) return true;
		}
		return false;
	}

	@Implementation
	protected int remove(long... ids) {
		int removed = 0;
		synchronized (ROWS) {
			current();
			for (long id : ids) {
				Row row = ROWS.remove(id);
				if (row == null) continue;
				removed++;
				row.removed = true;
				if (row.connection != null) row.connection.disconnect();
				row.file.delete();
			}
			ROWS.notifyAll();
		}
		return removed;
	}

	@Implementation
	protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
		File file;
		synchronized (ROWS) {
			current();
			Row row = ROWS.get(id);
			if (row == null) throw new FileNotFoundException("No download with id " + id);
			file = row.file;
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * Waits until no row is pending or running; false when millis pass first. The ends' broadcasts
	 * still wait on the main looper, and what the app does on them (e.g. a new enqueue) may start
	 * new fetches.
	 */
	public static boolean awaitFetches(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (ROWS) {
			current();
			while (ROWS.values().stream().anyMatch(row -> row.status == STATUS_PENDING || row.status == STATUS_RUNNING)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) return false;
				ROWS.wait(left);
			}
		}
		return true;
	}

	/** Called under the lock: drops the rows of an earlier test and stops their fetches. */
	private static Application current() {
		Application app = RuntimeEnvironment.getApplication();
		if (owner != app) {
			for (Row row : ROWS.values()) {
				row.removed = true;
				if (row.connection != null) row.connection.disconnect();
			}
			ROWS.clear();
			nextId = 1;
			owner = app;
		}
		return app;
	}
}
