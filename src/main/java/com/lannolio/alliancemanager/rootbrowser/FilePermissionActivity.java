/*
 * Lets the user edit one file's mode bits and returns the choice to the caller. onCreate saves the
 * "input" and "path" extras and starts FileInfoTask. processItem then uses the loaded row to show
 * the name, icon, owner and group, and to pre-check boxes from the current mode digits. Tapping
 * the button reads all eleven boxes back into a four-digit mode string and finishes with
 * RESULT_OK. The result echoes path and input so the caller can act on the same file. If either
 * extra is missing, an error dialog finishes the activity.
 */
package com.lannolio.alliancemanager.rootbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.superclasses.MyBrowserListRow;

public class FilePermissionActivity extends Activity implements View.OnClickListener
{
	Button button;
	/**
	 * Taken from the launching intent only to be passed back unchanged in the result.
	 */
	String itemPath, itemInput;
	/**
	 * Set by processItem once loading completes; it is null until then.
	 */
	MyBrowserListRow item;
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filepermissions_view);
		
		button = (Button)findViewById(R.id.button);
		// The listener is active as soon as the layout is set, and the progress dialog is
		// cancelable. A tap before loading ends therefore returns whatever state the boxes hold at
		// that moment.
		button.setOnClickListener(this);
		
		Intent i = getIntent();
		if(i.getExtras() != null && i.getExtras().containsKey("input") && i.getExtras().containsKey("path"))
		{
			itemInput = i.getStringExtra("input");
			itemPath = i.getStringExtra("path");
			// The arguments are in the order doInBackground casts them: Context, input, path.
			new FileInfoTask().execute(this,i.getExtras().getString("input"),i.getExtras().getString("path"));
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("ERROR")
			.setMessage("No file was supplied! Nothing to open!")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, final int id)
				{
					FilePermissionActivity.this.finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Mirrors the info screen but checks CheckBoxes instead of swapping images. Boxes are only
	 * ever set to checked here, so any bit not present keeps the box's layout state.
	 */
	private void processItem(MyBrowserListRow item, ProgressDialog dialog)
	{
		this.item = item;
		((TextView)findViewById(R.id.filename)).setText(item.filename);
		Drawable drawable = item.drawable;
		if (drawable == null) drawable = getResources().getDrawable(item.icon);
		if (drawable != null)
		{
			ImageView icon = (ImageView)findViewById(R.id.icon);
			icon.setVisibility(View.VISIBLE);
			icon.setImageDrawable(drawable);
		}
		TextView owner = (TextView)findViewById(R.id.owner);
		owner.setText(owner.getText() + " (" + item.user + ")");
		TextView group = (TextView)findViewById(R.id.group);
		group.setText(group.getText() + " (" + item.group + ")");
		
		String mode = ""+item.permissionsInt;
		// A mode like 070 comes as 70, so the leading zeros are put back.
		while (mode.length() < 3) mode = "0" + mode;
		// Same decoding as the info screen: a fourth leading digit of 2, 4 or 6 (plus 1 for the
		// sticky bit) checks setgid, setuid or both, and is then dropped.
		if (mode.length() == 4)
		{
			// For example, 6755 gives special 6, which checks both sgid and suid, and mode becomes
			// "755". A special digit of 1 alone checks nothing; the digit is just dropped.
			int special = Integer.parseInt(mode.substring(0, 1));
			if (special == 2 || special == 3)
			{
				((CheckBox)findViewById(R.id.sgid)).setChecked(true);
			}
			else if (special == 4 || special == 5)
			{
				((CheckBox)findViewById(R.id.suid)).setChecked(true);
			}
			else if (special == 6 || special == 7)
			{
				((CheckBox)findViewById(R.id.sgid)).setChecked(true);
				((CheckBox)findViewById(R.id.suid)).setChecked(true);
			}
			mode = mode.substring(1);
		}
		// These 644 defaults stay only if a digit cannot be parsed.
		int owner_int = 6, group_int = 4, other_int = 4;
		try
		{
			owner_int = Integer.parseInt(mode.substring(0, 1));
			group_int = Integer.parseInt(mode.substring(1, 2));
			other_int = Integer.parseInt(mode.substring(2, 3));
		}
		catch (Exception e) {}
		// Execute is checked for odd digits, write for 2, 3, 6 and 7, and read for 4 to 7. A 6
		// therefore checks read and write only.
		if (owner_int == 7 || owner_int == 5 || owner_int == 3 || owner_int == 1)
		{
			((CheckBox)findViewById(R.id.owner_execute)).setChecked(true);
		}
		if (owner_int == 7 || owner_int == 6 || owner_int == 3 || owner_int == 2)
		{
			((CheckBox)findViewById(R.id.owner_write)).setChecked(true);
		}
		if (owner_int == 7 || owner_int == 6 || owner_int == 5 || owner_int == 4)
		{
			((CheckBox)findViewById(R.id.owner_read)).setChecked(true);
		}
		
		// Group applies the same tests to the second mode digit.
		if (group_int == 7 || group_int == 5 || group_int == 3 || group_int == 1)
		{
			((CheckBox)findViewById(R.id.group_execute)).setChecked(true);
		}
		if (group_int == 7 || group_int == 6 || group_int == 3 || group_int == 2)
		{
			((CheckBox)findViewById(R.id.group_write)).setChecked(true);
		}
		if (group_int == 7 || group_int == 6 || group_int == 5 || group_int == 4)
		{
			((CheckBox)findViewById(R.id.group_read)).setChecked(true);
		}
		
		// Others apply the same tests to the third mode digit.
		if (other_int == 7 || other_int == 5 || other_int == 3 || other_int == 1)
		{
			((CheckBox)findViewById(R.id.others_execute)).setChecked(true);
		}
		if (other_int == 7 || other_int == 6 || other_int == 3 || other_int == 2)
		{
			((CheckBox)findViewById(R.id.others_write)).setChecked(true);
		}
		if (other_int == 7 || other_int == 6 || other_int == 5 || other_int == 4)
		{
			((CheckBox)findViewById(R.id.others_read)).setChecked(true);
		}
		
		// Dismissed last, so the dialog covers the whole fill.
		dialog.dismiss();
	}
	
	class FileInfoTask extends AsyncTask<Object, String, MyBrowserListRow>
	{
		/**
		 * The task is built in onCreate on the main thread, so this cancelable progress dialog
		 * appears before execute runs.
		 */
		ProgressDialog dialog = ProgressDialog.show(FilePermissionActivity.this, "", "Reading File. Please wait...", true, true);
		
		@Override
		protected MyBrowserListRow doInBackground (Object... params)
		{
			// Runs off the main thread; processItem is reached only through onPostExecute.
			return new MyBrowserListRow((Context)params[0], (String)params[1], (String)params[2], null);
		}
		@Override
		protected void onProgressUpdate (String... progress)
		{
			
		}
		@Override
		protected void onPostExecute (MyBrowserListRow result)
		{
			processItem(result, dialog);
		}
	}
	
	/**
	 * Rebuilds the mode from the boxes. Each trio adds 4 for read, 2 for write and 1 for execute,
	 * and the special digit adds 2 for sgid and 4 for suid.
	 */
	@Override
	public void onClick (View view)
	{
		int special = 0, owner = 0, group = 0, others = 0;
		if (((CheckBox)findViewById(R.id.sgid)).isChecked()) special += 2;
		if (((CheckBox)findViewById(R.id.suid)).isChecked()) special += 4;
		if (((CheckBox)findViewById(R.id.owner_execute)).isChecked()) owner += 1;
		if (((CheckBox)findViewById(R.id.owner_write)).isChecked()) owner += 2;
		if (((CheckBox)findViewById(R.id.owner_read)).isChecked()) owner += 4;
		if (((CheckBox)findViewById(R.id.group_execute)).isChecked()) group += 1;
		if (((CheckBox)findViewById(R.id.group_write)).isChecked()) group += 2;
		if (((CheckBox)findViewById(R.id.group_read)).isChecked()) group += 4;
		if (((CheckBox)findViewById(R.id.others_execute)).isChecked()) others += 1;
		if (((CheckBox)findViewById(R.id.others_write)).isChecked()) others += 2;
		if (((CheckBox)findViewById(R.id.others_read)).isChecked()) others += 4;
		// Each int is between 0 and 7, so joining them as decimal text gives an octal mode. Suid
		// with rw-r--r-- gives "4644", and with no special bits the string still starts with 0, as
		// in "0644".
		String permission = ""+special+owner+group+others;
		Intent result = new Intent();
		result.putExtra("permission", permission);
		result.putExtra("path", itemPath);
		result.putExtra("input", itemInput);
		// The caller receives permission, path and input together in one result intent.
		setResult(RESULT_OK, result);
		finish();
	}
}
