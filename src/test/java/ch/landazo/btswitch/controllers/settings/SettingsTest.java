/*
 * Exercises the settings screen, reached from the main drawer, against values stored in the realm.
 * AsyncTask work runs on a paused executor and only moves when settle() runs it, alternating it
 * with the main looper until nothing is left; tests call settle after each action whose outcome
 * comes from that work. Device rows come from the M01 migration run in setUp, so fixtures can look
 * devices up by name. Sent commands are read from Gateway.received, and uploads() keeps those
 * starting with "?".
 */
package ch.landazo.btswitch.controllers.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ch.landazo.btswitch.MainActivity;
import ch.landazo.btswitch.R;
import ch.landazo.btswitch.addons.widgets.ScenarioWidgetProvider;
import ch.landazo.btswitch.addons.widgets.SwitchWidgetProvider;
import ch.landazo.btswitch.models.device.Device;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.migration.list.M01_InitializeDevices;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.timer.Timer;
import ch.landazo.btswitch.models.widgets.Widget;
import ch.landazo.btswitch.phone.Gateway;
import ch.landazo.wheelpicker.AbstractWheelView;
import io.realm.Realm;

/** The settings screen: auto-sync, vibrate on send, the learn-code password, and the widget refresh on leaving. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Tasks queued here run only when settle() calls runAll, so each test decides when background
     * work happens.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private Context context;
    private Realm realm;

    @Before
    public void setUp() throws Exception {
        Realm.resetForTests();
        // Set before any activity is built, so every AsyncTask in the test uses the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Gateway.install();
        context = RuntimeEnvironment.getApplication();
        // Fills the device table before the test's realm is opened; fanWithTimer looks a device up
        // by name and depends on it.
        new M01_InitializeDevices().migrate(context);
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        // Releases the realm opened in setUp and the executor made for this test instance.
        realm.close();
        background.shutdown();
    }

    private void settle() {
        // Idles the main looper, runs every queued background task, and repeats while any ran,
        // since results posted to the main thread may queue more work; the last idle delivers what
        // the final batch posted.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void store(boolean autoSync, boolean vibrate, String password) {
        // All three settings are written in one transaction on the single Settings object.
        realm.beginTransaction();
        Settings settings = Settings.getInstance(realm);
        settings.setAutoSyncTimersEnabled(autoSync);
        settings.setVibrateOnSend(vibrate);
        settings.setLearncodePassword(password);
        realm.commitTransaction();
    }

    private static boolean checked(Activity activity, int id) {
        // The view must be a CompoundButton, as the switches are.
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static String password(Activity activity) {
        return ((TextView) activity.findViewById(R.id.passwordEdit)).getText().toString();
    }

    /** The learn-code module "Fan" (index 5) in the "All" group, with a timer at 7:05. */
    private Module fanWithTimer() {
        realm.beginTransaction();
        Module fan = Module.createInRealm(realm, context);
        fan.setLabel("Fan");
        fan.setCodeType(Module.TYPE_LEARNCODE);
        fan.setLearnIndex("5");
        fan.setDevice(realm.where(Device.class).equalTo("name", "ITL-3500").findFirst());
        Group.attachModule(Group.getAllGroup(realm), fan, realm);
        Timer timer = Timer.createInRealm(realm);
        Timer.attachModule(timer, fan);
        timer.setTurnsOn(true);
        timer.setOnHour(7);
        timer.setOnMinute(5);
        realm.commitTransaction();
        return fan;
    }

    private static List<String> uploads() {
        List<String> uploads = new ArrayList<>();
        // Only commands starting with "?" count as uploads; single-module commands are left out.
        for (String command : Gateway.received()) {
            if (command.startsWith("?")) {
                uploads.add(command);
            }
        }
        return uploads;
    }

    /** Opens the password dialog from the field and turns its four letter wheels. */
    private SettingsPasswordDialogFragment turnWheels(SettingsActivity activity, String letters) {
        // The dialog opens from a click on the password field and is found by its TAG after
        // settle.
        activity.findViewById(R.id.passwordEdit).performClick();
        settle();
        SettingsPasswordDialogFragment dialog = (SettingsPasswordDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(SettingsPasswordDialogFragment.TAG);
        int[] wheels = {R.id.pwd1, R.id.pwd2, R.id.pwd3, R.id.pwd4};
        // Turns four wheels, each to the letter's offset from 'A': for "CBDZ" the items are 2, 1,
        // 3 and 25. letters needs at least four characters.
        for (int i = 0; i < 4; i++) {
            ((AbstractWheelView) dialog.getView().findViewById(wheels[i])).setCurrentItem(letters.charAt(i) - 'A');
        }
        return dialog;
    }

    /**
     * Drawer item 4 starts SettingsActivity, which then shows the stored switches and only the
     * first four characters of the five-character stored password.
     */
    @Test
    public void drawerOpensTheScreenWithTheStoredValues() {
        store(true, false, "CBDZ7");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        assertTrue(checked(settings, R.id.switchAutoSyncTimers));
        assertFalse(checked(settings, R.id.switchVibrateOnSend));
        assertEquals("CBDZ", password(settings));
    }

    @Test
    public void switchesAreStoredAndReadBackAfterReopening() {
        store(false, false, "AAAA0");
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        first.get().findViewById(R.id.switchAutoSyncTimers).performClick();
        first.get().findViewById(R.id.switchVibrateOnSend).performClick();
        assertTrue(Settings.getInstance(realm).isAutoSyncTimersEnabled());
        assertTrue(Settings.getInstance(realm).isVibrateOnSend());
        // Takes the first screen through to destroy before the second one opens.
        first.pause().stop().destroy();

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(checked(again, R.id.switchAutoSyncTimers));
        assertTrue(checked(again, R.id.switchVibrateOnSend));
        again.findViewById(R.id.switchVibrateOnSend).performClick();
        assertFalse(Settings.getInstance(realm).isVibrateOnSend());
        assertTrue(Settings.getInstance(realm).isAutoSyncTimersEnabled());
    }

    /**
     * Saving an unchanged password uploads nothing. Saving a new one stores it with the old fifth
     * character kept, shows it, and uploads the timers once with it; a switch command from the
     * main screen then uses it too.
     */
    @Test
    public void newPasswordIsStoredShownAndSentWithTimersAndLearnCodeCommands() {
        store(true, false, "CBDZ7");
        fanWithTimer();
        Gateway.connectApp();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        SettingsPasswordDialogFragment dialog = turnWheels(settings, "CBDZ");
        View wheels = dialog.getView();
        // Only four wheels are shown; the fifth is gone.
        assertEquals(View.GONE, wheels.findViewById(R.id.pwd5).getVisibility());
        assertEquals(View.VISIBLE, wheels.findViewById(R.id.pwd4).getVisibility());
        wheels.findViewById(R.id.action_save).performClick(); // unchanged: nothing stored or sent
        settle();
        assertTrue(uploads().isEmpty());

        // XYZW replaces the first four characters of CBDZ7, giving XYZW7.
        turnWheels(settings, "XYZW").getView().findViewById(R.id.action_save).performClick();
        settle();
        assertEquals("XYZW7", Settings.getInstance(realm).getLearncodePassword());
        assertEquals("XYZW", password(settings));
        // One upload, starting with ? and the new password and carrying the fan timer's entry.
        assertEquals(1, uploads().size());
        assertTrue(uploads().get(0).startsWith("?XYZW7+"));
        assertTrue(uploads().get(0).contains("+05*HF**AA+"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The main screen's first On button; the last command received must carry the new password
        // and the fan's learn index.
        main.findViewById(R.id.btnOn).performClick();
        settle();
        List<String> received = Gateway.received();
        assertEquals("XYZW7+05+ON", received.get(received.size() - 1));
    }

    /**
     * Leaving the settings screen is expected to broadcast one update per widget provider, each
     * with its own widget ids: 7 to the switch provider, then 9 to the scenario provider.
     */
    @Test
    public void leavingTheScreenRefreshesTheWidgets() {
        realm.beginTransaction();
        Widget.create(7, realm).setModuleId("module");
        Widget.create(9, realm).setScenarioId("scenario");
        realm.commitTransaction();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Clears the broadcasts sent during setup so only those from pause and stop are counted.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        settings.pause().stop();
        List<Intent> updates = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(2, updates.size());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, updates.get(0).getAction());
        assertEquals(SwitchWidgetProvider.class.getName(), updates.get(0).getComponent().getClassName());
        assertArrayEquals(new int[] {7}, updates.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertEquals(ScenarioWidgetProvider.class.getName(), updates.get(1).getComponent().getClassName());
        assertArrayEquals(new int[] {9}, updates.get(1).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }
}
