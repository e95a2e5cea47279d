package com.talmeria.sdk.mpos;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.talmeria.arqII.ArqEmvCommon;
import android.talmeria.arqII.ArqEmvFile;
import android.talmeria.arqII.ArqEncryption;
import android.talmeria.arqII.ArqFactoryInit;
import android.talmeria.arqII.ArqKeyRel;
import android.talmeria.arqII.ArqLcd;
import android.talmeria.arqII.ArqMagc;
import android.talmeria.arqII.ArqMisc;
import android.talmeria.arqII.ArqPinLib;
import android.talmeria.arqII.ArqService;
import android.talmeria.arqII.ArqVirtualKeyboard;
import android.talmeria.arqII.ConnectionLostListener;
import android.talmeria.arqII.DataTransmit;
import android.talmeria.arqII.EmvParam;
import android.talmeria.arqII.MposDialogContent;
import android.talmeria.arqII.onPinListener;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Description : This class is mPOS control entry point, Only one instance.
 * Contains the interface declaration to do the business interact with device.
 */
public class WtDevContrl {
	private static final String TAG = "WtDevContrl";
	private static final boolean D = true;
	private Context con = null;//Application context 
	private volatile boolean cancleFlag = false;//Set when the running task has been cancelled.
	private ArqEncryption arqEncryption;
	private ArqMagc arqMagc;
	private ArqMisc arqMisc;
	private ArqKeyRel arqKeyRel = null;
	private ArqPinLib mArqPinLib;
	private ArqService mArqService;
	private ArqEmvCommon mArqEmvCommon;
	private ArqVirtualKeyboard mArqVirtualKeyboard;
	private ArqEmvFile mArqEmvFile;
	private ArqFactoryInit mArqFactoryInit;
	private ArqLcd mArqLcd;
	private EmvExecTask mEmvExecTask;
	
	private static WtDevContrl instance = new WtDevContrl();
	
	public static WtDevContrl getInstance(){
		return instance;
	}
	/**
	 * Check mArqService is instanced or not.
	 */
	private void checkDevInit(){
		// Only logs a stack trace and returns; callers go on and call the business object, so a
		// missing service shows up as a failure inside that call rather than here.
		if(mArqService == null){
			try{
				throw new Exception("Device initialization failed or not initialized");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Prints a stack trace and returns without throwing; the caller still starts its task with the
	 * null listener.
	 */
	private void  throwNullPointException(String objectName){
		try{
			throw new Exception(objectName + " is null point");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Initialize
	 * 
	 * @param context
	 * @param trans
	 */
	public void initDev(Context context, DataTransmit trans){
		con = context;
		// Reset first so a call without a transport leaves no service from an earlier initDev;
		// every business object below is then built with a null service.
		mArqService = null;
		//Initialize ArqService, The ArqService Execute function of data communication, ArqService manage all business class
		if(trans != null){
			// The connection-lost callback is empty, so a dropped link is not reported through
			// this listener.
			mArqService = new ArqService(trans, new ConnectionLostListener() {
				@Override
				public void onConnectionLost() {
				}
			});
		}else {
			checkDevInit();
		}
		//Magnetic card business initialization
		arqMagc = new ArqMagc(con, mArqService);
		//Other function initialization
		arqMisc = new ArqMisc(con, mArqService);
		//Encryption business initialization
		arqEncryption = new ArqEncryption(con, mArqService);
		//Key management business initliazation
		arqKeyRel = new ArqKeyRel(con, mArqService);
		//EMV basic business initliazation
		mArqEmvCommon = new ArqEmvCommon(con, mArqService);
		//PIN input business
		mArqPinLib = new ArqPinLib(con, mArqService);
		//Key input management
		mArqVirtualKeyboard = new ArqVirtualKeyboard(con, mArqService);
		//EMV business
		mEmvExecTask = new EmvExecTask(con, mArqService, arqEncryption);
		//EMV Config
		mArqEmvFile = new ArqEmvFile(con, mArqService);
		//Lcd business
		mArqLcd = new ArqLcd(con, mArqService);
		//Factory mode business
		mArqFactoryInit = new ArqFactoryInit(con, mArqService);
	}
	
	/**
	 * Whether device is connected or not
	 * @return
	 */
	public synchronized boolean isConnected(){
		checkDevInit();
		// The echo is given 300 as its argument; any nonzero result, including an error code, is
		// reported as not connected.
		int ret = arqMisc.echoWithOutPermission(300);
		if(ret == 0){
			return true;
		}
		return false;
	}
	/**
	 * Call the function will show a dialog, according to the content of the parameters.
	 * 
	 * @param content , dialog interface content.
	 * @return
	 */
	public synchronized int lcdShowDialog(MposDialogContent content){
		checkDevInit();
		return mArqLcd.lcdShowDialog(content);
	}
	/**
	 * Show the home of device.
	 * @return
	 */
	public synchronized int lcdShowHome(){
		checkDevInit();
		return mArqLcd.lcdShowDesk();
	}
	/**
	 * Set the current key group
	 * @param index
	 * @return
	 */
	public synchronized int setCurrKey(int index){
		checkDevInit();
		// The first argument is always 0; only the group index comes from the caller.
		return arqKeyRel.setCurKeyGroup(0, index);
	}
	/**
	 * Get the current key group
	 * @return  the key group, or the negative error code
	 */
	public synchronized int getCurrKey(){
		checkDevInit();
		// The group number is taken from the second byte of the reply; the first byte is ignored.
		// Negative return codes pass through unchanged.
		byte[] retbuf = new byte[2];
		int ret = arqKeyRel.getCurKeyGroup(retbuf);
		if(ret >= 0){
			ret = retbuf[1];
		}
		return ret;
	}
	/**
	 * Clear the given key group
	 * @param index
	 * @return
	 */
	public synchronized int clearKeyGroup(int index){
		checkDevInit();
		return arqKeyRel.clearSpeKeyGroup(0, index);
	}
	/**
	 * Initialize EMV
	 * 
	 * @param shopId
	 * @param listener, Callback interface
	 */
	public synchronized void initEmv(int shopId,
			WtCallback.WtEmvInitCallback listener) {
		if(listener == null){
			throwNullPointException(WtCallback.WtEmvInitCallback.class.getName());
		}
		checkDevInit();
		// The device clock is set from the phone's local time in yyyyMMddHHmmss form, for example
		// 20240102030405, before EMV init and key loading.
		arqMisc.setDate(getCurrTime());
		// Runs on a new thread; results come back through the Handler, which is created with the
		// thread that built this singleton and so needs that thread to have a Looper.
		new Thread(new EmvInitTask(listener, shopId, handler, mArqEmvCommon,
				new EmvConfigInit(con, mArqService))).start();
	}
	/**
	 * Enter the command mode
	 * 
	 * @param listener, Callback interface
	 */
	public synchronized void gotoCmdMode(
			WtCallback.WtGotoCmdModeCallback listener) {
		if(listener == null){
			throwNullPointException(WtCallback.WtGotoCmdModeCallback.class.getName());
		}
		checkDevInit();
		new Thread(new GotoCmdModeTask(listener, handler, arqMisc)).start();
	}
	
	/**
	 * Get the device information.
	 * 
	 * @param listener, Callback interface
	 */
	public synchronized void getDevInfo(WtCallback.WtGetDevInfoCallback listener){
		if(listener == null){
			throwNullPointException(WtCallback.WtGetDevInfoCallback.class.getName());
		}
		checkDevInit();
		new Thread(new GetDevInfoTask(listener, handler, arqMisc)).start();
	}
	
	/**
	 * Leading master key
	 * @param keyIndex, The index of key
	 * @param key, The key to be loaded
	 * @param verbuf
	 * @param valbuf
	 * @param listener, Callback interface
	 */
	public synchronized void loadMainKey(int keyIndex, String key, String verbuf,  String valbuf,
			WtCallback.WtLoadKeyCallback listener) {
		if(listener == null){
			throwNullPointException(WtCallback.WtLoadKeyCallback.class.getName());
		}
		checkDevInit();
		arqMisc.setDate(getCurrTime());
		LoadKeyTask task = new LoadKeyTask(listener, handler, arqKeyRel);
		// The key data is stored on the task before the thread starts, so the thread sees it.
		task.loadMainKey(keyIndex, key, verbuf, valbuf);
		new Thread(task).start();
	}
	
	/**
	 * Leading working key
	 * @param index, The key index
	 * @param key, The keys to load
	 * @param verbuf
	 * @param valbuf
	 * @param listener, Callback interface
	 */
	public synchronized void loadWorkKey(int index, String[] key, String[] verbuf,
			String[] valbuf, WtCallback.WtLoadKeyCallback listener) {
		if(listener == null){
			throwNullPointException(WtCallback.WtLoadKeyCallback.class.getName());
		}
		checkDevInit();
		arqMisc.setDate(getCurrTime());
		LoadKeyTask task = new LoadKeyTask(listener, handler, arqKeyRel);
		task.loadWorkKey(index, key, verbuf, valbuf);
		new Thread(task).start();
	}
	/**
	 * Mac algorithm
	 * @param macData, raw data
	 * @param listener, callback
	 */
	public synchronized void macCalculate(byte[] macData, WtCallback.WtMacCallback listener){
		if(listener == null){
			throwNullPointException(WtCallback.WtMacCallback.class.getName());
		}
		checkDevInit();
		new Thread(new MacTask(listener, handler, arqEncryption, macData)).start();
	}
	
	/**
	 * Mac algorithm
	 * 
	 * @param algType, the algorithm type.
	 * @param macData, raw data.
	 * @param random, the random value.
	 * @param listener, callback
	 */
	public synchronized void macCalculateExtend(int algType, byte[] macData, String random, WtCallback.WtMacCallback listener){
		if(listener == null){
			throwNullPointException(WtCallback.WtMacCallback.class.getName());
		}
		checkDevInit();
		new Thread(new MacTask(listener, handler, arqEncryption, algType, macData, random)).start();
	}
	
	private int mMgcAlgType;
	private String mMgcRandom;
	private boolean isMgcExtend;
	public synchronized void cardOperateExec(boolean isCheckRf, int timeOut, WtCallback.WtCardCheckCallback listener) {
		Log.i(TAG,"cardOperateExec ");
		if (listener == null) {
			// Extended magnetic-card parameters are cleared here, so a following IccPbocExec uses
			// the plain startEmv overload until cardOperateExecExtend runs again.
			throwNullPointException(WtCallback.WtCardCheckCallback.class.getName());
		}
		checkDevInit();
		// The cancel flag is reset at the start of each card check, so a cancel() from an earlier
		// task does not abort this one; CheckCardTask reads it through getCancelFlag().
		cancleFlag = false;
		isMgcExtend = false;
		// Any running ICC and RF EMV flow is stopped before a new card search, so a card check
		// never overlaps an EMV transaction that is still running.
		mEmvExecTask.stopEmv(EmvParam.TransMode.TRAN_MODE_ICC);
		mEmvExecTask.stopEmv(EmvParam.TransMode.TRAN_MODE_RF);
		new CheckCardTask(this, arqMagc, isCheckRf, timeOut, listener).execute();
	}
	/**
	 * Start look up card, According to the progress of card swapping callback
	 * @param algType
	 * @param random
	 * @param isCheckRf
	 * @param timeOut
	 * @param listener
	 */
	public synchronized void cardOperateExecExtend(int algType, String random, boolean isCheckRf, int timeOut, WtCallback.WtCardCheckCallback listener) {
		Log.i(TAG,"cardOperateExec ");
		if (listener == null) {
			throwNullPointException(WtCallback.WtCardCheckCallback.class.getName());
		}
		checkDevInit();
		cancleFlag = false;
		// Kept for the next IccPbocExec: the algorithm type and random from the last extended card
		// check are passed on to the EMV start of the chip transaction.
		mMgcAlgType = algType;
		mMgcRandom = random;
		isMgcExtend = true;
		mEmvExecTask.stopEmv(EmvParam.TransMode.TRAN_MODE_ICC);
		mEmvExecTask.stopEmv(EmvParam.TransMode.TRAN_MODE_RF);
		new CheckCardTask(this, arqMagc, algType, random, isCheckRf, timeOut, listener).execute();
	}
	
	public synchronized void IccPbocExec(EmvParam.TransType transType,
			double cash, boolean isForceOnline, WtCallback.WtEmvExecCallback listener) {
		Log.i(TAG,"IccPbocExec ");
		if (listener == null) {
			throwNullPointException(WtCallback.WtEmvExecCallback.class.getName());
		}
		checkDevInit();
		// The chosen startEmv overload depends on which card-check call ran last, not on any
		// argument of this call, so the two calls must stay paired in that order.
		if(isMgcExtend){
			mEmvExecTask.startEmv(mMgcAlgType, mMgcRandom, cash, EmvParam.TransMode.TRAN_MODE_ICC,
					transType, isForceOnline, true, listener);
		}else{
			mEmvExecTask.startEmv(cash, EmvParam.TransMode.TRAN_MODE_ICC,
					transType, isForceOnline, true, listener);
		}
		
	}
	
	public synchronized void IccPbocOnlineAuthExec(byte[] authRespCode, byte[] field55,
			WtCallback.WtEmvExecCallback listener) {
		Log.i(TAG,"IccPbocOnlineAuthExec ");
		if (listener == null) {
			throwNullPointException(WtCallback.WtEmvExecCallback.class.getName());
		}
		checkDevInit();
		mEmvExecTask.emvComplete(authRespCode, field55, listener);
	}
	
	public synchronized void RfPbocExec(EmvParam.TransType transType, double cash,
			boolean isForceOnline, WtCallback.WtEmvExecCallback listener) {
		Log.i(TAG, "RfPbocExec ");
		if (listener == null) {
			throwNullPointException(WtCallback.WtEmvExecCallback.class.getName());
		}
		checkDevInit();
		mEmvExecTask.startEmv(cash, EmvParam.TransMode.TRAN_MODE_RF, transType,
				isForceOnline, true, listener);
	}
	
	public synchronized void QpbocExec(EmvParam.TransType transType, double cash,
			boolean isForceOnline, WtCallback.WtEmvExecCallback listener) {
		Log.i(TAG, "QpbocExec ");
		if (listener == null) {
			throwNullPointException(WtCallback.WtEmvExecCallback.class.getName());
		}
		checkDevInit();
		mEmvExecTask.startEmv(cash, EmvParam.TransMode.TRAN_MODE_RF, transType,
				isForceOnline, false, listener);
	}

	public IccInfo getIcCardInfo(){
		// Not synchronized; it returns the card info field of the EMV task as it stands, which may
		// still be changing while a transaction runs.
		return mEmvExecTask.mIccInfo;
	}

	public synchronized void pinCalculate(int x, int y, int algType, String pan, onPinListener listener){
		if (listener == null) {
			throwNullPointException(onPinListener.class.getName());
		}
		checkDevInit();
		// PinTask gets no Handler, so its callbacks come on the worker thread and not on the
		// thread that called this method.
		new Thread(new PinTask(listener, mArqPinLib, x, y, algType, pan)).start();
	}
	
	public synchronized void pinCalculateExtend(int x, int y, int algType, String random, String pan, onPinListener listener){
		if (listener == null) {
			throwNullPointException(onPinListener.class.getName());
		}
		checkDevInit();
		new Thread(new PinTask(listener, mArqPinLib, x, y, algType, random, pan)).start();
	}

	public synchronized void emvAidUpdateTask(String[] list, WtCallback.WtEmvParamUpdate listener){
		if(listener == null){
			throwNullPointException(WtCallback.WtEmvParamUpdate.class.getName());
		}
		checkDevInit();
		EmvAidUpdateTask task = new EmvAidUpdateTask(listener, mArqEmvFile, list, handler);
		new Thread(task).start();
	}

	public synchronized void emvCapkUpdateTask(String[] list, WtCallback.WtEmvParamUpdate listener){
		if(listener == null){
			throwNullPointException(WtCallback.WtEmvParamUpdate.class.getName());
		}
		checkDevInit();
		EmvCapkUpdateTask task = new EmvCapkUpdateTask(listener, mArqEmvFile, list, handler);
		new Thread(task).start();
	}

	public synchronized void ped(WtCallback.WtFactoryInit listener){
		if(listener == null){
			throwNullPointException(WtCallback.WtFactoryInit.class.getName());
		}
		checkDevInit();
		PedTask task = new PedTask(listener, handler, mArqFactoryInit);
		new Thread(task).start();
	}
	public synchronized void SetMasterKek(String kek, String kcv, WtCallback.WtFactoryInit listener){
		if(listener == null){
			throwNullPointException(WtCallback.WtFactoryInit.class.getName());
		}
		checkDevInit();
		SetMasterKekTask task = new SetMasterKekTask(listener, handler, mArqFactoryInit, kek, kcv);
		new Thread(task).start();
	}
	
	public synchronized int Led(int index, boolean on){
		checkDevInit();
		return arqMisc.led(index, on? 1:0);
	}
	
	/**
	 * Created when the singleton is built, so it belongs to the thread that first loads this
	 * class.
	 */
	Handler handler = new Handler();
	
	/**
	 * The service is closed at most once; later calls only set the cancel flag. The business
	 * objects still hold the old service until initDev runs again.
	 */
	public void destroy(){
		if(mArqService != null){
			Log.i(TAG, "destroy()");
			mArqService.OnFinishService();
			mArqService = null;
		}
		cancel();
	}
	
	protected boolean getCancelFlag(){
		return cancleFlag;
	}
	/**
	 * cancel mPOS task.
	 */
	public void cancel(){
		// Only sets a flag that running tasks read; it does not stop a thread that is already
		// running, and it is not synchronized with the methods above.
		cancleFlag = true;
	}
	
	private String getCurrTime(){
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
	
	private byte[] getRng() {
		// Eight random bytes come from the device; the buffer length is passed along so the device
		// fills the whole array.
		byte[] rng = new byte[8];
		arqMisc.getRng(rng, rng.length);
		return rng;
	}
}
