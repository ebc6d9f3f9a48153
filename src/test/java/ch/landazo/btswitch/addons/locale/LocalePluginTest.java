/*
 * Tests the automation plug-in's edit screen and its fire receiver on Robolectric. The private
 * helpers imitate the host: edit() opens the screen with an EDIT_SETTING intent that may carry a
 * saved bundle, the screen's controls are tapped or dragged, and ok() collects the bundle and
 * blurb the screen returns. fire() then broadcasts that bundle to FireReceiver, and the tests
 * check what the gateway received, the stored dim level and the toasts shown. The database,
 * gateway and modules are set up with helpers shared with the widget tests.
 */
package ch.landazo.btswitch.addons.locale;

import static ch.landazo.btswitch.addons.widgets.WidgetsTest.dimLevel;
import static ch.landazo.btswitch.addons.widgets.WidgetsTest.firstStart;
import static ch.landazo.btswitch.addons.widgets.WidgetsTest.module;
import static ch.landazo.btswitch.addons.widgets.WidgetsTest.pairSecondGateway;
import static ch.landazo.btswitch.addons.widgets.WidgetsTest.pick;
import static ch.landazo.btswitch.addons.widgets.WidgetsTest.runTasks;
import static ch.landazo.btswitch.addons.widgets.WidgetsTest.scenario;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.phone.Gateway;
import io.realm.Realm;

/** The Locale/Tasker plug-in: its edit screen as the host opens it, and the setting fired. */
@RunWith(RobolectricTestRunner.class)
public class LocalePluginTest {
    /**
     * These action and extra keys are the ones the host uses to start the edit screen, fire a
     * setting, and carry the setting's bundle and summary text.
     */
    private static final String EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    private static final String FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    /**
     * Id of the "Dimmer" module created in setUp; tests compare it with the moduleId in returned
     * bundles and use it to read the stored dim level.
     */
    private String dimmer;

    @Before
    public void setUp() {
        Realm.resetForTests();
        firstStart();
        Gateway.install();
        // Two modules exist before every test, Lamp (A1) and Dimmer (3), and the pickers select
        // them by these labels.
        module("Lamp", "A1");
        dimmer = module("Dimmer", "3");
    }

    /** The host opens the edit screen for a new setting (null) or with a saved one's bundle. */
    private LocaleSettingsActivity edit(Bundle saved) {
        Intent intent = new Intent(EDIT_SETTING).setClass(RuntimeEnvironment.getApplication(), LocaleSettingsActivity.class);
        // A new setting arrives with no BUNDLE extra, while an existing one brings back the bundle
        // that ok() returned.
        if (saved != null) {
            intent.putExtra(BUNDLE, saved);
        }
        LocaleSettingsActivity activity = Robolectric.buildActivity(LocaleSettingsActivity.class, intent).setup().get();
        // Queued work is run before the screen is returned so that its views show any restored
        // choice.
        runTasks();
        return activity;
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        runTasks();
    }

    private static LocaleSettingsActivity pickModule(LocaleSettingsActivity activity, String label) {
        tap(activity, R.id.action_select_module);
        pick(activity, "ModulePickerFragment", label);
        return activity;
    }

    /** OK on the screen; the bundle it returns, after checking the result and the blurb. */
    private static Bundle ok(Activity activity, String blurb) {
        // Callers use this only when OK is expected to succeed; the refusal test taps OK directly
        // and checks that the screen stays open.
        tap(activity, R.id.action_ok);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(blurb, result.getStringExtra(BLURB));
        return result.getBundleExtra(BUNDLE);
    }

    /** The dim bar moved by a finger to the progress and released. */
    private static void dim(Activity activity, int progress) {
        SeekBar bar = (SeekBar) activity.findViewById(R.id.dimBar);
        bar.setProgress(progress);
        // setProgress alone does not look like a touch, so the listener's stop-tracking callback
        // is called directly, just as when a finger releases the bar.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static void fire(Bundle bundle) {
        // The broadcast names FireReceiver explicitly, so no host has to resolve the action.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(FIRE_SETTING)
                .setClass(RuntimeEnvironment.getApplication(), FireReceiver.class)
                .putExtra(BUNDLE, bundle));
        runTasks();
    }

    @Test
    public void configureAModuleActionReturnsItsBundleAndBlurb() {
        LocaleSettingsActivity activity = pickModule(edit(null), "Dimmer");
        // With a single gateway installed, the target field is already filled with its name.
        assertEquals(Gateway.NAME, ((EditText) activity.findViewById(R.id.targetGateway)).getText().toString());
        tap(activity, R.id.btnOn);
        Bundle on = ok(activity, "Dimmer (3) on");
        assertEquals(Gateway.NAME, on.getString("switchName"));
        assertEquals("switchOn", on.getString("action"));
        assertEquals(dimmer, on.getString("moduleId"));
        // Tapping On stores a dim level of 0.5, even though the bar was not moved.
        assertEquals(0.5f, on.getFloat("dimLevel"), 0f);

        activity = pickModule(edit(null), "Dimmer");
        dim(activity, 30);
        // Progress 30 is stored as a dim level of 0.3 and the action becomes "dim", while the
        // blurb reads 34% as asserted.
        Bundle dim = ok(activity, "Dimmer (3) dim to 34%");
        assertEquals("dim", dim.getString("action"));
        assertEquals(0.3f, dim.getFloat("dimLevel"), 0.001f);
    }

    @Test
    public void configureAScenarioActionOnTheSecondTab() {
        String evening = scenario("Evening", new String[] {dimmer}, new int[] {1});
        LocaleSettingsActivity activity = edit(null);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        runTasks();
        pick(activity, "ScenarioPickerFragment", "Evening");

        Bundle bundle = ok(activity, "Run Evening");
        assertEquals("runScenario", bundle.getString("action"));
        assertEquals(evening, bundle.getString("scenarioId"));
        assertEquals(Gateway.NAME, bundle.getString("switchName"));
    }

    @Test
    public void reopeningWithASavedBundleShowsTheSavedChoice() {
        LocaleSettingsActivity first = pickModule(edit(null), "Dimmer");
        dim(first, 70);
        Bundle saved = ok(first, "Dimmer (3) dim to 72%");

        // Reopening with the saved bundle restores the module label, bar progress 70 (from level
        // 0.7) and the gateway, and OK returns the same action and level.
        LocaleSettingsActivity again = edit(saved);
        assertEquals("Dimmer", ((TextView) again.findViewById(R.id.label)).getText().toString());
        assertEquals(70, ((SeekBar) again.findViewById(R.id.dimBar)).getProgress());
        assertEquals(Gateway.NAME, ((EditText) again.findViewById(R.id.targetGateway)).getText().toString());
        Bundle kept = ok(again, "Dimmer (3) dim to 72%");
        assertEquals("dim", kept.getString("action"));
        assertEquals(0.7f, kept.getFloat("dimLevel"), 0.001f);

        String evening = scenario("Evening", new String[] {dimmer}, new int[] {1});
        LocaleConfig run = new LocaleConfig();
        run.setSwitchName(Gateway.NAME);
        run.setAction(LocaleConfig.ACTION_RUN_SCENARIO);
        run.setScenarioId(evening);
        // A runScenario bundle reopens on the scenario tab, index 1, showing the scenario's name.
        LocaleSettingsActivity scenarioTab = edit(run.toBundle());
        assertEquals(1, ((ViewPager) scenarioTab.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Evening", ((TextView) scenarioTab.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void firingASettingSendsItsCommandsAndADimStoresTheLevel() {
        LocaleSettingsActivity activity = pickModule(edit(null), "Dimmer");
        dim(activity, 30);
        fire(ok(activity, "Dimmer (3) dim to 34%"));
        // Firing the dim setting sends exactly one command and stores 0.3 as the dimmer's level.
        assertEquals(Arrays.asList("AAAA0+03+06"), Gateway.received());
        assertEquals(0.3f, dimLevel(dimmer), 0.001f);

        LocaleConfig run = new LocaleConfig();
        run.setSwitchName(Gateway.NAME);
        run.setAction(LocaleConfig.ACTION_RUN_SCENARIO);
        // The scenario holds Desk (B2) and the dimmer, with one int value per module in the same
        // order.
        run.setScenarioId(scenario("Evening", new String[] {module("Desk", "B2"), dimmer}, new int[] {1, 2}));
        fire(run.toBundle());
        // The received list keeps the earlier dim command, and the scenario's two commands are
        // added after it, followed by a start toast and then a done toast.
        assertEquals(Arrays.asList("AAAA0+03+06", "AAAA0+03+OFF", "B02+ON"), Gateway.received());
        assertTrue(ShadowToast.showedToast("Running Evening…"));
        assertEquals("Evening done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesWithoutActionOrGatewayAndAFiredDeletedModuleIsReported() {
        LocaleSettingsActivity activity = pickModule(edit(null), "Lamp");
        // With a module chosen but no action tapped, OK shows the no-action message and the screen
        // stays open.
        tap(activity, R.id.action_ok);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.locale_error_no_action), ShadowToast.getTextOfLatestToast());

        // Once a second gateway is paired, OK is refused with the select-device message even after
        // an action is chosen.
        pairSecondGateway();
        activity = pickModule(edit(null), "Lamp");
        tap(activity, R.id.btnOff);
        tap(activity, R.id.action_ok);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.widget_error_select_device), ShadowToast.getTextOfLatestToast());

        LocaleConfig off = new LocaleConfig();
        off.setSwitchName(Gateway.NAME);
        off.setAction(LocaleConfig.ACTION_SWITCH_OFF);
        off.setModuleId(dimmer);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The module is deleted inside a write transaction before firing, so the bundle points at
        // an id that no longer exists.
        Module.removeFromRealm(Module.getById(dimmer, realm));
        realm.commitTransaction();
        realm.close();
        fire(off.toBundle());
        // Nothing reaches the gateway, and the receiver reports the invalid module in a toast.
        assertEquals(Collections.emptyList(), Gateway.received());
        assertEquals(activity.getString(R.string.locale_fire_error_invalid_module), ShadowToast.getTextOfLatestToast());
    }
}
