/*
 * Maps the Module model onto rows of the Realm table "class_Module" and moves data between that
 * table, JSON input and unmanaged Module objects. initTable creates the 14-column table, creating
 * the Device, Image, Timer, Group2Module and Preset tables first when they are missing.
 * validateTable checks an existing table against the same layout and fills the static column
 * indices. The accessors read and write through those shared indices, so validateTable must have
 * run on the open Realm before any getter or setter is used. The JSON and copy helpers build new
 * rows and hand nested objects to the matching proxies, and equals and hashCode identify a proxy
 * by Realm path, table name and row index.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import ch.landazo.btswitch.models.device.Device;
import ch.landazo.btswitch.models.groups.Group2Module;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.scenarios.Preset;
import ch.landazo.btswitch.models.timer.Timer;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.LinkView;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance stands for one row of "class_Module". It reads and writes that row through the
 * inherited realm and row fields instead of storing Module's own fields, so every change is made
 * directly in the Realm.
 */
public class ModuleRealmProxy extends ch.landazo.btswitch.models.module.Module
    implements RealmObjectProxy {

    /**
     * Reads the id string from this row's id column.
     */
    @Override
    public String getId() {
        // Realm's checkIfValid throws when this Realm can no longer be used from the calling
        // thread, so the row is never read in that state.
        realm.checkIfValid();
        // INDEX_ID holds the column position that validateTable looked up by name. Until
        // validateTable runs it keeps the long default of 0.
        return (java.lang.String) row.getString(INDEX_ID);
    }

    /**
     * Writes the id straight into the row. The same validity check runs first, as in the getter.
     */
    @Override
    public void setId(String value) {
        realm.checkIfValid();
        row.setString(INDEX_ID, (String) value);
    }

    @Override
    public String getLabel() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_LABEL);
    }

    @Override
    public void setLabel(String value) {
        realm.checkIfValid();
        row.setString(INDEX_LABEL, (String) value);
    }

    /**
     * The codeType column is an INTEGER column holding a long, so the value is narrowed back to
     * int when it is read.
     */
    @Override
    public int getCodeType() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_CODETYPE);
    }

    @Override
    public void setCodeType(int value) {
        // Widening to long is exact, so a value set here, such as -7, reads back as -7 through
        // getCodeType.
        realm.checkIfValid();
        row.setLong(INDEX_CODETYPE, (long) value);
    }

    @Override
    public String getWheelLetter() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_WHEELLETTER);
    }

    @Override
    public void setWheelLetter(String value) {
        realm.checkIfValid();
        row.setString(INDEX_WHEELLETTER, (String) value);
    }

    @Override
    public String getWheelNumber() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_WHEELNUMBER);
    }

    @Override
    public void setWheelNumber(String value) {
        realm.checkIfValid();
        row.setString(INDEX_WHEELNUMBER, (String) value);
    }

    @Override
    public String getLearnIndex() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_LEARNINDEX);
    }

    @Override
    public void setLearnIndex(String value) {
        realm.checkIfValid();
        row.setString(INDEX_LEARNINDEX, (String) value);
    }

    /**
     * dimLevel is kept in a FLOAT column, so values pass through without any conversion.
     */
    @Override
    public float getDimLevel() {
        realm.checkIfValid();
        return (float) row.getFloat(INDEX_DIMLEVEL);
    }

    @Override
    public void setDimLevel(float value) {
        realm.checkIfValid();
        row.setFloat(INDEX_DIMLEVEL, (float) value);
    }

    /**
     * Returns null when the device link is empty. Otherwise realm.get builds a Device object for
     * the row index that the link points at.
     */
    @Override
    public Device getDevice() {
        if (row.isNullLink(INDEX_DEVICE)) {
            return null;
        }
        return realm.get(Device.class, row.getLink(INDEX_DEVICE));
    }

    /**
     * A null value empties the link. Otherwise the value's own row index is stored, so the value
     * must already be an object held in this Realm's class_Device table.
     */
    @Override
    public void setDevice(Device value) {
        if (value == null) {
            row.nullifyLink(INDEX_DEVICE);
        } else {
            row.setLink(INDEX_DEVICE, value.row.getIndex());
        }
    }

    @Override
    public String getOnLabel() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_ONLABEL);
    }

    @Override
    public void setOnLabel(String value) {
        realm.checkIfValid();
        row.setString(INDEX_ONLABEL, (String) value);
    }

    @Override
    public String getOffLabel() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_OFFLABEL);
    }

    @Override
    public void setOffLabel(String value) {
        realm.checkIfValid();
        row.setString(INDEX_OFFLABEL, (String) value);
    }

    /**
     * Works the same way as getDevice, but for the moduleImage link into class_Image.
     */
    @Override
    public Image getModuleImage() {
        if (row.isNullLink(INDEX_MODULEIMAGE)) {
            return null;
        }
        return realm.get(Image.class, row.getLink(INDEX_MODULEIMAGE));
    }

    /**
     * A null value empties the link. Otherwise the row index of the given Image is stored, so that
     * Image must already be managed by the Realm.
     */
    @Override
    public void setModuleImage(Image value) {
        if (value == null) {
            row.nullifyLink(INDEX_MODULEIMAGE);
        } else {
            row.setLink(INDEX_MODULEIMAGE, value.row.getIndex());
        }
    }

    /**
     * Each call wraps the row's live link list in a new RealmList. Adding to or removing from the
     * returned list changes the stored links directly.
     */
    @Override
    public RealmList<Timer> getTimers() {
        return new RealmList<Timer>(Timer.class, row.getLinkList(INDEX_TIMERS), realm);
    }

    /**
     * A null value leaves the stored links as they are. Any other list replaces them: the old
     * links are cleared and each element's row index is added in list order, so duplicates are
     * kept.
     */
    @Override
    public void setTimers(RealmList<ch.landazo.btswitch.models.timer.Timer> value) {
        LinkView links = row.getLinkList(INDEX_TIMERS);
        if (value != null) {
            links.clear();
            // The cast lets the loop reach each element's row. Elements must be managed Timer
            // objects, because only their row index is stored.
            for (RealmObject linkedObject : (RealmList<? extends RealmObject>) value) {
                links.add(linkedObject.row.getIndex());
            }
        }
    }

    @Override
    public RealmList<Group2Module> getGroup2Modules() {
        return new RealmList<Group2Module>(Group2Module.class, row.getLinkList(INDEX_GROUP2MODULES), realm);
    }

    /**
     * Same replacement rule as setTimers: null keeps the current links, and any other list clears
     * them and then links each element's row in order.
     */
    @Override
    public void setGroup2Modules(RealmList<ch.landazo.btswitch.models.groups.Group2Module> value) {
        LinkView links = row.getLinkList(INDEX_GROUP2MODULES);
        if (value != null) {
            links.clear();
            for (RealmObject linkedObject : (RealmList<? extends RealmObject>) value) {
                links.add(linkedObject.row.getIndex());
            }
        }
    }

    @Override
    public RealmList<Preset> getPresets() {
        return new RealmList<Preset>(Preset.class, row.getLinkList(INDEX_PRESETS), realm);
    }

    /**
     * Same replacement rule as setTimers, here for the presets link list into class_Preset.
     */
    @Override
    public void setPresets(RealmList<ch.landazo.btswitch.models.scenarios.Preset> value) {
        LinkView links = row.getLinkList(INDEX_PRESETS);
        if (value != null) {
            links.clear();
            for (RealmObject linkedObject : (RealmList<? extends RealmObject>) value) {
                links.add(linkedObject.row.getIndex());
            }
        }
    }

    /**
     * Creates the Module table only when it is absent and returns the existing table untouched
     * otherwise. The column names and types added here are exactly the 14 that validateTable
     * expects. Five of them are links to other tables.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Module")) {
            Table table = transaction.getTable("class_Module");
            table.addColumn(ColumnType.STRING, "id");
            table.addColumn(ColumnType.STRING, "label");
            table.addColumn(ColumnType.INTEGER, "codeType");
            table.addColumn(ColumnType.STRING, "wheelLetter");
            table.addColumn(ColumnType.STRING, "wheelNumber");
            table.addColumn(ColumnType.STRING, "learnIndex");
            table.addColumn(ColumnType.FLOAT, "dimLevel");
            // A link column needs its target table to exist when it is added, so the Device table
            // is created first if this transaction does not yet have it.
            if (!transaction.hasTable("class_Device")) {
                DeviceRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "device", transaction.getTable("class_Device"));
            table.addColumn(ColumnType.STRING, "onLabel");
            table.addColumn(ColumnType.STRING, "offLabel");
            if (!transaction.hasTable("class_Image")) {
                ImageRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "moduleImage", transaction.getTable("class_Image"));
            if (!transaction.hasTable("class_Timer")) {
                TimerRealmProxy.initTable(transaction);
            }
            // LINK_LIST columns hold an ordered list of row references, which backs the RealmList
            // fields. A LINK column, by contrast, holds at most one reference.
            table.addColumnLink(ColumnType.LINK_LIST, "timers", transaction.getTable("class_Timer"));
            if (!transaction.hasTable("class_Group2Module")) {
                Group2ModuleRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "group2Modules", transaction.getTable("class_Group2Module"));
            if (!transaction.hasTable("class_Preset")) {
                PresetRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "presets", transaction.getTable("class_Preset"));
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_Module");
    }

    /**
     * Checks that the stored Module table matches this class: it must exist, have exactly 14
     * columns, and have every field name with the right column type and link target. Any mismatch
     * throws RealmMigrationNeededException with the Realm's path. On the way through it also sets
     * columnIndices and every INDEX_ field.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Module")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Module class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Module");
        // The column count must match exactly, so a table with one extra column, making 15, is
        // rejected just like a table with a missing one.
        if (table.getColumnCount() != 14) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 14 but was " + table.getColumnCount());
        }
        // Builds a map from column name to column type for the 14 positions, so the checks below
        // can look fields up by name.
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        for (long i = 0; i < 14; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // The map is rebuilt on every call. A column name the table lacks makes getColumnIndex
        // return -1, which is reported as a missing field.
        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type Module");
            }
            columnIndices.put(fieldName, index);
        }
        // All positions are resolved by name, so the column order on disk may differ from
        // initTable's order. These assignments happen before the type checks below, so they stay
        // set even if a later check throws.
        INDEX_ID = table.getColumnIndex("id");
        INDEX_LABEL = table.getColumnIndex("label");
        INDEX_CODETYPE = table.getColumnIndex("codeType");
        INDEX_WHEELLETTER = table.getColumnIndex("wheelLetter");
        INDEX_WHEELNUMBER = table.getColumnIndex("wheelNumber");
        INDEX_LEARNINDEX = table.getColumnIndex("learnIndex");
        INDEX_DIMLEVEL = table.getColumnIndex("dimLevel");
        INDEX_DEVICE = table.getColumnIndex("device");
        INDEX_ONLABEL = table.getColumnIndex("onLabel");
        INDEX_OFFLABEL = table.getColumnIndex("offLabel");
        INDEX_MODULEIMAGE = table.getColumnIndex("moduleImage");
        INDEX_TIMERS = table.getColumnIndex("timers");
        INDEX_GROUP2MODULES = table.getColumnIndex("group2Modules");
        INDEX_PRESETS = table.getColumnIndex("presets");

        // Each field is first checked for presence and then for the column type its Java type
        // needs: String needs STRING, int needs INTEGER and float needs FLOAT.
        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id'");
        }
        if (columnTypes.get("id") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'id'");
        }

        if (!columnTypes.containsKey("label")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'label'");
        }
        if (columnTypes.get("label") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'label'");
        }

        if (!columnTypes.containsKey("codeType")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'codeType'");
        }
        if (columnTypes.get("codeType") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'codeType'");
        }

        if (!columnTypes.containsKey("wheelLetter")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'wheelLetter'");
        }
        if (columnTypes.get("wheelLetter") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'wheelLetter'");
        }

        if (!columnTypes.containsKey("wheelNumber")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'wheelNumber'");
        }
        if (columnTypes.get("wheelNumber") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'wheelNumber'");
        }

        if (!columnTypes.containsKey("learnIndex")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'learnIndex'");
        }
        if (columnTypes.get("learnIndex") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'learnIndex'");
        }

        if (!columnTypes.containsKey("dimLevel")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'dimLevel'");
        }
        if (columnTypes.get("dimLevel") != ColumnType.FLOAT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'float' for field 'dimLevel'");
        }

        // Link fields need two more checks: the target table must exist, and the table the column
        // actually links to must have the same schema as that target.
        if (!columnTypes.containsKey("device")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'device'");
        }
        if (columnTypes.get("device") != ColumnType.LINK) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Device' for field 'device'");
        }
        if (!transaction.hasTable("class_Device")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Device' for field 'device'");
        }
        Table table_7 = transaction.getTable("class_Device");
        // The link target is compared by schema, not by table name. The error message names both
        // tables when they differ.
        if (!table.getLinkTarget(INDEX_DEVICE).hasSameSchema(table_7)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'device': '" + table.getLinkTarget(INDEX_DEVICE).getName() + "' expected - was '" + table_7.getName() + "'");
        }

        if (!columnTypes.containsKey("onLabel")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'onLabel'");
        }
        if (columnTypes.get("onLabel") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'onLabel'");
        }

        if (!columnTypes.containsKey("offLabel")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'offLabel'");
        }
        if (columnTypes.get("offLabel") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'offLabel'");
        }

        if (!columnTypes.containsKey("moduleImage")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'moduleImage'");
        }
        if (columnTypes.get("moduleImage") != ColumnType.LINK) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Image' for field 'moduleImage'");
        }
        if (!transaction.hasTable("class_Image")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Image' for field 'moduleImage'");
        }
        Table table_11 = transaction.getTable("class_Image");
        if (!table.getLinkTarget(INDEX_MODULEIMAGE).hasSameSchema(table_11)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'moduleImage': '" + table.getLinkTarget(INDEX_MODULEIMAGE).getName() + "' expected - was '" + table_11.getName() + "'");
        }

        // RealmList fields must be LINK_LIST columns, and their target tables are checked the same
        // way as single links.
        if (!columnTypes.containsKey("timers")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'timers'");
        }
        if (columnTypes.get("timers") != ColumnType.LINK_LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Timer' for field 'timers'");
        }
        if (!transaction.hasTable("class_Timer")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Timer' for field 'timers'");
        }
        Table table_12 = transaction.getTable("class_Timer");
        if (!table.getLinkTarget(INDEX_TIMERS).hasSameSchema(table_12)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'timers': '" + table.getLinkTarget(INDEX_TIMERS).getName() + "' expected - was '" + table_12.getName() + "'");
        }

        if (!columnTypes.containsKey("group2Modules")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'group2Modules'");
        }
        if (columnTypes.get("group2Modules") != ColumnType.LINK_LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Group2Module' for field 'group2Modules'");
        }
        if (!transaction.hasTable("class_Group2Module")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Group2Module' for field 'group2Modules'");
        }
        Table table_13 = transaction.getTable("class_Group2Module");
        if (!table.getLinkTarget(INDEX_GROUP2MODULES).hasSameSchema(table_13)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'group2Modules': '" + table.getLinkTarget(INDEX_GROUP2MODULES).getName() + "' expected - was '" + table_13.getName() + "'");
        }

        if (!columnTypes.containsKey("presets")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'presets'");
        }
        if (columnTypes.get("presets") != ColumnType.LINK_LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Preset' for field 'presets'");
        }
        if (!transaction.hasTable("class_Preset")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Preset' for field 'presets'");
        }
        Table table_14 = transaction.getTable("class_Preset");
        if (!table.getLinkTarget(INDEX_PRESETS).hasSameSchema(table_14)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'presets': '" + table.getLinkTarget(INDEX_PRESETS).getName() + "' expected - was '" + table_14.getName() + "'");
        }
    }

    /**
     * These are static, so every instance shares them. They hold column positions for the table
     * that validateTable last checked.
     */
    private static long INDEX_ID;
    private static long INDEX_LABEL;
    private static long INDEX_CODETYPE;
    private static long INDEX_WHEELLETTER;
    private static long INDEX_WHEELNUMBER;
    private static long INDEX_LEARNINDEX;
    private static long INDEX_DIMLEVEL;
    private static long INDEX_DEVICE;
    private static long INDEX_ONLABEL;
    private static long INDEX_OFFLABEL;
    private static long INDEX_MODULEIMAGE;
    private static long INDEX_TIMERS;
    private static long INDEX_GROUP2MODULES;
    private static long INDEX_PRESETS;

    /**
     * Returns the table name used by initTable, validateTable and the related proxies' link
     * checks.
     */
    public static String getTableName() {
        return "class_Module";
    }

    /**
     * Lists the 14 persisted field names in column order. validateTable looks each one up, and the
     * list is wrapped as unmodifiable so callers cannot change it.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("label");
        fieldNames.add("codeType");
        fieldNames.add("wheelLetter");
        fieldNames.add("wheelNumber");
        fieldNames.add("learnIndex");
        fieldNames.add("dimLevel");
        fieldNames.add("device");
        fieldNames.add("onLabel");
        fieldNames.add("offLabel");
        fieldNames.add("moduleImage");
        fieldNames.add("timers");
        fieldNames.add("group2Modules");
        fieldNames.add("presets");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Stays null until validateTable runs. After that it maps each field name to its column
     * position, so callers see whatever table was validated last.
     */
    private static Map<String, Long> columnIndices;
    public static Map<String, Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * Always creates a new Module row and fills it from the JSON object. A key that is missing or
     * null is skipped, because org.json's isNull is true in both cases, so that column keeps its
     * default. Nested objects and list items are created through their own proxies, and the update
     * flag is passed on to them. For example, {"id":"a","timers":[{},{}]} gives a new row with id
     * "a" and two new Timer rows linked in order.
     */
    public static ch.landazo.btswitch.models.module.Module createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        ch.landazo.btswitch.models.module.Module obj = realm.createObject(ch.landazo.btswitch.models.module.Module.class);
        if (!json.isNull("id")) {
            obj.setId((String) json.getString("id"));
        }
        if (!json.isNull("label")) {
            obj.setLabel((String) json.getString("label"));
        }
        if (!json.isNull("codeType")) {
            // getInt throws JSONException when the value cannot be read as a number.
            obj.setCodeType((int) json.getInt("codeType"));
        }
        if (!json.isNull("wheelLetter")) {
            obj.setWheelLetter((String) json.getString("wheelLetter"));
        }
        if (!json.isNull("wheelNumber")) {
            obj.setWheelNumber((String) json.getString("wheelNumber"));
        }
        if (!json.isNull("learnIndex")) {
            obj.setLearnIndex((String) json.getString("learnIndex"));
        }
        if (!json.isNull("dimLevel")) {
            // JSON numbers are read as double and narrowed, so 0.1 is stored as the nearest float
            // value.
            obj.setDimLevel((float) json.getDouble("dimLevel"));
        }
        if (!json.isNull("device")) {
            // The nested JSON object becomes a Device row first, and only then is it linked from
            // this Module.
            Device deviceObj = DeviceRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("device"), update);
            obj.setDevice(deviceObj);
        }
        if (!json.isNull("onLabel")) {
            obj.setOnLabel((String) json.getString("onLabel"));
        }
        if (!json.isNull("offLabel")) {
            obj.setOffLabel((String) json.getString("offLabel"));
        }
        if (!json.isNull("moduleImage")) {
            Image moduleImageObj = ImageRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("moduleImage"), update);
            obj.setModuleImage(moduleImageObj);
        }
        // The list is emptied before filling, so the stored timers come out in the same order as
        // the JSON array.
        if (!json.isNull("timers")) {
            obj.getTimers().clear();
            JSONArray array = json.getJSONArray("timers");
            for (int i = 0; i < array.length(); i++) {
                Timer item = TimerRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                obj.getTimers().add(item);
            }
        }
        if (!json.isNull("group2Modules")) {
            obj.getGroup2Modules().clear();
            JSONArray array = json.getJSONArray("group2Modules");
            for (int i = 0; i < array.length(); i++) {
                Group2Module item = Group2ModuleRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                obj.getGroup2Modules().add(item);
            }
        }
        if (!json.isNull("presets")) {
            obj.getPresets().clear();
            JSONArray array = json.getJSONArray("presets");
            for (int i = 0; i < array.length(); i++) {
                Preset item = PresetRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                obj.getPresets().add(item);
            }
        }
        return obj;
    }

    /**
     * Reads one JSON object from the stream into a new Module row. The reader must be positioned
     * at that object's opening brace, and it ends just past the closing brace.
     */
    public static ch.landazo.btswitch.models.module.Module createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        ch.landazo.btswitch.models.module.Module obj = realm.createObject(ch.landazo.btswitch.models.module.Module.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // peek is checked after nextName has consumed the key. When the value is null, none of
            // the branches match and the else branch skips the null.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId((String) reader.nextString());
            } else if (name.equals("label") && reader.peek() != JsonToken.NULL) {
                obj.setLabel((String) reader.nextString());
            } else if (name.equals("codeType") && reader.peek() != JsonToken.NULL) {
                obj.setCodeType((int) reader.nextInt());
            } else if (name.equals("wheelLetter") && reader.peek() != JsonToken.NULL) {
                obj.setWheelLetter((String) reader.nextString());
            } else if (name.equals("wheelNumber") && reader.peek() != JsonToken.NULL) {
                obj.setWheelNumber((String) reader.nextString());
            } else if (name.equals("learnIndex") && reader.peek() != JsonToken.NULL) {
                obj.setLearnIndex((String) reader.nextString());
            } else if (name.equals("dimLevel") && reader.peek() != JsonToken.NULL) {
                obj.setDimLevel((float) reader.nextDouble());
            } else if (name.equals("device") && reader.peek() != JsonToken.NULL) {
                // The Device proxy consumes the whole nested object, braces included, so the loop
                // carries on at the next key.
                Device deviceObj = DeviceRealmProxy.createUsingJsonStream(realm, reader);
                obj.setDevice(deviceObj);
            } else if (name.equals("onLabel") && reader.peek() != JsonToken.NULL) {
                obj.setOnLabel((String) reader.nextString());
            } else if (name.equals("offLabel") && reader.peek() != JsonToken.NULL) {
                obj.setOffLabel((String) reader.nextString());
            } else if (name.equals("moduleImage") && reader.peek() != JsonToken.NULL) {
                Image moduleImageObj = ImageRealmProxy.createUsingJsonStream(realm, reader);
                obj.setModuleImage(moduleImageObj);
            } else if (name.equals("timers") && reader.peek() != JsonToken.NULL) {
                // The array brackets are consumed here, and each element is read as a full object
                // by the Timer proxy.
                reader.beginArray();
                while (reader.hasNext()) {
                    Timer item = TimerRealmProxy.createUsingJsonStream(realm, reader);
                    obj.getTimers().add(item);
                }
                reader.endArray();
            } else if (name.equals("group2Modules") && reader.peek() != JsonToken.NULL) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Group2Module item = Group2ModuleRealmProxy.createUsingJsonStream(realm, reader);
                    obj.getGroup2Modules().add(item);
                }
                reader.endArray();
            } else if (name.equals("presets") && reader.peek() != JsonToken.NULL) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Preset item = PresetRealmProxy.createUsingJsonStream(realm, reader);
                    obj.getPresets().add(item);
                }
                reader.endArray();
            } else {
                // Consumes values for unknown keys and null values, whatever their shape, so the
                // reader stays in step with the object.
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * An object already held by a Realm with the same path is returned as is. An unmanaged object,
     * or one from a Realm at another path, is copied into this Realm.
     */
    public static ch.landazo.btswitch.models.module.Module copyOrUpdate(Realm realm, ch.landazo.btswitch.models.module.Module object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    /**
     * Creates a new Module row and copies every field of newObject into it, then follows each link
     * and list item. The cache maps source objects to their copies, so an object reached twice is
     * copied only once.
     */
    public static ch.landazo.btswitch.models.module.Module copy(Realm realm, ch.landazo.btswitch.models.module.Module newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        ch.landazo.btswitch.models.module.Module realmObject = realm.createObject(ch.landazo.btswitch.models.module.Module.class);
        // The new row is added to the cache before any links are followed. If a linked object
        // leads back to this same Module, the lookup then returns this copy instead of creating
        // another row.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        // A null string in the source is written as an empty string, while primitive fields are
        // copied unchanged.
        realmObject.setId(((String) newObject.getId()) != null ? ((String) newObject.getId()) : "");
        realmObject.setLabel(((String) newObject.getLabel()) != null ? ((String) newObject.getLabel()) : "");
        realmObject.setCodeType(((int) newObject.getCodeType()));
        realmObject.setWheelLetter(((String) newObject.getWheelLetter()) != null ? ((String) newObject.getWheelLetter()) : "");
        realmObject.setWheelNumber(((String) newObject.getWheelNumber()) != null ? ((String) newObject.getWheelNumber()) : "");
        realmObject.setLearnIndex(((String) newObject.getLearnIndex()) != null ? ((String) newObject.getLearnIndex()) : "");
        realmObject.setDimLevel(((float) newObject.getDimLevel()));
        Device deviceObj = ((ch.landazo.btswitch.models.module.Module) newObject).getDevice();
        // A null device in the source leaves the new row's link empty.
        if (deviceObj != null) {
            Device cachedevice = (Device) cache.get(deviceObj);
            // A Device already copied during this operation is reused from the cache. Otherwise
            // copyOrUpdate either keeps a Device already in this Realm or copies it.
            if (cachedevice != null) {
                realmObject.setDevice(cachedevice);
            } else {
                realmObject.setDevice(DeviceRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.device.Device) deviceObj, update, cache));
            }
        }
        realmObject.setOnLabel(((String) newObject.getOnLabel()) != null ? ((String) newObject.getOnLabel()) : "");
        realmObject.setOffLabel(((String) newObject.getOffLabel()) != null ? ((String) newObject.getOffLabel()) : "");
        Image moduleImageObj = ((ch.landazo.btswitch.models.module.Module) newObject).getModuleImage();
        if (moduleImageObj != null) {
            Image cachemoduleImage = (Image) cache.get(moduleImageObj);
            if (cachemoduleImage != null) {
                realmObject.setModuleImage(cachemoduleImage);
            } else {
                realmObject.setModuleImage(ImageRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.image.Image) moduleImageObj, update, cache));
            }
        }
        RealmList<Timer> timersList = ((ch.landazo.btswitch.models.module.Module) newObject).getTimers();
        // The new row's list starts out empty, so source items are appended in order. Each one
        // comes from the cache or from a fresh copyOrUpdate.
        if (timersList != null) {
            RealmList<Timer> timersRealmList = realmObject.getTimers();
            for (int i = 0; i < timersList.size(); i++) {
                Timer timersItem = timersList.get(i);
                Timer cachetimers = (Timer) cache.get(timersItem);
                if (cachetimers != null) {
                    timersRealmList.add(cachetimers);
                } else {
                    timersRealmList.add(TimerRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.timer.Timer) timersList.get(i), update, cache));
                }
            }
        }
        RealmList<Group2Module> group2ModulesList = ((ch.landazo.btswitch.models.module.Module) newObject).getGroup2Modules();
        if (group2ModulesList != null) {
            RealmList<Group2Module> group2ModulesRealmList = realmObject.getGroup2Modules();
            for (int i = 0; i < group2ModulesList.size(); i++) {
                Group2Module group2ModulesItem = group2ModulesList.get(i);
                Group2Module cachegroup2Modules = (Group2Module) cache.get(group2ModulesItem);
                if (cachegroup2Modules != null) {
                    group2ModulesRealmList.add(cachegroup2Modules);
                } else {
                    group2ModulesRealmList.add(Group2ModuleRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.groups.Group2Module) group2ModulesList.get(i), update, cache));
                }
            }
        }
        RealmList<Preset> presetsList = ((ch.landazo.btswitch.models.module.Module) newObject).getPresets();
        if (presetsList != null) {
            RealmList<Preset> presetsRealmList = realmObject.getPresets();
            for (int i = 0; i < presetsList.size(); i++) {
                Preset presetsItem = presetsList.get(i);
                Preset cachepresets = (Preset) cache.get(presetsItem);
                if (cachepresets != null) {
                    presetsRealmList.add(cachepresets);
                } else {
                    presetsRealmList.add(PresetRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.scenarios.Preset) presetsList.get(i), update, cache));
                }
            }
        }
        return realmObject;
    }

    /**
     * Overwrites every field of the managed realmObject with values from newObject. Unlike copy, a
     * null link in newObject clears the stored link, and each list is emptied before it is
     * refilled. Nested objects always go through copyOrUpdate with update set to true.
     */
    static ch.landazo.btswitch.models.module.Module update(Realm realm, ch.landazo.btswitch.models.module.Module realmObject, ch.landazo.btswitch.models.module.Module newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setId(((String) newObject.getId()) != null ? ((String) newObject.getId()) : "");
        realmObject.setLabel(((String) newObject.getLabel()) != null ? ((String) newObject.getLabel()) : "");
        realmObject.setCodeType(((int) newObject.getCodeType()));
        realmObject.setWheelLetter(((String) newObject.getWheelLetter()) != null ? ((String) newObject.getWheelLetter()) : "");
        realmObject.setWheelNumber(((String) newObject.getWheelNumber()) != null ? ((String) newObject.getWheelNumber()) : "");
        realmObject.setLearnIndex(((String) newObject.getLearnIndex()) != null ? ((String) newObject.getLearnIndex()) : "");
        realmObject.setDimLevel(((float) newObject.getDimLevel()));
        Device deviceObj = ((ch.landazo.btswitch.models.module.Module) newObject).getDevice();
        if (deviceObj != null) {
            Device cachedevice = (Device) cache.get(deviceObj);
            if (cachedevice != null) {
                realmObject.setDevice(cachedevice);
            } else {
                realmObject.setDevice(DeviceRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.device.Device) deviceObj, true, cache));
            }
        } else {
            // A null device in the source removes the existing link instead of keeping it.
            realmObject.setDevice(null);
        }
        realmObject.setOnLabel(((String) newObject.getOnLabel()) != null ? ((String) newObject.getOnLabel()) : "");
        realmObject.setOffLabel(((String) newObject.getOffLabel()) != null ? ((String) newObject.getOffLabel()) : "");
        Image moduleImageObj = ((ch.landazo.btswitch.models.module.Module) newObject).getModuleImage();
        if (moduleImageObj != null) {
            Image cachemoduleImage = (Image) cache.get(moduleImageObj);
            if (cachemoduleImage != null) {
                realmObject.setModuleImage(cachemoduleImage);
            } else {
                realmObject.setModuleImage(ImageRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.image.Image) moduleImageObj, true, cache));
            }
        } else {
            realmObject.setModuleImage(null);
        }
        RealmList<Timer> timersList = ((ch.landazo.btswitch.models.module.Module) newObject).getTimers();
        RealmList<Timer> timersRealmList = realmObject.getTimers();
        // Old entries are cleared first, so only the source's timers remain. A null source list
        // leaves the stored list empty.
        timersRealmList.clear();
        if (timersList != null) {
            for (int i = 0; i < timersList.size(); i++) {
                Timer timersItem = timersList.get(i);
                Timer cachetimers = (Timer) cache.get(timersItem);
                if (cachetimers != null) {
                    timersRealmList.add(cachetimers);
                } else {
                    timersRealmList.add(TimerRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.timer.Timer) timersList.get(i), true, cache));
                }
            }
        }
        RealmList<Group2Module> group2ModulesList = ((ch.landazo.btswitch.models.module.Module) newObject).getGroup2Modules();
        RealmList<Group2Module> group2ModulesRealmList = realmObject.getGroup2Modules();
        group2ModulesRealmList.clear();
        if (group2ModulesList != null) {
            for (int i = 0; i < group2ModulesList.size(); i++) {
                Group2Module group2ModulesItem = group2ModulesList.get(i);
                Group2Module cachegroup2Modules = (Group2Module) cache.get(group2ModulesItem);
                if (cachegroup2Modules != null) {
                    group2ModulesRealmList.add(cachegroup2Modules);
                } else {
                    group2ModulesRealmList.add(Group2ModuleRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.groups.Group2Module) group2ModulesList.get(i), true, cache));
                }
            }
        }
        RealmList<Preset> presetsList = ((ch.landazo.btswitch.models.module.Module) newObject).getPresets();
        RealmList<Preset> presetsRealmList = realmObject.getPresets();
        presetsRealmList.clear();
        if (presetsList != null) {
            for (int i = 0; i < presetsList.size(); i++) {
                Preset presetsItem = presetsList.get(i);
                Preset cachepresets = (Preset) cache.get(presetsItem);
                if (cachepresets != null) {
                    presetsRealmList.add(cachepresets);
                } else {
                    presetsRealmList.add(PresetRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.scenarios.Preset) presetsList.get(i), true, cache));
                }
            }
        }
        return realmObject;
    }

    /**
     * Returns "Invalid object" when the object is not valid. Otherwise it lists each field as
     * {name:value}. Links show only their type name or "null", and lists show only their size, for
     * example {timers:RealmList<Timer>[2]}.
     */
    @Override
    public String toString() {
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Module = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{label:");
        stringBuilder.append(getLabel());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{codeType:");
        stringBuilder.append(getCodeType());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{wheelLetter:");
        stringBuilder.append(getWheelLetter());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{wheelNumber:");
        stringBuilder.append(getWheelNumber());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{learnIndex:");
        stringBuilder.append(getLearnIndex());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{dimLevel:");
        stringBuilder.append(getDimLevel());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{device:");
        stringBuilder.append(getDevice() != null ? "Device" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{onLabel:");
        stringBuilder.append(getOnLabel());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{offLabel:");
        stringBuilder.append(getOffLabel());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{moduleImage:");
        stringBuilder.append(getModuleImage() != null ? "Image" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{timers:");
        stringBuilder.append("RealmList<Timer>[").append(getTimers().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{group2Modules:");
        stringBuilder.append("RealmList<Group2Module>[").append(getGroup2Modules().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{presets:");
        stringBuilder.append("RealmList<Preset>[").append(getPresets().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Combines the Realm path, table name and row index with the usual 17 and 31 multipliers. This
     * keeps it in step with equals, which compares the same three values.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the high 32 bits of the row index into the low 32 bits. For row index 5 the high
        // half is 0, so 5 is added.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they are of the same class and point at the same row index of the
     * same table in a Realm with the same path. Field values are not compared, so separate
     * instances for one row are equal.
     */
    @Override
    public boolean equals(Object o) {
       if (this == o) return true;
       if (o == null || getClass() != o.getClass()) return false;

       ModuleRealmProxy aModule = (ModuleRealmProxy)o;

       String path = realm.getPath();
       String otherPath = aModule.realm.getPath();
       // The paths are compared in a null-tolerant way: two null paths count as equal, and one
       // null path does not.
       if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

       String tableName = row.getTable().getName();
       String otherTableName = aModule.row.getTable().getName();
       if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

       if (row.getIndex() != aModule.row.getIndex()) return false;

       return true;
   }

}
