package android.talmeria.arqII;

import android.util.Log;

public class ArqMagcTransceiver extends ArqTransceiver {
	private static final String TAG = "ArqMagcTransceiver";
	/**
	 * The algorithm parameters are limited to 1006 bytes. That leaves room for the 24 other bytes
	 * of the frame.
	 */
	private static final int ALGO_PARA_MAX = 1030 - 24;
	
	private byte Flag = 0x07;
	private byte[] Mask = new byte[10];
	private int Timeout = 5000;
	private byte AlgoId = 0x00;
	private byte[] AlgoParaBuf = null;
	
	public void setFlag(int flag) {
		Flag = (byte) (flag & 0xFF);
	}
	
	public void setMask(byte[] mask) {
		if(mask == null){
			Log.e(TAG, "use default mask.");
			return;
		}
		// Only the first 10 bytes are copied. A shorter mask leaves the remaining bytes as they
		// were, which is zero unless set earlier.
		int len = mask.length > 10 ? 10 : mask.length;
		for(int i=0;i<len;i++){
			Mask[i] = mask[i];
		}
	}
	
	public void setTimeout(int ms) {
		if (ms > 0) {
			Timeout = ms;
		} else {
			// Zero or negative values restore the 5000 ms default.
			Timeout = 5000;
		}
	}

	public int getTimeout(){
		return Timeout;
	}
	
	public void setAlgorithmId(int id) {
		AlgoId = (byte) (id & 0xFF);
	}

	public void setAlgorithmPara(byte[] buf) {
		if(buf == null){
			AlgoParaBuf = null;
			return;
		}
		// Longer buffers are cut to ALGO_PARA_MAX bytes, and the result is a copy of the caller's
		// buffer.
		int len = buf.length > ALGO_PARA_MAX ? ALGO_PARA_MAX : buf.length;
		AlgoParaBuf = new byte[len];
		for(int i=0;i<len;i++){
			AlgoParaBuf[i] = buf[i];
		}
	}

	@Override
	public byte[] buildSendPackage(byte cmdType, byte cmdId) {
		byte[] bcd2 = new byte[2];
		byte[] buf = getTransceiverBuffer();
		byte[] tmpbuf = null;
		int dataLen = 0;
		int i;
		
		// The frame header is type, id, then a two-byte BCD data length, with the payload starting
		// at offset 4.
		buf[0] = cmdType;
		buf[1] = cmdId;
		
		appendParameter(Flag);
		appendParameter(Mask, 10);
		// The timeout is written as four BCD bytes, so it can express up to 99,999,999 ms.
		appendParameterDec2Bcd(Timeout, 4);
		appendParameter(AlgoId);
		if(AlgoParaBuf != null && AlgoParaBuf.length > 0){
			appendParameterDec2Bcd(AlgoParaBuf.length, 2);
			appendParameter(AlgoParaBuf, AlgoParaBuf.length);
		}else{
			appendParameterDec2Bcd(0, 2);
		}

		dataLen = (tmpbuf = toByteArray()).length;
		// Payloads over 1024 bytes return null, so callers must handle a null package.
		if (dataLen > ArqServerFunction.FRAME_DATALEN_MAX) {
			Log.e(TAG, "Send Package Data Length must <= "
					+ ArqServerFunction.FRAME_DATALEN_MAX + "; len = " + dataLen);
			return null;
		}
		// The data length is written in BCD, so 1024 is sent as the digits 10 24, not as binary
		// 0x0400.
		ArqConverts.dec2Bcd(dataLen, bcd2, 2);
		buf[2] = bcd2[0]; // len_low
		buf[3] = bcd2[1]; // len_high
		for (i = 0; i < dataLen; i++) {
			buf[4 + i] = tmpbuf[i];
		}
		
		return buf;
	}

	/**
	 * 
	 * @Title: getTrackDataOffset
	 * @Description: 获取指定磁道数据在frameBuffer中的相对偏移量，以及磁道数据的长度
	 * @param track 磁道号，取值范围 1 ~ 3
	 * @param ptr 用于保存相对偏移量和磁道数据长度
	 * @return 0 ：成功； -1： frame数据读取失败
	 * @throws 无
	 */
	private int getTrackDataOffset(int track, int[]ptr){
		byte[] flag = new byte[1];
		byte[] len = new byte[1];
		int[] offset = new int[3];	//保存每道磁道的相对偏移
		int[] dataLen = new int[3];	//保存每道磁道的数据长度
		int ret;
		
		ret = getFrameData(flag, 0, 1);			//获取0x81指令中的flag标志位
		// This fails only if the frame cannot supply even one byte. The later reads are not
		// checked, and the flag byte itself is never inspected.
		if(ret != 1)	return -1;
		
//		间隔点		[9]		[10]		[11]	[12]			...		间隔点		...		间隔点		...		
//		0x81信息：[0]		[1]		...	[8]		无用信息		[t1Len]			[t1信息]	[t2Len]	[t2信息]	[t3Len]	[t3信息]
		
		offset[0] = 12;				//第一道数据默认的表征偏移为12
		getFrameData(len, 11, 1);
		dataLen[0] = len[0] & 0xFF;
		// The tracks are stored back to back, each a length byte followed by its data. Track 2's
		// data starts at 13 plus track 1's length; with a 37-byte track 1, track 2's length is at
		// 49 and its data at 50.
		offset[1] = 13 + dataLen[0];
		
		getFrameData(len, 12 + dataLen[0], 1);
		dataLen[1] = len[0] & 0xFF;
		offset[2] = 14 + dataLen[0] + dataLen[1];
		
		getFrameData(len, 13 + dataLen[0] + dataLen[1], 1);
		dataLen[2] = len[0] & 0xFF;
		
		// track must be 1 to 3, or the array index throws.
		ptr[0] = offset[track-1];
		ptr[1] = dataLen[track-1];
		
		return 0;
	}

	/**
	 * 
	 * @Title: getTrackData
	 * @Description: 根据指定的磁道号获取数据
	 * @param track 磁道号，取值范围1 ~ 3
	 * @return byte[] 磁道数据，此函数已为你分配好byte[]，大小可以通过 byte[].length 获取
	 * 如果没有别的磁道数据或解密失败，此函数直接返回null
	 * @throws 无
	 */
	private byte[] getTrackData(int track){
		int[] offsetLen = new int[2];
		int ret = getTrackDataOffset(track, offsetLen);
		if(ret != 0){
			Log.e(TAG, "MagcRead need to call first and have 0 return");
			return null;
		}else{
			// A zero length is treated as a missing or undecodable track and returns null rather
			// than an empty array.
			if(offsetLen[1] == 0){
				Log.i(TAG, "Track" + track + " not exist or decode failed.");
				return null;
			}
		}
		byte[] data = new byte[offsetLen[1]];
		getFrameData(data, offsetLen[0], offsetLen[1]);
		return data;
	}
	
	/**
	 * 
	 * @Title: getTrack1Data
	 * @Description: 获取第1道数据
	 * @param 无
	 * @return 此函数为你分配好了 byte[]，大小可以通过 byte[].length 获取
	 * 如果没有第1道数据或解密失败，此函数直接返回null
	 * @throws 无
	 */
	public byte[] getTrack1Data(){
		return getTrackData(1);
	}
	
	/**
	 * 
	 * @Title: getTrack2Data
	 * @Description: 获取第2道数据
	 * @param 无
	 * @return 此函数为你分配好了 byte[]，大小可以通过 byte[].length 获取
	 * 如果没有第2道数据或解密失败，此函数直接返回null
	 * @throws 无
	 */
	public byte[] getTrack2Data(){
		return getTrackData(2);
	}
	
	/**
	 * 
	 * @Title: getTrack3Data
	 * @Description: 获取第3道数据
	 * @param 无
	 * @return 此函数为你分配好了 byte[]，大小可以通过 byte[].length 获取
	 * 如果没有第3道数据或解密失败，此函数直接返回null
	 * @throws 无
	 */
	public byte[] getTrack3Data(){
		return getTrackData(3);
	}
	
	/**
	 * 
	 * @Title: getMainAccount
	 * @Description: 获取主账号
	 * @param 无
	 * @return 此函数为你分配好了 byte[]，大小可以通过 byte[].length 获取
	 * 如果读取失败，此函数直接返回null
	 * @throws 无
	 */
	public byte[] getMainAccount(){
		byte[] mAccount = new byte[10];	//主账号固定为10bytes
		// The account occupies frame bytes 1 through 10, right after the flag byte.
		int ret = getFrameData(mAccount, 1, 10);
		if(ret != 10){
			Log.e("ArqMagcTransceiver", "get Main account failed. ret = " + ret);
			return null;
		}
		return mAccount;
	}

}
