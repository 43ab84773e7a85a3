/*
 * Tests of CCC against the fixture's gateway on localhost. Each client is built by initialiseCCC
 * from alternating name and value strings. They cover password and challenge sign-in, enrolment
 * into a PKCS#12 file with sign-in and renewal by that certificate, and verification of the
 * gateway's certificate. They also cover cookie replacement, a redirect served by a throwaway
 * HTTPS server, and SetLite.main's printout. Failures are read as the code of the thrown
 * CCCException.
 */
package com.velrino.nemo;

import static com.AlreZa.GatewayFixture.gateway;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library's own protocol on /clients/, called as the library's callers do. */
@RunWith(RobolectricTestRunner.class)
public class ClientsProtocolTest {
	private File dir;
	private String serverCert;

	@Before
	public void setUp() throws Exception {
		// A fresh temporary directory per test keeps key files enrolled by earlier tests out of
		// later ones.
		dir = Files.createTempDirectory("clients").toFile();
		// The caller's trusted copy of the gateway's certificate, in the data: form the library reads.
		serverCert = "data:," + new String(SetLite.e(gateway().serverCertificate().getEncoded(), false));
	}

	/**
	 * Puts host "localhost" and the trusted server certificate first, then the test's own pairs.
	 * For example, ccc("auth", "p") passes six values: host, localhost, p12servercert, the
	 * certificate, auth, p.
	 */
	private CCC ccc(Object... attrs) throws Exception {
		Object[] all = new Object[attrs.length + 4];
		System.arraycopy(new Object[] { "host", "localhost", "p12servercert", serverCert }, 0, all, 0, 4);
		System.arraycopy(attrs, 0, all, 4, attrs.length);
		return CCC.initialiseCCC(new CCC.Callbacks(), all);
	}

	/**
	 * Runs the named call and returns the exception's code, or null when the call succeeds. Any
	 * name other than connect or enroll runs verify.
	 */
	private static CCC.E failure(CCC ccc, String call) {
		try {
			if (call.equals("connect"))
				ccc.connect();
			else if (call.equals("enroll"))
				ccc.enroll();
			else
				ccc.verify();
		} catch (CCC.CCCException e) {
			return e.getCode();
		}
		return null;
	}

	@Test
	public void connectSignsInWithTheRightPasswordOnly() throws Exception {
		CCC ccc = ccc("user", "alice", "password", "alice-pass", "auth", "p");
		ccc.connect();
		// An expiration later than now shows a session was opened; the same user with a wrong
		// password must fail with AUTH_FAILED.
		assertTrue(ccc.getExpiration() > System.currentTimeMillis());
		assertEquals(CCC.E.AUTH_FAILED, failure(ccc("user", "alice", "password", "wrong", "auth", "p"), "connect"));
	}

	@Test
	public void connectAnswersTheGatewaysChallenge() throws Exception {
		// The challenge answer is supplied on System.in. The original stream is restored in
		// finally so other tests keep it.
		InputStream stdin = System.in;
		System.setIn(new ByteArrayInputStream("4321\n".getBytes()));
		try {
			CCC ccc = ccc("user", "erin", "password", "erin-pass", "auth", "r");
			ccc.connect();
			assertTrue(ccc.getExpiration() > System.currentTimeMillis());
		} finally {
			System.setIn(stdin);
		}
	}

	/**
	 * load throws on a wrong password, so a passing alias check also confirms the file's password.
	 */
	private static KeyStore load(File p12, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(p12);
		ks.load(in, password.toCharArray());
		in.close();
		return ks;
	}

	@Test
	public void enrollWritesTheCertificateThatSignsInAndRenews() throws Exception {
		File p12 = new File(dir, "client.p12");
		// Enrolment with registration key 1111-2222 must write a file protected by "secret" that
		// holds alias "alice". That file must then sign in by certificate, and renew must rewrite
		// it with different bytes that still hold the alias.
		ccc("p12file", p12.getPath(), "regkey", "1111-2222", "p12pass", "secret").enroll();
		assertTrue(load(p12, "secret").containsAlias("alice"));

		CCC byCertificate = ccc("p12file", p12.getPath(), "p12pass", "secret", "auth", "c");
		byCertificate.connect();
		assertTrue(byCertificate.getExpiration() > System.currentTimeMillis());

		byte[] before = Files.readAllBytes(p12.toPath());
		ccc("p12file", p12.getPath(), "p12pass", "secret").renew();
		assertFalse(java.util.Arrays.equals(before, Files.readAllBytes(p12.toPath())));
		assertTrue(load(p12, "secret").containsAlias("alice"));
	}

	@Test
	public void enrollWithAnUnknownKeyIsRefusedAndLeavesNoFile() throws Exception {
		File p12 = new File(dir, "client.p12");
		// An unknown registration key must fail with ENROLL_FAILED and create no file.
		assertEquals(CCC.E.ENROLL_FAILED, failure(ccc("p12file", p12.getPath(), "regkey", "9999-0000", "p12pass", "secret"), "enroll"));
		assertFalse(p12.exists());
	}

	@Test
	public void verifyAcceptsTheTrustedGatewayOnly() throws Exception {
		// With the gateway's own certificate trusted, verify passes. The trusted copy is then
		// replaced by the first certificate in the JDK's cacerts, which the gateway does not
		// present, so verify must fail.
		assertNull(failure(ccc(), "verify"));
		KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
		FileInputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts");
		jdk.load(in, null);
		in.close();
		byte[] someoneElse = jdk.getCertificate(jdk.aliases().nextElement()).getEncoded();
		String other = "data:," + new String(SetLite.e(someoneElse, false));
		assertNotNull(failure(CCC.initialiseCCC(new CCC.Callbacks(), "host", "localhost", "p12servercert", other), "verify"));
	}

	@Test
	public void aCookieReplacesOnlyTheOneOfItsName() throws Exception {
		CCC ccc = ccc();
		// "a=3" replaces "a=1" rather than being added, and ends up after "longer=2". The extended
		// list follows the same rule, leaving two entries.
		for (String cookie : new String[] { "a=1", "longer=2", "a=3" }) {
			ccc.setCookie(cookie.getBytes());
			ccc.setExtendedCookie((cookie + "; path=/").getBytes());
		}
		assertEquals("[longer=2, a=3]", ccc.getCookies().stream().map(String::new).collect(java.util.stream.Collectors.toList()).toString());
		assertEquals(2, ccc.getExtendedCookies().size());
	}

	/** A gateway on a port of its own whose hello has moved: a relative redirect, then a reply with an empty header. */
	@Test
	public void aRedirectIsFollowedToItsTargetOverCurrentTls() throws Exception {
		// Builds a self-signed RSA certificate for CN=localhost, valid for one day. It is stored
		// under an empty password so KeyManagerFactory can serve it; the server needs no trust
		// managers.
		java.security.KeyPairGenerator gen = java.security.KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		java.security.KeyPair keys = gen.generateKeyPair();
		org.bouncycastle.asn1.x500.X500Name name = new org.bouncycastle.asn1.x500.X500Name("CN=localhost");
		java.security.cert.X509Certificate cert = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(
				new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(name, java.math.BigInteger.ONE, new java.util.Date(),
						new java.util.Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
						.build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("tls", keys.getPrivate(), new char[0], new java.security.cert.Certificate[] { cert });
		javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, new char[0]);
		javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		final java.util.List<String> protocols = new java.util.ArrayList<String>();
		// Port 0 takes a free loopback port, read back below for the client.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		// Each request records its negotiated TLS protocol. MobileHello answers 302 with the
		// relative Location "Moved" and no body (-1), which resolves to /_cpmobile/Moved. That
		// path returns 200 with the JSON body and an empty X-Note header; other paths return 404.
		server.createContext("/", ex -> {
			protocols.add(((HttpsExchange) ex).getSSLSession().getProtocol());
			byte[] body = "{\"status\":\"Success\",\"mobilePortal\":\"/moved\"}".getBytes();
			if (ex.getRequestURI().getPath().equals("/_cpmobile/MobileHello")) {
				ex.getResponseHeaders().add("Location", "Moved");
				ex.sendResponseHeaders(302, -1);
			} else {
				ex.getResponseHeaders().add("X-Note", "");
				ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/_cpmobile/Moved") ? 200 : 404, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		server.start();
		try {
			// The port is passed as a string, like every attribute value.
			CCC ccc = CCC.initialiseCCC(new CCC.Callbacks(), "host", "localhost", "port", String.valueOf(server.getAddress().getPort()));
			ccc.mobileAppPortal();
			assertEquals("/moved", ccc.getMobilePortal());
			// Exactly two requests, the hello and its target, must arrive, and the first must have
			// used TLS 1.2 or 1.3.
			assertEquals(2, protocols.size());
			assertTrue(protocols.toString(), protocols.get(0).equals("TLSv1.3") || protocols.get(0).equals("TLSv1.2"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setLiteMainPrintsTheParsedSample() throws Exception {
		// Captures System.out in an auto-flushing buffer and restores it in finally. SetLite.main
		// with no arguments must print a sample containing both expected fragments.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			SetLite.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text, text.contains(":b \"c\""));
		assertTrue(text, text.contains(":f \"g h\""));
	}
}
