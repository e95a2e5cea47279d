/*
 * Holds the settings for a PIN entry request and packs them with outParam into a byte buffer: one
 * byte each for type, timeout, length limit, slot number and PAN length, then the PAN bytes. The
 * setters only store values, and outParam reads whatever is current.
 */
package android.talmeria.arqII;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class PinInput implements Serializable {

    private static final String TAG = "PinInput";

    private int mType = 0;
    private byte mTimeout = (byte) 0x60;
    private byte mLimitLen = (byte) 12;
    private byte mPsamNo = (byte) 0;
    private byte mPanLen = (byte) 0;
    private byte[] mPan;

    public void setType(int type) {
        this.mType = type;
    }

    public int getType() {
        return mType;
    }

    public void setTimeOutS(byte to) {
        this.mTimeout = to;
    }

    public byte getTimeOutS() {
        return mTimeout;
    }

    /**
     * Accepts 4 to 12 and returns 0; anything else returns -1 and keeps the old limit, which is 12
     * by default.
     */
    public int setLimitLen(byte len) {
        if (len < 4 || len > 12) {
            return -1;
        }
        this.mLimitLen = len;
        return 0;
    }

    public byte getLimitLen() {
        return mLimitLen;
    }

    public void setPsamNo(int no) {
        this.mPsamNo = (byte) (no & 0xFF);
    }

    /**
     * A null PAN is ignored; otherwise the PAN is stored as GBK bytes, so a 16-digit PAN gives 16
     * bytes.
     */
    public void setPan(String pan) {
        if (pan == null) {
            return;
        }
        try {
            this.mPan = pan.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.mPanLen = (byte) (this.mPan.length & 0xff);
    }

    /**
     * Writes from pos and returns the byte count, 5 plus the PAN length; a 16-byte PAN returns 21,
     * so pout needs that much room after pos.
     */
    protected int outParam(byte[] pout, int pos) {
        int ndx = pos;
        pout[ndx++] = (byte) (this.mType & 0xFF);

        pout[ndx++] = this.mTimeout;
        pout[ndx++] = this.mLimitLen;
        pout[ndx++] = this.mPsamNo;
        pout[ndx++] = this.mPanLen;
        if (this.mPanLen > 0) {
            System.arraycopy(this.mPan, 0, pout, ndx, this.mPanLen);
            ndx += this.mPanLen;
        }


        return ndx - pos;
    }
}
