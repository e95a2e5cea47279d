package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

/**
 * Client for the OTA text commands, all sent under command type 0x0C; each method builds one
 * frame, waits for one reply and maps the reply code to a small negative result.
 */
public class ArqTextOpt extends ArqServerFunction
{
    // -------------------------------------------------------------------
    private final static byte CMD_TYPE_TEXT             = (byte)0x0C;

    /**
     * The three OTA commands are meant to run in order: download request, one or more data writes,
     * then finish.
     */
    private final static byte CMD_OTA_DOWNLOAD          = (byte)0x05;
    private final static byte CMD_OTA_WRITE_DATA        = (byte)0x06;
    private final static byte CMD_OTA_DOWNLOAD_FINISH   = (byte)0x07;


    // -------------------------------------------------------------------
    private final static short RESPONSE_SUCCESS              = (short)0x0000;

    /**
     * These codes are declared but never compared; only 0 and the plain values 1 to 7 are tested
     * below.
     */
    private final static short RESPONSE_CHECK_FILE_FAILED    = (short)0x0C02;
    private final static short RESPONSE_NOT_FOND_PARTITION   = (short)0x0C03;
    private final static short RESPONSE_TYPE_APP_ERROR       = (short)0x0C04;
    private final static short RESPONSE_APP_NOT_EXIST        = (short)0x0C05;


    // -------------------------------------------------------------------
    // constuctors
    // -------------------------------------------------------------------
    /** constuctor 1
     *      @remarks default
     *      @param  context - the current context.
     *      @param  arqService - service [logon first].
     **/
    public ArqTextOpt(Context context, ArqService arqService)
    {
        super(context, arqService);
    }


    // -------------------------------------------------------------------
    /** Request OTA Download.
     *
     *      @return < 0 on error, else 0 for success.
     **/
    public int OTADownload()
    {
        // Returns 0 on success, -1 when the send or receive fails, -2 for reply codes 1 to 7, and
        // -3 for any other code.
        final String  TAG = "ArqTextOpt.OTADownload";

        int     ret     = 0;
        short   respond = RESPONSE_SUCCESS;

        // prapare the buffer pool
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        //set the time out time
        trans.setArqTimeOut();

        // send the download request to terminal
        ret = sendRecvMessage(CMD_TYPE_TEXT, CMD_OTA_DOWNLOAD, trans);
        if (ret < 0)
        {
            // IO Exception
            Log.e(TAG,"IO Error !");
            return -1;
        }

        // send frame success
        Log.i(TAG, "send a frame success");

        // parse the respond code
        respond = trans.getFrameRespond();
        // When no reply frame was received, getFrameRespond yields 0xFFFF, which falls through to
        // the unknown-error path.
        if (respond == RESPONSE_SUCCESS)
        {
           // Download success
           Log.i(TAG,"request OTA download success.");
           return 0;
        }
        else
        if ((respond == 1) || (respond == 2) || (respond == 3) || (respond == 4)
         || (respond == 5) || (respond == 6) || (respond == 7))
        {
            // the data format have error
            Log.e(TAG,"the format of data is error: "+ respond);
            return -2;
        }

        // unkown error
        Log.e(TAG,"unknown error: respond = " + respond);
        return -3;
    }


    // -------------------------------------------------------------------
    /** Write the bin data to flash of unit, the unit returns a frame
     *  id for it.
     *      @param  num - the number sent ahead of the data as 2 byte BCD.
     *      @param  data - the data to be download.
     *      @param  frame_id - out put the frame id.
     *      @return < 0 on error, else 0 for success.
     **/
    public short OTAWrite(int num, byte[] data, byte[] frame_id)
    {
        // The return type is short but the results are the same small negatives: -1 bad args, -2
        // IO, -3 format error, -4 other.
        final String  TAG = "ArqTextOpt.OTAWrite";

        int     ret     = 0;
        short   respond = RESPONSE_SUCCESS;

        // prapare the buffer pool
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        // check the data
        if (data== null)
        {
            Log.e(TAG,"Bad args : the data == null");
            return -1;
        }

        // The frame payload is capped at 1024 bytes; the 2 byte BCD number in front leaves 1022
        // for the data.
        if (data.length > 1022)
        {
            Log.e(TAG,"Bad args : the data.length > 1022");
            return -1;
        }

        // set the time out time
        trans.setArqTimeOut();

        // append the number and the data.
        trans.appendParameterDec2Bcd(num,2);
        // Wire order is the 2 byte BCD number, then the raw data; for example num 12 is sent as
        // the BCD bytes of 0012.
        trans.appendParameter(data,data.length);

        // send the data to terminal
        ret = sendRecvMessage(CMD_TYPE_TEXT, CMD_OTA_WRITE_DATA, trans);
        if (ret < 0)
        {
            // IO Exception
            Log.e(TAG,"IO Error !");
            return -2;
        }

        // send frame success
        Log.i(TAG, "send a frame success");

        // parse the respond code
        respond = trans.getFrameRespond();
        // Success requires both reply code 0 and exactly 2 data bytes; otherwise the method falls
        // through and returns -4.
        if (respond == RESPONSE_SUCCESS)
        {
           // write data OK and get a frame id in frameData
           Log.i(TAG,"write the data success.");

           // try read the data from server
           int datalength = trans.getFrameDataLen();

           // the frame id is a 2 byte array
           if (datalength == 2)
           {
               // read the frame data, if != 2, error happen
               ret = trans.getFrameData(frame_id,0,2);
               // frame_id must hold at least 2 bytes, or getFrameData returns -2 and this also
               // ends in -4.
               if ( ret == 2 )
               {
                  // OK
                  return 0;
               }
           }
           else
           if ( datalength != 2 )
           {
               // IO Exception
               Log.e(TAG,"Got Frame data length failed.");
           }
        }
        else
        if ((respond == 1) || (respond == 2) || (respond == 3) || (respond == 4)
         || (respond == 5) || (respond == 6) || (respond == 7))
        {
            // the data format have error
            Log.e(TAG,"the format of data is error" + respond);
            return -3;
        }

        // unkown error
        Log.e(TAG,"unknown error: respond = " + respond);
        return -4;
    }


    // -------------------------------------------------------------------
    /** when the transfer task is end, call this function to
     *  terminate the data for unit.
     *
     *      @param  total - the total length of this file.
     *      @return < 0 on error, else 0 for success.
     **/
    public int OTADownloadEnd(int total)
    {
        // total is sent as 2 BCD bytes, so it is meant for values that fit in four decimal digits.
        final String  TAG = "ArqTextOpt.OTADownloadEnd";

        int     ret     = 0;
        short   respond = RESPONSE_SUCCESS;

        // prapare the buffer pool
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        //set the time out time
        trans.setArqTimeOut();

        // parameter: total length
        // append the total length of file.
        trans.appendParameterDec2Bcd(total,2);
        // Same result mapping as OTADownload: -1 IO, -2 codes 1 to 7, -3 anything else.
        ret = sendRecvMessage(CMD_TYPE_TEXT,CMD_OTA_DOWNLOAD_FINISH,trans);
        if (ret < 0)
        {
            // IO Exception
            Log.e(TAG,"IO Error !");
            return -1;
        }

        // send frame success
        Log.i(TAG, "send a frame success");

        // parse the respond code
        respond = trans.getFrameRespond();
        if (respond == RESPONSE_SUCCESS)
        {
           // download finished OK
           Log.i(TAG,"request OTA download success.");
           return 0;
        }
        else
        if ((respond == 1) || (respond == 2) || (respond == 3) || (respond == 4)
         || (respond == 5) || (respond == 6) || (respond == 7))
        {
            // the data format have error
            Log.e(TAG,"the format of data is error: "+ respond);
            return -2;
        }

        // unkown error
        Log.e(TAG,"unknown error: respond = " + respond);
        return -3;
    }
}
