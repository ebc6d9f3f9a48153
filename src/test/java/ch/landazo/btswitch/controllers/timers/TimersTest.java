/*
 * Drives the timer list and timer details screens, reached from the main drawer, and checks what
 * they show, store and upload. Fixtures are built in the realm through module and timer, with the
 * device table filled by the M01 migration in setUp. Background work runs on a paused executor and
 * moves only inside settle(). Screens started by an intent are built with next(), which first
 * checks the target class; list rows are read as views, or in labels() as Timer items from the
 * adapter. Uploads are the commands starting with "?" in Gateway.received, and tests split them on
 * "+" to check each slot.
 */
package ch.landazo.btswitch.controllers.timers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.doomonafireball.betterpickers.radialtimepicker.RadialPickerLayout;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ch.landazo.btswitch.MainActivity;
import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.device.Device;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.migration.list.M01_InitializeDevices;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.timer.Timer;
import ch.landazo.btswitch.phone.Gateway;
import io.realm.Realm;

/** The timer screens: list, add, edit, delete, reorder, and the upload to the gateway by hand and automatically. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {
    /**
     * Text colors the day, repeat and security marks are compared with: ON for a set mark, OFF for
     * an unset one.
     */
    private static final int ON = 0xFF444444;
    private static final int OFF = 0xFFCCCCCC;
    /**
     * Queued AsyncTask work waits here until settle() runs it.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private Context context;
    private Realm realm;

    @Before
    public void setUp() throws Exception {
        Realm.resetForTests();
        // Sends AsyncTask work to the paused executor before any screen starts.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Gateway.install();
        context = RuntimeEnvironment.getApplication();
        // Fills the device table that module() looks devices up in.
        new M01_InitializeDevices().migrate(context);
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        realm.close();
        background.shutdown();
    }

    /** Runs the background tasks and the main looper until both are idle. */
    private void settle() {
        // Repeats while background tasks ran, since results they post to the main looper may start
        // more work; the final idle delivers the last results.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A module in the "All" group: "A3" is code wheel A/3, a number alone is a learn index. */
    private Module module(String label, String code) {
        realm.beginTransaction();
        Module module = Module.createInRealm(realm, context);
        module.setLabel(label);
        module.setDevice(realm.where(Device.class).equalTo("name", "ITL-3500").findFirst());
        // The first character picks the code type: "A3" gives wheel letter A and number 3, while
        // "16" gives learn index 16. An empty code throws at charAt(0).
        if (Character.isLetter(code.charAt(0))) {
            module.setCodeType(Module.TYPE_CODEWHEEL);
            module.setWheelLetter(code.substring(0, 1));
            module.setWheelNumber(code.substring(1));
        } else {
            module.setCodeType(Module.TYPE_LEARNCODE);
            module.setLearnIndex(code);
        }
        // Every module joins the all group in the same transaction.
        Group.attachModule(Group.getAllGroup(realm), module, realm);
        realm.commitTransaction();
        return module;
    }

    /** A timer switching on at the time (or not at all for a negative hour), off never, days as "1000100". */
    private Timer timer(String label, Module module, int onHour, int onMinute, String days) {
        realm.beginTransaction();
        Timer timer = Timer.createInRealm(realm);
        timer.setLabel(label);
        Timer.attachModule(timer, module);
        // A negative hour means no on switch, and the stored hour is clamped to 0, so timer(...,
        // -1, 0, ...) gives turnsOn false at 0:00.
        timer.setTurnsOn(onHour >= 0);
        timer.setOnHour(Math.max(onHour, 0));
        timer.setOnMinute(onMinute);
        // days must have seven characters, index 0 being Monday and 6 Sunday, as the list and
        // details tests check; "1000100" sets Monday and Friday.
        for (int i = 0; i < 7; i++) {
            Timer.setActiveWeekday(timer, i, days.charAt(i) == '1');
        }
        realm.commitTransaction();
        return timer;
    }

    private void autoSync(boolean on) {
        realm.beginTransaction();
        Settings.getInstance(realm).setAutoSyncTimersEnabled(on);
        realm.commitTransaction();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next started intent, fails if it targets another class, and builds that
        // activity from the same intent so its extras reach it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private TimerListActivity openList() {
        TimerListActivity list = Robolectric.buildActivity(TimerListActivity.class).setup().get();
        // settle runs the list's queued work before any test reads its rows.
        settle();
        return list;
    }

    private static ListView rows(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static int color(View root, int id) {
        return ((TextView) root.findViewById(id)).getCurrentTextColor();
    }

    /** The labels of the list's rows, in the order shown. */
    private static List<String> labels(Activity activity) {
        List<String> labels = new ArrayList<>();
        ListView list = rows(activity);
        for (int i = 0; i < list.getCount(); i++) {
            // Reads Timer items from the adapter, so rows not laid out count too, in the adapter's
            // order.
            labels.add(((Timer) list.getItemAtPosition(i)).getLabel());
        }
        return labels;
    }

    private static String dialogText(Dialog dialog) {
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    /** The commands the gateway received that upload timers. */
    private static List<String> uploads() {
        List<String> uploads = new ArrayList<>();
        for (String command : Gateway.received()) {
            if (command.startsWith("?")) {
                uploads.add(command);
            }
        }
        return uploads;
    }

    /** Sets the open time picker dialog to the time and presses Done. */
    private void pickTime(TimerDetailsActivity details, String tag, int hour, int minute) {
        // The picker is found by the tag it was shown with, onTimePicker or offTimePicker in the
        // details test.
        RadialTimePickerDialog picker = (RadialTimePickerDialog) details.getSupportFragmentManager().findFragmentByTag(tag);
        View view = picker.getView();
        ((RadialPickerLayout) view.findViewById(com.doomonafireball.betterpickers.R.id.time_picker)).setTime(hour, minute);
        // Done is pressed on the picker's own view; settle then lets the chosen time reach the
        // details screen.
        view.findViewById(com.doomonafireball.betterpickers.R.id.done_button).performClick();
        settle();
    }

    /** The row menu of the row (long press), then its entry. */
    private void rowMenu(Activity activity, int row, String entry) {
        // getChildAt counts laid-out rows from the first one shown, so the row must be visible.
        // The long press opens an AlertDialog whose list is searched for the entry's text.
        rows(activity).getChildAt(row).performLongClick();
        settle();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(entry)) {
                // Clicks the entry whose text matches exactly; if none matches, nothing is
                // clicked.
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        settle();
    }

    /**
     * Rows are shown highest position first, so Night, created last, is row 0. A timer without a
     * label shows the no-name text, a module without a label shows its device name, a timer that
     * does not switch on hides its on time, and the weekday and repeat marks use the ON or OFF
     * color.
     */
    @Test
    public void drawerOpensTheListHighestPositionFirstWithEachRowsMarks() {
        Module lamp = module("Lamp", "A3");
        Module fan = module("", "5");
        timer("Wake", lamp, 7, 5, "1000100");
        timer("", fan, -1, 0, "0000000");
        Timer late = timer("Night", lamp, 22, 30, "0000011");
        realm.beginTransaction();
        late.setRepeatEnabled(true);
        realm.commitTransaction();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 3, 3);
        TimerListActivity list = next(main, TimerListActivity.class);
        settle();

        View night = rows(list).getChildAt(0);
        View unnamed = rows(list).getChildAt(1);
        View wake = rows(list).getChildAt(2);
        assertEquals("Night", text(night, R.id.label));
        assertEquals(context.getString(R.string.timer_no_name), text(unnamed, R.id.label));
        assertEquals("Wake", text(wake, R.id.label));
        assertEquals("Lamp", text(night, R.id.module_label));
        assertEquals("ITL-3500", text(unnamed, R.id.module_label));
        // Hours are not padded but minutes are: 7:05 and 22:30.
        assertEquals("22:30", text(night, R.id.on_time));
        assertEquals("7:05", text(wake, R.id.on_time));
        assertEquals(View.INVISIBLE, unnamed.findViewById(R.id.on_time).getVisibility());
        assertEquals(View.INVISIBLE, wake.findViewById(R.id.off_time).getVisibility());
        // Wake's days "1000100" make Monday and Friday ON and Tuesday OFF.
        assertEquals(ON, color(wake, R.id.monday));
        assertEquals(OFF, color(wake, R.id.tuesday));
        assertEquals(ON, color(wake, R.id.friday));
        assertEquals(ON, color(night, R.id.sunday));
        assertEquals(ON, color(night, R.id.repeat));
        assertEquals(OFF, color(wake, R.id.repeat));
        // Security was never set on Night.
        assertEquals(OFF, color(night, R.id.security));
    }

    /**
     * Adding alerts when no module exists, and again at fifteen timers with the count in the text.
     * At fourteen the module picker opens, where the learn index 16 module cannot be chosen and
     * only a toast follows. Choosing Lamp starts the details in add mode with Lamp's id and closes
     * the picker.
     */
    @Test
    public void addAlertsWithoutModulesOrAtFifteenTimersElseThePickerRefusesIndex16() {
        TimerListActivity list = openList();
        list.findViewById(R.id.action_add_timer).performClick();
        assertEquals(context.getString(R.string.alert_add_modules_first), dialogText(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        // Heater has learn index 16; Lamp is created after it and is row 0 in the picker.
        Module heater = module("Heater", "16");
        Module lamp = module("Lamp", "A3");
        for (int i = 0; i < 15; i++) {
            timer("T" + i, lamp, 8, 0, "0000000");
        }
        list.findViewById(R.id.action_add_timer).performClick();
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains("15"));
        ShadowDialog.getLatestDialog().dismiss();

        realm.beginTransaction();
        // Removing one timer brings the count back under fifteen.
        realm.where(Timer.class).findFirst().removeFromRealm();
        realm.commitTransaction();
        list.findViewById(R.id.action_add_timer).performClick();
        settle();
        ModulePickerFragment picker = (ModulePickerFragment) list.getSupportFragmentManager().findFragmentByTag("ModulePickerFragment");
        ListView modules = (ListView) picker.getView().findViewById(android.R.id.list);
        View lampRow = modules.getChildAt(0);
        View heaterRow = modules.getChildAt(1);
        assertEquals("Heater", text(heaterRow, R.id.module_label));
        // The index 16 row hides its select button and shows an overlay.
        assertEquals(View.GONE, heaterRow.findViewById(R.id.select).getVisibility());
        assertEquals(View.VISIBLE, heaterRow.findViewById(R.id.overlay).getVisibility());
        modules.performItemClick(heaterRow, 1, 1);
        assertEquals(context.getString(R.string.timers_cannot_select_16), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        // Lamp is chosen through its select button, not by a row click.
        lampRow.findViewById(R.id.select).performClick();
        settle();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(TimerDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(TimerDetailsActivity.ACTION_ADD, intent.getIntExtra(TimerDetailsActivity.EXTRA_ACTION, 0));
        assertEquals(lamp.getId(), intent.getStringExtra(TimerDetailsActivity.EXTRA_MODULE_ID));
        assertFalse(picker.isAdded());
        assertTrue(heater.getTimers().isEmpty());
    }

    /**
     * Adds a timer for Lamp, switches its module to Fan in the details, sets on and off times,
     * weekdays, repeat and security, and saves; each value is then read back from the stored
     * timer.
     */
    @Test
    public void detailsSaveStoresLabelModuleTimesWeekdaysRepeatAndSecurity() {
        module("Lamp", "A3");
        Module fan = module("Fan", "5");
        TimerListActivity list = openList();
        list.findViewById(R.id.action_add_timer).performClick();
        settle();
        // Row 1 is Lamp, since Fan was created later and is listed first.
        ModulePickerFragment picker = (ModulePickerFragment) list.getSupportFragmentManager().findFragmentByTag("ModulePickerFragment");
        ((ListView) picker.getView().findViewById(android.R.id.list)).getChildAt(1).findViewById(R.id.select).performClick();
        TimerDetailsActivity details = next(list, TimerDetailsActivity.class);
        assertEquals(context.getString(R.string.title_activity_add_timer), details.getSupportActionBar().getTitle().toString());
        assertEquals("Lamp", text(details, R.id.module_label));

        ((EditText) details.findViewById(R.id.label)).setText("Morning");
        details.findViewById(R.id.select).performClick(); // change the module
        settle();
        // The details screen opens its own picker on its own fragment manager; row 0 there is Fan.
        picker = (ModulePickerFragment) details.getSupportFragmentManager().findFragmentByTag("ModulePickerFragment");
        ((ListView) picker.getView().findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.select).performClick();
        settle();
        assertEquals("Fan", text(details, R.id.module_label));
        // Only the on switch is clicked, so the off time picked below is stored while isTurnsOff
        // stays false.
        details.findViewById(R.id.switchOn).performClick();
        details.findViewById(R.id.timeOnBtn).performClick();
        settle();
        pickTime(details, "onTimePicker", 7, 5);
        details.findViewById(R.id.timeOffBtn).performClick();
        settle();
        pickTime(details, "offTimePicker", 22, 15);
        assertEquals("7:05", text(details, R.id.timeOnBtn));
        assertEquals("22:15", text(details, R.id.timeOffBtn));
        // Monday, Friday and Sunday are weekday indexes 0, 4 and 6, giving [1, 0, 0, 0, 1, 0, 1].
        for (int id : new int[] {R.id.monday, R.id.friday, R.id.sunday, R.id.switchRepeat, R.id.switchSecurity}) {
            details.findViewById(id).performClick();
        }
        shadowOf(details).clickMenuItem(R.id.action_save);
        settle();

        // Saving closes the screen.
        assertTrue(details.isFinishing());
        Timer timer = realm.where(Timer.class).findFirst();
        assertEquals("Morning", timer.getLabel());
        assertEquals(fan.getId(), timer.getModule().getId());
        assertEquals(1, fan.getTimers().size());
        assertTrue(timer.isTurnsOn());
        assertFalse(timer.isTurnsOff());
        assertEquals(7, timer.getOnHour());
        assertEquals(5, timer.getOnMinute());
        assertEquals(22, timer.getOffHour());
        assertEquals(15, timer.getOffMinute());
        assertTrue(timer.isRepeatEnabled());
        assertTrue(timer.isSecurityEnabled());
        assertEquals("[1, 0, 0, 0, 1, 0, 1]", java.util.Arrays.toString(timer.getActiveWeekdays()));
        assertTrue(uploads().isEmpty()); // auto-sync is off
    }

    /**
     * A row tap opens the details in edit mode with the values filled in, and saving updates the
     * same timer without adding one. The row menu's edit entry starts the details for that row's
     * timer id, and its delete entry removes the timer from the list and from the module.
     */
    @Test
    public void tapOrRowMenuEditsTheTimerAndRowMenuDeletesIt() {
        Module lamp = module("Lamp", "A3");
        Timer wake = timer("Wake", lamp, 7, 5, "1000000");
        timer("Night", lamp, 22, 0, "0000000");
        TimerListActivity list = openList();

        // Row 1 is Wake, as Night was created later.
        rows(list).performItemClick(rows(list).getChildAt(1), 1, 1);
        TimerDetailsActivity details = next(list, TimerDetailsActivity.class);
        assertEquals(context.getString(R.string.title_activity_edit_timer), details.getSupportActionBar().getTitle().toString());
        assertEquals("Wake", text(details, R.id.label));
        assertEquals("7:05", text(details, R.id.timeOnBtn));
        assertTrue(((CompoundButton) details.findViewById(R.id.monday)).isChecked());
        ((EditText) details.findViewById(R.id.label)).setText("Wake up");
        // Tuesday is weekday index 1, checked after the save.
        details.findViewById(R.id.tuesday).performClick();
        shadowOf(details).clickMenuItem(R.id.action_save);
        // Still two timers: editing adds none.
        assertEquals(2, realm.where(Timer.class).count());
        assertEquals("Wake up", wake.getLabel());
        assertTrue(Timer.getActiveWeekday(wake, 1));

        rowMenu(list, 0, context.getString(R.string.action_edit_ic));
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(TimerDetailsActivity.ACTION_EDIT, edit.getIntExtra(TimerDetailsActivity.EXTRA_ACTION, 0));
        assertEquals(realm.where(Timer.class).equalTo("label", "Night").findFirst().getId(),
                edit.getStringExtra(TimerDetailsActivity.EXTRA_TIMER_ID));

        // Deletes Night, which is row 0.
        rowMenu(list, 0, context.getString(R.string.action_delete_ic));
        assertEquals(List.of("Wake up"), labels(list));
        assertEquals(1, lamp.getTimers().size());
        assertTrue(uploads().isEmpty()); // auto-sync is off
    }

    /**
     * Timers created D, C, B, A are shown A, B, C, D. drop(0, 2) moves A below C, giving B, C, A,
     * D, and drop(3, 0) brings D to the top, giving D, B, C, A. Sorting the stored position
     * descending puts D first, so the shown order is the stored one.
     */
    @Test
    public void dragMovesTheRowOverSeveralPlacesBothWays() {
        Module lamp = module("Lamp", "A3");
        for (String label : new String[] {"D", "C", "B", "A"}) {
            timer(label, lamp, 8, 0, "0000000");
        }
        TimerListActivity list = openList();
        // The drop listener is read from the list's field so drops can be made without a touch
        // gesture.
        DragSortListView.DropListener drop = ReflectionHelpers.getField(rows(list), "mDropListener");

        drop.drop(0, 2);
        settle();
        assertEquals(List.of("B", "C", "A", "D"), labels(list));
        drop.drop(3, 0);
        settle();
        assertEquals(List.of("D", "B", "C", "A"), labels(list));
        assertEquals("D", realm.where(Timer.class).findAllSorted("position", false).first().getLabel());
    }

    /**
     * Sync without a connection shows the no-connection dialog. With one, a single upload holds
     * the password, a three-character part and fifteen slots, the first two for Wake and Fan and
     * the rest empty. A timer on a learn index 16 module stops the upload with a toast, and an
     * upload that fails after the screen is left adds no dialog.
     */
    @Test
    public void syncUploadsTheFifteenSlotsOrShowsTheErrorDialog() {
        Module lamp = module("Lamp", "A3");
        Module fan = module("Fan", "5");
        Timer wake = timer("Wake", lamp, 7, 30, "1111100");
        Timer fanTimer = timer("Fan", fan, 7, 5, "1000100");
        realm.beginTransaction();
        wake.setTurnsOff(true);
        wake.setOffHour(22);
        wake.setOffMinute(15);
        wake.setRepeatEnabled(true);
        fanTimer.setSecurityEnabled(true);
        realm.commitTransaction();
        TimerListActivity list = openList();

        list.findViewById(R.id.action_sync_timers).performClick();
        settle();
        assertEquals(context.getString(R.string.bluetooth_error_no_connection), dialogText(ShadowDialog.getLatestDialog()));
        assertTrue(uploads().isEmpty());

        Gateway.connectApp();
        list.findViewById(R.id.action_sync_timers).performClick();
        settle();
        assertEquals(1, uploads().size());
        // The -1 limit keeps trailing empty parts, so an extra trailing "+" would show up in the
        // count of 17.
        String[] parts = uploads().get(0).split("\\+", -1);
        assertEquals("?AAAA0", parts[0]);
        assertEquals(3, parts[1].length()); // day, hour, minute
        assertEquals(17, parts.length);
        assertEquals("A03HeWPD8", parts[2]);
        assertEquals("05*HF**FE", parts[3]);
        for (int i = 4; i < 17; i++) {
            assertEquals("*********", parts[i]);
        }
        assertEquals(context.getString(R.string.timers_synchronized), ShadowToast.getTextOfLatestToast());

        // With index 16 the sync only toasts and uploads nothing, so the count stays at one.
        realm.beginTransaction();
        fan.setLearnIndex("16");
        realm.commitTransaction();
        list.findViewById(R.id.action_sync_timers).performClick();
        settle();
        assertEquals(context.getString(R.string.timer_has_16_module), ShadowToast.getTextOfLatestToast());
        assertEquals(1, uploads().size());

        // the screen is left before a failing upload ends: no dialog on the closed screen
        realm.beginTransaction();
        fan.setLearnIndex("5");
        realm.commitTransaction();
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Sync, leaving the screen and powering the gateway off all happen before settle, so the
        // queued upload runs only after the screen is gone and the gateway is off.
        list.findViewById(R.id.action_sync_timers).performClick();
        list.onBackPressed();
        Gateway.power(false);
        settle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /**
     * With auto-sync on and a connection, saving an edited timer and deleting one each upload once
     * without pressing sync. With auto-sync off, saving a timer uploads nothing more.
     */
    @Test
    public void withAutoSyncSavingAndDeletingUploadByThemselves() {
        Module lamp = module("Lamp", "A3");
        timer("Wake", lamp, 7, 30, "0000000");
        autoSync(true);
        Gateway.connectApp();
        TimerListActivity list = openList();

        rows(list).performItemClick(rows(list).getChildAt(0), 0, 0);
        TimerDetailsActivity details = next(list, TimerDetailsActivity.class);
        details.findViewById(R.id.switchRepeat).performClick();
        shadowOf(details).clickMenuItem(R.id.action_save);
        settle();
        // Saving uploads once by itself.
        assertEquals(1, uploads().size());
        assertTrue(uploads().get(0).contains("+A03He**CA+"));

        rowMenu(list, 0, context.getString(R.string.action_delete_ic));
        // Deleting uploads again by itself, making two.
        assertEquals(2, uploads().size());
        assertFalse(uploads().get(1).contains("A03"));

        autoSync(false);
        timer("Night", lamp, 22, 0, "0000000");
        // Row 0 is the newly added Night.
        rows(list).performItemClick(rows(list).getChildAt(0), 0, 0);
        shadowOf(next(list, TimerDetailsActivity.class)).clickMenuItem(R.id.action_save);
        settle();
        // Still two: nothing is uploaded with auto-sync off.
        assertEquals(2, uploads().size());
    }
}
