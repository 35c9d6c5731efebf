/*
 * Lets the user navigate folders and pick a target, in one of two modes chosen by the "browseMode"
 * extra. In compress mode the listing starts at filePath and the user enters a name and an archive
 * type; in extract mode the name and type fields are hidden and the listing starts in the
 * archive's parent folder. LoadFilesTask fills the explorer, tapping a folder loads it the same
 * way, and the action button reports whatever folder is current.
 */
package pelveno.rarextractor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

import pelveno.rarextractor.adapter.SpinnerAdapter;
import pelveno.rarextractor.model.FileItem;
import pelveno.rarextractor.task.LoadFilesTask;

/**
 * The screen where the user picks the folder to extract or compress into.
 * It returns "filePath", "extractedFolder", "password" and "zipType" (2 zip, 3 7z, 4 tar.gz).
 */
public class BrowseFolderActivity extends AndroidExploreActivity {
	private boolean browseMode;
	private String filePath;
	private EditText nameEdit;
	private EditText passwordEdit;
	private Spinner typeSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The row actions are hidden, and the matching callbacks below are empty, so files here
		// can only be browsed.
		getFileAdapter().setActionsHidden(true);
		browseMode = getIntent().getBooleanExtra("browseMode", false);
		filePath = getIntent().getStringExtra("filePath");

		nameEdit = (EditText) findViewById(R.id.nameEdit);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		typeSpinner = (Spinner) findViewById(R.id.typeSpinner);
		Button actionButton = (Button) findViewById(R.id.actionButton);
		File folder = new File(filePath);
		if (browseMode) {
			typeSpinner.setAdapter(new SpinnerAdapter(this, Arrays.asList("zip", "7z", "tar.gz")));
			actionButton.setText(R.string.compress);
		} else {
			nameEdit.setVisibility(View.GONE);
			typeSpinner.setVisibility(View.GONE);
			actionButton.setText(R.string.extract_text);
			folder = folder.getParentFile();
		}
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});
		new LoadFilesTask(explorer, folder, this).execute();
	}

	private void returnResult() {
		String folder = explorer.getCurrentPath();
		Intent data = new Intent();
		data.putExtra("password", passwordEdit.getText().toString());
		if (browseMode) {
			String name = nameEdit.getText().toString().trim();
			// An empty or all-space name shows a toast and keeps the screen open without a result.
			if (name.length() == 0) {
				Toast.makeText(this, R.string.name_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			String archivePath = new File(folder, name).getAbsolutePath();
			data.putExtra("filePath", archivePath);
			// E.g. folder "/sdcard/Download", name "photos", type "7z" give filePath
			// "/sdcard/Download/photos" and extractedFolder "/sdcard/Download/photos.7z".
			data.putExtra("extractedFolder", archivePath + "." + typeSpinner.getSelectedItem());
			// Spinner positions 0, 1, 2 map to 2, 3, 4, so the list order in onCreate must stay
			// zip, 7z, tar.gz.
			data.putExtra("zipType", typeSpinner.getSelectedItemPosition() + 2);
		} else {
			data.putExtra("filePath", filePath);
			data.putExtra("extractedFolder", folder);
		}
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_browse_folder;
	}

	@Override
	public void onItemClick(FileItem fileItem) {
		// Plain files are ignored; only folders are loaded.
		if (fileItem.getFile().isDirectory()) {
			new LoadFilesTask(explorer, fileItem.getFile(), this).execute();
		}
	}

	@Override
	public void onSelect(FileItem fileItem) {
	}

	@Override
	public void onDelete(FileItem fileItem) {
	}

	@Override
	public void onEdit(FileItem fileItem) {
	}

	@Override
	public void onCompress(FileItem fileItem) {
	}

	@Override
	public void onShare(FileItem fileItem) {
	}

	@Override
	public void onItemLongClick(FileItem fileItem) {
	}
}
