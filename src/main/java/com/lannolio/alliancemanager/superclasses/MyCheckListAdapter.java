/*
 * Builds check-box rows from MyListRow data for a list whose checked state the ListView keeps.
 * Each call inflates a new row, sets its box from the ListView's state, and fills one or two text
 * lines plus an optional leading icon. The three-argument getView serves a list that uses this
 * adapter directly. The four-argument one is called by the sectioned adapter, which passes the
 * section-local index for the data and the absolute list position for the check state.
 */
package com.lannolio.alliancemanager.superclasses;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannolio.alliancemanager.R;

import java.util.ArrayList;

public class MyCheckListAdapter extends MyListAdapter {
	  private final Context context;
	  /**
	   * This is the same list handed to the superclass, so getCount and rows.get see the same
	   * rows.
	   */
	  private final ArrayList<MyListRow> rows;

	  public MyCheckListAdapter(Context context, ArrayList<MyListRow> r) {
	    super(context,r);
	    this.context = context;
	    this.rows = r;
	    
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(R.layout.my_check_list_row, parent, false);
	    
	    rowView.setTag(Integer.valueOf(position));
	    
	    String t1, t2;
	    Drawable i1;
	    
	    
	    //Check if it's last row in list, and hide the divider
	    if(getCount() == (position+1)) {
	    	// Only this adapter's last row is blanked; in a section that is the section's last
	    	// row, for example index 2 of 3.
	    	ImageView line = (ImageView) rowView.findViewById(R.id.divider);
	    	line.setImageDrawable(null);
	    }
	    
	    
	    
  		
  		CheckBox checkbox = (CheckBox) rowView.findViewById(android.R.id.checkbox);
  		// The cast requires parent to be the ListView itself, and the box state is read from it
  		// rather than kept in the row data.
  		ListView listView = (ListView) parent;
  		
  		checkbox.setChecked(listView.isItemChecked(position));
  		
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
	    // A null text2 picks the single_text view; otherwise both text lines are filled.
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
	    
	    
	    return rowView;
	  }
	  
	  public View getView(int position, View convertView, ViewGroup parent, int ind) {
		    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.my_check_list_row, parent, false);
		    // The tag and the check state use ind, the absolute list position, while rows.get and
		    // the last-row test use the local position. Example: in a section whose header is at 0
		    // and rows at 1 to 3, absolute 2 is local 1, so rows.get(1) is drawn and
		    // isItemChecked(2) sets the box.
		    rowView.setTag(Integer.valueOf(ind));
		    
		    String t1, t2;
		    Drawable i1;
		    
		    //Check if it's last row in list, and hide the divider
		    if(getCount() == (position+1)) {
		    	ImageView line = (ImageView) rowView.findViewById(R.id.divider);
		    	line.setImageDrawable(null);
		    }
		    
	  		CheckBox checkbox = (CheckBox) rowView.findViewById(android.R.id.checkbox);
	  		ListView listView = (ListView) parent;
	  		
	  		checkbox.setChecked(listView.isItemChecked(ind));
		    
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
		    
		    
		    return rowView;
		  }

}
