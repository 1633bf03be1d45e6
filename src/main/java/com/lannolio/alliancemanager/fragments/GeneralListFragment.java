/*
 * Builds the app's main menu: a row of reboot buttons shown only when root is available, and a
 * sectioned list of rows that open other screens. The reboot buttons share one click handler,
 * which picks a shell command from the button that was hit, asks for confirmation, and runs the
 * command as root in CommandRunnerTask behind a progress dialog. List rows carry either an
 * activity class name in this app (WINDOW) or a fully qualified activity in another package
 * (EXTERNAL), and the item click listener starts the matching activity. showList rebuilds the list
 * on attach and on every resume, and root and the installed packages decide which rows appear.
 */
package com.lannolio.alliancemanager.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannolio.alliancemanager.BrowseSDActivity;
import com.lannolio.alliancemanager.OtaActivity;
import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.RootBrowseActivity;
import com.lannolio.alliancemanager.SystemAppsActivity;
import com.lannolio.alliancemanager.UserAppsActivity;
import com.lannolio.alliancemanager.applist.AppInfo;
import com.lannolio.alliancemanager.download.Download;
import com.lannolio.alliancemanager.download.DownloadsActivity;
import com.lannolio.alliancemanager.general.BackupVisual;
import com.lannolio.alliancemanager.general.BrowseExternalSDActivity;
import com.lannolio.alliancemanager.general.NandroidBackup;
import com.lannolio.alliancemanager.general.TwrpBackup;
import com.lannolio.alliancemanager.superclasses.MyListFragment;
import com.lannolio.alliancemanager.superclasses.MyListRow;
import com.lannolio.alliancemanager.superclasses.MySectionedAdapter;
import com.lannolio.alliancemanager.tools.MyUtils;
import com.lannolio.alliancemanager.tools.ROMSupport;

import java.util.ArrayList;

public class GeneralListFragment extends MyListFragment implements
		View.OnClickListener {

	private final static String LCAT = GeneralListFragment.class.getSimpleName();
	/**
	 * Checked once when the fragment is constructed, and every root-only branch below reads this
	 * value, so a change in root access needs a new fragment.
	 */
	private final boolean ROOT = MyUtils.hasSu();

	private View reboot_view;
	private View hotboot_view;
	private View recovery_view;
	private View download_mode_view;

	private ImageView reboot_image;
	private TextView reboot_text;
	private ImageView hotboot_image;
	private TextView hotboot_text;
	private ImageView recovery_image;
	private TextView recovery_text;
	private ImageView download_mode_image;
	private TextView download_mode_text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.general_fragment, container,
				false);

		// The button and label fields are assigned only on this branch; without root they stay
		// null.
		if (ROOT) {
			reboot_view = v.findViewById(R.id.reboot_button);
			hotboot_view = v.findViewById(R.id.hotboot_button);
			recovery_view = v.findViewById(R.id.recovery_button);
			download_mode_view = v.findViewById(R.id.download_mode_button);

			reboot_image = (ImageView) reboot_view.findViewById(R.id.imageView);
			reboot_text = (TextView) reboot_view.findViewById(R.id.textView);

			hotboot_image = (ImageView) hotboot_view
					.findViewById(R.id.imageView);
			hotboot_text = (TextView) hotboot_view.findViewById(R.id.textView);

			recovery_image = (ImageView) recovery_view
					.findViewById(R.id.imageView);
			recovery_text = (TextView) recovery_view
					.findViewById(R.id.textView);

			download_mode_image = (ImageView) download_mode_view
					.findViewById(R.id.imageView);
			download_mode_text = (TextView) download_mode_view
					.findViewById(R.id.textView);

			// On non-Samsung devices the fourth button reboots to the bootloader, so its label is
			// changed to match the command chosen in onClick.
			if (!MyUtils.isSamsung)
				download_mode_text.setText(R.string.reboot_fastboot);
		} else {
			((View) v.findViewById(R.id.reboot_button).getParent())
					.setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		String cmd = null;
		String text = null;
		// A click matches a button when it comes from the button view, its image or its text,
		// compared by id. Only the four button views get this listener, in onViewCreated.
		if (v.getId() == reboot_view.getId()
				|| v.getId() == reboot_image.getId()
				|| v.getId() == reboot_text.getId()) {
			cmd = "reboot now";
			text = (String) reboot_text.getText();
		} else if (v.getId() == hotboot_view.getId()
				|| v.getId() == hotboot_image.getId()
				|| v.getId() == hotboot_text.getId()) {
			// Restarts the surfaceflinger and zygote services through init control properties
			// instead of doing a full reboot.
			cmd = "setprop ctl.restart surfaceflinger;setprop ctl.restart zygote";
			text = (String) hotboot_text.getText();
		} else if (v.getId() == recovery_view.getId()
				|| v.getId() == recovery_image.getId()
				|| v.getId() == recovery_text.getId()) {
			// Writes an empty line to /cache/recovery/boot before rebooting into recovery.
			cmd = "echo '' > /cache/recovery/boot; reboot recovery";
			text = (String) recovery_text.getText();
		} else if (v.getId() == download_mode_view.getId()
				|| v.getId() == download_mode_image.getId()
				|| v.getId() == download_mode_text.getId()) {
			// Makes the same device check as the label set in onCreateView: Samsung devices go to
			// download mode and others go to the bootloader.
			if (MyUtils.isSamsung) {
				cmd = "reboot download";
			} else {
				cmd = "reboot bootloader";
			}
			text = (String) download_mode_text.getText();
		}

		// A final copy is needed because the anonymous listener below captures it.
		final String command = cmd;

		final AlertDialog a = createAlert();
		a.setTitle(R.string.warning);
		// The button's own label becomes the question, so a label "Reboot" gives "Reboot?".
		a.setMessage(text + "?");
		a.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The second argument becomes the progress dialog's message while the
						// command runs.
						new CommandRunnerTask().execute(command, "Rebooting...");
					}
				});
		a.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		a.show();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Matches onCreateView, which leaves these fields null when there is no root.
		if (ROOT) {
			reboot_view.setClickable(true);
			reboot_view.setOnClickListener(this);

			hotboot_view.setClickable(true);
			hotboot_view.setOnClickListener(this);

			recovery_view.setClickable(true);
			recovery_view.setOnClickListener(this);

			download_mode_view.setClickable(true);
			download_mode_view.setOnClickListener(this);
		}
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final MyListRow item = (MyListRow) getListAdapter().getItem(
						position);
				// WINDOW rows open an activity of this app by class name, using the package name
				// from the app's own ApplicationInfo.
				if (item.type == MyListRow.WINDOW) {
					getActivity().startActivity(
							new Intent().setClassName(getActivity()
									.getApplicationInfo().packageName,
									item.data));
				} else if (item.type == MyListRow.EXTERNAL) {
					// For EXTERNAL rows, item.data is a fully qualified activity name, and the
					// package is everything before its last dot. For example,
					// "com.lannolio.customsettings.RandomActivity" gives the package
					// "com.lannolio.customsettings".
					try {
						Intent i = new Intent(Intent.ACTION_MAIN)
								.addCategory(Intent.CATEGORY_LAUNCHER)
								.setClassName(
										item.data.substring(0,
												item.data.lastIndexOf(".")),
										item.data);
						getActivity().startActivity(i);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					// Rows of any other type are only logged.
					Log.i(LCAT, "WTF: " + item.data);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// showList also runs from onAttach, and each call builds the rows again, so the list
		// reflects root, downloads and installed packages at every resume.
		showList();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		showList();
	}

	private void showList() {
		// A fresh adapter is made on every call, and it is the one passed to setListAdapter at the
		// end.
		adapter = MySectionedAdapter.getNew(getActivity());
		ArrayList<MyListRow> rc = new ArrayList<MyListRow>(0);
		if (ROOT) {
			ROMSupport rs = new ROMSupport(getActivity());
			if (rs.isSupported()) {
				// On a ROM that ROMSupport recognises, the OTA row is titled with its name, so a
				// name X gives "X OTA". Otherwise a generic label is used, and both rows open
				// OtaActivity.
				rc.add(new MyListRow(getI(R.drawable.ota), rs.getName() + " OTA", null,
						null, MyListRow.WINDOW, OtaActivity.class.getName()));
			} else {
				rc.add(new MyListRow(getI(R.drawable.ota),
						getS(R.string.browse_ota), null, null, MyListRow.WINDOW,
						OtaActivity.class.getName()));
			}
			// The download queue row appears only when at least one download status is stored.
			if (Download.getDownloadsStatuses(getActivity()).size() > 0) {
				rc.add(new MyListRow(getI(R.drawable.downloads),
						"Download Queue", null, null, MyListRow.WINDOW,
						DownloadsActivity.class.getName()));
			}
		}
		// The root browser row is added whether or not root is available.
		rc.add(new MyListRow(getI(R.drawable.folder),
				getS(R.string.root_browser), null, null, MyListRow.WINDOW,
				RootBrowseActivity.class.getName()));
		addSection(getS(R.string.app_name), rc);

		ArrayList<MyListRow> flash = new ArrayList<MyListRow>(0);
		if (ROOT) {
			flash.add(new MyListRow(getI(R.drawable.sdcard),
					getS(R.string.flash_file_from_sd), null, null,
					MyListRow.WINDOW, BrowseSDActivity.class.getName()));
		}
		SharedPreferences p = getActivity().getSharedPreferences("device",
				Context.MODE_PRIVATE);
		// The external SD row needs both root and a non-empty externalSD value in the private
		// "device" preferences; a missing key reads as "" and hides the row.
		if (!p.getString("externalSD", "").contentEquals("") && ROOT) {
			flash.add(new MyListRow(getI(R.drawable.externalsd),
					getS(R.string.flash_file_from_external), null, null,
					MyListRow.WINDOW, BrowseExternalSDActivity.class.getName()));
		}
		// Without root this section is still added, with no rows.
		addSection(getS(R.string.flash), flash);

		ArrayList<MyListRow> apps = new ArrayList<MyListRow>(0);
		if (ROOT) {
			apps.add(new MyListRow(getI(R.drawable.sysapps),
					getS(R.string.manage_sysytem_apps), null, null,
					MyListRow.WINDOW, SystemAppsActivity.class.getName()));
		}
		apps.add(new MyListRow(getI(R.drawable.apps),
				getS(R.string.manage_user_apps), null, null, MyListRow.WINDOW,
				UserAppsActivity.class.getName()));
		addSection(getS(R.string.applications), apps);

		// The backup and restore rows do not depend on root.
		ArrayList<MyListRow> backrestore = new ArrayList<MyListRow>(0);
		backrestore.add(new MyListRow(getI(R.drawable.visual),
				getS(R.string.backup_restore_visual_style), null, null,
				MyListRow.WINDOW, BackupVisual.class.getName()));
		backrestore.add(new MyListRow(getI(R.drawable.backup),
				getS(R.string.nandroid_backup_restore), null, null,
				MyListRow.WINDOW, NandroidBackup.class.getName()));
		backrestore.add(new MyListRow(getI(R.drawable.backup),
				getS(R.string.twrp_backup_restore), null, null,
				MyListRow.WINDOW, TwrpBackup.class.getName()));
		addSection(getS(R.string.backrestore), backrestore);

		ArrayList<MyListRow> advanced = new ArrayList<MyListRow>(0);
		// The advanced section is added only when the companion package is installed, and it is
		// skipped when it would be empty.
		if (AppInfo.isAppInstalled(getActivity(), "com.lannolio.customsettings")) {
			advanced.add(new MyListRow(getI(R.drawable.rom_config),
					getS(R.string.rom_config), null, null,
					MyListRow.EXTERNAL,
					"com.lannolio.customsettings.RandomActivity"));
		}
		if (advanced.size() > 0) {
			addSection(getS(R.string.advanced), advanced);
		}

		setListAdapter(adapter);
	}

	public class CommandRunnerTask extends AsyncTask<String, String, Boolean> {
		/**
		 * Created in the field initializer, so the progress dialog shows as soon as the task is
		 * constructed, before execute.
		 */
		ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "", true);

		@Override
		protected Boolean doInBackground(String... params) {
			// With no arguments no command runs and the result is false.
			if (params.length < 1) {
				return false;
			} else {
				// params[0] is the shell command. When exactly two arguments are given, params[1]
				// is the message shown; otherwise "Running..." is shown.
				if (params.length == 2) {
					publishProgress(params[1]);
				} else {
					publishProgress("Running...");
				}
				// Runs on the background thread, so a slow root command does not block the UI.
				MyUtils.su(params[0]);
				return true;
			}
		}

		protected void onProgressUpdate(String... progress) {
			if (progress.length >= 1) {
				dialog.setMessage(progress[0]);
			}
		}

		protected void onPostExecute(Boolean result) {
			// The result is not used; the dialog is dismissed either way.
			dialog.dismiss();
		}

	}

}
