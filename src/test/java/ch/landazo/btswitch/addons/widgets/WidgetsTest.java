/*
 * Exercises the home-screen widgets end to end under Robolectric. setUp resets the Realm store,
 * replays the first-start migration, installs the fake gateway and home screen, and keeps the
 * widget manager. Tests then create modules and scenarios directly in Realm through the static
 * helpers. Each test binds a widget id as a launcher would, drives the configure activity and its
 * picker dialogs, then reads the drawn views from the shadow widget manager and the commands the
 * fake gateway received. AsyncTasks are held on a paused executor, so every click that starts work
 * must be followed by runTasks before asserting.
 */
package ch.landazo.btswitch.addons.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ch.landazo.btswitch.MainActivity;
import ch.landazo.btswitch.R;
import ch.landazo.btswitch.controllers.modules.ModuleListFragment;
import ch.landazo.btswitch.models.device.Device;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.migration.MigrationManager;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.scenarios.Scenario;
import ch.landazo.btswitch.models.widgets.Widget;
import ch.landazo.btswitch.phone.Gateway;
import ch.landazo.btswitch.phone.HomeScreen;
import io.realm.Realm;

/** The home-screen widgets: placed through their configure screens, drawn, pressed, redrawn and removed. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Static because the static helpers use it from other test classes as well. firstStart
     * replaces it, and runTasks drains it, so firstStart must run before the first runTasks.
     */
    private static PausedExecutorService background;
    private AppWidgetManager manager;
    /**
     * Last widget id handed out by bind. Each test gets a fresh instance, so the first bound
     * widget has id 1 and later ones count up from there.
     */
    private int lastId;

    @Before
    public void setUp() throws Exception {
        // Clears the store before the migration runs, so each test begins from first-start data
        // and nothing else.
        Realm.resetForTests();
        firstStart();
        Gateway.install();
        HomeScreen.install();
        manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    }

    // ---- helpers, also used by the Locale plug-in's tests

    /** The data of a first start (settings, "All" group, devices), and background tasks run on demand. */
    public static void firstStart() {
        Context app = RuntimeEnvironment.getApplication();
        // Creates the first-start rows. module() later looks up the "IT-1500" and "ITL-210" device
        // rows by name, and attaches modules to the All group, so it relies on this having run.
        new MigrationManager(app, new MigrationManager.FileMigrationSettings(app)).run();
        background = new PausedExecutorService();
        // From here on, every AsyncTask is queued in this executor instead of running. It only
        // runs when runTasks calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Runs the main looper and the background tasks until both are idle. */
    public static void runTasks() {
        // The two queues feed each other: idling the main looper can start background tasks, and
        // finished tasks post their results back to it. Trace: a click posts a task, idle() posts
        // nothing more, runAll returns 1. The loop idles again, which delivers onPostExecute, and
        // that may start another task, so runAll returns 1 again. When runAll returns 0 the loop
        // stops.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A module in the "All" group: a code-wheel IT-1500 ("A1"), or a dimmable learn-code ITL-210 (learn index); returns its id. */
    public static String module(String label, String code) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Module module = Module.createInRealm(realm, RuntimeEnvironment.getApplication());
        module.setLabel(label);
        // A leading letter chooses the code wheel. "A1" gives letter "A", number "1" and device
        // IT-1500. "3" is stored whole as the learn index, with device ITL-210.
        boolean wheel = Character.isLetter(code.charAt(0));
        module.setCodeType(wheel ? Module.TYPE_CODEWHEEL : Module.TYPE_LEARNCODE);
        if (wheel) {
            module.setWheelLetter(code.substring(0, 1));
            module.setWheelNumber(code.substring(1));
        } else {
            module.setLearnIndex(code);
        }
        // findFirst gives null when no device has that name, and the module is then left without a
        // device.
        module.setDevice(realm.where(Device.class).equalTo("name", wheel ? "IT-1500" : "ITL-210").findFirst());
        Group.attachModule(Group.getAllGroup(realm), module, realm);
        realm.commitTransaction();
        // The id is read before close, because a managed Realm object cannot be read once its
        // Realm is closed.
        String id = module.getId();
        realm.close();
        return id;
    }

    /** A scenario whose presets switch the modules: action 1 on, 2 off, 3 dim. */
    public static String scenario(String name, String[] moduleIds, int[] actions) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Scenario scenario = Scenario.createInRealm(realm);
        scenario.setName(name);
        for (int i = 0; i < moduleIds.length; i++) {
            // actions[i] goes with moduleIds[i]. If actions is shorter than moduleIds, this throws
            // ArrayIndexOutOfBoundsException; any extra actions are ignored.
            Scenario.addPreset(scenario, Module.getById(moduleIds[i], realm), realm).setAction(actions[i]);
        }
        realm.commitTransaction();
        String id = scenario.getId();
        realm.close();
        return id;
    }

    /** A second paired gateway: the configure screens then no longer choose one by themselves. */
    public static void pairSecondGateway() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice second = adapter.getRemoteDevice("00:80:25:01:02:03");
        // This name is what the selector row shows, and tests pick the row by it.
        shadowOf(second).setName("BT-SWITCH 01:02:03");
        shadowOf(second).setBondState(BluetoothDevice.BOND_BONDED);
        // Copies the current bonded set, so any device already bonded stays next to the new one
        // rather than being replaced.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(second);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** Taps "Select" on the row of the open picker dialog that shows the text (or the row, in a list without one). */
    public static void pick(FragmentActivity activity, String tag, String text) {
        // The dialog must already be open. With no fragment under that tag, the next line throws
        // NullPointerException.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = (ListView) picker.getDialog().findViewById(android.R.id.list);
        // getView with a null convertView inflates a fresh row for each index, whatever the
        // ListView has laid out. The first row whose view tree holds the exact text is the one
        // tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (hasText(row, text)) {
                // Rows that carry a Select button get that button clicked. Lists without one fall
                // back to an item click with the adapter's item id.
                if (row.findViewById(R.id.select) != null) {
                    row.findViewById(R.id.select).performClick();
                } else {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                }
                // Lets the choice's loading and redrawing finish before the caller asserts.
                runTasks();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in " + tag);
    }

    private static boolean hasText(View view, String text) {
        // Needs an exact, whole-text match. EditText and Button extend TextView, so their text
        // counts too.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The type test is inside the loop condition, so a leaf view skips the loop and the method
        // returns false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The launcher binds a new widget id of the given width (dp) to the provider. */
    private int bind(Class<? extends AppWidgetProvider> provider, int widthDp) {
        Bundle options = new Bundle();
        // Minimum and maximum are set to the same width, so the provider sees one fixed size. In
        // these tests 110 draws only On and Off, while 250 adds the dim buttons for a dimmable
        // module.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        // The pre-increment gives every call a new id. The boolean result of the bind is not
        // checked.
        manager.bindAppWidgetIdIfAllowed(++lastId, new ComponentName(RuntimeEnvironment.getApplication(), provider), options);
        return lastId;
    }

    /** The launcher starts the widget's configure activity for the id. */
    private <T extends Activity> T configure(Class<T> type, int id) {
        // Mirrors the intent a launcher sends. The activity reads the widget id from
        // EXTRA_APPWIDGET_ID.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(RuntimeEnvironment.getApplication(), type)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup() takes the activity through create, start and resume. runTasks then lets its
        // loading finish, so the picker dialog is open when this returns.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        runTasks();
        return activity;
    }

    /** Places a switch widget for the module through its configure screen; returns its id. */
    private int placeSwitchWidget(String moduleLabel, int widthDp) {
        int id = bind(SwitchWidgetProvider.class, widthDp);
        SwitchWidgetSettingsActivity settings = configure(SwitchWidgetSettingsActivity.class, id);
        pick(settings, "ModulePickerFragment", moduleLabel);
        settings.findViewById(R.id.action_ok).performClick();
        runTasks();
        // Checked here, so a refused configuration fails at this point rather than in a later view
        // lookup.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        return id;
    }

    private View view(int widgetId, int viewId) {
        // Returns the view inflated from the RemoteViews most recently pushed for that id. It
        // therefore shows the latest redraw.
        return shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
    }

    private String label(int widgetId) {
        return ((TextView) view(widgetId, R.id.label)).getText().toString();
    }

    private boolean shown(int widgetId, int viewId) {
        // Only VISIBLE counts: INVISIBLE and GONE both give false.
        return view(widgetId, viewId).getVisibility() == View.VISIBLE;
    }

    /** The module's stored dim level. */
    public static float dimLevel(String moduleId) {
        Realm realm = Realm.getDefaultInstance();
        // getById's result is used directly, so an unknown id throws NullPointerException.
        float level = Module.getById(moduleId, realm).getDimLevel();
        realm.close();
        return level;
    }

    // ---- placing, drawing and pressing widgets

    @Test
    public void placeSwitchWidgetDrawsItsModuleAndDimButtonsWhenWide() {
        module("Lamp", "A1");
        module("Dimmer", "3");
        int id = bind(SwitchWidgetProvider.class, 110);
        SwitchWidgetSettingsActivity settings = configure(SwitchWidgetSettingsActivity.class, id);

        // With a single paired gateway, the screen fills in the target itself, before any module
        // is picked.
        assertEquals(Gateway.NAME, ((EditText) settings.findViewById(R.id.targetGateway)).getText().toString());
        pick(settings, "ModulePickerFragment", "Dimmer");
        settings.findViewById(R.id.action_ok).performClick();
        runTasks();

        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(id, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals("Dimmer", label(id));
        assertTrue(shown(id, R.id.btnOn) && shown(id, R.id.btnOff));
        // At 110 dp even the dimmable module gets only On and Off.
        assertFalse(shown(id, R.id.btnDimUp) || shown(id, R.id.btnDimDown));

        // resized to 3 cells: the dimmable module gets Dim+ and Dim-
        Bundle options = manager.getAppWidgetOptions(id);
        // Only the minimum width is raised to 250; the maximum stays at 110.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        manager.updateAppWidgetOptions(id, options);
        // updateAppWidgetOptions only stores the options. This broadcast is sent here so that the
        // provider redraws at the new width.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setClass(RuntimeEnvironment.getApplication(), SwitchWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        runTasks();
        assertTrue(shown(id, R.id.btnDimUp) && shown(id, R.id.btnDimDown));

        // a wide widget of a code-wheel module has no dim buttons
        int lamp = placeSwitchWidget("Lamp", 250);
        assertEquals("Lamp", label(lamp));
        assertFalse(shown(lamp, R.id.btnDimUp));
    }

    @Test
    public void severalPairedGatewaysAreChosenInTheSelector() {
        module("Lamp", "A1");
        pairSecondGateway();
        int id = bind(SwitchWidgetProvider.class, 110);
        SwitchWidgetSettingsActivity settings = configure(SwitchWidgetSettingsActivity.class, id);
        pick(settings, "ModulePickerFragment", "Lamp");
        // With two paired gateways, the field stays empty even after a module is chosen.
        assertEquals("", ((EditText) settings.findViewById(R.id.targetGateway)).getText().toString());

        // Tapping the field opens the "SwitchSelector" dialog that lists the paired gateways.
        settings.findViewById(R.id.targetGateway).performClick();
        runTasks();
        pick(settings, "SwitchSelector", "BT-SWITCH 01:02:03");
        settings.findViewById(R.id.action_ok).performClick();
        runTasks();

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        Realm realm = Realm.getDefaultInstance();
        // The chosen name is stored on the Widget row found by its app widget id.
        assertEquals("BT-SWITCH 01:02:03", Widget.find(id, realm).getSwitchName());
        realm.close();
    }

    @Test
    public void pressingButtonsConnectsByNameSendsAndDimStepsStoreTheLevel() {
        String dimmer = module("Dimmer", "3");
        // Placed wide so that the Dim+ and Dim- buttons exist to be pressed.
        int id = placeSwitchWidget("Dimmer", 250);

        view(id, R.id.btnOn).performClick();
        runTasks();
        // Gateway.received lists the sent commands in order. The exact strings are pinned here,
        // not derived.
        assertEquals(Arrays.asList("AAAA0+03+ON"), Gateway.received());
        Context app = RuntimeEnvironment.getApplication();
        // The expected text is the resource template with its ":deviceName" placeholder replaced
        // by the gateway's name.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.bluetooth_connection_attempt).replace(":deviceName", Gateway.NAME)));

        view(id, R.id.btnDimUp).performClick();
        runTasks();
        view(id, R.id.btnOff).performClick();
        runTasks();
        assertEquals(Arrays.asList("AAAA0+03+ON", "AAAA0+03+10", "AAAA0+03+OFF"), Gateway.received());
        // Worked numbers: after Dim+ the level is 0.5 + 1/15 ≈ 0.567, and Off leaves it unchanged.
        // One Dim- then brings it back to 0.5, so one step is 1/15.
        assertEquals(0.5f + 1 / 15f, dimLevel(dimmer), 0.001f);

        view(id, R.id.btnDimDown).performClick();
        runTasks();
        // Index 3 is the fourth command, the one that follows On, Dim+ and Off.
        assertEquals("AAAA0+03+09", Gateway.received().get(3));
        assertEquals(0.5f, dimLevel(dimmer), 0.001f);
    }

    @Test
    public void dimStopsAtItsLimitAndAnUnreachableGatewayIsReported() {
        String dimmer = module("Dimmer", "3");
        int id = placeSwitchWidget("Dimmer", 250);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Sets the level to 1, the top, so a further Dim+ must send nothing and leave the level at
        // 1.
        Module.getById(dimmer, realm).setDimLevel(1f);
        realm.commitTransaction();
        realm.close();

        view(id, R.id.btnDimUp).performClick();
        runTasks();
        assertEquals(Collections.emptyList(), Gateway.received());
        // A delta of 0 demands exactly 1, with no rounding.
        assertEquals(1f, dimLevel(dimmer), 0f);

        // With the gateway powered off, the connection fails: nothing is received, and the failure
        // toast is the latest one.
        Gateway.power(false);
        view(id, R.id.btnOn).performClick();
        runTasks();
        assertEquals(Collections.emptyList(), Gateway.received());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bluetooth_connection_attempt_failure),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void placeScenarioWidgetRunsTheScenarioWithStartAndEndToasts() {
        String lamp = module("Lamp", "A1");
        String dimmer = module("Dimmer", "3");
        // Action 1 turns the lamp on and action 2 turns the dimmer off.
        scenario("Evening", new String[] {lamp, dimmer}, new int[] {1, 2});
        int id = bind(ScenarioWidgetProvider.class, 110);
        ScenarioWidgetSettingsActivity settings = configure(ScenarioWidgetSettingsActivity.class, id);
        pick(settings, "ScenarioPickerFragment", "Evening");
        settings.findViewById(R.id.action_ok).performClick();
        runTasks();

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("Evening", label(id));
        view(id, R.id.action_run).performClick();
        runTasks();

        // The expected order puts the dimmer's command before the lamp's, although the lamp's
        // preset was added first.
        assertEquals(Arrays.asList("AAAA0+03+OFF", "A01+ON"), Gateway.received());
        // showedToast matches any toast shown so far, while getTextOfLatestToast checks only the
        // last one.
        assertTrue(ShadowToast.showedToast("Running Evening…"));
        assertEquals("Evening done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newLabelsOrADeletedModuleRedrawTheWidgetAndRemovingItDeletesItsRow() {
        String lamp = module("Lamp", "A1");
        int id = placeSwitchWidget("Lamp", 110);
        // MainActivity is started so that its own handlers perform the label change and the
        // delete, as a user would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runTasks();

        Realm realm = Realm.getDefaultInstance();
        // An empty label for Off hides the Off button on the widget, while On stays shown.
        main.onPickedLabels(Module.getById(lamp, realm), "On", "");
        runTasks();
        assertTrue(shown(id, R.id.btnOn));
        assertFalse(shown(id, R.id.btnOff));

        // The delete runs through the ModuleListFragment found among the activity's fragments. If
        // none is attached, nothing is deleted and the next assert fails.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ModuleListFragment) {
                ((ModuleListFragment) fragment).onConfirmDeleteModule(lamp, true);
            }
        }
        runTasks();
        // The widget stays on the home screen, but it shows the deleted-module text and hides its
        // button row.
        assertEquals(main.getString(R.string.widget_module_deleted), label(id));
        assertFalse(shown(id, R.id.activeButtons));

        // Sends the broadcast a launcher sends when the widget is removed.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(RuntimeEnvironment.getApplication(), SwitchWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        runTasks();
        // The Widget row stored for that app widget id is gone.
        assertNull(Widget.find(id, realm));
        realm.close();
    }

    @Test
    public void configureScreensRefuseWithoutModulesScenariosGatewayOrChoice() {
        // Only first-start data exists here, so there is no module to offer.
        Activity noModules = configure(SwitchWidgetSettingsActivity.class, bind(SwitchWidgetProvider.class, 110));
        assertTrue(noModules.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noModules).getResultCode());
        assertEquals(noModules.getString(R.string.widget_error_no_modules), ShadowToast.getTextOfLatestToast());

        module("Lamp", "A1");
        // A module now exists, so the scenario screen is refused for lack of a scenario instead.
        Activity noScenarios = configure(ScenarioWidgetSettingsActivity.class, bind(ScenarioWidgetProvider.class, 110));
        assertTrue(noScenarios.isFinishing());
        assertEquals(noScenarios.getString(R.string.widget_error_no_scenarios), ShadowToast.getTextOfLatestToast());

        // the picker dismissed without a choice: the widget is not placed
        FragmentActivity dismissed = configure(SwitchWidgetSettingsActivity.class, bind(SwitchWidgetProvider.class, 110));
        ((DialogFragment) dismissed.getSupportFragmentManager().findFragmentByTag("ModulePickerFragment")).dismiss();
        runTasks();
        assertTrue(dismissed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dismissed).getResultCode());

        // two gateways and none chosen: OK refuses and the screen stays
        pairSecondGateway();
        FragmentActivity noGateway = configure(SwitchWidgetSettingsActivity.class, bind(SwitchWidgetProvider.class, 110));
        pick(noGateway, "ModulePickerFragment", "Lamp");
        // The finishing state is checked right after the click, without runTasks, because the
        // refusal happens immediately.
        noGateway.findViewById(R.id.action_ok).performClick();
        assertFalse(noGateway.isFinishing());
        assertEquals(noGateway.getString(R.string.widget_error_select_device), ShadowToast.getTextOfLatestToast());

        // An empty bonded set leaves no paired gateway at all.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
        Activity unpaired = configure(SwitchWidgetSettingsActivity.class, bind(SwitchWidgetProvider.class, 110));
        assertTrue(unpaired.isFinishing());
        assertEquals(unpaired.getString(R.string.widget_error_no_paired_device), ShadowToast.getTextOfLatestToast());
        Realm realm = Realm.getDefaultInstance();
        // None of the refused attempts may leave a Widget row behind.
        assertEquals(0, realm.where(Widget.class).count());
        realm.close();
    }
}
