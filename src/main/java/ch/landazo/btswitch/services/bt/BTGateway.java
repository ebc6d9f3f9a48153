/*
 * Keeps one Bluetooth RFCOMM link between the phone and a gateway whose name matches a fixed
 * pattern, and turns platform Bluetooth events and lines read from that link into app-wide
 * broadcasts. A process-wide singleton holds the adapter, the connected Gateway, the open socket
 * and a reader thread. connect() opens the socket and starts the reader, disconnect() clears the
 * state, closes the socket and joins the reader, and sendMessages() writes to the same socket.
 * start() registers a receiver that maps adapter and device intents to this class's own
 * notification actions, and stop() unregisters it and drops the link. The reader thread, the
 * receiver and every Gateway copy all read mConnectedGateway to decide what "connected" means.
 */
package ch.landazo.btswitch.services.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ch.landazo.btswitch.MyApp;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BTGateway {
    private static final String TAG = "BTGateway";

    /**
     * Used with String.matches, so the whole name must match: "BT-SWITCH " followed by three
     * colon-separated pairs of lowercase hex digits. For example, "BT-SWITCH 0a:1b:2c" passes,
     * while uppercase hex or any trailing text fails.
     */
    private static final String MATCH_NAME       = "BT-SWITCH ([a-f0-9]{2}):([a-f0-9]{2}):([a-f0-9]{2})";
    /**
     * The word rssi followed by two signed integers, e.g. "rssi -60 -72". handleIncomingMessage
     * treats the first number as the new value and the second as the previous one.
     */
    private static final String MATCH_RSSI       = "rssi ((?:-?)(?:\\d+)) ((?:-?)(?:\\d+))";
    private static final String MATCH_BATTERY    = "bad battery";
    private static final String MATCH_VERSION    = "version ([a-y_-]+) (\\d+).(\\d+).(\\d+)";

    /**
     * Action strings broadcast through the application context. The EXTRA_* keys name the payloads
     * that some of these broadcasts carry, and listeners must register for these actions to hear
     * anything from this class.
     */
    public static final String NOTIFICATION_RECEIVED_MESSAGE             = "ch.landazo.btswitch.BTGateway.RECEIVED_MESSAGE";
    public static final String EXTRA_MESSAGE                             = "ch.landazo.btswitch.BTGateway.EXTRA_MESSAGE";

    public static final String NOTIFICATION_CONNECTIVITY_CHANGE          = "ch.landazo.btswitch.BTGateway.CONNECTIVITY_CHANGE";
    public static final String EXTRA_CONNECTIVITY_BEFORE                 = "ch.landazo.btswitch.BTGateway.EXTRA_CONNECTIVITY_BEFORE";
    public static final String EXTRA_CONNECTIVITY_AFTER                  = "ch.landazo.btswitch.BTGateway.EXTRA_CONNECTIVITY_AFTER";
    public static final String EXTRA_GATEWAY                             = "ch.landazo.btswitch.BTGateway.EXTRA_GATEWAY";

    public static final String NOTIFICATION_BATTERY_MISSING              = "ch.landazo.btswitch.BTGateway.BATTERY_MISSING";

    public static final String NOTIFICATION_DISCOVERY_STARTED            = "ch.landazo.btswitch.BTGateway.DISCOVERY_STARTED";
    public static final String NOTIFICATION_DISCOVERY_FINISHED           = "ch.landazo.btswitch.BTGateway.DISCOVERY_FINISHED";

    public static final String NOTIFICATION_GATEWAY_FOUND                = "ch.landazo.btswitch.BTGateway.GATEWAY_FOUND";
    public static final String NOTIFICATION_GATEWAY_CONNECTED            = "ch.landazo.btswitch.BTGateway.GATEWAY_CONNECTED";
    public static final String NOTIFICATION_GATEWAY_DISCONNECTED         = "ch.landazo.btswitch.BTGateway.GATEWAY_DISCONNECTED";
    public static final String NOTIFICATION_GATEWAY_BOND_STATE_CHANGED    = "ch.landazo.btswitch.BTGateway.GATEWAY_BOND_STATE_CHANGED";

    /**
     * Milliseconds the reader thread sleeps between polls of the input stream, so a line that has
     * just arrived can wait up to 2.5 seconds before it is handled.
     */
    private static final long SOCKET_PEEK_INTERVAL = 2500;

    /**
     * Created eagerly when the class loads, and the adapter field is fetched at the same moment,
     * so hasBluetoothAdapter reflects the device as it was at load time.
     */
    private static BTGateway ourInstance = new BTGateway();

    /**
     * Does nothing; the instance already exists once the class is loaded.
     */
    public static void initialize(final Context context) {
        // nothing
    }

    public static BTGateway getInstance() {
        return ourInstance;
    }

    /**
     * Receiver
     */
    private boolean mRunning        = false;
    public  boolean isRunning() { return mRunning; }
    /**
     * Registers the receiver only once and returns the previous running state: true means it was
     * already running and this call did nothing. Android requires unregistering on the context
     * that registered, so the same Context should later be passed to stop().
     */
    public  boolean start(Context context) {
        boolean wasRunning = mRunning;

        if (!mRunning) {
            mRunning = true;

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // Pairing requests are only listened for from KitKat on, which matches the version
            // guard inside the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            }
            context.registerReceiver(mBluetoothReceiver, intentFilter);
        }
        return wasRunning;
    }
    /**
     * Runs only when a reader thread exists and a gateway is recorded. In that case it sends
     * "version" as a ping; the reply is only logged by the reader thread. Any send failure is
     * treated as a lost link.
     */
    public  void resume(Context context) throws LostConnectionException {
        Log.v(TAG, "resume(Context)");

        // connectivity system is online
        if (mThread != null) {
            Log.v(TAG, "foobar issocketConencted " + mBluetoothSocket.isConnected());
            if (isConnected()) {
                Log.v(TAG, "CONTRADICTION");
                // ping the gateway and treat an error as a lost connection
                try {
                    send("version");
                } catch(Exception e) {
                    Log.v(TAG, "tried to ping, got error " + e.getMessage());
                    // Disconnects before throwing, so that by the time the caller sees
                    // LostConnectionException the state is already cleared and
                    // mPreviouslyConnectedGateway is set.
                    disconnect();
                    throw new LostConnectionException();
                }
            }
        }
    }
    public  void pause(Context context) {
        if (mThread != null) {
        }
    }
    /**
     * Acts only after start() has registered the receiver. It unregisters first, then drops the
     * link and clears the flag, so a later start() registers again.
     */
    public  void stop(Context context) {
        if (mRunning) {
            context.unregisterReceiver(mBluetoothReceiver);
            disconnect();
            mRunning = false;
        }
    }

    /**
     * Exceptions
     */
    public static class BTGatewayException extends Exception {};
    /**
     * Each failure kind is an empty subclass of BTGatewayException, so callers can catch them all
     * with one clause; none of them carries a message.
     */
    public static class NoBluetoothAdapterException extends BTGatewayException {};
    public static class BluetoothNotEnabledException extends BTGatewayException {};
    public static class ConnectionFail extends BTGatewayException {};
    public static class LostConnectionException extends BTGatewayException {};
    public static class NoConnectionException extends BTGatewayException {};
    public static class BTDeviceNotPairedException extends BTGatewayException {};
    /**
     * Inside this class this name shadows java.io.IOException, which is why the stream code spells
     * the standard type out in full.
     */
    public static class IOException extends BTGatewayException {};

    /**
     * Singles
     * - BluetoothAdapter
     * - LogTrail
     */
    private boolean             logEnabled          = false;
    /**
     * Synchronized because the reader thread appends to it while other threads may copy or clear
     * it.
     */
    private List<String>        log                 = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Null on devices without Bluetooth. hasBluetoothAdapter reports this, and getPairedGateways
     * and the discovery methods assume the adapter is not null.
     */
    private BluetoothAdapter    mBluetoothAdapter   = BluetoothAdapter.getDefaultAdapter();

    public boolean hasBluetoothAdapter() {
        return mBluetoothAdapter != null;
    }
    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }
    public boolean isLogEnabled() {
        return logEnabled;
    }
    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }
    public List<String> getLog() {
        // Returns a copy, so callers can iterate without holding the list's lock and are
        // unaffected by later appends.
        return new ArrayList<String>(log);
    }
    public void clearLog() {
        log.clear();
    }

    /**
     * Connection state
     */
    private Gateway mConnectedGateway = null;
    /**
     * Set by disconnect() and cleared by a successful connect(). The receiver uses it to still
     * report an ACL disconnect that arrives after the socket has already been torn down.
     */
    private Gateway mPreviouslyConnectedGateway = null;
    /**
     * Non-null from a successful connect() until disconnect() joins it.
     */
    private Thread mThread = null;
    private BluetoothSocket mBluetoothSocket = null;

    public enum GatewayState {
        Disconnected,
        Bonding,
        Connected
    }

    /**
     * Looks for a bonded device whose name equals the given one exactly; the first match wins, and
     * the name need not match MATCH_NAME. Returns false for a null or empty name, no adapter, no
     * match, or a failed connect.
     */
    public boolean reconnectWithDeviceNamed(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        if (mBluetoothAdapter == null) {
            return false;
        }
        BTGateway.Gateway device = null;
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice d : pairedDevices) {
            if (d.getName() != null) {
                if (d.getName().equals(name)) {
                    device = new BTGateway.Gateway(d);
                    break;
                }
            }
        }
        if (device != null) {
            try {
                return connect(device);
            } catch (BTGateway.ConnectionFail connectionFail) {
            }
        }
        return false;
    }

    /**
     * Builds a new list on each call from the bonded devices whose names match MATCH_NAME, and
     * returns an empty list when none match.
     */
    public List<Gateway> getPairedGateways() {
        List<Gateway> ret = new ArrayList<Gateway>();

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for(BluetoothDevice device : pairedDevices) {
                if (   device != null
                    && device.getName() != null
                    && device.getName().matches(BTGateway.MATCH_NAME)) {
                    ret.add(Gateway.withPairedDevice(device));
                }
            }
        }
        return ret;
    }

    public boolean isDiscovering() {
        return mBluetoothAdapter.isDiscovering();
    }
    /**
     * Skips the call while a scan is running, so an ongoing scan is not restarted. Found devices
     * arrive at the receiver as ACTION_FOUND and are passed on as NOTIFICATION_GATEWAY_FOUND.
     */
    public void startDiscovery() {
        if (!mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.startDiscovery();
        }
    }
    public void cancelDiscovery() {
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * True once connect() has recorded a gateway, not proof that the socket is still alive. A
     * broken link is only noticed through resume(), send errors or ACL broadcasts.
     */
    public boolean isConnected() {
        return mConnectedGateway != null;
    }
    public Gateway getConnectedGateway() {
        return mConnectedGateway;
    }

    /**
     * Returns true at once if the same gateway (equal by address) is already connected, and
     * otherwise drops the current link first. Discovery is cancelled because a running scan slows
     * RFCOMM connects. On failure it broadcasts NOTIFICATION_GATEWAY_DISCONNECTED and throws
     * ConnectionFail. On success there is no broadcast here; NOTIFICATION_GATEWAY_CONNECTED comes
     * from the receiver's ACL event.
     */
    public boolean connect(Gateway gateway) throws ConnectionFail {

        if (isConnected()) {
            // already connected
            if (mConnectedGateway.equals(gateway)) {
                return true;
            }
            disconnect();
        }

        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        try {
            // If connectToDevice throws, the assignment never happens, so the catch only closes a
            // socket left over from before. On failure mBluetoothSocket always ends up null.
            mBluetoothSocket = connectToDevice(gateway.getDevice());
        } catch (Exception e) {
            if (mBluetoothSocket != null) {
                try {
                    mBluetoothSocket.close();
                } catch (java.io.IOException e2) {
                    // ignored
                } finally {
                    // clean up
                    mBluetoothSocket = null;
                }
            }
        }

        // A null socket is the only failure signal checked here.
        if (mBluetoothSocket == null) {
            Intent intent = new Intent();
            intent.setAction(NOTIFICATION_GATEWAY_DISCONNECTED);
            intent.putExtra(EXTRA_GATEWAY, gateway);
            MyApp.getContext().sendBroadcast(intent);

            throw new ConnectionFail();
        }

        // take note, no notification
        mConnectedGateway = gateway;
        // Clearing the marker stops a late ACL disconnect of the earlier link from producing a
        // second disconnected broadcast.
        mPreviouslyConnectedGateway = null;

        // connected, create thread for socket reading and battery status
        mThread = new Thread(new SocketHandler());
        // Started only after mConnectedGateway is set, because the reader's loop runs only while
        // isConnected() is true.
        mThread.start();

        return true;
    }

    /**
     * Below API 17 it creates an insecure RFCOMM socket, and a secure one otherwise, both for the
     * same service UUID. connect() blocks until the link is up or fails. An IOException closes the
     * socket and is rethrown as a plain Exception, so connect() catches every failure the same
     * way.
     */
    protected static BluetoothSocket connectToDevice(BluetoothDevice device) throws Exception {

        BluetoothSocket sock = null;

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                sock = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            else
                sock = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            Log.v("GATEWAY", "bt connect normal attempt..");
            sock.connect();

            return sock;

        } catch (java.io.IOException e1) {

            if (sock != null) {
                sock.close();
            }
            Log.v("GATEWAY", "normal socket create fail");
            throw new Exception("failed BT connect");
        }
    }

    /**
     * Does nothing unless connected. The gateway is cleared first so the reader's loops, which
     * check isConnected(), stop. Then the streams and socket are closed, and the reader is joined.
     * Because the reader may be mid-sleep, the join can block the caller, possibly the receiver's
     * main thread, for up to SOCKET_PEEK_INTERVAL.
     */
    public void disconnect() {
        if (isConnected()) {
            Log.v(TAG, "disconnect()");

            // take note
            mPreviouslyConnectedGateway = mConnectedGateway;

            // set the state to disabled
            mConnectedGateway = null;

            // close streams and socket, then wait for the reader thread to end
            try {
                if (mBluetoothSocket != null) {
                    try {
                        mBluetoothSocket.getInputStream().close();
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        mBluetoothSocket.getOutputStream().close();
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        mBluetoothSocket.close();
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    } finally {
                        mBluetoothSocket = null;
                    }
                }
                if (mThread != null) {
                    mThread.join();
                    mThread = null;
                }
            } catch (InterruptedException e) {
                Log.v(TAG, "Worker thread was interrupted! " + e.toString());
            }
        }
    }

    /**
     * Sends a single message, so the interval argument never applies.
     */
    public void send(String message) throws NoBluetoothAdapterException, BluetoothNotEnabledException, NoConnectionException, IOException, BTDeviceNotPairedException
    {
        BTGateway.sendMessages(new String[]{ message }, 0);
    }
    /**
     * Static, but it always acts on the singleton. The checks run in order: adapter, enabled,
     * connected with a socket, bonded; the first one that fails picks the exception. Each message
     * is written as default-charset bytes with no line ending added, then flushed. With three
     * messages and an interval of 100, it sleeps twice, about 200 ms in all. A write error stops
     * the remaining messages.
     */
    public static void sendMessages(String[] messages, long interval) throws BTGateway.NoBluetoothAdapterException, BTGateway.BluetoothNotEnabledException, BTGateway.NoConnectionException, BTGateway.IOException, BTGateway.BTDeviceNotPairedException {
        if (!BTGateway.getInstance().hasBluetoothAdapter()) {
            throw new BTGateway.NoBluetoothAdapterException();
        }

        if (!BTGateway.getInstance().isBluetoothEnabled()) {
            throw new BTGateway.BluetoothNotEnabledException();
        }

        if (!BTGateway.getInstance().isConnected() || BTGateway.getInstance().mBluetoothSocket == null) {
            throw new BTGateway.NoConnectionException();
        }

        // Bond state comes from the stored BluetoothDevice, which the receiver replaces when a
        // bond-change broadcast names the connected gateway.
        if (BTGateway.getInstance().mConnectedGateway.getBondState() != BluetoothDevice.BOND_BONDED) {
            throw new BTGateway.BTDeviceNotPairedException();
        }

        try {
            OutputStream OutStream = BTGateway.getInstance().mBluetoothSocket.getOutputStream();
            for (int i = 0; i < messages.length; i++) {
                Log.v(TAG, "Trying to send data: " + messages[i]);
                byte[] buffer = messages[i].getBytes();
                OutStream.write(buffer);
                OutStream.flush();
                if (i + 1 < messages.length) {
                    try {
                        // An interrupted sleep is swallowed and sending goes on with the next
                        // message.
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (java.io.IOException e) {
            Log.v(TAG, "Could not send data: " + e.getMessage());
            throw new BTGateway.IOException();
        }
    }

    /**
     * Message handler thread
     * - handle RSSI commands
     * - handle errors for insufficient power
     */
    private class SocketHandler implements Runnable {
        /**
         * Each branch matches the whole line. For "rssi -60 -72", splitting on spaces gives
         * argv[1] = -60, which becomes after, and argv[2] = -72, which becomes before. Lines that
         * match none of the patterns are ignored.
         */
        private void handleIncomingMessage(String message) {
            if (message.matches(BTGateway.MATCH_RSSI)) {
                String[] argv = message.split(" ");
                int before = Integer.parseInt(argv[2]);
                int after = Integer.parseInt(argv[1]);

                // update connectivity, unless disconnect() has just cleared the gateway
                Gateway gateway = mConnectedGateway;
                if (gateway == null) {
                    return;
                }
                // Written on the shared connected instance, so every Gateway equal to it reads
                // this value through getConnectivity().
                gateway.mConnectivity = after;

                // send out notification
                Intent intent = new Intent();
                intent.setAction(NOTIFICATION_CONNECTIVITY_CHANGE);
                intent.putExtra(EXTRA_GATEWAY, gateway);
                intent.putExtra(BTGateway.EXTRA_CONNECTIVITY_BEFORE, before);
                intent.putExtra(BTGateway.EXTRA_CONNECTIVITY_AFTER, after);
                MyApp.getContext().sendBroadcast(intent);
            }
            else if (message.matches(BTGateway.MATCH_BATTERY)) {
                // Only the exact line "bad battery" triggers this broadcast, which carries no
                // extras.
                Intent intent = new Intent();
                intent.setAction(NOTIFICATION_BATTERY_MISSING);
                MyApp.getContext().sendBroadcast(intent);
            }
            else if (message.matches(BTGateway.MATCH_VERSION)) {
                // version message
                Log.v(TAG, "Gateway " + message);
            }
        }

        /**
         * Each round drains only the bytes already available, so reads do not block, and builds a
         * line one byte at a time. Each byte is cast straight to char, so only single-byte
         * characters come through intact. CR or LF ends a line, and empty lines, such as the LF of
         * a CRLF pair, are skipped.
         */
        public void run() {
            while (   isConnected()) {
                try
                {
                    // buffer the message
                    String buffer = "";

                    // handle messages while there are some available
                    InputStream inStream = mBluetoothSocket.getInputStream();
                    // isConnected() is checked again for every byte, so disconnect() ends the
                    // drain promptly.
                    while (   isConnected()
                            && inStream.available() > 0) {
                        // there is data, read the message at first
                        char in = (char)inStream.read();

                        // detect line endings
                        if (in == '\r' || in == '\n') {
                            // there is a line, yay!
                            if (buffer.length() > 0) {

                                handleIncomingMessage(buffer);

                                // The line is logged and rebroadcast only when logging is on;
                                // handleIncomingMessage has already run either way.
                                if (logEnabled) {
                                    log.add(buffer);

                                    Intent intent = new Intent();
                                    intent.setAction(NOTIFICATION_RECEIVED_MESSAGE);
                                    intent.putExtra(EXTRA_MESSAGE, buffer);
                                    MyApp.getContext().sendBroadcast(intent);
                                }

                                buffer = "";
                            }
                        }
                        else {
                            buffer += String.valueOf(in);
                        }
                    }
                }
                catch (java.io.IOException e) {
                    // A read error is only logged; the loop sleeps and keeps polling until
                    // disconnect() clears the gateway.
                    Log.v(TAG, "some bt read exception");
                }
                try {
                    Thread.sleep(SOCKET_PEEK_INTERVAL);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Wraps a BluetoothDevice, and its identity is the device address. It is Parcelable so it can
     * travel in broadcast extras. The connection getters consult the singleton's mConnectedGateway
     * instead of this object's own fields, so any copy, including one unparceled in a listener,
     * reports the live state.
     */
    public static class Gateway implements Parcelable {
        private BluetoothDevice mBluetoothDevice;
        // the results of this are only to be considered
        // if the device is connected
        // do not use this value for anything else ...
        private int mConnectivity;

        /**
         * Zero means the object was not built by withDiscoveredDevice, which stamps the current
         * time in milliseconds.
         */
        private long mDiscoveryTime = 0;

        /**
         * Disconnected unless this is the connected gateway. Otherwise it is Connected when the
         * device is bonded, and Bonding for any other bond state, including none.
         */
        public GatewayState getGatewayState() {
            if (!isConnected()) {
                return GatewayState.Disconnected;
            }
            else {
                if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    return GatewayState.Connected;
                } else {
                    return GatewayState.Bonding;
                }
            }
        }
        public BluetoothDevice getDevice() {
            return mBluetoothDevice;
        }
        public boolean isConnected() {
            return this.equals(BTGateway.getInstance().mConnectedGateway);
        }
        public int getBondState() { return mBluetoothDevice.getBondState(); }
        public boolean isDiscovered() { return mDiscoveryTime > 0; }
        public long getDiscoveryTime() { return mDiscoveryTime; }
        /**
         * Reads the connected instance's value, the only one the reader updates, and returns 0
         * when not connected. This object's own mConnectivity is only carried through parcels.
         */
        public int getConnectivity() {
            return isConnected() ? BTGateway.getInstance().mConnectedGateway.mConnectivity : 0;
        }

        public Gateway(BluetoothDevice device) {
            mBluetoothDevice = device;
        }

        public static Gateway withDiscoveredDevice(BluetoothDevice device) {
            Gateway ret = new Gateway(device);
            ret.mDiscoveryTime = System.currentTimeMillis();
            return ret;
        }

        public static Gateway withPairedDevice(BluetoothDevice device) {
            return new Gateway(device);
        }

        /**
         * Two gateways are equal when their devices have the same address; null is never equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            return mBluetoothDevice.getAddress().equals(((Gateway)obj).getDevice().getAddress());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order (device, connectivity, discovery time) must match the read order in the
         * Parcel constructor below.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mBluetoothDevice, 0);
            dest.writeInt(mConnectivity);
            dest.writeLong(mDiscoveryTime);
        }

        private Gateway(Parcel in) {
            // BluetoothDevice's class loader is passed so the nested Parcelable can be rebuilt.
            mBluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
            mConnectivity = in.readInt();
            mDiscoveryTime = in.readLong();
        }

        /**
         * Android looks up this field to rebuild Gateway objects from Intent extras.
         */
        public static final Parcelable.Creator<Gateway> CREATOR
                = new Parcelable.Creator<Gateway>() {
            public Gateway createFromParcel(Parcel in) {
                return new Gateway(in);
            }

            public Gateway[] newArray(int size) {
                return new Gateway[size];
            }
        };
    }

    /**
     * Receiver
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "Received bluetooth broadcast: " + intent.getAction());

            // bluetooth received state change
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // -1 when the extra is missing, which falls through to the default case.
                final int state               = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch(state) {
                    // Both turning off and off drop the link, which does nothing if none exists.
                    // The disconnected broadcast, which carries no gateway extra, is sent every
                    // time either way.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_OFF:
                        // bluetooth is being turned off
                        disconnect();

                        // radio quit
                        Intent intent1 = new Intent();
                        intent1.setAction(NOTIFICATION_GATEWAY_DISCONNECTED);
                        context.sendBroadcast(intent1);
                        break;
                    default:
                        break;
                }
            }

            // discovery started
            if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                Intent intent1 = new Intent();
                intent1.setAction(NOTIFICATION_DISCOVERY_STARTED);
                context.sendBroadcast(intent1);
            }

            // discovery finished
            if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Intent intent1 = new Intent();
                intent1.setAction(NOTIFICATION_DISCOVERY_FINISHED);
                context.sendBroadcast(intent1);
            }

            // device found
            if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                // get device object and check for MATCH_NAME
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bluetoothDevice.getName() != null) {
                    if (bluetoothDevice.getName().matches(BTGateway.MATCH_NAME)) {
                        Intent intent1 = new Intent();
                        intent1.setAction(NOTIFICATION_GATEWAY_FOUND);
                        // withDiscoveredDevice stamps the discovery time, so listeners see
                        // isDiscovered() as true.
                        intent1.putExtra(EXTRA_GATEWAY, Gateway.withDiscoveredDevice(bluetoothDevice));
                        context.sendBroadcast(intent1);
                    }
                }
            }

            // bond state changed
            if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // get device object and check for MATCH_NAME
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bluetoothDevice.getName() != null) {
                    if (bluetoothDevice.getName().matches(BTGateway.MATCH_NAME)) {
                        // update connected gateway
                        if (mConnectedGateway != null) {
                            // The address is used as a regex here, but colons and hex digits are
                            // literal, so equal addresses match. The stored device is swapped so
                            // that later bond-state reads use the fresh object.
                            if (mConnectedGateway.getDevice().getAddress().matches(bluetoothDevice.getAddress())) {
                                mConnectedGateway.mBluetoothDevice = bluetoothDevice;
                            }
                        }

                        Intent intent1 = new Intent();
                        intent1.setAction(NOTIFICATION_GATEWAY_BOND_STATE_CHANGED);
                        intent1.putExtra(EXTRA_GATEWAY, Gateway.withDiscoveredDevice(bluetoothDevice));
                        context.sendBroadcast(intent1);
                    }
                }
            }

            // device connected
            if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // get device object and check for MATCH_NAME
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bluetoothDevice.getName() != null) {
                    if (bluetoothDevice.getName().matches(BTGateway.MATCH_NAME)) {
                        // the link is up; connect() takes note of the gateway once its socket is open

                        Intent intent1 = new Intent();
                        intent1.setAction(NOTIFICATION_GATEWAY_CONNECTED);
                        // A plain Gateway, so its discovery time stays 0.
                        intent1.putExtra(EXTRA_GATEWAY, new Gateway(bluetoothDevice));
                        context.sendBroadcast(intent1);
                    }
                }
            }

            // device disconnected
            if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // get device object and check for MATCH_NAME
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bluetoothDevice.getName() != null) {
                    if (bluetoothDevice.getName().matches(BTGateway.MATCH_NAME)) {

                        // A temporary wrapper, compared by address with the connected gateway.
                        Gateway gateway = new Gateway(bluetoothDevice);
                        if (gateway.isConnected()) {
                            // update connected gateway
                            Log.v(TAG, "no no it's alright broadcast");
                            // Disconnects before broadcasting, so listeners already see the
                            // cleared state and the previous-gateway marker is set.
                            disconnect();

                            Intent intent1 = new Intent();
                            intent1.setAction(NOTIFICATION_GATEWAY_DISCONNECTED);
                            intent1.putExtra(EXTRA_GATEWAY, gateway);
                            context.sendBroadcast(intent1);
                        }
                        // in case disconnect happens after socket error
                        else if (gateway.equals(mPreviouslyConnectedGateway)) {
                            // Handles a socket that failed or was closed earlier. The marker is
                            // not cleared here, so each later ACL disconnect for that gateway
                            // broadcasts again until connect() succeeds.
                            Intent intent1 = new Intent();
                            intent1.setAction(NOTIFICATION_GATEWAY_DISCONNECTED);
                            intent1.putExtra(EXTRA_GATEWAY, gateway);
                            context.sendBroadcast(intent1);
                        }
                    }
                }
            }

            // pairing request (KitKat)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // pairing request
                if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                    // Sent for every pairing request, before the device is checked.
                    Intent intent1 = new Intent();
                    intent1.setAction("PAIRING REQUEST");
                    context.sendBroadcast(intent1);

                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device.getName() != null) {
                        // only the gateway that the user connected to is paired without asking
                        if (device.getName().matches(BTGateway.MATCH_NAME) && new Gateway(device).isConnected()) {

                            // handle pairing variants
                            int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION);
                            switch(pairingVariant) {
                                case BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION:
                                    device.setPairingConfirmation(true);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    };

}
