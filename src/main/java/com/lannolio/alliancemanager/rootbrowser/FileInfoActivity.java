/*
 * Shows read-only details of one file. onCreate needs both the "input" and "path" extras, and
 * starts FileInfoTask with them. The task builds a MyBrowserListRow off the main thread and hands
 * it to processItem on the main thread. processItem fills in the name, path, size, date, link
 * target and icon, adds user names to the you/owner/group labels, and turns the permission digits
 * into check images. The progress dialog appears when the task is created and closes only at the
 * end of processItem. If either extra is missing, an uncancelable error dialog finishes the
 * activity once confirmed.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.superclasses.MyBrowserListRow;
import com.lannolio.alliancemanager.tools.MyUtils;

public class FileInfoActivity extends Activity
{
	TextView filenameText;
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileinfo_view);
		
		
		filenameText = (TextView)findViewById(R.id.filename);
		
		Intent i = getIntent();
		// Both extras are required, and getExtras() is tested first because it returns null when
		// the intent carries no extras at all.
		if(i.getExtras() != null && i.getExtras().containsKey("input") && i.getExtras().containsKey("path"))
		{
			// The arguments are in the order doInBackground casts them: Context, then the "input"
			// string, then the "path" string.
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
					FileInfoActivity.this.finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Runs on the main thread from onPostExecute. Check images are only switched on here, never
	 * off, so any bit that is not set keeps the image the layout gives that view.
	 */
	private void processItem(MyBrowserListRow item, ProgressDialog dialog)
	{
		((TextView)findViewById(R.id.filename)).setText(item.filename);
		((TextView)findViewById(R.id.path)).setText(item.path);
		((TextView)findViewById(R.id.size)).setText(MyUtils.formatBytes(item.size));
		((TextView)findViewById(R.id.date)).setText(item.dateString);
		// The link row is made visible only for links; otherwise it keeps its layout visibility.
		if (item.isLink)
		{
			(findViewById(R.id.link_destination_view)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.link_destination_value)).setText(item.link);
		}
		Drawable drawable = item.drawable;
		// A row without its own drawable falls back to its icon resource id, and the icon view is
		// shown only if one of the two yields a drawable.
		if (drawable == null) drawable = getResources().getDrawable(item.icon);
		if (drawable != null)
		{
			ImageView icon = (ImageView)findViewById(R.id.icon);
			icon.setVisibility(View.VISIBLE);
			icon.setImageDrawable(drawable);
		}
		TextView you = (TextView)findViewById(R.id.you);
		// The name is appended in parentheses to the label's existing text, so a label "You" with
		// user root reads "You (root)". Running this twice would append the name twice.
		you.setText(you.getText() + " (" + item.currentUser() + ")");
		TextView owner = (TextView)findViewById(R.id.owner);
		owner.setText(owner.getText() + " (" + item.user + ")");
		TextView group = (TextView)findViewById(R.id.group);
		group.setText(group.getText() + " (" + item.group + ")");
		// These three checks follow the item's own canRead, canWrite and canExecute flags, not the
		// mode digits parsed below.
		if (item.canRead) ((ImageView)findViewById(R.id.you_read)).setImageResource(R.drawable.btn_check_on_holo_dark);
		if (item.canWrite) ((ImageView)findViewById(R.id.you_write)).setImageResource(R.drawable.btn_check_on_holo_dark);
		if (item.canExecute) ((ImageView)findViewById(R.id.you_execute)).setImageResource(R.drawable.btn_check_on_holo_dark);
		
		String mode = ""+item.permissionsInt;
		// A mode like 070 comes as 70, so the leading zeros are put back.
		while (mode.length() < 3) mode = "0" + mode;
		// A fourth leading digit carries the special bits: 2 is setgid, 4 is setuid and 6 is both,
		// with or without the sticky bit 1. The digit is then dropped so three remain.
		if (mode.length() == 4)
		{
			// For example, 4755 gives special 4, so only the suid image is checked and mode
			// becomes "755". A special digit of 1 alone matches no branch; the digit is just
			// dropped.
			int special = Integer.parseInt(mode.substring(0, 1));
			if (special == 2 || special == 3)
			{
				((ImageView)findViewById(R.id.sgid)).setImageResource(R.drawable.btn_check_on_holo_dark);
			}
			else if (special == 4 || special == 5)
			{
				((ImageView)findViewById(R.id.suid)).setImageResource(R.drawable.btn_check_on_holo_dark);
			}
			else if (special == 6 || special == 7)
			{
				((ImageView)findViewById(R.id.sgid)).setImageResource(R.drawable.btn_check_on_holo_dark);
				((ImageView)findViewById(R.id.suid)).setImageResource(R.drawable.btn_check_on_holo_dark);
			}
			mode = mode.substring(1);
		}
		// The defaults mean 644; they stay only if a digit cannot be parsed.
		int owner_int = 6, group_int = 4, other_int = 4;
		try
		{
			owner_int = Integer.parseInt(mode.substring(0, 1));
			group_int = Integer.parseInt(mode.substring(1, 2));
			other_int = Integer.parseInt(mode.substring(2, 3));
		}
		catch (Exception e) {}
		// Each digit is an octal sum of read 4, write 2 and execute 1. Execute is set for odd
		// digits, write for 2, 3, 6 and 7, and read for 4 through 7. With 755, the owner digit 7
		// checks all three, while 5 for group and others checks only read and execute.
		if (owner_int == 7 || owner_int == 5 || owner_int == 3 || owner_int == 1)
		{
			((ImageView)findViewById(R.id.owner_execute)).setImageResource(R.drawable.btn_check_on_holo_dark);
		}
		if (owner_int == 7 || owner_int == 6 || owner_int == 3 || owner_int == 2)
		{
			((ImageView)findViewById(R.id.owner_write)).setImageResource(R.drawable.btn_check_on_holo_dark);
		}
		if (owner_int == 7 || owner_int == 6 || owner_int == 5 || owner_int == 4)
		{
			((ImageView)findViewById(R.id.owner_read)).setImageResource(R.drawable.btn_check_on_holo_dark);
		}
		
		// Group uses the same three digit tests as owner, applied to the second mode digit.
		if (group_int == 7 || group_int == 5 || group_int == 3 || group_int == 1)
		{
			((ImageView)findViewById(R.id.group_execute)).setImageResource(R.drawable.btn_check_on_holo_dark);
		}
		if (group_int == 7 || group_int == 6 || group_int == 3 || group_int == 2)
		{
			((ImageView)findViewById(R.id.group_write)).setImageResource(R.drawable.btn_check_on_holo_dark);
		}
		if (group_int == 7 || group_int == 6 || group_int == 5 || group_int == 4)
		{
			((ImageView)findViewById(R.id.group_read)).setImageResource(R.drawable.btn_check_on_holo_dark);
		}
		
		// Others use the same tests, applied to the third mode digit.
		if (other_int == 7 || other_int == 5 || other_int == 3 || other_int == 1)
		{
			((ImageView)findViewById(R.id.others_execute)).setImageResource(R.drawable.btn_check_on_holo_dark);
		}
		if (other_int == 7 || other_int == 6 || other_int == 3 || other_int == 2)
		{
			((ImageView)findViewById(R.id.others_write)).setImageResource(R.drawable.btn_check_on_holo_dark);
		}
		if (other_int == 7 || other_int == 6 || other_int == 5 || other_int == 4)
		{
			((ImageView)findViewById(R.id.others_read)).setImageResource(R.drawable.btn_check_on_holo_dark);
		}
		
		
		
		
		// Closing the dialog here rather than in onPostExecute keeps it shown until every view has
		// been filled.
		dialog.dismiss();
	}
	
	/**
	 * The task is created on the main thread in onCreate, so this field initializer shows the
	 * indeterminate, cancelable progress dialog as soon as the task object exists, before execute
	 * runs.
	 */
	class FileInfoTask extends AsyncTask<Object, String, MyBrowserListRow>
	{
		ProgressDialog dialog = ProgressDialog.show(FileInfoActivity.this, "", "Reading File. Please wait...", true, true);
		
		@Override
		protected MyBrowserListRow doInBackground (Object... params)
		{
			// Runs off the main thread; building the row is the slow step the dialog covers.
			return new MyBrowserListRow((Context)params[0], (String)params[1], (String)params[2], null);
		}
		@Override
		protected void onProgressUpdate (String... progress)
		{
			
		}
		@Override
		protected void onPostExecute (MyBrowserListRow result)
		{
			// Runs back on the main thread, where the views may be touched.
			processItem(result, dialog);
		}
	}
}
