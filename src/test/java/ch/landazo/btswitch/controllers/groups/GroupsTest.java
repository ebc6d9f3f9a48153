/*
 * Robolectric tests of the groups page on the main screen, using the shared Screens helpers.
 * groupsPage builds a fresh main screen, stores the given modules attached to the All group and
 * swipes to page 0. add, tap and nameDialog then act through the add button, the name dialog and
 * list rows. Asserts read Group and Module records from Realm and texts from the list rows. Groups
 * stored earlier in a test are kept when groupsPage is called again, because each call builds a
 * new screen over the same Realm data.
 */
package ch.landazo.btswitch.controllers.groups;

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

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ch.landazo.btswitch.MainActivity;
import ch.landazo.btswitch.R;
import ch.landazo.btswitch.controllers.modules.ModuleListFragment;
import ch.landazo.btswitch.controllers.modules.Screens;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.module.Module;
import io.realm.Realm;

/** The groups page: add, rename, list, make active, choose modules, reorder, image, delete. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * Replaced by each groupsPage call and by each Screens.recreate(), so later lookups act on the
     * newest screen.
     */
    private MainActivity main;
    /**
     * Opened in setUp and shared by the helpers and asserts for reads and transactions.
     */
    private Realm realm;

    @Before
    public void setUp() {
        Realm.resetForTests();
        Screens.start();
        realm = Realm.getDefaultInstance();
    }

    /** The main screen, swiped to the groups page, after the modules were stored. */
    private void groupsPage(String... modules) {
        main = mainScreen();
        realm.beginTransaction();
        for (String label : modules) {
            // All modules are written in one transaction. Each is given the first stored Device
            // and attached to the All group.
            Module module = Module.createInRealm(realm, main);
            module.setLabel(label);
            module.setDevice(realm.where(ch.landazo.btswitch.models.device.Device.class).findFirst());
            Group.attachModule(Group.getAllGroup(realm), module, realm);
        }
        realm.commitTransaction();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        idle();
    }

    private AbsListView groups() {
        return list(page(main, GroupListFragment.class));
    }

    private View allRow() {
        return page(main, GroupListFragment.class).getView().findViewById(R.id.allGroup);
    }

    /** Types the name into the open name dialog and presses Save; returns the dialog's view. */
    private View nameDialog(String name) {
        // The dialog is found by tag "GroupNameEditFragment". A blank name leaves it open, so the
        // returned view lets a caller check it.
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("GroupNameEditFragment");
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.name)).setText(name);
        view.findViewById(R.id.action_save).performClick();
        idle();
        return view;
    }

    private void add(String name) {
        main.getSupportActionBar().getCustomView().findViewById(R.id.action_add_group).performClick();
        idle();
        nameDialog(name);
    }

    private void tap(String name) {
        View row = row(groups(), R.id.name, name);
        // The position comes from the row view itself rather than from a fixed index, so the tap
        // follows whatever order the list has.
        groups().performItemClick(row, groups().getPositionForView(row), 0);
        idle();
    }

    private Group group(String name) {
        // Returns null when no group has that name; the delete test relies on this.
        return realm.where(Group.class).equalTo("name", name).findFirst();
    }

    @Test
    public void addThreeGroupsNewestFirstAndABlankNameIsNotSaved() {
        groupsPage();
        assertEquals(View.VISIBLE, main.getSupportActionBar().getCustomView().findViewById(R.id.action_add_group).getVisibility());
        main.getSupportActionBar().getCustomView().findViewById(R.id.action_add_group).performClick();
        idle();
        // A name of only spaces is not saved, and the dialog stays visible. The following
        // "Kitchen" closes it.
        nameDialog("   ");
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("GroupNameEditFragment").isVisible());
        nameDialog("Kitchen");
        assertNull(main.getSupportFragmentManager().findFragmentByTag("GroupNameEditFragment"));
        add("Garden");
        add("Cellar");

        assertEquals(Arrays.asList("Cellar", "Garden", "Kitchen"), rows(groups(), R.id.name));
        // Four records: the three added groups plus the All group, which is not a row of the list.
        assertEquals(4, realm.where(Group.class).findAll().size());
    }

    @Test
    public void renameFromTheRowMenuFillsTheDialogWithTheName() {
        groupsPage();
        add("Kitchen");
        add("Garden");
        rowMenu(groups(), R.id.name, "Garden", "Rename");
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("GroupNameEditFragment");
        assertEquals("Garden", ((EditText) dialog.getView().findViewById(R.id.name)).getText().toString());
        nameDialog("Yard");

        // "Yard" keeps Garden's top place in the list; three records are two groups plus All.
        assertEquals(Arrays.asList("Yard", "Kitchen"), rows(groups(), R.id.name));
        assertEquals(3, realm.where(Group.class).findAll().size());
    }

    @Test
    public void theAllRowShowsTheModuleCountOrTheNoModulesText() {
        groupsPage();
        add("Kitchen");
        // The All row is a separate view (allGroup), outside the list. With no modules, it and
        // Kitchen both show the group_no_modules text.
        assertEquals("All", ((TextView) allRow().findViewById(R.id.name)).getText());
        assertEquals(main.getString(R.string.group_no_modules), ((TextView) allRow().findViewById(R.id.count)).getText());
        assertEquals(main.getString(R.string.group_no_modules),
                ((TextView) row(groups(), R.id.name, "Kitchen").findViewById(R.id.count)).getText());

        // A new screen over the same data: Kitchen is still stored, and two modules are added to
        // All, so its count reads "2".
        groupsPage("Lamp", "Fan");
        assertEquals("2", ((TextView) allRow().findViewById(R.id.count)).getText());
    }

    @Test
    public void tapAGroupMakesItActiveAndShowsItsModules() {
        groupsPage("Lamp", "Fan");
        add("Kitchen");
        realm.beginTransaction();
        // Fan is attached to Kitchen as well as to All; Lamp stays only in All.
        Group.attachModule(group("Kitchen"), realm.where(Module.class).equalTo("label", "Fan").findFirst(), realm);
        realm.commitTransaction();

        // Tapping a group moves the pager to page 1, makes Kitchen the active group instead of
        // All, and the modules page shows its name and only its modules.
        tap("Kitchen");
        idle();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(group("Kitchen").isActiveGroup());
        assertFalse(Group.getAllGroup(realm).isActiveGroup());
        ModuleListFragment modules = page(main, ModuleListFragment.class);
        assertEquals("Kitchen", ((TextView) modules.getView().findViewById(R.id.groupName)).getText());
        assertEquals(Arrays.asList("Fan"), rows(list(modules), R.id.label));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        idle();
        // Clicking the All row makes All active again, and the modules page lists both modules,
        // Fan then Lamp.
        allRow().performClick();
        idle();
        assertEquals(Arrays.asList("Fan", "Lamp"), rows(list(modules), R.id.label));
    }

    @Test
    public void chooseModulesIsOfferedWhenModulesExistAndEachTapAddsOrRemoves() {
        groupsPage();
        add("Kitchen");
        // With no modules stored, Kitchen's row menu does not offer "Select modules".
        assertFalse(rowMenu(groups(), R.id.name, "Kitchen", "").contains("Select modules"));

        groupsPage("Lamp", "Fan");
        rowMenu(groups(), R.id.name, "Kitchen", "Select modules");
        View dialog = main.getSupportFragmentManager().findFragmentByTag("GroupSelectModules").getView();
        AbsListView choices = (AbsListView) dialog.findViewById(android.R.id.list);
        View lamp = row(choices, R.id.label, "Lamp");
        assertFalse(((CheckBox) lamp.findViewById(R.id.checkbox)).isChecked());
        // Each tap toggles the checkbox and the attachment in Realm at once, before OK is pressed.
        // Fan is tapped twice and ends detached, leaving one module.
        choices.performItemClick(lamp, choices.getPositionForView(lamp), 0);
        assertTrue(((CheckBox) lamp.findViewById(R.id.checkbox)).isChecked());
        assertTrue(Group.isModuleAttached(group("Kitchen"), realm.where(Module.class).equalTo("label", "Lamp").findFirst()));
        View fan = row(choices, R.id.label, "Fan");
        choices.performItemClick(fan, choices.getPositionForView(fan), 0);
        choices.performItemClick(fan, choices.getPositionForView(fan), 0);
        assertFalse(((CheckBox) fan.findViewById(R.id.checkbox)).isChecked());
        assertEquals(1, group("Kitchen").getGroup2Modules().size());
        // OK closes the dialog, and Kitchen's row count then reads "1".
        dialog.findViewById(R.id.action_ok).performClick();
        idle();
        assertEquals("1", ((TextView) row(groups(), R.id.name, "Kitchen").findViewById(R.id.count)).getText());
    }

    @Test
    public void dragReordersTheGroupsAndTheOrderStays() {
        groupsPage();
        add("Kitchen");
        add("Garden");
        add("Cellar");
        // Newest first, so row 0 is Cellar. Dragging it to position 2 gives Garden, Kitchen,
        // Cellar. A fresh screen shows the same order, so the order is stored.
        Screens.drag(groups(), 0, 2);
        assertEquals(Arrays.asList("Garden", "Kitchen", "Cellar"), rows(groups(), R.id.name));

        groupsPage();
        assertEquals(Arrays.asList("Garden", "Kitchen", "Cellar"), rows(groups(), R.id.name));
    }

    @Test
    public void setAndRemoveTheGroupImage() throws Exception {
        groupsPage();
        add("Kitchen");
        // Without an image, the image view is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, row(groups(), R.id.name, "Kitchen").findViewById(R.id.image).getVisibility());
        rowMenu(groups(), R.id.name, "Kitchen", "Set image");
        Screens.pickImage(main);

        assertNotNull(group("Kitchen").getImage());
        assertEquals(View.VISIBLE, row(groups(), R.id.name, "Kitchen").findViewById(R.id.image).getVisibility());
        rowMenu(groups(), R.id.name, "Kitchen", "Remove image");
        assertNull(group("Kitchen").getImage());
        assertEquals(View.INVISIBLE, row(groups(), R.id.name, "Kitchen").findViewById(R.id.image).getVisibility());

        // the phone turns while the pick is open: the rebuilt screen still sets the image
        rowMenu(groups(), R.id.name, "Kitchen", "Set image");
        // The pending pick intent is taken before the screen is rebuilt, and the answer goes to
        // the new activity.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        main = Screens.recreate();
        Screens.pickImage(pick, main);
        assertNotNull(group("Kitchen").getImage());
        // The group is deleted while a screen exists, then the screen is rebuilt. This part passes
        // if the rebuild completes without an error.
        realm.beginTransaction();
        Group.removeFromRealm(group("Kitchen"), realm);  // deleted elsewhere, as a restore does
        realm.commitTransaction();
        main = Screens.recreate();  // the image's group is gone: nothing of it is kept
    }

    @Test
    public void deleteEmptyAtOnceElseAskAndTheActiveGroupsEndMakesAllActive() {
        groupsPage("Lamp", "Fan");
        add("Kitchen");
        add("Garden");
        add("Cellar");
        realm.beginTransaction();
        Module lamp = realm.where(Module.class).equalTo("label", "Lamp").findFirst();
        Group.attachModule(group("Garden"), lamp, realm);
        Group.attachModule(group("Cellar"), realm.where(Module.class).equalTo("label", "Fan").findFirst(), realm);
        realm.commitTransaction();
        // Makes Garden active; the tap moves to the modules page, so the pager is set back to page
        // 0.
        tap("Garden");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        idle();

        // Kitchen has no modules, so Delete removes it at once, with no dialog.
        rowMenu(groups(), R.id.name, "Kitchen", "Delete");
        assertNull(group("Kitchen"));

        // Garden has Lamp, so a dialog asks first. Deleting keeps Lamp. Garden was the active
        // group, so All becomes active and the modules page shows "All".
        rowMenu(groups(), R.id.name, "Garden", "Delete");  // keeps its modules (the default)
        View ask = Screens.dialog();
        ask.findViewById(R.id.action_delete).performClick();
        idle();
        assertNull(group("Garden"));
        assertTrue(lamp.isValid());
        assertTrue(Group.getAllGroup(realm).isActiveGroup());
        ModuleListFragment modules = page(main, ModuleListFragment.class);
        assertEquals("All", ((TextView) modules.getView().findViewById(R.id.groupName)).getText());

        rowMenu(groups(), R.id.name, "Cellar", "Delete");  // its modules go too
        ask = Screens.dialog();
        // With selectDeleteModules checked, Fan is deleted from Realm along with Cellar. Only Lamp
        // is left in the modules list, and the groups list is empty since All is not a list row.
        ask.findViewById(R.id.selectDeleteModules).performClick();
        ask.findViewById(R.id.action_delete).performClick();
        idle();
        assertNull(realm.where(Module.class).equalTo("label", "Fan").findFirst());
        assertEquals(Arrays.asList("Lamp"), rows(list(modules), R.id.label));
        assertEquals(Arrays.asList(), rows(groups(), R.id.name));
    }
}
