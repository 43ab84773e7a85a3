/*
 * Stand-in for the device's OS VPN service, the one the app binds with the action
 * android.net.vpn.SERVICE. It answers as the OS did, with the vpn.connectivity broadcast: connect
 * goes connecting then connected, disconnect goes disconnecting then idle, and a status check
 * reports the current state. It tunnels nothing. Runs and tests hand it to Robolectric for that
 * bind, as the device would; like the OS's, it outlives the app and speaks to the current one.
 */
package vpn;

import android.content.Intent;
import android.net.vpn.IVpnService;
import android.net.vpn.L2tpIpsecPskProfile;
import android.net.vpn.VpnState;

import org.robolectric.RuntimeEnvironment;

public class OsVpnService extends IVpnService.Stub {
	private VpnState mState = VpnState.IDLE;
	private L2tpIpsecPskProfile mProfile;
	private String mUsername, mPassword;

	public boolean connect(L2tpIpsecPskProfile profile, String username, String password) {
		mProfile = profile;
		mUsername = username;
		mPassword = password;
		announce(VpnState.CONNECTING);
		announce(VpnState.CONNECTED);
		// Always true: the credentials are never checked, only stored for the profile(),
		// username() and password() getters.
		return true;
	}

	public void disconnect() {
		announce(VpnState.DISCONNECTING);
		announce(VpnState.IDLE);
	}

	public void checkStatus(L2tpIpsecPskProfile profile) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("vpn.connectivity").putExtra("profile_name", profile.getName())
				.putExtra("connection_state", mState));
	}

	private void announce(VpnState state) {
		mState = state;
		checkStatus(mProfile);
	}

	public L2tpIpsecPskProfile profile() {
		return mProfile;
	}

	public String username() {
		return mUsername;
	}

	public String password() {
		return mPassword;
	}
}
