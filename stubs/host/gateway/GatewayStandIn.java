/*
 * Stand-in for the company's remote-access gateway, the server the app is a client of and that
 * cannot be had here. It answers, over HTTPS on loopback, what the app's gateway library asks:
 * the mobile portal's enrolment, trust, sign-in, portal calls and the internal web sites, and the
 * library's own SetLite protocol on /clients/. Its
 * users, bookmarks and settings come from a plain properties file given when it starts; its keys
 * and certificates are made when it starts (BouncyCastle does the certificate work).
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.velrino.nemo.SetLite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayStandIn {
	public static final String SESSION_COOKIE = "CPCVPN_SESSION_ID";
	private static final String PORTAL = "/sslvpn";
	private static final String PREFIX = PORTAL + "/mobile/";
	private static final String CLIENTS = "/clients/";
	private static final String CLIENTS_CERT = "/clients/cert/";

	private final Properties data = new Properties();
	private final File sitesFolder;
	private final SecureRandom random = new SecureRandom();
	private final KeyPair caKeys, passwordKeys;
	private final X509Certificate caCert, passwordCert;
	private KeyPair tlsKeys;
	private X509Certificate tlsCert;
	/** Each user's bookmarks, in order: id, title, URL, comment. */
	private final Map<String, List<String[]>> bookmarks = new HashMap<String, List<String[]>>();
	/** Session id to user and end time. */
	private final Map<String, Object[]> sessions = new HashMap<String, Object[]>();
	/** Sessions of the /clients/ protocol: session id to user, and challenges waiting for an answer. */
	private final Map<String, String> clientSessions = new HashMap<String, String>();
	private final Map<String, String> challenges = new HashMap<String, String>();
	private int nextBookmarkId = 1;
	private HttpsServer server;

	public GatewayStandIn(File dataFile) throws Exception {
		Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8);
		data.load(in);
		in.close();
		sitesFolder = new File(dataFile.getAbsoluteFile().getParentFile(), data.getProperty("sites", "sites"));
		for (String user : list("users")) {
			List<String[]> marks = new ArrayList<String[]>();
			for (int i = 1; data.getProperty(user + ".bookmark." + i) != null; i++) {
				String[] f = (data.getProperty(user + ".bookmark." + i) + "||").split("\\|", -1);
				marks.add(new String[] { String.valueOf(nextBookmarkId++), f[0], f[1], f[2] });
			}
			bookmarks.put(user, marks);
		}
		caKeys = newKeys();
		caCert = certificate("CN=Gateway Stand-in CA", caKeys, caKeys, "CN=Gateway Stand-in CA", true);
		renewCertificate();
		passwordKeys = newKeys();
		passwordCert = certificate("CN=Gateway default", passwordKeys, caKeys, "CN=Gateway Stand-in CA", false);
	}

	/** Starts serving on loopback at the port. */
	public GatewayStandIn start(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("tls", tlsKeys.getPrivate(), new char[0], new Certificate[] { tlsCert, caCert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, new char[0]);
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("ca", caCert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		final SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			public void configure(HttpsParameters params) {
				SSLParameters p = ctx.getDefaultSSLParameters();
				List<String> protocols = new ArrayList<String>();
				for (String protocol : ctx.getSupportedSSLParameters().getProtocols())
					if (protocol.startsWith("TLSv1"))
						protocols.add(protocol);
				p.setProtocols(protocols.toArray(new String[0]));
				p.setWantClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** Whether the session is still live. */
	public synchronized boolean isLive(String session) {
		Object[] s = sessions.get(session);
		return s != null && (Long) s[1] > System.currentTimeMillis();
	}

	public synchronized List<String[]> bookmarks(String user) {
		return new ArrayList<String[]>(bookmarks.get(user));
	}

	/** A new TLS certificate from the same CA, as the gateway's administrator installs one; served from the next start. */
	public void renewCertificate() throws Exception {
		tlsKeys = newKeys();
		tlsCert = certificate("CN=localhost", tlsKeys, caKeys, "CN=Gateway Stand-in CA", false);
	}

	/** The certificate it serves TLS with, as a client that trusts the gateway already holds it. */
	public X509Certificate serverCertificate() {
		return tlsCert;
	}

	public static void main(String[] args) throws Exception {
		new GatewayStandIn(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 443);
		System.out.println("gateway stand-in listening on loopback");
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------ requests

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals(CLIENTS) || path.equals(CLIENTS_CERT)) {
				send(ex, 200, "text/plain", clients(ex, SetLite.parse(ex.getRequestBody().readAllBytes(), 0)).getBytes(StandardCharsets.US_ASCII));
				return;
			}
			Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			if (path.equals("/_cpmobile/MobileHello"))
				json(ex, ok().put("mobilePortal", PORTAL));
			else if (path.equals(PORTAL + "/Login/MobileAppURLPrefix"))
				json(ex, urlPrefix(form));
			else if (path.equals(PREFIX + "Login/EstablishTrustWithICA"))
				json(ex, establishTrust(form));
			else if (path.equals(PREFIX + "Login/EnrollCert"))
				json(ex, enroll(form));
			else if (path.equals(PREFIX + "Login/LoginWithCertAndCreds"))
				login(ex, form);
			else if (path.equals("/Login/ProvideSignedServerCert"))
				json(ex, ok().put("base64encodedCert", b64(signHash(unwrap(form.get("signedServerCertID"))))));
			else if (path.startsWith(PREFIX + "Portal/") || path.startsWith("/proxy/")) {
				String user = sessionUser(ex);
				if (user == null) {
					ex.getResponseHeaders().add("Location", "/Login/Login");
					ex.sendResponseHeaders(302, -1);
				} else if (path.startsWith("/proxy/"))
					internalSite(ex, path.substring("/proxy/".length()));
				else
					json(ex, portal(ex, path.substring(PREFIX.length() + "Portal/".length()), user, form));
			} else
				send(ex, 404, "text/plain", "not found".getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes());
		} finally {
			ex.close();
		}
	}

	private JSONObject urlPrefix(Map<String, String> form) throws Exception {
		boolean old = compareVersions(form.get("clientVersion"), data.getProperty("app.lowest", "0")) < 0;
		return ok().put("url_prefix", PREFIX.substring(PORTAL.length()))
				.put("app_version_status", old ? "Upgrade is required" : "Up to date")
				.put("os_version_status", "Up to date")
				.put("required_app_version", data.getProperty("app.lowest", "0"))
				.put("required_os_version", "0")
				.put("gateway_default_cert_pem", b64(passwordCert.getEncoded()));
	}

	private JSONObject establishTrust(Map<String, String> form) throws Exception {
		String user = userByActivation(form.get("activationID"));
		if (user == null)
			return failure("Unknown activation key");
		byte[] id = form.get("activationID").getBytes(StandardCharsets.ISO_8859_1);
		byte[] otp = otp(user);
		if (!MessageDigest.isEqual(sha1(sha1(concat(id, otp))), unwrap(form.get("idProof"))))
			return failure("Bad activation proof");
		if (!MessageDigest.isEqual(tlsCert.getEncoded(), unwrap(form.get("signedServerCertID"))))
			return failure("Unknown server certificate");
		byte[] ca = caCert.getEncoded();
		return ok().put("base64encodedCACert", b64(ca))
				.put("base64encodedDSGatewayCert", b64(signHash(tlsCert.getEncoded())))
				.put("authObj", b64(sha1(concat(concat(unwrap(form.get("random")), otp), ca))));
	}

	private JSONObject enroll(Map<String, String> form) throws Exception {
		String user = userByActivation(form.get("activationID"));
		if (user == null)
			return failure("Unknown activation key");
		byte[] id = form.get("activationID").getBytes(StandardCharsets.ISO_8859_1);
		if (!MessageDigest.isEqual(sha1(concat(id, otp(user))), unwrap(form.get("idProof"))))
			return failure("Bad activation proof");
		String dn = "CN=" + user + ",O=Gateway Stand-in";
		return ok().put("base64encodedCert", b64(pkcs12(user, new String(otp(user), StandardCharsets.ISO_8859_1).toCharArray())))
				.put("base64encodedCertDN", b64(dn.getBytes(StandardCharsets.UTF_8)));
	}

	/** A new key and client certificate for the user (CN = the user), issued by the CA, in a PKCS#12. */
	private byte[] pkcs12(String user, char[] password) throws Exception {
		KeyPair keys = newKeys();
		// X500Name keeps the order given; the DN's string form lists the last RDN first.
		X509Certificate cert = certificate("O=Gateway Stand-in,CN=" + user, keys, caKeys, "CN=Gateway Stand-in CA", false);
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		p12.setKeyEntry(user, keys.getPrivate(), password, new Certificate[] { cert, caCert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p12.store(out, password);
		return out.toByteArray();
	}

	private void login(HttpExchange ex, Map<String, String> form) throws Exception {
		String user = form.get("userName");
		X509Certificate client = clientCertificate(ex);
		if (client == null || !client.getSubjectX500Principal().getName().startsWith("CN=" + user + ",")
				|| !list("users").contains(user)) {
			json(ex, failure("Certificate not accepted"));
			return;
		}
		// The client sends the hex of the RSA-encrypted password with its byte order reversed.
		byte[] encrypted = new BigInteger("10" + form.get("password"), 16).toByteArray();
		byte[] reversed = new byte[encrypted.length - 1];
		for (int i = 0; i < reversed.length; i++)
			reversed[i] = encrypted[encrypted.length - 1 - i];
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, passwordKeys.getPrivate());
		String password = new String(rsa.doFinal(reversed), StandardCharsets.UTF_8);
		if (!password.equals(data.getProperty(user + ".password"))) {
			json(ex, failure("Wrong user name or password"));
			return;
		}
		String session = new BigInteger(128, random).toString(16);
		synchronized (this) {
			sessions.put(session, new Object[] { user,
					System.currentTimeMillis() + 1000L * Integer.parseInt(data.getProperty("timeout.active", "7200")) });
		}
		ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; path=/; secure");
		json(ex, ok().put("authenticatedUsername", b64(user.getBytes(StandardCharsets.UTF_8)))
				.put("clientSideTimeout", Integer.parseInt(data.getProperty("timeout.client", "3600")))
				.put("activeSessionTimeout", Integer.parseInt(data.getProperty("timeout.active", "7200"))));
	}

	private synchronized JSONObject portal(HttpExchange ex, String call, String user, Map<String, String> form)
			throws Exception {
		String host = ex.getRequestHeaders().getFirst("Host");
		List<String[]> marks = bookmarks.get(user);
		if (call.equals("GetL2TPConfig")) {
			String secret = data.getProperty("l2tp.secret", "");
			return ok().put("isL2tpEnabled", !data.getProperty("l2tp.mode", "Off").contains("Off"))
					.put("l2tpSecret", hex(secret.getBytes(StandardCharsets.ISO_8859_1)));
		} else if (call.equals("GetAppList")) {
			if (marks.isEmpty())
				return failure("No applications");
			JSONArray list = new JSONArray();
			for (String[] m : marks)
				list.put(new JSONObject().put("bookmarkID", m[0]).put("title", m[1])
						.put("URL", translate(host, m[2])).put("bookmarkComment", m[3]));
			return ok().put("appList", list)
					.put("l2tpConnectionMode", data.getProperty("l2tp.mode", "Off"))
					.put("allowActiveSyncProfileConfig", Integer.parseInt(data.getProperty("activesync.allowed", "0")))
					.put("androidEmailConnectionMode", data.getProperty("email.mode", "SSL"))
					.put("allowClientCertExport", Integer.parseInt(data.getProperty("cert.export", "0")));
		} else if (call.equals("SaveWebFavorite")) {
			marks.add(new String[] { String.valueOf(nextBookmarkId++), form.get("Title"), untranslate(form.get("Url")),
					form.get("Comment") == null ? "" : form.get("Comment") });
			return ok();
		} else if (call.equals("DeleteWebFavorites")) {
			for (String[] m : new ArrayList<String[]>(marks))
				if ("on".equals(form.get(m[0])))
					marks.remove(m);
			return ok();
		} else if (call.equals("TranslateURL")) {
			return ok().put("translated_url", translate(host, new String(unwrap(form.get("Url")), StandardCharsets.ISO_8859_1)));
		} else if (call.equals("UntranslateURL")) {
			return ok().put("original_url", untranslate(new String(unwrap(form.get("Url")), StandardCharsets.UTF_8)));
		} else if (call.equals("SignOut")) {
			sessions.remove(sessionId(ex));
			return ok();
		} else if (call.equals("GetActiveSyncProfiles")) {
			JSONArray names = new JSONArray();
			for (String p : list("activesync.profiles"))
				names.put(data.getProperty("activesync." + p + ".name", p));
			return ok().put("numProfiles", names.length()).put("profileDisplayNames", names);
		} else if (call.equals("GetActiveSyncConf")) {
			List<String> profiles = list("activesync.profiles");
			int n = Integer.parseInt(form.get("profileNum"));
			if (n < 0 || n >= profiles.size())
				return failure("No such profile");
			String p = "activesync." + profiles.get(n) + ".";
			return ok().put("username", user).put("emailAddress", data.getProperty(p + "email"))
					.put("exchangeServerName", data.getProperty(p + "server"))
					.put("exchangeDomainName", data.getProperty(p + "domain"));
		}
		return failure("Unknown call " + call);
	}

	// ------------------------------------------------------------------ the /clients/ protocol

	/** Answers one request of the SetLite protocol on /clients/ with its reply, in SetLite's form. */
	private synchronized String clients(HttpExchange ex, SetLite request) throws Exception {
		String type = request.getSet(":RequestHeader").getSet(":type").asString();
		SetLite rd = request.getSet(":RequestData");
		String reply;
		if (type.equals("ClientHello")) {
			reply = "\t:connectivity_info (\n\t\t:connect_with_certificate_url (\"" + CLIENTS_CERT + "\")\n\t)\n"
					+ "\t:upgrade_configuration (\n\t\t:upgrade_mode (" + data.getProperty("clients.upgrade.mode", "no_upgrade") + ")\n"
					+ "\t\t:available_client_version (" + data.getProperty("clients.upgrade.version", "1.0") + ")\n"
					+ "\t\t:client_upgrade_url (\"" + data.getProperty("clients.upgrade.url", "https://localhost/client") + "\")\n\t)\n";
		} else if (type.equals("LocationAwareness")) {
			boolean in = list("clients.inside").contains(rd.getSet(":source_ip").asString());
			reply = "\t:location (" + (in ? "IN" : "OUT") + ")\n";
		} else if (type.equals("UserPass") || type.equals("MultiChallange") || type.equals("CertAuth")) {
			return "(CCCserverResponse\n\t:ResponseHeader (\n\t\t:return_code (600)\n\t)\n\t:ResponseData (\n"
					+ authenticate(ex, type, rd) + "\t)\n)\n";
		} else if (type.equals("ClientSettings")) {
			if (!clientSessions.containsKey(request.getSet(":RequestHeader").getSet(":session_id").asString()))
				reply = "";
			else
				reply = "\t:updated_policies (\n\t\t:iphone_client_1 (policy\n\t\t\t:id (" + data.getProperty("clients.policy", "1")
						+ ")\n\t\t)\n\t)\n";
		} else if (type.equals("CertEnrollmentRequest") || type.equals("CertRenewalRequest")) {
			reply = certificateRequest(type, rd);
		} else
			return "(CCCserverResponse\n\t:ResponseHeader (\n\t\t:return_code (601)\n\t)\n)\n";
		return "(CCCserverResponse\n\t:ResponseHeader (\n\t\t:return_code (600)\n\t)\n\t:ResponseData (\n" + reply + "\t)\n)\n";
	}

	/** UserPass, MultiChallange or CertAuth: the ResponseData fields of the answer. */
	private String authenticate(HttpExchange ex, String type, SetLite rd) throws Exception {
		String user = null, error = null, prompt = null;
		if (type.equals("CertAuth")) {
			X509Certificate client = clientCertificate(ex);
			if (client != null && client.getIssuerX500Principal().equals(caCert.getSubjectX500Principal())) {
				String dn = client.getSubjectX500Principal().getName();
				user = dn.substring(dn.indexOf("CN=") + 3).split(",")[0];
			} else
				error = "No certificate";
		} else if (type.equals("UserPass")) {
			String name = new String(rd.getSet(":username").asBinary(true), StandardCharsets.UTF_8);
			String password = new String(rd.getSet(":password").asBinary(true), StandardCharsets.UTF_8);
			if (!list("users").contains(name) || !password.equals(data.getProperty(name + ".password")))
				error = "Wrong user name or password";
			else if (data.getProperty(name + ".challenge") != null)
				prompt = data.getProperty(name + ".challenge");
			else
				user = name;
			if (prompt != null) {
				String pending = new BigInteger(64, random).toString(16);
				challenges.put(pending, name);
				return "\t\t:authn_status (continue)\n\t\t:prompt (" + encode(prompt.getBytes(StandardCharsets.UTF_8), true) + ")\n"
						+ "\t\t:active_key ()\n\t\t:session_id (" + encode(pending.getBytes(StandardCharsets.US_ASCII), false) + ")\n";
			}
		} else {
			String pending = new String(rd.getSet(":auth_session_id").asBinary(false), StandardCharsets.US_ASCII);
			String name = challenges.remove(pending);
			String answer = new String(rd.getSet(":user_input").asBinary(true), StandardCharsets.UTF_8);
			if (name != null && answer.equals(data.getProperty(name + ".challenge.response")))
				user = name;
			else
				error = "Wrong answer";
		}
		if (user == null)
			return "\t\t:authn_status (done)\n\t\t:is_authenticated (false)\n\t\t:error_message ("
					+ encode(error.getBytes(StandardCharsets.UTF_8), true) + ")\n";
		String session = new BigInteger(128, random).toString(16);
		clientSessions.put(encode(session.getBytes(StandardCharsets.US_ASCII), false), user);
		return "\t\t:authn_status (done)\n\t\t:is_authenticated (true)\n\t\t:error_message ()\n"
				+ "\t\t:active_key_timeout (" + data.getProperty("clients.active_key_timeout", "60") + ")\n"
				+ "\t\t:active_key (" + encode(new BigInteger(64, random).toString(16).getBytes(StandardCharsets.US_ASCII), true) + ")\n"
				+ "\t\t:session_id (" + encode(session.getBytes(StandardCharsets.US_ASCII), false) + ")\n";
	}

	/** CertEnrollmentRequest (a registration key) or CertRenewalRequest (the current PKCS#12): a new PKCS#12. */
	private String certificateRequest(String type, SetLite rd) throws Exception {
		char[] password = new String(rd.getSet(":password").asBinary(true), StandardCharsets.UTF_8).toCharArray();
		String user = null;
		if (type.equals("CertEnrollmentRequest")) {
			String key = new String(rd.getSet(":regkey").asBinary(true), StandardCharsets.ISO_8859_1);
			for (String u : list("users"))
				if (key.equals(data.getProperty(u + ".key")))
					user = u;
		} else {
			KeyStore old = KeyStore.getInstance("PKCS12");
			try {
				old.load(new java.io.ByteArrayInputStream(rd.getSet(":binary").asBinary(false)), password);
				for (String alias : java.util.Collections.list(old.aliases())) {
					X509Certificate cert = (X509Certificate) old.getCertificate(alias);
					cert.verify(caCert.getPublicKey());
					user = cert.getSubjectX500Principal().getName().substring(3).split(",")[0];
				}
			} catch (Exception bad) {
				user = null;
			}
		}
		if (user == null)
			return "\t\t:error_code (1)\n";
		return "\t\t:error_code (0)\n\t\t:binary (" + encode(pkcs12(user, password), false) + ")\n";
	}

	/** SetLite's own encoding of the protocol's binary fields, as the library does it. */
	private static String encode(byte[] b, boolean obfuscated) throws Exception {
		Method e = SetLite.class.getDeclaredMethod("e", byte[].class, boolean.class);
		e.setAccessible(true);
		return new String((byte[]) e.invoke(null, b, obfuscated), StandardCharsets.US_ASCII);
	}

	/** GET on a translated URL: the internal site's file it stands for, as a download. */
	private void internalSite(HttpExchange ex, String rest) throws IOException {
		File file = new File(sitesFolder, rest.substring(rest.indexOf('/') + 1));
		if (!file.getCanonicalPath().startsWith(sitesFolder.getCanonicalPath()) || !file.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes());
			return;
		}
		ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
		send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	// ------------------------------------------------------------------ helpers

	/** "http://intranet/a" stands on the gateway as "https://gateway/proxy/http/intranet/a". */
	private static String translate(String gatewayHost, String url) {
		if (url.trim().isEmpty())
			return "";
		URI u = URI.create(url.trim().contains("://") ? url.trim() : "http://" + url.trim());
		String path = u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath();
		return "https://" + gatewayHost + "/proxy/" + u.getScheme() + "/" + u.getRawAuthority() + path
				+ (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
	}

	private static String untranslate(String url) {
		URI u = URI.create(url.trim());
		if (u.getRawPath() == null || !u.getRawPath().startsWith("/proxy/"))
			return url.trim();
		String rest = u.getRawPath().substring("/proxy/".length());
		int slash = rest.indexOf('/');
		return rest.substring(0, slash) + "://" + rest.substring(slash + 1)
				+ (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
	}

	private synchronized String sessionUser(HttpExchange ex) {
		return isLive(sessionId(ex)) ? (String) sessions.get(sessionId(ex))[0] : null;
	}

	private static String sessionId(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>()))
			for (String cookie : header.split(";")) {
				String c = cookie.trim();
				if (c.startsWith(SESSION_COOKIE + "="))
					return c.substring(SESSION_COOKIE.length() + 1);
			}
		return null;
	}

	private static X509Certificate clientCertificate(HttpExchange ex) {
		try {
			return (X509Certificate) ((com.sun.net.httpserver.HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
		} catch (Exception none) {
			return null;
		}
	}

	private String userByActivation(String activationId) {
		for (String user : list("users")) {
			String key = data.getProperty(user + ".key", "");
			if (key.contains("-") && key.substring(0, key.indexOf('-')).equals(activationId))
				return user;
		}
		return null;
	}

	private byte[] otp(String user) {
		String key = data.getProperty(user + ".key");
		return key.substring(key.indexOf('-') + 1).getBytes(StandardCharsets.ISO_8859_1);
	}

	private List<String> list(String key) {
		List<String> ret = new ArrayList<String>();
		for (String s : data.getProperty(key, "").split(","))
			if (!s.trim().isEmpty())
				ret.add(s.trim());
		return ret;
	}

	/** The SHA-1 of the bytes, PKCS#1-padded with the CA's private key. */
	private byte[] signHash(byte[] der) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, caKeys.getPrivate());
		return rsa.doFinal(sha1(der));
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static KeyPair newKeys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	private X509Certificate certificate(String dn, KeyPair subject, KeyPair issuer, String issuerDn, boolean ca)
			throws Exception {
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuerDn),
				new BigInteger(64, random), new Date(now - 86400000L), new Date(now + 365 * 86400000L),
				new X500Name(dn), subject.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		PrivateKey key = issuer.getPrivate();
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
	}

	private static byte[] sha1(byte[] b) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(b);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** Base64 as the library sends it: wrapped in CRLF lines. */
	private static byte[] unwrap(String b64) {
		return Base64.getMimeDecoder().decode(b64 == null ? "" : b64);
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	private static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("status", "Success");
	}

	private static JSONObject failure(String message) throws Exception {
		return new JSONObject().put("status", "Failure").put("errorMessage", message);
	}

	private static Map<String, String> parseForm(String body) throws Exception {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static void json(HttpExchange ex, JSONObject js) throws IOException {
		send(ex, 200, "application/json", js.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
