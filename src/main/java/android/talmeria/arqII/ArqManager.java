package android.talmeria.arqII;

import android.os.RemoteException;
import android.util.Log;

public class ArqManager {
	private static final String TAG = "ArqManager";
	private IArqManager mService;
			
	/**
	 * 
	 * @param service 远程服务接口
	 * 
	 */
	public ArqManager(IArqManager service)
	{
		// A null service is accepted here, but every later call then throws NullPointerException
		// instead of returning -1.
		mService = service;
		if(mService != null)
			Log.i(TAG, "The ArqManager object is ready.");
	}
	
	/**
	 * 
	 * 发送数据并接收返回的数据
	 * 
	 * @param msg 收发数据的buffer
	 * @param bufLen buffer长度
	 * @param timeout 超时时间
	 * 
	 * @return 服务返回值，远程调用失败时为-1
	 */
	public int arqSendReceive(byte[] msg, int bufLen, int timeout)
	{
		int ret = -1;
		try {
			// A RemoteException is logged and turned into -1, so -1 can come either from the
			// service or from a failed binder call.
			ret = mService.arqSendReceive(msg, bufLen, timeout);
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in ArqManager.arqSendReceive:", e);
		}
		return ret;
	}

	/**
	 * 
	 * 发送数据
	 * 
	 * @param msg 要发送的数据
	 * 
	 * @return 服务返回值，远程调用失败时为-1
	 */
	public int arqSendFrame(byte[] msg)
	{
		int ret = -1;
		try {
			ret = mService.arqSendFrame(msg);
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in ArqManager.arqSendFrame:", e);
		}
		return ret;
	}
	
	/**
	 * 注册监听
	 * 
	 * @param cb 回调函数实例
	 * @param cmdType 命令类型
	 * @throws 无
	 */
	public void registerListener(ArqReceiverListener cb, int cmdType) {
		try {
			// Registration failures are only logged, so the caller cannot tell whether the
			// listener was registered.
			mService.registerListener(cb, cmdType);
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in ArqManager.registerListener:", e);
		}
	}

	/**
	 * unregister the listener.
	 * 
	 * @param cb the callback.
	 * @throws 无
	 */
	public void unregisterListener(ArqReceiverListener cb) {
		try {
			mService.unregisterListener(cb);
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in ArqManager.unregisterListener:", e);
		}
	}
	
}
