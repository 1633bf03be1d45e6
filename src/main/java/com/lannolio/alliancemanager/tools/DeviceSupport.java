package com.lannolio.alliancemanager.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.util.List;

import org.apache.http.NameValuePair;

/*
 * Class for handling Device support
 */

public class DeviceSupport {
	
	/*
	 * Attributes
	 */
	private SharedPreferences prefs;
	private DeviceInfo device;
	private Context context;
	
	/*
	 * Query device information
	 */
	public class DeviceCheck {
		public class DeviceCheckInfo {
			public String kernel;
			public String kernelFile;
			public String modem;
			public String modemFile;
			public String recovery;
			public String recoveryFile;
		}
		public DeviceCheckInfo data;
		public boolean success = false;
	}
	public static abstract class DeviceCheckListener {
		public abstract void onResult(DeviceSupport d);
	};
	public class DeviceCheckLoad {
		public List<NameValuePair> post;
		public DeviceCheckListener listener;
		public DeviceCheck.DeviceCheckInfo result;
		public DeviceCheckLoad(List<NameValuePair> post, DeviceCheckListener listener) {
			this.post = post;
			this.listener = listener == null ? new LoggingDeviceCheckListener() : listener;
		}
		public void setResult(DeviceCheck.DeviceCheckInfo result) {
			this.result = result;
		}
	}
	
	/*
	 * Constructor, load the Shared Preferences with the data
	 */
	public DeviceSupport(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		setDeviceInfo();
	}
	
	/*
	 * Build the DeviceInfo object
	 */
	
	private void setDeviceInfo() {
		String kernel = prefs.getString("kernel", "");
		if(kernel.contentEquals("")) {
			kernel = null;
		}
		String kernelFile = prefs.getString("kernelFile", "");
		if(kernelFile.contentEquals("")) {
			kernelFile = null;
		}
		String modem = prefs.getString("modem", "");
		if(modem.contentEquals("")) {
			modem = null;
		}
		String modemFile = prefs.getString("modemFile", "");
		if(modemFile.contentEquals("")) {
			modemFile = null;
		}
		String recovery = prefs.getString("recovery", "");
		if(recovery.contentEquals("")) {
			recovery = null;
		}
		String recoveryFile = prefs.getString("recoveryFile", "");
		if(recoveryFile.contentEquals("")) {
			recoveryFile = null;
		}
		if((kernel != null && kernelFile != null) || (modem != null && modemFile != null) || (recovery != null && recoveryFile != null)) {
			// Device supported
			device = new DeviceInfo(kernel, kernelFile, modem, modemFile, recovery, recoveryFile);
		} else {
			device = null;
		}
	}
	
	/**
	 * Is the device supported for anything?
	 * @return true if device is supported, false otherwise
	 */
	public boolean isSupported() {
		return device != null;
	}
	
	/**
	 *  Is a Kernel supported for this device?
	 * @return true if a kernel is supported, false otherwise
	 */
	public boolean hasKernel() {
		return device != null && device.kernel != null && device.kernelFile != null;
	}
	
	/**
	 * Is a Recovery supported for this device?
	 * @return true if a recovery is supported, false otherwise
	 */
	public boolean hasRecovery() {
		return device != null && device.recovery != null && device.recoveryFile != null;
	}
	
	/**
	 * Is a Modem supported for this device?
	 * @return true if a modem is supported, false otherwise
	 */
	public boolean hasModem() {
		return device != null && device.modem != null && device.modemFile != null;
	}
	
	/**
	 * Return the command of the kernel
	 * @return the kernel flash command
	 */
	public String getKernelCommand() {
		return device != null ? device.kernel : null;
	}
	
	/**
	 * Return the command of the modem
	 * @return the modem flash command
	 */
	public String getModemCommand() {
		return device != null ? device.modem : null;
	}
	
	/**
	 * Return the command of the recovery
	 * @return the recovery flash command
	 */
	public String getRecoveryCommand() {
		return device != null ? device.recovery : null;
	}
	
	/**
	 * Return the kernel filename used
	 * @return the kernel file
	 */
	public String getKernelFile() {
		return device != null ? device.kernelFile : null;
	}
	
	/**
	 * Return the modem filename used
	 * @return the modem file
	 */
	public String getModemFile() {
		return device != null ? device.modemFile : null;
	}
	
	/**
	 * Return the recovery filename used
	 * @return the recovery file
	 */
	public String getRecoveryFile() {
		return device != null ? device.recoveryFile : null;
	}
	
	/**
	 * Device information
	 */
	public class DeviceInfo {
		protected String kernel;
		protected String kernelFile;
		protected String modem;
		protected String modemFile;
		protected String recovery;
		protected String recoveryFile;
		
		/**
		 * DeviceInfo constructor
		 * @param kernel Kernel command
		 * @param kernelFile Kernel filename used
		 * @param modem Modem command
		 * @param modemFile Modem filename used
		 * @param recovery Recovery command
		 * @param recoveryFile Recovery filename used
		 */
		public DeviceInfo(
				String kernel, String kernelFile,
				String modem, String modemFile,
				String recovery, String recoveryFile) {
			this.kernel = kernel;
			this.kernelFile = kernelFile;
			this.modem = modem;
			this.modemFile = modemFile;
			this.recovery = recovery;
			this.recoveryFile = recoveryFile;
		}
	}
	
	/*
	 * Network stuff down here
	 */
	public void refreshDeviceInfo(DeviceCheckListener listener) {
		if(OTATools.isOnline(context)) {
			Log.i("DeviceInfo", "Running Refresh");
			new RefreshDeviceTask()
				.execute(new DeviceCheckLoad(OTATools.getRequestBundle(context, "refresh_device", null), listener));
		}
	}
	
	class LoggingDeviceCheckListener extends DeviceCheckListener {
		@Override
		public void onResult(DeviceSupport d) {
			Log.d("LoggingDeviceCheckListener", "Device Check Result: " + d);
		}
	}
	
	class RefreshDeviceTask extends AsyncTask<DeviceCheckLoad, Void, DeviceCheckLoad> {

		@Override
		protected DeviceCheckLoad doInBackground(DeviceCheckLoad... params) {
			DeviceCheckLoad d = params[0];
			String result = OTATools.postData(d.post);
			Log.i("DeviceCheckResult", result+"");
			DeviceCheck res = null;
			try {
				res = new Gson().fromJson(result, DeviceCheck.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(res != null && res.success) {
				d.setResult(res.data);
			}
			return d;
		}
		
		@Override
	    protected void onPostExecute(DeviceCheckLoad d) {
			if(d != null && d.result != null) {
				// Update was successfull
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("kernel", d.result.kernel);
				edit.putString("kernelFile", d.result.kernelFile);
				edit.putString("modem", d.result.modem);
				edit.putString("modemFile", d.result.modemFile);
				edit.putString("recovery", d.result.recovery);
				edit.putString("recoveryFile", d.result.recoveryFile);
				edit.commit();
				setDeviceInfo();
				d.listener.onResult(DeviceSupport.this);
			} 
			else {
				// Unsupported
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("kernel", null);
				edit.putString("kernelFile", null);
				edit.putString("modem", null);
				edit.putString("modemFile", null);
				edit.putString("recovery", null);
				edit.putString("recoveryFile", null);
				edit.commit();
				setDeviceInfo();
				d.listener.onResult(DeviceSupport.this);
			}
		}
		
	}

}
