/*
 * Carries the timeout and PIN type of a PIN prompt. setDialogContent fills them from two bytes of
 * an incoming buffer, and the object passes between components as a Parcelable. getTypeString
 * turns a type code into a display label.
 */
package android.talmeria.arqII;

import android.os.Parcel;
import android.os.Parcelable;

public class PinInputContent implements Parcelable {
    private int mTimeOuts = 0;
    private int mType = 0;

    public PinInputContent() {

    }

    /**
     * Reads in the same order writeToParcel writes: timeout, then type.
     */
    public PinInputContent(Parcel source) {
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

    public static final Parcelable.Creator<PinInputContent> CREATOR = new Parcelable.Creator< PinInputContent>() {

        @Override
        public PinInputContent createFromParcel(Parcel source) {
            return new PinInputContent(source);
        }

        @Override
        public PinInputContent[] newArray(int size) {
            return new PinInputContent[size];
        }

    };
    /**
     * Reads two unsigned bytes from offset, timeout then type, so each value lies in 0 to 255.
     */
    protected void setDialogContent(byte[] inbuf, int offset) {
        int ndx = offset;
        this.mTimeOuts = inbuf[ndx++] & 0xff;
        this.mType = inbuf[ndx++] & 0Xff;
    }

    public int getType() {
        return mType;
    }

    public int getTimeouts() {
        return mTimeOuts;
    }

    /**
     * Labels the code passed in, not the stored type: 1 offline PIN, 2 last offline PIN, 3 online
     * PIN, 4 transfer PIN; any other code returns null.
     */
    public String getTypeString(int type) {
        String pinType = null;

        switch (type) {
            case 0x01:
                pinType = "脱机密码";
                break;

            case 0x02:
                pinType = "最后一次脱机密码";
                break;

            case 0x03:
                pinType = "联机密码";
                break;
            case 0x04:
                pinType = "转账密码";
                break;
            default:
                break;
        }
        return pinType;
    }
}
