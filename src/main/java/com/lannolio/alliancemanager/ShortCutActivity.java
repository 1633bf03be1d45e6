/*
 * Offers a list of this app's main screens from which a home screen shortcut is made. Without root
 * access it shows a blocking error whose only button closes the activity. With root, five rows are
 * listed, each holding the class name of a screen. Tapping one builds a result Intent that carries
 * a launch Intent for that class plus a name and icon. It returns that Intent with RESULT_OK and
 * finishes.
 */
package com.lannolio.alliancemanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lannolio.alliancemanager.superclasses.MyListActivity;
import com.lannolio.alliancemanager.superclasses.MyListRow;
import com.lannolio.alliancemanager.tools.MyUtils;

import java.util.ArrayList;

public class ShortCutActivity extends MyListActivity {
	
	/**
	 * Log tag for this screen's debug output.
	 */
	protected static final String LCAT = "OtaMain";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	    
	 // The list is set up only when root is available; otherwise the dialog cannot be dismissed
	 // without finishing.
	 if (!MyUtils.hasSu()) {
       	 
     	AlertDialog.Builder builder = new AlertDialog.Builder(ShortCutActivity.this);
     	 	builder.setCancelable(false)
     	 	.setTitle("ERROR")
     	 	.setMessage("Your phone is not rooted or root was denied! Please root your " +
     	 			"device or grant access for this app to work.")	 
     	 	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
           	 	public void onClick(DialogInterface dialog, int id) {
           	 		finish();
           	 	}
     	 	});
     	 	
     	 	AlertDialog alert = builder.create();
     	 	alert.show();
        }
      else {
    	  setTitle(R.string.create_schortcut_activity);
    	  setContentView(R.layout.my_list);
    	  // Dividers are removed, and text filtering lets typed characters narrow the list.
    	  getListView().setDivider(null);
    	  getListView().setTextFilterEnabled(true);	
    	  	
    	  ArrayList<MyListRow> items = new ArrayList<MyListRow>(0);
    	  
    	  
    	  // Each row's data holds the fully qualified class name that the shortcut will launch.
    	  items.add(new MyListRow(getI(R.drawable.apps), getS(R.string.user_apps), null, null, MyListRow.ACTION, UserAppsActivity.class.getName()));
    	  items.add(new MyListRow(getI(R.drawable.sysapps), getS(R.string.sysytem_apps), null, null, MyListRow.ACTION, SystemAppsActivity.class.getName()));
    	  items.add(new MyListRow(getI(R.drawable.sdcard), getS(R.string.flash_from_sd), null, null, MyListRow.ACTION, BrowseSDActivity.class.getName()));
    	  items.add(new MyListRow(getI(R.drawable.folder), getS(R.string.root_browser), null, null, MyListRow.ACTION, RootBrowseActivity.class.getName()));
    	  items.add(new MyListRow(getI(R.drawable.ota), getS(R.string.browse_ota), null, null, MyListRow.ACTION, OtaActivity.class.getName()));
    	  setItems(items);
    	    
    	  onClick(new AdapterView.OnItemClickListener() {
    		  @Override
    		  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			  MyListRow item = (MyListRow) getListAdapter().getItem(position);
    			  Log.d(LCAT, "Item: "+item.type);
            		// Only ACTION rows make a shortcut; any other type is only logged and the
            		// activity stays open.
            		switch (item.type) {
            			case MyListRow.ACTION: Log.d(LCAT, "Create Shrtcut: "+item.data);
            								   createShortcut(item.data, item.text1, item.icon1); 
            								   break;
            			default: Log.d(LCAT, "WTF: "+item.data);
            					break;
            		}
    		  }
    	  });
      }
    }
	
	/**
	 * Takes string and drawable resource IDs; the icon travels as a resource reference resolved
	 * through this app's context rather than as a bitmap.
	 */
	public void createShortcut(String className, int title, int icon) {
    	Intent intent = new Intent();
    	
    	Intent shortcutIntent = new Intent().setClassName(ShortCutActivity.this, className);
    	intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
    	
    	intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(title));
    	Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
                ShortCutActivity.this
                , icon);
    	intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
    	
    	// Setting the result before finish is what hands the shortcut back to the caller.
    	setResult(RESULT_OK, intent);
    	finish();
    }
	
	/**
	 * Takes the label text and a Drawable; the icon must be a BitmapDrawable because it is cast to
	 * get the bitmap sent as EXTRA_SHORTCUT_ICON.
	 */
	private void createShortcut(String className, String title, Drawable icon) {
    	Intent intent = new Intent();
    	
    	Intent shortcutIntent = new Intent().setClassName(ShortCutActivity.this, className);
    	intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
    	
    	intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
    	intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, ((BitmapDrawable)icon).getBitmap());
    	
    	setResult(RESULT_OK, intent);
    	finish();
    }
}
