/*
 * Fills the transceiver's buffer with the command type, id, BCD data length and the bytes from
 * toByteArray, the 4-byte-header layout ArqService.packetframe frames.
 */
package android.talmeria.arqII;

import android.util.Log;

public class ArqSimpleTransceiver extends ArqTransceiver {
    private static final String TAG = "ArqSimpleTransceiver";

    @Override
    public byte[] buildSendPackage(byte cmdType, byte cmdId) {

        byte[] bcd2 = new byte[2];
        byte[] buf = getTransceiverBuffer();

        // Set TYPE and ID.
        buf[0] = cmdType;
        buf[1] = cmdId;

        // Add Data.
        byte[] tmpbuf = toByteArray();
        int len = (tmpbuf == null) ? (0) : (tmpbuf.length);
        // More than 1024 bytes returns null, which the ArqServerFunction send methods report as
        // -2; a null toByteArray counts as 0 bytes.
        if (len > ArqServerFunction.FRAME_DATALEN_MAX) {
            Log.e(TAG, "Send Package Data Length must <= 1024; len = " + len);
            return null;
        }
        ArqConverts.dec2Bcd(len, bcd2, 2);
        buf[2] = bcd2[0];
        buf[2 + 1] = bcd2[1];
        for (int index = 0; index < len; index++) {
            buf[4 + index] = tmpbuf[index];
        }
        return buf;
    }
}
