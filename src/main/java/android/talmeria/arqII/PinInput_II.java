/*
 * Holds a PIN entry request that also carries x and y values, and packs it with outParam into six
 * header bytes followed by the PAN bytes. Unlike PinInput it keeps the timeout as an int and
 * clamps it only when packing.
 */
package android.talmeria.arqII;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class PinInput_II implements Serializable {
    private static final String TAG = "PinInput_II";

    private int mX = 0;
    private int mY = 0;
    private int mType = 0;
    private int mTimeout = 60;
    private byte mLimitLen = (byte) 12;
    private byte mPanLen = (byte) 0;
    private byte[] mPan;

    public void setX(int x) {
        this.mX = x;
    }

    public void setY(int y) {
        this.mY = y;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public void setTimeOutS(int to) {
        this.mTimeout = to;
    }


    public int getTimeOutS() {
        return mTimeout;
    }

    /**
     * Values outside 4 to 12 return -1 and leave the limit unchanged.
     */
    public int setLimitLen(byte len) {
        if (len < 4 || len > 12) {
            return -1;
        }

        this.mLimitLen = len;
        return 0;
    }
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
     * x, y and type keep only their low eight bits; the return value is 6 plus the PAN length, the
     * number of bytes written from pos.
     */
    protected int outParam(byte[] pout, int pos) {
        int ndx = pos;

        pout[ndx++] = (byte) (mX & 0Xff);
        pout[ndx++] = (byte) (mY & 0Xff);
        pout[ndx++] = (byte) (mType & 0Xff);
        // Timeouts above 255 are sent as 255, so 300 becomes 255 while 60 stays 60.
        if ((this.mTimeout) > 255) {
            pout[ndx++] = (byte) 255;
        } else {
            pout[ndx++] = (byte) (this.mTimeout & 0Xff);
        }
        pout[ndx++] = (byte) (this.mLimitLen & 0Xff);
        pout[ndx++] = (byte) (this.mPanLen & 0Xff);;

        if (this.mPanLen > 0) {
            System.arraycopy(this.mPan, 0, pout, ndx, this.mPanLen);
            ndx += this.mPanLen;
        }

        return ndx - pos;
    }
}
