/*
 * Sends the security commands of an ARQ second-generation device (SHA-1 and SHA-256 hashing, DES
 * and 3DES, MAC, PIN ciphertext, track and data encryption) and copies the device's answers into
 * caller buffers. Every public method follows the same path: check the arguments, fill a fresh
 * ArqSimpleTransceiver with request parameters in a fixed order, call the inherited
 * sendRecvMessage with command type 0x06 and one sub-command, then read the response code and
 * frame data. The two hash methods are the only ones that split input into frames of up to 1023
 * bytes. The other methods send one request each. All methods return 0 or a result length on
 * success and a negative code on failure, with -1 meaning the exchange itself failed.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 *  ARQ 第二代设备加密安全类
 *
 */
public class ArqEncryption extends ArqServerFunction {

	/**
	 * Both arguments go straight to ArqServerFunction, which provides the sendRecvMessage used by
	 * every operation below.
	 */
	public ArqEncryption(Context context,ArqService service) {
		super(context,service);
	}

	/**
	 * Every request in this class is sent with this command type; the sub-command constants below
	 * choose the operation.
	 */
	private static final byte CMD_TYPE_ENCRYPTION = 0x06;//命令类型
	
	/**
	 * SHA-1 Hash运算
	 *
	 */
	private static final byte CMD_ENCRYPTION_SHA1 = 0x01;//Hash运算（SHA1）
	/**
	 * The sub-command values 0x01 to 0x0B share the same command type, so they must stay distinct
	 * for the device to tell the operations apart.
	 */
	private static final byte CMD_ENCRYPTION_SHA256 = 0x02;//SHA256 Hash运算

	/**
	 * DES运算
	 *
	 */
	private static final byte CMD_ENCRYPTION_DES = 0x03;//DES加密解密
	private static final byte CMD_ENCRYPTION_3DES = 0x04;//3DES加密解密

	private static final byte CMD_ENCRYPTION_MAC = 0x05;//MAC计算
	private static final byte CMD_ENCRYPTION_PIN = 0x06;//PIN密文获取
	private static final byte CMD_ENCRYPTION_TRACK = 0x07;//磁条密文获取
	
	/**
	 * Sub-commands 0x08 to 0x0B are used by the comm* methods, which add the 2-byte BCD
	 * parameter-length field after their data.
	 */
	private static final byte CMD_ENCRYPTION_COMM_PIN = 0x08;//PIN按键加密获取密文（依赖通信协议）
	private static final byte CMD_ENCRYPTION_COMM_MAC = 0x09;//MAC计算（依赖通信协议）
	private static final byte CMD_ENCRYPTION_COMM_DATA = 0x0A;//数据加密（依赖通信协议）
	private static final byte CMD_ENCRYPTION_COMM_TRACK = 0x0B;//磁条加密（依赖通信协议）

	/**
	 * 加密解密接口返回错误码
	 *
	 */
	private static final short ENCRYPTION_SUCCESS = 0x0000;//操作成功
	/**
	 * desOperation maps 0x0601 and 0x0602 to -3 and -4, and des3Operation maps 0x0603 and 0x0604
	 * to -3 and -4; any other non-zero code becomes -5.
	 */
	private static final short ENCRYPTION_DES_SETKEY_ERROR = 0x0601;//设置DES密钥失败
	private static final short ENCRYPTION_DES_OPERATION_ERROR = 0x0602;//DES操作失败
	private static final short ENCRYPTION_3DES_SETKEY_ERROR = 0x0603;//设置3des密钥失败
	private static final short ENCRYPTION_3DES_OPERATION_ERROR = 0x0604;//3DES操作失败
	
	/**
	 * Each hash frame, including the last one, must come back with this code, or the hash call
	 * stops with -4.
	 */
	private static final short MIDLE_FRAME_RECV_SUCCESS = 0x0000;//中间帧响应（正常）
	
	/**sha1运算（中间帧）。
	 * msg: 保存待算HASH的数据（user调用者自己定义变量）；
	 * msglen: msg数组第一个字节起的待算Hash数据的长度；
	 * sha1buf: 保存返回的20-Bytes的HASH运算结果（user调用者自己定义变量）。
	 * 返回值：<0 函数调用失败，
	 * =0 函数调用成功。
	 */
	public int sha1(byte[] msg,int msglen,byte[] sha1buf)
	{
		/*变量声明与初始化*/
		String TAG = "ArqEncryption.sha1";
		int ret = 0;
		int frCount = 0;
		short respond = (short)0x0000;
		// Holds one frame's payload, so its size must match the 1023-byte frame limit applied in
		// the loop.
		byte[] tmp_buf = new byte[1023];
		byte[] bcd2 = new byte[2];
		// One transceiver is reused for every frame, so the length and data read after the loop
		// come from the reply to the last frame.
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		/*参数检查*/
		if(msg == null || msg.length < msglen)
		{
			if(msg == null)
			{
				Log.e(TAG,"Bad args: msg == null.");
			}
			else
			{
				Log.e(TAG,"Bad args: msg.length = " + msg.length + "; msglen = " + msglen);
			}
			return -2;
		}

		// The device result is copied into the first 20 bytes, so a larger buffer is accepted and
		// its extra bytes are left untouched.
		if(sha1buf == null || sha1buf.length < 20 )
		{
			if(sha1buf == null)
			{
				Log.e(TAG,"Bad args: sha1buf == null.");
			}
			else
			{
				Log.e(TAG,"Bad args: sha1buf.length = " + sha1buf.length + " < 20");
			}
			return -2;
		}

		/*发送中间帧*/
		trans.setArqTimeOut();
		// A do-while is used, so msglen 0 still sends one frame; it carries only the last-frame
		// marker 0x02 and no data.
		boolean isFirstFr = true;
		int remainMsgLen = msglen;
		int sended = 0;//已发送字节总数
		int tmp_sendLen = 0;
		do{
			/*每帧最多发送1023字节*/
			if(remainMsgLen > 1023)
				tmp_sendLen = 1023;
			else
				tmp_sendLen = remainMsgLen;
			
			//检查帧标识
			byte frIdentify;
			// Example with msglen 2500: the first frame sends 1023 bytes with 1477 left and uses
			// marker 0x00; the second sends 1023 with 454 left and uses 0x01; the third sends 454
			// with 0 left and uses 0x02. An input of 1023 bytes or less is sent as a single 0x02
			// frame, with no 0x00 frame before it.
			if(remainMsgLen - tmp_sendLen == 0) //后续长度==0，尾帧
				frIdentify = 0x02;
			else if(isFirstFr == true) //首帧
			{
				frIdentify = 0x00;
				isFirstFr = false;
			}
			else //中间帧
				frIdentify = 0x01;
				
			trans.reset(); // each frame starts empty
			trans.appendParameter(frIdentify);
			//拷贝待发送数据
			for(int i=0;i<tmp_sendLen;i++)
				tmp_buf[i] = msg[i+sended];
			// The frame payload is the marker byte followed by up to 1023 data bytes, copied from
			// msg starting at the running offset sended.
			trans.appendParameter(tmp_buf,tmp_sendLen);
			
			// A transport failure on any frame returns -1 at once. Frames already sent are not
			// resent or cancelled.
			ret = this.sendRecvMessage(CMD_TYPE_ENCRYPTION,CMD_ENCRYPTION_SHA1,trans);
			if(ret < 0)
			{
				Log.e(TAG,"IO Error!");
				return -1;
			}

			/*检查返回包数量对不对*/
			frCount++;
			respond = trans.getFrameRespond();
			if(respond != MIDLE_FRAME_RECV_SUCCESS)
			{
				Log.e(TAG,"return frame with respond = " + respond);
				return -4;
			}
			// The first 2 bytes of every reply are a BCD frame counter, which ArqConverts.bcd2Dec
			// turns into an int before the check below.
			trans.getFrameData(bcd2,0,2);
			ret = (int)ArqConverts.bcd2Dec(bcd2, 2);
			// The device must echo how many frames it has received so far. After the third frame
			// of the 2500-byte example the counter has to decode to 3, and any gap or repeat
			// returns -3.
			if(ret != frCount)
			{
				Log.e(TAG,"return frame Count = " + ret + " != " + frCount);
				return -3;
			}
			
			//append完就设置发送字节总数以及剩余待发数量
			sended += tmp_sendLen;
			// Both counters advance only after the reply passes its checks, so the next copy reads
			// from msg at the new offset.
			remainMsgLen -= tmp_sendLen;
		}while(remainMsgLen > 0);

		/*检查数据正确性*/
		ret = trans.getFrameDataLen();
		// The reply to the last frame must hold exactly 22 bytes: the 2-byte counter followed by
		// the 20-byte hash, which is read starting at offset 2.
		if(ret == (2+20)) //2-Bytes正确性 + 20-Bytes HASH
		{
			ret = trans.getFrameData(sha1buf,2,20);
			if(ret == 20)
			{
				return 0;
			}
		}
		else
		{
			Log.e(TAG,"Frame data length != " + 22 + ".");
		}

		/*出现不可预料的错误*/
		Log.e(TAG,"unknown error: respond = " + respond + "; ret = " + ret);
		// Reached when the last reply has the wrong length or the hash copy returns fewer than 20
		// bytes.
		return -5; 
		
	}        
	
	/**sha256运算（中间帧）。
	 * msg: 保存待算HASH的数据（user调用者自己定义变量）；
	 * msglen: msg数组第一个字节起的待算Hash数据的长度；
	 * sha256buf: 保存返回的32-Bytes的HASH运算结果（user调用者自己定义变量）。
	 * 返回值：<0 函数调用失败，
	 * =0 函数调用成功。
	 */
	public int sha256(byte[] msg,int msglen,byte[] sha256buf)
	{
		/*变量声明与初始化*/
		String TAG = "ArqEncryption.sha256";
		int ret = 0;
		int frCount = 0;
		short respond = (short)0x0000;
		// Same frame limit as sha1; tmp_buf is sized from it, so changing one value keeps the
		// buffer and the split in step.
		final int maxFrLen = 1023;
		byte[] tmp_buf = new byte[maxFrLen];
		byte[] bcd2 = new byte[2];
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		// The digest length sets both the minimum size of sha256buf and the expected length of the
		// last reply, which is 2 + 32 = 34 bytes.
		final int sha256Len = 32;
		
		/*参数检查*/
		if(msg == null || msg.length < msglen)
		{
			if(msg == null)
			{
				Log.e(TAG,"Bad args: msg == null.");
			}
			else
			{
				Log.e(TAG,"Bad args: msg.length = " + msg.length + "; msglen = " + msglen);
			}
			return -2;
		}

		if(sha256buf == null || sha256buf.length < sha256Len )
		{
			if(sha256buf == null)
			{
				Log.e(TAG,"Bad args: sha256buf == null.");
			}
			else
			{
				Log.e(TAG,"Bad args: sha256buf.length = " + sha256buf.length + " < " + sha256Len);
			}
			return -2;
		}

		/*发送中间帧*/
		trans.setArqTimeOut();
		boolean isFirstFr = true;
		int remainMsgLen = msglen;
		int sended = 0;//已发送字节总数
		int tmp_sendLen = 0;
		// The framing matches sha1, so the same rules hold: a 2500-byte input is sent as frames of
		// 1023, 1023 and 454 bytes with markers 0x00, 0x01 and 0x02.
		do{
			/*每帧最多发送maxFrLen字节*/
			if(remainMsgLen > maxFrLen)
				tmp_sendLen = maxFrLen;
			else
				tmp_sendLen = remainMsgLen;
			
			//检查帧标识
			byte frIdentify;
			if(remainMsgLen - tmp_sendLen == 0) //后续长度==0，尾帧
				frIdentify = 0x02;
			else if(isFirstFr == true) //首帧
			{
				frIdentify = 0x00;
				isFirstFr = false;
			}
			else //中间帧
				frIdentify = 0x01;
				
			trans.reset(); // each frame starts empty
			trans.appendParameter(frIdentify);
			//拷贝待发送数据
			for(int i=0;i<tmp_sendLen;i++)
				tmp_buf[i] = msg[i+sended];
			trans.appendParameter(tmp_buf,tmp_sendLen);
			
			// Only the sub-command differs from sha1, and the per-frame counter check that follows
			// is the same.
			ret = this.sendRecvMessage(CMD_TYPE_ENCRYPTION,CMD_ENCRYPTION_SHA256,trans);
			if(ret < 0)
			{
				Log.e(TAG,"IO Error!");
				return -1;
			}

			/*检查返回包数量对不对*/
			frCount++;
			respond = trans.getFrameRespond();
			if(respond != MIDLE_FRAME_RECV_SUCCESS)
			{
				Log.e(TAG,"return frame with respond = " + respond);
				return -4;
			}
			trans.getFrameData(bcd2,0,2);
			ret = (int)ArqConverts.bcd2Dec(bcd2, 2);
			if(ret != frCount)
			{
				Log.e(TAG,"return frame Count = " + ret + " != " + frCount);
				return -3;
			}
			
			//append完就设置发送字节总数以及剩余待发数量
			sended += tmp_sendLen;
			remainMsgLen -= tmp_sendLen;
		}while(remainMsgLen > 0);

		/*检查数据正确性*/
		ret = trans.getFrameDataLen();
		// As in sha1, the counter takes the first 2 bytes, and the 32 hash bytes are read starting
		// at offset 2.
		if(ret == (2+sha256Len)) //2-Bytes正确性 + 32-Bytes HASH
		{
			ret = trans.getFrameData(sha256buf,2,sha256Len);
			if(ret == sha256Len)
			{
				return 0;
			}
		}
		else
		{
			Log.e(TAG,"Frame data length != " + (2+sha256Len) + ".");
		}

		/*出现不可预料的错误*/
		Log.e(TAG,"unknown error: respond = " + respond + "; ret = " + ret);
		return -5; 	
	}   
	
	/*desOperation函数说明：
	 运算公式：des(mode,keybuf,databuf)
	 mode: 0x01=加密；0x02=解密.
	 keybuf: 保存DES运算密钥(user调用者自己定义长度至少8 Bytes的数组)；
	 databuf: 保存待运算数据（user调用者自己定义，数组长度至少datalen，且datalen应为8的整数倍）；
	 datalen: databuf中待运算数据长度（单位：Bytes，应为8的整数倍）；
	 recbuf: 保存运算后的结果（user调用者自己定义，数组长度至少等于datalen）；

	 返回值说明：<0 - 函数调用失败；
	 >=0 - 函数调用成功，返回值为结果数据长度。
	 */
	public int desOperation(int mode,byte[] keybuf,byte[] databuf,int datalen,byte[] recbuf)
	{
		/*变量声明与初始化*/
		String TAG = "ArqEncryption.desOperation";
		int ret = 0;
		int msglen = 0;
		short respond = (short)0x0000;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		/*参数检查*/
		if(keybuf == null || keybuf.length < 8)
		{
			if(keybuf == null)
			{
				Log.e(TAG,"Bad args: keybuf == null.");
			} 
			else
			{
				Log.e(TAG,"Bad args: keybuf.length = " + keybuf.length + " < 8");
			}
			return -2;
		}

		// datalen must be a multiple of 8, since DES works on 8-byte blocks. Example: 16 passes,
		// 12 fails with remainder 4. A datalen of 0 passes this check.
		if(databuf == null || databuf.length < datalen || datalen % 8 != 0)
		{
			if(databuf == null)
			{
				Log.e(TAG,"Bad args: databuf == null.");
			}
			else if(databuf.length < datalen)
			{
				Log.e(TAG,"Bad args: databuf.length = " + databuf.length +"; datalen = " + datalen);
			}
			else
			{
				Log.e(TAG,"Bad args: datalen % 8 = " + (datalen % 8)+" != 0");
			}
			return -2;
		}

		// recbuf is only checked for null; the reply is later copied into it at its full frame
		// length.
		if(recbuf == null)
		{
			Log.e(TAG,"Bad args: recbuf == null.");
			return -2;
		}

		/*发送请求数据*/
		trans.setArqTimeOut();
		// The request layout is one mode byte, exactly 8 key bytes and datalen data bytes. Any key
		// bytes beyond the first 8 are not sent.
		trans.appendParameter((byte)mode);
		trans.appendParameter(keybuf,8);
		trans.appendParameter(databuf,datalen);
		ret = this.sendRecvMessage(CMD_TYPE_ENCRYPTION,CMD_ENCRYPTION_DES,trans);
		if(ret < 0)
		{
			Log.e(TAG,"IO Error!");
			return -1;
		}

		/*检测数据包正确性*/
		respond = trans.getFrameRespond();
		// On success the return value is the number of result bytes, which the device decides,
		// rather than datalen.
		if(respond == ENCRYPTION_SUCCESS)
		{
			msglen = trans.getFrameDataLen();
			ret = trans.getFrameData(recbuf,0,msglen);
			// If the copied count differs from the reported length, control falls through to the
			// checks below and ends at -5 with respond 0.
			if(ret == msglen)
			{
				return ret;
			}
		}

		// The key and operation errors are checked after the success branch, so each device code
		// maps to its own return value.
		if(respond == ENCRYPTION_DES_SETKEY_ERROR)
		{
			Log.e(TAG,"set des key failed.");
			return -3; 
		}

		if(respond == ENCRYPTION_DES_OPERATION_ERROR)
		{
			Log.e(TAG,"des operation failed.");
			return -4;
		}


		/*否则，打和印出错误信息，否则就是未定义错误*/
		Log.e(TAG,"unknown error: respond = " + respond + "; ret = " + ret);
		// Any response code not handled above, including a failed copy after success, ends here.
		return -5; 
	}

	/*des3Operation函数说明：
	 运算公式：des(mode,keybuf,databuf)
	 mode: 0x01=加密；0x02=解密.
	 keybuf: 保存3des运算密钥(user调用者自己定义，用户传入的长度为keylen)；
	 keylen: keybuf中保存的3des密钥长度（限：16/24）；
	 databuf: 保存待运算数据（user调用者自己定义，数组长度至少datalen，且datalen应为8的整数倍）；
	 datalen: databuf中待运算数据长度（单位：Bytes，应为8的整数倍）；
	 recbuf: 保存运算后的结果（user调用者自己定义，数组长度至少等于datalen）；

	 返回值说明：<0 - 函数调用失败；
	 >=0 - 函数调用成功，返回值为结果数据长度。
	 */
	public int des3Operation(int mode,byte[] keybuf,int keylen,byte[] databuf,int datalen,byte[] recbuf)
	{
		/*变量声明与初始化*/
		String TAG = "ArqEncryption.des3Operation";
		int ret = 0;
		int msglen = 0;
		short respond = (short)0x0000;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		/*参数检查*/
		if(keybuf == null || keybuf.length < keylen)
		{
			if(keybuf == null)
			{
				Log.e(TAG,"Bad args: keybuf == null.");
			} 
			else
			{
				Log.e(TAG,"Bad args: keybuf.length = " + keybuf.length + " < keylen = " + keylen);
			}
			return -2;
		}

		// The 3DES key must be 16 or 24 bytes. This check runs after the buffer-length check, so
		// keylen 32 with a 32-byte buffer still returns -2 here.
		if(keylen != 16 && keylen != 24)
		{
			Log.e(TAG,"Only 16/24-Bytes keylen allowed. keylen = " + keylen);
			return -2;
		}

		if(databuf == null 
				|| databuf.length < datalen 
				|| datalen % 8 != 0)
		{
			if(databuf == null)
			{
				Log.e(TAG,"Bad args: databuf == null.");
			}
			else if(databuf.length < datalen)
			{
				Log.e(TAG,"Bad args: databuf.length = " + databuf.length +"; datalen = " + datalen);
			}
			else
			{
				Log.e(TAG,"Bad args: datalen % 8 = " + (datalen % 8)+" != 0");
			}
			return -2;
		}

		if(recbuf == null)
		{
			Log.e(TAG,"Bad args: recbuf == null.");
			return -2;
		}

		/*发送请求数据*/
		trans.setArqTimeOut();
		trans.appendParameter((byte)mode);
		// Unlike desOperation, the key length goes in its own byte before the key (16 becomes
		// 0x10), followed by that many key bytes.
		trans.appendParameter((byte)keylen);
		trans.appendParameter(keybuf,keylen);
		trans.appendParameter(databuf,datalen);
		ret = this.sendRecvMessage(CMD_TYPE_ENCRYPTION,CMD_ENCRYPTION_3DES,trans);
		if(ret < 0)
		{
			Log.e(TAG,"IO Error!");
			return -1;
		}

		/*检测数据响应码*/
		respond = trans.getFrameRespond();
		// Same success handling as desOperation: the whole reply is copied to recbuf and its
		// length is returned.
		if(respond == ENCRYPTION_SUCCESS)
		{
			msglen = trans.getFrameDataLen();
			ret = trans.getFrameData(recbuf,0,msglen);
			if(ret == msglen)
			{
				return ret;
			}
		}


		// These codes are the 3DES counterparts of the DES key and operation errors and map to the
		// same -3 and -4.
		if(respond == ENCRYPTION_3DES_SETKEY_ERROR)
		{
			Log.e(TAG,"set 3des key failed.");
			return -3;
		}

		if(respond == ENCRYPTION_3DES_OPERATION_ERROR)
		{
			Log.e(TAG,"3des operation failed.");
			return -4;
		}

		/*否则，打和印出错误信息，否则就是未定义错误*/
		Log.e(TAG,"unknown error: respond = " + respond + "; ret = " + ret);
		return -5; 
	}

	/*macCalculate函数说明：
	 index: mak索引号(0~8 - 用调用者定义变量传入)；
	 macbuf: 保存待算mac的数据（user调用者自己定义变量）；
	 maclen: macbuf数据长度；
	 parabuf: 保存待算mac的参数（数据）（user调用者自己定义变量）；
	 paralen: 参数（parabuf）长度；
	 recbuf: user调用者自己定义变量数组（至少8字节）；

	 返回值说明：<0 函数调用失败，
	 =0 函数调用成功。

	 注：mac参数说明：请调用者按照标准要求自己将参数直接填入parabuf（请注意将参数转换为BCD码/ASCII，
	 并按照长度在前，参数在后的顺序填入）；或者，paralen直接传0，则不传参数。*/
	public int macCalculate(int index,byte[] macbuf,int maclen,byte[] parabuf,int paralen,byte[] recbuf)
	{
		/*变量声明与初始化*/
		String TAG = "ArqEncryption.macCalculate";
		int ret = 0;
		short respond = (short)0x0000;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		/*参数检查*/
		if(macbuf == null || macbuf.length < maclen)
		{
			if(macbuf == null)
				Log.e(TAG,"Bad args: macbuf == null.");
			else
			{
				Log.e(TAG,"Bad args: macbuf.length = " + macbuf.length + " < maclen = " + maclen);
			}
			return -2;
		}

		// Only 8 bytes are ever copied out, so recbuf needs at least 8 and any extra is untouched.
		if(recbuf == null || recbuf.length < 8)
		{
			if(recbuf == null)
				Log.e(TAG,"Bad args: recbuf == null.");
			else
			{
				Log.e(TAG,"Bad args: recbuf.length = " + recbuf.length + " < 8");
			}
			return -2;
		}

		/*发送待算mac的数据+参数*/
		trans.setArqTimeOut();

		//参数1
		trans.appendParameter((byte)index);//索引号
		// The request layout is the index byte, maclen as a 2-byte BCD value, then maclen data
		// bytes.
		trans.appendParameterDec2Bcd(maclen,2);//数据长度
		trans.appendParameter(macbuf,maclen);//数据

		//参数2 - 数据包含长度字节（2字节）
		if(parabuf != null && paralen > 0)
		{
			// This check runs after the data is already appended, but trans is local, so returning
			// -2 here sends nothing.
			if(paralen > parabuf.length)
			{
				Log.e(TAG,"Bad args: parabuf.length = " + parabuf.length + "; paralen = " + paralen);
				return -2;
			}
			trans.appendParameterDec2Bcd(paralen,2);//参数长度
			trans.appendParameter(parabuf,paralen);//参数
		}
		else
		{
			//无参数默认传入长度为0
			trans.appendParameterDec2Bcd(0,2);//参数长度
		}

		ret = this.sendRecvMessage(CMD_TYPE_ENCRYPTION,CMD_ENCRYPTION_MAC,trans);
		if(ret < 0)
		{
			Log.e(TAG,"IO Error!");
			return -1;
		}

		/*检测数据响应码数据*/
		ret = trans.check83TypeRespond();
		// Any non-zero result of the common response check is passed back to the caller unchanged,
		// before the frame's own response code is read.
		if(ret != 0) //检查公有数据部分错误
		{
			return ret;
		}

		respond = trans.getFrameRespond();
		//检查data中的数据
		if(respond == ENCRYPTION_SUCCESS)
		{
			ret = trans.getFrameDataLen();
			// A successful MAC reply must be exactly 8 bytes; any other length is logged and
			// returns -3.
			if(ret == 8)
			{
				ret = trans.getFrameData(recbuf,0,8);
				if(ret == 8)
					return 0;
			}
			else
			{
				Log.e(TAG,"Frame data length = " + ret + " != 8");
			}
		}

		/*出现不可预料的错误*/
		Log.e(TAG,"unknown error: respond = " + respond + "; ret = " + ret);
		// Non-success response codes and short copies share -3, unlike the DES methods, which
		// split device errors into separate codes.
		return -3;
	}

	/*pinCipherText函数说明：
	 index: pik索引号(0~8 - 用调用者定义变量传入，输入0xFF使用当前工作密钥）；
	 password: 保存待算pin密文的密码（user调用者自己定义变量）；
	 pan: 卡卡号，如果没有可以传NULL；
	 retPin: 保存返回的PIN密文（8-Bytes，user调用者自己定义变量，数组长度至少8）；

	 返回值说明：<0 - 函数调用失败，
	 =0 - 函数调用成功。
	 */
	public int pinCipherText(int index,String password,String pan,byte[] retPin)
	{
		/*变量声明与初始化*/
		String TAG = "ArqEncryption.pinCipherText";
		int ret = 0;
		short respond = (short)0x0000;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		/*参数检查*/
		if(password == null || password.length() < 4)
		{
			// Passwords shorter than 4 characters are rejected before anything is sent.
			if(password == null)
			{
				Log.e(TAG,"Bad args: password == null.");
			} 
			else
			{
				Log.e(TAG,"Bad args: password.length = " + password.length());
			}
			return -2;
		}

		if(retPin == null || retPin.length < 8)
		{
			if(retPin == null)
			{
				Log.e(TAG,"Bad args: retPin == null.");
			} 
			else
			{
				Log.e(TAG,"Bad args: retPin.length = " + retPin.length);
			}
			return -2;
		}

		/*发送请求数据*/
		trans.setArqTimeOut();
		// The request layout is the index byte, the password length byte, the password bytes, then
		// the PAN length byte and PAN bytes.
		trans.appendParameter((byte)index);
        
		// The length byte and the byte count both come from the character count, while the bytes
		// come from getBytes with the platform default charset.
		trans.appendParameter((byte)password.length());
		trans.appendParameter(password.getBytes(),password.length());
		
		// A null PAN is sent as a single length byte of 0, so the device always finds the PAN
		// length field.
		if(pan != null)
		{
			trans.appendParameter((byte)pan.length());
			trans.appendParameter(pan.getBytes(),pan.length());
		}
		else
			trans.appendParameter((byte)0);
		
		ret = this.sendRecvMessage(CMD_TYPE_ENCRYPTION,CMD_ENCRYPTION_PIN,trans);
		if(ret < 0)
		{
			Log.e(TAG,"IO Error!");
			return -1;
		}

		/*检测数据响应码数据*/
		ret = trans.check83TypeRespond();
		if(ret != 0) //检查公有数据部分错误
		{
			return ret;
		}

		respond = trans.getFrameRespond();
		//检查data中的数据
		if(respond == ENCRYPTION_SUCCESS)
		{
			ret = trans.getFrameDataLen();
			// The PIN ciphertext must be exactly 8 bytes, which matches the 8-byte minimum checked
			// for retPin above.
			if(ret == 8)
			{
				ret = trans.getFrameData(retPin,0,8);
				if(ret == 8)
					return 0;
			}
			else
			{
				Log.e(TAG,"Frame data length = " + ret + " != 8");
			}
		}

		/*出现不可预料的错误*/
		Log.e(TAG,"unknown error: respond = " + respond + "; ret = " + ret);
		return -3;
	}

	/*trackEncrypt函数说明：
	 index: track_key索引号(用调用者定义变量传入)，可输入0xFF使用当前工作密钥；
	 in: 磁条数据（Track_II+Track_III,user调用者自己定义保存）；
	 inlen: 磁条数据总长度；
	 parabuf: 保存待算磁条密文的参数（user调用者自己定义变量，可为空，输入NULL即可）；
	 paralen: 参数（parabuf）长度；
	 recbuf: 保存返回的数据（user调用者自己定义变量，数组长度至少8字节）；

	 返回值说明：<0 函数调用失败，
	 >=0 函数调用成功，返回值为实际磁条密文长度。

	 注：磁道参数说明：请调用者按照标准要求自己将参数直接填入parabuf（请注意将参数转换为BCD码/ASCII，
	 并按照长度在前，参数在后的顺序填入）；或者，paralen直接传0，则默认无参数。*/
	public int trackEncrypt(int index,byte[] in,int inlen,byte[] parabuf,int paralen,byte[] recbuf)
	{
		/*变量声明与初始化*/
		String TAG = "ArqEncryption.trackCalculate";
		int ret = 0;
		short respond = (short)0x0000;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		/*参数检查*/
		if(in == null || in.length < inlen)
		{
			if(in == null)
				Log.e(TAG,"Bad args: macbuf == null.");
			else
			{
				Log.e(TAG,"Bad args: macbuf.length = " + in.length + " < maclen = " + inlen);
			}
			return -2;
		}

		if(recbuf == null || recbuf.length < 8)
		{
			if(recbuf == null)
				Log.e(TAG,"Bad args: recbuf == null.");
			else
			{
				Log.e(TAG,"Bad args: recbuf.length = " + recbuf.length + " < 8");
			}
			return -2;
		}

		/*发送待算track密文的数据+参数*/
		trans.setArqTimeOut();

		//参数1
		trans.appendParameter((byte)index);//索引号
		// The data and parameter layout is the same as macCalculate; only the sub-command and the
		// result handling differ.
		trans.appendParameterDec2Bcd(inlen,2);//数据长度
		trans.appendParameter(in,inlen);//数据

		//参数2 - 数据包含长度字节（2字节）
		if(parabuf != null && paralen > 0)
		{
			// A null parabuf or a paralen of 0 or less sends a zero parameter length instead of
			// failing.
			if(paralen > parabuf.length)
			{
				Log.e(TAG,"Bad args: parabuf.length = " + parabuf.length + "; paralen = " + paralen);
				return -2;
			}
			trans.appendParameterDec2Bcd(paralen,2);//参数长度
			trans.appendParameter(parabuf,paralen);//参数
		}
		else
		{
			//无参数默认传入长度为0
			trans.appendParameterDec2Bcd(0,2);//参数长度
		}

		ret = this.sendRecvMessage(CMD_TYPE_ENCRYPTION,CMD_ENCRYPTION_TRACK,trans);
		if(ret < 0)
		{
			Log.e(TAG,"IO Error!");
			return -1;
		}

		/*检测数据响应码数据*/
		ret = trans.check83TypeRespond();
		if(ret != 0) //检查公有数据部分错误
		{
			return ret;
		}

		respond = trans.getFrameRespond();
		//检查data中的数据
		if(respond == ENCRYPTION_SUCCESS)
		{
			ret = trans.getFrameDataLen();
			// The result length here is variable: any reply that fits in recbuf is copied, and its
			// length is returned, which may be 0.
			if(recbuf == null || ret > recbuf.length)
			{
				Log.e(TAG,"Bad args: recbuf == null || ret > recbuf.length");
				return -2;
			}
			
			trans.getFrameData(recbuf,0,ret);
			return ret;
		}

		/*出现不可预料的错误*/
		Log.e(TAG,"unknown error: respond = " + respond + "; ret = " + ret);
		// Only a non-success response code reaches this point, because a successful reply always
		// returns above.
		return -3;
	}

	/*commPinInput函数说明：
	 index: pik索引号(0~8 - 用调用者定义变量传入,输入0XFF使用当前工作密钥);
	 pinInput: PIN输入参数（PinInput_II类型，提供超时时间及输入参数）;
	 paraLen: 参数（para）长度;
	 para:  保存的参数
	 pin:   输出PIN密文.
	 返回值说明：<0 函数调用失败，
	 =0 函数调用成功。*/

	public int commPinInput(int index, PinInput_II pinInput,int paraLen,byte[] para,byte[] pin)
	{
		/*变量声明与初始化*/
		String TAG = "pinInput";
		int ret = 0;
		short respond = (short)0x0000;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		/*参数检查*/
		if(pinInput == null)
		{
			// Only pinInput is checked; para is checked only when paraLen is positive, and pin is
			// first used when the result is copied.
			Log.e(TAG,"Bad args: result = " + pinInput);
			return -2;
		}

		/*发送请求数据*/
		trans.setArqTimeOut(pinInput.getTimeOutS() * 1000);
		// The timeout comes from the caller's PinInput_II in seconds, multiplied by 1000, and not
		// from the default used by the other methods.
		trans.appendParameter((byte)index);

		// outParam fills this 128-byte buffer with the PIN input settings and returns how many
		// bytes it wrote, and that count of bytes is appended after the index.
		byte[] out = new byte[128];
		int len = pinInput.outParam(out,0);
		trans.appendParameter(out,len);
		//params
		if(para != null && paraLen > 0)
		{
			if(paraLen > para.length)
			{
				Log.e(TAG,"Bad args: parabuf.length = " + para.length + "; paralen = " + paraLen);
				return -2;
			}
			trans.appendParameterDec2Bcd(paraLen,2);//参数长度
			trans.appendParameter(para,paraLen);//参数
		}
		else
		{
			//无参数默认传入长度为0
			trans.appendParameterDec2Bcd(0,2);//参数长度
		}
		// The parameter field is built the same way as in commMac and the track methods: a 2-byte
		// BCD length, then the bytes, or a length of 0.
		ret = this.sendRecvMessage(CMD_TYPE_ENCRYPTION,CMD_ENCRYPTION_COMM_PIN,trans);
		if(ret < 0)
		{
			Log.e(TAG,"IO Error!");
			return -1;
		}

		/*检测数据响应码数据*/
		ret = trans.check83TypeRespond();
		if(ret != 0) //检查公有数据部分错误
		{
			return ret;
		}

		respond = trans.getFrameRespond();
		//检查data中的数据
		if(respond == ENCRYPTION_SUCCESS)
		{
			ret = trans.getFrameDataLen();
			// Success requires an 8-byte reply, which is copied into pin.
			if(ret == 8)
			{
				ret = trans.getFrameData(pin,0,8);
				if(ret == 8)
					return 0;
			}
			else
			{
				Log.e(TAG,"Frame data length = " + ret + " != 8");
			}
		}

		/*出现不可预料的错误*/
		Log.e(TAG,"serious error: respond = " + respond + "; ret = " + ret);
		return -3;
	}

	/*commMac函数说明：
	 index: mak索引号(0~8 - 用调用者定义变量传入,使用当前工作密钥);
	 macbuf: 保存待算mac的数据（user调用者自己定义变量）；
	 maclen: macbuf数据长度；
	 parabuf: 保存待算mac的参数（数据）（user调用者自己定义变量）;
	 paralen: 参数（parabuf）长度；
	 recbuf: user调用者自己定义变量数组（至少8字节）；

	 返回值说明：<0 函数调用失败，
	 =0 函数调用成功。
	 */
	public int commMac(int index,byte[] macbuf,int maclen,byte[] parabuf,int paralen,byte[] recbuf)
	{
		/*变量声明与初始化*/
		String TAG = "ArqEncryption.commMac";
		int ret = 0;
		short respond = (short)0x0000;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		/*参数检查*/
		if(macbuf == null || macbuf.length < maclen)
		{
			if(macbuf == null)
				Log.e(TAG,"Bad args: macbuf == null.");
			else
			{
				Log.e(TAG,"Bad args: macbuf.length = " + macbuf.length + " < maclen = " + maclen);
			}
			return -2;
		}

		if(recbuf == null || recbuf.length < 8)
		{
			if(recbuf == null)
				Log.e(TAG,"Bad args: recbuf == null.");
			else
			{
				Log.e(TAG,"Bad args: recbuf.length = " + recbuf.length + " < 8");
			}
			return -2;
		}

		/*发送待算mac的数据+参数*/
		trans.setArqTimeOut();

		//参数1
		trans.appendParameter((byte)index);//索引号
		// The layout is the same as macCalculate, so the two differ only in the sub-command sent
		// below.
		trans.appendParameterDec2Bcd(maclen,2);//数据长度
		trans.appendParameter(macbuf,maclen);//数据

		//参数2 - 数据包含长度字节（2字节）
		if(parabuf != null && paralen > 0)
		{
			if(paralen > parabuf.length)
			{
				Log.e(TAG,"Bad args: parabuf.length = " + parabuf.length + "; paralen = " + paralen);
				return -2;
			}
			trans.appendParameterDec2Bcd(paralen,2);//参数长度
			trans.appendParameter(parabuf,paralen);//参数
		}
		else
		{
			//无参数默认传入长度为0
			trans.appendParameterDec2Bcd(0,2);//参数长度
		}

		// The reply checks that follow match macCalculate: the common response check, then exactly
		// 8 bytes.
		ret = this.sendRecvMessage(CMD_TYPE_ENCRYPTION,CMD_ENCRYPTION_COMM_MAC,trans);
		if(ret < 0)
		{
			Log.e(TAG,"IO Error!");
			return -1;
		}

		/*检测数据响应码数据*/
		ret = trans.check83TypeRespond();
		if(ret != 0) //检查公有数据部分错误
		{
			return ret;
		}

		respond = trans.getFrameRespond();
		//检查data中的数据
		if(respond == ENCRYPTION_SUCCESS)
		{
			ret = trans.getFrameDataLen();
			if(ret == 8)
			{
				ret = trans.getFrameData(recbuf,0,8);
				if(ret == 8)
					return 0;
			}
			else
			{
				Log.e(TAG,"Frame data length = " + ret + " != 8");
			}
		}

		/*出现不可预料的错误*/
		Log.e(TAG,"unknown error: respond = " + respond + "; ret = " + ret);
		return -3;
	}

	/*
	 * 数据加密接口
	 * index: key的索引号
	 * in: 保存待加密的数据
	 * inlen: 加密数据的长度
	 * parabuf：保存参数的数组
	 * paralen：参数（parabuf）的长度
	 * recbuf:保存运算得到的结果
	 *
	 * 返回值<0表示调用失败，>=0表示调用成功，返回值为结果数据长度
	 */
	public int commDataEncrypt(int index,byte[] in,int inlen,byte[] parabuf,int paralen,byte[] recbuf)
	{
		/*变量声明与初始化*/
		String TAG = "ArqEncryption.commDataEncrypt";
		int ret = 0;
		short respond = (short)0x0000;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		/*参数检查*/
		if(in == null || in.length < inlen)
		{
			if(in == null)
				Log.e(TAG,"Bad args: macbuf == null.");
			else
			{
				Log.e(TAG,"Bad args: macbuf.length = " + in.length + " < maclen = " + inlen);
			}
			return -2;
		}

		if(recbuf == null || recbuf.length < 8)
		{
			if(recbuf == null)
				Log.e(TAG,"Bad args: recbuf == null.");
			else
			{
				Log.e(TAG,"Bad args: recbuf.length = " + recbuf.length + " < 8");
			}
			return -2;
		}

		/*发送待加密的数据+参数*/
		trans.setArqTimeOut();

		//参数1
		trans.appendParameter((byte)index);//索引号
		// The data is sent with a 2-byte BCD length in front, and inlen is not required to be a
		// multiple of 8, unlike desOperation.
		trans.appendParameterDec2Bcd(inlen,2);//数据长度
		trans.appendParameter(in,inlen);//数据

		//参数2 - 数据包含长度字节（2字节）
		if(parabuf != null && paralen > 0)
		{
			if(paralen > parabuf.length)
			{
				Log.e(TAG,"Bad args: parabuf.length = " + parabuf.length + "; paralen = " + paralen);
				return -2;
			}
			trans.appendParameterDec2Bcd(paralen,2);//参数长度
			trans.appendParameter(parabuf,paralen);//参数
		}
		else
		{
			//无参数默认传入长度为0
			trans.appendParameterDec2Bcd(0,2);//参数长度
		}

		// The ciphertext length is decided by the device, and the check below only requires that
		// it fits in recbuf.
		ret = this.sendRecvMessage(CMD_TYPE_ENCRYPTION,CMD_ENCRYPTION_COMM_DATA,trans);
		if(ret < 0)
		{
			Log.e(TAG,"IO Error!");
			return -1;
		}

		/*检测数据响应码数据*/
		ret = trans.check83TypeRespond();
		if(ret != 0) //检查公有数据部分错误
		{
			return ret;
		}

		respond = trans.getFrameRespond();
		//检查data中的数据
		if(respond == ENCRYPTION_SUCCESS)
		{
			ret = trans.getFrameDataLen();
			// Example: a 24-byte reply with a 16-byte recbuf returns -2 even though the device
			// call succeeded.
			if(recbuf == null || ret > recbuf.length)
			{
				Log.e(TAG,"Bad args: recbuf == null || ret > recbuf.length");
				return -2;
			}
			
			trans.getFrameData(recbuf,0,ret);
			return ret;
		}

		/*出现不可预料的错误*/
		Log.e(TAG,"unknown error: respond = " + respond + "; ret = " + ret);
		return -3;
	}

	/*
	 * ISO8583磁道加密接口
	 * index: key的索引号
	 * track2: 二磁道数据（不可为空）
	 * track3: 三磁道数据（可为空）
	 * parabuf：保存参数的数组
	 * paralen：参数（parabuf）的长度
	 * recbuf:保存运算得到的结果
	 *
	 * 返回值<0表示调用失败，>=0表示调用成功，返回值为结果数据长度
	 */
	public int commTrackEncrypt(int index,String track2,String track3,byte[] parabuf,int paralen,byte[] recbuf)
	{
		/*变量声明与初始化*/
		String TAG = "ArqEncryption.commTrackEncrypt";
		int ret = 0;
		short respond = (short)0x0000;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		
		// A null track2 returns -2 without a log entry, unlike the other argument checks.
		if(track2 == null )
		{
			return -2;
		}

		if(recbuf == null || recbuf.length < 8)
		{
			if(recbuf == null)
				Log.e(TAG,"Bad args: recbuf == null.");
			else
			{
				Log.e(TAG,"Bad args: recbuf.length = " + recbuf.length + " < 8");
			}
			return -2;
		}

		/*发送待算track密文的数据+参数*/
		trans.setArqTimeOut();
	
		//参数1
		//table_number 索引号
		trans.appendParameter((byte)index);
		
		//track2 track3构成的可变域（长度字节+GBK编码数据）
		ByteArrayOutputStream trackField=null;
		// The track field is a length byte plus the GBK bytes of track2, then either a length byte
		// plus the GBK bytes of track3 or a single 0. Example: track2 "1234" and no track3 give
		// 0x04, the four bytes and 0x00, 6 bytes in total.
		try {
			trackField = new ByteArrayOutputStream();
			trackField.write((byte)track2.getBytes("GBK").length);
			trackField.write(track2.getBytes("GBK"));
			if(track3!=null){
				trackField.write((byte)track3.getBytes("GBK").length);
				trackField.write(track3.getBytes("GBK"));
			}else{
				// The 0 stands in for the track3 length byte, so the field layout stays the same
				// when track3 is absent.
				trackField.write(0);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The whole track field is sent with a 2-byte BCD length in front; in the example above
		// that length is 6.
		trans.appendParameterDec2Bcd(trackField.toByteArray().length,2);//数据长度
		trans.appendParameter(trackField.toByteArray(),trackField.toByteArray().length);//数据
		
		//参数2 - 数据包含长度字节（2字节）
		if(parabuf != null && paralen > 0)
		{
			if(paralen > parabuf.length)
			{
				Log.e(TAG,"Bad args: parabuf.length = " + parabuf.length + "; paralen = " + paralen);
				return -2;
			}
			trans.appendParameterDec2Bcd(paralen,2);//参数长度
			trans.appendParameter(parabuf,paralen);//参数
		}
		else
		{
			//无参数默认传入长度为0
			trans.appendParameterDec2Bcd(0,2);//参数长度
		}

		// If a GBK exception was caught above, the bytes written so far are still sent, because
		// trackField was created before any write.
		ret = this.sendRecvMessage(CMD_TYPE_ENCRYPTION,CMD_ENCRYPTION_COMM_TRACK,trans);
		if(ret < 0)
		{
			Log.e(TAG,"IO Error!");
			return -1;
		}

		/*检测数据响应码数据*/
		ret = trans.check83TypeRespond();
		if(ret != 0) //检查公有数据部分错误
		{
			return ret;
		}

		respond = trans.getFrameRespond();
		//检查data中的数据
		if(respond == ENCRYPTION_SUCCESS)
		{
			ret = trans.getFrameDataLen();
			// As in commDataEncrypt, a reply of any length is accepted as long as it fits in
			// recbuf, and that length is returned.
			if(recbuf == null || ret > recbuf.length)
			{
				Log.e(TAG,"Bad args: recbuf == null || ret > recbuf.length");
				return -2;
			}
			
			trans.getFrameData(recbuf,0,ret);
			return ret;
		}

		/*出现不可预料的错误*/
		Log.e(TAG,"unknown error: respond = " + respond + "; ret = " + ret);
		return -3;
	}

}
