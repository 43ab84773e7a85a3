/*
 * Drives the platform's built-in L2TP/IPsec PSK VPN through its internal VPN service and
 * credential store, as a singleton. connect builds a fresh profile, then either proceeds through
 * secondPhaseConnect when the keystore is unlocked, or launches the unlock screen and expects to
 * be called again. secondPhaseConnect hands the profile's secrets to the credential installer,
 * swaps them in the profile for their keystore key names and asks the service to connect. Every
 * service call goes through callVpnServiceFunc, which reuses a bound IVpnService or starts and
 * binds one first. State broadcasts come back through ConnectivityReceiver to the registered
 * ConnectivityCallback.
 */
package com.AlreZa.Manager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.vpn.IVpnService;
import android.net.vpn.L2tpIpsecPskProfile;
import android.net.vpn.VpnState;
import android.os.IBinder;
import android.os.RemoteException;
import android.security.KeyStore;

import java.io.UnsupportedEncodingException;

public class NativeVPNManager
{

    private static final String        ACTION_VPN_SERVICE             = "android.net.vpn.SERVICE";
    private static final String        ACTION_VPN_BROADCAST_RECEIVER = "vpn.connectivity";
    private static final String        ACTION_STORE_CREDENTIAL        = "android.credentials.SYSTEM_INSTALL";
    private static final String        ACTION_UNLOCK_CREDENTIAL       = "android.credentials.UNLOCK";

    /**
     * Each prefix is joined to the profile id to form a keystore key name, and the profile later
     * carries these names in place of the secrets.
     */
    private static final String        KEY_PREFIX_IPSEC_PSK           = "VPN_i";
    private static final String        KEY_PREFIX_L2TP_SECRET         = "LT2P_i";

    public static final String         BROADCAST_PROFILE_NAME         = "profile_name";
    public static final String         BROADCAST_CONNECTION_STATE     = "connection_state";

    /**
     * Action codes for callVpnServiceFunc; any other value matches no case, so nothing is called
     * on the service.
     */
    private static final int           VPN_CONNECT                    = 0;
    private static final int           VPN_STATUS                     = 1;
    private static final int           VPN_DISCONNECT                 = 2;

    public static final String         VPN_NAME                       = "Check Point";

    private static final NativeVPNManager INSTANCE                     = new NativeVPNManager();

    /**
     * Starts UNKNOWN and in this class changes only through setState; secondPhaseConnect reads it
     * to decide whether to disconnect first.
     */
    VpnState                           mstate                         = VpnState.UNKNOWN;

    /**
     * The default callback ignores every change until setConnectivityCallbacks replaces it; the
     * receiver reads this field per broadcast, so a replacement also reaches already registered
     * receivers.
     */
    private ConnectivityCallback       mConnCallback                  = new ConnectivityCallback();

    /**
     * Cached binder: set in onServiceConnected and cleared by disconnectVpn and
     * onServiceDisconnected, after which the next call binds again.
     */
    private IVpnService                mService                       = null;

    private L2tpIpsecPskProfile        mVpnProfile                    = null;

    /**
     * True between launching the unlock screen and the next connect call.
     */
    private boolean                    mWaiting                       = false;

    public static class ConnectivityCallback
    {
        public void connectionStateChange(String profileName, VpnState vpnState)
        {
        }
    }

    /**
     * Listener that intercepts VPN connectivity broadcasts
     */
    private class ConnectivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String profileName = intent.getStringExtra(BROADCAST_PROFILE_NAME);
            // A broadcast lacking either extra passes null for it to the callback.
            VpnState connState = (VpnState) intent.getSerializableExtra(BROADCAST_CONNECTION_STATE);
            mConnCallback.connectionStateChange(profileName, connState);
        }
    }

    private NativeVPNManager()
    {

    }

    /**
     * Each call registers another receiver, so calling this twice delivers every broadcast to the
     * callback twice.
     */
    public void initialiseVpnManager(Context context)
    {
        ConnectivityReceiver receiver = new ConnectivityReceiver();
        registerConnectivityReceiver(context, receiver);
    }

    public static NativeVPNManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns false only when the keystore is still locked on the call after the unlock screen was
     * launched; that call also clears mWaiting, so a third call launches the unlock screen again.
     * Otherwise returns true, whether it connected or is now waiting.
     */
    public boolean connect(Context context, String username, String password, String l2tpSecret, String psk,
            String hostname)
    {
        // Create L2TP profile
        mVpnProfile = createProfile(l2tpSecret, psk, hostname);

        KeyStore keystore = KeyStore.getInstance();
        Logger.write("NativeVPNManager.connect", Logger.LOGGER_TRACE);
        if (keystore.test() == KeyStore.NO_ERROR)
        {
            secondPhaseConnect(context, username, password, psk, hostname);
            mWaiting = false;
        }
        else
        {
            if (mWaiting)
            {
                Logger.write("NativeVPNManager.connect:: waiting for credentials", Logger.LOGGER_TRACE);
                mWaiting = false;
                return false;
            }
            else
            {
                Logger.write("NativeVPNManager.connect:: asking for permissions for credentials", Logger.LOGGER_TRACE);
                mWaiting = true;
                // The unlock screen gets no secrets; they go to the store once it is unlocked.
                Intent intent = new Intent(ACTION_UNLOCK_CREDENTIAL);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        return true;
    }

    public void secondPhaseConnect(Context context, String username, String password, String psk, String hostname)
    {
        Logger.write("NativeVPNManager.secondPhaseConnect", Logger.LOGGER_TRACE);
        // if already connected or connecting, disconnect first
        if (mstate == VpnState.CONNECTED || mstate == VpnState.CONNECTING)
        {
            Logger.write("NativeVPNManager.secondPhaseConnect: connect while connected or connecting. Disconnecting first",
                    Logger.LOGGER_TRACE);
            // disconnectVpn also marks the disconnect as user-initiated and drops the cached
            // binder, so the connect below binds the service again.
            disconnectVpn(context);
        }
        // Must come before the connect so the profile handed to the service carries key names
        // rather than the raw secrets.
        savePSKToKeyStore(context);
        // Connect VPN using vpn framework
        callVpnServiceFunc(context, VPN_CONNECT, username, password);
    }

    public boolean isWaiting()
    {
        return mWaiting;
    }

    private L2tpIpsecPskProfile createProfile(String l2tpSecret, String psk, String hostname)
    {
        String id;
        L2tpIpsecPskProfile profile = new L2tpIpsecPskProfile();
        do
        {
            // The id is the absolute bit pattern of a random double; for 0.5 that is
            // 4602678819172646912, 19 digits, while 0.0 gives "0" and is rejected by the length
            // check.
            id = String.valueOf(Math.abs(Double.doubleToLongBits(Math.random())));
        } while (id.length() < 8);
        profile.setId(id);
        profile.setName(VPN_NAME);
        profile.setServerName(hostname);
        profile.setPresharedKey(psk);
        profile.setSecretEnabled(true);
        profile.setState(VpnState.IDLE);
        profile.setSecretString(l2tpSecret);

        return profile;
    }

    private void savePSKToKeyStore(Context context)
    {
        // The raw secrets are read before lines below overwrite them with key names.
        String value = mVpnProfile.getPresharedKey();
        String secret = mVpnProfile.getSecretString();
        String key = KEY_PREFIX_IPSEC_PSK + mVpnProfile.getId();
        String skey = KEY_PREFIX_L2TP_SECRET + mVpnProfile.getId();

        Intent intent = new Intent(ACTION_STORE_CREDENTIAL);
        if (value != null)
        {
            // The PSK uses the default charset; the L2TP secret is encoded as ISO-8859-1, falling
            // back to the default charset.
            intent.putExtra(key, value.getBytes());
        }
        if (secret != null)
        {
            try
            {
                intent.putExtra(skey, secret.getBytes("ISO-8859-1"));
            }
            catch (UnsupportedEncodingException e)
            {
                Logger.write("NativeVPNManager.savePSKToKeyStore: ISO-8859-1 UnsupportedEncodingException"
                        + e.getMessage(), Logger.LOGGER_FATAL);
                Logger.write("NativeVPNManager.savePSKToKeyStore: trying with ascii", Logger.LOGGER_FATAL);
                if (secret != null)
                {
                    intent.putExtra(skey, secret.getBytes());
                }
                e.printStackTrace();
            }
        }
        // Needed because the Context may not be an Activity, and starting an activity from one
        // requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // From here the profile holds names such as "VPN_i" plus the id; calling this again on the
        // same profile would store those names instead of the secrets.
        mVpnProfile.setPresharedKey(key);
        mVpnProfile.setSecretString(skey);
    }

    /**
     * Registers BroadcastReceiver callback to receive VPN connectivity broadcasts
     * 
     * @param context Context
     * @param connReceiver ConnectivityReceiver which will receive VPN connectivity broadcasts
     */
    public void registerConnectivityReceiver(Context context, BroadcastReceiver connReceiver)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_VPN_BROADCAST_RECEIVER);
        context.registerReceiver(connReceiver, filter);
    }

    /**
     * Call back for connectivity module
     * 
     * @param conCallback ConnectivityCallback instance
     */
    public void setConnectivityCallbacks(ConnectivityCallback conCallback)
    {
        mConnCallback = conCallback;
    }

    public VpnState getState()
    {
        return mstate;
    }

    public void setState(VpnState state)
    {
        mstate = state;
    }

    /**
     * Check VPN status
     * 
     * @param context Context
     */
    public void checkVpnStatus(Context context)
    {
        if (mVpnProfile == null)
        {
            // Gives checkStatus a profile named like the connect profile even when connect has not
            // run in this process.
            mVpnProfile = new L2tpIpsecPskProfile();
            mVpnProfile.setName(VPN_NAME);
        }
        callVpnServiceFunc(context, VPN_STATUS, null, null);
    }

    /**
     * Disconnect VPN
     * 
     * @param context Context
     */
    public void disconnectVpn(Context context)
    {
        // Set on every disconnect, including the one secondPhaseConnect issues before
        // reconnecting.
        AppManager.getInstance().isVPNterminatedByUser = true;
        Logger.write("NativeVPNManager.disconnectVpn", Logger.LOGGER_TRACE);
        callVpnServiceFunc(context, VPN_DISCONNECT, null, null);
        // If the service was not yet bound, the disconnect runs later in onServiceConnected, and
        // the binder cached there survives this reset.
        mService = null;
    }

    /**
     * Connecting, checking status or disconnecting VPN using Android VPN API
     * 
     * @param vpnAction What to do with connection (must be one of VPN_***)
     * @param context Context
     */
    void callVpnServiceFunc(final Context context, final int vpnAction, final String username, final String password)
    {

        // Already bound: perform the action directly and return without binding again.
        if (mService != null)
        {
            try
            {
                switch (vpnAction)
                {
                    case VPN_CONNECT:
                        mService.connect(mVpnProfile, username, password);
                        break;
                    case VPN_STATUS:
                        mService.checkStatus(mVpnProfile);
                        break;
                    case VPN_DISCONNECT:
                        mService.disconnect();
                        break;
                }
            }
            catch (RemoteException e)
            {
                Logger.write("NativeVPNManager.callVpnServiceFunc: ISO-8859-1 UnsupportedEncodingException"
                        + e.getMessage(), Logger.LOGGER_FATAL);
                e.printStackTrace();
            }
            return;
        }

        // Connect to service to call connect, disconnect and check status functions
        context.startService(new Intent(ACTION_VPN_SERVICE));
        // The connection captures the action and credentials, performs that one pending action
        // when the binding arrives, and is never unbound here.
        ServiceConnection sc = new ServiceConnection()
        {
            @Override
            public synchronized void onServiceConnected(ComponentName className, IBinder service)
            {
                // Caching the binder lets later calls take the direct path above.
                mService = IVpnService.Stub.asInterface(service);
                try
                {
                    switch (vpnAction)
                    {
                        case VPN_CONNECT:
                            mService.connect(mVpnProfile, username, password);
                            break;
                        case VPN_STATUS:
                            mService.checkStatus(mVpnProfile);
                            break;
                        case VPN_DISCONNECT:
                            mService.disconnect();
                            break;
                    }
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                mService = null;
            }
        };

        // A false result loses the requested action apart from the log line, and mService stays
        // null.
        boolean result = context.bindService(new Intent(ACTION_VPN_SERVICE), sc, 0);

        if (!result)
        {
            Logger.write("NativeVPNManager.callVpnServiceFunc: Unable to connect to service", Logger.LOGGER_FATAL);
        }
    }
}
