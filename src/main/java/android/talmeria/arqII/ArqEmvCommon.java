package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;

/**
 * Client for the common EMV commands (type 0xE2): EMV kernel initialisation.
 */
public class ArqEmvCommon extends ArqServerFunction {

	private static final byte CMD_TYPE_EMV_COMMON = (byte) (0xe2);

	private static final byte CMD_EMV_INIT = (byte) (0x01);

	private static final short EMV_COMMON_SUCCESS = (short) 0x0;
	private static final short EMV_COMMON_LIB_LOAD_FAIL = (short) 0xe201;// library has not been loaded
	private static final short EMV_COMMON_CONFIG_LOAD_FAIL = (short) 0xe202;// config not loaded
	private static final short EMV_COMMON_AID_LOAD_FAIL = (short) 0xe203;// AIDs not loaded
	private static final short EMV_COMMON_CAPK_LOAD_FAIL = (short) 0xe204;// CAPKs not loaded

	/**
	 * Log kinds; the ordinal goes out as one byte.
	 */
	public static enum LogType implements Serializable {
		TRANS_LOG,
		LOAD_LOG
	}

	public ArqEmvCommon(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	/******************************************************************
	* Function: 	 emvInit
	* Description:   Initialise the EMV kernel with its config, AIDs and CAPKs
	* Parameter:     [IN] int shopId -- sent as 4 BCD bytes
	* Return Value:  0 -- ok; -1 -- IO error; -2 -- EMV library not loaded;
	*                -3/-4/-5 -- config/AIDs/CAPKs not loaded; -6 -- other error
	******************************************************************/
	public int emvInit(int shopId)
	{
		String TAG = "ArqEmvCommon.emvInit";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver inTrans = new ArqSimpleTransceiver();

		inTrans.setArqTimeOut();
		inTrans.appendParameterDec2Bcd(shopId, 4);

		ret = sendRecvMessage(CMD_TYPE_EMV_COMMON, CMD_EMV_INIT, inTrans);
		if(ret < 0)
		{
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = inTrans.getFrameRespond();
		switch(respond)
		{
		case EMV_COMMON_SUCCESS:
			return 0;
		case EMV_COMMON_LIB_LOAD_FAIL:
			return -2;
		case EMV_COMMON_CONFIG_LOAD_FAIL:
			return -3;
		case EMV_COMMON_AID_LOAD_FAIL:
			return -4;
		case EMV_COMMON_CAPK_LOAD_FAIL:
			return -5;
		default:
			Log.e(TAG, "other error: respond = " + respond + "; ret = " + ret);
			return -6;
		}
	}
}
