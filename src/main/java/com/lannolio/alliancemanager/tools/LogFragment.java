/*
 * Holds an on-screen log of coloured text lines inside a scrolling container. The d, i, w and e
 * calls map to a level, log maps the level to a colour, and addMessage appends a TextView and
 * scrolls. Messages sent before onCreateView has run are dropped, because logView is still null.
 */
package com.lannolio.alliancemanager.tools;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lannolio.alliancemanager.R;

public class LogFragment extends Fragment {
	
	public static final int LEVEL_DEBUG = 0;
	public static final int LEVEL_INFO = 1;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_ERROR = 3;
	
	LinearLayout logView;
	ScrollView scrollView;
	
	public static final int COLOR_DEBUG = 0xffffffff;
	public static final int COLOR_ERROR = 0xffff0000;
	public static final int COLOR_INFO = Color.parseColor("#FF33B5E5");
	public static final int COLOR_WARN = 0xffffff00;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.log_fragment, container, false);
	    logView = (LinearLayout)v.findViewById(R.id.log);
	    // The layout must place the log LinearLayout directly inside a ScrollView, or this cast
	    // fails.
	    scrollView = (ScrollView)logView.getParent();
	    return v;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}

	@Override
	public void onPause() {
	    super.onPause();
	}
	
	public void addMessage(int color, String message) {
		if(logView != null) {
			TextView tv = new TextView(getActivity());
			tv.setTextColor(color);
			tv.setText(message);
			logView.addView(tv);
			// Scrolls by the viewport height, which moves the view toward the newest lines as
			// entries are added.
			scrollView.scrollTo(0, scrollView.getHeight());
		}
	}
	
	public void log(int level, String message) {
		switch(level) {
			case LEVEL_DEBUG: {
				addMessage(COLOR_DEBUG, message);
				break;
			}
			case LEVEL_ERROR: {
				addMessage(COLOR_ERROR, message);
				break;
			}
			case LEVEL_INFO:{
				addMessage(COLOR_INFO, message);
				break;
			}
			case LEVEL_WARN: {
				addMessage(COLOR_WARN, message);
				break;
			}
			// A level outside 0 to 3 is shown in the debug colour rather than rejected.
			default: {
				addMessage(COLOR_DEBUG, message);
			}
		}
	}
	
	public void d(String message) {
		log(LEVEL_DEBUG, message);
	}
	
	public void i(String message) {
		log(LEVEL_INFO, message);
	}
	
	public void w(String message) {
		log(LEVEL_WARN, message);
	}

	public void e(String message) {
		log(LEVEL_ERROR, message);
	}
	
}
