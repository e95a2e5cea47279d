/*
 * Starts PIN entry at screen position x, y through ArqPinLib while holding the class lock. The
 * first constructor selects the standard call. The second selects the extended call with an
 * algorithm type and a hex random converted to bytes. Results go straight to the onPinListener; no
 * Handler is involved, so the listener is called on whatever thread the library uses.
 */
package com.talmeria.sdk.mpos;

import android.talmeria.arqII.ArqPinLib;
import android.talmeria.arqII.onPinListener;

public class PinTask implements Runnable {
	onPinListener mListener;
	ArqPinLib mArqPinLib;
	String pan;
	byte[] out;
	int ret;
	
	int apiMode = 0;   // 0 表示用标准接口， 1表示用扩展接口
	int algType = 0;   // 扩展接口参数， 算法类型
	String random;     // 扩展接口参数，随机数
	
	int x, y;          // 屏幕坐标
	
	public PinTask(onPinListener listener, ArqPinLib arqPinLib, int x, int y, int algType, String pan) {
		mListener = listener;
		mArqPinLib = arqPinLib;
		this.pan = pan;
		this.algType = 1;
		apiMode = 0; 
		this.x = x;
		this.y = y;
	}
	
	public PinTask(onPinListener listener, ArqPinLib arqPinLib, int x, int y, int algType, String random, String pan) {
		mListener = listener;
		mArqPinLib = arqPinLib;
		this.pan = pan;
		this.algType = algType;
		this.random = random;
		apiMode = 1;  // 使用扩展接口
		this.x = x;
		this.y = y;
	}
	
	@Override
	public void run() {
		synchronized (PinTask.class) {

			if(apiMode == 0) {
				mArqPinLib.mposStandPinInputExe(x, y, algType, pan, mListener);
			}
			else if(apiMode == 1){
				mArqPinLib.mposUnStandPinInputExe(x, y, algType, 0, pan, utils.hexStr2HexByte(random), mListener);
			}
		}
	}

}
