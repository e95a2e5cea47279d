/*
 * Keeps entries as three parallel arrays (RID hex strings, sn values and index numbers) that share
 * mCertBlkNum as their length. setCertBlkList fills them from a raw frame. The Parcel constructor
 * reads count, RIDs, sn values, then indexes, which matches the order writeToParcel writes them.
 */
package android.talmeria.arqII;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class CertBlkList implements Parcelable {

	private String TAG = "CertBlkList";
	private boolean D = true;
	private String[] ridList = null;
	private int[] snList = null;
	private int[] indexList = null;
	private int mCertBlkNum = 0x00;

	public CertBlkList() {

	}

	public CertBlkList(Parcel source) {
		this.mCertBlkNum = source.readInt();
		if (this.mCertBlkNum < 0 || this.mCertBlkNum > source.dataAvail())
			throw new BadParcelableException("bad array length " + this.mCertBlkNum);
		this.ridList = new String[this.mCertBlkNum];
		this.snList = new int[this.mCertBlkNum];
		this.indexList = new int[this.mCertBlkNum];
		source.readStringArray(this.ridList);
		// Parcel order here is RID, sn, index, which differs from the frame order of RID, index,
		// sn used in setCertBlkList. This order must stay in step with writeToParcel.
		source.readIntArray(this.snList);
		source.readIntArray(this.indexList);

	}

	public static final Parcelable.Creator<CertBlkList> CREATOR = new Creator<CertBlkList>() {

		@Override
		public CertBlkList createFromParcel(Parcel source) {
			return new CertBlkList(source);
		}

		@Override
		public CertBlkList[] newArray(int size) {
			return new CertBlkList[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(this.mCertBlkNum);
		dest.writeStringArray(this.ridList == null ? new String[0] : this.ridList);
		dest.writeIntArray(this.snList == null ? new int[0] : this.snList);
		dest.writeIntArray(this.indexList == null ? new int[0] : this.indexList);

	}

	/**
	 * Parses from vp: a count byte, then for each entry 5 RID bytes as hex, one unsigned index
	 * byte, and 3 BCD bytes converted by ArqConverts.bcd2Dec and cast to int. That is 9 bytes per
	 * entry; a count of 3 consumes 1 + 27 = 28 bytes.
	 */
	protected void setCertBlkList(byte[] p, int vp) {

		int offset = vp;

		this.mCertBlkNum = p[offset++] & 0xff;

		this.ridList = new String[this.mCertBlkNum];
		this.snList = new int[this.mCertBlkNum];
		this.indexList = new int[this.mCertBlkNum];
		for (int i = 0; i < this.mCertBlkNum; i++) {
			this.ridList[i] = ArqConverts.bytesToHexString(p, offset, 5);
			offset += 5;
			this.indexList[i] = p[offset++] & 0xff;
			this.snList[i] = (int) ArqConverts.bcd2Dec(p, offset, 3);
			offset += 3;
		}
	}

	public int getCertBlkNum() {
		return this.mCertBlkNum;
	}

	/**
	 * Ids at or beyond the count return 0; getCertBlkSn does the same.
	 */
	public int getCertBlkIndex(int id) {
		if (id >= this.mCertBlkNum)
			return 0;
		return this.indexList[id];

	}

	public int[] getCertBlkIndexList() {
		return this.indexList;
	}

	public int getCertBlkSn(int id) {
		if (id >= this.mCertBlkNum)
			return 0;
		return this.snList[id];
	}

	public int[] getCertBlkSnList() {
		return this.snList;
	}

	public String getCertBlkRID(int id) {
		if (id >= this.mCertBlkNum)
			return null;
		return this.ridList[id];

	}

	public String[] getCertBlkRIDList() {
		return this.ridList;
	}

}
