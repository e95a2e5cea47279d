/*
 * Stores one received frame together with its command type and id, plus a ready flag that one side
 * sets and another polls. The frame is copied in by putArrayBytes and copied out by
 * readArrayBytes.
 */
package android.talmeria.arqII;

import android.util.Log;

public class RecvNotice {

    private static final String TAG = "RecvNotice";
    private byte[] frameBuf = null;

    private int dataLen;
    private int cmdType;
    private int cmdId;
    private boolean retFrameReady;

    public RecvNotice() {
        Log.e(TAG, "new RecvNotice");
    }

    /**
     * Replaces any earlier frame with a fresh copy of the whole input.
     */
    public int putArrayBytes(byte[] inBuf) {
        this.dataLen = inBuf.length;
        frameBuf = new byte[this.dataLen];
        for (int i = 0; i < this.dataLen; i++) {
            this.frameBuf[i] = inBuf[i];
        }
        return 0;
    }

    /**
     * Returns -2 before any frame is stored; otherwise copies dataLen bytes, so outBuf must be at
     * least that long.
     */
    public int readArrayBytes(byte[] outBuf) {
        if (frameBuf == null) {
            Log.e(TAG, "Bad args: outBuf == null.");
            return -2;
        }
        for (int i = 0; i < this.dataLen; i++) {
            outBuf[i] = this.frameBuf[i];
        }
        return 0;
    }

    public void setTypeAndId(byte type, byte id) {
        this.cmdType = type & 0xff;
        this.cmdId = id & 0xff;
    }

    public int getType() {
        return this.cmdType;
    }

    public int getId() {
        return this.cmdId;
    }

    public void setRecvFlag(boolean rdy) {
        this.retFrameReady = rdy;
    }

    public boolean getRecvFlag() {
        return this.retFrameReady;
    }
}
