package android.talmeria.arqII;

import android.os.RemoteException;

/**
 * The service interface ArqManager calls; ArqService implements it.
 */
public interface IArqManager {

	int arqSendReceive(byte[] msg, int bufLen, int timeout) throws RemoteException;

	int arqSendFrame(byte[] msg) throws RemoteException;

	void registerListener(ArqReceiverListener cb, int cmdType) throws RemoteException;

	void unregisterListener(ArqReceiverListener cb) throws RemoteException;
}
