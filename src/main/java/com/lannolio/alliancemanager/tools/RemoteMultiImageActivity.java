/*
 * Shows every image listed in the "files" intent extra, stacked in the holder LinearLayout.
 * onCreate starts one LoadImageTask per URL, and each successful download is added to the holder
 * as a new ImageView. A download that fails adds nothing, so the shown count can be smaller than
 * the URL count. A missing extra is logged and leaves the screen empty.
 */
package com.lannolio.alliancemanager.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannolio.alliancemanager.R;

import java.net.URL;

public class RemoteMultiImageActivity extends Activity {
	LinearLayout holder;String[] imageUrls;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_images_activity);
		holder = (LinearLayout) findViewById(R.id.holder);
		this.setTitle("ROM Customizer");
		Intent intent = getIntent();
		if (intent != null){
			Log.i("RemoteMultiImageActivity", "Intent Not Null");
			imageUrls = intent.getStringArrayExtra("files");
			if (imageUrls != null){
				Log.i("RemoteMultiImageActivity", "imageUrls Not Null: "+imageUrls.length);
				for (String s : imageUrls){
					addImage(s);
				}
			} else {
				Log.e("RemoteMultiImageActivity", "imageUrls Is Null");
			}
		}
	}
	
	class LoadImageTask extends AsyncTask<String, Void, Drawable> {
		@Override
		protected Drawable doInBackground(String... urls) {
			Drawable d = null;
			try{
				// Errors are printed and return null, so a bad URL only skips that image.
				d = Drawable.createFromStream(new URL(urls[0]).openStream(), "src");
			} catch (Exception e){e.printStackTrace(); }
			return d;
		}
		
		@Override
        protected void onPostExecute(Drawable d) {
			if (d != null) {
				// A fresh view is built per image because one view cannot be added to the holder
				// twice.
				ImageView image = getImageView();
				image.setImageDrawable(d);
				holder.addView(image);
			}
        }
	}
	
	/**
	 * Sizes each view to the screen minus 32dp in each direction with 4dp padding; for example, at
	 * density 2.0 on a 1080x1920 screen it is 1016x1856 pixels with 8 pixels of padding.
	 */
	private ImageView getImageView(){
		float density = getResources().getDisplayMetrics().density;
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		int availableWidth = (int) (width - (32 * density));
		int availableHeight = (int) (height - (32 * density));
		int margin = (int) (1 * 4 * density);
		ImageView image = new ImageView(this);
		image.setLayoutParams(new android.view.ViewGroup.LayoutParams(availableWidth, availableHeight));
		image.setPadding(margin, margin, margin, margin);
		return image;
	}
	
	private void addImage(String url){
		Log.i("RemoteMultiImageActivity", "Add Image: "+url);
		new LoadImageTask().execute(url);
	}
}
