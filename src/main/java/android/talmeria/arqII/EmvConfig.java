package android.talmeria.arqII;

import android.util.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * EMV terminal configuration. Holds the terminal parameters and option bit
 * sets and serializes them to and from a byte buffer.
 */
public class EmvConfig implements Serializable {
	/*
	 * Card scheme status
	 */
	public enum Status implements Serializable {
		BCTC_ENB, 
		PBOC2_ENB, 
		VISA_ENB, 
		MASTERCARD_ENB, 
		JCB_ENB, 
		AMEX_ENB;
	}

	/*
	 * Transaction properties
	 */
	public enum TRANS_PROP implements Serializable {
		EMV_PROP_MSD, EMV_PROP_PBOCCLSS, EMV_PROP_QPBOC, EMV_PROP_PBOC, EMV_PROP_OFFLINE_ONLY, EMV_PROP_ONLINEPIN, EMV_PROP_SIGNATURE, EMV_PROP_ONLINEAC, EMV_PROP_CVM, EMV_PROP_FDDA01;
	}
	
	private String TAG = "emvConfig";
	private boolean D = true;

	/*
	 * Terminal supported functions
	 */
	public enum ICS implements Serializable {
		AS_Support_PSE, AS_Support_CardHolder_Confirm, AS_Support_Prefferd_Order, AS_Support_Partial_AID,

		AS_Support_Multi_Language, AS_Support_Common_Charset, DA_Support_IPKC_Revoc_Check, DA_Support_Default_DDOL,

		DA_Support_CAPKLoad_Fail_Action, DA_Support_CAPK_Checksum, CV_Support_Bypass_PIN, CV_Support_PIN_Try_Counter,

		CV_Support_Fail_CVM, CV_Support_Amounts_before_CVM, CV_Support_Bypass_ALL_PIN, TRM_Support_FloorLimit,

		TRM_Support_RandomSelect, TRM_Support_VelocityCheck, TRM_Support_TransLog, TRM_Support_ExceptionFile,

		TRM_Support_AIPBased, TRM_Use_EMV_LogPolicy, TAA_Support_TAC, TAA_Support_DAC_before_1GenAC,

		TAA_Support_DAC_after_1GenAC, TAA_Support_Skip_DAC_OnlineFail, TAA_Support_DAC_OnlineFail, TAA_Support_CDAFail_Detected,

		TAA_Support_CDA_Always_in_ARQC, TAA_Support_CDA_Alawys_in_2TC, CP_Support_Force_Online, CP_Support_Force_Accept,

		CP_Support_Advices, CP_Support_Issuer_VoiceRef, CP_Support_Batch_Data_Capture, CP_Support_Online_Data_capture,

		CP_Support_Default_TDOL, MISC_Support_Account_Select, MISC_Support_ISDL_Greater_than_128, MISC_Support_Internal_Date_Mana;
	}

	/*
	 * Terminal capabilities
	 */
	public enum CAP implements Serializable {
		TC_Manual_Key_Entry, TC_Magnetic_Stripe, TC_IC_With_Contacts, TC_Plaintext_PIN, TC_Enciphered_PIN_Online,

		TC_Signature_Paper, TC_Enciphered_PIN_Offline, TC_No_CVM_Required, TC_Cardholder_Cert,

		TC_SDA, TC_DDA, TC_Card_Capture, TC_CDA;

	}

	/*
	 * Additional terminal capabilities
	 */
	public enum ADD_CAP implements Serializable {
		ATC_Cash, ATC_Goods, ATC_Services, ATC_Cashback,

		ATC_Inquiry, ATC_Transfer, ATC_Payment, ATC_Administrative,

		ATC_Cash_Deposit, ATC_Numeric_Keys, ATC_Alphabetic_Special_Keys, ATC_Command_Keys,

		ATC_Function_Keys, ATC_Print_Attendant, ATC_Print_Cardholder, ATC_Display_Attendant,

		ATC_Display_Cardholder, ATC_Code_Table_10, ATC_Code_Table_9, ATC_Code_Table_8,

		ATC_Code_Table_7, ATC_Code_Table_6, ATC_Code_Table_5, ATC_Code_Table_4,

		ATC_Code_Table_3, ATC_Code_Table_2, ATC_Code_Table_1;

	}

	// Each entry: high byte = byte index in the bit set, low byte = bit mask
	private final short[]	ICS_TABLE				= { 0x0080, 0x0040, 0x0020, 0x0010,

	0x0008, 0x0004, 0x0180, 0x0140,

	0x0120, 0x0110, 0x0280, 0x0240,

	0x0220, 0x0210, 0x0208, 0x0380,

	0x0340, 0x0320, 0x0310, 0x0308,

	0x0304, 0x0302, 0x0480, 0x0440,

	0x0420, 0x0410, 0x0408, 0x0404,

	0x0402, 0x0401, 0x0580, 0x0540,

	0x0520, 0x0510, 0x0508, 0x0504,

	0x0502, 0x0680, 0x0640, 0x0620, };

	/**
	 * Indices 0 to 2 fit the 3-byte mCap array; order follows the CAP enum.
	 */
	private final short[]	CAP_TABLE				= { 0x0080, 0x0040, 0x0020, 0x0180,

	0x0140, 0x0120, 0x0110, 0x0108,

	0x0101, 0x0280, 0x0240, 0x0220,

	0x0208 };

	/**
	 * Indices 0 to 4 fit the 5-byte mAddCap array; order follows the ADD_CAP enum.
	 */
	private final short[]	ADD_CAP_TABLE			= { 0x0080, 0x0040, 0x0020, 0x0010,
	0x0008, 0x0004, 0x0002, 0x0001,

	0x0180, 0x0280, 0x0240, 0x0220,

	0x0210, 0x0380, 0x0340, 0x0320,

	0x0310, 0x0302, 0x0301, 0x0480,

	0x0440, 0x0420, 0x0410, 0x0408,

	0x0404, 0x0402, 0x0401, };

	/**
	 * Indices 0 to 3 fit the 4-byte mTransProp array; order follows TRANS_PROP.
	 */
	private final short[]	TRANS_PROP_TABLE		= { 0x0080, 0x0040, 0x0020, 0x0010,
	0x0008, 0x0004, 0x0002, 0x0180, 0x0140, 0x0380 };

	private Status			mStatus					= Status.BCTC_ENB;

	private boolean			mEcIndicator			= true;								// Electronic cash support

	private boolean			mSmIndicator			= true;								// SM indicator

	private long				mTransRefConv			= 0;									// Current currency and reference currency conversion ratio

	private byte				mType					= 0x22;								// Transaction type

	private int				mTransCurrCode			= 156;								// Transaction currency code

	private int				mTransCurrExp			= 2;									// Currency decimal places

	private int				mTransRefCurrCode		= 156;								// Reference currency code

	private int				mTransRefCurrExp		= 2;									// Reference currency decimal places

	private int				mTermCountryCode		= 156;								// Terminal Country Code

	private boolean			mStatusCheck			= true;								// Whether to check status

	private int				mDefaultDdolLen			= 0;									// Default length DDOL

	private byte[]				mDefaultDdol			= new byte[128];						// Default DDOL

	private int				mDefaultTdolLen			= 0;									// Default length of TDOL

	private byte[]				mDefaultTdol			= new byte[128];						// The default TDOL

	private long				mAcqId					= 0;									// Acquirer identifier

	private byte[]				mTerminalId				= new byte[8];							// Terminal Id

	private int				mMerCategoryCode		= 0;									// Merchant category code

	private byte[]				mMerchantId				= new byte[15];						// Merchant ID

	private int				mMerchantNameLen		= 0;									// Merchant Name Length

	private byte[]				mMerchantName			= new byte[20];						// Merchant Name

	private byte[]				mIfdSerialNum			= new byte[8];							// Interface device serial number

	private byte[]				mIcs					= new byte[7];							// Supported functions

	private byte[]				mCap					= new byte[3];							// Terminal capabilities

	private byte[]				mAddCap					= new byte[5];							// Additional terminal capabilities

	private byte[]				mTransProp				= new byte[4];							// Transaction properties

	/**
	 * Both entry modes are serialized as one byte each.
	 */
	private int				_pos_entry				= 0x05;								// Manual input pos_entry
	private int				_fallback_posentry		= 0x80;								// Fallback pos_entry

	/**
	 * Description
	 *            Constructor, initializes the option bit sets
	 */
	public EmvConfig() {
		// Fields start zeroed, so every bit not set by these init calls begins cleared.
		// EMV_PROP_ONLINEAC and EMV_PROP_CVM are never touched in transPropInit and therefore stay
		// clear.
		icsInit();
		terminalCapInit();
		addTerminalCapInit();
		transPropInit();
	}

	/**
	 * Description
	 *            Sets the card scheme status
	 * @return int
	 */
	public int setStatus(Status status) {
		if (status == null) return -1;
		mStatus = status;
		return 0;
	}

	/**
	 * Description
	 *            Query the card scheme status
	 * @return Status
	 */
	public Status getStatus() {
		return mStatus;
	}

	/**
	 * Description
	 *            Set electronic cash support
	 * @return void
	 */
	public void setEcIndicator(boolean config) {
		mEcIndicator = config;
	}

	/**
	 * Description
	 *            Query electronic cash support
	 * @return boolean
	 */
	public boolean getEcIndicator() {
		return mEcIndicator;
	}

	/**
	 * Description
	 *            Set the SM indicator
	 * @return void
	 */
	public void setSmIndicator(boolean config) {
		mSmIndicator = config;
	}

	/**
	 * Description
	 *            Query the SM indicator
	 * @return boolean
	 */
	public boolean getSmIndicator() {
		return mSmIndicator;
	}

	/**
	 * Description
	 *            Set the Conversion between currency and reference currencies
	 * @return void
	 */
	public void setTransRefConv(long conv) {
		mTransRefConv = conv;
	}

	/**
	 * Description
	 *            Query Conversion between currency and reference currencies
	 * @return long
	 */
	public long getTransRefConv() {
		return mTransRefConv;
	}

	/**
	 * Description
	 *            Set The type of transaction
	 * @return void
	 */
	public void setType(byte type) {
		mType = type;
	}

	/**
	 * Description
	 *            Query the type of transaction
	 * @return byte
	 */
	public byte getType() {
		return mType;
	}

	/**
	 * Description
	 *            Transaction currency set Code
	 * @return void
	 */
	public void setTransCurrCode(int Code) {
		mTransCurrCode = Code;
	}

	/**
	 * Description
	 *            Query Transaction currency Code
	 * @return int
	 */
	public int getTransCurrCode() {
		return mTransCurrCode;
	}

	/**
	 * Description
	 *            Set the transaction currency decimal places
	 * @return void
	 */
	public void setTransCurrExp(int exp) {
		mTransCurrExp = exp;
	}

	/**
	 * Description
	 *            Query the transaction currency decimal places
	 * @return int
	 */
	public int getTransCurrExp() {
		return mTransCurrExp;
	}

	/**
	 * Description
	 *            Set the reference currency Code
	 * @return void
	 */
	public void setTransRefCurrCode(int Code) {
		mTransRefCurrCode = Code;
	}

	/**
	 * Description
	 *            Query reference currency Code
	 * @return int
	 */
	public int getTransRefCurrCode() {
		return mTransRefCurrCode;
	}

	/**
	 * Description
	 *            Set the reference currency decimal places
	 * @return void
	 */
	public void setTransRefCurrExp(int exp) {
		mTransRefCurrExp = exp;
	}

	/**
	 * Description
	 *            Query reference currency decimal places
	 * @return int
	 */
	public int getTransRefCurrExp() {
		return mTransRefCurrExp;
	}

	/**
	 * Description
	 *            Set the terminal Country Code
	 * @return void
	 */
	public void setTermCountryCode(int Code) {
		mTermCountryCode = Code;
	}

	/**
	 * Description
	 *            Query terminal Country Code
	 * @return int
	 */
	public int getTermCountryCode() {
		return mTermCountryCode;
	}

	/**
	 * Description
	 *            Set whether to check the status
	 * @return void
	 */
	public void setStatusCheck(boolean config) {
		mStatusCheck = config;
	}

	/**
	 * Description
	 *            Query whether to check the status
	 * @return boolean
	 */
	public boolean getStatusCheck() {
		return mStatusCheck;
	}

	/**
	 * Description
	 *            Set the default DDOL from a hex string
	 * @return int
	 */
	public int setDefaultDdol(String dol) {
		// Each byte takes two hex digits, so the string length must be even, non-empty, and at
		// most 256 characters for the 128-byte buffer.
		if ((dol == null) || ((dol.length() % 2) != 0) || (dol.length() == 0)
				|| (dol.length() / 2 > mDefaultDdol.length)) return -1;

		mDefaultDdolLen = dol.length() / 2;
		System.arraycopy(ArqConverts.hexStringToBytes(dol), 0, mDefaultDdol, 0, mDefaultDdolLen);

		return 0;
	}

	/**
	 * Description
	 *            Query the default DDOL as a hex string
	 * @return String
	 */
	public String getDefaultDdol() {
		// An empty DOL is reported as null rather than an empty string.
		if (mDefaultDdolLen == 0) return null;
		return ArqConverts.bytesToHexString(mDefaultDdol, 0, mDefaultDdolLen);
	}

	/**
	 * Description
	 *            Set the default TDOL from a hex string
	 * @return int
	 */
	public int setDefaultTdol(String dol) {
		if ((dol == null) || ((dol.length() % 2) != 0) || (dol.length() == 0)
				|| (dol.length() / 2 > mDefaultTdol.length)) return -1;
		mDefaultTdolLen = dol.length() / 2;
		System.arraycopy(ArqConverts.hexStringToBytes(dol), 0, mDefaultTdol, 0, mDefaultTdolLen);
		return 0;
	}

	/**
	 * Description
	 *            Query the default TDOL as a hex string
	 * @return String
	 */
	public String getDefaultTdol() {
		if (mDefaultTdolLen == 0) return null;
		return ArqConverts.bytesToHexString(mDefaultTdol, 0, mDefaultTdolLen);
	}

	/**
	 * Description
	 *            Set the acquirer identifier
	 * @return void
	 */
	public void setAcqId(long id) {
		mAcqId = id;
	}

	/**
	 * Description
	 *            Query acquiring institution identification
	 * @return long
	 */
	public long getAcqId() {
		return mAcqId;
	}

	/**
	 * Description
	 *            Set the terminal number
	 * @return int
	 */
	public int setTerminalId(String terminalId) {
		try {
			// The limit is on encoded bytes, not characters; in GB2312 one Chinese character takes
			// two bytes, so only four such characters fit in 8 bytes.
			if ((terminalId == null) || (terminalId.length() == 0) || (terminalId.getBytes("GB2312").length > 8)) {
				return -1;
			}
			// Zero the whole field first so a shorter new value leaves no tail from the previous
			// one; the getter stops at the first zero byte.
			ArqConverts.memset(mTerminalId, 0, (byte) 0x00, mTerminalId.length);
			System.arraycopy(terminalId.getBytes("GB2312"), 0, mTerminalId, 0, terminalId.getBytes("GB2312").length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Description
	 *            Query terminal number
	 * @return String
	 */
	public String getTerminalId() {
		try {
			// strlen finds the first zero byte; an ID that fills all 8 bytes has no terminator, so
			// its length depends on ArqConverts.strlen.
			return new String(mTerminalId, 0, ArqConverts.strlen(mTerminalId), "GB2312").toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Description
	 *            Set Merchant category code
	 * @return void
	 */
	public void setMerCategoryCode(int code) {
		mMerCategoryCode = code;
	}

	/**
	 * Description
	 *            Query Merchant category code
	 * @return long
	 */
	public long getMerCategoryCode() {
		return mMerCategoryCode;
	}

	/**
	 * Description
	 *            Set the merchant ID
	 * @return int
	 */
	public int setMerchantId(String MerchantId) {
		try {
			if ((MerchantId == null) || (MerchantId.length() == 0)
					|| (MerchantId.getBytes("GB2312").length > 15)) {
				return -1;
			}
			ArqConverts.memset(mMerchantId, 0, (byte) 0x00, mMerchantId.length);
			System.arraycopy(MerchantId.getBytes("GB2312"), 0, mMerchantId, 0, MerchantId.getBytes("GB2312").length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		return 0;
	}

	/**
	 * Description
	 *            Query the merchant ID
	 * @return String
	 */
	public String getMerchantId() {
		try {
			return new String(mMerchantId, 0, ArqConverts.strlen(mMerchantId), "GB2312").toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Description
	 *            Set the merchant name
	 * @return int
	 */
	public int setMerchantName(String name) {
		try {
			if ((name == null) || (name.length() == 0)
					|| (name.getBytes("GB2312").length > 20)) {
				return -1;
			}
			ArqConverts.memset(mMerchantName, 0, (byte) 0x00, mMerchantName.length);
			// The name keeps an explicit length because it is serialized by that length rather
			// than padded to full width.
			mMerchantNameLen = name.getBytes("GB2312").length;
			System.arraycopy(name.getBytes("GB2312"), 0, mMerchantName, 0, mMerchantNameLen);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return 0;
	}

	/**
	 * Description
	 *            Query merchant name
	 * @return String
	 */
	public String getMerchantName() {
		try {
			// Decodes exactly the stored length, so an empty name decodes to an empty string.
			return new String(mMerchantName, 0, mMerchantNameLen, "GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Description
	 *            Set the interface device serial number
	 * @return int
	 */
	public int setIfdSerialNum(String ifd) {
		try {
			if ((ifd == null) || (ifd.length() == 0)
					|| (ifd.getBytes("GB2312").length > 8)) {
				return -1;
			}
			ArqConverts.memset(mIfdSerialNum, 0, (byte) 0x00, mIfdSerialNum.length);
			System.arraycopy(ifd.getBytes("GB2312"), 0, mIfdSerialNum, 0, ifd.getBytes("GB2312").length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return 0;
	}

	/**
	 * Description
	 *            Query the interface device serial number
	 * @return String
	 */
	public String getIfdSerialNum() {
		try {
			return new String(mIfdSerialNum, 0, ArqConverts.strlen(mIfdSerialNum), "GB2312").toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;		

	}

	/**
	 * Description
	 *            Set a supported function
	 * @return int
	 */
	public int icsOptSet(ICS opt) {
		if (opt == null) return -1;

		// The table entry gives the byte index in the high byte and the bit mask in the low byte;
		// for example 0x0240 selects bit 0x40 of mIcs[2]. Table order must match the enum's
		// declaration order because the ordinal is the index.
		short nr = ICS_TABLE[opt.ordinal()];
		mIcs[(nr >> 8)] |= (nr & 0xff);

		return 0;
	}

	/**
	 * Description
	 *            Clear a supported function
	 * @return int
	 */
	public int icsOptUnSet(ICS opt) {
		if (opt == null) return -1;

		short nr = ICS_TABLE[opt.ordinal()];
		mIcs[(nr >> 8)] &= ~(nr & 0xff);

		return 0;
	}

	/**
	 * Description
	 *            Query a supported function
	 * @return boolean
	 */
	public boolean icsOptGet(ICS opt) {
		// Unboxing a null Boolean throws NullPointerException, so a null option never returns
		// normally.
		if (opt == null) return (Boolean) null;

		short nr = ICS_TABLE[opt.ordinal()];
		// The byte is promoted to int with sign extension, but masking with the low byte keeps the
		// result non-negative, so the test also works for bit 0x80.
		if ((mIcs[(nr >> 8)] & (nr & 0xff)) > 0x0) {

			return true;
		}

		return false;
	}

	/**
	 * Description
	 *            Supported functions initialization
	 * @return void
	 */
	public void icsInit() {
		icsOptSet(ICS.AS_Support_PSE);
		icsOptSet(ICS.AS_Support_CardHolder_Confirm);
		icsOptSet(ICS.AS_Support_Prefferd_Order);
		icsOptSet(ICS.AS_Support_Partial_AID);
		icsOptUnSet(ICS.AS_Support_Multi_Language);
		icsOptSet(ICS.AS_Support_Common_Charset);
		icsOptSet(ICS.DA_Support_IPKC_Revoc_Check);
		icsOptSet(ICS.DA_Support_Default_DDOL);
		icsOptSet(ICS.DA_Support_CAPKLoad_Fail_Action);
		icsOptSet(ICS.DA_Support_CAPK_Checksum);
		icsOptSet(ICS.CV_Support_Bypass_PIN);
		icsOptSet(ICS.CV_Support_PIN_Try_Counter);
		icsOptSet(ICS.CV_Support_Fail_CVM);
		icsOptSet(ICS.CV_Support_Amounts_before_CVM);
		icsOptUnSet(ICS.CV_Support_Bypass_ALL_PIN);
		icsOptSet(ICS.TRM_Support_FloorLimit);
		icsOptSet(ICS.TRM_Support_RandomSelect);
		icsOptSet(ICS.TRM_Support_VelocityCheck);
		icsOptSet(ICS.TRM_Support_TransLog);
		icsOptSet(ICS.TRM_Support_ExceptionFile);
		icsOptUnSet(ICS.TRM_Support_AIPBased);
		icsOptUnSet(ICS.TRM_Use_EMV_LogPolicy);
		icsOptSet(ICS.TAA_Support_TAC);
		icsOptUnSet(ICS.TAA_Support_DAC_before_1GenAC);
		icsOptSet(ICS.TAA_Support_DAC_after_1GenAC);
		icsOptUnSet(ICS.TAA_Support_Skip_DAC_OnlineFail);
		icsOptSet(ICS.TAA_Support_DAC_OnlineFail);
		icsOptSet(ICS.TAA_Support_CDAFail_Detected);
		icsOptSet(ICS.TAA_Support_CDA_Always_in_ARQC);
		icsOptSet(ICS.TAA_Support_CDA_Alawys_in_2TC);
		icsOptSet(ICS.CP_Support_Force_Online);
		icsOptSet(ICS.CP_Support_Force_Accept);
		icsOptSet(ICS.CP_Support_Advices);
		icsOptSet(ICS.CP_Support_Issuer_VoiceRef);
		icsOptSet(ICS.CP_Support_Batch_Data_Capture);
		icsOptSet(ICS.CP_Support_Online_Data_capture);
		icsOptSet(ICS.CP_Support_Default_TDOL);
		icsOptSet(ICS.MISC_Support_Account_Select);
		icsOptSet(ICS.MISC_Support_ISDL_Greater_than_128);
		icsOptSet(ICS.MISC_Support_Internal_Date_Mana);
	}

	/**
	 * Description
	 *            Set a terminal capability
	 * @return int
	 */
	public int terminalCapSet(CAP opt) {
		if (opt == null) return -1;

		short nr = CAP_TABLE[opt.ordinal()];
		mCap[(nr >> 8)] |= (nr & 0xff);

		return 0;
	}

	/**
	 * Description
	 *            Clear a terminal capability
	 * @return int
	 */
	public int terminalCapUnSet(CAP opt) {
		if (opt == null) return -1;

		short nr = CAP_TABLE[opt.ordinal()];
		mCap[(nr >> 8)] &= ~(nr & 0xff);

		return 0;
	}

	/**
	 * Description
	 *            Query a terminal capability
	 * @return boolean
	 */
	public boolean terminalCapGet(CAP opt) {
		if (opt == null) return (Boolean) null;

		short nr = CAP_TABLE[opt.ordinal()];
		// Same lookup as the ICS bits; for example 0x0208 selects bit 0x08 of mCap[2].
		if ((mCap[(nr >> 8)] & (nr & 0xff)) > 0x0) {

			return true;
		}
		return false;
	}

	/**
	 * Description
	 *            Terminal capability initialization
	 * @return void
	 */
	public void terminalCapInit() {
		terminalCapSet(CAP.TC_Manual_Key_Entry);
		terminalCapSet(CAP.TC_Magnetic_Stripe);
		terminalCapSet(CAP.TC_IC_With_Contacts);
		terminalCapSet(CAP.TC_Plaintext_PIN);
		terminalCapSet(CAP.TC_Enciphered_PIN_Online);
		terminalCapUnSet(CAP.TC_Signature_Paper);
		terminalCapSet(CAP.TC_Enciphered_PIN_Offline);
		terminalCapSet(CAP.TC_No_CVM_Required);
		terminalCapSet(CAP.TC_Cardholder_Cert);
		terminalCapSet(CAP.TC_SDA);
		terminalCapSet(CAP.TC_DDA);
		terminalCapUnSet(CAP.TC_Card_Capture);
		terminalCapSet(CAP.TC_CDA);
	}

	/**
	 * Description
	 *            Set an additional terminal capability
	 * @return int
	 */
	public int addTerminalCapSet(ADD_CAP opt) {

		if (opt == null) return -1;
		short nr = ADD_CAP_TABLE[opt.ordinal()];
		mAddCap[(nr >> 8)] |= (nr & 0xff);

		return 0;
	}

	/**
	 * Description
	 *            Clear an additional terminal capability
	 * @return int
	 */
	public int addTerminalCapUnSet(ADD_CAP opt) {

		if (opt == null) return -1;
		short nr = ADD_CAP_TABLE[opt.ordinal()];
		mAddCap[(nr >> 8)] &= ~(nr & 0xff);

		return 0;
	}

	/**
	 * Description
	 *            Query an additional terminal capability
	 * @return boolean
	 */
	public boolean addTerminalCapGet(ADD_CAP opt) {
		if (opt == null) return (Boolean) null;
		short nr = ADD_CAP_TABLE[opt.ordinal()];
		if ((mAddCap[(nr >> 8)] & (nr & 0xff)) > 0x0) {

			return true;
		}
		return false;
	}

	/**
	 * Description
	 *            Additional terminal capability initialization
	 * @return void
	 */
	public void addTerminalCapInit() {
		addTerminalCapSet(ADD_CAP.ATC_Cash);
		addTerminalCapSet(ADD_CAP.ATC_Goods);
		addTerminalCapSet(ADD_CAP.ATC_Services);
		addTerminalCapSet(ADD_CAP.ATC_Cashback);
		addTerminalCapSet(ADD_CAP.ATC_Inquiry);
		addTerminalCapSet(ADD_CAP.ATC_Transfer);
		addTerminalCapSet(ADD_CAP.ATC_Payment);
		addTerminalCapSet(ADD_CAP.ATC_Administrative);
		addTerminalCapSet(ADD_CAP.ATC_Cash_Deposit);
		addTerminalCapSet(ADD_CAP.ATC_Numeric_Keys);
		addTerminalCapSet(ADD_CAP.ATC_Alphabetic_Special_Keys);
		addTerminalCapSet(ADD_CAP.ATC_Command_Keys);
		addTerminalCapSet(ADD_CAP.ATC_Function_Keys);
		addTerminalCapUnSet(ADD_CAP.ATC_Print_Attendant);
		addTerminalCapUnSet(ADD_CAP.ATC_Print_Cardholder);
		addTerminalCapSet(ADD_CAP.ATC_Display_Attendant);
		addTerminalCapUnSet(ADD_CAP.ATC_Display_Cardholder);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_10);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_9);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_8);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_7);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_6);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_5);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_4);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_3);
		addTerminalCapUnSet(ADD_CAP.ATC_Code_Table_2);
		addTerminalCapSet(ADD_CAP.ATC_Code_Table_1);
	}

	/**
	 * Description
	 *            Set a transaction property (PBOC, qPBOC, MSD, ...)
	 * @return int
	 */
	public int transPropSet(TRANS_PROP opt) {
		if (opt == null) return -1;
		// Byte index 3 in 0x0380 addresses the last of the four transaction property bytes.
		short nr = TRANS_PROP_TABLE[opt.ordinal()];
		mTransProp[(nr >> 8)] |= (nr & 0xff);
		return 0;
	}

	/**
	 * Description
	 *            Clear a transaction property
	 * @return int
	 */
	public int transPropUnSet(TRANS_PROP opt) {
		if (opt == null) return -1;
		short nr = TRANS_PROP_TABLE[opt.ordinal()];
		mTransProp[(nr >> 8)] &= ~(nr & 0xff);
		return 0;
	}

	/**
	 * Description
	 *            Query a transaction property
	 * @return boolean
	 */
	public boolean transPropGet(TRANS_PROP opt) {
		if (opt == null) return (Boolean) null;
		short nr = TRANS_PROP_TABLE[opt.ordinal()];
		if ((mTransProp[(nr >> 8)] & (nr & 0xff)) > 0x0) {
			return true;
		}
		return false;
	}

	/**
	 * Description
	 *            Transaction properties initialization
	 * @return void
	 */
	public void transPropInit() {
		transPropUnSet(TRANS_PROP.EMV_PROP_MSD);
		transPropUnSet(TRANS_PROP.EMV_PROP_PBOCCLSS);
		transPropSet(TRANS_PROP.EMV_PROP_QPBOC);
		transPropSet(TRANS_PROP.EMV_PROP_PBOC);
		transPropUnSet(TRANS_PROP.EMV_PROP_OFFLINE_ONLY);
		transPropSet(TRANS_PROP.EMV_PROP_ONLINEPIN);
		transPropSet(TRANS_PROP.EMV_PROP_SIGNATURE);
		transPropSet(TRANS_PROP.EMV_PROP_FDDA01);

	}

	/**
	 * Each scheme maps to one bit value; getStatusEnum must hold the inverse mapping.
	 */
	private byte getStatusVal(Status status) {
		byte ret = 0;
		switch (status)
		{
			case BCTC_ENB:
				ret = 1;
				break;
			case PBOC2_ENB:
				ret = 2;
				break;
			case VISA_ENB:
				ret = 4;
				break;
			case MASTERCARD_ENB:
				ret = 8;
				break;
			case JCB_ENB:
				ret = 16;
				break;
			case AMEX_ENB:
				ret = 32;
				break;
			default:
				break;
		}
		return ret;
	}

	private byte getIndicatorVal(boolean indicator) {
		return indicator ? (byte) 1 : (byte)0 ;
	}
	
	public void setPosEntry(int posEntry) {
		this._pos_entry = posEntry;
	}
	
	public int getPosEntry() {
		return this._pos_entry;
	}
	
	public void setFallbackPosentry(int fallbackPosentry) {
		this._fallback_posentry = fallbackPosentry;
	}
	
	public int getFallbackPosentry() {
		return this._fallback_posentry;
	}
	
	/**
	 * Write emv configuration to specify the target buffer area
	 * @param out
	 * @param pos
	 * @return number of bytes written
	 */
	protected int outEmvConfig(byte[] out, int pos) {
		// Field order and widths here define the wire layout that inEmvConfig reads back.
		int i = pos;

		out[i++] = getStatusVal(mStatus);
		out[i++] = getIndicatorVal(mEcIndicator);		
		out[i++] = getIndicatorVal(mSmIndicator);

		// Four BCD bytes hold up to eight decimal digits of the conversion ratio.
		ArqConverts.dec2Bcd(mTransRefConv, out, i, 4);
		i += 4;

		out[i++] = mType;

		ArqConverts.dec2Bcd(mTransCurrCode, out, i, 2);
		i += 2;

		ArqConverts.dec2Bcd(mTransCurrExp, out, i, 1);
		i += 1;

		ArqConverts.dec2Bcd(mTransRefCurrCode, out, i, 2);
		i += 2;

		ArqConverts.dec2Bcd(mTransRefCurrExp, out, i, 1);
		i += 1;

		ArqConverts.dec2Bcd(mTermCountryCode, out, i, 2);
		i += 2;

		out[i++] = getIndicatorVal(mStatusCheck);


		// Only the low byte of each length is written; the setters keep DOL lengths within 1 to
		// 128 and the name within 20, so the byte never wraps.
		out[i++] = (byte)(mDefaultDdolLen & 0xFF);
		if(mDefaultDdolLen > 0)
			System.arraycopy(mDefaultDdol, 0, out, i, mDefaultDdolLen);
		i += mDefaultDdolLen;

		out[i++] = (byte)(mDefaultTdolLen & 0xFF);
		if(mDefaultTdolLen > 0)
			System.arraycopy(mDefaultTdol, 0, out, i, mDefaultTdolLen);
		i += mDefaultTdolLen;
		
		// Six BCD bytes carry up to twelve decimal digits of the acquirer identifier.
		ArqConverts.dec2Bcd(mAcqId, out, i, 6);
		i += 6;

		// IDs are written at fixed width with zero padding, which the getters rely on to find the
		// string end.
		System.arraycopy(mTerminalId, 0, out, i, 8);
		i += 8;
		
		ArqConverts.dec2Bcd(mMerCategoryCode, out, i, 2);
		i += 2;

		System.arraycopy(mMerchantId, 0, out, i, 15);
		i += 15;

		out[i++] = (byte)mMerchantNameLen;
		// Only the used part of the name is written, so the record length depends on the name; the
		// ID fields by contrast are always written at full width.
		System.arraycopy(mMerchantName, 0, out, i, mMerchantNameLen);
		i += mMerchantNameLen;

		System.arraycopy(mIfdSerialNum, 0, out, i, 8);
		i += 8;

		System.arraycopy(mIcs, 0, out, i, 7);
		i += 7;

		System.arraycopy(mCap, 0, out, i, 3);
		i += 3;

		System.arraycopy(mAddCap, 0, out, i, 5);
		i += 5;

		System.arraycopy(mTransProp, 0, out, i, 4);
		i += 4;
		
		// Only the low byte of each entry mode is kept, so values above 255 are truncated.
		out[i++] = (byte)(this.getPosEntry() & 0xFF);
		out[i++] = (byte)(this.getFallbackPosentry() & 0xFF);

		// Byte count for a DDOL length d, TDOL length t and name length n is 74 + d + t + n; with
		// all three zero that is 74 bytes, and with all at maximum it is 350. The caller's buffer
		// must hold that many bytes from pos.
		return (i - pos);
	}
	
	/**
	 * Returns null for a value outside the single-bit set.
	 */
	private Status getStatusEnum(int val) {
		Status ret = null;
		switch (val) {
		case 1: ret = Status.BCTC_ENB;
			break;
		case 2: ret = Status.PBOC2_ENB;
			break;
		case 4: ret = Status.VISA_ENB;
			break;
		case 8: ret = Status.MASTERCARD_ENB;
			break;
		case 16: ret = Status.JCB_ENB;
			break;
		case 32: ret = Status.AMEX_ENB;
			break;
		default:
			break;
		}
		return ret;
	}
	
	private boolean getIndicatorBoolean(int val) {
		// A byte is signed, so a raw value of 0x80 or above is negative and decodes as false; only
		// 1 to 127 decode as true.
		return val > 0 ? true:false;
	}
	
	/**
	 * Reads fields in exactly the order and widths outEmvConfig writes them; any change to one
	 * layout must be mirrored in the other. The buffer must hold the full record from pos.
	 */
	protected int inEmvConfig(byte[] in, int pos) {
		int i = pos;

		if (D) Log.i(TAG, "inEmvConfig  pos = " + pos); 
		
		// The status byte is sign-extended before lookup; any value other than 1, 2, 4, 8, 16 or
		// 32 leaves mStatus null, and a later outEmvConfig then throws in getStatusVal's switch.
		mStatus = getStatusEnum(in[i++]);
		
		mEcIndicator = getIndicatorBoolean(in[i++]);
		
		mSmIndicator = getIndicatorBoolean(in[i++]);

		mTransRefConv = ArqConverts.bcd2Dec(in, i, 4);
		i += 4;

		mType = in[i++];

		mTransCurrCode = (int)ArqConverts.bcd2Dec(in, i, 2);
		i += 2;
		
		mTransCurrExp = (int)ArqConverts.bcd2Dec(in, i, 1);
		i += 1;
		
		mTransRefCurrCode = (int)ArqConverts.bcd2Dec(in, i, 2);
		i += 2;
		
		mTransRefCurrExp = (int)ArqConverts.bcd2Dec(in, i, 1);
		i += 1;
		
		mTermCountryCode = (int)ArqConverts.bcd2Dec(in, i, 2);
		i += 2;
		
		mStatusCheck = getIndicatorBoolean(in[i++]);

		int ddolLen = in[i++] & 0xFF;
		// The length byte is read unsigned (0 to 255) and clamped to the 128-byte array; for
		// example a declared 200 keeps 128 bytes and drops the last 72.
		mDefaultDdolLen = Math.min(ddolLen, mDefaultDdol.length);
		if (D) Log.i(TAG, "inEmvConfig  mDefaultDdolLen = " + mDefaultDdolLen);
		if(mDefaultDdolLen > 0)
			System.arraycopy(in, i, mDefaultDdol, 0, mDefaultDdolLen);
		// Advance by the length read from the buffer, not the clamped length, so a declared length
		// above 128 skips the surplus bytes and the following fields stay aligned.
		i += ddolLen;		

		int tdolLen = in[i++] & 0xFF;
		mDefaultTdolLen = Math.min(tdolLen, mDefaultTdol.length);
		if (D) Log.i(TAG, "inEmvConfig  mDefaultTdolLen = " + mDefaultTdolLen); 
		if(mDefaultTdolLen > 0)
			System.arraycopy(in, i, mDefaultTdol, 0, mDefaultTdolLen);
		i += tdolLen;

		mAcqId = ArqConverts.bcd2Dec(in, i, 6);
		i += 6;
		
		System.arraycopy(in, i, mTerminalId, 0, 8);
		i += 8;

		
		mMerCategoryCode = (int)ArqConverts.bcd2Dec(in, i, 2);
		i += 2;

		System.arraycopy(in, i, mMerchantId, 0, 15);
		i += 15;

		int merchantNameLen = in[i++] & 0xFF;		
		// Clamp to the 20-byte name array, since the unsigned length byte can claim up to 255.
		mMerchantNameLen = Math.min(merchantNameLen, mMerchantName.length);
		if (D) Log.i(TAG, "inEmvConfig  mMerchantNameLen = " + mMerchantNameLen); 
		System.arraycopy(in, i, mMerchantName, 0, mMerchantNameLen);
		// Skip the full declared name length; a declared 30 keeps 20 bytes, drops 10, and still
		// lands on the serial number.
		i += merchantNameLen;

		System.arraycopy(in, i, mIfdSerialNum, 0, 8);
		i += 8;

		System.arraycopy(in, i, mIcs, 0, 7);
		i += 7;

		System.arraycopy(in, i, mCap, 0, 3);
		i += 3;

		System.arraycopy(in, i, mAddCap, 0, 5);
		i += 5;

		System.arraycopy(in, i, mTransProp, 0, 4);
		i += 4;

		// The entry modes are read unsigned, restoring values 0 to 255 such as the default 0x80.
		setPosEntry(in[i++] & 0xFF);
		setFallbackPosentry(in[i++] & 0xFF);

		// The count consumed includes the declared DOL and name lengths, not the clamped ones, so
		// it matches what outEmvConfig produced for the same data.
		return (i - pos);

	}
}
