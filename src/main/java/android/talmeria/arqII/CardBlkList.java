/*
 * Holds card numbers as hex strings. They are filled from a raw frame by setCardBlkList, or copied
 * through a Parcel as the count followed by the string array.
 */
package android.talmeria.arqII;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class CardBlkList implements Parcelable {

	private String TAG = "CardBlkList";
	private boolean D = true;
	private String[] cardNoList = null;
	private int mCardBlkNum = 0x00;

	public CardBlkList() {

	}

	public CardBlkList(Parcel source) {
		this.mCardBlkNum = source.readInt();
		// Rejects a negative count, or one larger than the bytes left, before allocating the
		// array.
		if (this.mCardBlkNum < 0 || this.mCardBlkNum > source.dataAvail())
			throw new BadParcelableException("bad array length " + this.mCardBlkNum);
		this.cardNoList = new String[this.mCardBlkNum];
		source.readStringArray(this.cardNoList);

	}

	public static final Parcelable.Creator<CardBlkList> CREATOR = new Creator<CardBlkList>() {

		@Override
		public CardBlkList createFromParcel(Parcel source) {
			return new CardBlkList(source);
		}

		@Override
		public CardBlkList[] newArray(int size) {
			return new CardBlkList[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(this.mCardBlkNum);
		dest.writeStringArray(this.cardNoList == null ? new String[0] : this.cardNoList);
	}

	/**
	 * Parses from vp: a count byte, then for each card a length byte and that many bytes converted
	 * with ArqConverts.bytesToHexString. Entries may differ in length; for example, count 1 with
	 * length 8 consumes 1 + 1 + 8 = 10 bytes.
	 */
	protected void setCardBlkList(byte[] p, int vp) {

		int offset = vp;
		int len = 0;

		this.mCardBlkNum = p[offset++] & 0xff;

		this.cardNoList = new String[this.mCardBlkNum];
		for (int i = 0; i < this.mCardBlkNum; i++) {
			len = p[offset++] & 0xff;
			this.cardNoList[i] = ArqConverts.bytesToHexString(p, offset, len);
			offset += len;
		}
	}

	public int getCardBlkNum() {
		return this.mCardBlkNum;
	}

	/**
	 * Indexes at or beyond the count return null.
	 */
	public String getCardBlkCardNo(int index) {
		if (index >= this.mCardBlkNum)
			return null;
		return this.cardNoList[index];
	}

	public String[] getCardBlkCardNoList() {
		return this.cardNoList;
	}

}
