/*
 * Maps the Timer model onto rows of the class_Timer table in a Realm. Each accessor reads or
 * writes one column through a static index, and those indices and the columnIndices map are set
 * only by validateTable, so validateTable must run against the table that initTable creates or
 * finds before any proxy touches a row. Rows are filled from a JSONObject, from a JsonReader
 * stream, or by copying a Timer that is unmanaged or managed by a Realm with a different path.
 * copy and update send the module link through ModuleRealmProxy and share one cache, so a Module
 * reached twice is copied once. equals and hashCode count two proxies as the same when Realm path,
 * table name and row index all agree.
 */
package io.realm;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.timer.Timer;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row-backed proxy for the Timer model. The seven weekday flags are stored as one binary
 * column, read and written as a whole byte array.
 */
public class TimerRealmProxy extends Timer
    implements RealmObjectProxy {

    /**
     * Each plain accessor checks the Realm first and then goes to the column named by its static
     * index; only the two module accessors leave out that check.
     */
    @Override
    public String getId() {
        realm.checkIfValid();
        // The string comes straight from the column, so a row created from JSON without an id
        // still holds the column's default value rather than a value set here.
        return (java.lang.String) row.getString(INDEX_ID);
    }

    @Override
    public void setId(String value) {
        realm.checkIfValid();
        row.setString(INDEX_ID, (String) value);
    }

    @Override
    public int getPosition() {
        realm.checkIfValid();
        // The column holds a long and the cast keeps only the low 32 bits, so a stored 4294967297
        // (2^32 + 1) reads back as 1.
        return (int) row.getLong(INDEX_POSITION);
    }

    @Override
    public void setPosition(int value) {
        realm.checkIfValid();
        // Widening int to long loses nothing, so any int written here reads back unchanged through
        // the getter.
        row.setLong(INDEX_POSITION, (long) value);
    }

    @Override
    public String getLabel() {
        realm.checkIfValid();
        // Labels copied by copy or update are never null there, since a null label is written as
        // an empty string.
        return (java.lang.String) row.getString(INDEX_LABEL);
    }

    @Override
    public void setLabel(String value) {
        realm.checkIfValid();
        row.setString(INDEX_LABEL, (String) value);
    }

    /**
     * Like the other link accessors, this skips realm.checkIfValid; a null link reads as null.
     */
    @Override
    public Module getModule() {
        if (row.isNullLink(INDEX_MODULE)) {
            return null;
        }
        // The link column holds a row index of class_Module, and realm.get returns a Module object
        // bound to that row.
        return realm.get(Module.class, row.getLink(INDEX_MODULE));
    }

    @Override
    public void setModule(Module value) {
        if (value == null) {
            // Only this row's link is cleared; the Module row it pointed to stays in its table.
            row.nullifyLink(INDEX_MODULE);
        } else {
            // Only the row index is stored, so the value must already be a managed object
            // of the same Realm; an unmanaged Module has no row to link.
            row.setLink(INDEX_MODULE, value.row.getIndex());
        }
    }

    @Override
    public boolean isTurnsOn() {
        realm.checkIfValid();
        // Booleans have their own column type, which validateTable checks as BOOLEAN.
        return (boolean) row.getBoolean(INDEX_TURNSON);
    }

    @Override
    public void setTurnsOn(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_TURNSON, (boolean) value);
    }

    @Override
    public int getOnHour() {
        realm.checkIfValid();
        // No range is enforced on read or write, so the value is whatever was last stored.
        return (int) row.getLong(INDEX_ONHOUR);
    }

    @Override
    public void setOnHour(int value) {
        realm.checkIfValid();
        // An hour of 25 or -3 is stored as given; any limit on hours and minutes must come from
        // the caller.
        row.setLong(INDEX_ONHOUR, (long) value);
    }

    @Override
    public int getOnMinute() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_ONMINUTE);
    }

    @Override
    public void setOnMinute(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_ONMINUTE, (long) value);
    }

    @Override
    public boolean isTurnsOff() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_TURNSOFF);
    }

    @Override
    public void setTurnsOff(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_TURNSOFF, (boolean) value);
    }

    @Override
    public int getOffHour() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_OFFHOUR);
    }

    @Override
    public void setOffHour(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_OFFHOUR, (long) value);
    }

    @Override
    public int getOffMinute() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_OFFMINUTE);
    }

    @Override
    public void setOffMinute(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_OFFMINUTE, (long) value);
    }

    @Override
    public boolean isSecurityEnabled() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_SECURITYENABLED);
    }

    @Override
    public void setSecurityEnabled(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_SECURITYENABLED, (boolean) value);
    }

    @Override
    public boolean isRepeatEnabled() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_REPEATENABLED);
    }

    @Override
    public void setRepeatEnabled(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_REPEATENABLED, (boolean) value);
    }

    @Override
    public byte[] getActiveWeekdays() {
        realm.checkIfValid();
        // The array length is whatever was last written; copy and update write an empty array when
        // the source has none, so such a Timer reads back an array of length 0.
        return (byte[]) row.getBinaryByteArray(INDEX_ACTIVEWEEKDAYS);
    }

    @Override
    public void setActiveWeekdays(byte[] value) {
        realm.checkIfValid();
        // No length check is made here, so an array of any size, including zero bytes, is accepted
        // and stored whole.
        row.setBinaryByteArray(INDEX_ACTIVEWEEKDAYS, (byte[]) value);
    }

    /**
     * The 13 persisted fields of Timer, in column order. validateTable looks up one column per
     * name.
     */
    private static final List<String> FIELD_NAMES;
    static {
        // Built once when the class loads and then wrapped as unmodifiable, so callers of
        // getFieldNames cannot change the list validateTable walks.
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("position");
        fieldNames.add("label");
        fieldNames.add("module");
        fieldNames.add("turnsOn");
        fieldNames.add("onHour");
        fieldNames.add("onMinute");
        fieldNames.add("turnsOff");
        fieldNames.add("offHour");
        fieldNames.add("offMinute");
        fieldNames.add("securityEnabled");
        fieldNames.add("repeatEnabled");
        fieldNames.add("activeWeekdays");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Filled in by validateTable only; until then every index is 0 and would address the first
     * column.
     */
    private static long INDEX_ID;
    private static long INDEX_POSITION;
    private static long INDEX_LABEL;
    private static long INDEX_MODULE;
    private static long INDEX_TURNSON;
    private static long INDEX_ONHOUR;
    private static long INDEX_ONMINUTE;
    private static long INDEX_TURNSOFF;
    private static long INDEX_OFFHOUR;
    private static long INDEX_OFFMINUTE;
    private static long INDEX_SECURITYENABLED;
    private static long INDEX_REPEATENABLED;
    private static long INDEX_ACTIVEWEEKDAYS;
    /**
     * Stays null until validateTable runs, so getColumnIndices returns null before then.
     */
    private static Map<String, Long> columnIndices;

    /**
     * Creates class_Timer with its 13 columns if it does not exist yet; an existing table is
     * returned unchanged and left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Timer")) {
            // getTable is relied on to create the absent table, which then gets its columns in
            // FIELD_NAMES order: id at 0, position at 1, label at 2, module at 3, and so on up to
            // activeWeekdays at 12.
            Table table = transaction.getTable("class_Timer");
            table.addColumn(ColumnType.STRING, "id");
            table.addColumn(ColumnType.INTEGER, "position");
            table.addColumn(ColumnType.STRING, "label");
            // A link column needs its target table, so that table is created first when it
            // is absent. The table being built already exists, so links back to it resolve.
            if (!transaction.hasTable("class_Module")) {
                ModuleRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "module", transaction.getTable("class_Module"));
            table.addColumn(ColumnType.BOOLEAN, "turnsOn");
            table.addColumn(ColumnType.INTEGER, "onHour");
            table.addColumn(ColumnType.INTEGER, "onMinute");
            table.addColumn(ColumnType.BOOLEAN, "turnsOff");
            table.addColumn(ColumnType.INTEGER, "offHour");
            table.addColumn(ColumnType.INTEGER, "offMinute");
            table.addColumn(ColumnType.BOOLEAN, "securityEnabled");
            table.addColumn(ColumnType.BOOLEAN, "repeatEnabled");
            // The weekday flags need a BINARY column; validateTable rejects any other type under
            // this name.
            table.addColumn(ColumnType.BINARY, "activeWeekdays");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_Timer");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        // Every failure in this method throws RealmMigrationNeededException carrying the Realm
        // file path, and validation stops at the first mismatch.
        if (!transaction.hasTable("class_Timer")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Timer class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Timer");
        // The count must be exactly 13, the size of FIELD_NAMES and the loop bound below.
        if (table.getColumnCount() != 13) {
            // Both extra and missing columns fail here, before any name is checked; a table with
            // 14 columns stops with "expected 13 but was 14".
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 13 but was " + table.getColumnCount());
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Names and types of all 13 columns are read into a map, so the type checks below look
        // fields up by name and do not depend on column order.
        for (long i = 0; i < 13; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // A new map is assigned before the names are checked, so if a field is missing the
        // exception leaves it holding only the fields found before that one.
        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            // getColumnIndex returns -1 for a name the table does not have, which is taken to mean
            // the field was removed or renamed.
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type Timer");
            }
            columnIndices.put(fieldName, index);
        }
        // Shared by all proxies of this class, so they hold the layout of the table validated last.
        INDEX_ID = table.getColumnIndex("id");
        // These are the same indices just stored in columnIndices, now kept in fields so each
        // accessor can use them without a map lookup.
        INDEX_POSITION = table.getColumnIndex("position");
        INDEX_LABEL = table.getColumnIndex("label");
        INDEX_MODULE = table.getColumnIndex("module");
        INDEX_TURNSON = table.getColumnIndex("turnsOn");
        INDEX_ONHOUR = table.getColumnIndex("onHour");
        INDEX_ONMINUTE = table.getColumnIndex("onMinute");
        INDEX_TURNSOFF = table.getColumnIndex("turnsOff");
        INDEX_OFFHOUR = table.getColumnIndex("offHour");
        INDEX_OFFMINUTE = table.getColumnIndex("offMinute");
        INDEX_SECURITYENABLED = table.getColumnIndex("securityEnabled");
        INDEX_REPEATENABLED = table.getColumnIndex("repeatEnabled");
        INDEX_ACTIVEWEEKDAYS = table.getColumnIndex("activeWeekdays");

        // Each field is checked for presence and then for its exact column type; an int field held
        // in a STRING column, for example, fails with the Invalid type message.
        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id'");
        }
        if (columnTypes.get("id") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'id'");
        }

        if (!columnTypes.containsKey("position")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'position'");
        }
        if (columnTypes.get("position") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'position'");
        }

        if (!columnTypes.containsKey("label")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'label'");
        }
        if (columnTypes.get("label") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'label'");
        }

        if (!columnTypes.containsKey("module")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'module'");
        }
        if (columnTypes.get("module") != ColumnType.LINK) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Module' for field 'module'");
        }
        // A link column is only usable if its target class table exists in the same Realm, so that
        // is checked before the target's schema is compared.
        if (!transaction.hasTable("class_Module")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Module' for field 'module'");
        }
        Table table_3 = transaction.getTable("class_Module");
        // The link must point at a table with the Module schema, not just any table.
        if (!table.getLinkTarget(INDEX_MODULE).hasSameSchema(table_3)) {
            // The message reports the table the link really points at as the expected one and
            // class_Module as what was found.
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'module': '" + table.getLinkTarget(INDEX_MODULE).getName() + "' expected - was '" + table_3.getName() + "'");
        }

        if (!columnTypes.containsKey("turnsOn")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'turnsOn'");
        }
        if (columnTypes.get("turnsOn") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'turnsOn'");
        }

        if (!columnTypes.containsKey("onHour")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'onHour'");
        }
        if (columnTypes.get("onHour") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'onHour'");
        }

        if (!columnTypes.containsKey("onMinute")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'onMinute'");
        }
        if (columnTypes.get("onMinute") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'onMinute'");
        }

        if (!columnTypes.containsKey("turnsOff")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'turnsOff'");
        }
        if (columnTypes.get("turnsOff") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'turnsOff'");
        }

        if (!columnTypes.containsKey("offHour")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'offHour'");
        }
        if (columnTypes.get("offHour") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'offHour'");
        }

        if (!columnTypes.containsKey("offMinute")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'offMinute'");
        }
        if (columnTypes.get("offMinute") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'offMinute'");
        }

        if (!columnTypes.containsKey("securityEnabled")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'securityEnabled'");
        }
        if (columnTypes.get("securityEnabled") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'securityEnabled'");
        }

        if (!columnTypes.containsKey("repeatEnabled")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'repeatEnabled'");
        }
        if (columnTypes.get("repeatEnabled") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'repeatEnabled'");
        }

        if (!columnTypes.containsKey("activeWeekdays")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'activeWeekdays'");
        }
        // A byte[] field must be a BINARY column; any other type fails here, as the last check.
        if (columnTypes.get("activeWeekdays") != ColumnType.BINARY) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'byte[]' for field 'activeWeekdays'");
        }
    }

    public static String getTableName() {
        // The name is the model name with a class_ prefix, the same name initTable creates and
        // validateTable checks.
        return "class_Timer";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public static Map<String,Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * Always creates a new row, since there is no primary key to find an existing one; update is
     * only passed on to linked objects. Missing keys and JSON nulls leave the default value.
     */
    public static Timer createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The row is created before any field is read, so a JSONException partway through leaves a
        // new row with only the earlier fields set.
        Timer obj = realm.createObject(Timer.class);
        if (!json.isNull("id")) {
            obj.setId((String) json.getString("id"));
        }
        if (!json.isNull("position")) {
            // getInt throws JSONException when the value cannot be read as a number, which ends
            // the method with the row already created.
            obj.setPosition((int) json.getInt("position"));
        }
        if (!json.isNull("label")) {
            obj.setLabel((String) json.getString("label"));
        }
        if (!json.isNull("module")) {
            // The nested object goes to ModuleRealmProxy with the same update flag, and the Module
            // it returns is linked by its row index.
            Module moduleObj = ModuleRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("module"), update);
            obj.setModule(moduleObj);
        }
        if (!json.isNull("turnsOn")) {
            obj.setTurnsOn((boolean) json.getBoolean("turnsOn"));
        }
        if (!json.isNull("onHour")) {
            obj.setOnHour((int) json.getInt("onHour"));
        }
        if (!json.isNull("onMinute")) {
            obj.setOnMinute((int) json.getInt("onMinute"));
        }
        if (!json.isNull("turnsOff")) {
            obj.setTurnsOff((boolean) json.getBoolean("turnsOff"));
        }
        if (!json.isNull("offHour")) {
            obj.setOffHour((int) json.getInt("offHour"));
        }
        if (!json.isNull("offMinute")) {
            obj.setOffMinute((int) json.getInt("offMinute"));
        }
        if (!json.isNull("securityEnabled")) {
            obj.setSecurityEnabled((boolean) json.getBoolean("securityEnabled"));
        }
        if (!json.isNull("repeatEnabled")) {
            obj.setRepeatEnabled((boolean) json.getBoolean("repeatEnabled"));
        }
        if (!json.isNull("activeWeekdays")) {
            // Binary values travel as Base64 text.
            obj.setActiveWeekdays(Base64.decode(json.getString("activeWeekdays"), Base64.DEFAULT));
        }
        return obj;
    }

    /**
     * Reads one JSON object from the stream into a new row. Unknown names and null values are
     * skipped, so the reader ends just past the object.
     */
    public static Timer createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        Timer obj = realm.createObject(Timer.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A JSON null fails the peek test, falls through to skipValue, and leaves the field at
            // its default.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId((String) reader.nextString());
            } else if (name.equals("position") && reader.peek() != JsonToken.NULL) {
                obj.setPosition((int) reader.nextInt());
            } else if (name.equals("label") && reader.peek() != JsonToken.NULL) {
                obj.setLabel((String) reader.nextString());
            } else if (name.equals("module") && reader.peek() != JsonToken.NULL) {
                // ModuleRealmProxy.createUsingJsonStream reads the nested object from this same
                // reader, so the loop goes on with the next name.
                Module moduleObj = ModuleRealmProxy.createUsingJsonStream(realm, reader);
                obj.setModule(moduleObj);
            } else if (name.equals("turnsOn") && reader.peek() != JsonToken.NULL) {
                obj.setTurnsOn((boolean) reader.nextBoolean());
            } else if (name.equals("onHour") && reader.peek() != JsonToken.NULL) {
                obj.setOnHour((int) reader.nextInt());
            } else if (name.equals("onMinute") && reader.peek() != JsonToken.NULL) {
                obj.setOnMinute((int) reader.nextInt());
            } else if (name.equals("turnsOff") && reader.peek() != JsonToken.NULL) {
                obj.setTurnsOff((boolean) reader.nextBoolean());
            } else if (name.equals("offHour") && reader.peek() != JsonToken.NULL) {
                obj.setOffHour((int) reader.nextInt());
            } else if (name.equals("offMinute") && reader.peek() != JsonToken.NULL) {
                obj.setOffMinute((int) reader.nextInt());
            } else if (name.equals("securityEnabled") && reader.peek() != JsonToken.NULL) {
                obj.setSecurityEnabled((boolean) reader.nextBoolean());
            } else if (name.equals("repeatEnabled") && reader.peek() != JsonToken.NULL) {
                obj.setRepeatEnabled((boolean) reader.nextBoolean());
            } else if (name.equals("activeWeekdays") && reader.peek() != JsonToken.NULL) {
                // The string is Base64-decoded with the DEFAULT flags, the same decoding the
                // JSONObject path uses.
                obj.setActiveWeekdays(Base64.decode(reader.nextString(), Base64.DEFAULT));
            } else {
                // skipValue also steps over whole nested objects or arrays, so unknown keys of any
                // shape leave the reader on the next name.
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * An object already managed by a Realm with the same path is returned as is; anything else is
     * copied into a new row.
     */
    public static Timer copyOrUpdate(Realm realm, Timer object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // Only the Realm path is compared, so an object from another Realm instance open on the
        // same file is returned as is rather than copied.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        // The update flag is passed on unchanged; copy uses it only when following the module
        // link.
        return copy(realm, object, update, cache);
    }

    /**
     * Copies an unmanaged or foreign Timer into a new row. Null strings are stored as "", and the
     * cache makes shared or cyclic references copy only once.
     */
    public static Timer copy(Realm realm, Timer newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        Timer realmObject = realm.createObject(Timer.class);
        // Registered before the links are followed, so a cycle back to this object finds this row.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        // Null strings become "" here, so a copied Timer never holds a null id.
        realmObject.setId(newObject.getId() != null ? newObject.getId() : "");
        realmObject.setPosition(newObject.getPosition());
        realmObject.setLabel(newObject.getLabel() != null ? newObject.getLabel() : "");
        Module moduleObj = newObject.getModule();
        if (moduleObj != null) {
            Module cachemodule = (Module) cache.get(moduleObj);
            if (cachemodule != null) {
                realmObject.setModule(cachemodule);
            } else {
                // When the module is not yet in the cache, it is handed to
                // ModuleRealmProxy.copyOrUpdate, which may reuse or copy it and records its result
                // in the same cache.
                realmObject.setModule(ModuleRealmProxy.copyOrUpdate(realm, moduleObj, update, cache));
            }
        }
        // Primitive fields cannot be null and are copied straight across.
        realmObject.setTurnsOn(newObject.isTurnsOn());
        realmObject.setOnHour(newObject.getOnHour());
        realmObject.setOnMinute(newObject.getOnMinute());
        realmObject.setTurnsOff(newObject.isTurnsOff());
        realmObject.setOffHour(newObject.getOffHour());
        realmObject.setOffMinute(newObject.getOffMinute());
        realmObject.setSecurityEnabled(newObject.isSecurityEnabled());
        realmObject.setRepeatEnabled(newObject.isRepeatEnabled());
        // A null byte array is stored as a zero-length array, the binary counterpart of storing
        // null strings as "".
        realmObject.setActiveWeekdays(newObject.getActiveWeekdays() != null ? newObject.getActiveWeekdays() : new byte[0]);
        return realmObject;
    }

    /**
     * Overwrites an existing row with the state of newObject; unlike copy, null links are cleared
     * and lists are emptied first.
     */
    static Timer update(Realm realm, Timer realmObject, Timer newObject, Map<RealmObject, RealmObjectProxy> cache) {
        // This row is not added to the cache here, unlike copy, so the caller decides whether it
        // is registered.
        realmObject.setId(newObject.getId() != null ? newObject.getId() : "");
        realmObject.setPosition(newObject.getPosition());
        realmObject.setLabel(newObject.getLabel() != null ? newObject.getLabel() : "");
        Module moduleObj = newObject.getModule();
        if (moduleObj != null) {
            Module cachemodule = (Module) cache.get(moduleObj);
            if (cachemodule != null) {
                realmObject.setModule(cachemodule);
            } else {
                // update is forced to true for the linked Module, whatever flag the caller passed
                // to copyOrUpdate.
                realmObject.setModule(ModuleRealmProxy.copyOrUpdate(realm, moduleObj, true, cache));
            }
        } else {
            // A null module in the source clears the link, so stale links do not survive an
            // update.
            realmObject.setModule(null);
        }
        realmObject.setTurnsOn(newObject.isTurnsOn());
        realmObject.setOnHour(newObject.getOnHour());
        realmObject.setOnMinute(newObject.getOnMinute());
        realmObject.setTurnsOff(newObject.isTurnsOff());
        realmObject.setOffHour(newObject.getOffHour());
        realmObject.setOffMinute(newObject.getOffMinute());
        realmObject.setSecurityEnabled(newObject.isSecurityEnabled());
        realmObject.setRepeatEnabled(newObject.isRepeatEnabled());
        realmObject.setActiveWeekdays(newObject.getActiveWeekdays() != null ? newObject.getActiveWeekdays() : new byte[0]);
        return realmObject;
    }

    @Override
    public String toString() {
        // Checked first so that no getter runs on a row that is no longer valid.
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Timer = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{position:");
        stringBuilder.append(getPosition());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{label:");
        stringBuilder.append(getLabel());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{module:");
        // Links print only their type name and lists only their size, which keeps the output
        // flat when links form cycles.
        stringBuilder.append(getModule() != null ? "Module" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{turnsOn:");
        stringBuilder.append(isTurnsOn());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{onHour:");
        stringBuilder.append(getOnHour());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{onMinute:");
        stringBuilder.append(getOnMinute());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{turnsOff:");
        stringBuilder.append(isTurnsOff());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{offHour:");
        stringBuilder.append(getOffHour());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{offMinute:");
        stringBuilder.append(getOffMinute());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{securityEnabled:");
        stringBuilder.append(isSecurityEnabled());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{repeatEnabled:");
        stringBuilder.append(isRepeatEnabled());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{activeWeekdays:");
        // Arrays.toString lists each byte, for example [1, 0, 1, 0, 0, 0, 0], and prints null for
        // a null array.
        stringBuilder.append(Arrays.toString(getActiveWeekdays()));
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Identity is the Realm path, table name and row index, as in equals; field values do not
     * count.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        // Starting at 17 and multiplying by 31 before each term mixes path, table name and row
        // index; a 64-bit index is folded into 32 bits by xoring its halves, so row 5 adds 5.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact proxy class must match, so an unmanaged Timer never equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        TimerRealmProxy aTimer = (TimerRealmProxy)o;

        // Paths are compared null-safely, so two proxies whose paths are both null count as
        // matching here.
        String path = realm.getPath();
        String otherPath = aTimer.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aTimer.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Only the row index is left to compare, so two proxies for the same row are equal even if
        // created separately.
        if (row.getIndex() != aTimer.row.getIndex()) return false;

        return true;
    }

}
