/*
 * Implements the client side of a gateway login protocol over TLS, with one shared object holding
 * the connection settings, secrets, cookies and server-provided settings. Every public operation
 * follows the same pattern. It sets isCheckTrust, opens a fresh connection with connectionSetup,
 * sends one or more requests through request/requestNR, parses the reply (parenthesised SetLite
 * text or JSON), and always tears the connection down in a finally block. Secrets are kept in byte
 * arrays and are zeroed with setBuf once used. Trust setup must come before the checked calls,
 * because connectionSetup compares each server certificate with the stored one. Callbacks supply
 * file access, console output and user prompts.
 */
package com.velrino.nemo;

import com.AlreZa.Manager.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own X509TrustManager, so the TLS handshake only records the server chain and the
 * trust decision is made afterwards in connectionSetup.
 */
public class CCC implements X509TrustManager {
	/**
	 * Shared instance set by initialiseCCC or restoreInstance. getInstance returns null until one
	 * of them has run.
	 */
	private static CCC INSTANCE = null;
	/**
	 * iphonePolicyUpdated starts true and is recomputed by every settings() call. insecure can
	 * only be switched on, through the "insecure" attribute.
	 */
	private boolean iphonePolicyUpdated = true, insecure;
	/**
	 * Each secret array is owned by this object. Values are copied in through setBuf, and
	 * cleanse() zeroes all of them.
	 */
	private byte[] password, response, regKey, activeKey, session, p12Pass, activationID, activationOTP;
	/**
	 * A one-byte pattern for indexOf, used to find where a cookie name ends.
	 */
	private static final byte[] EQUAL_SIGN = new byte[] { '=' };
	public String version = "0.0";
	private String user, cN, dN;
	/**
	 * type is sent as both client_type and endpoint_os in the parenthesised requests. uRLPrefix is
	 * prepended to every portal path, such as "Portal/GetAppList".
	 */
	private String host, localAddress, certURL, type = "ANDROID", uRLPrefix,
			upgradeVersion, upgradeURL;
	/**
	 * File names are opened through Callbacks. A name starting with "data:" holds the content
	 * inline instead (see openFile and storeCACert).
	 */
	private String p12File, cACert = "cacert.cer", p12CACert = "CAServercert.p12",
			p12ServerCert = "ServerCert.p12", iphonePolicy;
	private String mobilePortal, proxyHost, auth;
	/**
	 * timeout is in seconds and is multiplied by 1000 for both the connect timeout and the socket
	 * read timeout.
	 */
	private int port = 443, timeout = 30;
	private Location location;
	private UpgradeOption upgradeOption;
	private Callbacks cbs;
	private long expiration;
	/**
	 * The current TLS socket. It is replaced on every connectionSetup and set to null by
	 * connectionTeardown.
	 */
	private SSLSocket sock;
	private int proxyPort = 80;
	private boolean isVerify = false;
	/**
	 * Filled by checkServerTrusted during each handshake. Element 0 is the certificate that
	 * EstablishTrust, certificateReplacement and connectionSetup all compare or sign.
	 */
	public X509Certificate[] serverChain = null;
	/**
	 * ServercertX509 caches the trusted server certificate read from p12ServerCert. Nulling it
	 * forces loadTrustedServerCert to read the file again.
	 */
	private X509Certificate oldServerCert = null, ServercertX509 = null;
	/**
	 * Built once and reused: sockFactory has no client key, while certSockFactory also presents
	 * the PKCS12 key from p12File.
	 */
	private SSLSocketFactory sockFactory, certSockFactory;
	private X509Certificate[] acceptedIssuers;
	private X509TrustManager trustManager;
	private String preSharedKey = null;
	private String L2TPSecretKey = null;
	private boolean isPreSharedKeyenable = false;
	private String vpnUserName = null;
	/**
	 * Read by connectionSetup on every connection. Public methods set it before connecting: false
	 * while trust is not yet stored, true once it is.
	 */
	private boolean isCheckTrust = true;
	private String appVersionStatus = null;
	private String appOSStatus = null;
	private String requiredOSVersion = null;
	private String requiredAPPVersion = null;
	private String encryptionModulus = null;
	private String encryptionExponent = null;
	private String encryptionDer = null;
	private String gatewayDefaultCertPem = null;
	private String exchUserName = null;
	private String exchEmailAddress = null;
	private String exchSslvpnHostName = null;
	private String exchExchangeDomainName = null;
	private ArrayList<String> activeSyncProfilesArray = new ArrayList<String>();

	private String l2tpConnectionMode = null;
	private int allowEmailConfigiguration = 0;
	private String androidEmailConnectionMode = "SSL";
	private int allowCertExport = 0;
	/**
	 * These defaults match the fallbacks loginWithCertAndCreds_new uses when the server omits
	 * clientSideTimeout or activeSessionTimeout.
	 */
	private int clientSideTimeOut = 3600;
	private int activeSessionTimeOut = 7200;

	/**
	 * Holds "name=value" pairs. requestNR joins all of them into one Cookie header, and setCookie
	 * keeps at most one entry per name.
	 */
	private ArrayList<byte[]> cookies = new ArrayList<byte[]>();
	/**
	 * Holds full Set-Cookie values, attributes included, de-duplicated by name the same way.
	 */
	private ArrayList<byte[]> extendedCookies = new ArrayList<byte[]>();
	private ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
	/**
	 * 32 random bytes filled by RandomKey. EstablishTrust sends them and hashes them into the
	 * expected authObj.
	 */
	byte[] randombytes = new byte[32];

	private CCC() {
	}

	/**
	 * attrs alternates name and value: ("host", "gw", "port", "443") sets two attributes. Names
	 * must be Strings, and each value goes through the public set dispatcher.
	 */
	private CCC(Callbacks acbs, Object... attrs) throws CCCException {
		cbs = acbs;
		for (int i = 0; i < attrs.length; i += 2) {
			if (!(attrs[i] instanceof String))
				throw new CCCException(E.UNEXPECTED, "bad attribute name type "
						+ attrs[i].getClass());
			// A null value becomes "", which the String overload accepts. For numeric names,
			// parseInt then rejects it.
			if (attrs[i + 1] == null)
				attrs[i + 1] = "";
			set((String) attrs[i], attrs[i + 1]);
		}
	}

	/**
	 * Attribute names whose values are stored as wiped byte arrays rather than Strings.
	 */
	private static final Set<String> SECRETS = new HashSet<String>(
			Arrays.asList(new String[] { "password", "p12pass", "regkey",
					"response" }));

	/**
	 * Returns a new array of newLen bytes. Longer targets are zero-padded and shorter ones
	 * truncate: copyOf({1,2},4) gives {1,2,0,0} and copyOf({1,2,3},2) gives {1,2}.
	 */
	private static byte[] copyOf(byte[] b, int newLen) {
		byte[] ret = new byte[newLen];
		Arrays.fill(ret, (byte) 0);
		System.arraycopy(b, 0, ret, 0, newLen > b.length ? b.length : newLen);
		return ret;
	}

	/**
	 * Zeroes the old buffer, then returns a private copy of the new one, or null. setBuf(x, null)
	 * is the idiom used throughout to wipe a buffer.
	 */
	private static byte[] setBuf(byte[] obuf, byte[] nbuf) {
		if (obuf != null)
			Arrays.fill(obuf, (byte) 0); // melt
		if (nbuf == null)
			return null;
		return copyOf(nbuf, nbuf.length); // dupe
	}

	/**
	 * Only the four SECRETS names are accepted here. Any other name in byte form raises
	 * UNSUPPORTED_ATTRIBUTE.
	 */
	private void set(String attr, byte[] value) throws CCCException {
		if (attr.equals("password")) {
			password = setBuf(password, value);
		} else if (attr.equals("p12pass")) {
			p12Pass = setBuf(p12Pass, value);
		} else if (attr.equals("regkey")) {
			regKey = setBuf(regKey, value);
		} else if (attr.equals("response")) {
			response = setBuf(response, value);
		} else
			throw new CCCException(E.UNSUPPORTED_ATTRIBUTE, null, attr);
	}

	/**
	 * Secrets are converted to bytes, and that temporary array is zeroed after set(attr, byte[])
	 * has copied it. Numeric attributes go through Integer.parseInt, so a non-number throws
	 * NumberFormatException rather than CCCException.
	 */
	private void set(String attr, String value) throws CCCException {
		if (SECRETS.contains(attr)) {
			byte[] bytes = getBytes(value);
			set(attr, bytes);
			setBuf(bytes, null);
		} else if (attr.equals("type"))
			type = value;
		else if (attr.equals("version")) {
			Logger.write("CCC:Setting version to:" + value, Logger.LOGGER_TRACE);
			version = value;
		}else if (attr.equals("host")) {
			host = value;
		}
		else if (attr.equals("port")) {
			port = Integer.parseInt(value);
		} else if (attr.equals("timeout")) {
			timeout = Integer.parseInt(value);
		} else if (attr.equals("proxyhost")) {
			proxyHost = value;
		} else if (attr.equals("proxyport")) {
			proxyPort = Integer.parseInt(value);
		} else if (attr.equals("cacert")) {
			cACert = value;
		} else if (attr.equals("cn")) {
			cN = value;
		} else if (attr.equals("dn")) {
			dN = value;
		} else if (attr.equals("auth")) {
			auth = value;
		} else if (attr.equals("user")) {
			user = value;
		} else if (attr.equals("p12file")) {
			p12File = value;
		} else if (attr.equals("uRLPrefix")) {
			uRLPrefix = value;
		} else if (attr.equals("L2TPSecretKey")) {
			L2TPSecretKey = value;
		} else if (attr.equals("clientSideTimeOut")) {
			clientSideTimeOut = Integer.parseInt(value);
		} else if (attr.equals("activeSessionTimeOut")) {
			activeSessionTimeOut = Integer.parseInt(value);
		} else if (attr.equals("l2tpConnectionMode")) {
			l2tpConnectionMode = value;
		} else if (attr.equals("androidEmailConnectionMode")) {
			androidEmailConnectionMode = value;
		} else if (attr.equals("allowEmailConfigiguration")) {
			allowEmailConfigiguration = Integer.parseInt(value);
		} else if (attr.equals("allowCertExport")) {
			allowCertExport = Integer.parseInt(value);
		} else if (attr.equals("p12caserver")) {
			p12CACert = value;
		} else if (attr.equals("preSharedKey")) {
			preSharedKey = value;
		} else if (attr.equals("isPreSharedKeyEnable")) {
			// Any value other than "true" leaves the flag as it was, so this attribute can turn
			// the flag on but never off.
			if (value.equals("true"))
				isPreSharedKeyenable = true;
		} else if (attr.equals("vpnUserName")) {
			vpnUserName = value;
		} else if (attr.equals("p12servercert")) {
			p12ServerCert = value;
		} else if (attr.equals("insecure")) {
			if (value.equals("true"))
				insecure = true;
		} else
			throw new CCCException(E.UNSUPPORTED_ATTRIBUTE, null, attr);
	}

	/**
	 * Char arrays for secrets are encoded straight to bytes without creating a String. Other names
	 * fall back to the String overload.
	 */
	private void set(String attr, char[] value) throws CCCException {
		if (SECRETS.contains(attr)) {
			byte[] bytes = getBytes(value);
			set(attr, bytes);
			setBuf(bytes, null);
		} else
			set(attr, new String(value));
	}

	/**
	 * The runtime type picks the overload. A null value would fail on value.getClass(), so the
	 * constructor replaces nulls with "" first.
	 */
	public void set(String attr, Object value) throws CCCException {
		if (value instanceof String)
			set(attr, (String) value);
		else if (value instanceof byte[])
			set(attr, (byte[]) value);
		else if (value instanceof char[])
			set(attr, (char[]) value);
		else
			throw new CCCException(E.UNSUPPORTED_ATTR_TYPE, value.getClass());
	}

	/**
	 * Replaces any earlier shared instance. The attribute pairs are applied in order, so a later
	 * duplicate name wins.
	 */
	public static CCC initialiseCCC(Callbacks cbs, Object... props)
			throws CCCException {
		INSTANCE = new CCC(cbs, props);
		return INSTANCE;
	}

	public static CCC getInstance() {
		return INSTANCE;
	}

	/**
	 * Lets a caller put back an instance it kept, for example after another initialiseCCC call.
	 */
	public static void restoreInstance(CCC instance) {
		INSTANCE = instance;
	}

	public String getHost() {
		return host;
	}

	public String getcACert() {
		return this.cACert;
	}

	public String getUrlPrefix() {
		return this.uRLPrefix;
	}

	public void setUrlPrefix(String pref) {
		this.uRLPrefix = pref;
	}

	public String getMobilePortal() {
		return this.mobilePortal;
	}

	public void setMobilePortal(String tmpMobilePortal) {
		this.mobilePortal = tmpMobilePortal;
	}

	/**
	 * Zeroes every cookie buffer before emptying both lists, so arrays handed out earlier by
	 * getCookies end up all zeros.
	 */
	private void cleanseCookies() {
		for (byte[] ba : cookies)
			setBuf(ba, null);
		for (byte[] ba : extendedCookies)
			setBuf(ba, null);
		cookies.clear();
		extendedCookies.clear();
	}

	/**
	 * Wipes every secret and the session state. The session becomes null, so isNeedAuth reports
	 * that authentication is needed again.
	 */
	public void cleanse() {
		password = setBuf(password, null);
		p12Pass = setBuf(p12Pass, null);
		regKey = setBuf(regKey, null);
		response = setBuf(response, null);
		session = setBuf(session, null);
		activationID = setBuf(activationID, null);
		activationOTP = setBuf(activationOTP, null);
		cleanseCookies();
	}

	/**
	 * Last-chance wipe and socket close when the object is collected. Explicit cleanse and
	 * connectionTeardown calls do the same work earlier.
	 */
	protected void finalize() throws Throwable {
		try {
			cleanse();
			connectionTeardown();
		} finally {
			super.finalize();
		}
	}

	/**
	 * SHA-1 of the DER encoding of the first accepted issuer, rendered two ways by BtoE and joined
	 * by a space. It needs acceptedIssuers to be set, as initTrustManager does.
	 */
	public String getFingerprint() {
		String ret = null;
		try {
			byte[] fp = MessageDigest.getInstance("SHA").digest(getCACert());
			ret = BtoE.encode(fp) + ' ' + BtoE.encode(fp, 8);
		} catch (NoSuchAlgorithmException neverhappen) {
		}
		return ret;
	}

	public String getCN() {
		return cN;
	}

	public String getDN() {
		return dN;
	}

	/**
	 * Returns a copy, so callers cannot alter the stored key. It throws if no authentication has
	 * set activeKey yet.
	 */
	public byte[] getActiveKey() {
		return copyOf(activeKey, activeKey.length);
	}

	public byte[] getRegKey() {
		return copyOf(regKey, regKey.length);
	}

	public byte[] getbytePassword() {
		return copyOf(password, password.length);
	}

	public long getExpiration() {
		return expiration;
	}

	/**
	 * Drops any stored entry with the same name before adding a private copy, so the list never
	 * holds two values for one name.
	 */
	public void setExtendedCookie(byte[] cookie) {
		removeExtendedCookie(cookie);
		extendedCookies.add(copyOf(cookie, cookie.length));
	}

	/**
	 * Same replace-by-name rule as setExtendedCookie, applied to the name=value list sent in
	 * requests.
	 */
	public void setCookie(byte[] cookie) {
		removeCookie(cookie);
		cookies.add(copyOf(cookie, cookie.length));
	}

	/**
	 * The name is the part before the first '='. A stored entry matches when it has '=' at that
	 * same offset and the same leading bytes. The last match is removed and zeroed.
	 */
	public void removeCookie(byte[] cookie) {
		int end = indexOf(cookie, EQUAL_SIGN);
		byte[] retCookie = null;
		for (byte[] c : cookies)
			if (c.length > end && c[end] == EQUAL_SIGN[0]
					&& startsWith(c, cookie, end))
				retCookie = c;
		if (retCookie != null) {
			cookies.remove(retCookie);
			setBuf(retCookie, null);
		}
	}

	public void removeExtendedCookie(byte[] cookie) {
		int end = indexOf(cookie, EQUAL_SIGN);
		byte[] retCookie = null;
		for (byte[] c : extendedCookies)
			if (c.length > end && c[end] == EQUAL_SIGN[0]
					&& startsWith(c, cookie, end))
				retCookie = c;
		if (retCookie != null) {
			extendedCookies.remove(retCookie);
			setBuf(retCookie, null);
		}
	}

	/**
	 * Returns the live list, not a copy. Changes made through it affect what requestNR sends.
	 */
	public Collection<byte[]> getCookies() {
		return cookies;
	}

	public Collection<byte[]> getExtendedCookies() {
		return extendedCookies;
	}

	/**
	 * The collection must be an ArrayList, because it is cast and stored directly as the working
	 * list.
	 */
	public void setCookies(Collection<byte[]> cks) {
		cookies = (ArrayList<byte[]>) cks;
	}

	public void setExtendedCookies(Collection<byte[]> ecks) {
		extendedCookies = (ArrayList<byte[]>) ecks;
	}

	public Collection<Bookmark> getBookmarks() {
		return bookmarks;
	}

	/**
	 * Creates a TLS context from the given key and trust managers. The default random source is
	 * used because null is passed.
	 */
	private SSLSocketFactory getSocketFactory(KeyManager[] kms, TrustManager[] tms) throws CCCException {
		try {
			SSLContext sslCtx = SSLContext.getInstance("TLS");
			sslCtx.init(kms, tms, null);
			return sslCtx.getSocketFactory();
		} catch (NoSuchAlgorithmException nsae) {
			throw new CCCException(E.UNEXPECTED, nsae);
		} catch (KeyManagementException kme) {
			throw new CCCException(E.UNEXPECTED, kme);
		}
	}

	/**
	 * Builds a platform trust manager from the single CA certificate in cACert, stored under alias
	 * "0" in an empty key store.
	 */
	private void initTrustManager() throws CCCException {
		try {
			initAcceptedIssuers(openFile(cACert));
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			ks.setCertificateEntry("0", getAcceptedIssuers()[0]);
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
		} catch (KeyStoreException kse) {
			throw new CCCException(E.UNEXPECTED, kse);
		} catch (NoSuchAlgorithmException nsae) {
			throw new CCCException(E.UNEXPECTED, nsae);
		} catch (IOException ioe) {
			throw new CCCException(E.UNEXPECTED, ioe);
		} catch (CertificateException ce) {
			throw new CCCException(E.UNEXPECTED, ce);
		}
	}

	/**
	 * sockFactory always trusts through this object, which accepts any chain. The
	 * client-certificate factory is only built when cert is true and none exists yet.
	 */
	private void initSSL(boolean cert) throws CCCException {
		try {
			if (sockFactory == null) {
				sockFactory = getSocketFactory(null,new TrustManager[] { this });
				// During verify() only the plain factory is needed, so the method stops here the
				// first time it builds one.
				if (isVerify)
					return;
			}

			if (cert && certSockFactory == null) {
				KeyManagerFactory kmf = KeyManagerFactory
						.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				KeyStore ks = KeyStore.getInstance("PKCS12");
				InputStream is = null;
				char[] chars = null;
				try {
					is = openFile(p12File);
					// Without an explicit p12 password, everything after the first '-' in regKey
					// is used. For regKey "ab-cd", begin becomes 3 and p12Pass becomes "cd".
					if (p12Pass == null) {
						if (regKey == null)
							throw new CCCException(E.UNEXPECTED, "cannot guess p12 password");
						int begin = -1;
						for (int i = 0; i < regKey.length; i++) {
							if (begin >= 0 || regKey[i] == '-') {
								if (begin > 0)
									p12Pass[i - begin] = regKey[i];
								else {
									begin = i + 1;
									p12Pass = new byte[regKey.length - begin];
								}
							}
						}
					}
					// The char copy of the password is zeroed in the finally block whether or not
					// loading the key store succeeds.
					chars = getChars(p12Pass);
					cbs.println("loading cert...");
					ks.load(is, chars);
					cbs.println("cert loaded!");
					kmf.init(ks, chars);
				} catch (FileNotFoundException fnfe) {
					throw new CCCException(E.P12_CERT_READ, fnfe);
				} catch (IOException ioe) {
					throw new CCCException(E.P12_CERT_READ, ioe);
				} catch (CertificateException ce) {
					throw new CCCException(E.P12_CERT_READ, ce);
				} catch (UnrecoverableKeyException uke) {
					throw new CCCException(E.P12_CERT_READ, uke);
				} finally {
					safeClose(is);
					if (chars != null)
						Arrays.fill(chars, '\000');
				}
				certSockFactory = getSocketFactory(kmf.getKeyManagers(),new TrustManager[] {this});
			}
		} catch (KeyStoreException kse) {
			throw new CCCException(E.UNEXPECTED, kse);
		} catch (NoSuchAlgorithmException nsae) {
			throw new CCCException(E.UNEXPECTED, nsae);
		}
	}

	/**
	 * Reads exactly one X.509 certificate from the stream. That certificate is the only accepted
	 * issuer.
	 */
	private void initAcceptedIssuers(InputStream is) throws CCCException {
		try {
			acceptedIssuers = new X509Certificate[] { (X509Certificate) CertificateFactory
					.getInstance("X.509").generateCertificate(is) };
		} catch (CertificateException ce) {
			throw new CCCException(E.BAD_CA_CERT_ENCODING, ce);
		}
	}

	// Not used
	private void initAcceptedIssuers(X509Certificate cert) {
		acceptedIssuers = new X509Certificate[] { cert };
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// This object is never used to verify clients, so any call is rejected.
		throw new CertificateException(new CCCException(E.UNEXPECTED));
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// Records the chain and never throws, so the handshake itself never rejects a server.
		// connectionSetup checks serverChain[0] afterwards when isCheckTrust is true.
		serverChain = chain;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return acceptedIssuers;
	}

	public X509Certificate[] getServerChain() {
		return serverChain;
	}

	/**
	 * DER bytes of the first accepted issuer, or null if encoding fails. storeCACert and
	 * getFingerprint depend on it.
	 */
	private byte[] getCACert() {
		byte[] ret = null;
		try {
			ret = getAcceptedIssuers()[0].getEncoded();
		} catch (CertificateEncodingException ce) {
		}
		return ret;
	}

	/**
	 * Opens the TCP connection to the proxy when one is configured, otherwise to host:port. The
	 * name is resolved to a numeric address first, so lookup failures map to UNKNOWN_PROXY or
	 * UNKNOWN_HOST.
	 */
	private Socket connectSocket() throws CCCException {
		Socket sock = new Socket();
		String h = host;
		int p = port;
		if (proxyHost != null) {
			h = proxyHost;
			p = proxyPort;
		}

		try {
			InetAddress inetAddr = InetAddress.getByName(h);
			// A failed one-second reachability probe only logs a message, and the connect is still
			// attempted.
			if (inetAddr.isReachable(1000) == false)
				Logger.write("CCC::Host resolution timed out. Trying anyway.",Logger.LOGGER_TRACE);
			h = InetAddress.getByName(h).getHostAddress();
			Logger.write("CCC::done with host resolution.",Logger.LOGGER_TRACE);
		} catch (UnknownHostException uhe) {
			if (proxyHost != null)
				throw new CCCException(E.UNKNOWN_PROXY);
			throw new CCCException(E.UNKNOWN_HOST);
		} catch (IOException exp) {
			exp.printStackTrace();
			throw new CCCException(E.UNKNOWN_HOST);
		}
		try {
			// Connect and read timeouts both use timeout in milliseconds: the default 30 gives
			// 30000 ms.
			sock.connect(new InetSocketAddress(h, p), timeout * 1000);
		} catch (IOException ioe) {
			throw new CCCException(E.TCP_CONNECT, ioe);
		}
		// Records the local address chosen for this connection. locationAwareness sends it as
		// source_ip.
		localAddress = sock.getLocalAddress().getHostAddress();
		try {
			sock.setSoTimeout(timeout * 1000);
		} catch (IOException ioe) {
			throw new CCCException(E.UNEXPECTED, ioe);
		}
		if (proxyHost != null) {
			try {
				OutputStream os = sock.getOutputStream();
				String target = host + ':' + port;
				// Asks the proxy for a tunnel to the real host:port. The TLS layer is added on top
				// of this socket later.
				String req = "CONNECT " + target + " HTTP/1.0\n" + "Host: "
						+ target + "\n\n";
				os.write(getBytes(req));
				os.flush();
			} catch (IOException ioe) {
				throw new CCCException(E.PROXY_REQUEST, ioe);
			}
			try {
				InputStream is = sock.getInputStream();
				int ph = 0;
				// skip the proxy reply up to the empty line
				while (true) {
					// Reads the proxy reply one byte at a time so that no byte of the later TLS
					// stream is consumed.
					int b = is.read();
					if (b < 0)
						throw new CCCException(E.MALFORMED_PROXY_REPLY);
					if (b == '\r')
						continue;
					// Carriage returns are skipped, so the header ends at two '\n' in a row. For
					// "HTTP/1.0 200 OK\r\n\r\n" this returns right after the final '\n'.
					if (ph == '\n' && b == '\n')
						return sock;
					ph = b;
				}
			} catch (IOException ioe) {
				throw new CCCException(E.PROXY_REPLY, ioe);
			}
		}
		return sock;
	}

	/**
	 * Leaves enabled only the listed cipher suites and protocols that the socket also supports. If
	 * none match, the enabled list is empty and the handshake fails.
	 */
	private void chooseSSLParams() {
		String es[] = sock.getEnabledCipherSuites();
		String o[] = { "TLS_AES_256_GCM_SHA384", "TLS_AES_128_GCM_SHA256",
				"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
				"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" };
		ArrayList<String> al = new ArrayList<String>();
		// The outer loop runs over the preference list, so the order of o is kept.
		for (String suite : o)
			for (String e : es)
				if (e.equals(suite))
					al.add(suite);
		sock.setEnabledCipherSuites(al.toArray(new String[0]));
		// Only TLS 1.3 and TLS 1.2 are kept, and only those the socket reports as supported.
		String p[] = { "TLSv1.3", "TLSv1.2" };
		ArrayList<String> ap = new ArrayList<String>();
		for (String protocol : p)
			for (String s : sock.getSupportedProtocols())
				if (s.equals(protocol))
					ap.add(protocol);
		sock.setEnabledProtocols(ap.toArray(new String[0]));
	}

	public void connectionSetup() throws CCCException {
		connectionSetup(false);
	}

	/**
	 * Closes any previous socket, then goes from TCP and proxy tunnel, to the TLS wrapper, to the
	 * handshake, to the trust check, strictly in that order. The handshake fills serverChain, and
	 * the check compares it to the stored certificate.
	 */
	private void connectionSetup(boolean cert) throws CCCException {
		connectionTeardown();
		Socket sock = connectSocket();
		initSSL(cert);
		try {
			SSLSocketFactory factory = sockFactory;
			if (cert)
				factory = certSockFactory;
			if (factory == null)
				throw new CCCException(E.UNEXPECTED, "bad SSL initialization");
			// autoClose is true, so closing the SSL socket also closes the plain socket
			// underneath. The plain socket is now owned by this.sock.
			this.sock = (SSLSocket) factory.createSocket(sock, host, port,
					true);
		} catch (IOException ioe) {
			throw new CCCException(E.UNEXPECTED, ioe);
		}
		// Drops the local plain-socket reference once the SSL socket owns it.
		sock = null;

		chooseSSLParams();
		try {
			// The handshake calls checkServerTrusted, which refreshes serverChain for the checks
			// below.
			this.sock.startHandshake();
		} catch (IOException ioe) {
			connectionTeardown();
			throw new CCCException(E.SSL_HANDSHAKE, null);
		} finally {
			safeClose(sock);
		}
		try {
			// With checking on, the certificate presented must be byte-identical to the one stored
			// in p12ServerCert. This loads the stored one the first time.
			if (this.isCheckTrust) {
				if (ServercertX509 == null) {
					try {
						loadTrustedServerCert();
					} catch (CertificateException cse) {
						cse.printStackTrace();
						throw new CCCException(
								E.CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED,
								cse);
					}
				}
				if (!(isEqual(ServercertX509.getEncoded(),
						serverChain[0].getEncoded()))) {
					try {
						// On a mismatch, the new certificate is verified against the stored CA and
						// saved. The code then reconnects and compares again, recursively, against
						// the freshly loaded file.
						certificateReplacement();
					} catch (NoSuchAlgorithmException nse) {
						throw new CCCException(
								E.CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED,
								nse);
					} catch (CCCException csee) {
						throw new CCCException(
								E.CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED,
								csee);
					}
					// The replacement used and closed the connection: connect again, checked
					// against the certificate it stored.
					isCheckTrust = true;
					ServercertX509 = null;
					connectionSetup(cert);
				}
			}
		} catch (CertificateEncodingException cee) {
			cee.printStackTrace();
		}
	}

	/**
	 * Safe to call repeatedly: a null socket is skipped and the reference is cleared.
	 */
	public void connectionTeardown() {
		safeClose(sock);
		sock = null;
	}

	/**
	 * Closes any Closeable, or a Socket, and ignores IOException. Null and other types are
	 * ignored.
	 */
	private static void safeClose(Object o) {
		try {
			if (o instanceof Closeable)
				((Closeable) o).close();
			else if (o instanceof Socket)
				((Socket) o).close();
		} catch (IOException ioe) {
		}
	}

	/**
	 * Runs a connection without a client certificate and closes it. The isVerify flag is always
	 * reset, even when setup throws.
	 */
	public void verify() throws CCCException {
		try {
			oldServerCert = null;
			isVerify = true;
			connectionSetup();
			connectionTeardown();
		} finally {
			isVerify = false;
		}
	}

	/**
	 * When cACert is a "data:" name, the certificate is printed as a data line instead of written.
	 * Otherwise it goes to os, or to a file named cACert that is opened here.
	 */
	public void storeCACert(OutputStream os) throws CCCException {
		if (cACert != null && cACert.startsWith("data:"))
			cbs.println("data:," + new String(SetLite.e(getCACert(), false)));
		else {
			FileOutputStream fos = null;
			try {
				if (os == null) {
					fos = cbs.openFileOutput(cACert);
					os = fos;
				}
				os.write(getCACert());
			} catch (FileNotFoundException fnfe) {
				throw new CCCException(E.CA_CERT_WRITE, fnfe);
			} catch (IOException ioe) {
				throw new CCCException(E.CA_CERT_WRITE, ioe);
			} finally {
				// Only the stream opened here is closed. A stream passed in by the caller stays
				// open.
				safeClose(fos);
			}
		}
	}

	/**
	 * Rejects any byte with the high bit set. Request headers and bodies must therefore be 7-bit
	 * ASCII.
	 */
	private static void assertASCII(byte[] b, String message) throws CCCException {
		for (byte x : b)
			if (x < 0)
				throw new CCCException(E.NON_ASCII_MESSAGE, message);
	}

	/**
	 * Reads up to '\n' into a 1024-byte buffer. A line that fills the buffer, or a stream that
	 * ends first, raises MALFORMED_SERVER_REPLY. The working buffer is zeroed in finally.
	 */
	private static byte[] readLine(InputStream is) throws CCCException {
		byte[] max = new byte[1024];
		try {
			int i = 0;
			while (true) {
				if (i >= max.length)
					break;
				int b;
				try {
					b = is.read();
				}catch(SSLProtocolException sslExp)
				{
					throw new CCCException(E.SSL_ERR_CLOSE_CONN, sslExp);
				}
				catch (IOException ioe) {
					throw new CCCException(E.MALFORMED_SERVER_REPLY, ioe);
				}
				if (b < 0)
					throw new CCCException(E.MALFORMED_SERVER_REPLY);
				if (b == '\n')
					break;
				max[i++] = (byte) b;
			}
			if (i >= max.length)
				throw new CCCException(E.MALFORMED_SERVER_REPLY);
			// Strips the trailing '\r', tabs and spaces, so "Host: x \r" becomes "Host: x".
			while (i > 0 && (max[i - 1] == '\r' || max[i - 1] == '\t' || max[i - 1] == ' '))
				--i;
			return copyOf(max, i);
		} finally {
			setBuf(max, null);
		}
	}

	/**
	 * Works on a copy and folds only ASCII A–Z. Other bytes are left unchanged.
	 */
	private static byte[] toLower(byte[] b) {
		b = copyOf(b, b.length);
		for (int i = 0; i < b.length; ++i)
			if (b[i] >= 'A' && b[i] <= 'Z')
				b[i] += 'a' - 'A';
		return b;
	}

	private static boolean startsWith(byte[] toExamine, byte[] prefix) {
		return startsWith(toExamine, prefix, prefix.length);
	}

	/**
	 * True only when both arrays have at least len bytes and their first len bytes match.
	 */
	private static boolean startsWith(byte[] toExamine, byte[] prefix, int len) {
		if (toExamine.length < len || len > prefix.length)
			return false;
		for (int i = 0; i < len; ++i)
			if (toExamine[i] != prefix[i])
				return false;
		return true;
	}

	/**
	 * Compares buf[l] with every byte of chars. With the one-byte patterns used here, it returns
	 * the first position of that byte, or -1.
	 */
	private static int indexOf(byte[] buf, byte[] chars) {
		words: for (int l = 0; l < buf.length; ++l) {
			for (int m = 0; m < chars.length; ++m)
				if (buf[l] != chars[m])
					continue words;
			return l;
		}
		return -1;
	}

	/**
	 * Skips bytes up to and including ' ' (unsigned) at both ends, starting from index start. For
	 * "Content-Length: 42" split at the colon, the value becomes "42".
	 */
	private static byte[] trim(byte[] buf, int start) {
		while (start < buf.length && (buf[start] & 0xff) <= ' ')
			++start;
		int end = buf.length;
		while (end > start && (buf[end - 1] & 0xff) <= ' ')
			--end;
		byte[] ret = new byte[end - start];
		System.arraycopy(buf, start, ret, 0, ret.length);
		return ret;
	}

	private byte[] request(byte c[]) throws CCCException {
		return request(c, null);
	}

	public byte[] request(byte[] data, String webUrl) throws CCCException {
		return request(data, webUrl, null, false);
	}

	public byte[] request(byte[] data, String webUrl, boolean PostEnforce)
			throws CCCException {
		return request(data, webUrl, null, PostEnforce);
	}

	/**
	 * Follows up to four Location replies. Each attempt starts from a copy of the caller's hdrs.
	 * When a reply has no Location, its headers are copied back into hdrs and the body is
	 * returned.
	 */
	public byte[] request(byte[] c, String webUrl, Headers hdrs, boolean PostEnforce) 
			throws CCCException {
		Headers h = new Headers();
		byte[] reqRet;
		for (int i = 0; i < 4; ++i) {
			h.replace(hdrs);
			reqRet = requestNR(c, webUrl, h, PostEnforce);
			byte[] k = null;
			if (h != null)
				k = h.getFirst("location");
			if (k == null) {
				if (hdrs == null)
					hdrs = new Headers();
				hdrs.replace(h);
				h.cleanse();
				return reqRet;
			}
			String tempurl = new String(getChars(k));
			URL newurl = null;
			try {
				newurl = new URL(new URL("https", host, webUrl == null ? "/clients/" : webUrl), tempurl);
			} catch (MalformedURLException mfue) {
				throw new CCCException(E.MALFORMED_SERVER_REPLY, mfue);
			}
			// Switching host here affects every later request and connection made by this object,
			// not only this call.
			host = newurl.getHost();
			webUrl = newurl.getFile();
			connectionTeardown();
			connectionSetup();
		}
		h.cleanse();
		throw new CCCException(E.TOO_MANY_REDIRECTS);
	}

	/**
	 * Sends one HTTP/1.1 request on the open socket and reads one reply. There is no redirect
	 * handling here: a 3xx Location is put into hdrs for request() to follow.
	 */
	public byte[] requestNR(byte[] data, String webUrl, Headers hdrs, boolean PostEnforce) throws CCCException {
		String method = "GET";
		// The method is GET unless data is given or PostEnforce is set. An empty POST still sends
		// "Content-length: 0".
		if (PostEnforce == true)
			method = "POST";
		String dataContent = null;
		if (data != null) {
			assertASCII(data, "data");
			method = "POST";
			dataContent = "Content-length: " + data.length + "\r\n"
					+ "Content-Type: application/x-www-form-urlencoded\r\n";

		} else if (PostEnforce == true)
			dataContent = "Content-length: 0\r\n"
					+ "Content-Type: application/x-www-form-urlencoded\r\n";
		byte[] cook = null;
		// With n cookies, the template has 2n+1 pieces: "Cookie: ", a value, "; " between values,
		// and "\r\n". For two cookies this gives "Cookie: a=1; b=2\r\n".
		if (cookies != null && cookies.size() > 0) {
			String[] cFormat = new String[(cookies.size() * 2) + 1];
			Arrays.fill(cFormat, null);
			cFormat[0] = "Cookie: ";
			for (int i = 2; i < cFormat.length; i += 2)
				cFormat[i] = "; ";
			cFormat[cFormat.length - 1] = "\r\n";
			cook = format(cFormat, cookies.toArray());
		}
		byte[] h = null;
		if (webUrl == null)
			webUrl = "/clients/";
		// GET requests carry Host and Connection. POST requests also send a Referer built from
		// host. A null cookie or content slot formats to nothing.
		if (data == null && PostEnforce == false) {
			String format[] = new String[] { null, " ", null,
					" HTTP/1.1\r\n", "Host: " + host + "\r\n",
					"Connection: Keep-alive\r\n", null, null, "\r\n" };
			h = format(format, method, webUrl, cook, dataContent);
		} else {
			String format[] = new String[] { null, " ", null,
					" HTTP/1.1\r\n", "Host: " + host + "\r\n",
					"Referer: https://" + host + "/\r\n",
					"Connection: Keep-alive\r\n", null, null, "\r\n" };
			h = format(format, method, webUrl, cook, dataContent);
		}
		setBuf(cook, null);
		assertASCII(h, "header");
		try {
			OutputStream os = sock.getOutputStream();
			os.write(h);
			if (data != null)
				os.write(data);
		} catch (IOException ioe) {
			throw new CCCException(E.SERVER_REQUEST, ioe);
		}
		InputStream is;
		try {
			is = sock.getInputStream();
		} catch (IOException ioe) {
			throw new CCCException(E.SERVER_RESPONSE_FAILED, ioe);
		}

		byte[] k;
		boolean newHeaders = false;
		if (hdrs != null)
			hdrs.cleanse();
		else {
			newHeaders = true;
			hdrs = new Headers();
		}
		// The status line is split into at most three parts, so "HTTP/1.1 302 Found" gives
		// ["HTTP/1.1", "302", "Found"].
		String status[] = new String(readLine(is)).split("\\s", 3);
		byte COLON[] = new byte[1];
		COLON[0] = (byte) ':';
		try {
			while (true) {
				k = readLine(is);
				byte lk[] = toLower(k);
				if (lk.length == 0)
					break;
				// Keys are lower-cased and trimmed. Values keep their original case and are
				// trimmed by trim. Repeated headers are stored as a list.
				int end = indexOf(lk, COLON);
				String key = new String(lk, 0, end).trim();
				hdrs.add(key, trim(k, end + 1));
				setBuf(lk, null);
				setBuf(k, null);
			}
		}
		catch (CCCException cce) {
			if (hdrs != null)
				hdrs.cleanse();
			throw cce;
		}

		int replyLen = -1;
		// Parses leading decimal digits only, stopping at the first non-digit: "42" gives 4*10+2 =
		// 42.
		k = hdrs.removeAndFirst("content-length");
		if (k != null) {
			replyLen = 0;
			for (byte d : k) {
				if (d < '0' || d > '9')
					break;
				replyLen *= 10;
				replyLen += d - '0';
			}
		}
		String location = null;
		k = hdrs.removeAndFirst("location");
		if (k != null) {
			location = new String(getChars(k));
			setBuf(k, null);
		}
		// Each Set-Cookie is stored whole as an extended cookie. Its name=value part up to the
		// first space, tab or ';' goes into the request cookies: "sid=x; path=/" stores "sid=x".
		Collection<byte[]> clk = hdrs.remove("set-cookie");
		if (clk != null) {
			for (byte[] newCookie : clk) {
				setExtendedCookie(newCookie);
				int i = 0;
				while (i < newCookie.length && newCookie[i] != ' ' && newCookie[i] != '\t'
						&& newCookie[i] != ';')
					i++;
				setCookie(copyOf(newCookie, i));
				setBuf(newCookie, null);
			}
		}
		if (newHeaders)
			hdrs.cleanse();

		// A 3xx reply pointing at /Login/Login means the session is gone. Any other 3xx hands its
		// location back to the caller.
		if (status[1].startsWith("3")) {
			if ("/Login/Login".equals(location))
				throw new CCCException(E.NEED_AUTHENTICATION);
			hdrs.add("location", getBytes(location));
		} else if (!"200".equals(status[1])) {
			if (status[1].startsWith("3")
					&& "/Login/Login".equals(location))
				throw new CCCException(E.NEED_AUTHENTICATION);
			if (status.length > 2) {
				throw new CCCException(E.SERVER_REQUEST_FAILED,
						status[1] + ' ' + status[2]);
			} else {
				Logger.write(
						"CCC: Unexcpected server status. only 1 string",
						Logger.LOGGER_FATAL);
				throw new CCCException(E.SERVER_REQUEST_FAILED, status[1]);
			}
		}

		// Without Content-Length, the body is everything until the stream ends.
		if (replyLen == -1) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				while (true) {
					int b = is.read();
					if (b < 0)
						break;
					baos.write((byte) b);
				}
			} catch (IOException ioe) {
				throw new CCCException(E.MALFORMED_SERVER_REPLY, ioe);
			}
			k = baos.toByteArray();
		} else {
			int i = 0;
			// Declared bodies over 256*1024 = 262144 bytes are refused before any buffer is
			// allocated.
			if (replyLen > 256 * 1024)
				throw new CCCException(E.SERVER_REPLY_TOO_LARGE, "" + replyLen);
			k = new byte[replyLen];
			try {
				while (i < replyLen) {
					int n;
					try {
						n = is.read(k, i, replyLen - i);
					} catch (IOException ioe) {
						throw new CCCException(E.MALFORMED_SERVER_REPLY, ioe);
					}
					if (n < 0)
						throw new CCCException(E.MALFORMED_SERVER_REPLY);
					i += n;
				}
			} catch (CCCException cce) {
				setBuf(k, null);
				throw cce;
			}
		}
		return k;
	}

	private static byte[] getBytes(String s) {
		return getBytes(s.toCharArray());
	}

	/**
	 * Encodes each char as 1, 2 or 3 bytes depending on its range, so the scratch buffer is sized
	 * for three bytes per char. 'é' (0xE9) becomes C3 A9. The scratch buffer is zeroed after the
	 * result is copied out.
	 */
	private static byte[] getBytes(char[] s) {
		byte bytes[] = new byte[s.length * 3];
		int b = 0;
		for (int i = 0; i < s.length; ++i) {
			char c = s[i];
			if ((c & ~0x007f) == 0) {
				bytes[b++] = (byte) c;
			} else if ((c & ~0x07ff) == 0) {
				bytes[b++] = (byte) (c >>> 6 | 0xc0 | (c & 0xc0) >>> 6);
				bytes[b++] = (byte) (c & 0x3f | 0x80);
			} else {
				bytes[b++] = (byte) (c >>> 12 | 0xe0);
				bytes[b++] = (byte) ((c >>> 6) & 0x3f | (c & 0xc0) >>> 6 | 0x80);
				bytes[b++] = (byte) (c & 0x3f | 0x80);
			}
		}
		byte ret[] = copyOf(bytes, b);
		setBuf(bytes, null);
		return ret;
	}

	/**
	 * The inverse of getBytes: the lead byte decides whether 1, 2 or 3 bytes form a char, so C3 A9
	 * gives ((0x03)<<6)|0x29 = 0xE9. Only chars up to 0xFFFF are produced.
	 */
	private static char[] getChars(byte[] s) {
		char c[] = new char[s.length];
		int oi = 0;
		for (int i = 0; i < s.length; oi++) {
			c[oi] = 0;
			if ((s[i] & 0xe0) == 0xe0) {
				c[oi] = (char) (((s[i] & 0x0f) << 12));
				c[oi] |= (char) (((s[i + 1] & 0x3f) << 6));
				c[oi] |= (char) (s[i + 2] & 0x3f);
				i += 3;
			} else if ((s[i] & 0xc0) == 0xc0) {
				c[oi] = (char) (((s[i] & 0x1f) << 6));
				c[oi] |= (char) (s[i + 1] & 0x3f);
				i += 2;
			} else
				c[oi] = (char) s[i++];
		}
		char ret[] = new char[oi];
		System.arraycopy(c, 0, ret, 0, oi);
		Arrays.fill(c, (char) 0);
		return ret;
	}

	private static byte[] format(String format[], Object... args) {
		return format(format, false, args);
	}

	/**
	 * Each null entry in the template takes the next argument in turn, and literal entries are
	 * copied as is. quotize URL-encodes only the arguments, never the literal pieces. All
	 * intermediate buffers are zeroed after joining.
	 */
	private static byte[] format(String format[], boolean quotize, Object... args) {
		int total = 0;
		byte ret[][] = new byte[format.length][];
		int a = 0;
		int i = 0;
		for (String s : format) {
			if (s != null) {
				ret[i] = getBytes(s);
			} else {
				Object o = args[a++];
				if (o == null)
					ret[i] = new byte[0];
				else if (o instanceof char[])
					ret[i] = getBytes((char[]) o);
				else if (o instanceof byte[])
					ret[i] = copyOf((byte[]) o, ((byte[]) o).length);
				else
					ret[i] = getBytes(o.toString());
				// setBuf wipes the unquoted argument bytes and keeps the encoded copy.
				if (quotize)
					ret[i] = setBuf(ret[i], quote(ret[i]));
			}
			total += ret[i++].length;
		}
		byte dret[] = new byte[total];
		int l = 0;
		for (byte[] k : ret) {
			System.arraycopy(k, 0, dret, l, k.length);
			l += k.length;
			setBuf(k, null);
		}
		return dret;
	}

	private static final byte[] HEX = getBytes("0123456789ABCDEF");

	/**
	 * Letters, digits and ".-*_" pass through, a space becomes '+', and every other byte becomes
	 * %XX with uppercase hex: "a b/" gives "a+b%2F".
	 */
	private static byte[] quote(byte[] arr) {
		byte[] buf = new byte[arr.length * 3];
		int ni = 0;
		for (int i = 0; i < arr.length; ++i) {
			char c = (char) (arr[i] & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || ".-*_".indexOf(c) >= 0) {
				buf[ni++] = (byte) c;
				continue;
			} else if (c == ' ') {
				buf[ni++] = '+';
				continue;
			}
			buf[ni++] = '%';
			buf[ni++] = HEX[(c >>> 4)];
			buf[ni++] = HEX[(c & 0xf)];
		}
		byte ret[] = copyOf(buf, ni);
		setBuf(buf, null);
		return ret;
	}

	/**
	 * Collects digits up to the first digit after the first dot, so "1.2.3" gives 12, "2.5" gives
	 * 25 and "1.10" gives 11. A version with no dot is scaled by ten: "12" gives 120.
	 */
	private static long readVer(String ver) throws CCCException {
		long v = 0;
		boolean last = false;
		for (int i = 0; i < ver.length(); ++i) {
			char c = ver.charAt(i);
			if (c == '.') {
				last = true;
				continue;
			}
			if (c < '0' || c > '9')
				throw new CCCException(E.MALFORMED_VERSION, ver);
			v *= 10;
			v += c - '0';
			if (last)
				return v;
		}
		return v * 10;
	}

	/**
	 * Compares readVer values, so "1.2" against "1.3" compares 12 with 13. It assumes hello has
	 * already set upgradeVersion.
	 */
	private boolean needUpgrade() throws CCCException {
		long mine = readVer(version);
		long theirs = readVer(upgradeVersion);
		return mine < theirs;
	}

	/**
	 * Sends ClientHello on its own connection and records the certificate-login URL and the
	 * upgrade offer. connect() reads those values next.
	 */
	private void hello() throws CCCException {
		byte[] rep = null;
		connectionSetup();
		String[] sFormat = new String[] { "(CCCclientRequest\n",
				"    :RequestHeader (\n", "        :id (0)\n",
				"        :type (ClientHello)\n", "    )\n",
				"    :RequestData (\n", "        :client_info (\n",
				"            :client_type (", null, ")\n",
				"            :client_version (", null, ")\n", "        )\n",
				"    )\n", ")\n" };
		try {
			byte data[] = format(sFormat, type, version);
			rep = request(data);
			SetLite s = SetLite.parse(rep, 0);
			SetLite rd = s.getSet(":ResponseData");
			certURL = rd.getSet(":connectivity_info")
					.getSet(":connect_with_certificate_url").asString();
			SetLite uc = rd.getSet(":upgrade_configuration");
			String um = uc.getSet(":upgrade_mode").asString();
			upgradeVersion = uc.getSet(":available_client_version").asString();
			upgradeURL = uc.getSet(":client_upgrade_url").asString();
			// The offer is dropped, and version and URL cleared, when the server says no_upgrade
			// or this client is not older. Otherwise the mode chooses OPTIONAL or MANDATORY.
			if (um.equals("no_upgrade") || !needUpgrade()) {
				upgradeOption = UpgradeOption.NONE;
				upgradeVersion = upgradeURL = null;
			} else if (um.equals("ask_user"))
				upgradeOption = UpgradeOption.OPTIONAL;
			else if (um.equals("force_upgrade"))
				upgradeOption = UpgradeOption.MANDATORY;
			else
				throw new CCCException(E.UNSUPPORTED_UPGRADE_MODE, um);
		} catch (SetLite.Exception se) {
			throw new CCCException(E.HELLO, se);
		} finally {
			setBuf(rep, null);
			connectionTeardown();
		}
	}

	/**
	 * Reports the local address from this connection's own connectSocket. The server answers IN or
	 * OUT, and any other answer raises UNSUPPORTED_LOCATION.
	 */
	private void locationAwareness() throws CCCException {
		byte[] rep = null;
		connectionSetup();
		String[] sFormat = new String[] { "(CCCclientRequest\n",
				"\t :RequestHeader (\n", "\t\t :id (6)\n",
				"\t\t :session_id ()\n", "\t\t :type (LocationAwareness)\n",
				"\t\t :protocol_version (100)\n", "\t )\n",
				"\t :RequestData (\n", "\t\t:source_ip (", null, ")\n",
				"\t )\n", ")\n" };
		try {
			byte data[] = format(sFormat, localAddress);
			rep = request(data);
			SetLite s = SetLite.parse(rep, 0);
			String loc = s.getSet(":ResponseData").getSet(":location")
					.asString();
			if (loc.equals("IN"))
				location = Location.IN;
			else if (loc.equals("OUT"))
				location = Location.OUT;
			else
				throw new CCCException(E.UNSUPPORTED_LOCATION, loc);
		} catch (SetLite.Exception se) {
			throw new CCCException(E.LOCATION, se);
		} finally {
			setBuf(rep, null);
			connectionTeardown();
		}
	}

	/**
	 * The user name and password are escaped with SetLite.e before going into the template. A
	 * missing password is sent as empty. The escaped copies are zeroed after formatting.
	 */
	private byte[] createPasswordAuthRequest() {
		String[] sFormat = new String[] { "(CCCclientRequest\n",
				"\t:RequestHeader (\n", "\t\t:id (2)\n",
				"\t\t:type (UserPass)\n", "\t\t:session_id ()\n", "\t)\n",
				"\t:RequestData (\n", "\t\t:client_type (", null, ")\n",
				"\t\t:endpoint_os (", null, ")\n", "\t\t:username (", null,
				")\n", "\t\t:password (", null, ")\n", "\t)\n", ")\n" };
		byte[] euser = SetLite.e(getBytes(user), true);
		byte[] epassword = SetLite.e(password == null ? new byte[0]
				: password, true);
		byte[] ret = format(sFormat, type, type, euser, epassword);
		setBuf(euser, null);
		setBuf(epassword, null);
		return ret;
	}

	/**
	 * Without a pending response, this falls back to a plain password request. Otherwise it sends
	 * the typed response along with the session id from the previous reply.
	 */
	private byte[] createChallengeResponseAuthRequest() {
		byte[] ret;
		if (response == null)
			ret = createPasswordAuthRequest();
		else {
			String[] sFormat = new String[] { "(CCCclientRequest\n",
					"\t:RequestHeader (\n", "\t\t:id (1)\n",
					"\t\t:type (MultiChallange)\n", "\t\t:session_id ()\n",
					"\t)\n", "\t:RequestData (\n",
					"\t\t:client_type (", null, ")\n",
					"\t\t:endpoint_os (", null, ")\n",
					"\t\t:auth_session_id (", null, ")\n",
					"\t\t:user_input (", null, ")\n", "\t)\n", ")\n" };
			byte[] eUserInput = SetLite.e(response, true);
			ret = format(sFormat, type, type, session, eUserInput);
			setBuf(eUserInput, null);
			// The response is used once and then wiped, so each challenge round needs a new answer
			// through the callback.
			response = setBuf(response, null);
		}
		return ret;
	}

	/**
	 * Identity comes from the client certificate presented in the TLS layer, so only the client
	 * type is sent.
	 */
	private byte[] createCertAuthRequest() {
		String[] sFormat = new String[] { "(CCCclientRequest\n",
				"\t :RequestHeader (\n", "\t\t :id (1)\n",
				"\t\t :type (CertAuth)\n", "\t\t :session_id ()\n",
				"\t )\n", "\t :RequestData (\n",
				"\t\t :client_type (", null, ")\n",
				"\t\t :endpoint_os (", null, ")\n", "\t )\n", ")\n" };
		return format(sFormat, type, type);
	}

	/**
	 * Any return code other than CLIENT_OK fails, including codes with no enum entry, for which rc
	 * is null.
	 */
	private void authParseRespHdr(SetLite rh) throws CCCException {
		try {
			ServerRc rc = ServerRc.get(Integer.parseInt(rh
					.getSet(":return_code").asString()));
			if (rc != ServerRc.CLIENT_OK) {
				throw new CCCException(E.AUTH_FAILED, rc);
			}
		} catch (SetLite.Exception se) {
			throw new CCCException(E.AUTH_REPLY_HEADER, se);
		}
	}

	/**
	 * Returns true when authentication finished ("done") and false when another round is needed
	 * ("continue"). In both cases active_key and session_id are read from the same reply.
	 */
	private boolean authParseRespData(SetLite rd) throws CCCException {
		boolean ret = false;
		try {
			byte[] dSession = null;
			try {
				String as = rd.getSet(":authn_status").asString();
				if (as.equals("done")) {
					ret = true;
					if (!rd.getSet(":is_authenticated").asString()
							.equals("true")) {
						String error = new String(getChars(rd.getSet(
								":error_message").asBinary(true)));
						throw new CCCException(E.AUTH_FAILED, error);
					}
					int exp = Integer.parseInt(rd.getSet(":active_key_timeout")
							.asString());
					if (exp < 0) {
						throw new CCCException(E.INVALID_ACTIVE_KEY_TIMEOUT,
								"" + exp);
					}

					// active_key_timeout is in minutes: 60 gives an expiration 3,600,000 ms from
					// now.
					expiration = System.currentTimeMillis() + (exp * 60L * 1000L);
				} else if (as.equals("continue")) {
					// The prompt is shown through the callback. Returning false aborts, while true
					// means the callback has set "response" for the next round.
					byte[] cResult = rd.getSet(":prompt").asBinary(true);
					String challenge = new String(getChars(cResult));
					if (!cbs.challengeResponse(this, challenge))
						throw new CCCException(E.CHAL_RESP_ABORTED);
				} else
					throw new CCCException(E.UNEXPECTED_AUTHN_STATUS, as);

				activeKey = rd.getSet(":active_key").asBinary(true);
				dSession = rd.getSet(":session_id").asBinary(false);
				session = SetLite.e(dSession, false);
			} finally {
				setBuf(dSession, null);
			}
		} catch (SetLite.Exception se) {
			throw new CCCException(E.AUTH_REPLY_DATA, se);
		}
		return ret;
	}

	/**
	 * Repeats request and parse until the server reports done. Password and challenge rounds use
	 * the default URL; certificate login ("c") goes to certURL over the client-certificate socket.
	 */
	private void authenticate() throws CCCException {
		byte[] rep = null;
		byte[] data = null;
		try {
			boolean isCert = false;
			String url = null;
			while (true) {
				// auth is a one-letter code: "p", "c", "r" or "t". Any other value raises
				// UNSUPPORTED_AUTH_METHOD.
				if (auth.equals("p"))
					data = createPasswordAuthRequest();
				else if (auth.equals("c")) {
					data = createCertAuthRequest();
					isCert = true;
					url = certURL;
				} else if (auth.equals("r"))
					data = createChallengeResponseAuthRequest();
				else if (auth.equals("t"))
					data = createCertAuthRequest();
				else
					throw new CCCException(E.UNSUPPORTED_AUTH_METHOD, auth);
				connectionSetup(isCert);
				rep = request(data, url);
				SetLite s = SetLite.parse(rep, 0);
				authParseRespHdr(s.getSet(":ResponseHeader"));
				if (authParseRespData(s.getSet(":ResponseData")))
					break;
			}
		} catch (SetLite.Exception se) {
			throw new CCCException(E.AUTH, se);
		} finally {
			setBuf(data, null);
			setBuf(rep, null);
			connectionTeardown();
		}
	}

	/**
	 * Sends the current session and the id of the stored policy ("" if none), then keeps whatever
	 * updated policy the server returns.
	 */
	private void settings() throws CCCException {
		byte[] rep = null;
		byte[] data = null;
		try {
			connectionSetup();

			String[] sFormat = new String[] { "(CCCclientRequest\n",
					"\t :RequestHeader (\n", "\t\t :id (3)\n",
					"\t\t :session_id (", null, ")\n",
					"\t\t :type (ClientSettings)\n",
					"\t\t :protocol_version (100)\n", "\t )\n",
					"\t :RequestData (ClientSettings\n",
					"\t\t :requested_policies_and_current_versions (\n",
					"\t\t\t :iphone_client_1 (", null, ")\n", "\t\t )\n",
					"\t )\n", ")\n" };
			String id = "";
			if (iphonePolicy != null) {
				SetLite ip = SetLite.parse(getBytes(iphonePolicy), 0);
				id = ip.getSet(":id").asString();
			}
			data = format(sFormat, session, id);
			rep = request(data);
			SetLite us = SetLite.parse(rep, 0).getSet(":ResponseData")
					.getSet(":updated_policies");
			try {
				// No updated entry in the reply is not an error: the stored policy is kept and
				// only the updated flag changes.
				iphonePolicy = us.getSet(":iphone_client_1").toString();
				iphonePolicyUpdated = true;
			} catch (SetLite.Exception se) {
				// iphonePolicy is either unchanged or no longer valid
				iphonePolicyUpdated = false;
			}

		} catch (SetLite.Exception se) {
			throw new CCCException(E.SETTINGS, se);
		} finally {
			setBuf(data, null);
			setBuf(rep, null);
			connectionTeardown();
		}
	}

	// true when there is no session or it expires within 15 minutes
	private boolean isNeedAuth() {
		if (session == null)
			return true;
		if (expiration < System.currentTimeMillis() + 15 * 60 * 1000)
			return true;
		return false;
	}

	/**
	 * Runs hello, the upgrade prompt, location, authentication only when needed, and settings, in
	 * that order. Each step opens and closes its own connection. If the upgrade callback returns
	 * false, the steps after it are skipped.
	 */
	public void connect() throws CCCException {
		try {
			hello();
			if (upgradeOption != UpgradeOption.NONE
					&& !cbs.upgrade(this, upgradeOption, upgradeVersion,
							upgradeURL))
				return;
			locationAwareness();
			if (location == Location.IN)
				throw new CCCException(E.ALREADY_IN_SITE);
			if (isNeedAuth())
				authenticate();
			settings();
		} finally {
			connectionTeardown();
		}
	}

	/**
	 * Refuses to overwrite an existing certificate file. If the enrollment fails after the file
	 * was created, the file is deleted in finally.
	 */
	public void enroll() throws CCCException {
		byte[] rep = null;
		byte[] data = null;
		byte[] p12Buf = null;
		FileOutputStream fos = null;
		boolean newFile = false;
		boolean success = false;
		try {
			if (cbs.getFileStreamPath(p12File).exists())
				throw new CCCException(E.ENROLL_CERT_EXISTS);
			newFile = true;
			try {
				fos = cbs.openFileOutput(p12File);
			} catch (FileNotFoundException fnfe) {
				throw new CCCException(E.ENROLL_CERT_WRITE, fnfe);
			}

			connectionSetup();

			String[] sFormat = new String[] { "(CCCclientRequest\n",
					"\t :RequestHeader (\n", "\t\t :id (5)\n",
					"\t\t :session_id ()\n",
					"\t\t :type (CertEnrollmentRequest)\n",
					"\t\t :protocol_version (100)\n", "\t )\n",
					"\t :RequestData (\n", "\t\t:regkey (", null, ")\n",
					"\t\t:password (", null, ")\n", "\t )\n", ")\n" };
			byte[] eRegKey = SetLite.e(regKey, true);
			byte[] eP12Pass = SetLite.e(p12Pass, true);
			data = format(sFormat, eRegKey, eP12Pass);
			setBuf(eRegKey, null);
			setBuf(eP12Pass, null);
			rep = request(data);
			SetLite s = SetLite.parse(rep, 0);
			SetLite rd = s.getSet(":ResponseData");
			EnrollRc rc = EnrollRc.get(Integer.parseInt(rd
					.getSet(":error_code").asString()));
			if (rc != EnrollRc.NO_ERROR)
				throw new CCCException(E.ENROLL_FAILED, rc);
			p12Buf = rd.getSet(":binary").asBinary(false);
			try {
				fos.write(p12Buf);
			} catch (IOException ioe) {
				throw new CCCException(E.ENROLL_CERT_WRITE, ioe);
			}
			success = true;
		} catch (SetLite.Exception se) {
			throw new CCCException(E.ENROLL, se);
		} finally {
			safeClose(fos);
			setBuf(p12Buf, null);
			setBuf(data, null);
			setBuf(rep, null);
			if (!success && newFile)
				cbs.getFileStreamPath(p12File).delete();
			connectionTeardown();
		}
	}

	/**
	 * Plain names are read through Callbacks. For "data:..." names, the text after the first comma
	 * is decoded by SetLite.d and served from memory.
	 */
	private InputStream openFile(String f, long[] length) throws CCCException {
		try {
			InputStream is;
			if (!f.startsWith("data:")) {
				if (length != null)
					length[0] = cbs.getFileStreamPath(f).length();
				is = cbs.openFileInput(f);
			} else {
				int offset = f.indexOf(',') + 1;
				byte data[] = getBytes(f);
				int len = data.length - offset;
				if (length != null)
					length[0] = len;
				is = new ByteArrayInputStream(SetLite.d(data, offset, len,
						false));
			}
			return is;
		} catch (FileNotFoundException fnfe) {
			throw new CCCException(E.FILE_NOT_FOUND, fnfe);
		} catch (SetLite.Exception se) {
			throw new CCCException(E.FILE_READ, se, "bad data encoding");
		}
	}

	public InputStream openFile(String f) throws CCCException {
		return openFile(f, null);
	}

	/**
	 * Reads exactly the reported length. A short read raises FILE_READ, and a partly filled buffer
	 * is zeroed before the exception leaves.
	 */
	private byte[] readFile(String f) throws CCCException {
		InputStream is = null;
		long[] length = new long[1];
		byte[] data = null;
		int offset = 0;
		try {
			is = openFile(f, length);
			if (length[0] > Integer.MAX_VALUE)
				throw new CCCException(E.FILE_TOO_LARGE, f);
			data = new byte[(int) length[0]];
			while (offset < data.length) {
				int r = is.read(data, offset, data.length - offset);
				if (r <= 0)
					throw new CCCException(E.FILE_READ, f);
				offset += r;
			}
		} catch (IOException ioe) {
			throw new CCCException(E.FILE_READ, ioe, f);
		} finally {
			if (data != null && offset < data.length)
				setBuf(data, null);
			safeClose(is);
		}
		return data;
	}

	/**
	 * Sends the current PKCS12 file and its password and overwrites the same file with the renewed
	 * binary. The read copy is wiped as soon as it has been encoded.
	 */
	public void renew() throws CCCException {
		byte[] rep = null;
		byte[] data = null;
		byte[] p12Buf = null;
		try {
			try {
				p12Buf = readFile(p12File);
			} catch (CCCException cce) {
				throw new CCCException(E.RENEWAL_CERT_READ, cce);
			}
			byte[] eP12Buf = SetLite.e(p12Buf, false);
			p12Buf = setBuf(p12Buf, null);
			byte[] eP12Pass = SetLite.e(p12Pass, true);
			connectionSetup();
			String[] sFormat = new String[] { "(CCCclientRequest\n",
					"\t :RequestHeader (\n", "\t\t :id (5)\n",
					"\t\t :session_id ()\n",
					"\t\t :type (CertRenewalRequest)\n",
					"\t\t :protocol_version (100)\n", "\t )\n",
					"\t :RequestData (\n", "\t\t:binary (", null, ")\n",
					"\t\t:password (", null, ")\n", "\t )\n", ")\n" };
			data = format(sFormat, eP12Buf, eP12Pass);
			rep = request(data);
			SetLite s = SetLite.parse(rep, 0);
			SetLite rd = s.getSet(":ResponseData");
			EnrollRc rc = EnrollRc.get(Integer.parseInt(rd
					.getSet(":error_code").asString()));
			if (rc != EnrollRc.NO_ERROR)
				throw new CCCException(E.RENEWAL_FAILED, rc);
			p12Buf = rd.getSet(":binary").asBinary(false);
			OutputStream os = null;
			try {
				os = cbs.openFileOutput(p12File);
				os.write(p12Buf);
			} catch (IOException ioe) {
				throw new CCCException(E.RENEWAL_CERT_WRITE, ioe);
			} finally {
				safeClose(os);
			}
		} catch (SetLite.Exception se) {
			throw new CCCException(E.RENEWAL, se);
		} finally {
			setBuf(p12Buf, null);
			setBuf(data, null);
			setBuf(rep, null);
			connectionTeardown();
		}
	}

	/**
	 * Decodes standard base64 whose length is a multiple of four. Each '=' counts as padding:
	 * "YWI=" decodes to 3 bytes, and one pad drops the last, leaving "ab".
	 */
	private static byte[] b64Decode(String b64enc) throws CCCException {
		int pad = 0, len = b64enc.length();
		if (len / 4 * 4 != len)
			throw new CCCException(E.ENROLL, "bad base64 length");
		byte[] dat = null;
		try {
			dat = new byte[len / 4 * 3];
			int acc = 0, i2 = 0;
			for (int i = 0; i < len; ++i) {
				int val = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
						.indexOf(b64enc.charAt(i));
				if (val == "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
						.length() - 1) {
					// '=' earlier than the last two positions ends decoding at that point.
					if (i < len - 2)
						break;
					++pad;
					val = 0;
				}
				acc *= 64;
				acc += val;
				if (i % 4 == 3) {
					dat[i2++] = (byte) ((acc >> 16) & 0xff);
					dat[i2++] = (byte) ((acc >> 8) & 0xff);
					dat[i2++] = (byte) (acc & 0xff);
					acc = 0;
				}
			}
			return copyOf(dat, i2 - pad);
		} finally {
			setBuf(dat, null);
		}
	}

	/**
	 * Keeps only the text from the first '{' to the last '}', so bytes around the JSON are
	 * ignored. Any status other than "Success" raises err with the server's errorMessage.
	 */
	private JSONObject parseJSON(byte[] data, E err) throws CCCException {
		try {
			String rs = new String(getChars(data));
			rs = rs.substring(rs.indexOf('{'), rs.lastIndexOf('}') + 1);
			JSONObject js = new JSONObject(rs);
			if (!"Success".equals(js.getString("status")))
				throw new CCCException(err,
						js.optString("errorMessage", "<unspecified error>"));
			return js;
		} catch (JSONException je) {
			throw new CCCException(err, je);
		}
	}

	public void mobileAppURLPrefix(String deviceID, String osVersion,
			String model, String longitude, String latitude) throws CCCException {
		Logger.write("CCC::mobileAppURLPrefix start", Logger.LOGGER_TRACE);
		// certificate exception need to be ignored
		isCheckTrust = false;
		// Trust checking is off for this connection because the server certificate may not be
		// stored yet.
		connectionSetup();

		// init
		appVersionStatus = null;
		appOSStatus = null;
		requiredOSVersion = null;
		requiredAPPVersion = null;
		encryptionModulus = null;
		encryptionExponent = null;
		encryptionDer = null;
		gatewayDefaultCertPem = null;
		try {
			String[] sFormat = new String[] { "clientVersion=", null,
					"&clientType=", "Android", "&deviceModel=", null,
					"&deviceId=", null, "&osVersion=", null,
					"&longitude=", null, "&latitude=", null };
			byte[] data = format(sFormat, true, new Object[] { version, model, deviceID,
					osVersion, longitude, latitude });
			String urlMobileAppURLPrefix = mobilePortal
					+ "/Login/MobileAppURLPrefix";
			// Collapses double slashes produced by joining the portal and the path, so
			// "/portal//Login" becomes "/portal/Login".
			urlMobileAppURLPrefix = urlMobileAppURLPrefix.replaceAll("//", "/");
			JSONObject js = parseJSON(
					request(data, urlMobileAppURLPrefix), E.MOBILEAPP_DISABLE);
			uRLPrefix = mobilePortal + js.optString("url_prefix", null);
			uRLPrefix = uRLPrefix.replaceAll("//", "/");
			appVersionStatus = js.optString("app_version_status", null);
			appOSStatus = js.optString("os_version_status", null);
			requiredOSVersion = js.optString("required_os_version", null);
			requiredAPPVersion = js.optString("required_app_version", null);
			encryptionModulus = js.optString("encryption_modulus", null);
			encryptionExponent = js.optString("encryption_exponent", null);
			encryptionDer = js.optString("encryption_der", null);
			gatewayDefaultCertPem = js.optString("gateway_default_cert_pem",
					null);

			// All returned fields are stored before these checks. A caller catching an upgrade
			// exception can still read the required versions and the gateway certificate.
			if (appVersionStatus.contains("Upgrade is required"))
				throw new CCCException(E.APP_VER_UPGRADE_REQUIRED, (Object) null);
			if (appOSStatus.contains("Upgrade is required"))
				throw new CCCException(E.OS_VER_UPGRADE_REQUIRED, (Object) null);
			if (appVersionStatus.contains("Upgrade is recommended"))
				throw new CCCException(E.APP_VER_UPGRADE_RECOMMENDED,
						(Object) null);
			if (appOSStatus.contains("Upgrade is recommended"))
				throw new CCCException(E.OS_VER_UPGRADE_RECOMMENDED, (Object) null);

			cbs.println(uRLPrefix);
		} finally {
			connectionTeardown();
			Logger.write("CCC::mobileAppURLPrefix finish", Logger.LOGGER_TRACE);
		}
	}

	/**
	 * Sends the activation key with an empty password and saves the returned certificate to
	 * p12File. The user name is taken from the CN in the returned DN.
	 */
	public void enrollCert() throws CCCException {
		Logger.write("CCC::enrollCert start", Logger.LOGGER_TRACE);
		isCheckTrust = true;
		connectionSetup();
		byte[] data = null;
		FileOutputStream fos = null;
		try {
			String[] sFormat = new String[] { "activationKey=", null,
					"&password=" };
			data = format(sFormat, true, new Object[] { regKey });

			JSONObject js = parseJSON(request(data, uRLPrefix + "Login/EnrollCert"), E.ENROLL);

			byte[] base64encodedCert = b64Decode(js.optString("base64encodedCert"));

			String base64encodedCertDN = null;
			if (js.optString("base64encodedCertDN") != "") {
				base64encodedCertDN = new String(b64Decode(js
						.optString("base64encodedCertDN")));
			}
			if (base64encodedCertDN == null) {
				base64encodedCertDN = js.optString("certDN");
			}
			Logger.write(base64encodedCertDN, Logger.LOGGER_TRACE);

			// The user name is the text between "CN=" and the next comma: "CN=user1,OU=x" gives
			// "user1".
			int st = base64encodedCertDN.indexOf("CN=") + 3;
			user = base64encodedCertDN.substring(st,
					base64encodedCertDN.indexOf(",", st));

			// For a "data:" target, the certificate is printed as a data line and nothing is
			// written to disk.
			if (p12File.startsWith("data:")) {
				cbs.println("data:," + new String(SetLite.e(base64encodedCert, false)));
				return;
			}

			try {
				fos = cbs.openFileOutput(p12File);
			} catch (FileNotFoundException fnfe) {
				throw new CCCException(E.ENROLL_CERT_WRITE, fnfe);
			}
			try {
				fos.write(base64encodedCert);
			} catch (IOException ioe) {
				throw new CCCException(E.ENROLL_CERT_WRITE, ioe);
			}
			cbs.println("new cert in " + p12File);
		} finally {
			connectionTeardown();
			setBuf(data, null);
			safeClose(fos);
			Logger.write("CCC::enrollCert finish", Logger.LOGGER_TRACE);
		}
	}

	/**
	 * Enrolls first if a key is known and the certificate file is missing, then logs in over the
	 * client-certificate socket with user and password as form fields.
	 */
	public void loginWithCertAndCreds(String deviceID, String osVersion,
			String model, String longitude, String latitude) throws CCCException {
		Logger.write("CCC::loginWithCertAndCreds start", Logger.LOGGER_TRACE);
		isCheckTrust = true;
		if (regKey != null && p12File != null) {
			if (cbs.getFileStreamPath(p12File).exists() == false)
				enrollCert();
		}

		connectionSetup(true);
		byte[] data = null;

		try {
			String[] sFormat = new String[] { "userName=", null,
					"&passwordDisplay=", null, "&clientVersion=", null,
					"&clientType=", "Android", "&deviceModel=", null,
					"&deviceId=", null, "&osVersion=", null,
					"&longitude=", null, "&latitude=", null };

			data = format(sFormat, true, new Object[] { user, password, version, model,
					deviceID, osVersion, longitude, latitude });

			// A marker cookie is sent with the login and removed afterwards, so only server-set
			// cookies remain and are printed.
			byte[] cookieSupport = getBytes("CheckCookieSupport=1");
			setCookie(cookieSupport);

			parseJSON(request(data, uRLPrefix + "Login/LoginWithCertAndCreds"), E.LOGIN);

			removeCookie(cookieSupport);
			for (byte[] cook : cookies) {
				cbs.println(new String(getChars(cook)));
			}
		} finally {
			setBuf(data, null);
			connectionTeardown();
			Logger.write("CCC::loginWithCertAndCreds finish", Logger.LOGGER_TRACE);
		}
	}

	/**
	 * Request failures are logged and swallowed. Secrets, session and cookies are wiped whether or
	 * not the server confirmed the sign-out.
	 */
	public void signOut() throws CCCException {
		Logger.write("CCC::signOut start", Logger.LOGGER_TRACE);
		isCheckTrust = true;
		try {
			connectionSetup();
			Logger.write("CCC::signOut connectionSetup", Logger.LOGGER_TRACE);
			parseJSON(request(null, uRLPrefix + "Portal/SignOut", true), E.SIGNOUT);
			Logger.write("CCC::signOut parseJSON done", Logger.LOGGER_TRACE);
		} catch (CCCException CCET) {
			Logger.write("CCC::signOut throws exception", Logger.LOGGER_FATAL);
			return;
		} finally {
			cleanse();
			cleanseCookies();
			connectionTeardown();
			Logger.write("CCC::signOut finish", Logger.LOGGER_TRACE);
		}
	}

	public String getUser() {
		return this.user;
	}

	/**
	 * Replaces the bookmark list only when the reply contains appList, and also updates the
	 * connection-mode and permission settings.
	 */
	public void getAppList() throws CCCException {
		Logger.write("CCC::getAppList start", Logger.LOGGER_TRACE);
		isCheckTrust = true;
		connectionSetup();
		try {
			JSONObject js;
			try {
				js = parseJSON(request(null, uRLPrefix + "Portal/GetAppList"), E.LIST);
			} catch (Exception re) {
				// Any failure becomes LIST, except a server message containing "No applications",
				// which becomes APPLIST_EMPTY.
				if (re instanceof CCCException
						&& ((CCCException) re).getMessage().contains(
								"No applications"))
					throw new CCCException(E.APPLIST_EMPTY, null);
				else
					throw new CCCException(E.LIST, null);
			}

			if (js == null)
				throw new CCCException(E.LIST, null);
			JSONArray arr = js.optJSONArray("appList");

			setL2tpConnectionMode(js.optString("l2tpConnectionMode", "Off"));

			setAllowEmailConfigiguration(js.optInt("allowActiveSyncProfileConfig", 0));

			setAndroidEmailConnectionMode(js.optString("androidEmailConnectionMode", "SSL"));

			setAllowCertExport(js.optInt("allowClientCertExport", 0));

			if (arr != null) {
				bookmarks.clear();
				for (int i = 0; i < arr.length(); i++) {
					bookmarks.add(new Bookmark(arr.optJSONObject(i)));
				}
			}
		} finally {
			connectionTeardown();
			Logger.write("CCC::getAppList finish", Logger.LOGGER_TRACE);
		}
	}

	/**
	 * Id "0" is sent for a new favourite. All four fields are URL-encoded.
	 */
	public void saveWebFavorite(String strUrl, String strTitle,
			String strComment) throws CCCException {
		Logger.write("CCC::saveWebFavorite start", Logger.LOGGER_TRACE);
		isCheckTrust = true;
		connectionSetup();
		try {
			String[] sFormat = new String[] { "Id=", null, "&Url=", null,
					"&Title=", null, "&Comment=", null };
			byte[] data = format(sFormat, true, new Object[] { "0",
					strUrl, strTitle, strComment });
			parseJSON(request(data, uRLPrefix + "Portal/SaveWebFavorite"), E.LIST);
		} finally {
			connectionTeardown();
			Logger.write("CCC::saveWebFavorite finish", Logger.LOGGER_TRACE);
		}
	}

	/**
	 * strId is part of the literal template, so it is sent without URL encoding as the name of an
	 * "=on" field.
	 */
	public void deleteWebFavorite(String strId) throws CCCException {
		Logger.write("CCC::deleteWebFavorite start", Logger.LOGGER_TRACE);
		isCheckTrust = true;
		connectionSetup();
		try {
			String[] sFormat = new String[] { "Id=", "", "&" + strId, "=on",
					"&deleteBookmark=", "remove" };
			byte[] data = format(sFormat, true, new Object[0]);
			parseJSON(request(data, uRLPrefix + "Portal/DeleteWebFavorites"),
					E.LIST);
		} finally {
			connectionTeardown();
			Logger.write("CCC::deleteWebFavorite finish", Logger.LOGGER_TRACE);
		}
	}

	/**
	 * The message is base64 encoded from UTF-8 text. Any error from the request is ignored.
	 */
	private void sendServerLog(String strMsg, int type, int serverity) {
		String[] sData = new String[] { "logType=", null, "&logSeverity=",
				null, "&logMessage=", b64encode(strMsg, "UTF-8") };
		byte[] data = format(sData, true, new Object[] { type, serverity });
		try {
			parseJSON(request(data, uRLPrefix + "Portal/SendTrackerLog"),
					E.GENERAL_EXCEPTION);
		} catch (CCCException cce) {
		}
	}

	/**
	 * The URL is base64 encoded from ISO-8859-1 and sent over the client-certificate socket. The
	 * result is translated_url, or "" if absent.
	 */
	public String translateURL(String strUrl) throws CCCException {
		Logger.write("CCC::translateURL start", Logger.LOGGER_TRACE);
		isCheckTrust = true;
		connectionSetup(true);
		try {
			String[] sFormat = new String[] { "Url=", null };
			String BASE64EuUrl = b64encode(strUrl, "ISO-8859-1");
			byte[] data = format(sFormat, true, new Object[] { BASE64EuUrl });
			JSONObject js = parseJSON(
					request(data, uRLPrefix + "Portal/TranslateURL"), E.LIST);
			return js.optString("translated_url");
		} finally {
			connectionTeardown();
			Logger.write("CCC::translateURL finish", Logger.LOGGER_TRACE);
		}
	}

	/**
	 * Sends the URL as given (URL-encoded) and returns original_url, or "" if absent.
	 */
	public String untranslateURL(String engUrl) throws CCCException {
		Logger.write("CCC::untranslateURL start", Logger.LOGGER_TRACE);
		isCheckTrust = true;
		connectionSetup();
		try {
			String[] sFormat = new String[] { "Url=", null };
			byte[] data = format(sFormat, true, new Object[] { engUrl });
			JSONObject js = parseJSON(
					request(data, uRLPrefix + "Portal/UntranslateURL"), E.LIST);
			return js.optString("original_url");
		} finally {
			connectionTeardown();
			Logger.write("CCC::untranslateURL finish", Logger.LOGGER_TRACE);
		}
	}

	/**
	 * length must be at least bytes.length, and the extra bytes are zero.
	 */
	public static byte[] zeroPad(int length, byte[] bytes) {
		byte[] padded = new byte[length]; 
		System.arraycopy(bytes, 0, padded, 0, bytes.length);
		return padded;
	}

	/**
	 * Encodes three bytes at a time with zero padding, then replaces the last one or two
	 * characters with '='. "ab" gives "YWI=". The result always goes through splitLines, so it
	 * ends with "\r\n".
	 */
	public static String b64encode(String stringExt, String charcode) {
		String b64 = "";
		String b64char = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		byte[] stringArray;
		try {
			stringArray = stringExt.getBytes(charcode);
		} catch (UnsupportedEncodingException exp) {
			stringArray = stringExt.getBytes();
		}
		int rest = stringArray.length % 3;
		int paddingcount = (3 - rest) % 3;
		stringArray = zeroPad((stringArray.length + paddingcount), stringArray);
		for (int count = 0; count < stringArray.length; count += 3) {
			int my24bits = ((stringArray[count] & 0xFF) << 16)
					+ ((stringArray[count + 1] & 0xFF) << 8)
					+ ((stringArray[count + 2]) & 0xFF);
			b64 += b64char.charAt((my24bits >> 18) & 0x3F);
			b64 += b64char.charAt((my24bits >> 12) & 0x3F);
			b64 += b64char.charAt((my24bits >> 6) & 0x3F);
			b64 += b64char.charAt((my24bits) & 0x3F);
		}
		b64 = b64.substring(0, b64.length() - paddingcount)
				+ "==".substring(0, paddingcount);
		b64 = splitLines(b64);
		return b64;
	}

	/**
	 * Cuts the text into 76-character lines, each followed by "\r\n", the last one included. Empty
	 * input gives "".
	 */
	public static String splitLines(String lineStr) {
		final int LINE_LENGTH = 76;
		String ret = "";
		for (int i = 0; i < lineStr.length(); i += LINE_LENGTH) {
			ret += lineStr.substring(i, Math.min(lineStr.length(), i
					+ LINE_LENGTH));
			ret += '\r';
			ret += '\n';
		}
		return ret;
	}

	public String getPassword() {
		return new String(password);
	}

	/**
	 * Fetched with trust checking off, before any server certificate is stored. The mobilePortal
	 * value it sets is the base that mobileAppURLPrefix builds on.
	 */
	public void mobileAppPortal() throws CCCException {
		Logger.write("CCC::mobileAppPortal start", Logger.LOGGER_TRACE);
		isCheckTrust = false;
		connectionSetup();
		try {
			JSONObject js = parseJSON(request(null, "/_cpmobile/MobileHello"), E.PREFIX);
			mobilePortal = js.optString("mobilePortal", null);
		} finally {
			connectionTeardown();
			Logger.write("CCC::mobileAppPortal finish", Logger.LOGGER_TRACE);
		}
	}

	/**
	 * l2tpSecret arrives as hex and is stored decoded. Without one, the stored key becomes null.
	 */
	public void vpnPreSharedKey() throws CCCException {
		Logger.write("CCC::vpnPreSharedKey start", Logger.LOGGER_TRACE);
		isCheckTrust = true;
		connectionSetup();
		try {
			JSONObject js = parseJSON(request(null, uRLPrefix + "Portal/GetL2TPConfig"), E.VPN_PRESHARED_KEY_FAILED);
			setPreSharedKeyenable(js.optBoolean("isL2tpEnabled", false));
			String L2TPSecretHexKey = decodeHexString(js.optString("l2tpSecret", null));
			setL2TPSecretKey(L2TPSecretHexKey);
		} finally {
			connectionTeardown();
			Logger.write("CCC::vpnPreSharedKey finish", Logger.LOGGER_TRACE);
		}

	}

	/**
	 * Reads exactly numProfiles names from the array. A bad entry is logged and skipped, so the
	 * list may be shorter than numProfiles.
	 */
	public void activeSyncProfiles() throws CCCException {
		Logger.write("CCC::activeSyncProfiles start", Logger.LOGGER_TRACE);
		isCheckTrust = true;
		connectionSetup();
		try {
			JSONObject js = parseJSON(request(null, uRLPrefix + "Portal/GetActiveSyncProfiles"), E.ACTIVESYNC_PROFILES_FAILED);

			int numProfiles = js.optInt("numProfiles", 0);
			JSONArray array = js.optJSONArray("profileDisplayNames");
			activeSyncProfilesArray.clear();
			for (int i = 0; i < numProfiles; i++) {
				try {
					activeSyncProfilesArray.add(array.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} finally {
			connectionTeardown();
			Logger.write("CCC::activeSyncProfiles finish", Logger.LOGGER_TRACE);
		}
	}

	/**
	 * The Boolean false is formatted through toString, so the field is sent as "false".
	 */
	public void activeSyncConfiguration(String profNumber) throws CCCException {
		Logger.write("CCC::activeSyncConfiguration start", Logger.LOGGER_TRACE);
		isCheckTrust = true;
		connectionSetup();
		try {
			String[] sFormat = new String[] { "profileNum=", null,
					"&connectDirectlyToExchangeServer=", null };
			byte[] data = format(sFormat, true, new Object[] { profNumber, false });
			JSONObject js = parseJSON(request(data, uRLPrefix + "Portal/GetActiveSyncConf"), E.ACTIVESYNC_CONF_FAILED);

			setExchUserName(js.optString("username", null));
			setExchEmailAddress(js.optString("emailAddress", null));
			setExchSslvpnHostName(js.optString("exchangeServerName", null));
			setExchExchangeDomainName(js.optString("exchangeDomainName", null));
		} finally {
			connectionTeardown();
			Logger.write("CCC::activeSyncConfiguration finish", Logger.LOGGER_TRACE);
		}
	}

	/**
	 * First-time trust setup with checking off. It proves the activation code by hash, checks the
	 * server's hash over the returned CA certificate, checks that the CA signed the presented
	 * server certificate, and only then writes both certificates to disk.
	 */
	public void EstablishTrust() throws CCCException, NoSuchAlgorithmException {
		Logger.write("CCC::EstablishTrust start", Logger.LOGGER_TRACE);
		isCheckTrust = false;
		connectionSetup();
		byte[] data = null;
		FileOutputStream caCertFos = null;
		FileOutputStream serverCertFos = null;
		try {
			String[] sFormat = new String[] { "protocolVersion=", null,
					"&random=", null, "&activationID=", null,
					"&signedServerCertID=", null, "&idProof=", null };

			// randombytes and the ID/OTP split must exist before any digest is built. Both are
			// refreshed here on every call.
			RandomKey();
			GetIDandOTP();
			byte[] unencryptedIdProof = new byte[activationID.length
					+ activationOTP.length];

			System.arraycopy(activationID, 0, unencryptedIdProof, 0,
					activationID.length);
			System.arraycopy(activationOTP, 0, unencryptedIdProof,
					activationID.length, activationOTP.length);

			// The ID proof sent here is SHA-1 applied twice to ID followed by OTP. enrollCert_new
			// sends the single hash instead.
			byte[] idProofDigest = SHA1Digest(unencryptedIdProof);
			byte[] doubleIdProofDigest = SHA1Digest(idProofDigest);
			String tempServerCert = null;

			if (serverChain != null) {
				try {
					tempServerCert = new String(serverChain[0].getEncoded(),
							"ISO-8859-1");
				} catch (CertificateEncodingException e) {
					throw new CCCException(E.ESTABLISH_TRUST_FAILED, e);
				} catch (UnsupportedEncodingException e) {
					throw new CCCException(E.ESTABLISH_TRUST_FAILED, e);
				}
			}
			// The DER bytes go through an ISO-8859-1 String so that each byte maps to one char
			// before base64 encoding.
			String ServerCert = b64encode(tempServerCert, "ISO-8859-1");

			String tempIdProof;
			String temprandombytes;
			try {
				tempIdProof = new String(doubleIdProofDigest, "ISO-8859-1");
				temprandombytes = new String(randombytes, "ISO-8859-1");
			} catch (UnsupportedEncodingException et) {
				et.printStackTrace();
				throw new CCCException(E.ESTABLISH_TRUST_FAILED, et);
			}
			String IdProof = b64encode(tempIdProof, "ISO-8859-1");
			String randomStr = b64encode(temprandombytes, "ISO-8859-1");
			data = format(sFormat, true, new Object[] { "1.0", randomStr, activationID,
					ServerCert, IdProof });

			JSONObject js = parseJSON(
					request(data, uRLPrefix + "Login/EstablishTrustWithICA"),
					E.ESTABLISH_TRUST_FAILED);
			byte[] CAcert = b64Decode(js.optString("base64encodedCACert"));
			byte[] GatewayDScert = b64Decode(js
					.optString("base64encodedDSGatewayCert"));
			byte[] authObj = b64Decode(js.optString("authObj"));

			// The expected authObj is SHA-1 over random bytes, then OTP, then the returned CA
			// certificate, in that order. A mismatch stops the process before anything is stored.
			byte[] tempAuthObj = new byte[CAcert.length + activationOTP.length
					+ randombytes.length];
			System.arraycopy(randombytes, 0, tempAuthObj, 0,
					randombytes.length);
			System.arraycopy(activationOTP, 0, tempAuthObj, randombytes.length,
					activationOTP.length);
			System.arraycopy(CAcert, 0, tempAuthObj, randombytes.length
					+ activationOTP.length, CAcert.length);
			byte[] myAuthObj = SHA1Digest(tempAuthObj);

			if (!isEqual(authObj, myAuthObj))
				throw new CCCException(E.ESTABLISH_TRUST_FAILED, null);

			try {
				X509Certificate CAcertX509;
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(CAcert);
					CertificateFactory cf = CertificateFactory
							.getInstance("X.509");
					CAcertX509 = (X509Certificate) cf.generateCertificate(bais);
				} catch (CertificateException cese) {
					cese.printStackTrace();
					throw new CCCException(E.ESTABLISH_TRUST_FAILED, cese);
				}
				byte[] tempservercertbytes;
				try {
					tempservercertbytes = serverChain[0].getEncoded();
				} catch (CertificateEncodingException ce) {
					ce.printStackTrace();
					throw new CCCException(E.ESTABLISH_TRUST_FAILED, ce);
				}
				byte[] servercertbytes = SHA1Digest(tempservercertbytes);

				Cipher cipher;
				try {
					cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				} catch (NoSuchPaddingException ne) {
					ne.printStackTrace();
					throw new CCCException(E.ESTABLISH_TRUST_FAILED, ne);
				}
				try {
					// Decrypting the signed blob with the CA public key must give exactly the
					// SHA-1 of the certificate this connection presented.
					cipher.init(Cipher.DECRYPT_MODE, CAcertX509.getPublicKey());
				} catch (InvalidKeyException ike) {
					ike.printStackTrace();
					throw new CCCException(E.ESTABLISH_TRUST_FAILED, ike);
				}
				try {
					byte[] dectyptedbytes = cipher.doFinal(GatewayDScert);
					if (!isEqual(servercertbytes, dectyptedbytes))
						throw new CCCException(E.ESTABLISH_TRUST_FAILED, null);
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
					throw new CCCException(E.ESTABLISH_TRUST_FAILED, e);
				} catch (BadPaddingException e1) {
					e1.printStackTrace();
					throw new CCCException(E.ESTABLISH_TRUST_FAILED, e1);
				}
				// The stored files are opened, and so emptied, only once the certificates are verified.
				caCertFos = cbs.openFileOutput(p12CACert);
				serverCertFos = cbs.openFileOutput(p12ServerCert);

			} catch (FileNotFoundException fnfe) {
				throw new CCCException(E.ESTABLISH_TRUST_FAILED, fnfe);
			}

			// The stored server certificate is the DER of serverChain[0]. connectionSetup later
			// compares against it byte for byte.
			try {
				caCertFos.write(CAcert);
				serverCertFos.write(serverChain[0].getEncoded());
			} catch (IOException ioe) {
				throw new CCCException(E.ESTABLISH_TRUST_FAILED, ioe);
			} catch (CertificateEncodingException CEE) {
				CEE.printStackTrace();
				throw new CCCException(E.ESTABLISH_TRUST_FAILED, CEE);
			}

		} finally {
			connectionTeardown();
			setBuf(data, null);
			safeClose(caCertFos);
			safeClose(serverCertFos);
			Logger.write("CCC::EstablishTrust finish", Logger.LOGGER_TRACE);
		}
	}

	/**
	 * Called when the presented certificate differs from the stored one. It asks for a CA-signed
	 * digest of the new certificate, checks it against the stored CA file, and overwrites only the
	 * server certificate file.
	 */
	public void certificateReplacement() throws CCCException,
			NoSuchAlgorithmException {
		Logger.write("CCC::certificateReplacement start", Logger.LOGGER_TRACE);
		isCheckTrust = false;
		connectionSetup();
		FileOutputStream serverCertFos = null;
		byte[] data = null;
		try {
			String[] sFormat = new String[] { "signedServerCertID=", null };
			String tempServerCert = null;

			if (serverChain != null) {
				try {
					tempServerCert = new String(serverChain[0].getEncoded(),
							"ISO-8859-1");
				} catch (CertificateEncodingException e) {
					throw new CCCException(
							E.CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED, e);
				} catch (UnsupportedEncodingException uee) {
					throw new CCCException(
							E.CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED, uee);
				}
			}
			String ServerCert = b64encode(tempServerCert, "ISO-8859-1");
			data = format(sFormat, true, new Object[] { ServerCert });

			JSONObject js = parseJSON(
					request(data, "/Login/ProvideSignedServerCert"),
					E.CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED);
			byte[] GatewayDScert = b64Decode(js.optString("base64encodedCert"));
			X509Certificate CAcertX509;
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				// The CA certificate comes from the file written by EstablishTrust, so that call
				// must have succeeded once before.
				CAcertX509 = (X509Certificate) cf
						.generateCertificate(openFile(p12CACert));
			} catch (CertificateException ce) {
				throw new CCCException(
						E.CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED, ce);
			}

			byte[] tempservercertbytes;
			try {
				tempservercertbytes = serverChain[0].getEncoded();
			} catch (CertificateEncodingException ce) {
				ce.printStackTrace();
				throw new CCCException(
						E.CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED, ce);
			}

			byte[] servercertbytes = SHA1Digest(tempservercertbytes);
			Cipher cipher;
			try {
				cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			} catch (NoSuchPaddingException ne) {
				ne.printStackTrace();
				throw new CCCException(
						E.CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED, ne);
			}
			try {
				cipher.init(Cipher.DECRYPT_MODE, CAcertX509.getPublicKey());
			} catch (InvalidKeyException ike) {
				ike.printStackTrace();
				throw new CCCException(
						E.CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED, ike);
			}
			try {
				byte[] dectyptedbytes = cipher.doFinal(GatewayDScert);
				if (!isEqual(servercertbytes, dectyptedbytes))
					throw new CCCException(
							E.CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED, null);
				serverCertFos = cbs.openFileOutput(p12ServerCert);
				serverCertFos.write(serverChain[0].getEncoded());
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				throw new CCCException(
						E.CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED, e);
			} catch (BadPaddingException e1) {
				e1.printStackTrace();
				throw new CCCException(
						E.CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED, e1);
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
				throw new CCCException(
						E.CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED, e2);
			} catch (CertificateEncodingException e3) {
				e3.printStackTrace();
				throw new CCCException(
						E.CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED, e3);
			} catch (IOException io) {
				io.printStackTrace();
				throw new CCCException(
						E.CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED, io);
			}
		} finally {
			connectionTeardown();
			setBuf(data, null);
			safeClose(serverCertFos);
			Logger.write("CCC::certificateReplacement finish", Logger.LOGGER_TRACE);
		}
	}

	/**
	 * Needs activationID and activationOTP already split by GetIDandOTP, as EstablishTrust does.
	 * cleanse() nulls both.
	 */
	public void enrollCert_new() throws CCCException,
			NoSuchAlgorithmException {
		Logger.write("CCC::enrollCert_new start", Logger.LOGGER_TRACE);
		isCheckTrust = true;
		connectionSetup();
		byte[] data = null;
		FileOutputStream fos = null;
		try {
			String[] sFormat = new String[] { "protocolVersion=", null,
					"&activationID=", null, "&idProof=", null };

			byte[] unencryptedIdProof = new byte[activationID.length
					+ activationOTP.length];
			System.arraycopy(activationID, 0, unencryptedIdProof, 0,
					activationID.length);
			System.arraycopy(activationOTP, 0, unencryptedIdProof,
					activationID.length, activationOTP.length);
			byte[] idProofDigest = SHA1Digest(unencryptedIdProof);
			String tempIdProof;
			try {
				tempIdProof = new String(idProofDigest, "ISO-8859-1");
			} catch (UnsupportedEncodingException et) {
				throw new CCCException(E.ENROLL_FAILED, et);
			}
			String IdProof = b64encode(tempIdProof, "ISO-8859-1");

			data = format(sFormat, true, new Object[] { "1.0", activationID, IdProof });
			JSONObject js = parseJSON(request(data, uRLPrefix + "Login/EnrollCert"), E.ENROLL_FAILED);
			byte[] base64encodedCert = b64Decode(js.optString("base64encodedCert"));
			String base64encodedCertDN = null;
			if (js.optString("base64encodedCertDN") != "") {
				base64encodedCertDN = new String(b64Decode(js.optString("base64encodedCertDN")));
			}
			if (base64encodedCertDN == null) {
				base64encodedCertDN = js.optString("certDN");
			}
			int st = base64encodedCertDN.indexOf("CN=") + 3;
			user = base64encodedCertDN.substring(st, base64encodedCertDN.indexOf(",", st));

			if (p12File.startsWith("data:")) {
				cbs.println("data:,"+ new String(SetLite.e(base64encodedCert, false)));
				return;
			}

			try {
				fos = cbs.openFileOutput(p12File);
			} catch (FileNotFoundException fnfe) {
				throw new CCCException(E.ENROLL_FAILED, fnfe);
			}
			try {
				fos.write(base64encodedCert);
			} catch (IOException ioe) {
				throw new CCCException(E.ENROLL_FAILED, ioe);
			}
			cbs.println("new cert in " + p12File);
		} finally {
			connectionTeardown();
			setBuf(data, null);
			safeClose(fos);
			Logger.write("CCC::enrollCert_new finish", Logger.LOGGER_TRACE);
		}
	}

	/**
	 * Same flow as loginWithCertAndCreds, but the password is RSA-encrypted with the gateway
	 * certificate from mobileAppURLPrefix, hex encoded, and reversed in pairs before sending.
	 */
	public void loginWithCertAndCreds_new(String deviceID, String osVersion,
			String model, String longitude, String latitude) throws CCCException {
		Logger.write("CCC::loginWithCertAndCreds_new start", Logger.LOGGER_TRACE);
		isCheckTrust = true;
		if (regKey != null && p12File != null) {
			if (cbs.getFileStreamPath(p12File).exists() == false)
				enrollCert();
		}
		connectionSetup(true);
		byte[] data = null;
		try {
			String[] sFormat = new String[] { "userName=", null, "&password=",
					null, "&passwordHidingMode=", "1", "&clientVersion=", null,
					"&clientType=", "Android", "&deviceModel=", null,
					"&deviceId=", null, "&osVersion=", null, "&longitude=",
					null, "&latitude=", null };
			byte[] encryptedPassword = null;
			// Without a gateway certificate, encryptedPassword stays null, asHex turns it into "",
			// and an empty password field is sent.
			if (gatewayDefaultCertPem != null) {
				String temp = gatewayDefaultCertPem
						.replaceAll("\\r\\n", "");
				final byte[] gatewayDefaultCert = b64Decode(temp);
				X509Certificate gatewayDefaultCertX509;
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(
							gatewayDefaultCert);
					CertificateFactory cf = CertificateFactory
							.getInstance("X.509");
					gatewayDefaultCertX509 = (X509Certificate) cf
							.generateCertificate(bais);
				} catch (CertificateException e) {
					e.printStackTrace();
					throw new CCCException(E.LOGIN_FAILED, e);
				}
				try {
					KeyFactory.getInstance("RSA");
				} catch (NoSuchAlgorithmException nse) {
					nse.printStackTrace();
					throw new CCCException(E.LOGIN_FAILED, nse);
				}

				Cipher cipher;
				try {
					try {
						cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
						throw new CCCException(E.LOGIN_FAILED, e);
					}
				} catch (NoSuchPaddingException e) {
					e.printStackTrace();
					throw new CCCException(E.LOGIN_FAILED, e);
				}
				try {
					cipher.init(Cipher.ENCRYPT_MODE, gatewayDefaultCertX509.getPublicKey());
				} catch (InvalidKeyException e) {
					e.printStackTrace();
					throw new CCCException(E.LOGIN_FAILED, e);
				}
				try {
					encryptedPassword = cipher.doFinal(password);
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
				} catch (BadPaddingException e1) {
					e1.printStackTrace();
					throw new CCCException(E.LOGIN_FAILED, e1);
				}
			}
			// The lowercase hex text has an even length, which ReversePassword requires.
			String strHexEncryptedPassword = asHex(encryptedPassword);
			encryptedPassword = strHexEncryptedPassword.getBytes();
			byte[] reverseEncryptedPassword = ReversePassword(encryptedPassword);

			data = format(sFormat, true, new Object[] { user, reverseEncryptedPassword,
					version, model, deviceID, osVersion, longitude, latitude });

			byte[] cookieSupport = getBytes("CheckCookieSupport=1");
			setCookie(cookieSupport);
			try {
				JSONObject js = parseJSON(request(data, uRLPrefix + "Login/LoginWithCertAndCreds"), E.LOGIN_FAILED);

				String authentictedUser = js.optString("authenticatedUsername",
						null);
				// The authenticated user name arrives base64 encoded.
				setVpnUserName(new String(b64Decode(authentictedUser)));
				setClientSideTimeOut(js.optInt("clientSideTimeout", 3600));
				setActiveSessionTimeOut(js.optInt("activeSessionTimeout", 7200));
			} catch (CCCException Exp) {
				// A TLS protocol error while reading the login reply is reported as CERT_REVOKED.
				// Other codes are rethrown with the original as cause.
				if (Exp.code == E.SSL_ERR_CLOSE_CONN) {
					throw new CCCException(E.CERT_REVOKED, Exp);
				} else {
					throw new CCCException(Exp.code, Exp);
				}
			}
			removeCookie(cookieSupport);
			for (byte[] cook : cookies) {
				cbs.println(new String(getChars(cook)));
			}
		} finally {
			setBuf(data, null);
			connectionTeardown();
			Logger.write("CCC::loginWithCertAndCreds_new finish", Logger.LOGGER_TRACE);
		}
	}

	/**
	 * Seeds a SHA1PRNG with 20 bytes from generateSeed, then fills all 32 randombytes.
	 */
	public void RandomKey() throws NoSuchAlgorithmException {
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		byte[] seed = random.generateSeed(20);
		random.setSeed(seed);
		random.nextBytes(randombytes);
	}

	/**
	 * Splits regKey at the first '-': "abc-12345" gives ID "abc" and OTP "12345". An empty regKey
	 * leaves both fields unchanged.
	 */
	public void GetIDandOTP() {
		int begin = -1;
		if (regKey.length > 0) {
			for (int i = 0; i < regKey.length; i++) {
				if (regKey[i] == '-') {
					begin = i;
					break;
				}
			}
			activationID = new byte[begin];
			activationOTP = new byte[regKey.length - (begin + 1)];
			for (int i = 0; i < regKey.length; i++) {
				if (i < (begin))
					activationID[i] = regKey[i];
				if (i > (begin))
					activationOTP[i - begin - 1] = regKey[i];
			}
		}
	}

	/**
	 * Returns a new 20-byte SHA-1 digest of the whole array.
	 */
	public byte[] SHA1Digest(byte[] bytes) throws NoSuchAlgorithmException {
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(bytes);
		return sha.digest();
	}

	public boolean isEqual(byte[] ar1, byte[] ar2) {
		return Arrays.equals(ar1, ar2);
	}

	/**
	 * Reverses the order of two-byte units while keeping each unit intact: "a1b2c3" becomes
	 * "c3b2a1". Odd lengths are rejected with LOGIN_FAILED.
	 */
	public byte[] ReversePassword(byte[] inputpassword) throws CCCException {
		if (inputpassword.length % 2 != 0)
			throw new CCCException(E.LOGIN_FAILED, null);
		byte[] reverseString = new byte[inputpassword.length];
		for (int i = 0; i < inputpassword.length - 1; i += 2) {
			reverseString[inputpassword.length - 1 - i] = inputpassword[i + 1];
			reverseString[inputpassword.length - 2 - i] = inputpassword[i];
		}
		return reverseString;
	}

	/**
	 * Reads two hex digits per byte and maps the bytes one-to-one to chars: "4142" gives "AB". A
	 * trailing odd digit is ignored, and null or empty input returns null.
	 */
	public static String decodeHexString(String hexString) {
		String decodedString = null;
		if (hexString == null || hexString.length() <= 0)
			return decodedString;
		int hexLen = hexString.length() / 2;
		byte[] rawToByte = new byte[hexLen];
		String sub = null;
		int index = 0;
		try {
			for (int i = 0; i < hexLen; i++) {
				sub = hexString.substring(index, index + 2);
				index = index + 2;
				rawToByte[i] = (byte) (Integer.parseInt(sub, 16) & 0xff);
			}
			decodedString = new String(rawToByte, "ISO-8859-1");
		} catch (UnsupportedEncodingException exp) {
			exp.printStackTrace();
			decodedString = null;
		}

		return decodedString;
	}

	/**
	 * Lowercase, two characters per byte: {0x0A, 0xFF} gives "0aff". Null logs and returns "".
	 */
	public static String asHex(byte buf[]) {
		char[] HEX_CHARS = "0123456789abcdef".toCharArray();
		if (buf == null) {
			Logger.write("CCC: asHex received null buf", Logger.LOGGER_FATAL);
			return "";
		}
		char[] chars = new char[2 * buf.length];
		for (int i = 0; i < buf.length; ++i) {
			chars[2 * i] = HEX_CHARS[(buf[i] & 0xF0) >>> 4];
			chars[2 * i + 1] = HEX_CHARS[buf[i] & 0x0F];
		}
		return new String(chars);
	}

	public void setPreSharedKeyenable(boolean isPreSharedKeyenable) {
		this.isPreSharedKeyenable = isPreSharedKeyenable;
	}

	public boolean isPreSharedKeyenable() {
		return this.isPreSharedKeyenable;
	}

	public void setPreSharedKey(String preSharedKey) {
		this.preSharedKey = preSharedKey;
	}

	public String getPreSharedKey() {
		return this.preSharedKey;
	}

	public void setExchUserName(String exchUserName) {
		this.exchUserName = exchUserName;
	}

	public String getExchUserName() {
		return this.exchUserName;
	}

	public void setExchEmailAddress(String exchEmailAddress) {
		this.exchEmailAddress = exchEmailAddress;
	}

	public String getExchEmailAddress() {
		return this.exchEmailAddress;
	}

	public void setExchSslvpnHostName(String exchSslvpnHostName) {
		this.exchSslvpnHostName = exchSslvpnHostName;
	}

	public String getExchSslvpnHostName() {
		return this.exchSslvpnHostName;
	}

	public void setExchExchangeDomainName(String exchExchangeDomainName) {
		this.exchExchangeDomainName = exchExchangeDomainName;
	}

	public String getExchExchangeDomainName() {
		return this.exchExchangeDomainName;
	}

	public void setVpnUserName(String vpnUserName) {
		this.vpnUserName = vpnUserName;
	}

	public String getVpnUserName() {
		return this.vpnUserName;
	}

	public int getClientSideTimeOut() {
		// reported 15 seconds short of the server value
		return this.clientSideTimeOut - 15;
	}

	public void setClientSideTimeOut(int aclientSideTimeOut) {
		this.clientSideTimeOut = aclientSideTimeOut;
	}

	public X509Certificate getTrustedServerCert() {
		return ServercertX509;
	}

	public void setTrustedServerCert(X509Certificate servercertX509) {
		ServercertX509 = servercertX509;
	}

	/**
	 * Reads p12ServerCert only when nothing is cached. setTrustedServerCert or nulling the field
	 * controls when it is read again.
	 */
	public void loadTrustedServerCert() throws CertificateException,
			CCCException {
		if (ServercertX509 == null) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ServercertX509 = (X509Certificate) cf
					.generateCertificate(openFile(p12ServerCert));
		}

	}

	public void setL2tpConnectionMode(String l2tpConnectionMode) {
		this.l2tpConnectionMode = l2tpConnectionMode;
	}

	public String getL2tpConnectionMode() {
		return this.l2tpConnectionMode;
	}

	public String getL2TPSecretKey() {
		return this.L2TPSecretKey;
	}

	public void setL2TPSecretKey(String L2TPSecretKey) {
		this.L2TPSecretKey = L2TPSecretKey;
	}

	public void setActiveSessionTimeOut(int activeSessionTimeOut) {
		this.activeSessionTimeOut = activeSessionTimeOut;
	}

	public int getActiveSessionTimeOut() {
		return this.activeSessionTimeOut;
	}

	public int getAllowEmailConfigiguration() {
		return allowEmailConfigiguration;
	}

	public void setAllowEmailConfigiguration(int allowEmailConfigiguration) {
		this.allowEmailConfigiguration = allowEmailConfigiguration;
	}

	public int getAllowCertExport() {
		return allowCertExport;
	}

	public void setAllowCertExport(int allowCertExport) {
		this.allowCertExport = allowCertExport;
	}

	public ArrayList<String> getActiveSyncProfiles() {
		return activeSyncProfilesArray;
	}

	public void setAndroidEmailConnectionMode(String androidEmailConnectionMode) {
		this.androidEmailConnectionMode = androidEmailConnectionMode;
	}

	public String getAndroidEmailConnectionMode() {
		return this.androidEmailConnectionMode;
	}

	public String getuRLPrefix() {
		return uRLPrefix;
	}

	public void setuRLPrefix(String uRLPrefix) {
		this.uRLPrefix = uRLPrefix;
	}

	public enum UpgradeOption {
		NONE, OPTIONAL, MANDATORY
	}

	public enum Location {
		IN, OUT
	}

	/**
	 * Maps numeric return codes from the authentication reply header to names through a table
	 * built once.
	 */
	private enum ServerRc {
		CLIENT_INVALID_CERT(402), AUTH_CERT_NOT_ALLOWED(505), CLIENT_OK(600), CLIENT_BAD_FORMAT(
				601), CLIENT_IS_DISABLED_ON_GW(603);
		private static HashMap<Integer, ServerRc> table;

		static {
			table = new HashMap<Integer, ServerRc>();
			for (ServerRc src : ServerRc.values())
				table.put(src.rc, src);
		}

		private final int rc;

		ServerRc(int x) {
			rc = x;
		}

		/**
		 * Unknown codes return null, which authParseRespHdr treats as a failure.
		 */
		private static ServerRc get(int rc) {
			return table.get(rc);
		}
	}

	/**
	 * Numeric error codes from enrollment and renewal replies. Only NO_ERROR lets the operation
	 * continue.
	 */
	private enum EnrollRc {
		NO_ERROR(0), BAD_REGISTRATION_KEY(1), SERVER_INTERNAL_ERROR(2);
		private static HashMap<Integer, EnrollRc> table;

		static {
			table = new HashMap<Integer, EnrollRc>();
			for (EnrollRc src : EnrollRc.values())
				table.put(src.rc, src);
		}

		private final int rc;

		EnrollRc(int x) {
			rc = x;
		}

		private static EnrollRc get(int rc) {
			return table.get(rc);
		}
	}

	/**
	 * Error codes carried by CCCException. Callers can branch on getCode().
	 */
	public enum E {
		NULL, UNSUPPORTED_ATTRIBUTE, UNSUPPORTED_ATTR_TYPE, UNEXPECTED, CA_CERT_READ, BAD_CA_CERT_ENCODING, P12_CERT_READ, INVALID_CHAIN_LEN, BAD_DN, CA_CERT_MISMATCH, DN_MISMATCH, CN_MISMATCH, UNKNOWN_PROXY, UNKNOWN_HOST, TCP_CONNECT, CONNECT, PROXY_REQUEST, MALFORMED_PROXY_REPLY, PROXY_REPLY, SSL_HANDSHAKE, CA_CERT_WRITE, NON_ASCII_MESSAGE, MALFORMED_SERVER_REPLY, SERVER_REQUEST, NEED_AUTHENTICATION, SERVER_REQUEST_FAILED, SERVER_REPLY_TOO_LARGE, MALFORMED_VERSION, UNSUPPORTED_UPGRADE_MODE, HELLO, UNSUPPORTED_LOCATION, LOCATION, AUTH_REPLY_HEADER, AUTH_FAILED, AUTH_REPLY_DATA, AUTH, INVALID_ACTIVE_KEY_TIMEOUT, CHAL_RESP_ABORTED, UNEXPECTED_AUTHN_STATUS, UNSUPPORTED_AUTH_METHOD, SETTINGS, ALREADY_IN_SITE, ENROLL_CERT_EXISTS, ENROLL_CERT_WRITE, ENROLL_FAILED, ENROLL, RENEWAL_CERT_READ, RENEWAL_FAILED, RENEWAL_CERT_WRITE, RENEWAL, FILE_NOT_FOUND, FILE_TOO_LARGE, FILE_READ, PREFIX, LOGIN, LIST, SIGNOUT, ESTABLISH_TRUST_FAILED, LOGIN_FAILED, TOO_MANY_REDIRECTS, APP_VER_UPGRADE_REQUIRED, OS_VER_UPGRADE_REQUIRED, CERTIFICATE_REPLACEMENT_VERIFICATION_FAILED, APP_VER_UPGRADE_RECOMMENDED, OS_VER_UPGRADE_RECOMMENDED, OK, UNLOCK_UNSUCCESSFUL, SERVER_RESPONSE_FAILED, VPN_PRESHARED_KEY_FAILED, ACTIVESYNC_CONF_FAILED, ACTIVESYNC_PROFILES_FAILED, GENERAL_EXCEPTION, APPLIST_EMPTY, MOBILEAPP_DISABLE, SSL_ERR_CLOSE_CONN, CERT_REVOKED
	}

	/**
	 * Wraps every failure with an E code (NULL when none is given), an optional cause and an
	 * optional message.
	 */
	public static class CCCException extends Exception {
		E code = E.NULL;

		CCCException(E c, Throwable t, Object s) {
			// The message is cleaned by protect before it is stored, so server text cannot add
			// control characters to logs.
			super(protect(s != null ? s.toString() : null), t);
			if (c != null)
				code = c;
		}

		public CCCException(E c, Object s) {
			this(c, null, s);
		}

		CCCException(E c, Throwable t) {
			this(c, t, null);
		}

		public CCCException(E c) {
			this(c, null, null);
		}

		/**
		 * Returns the first CCCException found in the cause chain, otherwise a new one with code
		 * c.
		 */
		static CCCException unwrap_or_new(Throwable t, E c, Object s) {
			for (Throwable t2 = t; t2 != null; t2 = t2.getCause()) {
				if (t2 instanceof CCCException)
					return (CCCException) t2;
			}
			return new CCCException(c, t, s);
		}

		/**
		 * Prints the code, the quoted message, and the cause when it differs from the message, cut
		 * to 200 characters plus a marker.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder(code.toString());
			String m = getMessage();
			String cs = (getCause() != null) ? getCause().toString() : null;
			if (m != null)
				sb.append(": '").append(getMessage()).append("'");
			if (cs != null && !cs.equals(m))
				sb.append(": ").append(getCause().toString());
			final int maxlen = 200;
			if (sb.length() > maxlen) {
				sb.setLength(maxlen);
				sb.append("...[truncated]");
			}
			return sb.toString();
		}

		/**
		 * Replaces every char below ' ' or at or above 0x7F with '.': "a\nb" becomes "a.b".
		 */
		private static String protect(String s) {
			if (s == null)
				return s;
			char[] ca = s.toCharArray();
			for (int i = 0; i < ca.length; ++i)
				if (ca[i] < ' ' || ca[i] >= 0x7f)
					ca[i] = '.';
			return new String(ca);
		}

		public E getCode() {
			return code;
		}
	}

	/**
	 * One portal bookmark as returned by GetAppList. Missing JSON fields become null.
	 */
	public static class Bookmark {
		public final String comment, title, id, url;

		private Bookmark(JSONObject js) {
			comment = js.optString("bookmarkComment", null);
			title = js.optString("title", null);
			id = js.optString("bookmarkID", null);
			url = js.optString("URL", null);
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("'").append(title).append("'");
			sb.append(" '").append(url).append("'");
			sb.append(" '").append(id).append("'");
			sb.append(" '").append(comment).append("'");
			return sb.toString();
		}
	}

	/**
	 * Case-sensitive multi-map of header name to raw value buffers. requestNR adds keys already
	 * lower-cased.
	 */
	public static class Headers {
		private HashMap<String, ArrayList<byte[]>> headers;

		public Headers() {
			headers = new HashMap<String, ArrayList<byte[]>>();
		}

		public void add(String key, byte[] value) {
			ArrayList<byte[]> list = headers.get(key);
			if (list == null) {
				list = new ArrayList<byte[]>();
				headers.put(key, list);
			}
			list.add(value);
		}

		public Collection<byte[]> remove(String key) {
			return headers.remove(key);
		}

		/**
		 * Removes every value for the key and returns the first, or null when the key is absent.
		 */
		public byte[] removeAndFirst(String key) {
			ArrayList<byte[]> list = headers.remove(key);
			return list == null ? null : list.get(0);
		}

		public Collection<byte[]> get(String key) {
			return headers.get(key);
		}

		public byte[] getFirst(String key) {
			ArrayList<byte[]> list = headers.get(key);
			return list == null ? null : list.get(0);
		}

		/**
		 * Zeroes every stored buffer before clearing, so arrays obtained earlier through get or
		 * getFirst become all zeros.
		 */
		public void cleanse() {
			if (headers != null) {
				for (ArrayList<byte[]> list : headers.values())
					for (byte[] buf : list)
						setBuf(buf, null);
				headers.clear();
			}
		}

		public Collection<String> keys() {
			return headers.keySet();
		}

		/**
		 * Clears this map and then adds the other map's arrays themselves, not copies, so both
		 * maps share those buffers afterwards.
		 */
		public void replace(Headers headers) {
			if (headers != null) {
				cleanse();
				for (String key : headers.keys())
					for (byte[] val : headers.get(key))
						add(key, val);
			}
		}

		protected void finalize() throws Throwable {
			try {
				cleanse();
			} finally {
				super.finalize();
			}
		}
	}

	/**
	 * Default host hooks: plain files in the working directory, console prompts, and a println
	 * that prints nothing. An embedding app can override them.
	 */
	public static class Callbacks {
		boolean upgrade(CCC h, UpgradeOption o, String v, String u) {
			println("upgrade: " + o + " '" + v + "' '" + u + "'");
			return true;
		}

		/**
		 * Reads one console line as the challenge answer and stores it as the "response" secret.
		 * Returning false aborts authentication.
		 */
		boolean challengeResponse(CCC h, String challenge) {
			System.out.println("challengeResponse: '" + challenge + "'");
			BufferedReader br = new BufferedReader(new InputStreamReader(
					System.in));
			try {
				String s = br.readLine();
				h.set("response", getBytes(s));
			} catch (IOException ioe) {
				println("IO error in readLine");
				return false;
			} catch (CCCException cce) {
				return false;
			}
			return true;
		}

		protected File getFileStreamPath(String name) {
			return new File(name);
		}

		protected FileOutputStream openFileOutput(String name)
				throws FileNotFoundException {
			return new FileOutputStream(name);
		}

		protected FileInputStream openFileInput(String name)
				throws FileNotFoundException {
			return new FileInputStream(name);
		}

		/**
		 * Every progress and result message in this class goes through println, so output appears
		 * only when a subclass overrides it.
		 */
		void println(Object o) { }
	}
}
