/*
 * Carries QR-related exchanges over request and reply frames, using one type byte and six command
 * bytes. qrLoginReqData, qrDmfPreReqData and qrPreChkReqData copy the reply data into the caller's
 * out buffer and return its length; qrLoginRpData, qrDmfPreRpData and qrPreChkRpData send a text
 * and return 0 on success. qrDmfPreRpData also pulls the qr_code value out of its text with
 * getStrVal, renders it with QrEncode, and sends the bitmap along. Results are -1 for I/O errors,
 * -2 for a null text or too small a buffer, -3 and -4 for the two known error codes, and -5
 * otherwise.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class ArqQrEncode extends ArqServerFunction{

	/**
	 * Type byte for every request here; each method sends it with one of the six command bytes
	 * below.
	 */
	private final static byte CMD_TYPE_QR = (byte)0xE5;

	private final static byte CMD_QR_LOGIN_RQ_DATA = (byte)0x01;
	private final static byte CMD_QR_LOGIN_RP_DATA = (byte)0x02;
	private final static byte CMD_QR_DMF_PRE_RQ_DATA = (byte)0x03;
	private final static byte CMD_QR_DMF_PRE_RP_DATA = (byte)0x04;
	private final static byte CMD_QR_PRE_CHK_RQ_DATA = (byte)0x05;
	private final static byte CMD_QR_PRE_CHK_RP_DATA = (byte)0x06;

	/**
	 * In every method, QR_SUCCESS leads to data or 0, ERR_QR_SETP maps to -3, and ERR_QR_SERVER
	 * maps to -4.
	 */
	private final static short QR_SUCCESS = (short)(0x0000);
	private final static short ERR_QR_SETP = (short)(0xe501);
	private final static short ERR_QR_SERVER = (short)(0xe502);

	public ArqQrEncode(Context ctx, ArqService arqService){
		super(ctx, arqService);
	}

	public int qrLoginReqData(String user, String passWord, String shuserId, byte[] out){
		// Each of user, passWord and shuserId goes out as a one-byte GBK length followed by the
		// string, or as a single 0 byte when null. The length is cast to byte, so a 300-byte field
		// would be prefixed with 44.
		String TAG = "ArqQrEncode.qrLoginRqData";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

		trans.setArqTimeOut();
		try {
			if(user == null) {
				trans.appendParameter((byte)0);
			}else {
				trans.appendParameter((byte) user.getBytes("GBK").length);
				trans.appendParameter(user);
			}

			if(passWord == null) {
				trans.appendParameter((byte)0);
			}else {
				trans.appendParameter((byte) passWord.getBytes("GBK").length);
				trans.appendParameter(passWord);
			}

			if(shuserId == null) {
				trans.appendParameter((byte)0);
			}else {
				trans.appendParameter((byte) shuserId.getBytes("GBK").length);
				trans.appendParameter(shuserId);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		ret = sendRecvMessage(CMD_TYPE_QR, CMD_QR_LOGIN_RQ_DATA, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		} else {
			respond = trans.getFrameRespond();
			if (respond == QR_SUCCESS) {

				int len;
				len = trans.getFrameDataLen();
				// The reply is copied only when out can hold all of it. With a 40-byte reply, a
				// 32-byte out returns -2 and nothing is copied; otherwise the return value is the
				// reply's byte count.
				if(out == null || out.length < len) {
					return -2;
				}
				trans.getFrameData(out,0, len);
				return len;

			}else if (respond == ERR_QR_SETP) {
				return -3;
			}else if (respond == ERR_QR_SERVER) {
				return -4;
			} else {
				Log.e(TAG, "unknown error: respond = "+ respond);
				return -5;
			}
		}
	}

	public int qrLoginRpData(String packt){
		// A null packt returns -2 before anything is sent. Otherwise the text is appended with no
		// length prefix, unlike in qrDmfPreRpData.
		String TAG = "ArqQrEncode.qrLoginRpData";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

		trans.setArqTimeOut();
		if (packt != null) {
			trans.appendParameter(packt);
		}else {
			return - 2;
		}

		ret = sendRecvMessage(CMD_TYPE_QR, CMD_QR_LOGIN_RP_DATA, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		} else {
			respond = trans.getFrameRespond();
			if (respond == QR_SUCCESS) {
				return 0;
			}else if (respond == ERR_QR_SETP) {
				return -3;
			}else if (respond == ERR_QR_SERVER) {
				return -4;
			} else {
				Log.e(TAG, "unknown error: respond = "+ respond);
				return -5;
			}
		}
	}


	public int qrDmfPreReqData(double price, byte[] out){
		// The reply is handled as in qrLoginReqData: it is copied into out when it fits, and its
		// length is returned.
		String TAG = "ArqQrEncode.qrDmfPreRqData";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

		trans.setArqTimeOut();
		// The price is sent as text with two decimals and a dot in any locale, for example 12.5
		// becomes "12.50".
		trans.appendParameter(String.format(Locale.ROOT, "%.2f",price));

		ret = sendRecvMessage(CMD_TYPE_QR, CMD_QR_DMF_PRE_RQ_DATA, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		} else {
			respond = trans.getFrameRespond();
			if (respond == QR_SUCCESS) {

				int len;
				len = trans.getFrameDataLen();
				if(out == null || out.length < len) {
					return -2;
				}
				trans.getFrameData(out,0, len);
				return len;
			}else if (respond == ERR_QR_SETP) {
				return -3;
			}else if (respond == ERR_QR_SERVER) {
				return -4;
			} else {
				Log.e(TAG, "unknown error: respond = "+ respond);
				return -5;
			}

		}
	}

	public int qrDmfPreRpData(String packt, int x, int y){
		// makeQR runs before packt is checked, but getStrVal returns null for a null packt, so no
		// bitmap is made and the method returns -2 without sending.
		String TAG = "ArqQrEncode.qrPreChkRqData";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

		trans.setArqTimeOut();
		QrEncode qrEncode = new QrEncode();
		try {
			String qrCode = getStrVal(packt, "qr_code");
			byte[] bitMap = null;
			if(qrCode != null){
				bitMap = qrEncode.makeQR(qrCode.getBytes("GBK"));
			}
			if (packt != null) {
				// Payload order: the 2-byte GBK length of packt, packt itself, x and y as one byte
				// each, and the symbol size that qrEncode reports after makeQR as one byte. Then
				// come a 2-byte bitmap length and the bitmap, or a 2-byte zero when no qr_code
				// value was found.
				trans.appendParameterDec2Bcd(packt.getBytes("GBK").length, 2);
				trans.appendParameter(packt);
				trans.appendParameter((byte) x);
				trans.appendParameter((byte) y);
				trans.appendParameter((byte) qrEncode.getSymbleSize());
				if(bitMap != null){
					trans.appendParameterDec2Bcd(bitMap.length, 2);
					trans.appendParameter(bitMap, bitMap.length);
				}else {
					trans.appendParameterDec2Bcd(0, 2);
				}
			}else {
				return -2;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		ret = sendRecvMessage(CMD_TYPE_QR, CMD_QR_DMF_PRE_RP_DATA, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		} else {
			respond = trans.getFrameRespond();
			if (respond == QR_SUCCESS) {
				return 0;
			}else if (respond == ERR_QR_SETP) {
				return -3;
			}else if (respond == ERR_QR_SERVER) {
				return -4;
			} else {
				Log.e(TAG, "unknown error: respond = "+ respond);
				return -5;
			}
		}
	}

	public int qrPreChkReqData(byte[] out){
		// Sends no parameters and copies the reply into out under the same size rule as
		// qrLoginReqData.
		String TAG = "ArqQrEncode.qrPreChkRqData";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

		trans.setArqTimeOut();

		ret = sendRecvMessage(CMD_TYPE_QR, CMD_QR_PRE_CHK_RQ_DATA, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		} else {
			respond = trans.getFrameRespond();
			if (respond == QR_SUCCESS) {
				int len;
				len = trans.getFrameDataLen();
				if(out == null || out.length < len) {
					return -2;
				}
				trans.getFrameData(out,0, len);
				return len;
			}else if (respond == ERR_QR_SETP) {
				return -3;
			}else if (respond == ERR_QR_SERVER) {
				return -4;
			} else {
				Log.e(TAG, "unknown error: respond = "+ respond);
				return -5;
			}
		}
	}

	public int qrPreChkRpData(String packt){
		// Same flow as qrLoginRpData: a null packt gives -2, otherwise the raw text is sent under
		// this pair's reply command.
		String TAG = "ArqQrEncode.qrPreChkRqData";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

		trans.setArqTimeOut();
		if (packt != null) {
			trans.appendParameter(packt);
		}else {
			return - 2;
		}

		ret = sendRecvMessage(CMD_TYPE_QR, CMD_QR_PRE_CHK_RP_DATA, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		} else {
			respond = trans.getFrameRespond();
			if (respond == QR_SUCCESS) {
				return 0;
			}else if (respond == ERR_QR_SETP) {
				return -3;
			}else if (respond == ERR_QR_SERVER) {
				return -4;
			} else {
				Log.e(TAG, "unknown error: respond = "+ respond);
				return -5;
			}
		}
	}

	// extracts the value that follows subStr in a flat "key":value text
	private String getStrVal(String text, String subStr)
	{
		// Takes the text after subStr, starts after the next colon, and stops before the next
		// comma, or before the next closing brace when no comma follows. For {"qr_code":"abc"},
		// rest is ":"abc"}, so the quote check moves the start past the opening quote and the end
		// before the closing quote, giving abc. The result is null when either argument is null,
		// or unless subStr is found after the first character.
		String rest = null;
		String value = null;
		int startPos = 0,  endPos = 0;
		if(text == null || subStr == null) {
			return null;
		}
		startPos = text.indexOf(subStr);
		if (startPos  > 0) {
			rest =  text.substring(startPos + subStr.length());
			startPos = rest.indexOf(":");
			startPos++;
			endPos = rest.indexOf(",");
			if(endPos < 0) {
				endPos = rest.indexOf("}");
			}
			// Surrounding quotes are dropped when the value starts with a quote.
			if(rest.startsWith("\"", startPos)) {
				startPos++;
				endPos--;
			}
			value = rest.substring(startPos, endPos);
		}
		return value;
	}

}
