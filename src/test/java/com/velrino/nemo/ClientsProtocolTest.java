package com.velrino.nemo;

import static com.AlreZa.GatewayFixture.gateway;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: the library's own protocol on /clients/, called as the library's callers do. */
@RunWith(RobolectricTestRunner.class)
public class ClientsProtocolTest {
	private File dir;
	private String serverCert;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("clients").toFile();
		// The caller's trusted copy of the gateway's certificate, in the data: form the library reads.
		serverCert = "data:," + new String(SetLite.e(gateway().serverCertificate().getEncoded(), false));
	}

	private CCC ccc(Object... attrs) throws Exception {
		Object[] all = new Object[attrs.length + 4];
		System.arraycopy(new Object[] { "host", "localhost", "p12servercert", serverCert }, 0, all, 0, 4);
		System.arraycopy(attrs, 0, all, 4, attrs.length);
		return CCC.initialiseCCC(new CCC.Callbacks(), all);
	}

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
		assertTrue(ccc.getExpiration() > System.currentTimeMillis());
		assertEquals(CCC.E.AUTH_FAILED, failure(ccc("user", "alice", "password", "wrong", "auth", "p"), "connect"));
	}

	@Test
	public void connectAnswersTheGatewaysChallenge() throws Exception {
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
		assertEquals(CCC.E.ENROLL_FAILED, failure(ccc("p12file", p12.getPath(), "regkey", "9999-0000", "p12pass", "secret"), "enroll"));
		assertFalse(p12.exists());
	}

	@Test
	public void verifyAcceptsTheTrustedGatewayOnly() throws Exception {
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
	public void setLiteMainPrintsTheParsedSample() throws Exception {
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
