/*
 * Sends a list of hex-encoded AID entries to the reader through emvAidUpdate, one at a time, on
 * whatever thread runs this Runnable. Results are reported by posting to the Handler. The first
 * negative return stops the loop and posts onErr with the mapped result and that entry's index.
 * Otherwise onSucc is posted, and this includes a null or empty list.
 */
package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.ArqEmvFile;

public class EmvAidUpdateTask implements Runnable {

	int index;
	ArqEmvFile mArqEmvFile;
	String [] mList;
	Handler mHandler;
	WtCallback.WtEmvParamUpdateErrResult result;
	WtCallback.WtEmvParamUpdate mListener;
	
	public EmvAidUpdateTask(WtCallback.WtEmvParamUpdate listener, ArqEmvFile arqEmvFile, String [] list, Handler handler){
		mArqEmvFile = arqEmvFile;
		mList = list;
		mHandler = handler;
		mListener = listener;
	}

	@Override
	public void run() {
		if (mList != null){
			if (mList.length > 0) {
				// index is a field so the posted callback can read the failing index. It is not
				// changed again after return.
				for (index = 0; index < mList.length; index++) {
					byte[] value = utils.hexStr2HexByte(mList[index]);
					
					int res = mArqEmvFile.emvAidUpdate(value, value.length);
					// Codes -3 to -6 map to named results; any other negative code leaves result
					// as it was, which is null on a first failure.
					if(res < 0){
						
						if(res == -3){
							result = WtCallback.WtEmvParamUpdateErrResult.EMV_LIB_LOAD_FAIL;
					    	}else if(res == -4){
					    		result = WtCallback.WtEmvParamUpdateErrResult.EMV_FILE_OPER_FAIL;
					    	}else if(res == -5){
					    		result = WtCallback.WtEmvParamUpdateErrResult.EMV_PARAM_PARSE_FAIL;
					    	}else if(res == -6){
					    		result = WtCallback.WtEmvParamUpdateErrResult.EMV_MUST_ELEM_MISS;
					    }
					    	mHandler.post(new Runnable(){
					    		
				    			@Override
				    			public void run() {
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
