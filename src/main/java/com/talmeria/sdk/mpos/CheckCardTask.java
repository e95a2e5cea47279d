/*
 * Polls a card reader on a background thread until it reports a magnetic-stripe swipe, a chip card
 * or a contactless card, then tells a listener on the UI thread. onPreExecute builds the MagcCard
 * request. doInBackground calls magcRead in a loop until it sees a known return code, the
 * controller's cancel flag or the expiry of a Timer, and stores the outcome in result_status.
 * onPostExecute turns that status into one listener callback. For a swipe, that callback carries
 * the account number, expiry, svr and the three tracks read back from the same MagcCard.
 */
package com.talmeria.sdk.mpos;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.talmeria.arqII.ArqMagc;
import android.talmeria.arqII.MagcCard;

import java.util.Timer;
import java.util.TimerTask;

public class CheckCardTask extends
		AsyncTask<String, Integer, Drawable[]> {
	
	WtDevContrl mWtDevContrl;
	int mTimeout ;
	ArqMagc mArqMagc;
	int apiMode = 0;
	String random;
	int algType  = 0;
	Timer mCountDownTimer;
	/**
	 * timeOutFlag is set by the Timer thread and read by the polling loop, hence volatile;
	 * isCheckRf decides whether contactless detection is requested.
	 */
	volatile boolean timeOutFlag, isCheckRf;
	MagcCard magc;
	WtCallback.WtCardCheckCallback mListener;
	public CheckCardTask(WtDevContrl controller, ArqMagc arqMagc ,  boolean isCheckRf, int timeout,  WtCallback.WtCardCheckCallback listener) {
		mWtDevContrl = controller;
		mArqMagc = arqMagc;
		mTimeout = timeout;
		mListener = listener;
		this.isCheckRf = isCheckRf;
	}
	
	/**
	 * Card check that passes an algorithm id and parameter to the reader
	 * for the track data.
	 * @param controller
	 * @param arqMagc
	 * @param algType algorithm id handed to the reader
	 * @param random hex string, converted to bytes as the algorithm parameter
	 * @param isCheckRf
	 * @param timeout in seconds
	 * @param listener
	 */
	public CheckCardTask(WtDevContrl controller, ArqMagc arqMagc, int algType, String random,  boolean isCheckRf, int timeout, WtCallback.WtCardCheckCallback listener) {
		// apiMode 1 makes onPreExecute pass algType and the bytes of random to the reader; the
		// other constructor leaves apiMode 0, which sends algorithm id 0 and no parameter.
		apiMode = 1;
		mWtDevContrl = controller;
		mArqMagc = arqMagc;
		mTimeout = timeout;
		mListener = listener;
		this.isCheckRf = isCheckRf;
		this.algType = algType;
		this.random = random;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		magc = new MagcCard();
		magc.setReadFlag(0x77);
		magc.setCheckIcc(true);
		if (isCheckRf) {
			magc.setCheckRf(true);
		}
		magc.setMainAccountMask(new byte[10]);
		// This timeout travels with each read request; the overall limit is mTimeout, enforced by
		// the Timer in doInBackground.
		magc.setTimeout(3 * 1000);
		if (apiMode == 0) {
			magc.setAlgorithmId(0);
		}else if (apiMode == 1){
			magc.setAlgorithmId(this.algType);
			magc.setAlgorithmPara(utils.hexStr2HexByte(random));
		}
		// Cleared here, before doInBackground starts the timer that sets it.
		timeOutFlag  = false;
	}
	
	int result_status = 0;
	private static final int IC_PRESENT = 0x02;
	private static final int IO_ERR = 3;
	private static final int STATE_TIMEOUT = 4;
	private static final int TRACK_OK = 5;
	private static final int OPER_ESC = 6;
	private static final int RF_PRESENT = 13;	//RF Card present
	
	@Override
	protected Drawable[] doInBackground(String... params) {
		mCountDownTimer = new Timer(); 
		// Timer delays are in milliseconds, so mTimeout is in seconds: 30 gives 30000 ms, after
		// which the next loop pass returns with STATE_TIMEOUT.
		mCountDownTimer.schedule(new TimerTask() {  
		    @Override  
		    public void run() {  
		        timeOutFlag = true;
		    }  
		}, mTimeout * 1000);
		
		byte[] atrbuf = new byte[256];
		int rtn = 0;
		while(true){
			rtn = mArqMagc.magcRead(magc);
			// Cancel and timeout are checked only after magcRead returns and before its code is
			// looked at, so a read that succeeds in the same pass as a cancel is reported as
			// OPER_ESC.
			if(mWtDevContrl.getCancelFlag()){
				mCountDownTimer.cancel();
				publishProgress(OPER_ESC);
				result_status = OPER_ESC;
				return null;
			}
			if(timeOutFlag){
				mCountDownTimer.cancel();
				publishProgress(STATE_TIMEOUT);
				result_status = STATE_TIMEOUT;
				return null;
			}
			// Codes not matched below, such as -2 or -100, fall through and the loop reads again.
			if(rtn == 0){
				publishProgress(TRACK_OK);
				result_status = TRACK_OK;
				break;
			}else if(rtn == -9){
				publishProgress(IC_PRESENT);
				result_status = IC_PRESENT;
				break;
			}else if(rtn == -10){
				publishProgress(RF_PRESENT);
				result_status = RF_PRESENT;
				break;
			}else if(rtn == -1){
				publishProgress(IO_ERR);
				result_status = IO_ERR;
				break;
			}else if(rtn == -5){
				publishProgress(OPER_ESC);
				result_status = OPER_ESC;
				break;
			}else if(rtn <= -3000){
				result_status = rtn;
				break;
			}
			
		}
		
		mCountDownTimer.cancel();
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		
	}
	
	protected void TrackDataReturn(){	
		// The account bytes become a hex string that is cut at the first F, so 1234567890123FFF
		// becomes 1234567890123, while a value with no F is kept whole.
		String card_no_temp = utils.hexByte2HexStr(magc.getMainAccount(), 0, magc.getMainAccount().length);
		String cardNo = card_no_temp;
		if(cardNo.contains("F")){
			cardNo=card_no_temp.substring(0, card_no_temp.indexOf("F"));
		}
		
		String expiryDate = new String(magc.getExpireDate());
		String svr = new String(magc.getSvr());
		boolean isEmvCard = false;
		// A first svr byte of ASCII '2' or '6' sets isEmvCard.
		if (magc.getSvr()[0] == 0x32 || //50
			    magc.getSvr()[0] == 0x36){	//54
			isEmvCard = true;
		}
		String tracks [] = new String[]{
				utils.hexByte2HexStr(magc.getTrack1Data()),
				utils.hexByte2HexStr(magc.getTrack2Data()),
				utils.hexByte2HexStr(magc.getTrack3Data())
		};
		
		mListener.onTrackExistence(cardNo, expiryDate, svr, tracks, isEmvCard);
	}
	
	@Override
	protected void onPostExecute(Drawable[] result) {
		
			// Dispatch reads result_status set by doInBackground, since the result argument is
			// always null; the initial status 0 is never left by any loop exit and matches no
			// branch.
			if(result_status==TRACK_OK){
				TrackDataReturn();
			}else if(result_status==IC_PRESENT){
				mListener.onIccExistence();
			}else if(result_status==RF_PRESENT){
				mListener.onRfExistence();
			}else if(result_status <= -3000){
				mListener.onCardCheckErr(WtCallback.WtCardCheckErrResult.ERR_MAG_DATA_ENCRYPT_FAIL, result_status);
			}else if(IO_ERR == result_status){
				mListener.onCardCheckErr(WtCallback.WtCardCheckErrResult.ERR_IO, 0);
			}else if(STATE_TIMEOUT == result_status){
				mListener.onCardCheckErr(WtCallback.WtCardCheckErrResult.ERR_TIME_OUT, 0);
			}else if(OPER_ESC == result_status){
				mListener.onCardCheckErr(WtCallback.WtCardCheckErrResult.ERR_ESC, 0);
			}
	}
}
