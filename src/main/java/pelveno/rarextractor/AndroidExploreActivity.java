/*
 * Abstract file-browser screen that lists a folder, filters it by search text and by the
 * hidden-file setting, and switches rows between an extract mode and a selection (compress) mode.
 * LoadFilesTask reports back through onLoadStarted and onLoaded. onLoaded copies the full listing
 * into savedFileItems, derives the visible fileItems from it, gives each row an index for the
 * current mode and restores the scroll position remembered for that folder. fileItems is the list
 * handed to the adapter, so every filter refills it in place. The explorer, the item lists, the
 * selections and the scroll positions are saved and restored across recreation, and subclasses
 * supply the layout and the mode-click action.
 */
package pelveno.rarextractor;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dauroi.common.util.ResourceStrings;
import pelveno.rarextractor.adapter.FileListAdapter;
import pelveno.rarextractor.model.FileItem;
import pelveno.rarextractor.model.ItemListPosition;
import pelveno.rarextractor.task.LoadFilesTask;
import pelveno.rarextractor.util.DebugLog;

public abstract class AndroidExploreActivity extends AdsFragmentActivity implements FileListAdapter.FileActionListener, LoadFilesTask.LoadFilesListener
{
	protected TextView modeText;
	protected ToggleButton toggleButton;
	protected View searchView;
	protected View searchLayout;
	protected EditText searchEditText;
	protected View closeSearchView;
	protected TextView pathView;

	protected ListView listView;
	/**
	 * Scroll position remembered per folder path, stored under the folder the user left when going
	 * down into a child; the entry is used up when that folder is shown again.
	 */
	private HashMap<String, ItemListPosition> parentPositions = new HashMap<String, ItemListPosition>();
	
	protected AndroidExplorer explorer;
	protected FileListAdapter fileAdapter;
	
	/**
	 * fileItems is the filtered view the adapter shows; savedFileItems holds the unfiltered
	 * listing it is derived from.
	 */
	protected ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
	protected ArrayList<FileItem> savedFileItems = new ArrayList<FileItem>();
	protected ArrayList<FileItem> selectedItems = new ArrayList<FileItem>();

	/**
	 * Time of the last back press that went up a folder; it starts at 0, so the first press never
	 * counts as a double press.
	 */
	private long lastBackPressTime;
	
	protected boolean showHiddenFiles = false;
	private ItemListPosition visibleItemPosition;
	
	/**
	 * parentPositions was saved as two parallel lists and is rebuilt only when both exist with
	 * equal sizes; otherwise the current map is kept. The explorer does not parcel its activity,
	 * so setActivity must be called after unparcelling.
	 */
	private void restoreState(Bundle savedInstanceState) {
		DebugLog.log("AndroidExploreActivity", "restoreInstanceState");
		ArrayList<String> keySet = savedInstanceState.getStringArrayList("mParentPositions.keySet");
		ArrayList<ItemListPosition> values = savedInstanceState.getParcelableArrayList("mParentPositions.values");
		if(keySet != null && values != null && keySet.size() == values.size()) {
			parentPositions = new HashMap<String, ItemListPosition>();
			for(int i = 0, size = values.size(); i < size; i++) {
				parentPositions.put(keySet.get(i), values.get(i));
			}
		}
		
		explorer = savedInstanceState.getParcelable("mExplorer");
		explorer.setActivity(this);
		
		fileItems = savedInstanceState.getParcelableArrayList("mFileItems");
		savedFileItems = savedInstanceState.getParcelableArrayList("mSavedFileItems");
		selectedItems =  savedInstanceState.getParcelableArrayList("mSelectedPaths");
		
		visibleItemPosition = savedInstanceState.getParcelable("mListView.visibleItem");
	}
	
	/**
	 * Rebuilds fileItems from the full listing, keeping items whose name contains the query
	 * (case-insensitive) and still applying the hidden-file setting. An empty query matches every
	 * item, so clearing the search box shows the whole folder again.
	 */
	private void filterItems(String query) {
		fileItems.clear();
		
		for(FileItem item : savedFileItems) {
			if(!showHiddenFiles && isHiddenFile(item)) {
				continue;
			}
			
			if(item.getName().toLowerCase().contains(query.toLowerCase())) {
				fileItems.add(item);
			}
		}
		fileAdapter.notifyDataSetChanged();
	}
	
	/**
	 * An item is hidden when its file name starts with a dot, e.g. ".nomedia"; an item without a
	 * File is never hidden.
	 */
	private boolean isHiddenFile(FileItem item) {
		if(item.getFile() != null) {
			String name = item.getFile().getName();
			if(name != null && name.startsWith(".")) {
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Selection is matched by absolute path, not by object identity, so a reloaded FileItem for
	 * the same file still counts as selected.
	 */
	private boolean isSelectedItem(FileItem item) {
		for(FileItem selected : selectedItems) {
			if(selected.getFile().getAbsolutePath().equals(item.getFile().getAbsolutePath())) {
				return true;
			}
		}
		return false;
	}
	
	protected void onModeClick(View v) {
		
	}
	
	@Override
	public void onLoadStarted(File file)
	{
		if(file.getName().equals("/")) {
			pathView.setText("/");
		}else{
			pathView.setText(file.getPath());
		}
	}
	
	/**
	 * The saved index is read before saveIndex is called, and that earlier value becomes the
	 * current index. enterSelectionMode and exitSelectionMode rely on this to switch rows between
	 * the two modes' indices.
	 */
	private void refreshItemStates() {
		for (FileItem item : fileItems) {
			int savedIndex = item.getSavedIndex();
			item.saveIndex();
			item.setIndex(savedIndex);
		}
	}
	
	@Override
	public void onLoaded(List<FileItem> loadedItems)
	{
	    // The scroll position is captured before the list data changes; it is null when no row has
	    // been laid out yet.
	    ItemListPosition savedVisibleItemPosition;
	    if(listView.getChildAt(0)!=null)
	      savedVisibleItemPosition = new ItemListPosition(listView.getFirstVisiblePosition(), listView.getChildAt(0).getTop());
	    else
	      savedVisibleItemPosition = null;
      
		savedFileItems.clear();
		savedFileItems.addAll(loadedItems);
		setShowHiddenFiles(showHiddenFiles);
		
		// Row indices by mode: with the toggle checked, 2 for selected items and 3 for the others;
		// unchecked, 1 for archives and 0 for the rest. When the toggle is not visible, for
		// example while the search bar hides it, every item gets 0. saveIndex runs first in the
		// toggle branches so that a later mode switch can swap back.
		if(toggleButton != null && toggleButton.getVisibility() == View.VISIBLE) {
			if(toggleButton.isChecked()) {
				for (FileItem item : loadedItems) {
					item.saveIndex();
					if(isSelectedItem(item)) {
						item.setIndex(2);
					}else {
						item.setIndex(3);
					}
				}
			}else {
				for (FileItem item : loadedItems) {
					item.saveIndex();
					if(ResourceStrings.isArchive(item)) {
						item.setIndex(1);
					}else {
						item.setIndex(0);
					}
				}
			}
		}else {
			for (FileItem item : loadedItems) {
				item.setIndex(0);
			}
		}

		fileAdapter.notifyDataSetChanged();
		fileAdapter.onDataLoaded();
		
		ItemListPosition savedPosition = parentPositions.get(explorer.getCurrentPath());
		
		DebugLog.log("AndroidExploreActivity", "onExplored");
		
		// No stored position means this folder was entered going down. The list is shown from the
		// top, and the previous scroll position is stored under the parent of the new path, which
		// is the previous folder when moving one level down.
		if(savedPosition==null) {
			// for first load

			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelectionFromTop(0, 0);
					DebugLog.log("AndroidExploreActivity", " mListView.setSelectionFromTop(0, 0");
				}
			});

		  if(savedVisibleItemPosition!=null)
			  parentPositions.put(new File(explorer.getCurrentPath()).getParent(), savedVisibleItemPosition);
		} else {
			// when we are back to the parent folder restore last scroll position
			parentPositions.remove(explorer.getCurrentPath());
			// The stored entry has just been removed, so it is applied only once. post delays the
			// scroll until the changed adapter data has been laid out.
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelectionFromTop(savedPosition.index, savedPosition.offset);
					DebugLog.log("AndroidExploreActivity", "mListView.setSelectionFromTop(position.position, position.offset);");
				}
			});
		}
	}

	/**
	 * fileItems is refilled in place because the adapter was given this same list object; the null
	 * check on savedFileItems covers a list restored from the bundle.
	 */
	protected void setShowHiddenFiles(boolean showHiddenFiles) {
		this.showHiddenFiles = showHiddenFiles;
		if(savedFileItems != null) {
			fileItems.clear();
			if(showHiddenFiles) {
				fileItems.addAll(savedFileItems);
			} else {
				for(FileItem item : savedFileItems) {
					if(!isHiddenFile(item)) {
						fileItems.add(item);
					}
				}
			}
			
			fileAdapter.notifyDataSetChanged();
		}
	}
	
	protected abstract int getLayoutId();
	
	public FileListAdapter getFileAdapter() {
		return fileAdapter;
	}

	/**
	 * A saved index of 2 or 3 on the first row means selection-mode indices were stored by an
	 * earlier switch, so they are swapped back in. Otherwise every row is saved and marked 3 (not
	 * selected). An empty list is left alone.
	 */
	public void enterSelectionMode() {
		if(!fileItems.isEmpty()) {
			FileItem firstItem = fileItems.get(0);
			if(firstItem.getSavedIndex() == 2 || firstItem.getSavedIndex() == 3) {
				refreshItemStates();
			}else {
				for (FileItem item : fileItems) {
					item.saveIndex();
					item.setIndex(3);
				}
			}
			
			fileAdapter.notifyDataSetChanged();
		}
	}
	
	public void exitSelectionMode() {
		refreshItemStates();
		fileAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed()
	{
		// Two presses within 700 ms leave the screen. A single press goes up one folder, or leaves
		// when the path is already "/". E.g. with presses at 10000 and 10500 ms, 10000+700 >
		// 10500, so the second press exits.
		if(lastBackPressTime+700 > System.currentTimeMillis()) {
			super.onBackPressed();
		}else {
			lastBackPressTime = System.currentTimeMillis();
			if(explorer.getCurrentPath().equalsIgnoreCase("/")) {
				super.onBackPressed();
			}else {
				new LoadFilesTask(explorer, new File(explorer.getCurrentPath()).getParentFile(), this).execute();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	  super.onCreate(savedInstanceState);
	  
	  // Window features must be requested before setContentView; Android rejects them once content
	  // has been set.
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  
	  setContentView(getLayoutId());
	  
	  modeText = (TextView)findViewById(R.id.modeText);
	  toggleButton = (ToggleButton)findViewById(R.id.toggleButton);
	  searchView = findViewById(R.id.searchView);
	  searchLayout = findViewById(R.id.searchLayout);
	  searchEditText = (EditText)findViewById(R.id.searchEditText);
	  closeSearchView = findViewById(R.id.closeSearchView);
	  pathView = (TextView)findViewById(R.id.pathView);
	  listView = (ListView)findViewById(R.id.listView);
	  
	  if(searchView != null) {
		  searchView.setOnClickListener(new View.OnClickListener() {
			  
			  @Override
			  public void onClick(View v)
			  {
			      searchLayout.setVisibility(View.VISIBLE);
			      if(toggleButton != null) {
			    	  toggleButton.setVisibility(View.GONE);
			      }
			  }
		  });
	  }
	  
	  if(closeSearchView != null) {
		  closeSearchView.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v)
			 {
				searchLayout.setVisibility(View.GONE);
				if(toggleButton != null) {
					toggleButton.setVisibility(View.VISIBLE);
				}
				
				// Closing the search derives fileItems from the full listing again, which drops
				// any text filter.
				setShowHiddenFiles(showHiddenFiles);
			 } 
		  });
	  }
	  
	  if(toggleButton != null) {
		  toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
			  if(isChecked) {
				  modeText.setText(R.string.compress);
				  modeText.setTextColor(getResources().getColor(R.color.bg_path_view));
				  modeText.setBackgroundResource(R.drawable.button_selector);

				  enterSelectionMode();
			  }else{
				  modeText.setText(R.string.extract_text);
				  modeText.setTextColor(getResources().getColor(R.color.text_action_bar));
				  modeText.setBackgroundColor(Color.TRANSPARENT);

				  exitSelectionMode();
			  }
			}
		  });
	  }
	  
	  if(modeText != null) {
		  modeText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
			  onModeClick(v);	
			}
		  });
	  }
	  
	  if(searchEditText != null) {
		  searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			  filterItems(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			  
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			  
			}
		  });
		  
		  // On Done, a trimmed non-empty query is applied; returning false leaves the keyboard's
		  // default Done handling in place.
		  searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		  {
	        @Override
	        public boolean onEditorAction(TextView v, int action, KeyEvent event) 
	        {
	            if (action == EditorInfo.IME_ACTION_DONE) {
	            	String query = searchEditText.getText().toString().trim();
	            	if(query != null && query.length() > 0) {
	            		filterItems(query);
	            	}
	            	return false;
	            }

	          return false;
	        }
		  });
	  }
	  
	  // State is restored before the adapter is created, so the adapter wraps the restored
	  // fileItems list and not the initial empty one.
	  if(savedInstanceState != null) {
		  restoreState(savedInstanceState);
	  }else {
		  fileItems.clear();
		  savedFileItems.clear();
		  
		  explorer = new AndroidExplorer(this);
	  }
	  
	  pathView.setText(explorer.getCurrentPath());
	  fileAdapter = new FileListAdapter(this, fileItems, this);
	  listView.setAdapter(fileAdapter);

	  // post delays the scroll until the restored rows have been laid out.
	  if(visibleItemPosition!=null) {
		  listView.post(new Runnable() {
			  @Override
			  public void run() {
				  listView.setSelectionFromTop(visibleItemPosition.index, visibleItemPosition.offset);
			  }
		  });
	  }
	  
	  ViewGroup adsFrame = (ViewGroup)findViewById(R.id.adsFrame);
	  // getAdsManager is non-null here because super.onCreate has already built the AdManager.
	  getAdsManager().reattachBanner(adsFrame);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		DebugLog.log("AndroidExploreActivity", "onSaveInstanceState");
		
		// The map is stored as two parallel lists. keySet() and values() of one unchanged HashMap
		// iterate in the same order, which keeps each path paired with its position.
		ArrayList<String> keySet = new ArrayList<String>();
		
		keySet.addAll(parentPositions.keySet());
		outState.putStringArrayList("mParentPositions.keySet", keySet);
		
		ArrayList<ItemListPosition> values = new ArrayList<ItemListPosition>();
		values.addAll(parentPositions.values());
		outState.putParcelableArrayList("mParentPositions.values", values);
		
		outState.putParcelable("mExplorer", explorer);
		outState.putParcelableArrayList("mFileItems", fileItems);
		outState.putParcelableArrayList("mSavedFileItems", savedFileItems);
		outState.putParcelableArrayList("mSelectedPaths", selectedItems);
		
		outState.putParcelable("mListView.visibleItem", (listView.getChildAt(0)!=null) ? new ItemListPosition(listView.getFirstVisiblePosition(), listView.getChildAt(0).getTop()) : null);
	}
}
