/*
 * Single-method callback interface; implementers receive a no-argument onConnectionLost call.
 */
package android.talmeria.arqII;

public interface ConnectionLostListener {
	public void onConnectionLost();
}
