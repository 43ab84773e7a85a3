/*
 * The host's part of a run: Android here is Robolectric. This starts the gateway stand-in with
 * the example data, launches the app through the manifest's launcher intent as a device's
 * launcher would, lets the splash time pass and prints the screen it reached. Not a test.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import gateway.GatewayStandIn;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		GatewayStandIn gateway = new GatewayStandIn(new File("stubs/host/gateway/example.properties")).start(443);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity started = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		// Robolectric records a started activity's intent without creating that activity, so the
		// screen reached is read from the intent's component, and a null means nothing was
		// started.
		Intent next = shadowOf(started).getNextStartedActivity();
		System.out.println("Started " + launch.getComponent().getClassName() + "; screen reached: "
				+ (next == null ? launch.getComponent().getClassName() : next.getComponent().getClassName()));
		gateway.stop();
	}
}
