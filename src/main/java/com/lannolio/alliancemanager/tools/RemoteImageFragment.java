/*
 * Displays a remote image inside a fragment and can open it in a larger viewer when tapped. The
 * host calls loadImage, which stores the URL, the optional URL list and the click flag, then
 * downloads in the background. openImage starts RemoteMultiImageActivity when there is more than
 * one URL, and RemoteImageActivity otherwise.
 */
package com.lannolio.alliancemanager.tools;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lannolio.alliancemanager.R;

import java.net.URL;

public class RemoteImageFragment extends Fragment {
	ImageView image; String imageUrl; boolean actOnClick = true; String[] imageUrls;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.remote_image_fragment, container, false);
		image = (ImageView) v.findViewById(R.id.image);
		// The tap listener is attached only when the view is inflated without a parent container.
		if (container == null)
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View i) { openImage(); }
			});
		return v;
	}
	
	public void openImage(){
		// actOnClick starts true but loadImage overwrites it, so passing false there disables
		// opening.
		if (actOnClick && imageUrl != null && !imageUrl.equals("")){
			Intent intent = new Intent(getActivity(), 
					imageUrls != null && imageUrls.length > 1 ? RemoteMultiImageActivity.class : RemoteImageActivity.class);
			if (imageUrls != null && imageUrls.length > 1) intent.putExtra("files", imageUrls);
			else intent.putExtra("file", imageUrl);
			getActivity().startActivity(intent);
		}
	}
	
	public void loadImage(String url, String[] urls, boolean act){
		// A null or empty url is ignored entirely: the previous URLs and flag stay and no download
		// starts.
		if (url != null && !url.equals("")){
			imageUrl = url; imageUrls = urls; actOnClick = act;
			new LoadImageTask().execute(imageUrl);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	class LoadImageTask extends AsyncTask<String, Void, Drawable> {
		@Override
		protected Drawable doInBackground(String... urls) {
			Drawable d = null;
			try{
				d = Drawable.createFromStream(new URL(urls[0]).openStream(), "src");
			} catch (Exception e){e.printStackTrace(); }
			return d;
		}
		
		@Override
        protected void onPostExecute(Drawable d) {
			// If loadImage runs before onCreateView has set image, the downloaded drawable is
			// dropped.
			if (image != null && d != null){
				image.setImageDrawable(d);
			}
        }
	}
}
