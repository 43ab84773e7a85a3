/*
 * Tests the signed-in part of the app against the shared gateway: the portal list, WebViewScreen
 * and its WebViewClient, downloads, adding an app, GoToScreen, and the ways a session ends. Most
 * tests call signedIn or home first, then build the screen under test with Robolectric. They check
 * started intents, dialogs, toasts, cookies and the gateway's live-session record. Tests that stop
 * the gateway start it again on 443, because every test in the JVM shares it.
 */
package com.AlreZa.UI;

import static com.AlreZa.GatewayFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Environment;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ListView;

import com.AlreZa.Data.AppListItem;
import com.AlreZa.Manager.AppManager;
import com.AlreZa.R;
import com.velrino.nemo.CCC;
import com.velrino.nemo.ServerSessionValidation;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The portal home, the web view, add app, go to URL and the session's end. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
	/**
	 * The address the portal gives the first ALICE_KEY bookmark, rewritten to go through the
	 * gateway's proxy path.
	 */
	private static final String INTRANET = "https://localhost/proxy/http/intranet.local/";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		freshDevice();
	}

	private static AppListItem item(AppListScreen home, int position) {
		// Reads the adapter's items, so positions count the VPN entry when the list shows one.
		return (AppListItem) ((ListView) home.findViewById(R.id.app_list_screen_app_list)).getAdapter().getItem(position);
	}

	/**
	 * Returns the first matching row, or -1 when no row has the title.
	 */
	static int position(AppListScreen home, String title) {
		ListView list = home.findViewById(R.id.app_list_screen_app_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((AppListItem) list.getAdapter().getItem(i)).title.equals(title))
				return i;
		return -1;
	}

	static void tap(AppListScreen home, String title) {
		ListView list = home.findViewById(R.id.app_list_screen_app_list);
		// The view is null, and the position is passed both as position and as id.
		list.performItemClick(null, position(home, title), position(home, title));
	}

	private static WebViewScreen webView(String url) {
		// WebViewScreen reads the address to load from the url extra.
		return Robolectric.buildActivity(WebViewScreen.class, new Intent().putExtra("url", url)).setup().get();
	}

	private static void ok() {
		// Confirms the latest alert dialog through its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void homeListsTheVpnItemAndTheAppsAndOpensOne() throws Exception {
		AppListScreen home = home(ALICE_KEY, "alice-pass");
		int vpn = position(home, app.getString(R.string.vpn_settings_app_connect_title));
		// The VPN entry is typed VPN_APP, and the bookmarks follow it in their stored order.
		assertEquals(AppListItem.VPN_APP, item(home, vpn).appType);
		assertEquals(vpn + 1, position(home, "Intranet"));
		assertEquals(vpn + 2, position(home, "Docs"));
		assertEquals(INTRANET, item(home, vpn + 1).url);
		tap(home, "Intranet");
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewScreen.class.getName(), web.getComponent().getClassName());
		assertEquals(INTRANET, web.getStringExtra("url"));
	}

	@Test
	public void appWithoutAddressGivesBadUrlDialog() throws Exception {
		AppListScreen home = home(ALICE_KEY, "alice-pass");
		tap(home, "Broken");
		// An app with an empty address starts no screen and shows the bad-URL dialog.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(app.getString(R.string.err_bad_url), shadowOf(errorDialog()).getMessage());
	}

	@Test
	public void offModeHidesTheVpnItem() throws Exception {
		signedIn(ALICE_KEY, "alice-pass");
		// The mode changes after sign-in and before the list screen is built, so the list is built
		// under Off.
		CCC.getInstance().setL2tpConnectionMode("Off");
		AppListScreen home = Robolectric.buildActivity(AppListScreen.class).setup().get();
		// Intranet at position 0 shows that no VPN entry comes before it.
		assertEquals(0, position(home, "Intranet"));
	}

	@Test
	public void webViewLoadsTheGatewayPageWithTheSessionCookie() throws Exception {
		signedIn(ALICE_KEY, "alice-pass");
		WebViewScreen screen = webView(INTRANET);
		WebView web = screen.findViewById(R.id.web_view_screen_web_view);
		// The page is loaded at the proxied address unchanged.
		assertEquals(INTRANET, shadowOf(web).getLastLoadedUrl());
		// CookieManager holds the session cookie for that address, with the same value sessionId
		// reads from the library.
		assertTrue(CookieManager.getInstance().getCookie(INTRANET).contains("CPCVPN_SESSION_ID=" + sessionId()));
	}

	@Test
	public void externalLinkAsksFirstAndCancelCloses() throws Exception {
		signedIn(ALICE_KEY, "alice-pass");
		WebViewScreen screen = webView("https://elsewhere.example/");
		// Nothing is loaded before the user answers the external-link question.
		assertNull(shadowOf((WebView) screen.findViewById(R.id.web_view_screen_web_view)).getLastLoadedUrl());
		assertEquals(app.getString(R.string.external_link), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs the cancel's effect, after which the screen is finishing.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void hostsOutsideTheGatewayGetNeitherThePageNorTheSessionCookie() throws Exception {
		signedIn(ALICE_KEY, "alice-pass");
		WebViewScreen screen = webView("https://notlocalhost/");
		WebView web = screen.findViewById(R.id.web_view_screen_web_view);
		// A host that only contains the gateway's name still counts as outside: nothing is loaded
		// and the user is asked.
		assertNull(shadowOf(web).getLastLoadedUrl());
		assertEquals(app.getString(R.string.external_link), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The client returns false for a further outside address.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/a"));
		// Neither outside address gets a cookie from CookieManager.
		assertNull(CookieManager.getInstance().getCookie("https://notlocalhost/"));
		assertNull(CookieManager.getInstance().getCookie("https://elsewhere.example/a"));
	}

	@Test
	public void screensOpenedWithoutASessionGoToTheSplashAndClose() throws Exception {
		// Restoring null leaves the library with no session state.
		CCC.restoreInstance(null);
		// Only create is run; the screen is already finishing when create returns, and it sends
		// the user to SplashScreen.
		AppListScreen home = Robolectric.buildActivity(AppListScreen.class).create().get();
		assertTrue(home.isFinishing());
		assertEquals(SplashScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// WebViewScreen finishes the same way even with a valid address in its intent.
		WebViewScreen web = Robolectric.buildActivity(WebViewScreen.class, new Intent().putExtra("url", INTRANET)).create().get();
		assertTrue(web.isFinishing());
	}

	@Test
	public void addThisPageOpensNewAppWithTheOriginalUrl() throws Exception {
		signedIn(ALICE_KEY, "alice-pass");
		final WebViewScreen screen = webView(INTRANET);
		shadowOf(screen).clickMenuItem(R.id.web_view_menu_add_app);
		// Adding the page needs a round trip to the gateway, so the test waits for the started
		// screen.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(NewAppScreen.class.getName(), next.getComponent().getClassName());
		// NewAppScreen gets the bookmark's own address, not the proxied INTRANET.
		assertEquals("http://intranet.local/", next.getStringExtra("url"));
	}

	@Test
	public void redirectToLoginReportsExpiredSessionAndSignsOut() throws Exception {
		signedIn(ALICE_KEY, "alice-pass");
		String session = sessionId();
		final WebViewScreen screen = webView(INTRANET);
		WebView web = screen.findViewById(R.id.web_view_screen_web_view);
		// true means the client handled the gateway's login page itself instead of loading it, and
		// showed the expired-session dialog.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost/Login/Login"));
		assertEquals(app.getString(R.string.err_session_expired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ok();
		waitFor(screen::isFinishing);
		// Confirming the dialog ended the session on the gateway and sent the user to AuthScreen.
		assertFalse(gateway().isLive(session));
		assertEquals(AuthScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sslErrorFollowsTheAllowUntrustedSetting() throws Exception {
		signedIn(ALICE_KEY, "alice-pass");
		WebViewScreen screen = webView(INTRANET);
		WebView web = screen.findViewById(R.id.web_view_screen_web_view);
		final StringBuilder answers = new StringBuilder();
		// Records each answer in order, so the final string shows what every call chose.
		SslErrorHandler handler = new SslErrorHandler() {
			public void proceed() { answers.append("proceed "); }
			public void cancel() { answers.append("cancel "); }
		};
		// An untrusted error with no certificate, for the proxied address.
		SslError error = new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, INTRANET);
		shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);
		// The first refusal is told to the user in a toast.
		assertEquals(app.getString(R.string.err_host_not_trusted_msg), ShadowToast.getTextOfLatestToast());
		shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);
		// A second refusal adds no toast; the count stays at 1.
		assertEquals(1, ShadowToast.shownToastCount());
		// commit writes at once, so the third call already sees allow-untrusted set and proceeds.
		app.getSharedPreferences("settings_file", Context.MODE_PRIVATE).edit().putBoolean("settings_key_allow_untrusted_option", true).commit();
		shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, error);
		assertEquals("cancel cancel proceed ", answers.toString());
	}

	private WebViewScreen download(String disposition, long size) throws Exception {
		// The save needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View");
		// Registers a viewer for ACTION_VIEW of application/pdf, so the app finds an activity to
		// open the saved file.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("application/pdf");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		signedIn(ALICE_KEY, "alice-pass");
		WebViewScreen screen = webView(INTRANET);
		// Called directly, as the WebView's download listener would be, with the content
		// disposition and declared size under test.
		screen.onDownloadStart("https://localhost/proxy/http/docs.local/report.pdf", "agent", disposition, "application/pdf", size);
		// Ends when a viewer has been started or an error dialog is showing.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || errorDialog() != null);
		return screen;
	}

	@Test
	public void downloadIsFetchedOverTheSessionAndHandedToAViewer() throws Exception {
		// The declared size equals the 15 bytes of the file the fixture wrote, so the fetch is
		// accepted.
		WebViewScreen screen = download("attachment; filename=\"report.pdf\"", "%PDF-1.4 report".length());
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// Saved under owa in external storage and named from the disposition; the viewer's intent
		// points at that file.
		File saved = new File(Environment.getExternalStorageDirectory(), "owa/report.pdf");
		assertEquals(saved.getPath(), view.getData().getPath());
		assertEquals("%PDF-1.4 report", new String(java.nio.file.Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void downloadOfAnotherSizeGivesTheDownloadError() throws Exception {
		// A declared size of 1 against the 15 bytes served gives the download error.
		download("attachment; filename=\"report.pdf\"", 1);
		assertEquals(app.getString(R.string.err_downloading_attachment), shadowOf(errorDialog()).getMessage());
	}

	@Test
	public void downloadWithoutAQuotedNameOrASizeIsSavedUnderItsName() throws Exception {
		File saved = new File(Environment.getExternalStorageDirectory(), "owa/report.pdf");
		// An unquoted filename and no disposition at all must both give the same saved path.
		for (String disposition : new String[] { "attachment; filename=report.pdf", null }) {
			// Deleting first means the content check reads what this round wrote.
			saved.delete();
			// -1 is passed as the size, and the file is still saved in full.
			WebViewScreen screen = download(disposition, -1);
			assertEquals(saved.getPath(), shadowOf(screen).getNextStartedActivity().getData().getPath());
			assertEquals("%PDF-1.4 report", new String(java.nio.file.Files.readAllBytes(saved.toPath())));
		}
	}

	/**
	 * Fills the three fields and presses OK without waiting; each caller waits for the outcome it
	 * expects.
	 */
	private static NewAppScreen addApp(String title, String url, String comment) {
		NewAppScreen screen = Robolectric.buildActivity(NewAppScreen.class).setup().get();
		type(screen, R.id.new_app_screen_title_edit, title);
		type(screen, R.id.new_app_screen_url_edit, url);
		type(screen, R.id.new_app_screen_comment_edit, comment);
		screen.findViewById(R.id.new_app_screen_ok_button).performClick();
		return screen;
	}

	@Test
	public void addAppSavesItOnTheGatewayAndReloadsTheList() throws Exception {
		signedIn(CAROL_KEY, "carol-pass");
		final NewAppScreen screen = addApp("Reports", "http://reports.local/", "Monthly");
		waitFor(screen::isFinishing);
		// The new app comes last in the reloaded list, with its proxied address and the comment as
		// subTitle.
		AppListItem last = AppManager.getInstance().getAppList().get(AppManager.getInstance().getAppList().size() - 1);
		assertEquals("Reports", last.title);
		assertEquals("https://localhost/proxy/http/reports.local/", last.url);
		assertEquals("Monthly", last.subTitle);
	}

	@Test
	public void addAppWithoutTitleNamesTheEmptyField() throws Exception {
		signedIn(CAROL_KEY, "carol-pass");
		addApp("", "http://reports.local/", "");
		// The message joins the empty-field text and the field's label with one space.
		assertEquals(app.getString(R.string.field_empty_msg) + " " + app.getString(R.string.new_app_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void addAppAfterTheSessionEndedReportsIt() throws Exception {
		signedIn(CAROL_KEY, "carol-pass");
		// The add runs after the library has signed out, and the app reports it as an expired
		// session.
		CCC.getInstance().signOut();
		addApp("Late", "http://late.local/", "");
		waitFor(() -> errorDialog() != null);
		assertEquals(app.getString(R.string.err_session_expired), shadowOf(errorDialog()).getMessage());
	}

	@Test
	public void goToTranslatesTheUrlAndOpensIt() throws Exception {
		signedIn(ALICE_KEY, "alice-pass");
		final GoToScreen screen = Robolectric.buildActivity(GoToScreen.class).setup().get();
		type(screen, R.id.go_to_screen_url_edit, "http://intranet.local/page?id=7");
		screen.findViewById(R.id.go_to_screen_go_button).performClick();
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		// Path and query are kept in the proxied address.
		assertEquals("https://localhost/proxy/http/intranet.local/page?id=7",
				shadowOf(screen).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void backWhileTheGatewayTranslatesOpensNothing() throws Exception {
		signedIn(ALICE_KEY, "alice-pass");
		GoToScreen screen = Robolectric.buildActivity(GoToScreen.class).setup().get();
		type(screen, R.id.go_to_screen_url_edit, "http://intranet.local/");
		// AsyncTask's shared pool; its active count shows when the translate task has ended.
		java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		// Holding the monitor of the object gateway() returns keeps any GatewayStandIn code that
		// synchronizes on it waiting, so the request cannot finish yet.
		synchronized (gateway()) {
			screen.findViewById(R.id.go_to_screen_go_button).performClick();
			// The gateway holds the request until the user has pressed back.
			waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
					&& java.util.Arrays.toString(t.getValue()).contains("GatewayStandIn")));
			// Back is pressed while the lock is still held, so the task's result can only come
			// after the screen has been told to leave.
			screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		}
		// Once the lock is released the request completes; no active tasks means any result has
		// been delivered before the asserts.
		waitFor(() -> tasks.getActiveCount() == 0);
		assertTrue(screen.isFinishing());
		// Back means the translated address opens no screen.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void goToWithEmptiedFieldNamesIt() throws Exception {
		signedIn(ALICE_KEY, "alice-pass");
		GoToScreen screen = Robolectric.buildActivity(GoToScreen.class).setup().get();
		// An empty field names the URL field's label in the message.
		type(screen, R.id.go_to_screen_url_edit, "");
		screen.findViewById(R.id.go_to_screen_go_button).performClick();
		assertEquals(app.getString(R.string.field_empty_msg) + " " + app.getString(R.string.new_app_url),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void sessionAlarmsWarnThenSignOut() throws Exception {
		AuthScreen auth = signIn(ALICE_KEY, "alice-pass");
		String session = sessionId();
		final AppListScreen home = appList(auth);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Index 0 is taken as the warning and 1 as the end; the next assert checks that they fire
		// in that order.
		ShadowAlarmManager.ScheduledAlarm warning = alarms.getScheduledAlarms().get(0);
		ShadowAlarmManager.ScheduledAlarm end = alarms.getScheduledAlarms().get(1);
		assertTrue(warning.getTriggerAtMs() < end.getTriggerAtMs());
		// send fires the PendingIntent at once without moving the clock.
		warning.operation.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.notification_session_timeout), ShadowToast.getTextOfLatestToast());
		end.operation.send();
		// The end alarm signs out in the background, so the test waits for the screen it starts.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(AuthScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertFalse(gateway().isLive(session));
	}

	@Test
	public void returningAfterIdlingPastTheTimeoutSignsOut() throws Exception {
		AuthScreen auth = signIn(ALICE_KEY, "alice-pass");
		String session = sessionId();
		ActivityController<AppListScreen> controller =
				Robolectric.buildActivity(AppListScreen.class, shadowOf(auth).getNextStartedActivity()).setup();
		final AppListScreen home = controller.get();
		// pause, a clock jump, then resume, as when the user leaves the app idle and comes back.
		controller.pause();
		// 3601 seconds is one more than the timeout.active value of 3600 in the fixture's data.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3601));
		controller.resume();
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(AuthScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertFalse(gateway().isLive(session));
	}

	@Test
	public void sessionCheckOnAnEndedSessionSignsOut() throws Exception {
		final AppListScreen home = home(ALICE_KEY, "alice-pass");
		String session = sessionId();
		// Copies the cookies before sign-out so they can be put back afterwards.
		java.util.ArrayList<byte[]> cookies = new java.util.ArrayList<byte[]>(CCC.getInstance().getCookies());
		CCC.getInstance().signOut();
		// The library again holds the ended session's cookie, so the check asks the gateway about
		// a session it no longer has.
		CCC.getInstance().setCookies(cookies);
		new ServerSessionValidation().execute(home);
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(AuthScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertFalse(gateway().isLive(session));
	}

	@Test
	public void sessionCheckWithTheGatewayDownSaysItCannotBeReached() throws Exception {
		final AppListScreen home = home(ALICE_KEY, "alice-pass");
		// With the gateway stopped, the session check cannot connect.
		gateway().stop();
		try {
			new ServerSessionValidation().execute(home);
			waitFor(() -> errorDialog() != null);
			assertEquals(app.getString(R.string.err_connection_failed_msg), shadowOf(errorDialog()).getMessage());
		} finally {
			// Restarted in finally so later tests still have the shared gateway.
			gateway().start(443);
		}
	}
}
