/*
 * Stand-in for the device's android.security.KeyStore credential store (hidden API, gone from
 * SDK 35): test() says whether the store is unlocked; this device's store is.
 */
package android.security;

public class KeyStore {
	public static final int NO_ERROR = 1;
	private static final KeyStore INSTANCE = new KeyStore();

	public static KeyStore getInstance() {
		return INSTANCE;
	}

	public int test() {
		return NO_ERROR;
	}
}
