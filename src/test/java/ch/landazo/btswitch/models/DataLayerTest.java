/*
 * Exercises the persistence models against a real Realm store under Robolectric, through the
 * static helpers on Module, Group, Scenario, Timer, Image and Backup. Each test builds its objects
 * inside explicit transactions, commits them, and then checks lookups, cascading deletes, gateway
 * command strings, failed image loads or a JSON backup round trip. setUp gives every test a
 * freshly reset default Realm holding the device catalogue, and tearDown closes it. The module()
 * helper writes to the realm, so it may only be called while a transaction is open.
 */
package ch.landazo.btswitch.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ch.landazo.btswitch.models.device.Device;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.groups.Group2Module;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.json.Backup;
import ch.landazo.btswitch.models.migration.list.M01_InitializeDevices;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.scenarios.Preset;
import ch.landazo.btswitch.models.scenarios.Scenario;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.timer.Timer;
import ch.landazo.btswitch.models.timer.Weekday;
import ch.landazo.btswitch.services.bt.Command;
import io.realm.Realm;
import io.realm.RealmResults;

/** The data layer through the models' own static methods, as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * The application context, which migrations, module creation and the backup restore need.
     */
    private Context context;
    /**
     * The one Realm instance each test writes through. tearDown closes whatever this field holds,
     * so a test that reopens the store must assign the new instance back to it.
     */
    private Realm realm;

    @Before
    public void setUp() throws Exception {
        Realm.resetForTests();
        context = RuntimeEnvironment.getApplication();
        // Fills the device catalogue that module() looks devices up in by name. Without it,
        // findFirst would find no device and every module would be left without one.
        new M01_InitializeDevices().migrate(context);
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        realm.close();
    }

    /**
     * Creates a module tied to the same catalogue device every time. For a codewheel type the
     * first character of the code becomes the wheel letter and the rest the wheel number, so "A3"
     * gives letter "A" and number "3". For any other type the whole string is stored as the learn
     * index, e.g. "7".
     */
    private Module module(String label, int codeType, String code) {
        Module m = Module.createInRealm(realm, context);
        m.setLabel(label);
        m.setCodeType(codeType);
        if (codeType == Module.TYPE_CODEWHEEL) {
            m.setWheelLetter(code.substring(0, 1));
            m.setWheelNumber(code.substring(1));
        } else {
            m.setLearnIndex(code);
        }
        m.setDevice(realm.where(Device.class).equalTo("name", "ITL-210").findFirst());
        return m;
    }

    @Test
    public void createAndFindModelsByIdAndLinkPath() {
        realm.beginTransaction();
        Module lamp = module("Lamp", Module.TYPE_CODEWHEEL, "A3");
        Module fan = module("Fan", Module.TYPE_LEARNCODE, "7");
        Group kitchen = Group.createInRealm(realm);
        kitchen.setName("Kitchen");
        Group.attachModule(kitchen, lamp, realm);
        Group.attachModule(kitchen, fan, realm);
        Scenario evening = Scenario.createInRealm(realm);
        Scenario.addPreset(evening, lamp, realm).setAction(1);
        Timer timer = Timer.createInRealm(realm);
        Timer.attachModule(timer, fan);
        realm.commitTransaction();

        assertEquals("Lamp", Module.getById(lamp.getId(), realm).getLabel());
        assertEquals("Kitchen", Group.getById(kitchen.getId(), realm).getName());
        assertEquals(1, Scenario.getById(evening.getId(), realm).getPresets().size());
        assertEquals("Fan", Timer.getById(timer.getId(), realm).getModule().getLabel());
        // The group returned by getAllGroup counts as active even though nothing in this test
        // selected it.
        assertTrue(Group.getAllGroup(realm).isActiveGroup());

        // The second argument false sorts by position descending. Fan comes before Lamp even
        // though Lamp was attached first, so later attachments must get higher positions.
        RealmResults<Group2Module> inKitchen = realm.where(Group2Module.class)
                .equalTo("group.id", kitchen.getId()).findAllSorted("position", false);
        assertEquals(2, inKitchen.size());
        assertEquals("Fan", inKitchen.get(0).getModule().getLabel());
        assertEquals("Lamp", inKitchen.get(1).getModule().getLabel());
        assertEquals(1, realm.where(Preset.class).equalTo("scenario.id", evening.getId()).count());

        // the list stays live: a module attached later shows up at the top
        realm.beginTransaction();
        Group.attachModule(kitchen, module("Radio", Module.TYPE_CODEWHEEL, "B1"), realm);
        realm.commitTransaction();
        assertEquals(3, inKitchen.size());
        assertEquals("Radio", inKitchen.get(0).getModule().getLabel());
    }

    @Test
    public void deletingAModuleRemovesItsTimersGroupLinksAndPresets() {
        realm.beginTransaction();
        Module lamp = module("Lamp", Module.TYPE_CODEWHEEL, "A3");
        Module fan = module("Fan", Module.TYPE_CODEWHEEL, "A4");
        Group group = Group.createInRealm(realm);
        Group.attachModule(group, lamp, realm);
        Group.attachModule(group, fan, realm);
        Scenario scenario = Scenario.createInRealm(realm);
        Scenario.addPreset(scenario, lamp, realm);
        Scenario.addPreset(scenario, fan, realm);
        Timer.attachModule(Timer.createInRealm(realm), lamp);
        realm.commitTransaction();

        // The id is read before the delete, because a removed Realm object can no longer be read.
        String lampId = lamp.getId();
        realm.beginTransaction();
        Module.removeFromRealm(lamp);
        realm.commitTransaction();

        // The module itself and everything that pointed only at it are gone. The fan's group link
        // and preset stay, so the cascade is limited to the deleted module.
        assertFalse(lamp.isValid());
        assertEquals(0, realm.where(Timer.class).count());
        assertEquals(1, group.getGroup2Modules().size());
        assertEquals("Fan", group.getGroup2Modules().get(0).getModule().getLabel());
        assertEquals(1, scenario.getPresets().size());
        assertEquals(1, realm.where(Group2Module.class).count());
        assertNull(Module.getById(lampId, realm));
    }

    @Test
    public void gatewayCommandsFromStoredData() {
        realm.beginTransaction();
        Module wheel = module("Lamp", Module.TYPE_CODEWHEEL, "A3");
        Module learn = module("Fan", Module.TYPE_LEARNCODE, "7");
        learn.setDimLevel(0.4f);
        Scenario scenario = Scenario.createInRealm(realm);
        Scenario.addPreset(scenario, wheel, realm).setAction(1);
        Preset dim = Scenario.addPreset(scenario, learn, realm);
        dim.setAction(3);
        dim.setDimLevel(1f);
        Timer timer = Timer.createInRealm(realm);
        Timer.attachModule(timer, learn);
        timer.setTurnsOn(true);
        timer.setOnHour(7);
        timer.setOnMinute(30);
        timer.setRepeatEnabled(true);
        Timer.setActiveWeekday(timer, Weekday.MONDAY, true);
        realm.commitTransaction();
        // The password is read back from the settings singleton, and every expected string is
        // built from it, so the assertions hold whatever value the store starts with.
        String password = Settings.getInstance(realm).getLearncodePassword();

        // Wheel commands pad the wheel number to two digits, so "A3" is sent as "A03".
        assertEquals("A03+ON", Command.commandOn(wheel, password));
        assertEquals("A03+OFF", Command.commandOff(wheel, password));
        assertEquals(password + "+07+ON", Command.commandOn(learn, password));
        assertEquals(password + "+07+07", Command.commandDim(learn, password, learn.getDimLevel()));
        // highest position first
        String[] commands = Command.commandsFromScenario(scenario, password);
        assertEquals(2, commands.length);
        // Within the scenario the fan's dim preset uses the preset's own level (1f). Its command
        // therefore differs from the plain commandDim above, which used the module's 0.4.
        assertEquals(password + "+07+16", commands[0]);
        assertEquals("A03+ON", commands[1]);

        // The clock is passed in rather than read from the system, with Monday as the first
        // weekday, so the time slot of the upload is the same on every run.
        Calendar monday = Calendar.getInstance();
        monday.setFirstDayOfWeek(Calendar.MONDAY);
        monday.set(2026, Calendar.DECEMBER, 7, 10, 4);
        String upload = Command.commandSetTimers(password, Timer.getAll(realm), monday);
        // split takes a regular expression, so the plus sign has to be escaped.
        String[] slots = upload.split("\\+");
        assertEquals("?" + password, slots[0]);
        assertEquals("AKF", slots[1]); // Monday, 10:05
        assertEquals("07*He**DA", slots[2]); // index 07 no dim, on 07:30, off disabled, repeat + Monday
        // The upload holds one password slot, one time slot and then exactly TIMER_MAX_COUNT timer
        // slots. Only one timer exists here, so the slot after it must be the all-asterisk
        // placeholder.
        assertEquals(2 + Command.TIMER_MAX_COUNT, slots.length);
        assertEquals("*********", slots[3]);
    }

    @Test
    public void aNewPresetHasItsOwnIdAndDimsToHalfLevel() {
        realm.beginTransaction();
        Scenario scenario = Scenario.createInRealm(realm);
        Preset lamp = Scenario.addPreset(scenario, module("Lamp", Module.TYPE_CODEWHEEL, "A3"), realm);
        Preset fan = Scenario.addPreset(scenario, module("Fan", Module.TYPE_LEARNCODE, "7"), realm);
        // The action is set to dim but no dim level is given, so the command below carries the
        // level a new preset starts with.
        fan.setAction(Preset.ACTION_DIM);
        realm.commitTransaction();
        String password = Settings.getInstance(realm).getLearncodePassword();

        // Preset ids are generated when a preset is added: both are non-empty and they differ from
        // each other.
        assertFalse(lamp.getId().isEmpty());
        assertNotEquals(lamp.getId(), fan.getId());
        assertEquals(password + "+07+09", Command.commandsFromScenario(scenario, password)[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a phone does: no picture gives null
    public void aFileThatIsNoPictureKeepsTheOldPictureAndMakesNoNewImage() throws Exception {
        // An 8×8 all-red bitmap serves as the valid picture whose stored file must survive the
        // failed replacement.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        realm.beginTransaction();
        Image image = Image.createFromBitmap(realm, red, true, Image.Type.TypeGroup);
        realm.commitTransaction();
        File notAPicture = new File(context.getCacheDir(), "cropped.png");
        try (FileWriter writer = new FileWriter(notAPicture)) {
            writer.write("no picture");
        }

        // Replacing the image with a file that is not a picture must throw. Afterwards the stored
        // file must still decode to red at pixel (0,0), so the old picture is not overwritten.
        assertThrows(RuntimeException.class,
                () -> Image.replaceBitmapFromPath(image, notAPicture.getPath(), true, Image.Type.TypeGroup));
        assertEquals(Color.RED, BitmapFactory.decodeFile(image.getFile().getPath()).getPixel(0, 0));

        // The image count is taken first. The transaction is still committed after the expected
        // exception, and the count must not have grown, so a failed createFromPath leaves no Image
        // row behind.
        long images = realm.where(Image.class).count();
        realm.beginTransaction();
        assertThrows(RuntimeException.class,
                () -> Image.createFromPath(realm, notAPicture.getPath(), true, Image.Type.TypeGroup));
        realm.commitTransaction();
        assertEquals(images, realm.where(Image.class).count());
    }

    @Test
    public void backupRestoresIntoAnEmptyStore() throws Exception {
        realm.beginTransaction();
        Module lamp = module("Lamp", Module.TYPE_CODEWHEEL, "A3");
        Group group = Group.createInRealm(realm);
        group.setName("Kitchen");
        Group.attachModule(group, lamp, realm);
        // The lamp is linked to both the custom group and the all group. The restore must then
        // bring back exactly one link in the all group, as checked further down.
        Group.attachModule(Group.getAllGroup(realm), lamp, realm);
        Scenario scenario = Scenario.createInRealm(realm);
        scenario.setName("Evening");
        Scenario.addPreset(scenario, lamp, realm).setAction(2);
        Timer timer = Timer.createInRealm(realm);
        timer.setLabel("Wake");
        Timer.attachModule(timer, lamp);
        Settings.getInstance(realm).setLearncodePassword("BCDE3");
        realm.commitTransaction();
        // The JSON is taken while the realm is still open, and it is the only thing carried over
        // to the new store.
        String json = Backup.toJson(realm);
        realm.close();

        // Resetting and running the catalogue migration again gives a store with devices but no
        // modules, which the next assertion confirms.
        Realm.resetForTests();
        new M01_InitializeDevices().migrate(context);
        realm = Realm.getDefaultInstance();
        assertEquals(0, realm.where(Module.class).count());

        // The restore transaction has to be driven in this order: begin, then restore, then
        // commit.
        Backup.fromJson(json).newRestoreTransaction(realm, context).begin().restore().commit();

        Module restored = realm.where(Module.class).findFirst();
        assertEquals("Lamp", restored.getLabel());
        // getCodeString joins the restored wheel letter and number back into the form the module
        // was created with.
        assertEquals("A3", Module.getCodeString(restored));
        // The device link survives the restore and points at the catalogue entry of the new store.
        assertEquals("ITL-210", restored.getDevice().getName());
        Group kitchen = realm.where(Group.class).equalTo("name", "Kitchen").findFirst();
        assertNotNull(kitchen);
        assertEquals("Lamp", kitchen.getGroup2Modules().get(0).getModule().getLabel());
        // The all group holds one link after the restore, so restoring does not add a second link
        // for the lamp.
        assertEquals(1, Group.getAllGroup(realm).getGroup2Modules().size());
        Scenario evening = realm.where(Scenario.class).findFirst();
        assertEquals("Evening", evening.getName());
        assertEquals(2, evening.getPresets().get(0).getAction());
        assertEquals("Wake", realm.where(Timer.class).findFirst().getLabel());
        // the backup holds the four letters of the password
        assertEquals("BCDE", Settings.getInstance(realm).getLearncodePassword().substring(0, 4));
    }
}
