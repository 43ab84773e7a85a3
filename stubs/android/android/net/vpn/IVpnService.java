/*
 * Stand-in for the device's android.net.vpn.IVpnService (legacy VPN API, gone from SDK 35):
 * the calls the app makes on the OS VPN service, and Stub.asInterface to reach a local one.
 */
package android.net.vpn;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVpnService extends IInterface {
	boolean connect(L2tpIpsecPskProfile profile, String username, String password) throws RemoteException;

	void disconnect() throws RemoteException;

	void checkStatus(L2tpIpsecPskProfile profile) throws RemoteException;

	abstract class Stub extends android.os.Binder implements IVpnService {
		private static final String DESCRIPTOR = "android.net.vpn.IVpnService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IVpnService asInterface(IBinder binder) {
			// A remote binder gives null here; a generated AIDL Stub wraps it in a proxy.
			return binder == null ? null : (IVpnService) binder.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
