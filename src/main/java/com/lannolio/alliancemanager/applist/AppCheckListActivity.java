/*
 * Base screen for choosing apps from a checklist of file paths, grouped under section headers. A
 * subclass supplies setupButtons and calls createSections. LoadItemsTask then builds one
 * AppCheckListArrayAdapter per TaskParams off the UI thread and finally sets the shared sectioned
 * adapter on the list. Row clicks and the select-all checkbox drive the check state and the two
 * buttons. getCheckedApps turns checked positions back into AppInfo objects.
 */
package com.lannolio.alliancemanager.applist;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannolio.alliancemanager.R;

public abstract class AppCheckListActivity extends ListActivity implements
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Whether each button was enabled once setupButtons finished; the buttons fall back to these
	 * states whenever nothing is checked.
	 */
	private boolean MAIN_BUTTON_ON = false, SECONDARY_BUTTON_ON = false;
	protected Button mainButton, secondaryButton;
	protected ImageButton refreshButton;
	private CheckBox selectDeselectAll;
	/**
	 * One sectioned adapter is reused across every load. Its header rows reuse convertView when
	 * one is given, otherwise inflate the header layout, and then show the section caption.
	 */
	AppCheckListSectionedAdapter adapter = new AppCheckListSectionedAdapter() {
		@Override
		protected View getHeaderView(String caption, int index,
				View convertView, ViewGroup parent) {
			View result = convertView;

			if (convertView == null) {
				result = getLayoutInflater()
						.inflate(R.layout.my_list_header, null);
			}

			((TextView) result.findViewById(R.id.section_text)).setText(caption);

			return (result);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_check_list);
		mainButton = (Button) findViewById(R.id.button1);
		secondaryButton = (Button) findViewById(R.id.button2);
		refreshButton = (ImageButton) findViewById(R.id.refresh);
		selectDeselectAll = (CheckBox) findViewById(R.id.checkall);
		selectDeselectAll.setOnCheckedChangeListener(this);
		getListView().setTextFilterEnabled(true);
		getListView().setDivider(null);
		// setupButtons must run before the checks below, because whatever it leaves enabled
		// becomes the stored baseline.
		setupButtons();
		if (mainButton.isEnabled())
			MAIN_BUTTON_ON = true;
		if (secondaryButton.isEnabled())
			SECONDARY_BUTTON_ON = true;
	}

	public abstract void setupButtons();

	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		getListView().setItemChecked(position,
				getListView().isItemChecked(position));
		// Any checked row enables both buttons. With none checked, they return to the baseline, so
		// a button that setupButtons enabled stays on.
		if (getCheckedIds().length > 0) {
			mainButton.setEnabled(true);
			secondaryButton.setEnabled(true);
		} else {
			mainButton.setEnabled(MAIN_BUTTON_ON);
			secondaryButton.setEnabled(SECONDARY_BUTTON_ON);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
		if (checkbox.isChecked())
			checkAll();
		else
			uncheckAll();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		return ProgressDialog.show(this, "", "Loading...", true, true);
	}

	public void onClick(AdapterView.OnItemClickListener callBack) {
		getListView().setOnItemClickListener(callBack);
	}

	class LoadItemsTask extends AsyncTask<TaskParams, Void, Void> {

		ProgressDialog dialog;

		/**
		 * The dialog is shown when the task object is built, so it is already visible before
		 * execute starts the background work.
		 */
		LoadItemsTask() {
			dialog = ProgressDialog.show(AppCheckListActivity.this, "",
					"Loading Apps...", true);
		}

		@Override
		protected Void doInBackground(TaskParams... params) {
			for (int i = 0; i < params.length; i++) {
				// Each TaskParams becomes one section; creating and sorting its AppInfo objects
				// happens here, off the UI thread.
				addSection(params[i].title, params[i].paths);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after all sections are added, so the list only receives the
			// adapter once it is complete.
			setListAdapter(adapter);
			dialog.dismiss();
		}
	}

	/**
	 * Both constructors store the same two fields; only the argument order differs.
	 */
	public class TaskParams {
		public TaskParams(String[] paths, String title) {
			this.title = title;
			this.paths = paths;
		}

		public TaskParams(String title, String[] paths) {
			this.title = title;
			this.paths = paths;
		}

		public String title;
		public String[] paths;
	}

	public void addSection(String title, String[] items) {
		adapter.addSection(title, new AppCheckListArrayAdapter(this, items));
	}

	public void setItems(String[] items) {
		setListAdapter(new AppCheckListArrayAdapter(this, items));
	}

	public void announceChecked() {
		int iCount = getListAdapter().getCount();
		long[] cItems = getCheckedIds();
		// Unchecked is total minus checked: 10 rows with 3 checked read Total: 10 Checked: 3
		// Unchecked: 7.
		Toast.makeText(
				getApplicationContext(),
				"Total: " + iCount + " Checked: " + (cItems.length)
						+ " Unchecked: " + (iCount - (cItems.length)),
				Toast.LENGTH_SHORT).show();
	}

	public long[] getCheckedIds() {
		return getListView().getCheckItemIds();
	}

	public AppInfo[] getCheckedApps() {
		long[] ids = getCheckedIds();
		int il = ids.length;
		AppInfo[] ret = new AppInfo[il];
		// Each checked id is cast to int and used as an adapter position; that item's string form
		// is the path given to AppInfo.
		for (int i = 0; i < il; i++)
			ret[i] = new AppInfo(getBaseContext(), getListAdapter().getItem(
					(int) ids[i]).toString());
		return ret;
	}

	public void checkAll() {
		// Nothing happens while no adapter is set, as between createSections and the end of
		// loading.
		if (getListAdapter() != null) {
			int iCount = getListAdapter().getCount();
			for (int i = 0; i < iCount; i++)
				getListView().setItemChecked(i, true);
			mainButton.setEnabled(true);
			secondaryButton.setEnabled(true);
		}
	}

	public void uncheckAll() {
		int iCount = getListAdapter().getCount();
		for (int i = 0; i < iCount; i++)
			getListView().setItemChecked(i, false);
		mainButton.setEnabled(MAIN_BUTTON_ON);
		secondaryButton.setEnabled(SECONDARY_BUTTON_ON);
	}

	public void swapAll() {
		int iCount = getListAdapter().getCount();
		for (int i = 0; i < iCount; i++) {
			ListView l = getListView();
			l.setItemChecked(i, !l.isItemChecked(i));
		}
	}

	/**
	 * Old sections are cleared first, so a reload replaces them rather than appending. The list lets
	 * go of the adapter while it is rebuilt in the background.
	 */
	protected void createSections(TaskParams... params) {
		setListAdapter(null);
		adapter.clear();
		new LoadItemsTask().execute(params);
	}
}
