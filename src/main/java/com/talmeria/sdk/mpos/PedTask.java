/*
 * Runs the ArqFactoryInit ped routine on the calling thread while holding the class lock, then
 * posts onSucc for a zero result, or onErr with the code otherwise, on the handler's thread.
 */
package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.ArqFactoryInit;

import com.talmeria.sdk.mpos.WtCallback.WtFactoryInit;

public class PedTask implements Runnable {
	WtFactoryInit mListener;
	Handler mHandler;
	ArqFactoryInit arqFactoryInit;
	int ret;

	public PedTask(WtFactoryInit listener, Handler handler, ArqFactoryInit arqFactoryInit) {
		mListener = listener;
		mHandler = handler;
		this.arqFactoryInit = arqFactoryInit;
	}

	@Override
	public void run() {
		synchronized (PedTask.class) {
			ret = arqFactoryInit.ped();
			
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
