/*
 * Sets the master KEK from a key string and its check value through ArqFactoryInit while holding
 * the class lock. It then posts onSucc for a zero result, or onErr with the code otherwise, on the
 * handler's thread.
 */
package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.ArqFactoryInit;

import com.talmeria.sdk.mpos.WtCallback.WtFactoryInit;

public class SetMasterKekTask implements Runnable{
	
	WtFactoryInit mListener;
	Handler mHandler;
	ArqFactoryInit arqFactoryInit;
	String key;
	String checkVal;
	/**
	 * Set in run before the post, so the posted Runnable reads the device result.
	 */
	int ret;

	public SetMasterKekTask(WtFactoryInit listener, Handler handler,
			ArqFactoryInit arqFactoryInit, String key, String checkVal) {
		mListener = listener;
		mHandler = handler;
		this.arqFactoryInit = arqFactoryInit;
		this.key = key;
		this.checkVal = checkVal;
	}
	
	@Override
	public void run() {
		synchronized (SetMasterKekTask.class) {
			ret = arqFactoryInit.setMasterKek(key, checkVal);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (ret == 0) {
						mListener.onSucc();
					} else {
						mListener.onErr(ret);
					}
				}
			});
		}
	}

}
