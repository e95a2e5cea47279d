/*
 * Manages EMV settings held by a remote service: the config block, AID entries, CAPK entries, a
 * certificate blacklist and a card-number blacklist. Each public method checks its arguments and
 * builds request parameters in a new ArqSimpleTransceiver. It then calls the inherited
 * sendRecvMessage with command type CMD_TYPE_EMV_FILE and one subcommand, and reads the response
 * code back from that same transceiver. Every method returns 0 on success, -1 when the exchange
 * itself fails and -2 for rejected arguments, with other negative values per method. The get-all
 * methods copy the returned frame data into a 1024-byte buffer and hand it to the caller's list
 * object to parse.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;

/**
 * Extends ArqServerFunction for its sendRecvMessage transport; the class keeps no fields of its
 * own beyond the static command and response constants, so calls share no state here.
 */
public class ArqEmvFile extends ArqServerFunction {
	
	/**
	 * Command type byte sent with every request in this class; each method pairs it with one of
	 * the subcommand bytes below.
	 */
	private static final byte  CMD_TYPE_EMV_FILE = (byte)(0xe1);
	
	/**
	 * Subcommand bytes, each used by exactly one public method as the second argument to
	 * sendRecvMessage.
	 */
	private static final byte  CMD_EMV_CONFIG_SET = (byte)(0x01);
	private static final byte  CMD_EMV_CONFIG_GET = (byte)(0x02);
	private static final byte  CMD_EMV_AID_UPDATE = (byte)(0x03);
	private static final byte  CMD_EMV_AID_DEL = (byte)(0x04);
	private static final byte  CMD_EMV_AID_GET_ALL = (byte)(0x05);
	private static final byte  CMD_EMV_CAPK_UPDATE = (byte)(0x06);
	private static final byte  CMD_EMV_CAPK_OPER = (byte)(0x07);
	private static final byte  CMD_EMV_CAPK_GET_ALL = (byte)(0x08);
	private static final byte  CMD_EMV_CERTBLK_UPDATE = (byte)(0x09);
	private static final byte  CMD_EMV_CERTBLK_OPER = (byte)(0x0a);
	private static final byte  CMD_EMV_CERTBLK_GET_ALL = (byte)(0x0b);
	private static final byte  CMD_EMV_CARDBLK_UPDATE = (byte)(0x0c);
	private static final byte  CMD_EMV_CARDBLK_OPER = (byte)(0x0d);
	private static final byte  CMD_EMV_CARDBLK_GET_ALL = (byte)(0x0e);
	
	/**
	 * Response codes read with getFrameRespond. Only EMV_FILE_SUCCESS yields 0, and the mapping of
	 * the others is per method: a CAPK parse failure gives -5 from emvCapkUpdate but falls to the
	 * catch-all -7 in emvAidUpdate.
	 */
	private static final short  EMV_FILE_SUCCESS  = (short)0x0;
	private static final short  EMV_LIB_LOAD_FAIL = (short)0xe101;// library has not been loaded
	private static final short  EMV_FILE_OPER_FAIL = (short)0xe102;//  operator type error
	private static final short  EMV_FILE_AID_PARSE_FAIL = (short)0xe103;//  AID parameters fail
	private static final short  EMV_FILE_AID_MUST_ELEM_MISS = (short)0xe104;//  AID must elements missed
	private static final short  EMV_FILE_CAPK_PARSE_FAIL = (short)0xe105;//  CAPK parameters fail
	
	//
	// Oper type of EMV CAPK
	//
	public enum CapkOper implements Serializable
	{
		/**
		 * emvCapkOper maps these, in declaration order, to the operation bytes 0x01, 0x04, 0x08,
		 * 0x20 and 0x40; CLEAR sends neither RID nor index, and DEL_ALL_RID sends a RID but no
		 * index.
		 */
		DELETE,
		DIS_ENABLE,
		ENABLE,
		CLEAR,
		DEL_ALL_RID
	}
	
	//
	// Remove operator type
	//
	public enum RemoveOper implements Serializable
	{
		/**
		 * Delete targets one entry named by the caller and Clear drops all entries of that kind;
		 * the byte sent for Clear is 0x08 in emvAidOper but 0x20 in emvCertBlkDel and
		 * emvCardBlkDel.
		 */
		Delete,
		Clear
	}
	
	/**
	 * Both arguments go straight to ArqServerFunction, which supplies the sendRecvMessage call
	 * used by every method here.
	 */
	public ArqEmvFile(Context ctx, ArqService paraArqs) {
		super(ctx, paraArqs);
	}
	
	/******************************************************************
	* Function: 	 emvConfigSet
	* Description:   Set EMV config params
	* Parameter: 	 [IN] EmvConfig config
	* Return Value:  <0         -- err
	*                 0         -- setting ok.
	*
	******************************************************************/
	public int emvConfigSet(EmvConfig config)
	{
		String TAG = "ArqEmvFile.emvConfigSet";
		int ret = 0;
		short respond = 0;
		// The transceiver carries the request parameters in and, after sendRecvMessage, the
		// response code and any response data out, so it is read only after the exchange.
		ArqSimpleTransceiver inTrans = new ArqSimpleTransceiver();
		
		// A null config is rejected with -2 before anything is sent.
		if(config == null)
		{
			Log.e(TAG, "Bad args: config is NULL ");
			return -2;
		}
		
		inTrans.setArqTimeOut();
		
		// config writes itself into this 1024-byte buffer from offset 0 and returns the byte
		// count, and only that many bytes become the request body.
		byte []configBuf = new byte[1024];
		int inBufLen = config.outEmvConfig(configBuf, 0);
		inTrans.appendParameter(configBuf, inBufLen);
		
		ret = sendRecvMessage(CMD_TYPE_EMV_FILE, CMD_EMV_CONFIG_SET, inTrans);
		
		// A negative result from sendRecvMessage is reported as -1 without reading a response
		// code, since no valid response frame can be assumed.
		if(ret < 0)
		{
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = inTrans.getFrameRespond();

		// Success gives 0, library not loaded -3, operation error -4, and any other code -5 with
		// the raw code logged.
		if(respond == EMV_FILE_SUCCESS)
		{
			return 0;
		}
		else if(respond == EMV_LIB_LOAD_FAIL) 
		{
			return -3; 
		}
		else if(respond == EMV_FILE_OPER_FAIL) 
		{
			return -4; 
		}
		else
		{
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5; 
		}
	}
	
	/******************************************************************
	* Function: 	 emvConfigGet
	* Description:   Get EMV config params that just be set
	* Parameter: 	 [OUT] EmvConfig config
	* Return Value:  <0         -- err
	*                 0         -- get ok.
	******************************************************************/
	public int emvConfigGet(EmvConfig config)
	{
		String TAG = "ArqEmvFile.emvConfigGet";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver inTrans = new ArqSimpleTransceiver();
		
		if(config == null)
		{
			Log.e(TAG, "Bad args: config is NULL ");
			return -2;
		}
		
		inTrans.setArqTimeOut();

		// No parameters are appended, so the request is the subcommand alone.
		ret = sendRecvMessage(CMD_TYPE_EMV_FILE, CMD_EMV_CONFIG_GET, inTrans);
		
		if(ret < 0)
		{
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = inTrans.getFrameRespond();

		if(respond == EMV_FILE_SUCCESS)
		{
			// The frame data, of the length the transceiver reports, is copied into a 1024-byte
			// buffer that config then parses from offset 0. config is filled only on success, so
			// after any negative return it keeps its earlier contents.
			byte []dataBuf = new byte[1024];
			int inBufLen = inTrans.getFrameDataLen();
			inTrans.getFrameData(dataBuf, 0, inBufLen);
			
			config.inEmvConfig(dataBuf, 0);
			
			return 0;
		}
		else if(respond == EMV_LIB_LOAD_FAIL) 
		{
			return -3; 
		}
		else if(respond == EMV_FILE_OPER_FAIL) 
		{
			return -4; 
		}
		else
		{
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5; 
		}
	}
	
	/******************************************************************
	* Function: 	 emvAidUpdate
	* Description:   Modify or add EMV AID params
	* Parameter: 	 [IN]  inAid  -- to write AID
	*                [IN]  inLen  -- length of inAid
	* Return Value:  <0         -- err
	*                 0         -- update ok.
	******************************************************************/
	public int emvAidUpdate(byte []inAid, int inLen)
	{
		String TAG = "ArqEmvFile.emvAidUpdate";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver inTrans = new ArqSimpleTransceiver();
		
		// Accepts inLen from 0 up to inAid.length, so a larger buffer can be passed with only its
		// first part sent: a 300-byte array with inLen 120 passes 120 to appendParameter.
		if(inLen < 0 || inAid.length < inLen )
		{
			if(inLen < 0){
				Log.e(TAG, "Bad args: inLen err.");
			}
			else {
				Log.e(TAG, "Bad args: inBuf.length = " + inAid.length + "; inLen = " + inLen);
			}
			return -2;
		}
		
		inTrans.setArqTimeOut();
		
		// The AID record goes out unchanged; the device parses it and reports a parse failure and
		// missing mandatory elements as separate codes.
		inTrans.appendParameter(inAid, inLen);

		ret = sendRecvMessage(CMD_TYPE_EMV_FILE, CMD_EMV_AID_UPDATE, inTrans);
		if(ret < 0)
		{
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = inTrans.getFrameRespond();

		// Adds two AID-specific codes, parse failure -5 and missing mandatory elements -6, which
		// pushes the catch-all for unknown codes to -7.
		if(respond == EMV_FILE_SUCCESS)
		{
			return 0;
		}
		else if(respond == EMV_LIB_LOAD_FAIL) 
		{
			return -3; 
		}
		else if(respond == EMV_FILE_OPER_FAIL) 
		{
			return -4; 
		}
		else if(respond == EMV_FILE_AID_PARSE_FAIL) 
		{
			return -5; 
		}
		else if(respond == EMV_FILE_AID_MUST_ELEM_MISS) 
		{
			return -6; 
		}
		else
		{
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -7; 
		}
	}
	
	/******************************************************************
	* Function: 	 emvAidOper
	* Description:   Delete EMV AID params
	* Parameter:     RemoveOper oper, String aidStr
	* Return Value:  <0         -- err
	*                 0         -- delete ok.
	******************************************************************/
	/*
	 * RemoveOper：Clear, aidStr: "" 或 null
	 * Delete: 删除指定单个aidStr; aid长度为每个字节两个字节，最多可设置16个字节长aid
	 */
	public int emvAidOper(RemoveOper oper, String paraAidStr)
	{
		String TAG = "ArqEmvFile.emvAidOper";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver inTrans = new ArqSimpleTransceiver();
		
		if(oper == null)
		{
			Log.e(TAG, "Bad args: oper is null ");
			return -2;
		}
		
		// Delete maps to 0x01 and every other value to 0x08; the later branches test operLocal
		// rather than oper.
		int operLocal = 0;
		
		if(oper==RemoveOper.Delete){
			operLocal = 0x01;
		}
		else{
			operLocal = 0x08;
		}	

		// Only a single delete needs an AID: a non-empty string of even length up to 32
		// characters. For example, 14 characters pack into 7 bytes. For Clear the string is never
		// read, so null or empty is accepted.
		if(operLocal == 0x01)//delete single
		{
			if(paraAidStr == null)
			{
				Log.e(TAG, "Bad args: aid == null");
				return -2;
			}
			if(paraAidStr.length() == 0)
			{
				Log.e(TAG, "Bad args: aid.length() == 0");
				return -2;
			}
			if(paraAidStr.length() > 32)
			{
				Log.e(TAG, "Bad args: aid.length() > 32");
				return -2;
			}
			if(paraAidStr.length()%2 != 0)
			{
				Log.e(TAG, "Bad args: aid.length()%2 != 0");
				return -2;
			}
		}
		

		inTrans.setArqTimeOut();
		
		// The request starts with the operation byte; for a single delete it continues with a
		// length byte and the packed AID, while Clear sends this one byte only.
		inTrans.appendParameter((byte)operLocal);
	
		if(operLocal == 0x01)//delete single
		{
			// The length is already limited to 32, so the byte count fits in one byte, for
			// example 16 for 32 characters.
			inTrans.appendParameter((byte)(paraAidStr.length()/2));
			// The whole string is converted and half its character count is passed as the number
			// of bytes to send.
			inTrans.appendParameter(ArqConverts.hexStringToBytes(paraAidStr), paraAidStr.length()/2);
		}
		
		ret = sendRecvMessage(CMD_TYPE_EMV_FILE, CMD_EMV_AID_DEL, inTrans);
		if(ret < 0)
		{
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = inTrans.getFrameRespond();

		// Unknown codes give -5 here, as there are no AID-specific codes for deletion.
		if(respond == EMV_FILE_SUCCESS)
		{
			return 0;
		}
		else if(respond == EMV_LIB_LOAD_FAIL) 
		{
			return -3; 
		}
		else if(respond == EMV_FILE_OPER_FAIL) 
		{
			return -4; 
		}
		else
		{
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5; 
		}
	}
	
	/******************************************************************
	* Function: 	 emvAidGetAll
	* Description:   Get all EMV AID params
	* Parameter:     [OUT] AidList aidList -- to store read AIDs
	* Return Value:  <0         -- err
	*                 0         -- get ok.
	******************************************************************/
	public int emvAidGetAll(AidList aidList)
	{
		String TAG = "ArqEmvFile.emvAidGetAll";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver inTrans = new ArqSimpleTransceiver();
		
		if(aidList == null)
		{
			Log.e(TAG, "Bad args: AidList is NULL ");
			return -2;
		}
		
		inTrans.setArqTimeOut();

		// The whole AID table comes back in one response frame.
		ret = sendRecvMessage(CMD_TYPE_EMV_FILE, CMD_EMV_AID_GET_ALL, inTrans);
		
		if(ret < 0)
		{
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = inTrans.getFrameRespond();
		if(respond == EMV_FILE_SUCCESS)
		{
			// The frame data, up to the length the transceiver reports, goes into a 1024-byte
			// buffer; aidList parses it from offset 0 and is touched only on success.
			byte []dataBuf = new byte[1024];
			int inBufLen = inTrans.getFrameDataLen();
			inTrans.getFrameData(dataBuf, 0, inBufLen);
			
			aidList.setAidList(dataBuf, 0);
			
			return 0;
		}
		else if(respond == EMV_LIB_LOAD_FAIL) 
		{
			return -3; 
		}
		else if(respond == EMV_FILE_OPER_FAIL) 
		{
			return -4; 
		}
		else
		{
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5; 
		}
	}
	
	/******************************************************************
	* Function: 	 emvCapkUpdate
	* Description:   Modify or add EMV CAPK params
	* Parameter: 	 [IN]  inCapk  -- to write CAPKs
	*                [IN]  inLen   -- length of inCapk
	* Return Value:  <0         -- err
	*                 0         -- update ok.
	******************************************************************/
	public int emvCapkUpdate(byte []inCapk, int inLen)
	{
		String TAG = "ArqEmvFile.emvCapkUpdate";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver inTrans = new ArqSimpleTransceiver();
		
		// Same length rule as emvAidUpdate: inLen from 0 up to inCapk.length, passed unchanged to
		// appendParameter.
		if(inLen < 0 || inCapk.length < inLen )
		{
			if(inLen < 0){
				Log.e(TAG, "Bad args: inLen err.");
			}
			else {
				Log.e(TAG, "Bad args: inBuf.length = " + inCapk.length + "; inLen = " + inLen);
			}
			return -2;
		}
		
		inTrans.setArqTimeOut();
		
		inTrans.appendParameter(inCapk, inLen);

		ret = sendRecvMessage(CMD_TYPE_EMV_FILE, CMD_EMV_CAPK_UPDATE, inTrans);
		if(ret < 0)
		{
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = inTrans.getFrameRespond();

		// A CAPK parse failure maps to -5, which moves the catch-all for unknown codes to -6.
		if(respond == EMV_FILE_SUCCESS)
		{
			return 0;
		}
		else if(respond == EMV_LIB_LOAD_FAIL) 
		{
			return -3; 
		}
		else if(respond == EMV_FILE_OPER_FAIL) 
		{
			return -4; 
		}
		else if(respond == EMV_FILE_CAPK_PARSE_FAIL) 
		{
			return -5; 
		}
		else
		{
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -6; 
		}
	}
	
	/******************************************************************
	* Function: 	 emvCapkOper
	* Description:   Delete, disable or enable EMV CAPK <RID, index> params; clear all CAPK params
	* Parameter: 	 [IN] oper -- operator type
	*                [IN] Rid
	*                             For del : o< Rid.length == 10 />
	*                          || For clear: All CAPK;
	*                [IN] index -- for delete index.
	* Return Value:  <0         -- err
	*                 0         -- operator ok.
	******************************************************************/
	/*
	 * CapkOper oper: 
	 * DELETE: 指定Rid、index删除
	 * DIS_ENABLE: 指定Rid、index禁用
	 * ENABLE: 指定Rid、index启用
	 * CLEAR: 清除所有CAPK
	 * 指定Rid：Rid为10个字符,格式为A00xxxxxxx, Rid.length() == 10
	 */
	public int emvCapkOper(CapkOper oper, int index, String paraRidStr)
	{
		String TAG = "ArqEmvFile.emvCapkOper";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver inTrans = new ArqSimpleTransceiver();
		
		if(oper == null)
		{
			Log.e(TAG, "Bad args: oper err ");
			return -2;
		}
		
		// Each CapkOper value picks one operation byte; DEL_ALL_RID reaches the final else and
		// gets 0x40.
		int operLocal = 0;
		
		if(oper==CapkOper.DELETE){
			operLocal = 0x01;
		}
		else if(oper==CapkOper.DIS_ENABLE){
			operLocal = 0x04;
		}	
		else if(oper==CapkOper.ENABLE){
			operLocal = 0x08;
		}
		else if(oper==CapkOper.CLEAR){
			operLocal = 0x20;
		}
		else
		{
			operLocal = 0x40;
		}
		
		// Every operation except CLEAR needs a RID of exactly 10 characters.
		if(operLocal != 0x20)
		{
			if(paraRidStr == null)
			{
				Log.e(TAG, "Bad args: Rid == null");
				return -2;
			}
			
			if(paraRidStr.length() != 10)
			{
				Log.e(TAG, "Bad args: Rid.length != 10");
				return -2;
			}
		}

		inTrans.setArqTimeOut();
		
		inTrans.appendParameter((byte)operLocal);
		
		if(operLocal != 0x20){
			// Only the first 5 converted bytes are sent, which is what a 10-character RID packs
			// into.
			inTrans.appendParameter(ArqConverts.hexStringToBytes(paraRidStr), 5);
		}
		// The index byte follows the RID only for DELETE, DIS_ENABLE and ENABLE, so those send 7
		// bytes, DEL_ALL_RID sends 6 and CLEAR sends 1.
		if((operLocal != 0x20) && (operLocal != 0x40)){
			// The cast keeps only the low 8 bits of index, so 0x1F2 would be sent as 0xF2.
			inTrans.appendParameter((byte)index);
		}
		
		ret = sendRecvMessage(CMD_TYPE_EMV_FILE, CMD_EMV_CAPK_OPER, inTrans);

		if(ret < 0)
		{
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = inTrans.getFrameRespond();

		if(respond == EMV_FILE_SUCCESS)
		{
			return 0;
		}
		else if(respond == EMV_LIB_LOAD_FAIL) 
		{
			return -3; 
		}
		else if(respond == EMV_FILE_OPER_FAIL) 
		{
			return -4; 
		}
		else
		{
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5; 
		}
	}
	
	
	/******************************************************************
	* Function: 	 emvCapkGetAll
	* Description:   Get all EMV CAPK params
	* Parameter: 	 [OUT] CapkList -- to store read EMV CAPK parameters
	* Return Value:  <0         -- err
	*                 0         -- get ok.
	******************************************************************/
	public int emvCapkGetAll(CapkList capkList)
	{
		String TAG = "ArqEmvFile.emvCapkGetAll";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver inTrans = new ArqSimpleTransceiver();
		
		if(capkList == null)
		{
			Log.e(TAG, "Bad args: capkList is NULL ");
			return -2;
		}
		
		inTrans.setArqTimeOut();

		// No parameters are sent; the full CAPK table comes back in one frame.
		ret = sendRecvMessage(CMD_TYPE_EMV_FILE, CMD_EMV_CAPK_GET_ALL, inTrans);
		
		if(ret < 0)
		{
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = inTrans.getFrameRespond();
		if(respond == EMV_FILE_SUCCESS)
		{
			// capkList parses the copied frame data from offset 0 and is changed only on success.
			byte []dataBuf = new byte[1024];
			int inBufLen = inTrans.getFrameDataLen();
			inTrans.getFrameData(dataBuf, 0, inBufLen);
			
			capkList.setCapkList(dataBuf, 0);
			
			return 0;
		}
		else if(respond == EMV_LIB_LOAD_FAIL) 
		{
			return -3; 
		}
		else if(respond == EMV_FILE_OPER_FAIL) 
		{
			return -4; 
		}
		else
		{
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5; 
		}
	}
	
	/******************************************************************
	* Function: 	 emvCertBlkUpdate
	* Description:   Modify or add black-list state.
	* Parameter: 	 [IN] Rid
	*                [IN] sn
	*                [IN] index
	* Return Value:  <0         -- err
	*                 0         -- update ok.
	******************************************************************/
	/*
	 * 指定一条证书公钥黑名单,Rid为10个字符,格式为A00xxxxxxx, Rid.length() == 10
	 * index为公钥索引值2位，sn证书序列号6位， index,与sn的组合唯一， 
	 */
	public int emvCertBlkUpdate(String paraRidStr, int index, int sn)
	{
		String TAG = "ArqEmvFile.emvCertBlkUpdate";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver inTrans = new ArqSimpleTransceiver();
		
		// The RID is required and must be exactly 10 characters, the length that packs into the 5
		// bytes sent below.
		if(paraRidStr == null)
		{
			Log.e(TAG, "Bad args: Rid == null");
			return -2;
		}
		
		if(paraRidStr.length() != 10)
		{
			Log.e(TAG, "Bad args: Rid.length != 10");
			return -2;
		}

		inTrans.setArqTimeOut();
		
		// The request is 5 RID bytes, one index byte, then 3 bytes built from sn, 9 bytes in all,
		// with no operation byte in front.
		inTrans.appendParameter(ArqConverts.hexStringToBytes(paraRidStr), 5);
		inTrans.appendParameter((byte)index);
		
		// ArqConverts.dec2Bcd writes sn into this 3-byte buffer from offset 0.
		byte []snbuf = new byte[3];
		ArqConverts.dec2Bcd(sn, snbuf, 0, 3);
		inTrans.appendParameter(snbuf, 3);

		ret = sendRecvMessage(CMD_TYPE_EMV_FILE, CMD_EMV_CERTBLK_UPDATE, inTrans);
		if(ret < 0)
		{
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = inTrans.getFrameRespond();

		if(respond == EMV_FILE_SUCCESS)
		{
			return 0;
		}
		else if(respond == EMV_LIB_LOAD_FAIL) 
		{
			return -3; 
		}
		else if(respond == EMV_FILE_OPER_FAIL) 
		{
			return -4; 
		}
		else
		{
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5; 
		}
	}
	
	/******************************************************************
	* Function: 	 emvCertBlkDel
	* Description:   Delete black-list params 
	* Parameter: 	 [IN] oper -- operator type
	*                [IN] Rid   -- For del: o< Rid.length == 10 /> || For clear: <null />
	*                [IN] index -- For delete: index.
	*                [IN] sn    -- For delete: sn.
	* Return Value:  <0         -- err
	*                 0         -- operator ok.
	******************************************************************/
	/*
	 * oper: 
	 * Delete: 删除一条证书公钥黑名单, Rid, index， sn必须指定，不能为0或“”
	 * Clear: 清除所有证书公钥黑名单, Rid, index， sn被忽略
	 * index为公钥索引值2位，sn为证书序列号6位， index,与sn的组合唯一。
	 */
	public int emvCertBlkDel(RemoveOper oper, String paraRidStr, int index, int sn)
	{
		String TAG = "ArqEmvFile.emvCertBlkDel";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver inTrans = new ArqSimpleTransceiver();
		
		if(oper == null)
		{
			Log.e(TAG, "Bad args: oper is null ");
			return -2;
		}
		
		// Delete maps to 0x01 and Clear to 0x20; for Clear the RID, index and sn arguments are
		// never read, so they may hold anything.
		int operLocal = 0;
		
		if(oper==RemoveOper.Delete){
			operLocal = 0x01;
		}
		else{
			operLocal = 0x20;
		}
		
		if(operLocal ==0x01)//delete single
		{
			if(paraRidStr == null)
			{
				Log.e(TAG, "Bad args: Rid == null");
				return -2;
			}
			
			if(paraRidStr.length() != 10)
			{
				Log.e(TAG, "Bad args: Rid.length != 10");
				return -2;
			}
		}
		
		inTrans.setArqTimeOut();
		
		// A single delete sends 10 bytes: this operation byte, then the same 9-byte RID, index and
		// sn layout emvCertBlkUpdate sends. Clear sends only this byte.
		inTrans.appendParameter((byte)operLocal);
		
		if(operLocal == 0x01)//delete single
		{
			inTrans.appendParameter(ArqConverts.hexStringToBytes(paraRidStr), 5);
			
			inTrans.appendParameter((byte)index);
			
			byte []snbuf = new byte[3];
			ArqConverts.dec2Bcd(sn, snbuf, 0, 3);
			inTrans.appendParameter(snbuf, 3);
		}

		ret = sendRecvMessage(CMD_TYPE_EMV_FILE, CMD_EMV_CERTBLK_OPER, inTrans);
		
		if(ret < 0)
		{
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = inTrans.getFrameRespond();

		if(respond == EMV_FILE_SUCCESS)
		{
			return 0;
		}
		else if(respond == EMV_LIB_LOAD_FAIL) 
		{
			return -3; 
		}
		else if(respond == EMV_FILE_OPER_FAIL) 
		{
			return -4; 
		}
		else
		{
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5; 
		}
	}
	
	/******************************************************************
	* Function: 	 emvCertBlkGetAll
	* Description:   Get all black-list params
	* Parameter: 	 [OUT] CertBlkList -- to store read black-list parameters
	* Return Value:  <0         -- err
	*                 0         -- get ok.
	******************************************************************/
	public int emvCertBlkGetAll(CertBlkList certBlkList)
	{
		String TAG = "ArqEmvFile.emvCertBlkGetAll";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver inTrans = new ArqSimpleTransceiver();
		
		if(certBlkList == null)
		{
			Log.e(TAG, "Bad args: certBlkList is NULL ");
			return -2;
		}
		
		inTrans.setArqTimeOut();

		// No parameters are sent; the whole certificate blacklist comes back in one frame.
		ret = sendRecvMessage(CMD_TYPE_EMV_FILE, CMD_EMV_CERTBLK_GET_ALL, inTrans);
		
		if(ret < 0)
		{
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = inTrans.getFrameRespond();
		if(respond == EMV_FILE_SUCCESS)
		{
			// certBlkList parses the copied frame data from offset 0; after any failure it is left
			// untouched.
			byte []dataBuf = new byte[1024];
			int inBufLen = inTrans.getFrameDataLen();
			inTrans.getFrameData(dataBuf, 0, inBufLen);
			
			certBlkList.setCertBlkList(dataBuf, 0);
			
			return 0;
		}
		else if(respond == EMV_LIB_LOAD_FAIL) 
		{
			return -3; 
		}
		else if(respond == EMV_FILE_OPER_FAIL) 
		{
			return -4; 
		}
		else
		{
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5; 
		}
	}
	
	/******************************************************************
	* Function: 	 emvCardBlkUpdate
	* Description:   Modify or add black-list state.
	* Parameter: 	 [IN] cardNo: hex string, even length, at most 20
	* Return Value:  <0         -- err
	*                 0         -- update ok.
	******************************************************************/
	public int emvCardBlkUpdate(String cardNo)
	{
		String TAG = "ArqEmvFile.emvCardBlkUpdate";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver inTrans = new ArqSimpleTransceiver();
		
		// cardNo must be non-empty, even in length and at most 20 characters, so at most 10 packed
		// bytes are sent. A 16-character number, for example, becomes a length byte of 8 followed
		// by 8 data bytes.
		if(cardNo == null)
		{
			Log.e(TAG, "Bad args: cardNo == null");
			return -2;
		}
		if(cardNo.length() == 0)
		{
			Log.e(TAG, "Bad args: cardNo.length() == 0");
			return -2;
		}
		if(cardNo.length() > 20)
		{
			Log.e(TAG, "Bad args: cardNo.length() > 20");
			return -2;
		}
		if(cardNo.length()%2 != 0)
		{
			Log.e(TAG, "Bad args: cardNo.length()%2 != 0");
			return -2;
		}

		inTrans.setArqTimeOut();
		
		// The one-byte length is sent first, then the packed bytes.
		inTrans.appendParameter((byte)(cardNo.length()/2));
		inTrans.appendParameter(ArqConverts.hexStringToBytes(cardNo), cardNo.length()/2);

		// Unlike the delete call, this request has no operation byte; the length byte comes first.
		ret = sendRecvMessage(CMD_TYPE_EMV_FILE, CMD_EMV_CARDBLK_UPDATE, inTrans);
		if(ret < 0)
		{
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = inTrans.getFrameRespond();

		if(respond == EMV_FILE_SUCCESS)
		{
			return 0;
		}
		else if(respond == EMV_LIB_LOAD_FAIL) 
		{
			return -3; 
		}
		else if(respond == EMV_FILE_OPER_FAIL) 
		{
			return -4; 
		}
		else
		{
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5; 
		}
	}
	
	/******************************************************************
	* Function: 	 emvCardBlkDel
	* Description:   Delete black-list params 
	* Parameter: 	 [IN] oper
	*                [IN] cardNo     -- "" or null for clear.
	* Return Value:  <0         -- err
	*                 0         -- operator ok.
	******************************************************************/
	public int emvCardBlkDel(RemoveOper oper, String paraCardNo)
	{
		String TAG = "ArqEmvFile.emvCardBlkDel";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver inTrans = new ArqSimpleTransceiver();
		
		if(oper == null)
		{
			Log.e(TAG, "Bad args: oper == null");
			return -2;
		}
		
		// Delete maps to 0x01 and Clear to 0x20; the card number is checked and sent only for
		// Delete, so Clear accepts null or an empty string.
		int operLocal = 0;
		
		if(oper==RemoveOper.Delete){
			operLocal = 0x01;
		}
		else{
			operLocal = 0x20;
		}
		
		if(operLocal ==0x01)//delete single
		{
		 	if(paraCardNo == null)
		 	{
		 		Log.e(TAG, "Bad args: cardNo == null");
		 		return -2;
		 	}
		 	if(paraCardNo.length() == 0)
		 	{
		 		Log.e(TAG, "Bad args: cardNo.length() == 0");
		 		return -2;
		 	}
		 	if(paraCardNo.length() > 20)
		 	{
		 		Log.e(TAG, "Bad args: cardNo.length() > 20");
		 		return -2;
		 	}
		 	if(paraCardNo.length()%2 != 0)
		 	{
		 		Log.e(TAG, "Bad args: cardNo.length()%2 != 0");
		 		return -2;
		 	}
	 	}

		inTrans.setArqTimeOut();
		
		inTrans.appendParameter((byte)operLocal);
		
		if(operLocal == 0x01)//delete single
		{
			// After the operation byte comes the same length-prefixed layout as emvCardBlkUpdate,
			// so a 20-character number gives 1 + 1 + 10 = 12 bytes.
			inTrans.appendParameter((byte)(paraCardNo.length()/2));
			inTrans.appendParameter(ArqConverts.hexStringToBytes(paraCardNo), paraCardNo.length()/2);		 	
		}

		ret = sendRecvMessage(CMD_TYPE_EMV_FILE, CMD_EMV_CARDBLK_OPER, inTrans);
		
		if(ret < 0)
		{
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = inTrans.getFrameRespond();

		// Success gives 0, library not loaded -3, operation error -4 and any other code -5.
		if(respond == EMV_FILE_SUCCESS)
		{
			return 0;
		}
		else if(respond == EMV_LIB_LOAD_FAIL) 
		{
			return -3; 
		}
		else if(respond == EMV_FILE_OPER_FAIL) 
		{
			return -4; 
		}
		else
		{
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5; 
		}
	}
	
	/******************************************************************
	* Function: 	 emvCardBlkGetAll
	* Description:   Get all black-list params
	* Parameter: 	 [OUT] CardBlkList
	* Return Value:  <0         -- err
	*                 0         -- get ok.
	******************************************************************/
	public int emvCardBlkGetAll(CardBlkList cardBlkList)
	{
		String TAG = "ArqEmvFile.emvCertBlkGetAll";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver inTrans = new ArqSimpleTransceiver();
		
		if(cardBlkList == null)
		{
			Log.e(TAG, "Bad args: certBlkList is NULL ");
			return -2;
		}
		
		inTrans.setArqTimeOut();

		// No parameters are sent; the whole card blacklist comes back in one frame.
		ret = sendRecvMessage(CMD_TYPE_EMV_FILE, CMD_EMV_CARDBLK_GET_ALL, inTrans);
		
		if(ret < 0)
		{
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = inTrans.getFrameRespond();
		if(respond == EMV_FILE_SUCCESS)
		{
			// cardBlkList parses the copied frame data from offset 0 and is changed only when the
			// device reports success.
			byte []dataBuf = new byte[1024];
			int inBufLen = inTrans.getFrameDataLen();
			inTrans.getFrameData(dataBuf, 0, inBufLen);
			
			cardBlkList.setCardBlkList(dataBuf, 0);
			
			return 0;
		}
		else if(respond == EMV_LIB_LOAD_FAIL) 
		{
			return -3; 
		}
		else if(respond == EMV_FILE_OPER_FAIL) 
		{
			return -4; 
		}
		else
		{
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -5; 
		}
	}
}
