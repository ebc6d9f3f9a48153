/*
 * Robolectric tests of DeveloperActivity, driven against the simulated gateway, with the companion
 * installed in the unlock test. setUp resets Realm, routes AsyncTasks into a paused executor,
 * clears MasterOfDisaster.didUpdate, installs the gateway and runs the splash screen. tearDown
 * clears the flag and undoes the install. press() clicks a button, drains all work, then reads and
 * dismisses any alert dialog still showing, so each assert sees either the error text or null.
 */
package ch.landazo.btswitch.controllers.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import ch.landazo.btswitch.MainActivity;
import ch.landazo.btswitch.MasterOfDisaster;
import ch.landazo.btswitch.R;
import ch.landazo.btswitch.SplashActivity;
import ch.landazo.btswitch.phone.Companion;
import ch.landazo.btswitch.phone.Gateway;
import io.realm.Realm;

/** The Developer screen, unlocked by the companion app: log, Version, Factory reset, custom command, errors. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperTest {
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        Realm.resetForTests();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ReflectionHelpers.setStaticField(MasterOfDisaster.class, "didUpdate", false); // a new run looks again
        Gateway.install();
        Robolectric.buildActivity(SplashActivity.class).setup();
        run();
    }

    @After
    public void tearDown() {
        // The static flag outlives the test in the same JVM, so it is cleared again for whatever
        // runs next.
        ReflectionHelpers.setStaticField(MasterOfDisaster.class, "didUpdate", false);
        Gateway.uninstall();
        background.shutdown();
    }

    private void run() {
        // Idles the main looper and runs background tasks until a pass runs none, then idles once
        // more for results posted by the last tasks. The clock is not advanced, so delayed posts
        // do not fire.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String press(DeveloperActivity developer, int button) {
        developer.findViewById(button).performClick();
        run();
        // The latest alert dialog may be one from an earlier press. Checking isShowing and
        // dismissing each dialog once read keeps an old error from being reported again.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        if (error == null || !error.isShowing()) {
            return null;
        }
        error.dismiss();
        return shadowOf(error).getMessage().toString();
    }

    @Test
    public void companionUnlocksTheDeveloperScreenWhichLogsAndSends() {
        // With the companion installed, the drawer has 10 entries, and the last (position 9)
        // starts DeveloperActivity.
        Companion.install();
        Gateway.connectApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        assertEquals(10, drawer.getAdapter().getCount());
        drawer.performItemClick(null, 9, 9);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DeveloperActivity.class.getName(), intent.getComponent().getClassName());
        DeveloperActivity developer = Robolectric.buildActivity(DeveloperActivity.class, intent).setup().get();

        // Once the log is enabled, each line from the gateway is appended to the log view in
        // arrival order, separated by newlines.
        developer.findViewById(R.id.logEnabled).performClick();
        Gateway.send("version BT-SWITCH 1.0.2");
        Gateway.send("rssi -40 -55");
        assertEquals("version BT-SWITCH 1.0.2\nrssi -40 -55", ((TextView) developer.findViewById(R.id.log)).getText().toString().trim());

        assertEquals(null, press(developer, R.id.btnVersion));
        // Results are not checked here; only the commands that reached the gateway are compared
        // below.
        press(developer, R.id.btnFactoryReset);
        ((EditText) developer.findViewById(R.id.editText)).setText("A01+ON");
        press(developer, R.id.btnCustomSend);
        // the main screen pinged the gateway when it resumed
        assertEquals(Arrays.asList("version", "version", "factory", "A01+ON"), Gateway.received());

        // the screen is left before a failing send ends: no dialog on the closed screen
        int dialogs = ShadowDialog.getShownDialogs().size();
        developer.findViewById(R.id.btnCustomSend).performClick();
        developer.onBackPressed();
        // The gateway is powered off before run(), so the pending send fails only after the screen
        // has been left.
        Gateway.power(false);
        run();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void withoutAConnectionEachCommandShowsTheError() {
        // No connectApp() here, so every command finds no connection.
        DeveloperActivity developer = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        String noConnection = developer.getString(R.string.bluetooth_error_no_connection);
        assertEquals(noConnection, press(developer, R.id.btnVersion));
        assertEquals(noConnection, press(developer, R.id.btnFactoryReset));
        assertEquals(noConnection, press(developer, R.id.btnCustomSend));

        // With Bluetooth off, the not_enabled error is shown instead of no_connection. Nothing
        // from any press reached the gateway.
        Gateway.bluetooth(false);
        assertEquals(developer.getString(R.string.bluetooth_error_not_enabled), press(developer, R.id.btnVersion));
        assertTrue(Gateway.received().isEmpty());
    }
}
