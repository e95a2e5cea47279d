/*
 * Sends a list of hex-encoded CAPK entries to the reader through emvCapkUpdate, one at a time, and
 * reports through the Handler's thread. The first negative return stops the loop and posts onErr
 * with the mapped result and the index of that entry. A run with no failure posts onSucc, and so
 * does a null or empty list.
 */
package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.ArqEmvFile;

public class EmvCapkUpdateTask implements Runnable {

	int index;
	ArqEmvFile mArqEmvFile;
	String [] mList;
	Handler mHandler;
	WtCallback.WtEmvParamUpdateErrResult result;
	WtCallback.WtEmvParamUpdate mListener;
	
	public EmvCapkUpdateTask(WtCallback.WtEmvParamUpdate listener, ArqEmvFile arqEmvFile, String [] list, Handler handler){
		mArqEmvFile = arqEmvFile;
		mList = list;
		mHandler = handler;
		mListener = listener;
	}

	@Override
	public void run() {
		if (mList != null){
			if (mList.length > 0) {
				for (index = 0; index < mList.length; index++) {
					byte[] value = utils.hexStr2HexByte(mList[index]);
					
					int res = mArqEmvFile.emvCapkUpdate(value, value.length);
					// Unlike the AID task, -6 has no mapping here; a negative code other than -3,
					// -4 or -5 leaves result as it was.
					if(res < 0){
						
						if(res == -3){
							result = WtCallback.WtEmvParamUpdateErrResult.EMV_LIB_LOAD_FAIL;
					    	}else if(res == -4){
					    		result = WtCallback.WtEmvParamUpdateErrResult.EMV_FILE_OPER_FAIL;
					    	}else if(res == -5){
					    		result = WtCallback.WtEmvParamUpdateErrResult.EMV_PARAM_PARSE_FAIL;
					    	}
					    	mHandler.post(new Runnable(){
					    		
				    			@Override
				    			public void run() {
				    				// index is the index in mList of the entry that failed.
				    				mListener.onErr(result, index);
				    			}
				    		});
						return ;
						
					}
				}
			}
		}
		
		mHandler.post(new Runnable(){
    		
			@Override
			public void run() {
				mListener.onSucc();
			}
		});
	}
	

}
