/*
 * Holds a dialog's title, message and timeout. It is filled from a raw frame by setDialogContent,
 * or copied through a Parcel as title, message, timeout. The Parcel order differs from the frame
 * order, so the constructor and writeToParcel must change together.
 */
package android.talmeria.arqII;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;

public class DialogContent implements Parcelable {

	private String TAG = "CertBlkList";
	private boolean D = true;
	private String mTitle = null;
	private String mMsg = null;
	private int mTimeOuts = 0x00;

	public DialogContent() {

	}

	public DialogContent(Parcel source) {

		this.mTitle = source.readString();
		this.mMsg = source.readString();
		this.mTimeOuts = source.readInt();

	}

	public static final Parcelable.Creator<DialogContent> CREATOR = new Creator<DialogContent>() {

		@Override
		public DialogContent createFromParcel(Parcel source) {
			return new DialogContent(source);
		}

		@Override
		public DialogContent[] newArray(int size) {
			return new DialogContent[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(this.mTitle);
		dest.writeString(this.mMsg);
		dest.writeInt(this.mTimeOuts);
	}

	/**
	 * Frame layout from vp: a timeout byte, a title length byte and the GBK title, then a message
	 * length byte and the GBK message. Example: 0A 01 xx 02 yy yy gives timeout 10, a one-byte
	 * title and a two-byte message. If GBK is unavailable, fields not yet set keep their earlier
	 * values.
	 */
	protected void setDialogContent(byte[] p, int vp) {

		int offset = vp;
		int len = 0;

		this.mTimeOuts = p[offset++] & 0xff;
		len = p[offset++] & 0xff;
		try {
			this.mTitle = new String(p, offset, len, "GBK");

			offset += len;

			len = p[offset++] & 0xff;
			this.mMsg = new String(p, offset, len, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

		}
	}

	public String getDialogTitle() {
		return this.mTitle;
	}

	public String getDialogMsg() {
		return this.mMsg;
	}

	public int getTimeouts() {
		return this.mTimeOuts;
	}

}
