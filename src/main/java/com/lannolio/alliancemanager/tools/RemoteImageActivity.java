/*
 * Shows one image downloaded from the URL in the "file" intent extra. onCreate inflates the layout
 * and starts LoadImageTask, which opens and decodes the stream off the main thread, and
 * onPostExecute puts the result into the ImageView.
 */
package com.lannolio.alliancemanager.tools;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.lannolio.alliancemanager.R;

import java.net.URL;

public class RemoteImageActivity extends Activity {
	ImageView image = null; String imageUrl;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_image_activity);		
		this.setTitle("ROM Customizer");
		imageUrl = getIntent().getStringExtra("file");
		image = (ImageView) findViewById(R.id.image);
		// A missing or empty extra starts no download, leaving the view empty.
		if (imageUrl != null && !imageUrl.equals(""))
			new LoadImageTask().execute(imageUrl);
	}
	
	class LoadImageTask extends AsyncTask<String, Void, Drawable> {
		@Override
		protected Drawable doInBackground(String... urls) {
			Drawable d = null;
			try{
				// Any failure in URL parsing, network or decoding is printed and yields null,
				// which onPostExecute ignores.
				d = Drawable.createFromStream(new URL(urls[0]).openStream(), "src");
			} catch (Exception e){e.printStackTrace(); }
			return d;
		}
		
		@Override
        protected void onPostExecute(Drawable d) {
			if (image != null && d != null){
				image.setImageDrawable(d);
			}
        }
	}
}
