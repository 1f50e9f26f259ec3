package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lets the user browse the folders of the device and pick a file to open (mode 0) or a folder
 * and a file name to save to (mode 1). With backup options the user also chooses which parts of
 * a backup (app settings, storage folder settings, book database) to save or restore; without
 * them a save offers to rotate the image left or right.
 */
public class FilePickerDialog {

	/**
	 * Told what the user chose.
	 */
	public interface FilePickerCallback {
		/**
		 * @param dir the folder the file is in
		 * @param path the full path of the chosen file
		 * @param option1 with backup options: app settings; else: the file does not exist yet
		 * @param option2 with backup options: storage folder settings; else: rotate left
		 * @param option3 with backup options: book database; else: rotate right
		 */
		void onFileChosen(String dir, String path, boolean option1, boolean option2, boolean option3);

		/**
		 * @param fileName the name (or path) of a file
		 * @return true if the file may be chosen: only such files are listed
		 */
		boolean isAcceptable(String fileName);

		void onCancelled();
	}

	public static final int MODE_OPEN = 0;
	public static final int MODE_SAVE = 1;

	private final Context context;
	private final int mode;
	private final String fileName;
	private final String title;
	private final boolean backupOptions;
	private final FilePickerCallback callback;
	private File currentDir;

	private AlertDialog dialog;
	private TextView pathView;
	private EditText nameEdit;
	private CheckBox option1, option2, option3;
	private ArrayAdapter<String> adapter;
	private final ArrayList<File> entries = new ArrayList<File>();
	private boolean finished;

	public FilePickerDialog(Context context, int mode, String fileName, String title, String startDir,
			boolean backupOptions, FilePickerCallback callback) {
		this.context = context;
		this.mode = mode;
		this.fileName = fileName == null ? "" : fileName;
		this.title = title;
		this.backupOptions = backupOptions;
		this.callback = callback;
		File dir = startDir == null ? Environment.getExternalStorageDirectory() : new File(startDir);
		// start in the nearest folder that exists
		while (dir != null && !dir.isDirectory())
			dir = dir.getParentFile();
		if (dir == null)
			dir = new File("/");
		currentDir = dir;
	}

	public void open() {
		show();
	}

	public void show() {
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad / 2, pad, 0);

		pathView = new TextView(context);
		layout.addView(pathView);

		if (mode == MODE_SAVE) {
			nameEdit = new EditText(context);
			nameEdit.setSingleLine(true);
			nameEdit.setText(fileName);
			layout.addView(nameEdit);
		}

		if (backupOptions) {
			option1 = addOption(layout, R.string.filePickerAppSettings, true);
			option2 = addOption(layout, R.string.filePickerStorageFolderSettings, true);
			option3 = addOption(layout, R.string.filePickerBookDatabase, true);
		} else if (mode == MODE_SAVE) {
			option2 = addOption(layout, R.string.filePickerRotateLeft, false);
			option3 = addOption(layout, R.string.filePickerRotateRight, false);
		}

		ListView list = new ListView(context);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onEntryClicked(entries.get(position));
			}
		});
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		builder.setTitle(title);
		builder.setView(layout);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				cancelled();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				cancelled();
			}
		});
		if (mode == MODE_SAVE)
			builder.setPositiveButton(android.R.string.ok, null);
		dialog = builder.create();
		if (mode == MODE_SAVE) {
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface d) {
					// set here so that a name that is not accepted leaves the dialog open
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							saveClicked();
						}
					});
				}
			});
		}
		fillList();
		dialog.show();
	}

	private CheckBox addOption(LinearLayout layout, int labelId, boolean checked) {
		CheckBox cb = new CheckBox(context);
		cb.setText(labelId);
		cb.setChecked(checked);
		layout.addView(cb);
		return cb;
	}

	/**
	 * List the current folder: the parent folder first, then the folders, then the files the
	 * callback accepts, each group sorted by name.
	 */
	private void fillList() {
		entries.clear();
		ArrayList<String> names = new ArrayList<String>();
		File parent = currentDir.getParentFile();
		if (parent != null) {
			entries.add(parent);
			names.add("..");
		}
		File[] files = currentDir.listFiles();
		if (files == null)
			files = new File[0];
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		for (File f : files) {
			if (f.isDirectory() && !f.getName().startsWith(".")) {
				entries.add(f);
				names.add(f.getName() + "/");
			}
		}
		for (File f : files) {
			if (f.isFile() && !f.getName().startsWith(".") && callback.isAcceptable(f.getPath())) {
				entries.add(f);
				names.add(f.getName());
			}
		}
		pathView.setText(currentDir.getPath());
		adapter.clear();
		adapter.addAll(names);
		adapter.notifyDataSetChanged();
	}

	private void onEntryClicked(File f) {
		if (f.isDirectory()) {
			currentDir = f;
			fillList();
		} else if (mode == MODE_SAVE) {
			nameEdit.setText(f.getName());
		} else {
			chosen(f);
		}
	}

	private void saveClicked() {
		String name = nameEdit.getText().toString().trim();
		if (name.length() == 0 || !callback.isAcceptable(name)) {
			nameEdit.setError(context.getString(R.string.filePickerNameNotAccepted));
			return;
		}
		chosen(new File(currentDir, name));
	}

	private void chosen(File f) {
		finished = true;
		try {
			dialog.dismiss();
		} catch (Throwable tx) {
			AppUtils.logDebugException("FilePickerDialog dismiss", tx);
		}
		boolean o1 = backupOptions ? option1.isChecked() : !f.exists();
		boolean o2 = option2 != null && option2.isChecked();
		boolean o3 = option3 != null && option3.isChecked();
		callback.onFileChosen(currentDir.getPath(), f.getPath(), o1, o2, o3);
	}

	private void cancelled() {
		if (finished)
			return;
		finished = true;
		callback.onCancelled();
	}
}
