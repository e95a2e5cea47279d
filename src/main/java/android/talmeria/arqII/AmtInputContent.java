package android.talmeria.arqII;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Amount prompt details received from the device, passed across processes as a Parcelable.
 */
public class AmtInputContent implements Parcelable {
    private int mTimeOuts = 0;
    private int mType = 0;

    public AmtInputContent() {

    }

    /**
     * Read order must match writeToParcel: timeout, then type.
     */
    public AmtInputContent(Parcel source) {
        this.mTimeOuts = source.readInt();
        this.mType = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mTimeOuts);
        dest.writeInt(this.mType);
    }

    public static final Parcelable.Creator<AmtInputContent> CREATOR = new Parcelable.Creator<AmtInputContent>() {

        @Override
        public AmtInputContent createFromParcel(Parcel source) {
            return new AmtInputContent(source);
        }

        @Override
        public AmtInputContent[] newArray(int size) {
            return new AmtInputContent[size];
        }

    };

    /**
     * Reads two unsigned bytes from offset: the timeout first, then the type.
     */
    protected void setDialogContent(byte[] inbuf, int offset) {
        int ndx = offset;
        this.mTimeOuts = inbuf[ndx++] & 0xff;
        this.mType = inbuf[ndx++] & 0xff;
    }

    public int getType() {
        return mType;
    }

    public int getTimeouts() {
        return mTimeOuts;
    }
}
