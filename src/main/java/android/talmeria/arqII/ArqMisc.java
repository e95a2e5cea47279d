/*
 * Wraps the module's miscellaneous command group (type 0x0b) and a separate echo command as
 * blocking calls. Each call builds a fresh ArqSimpleTransceiver, sets its timeout, appends the
 * parameters and exchanges one frame through the inherited sendRecvMessage. The int-returning
 * methods map a negative transport result to -1 and a non-success respond code to another negative
 * value. Methods that take arguments check them first and return -2 before anything is sent. No
 * state is kept between calls beyond what the superclass holds, so the methods can be called in
 * any order.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * Relies on sendRecvMessage from ArqServerFunction, called with a type byte, an id byte and the
 * transceiver; every method treats a negative return from it as an IO error.
 */
public class ArqMisc extends ArqServerFunction {
    /********************* Commands ********************/
    private static final byte CMD_TYPE_MISC        = 0x0b;
    
    /**
     * Command ids inside CMD_TYPE_MISC; the (type, id) pair passed to sendRecvMessage selects the
     * command.
     */
    private static final byte CMD_MISC_BUZZER      = 0x01;
    private static final byte CMD_MISC_LED         = 0x02;
    private static final byte CMD_SET_DATE         = 0x03;
    private static final byte CMD_GET_DATE         = 0x04;
    private static final byte CMD_GET_RNG          = 0x05;
    private static final byte CMD_READ_NVSRAM      = 0x06;
    private static final byte CMD_WRITE_NVSRAM     = 0x07;
    private static final byte CMD_GET_SYSTEM_MSG   = 0x08;
    private static final byte CMD_SET_SYSTEM_MSG   = 0x09;
    private static final byte CMD_ENTER_SYS_CMD    = 0x0A;
    private static final byte CMD_GET_RDP_VER    = 0x0B;

    /**
     * Echo uses its own type 0x00 rather than CMD_TYPE_MISC, with id 0x01.
     */
    private static final byte CMD_TYPE_ECHO        = 0x00;
    private static final byte CMD_ID_ECHO          = 0x01;
    /***************************************************/

    /******************* Respond Code ******************/
	private static final short MISC_SUCCESS = 0x0000;
	/**
	 * Failure codes share the high byte 0x0b with CMD_TYPE_MISC and are compared against
	 * trans.getFrameRespond(); MISC_SUCCESS (0x0000) is the only success value.
	 */
	private static final short MISC_TIME_FORMAT_ERROR = 0x0b01;
	private static final short MISC_NVSRAM_READ_FAILED = 0x0b02;
	private static final short MISC_NVSRAM_WRITE_FAILED = 0x0b03;
    private static final short MISC_SYSPARA_TYPE_ERROR = 0x0b04;
	/***************************************************/

    public ArqMisc(Context ctx, ArqService arqService){
	super(ctx, arqService);
    }
    
    public int buzzerCtl(int repeat, int ontime, int offtime){
	String TAG = "ArqMisc.buzzerCtl";
	int    ret = 0;
	short  respond = 0;
	
	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
	
	// A repeat below 1 is rejected, but zero on or off times are accepted.
	if ((ontime < 0) || (offtime < 0) || (repeat < 1)){
	    Log.e(TAG, "Bad args: ontime/offtime < 0 or repeat < 1");
	    return -2;
	}
	
	// The timeout covers the whole buzz sequence plus a margin. For repeat 3, ontime 200 and
	// offtime 100 the total is 900, which is below 1000, so 1500 is used; for repeat 2, ontime 500
	// and offtime 500 the total is 2000, giving 2500.
	int ms = (ontime + offtime) * repeat;
	if (ms < 1000)
	    ms = 1500;
	else
	    ms += 500;
	trans.setArqTimeOut(ms);
	
	// repeat goes out as one byte, so values above 255 wrap. The two times are BCD-encoded with
	// the same size argument (4) that is used for the NVSRAM offset.
	trans.appendParameter((byte) repeat);
	trans.appendParameterDec2Bcd(ontime, 4);
	trans.appendParameterDec2Bcd(offtime, 4);
	
	ret = sendRecvMessage( CMD_TYPE_MISC, CMD_MISC_BUZZER, trans );
	if (ret < 0){
	    Log.e(TAG, "IO Error!");
	    ret = -1;
	    return ret;
	}
	
	// check respond code
	respond = trans.getFrameRespond();
	// Every non-zero respond code collapses to -3. Callers therefore see 0, -1 (IO), -2 (bad args)
	// or -3.
	switch (respond){
	case MISC_SUCCESS:
	    // success
	    ret = 0;
	    break;
	    
	default:
	    Log.e(TAG, "unknown error: respond = " + respond);
	    ret = -3;
	    break;
	}
	
	return ret;
    }

    public int led(int id, int onoff){
	String TAG = "ArqMisc.led";
	int    ret = 0;
	short  respond = 0;
	
	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

	// Only ids 1 to 4 are accepted. onoff is not checked and is truncated to one byte.
	if ( id < 1 || id > 4 ){
	    Log.e(TAG, "Bad args: id = " + id);
	    return -2;
	}
	// The no-argument form applies the transceiver's default timeout.
	trans.setArqTimeOut();
	trans.appendParameter( (byte) id );
	trans.appendParameter( (byte) onoff );

	ret = sendRecvMessage( CMD_TYPE_MISC, CMD_MISC_LED, trans );
	if (ret < 0){
	    Log.e(TAG, "IO Error!");
	    ret = -1;
	    return ret;
	}
	
	// check respond code
	respond = trans.getFrameRespond();
	switch (respond){
	case MISC_SUCCESS:
	    ret = 0;
	    Log.i(TAG, "led control success.");
	    break;
	    
	default:
	    Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    ret = -3;
	    break;
	}
	return ret;
    }
    
    /**
     * @param date in format: yyyyMMddHHmmss
     * @return
     */
    public int setDate(String date){
	String TAG = "ArqMisc.setDate";
	int ret = 0;
	short  respond = 0;
	
	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
	
	// date must be non-null, because length() is called on it. Only the length is checked here;
	// the module judges the content and answers MISC_TIME_FORMAT_ERROR if it rejects it.
	if (date.length() != 14){
	    Log.e(TAG, "Bad Args: date = " + date);
	    return -2;
	}
	trans.setArqTimeOut();
	try {
	    // US-ASCII gives one byte per char, so exactly 14 bytes are appended. Characters outside
	    // ASCII are replaced by the encoder rather than causing an error.
	    byte[] buf = date.getBytes("US-ASCII");
	    trans.appendParameter(buf, buf.length);
	} catch (UnsupportedEncodingException e) {
	    Log.e(TAG, "Unsupported character set, bad args");
	    return -2;
	}
	
	ret = sendRecvMessage( CMD_TYPE_MISC, CMD_SET_DATE, trans );
	if (ret < 0){
	    Log.e(TAG, "IO Error!");
	    ret = -1;
	    return ret;
	}
	
	respond = trans.getFrameRespond();
	// Returns 0 on success, -3 when the module rejects the format and -4 for any other respond
	// code.
	switch (respond){
	case MISC_SUCCESS:
	    ret = 0;
	    break;
	    
	case MISC_TIME_FORMAT_ERROR:
	    Log.e(TAG, "Wrong date format.");
	    ret = -3;
	    break;
	    
	default:
	    Log.e(TAG, "unknown error: respond = " + respond);
	    ret = -4;
	}
	
	return ret;
    }

    /**
     * @param date in format: yyyyMMddHHmmss
     * @return
     */
    public int setDateWithOutPermission(String date){
	// Builds and sends the same CMD_SET_DATE frame as setDate, with identical checks and return
	// codes; only the log tag differs.
	String TAG = "ArqMisc.setDateWithOutPermission";
	int ret = 0;
	short  respond = 0;
	
	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
	
	if (date.length() != 14){
	    Log.e(TAG, "Bad Args: date = " + date);
	    return -2;
	}
	trans.setArqTimeOut();
	try {
	    byte[] buf = date.getBytes("US-ASCII");
	    trans.appendParameter(buf, buf.length);
	} catch (UnsupportedEncodingException e) {
	    Log.e(TAG, "Unsupported character set, bad args");
	    return -2;
	}
	
	ret = sendRecvMessage( CMD_TYPE_MISC, CMD_SET_DATE, trans );
	if (ret < 0){
	    Log.e(TAG, "IO Error!");
	    ret = -1;
	    return ret;
	}
	
	respond = trans.getFrameRespond();
	switch (respond){
	case MISC_SUCCESS:
	    ret = 0;
	    break;
	    
	case MISC_TIME_FORMAT_ERROR:
	    Log.e(TAG, "Wrong date format.");
	    ret = -3;
	    break;
	    
	default:
	    Log.e(TAG, "unknown error: respond = " + respond);
	    ret = -4;
	}
	
	return ret;
    }

    
    /**
     * @return date in format: yyyyMMddHHmmss
     */
    public String getDate(){
	String TAG = "ArqMisc.getDate";
	int ret = 0;
	short  respond = 0;
	// Sized for the 14-character yyyyMMddHHmmss reply.
	byte[] date = new byte[14];
	
	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
	
	trans.setArqTimeOut();
	ret = sendRecvMessage( CMD_TYPE_MISC, CMD_GET_DATE, trans );
	if (ret < 0){
	    Log.e(TAG, "IO Error!");
	    return null;
	}
	
	respond = trans.getFrameRespond();
	switch (respond){
	case MISC_SUCCESS:
	    // Only a reply of exactly 14 data bytes is accepted.
	    ret = trans.getFrameDataLen();
	    if (ret == 14){
		ret = trans.getFrameData(date, 0, date.length);
		if (ret == date.length){
		    return ArqConverts.asciiBytesToString(date);
		}
	    } else {
		Log.e(TAG, "Got frame data length = " + ret + " != 14");
	    }
	    
	// A failed length or copy check in the success case falls through into default, so both paths
	// log here and end in null.
	default:
	    Log.e(TAG, "unknown error: respond = " + respond);
	}
	
	// null covers every failure, including an IO error.
	return null;
    }

    /**
     * get random bytes from the module
     * @param rng need enough buffer
     * @param len
     * @return
     */
    public int getRng(byte[] rng, int len){
	String TAG = "ArqMisc.getRng";
	int    ret = 0;
	int    msglen = 0;
	short  respond = 0;
	
	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
	
	// check args
	if ( rng == null || rng.length < len ){
	    if (rng == null){
		Log.e(TAG, "Bad args: rng == null.");
	    } else {
		Log.e(TAG, "Bad args: rng.length = " + rng.length + "; "
				+ "len = " + len);
	    }
	    return -2;
	}

	trans.setArqTimeOut();
	
	// require random length
	trans.appendParameter((byte) len);
	
	ret = sendRecvMessage( CMD_TYPE_MISC, CMD_GET_RNG, trans );
	if (ret < 0){
	    Log.e(TAG, "IO Error!");
	    return -1;
	}
	
	// check respond code
	respond = trans.getFrameRespond();
	switch (respond){
	case MISC_SUCCESS:
	    msglen = trans.getFrameDataLen();
	    // The reply must carry exactly len bytes. On success the method returns 0, not a byte
	    // count.
	    if (msglen == len){
		ret = trans.getFrameData( rng, 0, len );
		if (ret == len){
		    return 0;
		}
	    } else {
		Log.e(TAG, "Got frame data length = " + msglen + " != " + len);
	    }
	    
	// Reached directly for a non-success code, or by fall-through from a bad length or short copy;
	// both give -3.
	default:
	    Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -3;
	}
    }
    
    /**
     * @param offset
     * @param len
     * @param rbuf
     * @return
     */
    public int readNvSram(int offset, int len, byte[] rbuf){
	String TAG = "ArqMisc.readNvSram";
	int    ret = 0;
	short  respond = 0;
	// Holds the two-byte BCD length prefix at the start of a successful reply.
	byte[] bcd = new byte[2];
	
	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
	
	// check args
	if ( rbuf == null || rbuf.length < len ){
	    if (rbuf == null){
		Log.e(TAG, "Bad args: rbuf == null.");
	    } else {
		Log.e(TAG, "Bad args: rbuf.length = " + rbuf.length + " < " + len);
	    }
	    return -2;
	}

	trans.setArqTimeOut();
	// offset and len go out BCD-encoded, with size arguments 4 and 2. The same size 2 is used for
	// the length prefix read back.
	trans.appendParameterDec2Bcd(offset, 4);
	trans.appendParameterDec2Bcd(len, 2);
	
	ret = sendRecvMessage( CMD_TYPE_MISC, CMD_READ_NVSRAM, trans );
	if (ret < 0){
	    Log.e(TAG, "IO Error!");
	    return -1;
	}
	
	// check respond code
	respond = trans.getFrameRespond();
	switch (respond){
	case MISC_SUCCESS:
	    // The first two data bytes are decoded as the returned length. The payload is then copied
	    // into rbuf using bcd.length as the position argument, matching the prefix size.
	    ret = trans.getFrameData(bcd, 0, bcd.length);
	    if (ret == 2){
		int msgLen = (int)ArqConverts.bcd2Dec(bcd, bcd.length);
		ret = trans.getFrameData(rbuf, bcd.length, msgLen);
		if (ret == msgLen){
		    // Returns the module's count, which can differ from the requested len.
		    return msgLen;
		}
	    }
	    Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -4;
	    
	// A read the module reports as failed gives -3. Malformed successful replies and unknown codes
	// give -4.
	case MISC_NVSRAM_READ_FAILED:
	    Log.e(TAG, "Read nvsram failed.");
	    return -3;
	    
	default:
	    Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -4;
	}
    }
    
    /**
     * @param offset
     * @param len
     * @param wbuf
     * @return
     */
    public int writeNvSram(int offset, int len, byte[] wbuf){
	String TAG = "ArqMisc.writeNvSram";
	int    ret = 0;
	int    msgLen = 0;
	short  respond = 0;
	byte[] bcd = new byte[2];
	
	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
	
	// check args
	if ( wbuf == null || wbuf.length < len ){
	    if (wbuf == null){
		Log.e(TAG, "Bad args: wbuf == null.");
	    } else {
		Log.e(TAG, "Bad args: wbuf.length = " + wbuf.length + " < " + len);
	    }
	    return -2;
	}

	trans.setArqTimeOut();
	trans.appendParameterDec2Bcd(offset, 4);
	trans.appendParameterDec2Bcd(len, 2);
	// The payload is the first len bytes of wbuf, sent after the BCD offset and length.
	trans.appendParameter(wbuf, len);
	
	ret = sendRecvMessage( CMD_TYPE_MISC, CMD_WRITE_NVSRAM, trans );
	if (ret < 0){
	    Log.e(TAG, "IO Error!");
	    return -1;
	}
	
	// check respond code
	respond = trans.getFrameRespond();
	switch (respond){
	case MISC_SUCCESS:
	    // A successful reply carries a two-byte BCD count, which is returned as is.
	    ret = trans.getFrameData(bcd, 0, bcd.length);
	    if (ret == 2){
		msgLen = (int)ArqConverts.bcd2Dec(bcd, bcd.length);
		return msgLen;
	    }
	    Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -4;
	    
	// Returns -3 when the module reports a write failure and -4 for anything else.
	case MISC_NVSRAM_WRITE_FAILED:
	    Log.e(TAG, "Write nvsram failed.");
	    return -3;
	    
	default:
	    Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -4;
	}
    }

    /**
     * Get system message set by setSystemInfo(key, value).
     * 
     * @param index: value (at least 1) to read the same value as the parameter in 
     *              setSystemInfo(key, value) does.
     * @param rbuf: date read from system
     * @return returned date length.
     */
    public int getSystemInfo(int index, byte[] rbuf){
	String TAG = "ArqMisc.getSystemMsg";
	int    ret = 0;
	int    msgLen = 0;
	short  respond = 0;
	// Receives the one-byte length prefix of the reply.
	byte[] num = new byte[1];
	
	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
	
	// check args
	if ( rbuf == null || index < 1 ){
	    Log.e(TAG, "Bad args: rbuf == null or index = " + index);
	    return -2;
	}

	trans.setArqTimeOut();
	// index is truncated to one byte, so 257 is sent as 1.
	trans.appendParameter( (byte) index );
	
	ret = sendRecvMessage( CMD_TYPE_MISC, CMD_GET_SYSTEM_MSG, trans );
	if (ret < 0){
	    Log.e(TAG, "IO Error!");
	    return -1;
	}
	
	// check respond code
	respond = trans.getFrameRespond();
	switch (respond){
	case MISC_SUCCESS:
	    ret = trans.getFrameData(num, 0, num.length);
	    if (ret == num.length){
		// Masking reads the prefix as unsigned, so 0xC8 gives 200 rather than -56.
		msgLen = 0xFF & num[0];
		ret = trans.getFrameData(rbuf, num.length, msgLen);
		if (ret == msgLen){
		    return msgLen;
		}
	    }
	    Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -4;
	    
	// Returns -3 when the module reports a parameter type error.
	case MISC_SYSPARA_TYPE_ERROR:
	    Log.e(TAG, "parameter type error.");
	    return -3;
	    
	default:
	    Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -4;
	}
    }
    
    /**
     * Set a system message readable by getSystemInfo(index, rbuf).
     * @param key at least 1
     * @param value
     * @return
     */
    public int setSystemInfo(int key, int value){
	String TAG = "ArqMisc.setSystemMsg";
	int    ret = 0;
	short  respond = 0;
	
	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
	
	if (key < 1){
	    Log.e(TAG, "Bad args: key = " + key);
	    return -2;
	}
	
	trans.setArqTimeOut();
	// key and value are each truncated to one byte; a value of 300 is sent as 44.
	trans.appendParameter( (byte) key );
	trans.appendParameter( (byte) value );
	
	ret = sendRecvMessage( CMD_TYPE_MISC, CMD_SET_SYSTEM_MSG, trans );
	if (ret < 0){
	    Log.e(TAG, "IO Error!");
	    return -1;
	}
	
	respond = trans.getFrameRespond();
	switch (respond){
	case MISC_SUCCESS:
	    // Returns 0 on success, -3 for a parameter type error and -4 for other codes.
	    return 0;
	    
	case MISC_SYSPARA_TYPE_ERROR:
	    Log.e(TAG, "parameter type error.");
	    return -3;
	    
	default:
	    Log.e(TAG, "unknown error: respond = " + respond);
	    return -4;
	}
    }
    
    /**
     * 进入系统命令模式
     * @return
     */
    public int enterCmdMode(){
	String TAG = "ArqMisc.setSystemMsg";
	int    ret = 0;
	short  respond = 0;
	
	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
	
	trans.setArqTimeOut(60000 * 10);	// 超时时长设置为10分钟
	
	ret = sendRecvMessage( CMD_TYPE_MISC, CMD_ENTER_SYS_CMD, trans );
	if (ret < 0){
	    Log.e(TAG, "IO Error!");
	    return -1;
	}
	
	respond = trans.getFrameRespond();
	// Unlike the other methods, -2 here means a non-success respond code, not bad arguments.
	switch (respond){
	case MISC_SUCCESS:
	    return 0;
	    
	default:
	    Log.e(TAG, "unknown error: respond = " + respond);
	    return -2;
	}
    }
    
    /**
     * 获取IC的固件版本号
     * @param ver 存放读取到的版本号
     * @return 成功: 读取到的版本号长度
     *         失败: 负值
     */
    public int getRdpVer(byte[] ver){
    	String TAG = "ArqMisc.setSystemMsg";
    	int    ret = 0;
    	short  respond = 0;
    	
    	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
    	
    	trans.setArqTimeOut();
    	
    	ret = sendRecvMessage( CMD_TYPE_MISC, CMD_GET_RDP_VER, trans );
    	if (ret < 0){
    	    Log.e(TAG, "IO Error!");
    	    return -1;
    	}
    	
    	respond = trans.getFrameRespond();
    	switch (respond){
    	case MISC_SUCCESS:
    	    byte[] len = new byte[1];
    	    // The return value of this read is not checked; len[0] starts at 0 because new arrays
    	    // are zero-filled.
    	    trans.getFrameData(len, 0, 1);
    	    
    	    // The version is copied after the one-byte length prefix. The length is masked to
    	    // unsigned, so 0x10 gives 16.
    	    if ((ver != null) && (trans.getFrameData(ver, 1, len[0] & 0xFF) == (len[0] & 0xFF))){
    	        return len[0] & 0xFF;
    	    }
    	    // A null ver or a short copy gives -3; a non-success respond code gives -2.
    	    Log.e(TAG, "Got no version of " + (len[0] & 0xFF) + " bytes for ver.");
    	    return -3;
    	    
    	default:
    	    Log.e(TAG, "unknown error: respond = " + respond);
    	    return -2;
    	}
    }
    
    /**
     * <b>无需通过权限认证的通讯测试命令，用于检测与服务器天线是否处在可通讯范围内，检测天线通讯是否正常。</b>
     * @param timeout
     * @return 0 if sending an echo request withOut permission succeeds and a respond is received,
     * -1 on IO error.
     */
    public int echoWithOutPermission(int timeout){
    	String TAG = "ArqMisc.echoWithOutPermission";
    	int    ret = 0;
    	short  respond = 0;

    	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
    	
    	// Unlike the misc commands, the timeout comes from the caller.
    	trans.setArqTimeOut(timeout);
    	
    	ret = sendRecvMessage( CMD_TYPE_ECHO, CMD_ID_ECHO, trans );
    	if (ret < 0){
    		Log.e(TAG, "IO Error! ret = " + ret);
    		return -1;
    	}
    	
    	// The respond code is never read, so any reply that completes without an IO error counts
    	// as success.
    	return 0;
    }
}
