package com.galmelia.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galmelia.R;
import com.galmelia.utils.PhnTitleBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lets the user pick an existing file: folders come first, then files, with a ".." row to go up.
 * A tap on a folder opens it; a tap on a file returns RESULT_OK with its absolute path in
 * RESULT_PATH. Leaving with back returns RESULT_CANCELED.
 * <br>Extras read: START_PATH, the folder shown first (default: the external storage folder, or
 * "/" when it is missing).
 */
public class FileDialog extends ListActivity {
	public static final String TAG = "FileDialog";

	public static final String START_PATH = "START_PATH";
	public static final String RESULT_PATH = "RESULT_PATH";

	private static final String ROOT = "/";
	private static final String PARENT_ROW = "..";

	/** The file behind each row, in row order; the ".." row holds the parent folder. */
	private final List<File> rowFiles = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		PhnTitleBar.initTitleBar(this);
		setResult(RESULT_CANCELED);

		String startPath = getIntent().getStringExtra(START_PATH);
		if (startPath == null) {
			File storage = Environment.getExternalStorageDirectory();
			startPath = storage != null && storage.isDirectory() ? storage.getPath() : ROOT;
		}
		File startDir = new File(startPath);
		if (!startDir.isDirectory()) {
			startDir = new File(ROOT);
		}
		// Setting the list adapter also sets the content view, which the title bar needs first.
		showDir(startDir);
		PhnTitleBar.setTitles(this, startDir.getAbsolutePath(), getText(R.string.app_name).toString(), false);
	}

	/**
	 * Lists the folder: "..", then its folders and then its files, each group by name ignoring
	 * case. A folder that cannot be read shows only "..".
	 */
	private void showDir(File dir) {
		List<String> rows = new ArrayList<>();
		rowFiles.clear();
		File parent = dir.getAbsoluteFile().getParentFile();
		if (parent != null) {
			rows.add(PARENT_ROW);
			rowFiles.add(parent);
		}
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					if (f1.isDirectory() != f2.isDirectory()) {
						return f1.isDirectory() ? -1 : 1;
					}
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});
			for (File file : files) {
				rows.add(file.isDirectory() ? file.getName() + "/" : file.getName());
				rowFiles.add(file);
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		PhnTitleBar.setLeftTitle(this, dir.getAbsolutePath());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = rowFiles.get(position);
		if (file.isDirectory()) {
			showDir(file);
		} else {
			Intent result = new Intent();
			result.putExtra(RESULT_PATH, file.getAbsolutePath());
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
