/*
 * Groups an id, count and index with a byte buffer; package code sets them and callers read them
 * back.
 */
package android.talmeria.arqII;

import java.io.ByteArrayOutputStream;

public class RequestKeyBitmapData {

    int id;
    int count;
    int index;
    ByteArrayOutputStream outStream;

    public RequestKeyBitmapData() {
        outStream = new ByteArrayOutputStream();
    }

    protected void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    protected void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }

    protected void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * Discards earlier content before writing, so the buffer holds only the latest slice.
     */
    protected void setOutStream(byte[] buf, int offset, int len) {
        this.outStream.reset();
        this.outStream.write(buf, offset, len);
    }

    /**
     * Returns a new array on each call.
     */
    public byte[] getOutStream() {
        return this.outStream.toByteArray();
    }
}
