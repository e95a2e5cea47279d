/*
 * Reads a security status: getStatus sends one command with no parameters and, on success, decodes
 * an 8-byte reply as GBK text into stabuf[0]. It returns 0 on success, -1 for an I/O error, -2 for
 * a null stabuf, -3 for SECURITY_FAILED, and -4 otherwise, including a success reply that is not 8
 * bytes long.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ArqSecurity extends ArqServerFunction {

    private final static byte CMD_TYPE_SECURITY = 0x07;

    private final static byte CMD_GET_STATUS = (byte) 0x01;


    private final static short SECURITY_SUCCESS = (short) (0x0000);
    private final static short SECURITY_FAILED = (short) (0x0701);

    public ArqSecurity(Context ctx, ArqService arqService){
        super(ctx, arqService);
    }

    public int getStatus(String[] stabuf){
        String TAG = "ArqSecurity.getStatus";
        int ret = 0;
        short respond = 0;
        // Only the first 8 of these 16 bytes are filled and decoded.
        byte[] tmp_buf = new byte[16];

        ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

        if (stabuf == null) {
            Log.e(TAG, "Bad args: stabuf == null.");
            return -2;
        }
        trans.setArqTimeOut();
        ret = sendRecvMessage(CMD_TYPE_SECURITY, CMD_GET_STATUS, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        } else {
            respond = trans.getFrameRespond();
            if (respond == SECURITY_SUCCESS) {
                ret = trans.getFrameDataLen();
                // A successful reply of any other length falls through to the checks below. Since
                // respond is still SECURITY_SUCCESS, it returns -4.
                if (ret == 8) {
                    ret = trans.getFrameData(tmp_buf, 0, 8);
                    if (ret == 8) {

                        try {
                            stabuf[0] = new String(tmp_buf, 0, 8, "GBK");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return 0;
                    }
                } else {
                    Log.e(TAG, "Frame data length = " + ret + " != 8");
                }
            }

            if (respond == SECURITY_FAILED) {
                Log.e(TAG, "get security status failed.");
                return -3;
            } else {
                Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
                return -4;
            }
        }
    }
}
