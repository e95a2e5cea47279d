/*
 * Carries a PAN string and a timeout count, filled from device bytes by setIssRefContent and sent
 * between Android components as a Parcelable holding the PAN, then the count.
 */
package android.talmeria.arqII;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;

public class IssRefContent implements Parcelable {
	private String TAG = "CertBlkList";
	private boolean D = true;
	private String mPan = null;
	private int mTimeOuts = 0;
	
	public IssRefContent() {
		
	}
	
	public IssRefContent(Parcel source) {
		mPan = source.readString();
		mTimeOuts = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPan);
		dest.writeInt(mTimeOuts);
	}

	public static final Parcelable.Creator<IssRefContent> CREATOR
		= new Parcelable.Creator<IssRefContent>() {
		@Override
		public IssRefContent createFromParcel(Parcel source) {
			return new IssRefContent(source);
		}

		@Override
		public IssRefContent[] newArray(int size) {
			return new IssRefContent[size];
		}
	};
	
	/**
	 * Layout: one unsigned count byte, one unsigned length byte (0 to 255), then that many bytes
	 * decoded as GBK. On an encoding failure, mPan keeps its previous value.
	 */
	protected void setIssRefContent(byte[] in, int offset) {
		mTimeOuts = in[offset++] & 0xFF;
		int len = in[offset++] & 0xFF;
		try {
			mPan = new String(in, offset, len, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public String getPan() {
		return mPan;
	}
	
	public int getTimeouts() {
		return mTimeOuts;
	}
}
