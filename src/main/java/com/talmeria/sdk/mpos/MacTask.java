/*
 * Computes an 8-byte MAC over data on the calling thread, then posts the result to the listener on
 * the handler's thread. The first constructor uses the standard macCalculate call. The second sets
 * apiMode to 1 and uses commMac with the chosen algorithm and a hex random converted to bytes. The
 * class lock serializes runs across instances.
 */
package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.ArqEncryption;

import com.talmeria.sdk.mpos.WtCallback.WtMacCallback;
import com.talmeria.sdk.mpos.WtCallback.WtResult;

public class MacTask implements Runnable {
	WtMacCallback mListener;
	Handler mHandler;
	ArqEncryption arqEncryption;
	byte[] data;
	byte[] mac;
	int ret;
	
	
	int apiMode = 0;   // 0 表示用标准接口， 1表示用扩展接口
	int algType = 0;   // 扩展接口参数， 算法类型
	String random;     // 扩展接口参数，随机数

	public MacTask(WtMacCallback listener, Handler handler, ArqEncryption arqEncryption, byte[] data) {
		mListener = listener;
		mHandler = handler;
		this.arqEncryption = arqEncryption;
		this.data = data;
	}
	
	public MacTask(WtMacCallback listener, 
			Handler handler, 
			ArqEncryption arqEncryption, 
			int algType, 
			byte[] data, 
			String random) {
		apiMode = 1;
		mListener = listener;
		mHandler = handler;
		this.arqEncryption = arqEncryption;
		this.data = data;
		this.algType = algType;
		this.random = random;
	}
	

	@Override
	public void run() {
		synchronized (MacTask.class) {
			// A fresh buffer on each run; the call fills it, and the listener gets it whether or
			// not the call succeeded.
			mac = new byte[8];
			if(apiMode == 0) {
				ret = arqEncryption.macCalculate(2, data, data.length, null, 0, mac);
			}
			else if(apiMode == 1) {
				byte[] parabuf = utils.hexStr2HexByte(random);
				ret = arqEncryption.commMac(algType, data, data.length, parabuf, parabuf.length, mac);
			}
			
			
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Only zero counts as success here, while key loading accepts any non-negative
					// result.
					if (ret == 0) {
						mListener.onGetMacResult(WtResult.WT_SUCC, ret,
								mac);
					} else {
						mListener.onGetMacResult(WtResult.WT_FAIL, ret,
								mac);
					}
				}
			});
		}
	}

}
