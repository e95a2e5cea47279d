/*
 * Runs a file update on a connected unit over the ARQ service. Each request method builds a fresh
 * ArqSimpleTransceiver, appends its parameters, sends it as command type 0x0C with a sub-command
 * through sendRecvMessage, and then checks the two-byte response code. sendTag describes the file,
 * sendData streams chunks of at most 1000 bytes, startUpdate starts installation, and
 * getUpdateResult decodes a three-byte result the caller already holds. Apart from the listener
 * pair, no method changes a field, so the order of calls is left to the caller. Across the request
 * methods, -1 means send/receive failure and -2 means rejected arguments.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ArqUpdate extends ArqServerFunction
{
    // -------------------------------------------------------------------
    private final static byte CMD_TYPE_UPDATE    = (byte)0x0C;

    /**
     * Sub-command codes sent as the second argument of sendRecvMessage, all under CMD_TYPE_UPDATE.
     */
    private final static byte CMD_SEND_TAG       = (byte)0x01;    
    private final static byte CMD_SEND_DATA      = (byte)0x02;    
    private final static byte CMD_START_UPDATE   = (byte)0x03;    
    private final static byte CMD_GET_PROGRESS   = (byte)0x04;    


    // -------------------------------------------------------------------
    private final static short ERR_DONE_SUCCESS     = (short)0x0000;
    /**
     * sendData checks this code when the unit reports that a received file failed verification.
     */
    private final static short ERR_VERIFY_FAILURE   = (short)0x0C02;

    /**
     * getUpdateResult maps these codes to -2, -3 and -4, the values of the RESULT_ constants
     * below.
     */
    private final static short ERR_PARTITION_NOT_FOUND  = (short)0x0B03;
    private final static short ERR_WRONG_APP_TYPE       = (short)0x0B04;
    private final static short ERR_APP_NOT_EXIST        = (short)0x0B05;


    // -------------------------------------------------------------------
    private ArqReceiverListener mProgressListener=null;

    // -------------------------------------------------------------------
    public final static int MAX_FRAME_DATA_LEN = 1000;

    // -------------------------------------------------------------------
    private int updateFdLock = -1;    


    // -------------------------------------------------------------------
    // File type
    public final static int FILE_TYPE_SYSTEM = 0x01;
    /**
     * Allowed values for the type argument of sendTag, which rejects anything outside 1..3.
     */
    public final static int FILE_TYPE_APPLICATION = 0x02;
    public final static int FILE_TYPE_NORMAL = 0x03;

    // Id to start update
    public final static int START_UPDATE_SYSTEM = 0x00;
    /**
     * Allowed values for the id argument of startUpdate, which rejects anything outside 0..2.
     */
    public final static int START_UPDATE_APPLICATION = 0x01;
    public final static int START_UPDATE_NORMAL = 0x02;

    // Result in UPDATE msg
    public final static int RESULT_PARTITION_NOT_FOUND = -0x02;
    /**
     * Negative values getUpdateResult returns for the matching ERR_ codes.
     */
    public final static int RESULT_WRONG_APPLICATION_TYPE = -0x03;
    public final static int RESULT_APPLICATION_NOT_EXIST = -0x04;


    // -------------------------------------------------------------------
    // constuctors
    // -------------------------------------------------------------------
    /** constuctor 1
     *      @remarks default
     *      @param  context - the current context.
     *      @param  arqService - service [logon first].
     **/
    public ArqUpdate(Context context, ArqService arqService)
    {
        super(context, arqService);
    }

    public void registerProgressListener(ArqReceiverListener listener)
    {
        int type = CMD_TYPE_UPDATE;

        // The listener is kept so that unregisterProgressListener can pass the same object back to
        // the parent class.
        mProgressListener = listener;
        super.registerListener(listener, type);
    }

    public void unregisterProgressListener()
    {
        super.unregisterListener(mProgressListener);
    }

    // send Update Tag
    public int sendTag(int type, String name, byte[] sha256)
    {
        final String TAG = "ArqUpdate.sendTag";

        // the return value
        int ret = 0;
        short respond = ERR_DONE_SUCCESS;	

        // prapare the buffer pool
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // check the args
        if(type <= 0 || type > 3)
        {
            Log.e(TAG, "Bad args: type must be: 1 <= type <= 3");
            // Argument errors return -2 before anything is sent.
            return -2;
        }

        if(name == null)
        {
            Log.e(TAG, "Bad args: file name is needed.");
            return -2;
        }

        if(sha256.length < 32)
        {
            Log.e(TAG, "Bad args: file sha256 must have 32 bytes.");
            return -2;
        }

        trans.setArqTimeOut();

        try
        {
            // The name goes out as ASCII bytes preceded by a one-byte length, so the unit can
            // locate the 32 hash bytes that follow. Only the first 32 bytes of sha256 are
            // appended, even if the array is longer.
            byte[] fileName = name.getBytes("US-ASCII");
            int fileNameLen = fileName.length;

            trans.appendParameter((byte)type);
            trans.appendParameter((byte)fileNameLen);
            trans.appendParameter(fileName, fileNameLen);
            trans.appendParameter(sha256, 32);
        }
        catch(UnsupportedEncodingException e)
        {
            Log.e(TAG, "Unsupported character set, bad args");
            return -2;
        }

        ret = sendRecvMessage(CMD_TYPE_UPDATE, CMD_SEND_TAG, trans);
        if (ret < 0)
        {
            // IO Exception
            Log.e(TAG,"IO Error!");
            return -1;
        }

        // send frame success
        respond = trans.getFrameRespond();
        if (respond == ERR_DONE_SUCCESS)
            return 0;
        else
        {
           // unkown error
           Log.e(TAG,"unknown error: respond = " + respond);
           // Any non-zero response code is reported as -3, without telling codes apart.
           return -3;
        }	
    }

    public int sendData(int frameId, byte[] buf, int len)
    {
        final String TAG = "ArqUpdate.sendData";

        int ret = 0;
        short respond = ERR_DONE_SUCCESS;	

        // pack data
        byte frameIdBuffer[];
        int msglen = 0;
        byte bcd2[] = new byte[2];

        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        if(buf == null || buf.length < len)
        {
            Log.e(TAG, "Bad args: invalid data buffer pass in.");
            return -2;
        }

        // MAX_FRAME_DATA_LEN bounds each chunk, and buf must hold at least len bytes.
        if(len > MAX_FRAME_DATA_LEN)
        {
            Log.e(TAG, "Bad args: data length must be <= 1000");
            return -2;
        }

        // This call uses an 8000 ms timeout instead of the 1000 ms default, giving the unit longer
        // to answer each data frame.
        trans.setArqTimeOut(8000);

        // set the frameId, 0xFFFF is sent as raw bytes instead of BCD.
        if(frameId == 0xFFFF)
        {
            // 0xFFFF cannot be written as four-digit BCD, so it goes out as two raw 0xFF bytes;
            // any other id is converted to two BCD bytes.
            frameIdBuffer = new byte[]{(byte)0xFF, (byte)0xFF};
            trans.appendParameter(frameIdBuffer, 2);
        }
        else
        {
            trans.appendParameterDec2Bcd(frameId, 2);
        }

        // set the length of data
        trans.appendParameterDec2Bcd(len, 2); 

        // The frame carries the id, then len as two BCD bytes, then the first len bytes of buf.
        trans.appendParameter(buf, len);

        ret = sendRecvMessage(CMD_TYPE_UPDATE, CMD_SEND_DATA, trans);
        if (ret < 0)
        {
            // IO Exception
            Log.e(TAG,"IO Error!");
            return -1;
        }

        // send frame success
        respond = trans.getFrameRespond();
        if (respond == ERR_DONE_SUCCESS)
        {
            // got data is the FrameId
            msglen = trans.getFrameDataLen();
            if(msglen == 2)
            {
                // read the data from receiver buffer
                ret = trans.getFrameData(bcd2, 0, 2);
                if(ret == 2)
                {
                    if(frameId == 0xFFFF)
                        return ((bcd2[1] & 0xFF) << 8) | (bcd2[0]&0xFF);
                    return (int)ArqConverts.bcd2Dec(bcd2, 2);

                }
                else
                    Log.e(TAG, "get frame data failed. ret = " + ret);
            }
            else
                Log.e(TAG, "Got frame data length = " + msglen + " != 2");
        }

        // verify not passed
        if (respond == ERR_VERIFY_FAILURE)
        {
            // the download verfy not pass
            Log.e(TAG, "Download file verify failed.");
            // A successful response whose data is not exactly two bytes, or cannot be read, skips
            // this check and ends as -5.
            return -4;
        }

        Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
        return -5;
    }

    public int startUpdate(int id)
    {
        final String TAG = "ArqUpdate.startUpdate";

        int ret = 0;
        short respond = ERR_DONE_SUCCESS;	

        // start updating
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
        // check the id
        if((id < 0) || (id > 2))
        {
            Log.e(TAG, "Bad args: 0 <= id <= 2; id = " + id);
            return -2;
        }

        trans.setArqTimeOut();
        // The id travels as a single byte and is the only parameter.
        trans.appendParameter((byte)id);

        ret = sendRecvMessage(CMD_TYPE_UPDATE, CMD_START_UPDATE, trans);
        if (ret < 0)
        {
            // IO Exception
            Log.e(TAG,"IO Error!");
            return -1;
        }

        // send frame success
        respond = trans.getFrameRespond();
        if (respond == ERR_DONE_SUCCESS)
            return 0;

        Log.e(TAG, "unknown error: respond = " + respond);
        return -3;
    }

    public int getUpdateResult(byte[] updateReturn)
    {
        final String TAG = "ArqUpdate.getUpdateResult";

        short respond = ERR_DONE_SUCCESS;

        // Arrays longer than three bytes are accepted, and only their first three bytes are read.
        if(updateReturn.length < 3)
        {
            Log.e(TAG, "Bad args: updateReturn length = " + updateReturn.length + " != 3");
            return -1;
        }

        // The first two bytes form a big-endian response code: {0x0B, 0x04, x} gives 0x0B04, so
        // the method returns -3.
        respond  = (short) ((updateReturn[0] & 0xFF) << 8);
        respond |= (short) (updateReturn[1]& 0xFF);

        // On success the third byte is returned unsigned, from 0 to 255, and so never collides
        // with the negative error codes.
        if (respond == ERR_DONE_SUCCESS)
            return updateReturn[2] & 0xFF;
        else if (respond == ERR_PARTITION_NOT_FOUND)
        {
            // partition not found
            Log.e(TAG, "partition not found.");
            return -2;
        }
        else if (respond == ERR_WRONG_APP_TYPE)
        {
            // wrong application type
            Log.e(TAG, "wrong application type.");
            return -3;
        }
        else if (respond == ERR_APP_NOT_EXIST)
        {
            // application not exist
            Log.e(TAG, "application not exist.");
            return -4;
        }

        // unkown error
        Log.e(TAG,"unknown error: respond = " + respond);
        return -5;
    }

    public void getUpdateLock()
    {
        final String TAG = "ArqUpdate.getUpdateLock";
    }

    public void releaseUpdateLock()
    {
        final String TAG = "ArqUpdate.releaseUpdateLock";
    }

    private static native int _get_rdp_update_lock();
    private static native int _release_rdp_update_lock(int lockId);
}
