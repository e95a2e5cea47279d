/*
 * Exposes a remote file API (open, close, read, write, seek, delete, size) whose work is done by
 * arqServer under one command type, with one subcommand per operation. Each call builds a fresh
 * ArqSimpleTransceiver, appends arguments in a fixed order, exchanges it through the inherited
 * sendRecvMessage and checks it with check50TypeRespond before reading the 16-bit response code.
 * Handles, lengths and offsets travel as BCD in both directions, converted by
 * appendParameterDec2Bcd and ArqConverts.bcd2Dec. The handle returned by open must be passed to
 * read, write, lseek and close, while unlink and getFileSize take a name instead. Returns follow
 * one scheme: -1 for a failed exchange, -2 for rejected arguments, -3 for the operation's own
 * failure code, -4 for anything else, with getFileSize folding the last two into -3.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * arqII 调用arqServer提供的文件接口.
 * 
 */

public class ArqFileOps extends ArqServerFunction {
	
	/**
	 * The high byte of each failure code below equals this command type, and the low byte equals
	 * the matching subcommand, e.g. 0x0803 for read (0x03); GETSIZE has no failure code of its
	 * own.
	 */
	private static final byte CMD_TYPE_FILEOPS = 0x08;
	
	private static final byte CMD_FILEOPS_OPEN = 0x01;
    private static final byte CMD_FILEOPS_CLOSE = 0x02;
    private static final byte CMD_FILEOPS_READ = 0x03;
    private static final byte CMD_FILEOPS_WRITE = 0x04;
    private static final byte CMD_FILEOPS_LSEEK = 0x05;
    private static final byte CMD_FILEOPS_UNLINK = 0x06;
    private static final byte CMD_FILEOPS_GETSIZE = 0x07;
	
	private final static short FILEOPS_SUCCESS = 0x0000;
	private final static short FILEOPS_OPEN_FAILED = (short) 0x0801;
	private final static short FILEOPS_CLOSE_FAILED = (short) 0x0802;
	private final static short FILEOPS_READ_FAILED = (short) 0x0803;
	private final static short FILEOPS_WRITE_FAILED = (short) 0x0804;
	private final static short FILEOPS_LSEEK_FAILED = (short) 0x0805;
	private final static short FILEOPS_UNLINK_FAILED = (short) 0x0806;

	public ArqFileOps(Context ctx, ArqService arqService) {
        super(ctx, arqService);
    }
	
	/**
	 * 打开或者创建文件
	 * @param filename 文件名称
	 * @param mode 打开模式
	 * @return 返回文件句柄，当失败时小于0，该结果不能作为其它API的参数
	 */
	public int open(String filename, int mode) {//open函数的参数是要打开或创建的文件名以及打开模式

		String TAG = "ArqFileOps.open";
		int ret = 0;
    	short respond = 0;
        byte[] bcd = new byte[4];
    	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
    	
    	// Length is counted in characters before encoding; US-ASCII yields at most one byte per
    	// character, so the name sent is at most 13 bytes and its length fits the single-byte cast
    	// below. An empty name passes this check.
    	if (filename == null || filename.length() > 13) {
    		if (filename == null) {
    			Log.e(TAG, "Bad args: filename == null.");
    		} else {
    			Log.e(TAG, "Bad args: filename.length = " + filename.length() + " > 13");
    		}
    		return -2;
    	}
    	
    	trans.setArqTimeOut();
	    try {
			byte[] buf = filename.getBytes("US-ASCII");// 将传进来的文件名转换成字节码
		    // Request layout is mode byte, name length byte, then the name bytes; mode is cast to
		    // a byte, so only its low 8 bits are sent.
		    trans.appendParameter((byte)mode);// 向arqServer转发的请求中加入open函数的第二个参数
		    trans.appendParameter((byte)buf.length);// 向arqServer转发的请求中加入文件名的长度
		    trans.appendParameter(buf, buf.length);// 向arqServer转发的请求中加入文件名
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Unsupported character set, bad args");
			return -2;
		}
		
		// The subcommand byte selects the operation within CMD_TYPE_FILEOPS; every method here
		// follows the same exchange, check and response-code sequence.
		ret = sendRecvMessage(CMD_TYPE_FILEOPS, CMD_FILEOPS_OPEN, trans);
        if (ret < 0) {
        	Log.e(TAG, "IO Error!");
        	return -1;
        }// 与arqServer通讯成功

        // A nonzero result here goes straight back to the caller, adding to the -1..-4 values; the
        // response code is read only when it is 0.
        ret = trans.check50TypeRespond();
        if (ret != 0) {
        	return ret;
        }// 表明arqServer处理过程没有出问题

        respond = trans.getFrameRespond();// 取出arqServer返回的错误码

        // The success code alone is not enough: the data must be exactly 4 bytes and all 4 must be
        // copied. Otherwise control falls past the FILEOPS_OPEN_FAILED test and the method returns
        // -4, even though respond is FILEOPS_SUCCESS.
        if(respond == FILEOPS_SUCCESS) {
        	ret = trans.getFrameDataLen();// 获取arqServer发送来的响应报文的数据长度
	        if (ret == 4) {
	            ret = trans.getFrameData(bcd,0,4);
	            if (ret == 4) return (int)ArqConverts.bcd2Dec(bcd,4);// 根据arqServer封装的规则返回的文件句柄是BCD码，将它转换十进制
	        } else {
	        	Log.e(TAG, "Frame data length = " + ret + " != 4");
	        }	    	
        }
        
        if(respond == FILEOPS_OPEN_FAILED) {
        	Log.e(TAG, "open or create file failed.");
        	return -3;
        }

		Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -4;
	}

	/**
	 * 关闭文件
	 * @param handle 文件句柄
	 * @return 0成功，小于0失败
	 */
	public int close(int handle) {
		
		String TAG = "ArqFileOps.close";
		int ret = 0;
    	short respond = 0;
    	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

    	// Only negative handles are rejected here; any non-negative value is sent as 4 BCD bytes.
    	if (handle < 0){
    		Log.e(TAG, "Bad args.");
    		return -2;
    	}

    	trans.setArqTimeOut();
    	trans.appendParameterDec2Bcd(handle, 4);//将文件句柄转换成BCD码，加入到请求报文中转发给arqServer

        ret = sendRecvMessage(CMD_TYPE_FILEOPS, CMD_FILEOPS_CLOSE, trans);
        if (ret < 0) {
        	Log.e(TAG, "IO Error!");
        	return -1;// 返回-1
        }// 与arqServer通讯成功

        ret = trans.check50TypeRespond();
        if (ret != 0) {
        	return ret;
        }// 表明arqServer处理过程没有出问题

        respond = trans.getFrameRespond();// 取出arqServer返回的错误码

        if(respond == FILEOPS_SUCCESS) {
        	Log.i(TAG, "file close success.");
        	return 0;
        }
        
        if(respond == FILEOPS_CLOSE_FAILED) {
        	Log.e(TAG, "file close failed.");
        	return -3;
        }

	    Log.e(TAG, "unknown error: respond = " + respond);
	    return -4;
	}

	/**
	 * 读取文件内容
	 * @param handle 文件句柄
	 * @param rbuf 用来存储文件内容的缓冲区,其空间必须大于等于rlen
	 * @param rlen 最大读取长度，多出文件结尾的尺寸不报错
	 * @return 大于等于0为读取到的字节数，小于0为失败
	 */
	public int read(int handle, byte[] rbuf, int rlen) {
		
		String TAG = "ArqFileOps.read";
		int ret = 0;
    	short respond = 0;
        byte[] bcd = new byte[2];
    	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

    	if (handle < 0){
    		Log.e(TAG, "Bad args: handle = " + handle);
    		return -2;
    	}

    	// rlen is limited to 0..1020, so a zero-length read passes; rbuf is checked next against
    	// rlen.
    	if (rlen > 1020 || rlen < 0){
    		Log.e(TAG, "Bad args: rlen = " + rlen);
    		return -2;
    	}
    	
    	if (rbuf == null || rbuf.length < rlen) {
    		if (rbuf == null) {
    			Log.e(TAG, "Bad args: rbuf == null.");
    		} else {
    			Log.e(TAG, "Bad args: rbuf.length = " + rbuf.length + "; rlen = " + rlen);
    		}
    		return -2;
    	}

    	trans.setArqTimeOut();
    	trans.appendParameterDec2Bcd(handle, 4);// 将文件句柄转换成BCD码，加入到请求报文中转发给arqServer
    	trans.appendParameterDec2Bcd(rlen, 2);// 想要读取的长度转换成BCD码，加入到请求报文中转发给arqServer

        ret = sendRecvMessage(CMD_TYPE_FILEOPS, CMD_FILEOPS_READ, trans);
        if (ret < 0) {
        	Log.e(TAG, "IO Error!");
        	return -1;
        }// 与arqServer通讯成功

        ret = trans.check50TypeRespond();
        if (ret != 0) {
        	return ret;
        }// 表明arqServer处理过程没有出问题

        respond = trans.getFrameRespond();// 取出arqServer返回的错误码

        // Reply data starts with a 2-byte BCD count followed by the data; the second getFrameData
        // call uses offset 2, matching the two count bytes read first. The returned value is the
        // count the server reported, and if fewer bytes are copied the method returns -4.
        if(respond == FILEOPS_SUCCESS) {
        	ret = trans.getFrameData(bcd,0,2);// 从响应的报文中取得这一次读取以2个字节的BCD码存储的字节个数
        	if (ret == 2) {
        		int readLen = (int)ArqConverts.bcd2Dec(bcd,2);
    			ret = trans.getFrameData(rbuf,2,readLen);// 将读取到的数据放入rbuf中
    			if (ret == readLen) return readLen;// 返回成功读取的字节个数
        	} else {
        		Log.e(TAG, "Got 2-Bytes BCD failed.");
        	}
        }
        
        if(respond == FILEOPS_READ_FAILED) {
        	Log.e(TAG, "read file failed.");
        	return -3;
        }

	    Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -4;
	}

	/**
	 * 写入数据到文件
	 * @param handle 文件句柄
	 * @param wbuf 要写入文件的内容缓冲区
 	 * @param wlen 尺寸
	 * @return 大于等于0为写入成功，小于0为失败
	 */
	public int write(int handle, byte[] wbuf, int wlen) {
		
		String TAG = "ArqFileOps.write";
		int ret = 0;
    	short respond = 0;
        byte[] bcd = new byte[2];
    	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

    	if (handle < 0){
    		Log.e(TAG, "Bad args: handle = " + handle);
    		return -2;
    	}

    	// wlen is limited to 0..1018; at the maximum, handle (4) + length (2) + data (1018) make
    	// 1024 request parameter bytes.
    	if (wlen > 1018 || wlen < 0){
    		Log.e(TAG, "Bad args: wlen = " + wlen);
    		return -2;
    	}

    	if (wbuf == null || wbuf.length < wlen) {
    		if (wbuf == null) {
    			Log.e(TAG, "Bad args: wbuf == null.");
    		} else {
    			Log.e(TAG, "Bad args: wbuf.length = " + wbuf.length + "; wlen = " + wlen);
    		}
    		return -2;
    	}

    	trans.setArqTimeOut();
    	trans.appendParameterDec2Bcd(handle, 4);// 将文件句柄转换成BCD码，加入到请求报文中转发给arqServer
    	trans.appendParameterDec2Bcd(wlen, 2);// 向arqServer转发的请求中加入将要写入的数据的长度
        trans.appendParameter(wbuf,wlen);// 向arqServer转发的请求中加入将要写入的数据

        ret = sendRecvMessage(CMD_TYPE_FILEOPS, CMD_FILEOPS_WRITE, trans);
        if (ret < 0) {
        	Log.e(TAG, "IO Error!");
        	return -1;
        }// 与arqServer通讯成功

        ret = trans.check50TypeRespond();
        if (ret != 0) {
        	return ret;
        }// 表明arqServer处理过程没有出问题

        respond = trans.getFrameRespond();// 取出arqServer返回的错误码

        // The result is the byte count the server reports as a 2-byte BCD number, not wlen itself;
        // if those 2 bytes cannot be read the method returns -4.
        if(respond == FILEOPS_SUCCESS) {
        	ret = trans.getFrameData(bcd,0,2);// 获得写入数据的个数（从arqServer响应的报文中取出）
 	        if (ret == 2) return (int)ArqConverts.bcd2Dec(bcd,2);
        }
        
        if(respond == FILEOPS_WRITE_FAILED) {
        	Log.e(TAG, "write file failed.");
        	return -3;
        }

	    Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -4;		
	}

	/**
	 * 重新设定读写位置
	 * @param handle 文件句柄
	 * @param offset 位移偏移量
	 * @param mode 定位起点
	 * @return 返回新的偏移位置,小于0失败
	 */
	public int lseek(int handle, int offset, int mode) {
		
		String TAG = "ArqFileOps.lseek";
		int ret = 0;
    	short respond = 0;
        byte[] bcd = new byte[4];
    	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

    	// Neither offset nor mode is range-checked; after the handle, offset goes as 4 BCD bytes
    	// and mode as its low 8 bits.
    	if (handle < 0){
    		Log.e(TAG, "Bad args: handle = " + handle);
    		return -2;
    	}

    	trans.setArqTimeOut();
    	trans.appendParameterDec2Bcd(handle, 4);// 将文件句柄转换成BCD码，加入到请求报文中转发给arqServer
    	trans.appendParameterDec2Bcd(offset, 4);// 将偏移量转换成BCD码，加入到请求报文中转发给arqServer
    	trans.appendParameter((byte)mode);// 向arqServer转发的请求中加入起始位置

        ret = sendRecvMessage(CMD_TYPE_FILEOPS, CMD_FILEOPS_LSEEK, trans);
        if (ret < 0) {
        	Log.e(TAG, "IO Error!");
        	return -1;
        }// 与arqServer通讯成功

        ret = trans.check50TypeRespond();
        if (ret != 0) {
        	return ret;
        }// 表明arqServer处理过程没有出问题

        respond = trans.getFrameRespond();// 取出arqServer返回的错误码

        // The new position comes back as 4 BCD bytes; unlike open, the frame data length is not
        // checked first, only the number of bytes copied.
        if(respond == FILEOPS_SUCCESS) {
        	ret = trans.getFrameData(bcd,0,4);// 从响应的报文中取出BCD码的偏移量
        	if (ret == 4) return (int)ArqConverts.bcd2Dec(bcd,4);// 将BCD码的偏移量转换成十进制返回
        }
        
        if(respond == FILEOPS_LSEEK_FAILED) {
        	Log.e(TAG, "lseek file failed.");
        	return -3;
        }

	    Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -4;		
	}

	/**
	 * 删除文件
	 * @param filename 文件名称
	 * @return 0成功，小于0失败
	 */
	public int unlink(String filename) {
		
		String TAG = "ArqFileOps.unlink";
		int ret = 0;
    	short respond = 0;
    	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
    	
    	// Same 13-character name limit as open; this request carries only the length byte and the
    	// name, with no mode.
    	if (filename == null || filename.length() > 13) {
    		if (filename == null) {
    			Log.e(TAG, "Bad args: filename == null.");
    		} else {
    			Log.e(TAG, "Bad args: filename.length = " + filename.length() + " > 13");
    		}
    		return -2;
    	}
    	
    	trans.setArqTimeOut();
	    try {
			byte[] buf = filename.getBytes("US-ASCII");// 将文件名转换成字节码
		    trans.appendParameter((byte)buf.length);// 将文件名长度加入arqClient发给arqServer的报文中
		    trans.appendParameter(buf, buf.length);// 向arqServer转发的请求中加入文件名
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Unsupported character set, bad args");
			return -2;
		}

        ret = sendRecvMessage(CMD_TYPE_FILEOPS, CMD_FILEOPS_UNLINK, trans);
        if (ret < 0) {
        	Log.e(TAG, "IO Error!");
        	return -1;
        }// 与arqServer通讯成功

        ret = trans.check50TypeRespond();
        if (ret != 0) {
        	return ret;
        }// 表明arqServer处理过程没有出问题

        respond = trans.getFrameRespond();// 取出arqServer返回的错误码

        if(respond == FILEOPS_SUCCESS) {
        	Log.i(TAG, "unlink file success.");
        	return 0;
        }
        
        if(respond == FILEOPS_UNLINK_FAILED) {
        	Log.e(TAG, "unlink file failed.");
        	return -3;
        }

	    Log.e(TAG, "unknown error: respond = " + respond);
	    return -4;		
	}

	/**
	 * 获取文件大小
	 * @param filename 文件名称
	 * @return 大于等于0为文件尺寸，小于0为失败
	 */
	public int getFileSize(String filename) {
		
		String TAG = "ArqFileOps.getFileSize";
		int ret = 0;
    	short respond = 0;
        byte[] bcd = new byte[4];
    	ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
    	
    	if (filename == null || filename.length() > 13) {
    		if (filename == null) {
    			Log.e(TAG, "Bad args: filename == null.");
    		} else {
    			Log.e(TAG, "Bad args: filename.length = " + filename.length() + " > 13");
    		}
    		return -2;
    	}

    	trans.setArqTimeOut();
	    try {
			byte[] buf = filename.getBytes("US-ASCII");// 将文件名转换成字节码
		    trans.appendParameter((byte)buf.length);// 将文件名长度加入arqClient发给arqServer的报文中
		    trans.appendParameter(buf, buf.length);// 向arqServer转发的请求中加入文件名
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Unsupported character set, bad args");
			return -2;
		}

        ret = sendRecvMessage(CMD_TYPE_FILEOPS, CMD_FILEOPS_GETSIZE, trans);
        if (ret < 0) {
        	Log.e(TAG, "IO Error!");
        	return -1;
        }// 与arqServer通讯成功

        ret = trans.check50TypeRespond();
        if (ret != 0) {
        	return ret;
        }// 表明arqServer处理过程没有出问题

        respond = trans.getFrameRespond();// 取出arqServer返回的错误码
        if(respond == FILEOPS_SUCCESS) {
        	// As in open, the size is accepted only when the data is exactly 4 bytes and all 4 are
        	// copied.
        	ret = trans.getFrameDataLen();// 从arqServer返回的响应报文中得到存储BCD码的文件大小的长度
	        if (ret == 4) {
	            ret = trans.getFrameData(bcd,0,4);
	            if (ret == 4) return (int)ArqConverts.bcd2Dec(bcd,4);//取出的文件大小是BCD码，将它转为十进制
	        } else {
	        	Log.e(TAG, "Frame data length = " + ret + " != 4");
	        }
        }
        // getFileSize has no dedicated failure code, so every non-success response and every
        // malformed success reply end here as -3.
        Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
	    return -3;
	}

}
