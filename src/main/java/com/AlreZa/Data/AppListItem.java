/*
 * Serializable record for one entry in the app lists; the adapters read its public fields
 * directly.
 */
package com.AlreZa.Data;

import java.io.Serializable;

public class AppListItem implements Serializable {
	
	/**
	 * Values for appType. The adapters test only 1, 2 and 3 and show every other value with the
	 * web icon.
	 */
	public final static int WEB_APP = 0;
	public final static int SETTINGS_APP = 1;
	public final static int MAIL_CLIENT_APP = 2;
	public final static int VPN_APP = 3;

	
	private static final long serialVersionUID = 1L;
	public String title;
	public String subTitle;
	public String id;
	public String url;
	public int appType;	
}
