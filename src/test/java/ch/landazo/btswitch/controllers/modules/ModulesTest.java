/*
 * Robolectric tests that use the modules page of the main screen as a user would, then check three
 * things: the list rows, the modules and groups stored in Realm, and the commands the fake gateway
 * received. Each test starts from a reset Realm, a paused background executor and an installed
 * gateway, then opens the main screen. The helpers details, add and dim wrap the repeated screen
 * steps. Screens supplies the page, list, row, menu, drag, dialog and image helpers, and idle() is
 * what lets queued UI and background work actually run.
 */
package ch.landazo.btswitch.controllers.modules;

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
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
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
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.phone.Gateway;
import ch.landazo.wheelpicker.AbstractWheel;
import io.realm.Realm;

/** The modules page: list, add, edit, switch, dim, reorder, labels, image, delete. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    /**
     * The main activity under test. It is reassigned whenever mainScreen() or Screens.recreate()
     * builds a new one, because modules() and the action bar lookups read from this field.
     */
    private MainActivity main;
    /**
     * The default Realm, used to set up groups and settings inside begin/commit transactions and
     * to check what the screens stored.
     */
    private Realm realm;

    @Before
    public void setUp() {
        // This reset comes first so each test starts on an empty database; Screens.start documents
        // that it must run after it.
        Realm.resetForTests();
        // AsyncTask work now waits on a paused executor and only runs inside idle(), so each test
        // decides when background sends and saves happen.
        Screens.start();
        // Installed before mainScreen() so it is in place when the screens are built; tearDown
        // removes it again.
        Gateway.install();
        // Runs the splash migrations (settings, the "All" group, devices), opens the main screen
        // and drains the activities started so far.
        main = mainScreen();
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        Gateway.uninstall();
    }

    /**
     * The list is looked up again on each call, so after main is reassigned it reads the new
     * screen's list rather than a stale one.
     */
    private AbsListView modules() {
        return list(page(main, ModuleListFragment.class));
    }

    /** Fills the add (or edit) screen the main screen opened and saves it. */
    private ModuleDetailsActivity details(String label, int device, String... wheels) {
        // The add or edit tap only records the start intent; the test builds the details activity
        // itself from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ModuleDetailsActivity.class.getName(), intent.getComponent().getClassName());
        ModuleDetailsActivity screen = Robolectric.buildActivity(ModuleDetailsActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.label)).setText(label);
        ((Gallery) screen.findViewById(R.id.device_picker)).setSelection(device);
        // Lets the device gallery's selection take effect, switching which code-type pickers are
        // shown, before the wheels are set.
        idle();
        int[] ids = {R.id.wheel_letter_picker, R.id.wheel_number_picker};
        // Two wheel values mean the letter and number wheels; one value means the learn index,
        // e.g. add("Fan", 1, "6") sets the learn index picker to 6.
        if (wheels.length == 1) {
            ids = new int[] {R.id.learn_index_picker};
        }
        // Each value is an item index, not the shown text: "2", "2" is shown in the list as "C3".
        for (int i = 0; i < wheels.length; i++) {
            ((AbstractWheel) screen.findViewById(ids[i])).setCurrentItem(Integer.parseInt(wheels[i]));
        }
        screen.findViewById(R.id.action_save).performClick();
        idle();
        // A finishing screen shows the save was accepted; a rejected save would leave it open and
        // fail here.
        assertTrue(screen.isFinishing());
        return screen;
    }

    private void add(String label, int device, String... wheels) {
        // The add button lives in the action bar's custom view, not in the page itself.
        main.getSupportActionBar().getCustomView().findViewById(R.id.action_add_module).performClick();
        details(label, device, wheels);
    }

    /**
     * Kitchen is made the active group instead of All. New modules must then join both groups, and
     * the list shows the newest first.
     */
    @Test
    public void addsModulesOfBothCodeTypesToAllAndTheActiveGroupNewestFirst() {
        realm.beginTransaction();
        Group kitchen = Group.createInRealm(realm);
        kitchen.setName("Kitchen");
        Group.getAllGroup(realm).setActiveGroup(false);
        kitchen.setActiveGroup(true);
        realm.commitTransaction();
        // Rebuilt so the page picks up Kitchen as the active group it was given after the first
        // start.
        main = mainScreen();
        assertEquals("Kitchen", ((TextView) page(main, ModuleListFragment.class).getView().findViewById(R.id.groupName)).getText());

        add("Lamp", 0, "2", "2");          // IT-1500: code wheel only
        add("Fan", 1, "6");                // ITL-3500: learn code only

        // Fan was added last, so it is on top.
        assertEquals(Arrays.asList("Fan", "Lamp"), rows(modules(), R.id.label));
        assertEquals("C3", ((TextView) row(modules(), R.id.label, "Lamp").findViewById(R.id.code)).getText());
        // Learn index 6 is shown one-based as "7".
        assertEquals("7", ((TextView) row(modules(), R.id.label, "Fan").findViewById(R.id.code)).getText());
        Module fan = realm.where(Module.class).equalTo("label", "Fan").findFirst();
        assertEquals(Module.TYPE_LEARNCODE, fan.getCodeType());
        // Fan is linked to both All and Kitchen.
        assertEquals(2, fan.getGroup2Modules().size());
        assertEquals(2, Group.getAllGroup(realm).getGroup2Modules().size());
    }

    @Test
    public void aDeviceWithoutACapabilityHidesThatCodeType() {
        main.getSupportActionBar().getCustomView().findViewById(R.id.action_add_module).performClick();
        ModuleDetailsActivity screen = Robolectric.buildActivity(ModuleDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Gallery devices = (Gallery) screen.findViewById(R.id.device_picker);
        // Each pair is {learn_container, wheel_container} visibility for the device picked in the
        // same position of device: ITL-3500 learn only, IT-1500 wheel only, Switch both.
        int[][] visible = {{View.VISIBLE, View.INVISIBLE}, {View.INVISIBLE, View.VISIBLE}, {View.VISIBLE, View.VISIBLE}};
        int[] device = {1, 0, 3};
        String[] names = {"ITL-3500", "IT-1500", "Switch"};
        for (int i = 0; i < device.length; i++) {
            devices.setSelection(device[i]);
            idle();
            assertEquals(names[i], ((TextView) screen.findViewById(R.id.device_label)).getText());
            assertEquals(visible[i][0], screen.findViewById(R.id.learn_container).getVisibility());
            assertEquals(visible[i][1], screen.findViewById(R.id.wheel_container).getVisibility());
        }
        // the learn-only device forced learn code; the code wheel device forced the wheel back
        devices.setSelection(1);
        idle();
        // Device 1 (learn only) was picked last, so the module is saved with the learn code type.
        screen.findViewById(R.id.action_save).performClick();
        assertEquals(Module.TYPE_LEARNCODE, realm.where(Module.class).findFirst().getCodeType());
    }

    @Test
    public void theSwitchDeviceSavesTheCodeTypeOfTheTappedRadio() {
        main.getSupportActionBar().getCustomView().findViewById(R.id.action_add_module).performClick();
        ModuleDetailsActivity screen = Robolectric.buildActivity(ModuleDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.label)).setText("Plug");
        ((Gallery) screen.findViewById(R.id.device_picker)).setSelection(3);   // Switch: both code types
        idle();
        // The Switch shows both pickers, so the radio decides the code type; learn index 8 is then
        // shown as "9".
        screen.findViewById(R.id.learn_radio).performClick();
        ((AbstractWheel) screen.findViewById(R.id.learn_index_picker)).setCurrentItem(8);
        screen.findViewById(R.id.action_save).performClick();
        idle();

        assertEquals("9", ((TextView) row(modules(), R.id.label, "Plug").findViewById(R.id.code)).getText());
        assertEquals(Module.TYPE_LEARNCODE, realm.where(Module.class).findFirst().getCodeType());
    }

    @Test
    public void editFromTheRowMenuShowsTheModuleAndSaveUpdatesTheRow() {
        add("Lamp", 0, "2", "2");
        // Long-presses the Lamp row and picks Edit, which starts the details screen for that
        // module.
        rowMenu(modules(), R.id.label, "Lamp", "Edit");
        Intent intent = shadowOf(main).getNextStartedActivity();
        ModuleDetailsActivity screen = Robolectric.buildActivity(ModuleDetailsActivity.class, intent).setup().get();
        assertEquals("Lamp", ((EditText) screen.findViewById(R.id.label)).getText().toString());
        // The wheels come back at the saved indices 2 and 2.
        assertEquals(2, ((AbstractWheel) screen.findViewById(R.id.wheel_letter_picker)).getCurrentItem());
        assertEquals(2, ((AbstractWheel) screen.findViewById(R.id.wheel_number_picker)).getCurrentItem());
        ((EditText) screen.findViewById(R.id.label)).setText("Desk lamp");
        ((AbstractWheel) screen.findViewById(R.id.wheel_letter_picker)).setCurrentItem(15);
        screen.findViewById(R.id.action_save).performClick();
        idle();

        assertEquals(Arrays.asList("Desk lamp"), rows(modules(), R.id.label));
        assertEquals("P3", ((TextView) row(modules(), R.id.label, "Desk lamp").findViewById(R.id.code)).getText());
        // Editing updates the module in place instead of adding a second one.
        assertEquals(1, realm.where(Module.class).findAll().size());
    }

    @Test
    public void dragReordersTheRowsAndTheOrderStays() {
        add("Lamp", 0, "0", "0");
        add("Fan", 0, "0", "1");
        add("Radio", 0, "0", "2");
        // The rows start newest first as Radio, Fan, Lamp. Dropping row 2 (Lamp) at 0 gives Lamp,
        // Radio, Fan; dropping row 0 at 1 then gives Radio, Lamp, Fan.
        Screens.drag(modules(), 2, 0);
        assertEquals(Arrays.asList("Lamp", "Radio", "Fan"), rows(modules(), R.id.label));
        Screens.drag(modules(), 0, 1);
        assertEquals(Arrays.asList("Radio", "Lamp", "Fan"), rows(modules(), R.id.label));

        // A fresh main screen shows the same order, so the order was stored and not only kept in
        // the adapter.
        main = mainScreen();
        assertEquals(Arrays.asList("Radio", "Lamp", "Fan"), rows(modules(), R.id.label));
    }

    @Test
    public void buttonLabelsFromTheWheelsAndAnEmptyLabelHidesItsButton() {
        add("Lamp", 0, "0", "0");
        rowMenu(modules(), R.id.label, "Lamp", "Change button labels");
        // The label picker is a fragment tagged "ModuleLabelPicker" in the page's fragment
        // manager.
        View picker = page(main, ModuleListFragment.class).getFragmentManager().findFragmentByTag("ModuleLabelPicker").getView();
        AbstractWheel on = (AbstractWheel) picker.findViewById(R.id.onLabelPicker);
        AbstractWheel off = (AbstractWheel) picker.findViewById(R.id.offLabelPicker);
        String[] labels = main.getResources().getStringArray(R.array.module_action_labels);
        // A new module starts with the On and Off labels.
        assertEquals("On", labels[on.getCurrentItem()]);
        assertEquals("Off", labels[off.getCurrentItem()]);
        // Item 1 of module_action_labels is "Off", as the On button shows below.
        on.setCurrentItem(1);
        // The empty entry's index is looked up, so this does not depend on where it sits in the
        // array.
        off.setCurrentItem(Arrays.asList(labels).indexOf(""));
        picker.findViewById(R.id.action_ok).performClick();
        idle();

        View lamp = row(modules(), R.id.label, "Lamp");
        assertEquals("Off", ((Button) lamp.findViewById(R.id.btnOn)).getText());
        // An empty label hides its button entirely and is stored as "".
        assertEquals(View.GONE, lamp.findViewById(R.id.btnOff).getVisibility());
        Module module = realm.where(Module.class).findFirst();
        assertEquals("", module.getOffLabel());
    }

    @Test
    public void setImageFromThePickAndCropThenRemoveIt() throws Exception {
        add("Lamp", 0, "0", "0");
        // rowMenu returns the entries offered; with no image set, "Set image" is among them.
        assertTrue(rowMenu(modules(), R.id.label, "Lamp", "Set image").contains("Set image"));
        // Answers the pick with a new PNG, then runs the crop screen it opens and hands its result
        // back.
        Screens.pickImage(main);

        Module module = realm.where(Module.class).findFirst();
        assertNotNull(module.getModuleImage());
        // The image is written to a file on disk, not only referenced.
        assertTrue(module.getModuleImage().getFile().exists());
        assertTrue(rowMenu(modules(), R.id.label, "Lamp", "Remove image").contains("Remove image"));
        assertNull(module.getModuleImage());
        // An empty entry matches nothing, so the menu is just dismissed; its entries show that the
        // image is gone.
        assertFalse(rowMenu(modules(), R.id.label, "Lamp", "").contains("Remove image"));

        // the phone turns while the pick is open: the rebuilt screen still sets the image
        rowMenu(modules(), R.id.label, "Lamp", "Set image");
        // Taken before recreate(), which clears the started activities, so the pick can still be
        // answered.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        main = Screens.recreate();
        // The result reaches the rebuilt screen, which must still know which module the pick was
        // for.
        Screens.pickImage(pick, main);
        assertNotNull(module.getModuleImage());
        rowMenu(modules(), R.id.label, "Lamp", "Delete");
        main = Screens.recreate();  // the image's module is gone: nothing of it is kept
    }

    @Test
    public void onAndOffSendTheModuleCodesAndVibrateWhenWanted() {
        add("Lamp", 0, "0", "2");
        add("Fan", 1, "6");
        realm.beginTransaction();
        // Learn-code commands are prefixed with this password.
        Settings.getInstance(realm).setLearncodePassword("KEYS4");
        Settings.getInstance(realm).setVibrateOnSend(true);
        realm.commitTransaction();
        // Without this, sends fail with the error dialog, as
        // withoutAConnectionASendShowsTheErrorDialog checks.
        Gateway.connectApp();

        for (String module : new String[] {"Lamp", "Fan"}) {
            // The row is found again for each tap, because row() lays the list out anew on each
            // call.
            row(modules(), R.id.label, module).findViewById(R.id.btnOn).performClick();
            idle();
            row(modules(), R.id.label, module).findViewById(R.id.btnOff).performClick();
            idle();
        }
        // Lamp's wheels 0 and 2 give "A03", and Fan's learn index 6 gives "07" behind the
        // password.
        assertEquals(Arrays.asList("A03+ON", "A03+OFF", "KEYS4+07+ON", "KEYS4+07+OFF"), Gateway.received());
        // The vibrate-on-send setting makes each send vibrate for 250 ms.
        assertEquals(250, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void aSendThatEndsAfterTheScreenWasLeftIsStillSent() {
        add("Lamp", 0, "0", "2");
        realm.beginTransaction();
        Settings.getInstance(realm).setVibrateOnSend(true);
        realm.commitTransaction();
        Gateway.connectApp();
        row(modules(), R.id.label, "Lamp").findViewById(R.id.btnOn).performClick();
        // The main screen is destroyed before idle() lets the queued send run.
        Screens.leave();
        idle();
        // The send still arrives after the screen is gone.
        assertEquals(Arrays.asList("A03+ON"), Gateway.received());
    }

    @Test
    public void withoutAConnectionASendShowsTheErrorDialog() {
        add("Lamp", 0, "0", "2");
        row(modules(), R.id.label, "Lamp").findViewById(R.id.btnOn).performClick();
        idle();

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(main.getString(R.string.bluetooth_error_no_connection), shadowOf(error).getMessage());
        // Nothing reaches the gateway after a failed send.
        assertTrue(Gateway.received().isEmpty());
    }

    /** Releases the row's dim bar at a progress, as a finger does. */
    private void dim(int progress) {
        SeekBar bar = (SeekBar) row(modules(), R.id.label, "Dimmer").findViewById(R.id.dimBar);
        // The page's listener is called directly around setProgress, the same order of calls a
        // finger drag makes.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        idle();
    }

    @Test
    public void theDimBarStoresTheLevelAndSendsOnlyWhenTheStepChanges() {
        add("Lamp", 0, "0", "2");
        add("Dimmer", 2, "6");             // ITL-210: learn code, dimmable
        assertEquals(View.GONE, row(modules(), R.id.label, "Lamp").findViewById(R.id.dimBar).getVisibility());
        assertEquals(View.VISIBLE, row(modules(), R.id.label, "Dimmer").findViewById(R.id.dimBar).getVisibility());
        Gateway.connectApp();
        // The password is read, not set, so the expected commands follow whatever value the first
        // start stored.
        String password = Settings.getInstance(realm).getLearncodePassword();

        dim(80);                           // 0.8 * 15 = 12, sent one-based
        dim(82);                           // still step 12: nothing sent
        // Progress 0 is step 0, sent as "01"; progress 100 is step 15, sent as "16".
        dim(0);
        dim(100);
        // Only three commands arrive, because dim(82) repeated step 12.
        assertEquals(Arrays.asList(password + "+07+13", password + "+07+01", password + "+07+16"), Gateway.received());
        // Progress 100 is stored as a level of 1.0.
        assertEquals(1.0f, realm.where(Module.class).equalTo("label", "Dimmer").findFirst().getDimLevel(), 0.001);
    }

    @Test
    public void deleteGoesAtOnceFromTwoGroupsAndAsksWhenInMore() {
        realm.beginTransaction();
        Group kitchen = Group.createInRealm(realm);
        kitchen.setName("Kitchen");
        Group garden = Group.createInRealm(realm);
        garden.setName("Garden");
        Group.getAllGroup(realm).setActiveGroup(false);
        kitchen.setActiveGroup(true);
        realm.commitTransaction();
        main = mainScreen();
        add("Lamp", 0, "0", "0");
        add("Fan", 0, "0", "1");
        add("Radio", 0, "0", "2");
        realm.beginTransaction();
        // Fan and Radio are now in All, Kitchen and Garden; Lamp stays in two groups.
        Group.attachModule(garden, realm.where(Module.class).equalTo("label", "Fan").findFirst(), realm);
        Group.attachModule(garden, realm.where(Module.class).equalTo("label", "Radio").findFirst(), realm);
        realm.commitTransaction();

        rowMenu(modules(), R.id.label, "Lamp", "Delete");  // All and Kitchen only: gone at once
        assertNull(realm.where(Module.class).equalTo("label", "Lamp").findFirst());

        rowMenu(modules(), R.id.label, "Fan", "Delete");   // also in Garden: only this group
        View ask = Screens.dialog();
        // The dialog defaults to removing the module from this group only.
        assertTrue(((android.widget.RadioButton) ask.findViewById(R.id.selectOnlyThisGroup)).isChecked());
        ask.findViewById(R.id.action_delete).performClick();
        idle();
        // Removed only from Kitchen, Fan keeps its links to All and Garden.
        assertEquals(2, realm.where(Module.class).equalTo("label", "Fan").findFirst().getGroup2Modules().size());

        rowMenu(modules(), R.id.label, "Radio", "Delete");  // all groups
        ask = Screens.dialog();
        // Choosing all groups deletes Radio itself.
        ask.findViewById(R.id.selectAllGroups).performClick();
        ask.findViewById(R.id.action_delete).performClick();
        idle();
        assertNull(realm.where(Module.class).equalTo("label", "Radio").findFirst());
        // Garden keeps only Fan after Radio is deleted.
        assertEquals(1, garden.getGroup2Modules().size());
        // The Kitchen page is now empty.
        assertEquals(Arrays.asList(), rows(modules(), R.id.label));
    }
}
