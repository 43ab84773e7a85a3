/*
 * Robolectric tests of which screen SplashScreen opens next. Each test builds the splash, advances
 * 2.5 s of main-looper time so its delayed start runs, and reads the started intent. With no site
 * it goes to SslNewServerScreen. With a stored site, or one the fixture has just enrolled, it goes
 * to AuthScreen with that site under "siteInfo".
 */
package com.AlreZa.UI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.AlreZa.Data.SiteListItem;
import com.AlreZa.GatewayFixture;
import com.AlreZa.Manager.AppManager;
import com.AlreZa.UI.SslVpn.SslNewServerScreen;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	private Intent startAndWait() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// idleFor moves the paused looper's clock forward 2500 ms and runs delayed tasks falling
		// due. If the wait is too short, no activity is started and next is null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void withoutSiteOpensNewServerScreen() {
		Intent next = startAndWait();
		assertEquals(SslNewServerScreen.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withDefaultSiteOpensAuthScreenForIt() {
		SiteListItem site = new SiteListItem();
		site.serverName = "localhost";
		site.userName = "alice";
		ArrayList<SiteListItem> sites = new ArrayList<SiteListItem>();
		sites.add(site);
		// Stores a one-site list through AppManager so the splash finds a default site.
		AppManager.getInstance().setSiteList(sites, RuntimeEnvironment.getApplication());

		Intent next = startAndWait();
		assertEquals(AuthScreen.class.getName(), next.getComponent().getClassName());
		assertEquals("localhost", ((SiteListItem) next.getSerializableExtra("siteInfo")).serverName);
	}

	@Test
	public void afterEnrolmentOpensAuthScreenForTheEnrolledSite() throws Exception {
		GatewayFixture.freshDevice();
		GatewayFixture.addSite(GatewayFixture.ALICE_KEY);
		// Activities started during enrolment are cleared, so the next started activity read
		// afterwards is the splash's.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Intent next = startAndWait();
		assertEquals(AuthScreen.class.getName(), next.getComponent().getClassName());
		assertEquals("alice", ((SiteListItem) next.getSerializableExtra("siteInfo")).userName);
	}
}
