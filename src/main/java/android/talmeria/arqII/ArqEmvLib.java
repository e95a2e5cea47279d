/*
 * Drives an EMV card library on a connected terminal by sending framed commands, all of type 0xE0
 * except the abort frame, through the inherited sendMessage and sendRecvMessage calls. Each method
 * builds a fresh ArqSimpleTransceiver, appends its parameters, sends it, and maps an IO failure to
 * -1 and the frame's respond code to small negative results. When a listener is given, it is
 * registered for 0xE0 messages after a one-argument startEmv and after successful PIN or amount
 * notices. It is unregistered by abortEmv, stopEmv, the PIN-done and amount-done calls, and
 * getLogFmt. Every resp method starts its payload with a two-byte zero short before any arguments.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.nio.charset.Charset;

public class ArqEmvLib extends ArqServerFunction
{
	/**
	 * Command type byte carried by every frame this class sends except abortEmv's. Listener
	 * registration uses CMD_TYPE_EMVLIB & 0xFF, so the signed byte -32 becomes 224.
	 */
	private static final byte CMD_TYPE_EMVLIB = (byte)0xE0;	

	/**
	 * Sub-command bytes. All RSPD_ codes are sent with sendMessage, and no respond code is read
	 * for them. The CMD_ codes go through sendRecvMessage, except in the one-argument startEmv.
	 */
	private static final byte CMD_START_EMV = 0x01;
	private static final byte CMD_STOP_EMV = 0x02;
	private static final byte CMD_GET_EMV_DATA = 0x03;
	private static final byte RSPD_PWDN_NFC_NOTICE = 0x04;
	private static final byte RSPD_DISP_PROMPT_DIALOG = 0x05;
	private static final byte RSPD_CONFIRM_DIALOG = 0x06;
	private static final byte RSPD_SELECT_ACCOUNT_DIALOG = 0x07;
	private static final byte RSPD_BANK_REFER_DIALOG = 0x08;
	private static final byte RSPD_APPLIST_SELECT_DIALOG = 0x09;
	private static final byte RSPD_CREDENTIALS_CONFIRM_DIALOG = 0x0A;
	private static final byte RSPD_PIN_INPUT_NOTICE = 0x0B;
	private static final byte RSPD_PIN_NUMBER_NOTICE = 0x0C;
	private static final byte RSPD_PIN_INPUT_DONE_NOTICE = 0x0D;
	private static final byte CMD_REQUEST_PIN_INPUT_DONE = 0x0E;
	private static final byte RSPD_INPUT_MONEY_NOTICE = 0x0F;
	private static final byte CMD_REQUEST_INPUT_MONEY_DONE = 0x10;
	private static final byte RSPD_INPUT_MONEY_DONE_NOTICE = 0x11;
	private static final byte RSPD_INPUT_MONEY_VALUE_NOTICE = 0x12;
	private static final byte CMD_EMV_GET_LOG_FMT = 0x13;
	private static final byte CMD_EMV_GET_LOG_DATA = 0x14;

	/**
	 * Respond codes compared against transceiver.getFrameRespond(). EMVLIB_LOAD_FAILED maps to -3
	 * in startEmv and both log methods, and EMVLIB_GET_DATA_FAILED to -3 in getEmvData.
	 */
	private static final short EMVLIB_SUCCESS									= 0x0000;  /*!< 成功  */
	private static final short EMVLIB_LOAD_FAILED								= -8191; /*!< emv库初始化失败 */
	private static final short EMVLIB_GET_DATA_FAILED						= -8190; /*!< 取TLV数据失败  */
	private static final short EMVLIB_COMMON_GET_LOG_FMT_FAIL		= -8189;
	private static final short EMVLIB_COMMON_GET_LOG_NULL				= -8188;
	private static final short EMVLIB_COMMON_GET_LOG_RECROD_FAIL= -8187;
	
	//接收数据回调函接口
	private ArqReceiverListener mListener;

	
    /**
     * 账户选择的方式
     */
    public static enum AccountSelRes implements Serializable {
        /**
         * Sent by respAccountSelect as its ordinal byte, so declaration order is the wire value:
         * CANCEL 0, Default 1, Savings 2, Cheque_Debit 3, Credit 4. Reordering the constants
         * changes what the terminal receives.
         */
        CANCEL, /**< 取消 */ 
        Default, /**< 默认 */ 
        Savings, /**< 储蓄 */ 
        Cheque_Debit,
        Credit, /**< 信用 */
    };

    /**
     * 确认方式
     */
    public static enum ConfirmRes implements Serializable {
        /**
         * Ordinal is sent by respConfirmDialog, respCredentialsConfirm and reqInputAmountDone,
         * giving ESC 0, ENTER 1, BACKSPACE 2. reqPinInputDone ignores the ordinal and maps ENTER
         * to 0 and ESC to 1 itself.
         */
        ESC, /**< 取消	 */ 
        ENTER, /**< 确认 */  
        BACKSPACE,
    };

				
    /**
     * 发卡行返回
     */
    public static enum IssReqRes implements Serializable {
        /**
         * Sent as its ordinal byte by respReferBank: CANCEL 0, ACCEPT 1, DENIAL 2.
         */
        CANCEL, /**< 取消	 */ 
        ACCEPT, /**< 确认 */  
        DENIAL,
    };

    /**
     * 交易结果
     */
    public static enum TransRes implements Serializable {
        /**
         * Sent by stopEmv as the second parameter byte: TRAN_OTHER 0, TRAN_ACCEPT 1.
         */
        TRAN_OTHER, /**< 其它	 */ 
        TRAN_ACCEPT, /**< 接受 */  
    };
	
	/**
	 * The listener given here is what every register and unregister call in this class acts on.
	 */
	public ArqEmvLib(Context context, ArqService arqService, ArqReceiverListener lstn)
	{
		super(context, arqService);
		mListener = lstn;
	}
	
	/**
	 * Without a listener mListener stays null, so registerAll, registerInputAmt, registerInputPin
	 * and unRegisterAll all return at once.
	 */
	public ArqEmvLib(Context context, ArqService arqService)
	{
		super(context, arqService);
	}
	
	/**
	 * Registers the listener for every message of type 0xE0. registerInputAmt and registerInputPin
	 * below make the same call.
	 */
	private void registerAll()
	{
		if(null == mListener) return;
		//EMV模块的全部消息回调注册开启
		registerListener(mListener, CMD_TYPE_EMVLIB & 0xFF);
	}
	
	private void registerInputAmt()
	{
		if(null == mListener) return;
		registerListener(mListener, CMD_TYPE_EMVLIB & 0xFF);
	}
	
	private void registerInputPin()
	{
		if(null == mListener) return;
		registerListener(mListener, CMD_TYPE_EMVLIB & 0xFF);
	}
	
	/**
	 * Public so callers can stop callbacks themselves. A null listener makes this a no-op.
	 */
	public void unRegisterAll(){
		if(null == mListener) return;
		//EMV模块的全部消息回调注册取消
		unregisterListener(mListener);
	}

    /*!
    \brief 开始EMV,并设置参数
    \param[in]  emvTrans emvTrans The  Qpbocinfo struct
    \retval     -1 error
    \retval     0 success
    */	
	public int startEmv(EmvParam emvTrans)
	{
		final String TAG = "startEmv";
		int ioRet = 0;
		// The parameters are serialized into this buffer from offset 0, and outEmvParam returns
		// how many bytes to append.
		byte[] outBuff = new byte[1024];
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		if (null == emvTrans)
		{
			Log.e(TAG, "Bad args: emvTrans == null.");
			return -2;
		}
		
		int dataLen = emvTrans.outEmvParam(outBuff, 0);
		
		transceiver.appendParameter(outBuff, dataLen);
		
	    // This overload only sends and waits for no reply frame. The listener is registered below
	    // only when the send did not fail.
	    ioRet = sendMessage(CMD_TYPE_EMVLIB, CMD_START_EMV, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    registerAll();

	    // Results: 0 on success, -3 when the library failed to load, -4 for any other respond
	    // code, -2 for a null argument, -1 on IO error.
	    short respond = transceiver.getFrameRespond();
	    
	    if(EMVLIB_SUCCESS == respond)
	    {
	    	return 0;
	    }
	    else if (EMVLIB_LOAD_FAILED == respond)
	    {
	    	return -3;
	    }
        else
        {
        	return -4;
        }
	}
	
    /*!
    \brief 开始EMV,并设置参数
    \param[in]  emvTrans emvTrans The  Qpbocinfo struct
    \param[out] emvRet EMV执行结果
    \retval     -1 error
    \retval     0 success
    */	
	public int startEmv(EmvParam emvTrans, EmvReturn emvRet)
	{
		final String TAG = "startEmv";
		int ioRet = 0;
		byte[] outBuff = new byte[1024];
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		if (null == emvTrans)
		{
			Log.e(TAG, "Bad args: emvTrans == null.");
			return -2;
		}
		// A 120 * 1000 = 120000 ms timeout, since this overload blocks in sendRecvMessage until
		// the reply comes back.
		transceiver.setArqTimeOut(120 * 1000);
		int dataLen = emvTrans.outEmvParam(outBuff, 0);
		
		transceiver.appendParameter(outBuff, dataLen);
		
	    ioRet = sendRecvMessage(CMD_TYPE_EMVLIB, CMD_START_EMV, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    //读取构造EmvReturn 
	    //get respond
	    short respond = transceiver.getFrameRespond();
	    
	    if(EMVLIB_SUCCESS == respond)
	    {
	    	//拼合一个循环结构输出
	    	int len = transceiver.getFrameDataLen();
	    	// The frame data is read from offset 0 into outBuff, so a reply longer than 1024 bytes
	    	// cannot fit.
	    	dataLen = transceiver.getFrameData(outBuff, 0, len);
	    	if(dataLen == len)
	    	{
	    		// The payload is shifted right by two bytes, with bytes 0 and 1 zeroed, before
	    		// inEmvReturn parses from offset 0. For example, 10 data bytes give a 12-byte
	    		// retBuf.
	    		byte[] retBuf = new byte[dataLen + 2];
	    		retBuf[0] = 0; retBuf[1] = 0;
	    		System.arraycopy(outBuff, 0, retBuf, 2, dataLen);
	    		emvRet.inEmvReturn(retBuf, 0);
	    		return 0;
	    	}
	    	
	    }
	    else if (EMVLIB_LOAD_FAILED == respond)
	    {
	    	return -3;
	    }
        else
        {
        	return -4;
        }
	    // Reached only on a success code whose frame data came back shorter than the reported
	    // length.
	    return -4;
	}
	
    /*!
    \brief 中止EMV
    */	
	public int abortEmv()
	{
		final String TAG = "abortEmv";
		int ioRet = 0;
		byte[] outBuff = new byte[1024];
		// Unregistering before the send stops 0xE0 callbacks even when the abort frame fails to go
		// out.
		this.unRegisterAll();
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();
		
	    // The abort is an empty frame of type 0x00, command 0x00, not an EMV-library command.
	    ioRet = sendMessage((byte)0x00, (byte)0x00, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    return 0;
	}	
	
	public int stopEmv(EmvParam.TransMode cardType, TransRes result)
	{
		final String TAG = "stopEmv";
		int ioRet = 0;
		short respond = 0;
		// This runs before the argument check, so a call with null arguments still removes the
		// listener.
		this.unRegisterAll();
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		if((null == cardType) || (null == result))
		{
			Log.e(TAG, "Bad args: (cardType == null) || (result == null)");
			return -2;
		}

	    transceiver.setArqTimeOut();
	    // Payload is two bytes: the TransMode ordinal, then the TransRes ordinal.
	    transceiver.appendParameter((byte)cardType.ordinal());
	    transceiver.appendParameter((byte)result.ordinal());
	    ioRet = sendRecvMessage(CMD_TYPE_EMVLIB, CMD_STOP_EMV, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    respond = transceiver.getFrameRespond();
	    
	    // Any nonzero respond, including a load failure, gives -3 here.
	    if(EMVLIB_SUCCESS == respond)
	    {
	    	Log.e(TAG, "Stop emv Processing success.");
	    	return 0;
	    }
        else
        {
        	Log.e(TAG, "serious error: respond = " + respond + "; ioRet = " + ioRet);
        	return -3;
        }
	}

	/**
	\brief  获取多TLV条数据 EmvConvert.EMV_TAG_XX
	\param[in] int numOfTag 查询的tag数
	\param[in] int[] tagBuf 被查询的tag Buf
	\param[in] byte[] tlvBuf 输出的tlv数据
	\param[in] int ms 超时
	\retval  非负数 获取的数据字节数
	\retval  -1 error
	\retval  <=0 error
	*/	
	public int getEmvData(int numOfTag, int[]tagBuf, byte[] tlvBuf, int ms)
	{
		final String TAG = "getEmvData";
		int ioRet = 0;
		int msglen = 0;
		short respond = 0;
		byte[] data = new byte[2];
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		// A tagBuf shorter than numOfTag is rejected before any frame is built. A null tagBuf
		// instead forces the count to 0, so the request carries only the count byte.
		if ((null != tagBuf) && (tagBuf.length < numOfTag))
		{
			Log.e(TAG, "Bad args: tagBuf.length = " + tagBuf.length + " numOfTag = " + numOfTag);
			return -2;
		}
		
		if(null == tlvBuf)
		{
			Log.e(TAG, "Bad args: tlvBuf = null");
			return -2;
		}
		
		if (null == tagBuf)
		{
			Log.e(TAG, "Warn: tagBuf == null, set numOfTag to 0");
			numOfTag = 0;
		}
		
		transceiver.setArqTimeOut(ms);

		// The count goes out as one byte, so a numOfTag of 256 or more wraps. For example, 257 is
		// sent as 1 while the loop still appends 257 tags.
		transceiver.appendParameter((byte)numOfTag);
		
		for ( int i = 0 ; i < numOfTag; i++ )
		{
			// Each tag is sent big-endian in two bytes, using only its low 16 bits. For example,
			// 0x9F26 goes out as 0x9F then 0x26.
			transceiver.appendParameter((byte)((tagBuf[i] & 0xFF00) >> 8));
			transceiver.appendParameter((byte)(tagBuf[i] & 0x00FF));
		}
		
	    ioRet = sendRecvMessage(CMD_TYPE_EMVLIB, CMD_GET_EMV_DATA, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    respond = transceiver.getFrameRespond();
	    
	    if(EMVLIB_SUCCESS == respond)
	    {
	    	// The reply starts with a two-byte length decoded by bcd2Dec. The TLV bytes follow at
	    	// frame offset 2; the second argument of getFrameData is the frame offset, as the
	    	// consecutive 0, 1, 2 reads in getLogFmt show.
	    	ioRet = transceiver.getFrameData(data, 0, 2);
	    	if(ioRet == 2)
	    	{
	    		msglen = (int)ArqConverts.bcd2Dec(data, 2);
		    	// tlvBuf must hold the whole TLV block, or -2 is returned with nothing copied. A
		    	// zero length passes and returns 0.
		    	if(tlvBuf.length < msglen)
		    	{
		    		Log.e(TAG, "Bad args: tlvBuf.length < msglen");
		    		return -2;
		    	}
		    	ioRet = transceiver.getFrameData(tlvBuf, 2, msglen);
		    	if(ioRet == msglen){
		    		return msglen;
		    	}
	    	}
	    	else
	    	{
	    		Log.e(TAG, "Got 2-Bytes BCD failed.");
	    	}
	    }
	    else if (EMVLIB_GET_DATA_FAILED == respond)
	    {
	    	// Logged only at info level, because the library reporting missing data is treated as
	    	// an expected outcome that returns -3.
	    	Log.i(TAG, "get emv data failed.");
	    	return -3;
	    }
        else
        {
        	Log.e(TAG, "serious error: respond = " + respond + "; ioRet = " + ioRet);
        	return -4;
        }
	    // Reached on a success code when the length bytes or the TLV block came back short.
	    Log.e(TAG, "serious error: respond = " + respond + "; ioRet = " + ioRet);
	    return -4;
	}

    /*!
    \brief 响应IC读卡掉电,提示用户移走卡片
    */
    public int respNfcPwrDnNotice()
   	{
    	final String TAG = "respNfcPwrDnNotice";
		int ioRet = 0;
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();
		
		// The two-byte zero short is the entire payload of this notice.
		transceiver.appendParameter((short)0);
	    ioRet = sendMessage(CMD_TYPE_EMVLIB, RSPD_PWDN_NFC_NOTICE, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    return 0;
	}
   
    /*!
    \brief 响应弹出提示对话框
    */
    public int respDisplayPromptDialog()
   	{
    	final String TAG = "respDisplayPromptDialog";
		int ioRet = 0;
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();
		
		transceiver.appendParameter((short)0);
	    ioRet = sendMessage(CMD_TYPE_EMVLIB, RSPD_DISP_PROMPT_DIALOG, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    return 0;
	}
  
    /*!
    \brief 响应确认对话框    
    \param[in] confirm which button of the dialog pressed 
    */
    public int respConfirmDialog(ConfirmRes confirm)
    {
    	final String TAG = "respConfirmDialog";
		int ioRet = 0;
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		if(null == confirm)
		{
			Log.e(TAG, "Bad args: confirm = " + confirm);
			return -2;
		}
		transceiver.appendParameter((short)0);
		// Payload is the zero short, then the ConfirmRes ordinal byte.
		transceiver.appendParameter((byte)confirm.ordinal());
		
	    ioRet = sendMessage(CMD_TYPE_EMVLIB, RSPD_CONFIRM_DIALOG, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    return 0;
	}


    /*!
    \brief 响应操作员手工选择账号对话框
    \param[in] result which button of the dialog pressed
    */
    public int respAccountSelect(AccountSelRes result)
	{
		final String TAG = "respAccountSelectDialog";
		int ioRet = 0;
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		if(null == result)
		{
			Log.e(TAG, "Bad args: result = " + result);
			return -2;
		}
		transceiver.appendParameter((short)0);
		transceiver.appendParameter((byte)result.ordinal());
	    ioRet = sendMessage(CMD_TYPE_EMVLIB, RSPD_SELECT_ACCOUNT_DIALOG, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    return 0;
	}

    /*
    \brief 响应操作员手工转接发卡行对话框
    \param[in] result which button of the dialog pressed
    */
    public int respReferBank(IssReqRes result)
    {
    	final String TAG = "respReferBankDialog";
		int ioRet = 0;
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		if(null == result)
		{
			Log.e(TAG, "Bad args: result = " + result);
			return -2;
		}
		transceiver.appendParameter((short)0);
		transceiver.appendParameter((byte)result.ordinal());
	    ioRet = sendMessage(CMD_TYPE_EMVLIB, RSPD_BANK_REFER_DIALOG, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    return 0;
	}
    /**
    \brief 响应应用列表选择对话框
    \param[in] result 选中的应用序号 (0 - 255)
    */
    public int respAppListSelect(int result)
    {
    	final String TAG = "respAppListSelectDialog";
		int ioRet = 0;
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		// Limited to 0..255 because the index travels in one byte. For example, 200 is sent as the
		// bit pattern 0xC8.
		if(result < 0 || result > 255)
		{
			Log.e(TAG, "Bad args: result = " + result);
			return -2;
		}
		transceiver.appendParameter((short)0);
		transceiver.appendParameter((byte)result);
	    ioRet = sendMessage(CMD_TYPE_EMVLIB, RSPD_APPLIST_SELECT_DIALOG, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    return 0;
	}
    
    /*!
    \brief 响应持卡人证件确认对话框
    */
    public int respCredentialsConfirm(ConfirmRes result)
    {
    	final String TAG = "respCredentialsConfirmDialog";
		int ioRet = 0;
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		if(null == result)
		{
			Log.e(TAG, "Bad args: result = " + result);
			return -2;
		}
		transceiver.appendParameter((short)0);
		transceiver.appendParameter((byte)result.ordinal());
	    ioRet = sendMessage(CMD_TYPE_EMVLIB, RSPD_CREDENTIALS_CONFIRM_DIALOG, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    return 0;
	}
    
    /*!
    \brief 请求PIN输入提醒对话框
    \param[in] id PIN类型 
    \param[in] resv 保留
    */
    public int respPinInputNotice(int id, int resv)
    {
    	final String TAG = "respPinInputNotice";
		int ioRet = 0;
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		transceiver.appendParameter((short)0);
		// Sends id and resv as their low bytes, followed by a zero byte. That zero sits where the
		// other overloads put their text-length byte.
		transceiver.appendParameter((byte)(id & 0xFF));
		transceiver.appendParameter((byte)(resv & 0xFF));
		transceiver.appendParameter((byte)0);
		// This overload registers before sending and unregisters again if the send fails. The
		// other two overloads register only after a successful send.
		this.registerInputPin();
	    ioRet = sendMessage(CMD_TYPE_EMVLIB, RSPD_PIN_INPUT_NOTICE, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	this.unRegisterAll();
	    	return -1;
	    }
	    
	    return 0;
	}
    
    public int respPinInputNotice(int id, int state, String txt)
    {
    	final String TAG = "respPinInputNotice";
		int ioRet = 0;
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		transceiver.appendParameter((short)0);
		// The first byte is 0x90 + id, so id 2 sends 0x92; the byte[] overload always sends 0x80.
		transceiver.appendParameter((byte)(0x90 + id));
		transceiver.appendParameter((byte)(state & 0xFF));
		if(null != txt)
		{
			// The length is the byte count of the GBK text, the terminal's encoding. A length above
			// 255 wraps in the one-byte field.
			byte[] text = txt.getBytes(Charset.forName("GBK"));
			transceiver.appendParameter((byte)(text.length & 0xFF));
			transceiver.appendParameter(text, text.length);
		}
		else
		{
			// With no text, only a zero length byte follows the state byte.
			transceiver.appendParameter((byte)0);
		}
		ioRet = sendMessage(CMD_TYPE_EMVLIB, RSPD_PIN_INPUT_NOTICE, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    this.registerInputPin();
	    return 0;
	}
    
    public int respPinInputNotice(int state, byte[] txt)
    {
    	final String TAG = "respPinInputNotice";
		int ioRet = 0;
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		transceiver.appendParameter((short)0);
		transceiver.appendParameter((byte)0x80);
		transceiver.appendParameter((byte)(state & 0xFF));
		if(null != txt)
		{
			// The caller supplies text already encoded. Only txt.length & 0xFF is announced, so a
			// 256-byte array is announced as 0 while all 256 bytes are still appended.
			transceiver.appendParameter((byte)(txt.length & 0xFF));
			transceiver.appendParameter(txt, txt.length);
		}
		else
		{
			transceiver.appendParameter((byte)0);
		}
		ioRet = sendMessage(CMD_TYPE_EMVLIB, RSPD_PIN_INPUT_NOTICE, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    this.registerInputPin();
	    return 0;
	}
    /*
    \brief 请求PIN输入数量对话框
    */
    public int respNumOfPinNotice()
    {
    	final String TAG = "respNumOfPinNotice";
		int ioRet = 0;
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		transceiver.appendParameter((short)0);
	    ioRet = sendMessage(CMD_TYPE_EMVLIB, RSPD_PIN_NUMBER_NOTICE, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    return 0;
	}

    /**
    \brief 请求PIN输入完成 清掉密码框
     */
    public int respPinInputDoneNotice()
    {
    	final String TAG = "respPinInputDoneNotice";
		int ioRet = 0;
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();
		// The listener is removed before sending, whatever the send result.
		this.unRegisterAll();
		transceiver.appendParameter((short)0);
	    ioRet = sendMessage(CMD_TYPE_EMVLIB, RSPD_PIN_INPUT_DONE_NOTICE, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    return 0;
    }
    /*
    \brief 请求PIN输入完成
    */
    public int reqPinInputDone(ConfirmRes res)
    {
    	final String TAG = "reqPinInputDone";
		int ioRet = 0;
		short respond = 0;
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();
		// A short 200 ms wait for the terminal's respond code.
		transceiver.setArqTimeOut(200);
		// The byte is mapped explicitly instead of using the ordinal. A null res matches no
		// branch, so the frame goes out with no parameter.
		if(ConfirmRes.ENTER == res){
			transceiver.appendParameter((byte)0);
		}else if(ConfirmRes.ESC == res){
			transceiver.appendParameter((byte)1);
		}else if(ConfirmRes.BACKSPACE == res){
			transceiver.appendParameter((byte)2);
		}
		
	    ioRet = sendRecvMessage(CMD_TYPE_EMVLIB, CMD_REQUEST_PIN_INPUT_DONE, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    respond = transceiver.getFrameRespond();
	    
	    // Any nonzero respond code gives -2, and an IO failure gives -1.
	    if(EMVLIB_SUCCESS == respond)
	    {
	    	return 0;
	    }
        else
        {
        	Log.e(TAG, "serious error: respond = " + respond + "; ioRet = " + ioRet);
        	return -2;
        }
    }
    

    /**
    \brief 请求输入金额对话框
    */
    public int respInputAmountNotice()
    {
    	final String TAG = "respInputMoneyNotice";
		int ioRet = 0;
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		transceiver.appendParameter((short)0);
	    ioRet = sendMessage(CMD_TYPE_EMVLIB, RSPD_INPUT_MONEY_NOTICE, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    // Registers only after the notice was sent, so an IO failure leaves callbacks as they
	    // were.
	    this.registerInputAmt();
	    return 0;
	}
    
    /**
    \brief 请求输入金额界面完成
    */
    public int reqInputAmountDone(ConfirmRes result, double cash, double cashBack)
    {
    	final String TAG = "reqInputMoneyDone";
		int ioRet = 0;
		short respond = 0;
		byte[] bcdAmt = new byte[6];
		
		
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();
		// The listener is removed before the null check, so even a rejected call stops callbacks.
		this.unRegisterAll();
		if(null == result)
		{
			Log.e(TAG, "Bad args: result = " + result);
			return -2;
		}

		transceiver.setArqTimeOut();
		

		// Payload is the result ordinal byte, then two six-byte amounts.
		transceiver.appendParameter((byte)result.ordinal());
		// Amounts are converted to hundredths and rounded, so 12.34 becomes 1234. dec2Bcd then
		// packs that value into six bytes starting at index 0.
		long amt = Math.round(cash * 100);
		ArqConverts.dec2Bcd(amt, bcdAmt, 0, 6);
		transceiver.appendParameter(bcdAmt, 6);
		amt = Math.round(cashBack * 100);
		ArqConverts.dec2Bcd(amt, bcdAmt, 0, 6);
		transceiver.appendParameter(bcdAmt, 6);
		
	    ioRet = sendRecvMessage(CMD_TYPE_EMVLIB, CMD_REQUEST_INPUT_MONEY_DONE, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    respond = transceiver.getFrameRespond();
	    
	    // Any nonzero respond code gives -3.
	    if(EMVLIB_SUCCESS == respond)
	    {
	    	Log.e(TAG, "request Money input done success.");
	    	return 0;
	    }
        else
        {
        	Log.e(TAG, "serious error: respond = " + respond + "; ioRet = " + ioRet);
        	return -3;
        }
	}
    
    /**
    \brief 输入金额完成，取消显示输入金额对话框，提示用户处理。
    \param[in] cash 现金消费
    \param[in] cashBack 取现金
    */
    public int respInputAmountDoneNotice(double cash, double cashBack)
    {
    	final String TAG = "respInputMoneyDoneNotice";
		int ioRet = 0;
		
		byte[] bcdAmt = new byte[6];
		
		this.unRegisterAll();
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();
		
		// Payload is 14 bytes: the zero short, then the cash and cash-back amounts, each in
		// hundredths packed into six bytes by dec2Bcd.
		transceiver.appendParameter((short)0);
		
		
		long amt = Math.round(cash * 100);
		ArqConverts.dec2Bcd(amt, bcdAmt, 0, 6);
		transceiver.appendParameter(bcdAmt, 6);
		amt = Math.round(cashBack * 100);
		ArqConverts.dec2Bcd(amt, bcdAmt, 0, 6);
		transceiver.appendParameter(bcdAmt, 6);
		
	    ioRet = sendMessage(CMD_TYPE_EMVLIB, RSPD_INPUT_MONEY_DONE_NOTICE, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    return 0;
	}
    
    /**
    \brief 请求输入金额完成 取消显示输入金额对话框，成功提示用户处理。
     */
    public int respInputAmountValue()
    {
    	final String TAG = "respInputMoneyValue";
		int ioRet = 0;
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		// As in the other plain notices, the zero short is the whole payload.
		transceiver.appendParameter((short)0);
	    ioRet = sendMessage(CMD_TYPE_EMVLIB, RSPD_INPUT_MONEY_VALUE_NOTICE, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;
	    }
	    
	    return 0;
	}

    /**
    \brief 获取log格式信息
    \param[in] type  log名称类型
    \param[in] outLog  log信息的临时保存结构
    */
    public int getLogFmt(ArqEmvCommon.LogType type,  PbocLog outLog)
    {
    	final String TAG = "ArqEmvLiB.getLogFmt";
		int ioRet = 0;
		short respond = 0;

		// Fetching a log format ends EMV callbacks first, even if the arguments are then rejected.
		this.unRegisterAll();
		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		if((null == type)|| (null == outLog))
		{
			Log.e(TAG, "Bad args: type == null|| outLog == null");
			return -2;
		}
		transceiver.setArqTimeOut();
		// The request is one byte, the LogType ordinal.
		transceiver.appendParameter((byte)type.ordinal());
	    ioRet = sendRecvMessage(CMD_TYPE_EMVLIB, CMD_EMV_GET_LOG_FMT, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;	    	
	    }
	    
	    respond = transceiver.getFrameRespond();
	    if(EMVLIB_SUCCESS == respond)
	    {
	    	// Reply layout: byte 0 is the item count, byte 1 is the format length, and that many
	    	// format bytes follow from offset 2. The 256-byte buffer fits the largest one-byte
	    	// length, 255.
	    	byte[] itemNum = new byte[1];
	    	byte[] logLen = new byte[1];
	    	byte[] fmt = new byte[256];

	    	transceiver.getFrameData(itemNum, 0, 1);
	    	transceiver.getFrameData(logLen, 1, 1);
	    	transceiver.getFrameData(fmt, 2, (logLen[0] & 0xFF));
	    	// The current trans mode is read from outLog and passed back in unchanged. A nonzero
	    	// result from setLogFmt returns -2, the same code as bad arguments.
	    	if(0 == outLog.setLogFmt(type, outLog.getTransMode(), itemNum[0], fmt, (logLen[0] & 0xFF))) return 0;
	    	Log.e(TAG, "set log fmt err.");
	    	
	    	return -2;
	    }
	    else if (EMVLIB_LOAD_FAILED == respond)
	    {
	    	Log.e(TAG, "emv load fail.");
	    	return -3;
	    }
	    else if(EMVLIB_COMMON_GET_LOG_NULL == respond)
	    {
	    	Log.e(TAG, "log is null.");
	    	return -5;
	    }
	    else if (EMVLIB_COMMON_GET_LOG_FMT_FAIL == respond)
	    {
	    	Log.e(TAG, "get log fmt failed.");
	    	return -6;
	    }
        else
        {
        	Log.e(TAG, "other error: respond = " + respond + "; ioRet = " + ioRet);
        	return -7;
        }
	}
    
    /**
     \brief 获取log数据
     \param[in] index  log记录序号
     \param[in] outLog  log信息的临时保存结构
     */
    public int getLogData(int index, PbocLog outLog)
    {
    	final String TAG = "ArqEmvLiB.getLogData";
		int ioRet = 0;
		short respond = 0;

		final ArqSimpleTransceiver transceiver = new ArqSimpleTransceiver();

		if((null == outLog))
		{
			Log.e(TAG, "Bad args: mode == null || outLog == null");
			return -2;
		}

		transceiver.setArqTimeOut();
	    // The log type is taken from outLog, so the request depends on what outLog already holds.
	    transceiver.appendParameter((byte)outLog.getLogType().ordinal());
	    // The record index goes out as one byte, so 256 would be sent as 0.
	    transceiver.appendParameter((byte)index);
	    ioRet = sendRecvMessage(CMD_TYPE_EMVLIB, CMD_EMV_GET_LOG_DATA, transceiver);
	    
	    if(ioRet < 0)
	    {
	    	Log.e(TAG, "IO Error!");
	    	return -1;	    	
	    }
	    
	    respond = transceiver.getFrameRespond();
	    if(EMVLIB_SUCCESS == respond)
	    {
	    	byte[] logLen = new byte[1];
	    	byte[] data = new byte[256];

	    	// Reply layout: byte 0 is the record length, and that many data bytes follow from
	    	// offset 1, into a 256-byte buffer.
	    	transceiver.getFrameData(logLen, 0, 1);
	    	transceiver.getFrameData(data, 1, (logLen[0] & 0xFF));
	    	
	    	if(0 == outLog.setLogData(data, logLen[0])) return 0;
	    	
	    	Log.e(TAG, "set log data err.");
	    	return -2;
	    }
	    else if (EMVLIB_LOAD_FAILED == respond)
	    {
	    	Log.e(TAG, "emv load fail.");
	    	return -3;
	    }
	    else if (EMVLIB_COMMON_GET_LOG_RECROD_FAIL == respond)
	    {
	    	Log.e(TAG, "get log data failed.");
	    	return -5;
	    }
        else
        {
        	Log.e(TAG, "other error: respond = " + respond + "; ioRet = " + ioRet);
        	return -6;
        }
	}
    
}
