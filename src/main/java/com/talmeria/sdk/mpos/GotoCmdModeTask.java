/*
 * Calls enterCmdMode under a class-wide lock on a worker thread, then posts onExit to the listener
 * through the Handler; the call's result is stored in ret and is not passed to the listener.
 */
package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.ArqMisc;

/**
 * 进入命令模式线程
 *
 */
public class GotoCmdModeTask implements Runnable {

	
	ArqMisc arqMisc;
	byte[] data;
	WtCallback.WtGotoCmdModeCallback  mListener;
	Handler mHandler;
	
	int ret;
	byte[] mac;
	
	public GotoCmdModeTask(WtCallback.WtGotoCmdModeCallback listener,Handler handler,ArqMisc arqMisc){
		
		mListener = listener;
		mHandler = handler;
		this.arqMisc = arqMisc;
	}
	@Override
	public void run() {
		synchronized (GotoCmdModeTask.class) {

			ret = arqMisc.enterCmdMode();
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onExit();
				}
							
			});
		}
	}
}
