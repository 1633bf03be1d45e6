/*
 * Browses a server-side catalogue of downloadable packages grouped into categories and shows it as
 * a folder list in a fragment. loadPath posts device and ROM details, the current folder and the
 * previous check time to the OTA endpoint on a background task. A reply for the root is parsed
 * into the category result, and setupMenu builds one entry for each non-empty category. A reply
 * for any other folder is parsed as a single folder and shown by listFiles. Folder clicks and the
 * back key change currentFolder, which both the request and the reply parsing read, and list known
 * categories from the cached root result.
 */
package com.lannolio.alliancemanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lannolio.alliancemanager.download.Download;
import com.lannolio.alliancemanager.download.DownloadableFilesFragment;
import com.lannolio.alliancemanager.download.UndownloadableFileClick;
import com.lannolio.alliancemanager.installer.Installer;
import com.lannolio.alliancemanager.tools.OTATools;
import com.lannolio.alliancemanager.tools.PingTask;
import com.lannolio.alliancemanager.tools.ROMSupport;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class OtaActivity extends Activity implements UndownloadableFileClick {
	
	/**
	 * List fragment that receives every Bundle array built here; it is looked up in onCreate, so
	 * it is null before then.
	 */
	DownloadableFilesFragment fragment = null;
	/**
	 * Last root-level reply, null until the first successful root fetch; listRootDir reads it to
	 * list a category without a new request.
	 */
	OtaResult otaData = null;
	/**
	 * Slash-separated path of the folder on screen, starting at "root", e.g. "root/kernels"; it is
	 * sent as the path parameter and decides which class the reply is parsed into.
	 */
	String currentFolder = "root";
	ROMSupport rs;
	/**
	 * Time of the previous visit in milliseconds, or 0 if none was stored; it is sent to the
	 * server in seconds.
	 */
	long lastCheck = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ota);
		fragment = (DownloadableFilesFragment)getFragmentManager().findFragmentById(R.id.fragment);
		rs = new ROMSupport(OtaActivity.this);
		new PingTask().execute(OtaActivity.this);
 
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		long timeNow = new Date().getTime();
		// The old value is read before the current time is stored, so this launch reports the
		// previous visit rather than itself.
		lastCheck = prefs.getLong("lastCheck", 0);
		prefs.edit().putLong("lastCheck", timeNow).apply();

		// When the ROM is not yet recognised, a refresh is requested and a second load runs if it
		// then reports support; the load below runs either way, with the fallback title and rom
		// name.
		if (!rs.isSupported()){
			rs.refreshRomInfo(new ROMSupport.RomCheckListener(){
				@Override
				public void onResult(ROMSupport rs) {
					if (rs.isSupported()){
						loadPath();
					}
				}});
		}
		loadPath();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				loadPath();
				return true;
			case R.id.downloads:
				showAllDownloads();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ab_ota, menu);
		return true;
	}

	@Override
	public void onUndownloadableFileClick(Bundle data) {
		// An entry counts as a folder when it has no file string, as with the Bundles from
		// getDirBundle and getMenuBundle; clicks on files do nothing here.
		boolean isFolder = data.getString("file") == null || data.getString("file").equals("");
		if (isFolder){
			listRootDir(data.getString("path"));
		}
	}
	private Bundle[] arrayFromList(ArrayList<Bundle> bundles){
		return bundles.toArray(new Bundle[bundles.size()]);
	}
	
	public void onBackPressed() {
		if (currentFolder.equals("root")) { // if you're in the root folder, go back normally
			super.onBackPressed();
		} else {
			listUpDir(currentFolder);
		}
	}
	/**
	 * Drops the last path segment, so "root/kernels" becomes "root", which listRootDir passes to
	 * loadPath to refetch the top menu.
	 */
	private void listUpDir(String dir) {
		dir = dir.substring(0, dir.lastIndexOf("/"));
		listRootDir(dir);
	}
	/**
	 * Entries with a file string become file Bundles, which are left out when their type has no
	 * icon; the rest become folder Bundles, and the result replaces the fragment's list.
	 */
	private void listFiles(OtaFile data){
		ArrayList<Bundle> bundles = new ArrayList<Bundle>();
		for(OtaFile d : data.files){
			if (d.file != null){
				Bundle f = getFileBundle(d);
				if (f != null) bundles.add(f);
			}
			else{
				Bundle b = getDirBundle(d);
				bundles.add(b);
			}
		}
		fragment.loadData(arrayFromList(bundles));
	}
	private Bundle getDirBundle(OtaFile file){
		Bundle b = new Bundle();
		// The child count is stored as text; a folder with 3 entries gives "3" here and "3 items"
		// as extraText.
		b.putString("files", file.files.length+"");
		b.putString("title", file.title);
		b.putString("type", file.title);
		// The path extends the current folder, so a "Nightly" subfolder under "root/updates"
		// becomes "root/updates/Nightly", which listRootDir resolves through a new request.
		b.putString("path", currentFolder + "/" + file.title);
		b.putInt("icon", Installer.getIconForType(file.type));
		b.putString("extraText", file.files.length + " items");
		return b;
	}
	private Bundle getFileBundle(OtaFile file){
		Bundle b = null;

		int icon = Installer.getIconForType(file.type);
		// A type with icon 0 yields null, and listFiles leaves that file out.
		if (icon != 0){
			b = new Bundle();
			// The server time is in seconds, so it is scaled to milliseconds; 60 becomes 60000.
			String date = DateFormat.format("dd/MM/yyyy h:mm aa", new Date(file.time*1000)).toString();
			b.putString("title", file.title);
			b.putString("description", file.description);
			b.putString("file", file.file);
			b.putString("destination", file.destination);
			b.putString("md5", file.md5);
			b.putInt("size", file.size);
			b.putInt("icon", icon);
			b.putString("extraText", date);
			// A missing preview key leaves the Boolean null, which is stored as false.
			b.putBoolean("preview", (file.preview != null) ? file.preview : false);
			b.putString("preview_image", file.preview_image);
			b.putStringArray("preview_images", file.preview_images);
		}
		return b;
	}
	private void setupMenu(){ 
		// Reset to root because every menu entry carries a root-level path.
		currentFolder = "root";
		
		ArrayList<Bundle> bundles = new ArrayList<Bundle>();
		
		// With no data the list is cleared to empty.
		if (otaData == null){
			fragment.loadData(arrayFromList(bundles));
		} else {
			// Each category appears only when present and non-empty, in this fixed order; its path
			// is "root/" plus the field name, matching the cases in listRootDir.
			if (otaData.newitems != null) if (otaData.newitems.files.length > 0)
				bundles.add(getMenuBundle("newitems","New Updates",Installer.getIconForType("newitems"),otaData.newitems.files.length + " new items"));
			if (otaData.updates != null) if (otaData.updates.files.length > 0)
				bundles.add(getMenuBundle("updates","Updates",Installer.getIconForType("updates"),otaData.updates.files.length + " updates"));
			if (otaData.kernels != null) if (otaData.kernels.files.length > 0)
				bundles.add(getMenuBundle("kernels","Kernels",Installer.getIconForType("kernels"),otaData.kernels.files.length + " kernels"));
			if (otaData.modems != null) if (otaData.modems.files.length > 0)
				bundles.add(getMenuBundle("modems","Modems",Installer.getIconForType("modems"),otaData.modems.files.length + " modems"));
			if (otaData.recoverys != null) if (otaData.recoverys.files.length > 0)
				bundles.add(getMenuBundle("recoverys","Recoverys",Installer.getIconForType("recoverys"),otaData.recoverys.files.length + " recoverys"));
			if (otaData.bootanimations != null) if (otaData.bootanimations.files.length > 0)
				bundles.add(getMenuBundle("bootanimations","Bootanimations",Installer.getIconForType("bootanimations"),otaData.bootanimations.files.length + " bootanimations"));
			// Visuals appear only when the ROM is recognised and are titled with its name; rs is
			// rebuilt so support is read afresh.
			if (otaData.visuals != null) if (otaData.visuals.files.length > 0){
				rs = new ROMSupport(OtaActivity.this);
				if (rs.isSupported()){
					setTitle(rs.getName()  + " OTA");
					bundles.add(getMenuBundle("visuals",rs.getName()+ " Themes",Installer.getIconForType("visuals"),otaData.visuals.files.length + " items"));
				}
			}
			if (otaData.rc_visuals != null) if (otaData.rc_visuals.files.length > 0)
				bundles.add(getMenuBundle("rc_visuals","Themes",Installer.getIconForType("visuals"),otaData.rc_visuals.files.length + " items"));
			if (otaData.applications != null) if (otaData.applications.files.length > 0)
				bundles.add(getMenuBundle("applications","Applications",Installer.getIconForType("applications"),otaData.applications.files.length + " applications"));
			if (otaData.misc != null) if (otaData.misc.files.length > 0)
				bundles.add(getMenuBundle("misc","Misc",Installer.getIconForType("misc"),otaData.misc.files.length + " items"));
	
			fragment.loadData(arrayFromList(bundles));
		}
	}
	private Bundle getMenuBundle(String folder, String title, int icon, String extraText){
		Bundle b = new Bundle();
		b.putString("path", "root/" + folder);
		b.putString("title", title);
		b.putInt("icon", icon);
		b.putString("extraText", extraText);
		return b;
	}
	
	private void listRootDir(String dir) {
		
		// Set before listing so the back key and any follow-up request see the new folder.
		currentFolder = dir;
		Log.i("SampleType", "listRootDir("+ dir+")");
		
		if (dir.equals("root/updates")){
			listFiles(otaData.updates);
		}
		else if (dir.equals("root/applications")){
			listFiles(otaData.applications);
		}
		else if (dir.equals("root/kernels")){
			listFiles(otaData.kernels);
		}
		else if (dir.equals("root/recoverys")){
			listFiles(otaData.recoverys);
		}
		else if (dir.equals("root/modems")){
			listFiles(otaData.modems);
		}else if (dir.equals("root/bootanimations")){
			listFiles(otaData.bootanimations);
		}
		else if (dir.equals("root/visuals")){
			listFiles(otaData.visuals);
		}
		else if (dir.equals("root/rc_visuals")){
			listFiles(otaData.rc_visuals);
		}
		else if (dir.equals("root/misc")){
			listFiles(otaData.misc);
		}
		else if (dir.equals("root/newitems")){
			listFiles(otaData.newitems);
		}
		else if (dir.startsWith("root")){
			loadPath();
		}
	}
	
	private void loadPath(){

		// A new ROMSupport is built on each load, so the title and the rom parameter reflect the
		// latest detection.
		rs = new ROMSupport(OtaActivity.this);
		if (rs.isSupported()){
			setTitle(rs.getName()  + " OTA");
		}
		else{
			setTitle("ROM Customizer OTA");
		}
		
		RefreshOtaTask task = new RefreshOtaTask();
		task.execute();
	}
	class RefreshOtaTask extends AsyncTask<Void, Void, Object> {

		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			// An indeterminate dialog covers the screen until onPostExecute dismisses it.
			dialog = ProgressDialog.show(OtaActivity.this, "", "Getting Data. Please wait...", true);
		}
	    protected Object doInBackground(Void... args) {
 
	    	List<NameValuePair> nameValuePairs;
	    	Object otaItemsCategory = null;
	    	
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("device", Build.DEVICE));
			nameValuePairs.add(new BasicNameValuePair("sdk", Build.VERSION.SDK_INT+""));
			nameValuePairs.add(new BasicNameValuePair("release", Build.VERSION.RELEASE));
			nameValuePairs.add(new BasicNameValuePair("incremental", Build.VERSION.INCREMENTAL));
			if (rs.isSupported()){
				nameValuePairs.add(new BasicNameValuePair("rom", rs.getSearchString()));
			}
			else{
				nameValuePairs.add(new BasicNameValuePair("rom", "ROMCustomizer"));

			}
			// Milliseconds are converted to whole seconds; this is 0 when no earlier visit was
			// stored.
			nameValuePairs.add(new BasicNameValuePair("lastcheck", lastCheck/1000+""));
			nameValuePairs.add(new BasicNameValuePair("path", currentFolder));
			
			
			HttpClient httpclient;
			HttpPost httppost;
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(OTATools.OTA_URL);
			try{
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			 
				// BasicResponseHandler returns the body as a string and throws for error status
				// codes; any exception lands in the outer catch and leaves the result null.
				String result = httpclient.execute(httppost, responseHandler);
				try{
					// The reply shape depends on the folder: the root returns all categories at
					// once, any other path a single folder.
					if (currentFolder.equals("root"))
						otaItemsCategory = new Gson().fromJson(result, OtaResult.class);
					else
						otaItemsCategory = new Gson().fromJson(result, OtaFile.class);
				}
				catch(Exception e){
					Log.e("OtaCheck", "GSON Error: " + e.getMessage());
					Log.e("OtaCheck", "GSON Error: " + result);
				}
			}
			catch(Exception e){
				Log.e("OtaCheck", "Error: " + e.getMessage());
			}
		 
	        return otaItemsCategory;
	    }
	    protected void onPostExecute(Object result) 
	    {
	    	dialog.dismiss();
	    	// A null result from a network or parse failure leaves the current list as it was.
	    	if (result == null ){
	    	}
	    	else{
	    		// Root replies replace the cached categories and rebuild the menu; other replies
	    		// replace the list directly.
	    		if (currentFolder.equals("root")){
		    		otaData = (OtaResult)result;
			    	setupMenu();
	    		}
	    		else{
	    			listFiles((OtaFile)result);
	    		}
	    	}
	    }
	}
	/**
	 * Gson target for the root reply; each field takes the JSON key of the same name as one
	 * category folder.
	 */
	public class OtaResult{
		OtaFile packages;
		OtaFile newitems;
		OtaFile applications;
		OtaFile recoverys;
		OtaFile kernels;
		OtaFile modems;
		OtaFile bootanimations;
		OtaFile updates;
		OtaFile visuals;
		OtaFile misc;
		OtaFile rc_visuals;
	}
	/**
	 * Node of the catalogue tree: a folder when file is null, with its children in files, or else
	 * a downloadable item; boxed fields stay null when a key is absent.
	 */
	public class OtaFile{
		String title;
		String type;
		OtaFile[] files;
		String file;
		String description;
		String destination;
		String md5;
		Integer min_sdk;
		Integer version;
		Integer size;
		Integer icon;
		String extension;
		Long time;
		String package_name;
		Boolean preview;
		String[] preview_images;
		String preview_image;
	}
	private void showAllDownloads(){
		Download.openDownloads(this);
	}

}
