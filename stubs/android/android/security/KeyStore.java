/*
 * Stand-in for the device's android.security.KeyStore credential store (hidden API, gone from
 * SDK 35): test() says whether the store is unlocked; this device's store is, until its user
 * locks it (lock and unlock, as the device's settings do).
 */
package android.security;

public class KeyStore {
	public static final int NO_ERROR = 1;
	private static final int LOCKED = 2;
	private static final KeyStore INSTANCE = new KeyStore();
	private int mState = NO_ERROR;

	public static KeyStore getInstance() {
		return INSTANCE;
	}

	public int test() {
		return mState;
	}

	public void lock() {
		mState = LOCKED;
	}

	/**
	 * Takes no password; the platform's unlock takes one and can fail.
	 */
	public void unlock() {
		mState = NO_ERROR;
	}
}
