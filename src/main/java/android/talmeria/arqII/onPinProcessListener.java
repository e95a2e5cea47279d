/*
 * Callbacks for PIN entry: data bytes, an input return value, or an error.
 */
package android.talmeria.arqII;

public interface onPinProcessListener {
	void onGetPinData(byte[] data);
	void onPinInputReturn(int ret);
	void onError(onPinListener.ERR_STATE state,String msg);
}
