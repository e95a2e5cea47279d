/*
 * Issues status commands of type 0x00 through sendRecvMessage: a mode query, sleep and reset. Each
 * builds a fresh ArqSimpleTransceiver, sets its reply timeout and maps any negative result to -1.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

public class ArqStatus extends ArqServerFunction {

    private static final byte CMD_TYPE_STATUS = (byte) 0x00;
    private static final byte CMD_STATUS_MODE = (byte) 0x01;
    private static final byte CMD_STATUS_SLEEP = (byte) 0x02;
    private static final byte CMD_STATUS_RESET = (byte) 0x03;

    private static final short STATUS_SUCCESS = (byte) 0x00;

    public ArqStatus(Context ctx, ArqService arqService) {
        super(ctx, arqService);
    }

    public int echoWithOutPermission(int timeout) {
        final String TAG = "ArqMisc.echoWithOutPermission";
        int ret = 0;
        short respond = STATUS_SUCCESS;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // timeout is the reply wait in milliseconds passed on to arqSendReceive; unlike the other
        // calls the caller chooses it, and checkPermission is not called.
        trans.setArqTimeOut(timeout);

        // Send message and receive.
        ret = sendRecvMessage(CMD_TYPE_STATUS, CMD_STATUS_MODE, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error! ret = " + ret);
            return -1;
        }

        // Pull data
        ret = trans.getFrameDataLen();
        // Only a 2-byte reply counts: the result is 1 when its second byte is positive, else 0.
        // Bytes are signed, so 0x80 to 0xFF give 0, and any other length gives -1.
        if (ret == 2) { //返回2个字节
            byte[] mode = new byte[2];
            trans.getFrameData(mode, 0, 2);
            if (mode[1] > 0) {
                ret = 1;
            } else {
                ret = 0;
            }
        } else {
            Log.e(TAG, "Got frame data length = " + ret + " != " + 14);
            ret = -1;
        }
        return ret;
    }

    /*********************************************************************************************************
     * @return <0 failed;
     * =0 succeeded.
     */
    public int Sleep() {
        final String TAG = "ArqMisc.gotoSleep";
        int ret = 0;
        short respond = STATUS_SUCCESS;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // With 10 ms the request gets two 5 ms checks, and a -3 timeout makes sendRecvMessage
        // resend up to twice; the reply content is not inspected.
        trans.setArqTimeOut(10);
        // Send and receive.
        ret = sendRecvMessage(CMD_TYPE_STATUS, CMD_STATUS_SLEEP, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error! ret = " + ret);
            return -1;
        }

        return 0;
    }

    /*********************************************************************************************************
     * @return <0 failed;
     * =0 succeeded.
     */
    public int reset() {
        final String TAG = "ArqMisc.reset";
        int ret = 0;
        short respond = STATUS_SUCCESS;
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // As in Sleep, only the send-receive result counts; reply data is ignored.
        trans.setArqTimeOut(10);
        // Send and receive.
        ret = sendRecvMessage(CMD_TYPE_STATUS, CMD_STATUS_RESET, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error! ret = " + ret);
            return -1;
        }

        return 0;
    }
}
