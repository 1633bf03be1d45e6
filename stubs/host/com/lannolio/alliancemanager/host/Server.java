/*
 * Stand-in for the app's server (deviceota.php, listota.php, preview.php, the download and wallpaper
 * folders), which is not served anywhere. A small working replacement on 127.0.0.1: every answer is
 * computed from a catalog folder, its catalog.json and the files under it (stubs/host/sample is one).
 */
package com.lannolio.alliancemanager.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Server {
	/** The sample catalog, relative to the project folder (the working folder of tests and the start). */
	public static final File SAMPLE = new File("stubs/host/sample");

	/** One request as the server received it: command is the form field "command" (null if none). */
	public static class Request {
		public final String method;
		public final String path;
		public final String command;
		public final Map<String, String> fields;

		Request(String method, String path, Map<String, String> fields) {
			this.method = method;
			this.path = path;
			this.command = fields.get("command");
			this.fields = Collections.unmodifiableMap(fields);
		}

		public String toString() {
			return method + " " + path + " " + fields;
		}
	}

	/** Every request received, in order. */
	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	/** register stores the gcm id under the uuid, unregister drops it. */
	public final Map<String, String> registered = Collections.synchronizedMap(new HashMap<String, String>());
	/** ping stores the device's fields under its uuid. */
	public final Map<String, Map<String, String>> devices = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());

	private static Server shared;
	private final HttpServer http;
	private final ExecutorService executor;
	private volatile File catalogDir;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	private Server(File catalogDir) throws IOException {
		this.catalogDir = catalogDir;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "host-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server for the catalog folder on a free port of 127.0.0.1. */
	public static Server start(File catalogDir) throws IOException {
		return new Server(catalogDir);
	}

	/**
	 * The server of this class loader (one Robolectric sandbox), started on the sample catalog at the
	 * first call. Each call points the property alliance.server at it, so OTATools, which reads the
	 * property once when it loads in the sandbox, reaches this server.
	 */
	public static synchronized Server shared() throws IOException {
		if (shared == null) shared = start(SAMPLE);
		System.setProperty("alliance.server", shared.url());
		return shared;
	}

	/** The base, http://127.0.0.1:PORT, the value for the property alliance.server. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** Serves another catalog folder from now on. */
	public void setCatalog(File catalogDir) {
		this.catalogDir = catalogDir;
	}

	/** Forgets the requests, registrations and devices. */
	public void clear() {
		requests.clear();
		registered.clear();
		devices.clear();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> fields = parse(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod()))
				fields.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			requests.add(new Request(ex.getRequestMethod(), path, fields));
			if (path.equals("/deviceota.php")) deviceOta(ex, fields);
			else if (path.equals("/listota.php")) listOta(ex, fields);
			else if (path.equals("/preview.php")) preview(ex, fields);
			else if (path.startsWith("/files/") || path.startsWith("/wallpapers/")) sendFile(ex, new File(catalogDir, path.substring(1)));
			else send(ex, 404, "not found");
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private void deviceOta(HttpExchange ex, Map<String, String> f) throws IOException {
		String command = String.valueOf(f.get("command"));
		JsonObject catalog = catalog();
		if (command.equals("ping")) {
			devices.put(f.get("uuid"), f);
			send(ex, 200, "ok");
		} else if (command.equals("register")) {
			registered.put(f.get("uuid"), f.get("gcm"));
			send(ex, 200, "registrationSuccess");
		} else if (command.equals("unregister")) {
			registered.remove(f.get("uuid"));
			send(ex, 200, "ok");
		} else if (command.equals("refresh_rom")) {
			answer(ex, find(catalog.getAsJsonArray("roms"), "search", f.get("rom"), true));
		} else if (command.equals("refresh_device")) {
			answer(ex, find(catalog.getAsJsonArray("devices"), "device", f.get("device"), false));
		} else if (command.equals("checkappupdate")) {
			JsonObject app = catalog.getAsJsonObject("app");
			send(ex, 200, gson.toJson(app == null ? new JsonObject() : fileItem(app)));
		} else {
			send(ex, 400, "unknown command " + command);
		}
	}

	/** The entry whose key is the value sent (or, for a ROM, whose search string the sent value holds). */
	private static JsonObject find(JsonArray entries, String key, String sent, boolean contains) {
		if (entries == null || sent == null) return null;
		for (JsonElement e : entries) {
			String value = e.getAsJsonObject().get(key).getAsString();
			if (contains ? sent.contains(value) : sent.equals(value)) return e.getAsJsonObject();
		}
		return null;
	}

	private void answer(HttpExchange ex, JsonObject data) throws IOException {
		JsonObject o = new JsonObject();
		o.addProperty("success", data != null);
		if (data != null) o.add("data", data);
		send(ex, 200, gson.toJson(o));
	}

	/**
	 * path root: every category as an OtaFile, with the items that fit the sent device, ROM and SDK,
	 * and newitems, the fitting files newer than lastcheck. root/category/folder/...: that folder.
	 */
	private void listOta(HttpExchange ex, Map<String, String> f) throws IOException {
		JsonObject categories = catalog().getAsJsonObject("categories");
		String[] path = String.valueOf(f.get("path")).split("/");
		if (path.length == 1 && path[0].equals("root")) {
			JsonObject result = new JsonObject();
			JsonArray newItems = new JsonArray();
			for (Map.Entry<String, JsonElement> c : categories.entrySet())
				result.add(c.getKey(), folder(c.getValue().getAsJsonObject(), f, newItems));
			JsonObject newitems = new JsonObject();
			newitems.addProperty("title", "New Updates");
			newitems.addProperty("type", "newitems");
			newitems.add("files", newItems);
			result.add("newitems", newitems);
			send(ex, 200, gson.toJson(result));
			return;
		}
		JsonObject folder = path.length > 1 && path[0].equals("root") ? categories.getAsJsonObject(path[1]) : null;
		for (int i = 2; i < path.length && folder != null; i++) {
			JsonObject sub = null;
			for (JsonElement e : folder.getAsJsonArray("files"))
				if (!e.getAsJsonObject().has("file") && e.getAsJsonObject().get("title").getAsString().equals(path[i]))
					sub = e.getAsJsonObject();
			folder = sub;
		}
		if (folder == null) send(ex, 404, "no folder " + f.get("path"));
		else send(ex, 200, gson.toJson(folder(folder, f, new JsonArray())));
	}

	private JsonObject folder(JsonObject src, Map<String, String> f, JsonArray newItems) throws IOException {
		JsonObject out = src.deepCopy();
		JsonArray files = new JsonArray();
		long lastCheck = Long.parseLong(f.getOrDefault("lastcheck", "0"));
		for (JsonElement e : src.getAsJsonArray("files")) {
			JsonObject item = e.getAsJsonObject();
			if (!fits(item, f)) continue;
			if (item.has("file")) {
				JsonObject file = fileItem(item);
				files.add(file);
				if (file.get("time").getAsLong() > lastCheck) newItems.add(file);
			} else {
				files.add(folder(item, f, newItems));
			}
		}
		out.add("files", files);
		return out;
	}

	/** An item without device, rom or min_sdk fits every device, ROM or SDK. */
	private static boolean fits(JsonObject item, Map<String, String> f) {
		if (item.has("device") && !item.get("device").getAsString().equals(f.get("device"))) return false;
		if (item.has("rom") && (f.get("rom") == null || !f.get("rom").contains(item.get("rom").getAsString()))) return false;
		return !item.has("min_sdk") || item.get("min_sdk").getAsInt() <= Integer.parseInt(f.getOrDefault("sdk", "0"));
	}

	/** The catalog item with file and preview images as URLs here, and md5, size and time of the file. */
	private JsonObject fileItem(JsonObject src) throws IOException {
		JsonObject out = src.deepCopy();
		File file = new File(catalogDir, "files/" + src.get("file").getAsString());
		out.addProperty("file", fileUrl(src.get("file").getAsString()));
		out.addProperty("md5", md5(file));
		out.addProperty("size", file.length());
		out.addProperty("time", file.lastModified() / 1000);
		if (src.has("preview_image")) out.addProperty("preview_image", fileUrl(src.get("preview_image").getAsString()));
		if (src.has("preview_images")) {
			JsonArray urls = new JsonArray();
			for (JsonElement e : src.getAsJsonArray("preview_images")) urls.add(fileUrl(e.getAsString()));
			out.add("preview_images", urls);
		}
		return out;
	}

	private String fileUrl(String name) throws IOException {
		StringBuilder b = new StringBuilder(url()).append("/files");
		for (String part : name.split("/")) b.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
		return b.toString();
	}

	/** Frame p of folder f: the frame file (named by its position, e.g. 50.png) with the largest position not above p. */
	private void preview(HttpExchange ex, Map<String, String> f) throws IOException {
		File[] frames = new File(new File(catalogDir, "preview"), String.valueOf(f.get("f"))).listFiles();
		int p = Integer.parseInt(f.getOrDefault("p", "0"));
		File best = null;
		int bestPos = -1;
		for (File frame : frames == null ? new File[0] : frames) {
			String name = frame.getName().replaceFirst("\\..*", "");
			if (!name.matches("\\d+")) continue;
			int pos = Integer.parseInt(name);
			if (pos <= p && pos > bestPos) { best = frame; bestPos = pos; }
		}
		if (best == null) send(ex, 404, "no frame " + p);
		else sendFile(ex, best);
	}

	private JsonObject catalog() throws IOException {
		try (Reader r = new InputStreamReader(Files.newInputStream(new File(catalogDir, "catalog.json").toPath()), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r).getAsJsonObject();
		}
	}

	private static String md5(File file) throws IOException {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) b.append(String.format("%02x", x));
			return b.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (form == null || form.isEmpty()) return fields;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			fields.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	private static void sendFile(HttpExchange ex, File file) throws IOException {
		if (!file.isFile()) {
			send(ex, 404, "not found");
			return;
		}
		String name = file.getName();
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
				: name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
		ex.sendResponseHeaders(200, file.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
