/*
 * Holds the parameters of one EMV card transaction and packs them into a device byte layout.
 * Setters that take an enum or byte data check their input and return -1 on rejection or 0 on
 * success. outEmvParam then writes every field in a fixed order. Most enums go out as their
 * ordinal, so the order of their constants is part of the output. TransType instead goes out as a
 * code looked up in TransTypeTable.
 */
package android.talmeria.arqII;

import java.io.Serializable;

public class EmvParam implements Serializable {
	private String TAG = "EmvParam";
	private boolean D = true;
	
	/**
	 * outEmvParam writes the ordinal, so EMV_PROC_TO_APPSEL_INIT goes out as 0 and
	 * EMV_PROC_CONTINUE as 8; inserting a constant shifts every later value.
	 */
	public static enum TransEmvSeq implements Serializable {
		EMV_PROC_TO_APPSEL_INIT,
		EMV_PROC_TO_READAPPDATA,
		EMV_PROC_TO_OFFLINEAUTH,
		EMV_PROC_TO_RESTRITCT,
		EMV_PROC_TO_CV,
		EMV_PROC_TO_RISKMANA,
		EMV_PROC_TO_1GENAC,
		EMV_PROC_TO_2GENAC,
		EMV_PROC_CONTINUE
	}
	
	/**
	 * Written as its ordinal: TRAN_MODE_ICC is 0 and TRAN_MODE_RF is 1.
	 */
	public static enum TransMode implements Serializable {
		TRAN_MODE_ICC,
		TRAN_MODE_RF
	};
	
	/**
	 * Written as its ordinal, 0 to 2, masked to one byte inside outEmvParam.
	 */
	public static enum RfTransId implements Serializable {
		KEEP_ORIGINAL,
		ONLY_PBOC,
		ONLY_QPBOC
	};
	
	/**
	 * Written as its ordinal, 0 to 4, so the constant order fixes the byte value.
	 */
	public static enum TransReqAmt implements Serializable {
		EMV_TRANS_REQAMT_NO,
		EMV_TRANS_REQAMT_APS,
		EMV_TRANS_REQAMT_DDA,
		EMV_TRANS_REQAMT_RFPRECESS,
		EMV_TRANS_REQAMT_BFTRANS
	};
	
	/**
	 * Result of the online stage; the ordinal goes out as one byte.
	 */
	public static enum TransOnlineResult implements Serializable {
		EMV_TRANS_ONLINEFAIL,
		EMV_TRANS_ONLINESUCC_ACCEPT,
		EMV_TRANS_ONLINESUCC_ISSREF,
		EMV_TRANS_ONLINESUCC_DENIAL
	};
	
	/**
	 * The ordinal is not sent itself; it indexes TransTypeTable, so every constant needs a table
	 * entry at the same position or getTransTypeVal throws ArrayIndexOutOfBoundsException.
	 */
	public static enum TransType implements Serializable {
		EMV_TRANS_GOODS,
		EMV_TRANS_SERVICES,
		EMV_TRANS_CASH,
		EMV_TRANS_CASHBACK,
		EMV_TRANS_INQUIRY,
		EMV_TRANS_TRANFER,
		EMV_TRANS_ADMIN,
		EMV_TRANS_CASHDEPOSIT,
		EMV_TRANS_PAYMENT,
		EMV_TRANS_PBOCLOG,
		EMV_TRANS_PREAUTH,
		EMV_TRANS_EC_GOODS,
		EMV_TRANS_EC_SERVICES,
		EMV_TRANS_EC_BINDLOAD,
		EMV_TRANS_EC_NOBINDLOAD,
		EMV_TRANS_EC_CASHLOAD,
		EMV_TRANS_EC_UPLOAD,
		EMV_TRANS_EC_INQUIRE_LOG,
		EMV_TRANS_EC_INQUIRE_AMOUNT,
		EMV_TRANS_EC_CASHLOAD_VOID,
		EMV_TRANS_EC_LOADLOG,
		EMV_TRANS_RF_GOODS,
		EMV_TRANS_RF_SERVICES,
		EMV_TRANS_RF_START,
		EMV_TRANS_RF_BINDLOAD,
		EMV_TRANS_RF_NOBINDLOAD,
		EMV_TRANS_RF_CASHLOAD,
		EMV_TRANS_RF_INQUIRE_AMOUNT,
		EMV_TRANS_RF_UPLOAD,
		EMV_TRANS_RF_CASHLOAD_VOID,
		EMV_TRANS_RF_PBOCLOG,
		EMV_TRANS_RF_UPTCARDINFO,
		EMV_TRANS_RF_LOADLOG
	};
	
	// Device transaction type code, indexed by TransType ordinal
	private final byte[] TransTypeTable = 
		{0x01, // EMV_TRANS_GOODS
		 0x02, // EMV_TRANS_SERVICES
		 0x03, // EMV_TRANS_CASH
		 0x04, // EMV_TRANS_CASHBACK
		 0x05, // EMV_TRANS_INQUIRY
		 0x06, // EMV_TRANS_TRANFER
		 0x07, // EMV_TRANS_ADMIN
		 0x08, // EMV_TRANS_CASHDEPOSIT
		 0x09, // EMV_TRANS_PAYMENT
		 0x0A, // EMV_TRANS_PBOCLOG
		 0x0C, // EMV_TRANS_PREAUTH
		 0x01, // EMV_TRANS_EC_GOODS = EMV_TRANS_GOODS
		 0x02, // EMV_TRANS_EC_SERVICES = EMV_TRANS_SERVICES
		 0x21, // EMV_TRANS_EC_BINDLOAD
		 0x22, // EMV_TRANS_EC_NOBINDLOAD
		 0x23, // EMV_TRANS_EC_CASHLOAD
		 0x24, // EMV_TRANS_EC_UPLOAD
		 0x0A, // EMV_TRANS_EC_INQUIRE_LOG = EMV_TRANS_PBOCLOG
		 0x25, // EMV_TRANS_EC_INQUIRE_AMOUNT
		 0x26, // EMV_TRANS_EC_CASHLOAD_VOID
		 0x27, // EMV_TRANS_EC_LOADLOG
		 0x01, // EMV_TRANS_RF_GOODS
		 0x02, // EMV_TRANS_RF_SERVICES
		 0x30, // EMV_TRANS_RF_START
		 0x31, // EMV_TRANS_RF_BINDLOAD
		 0x32, // EMV_TRANS_RF_NOBINDLOAD
		 0x33, // EMV_TRANS_RF_CASHLOAD
		 0x34, // EMV_TRANS_RF_INQUIRE_AMOUNT
		 0x35, // EMV_TRANS_RF_UPLOAD
		 0x36, // EMV_TRANS_RF_CASHLOAD_VOID
		 0x0A, // EMV_TRANS_RF_PBOCLOG
		 0x38, // EMV_TRANS_RF_UPTCARDINFO
		 0x27, // EMV_TRANS_RF_LOADLOG
	};
	
	/**
	 * These defaults go out unchanged unless a setter replaces them, so a fresh instance describes
	 * an ICC goods transaction with zero amounts.
	 */
	private TransMode mTransMode = TransMode.TRAN_MODE_ICC;
	private TransType mTransType = TransType.EMV_TRANS_GOODS;
	private TransEmvSeq mTransEmvSeq = TransEmvSeq.EMV_PROC_CONTINUE;
	private TransReqAmt mTransReqAmt = TransReqAmt.EMV_TRANS_REQAMT_NO;
	private RfTransId mRfTransId = RfTransId.KEEP_ORIGINAL;
	private boolean mForceOnline = false;	
	private boolean mAccounSel = false;
	private double mCash = 0.00;	
	private double mCashBack = 0.00;
	/**
	 * Seven raw bytes, filled only by setTime from 14 hex characters.
	 */
	private byte[] mTime = new byte[7];
	private byte[] mAuthRespCode = new byte[2];
	private TransOnlineResult mTransOnlineResult = TransOnlineResult.EMV_TRANS_ONLINEFAIL;
	private int mRecvField55Len = 0;
	/**
	 * Fixed 512-byte buffer; only the first mRecvField55Len bytes are meaningful and written out.
	 */
	private byte[] mRecvField55 = new byte[512];
	private int pinAlgorithm = 0;
	private int pinParamLen = 0;
	/**
	 * pinParam and mExtendParam hold the caller's array itself, with its length taken at set time;
	 * a null argument leaves both the array and the length unchanged.
	 */
	private byte[] pinParam = null;
	private int mExtendParamLen = 0;
	private byte[] mExtendParam = null;
	
	public EmvParam() {		
		
	}
	
	/**
	 * Like the other enum setters, a null argument returns -1 and keeps the old value.
	 */
	public int setTransMode(TransMode transMode) {
		if (transMode == null) {
			return -1;
		}
		mTransMode = transMode;
		return 0;
	}
	
	public TransMode getTransMode() {
		return mTransMode;
	}
	
	public int setTransType(TransType transType) {
		if (transType == null) {
			return -1;
		}
		mTransType = transType;
		return 0;
	}
	
	public TransType getTransType() {
		return mTransType;
	}
	
	public int setTransEmvSeq(TransEmvSeq transEmvSeq) {
		if (transEmvSeq == null) {
			return -1;
		}
		mTransEmvSeq = transEmvSeq;
		return 0;
	}
	
	public TransEmvSeq getTransEmvSeq() {
		return mTransEmvSeq;
	}
	
	public int setTransReqAmt(TransReqAmt transReqAmt) {
		if (transReqAmt == null) {
			return -1;
		}
		mTransReqAmt = transReqAmt;
		return 0;
	}
	
	public TransReqAmt getTransReqAmt() {
		return mTransReqAmt;
	}
	
	public int setRfTransId(RfTransId id) {
		if (id == null) {
			return -1;
		}
		mRfTransId = id;
		return 0;
	}
	
	public RfTransId getRfTransId() {
		return mRfTransId;
	}
	
	public void setForceOnline(boolean enable) {
		mForceOnline = enable;
	}
	
	public boolean isForceOnline() {
		return mForceOnline;
	}
	
	public void setAccounSel(boolean enable) {
		mAccounSel = enable;
	}
	
	public boolean isAccounSel() {
		return mAccounSel;
	}
	
	public void setCash(double cash) {
		mCash = cash;
	}
	
	public double getCash() {
		return mCash;
	}
	
	public void setCashBack(double cash) {
		mCashBack = cash;
	}
	
	public double getCashBack() {
		return mCashBack;
	}
	
	/**
	 * The string must be exactly 14 characters, two hex digits per byte of mTime; any other
	 * length, or null, returns -1 and leaves mTime unchanged.
	 */
	public int setTime(String date) {
		if ((date == null) || (date.length() != (2 * mTime.length))) {
			return -1;
		}
		System.arraycopy(ArqConverts.hexStringToBytes(date), 0, mTime, 0, mTime.length);
		return 0;
	}
	
	public String getTime() {
		return ArqConverts.bytesToHexString(mTime, 0, mTime.length);
	}
	
	/**
	 * Copies exactly two bytes starting at offset; returns -1 if fewer than two bytes remain after
	 * offset.
	 */
	public int setAuthRespCode(byte[] code, int offset) {
		if ((code == null) || ((offset + mAuthRespCode.length) > code.length)) {
			return -1;
		}
		System.arraycopy(code, offset, mAuthRespCode, 0, mAuthRespCode.length);
		return 0;
	}
	
	/**
	 * Returns the internal array, so writes to it change what outEmvParam sends.
	 */
	public byte[] getAuthRespCode() {
		return mAuthRespCode;
	}
	
	public int setTransOnlineResult(TransOnlineResult transOnlineResult) {
		if (transOnlineResult == null) {
			return -1;
		}
		mTransOnlineResult = transOnlineResult;
		return 0;
	}
	
	public TransOnlineResult getTransOnlineResult() {
		return mTransOnlineResult;
	}
	
	/**
	 * Rejects a negative offset or length, a range past the end of data, and anything over 512
	 * bytes; a length of 0 is accepted and empties the stored field.
	 */
	public int setRecvField55(byte[] data, int offset, int len) {
		if ((data == null) || (offset < 0) || (len < 0) || (len > data.length - offset)
				|| (len > mRecvField55.length)) {
			return -1;
		}
		mRecvField55Len = len;
		System.arraycopy(data, offset, mRecvField55, 0, len);
		return 0;
	}
	
	/**
	 * Copies the stored bytes to the front of data and returns their count; if data is shorter
	 * than that count, it returns -1 and copies nothing.
	 */
	public int getRecvField55(byte[] data) {
		if ((data == null) || (mRecvField55Len > data.length)) {
			return -1;
		}
		System.arraycopy(mRecvField55, 0, data, 0, mRecvField55Len);
		return mRecvField55Len;
	}
	
	public void setPinAlgorithm(int algorithm) {
		pinAlgorithm = algorithm;
	}
	
	public void setPinParam(byte[] param) {
		if (param == null) {
			return;
		}
		pinParamLen = param.length;
		pinParam = param;
	}
	
	public void setExtendParam(byte[] param) {
		if (param == null) {
			return;
		}
		mExtendParamLen = param.length;
		mExtendParam = param;
	}
	
	private byte getTransModeVal() {
		return (byte)mTransMode.ordinal();
	}
	
	/**
	 * Goes through TransTypeTable rather than the ordinal, so distinct types can share one code,
	 * for example the GOODS, EC_GOODS and RF_GOODS entries.
	 */
	private byte getTransTypeVal() {
		return (byte)(TransTypeTable[mTransType.ordinal()] & 0xFF);
	}
	
	private byte getTransEmvSeqVal() {
		return (byte)mTransEmvSeq.ordinal();
	}
	
	private byte getTransReqAmtVal() {
		return (byte)mTransReqAmt.ordinal();
	}
	
	private byte getTransOnlineResultVal() {
		return (byte)mTransOnlineResult.ordinal();
	}
	
	private byte getEnableVal(boolean enable) {
		if (enable) {
			return (byte)0x01;
		} else {
			return (byte)0x00;
		}
	}
	
	/**
	 * Writes from pos and returns the number of bytes written, with no bounds check. out therefore
	 * needs 36 + mRecvField55Len + pinParamLen + mExtendParamLen bytes from pos. Example: with no
	 * field 55, PIN or extend data, it writes 36 bytes.
	 */
	protected int outEmvParam(byte[] out, int pos) {
		int offset = pos;
				
		out[offset++] = getTransModeVal();
		out[offset++] = getTransTypeVal();
		out[offset++] = getTransEmvSeqVal();
		out[offset++] = getTransReqAmtVal();
		out[offset++] = (byte)(mRfTransId.ordinal() & 0xFF);
		out[offset++] = getEnableVal(mForceOnline);
		out[offset++] = getEnableVal(mAccounSel);
		// Amounts go out as hundredths rounded, in 6 BCD bytes: 12.34 becomes 1234.
		long amt = Math.round(mCash * 100);
		ArqConverts.dec2Bcd(amt, out, offset, 6);
		offset += 6;
		amt = Math.round(mCashBack * 100);
		ArqConverts.dec2Bcd(amt, out, offset, 6);
		offset += 6;
		System.arraycopy(mTime, 0, out, offset, mTime.length);
		offset += mTime.length;
		System.arraycopy(mAuthRespCode, 0, out, offset, mAuthRespCode.length);
		offset += mAuthRespCode.length;
		out[offset++] = getTransOnlineResultVal();
		// This and the later length prefixes are 2 BCD bytes, four decimal digits; field 55 itself
		// is capped at 512 bytes by setRecvField55.
		ArqConverts.dec2Bcd(mRecvField55Len, out, offset, 2);
		offset += 2;
		System.arraycopy(mRecvField55, 0, out, offset, mRecvField55Len);
		offset += mRecvField55Len;
		
		// Only the low byte of the PIN algorithm is sent.
		out[offset++] = (byte)(pinAlgorithm & 0xFF);
		ArqConverts.dec2Bcd(pinParamLen, out, offset, 2);
		offset += 2;
		// With no PIN parameters, only the length prefix is written and offset advances by 2
		// alone.
		if (pinParam != null && pinParamLen != 0) {
			System.arraycopy(pinParam, 0, out, offset, pinParamLen);
			offset += pinParamLen;
		}
		
		ArqConverts.dec2Bcd(mExtendParamLen, out, offset, 2);
		offset += 2;
		if (mExtendParam != null && mExtendParamLen != 0) {
			System.arraycopy(mExtendParam, 0, out, offset, mExtendParamLen);
			offset += mExtendParamLen;
		}
		
		return offset - pos;
	}
}
