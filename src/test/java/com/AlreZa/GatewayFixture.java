/*
 * gateway builds one GatewayStandIn per JVM from a properties file it writes into a temporary
 * folder, and keeps it running across tests; freshDevice then resets the device side at the start
 * of each test. The helpers build screens with Robolectric, type into fields, click, and use
 * waitFor to let background tasks and their main-looper callbacks finish. signIn builds on
 * addSite, and appList takes the intent the sign-in screen started, so these must be called in
 * that order.
 */
package com.AlreZa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.AlreZa.Data.SiteListItem;
import com.AlreZa.Manager.AppManager;
import com.AlreZa.UI.AppListScreen;
import com.AlreZa.UI.AuthScreen;
import com.AlreZa.UI.SslVpn.SslNewServerScreen;

import com.velrino.nemo.CCC;

import gateway.GatewayStandIn;
import vpn.OsVpnService;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the gateway stand-in on loopback port 443 once for the test JVM, with the tests' own data,
 * and drives the screens the way a user does: add the site, sign in.
 */
public class GatewayFixture {
	/**
	 * Activation keys the gateway data maps to users: the ALICE_KEY user has three bookmarks, the
	 * last with no address, and the BOB_KEY user has none.
	 */
	public static final String ALICE_KEY = "1111-2222";
	public static final String BOB_KEY = "3333-4444";
	/** Carol's apps are the ones the tests add, delete and reorder. */
	public static final String CAROL_KEY = "5555-6666";
	/**
	 * Shared by every test in the JVM; a test that stops it must start it again on 443 for the
	 * tests that follow.
	 */
	private static GatewayStandIn sGateway;
	private static OsVpnService sVpn;

	/**
	 * synchronized so that only one caller creates the folder and starts the gateway.
	 */
	public static synchronized GatewayStandIn gateway() throws Exception {
		if (sGateway == null) {
			File dir = Files.createTempDirectory("gateway").toFile();
			File data = new File(dir, "gateway.properties");
			FileWriter w = new FileWriter(data);
			// Each bookmark value has fields separated by '|'; Broken has an empty second field,
			// which the tests use as an app without an address. The CAROL_KEY user's four
			// bookmarks are the ones the edit tests change.
			w.write("users=alice,bob,carol,erin\n"
					+ "alice.password=alice-pass\nalice.key=" + ALICE_KEY + "\n"
					+ "alice.bookmark.1=Intranet|http://intranet.local/|Home page\n"
					+ "alice.bookmark.2=Docs|http://docs.local/report.pdf|Reports\n"
					+ "alice.bookmark.3=Broken||No address\n"
					+ "bob.password=bob-pass\nbob.key=" + BOB_KEY + "\n"
					+ "erin.password=erin-pass\nerin.key=7777-8888\nerin.challenge=Your PIN?\nerin.challenge.response=4321\n"
					+ "carol.password=carol-pass\ncarol.key=" + CAROL_KEY + "\n"
					+ "carol.bookmark.1=Wiki|http://wiki.local/|\ncarol.bookmark.2=Mail|http://mail.local/|\n"
					+ "carol.bookmark.3=Tickets|http://tickets.local/|\ncarol.bookmark.4=Old|http://old.local/|\n"
					+ "l2tp.mode=Always\nl2tp.secret=l2tp-secret\n"
					+ "activesync.allowed=1\nactivesync.profiles=corp,lab\nactivesync.corp.name=Corporate\n"
					+ "activesync.corp.email=alice@example.com\nactivesync.corp.server=mail.example.com\n"
					+ "activesync.corp.domain=EXAMPLE\nactivesync.lab.name=Lab\n"
					+ "cert.export=1\ntimeout.client=1800\ntimeout.active=3600\napp.lowest=1.0\nsites=sites\n");
			w.close();
			// The folder matches the sites entry in the data. The file is what the download tests
			// fetch, and its 15 bytes are the size they announce.
			new File(dir, "sites/docs.local").mkdirs();
			Files.write(new File(dir, "sites/docs.local/report.pdf").toPath(), "%PDF-1.4 report".getBytes());
			// The value start returns is what every later call receives.
			sGateway = new GatewayStandIn(data).start(443);
		}
		return sGateway;
	}

	/**
	 * The device's user has granted what the screens ask for, no site is saved yet, and the OS
	 * VPN service answers its bind.
	 */
	public static OsVpnService freshDevice() throws Exception {
		// Makes sure the gateway is running before any screen contacts it.
		gateway();
		// One OsVpnService serves all tests, but it is registered for the bind again on each call,
		// because Robolectric gives each test a new application.
		if (sVpn == null)
			sVpn = new OsVpnService();
		OsVpnService vpn = sVpn;
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("android.net.vpn.SERVICE"), new ComponentName("android", "android.net.vpn.VpnService"), vpn);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// Saving an empty list through AppManager means no site survives from an earlier test.
		AppManager.getInstance().setSiteList(new ArrayList<SiteListItem>(), RuntimeEnvironment.getApplication());
		return vpn;
	}

	/** Lets the main looper run until the condition holds, while background tasks work. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		boolean met = false;
		// Polls at most 600 times with 50 ms sleeps, about 30 seconds. met is set in the loop
		// test, so a condition that already holds skips the body.
		for (int i = 0; i < 600 && !(met = condition.getAsBoolean()); i++) {
			// Idling runs the callbacks that background tasks posted to the main looper, such as
			// their results, which the condition may be waiting on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle lets work posted by the step that met the condition finish before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", met);
	}

	/** The dialog on show that is not a progress dialog, if any. */
	public static AlertDialog errorDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// ProgressDialog extends AlertDialog, so it has to be excluded by type; a dialog that was
		// already dismissed also gives null.
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Adds the site localhost with the key; returns the screen, which has started AuthScreen when it worked. */
	public static SslNewServerScreen addSite(String key) throws Exception {
		// setup runs create, start and resume, so the screen's views are ready to be typed into.
		final SslNewServerScreen screen = Robolectric.buildActivity(SslNewServerScreen.class).setup().get();
		type(screen, R.id.new_server_screen_server_input_edit, "localhost");
		type(screen, R.id.new_server_screen_activation_key_input_edit, key);
		screen.findViewById(R.id.new_server_screen_ok_button).performClick();
		// A finishing screen means enrolment went through, and an error dialog means it failed;
		// either one ends the wait.
		waitFor(() -> screen.isFinishing() || errorDialog() != null);
		return screen;
	}

	/** Enrolls the key and signs in with the password; returns the sign-in screen. */
	public static AuthScreen signIn(String key, String password) throws Exception {
		// getNextStartedActivity removes the intent, so it cannot be read again from this screen.
		Intent next = shadowOf(addSite(key)).getNextStartedActivity();
		// When enrolment failed, the assertion message carries the dialog's text instead of the
		// generic one.
		assertNotNull(errorDialog() == null ? "no screen after enrolment" : shadowOf(errorDialog()).getMessage().toString(), next);
		final AuthScreen auth = Robolectric.buildActivity(AuthScreen.class, next).setup().get();
		type(auth, R.id.auth_screen_password_input_edit, password);
		auth.findViewById(R.id.auth_screen_ok_button).performClick();
		waitFor(() -> auth.isFinishing() || errorDialog() != null);
		return auth;
	}

	/** Signs in and forgets the screens that the sign-in started. */
	public static void signedIn(String key, String password) throws Exception {
		signIn(key, password);
		// After this, tests see only the activities they start themselves.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** The gateway session the library holds. */
	public static String sessionId() {
		// Each cookie is raw bytes of the form NAME=value; for a cookie SESSION_COOKIE=abc the
		// result is abc.
		for (byte[] cookie : CCC.getInstance().getCookies())
			if (new String(cookie).startsWith(GatewayStandIn.SESSION_COOKIE + "="))
				return new String(cookie).substring(GatewayStandIn.SESSION_COOKIE.length() + 1);
		// null when the library holds no session cookie.
		return null;
	}

	/** Signs in and opens the portal home as the sign-in screen does. */
	public static AppListScreen home(String key, String password) throws Exception {
		return appList(signIn(key, password));
	}

	public static AppListScreen appList(AuthScreen signedIn) {
		// Must follow a successful signIn on the same AuthScreen, because it takes that screen's
		// next started intent.
		return Robolectric.buildActivity(AppListScreen.class, shadowOf(signedIn).getNextStartedActivity()).setup().get();
	}
}
