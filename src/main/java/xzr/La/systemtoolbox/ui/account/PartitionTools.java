/*
 * Shows the entries of the partition directory that PartitionFinder locates and offers three
 * actions on each: export to an image file, flash an image, or fstrim. createView must run first,
 * because it sets activity, which every other method uses. Flashing is split in two: pickImageFile
 * stores the target in flashPath and opens a file picker, and buildFlashDialog, called once a file
 * is chosen, reads flashPath as the dd output. The dd and fstrim commands run on background
 * threads, and their results come back through runOnUiThread as toasts.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.List;

import xzr.La.systemtoolbox.Defaults;
import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.PartitionFinder;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.helpers.parsers.LineSplitter;
import xzr.La.systemtoolbox.ui.StandardCard;
import xzr.La.systemtoolbox.ui.activities.StartActivity;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class PartitionTools {
    /**
     * Set by pickImageFile to dir/name and read by buildFlashDialog. It holds only the last
     * partition picked, so a new pick replaces it.
     */
    String flashPath;
    Activity activity;
    /**
     * List positions 0, 1 and 2 follow the order of opt: export, flash, Fstrim. After any tap the
     * options dialog is dismissed; the export dialog it may open is a separate dialog and stays
     * up.
     */
    ListView buildOptionList(final AlertDialog dialog, final String name, final String dir) {
        ListView options = new ListView(activity);
        String[] opt = {StringResources.getString(R.string.export_image,activity), StringResources.getString(R.string.flash_image,activity),"Fstrim"};
        options.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, opt));
        options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					switch (position) {
						case 0:
							buildExportDialog(name, dir).show();
							break;
						case 1:
							pickImageFile(name, dir);
							break;
						case 2:
							handlePartition(name, activity);
							break;
					}
					dialog.dismiss();
				}
			});
        return options;
    }

    /**
     * Returns the dialog without showing it. The path field starts as appDir/name.img, for example
     * appDir/boot.img for the entry boot, and the user may edit it.
     */
    AlertDialog buildExportDialog(final String name, final String dir) {
        final EditText pathField = new EditText(activity);
        pathField.setText(StartActivity.appDir + File.separator + name + ".img");
        AlertDialog extractPathDialog = new AlertDialog.Builder(activity)
            .setTitle(StringResources.getString(R.string.image_extract_path_confirm, activity))
            .setView(pathField)
            .setPositiveButton(StringResources.getString(R.string.export, activity), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The spinner is created and shown on the UI thread before dd starts. The
                    // worker thread keeps a reference so it can dismiss the spinner afterwards.
                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(StringResources.getString(R.string.exporting_img, activity))
                        .setView(LayoutInflater.from(activity).inflate(R.layout.circle, null))
                        .create();
                    dialog.show();
                    // dd runs on its own thread so the UI thread stays free. The && makes echo ok
                    // run only when dd exits with status zero, and the endsWith check below tests
                    // for that output.
                    new Thread(){
                        @Override
                        public void run() {
                            // For the entry "boot" this runs dd if=<dir>/boot of='<edited path>'.
                            final String out = ShellUtil.run("dd if=" + dir + "/" + name + " of=" + ProfileManager.shellQuote(pathField.getText().toString()) + " && echo ok", true);
                            activity.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        // Once dd returns: the done toast, or on failure the error and dd's output.
                                        showMessage(out.endsWith("ok") ? StringResources.getString(R.string.done, activity) : StringResources.getString(R.string.error, activity) + out);
                                    }
                                });
                        }
                    }.start();
                }

            }).setNegativeButton(StringResources.getString(R.string.cancel, activity), null)
            .create();
        return extractPathDialog;
    }

    // Remembers the target partition; the chosen image comes back through the activity result
    void pickImageFile(String name, String dir) {
        // Stored now because the picked file arrives later, through the activity's result
        // callback, after this method has returned. For example, dir /x and name boot give
        // /x/boot.
        this.flashPath = dir + "/" + name;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted, limited to content that can be opened as a stream.
        i.setType("*/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Defaults.count is the request code that the activity's result handling must match.
        activity.startActivityForResult(i, Defaults.count);
    }
    /**
     * Result side of flashing: filePath is the chosen file and is shown for editing. The command
     * writes into flashPath, so pickImageFile must have set it.
     */
    public void buildFlashDialog(String filePath) {
        final EditText pathField = new EditText(activity);
        pathField.setText(filePath);
        new AlertDialog.Builder(activity)
            .setTitle(StringResources.getString(R.string.confirm_flash_image_path, activity))
            .setView(pathField)
            .setPositiveButton(StringResources.getString(R.string.flash, activity), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(StringResources.getString(R.string.flashing, activity))
                        .setView(LayoutInflater.from(activity).inflate(R.layout.circle, null))
                        .create();
                    dialog.show();
                    new Thread(){
                        @Override
                        public void run() {
                            // Uses the same success test as export. Here the edited file is dd's
                            // input and the stored partition path is its output.
                            final String out = ShellUtil.run("dd if=" + ProfileManager.shellQuote(pathField.getText().toString()) + " of=" + flashPath + " && echo ok", true);
                            activity.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        showMessage(out.endsWith("ok") ? StringResources.getString(R.string.done, activity) : StringResources.getString(R.string.error, activity) + out);
                                    }
                                });
                        }
                    }.start();
                }
            }).setNegativeButton(StringResources.getString(R.string.cancel, activity), null).create().show();


    }
    /**
     * Only the exact lower-case or upper-case names userdata, system, cache and persist map to
     * mount points. A mixed-case name such as Userdata, or any other name, gets the
     * unsupported-partition dialog. The names are distinct, so at most one fstrim starts.
     */
    void handlePartition(String name, Activity context) {
        boolean isSupported = false;
        if (name.equals("userdata") || name.equals("USERDATA")) {
            runFstrim("/data", context);
            isSupported = true;
        }
        if (name.equals("system") || name.equals("SYSTEM")) {
            runFstrim("/system", context);
            isSupported = true;
        }
        if (name.equals("cache") || name.equals("CACHE")) {
            runFstrim("/cache", context);
            isSupported = true;
        }
        if (name.equals("persist") || name.equals("PERSIST")) {
            runFstrim("/persist", context);
            isSupported = true;
        }
        if (! isSupported) {
            new AlertDialog.Builder(context).setTitle(StringResources.getString(R.string.unsupported_partition, context)).create().show();
        }

    }
    /**
     * Each line of the ls output becomes one list entry. These names are the partition entries
     * shown to the user.
     */
    List<String> listFiles(String path) {
        return LineSplitter.splitLines(ShellUtil.run("ls " + path, true));
    }
    LinearLayout.LayoutParams createListParams() {
        return new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
    }
	/**
	 * Sets activity, adds the welcome card, then lists the partition directory. Tapping an entry
	 * opens the options dialog for that entry and directory.
	 */
	public View createView(Activity content) {
		this.activity = content;
		LinearLayout rootLyt = new LinearLayout(content);
		rootLyt.setOrientation(LinearLayout.VERTICAL);
		FrameLayout welcomeCard = StandardCard.cardView(content);
		TextView welcome = new TextView(content);
		welcomeCard.addView(welcome);
		welcome.setText(StringResources.getString(R.string.part_welcome, content));
		rootLyt.addView(welcomeCard);
		final String partPath = PartitionFinder.findByNamePath();
		// With no partition directory the page holds only the welcome card, and an
		// unsupported-device dialog appears.
		if (partPath == null) {
			activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(content).setTitle(StringResources.getString(R.string.unsupported_device, content)).create().show();
					}
				});
			return rootLyt;
		}
		ListView partitions = new ListView(content);
		// The same list backs the adapter and is indexed by position in the click handler, so a
		// tap always maps to the name that is shown.
		final List<String> entries = listFiles(partPath);
		partitions.setAdapter(new ArrayAdapter(content, android.R.layout.simple_list_item_1, entries));
		rootLyt.addView(partitions);
		partitions.setLayoutParams(createListParams());
		partitions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The dialog is created before its view so that buildOptionList can keep a
					// reference and dismiss it on a tap.
					AlertDialog dialog = new AlertDialog.Builder(content).setTitle(StringResources.getString(R.string.option, content)).create();
					dialog.setView(buildOptionList(dialog, entries.get(position), partPath));
					dialog.show();
				}
			});
		return rootLyt;
	}
    /**
     * The spinner cannot be cancelled, so it stays up until FstrimDoneNotifier dismisses it after
     * fstrim returns.
     */
    void runFstrim(String path, Activity context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(StringResources.getString(R.string.please_wait, context))
            .setView(LayoutInflater.from(context).inflate(R.layout.circle, null))
            .setCancelable(false)
            .create();
        dialog.show();
        new FstrimThread(this, path, context, dialog).start();
    }
    /**
     * Callable from a worker thread or the UI thread. runOnUiThread posts the toast, or runs it at
     * once when already on the UI thread.
     */
    void showMessage(final String msg) {
        activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    ToastHelper.showToast(activity, msg);
                }
            });
    }
}
