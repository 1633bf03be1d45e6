/*
 * Sends a "ping" request on a background thread using the given Context, discarding the server's
 * response.
 */
package com.lannolio.alliancemanager.tools;

import android.content.Context;
import android.os.AsyncTask;

/*
 * Async handler for the ping server
 */

public class PingTask extends AsyncTask<Context, Void, Void> {

	@Override
	protected Void doInBackground(Context... params) {
		OTATools.postData(OTATools.getRequestBundle(params[0], "ping", null));
		return null;
	}

}
