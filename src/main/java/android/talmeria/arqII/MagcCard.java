/*
 * Configures a magnetic stripe read and parses its result. The setters fill a flag byte, an
 * account mask, a timeout, and algorithm and PSAM settings. getTransceiver packs these into a new
 * ArqSimpleTransceiver request. analyseTransceiver reads account, expiry, mSvr and up to three
 * tracks out of a transceiver's frame data into the fields that the getters return.
 */
package android.talmeria.arqII;

import android.util.Log;

import java.io.Serializable;

public class MagcCard implements Serializable {	
	
	private static final String TAG = "MagcCard";
	/**
	 * Bits 0x01, 0x02 and 0x04 select tracks 1 to 3, 0x08 is the IC check from setCheckIcc and
	 * 0x80 is the bit setCheckRf toggles; all three tracks are on by default.
	 */
	private byte readFlag = (byte) (0x01 | 0x02 | 0x04);
	/**
	 * Always sent as 10 bytes; setMainAccountMask overwrites only as many leading bytes as it is
	 * given, so the rest keep their earlier values.
	 */
	private byte[] mActMask = new byte[10];
	private int mTimeout = 5000;
	
	public MagcCard() {		
	}
	
	/**
	  * 设置读取的磁道. 
	  * @param flag : TRACK_1(0x01),TRACK_2(0x02),TRACK_3(0x04).<br>
	  *		Supports read multiple tracks: TRACK_1|TRACK_2, TRACK_1|TRACK_2|TRACK_3.
	 */
	public void setReadFlag(int flag) {
		// Replaces the track bits and keeps the IC and RF check bits.
		readFlag = (byte) ((readFlag & ~0x07) | (flag & 0xFF));
	}
	
	/**
	  * 设置磁条卡是否检测插入IC和非接卡.
	  * @param isCheck true: check IC card; false: no check.
	 */
	public void setCheckIcc(boolean isCheck) {
		if (isCheck) {
			readFlag |= (byte)(0x08);
		} else {
			readFlag &= (byte)(0xF7);
		}
	}
	
	/**
	 * Sets or clears bit 0x80 without touching the track or IC bits.
	 */
	public void setCheckRf(boolean isCheck) {
		if (isCheck) {
			readFlag |= (byte)(0x80);
		} else {
			readFlag &= (byte)(0x7F);
		}
	}
	
	/**
	  * Is an array with up to 10 bytes,length is fixed 10 bytes.<br>
	  * Bytes beyond the 10th are ignored; a null mask keeps the current mask.
	 */
	public void setMainAccountMask(byte[] mask) {
		if (mask == null) {
			Log.e(TAG, "use default mask.");
			return;
		}
		int len = (mask.length > 10) ? 10 : mask.length;
		for (int i = 0; i < len; i++) {
			mActMask[i] = mask[i];
		}
	}
	
	/**
	  * Waiting for the timeout of MagcRead. <br>
	  * @param ms :milliseconds; values not above 0 fall back to 5000.
	 */
	public void setTimeout(int ms) {
		if (ms > 0) {
			mTimeout = ms;
		} else {
			mTimeout = 5000;
		}
	}
	
	public int getTimeout() {
		return mTimeout;
	}
	
	private byte algID = 0x00;
	
	public void setAlgorithmId(int id) {
		algID = (byte)(id & 0xFF);
	}
	
	private byte[] algParaBuf = null;
	private static final int ALGORITHM_PARAMETERS_MAXLEN = 1006;
	
	/**
	 * Copies at most 1006 bytes and drops the rest; null or an empty array makes getTransceiver
	 * send a zero length and no parameter bytes.
	 */
	public void setAlgorithmPara(byte[] buf) {
		if (buf == null) {
			algParaBuf = null;
			return;
		}
		int len = (buf.length > ALGORITHM_PARAMETERS_MAXLEN) ? ALGORITHM_PARAMETERS_MAXLEN : buf.length;
		algParaBuf = new byte[len];
		for (int i = 0; i < len; i++) {
			algParaBuf[i] = buf[i];
		}
	}
	
	private byte psamNo = 0x00;
	
	public void setPsamNo(int no) {
		psamNo = (byte)(no & 0xFF);
	}
	
	/**
	 * Builds a new request on each call: flag byte, 10-byte mask, timeout as 4 BCD bytes,
	 * algorithm id, a 2-byte BCD length with the parameters, then the PSAM number. With no
	 * parameters, that is 1+10+4+1+2+1 = 19 bytes.
	 */
	public ArqSimpleTransceiver getTransceiver() {
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.appendParameter(readFlag);
		trans.appendParameter(mActMask, mActMask.length);
		trans.appendParameterDec2Bcd(mTimeout, 4);
		trans.appendParameter(algID);
		if (algParaBuf != null && algParaBuf.length > 0) {
			trans.appendParameterDec2Bcd(algParaBuf.length, 2);
			trans.appendParameter(algParaBuf, algParaBuf.length);
		} else {
			trans.appendParameterDec2Bcd(0, 2);
		}
		trans.appendParameter(psamNo);
		
		return trans;
	}
	
	/**
	 * analyseTransceiver overwrites these, and the getters return the arrays themselves rather
	 * than copies.
	 */
	private byte[] mAccount = new byte[10];
	private byte[] mExpireDate = new byte[4];
	private byte[] mSvr = new byte[3];
	private byte[] track1 = null;
	private byte[] track2 = null;
	private byte[] track3 = null;
	
	/**
	 * Returns -2 for a null transceiver and -1 if the first byte cannot be read; the value of that
	 * byte is never examined. After that, the later reads are not checked and the method returns
	 * 0.
	 */
	public int analyseTransceiver(ArqSimpleTransceiver trans) {
		byte[] buf = new byte[1];
		int offset = 0;
		byte[] len = new byte[1];
		
		if (trans == null) {
			Log.e(TAG, "Bad argument. trans == null.");
			return  -2;
		}
		
		int ret = trans.getFrameData(buf, offset++, 1);
		if (ret != 1) {
			Log.e(TAG, "MagcRead need to call first and have 0 return.");
			return -1;
		}
		
		// Fixed-size fields follow in order: account 10 bytes, expiry 4, mSvr 3.
		trans.getFrameData(mAccount, offset, 10);
		offset += 10;
		trans.getFrameData(mExpireDate, offset, 4);
		offset += 4;
		trans.getFrameData(mSvr, offset, 3);
		offset += 3;
		
		// Each track is a one-byte unsigned length (0 to 255) followed by its bytes; a zero length
		// sets that track to null, so the track getters can return null.
		trans.getFrameData(len, offset++, 1);
		int dataLen = len[0] & 0xFF;
		if (dataLen > 0) {
			track1 = new byte[dataLen];
			trans.getFrameData(track1, offset, dataLen);
			offset += dataLen;
		} else {
			track1 = null;
		}
		
		trans.getFrameData(len, offset++, 1);
		dataLen = len[0] & 0xFF;
		if (dataLen > 0) {
			track2 = new byte[dataLen];
			trans.getFrameData(track2, offset, dataLen);
			offset += dataLen;
		} else {
			track2 = null;
		}
		
		trans.getFrameData(len, offset++, 1);
		dataLen = len[0] & 0xFF;
		if (dataLen > 0) {
			track3 = new byte[dataLen];
			trans.getFrameData(track3, offset, dataLen);
			offset += dataLen;
		} else {
			track3 = null;
		}
		
		return 0;
	}
	
	public byte[] getExpireDate() {
		return mExpireDate;
	}
	
	public byte[] getSvr() {
		return mSvr;
	}
	
	public byte[] getTrack1Data() {
		return track1;
	}
	
	public byte[] getTrack2Data() {
		return track2;
	}
	
	public byte[] getTrack3Data() {
		return track3;
	}
	
	public byte[] getMainAccount() {
		return mAccount;
	}
}
