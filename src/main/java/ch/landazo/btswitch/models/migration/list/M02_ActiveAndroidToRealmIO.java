/*
 * Copies the app's old SQLite model database into Realm, then deletes the old file. It reads the
 * device, module, timer, settings and gateway tables into plain holder objects, closes the
 * database, and rebuilds the data in one Realm transaction. Each nested reader finds its column
 * positions by name on the first row and stores them in static index fields, which the row
 * constructors then use. Devices are matched to existing Realm devices by model name. Modules are
 * rebuilt before timers, because each timer finds its new Realm module through the old module id.
 */
package ch.landazo.btswitch.models.migration.list;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import ch.landazo.btswitch.models.device.Device;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.migration.MigrationManager;
import ch.landazo.btswitch.models.migration.annotations.SystemMigration;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.timer.Timer;

import io.realm.Realm;

import java.io.File;
import java.util.HashMap;

/**
 * Moves the data of the old ActiveAndroid database into Realm and deletes the old database.
 */
@SystemMigration(version = 2)
public class M02_ActiveAndroidToRealmIO extends MigrationManager.Migration {

    /**
     * Log tag shared by the messages of migrate and the nested device reader.
     */
    static final String TAG = "AAtoRealmIO";

    /**
     * Names of the old tables that migrate reads: devices, modules, timers, the key/value settings
     * and the gateway table.
     */
    final String
            deviceTable = "devices",
            moduleTable = "modules",
            timerTable = "timers",
            settingsTable = "csettings",
            gatewayTable = "bt";

    @Override
    public int getVersion() {
        // Returns the same number as the SystemMigration annotation on this class, so both ways of
        // reading this migration's version give 2.
        return 2;
    }

    /**
     * When the old file is missing this only logs and returns. Once the file has been deleted at
     * the end, running it again finds nothing to do.
     */
    @Override
    public void migrate(Context c) throws MigrationManager.MigrationException {

        // get the model database
        String
                modelDbName = "model.db",
                modelDbPath = Environment.getDataDirectory() + "/data/" + c.getPackageName() + "/databases/" + modelDbName;
        // The path is built by hand from the data directory and the package name. For a data
        // directory of /data and package p it is /data/data/p/databases/model.db.
        File df = new File(modelDbPath);

        // check if it exists
        if (!df.exists()) {
            Log.v(TAG, "Database " + modelDbPath + " does not exist, nothing to do");
        } else {
            Log.v(TAG, "Database " + modelDbPath + "  exists, migrating");
            // Opened read-only, so nothing in the old file changes until the final delete.
            SQLiteDatabase database = SQLiteDatabase.openDatabase(modelDbPath, null, SQLiteDatabase.OPEN_READONLY);


            // get all the data
            Cursor cursor = database.rawQuery("SELECT * FROM devices", null);
            Log.v(TAG, "DEVICES count = " + cursor.getCount());
            // Each cursor is read fully and closed before the next query.
            HashMap<Long, ActiveAndroid.Device> devices = ActiveAndroid.Device.toMap(cursor);
            cursor.close();

            cursor = database.rawQuery("SELECT * FROM modules", null);
            Log.v(TAG, "MODULE count = " + cursor.getCount());
            // Modules are keyed by their old Id column. The deviceId of a module and the moduleId
            // of a timer refer to these old keys, not to Realm objects.
            HashMap<Long, ActiveAndroid.Module> modules = ActiveAndroid.Module.toMap(cursor);
            cursor.close();

            cursor = database.rawQuery("SELECT * FROM timers", null);
            Log.v(TAG, "TIMER count = " + cursor.getCount());
            // Timers are kept as an array in cursor order, because they are only looked up through
            // their module and never by their own id.
            ActiveAndroid.Timer[] timers = ActiveAndroid.Timer.toArray(cursor);
            cursor.close();

            cursor = database.rawQuery("SELECT * FROM csettings", null);
            Log.v(TAG, "SETTINGS count = " + cursor.getCount());
            ActiveAndroid.Settings.toMap(cursor);
            cursor.close();

            cursor = database.rawQuery("SELECT * FROM bt", null);
            Log.v(TAG, "GATEWAY count = " + cursor.getCount());
            // Only the first row of the gateway table is read; an empty table gives no gateway.
            ActiveAndroid.Gateway gateway = cursor.moveToFirst() ? new ActiveAndroid.Gateway(cursor) : null;
            cursor.close();

            // close db
            database.close();


            // start realm
            Realm realm = Realm.getDefaultInstance();
            // One transaction covers settings, modules, group links and timers. The old file is
            // deleted only after the commit, so if anything throws earlier the file stays in
            // place.
            realm.beginTransaction();

            // write settings
            Settings realmSettings = Settings.getInstance(realm);
            // Settings.getInstance is expected to return the object created by the first
            // migration's Settings.init, whose default password stays when there was no gateway.
            if (gateway != null) {
                // The four gateway passwords are copied one to one into the four Realm settings
                // passwords.
                realmSettings.setPwd1(gateway.passwd1);
                realmSettings.setPwd2(gateway.passwd2);
                realmSettings.setPwd3(gateway.passwd3);
                realmSettings.setPwd4(gateway.passwd4);
            }

            // set up devices
            Long[] deviceIds = devices.keySet().toArray(new Long[0]);
            // Loops over a copied key array, not the live key set, because entries are removed and
            // put back inside the loop. Doing that while iterating the HashMap's key set would
            // throw ConcurrentModificationException. After the loop the map holds only devices
            // that found a Realm match. Example: old models A and B, with only A present in Realm,
            // leaves just A's entry.
            for (int i = 0; i < deviceIds.length; i++) {
                ActiveAndroid.Device d = devices.remove(deviceIds[i]);
                // The match is by equal name against the old model string. findFirst gives null
                // when nothing matches, and the first match when several Realm devices share that
                // name.
                d.realmDevice = realm.where(Device.class).equalTo("name", d.model).findFirst();
                if (d.realmDevice != null) {
                    devices.put(deviceIds[i], d);
                }
            }

            // get All Group
            Group g = Group.getAllGroup(realm);

            // set up the modules
            Long[] moduleIds = modules.keySet().toArray(new Long[0]);
            // Same remove-and-reinsert pattern as for devices. A module is put back only after it
            // has been rebuilt in Realm, so every module left in the map carries its Realm
            // counterpart.
            for (int i = 0; i < moduleIds.length; i++) {
                ActiveAndroid.Module aaModule = modules.remove(moduleIds[i]);

                // Modules whose old device is missing or had no Realm match are dropped. That in
                // turn drops their timers below.
                if (devices.containsKey(aaModule.deviceId)) {
                    // The new module is created inside the open transaction and is then filled
                    // field by field from the old row.
                    Module m = Module.createInRealm(realm, c);
                    m.setLabel(aaModule.label);

                    // The stored value must be non-null because equals is called on it. Only the
                    // exact value codeWheel maps to the code-wheel type; codeRandom and any other
                    // string map to the learned-code type.
                    if (aaModule.codeType.equals(ActiveAndroid.Module.CODE_WHEEL)) {
                        m.setCodeType(Module.TYPE_CODEWHEEL);
                    } else {
                        m.setCodeType(Module.TYPE_LEARNCODE);
                    }
                    m.setWheelLetter(aaModule.codeWheelLetter);
                    m.setWheelNumber(aaModule.codeWheelNumber);
                    // The old random code string becomes the learn index, while the wheel letter
                    // and number are copied unchanged.
                    m.setLearnIndex(aaModule.codeRandom);
                    m.setDimLevel(aaModule.dimlevel);

                    // This lookup cannot be null here: the key was checked just above, and the
                    // device map only holds entries whose realmDevice was found.
                    Device d = devices.get(aaModule.deviceId).realmDevice;
                    m.setDevice(d);

                    // keep the realm module for the timers
                    aaModule.realmModule = m;

                    // attach module to group
                    Group.attachModule(g, m, realm);

                    // put the modified module back into the map
                    modules.put(moduleIds[i], aaModule);
                }
            }

            // set up the timers
            for (int i = 0; i < timers.length; i++) {
                ActiveAndroid.Timer aaTimer = timers[i];

                // A timer is rebuilt only when its old module survived the module loop. Timers of
                // dropped modules are not carried over.
                if (modules.containsKey(aaTimer.moduleId)) {
                    Module m = modules.get(aaTimer.moduleId).realmModule;
                    if (m != null) {
                        // The timer is created and linked to its module before its fields are set,
                        // all within the same transaction.
                        Timer t = Timer.createInRealm(realm);
                        Timer.attachModule(t, m);

                        t.setLabel(aaTimer.label);
                        // The old on and off flags, hours and minutes map directly onto the Realm
                        // timer's turn-on and turn-off settings.
                        t.setTurnsOn(aaTimer.onActive);
                        t.setOnHour(aaTimer.onH);
                        t.setOnMinute(aaTimer.onM);
                        t.setTurnsOff(aaTimer.offActive);
                        t.setOffHour(aaTimer.offH);
                        t.setOffMinute(aaTimer.offM);
                        t.setRepeatEnabled(aaTimer.doesRepeat);
                        // The old random flag becomes the security setting, and the old repeat
                        // flag becomes repeat-enabled.
                        t.setSecurityEnabled(aaTimer.isRandom);

                        // Turns the weekday flags into seven bytes, 1 for true and 0 for false.
                        // For example, true, false, true, true, true, false, false becomes
                        // 1,0,1,1,1,0,0. This needs the old weekdays column to hold at least seven
                        // entries.
                        byte[] wdays = new byte[7];
                        for (int j = 0; j < 7; j++) {
                            wdays[j] = (aaTimer.weekdays[j] ? (byte) (1) : (byte) (0));
                        }
                        t.setActiveWeekdays(wdays);
                    }
                }
            }

            // done
            realm.commitTransaction();
            // The Realm instance is closed only after the commit, mirroring the getDefaultInstance
            // call above.
            realm.close();

            // Removing the file is what makes a later run take the nothing-to-do branch.
            df.delete(); // delete old db
        }
    }

    /**
     * Holds one reader per old table. Each reader reads the cursor's current row into plain
     * fields, using column positions looked up by name rather than assuming a column order.
     */
    private static class ActiveAndroid {

        /**
         * Holds the first row of the gateway table: a phone number, four passwords, a feedback
         * flag and five feedback numbers.
         */
        private static class Gateway {

            String mobileNumber, passwd1, passwd2, passwd3, passwd4;
            boolean isFeedbackActive;
            String feedbackNumber1, feedbackNumber2, feedbackNumber3, feedbackNumber4, feedbackNumber5;

            /**
             * A column that is not found keeps index 0 and silently reads the first column
             * instead. Only built for a table that has a row.
             */
            public Gateway(Cursor cursor) {
                // get the indices
                int mnI = 0,
                        pwI1 = 0, pwI2 = 0, pwI3 = 0, pwI4 = 0,
                        fbActI = 0,
                        fbNumI1 = 0, fbNumI2 = 0, fbNumI3 = 0, fbNumI4 = 0, fbNumI5 = 0;

                // Moves to the first row itself, so the result does not depend on where the caller
                // left the cursor.
                cursor.moveToFirst();

                printColumns(cursor);

                // Each known column name stores its position, and unknown names are ignored. If a
                // name appeared twice, the later position would win.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i);
                    switch (name) {
                        case "mobileNumber":
                            mnI = i;
                            break;
                        case "passwd1":
                            pwI1 = i;
                            break;
                        case "passwd2":
                            pwI2 = i;
                            break;
                        case "passwd3":
                            pwI3 = i;
                            break;
                        case "passwd4":
                            pwI4 = i;
                            break;
                        case "feedback_is_active":
                            fbActI = i;
                            break;
                        case "feedbackNumber1":
                            fbNumI1 = i;
                            break;
                        case "feedbackNumber2":
                            fbNumI2 = i;
                            break;
                        case "feedbackNumber3":
                            fbNumI3 = i;
                            break;
                        case "feedbackNumber4":
                            fbNumI4 = i;
                            break;
                        case "feedbackNumber5":
                            fbNumI5 = i;
                            break;
                    }
                }

                mobileNumber = cursor.getString(mnI);
                passwd1 = cursor.getString(pwI1);
                passwd2 = cursor.getString(pwI2);
                passwd3 = cursor.getString(pwI3);
                passwd4 = cursor.getString(pwI4);
                // Only the stored integer 1 counts as active; 0 or any other value gives false.
                isFeedbackActive = (cursor.getInt(fbActI) == 1);
                feedbackNumber1 = cursor.getString(fbNumI1);
                feedbackNumber2 = cursor.getString(fbNumI2);
                feedbackNumber3 = cursor.getString(fbNumI3);
                feedbackNumber4 = cursor.getString(fbNumI4);
                feedbackNumber5 = cursor.getString(fbNumI5);

            }

            @Override
            public String toString() {
                // The passwords are joined with no separator, so passwords 1, 2, 3 and 4 appear as
                // PW=1234.
                return ("NativeSMSGateway: PW=" +
                        passwd1 + passwd2 + passwd3 + passwd4
                        + " tel=" + mobileNumber
                        + " " + (isFeedbackActive ? "using feedbacks" : "no feedback")
                        + " (" +
                        feedbackNumber1 + ", " +
                        feedbackNumber2 + ", " +
                        feedbackNumber3 + ", " +
                        feedbackNumber4 + ", " +
                        feedbackNumber5 + ")"
                );
            }
        }

        /**
         * Reads one key/value/type row of the old settings table, with the value kept as a string
         * next to its numeric type code.
         */
        private static class Settings {

            String ckey, cvalue;
            int ctype;

            /**
             * Numeric type codes stored in the ctype column, telling how the string value is meant
             * to be read.
             */
            static final int
                    TYPE_STRING = 1,
                    TYPE_INT = 2,
                    TYPE_BOOL = 3,
                    TYPE_LONG = 4;

            /**
             * Static, so all instances share them. setIndices must run before the first
             * constructor call; toMap ensures this on the first row.
             */
            static int keyIndex, valueIndex, typeIndex;

            public Settings(Cursor cursor) {
                ckey = cursor.getString(keyIndex);
                cvalue = cursor.getString(valueIndex);
                ctype = cursor.getInt(typeIndex);
            }

            @Override
            public String toString() {
                return ckey + " [" + ctype + "] = " + cvalue;
            }

            static void setIndices(Cursor cursor) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getColumnName(i)) {
                        case "ckey": keyIndex = i; break;
                        case "cvalue": valueIndex = i; break;
                        case "ctype": typeIndex = i; break;
                    }
                }
            }

            /**
             * Builds a map keyed by ckey. If two rows had the same key, the later row would
             * replace the earlier one.
             */
            static HashMap<String, Settings> toMap(Cursor cursor) {
                HashMap<String, Settings> modules = new HashMap<>(cursor.getCount());

                // get the indices
                cursor.moveToFirst();
                // For an empty cursor, moveToFirst fails and isAfterLast is already true, so an
                // empty map is returned without setIndices ever running.
                while (!cursor.isAfterLast()) {
                    // The column indices are set once, on the first row and before that row is
                    // read. Every later row reuses them.
                    if (cursor.isFirst()) {
                        printColumns(cursor);
                        setIndices(cursor);
                    }

                    Settings s = new Settings(cursor);

                    // put into modules array
                    modules.put(s.ckey, s);

                    cursor.moveToNext();
                }

                return modules;
            }
        }

        /**
         * Holds one old timer row: its module id, on and off times, random and repeat flags, and
         * one flag per weekday.
         */
        private static class Timer {

            String label;
            long moduleId;
            boolean onActive; // if true: swiches on
            int onH, onM;
            boolean offActive; // if true: sw off
            int offH, offM;
            boolean isRandom, doesRepeat;
            boolean[] weekdays;

            /**
             * Reads through the static column indices, so toArray must have called setIndices for
             * this cursor first.
             */
            public Timer(Cursor cursor) {

                label = cursor.getString(labelIndex);
                moduleId = cursor.getLong(moduleIdIndex);
                onActive = (cursor.getInt(onActiveIndex) == 1);
                onH = cursor.getInt(onHIndex);
                onM = cursor.getInt(onMIndex);
                offActive = (cursor.getInt(offActiveIndex)) == 1;
                offH = cursor.getInt(offHIndex);
                offM = cursor.getInt(offMIndex);
                isRandom = (cursor.getInt(isRandomIndex) == 1);
                doesRepeat = (cursor.getInt(doesRepeatIndex) == 1);

                // get weekdays
                String[] wdA = cursor.getString(weekdaysIndex).split(";");
                // The array length equals the number of semicolon-separated entries. For example,
                // true;false;true;true;true;false;false gives seven flags.
                weekdays = new boolean[wdA.length];
                for (int i = 0; i < wdA.length; i++) {
                    // Boolean.parseBoolean gives true only for the text true, ignoring case. Any
                    // other entry, including an empty one, reads as false.
                    weekdays[i] = Boolean.parseBoolean(wdA[i]);
                }

            }

            @Override
            public String toString() {
                return label;
            }

            // column indices, set when reading the first row
            static int labelIndex,
                    moduleIdIndex,
                    onActiveIndex, onHIndex, onMIndex,
                    offActiveIndex, offHIndex, offMIndex,
                    isRandomIndex,
                    doesRepeatIndex,
                    weekdaysIndex;

            /**
             * Looks up the timer table's columns by name and stores their positions for the
             * constructor.
             */
            static void setIndices(Cursor cursor) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getColumnName(i)) {
                        case "label": labelIndex = i; break;
                        case "moduleId": moduleIdIndex = i; break;
                        case "onActive": onActiveIndex = i; break;
                        case "onH": onHIndex = i; break;
                        case "onM": onMIndex = i; break;
                        case "offActive": offActiveIndex = i; break;
                        case "offH": offHIndex = i; break;
                        case "offM": offMIndex = i; break;
                        case "isRandom": isRandomIndex = i; break;
                        case "doesRepeat": doesRepeatIndex = i; break;
                        case "weekdays": weekdaysIndex = i; break;
                    }
                }
            }

            /**
             * The array is sized from the row count, and index advances once per row, so it is
             * filled exactly in cursor order.
             */
            static Timer[] toArray(Cursor cursor) {

                Timer[] modules = new Timer[cursor.getCount()];

                // get the indices
                cursor.moveToFirst();
                int index = 0;
                while (!cursor.isAfterLast()) {
                    if (cursor.isFirst()) {
                        printColumns(cursor);
                        setIndices(cursor);
                    }

                    Timer t = new Timer(cursor);

                    // put into timers array
                    modules[index++] = t;

                    cursor.moveToNext();
                }

                return modules;
            }



        }

        private static class Module {

            /**
             * The codeType text values of the old table. migrate compares only against CODE_WHEEL.
             */
            static final String CODE_WHEEL = "codeWheel", CODE_RANDOM = "codeRandom";
            /**
             * Null until migrate rebuilds this module in Realm. It then lets the timer loop find
             * the new module.
             */
            ch.landazo.btswitch.models.module.Module realmModule;

            /**
             * id is the old primary key used as the map key. deviceId points at an old device's
             * Id.
             */
            long id, deviceId;
            String label;
            float dimlevel;
            String codeType;
            String codeRandom;
            String codeWheelLetter;
            String codeWheelNumber;
            int position;

            /**
             * Reads through the static indices, which toMap sets on the first row before the first
             * instance is built.
             */
            public Module(Cursor cursor) {

                // read from cursor
                id = cursor.getLong(idIndex);
                label = cursor.getString(labelIndex);
                deviceId = cursor.getLong(deviceIdIndex);
                dimlevel = cursor.getFloat(dimlevelIndex);
                codeType = cursor.getString(codeTypeIndex);
                codeRandom = cursor.getString(codeRandomIndex);
                codeWheelLetter = cursor.getString(codeWheelLetterIndex);
                codeWheelNumber = cursor.getString(codeWheelNumberIndex);
                position = cursor.getInt(positionIndex);

            }

            @Override
            public String toString() {

                // A code-wheel module shows its letter and number joined together, for example A
                // and 1 as A1. Any other type shows the random code. codeType must be non-null
                // here.
                return ("(" + id +
                        ") " + label +
                        " [" + deviceId +
                        "] " + codeType + ": " +
                        (codeType.equals(CODE_WHEEL) ? (codeWheelLetter + codeWheelNumber) : codeRandom));
            }

            // column indices, set when reading the first row
            static int idIndex,
                    labelIndex,
                    deviceIdIndex,
                    dimlevelIndex,
                    codeTypeIndex,
                    codeRandomIndex,
                    codeWheelLetterIndex,
                    codeWheelNumberIndex,
                    positionIndex;

            /**
             * Builds a map keyed by the old Id. A duplicate id would keep only the last row read.
             */
            static HashMap<Long, ActiveAndroid.Module> toMap(Cursor cursor) {

                HashMap<Long, ActiveAndroid.Module> modules = new HashMap<>(cursor.getCount());

                // get the indices
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (cursor.isFirst()) {
                        printColumns(cursor);
                        setIndices(cursor);
                    }

                    ActiveAndroid.Module m = new ActiveAndroid.Module(cursor);

                    // put into modules map
                    modules.put(m.id, m);

                    cursor.moveToNext();
                }

                return modules;
            }

            static void setIndices(Cursor cursor) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getColumnName(i)) {
                        // Matches the capitalized Id column name exactly, as the device reader
                        // does; a lowercase id would not match.
                        case "Id":
                            idIndex = i;
                            break;
                        case "label":
                            labelIndex = i;
                            break;
                        case "deviceId":
                            deviceIdIndex = i;
                            break;
                        case "dimlevel":
                            dimlevelIndex = i;
                            break;
                        case "codeType":
                            codeTypeIndex = i;
                            break;
                        case "codeRandom":
                            codeRandomIndex = i;
                            break;
                        case "codeWheelLetter":
                            codeWheelLetterIndex = i;
                            break;
                        case "codeWheelNumber":
                            codeWheelNumberIndex = i;
                            break;
                        case "position":
                            positionIndex = i;
                            break;
                    }
                }
            }
        }

        /**
         * Holds one old device row: its id, model, manufacturer and capability flags.
         */
        private static class Device {

            /**
             * Set during migrate to the Realm device whose name equals model. It stays null when
             * there is no match, and such devices are then dropped from the map.
             */
            ch.landazo.btswitch.models.device.Device realmDevice;

            long id;
            String model;
            String manufacturer;
            boolean canDim;
            boolean canCodewheel;
            boolean canCodewheelGroup;
            boolean canLearnPassword;

            Device(Cursor cursor) {
                id = cursor.getLong(idIndex);
                model = cursor.getString(modelIndex);
                manufacturer = cursor.getString(manufacturerIndex);
                // Each capability flag is true only when the stored integer is 1.
                canDim = cursor.getInt(canDimIndex) == 1;
                canCodewheel = cursor.getInt(canCodewheelIndex) == 1;
                canCodewheelGroup = cursor.getInt(canCodewheelGroupIndex) == 1;
                canLearnPassword = cursor.getInt(canLearnPasswordIndex) == 1;
            }

            @Override
            public String toString() {
                // Lists only the capabilities that are set, each followed by a comma except learn,
                // for example (3) X / Y dim, learn.
                return ("(" + id +
                        ") " + model +
                        " / " + manufacturer +
                        " " + (canDim ? "dim, " : "") +
                        (canCodewheel ? "codewheel, " : "") +
                        (canCodewheelGroup ? "codewheel group, " : "") +
                        (canLearnPassword ? "learn" : ""));
            }

            static int idIndex, modelIndex, manufacturerIndex, canDimIndex, canCodewheelIndex, canCodewheelGroupIndex, canLearnPasswordIndex;

            /**
             * Finds the device table's columns by name for the constructor. Names it does not know
             * are skipped.
             */
            static void setIndices(Cursor cursor) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getColumnName(i)) {
                        case "Id":
                            idIndex = i;
                            break;
                        case "model":
                            modelIndex = i;
                            break;
                        case "manufacturer":
                            manufacturerIndex = i;
                            break;
                        case "canDim":
                            canDimIndex = i;
                            break;
                        case "canCodewheel":
                            canCodewheelIndex = i;
                            break;
                        case "canCodewheelGroup":
                            canCodewheelGroupIndex = i;
                            break;
                        case "canLearnPassword":
                            canLearnPasswordIndex = i;
                            break;
                    }
                }
            }

            /**
             * Builds a map keyed by the old Id and logs each device as it is read. The map's keys
             * are what modules refer to through deviceId.
             */
            static HashMap<Long, ActiveAndroid.Device> toMap(Cursor cursor) {
                HashMap<Long, ActiveAndroid.Device> devices = new HashMap<>(cursor.getCount());

                // get the indices
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (cursor.isFirst()) {
                        printColumns(cursor);
                        setIndices(cursor);
                    }
                    ActiveAndroid.Device d = new ActiveAndroid.Device(cursor);

                    // put into devices map
                    devices.put(d.id, d);

                    Log.v(TAG, "   device: " + d.toString());

                    cursor.moveToNext();
                }

                return devices;
            }
        }
    }

    // intentionally does nothing
    private static void printColumns(Cursor cursor) {
    }
}
