/*
 * Carries the outcome of an EMV transaction: result codes, four flags, an optional PIN block and
 * issuer response bytes. inEmvReturn fills it from a device reply. Parcelable support then carries
 * the values between Android components, and the getters read them. The parcel constructor and
 * writeToParcel must keep the same field order and array sizes.
 */
package android.talmeria.arqII;

import android.os.Parcel;
import android.os.Parcelable;

public class EmvReturn implements Parcelable {
	private String TAG = "EmvReturn";
	private boolean D = true;
	
	/**
	 * Until a reply or parcel is read, mTransRet is 0 and mResult is -1.
	 */
	private int mTransRet = 0;
	private int mResult = -1;
	private boolean mAdviceReq = false;
	private boolean mForceAccept = false;
	private boolean mSignatureReq = false;
	private boolean mPinExist = false;
	private byte[] mPin = new byte[8];
	private int mIssSresLen = 0;
	private byte[] mIssSresRes = new byte[512];
	
	public EmvReturn() {
		
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. readBooleanArray and
	 * readByteArray need arrays of the lengths written, so the 4-flag, 8-byte and 512-byte sizes
	 * must stay the same on both sides.
	 */
	public EmvReturn(Parcel source) {
		boolean[] boolFlags = new boolean[4];

		mTransRet = source.readInt();
		mResult = source.readInt();
		source.readBooleanArray(boolFlags);
		mAdviceReq = boolFlags[0];
		mForceAccept = boolFlags[1];
		mSignatureReq = boolFlags[2];
		mPinExist = boolFlags[3];
		source.readByteArray(mPin);
		mIssSresLen = source.readInt();
		source.readByteArray(mIssSresRes);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mTransRet);
		dest.writeInt(mResult);
		boolean[] boolFlags = {mAdviceReq, mForceAccept, mSignatureReq, mPinExist};
		dest.writeBooleanArray(boolFlags);
		dest.writeByteArray(mPin);
		dest.writeInt(mIssSresLen);
		dest.writeByteArray(mIssSresRes);
	}

	public static final Parcelable.Creator<EmvReturn> CREATOR
		= new Parcelable.Creator<EmvReturn>() {
		@Override
		public EmvReturn createFromParcel(Parcel source) {
			return new EmvReturn(source);
		}

		@Override
		public EmvReturn[] newArray(int size) {
			return new EmvReturn[size];
		}
	};

	
	public int getTransRet() {
		return mTransRet;
	}
	
	public int getResult() {
		return mResult;
	}
	
	public boolean isAdviceReq() {
		return mAdviceReq;
	}
	
	public boolean isForceAccept() {
		return mForceAccept;
	}
	
	public boolean isSignatureReq() {
		return mSignatureReq;
	}
	
	public boolean isPinExist() {
		return mPinExist;
	}
	
	public byte[] getPin() {
		return mPin;
	}
	
	public int getIssSresLen() {
		return mIssSresLen;
	}
	
	public byte[] getIssSresRes() {
		return mIssSresRes;
	}
	
	/**
	 * Java bytes are signed, so only 0x01 to 0x7F give true; 0x80 to 0xFF give false.
	 */
	private boolean toBoolean(byte val) {
		if (val > 0x00) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Parses a reply that begins at pos and returns the number of bytes consumed. A return of 0
	 * means the reply was rejected, with mTransRet set to -1.
	 */
	protected int inEmvReturn(byte[] out, int pos) {
		int offset = pos;
				
		// The reply must start with two zero bytes; any other pair is treated as a failed reply.
		if ((out[offset] == (byte)0x00) && (out[offset + 1] == (byte)0x00)) {
			offset += 2;
		} else {
			mTransRet = -1;
			return 0;
		}
		// Each result is 4 BCD bytes offset by 10000, so a decoded 10000 gives 0 and 9999 gives
		// -1.
		mTransRet = (int)ArqConverts.bcd2Dec(out, offset, 4) - 10000;
		offset += 4;
		mResult = (int)ArqConverts.bcd2Dec(out, offset, 4) - 10000;
		offset += 4;
		mAdviceReq = toBoolean(out[offset++]);
		mForceAccept = toBoolean(out[offset++]);
		mSignatureReq = toBoolean(out[offset++]);
		mPinExist = toBoolean(out[offset++]);
		// The 8 PIN bytes are present only when the flag is set; otherwise mPin keeps whatever it
		// held before.
		if (mPinExist) {
			System.arraycopy(out, offset, mPin, 0, 8);
			offset += 8;
		}
		mIssSresLen = (int)ArqConverts.bcd2Dec(out, offset, 2);
		offset += 2;
		// If the issuer length exceeds the 512-byte buffer or the bytes left in out, the length is
		// zeroed and the reply rejected; fields parsed above keep their new values.
		if ((mIssSresLen < 0) || (mIssSresLen > mIssSresRes.length)
				|| (mIssSresLen > out.length - offset)) {
			mIssSresLen = 0;
			mTransRet = -1;
			return 0;
		}
		if (mIssSresLen > 0) {
			System.arraycopy(out, offset, mIssSresRes, 0, mIssSresLen);
			offset += mIssSresLen;
		}
		
		return offset - pos;
	}
}
