/*
 * Serializable settings record for one site, holding server, credential, certificate, timeout and
 * mail or VPN values as public fields.
 */
package com.AlreZa.Data;

import java.io.Serializable;

public class SiteListItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public String serverName;
	public String userName;
	public byte[] password;
	public String uRLPrefix;
	public String certFile;
	public String p12File;
	public String p12ServerCertFile;
	public String p12CAServerCertFile;
	public String CN;
	public String preSharedKey;
	public boolean ispreSharedKeyEnable;
	public byte[] regKey;
	/**
	 * These initializers run only when a new instance is constructed. Java serialization does not
	 * run them when reading an object back, so a field missing from an older stream reads as 0 or
	 * null.
	 */
	public int clientSideTimeOut = 3600;
	public int activeSessionTimeOut = 7200;

	public int allowEmailConfigiguration = 0;
	public String androidEmailConnectionMode = "SSL";
	public String L2TPSecretKey;
	public String vpnUserName;
	public String l2tpConnectionMode;

}
