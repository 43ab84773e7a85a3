/*
 * Detects which Exchange-style mail account support the device offers, then helps add and launch
 * such an account. getAccountType scans the AccountManager authenticators for a type containing
 * "eas", "exchange" or "blur" and caches it in mAccountType. The add, exists and launch methods
 * then branch on that cached type. mContext is shared state set by several public methods and read
 * by others, so one of the setters must run first. A listener registered with AccountManager waits
 * for an account of the cached type, then removes itself and records in shared preferences that
 * the mail client is ready.
 */
package com.AlreZa.Manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;

public class EmailConfigManager implements
		android.accounts.OnAccountsUpdateListener {

	public static final int ACCOUNT_CREATE_FAIL = 0;
	public static final int ACCOUNT_CREATE_SUCCESS = 1;
	public static final int ACCOUNT_ALREADY_EXIST = 2;

	Context mContext;

	/**
	 * Keeps the listener from being added twice and tells removeListener whether there is one to
	 * remove.
	 */
	boolean mListening = false;

	/**
	 * Type picked by getAccountType; it stays null until some authenticator matches.
	 */
	String mAccountType;

	/**
	 * AccountManager passes the full current account list here once at registration and again on
	 * each change. Only the first account whose type equals mAccountType counts, and while
	 * mAccountType is null nothing matches.
	 */
	public void onAccountsUpdated(Account[] accounts) {
		int i;

		if (accounts.length > 0) {
			for (i = 0; i < accounts.length; i++) {
				if (accounts[i].type.equals(mAccountType)) {
					accountFound();
					break;
				}
			}
		}
	}

	/**
	 * Takes the first authenticator, in the order AccountManager returns them, whose type contains
	 * eas, exchange or blur. The field is not cleared beforehand, so when nothing matches, a type
	 * cached by an earlier call stays and the method still returns true.
	 */
	private boolean getAccountType() {
		AuthenticatorDescription[] descs;
		AccountManager am;
		int i;

		am = AccountManager.get(mContext);
		descs = am.getAuthenticatorTypes();
		for (i = 0; i < descs.length; i++) {
			if (descs[i].type.contains("eas")
					|| descs[i].type.contains("exchange")
					|| descs[i].type.contains("blur")) {
				mAccountType = descs[i].type;
				break;
			}
		}

		// True only for a non-null, non-empty type.
		return mAccountType != null ? mAccountType.length() > 0 ? true : false
				: false;

	}

	/**
	 * Sets mContext and refreshes the cached type before asking for accounts of that type. It
	 * returns false when no matching authenticator exists.
	 */
	public boolean accountExists(Context context) {
		boolean exists = false;
		mContext = context;
		AccountManager am;
		Account[] acList;

		if (getAccountType()) {
			am = AccountManager.get(mContext);
			acList = am.getAccountsByType(mAccountType);
			exists = acList.length > 0 ? true : false;
		}

		return exists;
	}

	public void startAccountsListener(Activity activity) {
		mContext = activity;
		AccountManager am;
		if (mListening == false) {
			am = AccountManager.get(activity);
			// A null handler runs the callback on the main thread. Passing true makes it fire at
			// once with the current accounts, so an account already present triggers accountFound
			// straight away.
			am.addOnAccountsUpdatedListener(this, null, true);
			mListening = true;
		}

	}

	/**
	 * True when the detected type contains "exchange", and false when no type is found at all.
	 */
	public boolean isMotorolaorSamsungExchangeImplementaton(Activity activity) {
		mContext = activity;
		return getAccountType() ? mAccountType.contains("exchange") : false;
	}

	public boolean isHTCExchangeImplementaton(Activity activity) {
		mContext = activity;
		return getAccountType() ? mAccountType.contains("eas") : false;
	}

	/**
	 * Uses mContext rather than the activity argument, so a method that sets mContext must have
	 * run first. getResult blocks until the authenticator answers. Each of the three failures is
	 * logged and gives null.
	 */
	public Intent addAccountforMotorolaorSamsung(Activity activity,
			String exchEmailAddress, String exchPassword) {
		final String EXTRA_EAS_FLOW = "com.android.email.extra.eas_flow";
		final String EXTRA_USERNAME = "com.android.email.AccountSetupBasics.username";
		final String EXTRA_PASSWORD = "com.android.email.AccountSetupBasics.password";
		Bundle bundle;

		try {
			bundle = AccountManager
					.get(mContext)
					.addAccount("com.android.exchange", null, null, null, null,
							null, null).getResult();
		} catch (OperationCanceledException e1) {
			
			Logger.write("EmailConfigManager.addAccountforMotorolaorSamsung: OperationCanceledException"
					+ e1.getMessage() , Logger.LOGGER_FATAL);
			return null;
		} catch (AuthenticatorException e1) {
			Logger.write("EmailConfigManager.addAccountforMotorolaorSamsung: AuthenticatorException"
					+ e1.getMessage() , Logger.LOGGER_FATAL);
			return null;
		} catch (IOException e1) {
			Logger.write("EmailConfigManager.addAccountforMotorolaorSamsung: IOException"
					+ e1.getMessage() , Logger.LOGGER_FATAL);
			return null;
		}

		Intent intent = (Intent) bundle.getParcelable(AccountManager.KEY_INTENT);

		// clear FLAG_ACTIVITY_NEW_TASK
		int flags = intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK;
		// With the flag cleared, the setup screen opens in the caller's task instead of a new one.
		intent.setFlags(flags);
		// The email address, not a separate user name, goes into the username extra.
		intent.putExtra(EXTRA_USERNAME, exchEmailAddress);
		intent.putExtra(EXTRA_PASSWORD, exchPassword);
		intent.putExtra(EXTRA_EAS_FLOW, true);

		return intent;

	}

	/**
	 * Passes the credentials, server and domain to the HTC EAS authenticator with SSL on. It hands
	 * over the activity so AccountManager can start the authenticator's own screens. It returns
	 * the result bundle, or null after logging any of the three failures. mContext must already be
	 * set.
	 */
	public Bundle addAccountHTC(Activity activity, String exchUserName,
			String exchPassword, String exchEmailAddress,
			String exchSslvpnHostName, String exchExchangeDomainName) {
		Bundle bundle = null;

		try {
			Bundle temp = new Bundle();
			temp.putString("username", exchUserName);
			temp.putString("password", exchPassword);
			temp.putString("serverAddr", exchSslvpnHostName);
			temp.putString("domain", exchExchangeDomainName);
			temp.putString("emailAddr", exchEmailAddress);
			temp.putBoolean("useSSL", true);

			bundle = AccountManager.get(mContext).addAccount("com.htc.android.mail.eas",
					null, null, temp, activity,
					null, null).getResult();

		} catch (OperationCanceledException e1) {
			bundle = null;
			Logger.write("EmailConfigManager.addAccountHTC: OperationCanceledException"
					+ e1.getMessage(), Logger.LOGGER_FATAL );
		} catch (AuthenticatorException e1) {
			bundle = null;
			Logger.write("EmailConfigManager.addAccountHTC: AuthenticatorException"
					+ e1.getMessage() , Logger.LOGGER_FATAL);
		} catch (IOException e1) {
			bundle = null;
			Logger.write("EmailConfigManager.addAccountHTC: IOException"
					+ e1.getMessage() , Logger.LOGGER_FATAL);
		}

		return bundle;
	}

	/**
	 * Registers the listener if needed, refreshes the cached type and then branches on it. For an
	 * eas type, the HTC authenticator runs with the given details and null is returned whatever
	 * happens, so a new account shows up only through the listener. For an exchange type, the
	 * setup Intent is built as in addAccountforMotorolaorSamsung and returned. A blur-only type or
	 * no type gives null.
	 */
	public Intent addAccount(Activity activity, String exchUserName,
			String exchPassword, String exchEmailAddress,
			String exchSslvpnHostName, String exchExchangeDomainName) {
		Intent retIntent = null;
		mContext = activity;

		AccountManager am;

		final String EXTRA_EAS_FLOW = "com.android.email.extra.eas_flow";
		final String EXTRA_USERNAME = "com.android.email.AccountSetupBasics.username";
		final String EXTRA_PASSWORD = "com.android.email.AccountSetupBasics.password";

		// Registration happens before getAccountType runs, so the immediate first callback may see
		// mAccountType still null and match nothing.
		if (!mListening) {
			am = AccountManager.get(activity);
			am.addOnAccountsUpdatedListener(this, null, true);
			mListening = true;

		}

		if (getAccountType()) {
			AccountManager accountManager = AccountManager.get(mContext);
			if (mAccountType.contains("eas")) {
				try {
					Bundle temp = new Bundle();
					temp.putString("username", exchUserName);
					temp.putString("password", exchPassword);
					temp.putString("serverAddr", exchSslvpnHostName);
					temp.putString("domain", exchExchangeDomainName);
					temp.putString("emailAddr", exchEmailAddress);
					temp.putBoolean("useSSL", true);

					// The result bundle is discarded.
					AccountManager.get(mContext).addAccount(
							"com.htc.android.mail.eas", null, null, temp,
							activity,
							null, null).getResult();

				} catch (OperationCanceledException e1) {
					Logger.write(
							"EmailConfigManager.addAccount: account \"com.htc.android.mail.eas\" OperationCanceledException"
									+ e1.toString() , Logger.LOGGER_FATAL);
				} catch (AuthenticatorException e1) {
					Logger.write(
							"EmailConfigManager.addAccount: account \"com.htc.android.mail.eas\" AuthenticatorException"
									+ e1.toString() , Logger.LOGGER_FATAL);
				} catch (IOException e1) {
					Logger.write(
							"EmailConfigManager.addAccount: account \"com.htc.android.mail.eas\" IOException"
									+ e1.toString() , Logger.LOGGER_FATAL);
				}
				retIntent = null;
			} else if (mAccountType.contains("exchange")) {
				
				Bundle bundle = null;

				try {
					bundle = accountManager.addAccount(
							"com.android.exchange", null, null, null, null,
							null, null).getResult();

				} catch (OperationCanceledException e1) {					
					Logger.write(
							"EmailConfigManager.addAccount: account \"com.android.exchange\" OperationCanceledException"
									+ e1.getMessage() , Logger.LOGGER_FATAL);
					return null;
				} catch (AuthenticatorException e1) {
					Logger.write(
							"EmailConfigManager.addAccount: account \"com.android.exchange\" AuthenticatorException"
									+ e1.getMessage() , Logger.LOGGER_FATAL);
					return null;
				} catch (IOException e1) {					
					Logger.write(
							"EmailConfigManager.addAccount: account \"com.android.exchange\" IOException"
									+ e1.getMessage() , Logger.LOGGER_FATAL);
					return null;
				}

				Intent intent = (Intent) bundle.getParcelable(AccountManager.KEY_INTENT);
				// clear FLAG_ACTIVITY_NEW_TASK
				int flags = intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK;
				intent.setFlags(flags);
				intent.putExtra(EXTRA_USERNAME, exchEmailAddress);
				intent.putExtra(EXTRA_PASSWORD, exchPassword);
				intent.putExtra(EXTRA_EAS_FLOW, true);
				retIntent = intent;
			}
		} else {// no eas or exchange implementation

			retIntent = null;
		}

		return retIntent;
	}

	/**
	 * Repeated calls are harmless, because only the first call after registration unregisters.
	 */
	public void removeListener() {
		if (mListening) {

			AccountManager.get(mContext)
					.removeOnAccountsUpdatedListener(this);
			mListening = false;
		}

	}

	/**
	 * accountExists refreshes the cached type and requires at least one account of it. A type
	 * containing eas is checked first and opens the HTC mail list, and a blur type opens the
	 * Motorola one; both are returned without a resolve check. An exchange type tries the stock
	 * email Welcome activity and then the same activity under the Google email package, and
	 * returns null if neither resolves.
	 */
	public Intent startEmailclient(Activity activity) {
		mContext = activity;
		Intent retIntent = null;
		Intent intent;
		if (accountExists(activity)) {
			
			if (mAccountType.contains("eas")) {
				intent = new Intent("android.intent.action.MAIN").setComponent(new ComponentName(
						"com.htc.android.mail","com.htc.android.mail.MailListTab"));
				retIntent = intent;
			}
			else if (mAccountType.contains("blur")) {
				intent = new Intent(
						"android.intent.action.MAIN")
						.setComponent(new ComponentName(
								"com.motorola.blur.email",
								"com.motorola.blur.email.mailbox.MailListActivity"));
				retIntent = intent;
			} else if (mAccountType.contains("exchange")
					|| mAccountType.contains("blur")) {
				PackageManager packageManager = activity.getPackageManager();
				intent = new Intent("android.intent.action.MAIN").setComponent(new ComponentName(
						"com.android.email",
						"com.android.email.activity.Welcome"));

				List<ResolveInfo> list = packageManager.queryIntentActivities(
						intent, PackageManager.MATCH_DEFAULT_ONLY);

				// With MATCH_DEFAULT_ONLY, only activities that accept the default category are
				// listed, so an empty list means this component cannot be started this way.
				if (list.size() > 0) {
					retIntent = intent;
				} else {
					intent.setComponent((new ComponentName(
							"com.google.android.email",
							"com.android.email.activity.Welcome")));

					list = packageManager.queryIntentActivities(intent,
							PackageManager.MATCH_DEFAULT_ONLY);

					if (list.size() > 0) {
						retIntent = intent;
					}
				}

			}
		}

		return retIntent;

	}

	/**
	 * Reached from the listener callback once a matching account appears. It unregisters first so
	 * later account changes don't repeat the work. It then stores false for showing the email
	 * setup option and true for the start-email option in settings_file. commit writes
	 * synchronously.
	 */
	public void accountFound() {

		removeListener();

		final SharedPreferences settings = mContext.getSharedPreferences(
				"settings_file",
				android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("settings_key_show_email_option",
				false); // email config not available
		editor.putBoolean(
				"settings_key_starting_email_option", true); // email
																// client
																// available

		editor.commit();

	}

}
