/*
 * Wraps the inflated progress layout used for both extracting and compressing, holding its
 * per-entry and overall progress bars, their percent labels, a status label and a keep checkbox. A
 * caller places getView() in a dialog, calls setCompressMode to pick the labels, then calls
 * updateProgress repeatedly. getPath returns the path from the latest updateProgress or setPath.
 */
package pelveno.rarextractor.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import pelveno.rarextractor.R;

public class ExtractProgressView 
{
	private final View view;
	private String path;
	private final TextView entryText;
	private final ProgressBar entryProgress;
	private final TextView entryPercentText;
	private final ProgressBar totalProgress;
	private final TextView totalPercentText;
	private final CheckBox checkBox;
	private final TextView statusText;
	private final Context context;
	
	public ExtractProgressView(Context context)
	{
		this.context = context;
		// Inflated with no parent, so the caller has to attach the view, for example as a dialog's
		// content.
		this.view = LayoutInflater.from(context).inflate(R.layout.dialog_extract_file_layout, null);
		this.entryText = (TextView)view.findViewById(R.id.entryView);
		this.entryProgress = (ProgressBar)view.findViewById(R.id.entryProgressBar);
		this.entryPercentText = (TextView)view.findViewById(R.id.entryPercentText);
		this.totalProgress = (ProgressBar)view.findViewById(R.id.totalProgressBar);
		this.totalPercentText = (TextView)view.findViewById(R.id.totalPercentText);
		this.checkBox = (CheckBox)view.findViewById(R.id.checkBox);
		this.statusText = (TextView)view.findViewById(R.id.entryStatusView);
	}
	
	public View getView()
	{
		return this.view;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	/**
	 * Percents are shown as given, for example 42 becomes "42%", and the bars take the same ints
	 * against the maximum set in the layout.
	 */
	public void updateProgress(String path, String entryName, int entryPercent, int totalPercent)
	{
		this.entryText.setText(entryName);
		this.entryProgress.setProgress(entryPercent);
		this.entryPercentText.setText(entryPercent + "%");
		this.totalProgress.setProgress(totalPercent);
		this.totalPercentText.setText(totalPercent + "%");
		this.path = path;
	}
	
	public void setCompressMode(boolean compress)
	{
		if(compress)
		{
			this.statusText.setText(R.string.zip_progress_text);
			this.checkBox.setText(R.string.keep_on_compress);
		}
		else
		{
			this.statusText.setText(R.string.extracting_with_colon);
			this.checkBox.setText(R.string.keep_on_extract);
		}
	}

	public String getPath()
	{
		return path;
	}
	
	public Context getContext()
	{
		return this.context;
	}
	
	public boolean isKeepChecked()
	{
		return this.checkBox.isChecked();
	}
}
