/*
 * Collects device and app details into form fields and POSTs them to the server, returning the
 * response body as a string or null. SERVER comes from the "alliance.server" system property,
 * falling back to a default, and every derived URL is built from it. getRequestBundle builds the
 * fields and postData sends them; ask combines the two behind an online check. postData blocks on
 * the network, so PingTask and DeviceSupport's refresh task call it from doInBackground.
 */
package com.lannolio.alliancemanager.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/*
 * Utility class for pinging the server
 */

public class OTATools {
	public static final String SERVER = System.getProperty("alliance.server", "http://203.0.113.10");
	public static final String PING_URL = SERVER + "/deviceota.php";
	public static final String OTA_URL = SERVER + "/listota.php";

	/**
	 * Is the phone online?
	 * @param context the Context
	 * @return true if the device has network access, false otherwise
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active; the null check comes first
		// so the second call is reached only when a network exists.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
	}

	/**
	 * Ping the server
	 * @param context the Context
	 */
	public static void ping(Context context) {

		new PingTask().execute(context);

	}

	public static String ask(Context context, String command) {
		return ask(context, command, null);
	}

	/**
	 * Returns null without any request when offline, which callers cannot tell apart from a failed
	 * post.
	 */
	public static String ask(Context context, String command, String param) {
		if(isOnline(context)) {
			return postData(getRequestBundle(context, command, param));
		}
		return null;
	}

	public static List<NameValuePair> getRequestBundle(Context context, String command, String param) {
		// Build the request parameters
		PackageInfo pinfo = null;
		// Stays empty when the package lookup throws, so the request is still sent with a blank
		// appversion.
		String appVersion = "";
		try {
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = pinfo.versionName;
		} catch (Exception e) {

		}
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The capacity of 2 is only a starting size; the list grows to 14 entries, or 15 when
		// param is given.
		List<NameValuePair> b = new ArrayList<NameValuePair>(2);
		b.add(new BasicNameValuePair("command", command));
		b.add(new BasicNameValuePair("device", android.os.Build.DEVICE));
		b.add(new BasicNameValuePair("model", android.os.Build.MODEL));
		b.add(new BasicNameValuePair("manufacturer", android.os.Build.MANUFACTURER));
		b.add(new BasicNameValuePair("sdk", android.os.Build.VERSION.SDK_INT + ""));
		b.add(new BasicNameValuePair("release", android.os.Build.VERSION.RELEASE));
		b.add(new BasicNameValuePair("incremental", android.os.Build.VERSION.INCREMENTAL));
		b.add(new BasicNameValuePair("rom", android.os.Build.DISPLAY));
		b.add(new BasicNameValuePair("width", MyUtils.getDisplaySize(display).x + ""));
		b.add(new BasicNameValuePair("height", MyUtils.getDisplaySize(display).y + ""));
		b.add(new BasicNameValuePair("uuid", new DeviceUuidFactory(context).getDeviceUuid()));
		b.add(new BasicNameValuePair("appversion", appVersion));
		// Null until GCMUtilities.register has stored an id, and null again after unregister
		// clears it.
		b.add(new BasicNameValuePair("gcm", context.getSharedPreferences("gcm", Context.MODE_PRIVATE).getString("id", null)));
		// Tells the server which component sent the request, using the simple class name of the
		// context passed in.
		b.add(new BasicNameValuePair("caller", context.getClass().getSimpleName()));
		if(param != null) {
			b.add(new BasicNameValuePair("id", param));
		}
		return b;
	}
	public static String postData(List<NameValuePair> nameValuePairs) {
		HttpClient httpclient = new DefaultHttpClient();
		// Every request goes to PING_URL; the command field tells the server what is being asked.
		HttpPost httppost = new HttpPost(PING_URL);
		try {
			// Add your data
			ResponseHandler<String> responseHandler=new BasicResponseHandler();
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Execute HTTP Post Request
			return httpclient.execute(httppost, responseHandler);

		} catch (ClientProtocolException e) {
			Log.e("POST", "" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("POST", "" + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
}
