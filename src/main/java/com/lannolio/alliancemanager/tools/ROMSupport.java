/*
 * Keeps a cached record of what the current ROM supports, stored in the private "rom" shared
 * preferences and rebuilt into the in-memory rom object on construction and after each refresh.
 * refreshRomInfo posts a request on an AsyncTask while the device is online. The task parses the
 * JSON reply with Gson into RomCheck. Back on the main thread, onPostExecute writes the returned
 * fields into the preferences and calls setRomInfo to reread them. It then notifies the listener.
 * The constructor, refresh and has* queries all work from the same preference keys, so a key
 * renamed in one place must be renamed in the others.
 */
package com.lannolio.alliancemanager.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;

public class ROMSupport {
	private RomInfo rom = null;
	private Context context = null;
	private SharedPreferences prefs = null;
	
	public ROMSupport(Context c) {
		context = c;
		// Every key read in setRomInfo must match one written in onPostExecute, or refreshed
		// values never reach rom.
		prefs = c.getSharedPreferences("rom", Context.MODE_PRIVATE);
		setRomInfo();
	}
	
	/**
	 * Builds rom only when the stored "supported" flag is true. Otherwise rom is null, and every
	 * has* method returns false.
	 */
	private void setRomInfo(){
		boolean supported = prefs.getBoolean("supported", false);
		if (supported){
			rom = new RomInfo(
				prefs.getString("name", null),
				prefs.getString("search", null),
				supported,
				prefs.getBoolean("themes", false),
				prefs.getBoolean("userapps", false),
				prefs.getBoolean("sysapps", false)
			);
		} else rom = null;
	}
	
	public String getName(){ return rom.name; }
	public String getSearchString(){ return rom.search; }
	/**
	 * rom is non-null only when the stored flag was true, so the supported test here agrees with
	 * the null test.
	 */
	public boolean isSupported(){ return (rom != null && rom.supported == true); }
	public boolean hasThemes(){ return (rom != null && rom.supported == true && rom.themes == true); }
	public boolean hasSysApps(){ return (rom != null && rom.supported == true && rom.sysapps == true); }
	public boolean hasUserApps(){ return (rom != null && rom.supported == true && rom.userapps == true); }
	/**
	 * When OTATools.isOnline reports offline, no task starts and the listener is never called.
	 */
	public void refreshRomInfo(RomCheckListener l){
		if (OTATools.isOnline(context)){
			Log.i("RomInfo", "Running Refresh");
			new RefreshRomTask().execute(new RomCheckLoad(OTATools.getRequestBundle(context, "refresh_rom", null), l));
		}
	}
	
	public class RomInfo {
		protected boolean supported = false;
		protected boolean themes = false;
		protected boolean userapps = false;
		protected boolean sysapps = false;
		protected String name = null;
		protected String search = null;
		
		public RomInfo(String n, String sr, boolean s, boolean t, boolean u, boolean sa){
			supported = s; themes = t; userapps = u; sysapps = sa;
			name = n; search = sr;
		}
	}
	
	public class RomCheckLoad {
		public List<NameValuePair> post;
		public RomCheckListener listener;
		public RomCheck.RomCheckInfo result;
		
		public RomCheckLoad(List<NameValuePair> post, RomCheckListener listener){
			this.post = post;
			// A null listener is swapped for the logging one, so onPostExecute can call listener
			// without checking it.
			this.listener = listener == null ? new LoggingRomCheckListener() : listener;
		}
		
		public void setResult(RomCheck.RomCheckInfo r) { result = r; }
	}
	
	class LoggingRomCheckListener extends RomCheckListener {
		public void onResult(ROMSupport d) { Log.d("LoggingRomCheckListener", "Rom Check Result: "+d); }
	}
	
	public abstract static class RomCheckListener {
		public abstract void onResult(ROMSupport d);
	}

	class RefreshRomTask extends AsyncTask<RomCheckLoad, Void, RomCheckLoad> {
		@Override
		protected RomCheckLoad doInBackground(RomCheckLoad... params) {
			RomCheckLoad r = params[0];
			// postData runs on the background thread; if Gson throws, the raw reply is logged and
			// res stays null.
			RomCheck res = null; String result = OTATools.postData(r.post);
			try{ res = new com.google.gson.Gson().fromJson(result, RomCheck.class); }
			catch(Exception e) { Log.e("RomCheckResultString", result); e.printStackTrace(); }
			// result is set only on a successful reply, so a failure or unparsable reply leaves
			// the stored preferences untouched.
			if (res != null && res.success)
				r.setResult(res.data);
			return r;
		}
		
		@Override
        protected void onPostExecute(RomCheckLoad r) {
        	if (r != null && r.result != null){
        		SharedPreferences.Editor edit = prefs.edit();
        		edit.putBoolean("supported", r.result.supported);
        		edit.putBoolean("themes", r.result.themes);
        		edit.putBoolean("userapps", r.result.userapps);
        		edit.putBoolean("sysapps", r.result.sysapps);
        		edit.putString("name", r.result.name);
        		edit.putString("search", r.result.search);
        		// commit writes synchronously, so setRomInfo on the next line reads the new values
        		// and the listener sees updated state.
        		edit.commit();
        		setRomInfo();
        		r.listener.onResult(ROMSupport.this);
        	} else {
        		// The listener is also called on failure, with the previous state; it must inspect
        		// isSupported and the has* methods itself.
        		r.listener.onResult(ROMSupport.this);
        	}
        }
	}
	
	/**
	 * Gson fills these fields by name from a reply shaped like
	 * {"success":true,"data":{"supported":...,"name":...}}; a reply without success leaves it
	 * false.
	 */
	public class RomCheck {
        public boolean success = false;
        public RomCheckInfo data;

        public class RomCheckInfo {
                public boolean supported = false;
                public boolean themes = false;
                public boolean userapps = false;
                public boolean sysapps = false;
                public String name;
                public String search;
        }
	}
}
