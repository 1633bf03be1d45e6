/*
 * Turns MyListRow objects into rows of the list-row layout: a leading icon, one or two text lines,
 * a trailing icon, and a divider that the last row hides. Every call inflates a new view and
 * ignores convertView. The check-box and radio adapters extend it, and the sectioned adapter calls
 * its four-argument getView.
 */
package com.lannolio.alliancemanager.superclasses;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannolio.alliancemanager.R;

import java.util.ArrayList;

public class MyListAdapter extends ArrayAdapter<MyListRow> {
	  private final Context context;
	  /**
	   * The constructor always replaces this starting empty list with its own list, which the
	   * ArrayAdapter also holds, so getCount matches rows.
	   */
	  private ArrayList<MyListRow> rows = new ArrayList<MyListRow>(0);

	  public MyListAdapter(Context context, ArrayList<MyListRow> r) {
	    super(context, R.layout.my_list_row, r);
	    this.context = context;
	    this.rows = r;
	    
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(R.layout.my_list_row, parent, false);
	    
	    // The tag holds the index within this adapter, not the absolute list position.
	    rowView.setTag(Integer.valueOf(position));
	    
	    String t1, t2;
	    Drawable i1,i2;
	    
	    //Check if it's last row in list, and hide the divider
	    if(getCount() == (position+1)) {
	    	ImageView line = (ImageView) rowView.findViewById(R.id.divider);
	    	line.setImageDrawable(null);
	    }
	    
	    //Get icon 1
	    i1 = rows.get(position).icon1;
	    if(i1 != null) {
	    	ImageView iv1 = (ImageView) rowView.findViewById(android.R.id.icon1);
	    	iv1.setVisibility(View.VISIBLE);
	    	iv1.setImageDrawable(i1);
	    }
	    
	    //Get simple text1 or text1 text2
	    t1 = rows.get(position).text1;
	    t2 = rows.get(position).text2;
	    if(t2 != null) {
	    	TextView tv1 = (TextView) rowView.findViewById(android.R.id.text1);
	    	if(tv1 != null) {
	    		tv1.setVisibility(View.VISIBLE);
	    		tv1.setText(t1);
	    	}
	    	TextView tv2 = (TextView) rowView.findViewById(android.R.id.text2);
	    	if(tv2 != null) {
	    		tv2.setVisibility(View.VISIBLE);
	    		tv2.setText(t2);
	    	}
	    }
	    else {	    	
		    TextView simpletext = (TextView) rowView.findViewById(R.id.single_text);
		    simpletext.setVisibility(View.VISIBLE);
		    simpletext.setText(t1);
		}
	    
	    i2 = rows.get(position).icon2;
	    if(i2 != null) {
	    	ImageView iv2 = (ImageView) rowView.findViewById(android.R.id.icon2);
	    	iv2.setVisibility(View.VISIBLE);
	    	iv2.setImageDrawable(i2);
	    	
	    }
	     
	    
	    return rowView;
	  }
	  
	  /**
	   * Subclasses override this to use ind, but here ind is dropped, so rows of a plain section
	   * are tagged with their local index.
	   */
	  public View getView(int position, View convertView, ViewGroup parent, int ind) {
		  return this.getView(position,convertView, parent);
	  }

}
