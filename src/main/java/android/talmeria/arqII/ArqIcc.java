/*
 * Drives an IC card slot through arqServer: checking card presence, powering a card up to fill
 * atrbuf, exchanging APDU commands, and powering it down. Each method builds a fresh
 * ArqSimpleTransceiver, sends the slot id and arguments through the inherited sendRecvMessage, and
 * reads the 16-bit response code directly, with no check50TypeRespond or check83TypeRespond step.
 * Variable-length replies arrive as a 2-byte BCD length followed by that many data bytes. The
 * methods keep no state between calls, so the order of power-up, APDU and power-down is left to
 * the caller.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

/**
 * arqII 调用arqServer提供的IC卡接口.
 * 
 */

public class ArqIcc extends ArqServerFunction {

	/**
	 * As in the other request classes, each error code's high byte equals this command type;
	 * ICC_BADARGS is shared by power-up, APDU and power-down.
	 */
	private static final byte CMD_TYPE_ICC = 0x04;

	private static final byte CMD_ICC_PRESENT = 0x01;
	private static final byte CMD_ICC_PWRUP = 0x02;
	private static final byte CMD_ICC_APDU = 0x03;
	private static final byte CMD_ICC_PWRDN = 0x04;

	private final static short ICC_SUCCESS = 0x0000;
	private final static short ICC_BADARGS = 0x0401;
	private final static short ICC_PWRUP_FAIL = 0x0402;
	private final static short ICC_APDU_FAIL = 0x0403;
	
	public ArqIcc(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	public int iccPresent(byte[] status) {
    	String TAG = "ArqIcc.iccPresent";
		int ret = 0;
    	short respond = 0;
    	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

    	// status must hold at least 5 bytes because exactly 5 are copied from the reply; this
    	// request sends no parameters, only the subcommand.
    	if (status == null || status.length < 5) {
    		if (status == null) {
    			Log.e(TAG, "Bad args: status == null");
    		} else {
    			Log.e(TAG, "Bad args: status.length = " + status.length + " < 5");
    		}
    		return -2;
    	}

    	trans.setArqTimeOut();

        ret = sendRecvMessage(CMD_TYPE_ICC, CMD_ICC_PRESENT, trans);
        if (ret < 0) {
        	Log.e(TAG, "IO Error!");
        	return -1;
        }
        
        respond = trans.getFrameRespond();
        // Success needs both the success code and all 5 data bytes copied; any other outcome
        // returns -3.
        if(respond == ICC_SUCCESS) {
        	ret = trans.getFrameData(status,0,5);
        	if (ret == 5) return 0;
        }

        Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -3;
	}

    /**
     * Returns the reply data length on success, -1 for a failed exchange, -2 for a null atrbuf or
     * ICC_BADARGS, -3 for ICC_PWRUP_FAIL and -4 otherwise.
     */
    public int iccPowerUp(int id, byte[] atrbuf) {
    	String TAG = "ArqIcc.iccPowerUp";
		int ret = 0;
    	int  msglen = 0;
    	short respond = 0;
        byte[] bcd = new byte[2];
    	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

    	if (atrbuf == null) {
    		Log.e(TAG, "Bad args: atrbuf == null");
    		return -2;
    	}

    	trans.setArqTimeOut();
        // The slot id is sent as its low 8 bits.
        trans.appendParameter((byte)id);

        ret = sendRecvMessage(CMD_TYPE_ICC, CMD_ICC_PWRUP, trans);
        if (ret < 0) {
        	Log.e(TAG, "IO Error!");
        	return -1;
        }

        respond = trans.getFrameRespond();
        // Reply data is a 2-byte BCD length, then that many bytes copied into atrbuf using offset
        // 2 past the length bytes; the length is the return value.
        if(respond == ICC_SUCCESS) {
        	ret = trans.getFrameData(bcd,0,2);
        	if (ret == 2) {
        		msglen = (int)ArqConverts.bcd2Dec(bcd,2);
    			ret = trans.getFrameData(atrbuf,2,msglen);
    			if (ret == msglen) return msglen;
        	} else {
        		Log.e(TAG, "Got 2-Bytes BCD failed.");
        	}
        }

        if(respond == ICC_BADARGS) {
        	Log.e(TAG, "Bad args.");
        	return -2;
        }

        if(respond == ICC_PWRUP_FAIL) {
        	Log.e(TAG, "Icc power up failed.");
        	return -3;
        }

        Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -4;
	}
	
    /**
     * 执行APDU操作
     * @param id 卡座号
     * @param cmdbuf 命令缓冲区
     * @param cmdlen 命令长度
     * @param recbuf 响应缓冲区
     * @return 大于等于0为响应长度，小于0为失败
     */
	public int iccApdu(int id, byte[] cmdbuf, int cmdlen, byte[] recbuf)
	{
		String TAG = "ArqIcc.iccApdu";
		int ret = 0;
    	int  reclen = 0;
    	short respond = 0;
        byte[] bcd = new byte[2];
    	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

    	// The request is the slot id byte, cmdlen as 2 BCD bytes, then cmdlen command bytes, so
    	// cmdbuf must hold at least cmdlen bytes.
    	if (cmdbuf == null || cmdbuf.length < cmdlen) {
    		if (cmdbuf == null) {
    			Log.e(TAG, "Bad args: cmdbuf == null.");
    		} else {
    			Log.e(TAG, "Bad args: cmdbuf.length = " + cmdbuf.length + "; cmdlen = " + cmdlen);
    		}
    		return -2;
    	}

    	if (recbuf == null) {
    		Log.e(TAG, "Bad args: recbuf == null.");
    		return -2;
    	}

    	trans.setArqTimeOut();
        trans.appendParameter((byte)id);
        trans.appendParameterDec2Bcd(cmdlen, 2);
        trans.appendParameter(cmdbuf, cmdlen);

        ret = sendRecvMessage(CMD_TYPE_ICC, CMD_ICC_APDU, trans);
        if (ret < 0) {
        	Log.e(TAG, "IO Error!");
        	return -1;
        }

        respond = trans.getFrameRespond();
        // Same reply layout as iccPowerUp; if the length bytes or the full reclen bytes cannot be
        // read, the method returns -4.
        if(respond == ICC_SUCCESS) {
        	ret = trans.getFrameData(bcd,0,2);
        	if (ret == 2) {
        		reclen = (int)ArqConverts.bcd2Dec(bcd,2);
    			ret = trans.getFrameData(recbuf,2,reclen);
    			if (ret == reclen) return reclen;
        	} else {
        		Log.e(TAG, "Got 2-Bytes BCD failed.");
        	}
        }

        if(respond == ICC_BADARGS) {
        	Log.e(TAG, "Bad args.");
        	return -2;
        }

        if(respond == ICC_APDU_FAIL) {
        	Log.e(TAG, "apdu operation failed.");
        	return -3;
        }

        Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -4;		
	}
	
    /**
     * IC卡下电
     * @param id 卡座号
     * @return 0成功，小于0失败
     */
	public int iccPowerDown(int id)
	{
		String TAG = "ArqIcc.iccPowerDown";
		int ret = 0;
    	short respond = 0;
    	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

    	trans.setArqTimeOut();
        trans.appendParameter((byte)id);

        ret = sendRecvMessage(CMD_TYPE_ICC, CMD_ICC_PWRDN, trans);
        if (ret < 0) {
        	Log.e(TAG, "IO Error!");
        	return -1;
        }

        // Power-down returns no data, so the success code alone decides; ICC_PWRUP_FAIL or
        // ICC_APDU_FAIL arriving here fall into -3.
        respond = trans.getFrameRespond();
        if(respond == ICC_SUCCESS) {
        	return 0;
        }

        if(respond == ICC_BADARGS) {
        	Log.e(TAG, "Bad args.");
        	return -2;
        }

        Log.e(TAG, "unknown error: respond = " + respond);
	    return -3;	
	}
}
