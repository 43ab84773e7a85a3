/*
 * Stand-in for the device's android.net.vpn.L2tpIpsecPskProfile (legacy VPN API, gone from
 * SDK 35): an L2TP/IPsec profile with a pre-shared key, as plain fields.
 */
package android.net.vpn;

import java.io.Serializable;

/**
 * Only Serializable here; the platform's profile classes are also Parcelable, through their
 * VpnProfile base.
 */
public class L2tpIpsecPskProfile implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id, name, serverName, presharedKey, secretString;
	private boolean secretEnabled;
	private VpnState state = VpnState.IDLE;

	public void setId(String id) { this.id = id; }
	public String getId() { return id; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setServerName(String serverName) { this.serverName = serverName; }
	public String getServerName() { return serverName; }
	public void setPresharedKey(String presharedKey) { this.presharedKey = presharedKey; }
	public String getPresharedKey() { return presharedKey; }
	public void setSecretEnabled(boolean secretEnabled) { this.secretEnabled = secretEnabled; }
	public boolean isSecretEnabled() { return secretEnabled; }
	public void setSecretString(String secretString) { this.secretString = secretString; }
	public String getSecretString() { return secretString; }
	public void setState(VpnState state) { this.state = state; }
	public VpnState getState() { return state; }
}
