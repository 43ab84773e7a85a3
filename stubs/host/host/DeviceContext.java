/*
 * The host's part: Robolectric refuses every implicit service intent, while a device lets an app
 * that targets an SDK below 21 start and bind services by action, as this app does with the OS
 * VPN service. This shadow keeps Robolectric's check for apps that target 21 or more.
 */
package host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class DeviceContext extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		// On a device, an app targeting below 21 only gets a logged warning for an implicit
		// service intent.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}
}
