/*
 * Shows five server wallpapers in a grid of square cells and downloads each image the first time
 * its cell is built. onCreate converts the cell size from dp to pixels and attaches
 * ImageGridAdapter and a click handler. The adapter keeps a list of drawables indexed by grid
 * position. getView either shows the cached drawable or starts a GetImageGridTask for that slot.
 * The task downloads off the UI thread and then, in onPostExecute, calls addImage to set the
 * picture on the requesting cell and store it in its slot. Each task also shows its own loading
 * dialog from creation until it finishes.
 */
package com.lannolio.alliancemanager.old;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.tools.OTATools;

import java.net.URL;
import java.util.ArrayList;

public class ImageGridActivity extends Activity {	
	
	/**
	 * Read by the adapter as the width and height of every cell.
	 */
	public int cellSize = 90;
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
               
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // cellSize is in dp before this line and in pixels after it: 90 dp at density 2.0 becomes
        // 180 px, used as each cell's width and height.
        cellSize = Math.round(cellSize*dm.density);
          
        setContentView(R.layout.images_grid);
        setTitle("Some WallPaper Category");
        
        // The array order fixes each image's grid position, and its length of five is what
        // getCount reports.
        String[] imagesGrid = new String[] {
        		OTATools.SERVER + "/wallpapers/1.jpg",
        		OTATools.SERVER + "/wallpapers/2.png",
        		OTATools.SERVER + "/wallpapers/3.jpg",
        		OTATools.SERVER + "/wallpapers/4.jpg",
        		OTATools.SERVER + "/wallpapers/5.png"
        };       
        
        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(new ImageGridAdapter(this,imagesGrid));

        gridview.setOnItemClickListener(new OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Shows the zero-based position of the tapped cell.
                Toast.makeText(ImageGridActivity.this, "" + position, Toast.LENGTH_SHORT).show();
            }
        });
    }
	

	
	 @Override
	 protected Dialog onCreateDialog(int id) {
		 
	     return ProgressDialog.show(ImageGridActivity.this, "", "Loading...", true, true);
	 }
	
	
  public class ImageGridAdapter extends BaseAdapter {
      private Context mContext;
      /**
       * Per-position cache: a null slot means the download is still running or has failed. Slots
       * are only added inside getView, one per newly seen position.
       */
      private ArrayList<Drawable> mDrawables = new ArrayList<Drawable>(0);
      private String[] mImageIds; 

      public ImageGridAdapter(Context c, String[] imageIds) {
          mImageIds = imageIds;
          mContext = c;
      }

      public int getCount() {
          return mImageIds.length;
      }

      public Drawable getItem(int position) {
      	// Gives null for a slot that is not loaded yet, and throws for a position getView has not
      	// reached.
      	return mDrawables.get(position);
      }

      public long getItemId(int position) {
          return position;
      }

      
      public View getView(int position, View convertView, ViewGroup parent) {

    	  	// A fresh ImageView is built on every call and convertView is ignored, so a cell that
    	  	// comes back gets either the cached drawable or a new download.
    	  	ImageView imageView = new ImageView(mContext);
    	  	imageView.setLayoutParams(new GridView.LayoutParams(cellSize, cellSize));
    	  	imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

    	  	// Position not seen before, so reserve a slot and fetch.
    	  	if(position >= mDrawables.size()){
    	  	
    	  		// add(position, null) needs position to equal the list size. This holds when cells
    	  		// are first requested in ascending order: with size 3, position 3 appends slot 3.
    	  		if(position >= mDrawables.size() )
    	  			mDrawables.add(position, null);
    	  		
    	  		GetImageGridTask task = new GetImageGridTask();
    			task.execute(new MyImg(mImageIds[position], imageView, position));
    	  		
    	  	} else {
    	  		
		    	  	final Drawable theImg = mDrawables.get(position);
		    	  	// Null means an earlier download is still pending or failed, so another
		    	  	// download starts for this cell.
		    	  	if (theImg == null) {
		    	  		GetImageGridTask task = new GetImageGridTask();
		    			task.execute(new MyImg(mImageIds[position], imageView, position));
		    	  	} else {
				    	imageView.setImageDrawable(theImg);
				    }
    	  		
    	  	}
    	  	return imageView;
      }





      private void addImage(MyImg image) {
    	  
    	  // Runs on the UI thread from onPostExecute. It draws on the ImageView captured when the
    	  // request was made; a failed download stores null, so the next getView for that position
    	  // tries again.
    	  image.view.setImageDrawable(image.image);
    	  mDrawables.set(image.position, image.image);
    	  
      }
      
    class GetImageGridTask extends AsyncTask<MyImg, Void, MyImg> {

    	/**
    	 * The initializer runs when the task is built inside getView, on the UI thread. It opens
    	 * one dialog per task, and the user cannot cancel it.
    	 */
    	ProgressDialog dialog = ProgressDialog.show(ImageGridActivity.this, "", "Loading...", true);
    	
        @Override
        protected MyImg doInBackground(MyImg... imgs) {
        	// The same MyImg object carries the request in and the result out.
        	final MyImg req = imgs[0];
            try {
            	req.image = Drawable.createFromStream(new URL(req.url).openStream(), "src");
            } catch (Exception e) {
            	req.image = null;
                e.printStackTrace();
            }
            return req;
        }

		@Override
		protected void onPostExecute(MyImg image) {
			addImage(image);
			// The dialog is dismissed only after the image is stored and displayed.
			dialog.dismiss();
		}
    }
    
    /**
     * Holds a single request: its URL, target view and grid position, plus the downloaded
     * drawable, which is filled in on the background thread.
     */
    class MyImg {
    	 String url;
         ImageView view;
         Drawable image;
         int position;
        
         MyImg(String url, ImageView view, int position) {
             this.url = url;
             this.view = view;
             this.position = position;
         }
    }
      
  }
}
