/*
 * Wraps an ArqService so callers can check a permission, register or remove frame listeners, and
 * run a command either as a plain send or as a request that waits for its reply. Both send paths
 * have the ArqTransceiver build the request bytes from a command type and id. sendRecvMessage also
 * resends on some failures and records on the transceiver whether a reply arrived. Methods that
 * use the service return -1000 or do nothing when it is null.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

public class ArqServerFunction {

    private final static String TAG = "ArpServerFunction";
    /**
     * Largest data part of one frame; ArqSimpleTransceiver rejects more, and ArqService's receive
     * buffer holds this plus the 4-byte header.
     */
    public static final int FRAME_DATALEN_MAX = 1024;
    public static final int BCD_2BYTES_MAX = 9999;

    private Context mContext = null;
    private ArqService mArqService = null;

    /**
     * A null context or service is only logged; the object is still built, and a null service
     * makes the other methods return early.
     */
    public ArqServerFunction(Context ctx, ArqService arqService) {
        if (ctx == null) {
            try {
                throw new WtDataException("Context is NullPointrException");
            } catch (WtDataException e) {
                e.printStackTrace();
            }
        }
        if (arqService == null) {
            try {
                throw new WtDataException("ArqService is NullPointrException");
            } catch (WtDataException e) {
                e.printStackTrace();
            }
        }
        mContext = ctx;
        mArqService = arqService;
        if (mArqService == null) {
            Log.e(TAG, "mArqService is NullPointrException");
        }
    }

    public void checkPermission(String permission) {
        Log.i(TAG, "checkCallingOrSelfPermission: " + permission);
        if (mContext.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("ArqServerFunction: Requires permission: " + permission);
        }
    }

    public void registerListener(ArqReceiverListener cb, final int id) {
        // Kept to 8 bits because the service compares it with a received command type; id 0x1234
        // registers for type 0x34.
        final int type = id & 0x00FF;    // 8 bits
        if (mArqService == null) {
            Log.e(TAG, "mArqService == null");
            return;
        }

        // record the callback for future reference
        try {
            mArqService.registerListener(cb, type);
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
    }

    public void unregisterListener(ArqReceiverListener cb) {
        if (mArqService == null) {
            Log.e(TAG, "mArqService == null");
            return;
        }

        // remove this call back
        try {
            mArqService.unregisterListener(cb);
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
    }

    public int sendRecvMessage(byte cmdType, byte cmdId, ArqTransceiver trans) {
        int ret = 0;

        if (mArqService == null) {
            Log.e(TAG, "mArqService is NullPointrException2");
            return -1000;
        }

        byte arqbuf[] = trans.buildSendPackage(cmdType, cmdId);
        if (arqbuf == null) {
            Log.e(TAG, "sendRecvMessage arqbuf == null.");
            return -2;
        }
        // arqSendReceive overwrites arqbuf with the reply, so this copy restores the request
        // before each resend.
        byte request[] = new byte[arqbuf.length];
        System.arraycopy(arqbuf, 0, request, 0, request.length);
        int timeout = trans.getArqTimeOut();

        trans.setReceiveFlag(false);
        ret = mArqService.arqSendReceive(arqbuf, arqbuf.length, timeout);
        // At most two resends, three sends in all. The loop stops unless the transceiver's respond
        // value is in 4..7 or the attempt timed out with -3; e.g. -3, then 0 with respond 2, ends
        // after one resend.
        for (int i = 0; i < 2; i++) {
            if (ret != 0) {
                Log.e(TAG, "Send or receive frame error, Code: " + ret);
            } else {
                Log.i(TAG, "send and receive a frame success.");
                trans.setReceiveFlag(true);
            }
            int respond = trans.getFrameRespond();
            if ((respond < 4) || (respond > 7)) {
                if (ret != -3) {
                    break;
                }
            }
            trans.setReceiveFlag(false);
            System.arraycopy(request, 0, arqbuf, 0, request.length);

            ArqConverts.ProgramSleep(5);
            Log.e(TAG, "repeat sendRecvMessage arqbuf");
            ret = mArqService.arqSendReceive(arqbuf, arqbuf.length, timeout);
        }
        // The result and the receive flag reflect the last attempt only.
        if (ret != 0) {
            Log.e(TAG, "Send or receive frame error, Code: " + ret);
        } else {
            Log.i(TAG, "send and receive a frame success.");
            trans.setReceiveFlag(true);
        }
        return ret;
    }

    public int sendMessage(byte cmdType, byte cmdId, ArqTransceiver trans) {
        int ret;

        if (mArqService == null) {
            Log.e(TAG, "mArqService == null");
            return -1000;
        }

        byte sdbuf[] = trans.buildSendPackage(cmdType, cmdId);
        if (sdbuf == null) {
            Log.e(TAG, "sendMessage with bad argument.");
            return -2;
        }

        // No reply is awaited and the receive flag is not touched.
        ret = mArqService.arqSendFrame(sdbuf);
        if (ret != 0) {
            Log.e(TAG, "Send a frame error, Code: " + ret);
        } else {
            Log.i(TAG, "send a frame success.");
        }
        return ret;
    }
}
