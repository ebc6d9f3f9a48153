/*
 * Drives the main screen's scenarios page and the scenario details screen under Robolectric, with
 * Gateway installed before and removed after each test and Gateway.received giving the commands
 * the app sent. Each test builds its data in the realm through the helpers: scenariosPage opens
 * the page and can store three modules, scenario stores a named scenario with presets for modules
 * looked up by label, and details opens the details screen through the row menu's Edit entry. The
 * field main is replaced whenever scenariosPage or Screens.recreate runs, so scenarios() always
 * reads the current activity. Assertions check both the views, read through the Screens helpers,
 * and the stored Realm objects.
 */
package ch.landazo.btswitch.controllers.scenarios;

import static ch.landazo.btswitch.controllers.modules.Screens.idle;
import static ch.landazo.btswitch.controllers.modules.Screens.list;
import static ch.landazo.btswitch.controllers.modules.Screens.mainScreen;
import static ch.landazo.btswitch.controllers.modules.Screens.page;
import static ch.landazo.btswitch.controllers.modules.Screens.row;
import static ch.landazo.btswitch.controllers.modules.Screens.rowMenu;
import static ch.landazo.btswitch.controllers.modules.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ch.landazo.btswitch.MainActivity;
import ch.landazo.btswitch.R;
import ch.landazo.btswitch.controllers.modules.Screens;
import ch.landazo.btswitch.models.device.Device;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.scenarios.Preset;
import ch.landazo.btswitch.models.scenarios.Scenario;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.phone.Gateway;
import io.realm.Realm;

/** The scenarios page and the scenario details: add, edit presets, rename, run, reorder, image, delete. */
@RunWith(RobolectricTestRunner.class)
public class ScenariosTest {
    /**
     * The activity under test; scenarios() and details() read from it, so scenariosPage must set
     * it first, and tests reassign it after Screens.recreate.
     */
    private MainActivity main;
    /**
     * Shared store for fixtures and assertions; writes to it must sit between beginTransaction and
     * commitTransaction, as every helper here does.
     */
    private Realm realm;

    @Before
    public void setUp() {
        // The reset runs before the screen helpers and the gateway start, and the default realm is
        // taken only after all three.
        Realm.resetForTests();
        Screens.start();
        Gateway.install();
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        // Undoes the Gateway.install from setUp; each test installs it again.
        Gateway.uninstall();
    }

    /** The main screen on the scenarios page, after the modules Lamp (A03), Dimmer (learn 07, dimmable) and Fan (B01). */
    private void scenariosPage(boolean withModules) {
        // A new main screen on every call: a second call in the same test replaces main, while
        // scenarios already stored stay in the realm.
        main = mainScreen();
        if (withModules) {
            // All three modules go into one transaction; module() needs it open and needs main
            // already set, since main is passed as the context.
            realm.beginTransaction();
            // module() first sets letter A, number 1 and learn index 1, so each line here
            // overrides one part only: Lamp becomes A/3, Dimmer learn index 7, Fan B/1.
            module("Lamp", Module.TYPE_CODEWHEEL, "IT-1500").setWheelNumber("3");
            module("Dimmer", Module.TYPE_LEARNCODE, "ITL-210").setLearnIndex("7");
            module("Fan", Module.TYPE_CODEWHEEL, "IT-1500").setWheelLetter("B");
            realm.commitTransaction();
        }
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // Page index 2 is the scenarios page; idle() runs the pending work after the page change,
        // before any rows are read.
        idle();
    }

    private Module module(String label, int codeType, String device) {
        Module module = Module.createInRealm(realm, main);
        module.setLabel(label);
        module.setCodeType(codeType);
        module.setWheelLetter("A");
        module.setWheelNumber("1");
        module.setLearnIndex("1");
        // The device is looked up by name among the stored devices; with no match, findFirst
        // returns null and null is set as the device.
        module.setDevice(realm.where(Device.class).equalTo("name", device).findFirst());
        // Every module made here joins the group that Group.getAllGroup returns.
        Group.attachModule(Group.getAllGroup(realm), module, realm);
        return module;
    }

    /** A stored scenario with one preset per module label, actions as given (0 unset, 1 on, 2 off, 3 dim). */
    private Scenario scenario(String name, Object... labelsAndActions) {
        // labelsAndActions must alternate a module label and an Integer action. An odd count makes
        // the read of labelsAndActions[i + 1] fail, and a non-Integer action fails the cast;
        // scenario("Evening", "Lamp", 1, "Fan", 2) adds two presets, Lamp on and Fan off.
        realm.beginTransaction();
        Scenario scenario = Scenario.createInRealm(realm);
        scenario.setName(name);
        for (int i = 0; i < labelsAndActions.length; i += 2) {
            Module module = realm.where(Module.class).equalTo("label", (String) labelsAndActions[i]).findFirst();
            // Presets are added in argument order, and the details list shows them newest first,
            // so Lamp, Dimmer, Fan is displayed as Fan, Dimmer, Lamp.
            Preset preset = Scenario.addPreset(scenario, module, realm);
            preset.setAction((Integer) labelsAndActions[i + 1]);
            // Every preset gets dim level 0.4, so any other level seen in an assertion was set
            // through the screen.
            preset.setDimLevel(0.4f);
        }
        realm.commitTransaction();
        return scenario;
    }

    private AbsListView scenarios() {
        // The list inside the ScenarioListFragment page of the current main.
        return list(page(main, ScenarioListFragment.class));
    }

    private ScenarioDetailsActivity details(Scenario scenario) {
        // Opens the details the way a user would, through the Edit entry of the row menu. It then
        // checks that the started intent carries the scenario id and builds the details activity
        // from that same intent.
        rowMenu(scenarios(), R.id.name, scenario.getName(), "Edit");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(scenario.getId(), intent.getStringExtra("scenarioId"));
        ScenarioDetailsActivity details = Robolectric.buildActivity(ScenarioDetailsActivity.class, intent).setup().get();
        idle();
        return details;
    }

    private AbsListView presets(ScenarioDetailsActivity details) {
        // The presets list uses the platform's list id.
        return (AbsListView) details.findViewById(android.R.id.list);
    }

    /**
     * Add is tried three ways. With no modules it only alerts and stores nothing; with modules,
     * ticking Lamp and pressing OK stores a scenario with one preset and starts its details. A
     * third add that is canceled leaves the count at one, so the canceled scenario is not kept.
     */
    @Test
    public void addAlertsWithoutModulesElseOkOpensTheDetailsAndCancelDeletes() {
        scenariosPage(false);
        View add = main.getSupportActionBar().getCustomView().findViewById(R.id.action_add_scenario);
        add.performClick();
        idle();
        assertEquals(main.getString(R.string.scenario_no_modules), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertEquals(0, realm.where(Scenario.class).findAll().size());

        // The second call rebuilds main with the modules stored, so the action bar's add view has
        // to be looked up again.
        scenariosPage(true);
        add = main.getSupportActionBar().getCustomView().findViewById(R.id.action_add_scenario);
        add.performClick();
        idle();
        DialogFragment modules = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ScenarioSelectModules");
        AbsListView choices = (AbsListView) modules.getView().findViewById(android.R.id.list);
        View lamp = row(choices, R.id.label, "Lamp");
        // Ticks Lamp in the module choice list by clicking its row at its adapter position.
        choices.performItemClick(lamp, choices.getPositionForView(lamp), 0);
        modules.getView().findViewById(R.id.action_ok).performClick();
        idle();
        Scenario added = realm.where(Scenario.class).findFirst();
        assertEquals(1, added.getPresets().size());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ScenarioDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(added.getId(), opened.getStringExtra("scenarioId"));

        add.performClick();
        idle();
        modules = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ScenarioSelectModules");
        // Cancels the dialog instead of pressing OK.
        modules.getDialog().cancel();
        idle();
        assertEquals(1, realm.where(Scenario.class).findAll().size());
        // The scenario created through OK was never named, so its row shows the no-name text.
        assertEquals(Arrays.asList("No name"), rows(scenarios(), R.id.name));
    }

    /**
     * Done trims and saves the name; the preset buttons and the dim bar store actions and levels
     * on the presets; Back saves the name again. The app is connected, yet Gateway.received stays
     * empty.
     */
    @Test
    public void detailsSaveTheNameOnDoneAndBackAndPresetsStoreTheirActionsWithoutSending() {
        scenariosPage(true);
        Scenario evening = scenario("Evening", "Lamp", 0, "Dimmer", 0, "Fan", 0);
        Gateway.connectApp();
        ScenarioDetailsActivity details = details(evening);
        EditText name = (EditText) details.findViewById(R.id.scenarioName);
        // With leading and trailing spaces, Done stores the trimmed "Night".
        name.setText("  Night ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Night", evening.getName());

        row(presets(details), R.id.label, "Lamp").findViewById(R.id.btnOn).performClick();
        // Sets Fan to off; the next line checks that its dim bar is hidden.
        row(presets(details), R.id.label, "Fan").findViewById(R.id.btnOff).performClick();
        assertEquals(View.GONE, row(presets(details), R.id.label, "Fan").findViewById(R.id.dimBar).getVisibility());
        SeekBar dim = (SeekBar) row(presets(details), R.id.label, "Dimmer").findViewById(R.id.dimBar);
        // The seek bar listener is driven by hand around setProgress to mimic a finger drag;
        // progress 80 ends up stored as dim level 0.8, with the preset's action set to 3.
        SeekBar.OnSeekBarChangeListener finger = shadowOf(dim).getOnSeekBarChangeListener();
        finger.onStartTrackingTouch(dim);
        dim.setProgress(80);
        finger.onStopTrackingTouch(dim);
        idle();
        // Builds "label action level, " for each preset in stored order; the expected text keeps
        // Lamp, Dimmer, Fan, the order they were added, with Lamp and Fan still at 0.4.
        String stored = "";
        for (Preset preset : evening.getPresets()) {
            stored += preset.getModule().getLabel() + " " + preset.getAction() + " " + preset.getDimLevel() + ", ";
        }
        assertEquals("Lamp 1 0.4, Dimmer 3 0.8, Fan 2 0.4, ", stored);

        name.setText("Evening");
        // Back saves the name typed just before it and finishes the screen.
        details.onBackPressed();
        assertTrue(details.isFinishing());
        assertEquals("Evening", evening.getName());
        assertTrue(Gateway.received().isEmpty());
    }

    /**
     * Presets start newest first. A drag from 0 to 2 moves Fan below the others, the Remove entry
     * drops Lamp from both the list and the stored presets, and ticking Lamp again in the module
     * dialog puts it back at the top.
     */
    @Test
    public void detailsDragPresetsRemoveOneAndTheActionBarButtonReopensTheModuleDialog() {
        scenariosPage(true);
        Scenario evening = scenario("Evening", "Lamp", 1, "Dimmer", 1, "Fan", 1);
        ScenarioDetailsActivity details = details(evening);
        assertEquals(Arrays.asList("Fan", "Dimmer", "Lamp"), rows(presets(details), R.id.label));
        // Moving row 0 to 2 turns Fan, Dimmer, Lamp into Dimmer, Lamp, Fan.
        Screens.drag(presets(details), 0, 2);
        assertEquals(Arrays.asList("Dimmer", "Lamp", "Fan"), rows(presets(details), R.id.label));

        rowMenu(presets(details), R.id.label, "Lamp", "Remove");
        assertEquals(Arrays.asList("Dimmer", "Fan"), rows(presets(details), R.id.label));
        assertEquals(2, evening.getPresets().size());

        details.findViewById(R.id.action_select_modules).performClick();
        idle();
        DialogFragment modules = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("ScenarioSelectModules");
        AbsListView choices = (AbsListView) modules.getView().findViewById(android.R.id.list);
        View lamp = row(choices, R.id.label, "Lamp");
        choices.performItemClick(lamp, choices.getPositionForView(lamp), 0);
        modules.getView().findViewById(R.id.action_ok).performClick();
        idle();
        // The re-added Lamp is the newest preset, so it is shown first.
        assertEquals(Arrays.asList("Lamp", "Dimmer", "Fan"), rows(presets(details), R.id.label));
    }

    /**
     * Renaming goes through a dialog, not the details screen. A blank name keeps the dialog open
     * and the name unchanged; a real name closes the dialog and replaces the row in place.
     */
    @Test
    public void renameFromTheListRowMenuKeepsTheListAndABlankNameIsNotSaved() {
        scenariosPage(true);
        scenario("Evening", "Lamp", 1);
        scenario("Night", "Fan", 2);
        rowMenu(scenarios(), R.id.name, "Evening", "Rename");
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ScenarioNameEditDialog");
        EditText name = (EditText) dialog.getView().findViewById(R.id.name);
        assertEquals("Evening", name.getText().toString());
        name.setText(" ");
        dialog.getView().findViewById(R.id.action_save).performClick();
        idle();
        // A name of a single space is refused: the dialog is still added.
        assertTrue(dialog.isAdded());
        name.setText("Morning");
        dialog.getView().findViewById(R.id.action_save).performClick();
        idle();

        assertFalse(dialog.isAdded());
        // Morning keeps Evening's place below the newer Night.
        assertEquals(Arrays.asList("Night", "Morning"), rows(scenarios(), R.id.name));
        // Renaming starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Running a scenario from its row sends one command per preset, Fan first and Lamp last, the
     * reverse of the order they were added. The test expects at least 1500 ms per preset, so 4500
     * ms for three, and a final toast that reads three of three.
     */
    @Test
    public void runSendsThePresetsHighestPositionFirstWithThePauseAndTheToastCountsThem() {
        scenariosPage(true);
        realm.beginTransaction();
        // The learn-code password is stored so that the dimmer's command can be checked to begin
        // with it.
        Settings.getInstance(realm).setLearncodePassword("KEYS4");
        realm.commitTransaction();
        scenario("Evening", "Lamp", 1, "Dimmer", 3, "Fan", 2);
        Gateway.connectApp();

        long started = System.currentTimeMillis();
        row(scenarios(), R.id.name, "Evening").findViewById(R.id.action_run).performClick();
        idle();
        assertTrue(System.currentTimeMillis() - started >= 3 * 1500);
        assertEquals(Arrays.asList("B01+OFF", "KEYS4+07+07", "A03+ON"), Gateway.received());
        // The expected toast is scenario_run_nth with both :nth and :totalCount filled with 3,
        // after a check mark.
        String counted = main.getString(R.string.scenario_run_nth).replace(":nth", "3").replace(":totalCount", "3");
        assertNotNull(Screens.byText(main.getWindow().getDecorView(), "\u2713 " + counted));
    }

    /**
     * The run button is enabled only when a scenario has at least one set action: Empty has no
     * presets, and Unset has one preset with action 0. Running Evening without an app connection
     * shows the no-connection error and sends nothing.
     */
    @Test
    public void runIsOffWithoutActionsAndWithoutAConnectionEndsInTheErrorDialog() {
        scenariosPage(true);
        scenario("Evening", "Lamp", 1);
        scenario("Empty");
        scenario("Unset", "Fan", 0);
        assertTrue(row(scenarios(), R.id.name, "Evening").findViewById(R.id.action_run).isEnabled());
        assertFalse(row(scenarios(), R.id.name, "Empty").findViewById(R.id.action_run).isEnabled());
        assertFalse(row(scenarios(), R.id.name, "Unset").findViewById(R.id.action_run).isEnabled());

        // Gateway.connectApp is never called in this test, which leads to the error.
        row(scenarios(), R.id.name, "Evening").findViewById(R.id.action_run).performClick();
        idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.bluetooth_error_no_connection), shadowOf(error).getMessage());
        assertTrue(Gateway.received().isEmpty());
    }

    /**
     * Rows show newest first, an empty name as No name, and either the preset count or the
     * no-presets text. A drag moves Evening from the bottom to the top, and a rebuilt main screen
     * shows the same order, so the order is stored.
     */
    @Test
    public void theListShowsNameOrNoNameAndCountAndReordersByDrag() {
        scenariosPage(true);
        scenario("Evening", "Lamp", 1, "Fan", 2);
        scenario("", "Lamp", 1);
        scenario("Night");
        assertEquals(Arrays.asList("Night", "No name", "Evening"), rows(scenarios(), R.id.name));
        assertEquals("2", ((TextView) row(scenarios(), R.id.name, "Evening").findViewById(R.id.count)).getText());
        assertEquals(main.getString(R.string.scenario_no_presets),
                ((TextView) row(scenarios(), R.id.name, "Night").findViewById(R.id.count)).getText());

        // Moving row 2 to 0 turns Night, No name, Evening into Evening, Night, No name.
        Screens.drag(scenarios(), 2, 0);
        assertEquals(Arrays.asList("Evening", "Night", "No name"), rows(scenarios(), R.id.name));
        // Rebuilds main; false adds no further modules.
        scenariosPage(false);
        assertEquals(Arrays.asList("Evening", "Night", "No name"), rows(scenarios(), R.id.name));
    }

    /**
     * The image is set through the row menu and a picked image, then removed, then the scenario is
     * deleted together with its preset, leaving only Night's preset. The last part rotates the
     * screen while the picker is open and checks that the result still reaches the scenario.
     */
    @Test
    public void setAndRemoveTheImageThenDelete() throws Exception {
        scenariosPage(true);
        Scenario evening = scenario("Evening", "Lamp", 1);
        scenario("Night", "Fan", 2);
        // Without an image the image view is invisible, not gone.
        assertEquals(View.INVISIBLE, row(scenarios(), R.id.name, "Evening").findViewById(R.id.image).getVisibility());
        rowMenu(scenarios(), R.id.name, "Evening", "Set image");
        Screens.pickImage(main);
        assertNotNull(evening.getImage());
        assertEquals(View.VISIBLE, row(scenarios(), R.id.name, "Evening").findViewById(R.id.image).getVisibility());
        rowMenu(scenarios(), R.id.name, "Evening", "Remove image");
        assertNull(evening.getImage());

        rowMenu(scenarios(), R.id.name, "Evening", "Delete");
        assertEquals(Arrays.asList("Night"), rows(scenarios(), R.id.name));
        // Only Night's preset remains, so deleting Evening also removed its preset.
        assertEquals(1, realm.where(Preset.class).findAll().size());

        // the phone turns while the pick is open: the rebuilt screen still sets the image
        rowMenu(scenarios(), R.id.name, "Night", "Set image");
        // Keeps the picker request from the old activity so its result can be delivered to the
        // recreated one.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        main = Screens.recreate();
        Screens.pickImage(pick, main);
        // Night is the only scenario left, so findFirst returns it.
        assertNotNull(realm.where(Scenario.class).findFirst().getImage());
        realm.beginTransaction();
        Scenario.removeFromRealm(realm.where(Scenario.class).findFirst());  // deleted elsewhere, as a restore does
        realm.commitTransaction();
        main = Screens.recreate();  // the image's scenario is gone: nothing of it is kept
    }
}
