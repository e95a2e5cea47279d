/*
 * Reads keypad input through ArqService under command type 0x02, returning a single key, a string
 * of keys, or a six-byte BCD amount. Each method appends its parameters to a fresh
 * ArqSimpleTransceiver. It then waits one second longer than the requested input time and maps the
 * respond code in the reply frame to a negative result. A success respond still needs the expected
 * amount of frame data; without it the method falls through to its generic error.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

public class ArqKey extends ArqServerFunction {
	private static final byte CMD_TYPE_KEY = 0x02;
	private static final byte CMD_GET_KEY = 0x01;
	private static final byte CMD_GET_KEY_STR = 0x02;
	private static final byte CMD_GET_TRANS_MONEY = 0x03;
	/**
	 * Respond codes read from the reply frame; 0 is success and the 0x2xx values select specific
	 * negative returns.
	 */
	private static final short KEY_SUCCESS = 0x00;
	private static final short KEY_FAILED = 0x201;
	private static final short KEY_TIMEOUT = 0x202;
	private static final short KEY_ESCQUIT = 0x203;
	
	public ArqKey(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	/**
	 * 获得一个按键值
	 * 
	 * @param keyval
	 *            存储一个字节缓冲区
	 * @param ms
	 *            超时时间（毫秒
	 * @return 0 表示成功，此时keyval[0]为按键值 -1 表示IO错误 -2 表示参数错误 -3
	 *         表示输入出错 -4 表示输入超时 -5 表示其他错误
	 */
	public int getKey(byte keyval[], int ms) {
		final String TAG = "ArqKey.getKey";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (keyval == null) {
			Log.e(TAG, "Bad args: keyval == null");
			return -2;
		}
		// The transport wait exceeds the key wait sent to the service by one second, for example
		// ms 5000 gives 6000, so a timeout reply from the service can arrive before the transport
		// wait ends.
		trans.setArqTimeOut(ms + 1000); // 小电文超时设为比传入超时参数多 1000接反应
		// The same ms also goes to the service as a 4-byte value through appendParameterDec2Bcd.
		trans.appendParameterDec2Bcd(ms, 4);
		ret = sendRecvMessage(CMD_TYPE_KEY, CMD_GET_KEY, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (KEY_SUCCESS == respond) {
			// Only keyval[0] is filled.
			ret = trans.getFrameData(keyval, 0, 1);
			if (ret == 1) {
				return 0;
			}
		}

		// KEY_ESCQUIT is not checked here, so an ESC respond ends in -5 together with unknown
		// codes and a success that lacked the key byte.
		if (KEY_FAILED == respond) {
			Log.i(TAG, "get key failed.");	
			return -3;
		} else if (KEY_TIMEOUT == respond) {
			Log.i(TAG, "TimeOut: No Key Pressed.");	
			return -4;
		}
		Log.e(TAG, "unknown error: respond = "+respond+"; ret = "+ret);
		return -5;
	}

	/**
	 * 获得一串键值
	 * 
	 * @param x
	 *            起始横坐标（TCU的坐标
	 * @param y
	 *            起始纵坐标（TCU的坐标
	 * @param minlen
	 *            最小长度
	 * @param maxlen
	 *            最大长度
	 * @param dis
	 *            是否显示输入结果
	 * @param mode
	 *            0 - 所有字符均可输入，1 - 允许输入大小写字母，2 - 只允许输入数字，3 - 只允许输入大写字母
	 * @param ms
	 *            超时值（毫秒
	 * @param keystr
	 *            返回字符串的缓冲区，必须保证至少为maxlen+2个字节的长度
	 * @return >0 表示返回字符串的长度 -1 表示IO错误 -2 表示参数错误 -3 表示输入出错 -4 表示输入超时 -5 表示用户按ESC退出
	 *         -6 表示其他错误
	 */
	public int getAsciiStr(int x, int y, int minlen, int maxlen, int dis,
			int mode, int ms, byte keystr[]) {
		final String TAG = "ArqKey.getAsciiStr";
		int ret = 0;
		int strlen = 0;
		short respond = 0;
		byte num[] = new byte[1];
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (keystr == null) {
			Log.e(TAG, "Bad args: keystr == null");
			return -2;
		}

		trans.setArqTimeOut(ms + 1000); // 小电文超时设为比传入超时参数多 1000接反应
		// Each int is cast to one byte, so values above 255 wrap, for example 300 is sent as 44.
		trans.appendParameter((byte) x);
		trans.appendParameter((byte) y);
		trans.appendParameter((byte) minlen);
		trans.appendParameter((byte) maxlen);
		trans.appendParameter((byte) dis);
		trans.appendParameter((byte) mode);
		trans.appendParameterDec2Bcd(ms, 4);
		ret = sendRecvMessage(CMD_TYPE_KEY, CMD_GET_KEY_STR, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (KEY_SUCCESS == respond) {
			ret = trans.getFrameData(num, 0, 1);
			if (ret == 1) {
				// The first data byte is the string length, masked so 0x80 reads as 128 rather
				// than -128; then that many bytes are copied into keystr with offset 1.
				strlen = num[0] & 0xff;
				ret = trans.getFrameData(keystr, 1, strlen);
				if (ret == strlen) {
					// Returns the string length rather than 0 on success.
					return strlen;
				}
			}
		}

		if (KEY_FAILED == respond) {
			Log.i(TAG, "get key failed.");	
			return -3;
		} else if (KEY_TIMEOUT == respond) {
			Log.i(TAG, "TimeOut: No Key Pressed.");	
			return -4;
		} else if (KEY_ESCQUIT == respond) {
			Log.i(TAG, "user press ESC to quit.");	
			return -5;
		} 
		
		Log.e(TAG, "unknown error: respond = "+respond+"; ret = "+ret);
		return -6;
	}

	/**
	 * 获得一个带两位小数的交易金额
	 * 
	 * @param x
	 *            起始横坐标（TCU的坐标
	 * @param y
	 *            起始纵坐标（TCU的坐标
	 * @param ms
	 *            超时值（毫秒
	 * @param buf
	 *            存储交易金额（BCD编码）的缓冲区，固定需要6个字节
	 * @return 0 表示成功输入 -1 表示IO错误 -2 表示参数错误 -3 表示输入出错 -4 表示输入超时 -5 表示用户按ESC退出
	 *         -6 表示其他错误
	 */
	public int getTransAmount(int x, int y, int ms, byte buf[]) {
		final String TAG = "ArqKey.getTransMoney";
		int ret = 0;
		int strlen = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// The amount is fixed at 6 bytes, so shorter buffers are rejected before anything is sent.
		if (buf == null || buf.length < 6) {
			if (buf == null) {
				Log.e(TAG, "Bad args: buf == null");
			} else {
				Log.e(TAG, "Bad args: buf.length = " + buf.length + " < 6");
			}
			return -2;
		}

		trans.setArqTimeOut(ms + 1000); // 小电文超时设为比传入超时参数多 1000接反应
		trans.appendParameter((byte) x);
		trans.appendParameter((byte) y);
		trans.appendParameterDec2Bcd(ms, 4);
		ret = sendRecvMessage(CMD_TYPE_KEY, CMD_GET_TRANS_MONEY, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}

		respond = trans.getFrameRespond();
		if (KEY_SUCCESS == respond) {
            // Frame data must be exactly 6 bytes; any other length is logged and, since the
            // respond was success, ends in -6.
            strlen = trans.getFrameDataLen();
            if (6 == strlen) {
                ret = trans.getFrameData(buf, 0, strlen);
                if (ret == strlen) {
                    return 0;
                }
            } else {
                Log.e(TAG, "Frame data length != 6");
            }
        }

		if (KEY_FAILED == respond) {
			Log.i(TAG, "get key failed.");	
			return -3;
		} else if (KEY_TIMEOUT == respond) {
			Log.i(TAG, "TimeOut: No Key Pressed.");	
			return -4;
		} else if (KEY_ESCQUIT == respond) {
			Log.i(TAG, "user press ESC to quit.");	
			return -5;
		} 
		
		Log.e(TAG, "unknown error: respond = "+respond+"; ret = "+ret);
		return -6;
	}
}
