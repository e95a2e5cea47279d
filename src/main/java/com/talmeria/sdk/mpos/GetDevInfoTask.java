/*
 * Sets the device clock from utils.getCurrTime(), then reads getRdpVer and system info items 1 and
 * 2, and posts them to the listener as softwareVer, driveVer and sn through the Handler. The first
 * negative result stops the sequence and posts onGetDevInfoErr instead. All steps run under a
 * class-wide lock.
 */
package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.ArqMisc;

/**
 * 获取版本信息线程
 */

public class GetDevInfoTask implements Runnable{
	
	WtCallback.WtGetDevInfoCallback  mListener;
	Handler mHandler;
	
	ArqMisc arqMisc;//设备公用库类
	
	String softwareVer;
	String driveVer;
	String sn;
	
	public GetDevInfoTask(WtCallback.WtGetDevInfoCallback listener,Handler handler,ArqMisc arqMisc){
		
		mListener = listener;
		mHandler = handler;
		this.arqMisc = arqMisc;
	}
	
	@Override
	public void run() {
		synchronized (GetDevInfoTask.class) {
		
		byte[] buf=new byte[64];
		int ret = arqMisc.setDate(utils.getCurrTime()); //修正时间
		
		if (ret < 0) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onGetDevInfoErr();
				}
			});
			return ;
		}else{
		
			ret = arqMisc.getRdpVer(buf);
			
			if (ret >= 0) {
				
				// One 64-byte buffer is reused for all three reads; each string is built from the
				// first ret bytes right after its read, before the next read overwrites the
				// buffer.
				softwareVer = new String(buf, 0, ret);
				
			}else{
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onGetDevInfoErr();
					}
				});
				return;
			}
			
			ret = arqMisc.getSystemInfo(1, buf);
			if (ret >= 0) {
				
				driveVer = new String(buf, 0, ret);
				
			}else{
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onGetDevInfoErr();
					}
				});
				return;
			}
			
			ret = arqMisc.getSystemInfo(2, buf);
			if (ret >= 0) {
				
			    sn = new String(buf, 0, ret);
			    
			}else{
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onGetDevInfoErr();
					}
				});
				return;
			}
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onGetDevInfo(driveVer, softwareVer, sn);
				}
			});
			
		}
	 }	
		
	}
}
