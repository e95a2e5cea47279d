package android.talmeria.arqII;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * AIDs from a device frame, each kept as a hex string.
 */
public class AidList implements Parcelable {

	private String TAG = "AidList";
	private String[] aidList = null;
	private int mAidNum = 0x00;

	public AidList() {

	}

	/**
	 * The count is checked against the remaining data before the array is allocated.
	 */
	public AidList(Parcel source) {
		this.mAidNum = source.readInt();
		if (this.mAidNum < 0 || this.mAidNum > source.dataAvail())
			throw new BadParcelableException("bad array length " + this.mAidNum);
		this.aidList = new String[this.mAidNum];
		source.readStringArray(this.aidList);
	}

	public static final Parcelable.Creator<AidList> CREATOR = new Creator<AidList>() {

		@Override
		public AidList createFromParcel(Parcel source) {
			return new AidList(source);
		}

		@Override
		public AidList[] newArray(int size) {
			return new AidList[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.mAidNum);
		dest.writeStringArray(this.aidList);
	}

	/**
	 * Layout at vp: a count byte, then for each AID a length byte and that many bytes turned to
	 * hex.
	 */
	protected void setAidList(byte[] p, int vp) {

		int offset = vp;
		int len = 0;

		this.mAidNum = p[offset++] & 0xff;

		this.aidList = new String[this.mAidNum];
		for (int i = 0; i < this.mAidNum; i++) {
			len = p[offset++] & 0xff;
			this.aidList[i] = ArqConverts.bytesToHexString(p, offset, len);
			offset += len;
		}
	}

	public int getAidNum() {
		return this.mAidNum;
	}

	public String getAid(int index) {
		if (index >= this.mAidNum)
			return null;
		return this.aidList[index];
	}
}
