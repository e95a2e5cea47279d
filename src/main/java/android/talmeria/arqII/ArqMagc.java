/*
 * Reads a magnetic-stripe card through the inherited sendRecvMessage, using the transceiver and
 * timeout that the MagcCard argument supplies. It turns the outcome into an int: success hands the
 * same transceiver back to magc.analyseTransceiver, while the other response codes map to fixed
 * negative values.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

/**
 * 
 * 磁条卡读取功能类<br>
 * 
 * ArqMagc is used to manage magc cards. <br>
 *
 */
public class ArqMagc extends ArqServerFunction{
	private static final String TAG="magcRead";
	
	/**CMD类型:MAGC*/
	private static final byte CMD_TYPE_MAGC = (byte)0x03;
	/**CMD功能:MAGC读取磁条卡*/
	private static final byte CMD_MAGC_READ = (byte)0x01;
	/**函数返回值:MAGC正确执行*/
	private static final short MAGC_SUCCESS = (short)0x0000;
	/**函数返回值:MAGC读取失败*/
	private static final short MAGC_FAILED = (short)0x0301;
	/**函数返回值:MAGC读取超时*/
	private static final short MAGC_TIMEOUT = (short)0x0302;
	/**函数返回值:MAGC用户取消读取*/
	private static final short MAGC_ECSQUIT = (short)0x0303;
	/**函数返回值:MAGC读取1道失败*/
	private static final short MAGC_TRACK1_FAILED = (short)0x0304;
	/**函数返回值:MAGC读取2道失败*/
	private static final short MAGC_TRACK2_FAILED = (short)0x0305;
	/**函数返回值:MAGC读取3道失败*/
	private static final short MAGC_TRACK3_FAILED = (short)0x0306;
	/**函数返回值:检测到IC卡*/
	private static final short MAGC_PRESENT_ICC = (short)0x0307;
	/**函数返回值:检测到RF卡*/
	private static final short MAGC_PRESENT_RF = (short)0x0308;

	
	public ArqMagc(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	/**
	 * 
	 * @Title: magcRead
	 * @Description: 读取磁条卡
	 * @param magc 磁条卡内容
	 * @return int 错误码
	 */
	public int magcRead(MagcCard magc) {
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = null;
		
		// Without a card object there is no transceiver or timeout to use, so nothing is sent.
		if(magc == null){
			Log.e(TAG, "Bad args: magc can't be null.");
			return -2;
		}
		trans = magc.getTransceiver();
		/* 设置传输层超时,magc.getTimeout()是磁条卡超时时间.*/
		trans.setArqTimeOut(magc.getTimeout() + 400);	//+400 留一点传输的时间
		/**请求Arq*/
		ret = sendRecvMessage(CMD_TYPE_MAGC, CMD_MAGC_READ, trans);
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		//do not moved this code
		ret = trans.check83TypeRespond();
		// Any nonzero result from check83TypeRespond is returned unchanged, before the response
		// code is looked at.
		if(ret != 0){
			return ret;
		}
		
		respond = trans.getFrameRespond();

		// 0x02xx: 返回低字节
		if((respond & 0xFF00) == 0x0200){
			return (respond & 0xFF);
		}
		
		switch(respond){
		case MAGC_SUCCESS:
			// On success the result is whatever analyseTransceiver returns; a nonzero value is
			// logged but still returned.
			ret = magc.analyseTransceiver(trans);
			if(ret != 0){
				Log.e(TAG, "####### Fatal error!!! ######");
			}
			break;
		case MAGC_FAILED:
			Log.e(TAG, "Failed: Read magc failed.");
			// The known failure codes 0x0301 to 0x0308 map in order to -3 through -10.
			ret = -3;
			break;
		case MAGC_TIMEOUT:
			Log.e(TAG, "TimeOut: Read magc timeout.");
			ret = -4;
			break;
		case MAGC_ECSQUIT:
			Log.i(TAG, "user press ESC to Quit.");
			ret = -5;
			break;
		case MAGC_TRACK1_FAILED:
			Log.e(TAG, "Failed: Read magc track1 failed.");
			ret = -6;
			break;
		case MAGC_TRACK2_FAILED:
			Log.e(TAG, "Failed: Read magc track2 failed.");
			ret = -7;
			break;
		case MAGC_TRACK3_FAILED:
			Log.i(TAG, "Failed: Read magc track3 failed.");
			ret = -8;
			break;
		case MAGC_PRESENT_ICC:
			Log.i(TAG, "check present icc");
			ret = -9;
			break;
		case MAGC_PRESENT_RF:
			Log.i(TAG, "check present rf!");
			ret = -10;
			break;			
		default:
			Log.e(TAG, "###### unknown error: respond = " + respond + "; ret = " + ret);
			// Any other response code becomes -11.
			ret = -11;
			break;
		}
		
		return ret;
	}
}
