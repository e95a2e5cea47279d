/*
 * Drives one EMV card transaction through the ArqEmvLib service: startEmv builds an EmvParam and
 * starts the library, which reports prompts and the final result through the binder listener
 * mLisetener. The listener copies each message into a Bundle and posts it to mHandler, so dialogs
 * and result handling run on the thread that created this object. EmvReturnDeal turns the
 * library's transRet code into WtEmvExecCallback calls, reading card data and encrypting track 2
 * in IccDataReturn when that data is needed. After an online request the caller sends the host
 * reply back through emvComplete, which reruns the library with the same EmvParam;
 * mIsEmvProcessing blocks a new start until a result message clears it.
 */
package com.talmeria.sdk.mpos;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.talmeria.arqII.ArqEmvLib;
import android.talmeria.arqII.ArqEmvLib.TransRes;
import android.talmeria.arqII.ArqEncryption;
import android.talmeria.arqII.ArqMessage;
import android.talmeria.arqII.ArqPinLib;
import android.talmeria.arqII.ArqReceiverListener;
import android.talmeria.arqII.ArqService;
import android.talmeria.arqII.CandidateList;
import android.talmeria.arqII.CertConfirmContent;
import android.talmeria.arqII.DialogContent;
import android.talmeria.arqII.EmvParam;
import android.talmeria.arqII.EmvParam.TransEmvSeq;
import android.talmeria.arqII.EmvParam.TransMode;
import android.talmeria.arqII.EmvParam.TransOnlineResult;
import android.talmeria.arqII.EmvParam.TransReqAmt;
import android.talmeria.arqII.EmvParam.TransType;
import android.talmeria.arqII.EmvReturn;
import android.talmeria.arqII.IssRefContent;
import android.talmeria.arqII.PinInputContent;

import com.talmeria.sdk.emvDialog.EmvAcctypeSel;
import com.talmeria.sdk.emvDialog.EmvAffirmDialog;
import com.talmeria.sdk.emvDialog.EmvCandidateSel;
import com.talmeria.sdk.emvDialog.EmvCertConfirm;
import com.talmeria.sdk.emvDialog.EmvIssRef;
import com.talmeria.sdk.emvDialog.EmvNotification;
import com.talmeria.sdk.mpos.WtCallback.WtEmvExecCallback;
import com.talmeria.sdk.mpos.WtCallback.WtEmvExecCallback.TRANS_RESULT;
import com.talmeria.sdk.mpos.WtCallback.WtEmvExecErrResult;

/**
 * emv执行流程类,封装并完成emv的执行过程
 */

public class EmvExecTask {
	private String TAG = "EmvExecTask";
	/**
	 * When true, IccDataReturn logs the track 2 length and the raw expiry and sequence-number tag
	 * data at debug level.
	 */
	private boolean D = true;

	private Context mContext;  
	//emv执行是否正在进行
    private boolean mIsEmvProcessing;
    
    //emv参数结构体
    private EmvParam mEmvParam;
    // 封装了Jni调用
    private ArqEmvLib  mArqEmvLib;
    
    private WtEmvExecCallback mListener;//emv执行过程监听回调
    
    /**
     * Overwritten by every successful IccDataReturn; its track2 holds the encrypted track bytes,
     * not the plain track.
     */
    public IccInfo mIccInfo; 
    
    
    private ArqEncryption arqEncryption;
	private ArqService arqService;

    //---------------------------------------------------------------------------------------------
  	private static final int MESS_NOTIFICATION  = 0x01;  // 提示框
  	private static final int MESS_AFFIRM = 0x02;  // 确认框--提示语句带取消确定按钮
  	private static final int MESS_AcctypeSel = 0x03;  // 银行卡账号类型选择框
  	private static final int MESS_IssRef = 0x04;       //发卡行认证失败提示框
  	private static final int MESS_CandidateSel = 0x05;  //应用选择 
		private static final int MESS_CertConfirm  = 0x06; // 证书确认
  	private static final int MESS_PIN_INPUT  = 0x07;  // pin输入
  	private static final int MESS_RETURN  = 0x08; // EMV返回提示框

    //-----------------返回--------EmvReturn-----------transRet-------------------------
  	/** fallback */
  	public static final int EMV_TRANS_FALLBACK = -14;
  	/** 错误 */
  	public static final int EMV_TRANS_TERMINATE = -1;
  	/** 允许交易*/
  	public static final int EMV_TRANS_ACCEPT = 1;
  	/** 拒绝交易*/
  	public static final int EMV_TRANS_DENIAL = 2;
  	/** 请求联机*/
  	public static final int EMV_TRANS_GOONLINE = 3;
  	
  	
  	/**qPboc,允许交易*/
  	public static final int EMV_TRANS_QPBOC_ACCEPT = 13;
  	
  	/**qPboc,拒绝交易*/
  	public static final int EMV_TRANS_QPBOC_DENIAL = 14;
  	
  	/**qPboc,请求联机*/
  	public static final int EMV_TRANS_QPBOC_GOONLINE = 15;
  	
  	/**qPboc,请激活射频*/
  	public static final int EMV_TRANS_RF_ACTIVECARD = 18;
    
    
  	/**
  	 * Field initializers run before this body, so mLisetener and mHandler already exist when
  	 * mLisetener is handed to ArqEmvLib; mHandler uses the no-argument Handler constructor, which
  	 * binds it to the Looper of the constructing thread, so build this object on a thread that has
  	 * one.
  	 */
  	public EmvExecTask(Context context,ArqService arqService,ArqEncryption arqEncryption){
  		mContext = context;
  		mEmvParam = new EmvParam();
  		this.arqEncryption = arqEncryption;
  		this.arqService = arqService;
  		
      	mArqEmvLib = new  ArqEmvLib(context,arqService,mLisetener); //emv执行接口    
      	mIccInfo = new IccInfo();
  	}
  	
  	

  	//强制停止emv执行,中止emv执行流程
  	public void stopEmv(TransMode mode){
  		// Always passes TransRes.TRAN_OTHER as the result; startEmv calls this before each new run
  		// and EmvReturnDeal after each final result.
  		mArqEmvLib.stopEmv(mode, TransRes.TRAN_OTHER);  
  	}
  	
     //启动emv执行流程 
  	int apiMode = 0;
  	/**
  	 * apiMode selects the track encryption path in IccDataReturn: 0 after the plain startEmv, 1
  	 * after the overload that also stores algType and random for commTrackEncrypt.
  	 */
  	int algType = 0;
  	String random;
	/**
	 * Ignored while a run is in progress. The amount is requested before the transaction,
	 * account-type selection is off, and isPboc limits the contactless path to ONLY_PBOC; when it
	 * is false the RF transaction id is not set here.
	 */
	public void startEmv(double mCash,TransMode mode,TransType emvtranstype,boolean forceOnline,boolean isPboc,WtEmvExecCallback listener){
		//防止重复进入
		if(mIsEmvProcessing) return;
		//回调监听
		apiMode = 0;
		mListener = listener;
		mIsEmvProcessing = true;
		
  		// Ends any session still open in the library, such as one left waiting after an online
  		// request, before a fresh EmvParam is built.
  		stopEmv(mode);
		mEmvParam = new EmvParam();
		// 设置emv的交易模式
		mEmvParam.setTransMode(mode);
  
		mEmvParam.setCash(mCash);
		
		mEmvParam.setTransReqAmt(TransReqAmt.EMV_TRANS_REQAMT_BFTRANS);
		
		mEmvParam.setTransType(emvtranstype);
		
		mEmvParam.setTransEmvSeq(TransEmvSeq.EMV_PROC_CONTINUE);
		
		
		mEmvParam.setForceOnline(forceOnline); ///是否强制联机 
    	mEmvParam.setAccounSel(false);
    	 
    	if (isPboc) {
    		mEmvParam.setRfTransId(EmvParam.RfTransId.ONLY_PBOC);
		}
		
		
		// 启动emv执行流程
		mArqEmvLib.startEmv(mEmvParam);
		
	}
	
	
    //启动emv执行流程--带磁道加密的算法类型和随机数
	public void startEmv(int algType,String random,double mCash,TransMode mode,TransType emvtranstype,boolean forceOnline,boolean isPboc,WtEmvExecCallback listener){
		//防止重复进入
		if(mIsEmvProcessing) return;
		//回调监听
		apiMode = 1;
		mListener = listener;
		mIsEmvProcessing = true;
  		mArqEmvLib.stopEmv(mode, TransRes.TRAN_OTHER);

		mEmvParam = new EmvParam();
		// 设置emv的交易模式
		mEmvParam.setTransMode(mode);
     
		mEmvParam.setCash(mCash);
		
		mEmvParam.setTransReqAmt(TransReqAmt.EMV_TRANS_REQAMT_BFTRANS);
		
		mEmvParam.setTransType(emvtranstype);
		mEmvParam.setTransEmvSeq(TransEmvSeq.EMV_PROC_CONTINUE);
		mEmvParam.setForceOnline(forceOnline); ///是否强制联机 
    	mEmvParam.setAccounSel(false);
		
    	if (isPboc) {
    		mEmvParam.setRfTransId(EmvParam.RfTransId.ONLY_PBOC);
		}
    		
		
		// 启动emv执行流程
		mArqEmvLib.startEmv(mEmvParam);
		
		// These are read only in IccDataReturn, which runs when a result message is handled on
		// mHandler's thread.
		this.algType = algType;
		this.random = random;
		
	}

	/**
	 * Second half of an online transaction: call it after onEmvRequestOnline, with the host's
	 * two-character response code and optional field 55 data. The code is mapped to an online
	 * result, written into the EmvParam from the previous startEmv, and the library is started
	 * again; the outcome arrives as another MESS_RETURN.
	 */
	public void emvComplete(byte[] authRespCode,byte[] field55,WtEmvExecCallback listener){
		if(mIsEmvProcessing) return;
		
		mListener = listener;
		mIsEmvProcessing = true;

		TransOnlineResult transOnlineResult;
		if (authRespCode == null) {
			transOnlineResult = TransOnlineResult.EMV_TRANS_ONLINEFAIL;
		}else{
			// Example: the bytes '0','5' give flag 3 and '5','1' give flag 4, both reported as
			// ONLINESUCC_DENIAL; an unlisted code such as '9','9' gives -1 and is treated like no
			// reply.
			int flag = this.validateAuthRep(authRespCode);
			if (flag < 0) {
				transOnlineResult = TransOnlineResult.EMV_TRANS_ONLINEFAIL;
			}else if(flag == 1){
				transOnlineResult = TransOnlineResult.EMV_TRANS_ONLINESUCC_ACCEPT;
			}else if(flag == 2){
				transOnlineResult = TransOnlineResult.EMV_TRANS_ONLINESUCC_ISSREF;
			}else{
				transOnlineResult = TransOnlineResult.EMV_TRANS_ONLINESUCC_DENIAL;
			}
		}
		
		mEmvParam.setAuthRespCode(authRespCode, 0);   
		mEmvParam.setTransOnlineResult(transOnlineResult);
		
		// 55域
		if (field55 != null ) {
			mEmvParam.setRecvField55(field55, 0,field55.length);
		}
        
		// 启动emv执行流程
		mArqEmvLib.startEmv(mEmvParam);
		
	}
	
	  //检验授权应答，返回有效的数据
  	private int validateAuthRep(byte[] packet) {
  		if (packet[0] == '0' && packet[1] == '0') {
  			return 1;//交易成功
  		}else if (packet[0] == '0' && packet[1] == '1') {
  			return 2;//联系发卡行
  		}else if (packet[0] == '0' && packet[1] == '5') {
  			return 3;//拒绝
  		}else if (packet[0] == '5' && packet[1] == '1') {
  			return 4;//电子现金低于消费
  		}else {
  			return -1;
  		}
  	}
	
	/**
	 * These are the 20 tags requested as ICC data; a new array is built on each call, and the same
	 * list and its length go to getEmvData in both IccDataReturn and EmvReturnDeal.
	 */
	private int[] packetTag() {// 标签值
		return new int[] {
				0x9f26, 0x9f27, 0x9f10, 0x9f37, 0x9f36, 0x0095, 0x009a,
				0x009c, 0x9f02, 0x5f2a, 0x0082, 0x9f1a, 0x9f03, 0x9f33,
				0x9f34, 0x9f35, 0x9f1e, 0x0084, 0x9f09, 0x9f41};
	}
	
  	/**
  	 * Gathers card data after a transaction result, encrypts track 2 and fills mIccInfo. It
  	 * returns false after reporting onError when the tag list or track 2 cannot be read or
  	 * encryption returns a negative length. With isQpboc false it also sends onEmvRequestOnline;
  	 * for qPBOC the caller reports the result itself. The expiry date and sequence number are
  	 * optional and stay null when the card returns no data for them.
  	 */
  	private boolean IccDataReturn(EmvReturn emvReturn ,boolean isQpboc ){
		byte[] tagData = new byte[512];
		byte[] tagTmp = new byte[36];
		// 获取标签值数据
		int iccDataLen = mArqEmvLib.getEmvData(packetTag().length, packetTag(),tagData, 1000);
		if (iccDataLen < 0) {
			mListener.onError(WtEmvExecErrResult.ERR_GET_DATA_FAIL,0);
			return false;
		}
		
		int[] tagname = new int[] {0x57 };
		int tracklen = mArqEmvLib.getEmvData(1, tagname, tagTmp,1000);// 获取磁道2信息
		if (tracklen < 0) {
			mListener.onError(WtEmvExecErrResult.ERR_GET_DATA_FAIL,0);
			return false;
		}
		// 跳过前两个字节
		byte[] trackBuf = new byte[tracklen - 2];
		System.arraycopy(tagTmp, 2, trackBuf, 0,trackBuf.length);

		String track2 = utils.hexByte2HexStr(tagTmp, 2, tracklen-2);
		// Removing F drops the padding nibbles from the hex text, leaving the track digits and the
		// D separator.
		track2 = track2.replaceAll("F", "");
		if (D) Log.d(TAG,"track2 length =" + track2.length());
		
		
		
		String appExpiryDate = null;//应用失效日期
		
		String cardSer = null; //应用序列号，语音授权使用
		
		// Both parsers split on the first D, so track 2 must contain one: if D sits at index 16,
		// pan is characters 0 to 15 and expiryDate is characters 17 to 20.
		String pan = GetIcCardNo(track2); // 通过此函数可以从二磁道读出卡号
		String expiryDate = GetExpiryDate(track2); // 通过此函数可以从二磁道读出有效期
		
		
		tagname = new int[] {0x5f24};// 应用失效日期
		int len = mArqEmvLib.getEmvData(1, tagname, tagTmp,1000);
		if (len > 0) {
			if (D) Log.d(TAG,"appExpiryDate =" + utils.hexByte2HexStr(tagTmp, 0,len) );
			// Bytes 0 to 2 hold this two-byte tag and its length byte, so the value starts at
			// offset 3; a 3-byte value shows as 6 hex characters.
			appExpiryDate  = utils.hexByte2HexStr(tagTmp, 3, len-3);
		}
		
		tagname = new int[] {0x5f34};// 应用主账号序列号
		len = mArqEmvLib.getEmvData(1, tagname, tagTmp,1000);
		if (len > 0) {
			if (D) Log.d(TAG,"cardSer =" + utils.hexByte2HexStr(tagTmp, 0,len) );
			// Only the one value byte at offset 3 is taken, with a 0 put in front, so a byte 0x01
			// becomes "001".
			cardSer ="0" + utils.hexByte2HexStr(tagTmp, 3,1);//不足2位，补0，
		}
		// 加密
		byte[] recbuf = new byte[128];
		// recbuf starts with the plain track bytes and is then overwritten by the encryption call;
		// only the first length bytes are later copied out of it.
		System.arraycopy(trackBuf, 0, recbuf, 0, trackBuf.length);
		int length = trackBuf.length;
		// apiMode 0 uses the local track encryption. apiMode 1 uses the algorithm and hex random
		// string from the second startEmv, removes the padding F from the track's hex text, and
		// passes a null parameter buffer as length 0.
		if (apiMode == 0) {
			//调用非通讯加密方式
			length = arqEncryption.trackEncrypt(0, trackBuf, trackBuf.length, null,0, recbuf);
			
		}else if (apiMode == 1) {
			//调用通讯的加密方式
			byte[] parabuf = utils.hexStr2HexByte(this.random);
			String trackStr = utils.hexByte2HexStr(trackBuf).replace("F", "");
			length = arqEncryption.commTrackEncrypt(algType, trackStr, null, parabuf, parabuf == null ? 0 : parabuf.length, recbuf);
			
		}
		
		// A negative result goes to onError as the detail code, and mIccInfo is left unchanged
		// because its fields are set only after this check.
		if(length < 0){
			mListener.onError(WtEmvExecErrResult.ERR_TRACK_DATA_ENCRYPT_ERR,length);
			return false;
		}
		
		
		//卡号
		mIccInfo.pan = pan;
		//序列号
		mIccInfo.cardSn = cardSer;
		//应用有效期
		mIccInfo.appExpireDate = appExpiryDate;
		
	   //返回pin	
		if(emvReturn.isPinExist() ){
			mIccInfo.pin = emvReturn.getPin();
		}else{
			mIccInfo.pin = null;
		}
		mIccInfo.track2 = utils.subBytes(recbuf, 0, length);

		if (!isQpboc) {
			//回调数据
			mListener.onEmvRequestOnline(mIccInfo.pan,mIccInfo.appExpireDate,mIccInfo.cardSn,mIccInfo.pin,mIccInfo.track2,utils.subBytes(tagData, 0, iccDataLen));
		}
	
		return true;
	}
	

	
	private String GetIcCardNo(String trk2){
		int index = 0;
		index = trk2.indexOf("D");
		return trk2.substring(0, index);
	}
	
	private String GetExpiryDate(String trk2){
		int index = 0;
		index = trk2.indexOf("D");
		return trk2.substring(index+1, index+5);
	}
		    
	/**
	 * Runs on mHandler's thread with the flag already cleared. For GOONLINE it only hands the card
	 * data to the caller and leaves the library session open for emvComplete. For RF_ACTIVECARD it
	 * restarts the same run. Every other code is final: the ICC tag data is read, one
	 * onIccComplete is sent unless IccDataReturn already reported an error, and the library is
	 * stopped.
	 */
	private void EmvReturnDeal(EmvReturn emvReturn){ 
		byte[] tagData = new byte[512];
		Log.i(TAG, "emvReturn.getTransRet() = " + emvReturn.getTransRet());
		if (emvReturn.getTransRet() == EMV_TRANS_GOONLINE) { // 需要上线响应
			
			IccDataReturn(emvReturn,false);
			
		}else if (emvReturn.getTransRet() == EMV_TRANS_RF_ACTIVECARD) {
			    	
			// Restarts with unchanged mEmvParam; the flow runs again, so the flag is set again.
			mIsEmvProcessing = true;
			mArqEmvLib.startEmv(mEmvParam);			

		}else{
			// 获取标签值数据
			int len = mArqEmvLib.getEmvData(packetTag().length, packetTag(),tagData, 1000);
	
			// The qPBOC online and accept results also fill mIccInfo through IccDataReturn with
			// isQpboc true, so no onEmvRequestOnline is sent and onIccComplete carries the
			// outcome.
			if (emvReturn.getTransRet() == EMV_TRANS_QPBOC_GOONLINE) {//联机
				
				if(IccDataReturn(emvReturn,true)){
					mListener.onIccComplete(TRANS_RESULT.EMV_TRANS_QPBOC_ONLINE,utils.subBytes(tagData, 0, len), emvReturn.getTransRet());
   			}
			}else if (emvReturn.getTransRet() == EMV_TRANS_FALLBACK) {//fallback
				// Fallback and unrecognised codes pass null data; the raw transRet is still given
				// as the third argument.
				mListener.onIccComplete(TRANS_RESULT.EMV_TRANS_FALLBACK,null,emvReturn.getTransRet());
			}else if (emvReturn.getTransRet() == EMV_TRANS_ACCEPT) { // 交易成功
				mListener.onIccComplete(TRANS_RESULT.EMV_TRANS_ACCEPT,utils.subBytes(tagData, 0, len),emvReturn.getTransRet());
			}else if (emvReturn.getTransRet() == EMV_TRANS_DENIAL) { // 交易拒绝
				mListener.onIccComplete(TRANS_RESULT.EMV_TRANS_DENIAL,utils.subBytes(tagData, 0, len),emvReturn.getTransRet());
			}else if (emvReturn.getTransRet() == EMV_TRANS_QPBOC_ACCEPT) { // 交易成功
				
				if(IccDataReturn(emvReturn,true)){
				    mListener.onIccComplete(TRANS_RESULT.EMV_TRANS_QPBOC_ACCEPT,utils.subBytes(tagData, 0, len),emvReturn.getTransRet());
				}
			}else if (emvReturn.getTransRet() == EMV_TRANS_QPBOC_DENIAL) { // 交易拒绝
    		
				mListener.onIccComplete(TRANS_RESULT.EMV_TRANS_QPBOC_DENIAL,utils.subBytes(tagData, 0, len),emvReturn.getTransRet());
			}else {
				
				mListener.onIccComplete( TRANS_RESULT.EMV_TRANS_TERMINATE,null,emvReturn.getTransRet());
			}
			
			//emv执行结束
			stopEmv(mEmvParam.getTransMode());
			

		}
		
	}
	
	//---------------------------消息循环--------------------------------------------------------------------------------
  	public Handler mHandler = new Handler() {
  		// Each case reads the Bundle that mLisetener filled for that what code; the dialog classes
  		// are constructed with the content and arqService, and no reference to them is kept here.
  		public void handleMessage(Message message) {
  			Bundle bundle = message.getData();
  			switch (message.what) {
  			
  			case MESS_NOTIFICATION:
  				new  EmvNotification(mContext,bundle.getParcelable("object"),arqService);
  				break;

  			case MESS_AFFIRM:
  				new  EmvAffirmDialog(mContext,bundle.getParcelable("object"),arqService);
  				break;
  				
  			case MESS_AcctypeSel:
  				new EmvAcctypeSel(mContext,bundle.getInt("object"),arqService);
  				break;
  				
  			case MESS_IssRef:
  				new EmvIssRef(mContext,bundle.getParcelable("object"),arqService);
  				break;
  				
  			case MESS_CandidateSel:
  				new EmvCandidateSel(mContext,bundle.getParcelable("object"),arqService);
  				break;
  				
  			case MESS_CertConfirm:
  				new EmvCertConfirm(mContext,bundle.getParcelable("object"),arqService);			
  				break;
  				
  			case MESS_PIN_INPUT:
  				// The PinInputContent put in the bundle is not read here; the PIN step is run with
  				// mode 0 and a new 8-byte buffer.
  				new ArqPinLib(mContext,arqService).emvPinProcessExe(0,new byte[8]);
  				break;
  				
  			case MESS_RETURN:
  				// Cleared before EmvReturnDeal so that callbacks made from it can call emvComplete
  				// or startEmv without being ignored; the RF_ACTIVECARD branch sets it again.
  				mIsEmvProcessing = false;
  				//emv执行返回数据，按照此数据去处理emv执行结果
  				EmvReturn emvReturn = bundle.getParcelable("EmvReturn");
  				EmvReturnDeal(emvReturn);

  				break;

  			default:
  				break;
  			}
  		}
  	};
  			
  	
	/**
	 * Called on a binder thread. Each message gets its own Bundle and content objects, since
	 * mHandler reads them later.
	 */
	public ArqReceiverListener.Stub mLisetener = new ArqReceiverListener.Stub(){
		
		// Dispatches on the action string; amt_input_notification and any unknown action post
		// nothing. Each branch fills its content object through the matching Recv call before
		// posting, so the handler only sees completed content.
		@Override
		public void actionPerformed(ArqMessage arqMessage) {
				Bundle bundle = new Bundle();
				DialogContent dialogContent = new DialogContent();
				CandidateList candidate = new CandidateList();
				CertConfirmContent content = new CertConfirmContent();
				if (arqMessage.getAction().equals("emv.provider.prompt_dialog")) {
					//接收消息实现确认弹框提示功能--提示信息、 返回值   语音提示广播
					arqMessage.RecvPromptDialog(dialogContent);
					Message mess = mHandler.obtainMessage(MESS_NOTIFICATION);
					bundle.putParcelable("object", dialogContent);
					mess.setData(bundle);
					mHandler.sendMessage(mess);
				}else if (arqMessage.getAction().equals("emv.provider.confirm_dialog")){
					//接收消息实现带取消确定按钮弹框提示功能--提示信息、 取消或确定 、时间	
					arqMessage.RecvConfirmDialog(dialogContent);
					Message mess = mHandler.obtainMessage(MESS_AFFIRM);
					bundle.putParcelable("object", dialogContent);
					mess.setData(bundle);
					mHandler.sendMessage(mess);
				}else if (arqMessage.getAction().equals("emv.provider.acctype_Sel_dialog") ){
					//接收消息银行卡账号类型选择（默认、储蓄卡、信用卡）--默认、、储蓄卡、信用卡
					int timeOut = arqMessage.RecvAcctypeSel();
					Message mess = mHandler.obtainMessage(MESS_AcctypeSel);
					bundle.putInt("object", timeOut);
					mess.setData(bundle);
					mHandler.sendMessage(mess);
				}else if (arqMessage.getAction().equals("emv.provider.issRef_dialog") ){
					//接收消息发卡行认证失败情况,提示信息--提示信息、确定 语音提示广播
					IssRefContent issRefContent = new IssRefContent();
					arqMessage.RecvIssrefDialog(issRefContent);
					Message mess = mHandler.obtainMessage(MESS_IssRef);
					bundle.putParcelable("object", issRefContent);
					mess.setData(bundle);
					mHandler.sendMessage(mess);							
				}else if (arqMessage.getAction().equals("emv.provider.candidate_Sel_dialog") ){
					//接收消息应用选择
					arqMessage.RecvCandidateSelDialog(candidate);
					Message mess = mHandler.obtainMessage(MESS_CandidateSel);
					bundle.putParcelable("object", candidate);
					mess.setData(bundle);
					mHandler.sendMessage(mess);
				}else if (arqMessage.getAction().equals("emv.provider.cert_confirm_dialog") ){
					//接收消息证书确认框
					arqMessage.RecvCertConfirmDialog(content);
					Message mess = mHandler.obtainMessage(MESS_CertConfirm);
					bundle.putParcelable("object", content);
					mess.setData(bundle);
					mHandler.sendMessage(mess);
					
				}else if (arqMessage.getAction().equals("emv.provider.pin_input_notification") ){
					//接收消息是否输入密码，输入0/不输入1
					PinInputContent pinInputContent = new PinInputContent();
					arqMessage.RecvPinInputNotification(pinInputContent);
					Message mess = mHandler.obtainMessage(MESS_PIN_INPUT);
					bundle.putParcelable("object", pinInputContent);
					mess.setData(bundle);
					mHandler.sendMessage(mess);
					
				}else if (arqMessage.getAction().equals("emv.provider.amt_input_notification") ){
					//接收消息金额输入通知,不做处理
					
				}else if (arqMessage.getAction().equals("emv.provider.emv_return")) {
					EmvReturn emvReturn = new EmvReturn();
					// RecvEmvReturn also receives mArqEmvLib; the result is stored under the key
					// "EmvReturn", which is the key MESS_RETURN reads back.
					arqMessage.RecvEmvReturn(emvReturn,mArqEmvLib);
					Message mess = mHandler.obtainMessage(MESS_RETURN);
					bundle.putParcelable("EmvReturn", emvReturn);
					mess.setData(bundle);
					mHandler.sendMessage(mess);
				}
		}
	};
	
}
