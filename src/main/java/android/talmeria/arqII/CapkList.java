/*
 * Keeps entries as two parallel arrays, RID hex strings and index numbers, with mcakptNum as their
 * shared length. setCapkList fills them from a raw frame. The Parcel constructor and writeToParcel
 * move them as count, then RID strings, then index ints.
 */
package android.talmeria.arqII;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class CapkList implements Parcelable {

	private String TAG = "capkList";
	private boolean D = true;
	private String[] ridList = null;
	private int[] indexList = null;
	private int mcakptNum = 0x00;

	public CapkList() {

	}

	public CapkList(Parcel source) {
		this.mcakptNum = source.readInt();
		// Rejects a negative count, or one larger than the bytes left, before either array is
		// allocated.
		if (this.mcakptNum < 0 || this.mcakptNum > source.dataAvail())
			throw new BadParcelableException("bad array length " + this.mcakptNum);
		this.ridList = new String[this.mcakptNum];
		this.indexList = new int[this.mcakptNum];
		source.readStringArray(this.ridList);
		source.readIntArray(this.indexList);
	}

	public static final Parcelable.Creator<CapkList> CREATOR = new Creator<CapkList>() {

		@Override
		public CapkList createFromParcel(Parcel source) {
			return new CapkList(source);
		}

		@Override
		public CapkList[] newArray(int size) {
			return new CapkList[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.mcakptNum);
		dest.writeStringArray(this.ridList == null ? new String[0] : this.ridList);
		dest.writeIntArray(this.indexList == null ? new int[0] : this.indexList);
	}

	/**
	 * Parses from vp: a count byte, then for each entry 5 bytes turned into a hex string by
	 * ArqConverts.bytesToHexString and one unsigned index byte. Each entry therefore takes 6
	 * bytes; a count of 2 consumes 1 + 12 = 13 bytes.
	 */
	protected void setCapkList(byte[] p, int vp) {

		int offset = vp;

		this.mcakptNum = p[offset++] & 0xff;

		this.ridList = new String[this.mcakptNum];
		this.indexList = new int[this.mcakptNum];
		for (int i = 0; i < this.mcakptNum; i++) {
			this.ridList[i] = ArqConverts.bytesToHexString(p, offset, 5);
			offset += 5;
			this.indexList[i] = p[offset++] & 0xff;
		}

	}

	public int getCapkNum() {
		return this.mcakptNum;
	}

	public String getCapkRid(int index) {
		if (index >= this.mcakptNum)
			return null;

		return this.ridList[index];
	}

	public String[] getCapkRidList() {
		return this.ridList;
	}

	/**
	 * An out-of-range index returns -1, a value that stored index bytes (0 to 255) never produce.
	 */
	public int getCapkId(int index) {
		if (index >= this.mcakptNum)
			return -1;
		return this.indexList[index];
	}

	public int[] getCapkIdList() {
		return this.indexList;
	}

}
