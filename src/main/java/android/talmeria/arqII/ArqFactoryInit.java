/*
 * Sends factory-initialisation requests to arqServer under one command type: a PED request, or
 * setting a master KEK from hex strings. Each method builds a fresh ArqSimpleTransceiver, sets its
 * timeout and appends any parameters. It then exchanges the transceiver through the inherited
 * sendRecvMessage and validates the reply with check83TypeRespond. Finally it maps the returned
 * 16-bit code to a small negative integer, keeping no state between calls.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

/**
 * arqII 调用arqServer提供的出厂初始化接口.
 *
 */

public class ArqFactoryInit extends ArqServerFunction {
	
	private static final byte CMD_TYPE_FACTORY_INIT = (byte) 0xE6;

	private static final byte CMD_PED = 0x01;
	private static final byte CMD_SET_MASTER_KEK = 0x02;
	
	private final static short INIT_SUCCESS = 0x0000;
	private final static short ERR_ENABLE_SEC = (short) 0xE601;
	private final static short ERR_NO_PED = (short) 0xE602;
	private final static short ERR_INVALID_PED = (short) 0xE603;

	public ArqFactoryInit(Context ctx, ArqService arqService) {
        super(ctx, arqService);
    }
	
	/**
	 * Returns 0 on success, -1 when the exchange fails and -2 for ERR_INVALID_PED. A nonzero
	 * check83TypeRespond result is passed back unchanged; every other code becomes -3, including
	 * ERR_NO_PED and ERR_ENABLE_SEC.
	 */
	public int ped()
	{
		String TAG = "PED";
		int ret = 0;
    	short respond = 0;
    	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();// 将arqClient 提供给arqServer的请求和响应的报文格式封装进这个类里面

    	// 3*1000 = 3000 is passed explicitly here, while the other requests in these classes use
    	// the no-argument setArqTimeOut().
    	trans.setArqTimeOut(3*1000);

        ret = sendRecvMessage(CMD_TYPE_FACTORY_INIT, CMD_PED, trans);
        if (ret < 0) {
        	Log.e(TAG, "IO Error!");
        	return -1;
        }// 与arqServer通讯成功

        ret = trans.check83TypeRespond();
        if (ret != 0) {
        	return ret;
        }// 表明arqServer处理过程没有出问题

        respond = trans.getFrameRespond();// 取出arqServer返回的错误码
        if(respond == INIT_SUCCESS) {
        	return 0;
        }
        if(respond == ERR_INVALID_PED) {
        	return -2;
        }
        
	    Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -3;	
	}
	
	public int setMasterKek(String key, String checkVal)
	{
		String TAG = "ArqIcc.iccPowerUp";
		int ret = 0;
    	int  msglen = 0;
    	short respond = 0;
        byte[] bcd = new byte[2];
    	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

    	if (key == null || checkVal == null) {
    		Log.e(TAG, "Bad args: key == null || checkVal == null");
    		return -2;
    	}
    	// key must be exactly 32 hex characters, which the conversion packs into 16 bytes;
    	// checkVal needs at least 8 characters because 4 bytes of it are appended.
    	if (key.length() != 32 || checkVal.length() < 8 ) {
    		Log.e(TAG, "Bad args: key.length() or checkVal.length() is err");
    		return -2;
    	}

    	trans.setArqTimeOut();
        trans.appendParameter(ArqConverts.hexStr2HexByte(key),16);// 将key参数转换成字节码
        trans.appendParameter(ArqConverts.hexStr2HexByte(checkVal),4);// 将checkVal参数转换成字节码

        ret = sendRecvMessage(CMD_TYPE_FACTORY_INIT, CMD_SET_MASTER_KEK, trans);
        if (ret < 0) {
        	Log.e(TAG, "IO Error!");
        	return -1;
        }// 与arqServer通讯成功

        ret = trans.check83TypeRespond();
        if (ret != 0) {
        	return ret;
        }// 表明arqServer处理过程没有出问题

        respond = trans.getFrameRespond();// 取出arqServer返回的错误码

        if(respond == INIT_SUCCESS) {
        	return 0;
        }

        // ERR_ENABLE_SEC is reported as -2, the same value the local argument checks return.
        if(respond == ERR_ENABLE_SEC) {
        	return -2;
        }

        if(respond == ERR_NO_PED) {
        	return -3;
        }

	    Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -4;	
	}

}
