/*
 * Main screen that sets up two action-bar tabs, checks for root and starts background setup.
 * onCreate builds the General and Info tabs and restores the chosen tab from the "tab" key that
 * onSaveInstanceState writes. It then either warns that su is unavailable or runs
 * InstallBinAssetsTask behind a progress dialog. When online it refreshes ROM info and, once that
 * reports back, device info. Last it sets up GCM push messages; gcmRegisterTask and gcmReceiver
 * are shared with onDestroy, which cancels and unregisters them.
 */
package com.lannolio.alliancemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lannolio.alliancemanager.fragments.GeneralListFragment;
import com.lannolio.alliancemanager.fragments.InfoListFragment;
import com.lannolio.alliancemanager.superclasses.MyTabsListener;
import com.lannolio.alliancemanager.tools.DeviceSupport;
import com.lannolio.alliancemanager.tools.GCMUtilities;
import com.lannolio.alliancemanager.tools.MyUtils;
import com.lannolio.alliancemanager.tools.OTATools;
import com.lannolio.alliancemanager.tools.ROMSupport;
import com.google.android.gcm.GCMRegistrar;

public class AppActivity extends Activity {
	
	/**
	 * Set only while a server registration runs in initGCM; its onPostExecute clears it, and
	 * onDestroy cancels it if it is still set.
	 */
	AsyncTask<Void, Void, Void> gcmRegisterTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(null);
		setContentView(R.layout.main);
		final ActionBar actionbar = getActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionbar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		actionbar.setDisplayShowHomeEnabled(false);
		ActionBar.Tab tab = actionbar.newTab().setText("General");
		tab.setTabListener(new MyTabsListener<GeneralListFragment>(this, "general", GeneralListFragment.class));
		actionbar.addTab(tab);
		tab = actionbar.newTab().setText("Info");
		tab.setTabListener(new MyTabsListener<InfoListFragment>(this, "info", InfoListFragment.class));  
		actionbar.addTab(tab);
		if (savedInstanceState != null) {
			// Falls back to the first tab when the bundle has no "tab" key.
			actionbar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
		}
		if (!MyUtils.hasSu()) {
			// The dialog cannot be cancelled and its OK button does nothing, so the user must
			// acknowledge it; without su, no asset install starts.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(false).setTitle("ERROR")
				.setMessage("Your phone is not rooted or root was denied! Please root your device or grant access for all features to work.")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { }
				});
			final AlertDialog alert = builder.create();
			alert.show();
		} else {
			new InstallBinAssetsTask().execute();
		}
		if (OTATools.isOnline(this)) {
			final DeviceSupport deviceSupport = new DeviceSupport(this);
			final ROMSupport romSupport = new ROMSupport(this);
			// Device info is refreshed only inside the ROM callback, so the two lookups run one
			// after the other rather than at the same time.
			romSupport.refreshRomInfo(new ROMSupport.RomCheckListener() {
				@Override
				public void onResult(ROMSupport romSupport) {
					deviceSupport.refreshDeviceInfo(new DeviceSupport.DeviceCheckListener() {
						public void onResult(DeviceSupport deviceSupport) { }
					});
				}
			});
		}
		// Any exception from GCM setup is swallowed so the activity still opens, for example
		// checkDevice rejecting a device without GCM support.
		try {
			// Make sure the device has the proper dependencies.
			initGCM();
		} catch (Exception e) {
			
		}
	}
	
	class InstallBinAssetsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Shown as soon as the task object is constructed on the UI thread in onCreate, and
		 * dismissed in onPostExecute once installBinAssets returns.
		 */
		ProgressDialog dialog = ProgressDialog.show(AppActivity.this, "", "Checking support. Please wait...", true);
		@Override
		protected Void doInBackground(Void... params) {
			MyUtils.installBinAssets(getBaseContext(), false);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
	}

	@Override
    protected void onDestroy() {
		// unregisterReceiver throws if initGCM failed before it registered the receiver; the catch
		// lets super.onDestroy still run.
		try {
			if (gcmRegisterTask != null) {
				gcmRegisterTask.cancel(true);
			}
			unregisterReceiver(gcmReceiver);
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) { }
        super.onDestroy();
    }

	/*
	 * The google GCM stuff
	 */
	
	private void initGCM() {
		// Only broadcasts from senders holding the app's C2D_MESSAGE permission reach gcmReceiver.
		registerReceiver(gcmReceiver, new IntentFilter(GCMUtilities.DISPLAY_MESSAGE_ACTION), Manifest.permission.C2D_MESSAGE, null);
		GCMRegistrar.checkDevice(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		// An empty ID means the device has no GCM registration yet; the new ID arrives later in
		// GCMIntentService.onRegistered, which passes it to GCMUtilities.register.
		if (regId.equals("")) {
			GCMRegistrar.register(this, GCMUtilities.SENDER_ID);
		} else if (!GCMRegistrar.isRegisteredOnServer(this)) {
			final Context activity = this;
			// The device is registered with GCM but the app server lacks the ID, so the ID is sent
			// from a background thread. If that fails, the GCM registration is dropped so the
			// device does not keep an ID the server never received.
			gcmRegisterTask = new AsyncTask<Void, Void, Void>() {
		            @Override
		            protected Void doInBackground(Void... params) {
		                boolean registered = GCMUtilities.register(activity, regId);
		                if (!registered) {
		                	GCMRegistrar.unregister(activity);
		                }
		                return null;
		            }
		            
		            @Override
		            protected void onPostExecute(Void result) {
		            	gcmRegisterTask = null;
		            }
		            
		        };
		        gcmRegisterTask.execute(null, null, null);
		}
	}
	
    /**
     * Logs the "message" extra of each display broadcast; it is registered in initGCM and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Log.d("AllianceGCM", "Message Received :" + bundle.getString("message"));
        }
    };
}
