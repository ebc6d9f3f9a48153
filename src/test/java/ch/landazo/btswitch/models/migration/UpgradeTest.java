/*
 * Runs upgrade paths from older installs end to end under Robolectric. Each test fakes a prior
 * state: a pre-Realm SQLite database at the legacy path, a Realm store written at an older schema
 * through raw tables, or a migration version written into the files folder. It then starts the
 * splash screen as the launcher would and checks which screen opens next and what the store holds
 * afterwards. setUp resets Realm and rebuilds SchemaModule's static configuration for this test's
 * folder. tearDown restores the Environment data directory, which oldDatabase redirects. table()
 * and row() take alternating name/value arguments and are called from the callbacks passed to
 * Realm.migrateRealm.
 */
package ch.landazo.btswitch.models.migration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import ch.landazo.btswitch.MainActivity;
import ch.landazo.btswitch.MyApp;
import ch.landazo.btswitch.R;
import ch.landazo.btswitch.SplashActivity;
import ch.landazo.btswitch.addons.widgets.ScenarioWidgetProvider;
import ch.landazo.btswitch.addons.widgets.SwitchWidgetProvider;
import ch.landazo.btswitch.controllers.timers.TimerListActivity;
import ch.landazo.btswitch.controllers.walkthrough.WalkthroughActivity;
import ch.landazo.btswitch.models.SchemaModule;
import ch.landazo.btswitch.models.device.Device;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.groups.Group2Module;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.migration.deprecated.BackupModule;
import ch.landazo.btswitch.models.migration.deprecated.BackupSettings;
import ch.landazo.btswitch.models.migration.deprecated.BackupTimer;
import ch.landazo.btswitch.models.migration.list.M01_InitializeDevices;
import ch.landazo.btswitch.models.migration.list.M03_FixITL3500Image;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.timer.Timer;
import ch.landazo.btswitch.models.widgets.Widget;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.internal.ColumnType;
import io.realm.internal.Row;
import io.realm.internal.Table;

import static io.realm.internal.ColumnType.BINARY;
import static io.realm.internal.ColumnType.BOOLEAN;
import static io.realm.internal.ColumnType.FLOAT;
import static io.realm.internal.ColumnType.INTEGER;
import static io.realm.internal.ColumnType.STRING;

/** Upgrades from older installs: the SQLite import, the Realm schema migration, the notices after it. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * The application context, which supplies this test's files folder and the package name for
     * the legacy database path.
     */
    private Context context;
    /**
     * The data directory as it was before the test. oldDatabase overwrites the static field behind
     * it, and tearDown puts this value back.
     */
    private File dataDirectory;

    @Before
    public void setUp() {
        Realm.resetForTests();
        context = RuntimeEnvironment.getApplication();
        dataDirectory = Environment.getDataDirectory();
        // built once per process; here each test has its own files folder, where M06/M07 migrate
        ReflectionHelpers.setStaticField(SchemaModule.class, "mRealmConfiguration", null);
        SchemaModule.initalize(context);
    }

    @After
    public void tearDown() {
        // DIR_ANDROID_DATA is a process-wide static field. Without this reset, later tests would
        // keep looking in the previous test's fake partition.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dataDirectory);
    }

    /** The splash as the launcher starts it, until it opens the next screen. */
    private static Intent launch() throws InterruptedException {
        // setup() drives the splash through create, start and resume, the same lifecycle the
        // launcher triggers.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The next screen may only be started by later main-looper tasks, so each round idles the
        // looper, checks for a started activity and sleeps 20 ms. The 500 rounds cap the sleeping
        // at about 10 s. After that null is returned, and a caller that goes on to getComponent()
        // fails with a NullPointerException.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** An install that had run the migrations up to the given version. */
    private void installedAt(int migrationVersion) throws Exception {
        // Writes the given version as plain text into migrations.txt in the files folder, marking
        // every migration up to it as already done.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "migrations.txt"))) {
            writer.write(String.valueOf(migrationVersion));
        }
        // commit() writes the preference synchronously, so the first-boot flag is stored before
        // launch() runs.
        MyApp.getSharedPreferences().edit().putBoolean(MyApp.PREF_FIRST_BOOT_DONE, true).commit();
    }

    private static Table table(Realm realm, Class<? extends RealmObject> clazz, Object... columns) {
        Table table = realm.getTable(clazz);
        // Arguments come in pairs of column name and type. A Table in the type position creates a
        // link column to that table, so a linked table must be built before the table that points
        // at it, e.g. image before device and device before module.
        for (int i = 0; i < columns.length; i += 2) {
            if (columns[i + 1] instanceof Table) {
                table.addColumnLink(ColumnType.LINK, (String) columns[i], (Table) columns[i + 1]);
            } else {
                table.addColumn((ColumnType) columns[i + 1], (String) columns[i]);
            }
        }
        return table;
    }

    private static Row row(Table table, Object... values) {
        // Appends an empty row. Columns not named in the arguments keep their defaults, which is
        // how the seed leaves most timer and module fields unset.
        Row row = table.getUncheckedRow(table.addEmptyRow());
        for (int i = 0; i < values.length; i += 2) {
            long column = table.getColumnIndex((String) values[i]);
            Object value = values[i + 1];
            // The value's cast follows the column's stored type. An Integer such as 2 goes into an
            // INTEGER column through Number.longValue.
            switch (table.getColumnType(column)) {
                case STRING: row.setString(column, (String) value); break;
                case INTEGER: row.setLong(column, ((Number) value).longValue()); break;
                case BOOLEAN: row.setBoolean(column, (Boolean) value); break;
                case FLOAT: row.setFloat(column, (Float) value); break;
                case BINARY: row.setBinaryByteArray(column, (byte[]) value); break;
                // Every other column type is treated as a link, so the value must be a Row from
                // this same realm; the link stores that row's index.
                default: row.setLink(column, ((Row) value).getIndex());
            }
        }
        return row;
    }

    /** The old SQLite database of an install from before Realm, with these rows. */
    private File oldDatabase(String... inserts) {
        // the phone's data partition, inside this test's folder
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", new File(context.getDataDir(), "data-partition"));
        // The database file goes under the redirected partition at
        // /data/<package>/databases/model.db. The import tests then assert that the file is gone
        // after the first start.
        File file = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/databases/model.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // These five tables hold the columns of the pre-Realm app that the inserts below fill.
        db.execSQL("CREATE TABLE devices (Id INTEGER PRIMARY KEY, model TEXT, manufacturer TEXT, canDim INTEGER,"
                + " canCodewheel INTEGER, canCodewheelGroup INTEGER, canLearnPassword INTEGER)");
        db.execSQL("CREATE TABLE modules (Id INTEGER PRIMARY KEY, label TEXT, deviceId INTEGER, dimlevel REAL, codeType TEXT,"
                + " codeRandom TEXT, codeWheelLetter TEXT, codeWheelNumber TEXT, position INTEGER)");
        db.execSQL("CREATE TABLE timers (Id INTEGER PRIMARY KEY, label TEXT, moduleId INTEGER, onActive INTEGER, onH INTEGER,"
                + " onM INTEGER, offActive INTEGER, offH INTEGER, offM INTEGER, isRandom INTEGER, doesRepeat INTEGER, weekdays TEXT)");
        db.execSQL("CREATE TABLE csettings (Id INTEGER PRIMARY KEY, ckey TEXT, cvalue TEXT, ctype INTEGER)");
        db.execSQL("CREATE TABLE bt (Id INTEGER PRIMARY KEY, mobileNumber TEXT, passwd1 TEXT, passwd2 TEXT, passwd3 TEXT,"
                + " passwd4 TEXT, feedback_is_active INTEGER, feedbackNumber1 TEXT, feedbackNumber2 TEXT, feedbackNumber3 TEXT,"
                + " feedbackNumber4 TEXT, feedbackNumber5 TEXT)");
        // Each insert is executed verbatim, so the callers write complete SQL with their values
        // inline.
        for (String insert : inserts) {
            db.execSQL(insert);
        }
        // The database is closed before the app starts, so the import opens a file that no one
        // else is holding.
        db.close();
        return file;
    }

    @Test
    public void oldSqliteDatabaseIsImportedOnFirstStart() throws Exception {
        // Device 3 has a name the catalogue does not know. Module 12 uses that device, and timer 2
        // ("Lost") uses that module, so the import must drop all three.
        File file = oldDatabase("INSERT INTO devices VALUES (1, 'IT-1500', 'Intertechno', 0, 1, 0, 0), (2, 'ITL-3500', 'Intertechno', 0, 0, 0, 1),"
                + " (3, 'Gone-99', 'Nobody', 0, 1, 0, 0)",
                "INSERT INTO modules VALUES (10, 'Lamp', 1, 0.0, 'codeWheel', '', 'C', '3', 1),"
                + " (11, 'Fan', 2, 0.5, 'codeRandom', '7', '', '', 2), (12, 'Old', 3, 0.0, 'codeWheel', '', 'A', '1', 3)",
                "INSERT INTO timers VALUES (1, 'Evening', 10, 1, 18, 30, 1, 23, 15, 1, 1, 'true;false;true;false;true;false;false'),"
                + " (2, 'Lost', 12, 1, 6, 0, 0, 0, 0, 0, 0, 'true;true;true;true;true;true;true')",
                "INSERT INTO csettings VALUES (1, 'lastTab', '2', 2)",
                "INSERT INTO bt VALUES (1, '', 'B', 'C', 'D', 'E', 0, '', '', '', '', '')");

        // Even an imported install opens the walkthrough on its first start.
        assertEquals(WalkthroughActivity.class.getName(), launch().getComponent().getClassName());

        assertFalse(file.exists());
        Realm realm = Realm.getDefaultInstance();
        // The password is built from the four passwd columns of the bt row, B, C, D and E,
        // followed by 0.
        assertEquals("BCDE0", Settings.getInstance(realm).getLearncodePassword());
        Module lamp = realm.where(Module.class).equalTo("label", "Lamp").findFirst();
        Module fan = realm.where(Module.class).equalTo("label", "Fan").findFirst();
        assertEquals(2, realm.where(Module.class).count()); // the module of an unknown device is left out
        assertEquals(Module.TYPE_CODEWHEEL, lamp.getCodeType());
        // A "codeWheel" row becomes TYPE_CODEWHEEL and keeps its wheel letter and number. The
        // "codeRandom" row becomes TYPE_LEARNCODE with its codeRandom value as the learn index.
        assertEquals("C3", lamp.getWheelLetter() + lamp.getWheelNumber());
        assertEquals("IT-1500", lamp.getDevice().getName());
        assertEquals(Module.TYPE_LEARNCODE, fan.getCodeType());
        assertEquals("7", fan.getLearnIndex());
        assertEquals(0.5f, fan.getDimLevel(), 0f);
        assertEquals("ITL-3500", fan.getDevice().getName());
        Group all = Group.getAllGroup(realm);
        // The import attaches every imported module to the all group and nothing more, so the
        // group holds exactly two links.
        assertTrue(Group.isModuleAttached(all, lamp) && Group.isModuleAttached(all, fan));
        assertEquals(2, all.getGroup2Modules().size());

        Timer[] timers = Timer.getAll(realm);
        // Only one timer remains, because the timer of the dropped module is not imported.
        assertEquals(1, timers.length);
        Timer evening = timers[0];
        assertEquals("Evening", evening.getLabel());
        assertEquals(lamp, evening.getModule());
        assertEquals(evening, lamp.getTimers().get(0));
        assertEquals("18:30 23:15", evening.getOnHour() + ":" + evening.getOnMinute() + " " + evening.getOffHour() + ":" + evening.getOffMinute());
        // The SQLite flags 1 become true. isRandom maps to securityEnabled and doesRepeat to
        // repeatEnabled.
        assertTrue(evening.isTurnsOn() && evening.isTurnsOff() && evening.isSecurityEnabled() && evening.isRepeatEnabled());
        // The weekdays text "true;false;…" becomes one byte per day, 1 or 0, in the same order.
        assertArrayEquals(new byte[]{1, 0, 1, 0, 1, 0, 0}, evening.getActiveWeekdays());
        realm.close();
    }

    @Test
    public void anOldDatabaseWithoutGatewayIsImportedWithTheDefaultPassword() throws Exception {
        // Without a bt row there are no old passwords to carry over, so the import must fall back
        // to the default password.
        File file = oldDatabase("INSERT INTO devices VALUES (1, 'IT-1500', 'Intertechno', 0, 1, 0, 0)",
                "INSERT INTO modules VALUES (10, 'Lamp', 1, 0.0, 'codeWheel', '', 'C', '3', 1)");

        assertEquals(WalkthroughActivity.class.getName(), launch().getComponent().getClassName());

        assertFalse(file.exists());
        Realm realm = Realm.getDefaultInstance();
        assertEquals("Lamp", realm.where(Module.class).findFirst().getLabel());
        assertEquals("AAAA0", Settings.getInstance(realm).getLearncodePassword());
        realm.close();
    }

    @Test
    public void noMigrationAboveTheTargetVersionRuns() {
        List<Integer> stored = new ArrayList<>();
        // The anonymous settings object collects each version the manager stores instead of
        // writing a file. It starts at 0 with target 2, and the list includes a migration beyond
        // that target.
        new MigrationManager(context, new MigrationManager.MigrationSettings() {
            public int getCurrentVersion() { return 0; }
            public void setCurrentVersion(int version) { stored.add(version); }
            public int getTargetVersion() { return 2; }
            public Class[] getMigrationsList() { return new Class[]{M01_InitializeDevices.class, M03_FixITL3500Image.class}; }
        }).run();

        // Only version 1 was recorded, so the migration above the target did not run and the
        // stored version stops below it.
        assertEquals(Arrays.asList(1), stored);
    }

    /** A store at schema 2: before groups, scenarios and widgets, with the old image columns and Backup* tables. */
    private void seedSchema2Store() {
        // The callback builds the old tables column by column on the default configuration. Its
        // return value, 2, becomes the schema version stored for the file.
        Realm.migrateRealm(new RealmConfiguration.Builder(context).build(), (realm, version) -> {
            Table image = table(realm, Image.class, "key", STRING, "updatedAt", INTEGER, "checksum", STRING, "resourceName", STRING);
            Table settings = table(realm, Settings.class, "deviceDBVersion", INTEGER, "pwd1", STRING, "pwd2", STRING, "pwd3", STRING,
                    "pwd4", STRING, "pwd5", STRING, "timerPosition", INTEGER, "modulePosition", INTEGER,
                    "lastSwitchName", STRING, "autoSyncTimersEnabled", BOOLEAN);
            Table device = table(realm, Device.class, "key", STRING, "manufacturer", STRING, "name", STRING, "capCodewheel", BOOLEAN,
                    "capCodewheelGroup", BOOLEAN, "capLearncode", BOOLEAN, "capDimmable", BOOLEAN, "image", image,
                    "form", INTEGER, "type", INTEGER);
            Table module = table(realm, Module.class, "id", STRING, "label", STRING, "codeType", INTEGER, "wheelLetter", STRING,
                    "wheelNumber", STRING, "learnIndex", STRING, "dimLevel", FLOAT, "device", device, "position", INTEGER);
            Table timer = table(realm, Timer.class, "id", STRING, "position", INTEGER, "label", STRING, "module", module,
                    "turnsOn", BOOLEAN, "onHour", INTEGER, "onMinute", INTEGER, "turnsOff", BOOLEAN, "offHour", INTEGER,
                    "offMinute", INTEGER, "securityEnabled", BOOLEAN, "repeatEnabled", BOOLEAN, "activeWeekdays", BINARY);
            // The legacy Backup* tables get one row each, so the migration meets them holding
            // data.
            row(table(realm, BackupModule.class, "label", STRING, "code", STRING), "label", "Lamp", "code", "A1");
            row(table(realm, BackupTimer.class, "label", STRING), "label", "Night");
            row(table(realm, BackupSettings.class, "pwd", STRING), "pwd", "FGHI3");

            // The old settings split the password over pwd1 to pwd5. The migrated store must yield
            // them joined as one learncode password.
            row(settings, "deviceDBVersion", 0, "pwd1", "F", "pwd2", "G", "pwd3", "H", "pwd4", "I", "pwd5", "3",
                    "timerPosition", 2, "modulePosition", 3, "autoSyncTimersEnabled", true);
            // The image row has only a key and a resource name and no file. The migrated device
            // must nonetheless end up with an image file on disk.
            Row picture = row(image, "key", "itl3500", "resourceName", "device_learncode");
            Row it1500 = row(device, "key", "ch.landazo.btswitch/device_it_1500", "manufacturer", "Intertechno", "name", "IT-1500",
                    "capCodewheel", true);
            Row itl3500 = row(device, "key", "ch.landazo.btswitch/device_itl_3500", "manufacturer", "Intertechno", "name", "ITL-3500",
                    "capLearncode", true, "image", picture);
            // The old code types are stored as plain integers, 1 for the wheel module and 2 for
            // the learncode module. The module positions 2 and 1 should reappear on the all-group
            // links.
            Row lamp = row(module, "id", "m-lamp", "label", "Lamp", "codeType", 1, "wheelLetter", "A", "wheelNumber", "1",
                    "device", it1500, "position", 2);
            row(module, "id", "m-fan", "label", "Fan", "codeType", 2, "learnIndex", "5", "device", itl3500, "position", 1);
            // Only the lamp gets a timer, so after the migration the fan must have none and the
            // lamp exactly this one.
            row(timer, "id", "t-night", "position", 1, "label", "Night", "module", lamp, "turnsOn", true, "onHour", 21,
                    "activeWeekdays", new byte[]{1, 1, 1, 1, 1, 0, 0});
            return 2;
        });
    }

    @Test
    public void realmStoreAtSchema2IsMigratedToSchema4KeepingItsData() throws Exception {
        seedSchema2Store();
        // Marks migrations up to 5 as done, so the launch runs the remaining ones over this
        // schema-2 store.
        installedAt(5);

        // M06 shows the walkthrough again
        assertEquals(WalkthroughActivity.class.getName(), launch().getComponent().getClassName());

        Realm realm = Realm.getDefaultInstance();
        Settings settings = Settings.getInstance(realm);
        assertEquals("FGHI3", settings.getLearncodePassword());
        // autoSyncTimersEnabled keeps its old true, and the vibrate setting, which this schema
        // lacks, comes out true.
        assertTrue(settings.isAutoSyncTimersEnabled() && settings.isVibrateOnSend());
        Module lamp = Module.getById("m-lamp", realm);
        Module fan = Module.getById("m-fan", realm);
        // The label columns missing from the old modules are filled from the app's string
        // resources.
        assertEquals(context.getString(R.string.module_action_on), lamp.getOnLabel());
        assertEquals(context.getString(R.string.module_action_off), fan.getOffLabel());
        assertEquals("ITL-3500", fan.getDevice().getName());
        assertTrue(fan.getDevice().getImage().getFile().exists());
        assertEquals(4, realm.where(Device.class).count());

        Group all = Group.getAllGroup(realm);
        assertTrue(all.isActiveGroup());
        assertEquals(context.getString(R.string.group_all_name), all.getName());
        assertEquals(2, all.getGroup2Modules().size());
        for (Group2Module link : all.getGroup2Modules()) {
            assertEquals(link.getModule().equals(lamp) ? 2 : 1, link.getPosition()); // the old module position
        }
        // The migration puts each old module into the all group only.
        assertArrayEquals(new Group[]{all}, lamp.getGroups());

        Timer night = Timer.getById("t-night", realm);
        assertEquals(lamp, night.getModule());
        assertEquals(night, lamp.getTimers().get(0));
        assertEquals(0, fan.getTimers().size());
        assertEquals(0, realm.where(Widget.class).count());
        // The migration logs the legacy table under its internal class_ name. The match is on the
        // exact text, so rewording that log line breaks this test.
        assertTrue(ShadowLog.getLogsForTag("SchemaMigration").stream()
                .anyMatch(log -> log.msg.equals("Inspecting Table class_BackupModule with 0 columns")));
        realm.close();
        // Read after the realm is closed: the file-based version must now be 8.
        assertEquals(8, new MigrationManager.FileMigrationSettings(context).getCurrentVersion());
    }

    @Test
    public void timerWithLearnIndex16ShowsTheNoticeOnceAndOkOpensTheTimers() throws Exception {
        // a store at schema 3 (no widget table, no vibrate setting) holding such a timer
        new M01_InitializeDevices().migrate(context);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Module blind = Module.createInRealm(realm, context);
        blind.setLabel("Blind");
        blind.setCodeType(Module.TYPE_LEARNCODE);
        // A learn index of 16 on a module with a timer is what must trigger the notice after the
        // update.
        blind.setLearnIndex("16");
        blind.setDevice(realm.where(Device.class).equalTo("name", "ITL-3500").findFirst());
        Group.attachModule(Group.getAllGroup(realm), blind, realm);
        Timer.attachModule(Timer.createInRealm(realm), blind);
        realm.commitTransaction();
        realm.close();
        // Moves the store back to schema 3 by dropping vibrateOnSend and every widget column, then
        // stores 3 as the version.
        Realm.migrateRealm(SchemaModule.getRealmConfiguration(), (r, version) -> {
            Table settings = r.getTable(Settings.class);
            settings.removeColumn(settings.getColumnIndex("vibrateOnSend"));
            Table widgets = r.getTable(Widget.class);
            // Column 0 is removed again and again, because the remaining columns shift down after
            // each removal.
            while (widgets.getColumnCount() > 0) {
                widgets.removeColumn(0);
            }
            return 3;
        });
        installedAt(6);

        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built with the intent the splash produced, so anything the splash put
        // into it reaches the main screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(context.getString(R.string.timers_has_16_after_update), shadowOf(notice).getMessage().toString());
        // Empties the queue of started activities, so that the next one read can only come from
        // the OK button.
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {
            // what the main screen started on its own (the Bluetooth request)
        }
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the looper runs whatever the click posted before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent timers = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(TimerListActivity.class.getName(), timers.getComponent().getClassName());

        // Pausing and resuming gives the screen a chance to show the notice again. The latest
        // dialog must still be the same instance.
        controller.pause().resume();
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog()); // only once
        realm = Realm.getDefaultInstance();
        // The vibrate column dropped for schema 3 is brought back by the migration with the value
        // true.
        assertTrue(Settings.getInstance(realm).isVibrateOnSend());
        realm.close();
    }

    @Test
    public void aDeviceThatGetsItsOwnPictureInANewerCatalogueLeavesTheSharedDefaultPicture() throws Exception {
        new M01_InitializeDevices().migrate(context);
        Realm realm = Realm.getDefaultInstance();
        // Devices are found by catalogue name. At this point the generic device's image is the
        // shared default picture.
        Device generic = realm.where(Device.class).equalTo("name", "Switch").findFirst();
        Device dimmer = realm.where(Device.class).equalTo("name", "ITL-210").findFirst();
        File shared = generic.getImage().getFile();
        byte[] defaultPicture = Files.readAllBytes(shared.toPath());
        // an older catalogue in which the dimmer had the default picture
        realm.beginTransaction();
        // The dimmer is made to share the generic device's image, and the catalogue version is set
        // to 0, which mimics an older catalogue.
        dimmer.setImage(generic.getImage());
        Settings.getInstance(realm).setDeviceDBVersion(0);
        realm.commitTransaction();

        new M03_FixITL3500Image().migrate(context);

        // The shared file keeps its bytes. The fix must therefore give the dimmer a separate image
        // rather than writing over the default picture.
        assertArrayEquals(defaultPicture, Files.readAllBytes(shared.toPath()));
        assertNotEquals(generic.getImage().getId(), dimmer.getImage().getId());
        assertTrue(dimmer.getImage().getFile().exists());
        realm.close();
    }

    /**
     * Collects the provider class names of the explicit APPWIDGET_UPDATE broadcasts the app sent.
     * Broadcasts without a component are skipped.
     */
    private static List<String> widgetUpdates() {
        List<String> providers = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) && intent.getComponent() != null) {
                providers.add(intent.getComponent().getClassName());
            }
        }
        return providers;
    }

    @Test
    public void widgetsAreRefreshedAfterMigratingAndWidgetsSeeTheAppMigrated() throws Exception {
        // A fresh install's launch; which screen opens is not checked here, only the widget
        // broadcasts and the stored version.
        launch();
        List<String> expected = Arrays.asList(SwitchWidgetProvider.class.getName(), ScenarioWidgetProvider.class.getName());
        assertTrue(widgetUpdates().containsAll(expected));
        MigrationManager.FileMigrationSettings migrated = new MigrationManager.FileMigrationSettings(context);
        assertEquals(8, migrated.getCurrentVersion());
        // After a full run the target, the maximum and the current version must all be the same,
        // 8.
        assertEquals(migrated.getTargetVersion(), migrated.getMaximumVersion());
        assertEquals(migrated.getCurrentVersion(), migrated.getMaximumVersion());

        // an install that had stopped at M07 runs M08 alone
        installedAt(7);
        // Clearing the recorded broadcasts makes the check below see only those sent by the second
        // launch.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // Because installedAt also set the first-boot flag, this launch goes straight to the main
        // screen.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        assertTrue(widgetUpdates().containsAll(expected));
        assertEquals(8, new MigrationManager.FileMigrationSettings(context).getCurrentVersion());
    }
}
