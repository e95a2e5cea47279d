/*
 * Imports either a main key or a set of three work keys into a key group through ArqKeyRel on the
 * thread that runs the task, then reports the outcome on the handler's thread. Callers first call
 * loadMainKey or loadWorkKey to fill the fields and set type, and then run the task. The class
 * lock serializes run across all instances. Hex strings are converted to bytes just before each
 * import.
 */
package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.ArqKeyRel;

import com.talmeria.sdk.mpos.WtCallback.WtKeyType;
import com.talmeria.sdk.mpos.WtCallback.WtLoadKeyCallback;
import com.talmeria.sdk.mpos.WtCallback.WtResult;
import com.talmeria.sdk.mpos.WtCallback.WtWorkKeyType;

public class LoadKeyTask implements Runnable {

	WtLoadKeyCallback mListener;
	Handler mHandler;
	ArqKeyRel mArqKeyRel;

	WtKeyType type;
	/**
	 * Only the work key loop sets this, so after a main key load the callback receives a null work
	 * key type.
	 */
	WtWorkKeyType wtype = null;
	int index;                         // 密钥组索引
	String mkey;                       // 主密钥
	String mverbuf;                    // 主密钥验证数据
	String mvalbuf;                    // 主密钥认证因子
	String wkey[];                     // 工作密钥
	String wverbuf[];                  // 工作密钥校验值
	String wvalbuf[];                  // 工作密钥认证因子
	
	/**
	 * Holds the last device result; the posted Runnable reads it after run has stored it.
	 */
	int ret;
	
	public LoadKeyTask(WtLoadKeyCallback listener, Handler handler, ArqKeyRel arqKeyRel) {
		mListener = listener;
		mHandler = handler;
		mArqKeyRel = arqKeyRel;
	}
	
	public void loadMainKey(int index, String key, String verbuf, String valbuf) {
		type = WtKeyType.TYPE_MAIN_KEY;
		this.index = index;
		mkey = key;
		mverbuf = verbuf;
		mvalbuf = valbuf;
	}
	
	public void loadWorkKey(int index, String key[], String verbuf[], String valbuf[]) {
		type = WtKeyType.TYPE_WORK_KEY;
		this.index = index;
		wkey = key;
		wverbuf = verbuf;
		wvalbuf = valbuf;
	}
	
	@Override
	public void run() {
		synchronized(LoadKeyTask.class) {
			byte mkabuf[] = new byte[64];
			
			// Any type other than TYPE_MAIN_KEY takes the work key path.
			if(type != WtKeyType.TYPE_MAIN_KEY) {
				// 依次下载 PIN(1)、MAC(2)、磁道(3) 工作密钥
				for (int i = 1; i <= 3; i++) {
					if(i == 1) {
						wtype = WtWorkKeyType.TYPE_PIN_KEY;
					}
					else if(i == 2) {
						wtype = WtWorkKeyType.TYPE_MAC_KEY;
					}
					else if(i == 3) {
						wtype = WtWorkKeyType.TYPE_TRACK_KEY;
					}
					
					// Array slot i - 1 feeds key slot i, so each array needs at least three
					// entries: 0 is PIN, 1 is MAC and 2 is track.
					byte[] key = utils.hexStr2HexByte(wkey[i - 1]);
					byte[] verbuf = utils.hexStr2HexByte(wverbuf[i - 1]);
					int verlen = (null == verbuf) ? (0) : (verbuf.length);
					byte[] valbuf = utils.hexStr2HexByte(wvalbuf[i - 1]);
					
					// A key that converts to null is skipped without a device call, which leaves
					// ret unchanged.
					if (null != key) {
						ret = mArqKeyRel.importWorkKeyGroup(0, index, i, key, key.length, verbuf, verlen, valbuf);
						if(ret < 0) {
							// The first negative result ends the loop, so wtype names the failing
							// key in the callback; the key group is still made current below.
							break;
						}
					}
						
				}
				
				// 设置当前密钥组
				mArqKeyRel.setCurKeyGroup(0, index);
			}
			else {
				byte[] key = utils.hexStr2HexByte(mkey);
				byte[] verbuf = utils.hexStr2HexByte(mverbuf);
				int verlen = (null == verbuf) ? (0) : (verbuf.length);
				byte[] valbuf = utils.hexStr2HexByte(mvalbuf);
				
				// 下载主密钥
				ret = mArqKeyRel.importMainKeyGroup(0, index, key, key.length, verbuf, verlen, valbuf);
			}
			
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Any non-negative result counts as success.
					if(ret >= 0) {
						mListener.onGetLoadKeyState(type, wtype, WtResult.WT_SUCC, ret);
					}
					else {
						mListener.onGetLoadKeyState(type, wtype, WtResult.WT_FAIL, ret);
					}
				}
				
			});
		}
	}

	@SuppressWarnings("unused")
	private int loadPinKey(byte[] key, byte[] verbuf, int verlen, byte[] valbuf) {
		return mArqKeyRel.importWorkKeyGroup(0, 0, 1, key, key.length, verbuf, verlen, valbuf);
	}
	
	@SuppressWarnings("unused")
	private int loadTrackKey(byte[] key, byte[] verbuf, int verlen, byte[] valbuf) {
		return mArqKeyRel.importWorkKeyGroup(0, 0, 3, key, key.length, verbuf, verlen, valbuf);
	}
	

	@SuppressWarnings("unused")
	private int loadMAcKey(byte[] key, byte[] verbuf, int verlen, byte[] valbuf) {
		return mArqKeyRel.importWorkKeyGroup(0, 0, 2, key, key.length, verbuf, verlen, valbuf);
	}

}
