package com.talmeria.sdk.mpos;

import android.graphics.Bitmap;

/**
 * Holder for the result enums and callback interfaces used by the tasks in this package.
 */
public class WtCallback {

	public enum WtResult {
		WT_SUCC,
		WT_FAIL
	}
	
	/**
	 * 回调函数  获取 PIN
	 *
	 */
	public interface WtPinCallback {
		/**
		 * Pin 输入结果    回调函数
		 * @param result  WT_SUCC  PIN 数据输入成功 <br> WT_FAIL : PIN 数据输入失败    
		 * @param errCode  PIN 数据输入失败  错误码
		 * @param pinBlock  成功PIN数据
		 */
		void onGetPinResult(WtResult result, int errCode, byte[] pinBlock);
	}
	
	/**
	 * 初始化
	 *
	 */
	public interface WtFactoryInit {
		/**
		 * Called when the operation returns 0.
		 */
		void onSucc();
		/**
		 * errCode is the raw nonzero result from the device call.
		 */
		void onErr(int errCode);
	}

	/**
	 * MAC 计算
	 *
	 */
	public interface WtMacCallback {
		/**
		 * MAC 计算结果  回调函数
		 * @param result WT_SUCC  MAC 计算成功 ; WT_FAIL  MAC 计算失败
		 * @param errCode   MAC 计算失败错误码
		 * @param mac  MAC 数据
		 */
		void onGetMacResult(WtResult result, int errCode, byte[] mac);
	}

	/**
	 * 下载主密钥， 工作密钥回调接口
	 * 
	 */
	public interface WtLoadKeyCallback {
		/**
		 *  主密钥， 工作密钥 下载结果回调
		 * @param type  密钥类型： 主密钥  工作密钥 
		 * @param workType   工作密钥类型
		 * @param result   回调包含的信息 包括  WT_SUCC  下载成功， WT_FAIL  下载失败
		 * @param errCode  错误码
		 */
		void onGetLoadKeyState(WtKeyType type, WtWorkKeyType workType, WtResult result, int errCode);
	}

	/**
	 * onGetDevInfoErr takes no code, so the failure cause is not reported.
	 */
	public interface WtGetDevInfoCallback {
		void onGetDevInfo(String deviceId, String devicemodel, String firmVer);
		void onGetDevInfoErr();
	}
	
	/**
	 * Selects the branch in LoadKeyTask: main key import or the three work key imports.
	 */
	public enum WtKeyType {
		TYPE_MAIN_KEY,		// 主密钥
		TYPE_WORK_KEY		// 工作密钥
	}
	
	/**
	 * Declaration order differs from slot numbers: LoadKeyTask uses slot 1 for PIN, 2 for MAC and
	 * 3 for track, so the ordinal is not the slot.
	 */
	public enum WtWorkKeyType {
		TYPE_PIN_KEY,
		TYPE_TRACK_KEY,
		TYPE_MAC_KEY
	}  
	
	/**
	 *   IC  卡 参数初始化
	 * 
	 */
	public interface WtEmvInitCallback {
		/**
		 *    IC  卡 参数初始化 结果回调
		 * @param state   IC  卡 参数初始化  状态包括  EMVINIT_SUCC 执行成功  EMV 初始化成功
		 */
		void onGetEmvInitState(EmvInitState state);
	}
	
	/**
	 * Only EMVINIT_SUCC means initialization succeeded; every other value is a failure.
	 */
	public enum EmvInitState {
		EMVINIT_SUCC,          //  EMV 初始化成功
		EMVINIT_IO_ERR,        //  EMV 初始化IO错误
		EMVLIB_LOAD_ERR,       //  EMV 载入错误
		EMVFILE_LOAD_ERR,      //  EMV 文件加载错误
		EMVINIT_OTHER_ERR,     //  EMV 初始化其他错误
	}
	
	/**
	 * 卡检测 结果 回调
	 *
	 */
	public interface WtCardCheckCallback {
		/**
		 * 磁条卡 检测结果 回调
		 * @param pan  主帐号
		 * @param expireDate  卡有效期
		 * @param cardSn  卡片序列号
		 * @param trackEncData  磁道加密数据
		 * @param isTrack2Exist  二磁道数据是否存在
		 */
		void onTrackExistence(String pan, String expireDate, String cardSn, String[] trackEncData, boolean isTrack2Exist);
		/**
		 * IC 卡检测  结果回调
		 */
		void onIccExistence();
		/**
		 * 射频卡检测  结果回调 
		 */
		void onRfExistence();
		/**
		 * 卡检测错误 回调
		 * @param errResult   错误 原因， 包括  ERR_TIME_OUT(卡检测超时);  ERR_GET_MAG_DATA_FAIL(获取磁条数据失败)
		 * 							ERR_MAG_DATA_ENCRYPT_FAIL(磁条数据加密失败); ERR_IO(操作外设失败);
		 *                            ERR_ESC(卡检测被取消)
		 * @param errCode    错误码
		 */
		void onCardCheckErr(WtCardCheckErrResult errResult, int errCode);
	}
	
	/**
	 * Reason passed to onCardCheckErr, together with a numeric errCode.
	 */
	public enum WtCardCheckErrResult {
		ERR_TIME_OUT,                // 卡检测超时 
		ERR_GET_MAG_DATA_FAIL,       // 获取磁条数据失败        
		ERR_MAG_DATA_ENCRYPT_FAIL,   // 磁条数据加密失败      
		ERR_IO,                      // 操作外设失败       
		ERR_ESC                      // 卡检测被取消    
	}
	
	/**
	 * Callbacks for running an IC card transaction: an online request, completion, or an error.
	 */
	public interface WtEmvExecCallback {
		/**
		 * ICC 交易要求在线 授权 回调
		 * @param pan   主帐号
		 * @param appExpireDate   卡有效期
		 * @param cardSn    卡片序列号
		 * @param encData     加密数据
		 * @param encData2    加密数据
		 * @param emvData     emv数据 
		 */
		void onEmvRequestOnline(String pan, String appExpireDate, String cardSn, byte[] encData, byte[] encData2, byte[] emvData);
		
		/**
		 * ICC 交易流程结束  回调 
		 * @param transResult   交易结果  包括 EMV_TRANS_ACCEPT 成功;  EMV_TRANS_DENIAL 失败
		 * 						EMV_TRANS_TERMINATE 交易终止;   EMV_TRANS_QPBOC_ACCEPT 成功;
		 * 						EMV_TRANS_QPBOC_DENIAL 失败;   EMV_TRANS_QPBOC_ONLINE 在线 qPboc
		 * @param emvData  电子现金 emv 数据
		 * @param errCode  错误码 
		 */
		void onIccComplete(TRANS_RESULT transResult, byte[] emvData, int errCode);
		
		/**
		 * 执行 EMV/qPBOC 过程中出现错误时被回调
		 * @param errResult   错误 原因   ERR_GET_DATA_FAIL （ 获取数据失败）  ERR_TRACK_DATA_ENCRYPT_ERR (磁道数据加密失败)
		 * @param errCode    错误码
		 */
		void onError(WtEmvExecErrResult errResult, int errCode);
		
		//交易结果
		public enum TRANS_RESULT {
			/**
			 * The QPBOC values come from the contactless flow, the others from the EMV contact
			 * flow.
			 */
			EMV_TRANS_ACCEPT,              //  EMV 交易接受
			EMV_TRANS_DENIAL,              //  EMV 交易拒绝
			EMV_TRANS_TERMINATE,           //  EMV 交易终止
			EMV_TRANS_QPBOC_ACCEPT,        //  qPBOC 交易接受
			EMV_TRANS_QPBOC_DENIAL,        //  qPBOC 交易拒绝
			EMV_TRANS_QPBOC_ONLINE,        //  qPBOC 交易在线
			EMV_TRANS_FALLBACK             //  EMV 交易执行 FALLBACK 操作
		}
	}
	

	
	/**
	 * Reason passed to onError during EMV or qPBOC execution.
	 */
	public enum WtEmvExecErrResult {
		ERR_GET_DATA_FAIL,          // 获取数据失败 
		ERR_TRACK_DATA_ENCRYPT_ERR  // 磁道数据加密失败
	}
	
	/**
	 * Reason passed to WtEmvParamUpdate.onErr together with errCode.
	 */
	public enum WtEmvParamUpdateErrResult {
		EMV_LIB_LOAD_FAIL,          // EMV 库加载失败  
		EMV_FILE_OPER_FAIL,         // EMV 文件操作失败  
		EMV_PARAM_PARSE_FAIL,       // EMV 参数解析失败  
		EMV_MUST_ELEM_MISS,         // EMV 必备要素缺失  
	}
	
	/**
	 * Result of an EMV parameter update: onSucc, or onErr with a reason and code.
	 */
	public interface WtEmvParamUpdate {
		void onSucc();
		void onErr(WtEmvParamUpdateErrResult errResult, int errCode);
	}
	
	
	/**
	 * 跳入命令模式
	 *
	 */
	public interface WtGotoCmdModeCallback {
		/**
		 * Called when command mode ends.
		 */
		void onExit();
	}
	
	/**
	 * 自由控屏，键盘布局
	 *
	 */
	public interface WtGetVkLayoutCallback {
		/**
		 * Receives the bitmaps used for a free-layout keyboard screen.
		 */
		void onGetBitMap(Bitmap[] bm);
		/**
		 * Called without an error code when the layout cannot be obtained.
		 */
		void onErr();
	}
};
