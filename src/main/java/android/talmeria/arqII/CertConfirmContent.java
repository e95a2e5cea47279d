/*
 * Holds a confirmation prompt made of a timeout, a type label and a number. It is filled from a
 * raw frame by setCertConfirmContent, or copied through a Parcel in the order timeout, type label,
 * number. The label is stored already translated from its code, so the numeric code itself is not
 * kept.
 */
package android.talmeria.arqII;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;

public class CertConfirmContent implements Parcelable {
	private String TAG = "CertBlkList";
	private boolean D = true;
	private int mTimeOuts = 0x00;
	private String mCertType = null;
	private String mCertNo = null;

	public CertConfirmContent() {

	}

	public CertConfirmContent(Parcel source) {
		this.mTimeOuts = source.readInt();
		this.mCertType = source.readString();
		this.mCertNo = source.readString();

	}

	public static final Parcelable.Creator<CertConfirmContent> CREATOR = new Creator<CertConfirmContent>() {

		@Override
		public CertConfirmContent createFromParcel(Parcel source) {
			return new CertConfirmContent(source);
		}

		@Override
		public CertConfirmContent[] newArray(int size) {
			return new CertConfirmContent[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(this.mTimeOuts);
		dest.writeString(this.mCertType);
		dest.writeString(this.mCertNo);
	}

	/**
	 * Parses from vp: a timeout byte, a type code byte and a length byte, then that many GBK bytes
	 * for the number; all bytes are read unsigned. If GBK is unavailable, mCertNo keeps its
	 * earlier value.
	 */
	protected void setCertConfirmContent(byte[] p, int vp) {

		int offset = vp;
		int type = 0, len = 0;
		mTimeOuts = p[offset++] & 0xff;
		type = p[offset++] & 0xff;
		mCertType = getCertType(type);

		len = p[offset++] & 0xff;
		try {
			mCertNo = new String(p, offset, len, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		offset += len;
	}

	/**
	 * Maps codes 0 to 4 to distinct Chinese labels (ID card, officer's card, passport, entry
	 * permit, temporary ID card). Code 5 and every other code map to the label for "other".
	 */
	private String getCertType(int type) {

		switch (type) {
		case 0:
			return "身份证";
		case 1:
			return "军官证";

		case 2:
			return "护照";

		case 3:
			return "入境证";

		case 4:
			return "临时身份证";

		case 5:
			return "其他";
		default:
			return "其他";
		}
	}

	public int getTimeOut() {
		return this.mTimeOuts;
	}

	public String getCertType() {
		return this.mCertType;
	}

	public String getCertNo() {
		return this.mCertNo;
	}
}
