package android.talmeria.arqII;

import java.io.Serializable;

/**
 * Amount entry request parameters, serialized by outParam into a command buffer.
 */
public class AmtInput implements Serializable {

    private static final String TAG = "AmtInput";

    private byte mTimeout = (byte) 0x60;
    private byte mLimitLen = (byte) 12;

    public void setTimeOutS(byte to) {
        this.mTimeout = to;
    }

    /**
     * The amount's digit limit must be between 1 and 12. Values outside that range are rejected
     * with -1 and the old value is kept.
     */
    public int setLimitLen(byte len) {
        if (len < 1 || len > 12) {
            return -1;
        }
        this.mLimitLen = len;
        return 0;
    }

    /**
     * Layout: timeout in seconds, then the digit limit. Returns the bytes written, 2.
     */
    protected int outParam(byte[] pout, int pos) {
        int ndx = pos;
        pout[ndx++] = this.mTimeout;
        pout[ndx++] = this.mLimitLen;
        return ndx - pos;
    }
}
