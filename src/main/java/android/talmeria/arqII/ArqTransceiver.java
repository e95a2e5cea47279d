package android.talmeria.arqII;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Collects outgoing parameters in the stream buffer and keeps the received frame in arqbuf; the
 * reply is only read after the receive flag is set.
 */
public abstract class ArqTransceiver extends ByteArrayOutputStream
{
    // -------------------------------------------------------------------
    // Constants.
    // -------------------------------------------------------------------
    private static final String TAG = "ArqTransceiver";
    /**
     * Receive buffer size; with the 6 byte header used below it leaves room for up to 1022 data
     * bytes.
     */
    private static final int BUFFER_LEN_DEFAULT = 1028;


    // -------------------------------------------------------------------
    private byte[] arqbuf;
    private boolean mRetFrameReceived;
    private int mTimeOut;


    // -------------------------------------------------------------------
    // constuctors
    // -------------------------------------------------------------------
    /** constuctor 1
     *
     *      @remarks  default
     **/
    public ArqTransceiver()
    {
        mRetFrameReceived = false;
        // Default timeout in milliseconds, the same value setArqTimeOut() restores.
        mTimeOut = 1000;
        arqbuf = new byte[BUFFER_LEN_DEFAULT];
    }

    /** constructor2
     *
     *      @param size - the initial size of the output stream buffer.
     **/
    public ArqTransceiver(int size)
    {
        // make new buffer
        super(size);

        mRetFrameReceived = false;
        mTimeOut = 1000;
        arqbuf = new byte[BUFFER_LEN_DEFAULT];
    }

    // -------------------------------------------------------------------
    // append parameter interface.
    // -------------------------------------------------------------------
    /** append byte type parameter
     *      @param  val - the byte value.
     **/
    public void appendParameter(byte val)
    {
    	write(val);
    }

    /** append short type parameter
     *      @param  val - the short value.
     **/
    public void appendParameter(short val)
    {
        byte buf[] = new byte[2];

    	// Multi-byte integers go out little-endian: 0x1234 is written as 34 12.
    	buf[0] = (byte)((val      ) & 0xFF);	// lo
    	buf[1] = (byte)((val >> 8 ) & 0xFF);	// hi

        write(buf,0,2);
    }

    /** append integer type parameter
     *      @param  val - the integer value.
     **/
    public void appendParameter(int val)
    {
    	byte buf[] = new byte[4];

    	buf[0] = (byte)((val      ) & 0xFF);	// lo
    	buf[1] = (byte)((val >> 8 ) & 0xFF);
    	buf[2] = (byte)((val >> 16) & 0xFF);
    	buf[3] = (byte)((val >> 24) & 0xFF);	// hi

        write(buf,0,4);
    }

    /** append DEC to BCD parameter
     *      @param  val - the integer value.
     *      @param  len - the bcd len.
     **/
    public void appendParameterDec2Bcd(int val, int len)
    {
        // prepare bcd
        byte bcd[] = new byte[len];

        // convert
        ArqConverts.dec2Bcd(val, bcd, len);

        // Written as exactly len bytes no matter how many digits val has; the conversion is left
        // to ArqConverts.dec2Bcd.
        write(bcd,0,len);
    }

    /** append string type parameter
     *      @param  msg - the string object.
     **/
    public void appendParameter(String msg)
    {
        byte tmpbuf[] = null;

        // try convert string
        try {
            // Strings are GB2312 encoded with no length prefix; callers add their own length byte.
            // On an encoding failure nothing is appended.
            tmpbuf = msg.getBytes("GB2312");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e(TAG,"Unsupported character set");
        }

        if (tmpbuf == null)
        {
            return;
        }

        // ok append data
        write(tmpbuf,0,tmpbuf.length);
    }

    /** append string type parameter
     *      @param  msg - the string object.
     *      @param  mode - convert mode, such as:GB2312.
     **/
    public void appendParameter(String msg, String mode)
    {
        byte tmpbuf[] = null;

        // try convert string
        try {
            tmpbuf = msg.getBytes(mode);
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e(TAG,"Unsupported character set");
        }

        if (tmpbuf == null)
        {
            return;
        }

        // ok append data
        write(tmpbuf,0,tmpbuf.length);
    }

    /** append byte array parameter
     *      @param  msg - byte array object.
     *      @param  len - the number of bytes to append.
     **/
    public void appendParameter(byte[] msg, int len)
    {
        // When len is bigger than the array, nothing is appended and no error reaches the caller,
        // so the frame goes out short.
        if (msg.length < len)
        {
            Log.e(TAG,"out of array boundary!");
            return;
        }

        // put the buffer data to output stream
        write(msg,0,len);
    }

    // -------------------------------------------------------------------
    // parse parameter
    // -------------------------------------------------------------------
    /** We append the command, command type, data_len = len(msg) into
     *  the arq buffer.
     *
     *      @param  ct - the arq package type.
     *      @param  cmd - the command type.
     *      @return if really work return a buffer pointer, else NULL.
     **/
    public abstract byte[] buildSendPackage(byte ct , byte cmd);


    // -------------------------------------------------------------------
    // set arq time out
    // -------------------------------------------------------------------
    /** set time out time
     *      @param  ms - time out ms time.
     **/
    public void setArqTimeOut(int ms)
    {
        // Negative values are ignored and the previous timeout is kept.
        if (ms >= 0)
        {
            mTimeOut = ms;
        }
    }

    /** set time out time to the default 1000 ms
     **/
    public void setArqTimeOut()
    {
        mTimeOut = 1000;
    }

    /** get time out time
     *      @return - the time out time.
     **/
    public int getArqTimeOut()
    {
        return mTimeOut;
    }


    // -------------------------------------------------------------------
    // set arq transceiver flags
    // -------------------------------------------------------------------
    /** set arq transceiver received flag
     *      @param  flag - true once a return frame was received.
     **/
    public void setReceiveFlag(boolean flag)
    {
        mRetFrameReceived = flag;
    }

    /** get arq transceiver received flag
     *      @return true if a return frame was received.
     **/
    public boolean getReceiveFlag()
    {
        return mRetFrameReceived;
    }

    // -------------------------------------------------------------------
    // Frame data and prarse
    // -------------------------------------------------------------------
    /** get Frame data len
     *      @return get the frame data len if was received successfully.
     **/
    public int getFrameDataLen()
    {
        int     len = 0;
        byte    bcd[];

        // Header layout in arqbuf: bytes 2 and 3 hold a BCD length that includes the 2 reply code
        // bytes, which are removed here. For example BCD 0004 gives 2 data bytes.
        if (mRetFrameReceived)
        {
            bcd = new byte[2];
            bcd[0] = arqbuf[2];
            bcd[1] = arqbuf[3];

            len = (int)ArqConverts.bcd2Dec(bcd,2);
            // set the return value.
            len = len - 2;
        }

        return len;
    }

    public short getFrameRespond()
    {
        // 0xFFFF marks that no frame was received; it never equals a success code.
        short   respond = (short)0xFFFF;

        if (mRetFrameReceived)
        {
            // The reply code is big-endian at bytes 4 and 5, unlike the little-endian parameters
            // that are sent.
            respond  = (short) ((arqbuf[4] & 0xFF) << 8);
            respond |= arqbuf[5]& 0xFF;
        }

        return respond;
    }

    /** check the special respond
     *      @remarks used for check event type = 0x83
     *      @return if respond is 0x83, retval = -(3000 + subId).
     **/
    public int check83TypeRespond()
    {
        // save the event type
        if (mRetFrameReceived)
        {
            if (arqbuf[4] == (byte) 0x83)
            {
                // Example: byte 4 = 0x83 and byte 5 = 0x05 gives -3005.
                return -(3000 + (arqbuf[5] & 0xFF));
            }
        }

        return 0;
    }

    /** check the special respond
     *      @remarks used for check event type = 0x50
     *      @return if respond is 0x50, retval = -(5000 + subId).
     **/
    public int check50TypeRespond()
    {
        // save the event type
        if (mRetFrameReceived)
        {
            if (arqbuf[4] == (byte) 0x50)
            {
                return -(5000 + (arqbuf[5] & 0xFF));
            }
        }

        return 0;
    }

    /** get Frame data
     *
     *      @param  msg - the output data buffer.
     *      @param  offset - the data offset.
     *      @param  len - the lenght of request data.
     *      @return < 0 on error, and returns <len> on success.
     **/
    public int getFrameData(byte[] msg,int offset,int len)
    {
        int datalen = 0;

        // Checks msg against len only; the data is always copied to msg starting at index 0, while
        // offset applies to the frame data.
        if (msg.length < len)
        {
            Log.e(TAG, "msg buffer not enought for data");
            return -2;
        }

        if (mRetFrameReceived)
        {
            datalen = getFrameDataLen();

            if ((offset + len ) > datalen)
            {
                Log.e(TAG, "request data len is out of receive data area");
                return -2;
            }

            // Frame data begins at arqbuf index 6, right after the length and reply code.
            System.arraycopy(arqbuf,6+offset,msg,0,len);
            return len;
        }
        else
        {
            // no data received.
            return -1;
        }
    }

    // -------------------------------------------------------------------
    // transceiver buffer access
    // -------------------------------------------------------------------
    /** get the private arqbuf
     *      @return the arqbuf data start address.
     **/
    public byte[] getTransceiverBuffer()
    {
        return arqbuf;
    }
}
