/*
 * Hosts a download screen: the title comes from ROMSupport when the ROM is supported, and the
 * download's file extra is kept to pick the action bar menu. Menu actions either open the
 * downloads list or ask the contained DownloadFragment to confirm stopping the download.
 */
package com.lannolio.alliancemanager.download;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.tools.ROMSupport;

public class DownloadActivity extends Activity {
	String downloadUrl;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.download_activity);
		ROMSupport rs = new ROMSupport(DownloadActivity.this);
		if (rs.isSupported()) {
			setTitle(rs.getName() + " OTA");
		} else {
			setTitle("ROM Customizer OTA");
		}
		downloadUrl = getIntent().getStringExtra("file");
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.downloads:
            	Download.openDownloads(this);
                finish();
                break;
            case R.id.delete:
            	DownloadFragment fragment = (DownloadFragment) getFragmentManager().findFragmentById(R.id.fragment);
                fragment.promptStopDownload();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		Log.w("onCreateOptionsMenu", "Yoooo!!!");
		// A positive download id for this file is taken as a running download and selects the
		// running menu; without a file extra the plain menu is used.
		if (downloadUrl != null && Download.getDownloadId(this, downloadUrl) > 0) {
			inflater.inflate(R.menu.ab_download_running, menu);
		} else {
			inflater.inflate(R.menu.ab_download, menu);
		}

        return true;
    }
}
