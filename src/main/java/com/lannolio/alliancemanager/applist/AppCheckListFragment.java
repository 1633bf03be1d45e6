/*
 * Fragment form of the app checklist: the same sectioned list, select-all checkbox, two action
 * buttons and background section loading. Context comes from getActivity, so the fragment must be
 * attached while these methods run. onCreateView inflates the layout and calls the subclass's
 * setupButtons. createSections clears the shared adapter and starts LoadItemsTask, whose result
 * becomes the list adapter when loading finishes. Unlike the activity form, it skips null path
 * arrays in addSection, ignores failures when dismissing the loading dialog, and offers
 * isAppInstalled.
 */
package com.lannolio.alliancemanager.applist;

import android.app.Dialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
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

public abstract class AppCheckListFragment extends ListFragment implements
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Button states left by setupButtons, used as the fallback when no item is checked.
	 */
	private boolean MAIN_BUTTON_ON = false, SECONDARY_BUTTON_ON = false;
	protected Button mainButton, secondaryButton;
	protected ImageButton refreshButton;
	private CheckBox selectDeselectAll;
	/**
	 * Header rows reuse convertView when one is given, otherwise inflate the header layout through
	 * the activity's inflater, and then show the section caption.
	 */
	AppCheckListSectionedAdapter adapter = new AppCheckListSectionedAdapter() {
		@Override
		protected View getHeaderView(String caption, int index,
				View convertView, ViewGroup parent) {
			View result = convertView;

			if (convertView == null) {
				result = getActivity().getLayoutInflater().inflate(
						R.layout.my_list_header, null);
			}

			((TextView) result.findViewById(R.id.section_text)).setText(caption);

			return (result);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without being attached to container, because the fragment framework
		// adds the returned view itself.
		View v = inflater.inflate(R.layout.app_check_list, container, false);
		mainButton = (Button) v.findViewById(R.id.button1);
		secondaryButton = (Button) v.findViewById(R.id.button2);
		refreshButton = (ImageButton) v.findViewById(R.id.refresh);
		selectDeselectAll = (CheckBox) v.findViewById(R.id.checkall);
		selectDeselectAll.setOnCheckedChangeListener(this);
		// Must run before the checks below: whatever setupButtons leaves enabled becomes the
		// baseline that is restored when the checked set empties.
		setupButtons();
		if (mainButton.isEnabled())
			MAIN_BUTTON_ON = true;
		if (secondaryButton.isEnabled())
			SECONDARY_BUTTON_ON = true;
		return v;
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		getListView().setItemChecked(position,
				getListView().isItemChecked(position));
		// Any checked row enables both buttons; none returns them to the baseline.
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		return ProgressDialog
				.show(getActivity(), "", "Loading...", true, true);
	}

	public void onClick(AdapterView.OnItemClickListener callBack) {
		getListView().setOnItemClickListener(callBack);
	}

	class LoadItemsTask extends AsyncTask<TaskParams, Void, Void> {

		ProgressDialog dialog;

		LoadItemsTask() {
			dialog = ProgressDialog.show(getActivity(), "", "Loading Apps...",
					true);
		}

		@Override
		protected Void doInBackground(TaskParams... params) {
			for (int i = 0; i < params.length; i++) {
				// Runs off the UI thread; each TaskParams becomes one section, with its AppInfo
				// objects built and sorted here.
				addSection(params[i].title, params[i].paths);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			setListAdapter(adapter);
			// Any exception from dismiss is ignored, so it cannot undo the adapter already set
			// above.
			try {
				dialog.dismiss();
			} catch (Exception ignored) {
			}
		}
	}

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
		// A null path array adds no section at all rather than an empty one.
		if (items != null)
			adapter.addSection(title,
					new AppCheckListArrayAdapter(getActivity(), items));
	}

	public void setItems(String[] items) {
		setListAdapter(new AppCheckListArrayAdapter(getActivity(), items));
	}

	public void announceChecked() {
		// For example, 12 rows with 5 checked give Total: 12 Checked: 5 Unchecked: 7.
		int iCount = getListAdapter().getCount();
		long[] cItems = getCheckedIds();
		Toast.makeText(
				getActivity().getApplicationContext(),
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
		// Checked ids are cast to int and used as adapter positions; each item's string form
		// becomes the AppInfo path.
		for (int i = 0; i < il; i++)
			ret[i] = new AppInfo(getActivity().getBaseContext(),
					getListAdapter().getItem((int) ids[i]).toString());
		return ret;
	}

	public void checkAll() {
		// Skipped when no adapter is set, as between createSections and the end of loading.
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
		// Flips each row's check state without touching the buttons.
		int iCount = getListAdapter().getCount();
		for (int i = 0; i < iCount; i++) {
			ListView l = getListView();
			l.setItemChecked(i, !l.isItemChecked(i));
		}
	}

	/**
	 * Treats uri as a package name: a successful getPackageInfo means installed and
	 * NameNotFoundException means not installed, while any other exception propagates.
	 */
	public boolean isAppInstalled(String uri) {
		PackageManager pm = getActivity().getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}

		return installed;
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

	public abstract void setupButtons();
}
