/*
 * Runs EMV library initialisation on a worker thread and posts the resulting EmvInitState to the
 * listener through the given Handler. Init calls are serialised across all instances by locking
 * the class object.
 */
package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.ArqEmvCommon;

import com.talmeria.sdk.mpos.WtCallback.EmvInitState;

/**
 * Emv初始化线程
 *
 */
public class EmvInitTask implements Runnable{
	
	WtCallback.WtEmvInitCallback mListener;
	WtCallback.EmvInitState mState;
	
	Handler mHandler;
	int id;
	
	ArqEmvCommon arqEmvCommon;
	EmvConfigInit emvConfigInit;	
	
	public EmvInitTask(WtCallback.WtEmvInitCallback listener,int id,Handler handler,ArqEmvCommon arqEmvCommon,EmvConfigInit emvConfigInit){
		this.id = id;
		mListener = listener;
		mHandler = handler;
		this.arqEmvCommon = arqEmvCommon;
		this.emvConfigInit = emvConfigInit;
	}

	@Override
	public void run() {
		synchronized (EmvInitTask.class) {
			mState = emvInit();
			
			// mState is set before the post, so the posted runnable reads the finished state.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onGetEmvInitState(mState);
				}
			});
		}	
	}
	
	//emv初始化
	private WtCallback.EmvInitState emvInit(){
		
		
		// Codes 0, -1 and -2 map directly; any code not listed gives EMVINIT_OTHER_ERR.
		int ret = arqEmvCommon.emvInit(id);
		
		switch (ret) {
		case 0:
			return EmvInitState.EMVINIT_SUCC;
		case -2:
			return EmvInitState.EMVLIB_LOAD_ERR;
		case -1:
			return EmvInitState.EMVINIT_IO_ERR;
		// Codes -3 to -5 mean configuration data failed to load. Config, AID and CAPK are
		// rewritten, init runs again, and success is reported only if that rerun succeeds.
		case -3:
		case -4:
		case -5:
			// 配置数据加载失败时重新设置参数后再初始化
			if (emvConfigInit() ) {
				return arqEmvCommon.emvInit(id) == 0 ? EmvInitState.EMVINIT_SUCC : EmvInitState.EMVFILE_LOAD_ERR;
				
			}else{
				return EmvInitState.EMVFILE_LOAD_ERR;
			}
		default:
			return EmvInitState.EMVINIT_OTHER_ERR;
		}
	}
	
	//emv基础数据参数设置
	private boolean emvConfigInit(){
	
		// Config, AID and CAPK are written in that order, and the first negative result stops the
		// chain, so a failed config leaves AID and CAPK unwritten.
		if (emvConfigInit.setEmvConfig() < 0) {
			return false;
		}
		
		if (emvConfigInit.setEmvAid() < 0) {
			return false;	
		}
		
		if (emvConfigInit.setEmvCapk()<0) {
			return false;
		}
		
		return true;
	}
}
