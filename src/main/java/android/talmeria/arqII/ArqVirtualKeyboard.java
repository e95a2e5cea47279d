package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

/**
 * Virtual keyboard commands under type 0xE4.
 */
public class ArqVirtualKeyboard extends ArqServerFunction
{
    // -------------------------------------------------------------------
    private final static byte CMD_TYPE_VK                     = (byte)0xE4;

    // -------------------------------------------------------------------
    private final static byte CMD_VK_RADOM_LAYOUT             = 0x01;
    private final static byte CMD_VK_REQUET_KEY_BITMAP        = 0x02;
    private final static byte CMD_VK_REQUET_PIN_CIPHERTEX     = 0x03; 

    // -------------------------------------------------------------------
    private final static short ERR_VK_SUCCESS      = (short)0x0000;
    private final static short ERR_ID_ERR          = (short)0xE401;
    private final static short ERR_INDEX_ERR       = (short)0xE402;

    // -------------------------------------------------------------------
    // constuctors
    // -------------------------------------------------------------------
    /** constuctor 1
     *      @remarks default
     *      @param  context - the current context.
     *      @param  arqService - service [logon first].
     **/
    public ArqVirtualKeyboard(Context context, ArqService arqService)
    {
        super(context, arqService);
    }


    // request a random keyboard layout
    public int vkRandomLayout()
    {
        final String TAG = "ArqVirtualKeyboard.vkRandomLayout";

        // the return value
        int ret = 0;
        short respond = ERR_VK_SUCCESS;

        // prapare the buffer pool
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        //set the time out time
        trans.setArqTimeOut();

        ret = sendRecvMessage(CMD_TYPE_VK, CMD_VK_RADOM_LAYOUT, trans);
        if (ret < 0)
        {
            // IO Exception
            Log.e(TAG,"IO Error! ret = " + ret);
            return -1;
        }

        respond = trans.getFrameRespond();
        if (respond == ERR_VK_SUCCESS)
            return 0;

        Log.e(TAG,"unknown error: respond = " + respond);
        return -3;
    }

    public int vkRequestKeyBitmap(int id, int index, RequestKeyBitmapData arg)
    {
        final String TAG = "ArqVirtualKeyboard.vkRequestKeyBitmap";

        // the return value
        int ret = 0;
        short respond = ERR_VK_SUCCESS;

        if(arg == null)
            return -2;

        // prapare the buffer pool
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        //set the time out time
        trans.setArqTimeOut();

        // set the params
        trans.appendParameter((byte)id);
        trans.appendParameter((byte)index);

        ret = sendRecvMessage(CMD_TYPE_VK, CMD_VK_REQUET_KEY_BITMAP, trans);
        if (ret < 0)
        {
            // IO Exception
            Log.e(TAG,"IO Error! ret = " + ret);
            return -1;
        }

        // send frame success
        respond = trans.getFrameRespond();
        if (respond == ERR_VK_SUCCESS)
        {
            // got key_bitmap
            int offset = 0;
            byte[] tmp = new byte[2];
            int len;
            byte[] buf;

            // frag_key_number
            trans.getFrameData(tmp, offset++, 1);
            arg.setId(tmp[0]);

            // fragment_count
            trans.getFrameData(tmp, offset++, 1);
            arg.setCount(tmp[0]);

            // frag_index
            trans.getFrameData(tmp, offset++, 1);
            arg.setIndex(tmp[0]);

            // frag_len
            trans.getFrameData(tmp, offset, 2); offset += 2;
            len = (int)ArqConverts.bcd2Dec(tmp, 2);

            buf = new byte[len];
            trans.getFrameData(buf, offset, len);
            arg.setOutStream(buf, 0, len);
            return 0;
        }

        if (respond == ERR_ID_ERR)
        {
            // ID Error
            return -3;
        }

        if (respond == ERR_INDEX_ERR)
        {
            // INDEX Error
            return -4;
        }

        Log.e(TAG,"unknown error: respond = " + respond);
        return -5;
    }

    /**
     * Returns 0 with 8 bytes in out, -1 IO, -2 bad args, a -(3000+sub) value for a 0x83 reply, or
     * -3 otherwise.
     */
    public int getPin(String table, int index, String param, byte[] out)
    {
        final String TAG = "ArqVirtualKeyboard.vkRequestKeyBitmap";

        // the return value
        int ret = 0;
        short respond = ERR_VK_SUCCESS;

        // bad args
        if((table == null) || (out == null))
            return -2;

        if(out.length < 8)
            return -2;

        // prapare the buffer pool
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        //set the time out time
        trans.setArqTimeOut();

        // append the table, index, param
        trans.appendParameter((byte)table.length());
        trans.appendParameter(table);
        trans.appendParameter((byte)index);
        if(param != null)
        {
            trans.appendParameter((byte)param.length());
            trans.appendParameter(param);
        }
        else
            trans.appendParameter((byte)0);

        // request the data from server
        ret = sendRecvMessage(CMD_TYPE_VK, CMD_VK_REQUET_PIN_CIPHERTEX, trans);
        if (ret < 0)
        {
            // IO Exception
            Log.e(TAG,"IO Error! ret = " + ret);
            return -1;
        }

        // current respond type is 0x83
        ret = trans.check83TypeRespond();
        if(ret != 0) return ret;

        // send frame success
        respond = trans.getFrameRespond();
        if (respond == ERR_VK_SUCCESS)
        {
            // got data is in buff
            trans.getFrameData(out, 0, 8);
            return 0;
        }

        Log.e(TAG,"unknown error: respond = " + respond);
        return -3;
    }

    /**
     * Same as the String overload, but param is appended as raw bytes.
     */
    public int getPin(String table, int index, byte[] param, byte[] out)
    {
        final String TAG = "ArqVirtualKeyboard.vkRequestKeyBitmap";

        // the return value
        int ret = 0;
        short respond = ERR_VK_SUCCESS;

        // bad args
        if((table == null) || (out == null))
            return -2;

        if(out.length < 8)
            return -2;

        // prapare the buffer pool
        ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

        //set the time out time
        trans.setArqTimeOut();

        // append the table, index, param
        trans.appendParameter((byte)table.length());
        trans.appendParameter(table);
        trans.appendParameter((byte)index);
        if(param != null)
        {
            trans.appendParameter((byte)param.length);
            trans.appendParameter(param, param.length);
        }
        else
            trans.appendParameter((byte)0);

        // request the data from server
        ret = sendRecvMessage(CMD_TYPE_VK, CMD_VK_REQUET_PIN_CIPHERTEX, trans);
        if (ret < 0)
        {
            // IO Exception
            Log.e(TAG,"IO Error! ret = " + ret);
            return -1;
        }

        // current respond type is 0x83
        ret = trans.check83TypeRespond();
        if(ret != 0) return ret;

        // send frame success
        respond = trans.getFrameRespond();
        if (respond == ERR_VK_SUCCESS)
        {
            // got data is in buff
            trans.getFrameData(out, 0, 8);
            return 0;
        }

        Log.e(TAG,"unknown error: respond = " + respond);
        return -3;
    }
}
