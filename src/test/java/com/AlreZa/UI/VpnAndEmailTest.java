/*
 * Robolectric tests of the home list's native VPN item and its email items. Each test signs in
 * through the fixture's home() and taps entries by title using PortalTest's helpers. VPN tests
 * check the OsVpnService that freshDevice() returns for the profile, session credentials,
 * credential-install intent, locked key store and system-disconnect pop-up. Email tests seed the
 * shadow AccountManager, package manager or preferences to decide between configuring and starting
 * mail. Steps that follow a tap poll with waitFor, because the list changes only after the tap's
 * work completes.
 */
package com.AlreZa.UI;

import static com.AlreZa.GatewayFixture.*;
import static com.AlreZa.UI.PortalTest.position;
import static com.AlreZa.UI.PortalTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.vpn.VpnState;
import android.os.Looper;

import com.AlreZa.R;
import com.velrino.nemo.CCC;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import vpn.OsVpnService;

/** The native VPN item and the email items. */
@RunWith(RobolectricTestRunner.class)
public class VpnAndEmailTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The service set up by the fixture, kept so tests can read the profile and credentials the
	 * connect used.
	 */
	private OsVpnService vpn;

	@Before
	public void setUp() throws Exception {
		vpn = freshDevice();
	}

	/**
	 * Takes intents off the application's started-activity queue until one matches the action or
	 * the component class name, and returns null once the queue is empty. Intents that don't match
	 * are consumed, so a later call won't see them.
	 */
	private Intent started(String action) {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			if (action.equals(i.getAction()) || (i.getComponent() != null && action.equals(i.getComponent().getClassName())))
				return i;
		return null;
	}

	@Test
	public void vpnItemConnectsWithTheSessionsCredentialsAndDisconnects() throws Exception {
		final AppListScreen home = home(ALICE_KEY, "alice-pass");
		shadowOf(Looper.getMainLooper()).idle();
		tap(home, app.getString(R.string.vpn_settings_app_connect_title));
		// The item's title switching to disconnect marks the connection as done.
		waitFor(() -> position(home, app.getString(R.string.vpn_settings_app_disconnect_title)) >= 0);
		assertEquals("localhost", vpn.profile().getServerName());
		assertEquals("alice", vpn.username());
		assertEquals("alice-pass", vpn.password());
		// The credential-install intent holds secrets keyed by a prefix plus the profile id.
		// "VPN_i" + id holds CCC's pre-shared key, and "LT2P_i" + id holds the L2TP secret, read
		// as ISO-8859-1.
		Intent stored = started("android.credentials.SYSTEM_INSTALL");
		String id = vpn.profile().getId();
		assertEquals(CCC.getInstance().getPreSharedKey(), new String(stored.getByteArrayExtra("VPN_i" + id)));
		assertEquals("l2tp-secret", new String(stored.getByteArrayExtra("LT2P_i" + id), "ISO-8859-1"));

		// Disconnecting switches the title back, and the item's subtitle must return to the
		// connect subtitle.
		tap(home, app.getString(R.string.vpn_settings_app_disconnect_title));
		waitFor(() -> position(home, app.getString(R.string.vpn_settings_app_connect_title)) >= 0);
		assertEquals(app.getString(R.string.vpn_settings_app_connect_subtitle),
				((com.AlreZa.Data.AppListItem) ((android.widget.ListView) home.findViewById(R.id.app_list_screen_app_list))
						.getAdapter().getItem(position(home, app.getString(R.string.vpn_settings_app_connect_title)))).subTitle);
	}

	@Test
	public void lockedCredentialStoreIsAskedToUnlockWithoutTheSecrets() throws Exception {
		final AppListScreen home = home(ALICE_KEY, "alice-pass");
		// Locks the shared key store; finally unlocks it so later tests in the same process find
		// it unlocked.
		android.security.KeyStore.getInstance().lock();
		try {
			tap(home, app.getString(R.string.vpn_settings_app_connect_title));
			waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			Intent unlock = started("android.credentials.UNLOCK");
			assertNotNull(unlock);
			// The unlock request carries no extras, so no secret goes out while the store is
			// locked.
			assertNull(unlock.getExtras());
		} finally {
			android.security.KeyStore.getInstance().unlock();
		}
	}

	@Test
	public void vpnDroppedByTheSystemOpensThePopUpWhoseOkChecksTheSession() throws Exception {
		final AppListScreen home = home(ALICE_KEY, "alice-pass");
		tap(home, app.getString(R.string.vpn_settings_app_connect_title));
		waitFor(() -> position(home, app.getString(R.string.vpn_settings_app_disconnect_title)) >= 0);
		// Clears earlier starts so the pop-up found below comes from the broadcast.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Reports the profile as disconnecting on "vpn.connectivity". The app must start
		// popUpScreen, and its intent is then used to build the real activity so its dialog shows.
		app.sendBroadcast(new Intent("vpn.connectivity").putExtra("profile_name", "Check Point")
				.putExtra("connection_state", VpnState.DISCONNECTING));
		shadowOf(Looper.getMainLooper()).idle();
		Intent popUp = started(popUpScreen.class.getName());
		assertNotNull(popUp);
		popUpScreen screen = Robolectric.buildActivity(popUpScreen.class, popUp).setup().get();
		assertEquals(app.getString(R.string.vpn_disconecting_by_system), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The cookies are copied into a new list before signOut and set again afterwards, so the
		// client still holds them when OK runs its check.
		java.util.ArrayList<byte[]> cookies = new java.util.ArrayList<byte[]>(CCC.getInstance().getCookies());
		CCC.getInstance().signOut();
		CCC.getInstance().setCookies(cookies);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		// The check finds the session ended, and the sign-out follows.
		waitFor(() -> started(AuthScreen.class.getName()) != null);
	}

	/**
	 * Registers an authenticator of type "com.android.exchange" with the shadow AccountManager
	 * before home() builds the list.
	 */
	private static void exchangeAuthenticator() {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.android.exchange");
	}

	@Test
	public void configureEmailSendsTheChosenProfileToTheAccountSetup() throws Exception {
		exchangeAuthenticator();
		final AppListScreen home = home(ALICE_KEY, "alice-pass");
		tap(home, app.getString(R.string.email_settings_app_title));
		// The dialog's first item must be the Corporate profile; OK with it starts the account
		// setup.
		waitFor(() -> errorDialog() != null);
		assertEquals("Corporate", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent setup = shadowOf(home).getNextStartedActivity();
		// The setup intent carries the profile's address, the session password and the eas_flow
		// flag set to true.
		assertEquals("alice@example.com", setup.getStringExtra("com.android.email.AccountSetupBasics.username"));
		assertEquals("alice-pass", setup.getStringExtra("com.android.email.AccountSetupBasics.password"));
		assertTrue(setup.getBooleanExtra("com.android.email.extra.eas_flow", false));
	}

	@Test
	public void startEmailOpensTheMailClientOnceTheAccountExists() throws Exception {
		exchangeAuthenticator();
		// With an exchange account and a mail activity answering MAIN, the configure item must be
		// absent (-1), and the start item opens that component.
		shadowOf(AccountManager.get(app)).addAccount(new Account("alice@example.com", "com.android.exchange"));
		ComponentName mail = new ComponentName("com.android.email", "com.android.email.activity.Welcome");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, new IntentFilter("android.intent.action.MAIN"));
		AppListScreen home = home(ALICE_KEY, "alice-pass");
		assertEquals(-1, position(home, app.getString(R.string.email_settings_app_title)));
		tap(home, app.getString(R.string.email_starting_settings_app_title));
		assertEquals(mail, shadowOf(home).getNextStartedActivity().getComponent());
	}

	@Test
	public void startEmailWithoutAnAccountSaysItIsMissing() throws Exception {
		// This preference makes the start item appear although no account exists, so tapping it
		// must report the missing account.
		app.getSharedPreferences("settings_file", Context.MODE_PRIVATE).edit()
				.putBoolean("settings_key_starting_email_option", true).commit();
		AppListScreen home = home(ALICE_KEY, "alice-pass");
		tap(home, app.getString(R.string.email_starting_settings_app_title));
		assertEquals(app.getString(R.string.err_email_account_not_exist), shadowOf(errorDialog()).getMessage());
	}
}
