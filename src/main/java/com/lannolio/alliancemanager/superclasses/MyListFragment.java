/*
 * Fragment form of the sectioned list screen: it inflates the shared list layout, keeps a
 * sectioned adapter tied to its activity, and offers helpers for sections, flat rows, clicks,
 * resources and a blank alert.
 */
package com.lannolio.alliancemanager.superclasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lannolio.alliancemanager.R;

import java.util.ArrayList;

public class MyListFragment extends ListFragment {

	protected MySectionedAdapter adapter;

	public MyListFragment() {
		super();
		// Before attachment getActivity() returns null, and getNew accepts a null activity; onAttach
		// makes the adapter again with the activity, which draws the headers.
		adapter = MySectionedAdapter.getNew(getActivity());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Replaces the constructor's adapter, so any section added before attach is lost; from
		// here on, headers can be inflated.
		adapter = MySectionedAdapter.getNew(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so the list view from my_list exists here.
		getListView().setDivider(null);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.my_list, container, false);
		return v;
	}
	
	public AlertDialog createAlert() {
		AlertDialog.Builder myBuilder = new AlertDialog.Builder(this.getActivity());
		// The dialog is returned unshown, with no title, message or buttons.
		myBuilder.setCancelable(true);
		AlertDialog myDialog = myBuilder.create();

		return myDialog;
	}

	public void onClick(AdapterView.OnItemClickListener listener) {
		getListView().setOnItemClickListener(listener);
	}

	public void addSection(String caption, ArrayList<MyListRow> rows) {
		// Needs an attached fragment, since getActivity() is null before onAttach.
		adapter.addSection(caption, new MyListAdapter(getActivity().getBaseContext(), rows));
	}

	public void setItems(ArrayList<MyListRow> rows) {
		setListAdapter(new MyListAdapter(getActivity().getBaseContext(), rows));
	}

	public Drawable getI(int icon) {
		return getResources().getDrawable(icon);
	}

	public String getS(int string) {
		return getResources().getString(string);
	}

}
