/*
 * Holds a list position as an index and an offset so it can travel in a Parcel.
 */
package pelveno.rarextractor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemListPosition implements Parcelable {
	public static final Parcelable.Creator<ItemListPosition> CREATOR = new Parcelable.Creator<ItemListPosition>() {
		public ItemListPosition[] createItems(int size) {
			return new ItemListPosition[size];
		}

		public ItemListPosition createItem(Parcel parcel) {
			return new ItemListPosition(parcel);
		}

		public ItemListPosition createFromParcel(Parcel parcel) {
			return createItem(parcel);
		}

		public ItemListPosition[] newArray(int size) {
			return createItems(size);
		}
	};
	
	public int index = 0;
	public int offset = 0;

	public ItemListPosition(int index, int offset) {
		this.index = index;
		this.offset = offset;
	}

	private ItemListPosition(Parcel parcel) {
		this.index = parcel.readInt();
		this.offset = parcel.readInt();
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes index then offset; the Parcel constructor reads them back in the same order, so the
	 * two must change together.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(this.index);
		parcel.writeInt(this.offset);
	}
}
