/*
 * Each test starts from freshDevice with no saved site, then drives SslNewServerScreen and
 * AuthScreen against the shared gateway through the fixture helpers. The checks read what the app
 * left behind: the intent it started, the default site in AppManager, files in app storage,
 * scheduled alarms, and the gateway's record of live sessions.
 */
package com.AlreZa.UI;

import static com.AlreZa.GatewayFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.AlreZa.Data.AppListItem;
import com.AlreZa.Data.SiteListItem;
import com.AlreZa.Manager.AppManager;
import com.AlreZa.R;
import com.AlreZa.UI.SslVpn.SslNewServerScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Add a site, sign in, sign out, through the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EnrollAndSignInTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		freshDevice();
	}

	@Test
	public void addSiteEnrollsAndOpensSignIn() throws Exception {
		SslNewServerScreen screen = addSite(ALICE_KEY);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(AuthScreen.class.getName(), next.getComponent().getClassName());
		// The site goes to AuthScreen as a serializable extra under siteInfo.
		SiteListItem site = (SiteListItem) next.getSerializableExtra("siteInfo");
		assertEquals("alice", site.userName);
		assertEquals("localhost", AppManager.getInstance().getDefaultSite(app).serverName);
		// Enrolment stores three certificate files, named by the server and the user name joined
		// together.
		assertTrue(app.getFileStreamPath("localhostaliceclient.p12").exists());
		assertTrue(app.getFileStreamPath("localhostaliceservercert.cer").exists());
		assertTrue(app.getFileStreamPath("localhostalicecaservercert.p12").exists());
	}

	@Test
	public void unknownKeyShowsEnrollErrorAndSavesNoSite() throws Exception {
		// A key the gateway data does not list.
		addSite("9999-0000");
		assertEquals(app.getString(R.string.err_enroll_msg), shadowOf(errorDialog()).getMessage());
		assertNull(AppManager.getInstance().getDefaultSite(app));
	}

	@Test
	public void siteThatCannotBeSavedKeepsTheNewSiteScreen() throws Exception {
		// A directory in place of sitelist.txt makes saving the site list fail. The finally block
		// removes it so later tests can save again.
		java.io.File siteList = app.getFileStreamPath("sitelist.txt");
		siteList.delete();
		siteList.mkdir();
		try {
			SslNewServerScreen screen = addSite(ALICE_KEY);
			assertEquals(app.getString(R.string.err_operation_failed_msg), shadowOf(errorDialog()).getMessage());
			// No AuthScreen intent is started and the screen stays open for another try.
			assertNull(shadowOf(screen).getNextStartedActivity());
			assertFalse(screen.isFinishing());
		} finally {
			siteList.delete();
		}
	}

	@Test
	public void signInFollowsTheGatewaysRenewedCertificate() throws Exception {
		Intent next = shadowOf(addSite(ALICE_KEY)).getNextStartedActivity();
		// Renewing while the gateway is stopped means the restarted gateway serves a certificate
		// other than the one stored at enrolment.
		gateway().stop();
		gateway().renewCertificate();
		gateway().start(443);
		// Reuses the enrolment intent, so the new certificate is first met at sign-in.
		final AuthScreen auth = org.robolectric.Robolectric.buildActivity(AuthScreen.class, next).setup().get();
		type(auth, R.id.auth_screen_password_input_edit, "alice-pass");
		auth.findViewById(R.id.auth_screen_ok_button).performClick();
		waitFor(() -> auth.isFinishing() || errorDialog() != null);
		assertEquals(AppListScreen.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
		// After sign-in, the stored server certificate file holds exactly the renewed
		// certificate's encoding.
		assertArrayEquals(gateway().serverCertificate().getEncoded(),
				java.nio.file.Files.readAllBytes(app.getFileStreamPath("localhostaliceservercert.cer").toPath()));
	}

	@Test
	public void emptyActivationKeyAsksForIt() throws Exception {
		SslNewServerScreen screen = org.robolectric.Robolectric.buildActivity(SslNewServerScreen.class).setup().get();
		type(screen, R.id.new_server_screen_server_input_edit, "localhost");
		screen.findViewById(R.id.new_server_screen_ok_button).performClick();
		// The empty key is caught before any request, so the dialog is there without waitFor.
		assertEquals(app.getString(R.string.activation_key_field_empty_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void signInLoadsTheUsersAppsAndArmsTheSessionAlarms() throws Exception {
		AuthScreen auth = signIn(ALICE_KEY, "alice-pass");
		assertEquals(AppListScreen.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
		List<String> titles = new ArrayList<String>();
		for (AppListItem item : AppManager.getInstance().getAppList())
			titles.add(item.title);
		// The order follows the bookmark numbers in the gateway data.
		assertEquals(List.of("Intranet", "Docs", "Broken"), titles);
		assertTrue(gateway().isLive(sessionId()));
		// Two alarms; sessionAlarmsWarnThenSignOut in PortalTest takes them as the timeout warning
		// and the session end.
		assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	@Test
	public void wrongPasswordShowsLoginErrorAndClearsThePassword() throws Exception {
		AuthScreen auth = signIn(ALICE_KEY, "wrong");
		assertEquals(app.getString(R.string.err_login_msg), shadowOf(errorDialog()).getMessage());
		// Besides the error, the password field is emptied.
		assertEquals("", ((EditText) auth.findViewById(R.id.auth_screen_password_input_edit)).getText().toString());
	}

	@Test
	public void userWithoutAppsIsToldTheListIsEmpty() throws Exception {
		signIn(BOB_KEY, "bob-pass");
		// The BOB_KEY user has no bookmarks, so a successful sign-in ends in the empty-list
		// message.
		assertEquals(app.getString(R.string.err_applist_empty), shadowOf(errorDialog()).getMessage());
	}

	@Test
	public void signOutEndsTheSessionAndOpensSignIn() throws Exception {
		AppListScreen home = appList(signIn(ALICE_KEY, "alice-pass"));
		String session = sessionId();
		shadowOf(home).clickMenuItem(R.id.app_list_menu_sign_out);
		// The sign-out menu item asks first; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> {
			// peek leaves the intent in place. Matching the class name ignores any other activity
			// that was started first.
			Intent next = shadowOf(home).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(AuthScreen.class.getName());
		});
		assertFalse(gateway().isLive(session));
		assertTrue(home.isFinishing());
	}
}
