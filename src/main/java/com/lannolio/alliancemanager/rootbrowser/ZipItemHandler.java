/*
 * Shows an options dialog for one entry inside a zip archive opened by ZipBrowseActivity, then
 * carries out the chosen action. handle() builds the option labels and turns the picked label into
 * an action key, which either reloads the activity or goes to dispatchAction. Deleting an entry
 * and extracting it each run in an AsyncTask. Before extracting, a root shell checks whether the
 * destination exists; the user can then overwrite, rename or cancel, and a rename goes back
 * through the same check. The activity's zipFile path and its open zip object are state shared
 * with the actions.
 */
package com.lannolio.alliancemanager.rootbrowser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lannolio.alliancemanager.R;
import com.lannolio.alliancemanager.superclasses.MyZipEntry;
import com.lannolio.alliancemanager.tools.MyUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ZipItemHandler {

	/**
	 * Owning activity; supplies the archive path, the open zip and reload().
	 */
	private ZipBrowseActivity context;
	/**
	 * The archive entry every action in this handler applies to.
	 */
	private MyZipEntry item;

	public ZipItemHandler(ZipBrowseActivity ctx, MyZipEntry item) {
		context=ctx;
		this.item=item;
	}

	public void handle(){
		ArrayList<String> options = new ArrayList<String>();
		// Custom options go first, so the default labels Extract, (Delete,) Refresh always end the
		// list.
		options = addCustomOptions(options, item);
		options = addDefaultOptions(options);

		final CharSequence[] items = options.toArray(new CharSequence[0]);
		// The listener indexes this list with the clicked position, which matches items because
		// both come from the same list in the same order.
		final ArrayList<String> finalOptions = options;

		DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The label becomes the action key, for example "View As Text" to "view_as_text"
				// and "View Image" to "view_image". The keys tested in dispatchAction depend on
				// this transform.
				String action=finalOptions.get(which).toLowerCase(Locale.US).replace(" ", "_");
				Log.w("ItemOptions", "Action:"+action);
				if (action.contentEquals("refresh")) context.reload();
				else dispatchAction(action);
			}
		};

		createOptionsDialog(items, itemListener).show();
	}

	private void dispatchAction(String action){
		// Captured as final so the confirmation listener below can pass it to the delete task.
		final String itemFilename=item.getFullPath();
		if (action.contentEquals("delete")){
			// Ask for confirmation
			new AlertDialog.Builder(context)
			.setCancelable(false)
			.setTitle("WARNING!")
			.setMessage("Are you sure that you want to delete this " + (item.isDirectory() ? "folder" : "file") + "?")
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					Log.w("ZipHandler", "Delete:" + itemFilename);
					// The task's progress dialog is created when the task object is constructed,
					// which happens here on the UI thread.
					new ZipItemDeleteTask().execute(context.zipFile, itemFilename);					
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).create().show();
		}else if ( action.contentEquals("view") || action.contentEquals("view_as_text") ){
			// "View" and "View As Text" both open the same viewer, passing the archive path and
			// the entry path as extras.
			context.startActivity(new Intent().setClass(context, ViewAsTextZipActivity.class)
					.putExtra("file", context.zipFile)
					.putExtra("item", itemFilename));			
		} else if (action.contentEquals("view_image")) {
			View imageItemView = LayoutInflater.from(context).inflate(R.layout.image_dialog, null);
			try {
			((ImageView) imageItemView.findViewById(R.id.image))
					.setImageBitmap(BitmapFactory.decodeStream(context.zip.getInputStream(context.zip.getEntry(item.getFullPath()))));
			AlertDialog.Builder alert = new AlertDialog.Builder(context).setTitle("")
					.setMessage(null)
					.setView(imageItemView)
	                .setNegativeButton("Ok", new  DialogInterface.OnClickListener(){
	                    public void onClick(DialogInterface dialog, int which) {}
	                });
		        alert.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (action.contentEquals("extract")){
			// Request code 1 tags the result the destination picker returns to the activity.
			context.startActivityForResult(new Intent().setClass(context, ZipExtractDestinationActivity.class)
	        		.putExtra("zip", context.zipFile)
	        		.putExtra("item", item.getFullPath()), 1);
		}

	}

	/**
	 * Appends the entry name to the chosen folder, for example "/sdcard" plus "a.txt" gives
	 * "/sdcard/a.txt", then runs the existence check.
	 */
	public void extractTo(String destination){
		checkDestinationExists("extract",destination+"/"+item.getName());
	}
	
	/**
	 * The name field is prefilled with the current name. On OK, the cleaned name is joined to the
	 * destination and checked again, so a new name that also exists brings the exists dialog back.
	 */
	private void pickName(final String command, final String destination, String fileName, String title, String message) {
		View textEntryView = LayoutInflater.from(context).inflate(R.layout.text_dialog, null);
		final EditText text = (EditText) textEntryView.findViewById(R.id.txt_password);
		text.setText(fileName);
		AlertDialog.Builder alert = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(message)
				.setView(textEntryView)
				.setPositiveButton("Ok", new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String filename = MyUtils.cleanFileName(text.getText().toString());
						// A destination of "/" is collapsed so the result is "/name" and not
						// "//name". For example, "/sdcard" and "b.zip" give "/sdcard/b.zip".
						String dstToCheck = (destination.contentEquals("/") ? "" : destination) + "/" + filename;
						checkDestinationExists(command, dstToCheck);
					}
				})
				.setNegativeButton("Cancel", new  DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {}
				});
		alert.show();
	}

	private void checkDestinationExists(String command, String destination) {
		// Runs in the background because the check opens a root shell.
		new CheckDestinationTask().execute(command, destination);
	}

	private void extractItem(String destination){
		Log.i("ZipItemHandler", "Extract Item " + item.getFullPath() + " from " + context.zipFile + " to " + destination);
		new ZipItemExtractorTask().execute(context.zipFile, item.getFullPath(), destination);
	}
	
	private void handleExists(final String command, final String destination) {
		// Splits at the last slash: "/sdcard/a.txt" gives fileName "a.txt" and filePath "/sdcard".
		// "/a.txt" gives an empty filePath, which pickName turns back into "/name".
		final String fileName = destination.substring(destination.lastIndexOf("/") + 1);
		final String filePath = destination.substring(0, destination.lastIndexOf("/"));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(fileName + " already exists in " + filePath + "!")
				.setTitle("Error!")
				.setCancelable(false)
				.setNegativeButton("Rename", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						pickName(command, filePath, fileName, "New Name (" + fileName + ")", "Pick New Name:");
					}
				}).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				});
		// Overwrite extracts to the same path without checking again.
		builder.setPositiveButton("Overwrite", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				extractItem(destination);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private ArrayList<String> addCustomOptions(ArrayList<String> options, MyZipEntry item) {
		// Image detection uses the extension, while text detection uses the type. Entries of
		// 102400 bytes (100 KiB) or more get no View option, and directories never get View As
		// Text.
		if ( item.getExtension()!=null && ( item.getExtension().contentEquals("jpg") || item.getExtension().contentEquals("jpeg") || item.getExtension().contentEquals("png") ) ) {
			options.add("View Image");			
		} else // Handler for View as text
			if (item.getType().contentEquals("txt") || item.getType().contentEquals("log") || item.getType().contentEquals("xml")
					|| item.getType().contentEquals("prop") || item.getType().contentEquals("conf") || item.getType().contentEquals("cfg")
					|| item.getType().contentEquals("sh") || item.getType().contentEquals("rc")) {
				if (item.getSize()<100*1024) options.add("View");
			} else if (!item.isDirectory() && item.getSize()<100*1024) options.add("View As Text");
		return options;
	}

	private ArrayList<String> addDefaultOptions(ArrayList<String> options) {

		options.add("Extract");
		// Directories get Extract and Refresh but no Delete option.
		if (!item.isDirectory()) options.add("Delete");
		options.add("Refresh");

		return options;
	}

	private Dialog createOptionsDialog(CharSequence[] items, DialogInterface.OnClickListener onClickListener){
		return new AlertDialog.Builder(context)
		.setTitle(R.string.options)
		.setItems(items, onClickListener)
		.create();
	}

	/**
	 * doInBackground stores command and destination in fields so that onPostExecute, on the UI
	 * thread, can use them.
	 */
	private class CheckDestinationTask extends AsyncTask<Object, Void, Boolean> {
		
		private String command;
		private String destination;
		
		@Override
		protected Boolean doInBackground(Object... in) {
			command = (String) in[0];
			destination = (String) in[1];
			// Escape characters that are special inside double quotes
			String quoted = String.valueOf(destination).replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
			// Does the destination exist?
			String res = MyUtils.su("if [ -e \""+quoted+"\" ]; then echo \"true\"; else echo \"false\"; fi;");
			// Any output other than exactly "true" or "false" gives null, and onPostExecute then
			// does nothing: no dialog and no extraction.
			return (res.contentEquals("true") ? Boolean.valueOf(true) : (res.contentEquals("false") ? Boolean.valueOf(false) : null));
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result!=null && result) handleExists(command, destination);
			else if (result!=null && !result) extractItem(destination);
		}
		
	}

	private class ZipItemDeleteTask extends AsyncTask<Object, Void, Bundle> {
		/**
		 * The cancelable progress dialog appears when the task is constructed and is dismissed in
		 * onPostExecute.
		 */
		ProgressDialog dialog = ProgressDialog.show(context, "", "deleting "+item.getName()+"...", true, true);
		
		@Override
		protected Bundle doInBackground(Object... in) {
			// Single quotes inside the arguments are closed, escaped and reopened
			String cmd=MyUtils.BIN_FOLDER+"/zip -d '" +  String.valueOf(in[0]).replace("'", "'\\''")+ "' '"+ String.valueOf(in[1]).replace("'", "'\\''") +"'";
			Log.d("ZipItemDelete", "cmd:"+cmd);
			return MyUtils.suResult(cmd);
		}

		@Override
		protected void onPostExecute(Bundle result) {
			dialog.dismiss();
			// A Bundle without a "success" key counts as a failure. On success, the activity
			// reloads so the removed entry disappears from the list.
			if (!result.getBoolean("success", false))
				new AlertDialog.Builder(context)
				.setCancelable(false)
				.setTitle("ERROR!")
				.setMessage("Delete Item Error: "+result.getStringArrayList("error"))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).create().show();
			else context.reload();
		}
	}
	
	private class ZipItemExtractorTask extends AsyncTask<Object, Void, Boolean>{
		ProgressDialog dialog = ProgressDialog.show(context, "", "Extracting "+item.getName()+"...", true, true);

		@Override
		protected Boolean doInBackground(Object... in) {
			// Arguments, in order: archive path, entry path, destination path.
			return MyUtils.extractZipItem((String) in[0], (String) in[1], (String) in[2]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			// On failure an error dialog is shown; on success only the progress dialog is
			// dismissed.
			if (!result) new AlertDialog.Builder(context).setTitle("ERROR!").setMessage("Extract Item Error!").setPositiveButton(R.string.ok, null).show();
		}
	}
}
