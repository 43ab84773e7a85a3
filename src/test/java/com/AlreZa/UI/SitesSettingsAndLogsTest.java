/*
 * Robolectric tests that drive the site list, the reorder screen, the settings screen with
 * certificate export, and the about screen's log collection through their real views, menus and
 * dialogs. Results are then checked in AppManager, shared preferences and app files. Helpers
 * register sites together with four empty key files, read server names back in list order, and
 * confirm whatever dialog is latest. Several checks reload the site list from storage first, so
 * they see what was saved rather than the in-memory list. The log tests poll with waitFor, because
 * files and started activities appear only some time after the click.
 */
package com.AlreZa.UI;

import static com.AlreZa.GatewayFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.AlreZa.Data.SiteListItem;
import com.AlreZa.Manager.AppManager;
import com.AlreZa.Manager.Logger;
import com.AlreZa.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sites, settings with certificate export, about with logs. */
@RunWith(RobolectricTestRunner.class)
public class SitesSettingsAndLogsTest {
	/**
	 * Application context used by every helper; Robolectric builds a new application for each
	 * test.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		freshDevice();
	}

	/**
	 * Registers a site through AppManager and creates an empty file for each of its four key
	 * files. Each name is server, user and suffix joined with no separator, so "gw1.example" and
	 * "alice" give "gw1.examplealiceclient.p12". The deletion test checks these exact names.
	 */
	private SiteListItem site(String server, String user) throws Exception {
		SiteListItem site = new SiteListItem();
		site.serverName = server;
		site.userName = user;
		AppManager.getInstance().addSite(site, app);
		// Mode 0 is MODE_PRIVATE; the stream is closed at once because only the file's existence
		// matters.
		for (String file : new String[] { "client.p12", "cert.cer", "caservercert.p12", "servercert.cer" })
			app.openFileOutput(server + user + file, 0).close();
		return site;
	}

	/**
	 * Lists server names in AppManager's current in-memory order; callers run loadSiteList first
	 * when they need the stored order.
	 */
	private static List<String> servers() {
		List<String> names = new ArrayList<String>();
		for (SiteListItem s : AppManager.getInstance().getSiteList())
			names.add(s.serverName);
		return names;
	}

	/**
	 * Clicks the positive button of the most recent dialog, then idles the main looper so the
	 * click handler and any work it posts run before the test asserts.
	 */
	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Simulates the long-press delete. onContextItemSelected reads the row from getMenuInfo, so
	 * the menu item is given AdapterContextMenuInfo with the wanted position and id and a null
	 * target view. The confirmation dialog is then accepted.
	 */
	private static void delete(SiteListScreen screen, final int position) {
		screen.onContextItemSelected(new RoboMenuItem(R.id.site_list_context_menu_delete_site) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
		ok();
	}

	@Test
	public void siteListShowsTheSitesAndOpensSignInForOne() throws Exception {
		site("gw1.example", "alice");
		site("gw2.example", "bob");
		SiteListScreen screen = Robolectric.buildActivity(SiteListScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = screen.findViewById(R.id.site_list_screen_site_list);
		// Rows follow the order the sites were added, so child 1 is gw2.example/bob, with the
		// server as title and the user as subtitle.
		assertEquals("gw2.example", ((TextView) list.getChildAt(1).findViewById(R.id.site_list_item_title)).getText().toString());
		assertEquals("bob", ((TextView) list.getChildAt(1).findViewById(R.id.site_list_item_sub_title)).getText().toString());
		// Clicking row 1 must start AuthScreen with that row's SiteListItem under "siteInfo".
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(AuthScreen.class.getName(), next.getComponent().getClassName());
		assertEquals("gw2.example", ((SiteListItem) next.getSerializableExtra("siteInfo")).serverName);
	}

	@Test
	public void deletingASiteRemovesItAndItsFiles() throws Exception {
		site("gw1.example", "alice");
		site("gw2.example", "bob");
		SiteListScreen screen = Robolectric.buildActivity(SiteListScreen.class).setup().get();
		// Row 0 is gw1.example/alice; reloading afterwards makes the assertion cover the stored
		// list, not just the screen's copy.
		delete(screen, 0);
		AppManager.getInstance().loadSiteList(app);
		assertEquals(List.of("gw2.example"), servers());
		// Both a client and a server file of the deleted site are gone, while the remaining site's
		// files are kept.
		assertFalse(app.getFileStreamPath("gw1.examplealiceclient.p12").exists());
		assertFalse(app.getFileStreamPath("gw1.examplealiceservercert.cer").exists());
		assertTrue(app.getFileStreamPath("gw2.examplebobclient.p12").exists());
		// Both menu callbacks are called, in the framework's order, before the item is read. With
		// a single site left, the change-order item must be disabled.
		RoboMenu menu = new RoboMenu(app);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.site_list_menu_change_order).isEnabled());
	}

	@Test
	public void deletingTheLastSiteOpensTheNewSiteScreen() throws Exception {
		site("gw1.example", "alice");
		SiteListScreen screen = Robolectric.buildActivity(SiteListScreen.class).setup().get();
		// Removing the only site must open SslNewServerScreen and finish the list screen.
		delete(screen, 0);
		assertEquals(com.AlreZa.UI.SslVpn.SslNewServerScreen.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/**
	 * Idles first so the list has laid out its rows and getChildAt returns views. It then sends
	 * one down, move and up sequence 10 px inside the right edge, from 10 px below row 0's top to
	 * 10 px below row 1's top. This drags the first site onto the second.
	 */
	private ListView reorderList(ActivityController<SiteListReorderScreen> controller) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = controller.get().findViewById(R.id.site_list_reorder_screen_site_list);
		float x = list.getWidth() - 10;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, list.getChildAt(0).getTop() + 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, list.getChildAt(1).getTop() + 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, list.getChildAt(1).getTop() + 10, 0));
		return list;
	}

	@Test
	public void reorderingSitesIsKeptOnSaveAndUndoneOnCancel() throws Exception {
		site("gw1.example", "alice");
		site("gw2.example", "bob");
		ActivityController<SiteListReorderScreen> controller = Robolectric.buildActivity(SiteListReorderScreen.class).setup();
		reorderList(controller);
		// Save must persist the swap: after a reload from storage the order is gw2, gw1.
		shadowOf(controller.get()).clickMenuItem(R.id.site_list_reorder_menu_save);
		AppManager.getInstance().loadSiteList(app);
		assertEquals(List.of("gw2.example", "gw1.example"), servers());

		// A second drag on the saved order gw2, gw1 changes AppManager's in-memory list at once,
		// back to gw1, gw2. Cancel must not write it, so the reload returns the saved gw2, gw1.
		controller = Robolectric.buildActivity(SiteListReorderScreen.class).setup();
		reorderList(controller);
		assertEquals(List.of("gw1.example", "gw2.example"), servers());
		shadowOf(controller.get()).clickMenuItem(R.id.site_list_reorder_menu_cancel);
		AppManager.getInstance().loadSiteList(app);
		assertEquals(List.of("gw2.example", "gw1.example"), servers());
	}

	@Test
	public void settingsShowAndSaveTheOptions() throws Exception {
		signedIn(ALICE_KEY, "alice-pass");
		SharedPreferences prefs = app.getSharedPreferences("settings_file", Context.MODE_PRIVATE);
		// Both options are seeded true, so the screen must show both boxes ticked on open.
		prefs.edit().putBoolean("settings_key_allow_untrusted_option", true).putBoolean("settings_key_show_native_option", true).commit();
		ActivityController<SettingsScreen> controller = Robolectric.buildActivity(SettingsScreen.class).setup();
		SettingsScreen screen = controller.get();
		CheckBox untrusted = screen.findViewById(R.id.settings_screen_allow_untrusted_checkbox);
		CheckBox vpn = screen.findViewById(R.id.settings_screen_native_vpn_option_checkbox);
		assertTrue(untrusted.isChecked());
		assertTrue(vpn.isChecked());
		// Unticking the untrusted option must warn with a toast right away.
		untrusted.performClick();
		assertEquals(app.getString(R.string.notification_uncheck_allow_untrust), ShadowToast.getTextOfLatestToast());
		vpn.performClick();
		// Values are read only after pause, where the screen is expected to save. The default true
		// in getBoolean makes a missing key fail as well as an unchanged one.
		controller.pause();
		assertFalse(prefs.getBoolean("settings_key_allow_untrusted_option", true));
		assertFalse(prefs.getBoolean("settings_key_show_native_option", true));
	}

	@Test
	public void settingsKeepTheHiddenEmailOption() throws Exception {
		signedIn(ALICE_KEY, "alice-pass");
		SharedPreferences prefs = app.getSharedPreferences("settings_file", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("settings_key_show_email_option", true).commit();
		// Nothing is touched between setup and pause. The stored email option, read with default
		// false, passes only if the screen's save keeps the true already stored.
		Robolectric.buildActivity(SettingsScreen.class).setup().pause();
		assertTrue(prefs.getBoolean("settings_key_show_email_option", false));
	}

	@Test
	public void certificateIsExportedWithItsPasswordShown() throws Exception {
		// Storage must report mounted, otherwise export stops with the not-available message
		// tested below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		signedIn(ALICE_KEY, "alice-pass");
		SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		screen.findViewById(R.id.settings_screen_exportCert).performClick();
		// The folder field is found in the export dialog by its fixed view id and must default to
		// the app's external files directory.
		String folder = ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(341)).getText().toString();
		assertEquals(app.getExternalFilesDir(null).toString(), folder);
		// Picks list entry 1 and confirms. The file MyCert.p12 written to that folder must match,
		// byte for byte, the signed-in user's client key file "localhost" + "alice" +
		// "client.p12".
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		ok();
		File exported = new File(folder, "MyCert.p12");
		assertArrayEquals(java.nio.file.Files.readAllBytes(app.getFileStreamPath("localhostaliceclient.p12").toPath()),
				java.nio.file.Files.readAllBytes(exported.toPath()));
		// The final dialog must show the password message followed by " 2222" and the folder path.
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.contains(app.getString(R.string.export_cert_password_msg) + " 2222"));
		assertTrue(message, message.contains(folder));
	}

	@Test
	public void exportWithoutStorageSaysItIsNotAvailable() throws Exception {
		// With storage unmounted, the export click goes straight to the not-available message and
		// no folder dialog opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		signedIn(ALICE_KEY, "alice-pass");
		SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		screen.findViewById(R.id.settings_screen_exportCert).performClick();
		assertEquals(app.getString(R.string.export_cert_not_available_resources_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Log files are looked up under Logger.logPath.
	 */
	private static File logFile(String name) {
		return new File(Logger.logPath, name);
	}

	@Test
	public void collectedDeviceLogIsZippedAndOfferedToAMailApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final AboutScreen screen = Robolectric.buildActivity(AboutScreen.class).setup().get();
		assertEquals(app.getString(R.string.version) + " 1.0",
				((TextView) screen.findViewById(R.id.about_screen_version_text)).getText().toString());
		// Enabling logging opens a list dialog; item 0 is chosen. The next dialog's view has the
		// address field as its second child. Confirming stores the address under
		// "email_send_logs_name".
		shadowOf(screen).clickMenuItem(R.id.enable_log_menu);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		EditText address = (EditText) ((android.view.ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
		address.setText("support@example.com");
		ok();
		assertEquals("support@example.com", app.getSharedPreferences("settings_file", 0).getString("email_send_logs_name", ""));
		// Writes a line to the Android log, then waits until log1.txt exists and contains it. This
		// shows collection is running.
		android.util.Log.i("SitesSettingsAndLogsTest", "a line for the device log");
		waitFor(() -> logFile("log1.txt").exists() && read(logFile("log1.txt")).contains("a line for the device log"));

		// Sending must start a chooser wrapping a zip-typed intent addressed to the stored
		// address. Its stream URI is a local path to a zip that holds log1.txt.
		shadowOf(screen).clickMenuItem(R.id.send_log_menu);
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/zip", send.getType());
		assertEquals("support@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ZipFile zip = new ZipFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertNotNull(zip.getEntry("log1.txt"));
		zip.close();
	}

	/**
	 * Returns "" when the file can't be read, so a waitFor predicate keeps polling instead of
	 * throwing while the file is still missing.
	 */
	private static String read(File f) {
		try {
			return new String(java.nio.file.Files.readAllBytes(f.toPath()));
		} catch (java.io.IOException e) {
			return "";
		}
	}

	/**
	 * The address is set and confirmed without picking a list entry, so logging must stay off.
	 */
	@Test
	public void loggingChoiceIsKeptWhenOnlyTheAddressChangesOrSendingStops() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<AboutScreen> controller = Robolectric.buildActivity(AboutScreen.class).setup();
		shadowOf(controller.get()).clickMenuItem(R.id.enable_log_menu);
		((EditText) ((android.view.ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1)).setText("it@example.com");
		ok();
		assertFalse(Logger.getInstance().isEnable(app));

		// Logging is then turned on directly. After a send and a pause, it must still be on,
		// polled because it settles later.
		Logger.getInstance().setEnable(app, true);
		shadowOf(controller.get()).clickMenuItem(R.id.send_log_menu);
		controller.pause();
		waitFor(() -> Logger.getInstance().isEnable(app));
	}

	@Test
	public void sendLogWithoutALogFileSaysSo() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AboutScreen screen = Robolectric.buildActivity(AboutScreen.class).setup().get();
		// Both possible log files are removed, so sending finds nothing and must show the
		// failed_get_log error dialog.
		logFile("log1.txt").delete();
		logFile("log2.txt").delete();
		shadowOf(screen).clickMenuItem(R.id.send_log_menu);
		waitFor(() -> errorDialog() != null);
		assertEquals(app.getString(R.string.failed_get_log), shadowOf(errorDialog()).getMessage());
	}
}
