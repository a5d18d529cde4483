/*
 * Manages Ethernet and Wi-Fi links for the command connection. It reports whether the device has
 * Wi-Fi or telephony and whether any network is connected, switches Wi-Fi on or off, and supplies
 * the Ethernet connect and accept threads plus plain read and write threads. onCreate registers a
 * receiver for Wi-Fi network state changes and onDestroy unregisters it, so the two calls must
 * come in pairs. enable() arms a one-shot flag that the receiver consumes when Wi-Fi reports
 * connected, then posts the enabled broadcast after a short delay.
 */
package com.evtevia.elektrobockprotocol.connection.ethernet;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.evtevia.elektrobockprotocol.connection.AcceptThread;
import com.evtevia.elektrobockprotocol.connection.CommandConnection;
import com.evtevia.elektrobockprotocol.connection.ConnectThread;
import com.evtevia.elektrobockprotocol.connection.Connection;
import com.evtevia.elektrobockprotocol.connection.ReadThread;
import com.evtevia.elektrobockprotocol.connection.Socket;
import com.evtevia.elektrobockprotocol.connection.WriteThread;
import com.evtevia.elektrobockprotocol.service.ElektrobockService;
import com.evtevia.utils.Log;

/**
 * Class to access services on Ethernet or Wi-Fi connections.
 */
public class EthernetConnection extends CommandConnection {
    private static final String TAG = EthernetConnection.class.getName();

    /**
     * Delay in milliseconds between Wi-Fi reporting connected and sending the enabled broadcast.
     */
    private static final int WIFI_CONNECTION_DELAY = 500;

    class BroadcastReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                Log.e(TAG, "BroadcastReceiver.onReceive(): action is null");
                return;
            }

            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                    // The network info extra may be absent, so state and isConnected fall back to
                    // null and false instead of dereferencing it.
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    NetworkInfo.State state = info != null ? info.getState() : null;
                    boolean isConnected = info != null && info.isConnected();

                    Log.d(TAG, "BroadcastReceiver.onReceive(): action: " + action + ", state: " + state
                            + ", isConnected: " + isConnected
                            + ", canConnect: " + canConnect());

                    // Clearing the flag before posting means later connected broadcasts, such as a
                    // reconnect, send no second enabled broadcast for one enable() call.
                    if (mSendEnabledBroadcast && isConnected) {
                        mSendEnabledBroadcast = false;
                        mHandler.postDelayed(() -> mBroadcasts.sendEnabledBroadcast(), WIFI_CONNECTION_DELAY);
                    }
                    break;
                }

                // onCreate adds only NETWORK_STATE_CHANGED_ACTION to the filter, so anything
                // arriving here is logged as an error.
                default:
                    Log.e(TAG, "BroadcastReceiver.onReceive(): received unknown broadcast: " + action);
                    break;
            }
        }
    }

    /**
     * Set by enable() and cleared by the receiver on the first connected Wi-Fi state that follows.
     */
    private boolean mSendEnabledBroadcast;
    private BroadcastReceiver mReceiver = new BroadcastReceiver();

    public EthernetConnection(Context context, Handler handler) {
        super(context, handler, false);
    }

    public boolean isWifiSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    public boolean isGsmSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Looks at the active network of any type, not only Wi-Fi, and is true only when one exists
     * and is connected.
     */
    public boolean canConnect() {
        ConnectivityManager manager =
                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        @SuppressWarnings("ConstantConditions")
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public Connection.Protocol getProtocol() {
        return Connection.Protocol.ETHERNET;
    }

    @Override
    public boolean isSupported() {
        // Telephony counts as support, so a device without Wi-Fi can report supported even though
        // enable() then fails with COULD_NOT_ENABLE.
        return isWifiSupported() || isGsmSupported();
    }

    /**
     * Same check as canConnect, but always false when neither Wi-Fi nor telephony is present.
     */
    @Override
    public boolean isEnabled() {
        boolean result = false;

        if (isSupported()) {
            ConnectivityManager manager = (ConnectivityManager)
                    mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            result = networkInfo != null && networkInfo.isConnected();
        }

        return result;
    }

    @Override
    public void enable() {
        Log.d(TAG, "enable()");
        // Only Wi-Fi can be switched on here; without it an error broadcast is sent and the flag
        // is left unchanged.
        if (!isWifiSupported()) {
            Log.w(TAG, "enable(): Wi-Fi not supported");
            mBroadcasts.sendErrorBroadcast(ElektrobockService.Error.COULD_NOT_ENABLE);
            return;
        }

        // The flag is set before Wi-Fi is switched on so the receiver can see it when the
        // connected state arrives.
        mSendEnabledBroadcast = true;
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }

    @Override
    public void disable() {
        Log.d(TAG, "disable()");
        // Without Wi-Fi there is nothing to switch off, so the call does nothing.
        if (isWifiSupported()) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(false);
        }
    }

    @Override
    protected ConnectThread createConnectThread(String device) {
        return new EthernetConnectThread(device);
    }

    @Override
    protected AcceptThread createAcceptThread() {
        return new EthernetAcceptThread();
    }

    @Override
    protected <_Socket extends Socket> ReadThread createReadThread(_Socket socket) {
        return new ReadThread(socket, mActive, mFlushSocketOnConnect, mFlushSocketOnConnectWhenEmpty);
    }

    @Override
    protected <_Socket extends Socket> WriteThread createWriteThread(_Socket socket) {
        return new WriteThread(socket);
    }
}
