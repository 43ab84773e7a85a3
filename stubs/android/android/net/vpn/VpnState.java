/*
 * Stand-in for the device's android.net.vpn.VpnState, part of the OS's legacy VPN API that
 * SDK 35 no longer has. Only the states the app reads.
 */
package android.net.vpn;

public enum VpnState {
	CONNECTING, DISCONNECTING, CANCELLED, CONNECTED, IDLE, UNUSABLE, UNKNOWN
}
