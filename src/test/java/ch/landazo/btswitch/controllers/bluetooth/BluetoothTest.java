/*
 * Robolectric tests that drive the main screen's Bluetooth behaviour against the simulated gateway
 * set up by Gateway. Each test checks one or more of these: the action-bar icon text, the
 * connector dialog's rows, toasts, the stored last switch name and the state of the BTGateway
 * singleton. Every test starts from a reset Realm, with AsyncTask work routed into a paused
 * executor, the gateway installed and the splash screen run to the end. Background work runs only
 * when asked, so each step that starts Bluetooth work is followed by run() before its asserts.
 * rows() forces a layout so the list's children exist to be read.
 */
package ch.landazo.btswitch.controllers.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ch.landazo.btswitch.MainActivity;
import ch.landazo.btswitch.R;
import ch.landazo.btswitch.SplashActivity;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.phone.Gateway;
import ch.landazo.btswitch.services.bt.BTGateway;
import io.realm.Realm;

/** The Bluetooth side of the main screen: connector, icon, enabling, reconnect, battery warning, no adapter. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Collects AsyncTask background work instead of running it at once. run() drains it, and the
     * reconnect test runs it alone so it can stop the main looper before a later step.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        // Reset first so stored settings, such as the last switch name written by an earlier test,
        // don't carry into this one.
        Realm.resetForTests();
        // Must come before any activity is built, so that each AsyncTask started by the splash or
        // main screen lands in the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Gateway.install();
        // The splash screen is set up and drained, so its startup work has finished before a test
        // builds MainActivity.
        Robolectric.buildActivity(SplashActivity.class).setup();
        run();
    }

    @After
    public void tearDown() {
        // Undoes Gateway.install() before the executor is shut down, so the next test's setUp
        // installs its own gateway.
        Gateway.uninstall();
        background.shutdown();
    }

    /** Lets the background tasks, the main looper and the phone's side run until all is done. */
    private void run() {
        // Three rounds. Each round idles the main looper and runs background tasks until a pass
        // runs none, then moves the clock on one second so delayed posts fire. Work those posts
        // start is picked up by the next round. Work that needs more than three such steps is
        // still pending when run() returns.
        for (int i = 0; i < 3; i++) {
            do {
                shadowOf(Looper.getMainLooper()).idle();
            } while (background.runAll() > 0);
            // Advances the looper clock by one second, firing posts delayed by up to that much.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private MainActivity main() {
        // setup() takes the screen through create, start and resume; run() then lets its Bluetooth
        // checks, reconnect and pings finish before the test looks at it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run();
        return main;
    }

    private static String icon(MainActivity main) {
        // The connectivity button's text is the icon glyph itself, so comparing it with a string
        // resource such as ic_bluetooth_signal_none tells which icon is shown.
        return ((Button) main.getSupportActionBar().getCustomView().findViewById(R.id.action_see_connectivity)).getText().toString();
    }

    private ListView openConnector(MainActivity main) {
        // Clicking the icon opens the dialog fragment tagged "BluetoothConnector". run() must come
        // before the lookup so the fragment is shown and its work is done.
        main.getSupportActionBar().getCustomView().findViewById(R.id.action_see_connectivity).performClick();
        run();
        DialogFragment connector = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("BluetoothConnector");
        return (ListView) connector.getDialog().findViewById(android.R.id.list);
    }

    /** Each row as "name: details", headers as their text. */
    private static List<String> rows(ListView list) {
        // A ListView creates child views only once measured and laid out. An exact 480 by 2000
        // size gives room for every row these tests expect, so getChildAt covers the whole list.
        // Rows past 2000 px would be missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Header rows are plain TextViews. Gateway rows are layouts whose name and details
            // views are joined, for example "BT-SWITCH 0d:0e:0f: Disconnected".
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
                    : ((TextView) row.findViewById(R.id.name)).getText() + ": " + ((TextView) row.findViewById(R.id.details)).getText());
        }
        return rows;
    }

    private static String lastSwitchName() {
        // Opens its own Realm instance and closes it after reading, so the value comes from the
        // stored settings rather than from any screen.
        Realm realm = Realm.getDefaultInstance();
        String name = Settings.getInstance(realm).getLastSwitchName();
        realm.close();
        return name;
    }

    @Test
    public void connectorConnectsShowsTheSignalAndDisconnects() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("My Headset");
        // A bonded headset is added next to the bonded devices already there. The first assert on
        // the list shows only Gateway.NAME under "Paired gateways", so the headset is left out.
        HashSet<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(headset);
        shadowOf(adapter).setBondedDevices(bonded);
        MainActivity main = main();
        assertEquals(main.getString(R.string.ic_bluetooth_signal_none), icon(main));

        ListView list = openConnector(main);
        assertEquals(Arrays.asList("Paired gateways", Gateway.NAME + ": Disconnected", "Discovered gateways"), rows(list));
        // Row 0 is the "Paired gateways" header, so row 1 is the paired gateway; tapping it
        // connects.
        list.getChildAt(1).performClick();
        run();
        // Details read "signal n/a" until the gateway reports a signal. On connecting, the icon
        // switches to excellent and the gateway's name is stored as the last switch.
        assertEquals(Gateway.NAME + ": Connected, signal n/a", rows(list).get(1));
        assertEquals(main.getString(R.string.ic_bluetooth_signal_excellent), icon(main));
        assertEquals(Gateway.NAME, lastSwitchName());

        // Gateway.send pushes a line from the gateway's side. The row then shows the first number
        // of "rssi -40 -55", which is -40.
        Gateway.send("rssi -40 -55");
        assertEquals(Gateway.NAME + ": Connected, signal -40", rows(list).get(1));

        // The row's own button disconnects. The icon then returns to signal_none and BTGateway
        // reports no connection.
        list.getChildAt(1).findViewById(R.id.button).performClick();
        run();
        assertEquals(Gateway.NAME + ": Disconnected", rows(list).get(1));
        assertEquals(main.getString(R.string.ic_bluetooth_signal_none), icon(main));
        assertFalse(BTGateway.getInstance().isConnected());
    }

    @Test
    public void discoveryListsANewGatewayThatPairsWhenConnected() {
        // Two devices advertise, but only the one named like a gateway is listed under "Discovered
        // gateways"; the headset is not.
        Gateway.discoverable("BT-SWITCH 0d:0e:0f");
        Gateway.discoverable("My Headset");
        MainActivity main = main();
        ListView list = openConnector(main);
        Button discover = (Button) list.getRootView().findViewById(R.id.btnDiscoverDevices);

        discover.performClick();
        // After 200 ms of looper time, discovery is still running and the button is disabled.
        // run() lets discovery finish, which enables it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(discover.isEnabled());
        run();
        assertTrue(discover.isEnabled());
        assertEquals(Arrays.asList("Paired gateways", Gateway.NAME + ": Disconnected", "Discovered gateways",
                "BT-SWITCH 0d:0e:0f: Disconnected"), rows(list));

        // Row 3 is the discovered gateway. Connecting to it pairs it: it moves under "Paired
        // gateways" above the existing one, and the discovered section is left empty.
        list.getChildAt(3).performClick();
        run();
        assertEquals(Arrays.asList("Paired gateways", "BT-SWITCH 0d:0e:0f: Connected, signal n/a",
                Gateway.NAME + ": Disconnected", "Discovered gateways"), rows(list));
        assertEquals(2, BTGateway.getInstance().getPairedGateways().size());

        // a gateway out of reach: the connection fails and says so
        list.getChildAt(1).findViewById(R.id.button).performClick();
        run();
        // With the gateway powered off, tapping row 1 ends with the connector_fail toast, and row
        // 1 shows Gateway.NAME still disconnected.
        Gateway.power(false);
        list.getChildAt(1).performClick();
        run();
        assertEquals(main.getString(R.string.bluetooth_connector_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(Gateway.NAME + ": Disconnected", rows(list).get(1));
    }

    @Test
    public void aLinkOrAPairingRequestAloneNeitherConnectsNorPairs() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device named like a gateway but not bonded; it is the target of the pairing request
        // below.
        BluetoothDevice nearby = adapter.getRemoteDevice("00:80:25:0D:0E:0F");
        shadowOf(nearby).setName("BT-SWITCH 0d:0e:0f");
        BluetoothDevice paired = adapter.getBondedDevices().iterator().next();
        // a gateway that the user did not connect asks to pair; the paired gateway's link comes up by itself
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, nearby)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, paired));
        run();
        // No pairing confirmation was set on the nearby device and BTGateway is still
        // disconnected, so neither broadcast acted.
        assertNull(shadowOf(nearby).getPairingConfirmation());
        assertFalse(BTGateway.getInstance().isConnected());

        // Only after Gateway.connectApp() does a send work: "version" reaches the gateway's side,
        // which records it in received().
        Gateway.connectApp();
        BTGateway.getInstance().send("version");
        assertEquals(Arrays.asList("version"), Gateway.received());
    }

    @Test
    public void aSendOverALinkThatDroppedFailsWithTheGatewaysIOError() throws Exception {
        Gateway.connectApp();
        Gateway.power(false);
        // fail() is reached only if send returns normally; the test passes only when send throws
        // BTGateway.IOException.
        try {
            BTGateway.getInstance().send("version");
            fail("sent over a dropped link");
        } catch (BTGateway.IOException expected) {
        }
    }

    @Test
    public void iconAsksToTurnBluetoothOnThenOpensTheConnector() {
        // Bluetooth is off before the main screen is built, so starting it asks for
        // ACTION_REQUEST_ENABLE for a result and shows the alert icon.
        Gateway.bluetooth(false);
        MainActivity main = main();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertEquals(main.getString(R.string.ic_bluetooth_signal_alert), icon(main));

        // Cleared so that the next check sees only the intent from the icon click. That click asks
        // to enable again instead of opening the connector.
        shadowOf(main).clearNextStartedActivities();
        main.getSupportActionBar().getCustomView().findViewById(R.id.action_see_connectivity).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("BluetoothConnector"));

        Gateway.bluetooth(true);
        // Bluetooth comes on, and RESULT_OK is delivered for the first request. The connector then
        // opens with three rows: two headers and the paired gateway.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        run();
        assertEquals(3, openConnector(main).getAdapter().getCount());
    }

    @Test
    public void turningBluetoothOffWithTheConnectorOpenShowsTheGatewayDisconnected() {
        Gateway.connectApp();
        MainActivity main = main();
        ListView list = openConnector(main);
        assertEquals(Gateway.NAME + ": Connected, signal n/a", rows(list).get(1));

        // Turning Bluetooth off with the dialog open marks the row Disconnected. The icon becomes
        // the alert icon, not the signal_none icon shown after a plain disconnect.
        Gateway.bluetooth(false);
        run();
        assertEquals(Gateway.NAME + ": Disconnected", rows(list).get(1));
        assertEquals(main.getString(R.string.ic_bluetooth_signal_alert), icon(main));
    }

    @Test
    public void mainScreenReconnectsToTheLastGatewayOnceAndPingsItOnResume() {
        // The last switch name is stored in its own transaction, so the main screen has a gateway
        // to reconnect to.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Settings.getInstance(realm).setLastSwitchName(Gateway.NAME);
        realm.commitTransaction();
        realm.close();
        // autoConnectAttempted is a static field of MainActivity, so it outlives activities and
        // tests in the same JVM; setting it false lets this screen try once more.
        ReflectionHelpers.setStaticField(MainActivity.class, "autoConnectAttempted", false);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Background work runs once. The main looper then steps one task at a time, at most 100,
        // until the first toast appears. This way the "Connecting to …" toast is read before the
        // success toast becomes the latest.
        background.runAll();
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("Connecting to " + Gateway.NAME + "…", ShadowToast.getTextOfLatestToast());
        run();
        assertEquals(main.getString(R.string.bluetooth_connection_attempt_success), ShadowToast.getTextOfLatestToast());
        assertTrue(BTGateway.getInstance().isConnected());
        assertEquals(main.getString(R.string.ic_bluetooth_signal_excellent), icon(main));

        // A second main screen resumes while connected. The gateway has received a single
        // "version", and the toast count stays at two (connecting and success), so no second
        // reconnect is tried.
        Robolectric.buildActivity(MainActivity.class).setup();
        run();
        assertEquals(Arrays.asList("version"), Gateway.received());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void reconnectFailsWhenTheGatewayIsGone() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Settings.getInstance(realm).setLastSwitchName(Gateway.NAME);
        realm.commitTransaction();
        realm.close();
        ReflectionHelpers.setStaticField(MainActivity.class, "autoConnectAttempted", false);
        // The gateway is powered off before the screen starts, so the reconnect ends with the
        // attempt_failure toast and the signal_none icon.
        Gateway.power(false);

        MainActivity main = main();
        assertEquals(main.getString(R.string.bluetooth_connection_attempt_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(BTGateway.getInstance().isConnected());
        assertEquals(main.getString(R.string.ic_bluetooth_signal_none), icon(main));
    }

    @Test
    public void badBatteryFromTheGatewayShowsTheWarning() {
        Gateway.connectApp();
        MainActivity main = main();
        // A "bad battery" line from the gateway raises the battery_missing toast.
        Gateway.send("bad battery");
        assertEquals(main.getString(R.string.bluetooth_battery_missing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnAdapterTheNoAdapterScreenReplacesTheMainScreen() {
        Gateway.noAdapter();
        MainActivity main = main();
        // With no adapter, the main screen starts NoBluetoothAdapterActivity and finishes itself.
        // The screen built from that intent hides its action bar.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NoBluetoothAdapterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        NoBluetoothAdapterActivity screen = Robolectric.buildActivity(NoBluetoothAdapterActivity.class, next).setup().get();
        assertFalse(screen.getSupportActionBar().isShowing());
    }
}
