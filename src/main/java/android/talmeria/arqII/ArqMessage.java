/*
 * Decodes one incoming message whose 16-bit id holds a command type in the high byte and a command
 * id in the low byte, keeping a private copy of its payload. Two families are handled, type 224
 * and type 227. getAction maps a message to one of the broadcast action strings, and each Recv
 * method first checks its own type/id pair and then reads the payload from index 4. Bytes 2 and 3
 * carry the declared data length used by getCmdFrameDataLen. Parcelable support rebuilds the
 * message through the same constructor, so a parcelled copy decodes exactly like the original.
 */
package android.talmeria.arqII;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * emv消息封装。
 */
public class ArqMessage implements Parcelable {

	private static final String TAG = "Message";

	/** emv进程所需广播 **/
	public static final String ACTION_EMV_RETURN = "emv.provider.emv_return";// emv结束命令
	public static final String ACTION_RF_POWERDOWN = "emv.provider.rf_power_down";// 下电事件
	public static final String ACTION_PROMPT_DIALOG = "emv.provider.prompt_dialog";// 弹出框(没有按键)内容命令
	public static final String ACTION_CONFIRM_DIALOG = "emv.provider.confirm_dialog";// 确认对话框内容命令
	public static final String ACTION_ACCTYPE_SEL_DIALOG = "emv.provider.acctype_Sel_dialog";// 账户类型选择
	public static final String ACTION_ISSREF_DIALOG = "emv.provider.issRef_dialog";// 发卡行认证对话框
	public static final String ACTION_CANDIDATE_SEL_DIALOG = "emv.provider.candidate_Sel_dialog";//application选择列表
	public static final String ACTION_CERT_CONFIRM_DIALOG = "emv.provider.cert_confirm_dialog";//证书信息

	/** input进程所需广播 **/
	public static final String ACTION_PIN_INPUT_NOTIFICATION = "emv.provider.pin_input_notification";// 密码输入对话框命令
	public static final String ACTION_PIN_INPUT_CNT = "emv.provider.pin_input_count";// 密码输入提示
	public static final String ACTION_PIN_FINISH_NOTIFICATION = "emv.provider.pin_finish_notification";// 密码输入结果
	public static final String ACTION_AMT_INPUT_NOTIFICATION = "emv.provider.amt_input_notification";// 金额输入对话框命令
	public static final String ACTION_AMT_FINISH_NOTIFICATION = "emv.provider.amt_finish_notification";// 金额输入结果
	public static final String ACTION_AMT_INPUT_VAL = "emv.provider.amt_input_val";// 金额输入提示
	public static final String ACTION_INPUT_PIN_INPUT_CNT = "input.provider.pin_input_count";//密码输入提示
	public static final String ACTION_INPUT_PIN_FINISH_NOTIFICATION = "input.provider.pin_finish_notification";//密码输入结果
	public static final String ACTION_INPUT_AMT_FINISH_NOTIFICATION = "input.provider.amt_finish_notification";//金额输入结果
	public static final String ACTION_INPUT_AMT_INPUT_VAL = "input.provider.amt_input_val";//金额输入提示

	// 按cmdId索引的广播action
	private String mAction[] = {
			 null,
			 ACTION_EMV_RETURN,
			 null,
			 null,
			 ACTION_RF_POWERDOWN,
			 ACTION_PROMPT_DIALOG,
			 ACTION_CONFIRM_DIALOG,
			 ACTION_ACCTYPE_SEL_DIALOG,
			 ACTION_ISSREF_DIALOG,
			 ACTION_CANDIDATE_SEL_DIALOG,
			 ACTION_CERT_CONFIRM_DIALOG,
			 ACTION_PIN_INPUT_NOTIFICATION,
			 ACTION_PIN_INPUT_CNT,
			 ACTION_PIN_FINISH_NOTIFICATION,
			 null,
			 ACTION_AMT_INPUT_NOTIFICATION,//0x0F
			 null,
			 ACTION_AMT_FINISH_NOTIFICATION,//0x11
			 ACTION_AMT_INPUT_VAL//0x12
			 };
	
	private int cmdType = 0;
	private int cmdId = 0;
	private int dataLen = 0;
	/**
	 * Private copy of the payload; bytes 2 and 3 hold the declared data length and the data proper
	 * starts at index 4.
	 */
	private byte[] FrameCoreDomain = null;

	/**
	 * 收到一条消息，对消息内容进行分析处理
	 * 
	 * @param msg 消息ID
	 * @param data 消息包携带的数据
	 */
	public ArqMessage(int msg, byte[] data) {
		// Splits the id, e.g. msg 0xE005 gives cmdType 224 and cmdId 5; bits above the low 16 are
		// dropped.
		cmdType = (msg >> 8) & 0xFF;
		cmdId = msg & 0xFF;
		dataLen = data.length;
		Log.i(TAG, "cmdType = " + cmdType);
		Log.i(TAG, "cmdId = " + cmdId);
		// get domain
		FrameCoreDomain = new byte[dataLen];
		// Copying element by element means later changes to the caller's array do not affect this
		// message.
		for (int i = 0; i < dataLen; i++) {
			FrameCoreDomain[i] = data[i];
		}
	}

	public String getAction() {
		// For type 224 the cmdId indexes mAction directly, e.g. 0x0F (15) yields
		// ACTION_AMT_INPUT_NOTIFICATION; for type 227 only ids 17, 18, 33 and 35 map to input
		// actions, and everything else returns null.
		if (224 == cmdType) {
			if (cmdId < mAction.length)
				return mAction[cmdId];
		} else if(227 == cmdType){
			if(17 == cmdId)
				return ACTION_INPUT_PIN_INPUT_CNT;
			else if(18 == cmdId)
				return ACTION_INPUT_PIN_FINISH_NOTIFICATION;
			else if(33 == cmdId)
				return ACTION_INPUT_AMT_INPUT_VAL;
			else if(35 == cmdId)
				return ACTION_INPUT_AMT_FINISH_NOTIFICATION;
		}
		return null;
	}

	public int getType(){
		return cmdType;
	}
	public int getId(){
		return cmdId;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		// Field order here must match the read order in createFromParcel.
		dest.writeInt(cmdType);
		dest.writeInt(cmdId);
		dest.writeInt(dataLen);
		dest.writeByteArray(FrameCoreDomain);
	}
	
	public static final Parcelable.Creator<ArqMessage> CREATOR = new Parcelable.Creator<ArqMessage>(){

		@Override
		public ArqMessage createFromParcel(Parcel source) {
			int cmdtype =  source.readInt();
			int cmdid = source.readInt();
			// The length is read before the array, so the buffer handed to readByteArray has the
			// same size as the array written.
			int dataLen =  source.readInt();
			byte[] data = new byte[dataLen];
			source.readByteArray(data);
			// Recombines type and id into the 16-bit form the constructor splits again, e.g. 224
			// and 5 give 0xE005.
			int msg = (cmdtype<<8) + cmdid;
			return new ArqMessage(msg, data);
		}

		@Override
		public ArqMessage[] newArray(int size) {
			return new ArqMessage[size];
		}
		
	};
	
	/**
	 * Returns 0 when the payload is null or shorter than 4 bytes; otherwise the value
	 * ArqConverts.bcd2Dec derives from bytes 2 and 3.
	 */
	public int getCmdFrameDataLen() {
		int len = 0;
		// 必须要大于报文名域的长度
		if ((FrameCoreDomain != null) && (FrameCoreDomain.length >= 4)) {

			byte[] btrvlen = new byte[2];
			btrvlen[0] = FrameCoreDomain[2];
			btrvlen[1] = FrameCoreDomain[3];
			len = (int) ArqConverts.bcd2Dec(btrvlen, 2);
		}
		return len;
	}

	/**
	 * getCmdFrameData: 获取命令帧的数据域的具体数据
	 * 
	 * @param msg
	 *            : byte[]--存放获得的数据的数组
	 * @param offset
	 *            : int--需要从数据域的何处开始读(offset>=0)
	 * @param len
	 *            : int--需要读取的数据的长度
	 * @return 返回-1表示异常，其他表示实际读取的数据长度
	 */
	public int getCmdFrameData(byte[] msg, int offset, int len) {
		int retTranslen = 0;
		// The caller's buffer must hold at least len bytes, checked before anything else.
		if (msg.length < len) {
			Log.e(TAG, "msg buffer not enought for data");
			return -1;
		}
		// 必须要大于报文名域的长度
		if ((FrameCoreDomain != null) && (FrameCoreDomain.length > 4)) {
			// 检查请求读取的数据长度
			if (offset + len > getCmdFrameDataLen()) {
				Log.e(TAG, "request data len is out of receive data area");
				return -1;
			}
			// Data index 0 sits at payload index 4, so offset 2 with len 3 copies payload bytes 6,
			// 7 and 8.
			for (int i = 0; i < len; i++) {
				msg[i] = FrameCoreDomain[i + 4 + offset];
			}
			retTranslen = len;
		}
		return retTranslen;
	}
	
	/**
	 * Returns -1 when the message is not 224/1, -2 for a null emvReturn and -3 for a null
	 * arqEmvLib.
	 */
	public int RecvEmvReturn(EmvReturn emvReturn, ArqEmvLib arqEmvLib) {
		int ret = -1;
		if(224 == cmdType )
		{
			if(1 == cmdId)
			{
				if (emvReturn == null) {
					ret = -2;
				} else if (arqEmvLib == null) {
					ret = -3;
				} else {
					// The payload is handed over before the library is told to unregister
					// everything, so the end-of-transaction data is captured first.
					emvReturn.inEmvReturn(FrameCoreDomain, 4);
					arqEmvLib.unRegisterAll();
					ret = 0;
				}
			}
		}
		
		return ret;
	}	
	
	/***********************************************************************************/
	/**
	 * Procedure Name : RecvPromptDialog  收到办到显示弹出框不带按键动作信息
	 *
	 * @param  dialogContent 请求报文,对话框信息消息内容对象
	 * @return 返回值     0  表示返回成功
	 * 					<0 		失败
	 */
	/***********************************************************************************/
	public int RecvPromptDialog(DialogContent dialogContent) {
		// Returns -1 for anything but 224/5 and -2 when dialogContent is null; the object parses
		// the payload itself from offset 4.
		int ret = -1;
		int offset = 4;
		if(224 == cmdType )
		{
			if(5 == cmdId)
			{
				if (dialogContent != null)
				{
					dialogContent.setDialogContent(FrameCoreDomain, offset);
					ret = 0;
				}
				else
				{
					ret = -2;
				}
			}
		}
		return ret;
	}	
	
	/***********************************************************************************/
	/**
	 * Procedure Name : RecvConfirmDialog  收到办到显示确认对话框信息
	 *
	 * @param  dialogContent 请求报文,对话框信息消息内容对象
	 * @return 返回值     0  表示返回成功
	 * 					<0 		失败
	 */
	/***********************************************************************************/
	public int RecvConfirmDialog(DialogContent dialogContent) {
		// Same pattern as RecvPromptDialog, but matching 224/6.
		int ret = -1;
		int offset = 4;
		if(224 == cmdType )
		{
			if(6 == cmdId)
			{
				if (dialogContent != null)
				{
					dialogContent.setDialogContent(FrameCoreDomain, offset);
					ret = 0;
				}
				else
				{
					ret = -2;
				}
			}
		}
		return ret;
	}	
	
	/***********************************************************************************/
	/**
	 * Procedure Name : RecvAcctypeSel  收到办到显示账户选择列表信息
	 *
	 * @return 返回值     账户类型数据
	 * 					-1 		消息不匹配
	 */
	/***********************************************************************************/
	public int RecvAcctypeSel() {
		int ret = -1;
		int offset = 4;
		if(224 == cmdType )
		{
			if(7 == cmdId)
			{
				// Reads payload byte 4 as a Java byte, so the value is sign-extended when widened
				// to int.
				ret = FrameCoreDomain[offset];
			}
		}
		return ret;
	}	
		
	/***********************************************************************************/
	/**
	 * Procedure Name : RecvIssrefDialog  收到办到发卡行认证对话框
	 *
	 * @return 返回值     0  表示返回成功
	 * 					<0 		失败
	 */
	/***********************************************************************************/
	public int  RecvIssrefDialog(IssRefContent issRefContent){
		// Matches 224/8; -2 for a null issRefContent.
		int ret = -1;
		int offset = 4;
		if(224 == cmdType )
		{
			if(8 == cmdId)
			{
				if (issRefContent != null)
				{
					issRefContent.setIssRefContent(FrameCoreDomain, offset);
					ret = 0;
				}
				else
				{
					ret = -2;
				}
			}
		}
		return ret;
	}	
	
	/**
	 * 收到一条消息，为application选择列表content赋值并通知调用者
	 * @param candidate content对象
	 * @return 0为成功，负数处理失败
	 *  
	 */
	public int RecvCandidateSelDialog(CandidateList candidate) {
		// Matches 224/9; parsing of the list is left to candidate, starting at offset 4.
		int ret = -1;
		int offset = 4;
		if(224 == cmdType )
		{
			if(9 == cmdId)
			{
				if (candidate != null)
				{
					candidate.setCandidateListList(FrameCoreDomain, offset);
					ret = 0;
				}
				else
				{
					ret = -2;
				}
			}
		}
		return ret;
	}

	/**
	 * 收到一条消息，为证书信息content赋值并通知调用者
	 * @param certConfirmContent content对象
	 * @return 0为成功，负数处理失败
	 *  
	 */
	public int RecvCertConfirmDialog(CertConfirmContent certConfirmContent){
		// Matches 224/10; -2 for a null certConfirmContent.
		int ret = -1;
		int offset = 4;
		if(224 == cmdType )
		{
			if(10 == cmdId)
			{
				if (certConfirmContent != null)
				{
					certConfirmContent.setCertConfirmContent(FrameCoreDomain, offset);
					ret = 0;
				}
				else
				{
					ret = -2;
				}
			}
		}
		return ret;
	}
	
	/**
	 * 收到一条消息，为密码输入对话框content赋值并通知调用者
	 * @param content content对象
	 * @return 0为成功，负数处理失败
	 *  
	 */
	public int RecvPinInputNotification(PinInputContent content){
		// Matches 224/11; the content object parses the payload from offset 4.
		int ret = -1;
		int offset = 4;
		String pinType = null;
		if(224 == cmdType )		{
			if(11 == cmdId)
			{
				if (content != null)
				{
					content.setDialogContent(FrameCoreDomain, offset);
					ret = 0;
				}
				else
				{
					ret = -2;
				}
			}
		}
		return ret;
	}

	/**
	 * 收到一条消息，处理密码输入提示信息
	 * @return 已输入的密码位数，-1表示消息不匹配
	 */
	public int RecvPinInputCnt(){
		int ret = -1;
		int offset = 4;
		// Accepts both the type 224 and the type 227 form of the count message; masking gives 0 to
		// 255.
		if((224 == cmdType && 12 == cmdId) || (227 == cmdType && 17 == cmdId))
		{
			ret = FrameCoreDomain[offset++] & 0xFF;
		}
		return ret;
	}
		
	/**
	 * 收到一条消息，处理密码输入结果，确认时把密码数据复制到pin
	 * @return 密码输入结果，失败或消息不匹配时为null
	 *  
	 */
	public ArqInput.PinInputRes RecvPinFinishNotification(byte[] pin){
		int offset = 4;
		ArqInput.PinInputRes ret = null;
		int pos = 0;
		int len = 0; 
		// Array position equals the result code in payload byte 4, so code 0 is PIN_CANCEL and
		// code 1 is PIN_ENTER; reordering this list changes the decoding.
		ArqInput.PinInputRes[] pinList={
				ArqInput.PinInputRes.PIN_CANCEL,
				ArqInput.PinInputRes.PIN_ENTER,
				
				ArqInput.PinInputRes.PIN_BYPASS,
				ArqInput.PinInputRes.PIN_TIMEOUT,
				ArqInput.PinInputRes.PIN_KEY_NOT_SET,
				ArqInput.PinInputRes.PIN_GET_FAIL,
				
				ArqInput.PinInputRes.PIN_ENCRYPT_TIMES_EXCEED,
				ArqInput.PinInputRes.PIN_ENCRYPT_KEY_FAIL,
				ArqInput.PinInputRes.PIN_ENCRYPT_FAIL
				};
		if((224 == cmdType && 13 == cmdId) || (227 == cmdType && 18 == cmdId))
		{
			// Every failure below returns null, the same value as a non-matching message, so
			// callers cannot tell the two apart.
			if (FrameCoreDomain == null || FrameCoreDomain.length <= offset) {
				Log.e(TAG, "pin finish frame too short!");
				return null;
			}
			pos = FrameCoreDomain[offset++] & 0xFF;
			if (pos >= pinList.length) {
				Log.e(TAG, "unknown pin input result: " + pos);
				return null;
			}
			ret = pinList[pos];
			if(ArqInput.PinInputRes.PIN_ENTER == pinList[pos]){
				// The declared length includes the result byte, so a declared length of 7 leaves 6
				// PIN bytes, copied from payload indices 5 to 10.
				len = getCmdFrameDataLen() - 1;
				if (len < 0 || len > FrameCoreDomain.length - offset) {
					Log.e(TAG, "pin data len is out of receive data area!");
					return null;
				}
				// Only a PIN_ENTER result writes into pin; other results leave it untouched.
				if(pin == null || pin.length < len){
					Log.e(TAG, "pin==null || pin.length < len!");
					return null;
				}
				System.arraycopy(FrameCoreDomain, offset, pin, 0, len);
			}
		}
		return ret;
	}
		
	/**
	 * 收到一条消息，为金额输入content赋值并通知调用者
	 * @param content content对象
	 * @return 0为成功，负数处理失败
	 *  
	 */
	public int RecvAmtInputNotification(AmtInputContent content){
		// Matches 224/15; -2 for a null content.
		int ret = -1;
		int offset = 4;
		if(224 == cmdType )
		{
			if(15 == cmdId)
			{
				if (content != null)
				{
					content.setDialogContent(FrameCoreDomain, offset);
					ret = 0;
				}
				else
				{
					ret = -2;
				}
			}
		}
		return ret;
	}

	/**
	 * 收到一条消息，处理用户输入金额结果消息
	 * @return 确认结果，消息不匹配时为null
	 */
	public ArqEmvLib.ConfirmRes RecvAmtFinishNotification(){
		int offset = 4;
		// ESC is the default: a result byte of 0 gives ESC and any non-zero byte gives ENTER; null
		// means the message is not 224/17.
		ArqEmvLib.ConfirmRes res = ArqEmvLib.ConfirmRes.ESC;
		if(224 == cmdType )
		{
			if(17 == cmdId)
			{
				int ret = FrameCoreDomain[offset++] & 0xFF;
				if(ret > 0)
					res = ArqEmvLib.ConfirmRes.ENTER;
				return res;
			}
		}
		
		return null;
	}

	/**
	 * 收到一条消息，处理用户输入金额提示信息
	 * @return 提示数据，-1表示消息不匹配
	 */
	public int RecvAmtInputVal(){
		int ret = -1;
		int offset = 4;
		if(224 == cmdType )
		{
			// Returns payload byte 4 as 0 to 255 for 224/18, else -1.
			if(18 == cmdId)
			{
				ret = FrameCoreDomain[offset++] & 0xFF;
			}
		}
		return ret;
	}

	/**
	 * 收到一条消息，处理用户输入金额提示信息
	 * @return 输入的金额，-1表示消息不匹配
	 */
	public double RecvAmtInputVal2(){
		double dRet = -1;
		int offset = 4;
		if(227 == cmdType )
		{
			if(33 == cmdId)
			{
				// Takes the value ArqConverts.bcd2Dec derives from 6 bytes at index 4 as cents;
				// e.g. amt 12345 builds the text "123.45", and amt 5 builds "0.05", before parsing
				// to a double.
				long amt = ArqConverts.bcd2Dec(FrameCoreDomain, offset, 6);
				dRet = Double.parseDouble(amt/100 + "." + amt%100/10 + "" + amt%10);
			}
		}
		return dRet;
	}

	/**
	 * 收到一条消息，处理用户输入金额结果消息
	 * @return 确认结果，消息不匹配时为null
	 */
	public ArqEmvLib.ConfirmRes RecvAmtFinishNotification2(){
		int offset = 4;
		// Same decoding as RecvAmtFinishNotification, but matching 227/35.
		ArqEmvLib.ConfirmRes res = ArqEmvLib.ConfirmRes.ESC;
		if(227 == cmdType )
		{
			if(35 == cmdId)
			{
				int ret = FrameCoreDomain[offset++] & 0xFF;
				if(ret > 0)
					res = ArqEmvLib.ConfirmRes.ENTER;
				return res;
			}
		}
		
		return null;
	}

}
