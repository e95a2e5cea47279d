package android.talmeria.arqII;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Listener for frames the terminal pushes on its own, registered with ArqService by command type.
 */
public interface ArqReceiverListener extends IInterface {

	void actionPerformed(ArqMessage msg) throws RemoteException;

	public static abstract class Stub extends Binder implements ArqReceiverListener {

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
