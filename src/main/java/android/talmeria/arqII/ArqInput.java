/*
 * Wraps the input command type (0xe3) exchanged with ArqService. It starts delegated PIN or amount
 * entry, answers the notices that come back, and runs a blocking PIN entry that returns an 8-byte
 * result. Each call builds a fresh ArqSimpleTransceiver and appends parameters. It then either
 * sends and waits for a reply frame and checks its respond code, or just sends an acknowledgement.
 * mListener is shared state: startPinInput and startAmtInput register it for 0xe3 notifications,
 * and after success it stays registered until respPinInputDoneNotice, reqAmtInputDone or
 * respAmtInputDoneNotice removes it, while a failure in a start call removes it at once.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;

public class ArqInput extends ArqServerFunction {
	/**
	 * Command type byte for every message here; the values below are sub-commands within it,
	 * passed with it to sendMessage or sendRecvMessage.
	 */
	private static final byte CMD_TYPE_INPUT = (byte) 0xe3;
    private static final byte CMD_INPUT_START_PIN = (byte) 0x01;
    private static final byte CMD_INPUT_PIN_NUM = (byte) 0x11;
    private static final byte CMD_INPUT_PIN_FINISH_NOTIFICATION = (byte) 0x12;
    private static final byte CMD_INPUT_PIN_FINISH_REQUEST = (byte) 0x13;
    private static final byte CMD_INPUT_START_AMT = (byte) 0x02;
    private static final byte CMD_INPUT_AMT_VAL = (byte) 0x21;
    private static final byte CMD_INPUT_AMT_FINISH_REQUEST = (byte) 0x22;
    private static final byte CMD_INPUT_AMT_FINISH_NOTIFICATION = (byte) 0x23;
    private static final byte CMD_INPUT_START_PIN_II = (byte) 0x03;
    /**
     * Respond code in a reply frame meaning the service accepted the request; any other value is
     * reported as a serious error.
     */
    private static final short INPUT_SUCCESS = 0;
    
    /**
     * Listener that receives 0xe3 notifications once a start call registers it; set by the first
     * constructor or by registerListener.
     */
    private ArqReceiverListener mListener;
    
    public enum PinInputRes implements Serializable {
        PIN_CANCEL, PIN_ENTER, PIN_BYPASS, PIN_TIMEOUT, PIN_KEY_NOT_SET, PIN_GET_FAIL, PIN_ENCRYPT_TIMES_EXCEED, PIN_ENCRYPT_KEY_FAIL, PIN_ENCRYPT_FAIL;
    };
    
    public ArqInput(Context ctx, ArqService arqService, ArqReceiverListener cb) {
        super(ctx, arqService);
        mListener = cb;
    }
    
    public ArqInput(Context ctx, ArqService arqService) {
        super(ctx, arqService);
    }
    
    /**
     * Only stores the listener; it is not registered with the service until startPinInput or
     * startAmtInput passes it to the inherited two-argument registerListener.
     */
    public void registerListener(ArqReceiverListener cb) {
        mListener = cb;
    }
    
    /**
     * 委托密码输入
     * @param pinInput
     * @return 0 表示成功设置了委托密码输入
     *         -1 表示与小电文服务（ArqService）的IO错误
     *         -2 表示参数错误
     *         -3 表示其他严重错误
     */
    public int startPinInput(PinInput pinInput) {
        // Same as the two-argument form with no custom data, so a zero length is sent after the
        // PIN parameters.
        return startPinInput(pinInput, null);
    }
    
    /**
     * 委托密码输入
     * @param pinInput
     * @param param 自定义数据
     * @return 0 表示成功设置了委托密码输入
     *         -1 表示与小电文服务（ArqService）的IO错误
     *         -2 表示参数错误
     *         -3 表示其他严重错误
     */
    public int startPinInput(PinInput pinInput, byte[] param) {
    	final String TAG = "startPinInput";
    	int ret = 0;
    	short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// 参数检查
		if (pinInput == null) {
			Log.e(TAG, "Bad args: result = " + pinInput);
			return -2;
		}
		
		// 不设置密码超时
		trans.setArqTimeOut();
		// outParam writes the PIN settings into this 24-byte buffer and returns how many bytes it
		// used; only that many are appended.
		byte[] out = new byte[24];
		int len = pinInput.outParam(out, 0);
		trans.appendParameter(out, len);
		if (param != null) {
		    // Custom data goes as a 2-byte length written through appendParameterDec2Bcd, then the
		    // bytes themselves; without data the length is 0, so the length field is always
		    // present.
		    trans.appendParameterDec2Bcd(param.length, 2);
		    trans.appendParameter(param, param.length);
		} else {
		    trans.appendParameterDec2Bcd(0, 2);
		}
		// 监听输入类型（0xe3）的通知
		registerListener(mListener, CMD_TYPE_INPUT & 0xFF);
		ret = sendRecvMessage(CMD_TYPE_INPUT, CMD_INPUT_START_PIN, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			unregisterListener(mListener);
			return -1;
		}
		respond = trans.getFrameRespond();
		if (INPUT_SUCCESS == respond) {
		    // On success the listener stays registered; the done notices remove it later.
		    return 0;
		} else {
		    Log.e(TAG, "serious error: respond = " + respond + "; ret = " + ret);
		    unregisterListener(mListener);
            return -3;
		}
	}
    
    /**
     * PIN 的次数提示
     * 用于响应本地的 启动密码输入，在显示“请再次输入密码”之前发送
     */
    public int respNumOfPinNotice() {
    	final String TAG = "respNumOfPinNotice";
    	int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// The acknowledgement carries a single short respond of 0; only the send result is checked
		// and no reply frame is read.
		trans.appendParameter((short) 0); // respond
		ret = sendMessage(CMD_TYPE_INPUT, CMD_INPUT_PIN_NUM, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		return 0;
    }
    
    /**
     * PIN响应
     * 用于响应本地的 启动密码输入，在全部输入完成离开密码输入界面后，发送
     */
    public int respPinInputDoneNotice() {
    	final String TAG = "respPinInputDoneNotice";
    	int ret = 0;
    	
    	// Removed first, so no further 0xe3 notifications reach the listener even if this send
    	// fails.
    	unregisterListener(mListener);
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.appendParameter((short) 0); // respond
		ret = sendMessage(CMD_TYPE_INPUT, CMD_INPUT_PIN_FINISH_NOTIFICATION, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		return 0;
    }
    
    /**
     * 向小电文服务（ArqService）请求PIN转发完成，以便得到密钥和密文
     * @param res
     * @return 0 表示成功
     *         -1 表示与小电文服务（ArqService）的IO错误
     *         -2 表示其他严重错误
     */
    public int reqPinInputDone(ArqEmvLib.ConfirmRes res) {
    	final String TAG = "reqPinInputDone";
    	int ret = 0;
    	short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// Unlike the start calls, this waits with a 200 ms timeout.
		trans.setArqTimeOut(200);
		// ENTER, ESC and BACKSPACE are sent as 0, 1 and 2.
		if (ArqEmvLib.ConfirmRes.ENTER == res) {
			trans.appendParameter((byte) 0x00);
		} else if (ArqEmvLib.ConfirmRes.ESC == res) {
			trans.appendParameter((byte) 0x01);
		} else if (ArqEmvLib.ConfirmRes.BACKSPACE == res) {
			trans.appendParameter((byte) 0x02);
		}
		ret = sendRecvMessage(CMD_TYPE_INPUT, CMD_INPUT_PIN_FINISH_REQUEST, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		respond = trans.getFrameRespond();
		if (INPUT_SUCCESS == respond) {
			return 0;
		} else {
			Log.e(TAG, "serious error: respond = " + respond + "; ret = " + ret);
			return -2;
		}
    }
    
    /**
     * 委托不加密的金额输入
     * @param amtInput
     * @return 0表示没错，否则表示错误
     */
    public int startAmtInput(AmtInput amtInput) {
    	final String TAG = "startAmtInput";
    	int ret = 0;
    	short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// 参数检查
		if (amtInput == null) {
			Log.e(TAG, "Bad args: result = " + amtInput);
			return -2;
		}
		
		// 不设置超时
		trans.setArqTimeOut();
		byte[] out = new byte[24];
		// Same 24-byte layout as the PIN start, but no custom data length follows.
		int len = amtInput.outParam(out, 0);
		trans.appendParameter(out, len);
		
		// 监听输入类型（0xe3）的通知
		registerListener(mListener, CMD_TYPE_INPUT & 0xFF);
		ret = sendRecvMessage(CMD_TYPE_INPUT, CMD_INPUT_START_AMT, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			unregisterListener(mListener);
			return -1;
		}
		respond = trans.getFrameRespond();
		if (INPUT_SUCCESS == respond) {
		    return 0;
		} else {
		    Log.e(TAG, "serious error: respond = " + respond + "; ret = " + ret);
		    unregisterListener(mListener);
            return -3;
		}
    }
    
    /**
     * 用于响应本地的 启动输入敏感数据，当本地程序得到用户输入的金额值后，发送
     */
    public int respValOfAmtNotice() {
    	final String TAG = "respValOfAmtNotice";
    	int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.appendParameter((short) 0); // respond
		ret = sendMessage(CMD_TYPE_INPUT, CMD_INPUT_AMT_VAL, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		return 0;
    }
    
    /**
     * 向小电文服务（ArqService）请求金额输入完成，退出安卓输入
     * @param result
     * @return 0表示没错，否则表示错误
     */
    public int reqAmtInputDone(ArqEmvLib.ConfirmRes result) {
    	final String TAG = "reqAmtInputDone";
    	int ret = 0;
    	short respond = 0;
		// Removed before the null check, so the listener is dropped even when this returns -2.
		unregisterListener(mListener);
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// 参数检查
		if (result == null) {
			Log.e(TAG, "Bad args: result = " + result);
			return -2;
		}
		
		trans.setArqTimeOut();
		// Sends the enum ordinal, so the value on the wire depends on the declaration order of
		// ConfirmRes.
		trans.appendParameter((byte) result.ordinal());
		ret = sendRecvMessage(CMD_TYPE_INPUT, CMD_INPUT_AMT_FINISH_REQUEST, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		respond = trans.getFrameRespond();
		if (INPUT_SUCCESS == respond) {
			return 0;
		} else {
			Log.e(TAG, "serious error: respond = " + respond + "; ret = " + ret);
			return -3;
		}
    }

    /**
     * 用于响应本地的 启动输入敏感数据，当本地程序退出用户金额输入界面后，发送
     */
    public int respAmtInputDoneNotice() {
    	final String TAG = "respAmtInputDoneNotice";
    	int ret = 0;
    	unregisterListener(mListener);
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.appendParameter((short) 0); // respond
		ret = sendMessage(CMD_TYPE_INPUT, CMD_INPUT_AMT_FINISH_NOTIFICATION, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		return 0;
    }
    
    /**
     * 密码输入，成功时 pin 得到 8 字节的结果
     * @param pinInput
     * @param pin
     * @return 0表示没错，否则表示错误
     */
    public int pinInput(PinInput_II pinInput, byte[] pin) {
        final String TAG = "pinInput";
    	int ret = 0;
        short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// 参数检查
		if (pinInput == null) {
			Log.e(TAG, "Bad args: result = " + pinInput);
			return -2;
		}
		
		// 超时取自参数（秒转毫秒）
		trans.setArqTimeOut(pinInput.getTimeOutS()*1000);
		// A 128-byte buffer, larger than in the start calls, holds the PIN_II parameters before
		// the used length is appended.
		byte[] out = new byte[128];
		int len = pinInput.outParam(out, 0);
		trans.appendParameter(out, len);
		
		ret = sendRecvMessage(CMD_TYPE_INPUT, CMD_INPUT_START_PIN_II, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
        
        // Any non-zero result of this check is returned unchanged, before the respond code is
        // looked at.
        ret = trans.check83TypeRespond();
        if (0 != ret) {
            return ret;
        }
        
		respond = trans.getFrameRespond();
		if (INPUT_SUCCESS == respond) {
		    // Success needs exactly 8 bytes of frame data copied into pin, which must therefore
		    // hold at least 8; any other length or a short copy falls through to -3.
		    ret = trans.getFrameDataLen();
		    if (8 == ret) {
		        ret = trans.getFrameData(pin, 0, 8);
		        if (8 == ret) {
		            return 0;
		        }
		    } else {
		        Log.e(TAG, "Frame data length = " + ret + " != 8");
		    }
		}
		Log.e(TAG, "serious error: respond = " + respond + "; ret = " + ret);
		return -3;
    }
}
