/*
 * A file entry for a list that keeps a position (index plus a saved copy), a display label and a
 * selection flag. It can be passed between Android components as a Parcelable and sorts by file
 * name, ignoring case. formatSize is a standalone helper that turns a byte count into short text.
 */
package pelveno.rarextractor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class FileItem implements Comparable, Parcelable
{
	/**
	 * Rebuilds items through the private Parcel constructor, which must read fields in the same
	 * order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() 
	{
		@Override
	    public FileItem createFromParcel(Parcel parcel) 
		{
	    	return createItem(parcel);
	    }

		@Override
	    public FileItem[] newArray(int size) 
		{
	    	return createItems(size);
	    }
	    
	    public FileItem createItem(Parcel parcel) 
	    {
	    	return new FileItem(parcel);
	    }
	    
	    public FileItem[] createItems(int size)
	    {
	    	return new FileItem[size];
	    }
	};
	
	@Override
    public int describeContents() 
	{
    	return 0;
    }
	
	private int index = 0;
	
	private int savedIndex = 0;
	
	private File file;
	
	private String label;
	
	private boolean selected = false;
	
	public int getIndex()
	{
		return index;
	}
	
	public int getSavedIndex()
	{
		return savedIndex;
	}
	
	public File getFile()
	{
		return this.file;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public boolean isSelected()
	{
		return selected;
	}
	
	/**
	 * Picks the largest 1024-based unit the value reaches and rounds to two decimals: 1536 gives
	 * 1.5 KB, 1073741824 gives 1.0 GB, and 500 gives 500 bytes.
	 */
	public static String formatSize(long size)
	{
		if (size >= 1073741824L)
			return Math.round(size / 1073741824.0 * 100.0) / 100.0 + " GB";
		
		if (size >= 1048576L)
			return Math.round(size / 1048576.0 * 100.0) / 100.0 + " MB";
		
		if (size >= 1024L)
			return Math.round(size / 1024.0 * 100.0) / 100.0 + " KB";
		
		return size + " bytes";
	}
	
	public FileItem()
	{
		
	}
	
	private FileItem(Parcel parcel)
	{
		String path = parcel.readString();
		// An empty string is how writeToParcel marks a missing file, so a null file stays null
		// after the round trip.
		if(path!=null && path.length()>0)
			this.file = new File(path);
		
		this.label = parcel.readString();
		this.index = parcel.readInt();
		this.savedIndex = parcel.readInt();
		// The flag travels as a one-element boolean array, matching writeToParcel.
		boolean[] array = new boolean[1];
		parcel.readBooleanArray(array);
		this.selected = array[0];
	}
	
	/**
	 * Keeps a copy of the current index in savedIndex; later setIndex calls leave the copy
	 * unchanged.
	 */
	public void saveIndex()
	{
		this.savedIndex = this.index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public void setFile(File file)
	{
		this.file = file;
	}
	
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
	
	public String getSizeText()
	{
		if(this.file!=null && this.file.isFile())
			return formatSize(this.file.length());
		return "";
	}
	
	public String getName()
	{
		if(this.file!=null)
			return this.file.getName();
		
		return "";
	}
	
	@Override
    public void writeToParcel(Parcel parcel, int flags)
	{
		if(this.file!=null)
			parcel.writeString(this.file.getAbsolutePath());
		else
			parcel.writeString("");
		parcel.writeString(this.label);
		parcel.writeInt(this.index);
		parcel.writeInt(this.savedIndex);
		parcel.writeBooleanArray(new boolean[] {this.selected});
	}

	/**
	 * getName returns "" rather than null when no file is set, so such items sort first; both
	 * names are lowercased with the default locale before comparing.
	 */
	public int compareByName(FileItem object) 
	{
		String name = getName();
		if(name==null)
			throw new IllegalArgumentException();
		
		String aString = name.toLowerCase();
		String bString = object.getName().toLowerCase();
		
		return aString.compareTo(bString);
	}

	@Override
	public int compareTo(Object compareObj) 
	{
		return compareByName((FileItem) compareObj);
	}
}
