/*
 * Holds a candidate prompt made of a timeout, a times count and a list of names. The object is
 * filled from a raw frame by setCandidateListList, or copied as a Parcelable. The Parcel
 * constructor reads fields in the same order writeToParcel writes them: timeout, times, count,
 * then the string array.
 */
package android.talmeria.arqII;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;

public class CandidateList implements Parcelable {

	private String TAG = "CandidateList";
	private boolean D = true;

	private int mTimeOut = 0x00;
	private int mTimes = 0x00;
	private int mNum = 0x00;
	private String[] mCandidateList = null;

	public CandidateList() {

	}

	public CandidateList(Parcel source) {
		this.mTimeOut = source.readInt();
		this.mTimes = source.readInt();
		this.mNum = source.readInt();
		// Rejects a negative count, or one larger than the bytes left in the parcel, before the
		// array is allocated.
		if (this.mNum < 0 || this.mNum > source.dataAvail())
			throw new BadParcelableException("bad array length " + this.mNum);
		this.mCandidateList = new String[this.mNum];
		source.readStringArray(this.mCandidateList);
	}

	public static final Parcelable.Creator<CandidateList> CREATOR = new Creator<CandidateList>() {

		@Override
		public CandidateList createFromParcel(Parcel source) {
			return new CandidateList(source);
		}

		@Override
		public CandidateList[] newArray(int size) {
			return new CandidateList[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.mTimeOut);
		dest.writeInt(this.mTimes);
		dest.writeInt(this.mNum);
		dest.writeStringArray(this.mCandidateList == null ? new String[0] : this.mCandidateList);
	}

	/**
	 * Parses from vp: a timeout byte, a times byte and a count byte, then for each name one length
	 * byte followed by that many GBK bytes. Every byte is read unsigned, so each value is 0 to
	 * 255. Example: 1E 03 01 02 xx xx gives timeout 30, times 3 and one two-byte name.
	 */
	protected void setCandidateListList(byte[] p, int vp) {

		int offset = vp;
		int len = 0;

		mTimeOut = p[offset++] & 0xff;
		mTimes = p[offset++] & 0xff;
		mNum = p[offset++] & 0xff;

		this.mCandidateList = new String[this.mNum];
		for (int i = 0; i < this.mNum; i++) {

			len = p[offset++] & 0xff;
			try {
				this.mCandidateList[i] = new String(p, offset, len, "GBK");
			} catch (UnsupportedEncodingException e) {
				// If GBK decoding is unavailable, this entry stays null, but offset still moves
				// past its bytes.
				e.printStackTrace();
			}

			offset += len;
		}

	}

	public int getTimeOuts() {
		return this.mTimeOut;
	}

	public int getOperTimes() {
		return this.mTimes;
	}

	public int getCandidateNum() {
		return this.mNum;
	}

	public String[] getCandidateList() {
		return this.mCandidateList;

	}

	/**
	 * Ids at or beyond the count return null.
	 */
	public String getCandidateName(int id) {
		if (this.mNum <= id)
			return null;

		return this.mCandidateList[id];

	}
}
