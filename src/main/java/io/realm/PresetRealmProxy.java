package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.scenarios.Preset;
import ch.landazo.btswitch.models.scenarios.Scenario;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row-backed proxy for the Preset model: one action on one module within a scenario, stored
 * with links to both.
 */
public class PresetRealmProxy extends Preset
    implements RealmObjectProxy {

    @Override
    public String getId() {
        realm.checkIfValid();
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
        // The column holds a long and the cast keeps only the low 32 bits, so a stored value
        // outside int range reads back wrapped.
        return (int) row.getLong(INDEX_POSITION);
    }

    @Override
    public void setPosition(int value) {
        realm.checkIfValid();
        // Widening to long is lossless, so every int round-trips through getPosition.
        row.setLong(INDEX_POSITION, (long) value);
    }

    /**
     * Like the other link accessors, this skips realm.checkIfValid; a null link reads as null.
     */
    @Override
    public Scenario getScenario() {
        if (row.isNullLink(INDEX_SCENARIO)) {
            return null;
        }
        // The link holds only a row index in class_Scenario, and it is resolved through this
        // object's own Realm.
        return realm.get(Scenario.class, row.getLink(INDEX_SCENARIO));
    }

    @Override
    public void setScenario(Scenario value) {
        if (value == null) {
            row.nullifyLink(INDEX_SCENARIO);
        } else {
            // Only the row index is stored, so the value must already be a managed object
            // of the same Realm; an unmanaged Scenario has no row to link.
            row.setLink(INDEX_SCENARIO, value.row.getIndex());
        }
    }

    @Override
    public Module getModule() {
        if (row.isNullLink(INDEX_MODULE)) {
            return null;
        }
        return realm.get(Module.class, row.getLink(INDEX_MODULE));
    }

    @Override
    public void setModule(Module value) {
        if (value == null) {
            row.nullifyLink(INDEX_MODULE);
        } else {
            // As with setScenario, only the row index is stored, so value must be a managed Module
            // of this Realm.
            row.setLink(INDEX_MODULE, value.row.getIndex());
        }
    }

    @Override
    public int getAction() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_ACTION);
    }

    @Override
    public void setAction(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_ACTION, (long) value);
    }

    @Override
    public float getDimLevel() {
        realm.checkIfValid();
        // The column is a FLOAT column, so the value is stored and read as a float with no
        // conversion.
        return (float) row.getFloat(INDEX_DIMLEVEL);
    }

    @Override
    public void setDimLevel(float value) {
        realm.checkIfValid();
        row.setFloat(INDEX_DIMLEVEL, (float) value);
    }

    /**
     * The 6 persisted fields of Preset, in column order. validateTable looks up one column per
     * name.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("position");
        // "scenario" and "module" are link columns; validateTable also checks the schema of the
        // table each one targets.
        fieldNames.add("scenario");
        fieldNames.add("module");
        fieldNames.add("action");
        fieldNames.add("dimLevel");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Filled in by validateTable only; until then every index is 0 and would address the first
     * column.
     */
    private static long INDEX_ID;
    private static long INDEX_POSITION;
    private static long INDEX_SCENARIO;
    private static long INDEX_MODULE;
    private static long INDEX_ACTION;
    private static long INDEX_DIMLEVEL;
    private static Map<String, Long> columnIndices;

    /**
     * Creates class_Preset with its 6 columns if it does not exist yet; an existing table is
     * returned unchanged and left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Preset")) {
            // hasTable was false just above, so this call yields a new, empty table that receives
            // the columns below in FIELD_NAMES order.
            Table table = transaction.getTable("class_Preset");
            table.addColumn(ColumnType.STRING, "id");
            table.addColumn(ColumnType.INTEGER, "position");
            // A link column needs its target table, so that table is created first when it
            // is absent. The table being built already exists, so links back to it resolve.
            if (!transaction.hasTable("class_Scenario")) {
                // initTable of the target returns at once when its table already exists, and here
                // it runs only when the table is absent.
                ScenarioRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "scenario", transaction.getTable("class_Scenario"));
            if (!transaction.hasTable("class_Module")) {
                ModuleRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "module", transaction.getTable("class_Module"));
            table.addColumn(ColumnType.INTEGER, "action");
            table.addColumn(ColumnType.FLOAT, "dimLevel");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_Preset");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Preset")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Preset class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Preset");
        // The count must be exactly 6, the size of FIELD_NAMES and the loop bound below.
        if (table.getColumnCount() != 6) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 6 but was " + table.getColumnCount());
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Only the first 6 positions are read, which the count check above makes exactly the whole
        // table.
        for (long i = 0; i < 6; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            // Columns are found by name, so a table whose columns are in a different order still
            // validates.
            long index = table.getColumnIndex(fieldName);
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type Preset");
            }
            columnIndices.put(fieldName, index);
        }
        // Shared by all proxies of this class, so they hold the layout of the table validated last.
        INDEX_ID = table.getColumnIndex("id");
        INDEX_POSITION = table.getColumnIndex("position");
        INDEX_SCENARIO = table.getColumnIndex("scenario");
        INDEX_MODULE = table.getColumnIndex("module");
        INDEX_ACTION = table.getColumnIndex("action");
        INDEX_DIMLEVEL = table.getColumnIndex("dimLevel");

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

        if (!columnTypes.containsKey("scenario")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'scenario'");
        }
        if (columnTypes.get("scenario") != ColumnType.LINK) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Scenario' for field 'scenario'");
        }
        // A link column can exist while its target table is gone; that case gets its own error,
        // distinct from a wrong column type.
        if (!transaction.hasTable("class_Scenario")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Scenario' for field 'scenario'");
        }
        // getLinkTarget below reads INDEX_SCENARIO, which was just set from this table. Moving the
        // index assignments after these checks would make it read a zero or stale index.
        Table table_2 = transaction.getTable("class_Scenario");
        // The link must point at a table with the Scenario schema, not just any table.
        if (!table.getLinkTarget(INDEX_SCENARIO).hasSameSchema(table_2)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'scenario': '" + table.getLinkTarget(INDEX_SCENARIO).getName() + "' expected - was '" + table_2.getName() + "'");
        }

        if (!columnTypes.containsKey("module")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'module'");
        }
        if (columnTypes.get("module") != ColumnType.LINK) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Module' for field 'module'");
        }
        if (!transaction.hasTable("class_Module")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Module' for field 'module'");
        }
        Table table_3 = transaction.getTable("class_Module");
        // The same schema comparison as for scenario. The module link must target a table shaped
        // like class_Module.
        if (!table.getLinkTarget(INDEX_MODULE).hasSameSchema(table_3)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'module': '" + table.getLinkTarget(INDEX_MODULE).getName() + "' expected - was '" + table_3.getName() + "'");
        }

        if (!columnTypes.containsKey("action")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'action'");
        }
        if (columnTypes.get("action") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'action'");
        }

        if (!columnTypes.containsKey("dimLevel")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'dimLevel'");
        }
        if (columnTypes.get("dimLevel") != ColumnType.FLOAT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'float' for field 'dimLevel'");
        }
    }

    public static String getTableName() {
        return "class_Preset";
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
    public static Preset createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        Preset obj = realm.createObject(Preset.class);
        if (!json.isNull("id")) {
            obj.setId((String) json.getString("id"));
        }
        if (!json.isNull("position")) {
            // getInt accepts any JSON number and truncates a fraction; 2.9 becomes 2.
            obj.setPosition((int) json.getInt("position"));
        }
        if (!json.isNull("scenario")) {
            // The nested object is built first and then linked. getJSONObject throws if the value
            // is not an object, after this Preset row already exists.
            Scenario scenarioObj = ScenarioRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("scenario"), update);
            obj.setScenario(scenarioObj);
        }
        if (!json.isNull("module")) {
            Module moduleObj = ModuleRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("module"), update);
            obj.setModule(moduleObj);
        }
        if (!json.isNull("action")) {
            obj.setAction((int) json.getInt("action"));
        }
        if (!json.isNull("dimLevel")) {
            // The number is read as a double and narrowed to float, so digits beyond float
            // precision are lost; 0.123456789 is stored as about 0.12345679.
            obj.setDimLevel((float) json.getDouble("dimLevel"));
        }
        return obj;
    }

    /**
     * Reads one JSON object from the stream into a new row. Unknown names and null values are
     * skipped, so the reader ends just past the object.
     */
    public static Preset createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        Preset obj = realm.createObject(Preset.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId((String) reader.nextString());
            } else if (name.equals("position") && reader.peek() != JsonToken.NULL) {
                // Unlike the JSONObject path, nextInt does not truncate. A value such as 1.5
                // throws NumberFormatException.
                obj.setPosition((int) reader.nextInt());
            } else if (name.equals("scenario") && reader.peek() != JsonToken.NULL) {
                // The nested call reads the whole nested object, including its closing brace, so
                // this loop resumes at the next name of the Preset.
                Scenario scenarioObj = ScenarioRealmProxy.createUsingJsonStream(realm, reader);
                obj.setScenario(scenarioObj);
            } else if (name.equals("module") && reader.peek() != JsonToken.NULL) {
                Module moduleObj = ModuleRealmProxy.createUsingJsonStream(realm, reader);
                obj.setModule(moduleObj);
            } else if (name.equals("action") && reader.peek() != JsonToken.NULL) {
                obj.setAction((int) reader.nextInt());
            } else if (name.equals("dimLevel") && reader.peek() != JsonToken.NULL) {
                obj.setDimLevel((float) reader.nextDouble());
            } else {
                // Unknown names and nulls are skipped value and all, which keeps the reader
                // aligned on the next name.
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
    public static Preset copyOrUpdate(Realm realm, Preset object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // Only a Preset already in this Realm is returned as is; one from another file goes
        // through copy like an unmanaged one.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    /**
     * Copies an unmanaged or foreign Preset into a new row. Null strings are stored as "", and the
     * cache makes shared or cyclic references copy only once.
     */
    public static Preset copy(Realm realm, Preset newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        Preset realmObject = realm.createObject(Preset.class);
        // Registered before the links are followed, so a cycle back to this object finds this row.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setId(newObject.getId() != null ? newObject.getId() : "");
        realmObject.setPosition(newObject.getPosition());
        Scenario scenarioObj = newObject.getScenario();
        // A null source link is left unset, so the new row's link stays null.
        if (scenarioObj != null) {
            // The cache is checked first, so a Scenario reached twice during one copy links to a
            // single row instead of two.
            Scenario cachescenario = (Scenario) cache.get(scenarioObj);
            if (cachescenario != null) {
                realmObject.setScenario(cachescenario);
            } else {
                // The caller's update flag is passed on unchanged to the linked object.
                realmObject.setScenario(ScenarioRealmProxy.copyOrUpdate(realm, scenarioObj, update, cache));
            }
        }
        Module moduleObj = newObject.getModule();
        if (moduleObj != null) {
            // As for scenario, a Module already copied in this pass is linked again instead of
            // copied twice.
            Module cachemodule = (Module) cache.get(moduleObj);
            if (cachemodule != null) {
                realmObject.setModule(cachemodule);
            } else {
                realmObject.setModule(ModuleRealmProxy.copyOrUpdate(realm, moduleObj, update, cache));
            }
        }
        realmObject.setAction(newObject.getAction());
        realmObject.setDimLevel(newObject.getDimLevel());
        return realmObject;
    }

    /**
     * Overwrites an existing row with the state of newObject; unlike copy, null links are cleared
     * and lists are emptied first.
     */
    static Preset update(Realm realm, Preset realmObject, Preset newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setId(newObject.getId() != null ? newObject.getId() : "");
        realmObject.setPosition(newObject.getPosition());
        Scenario scenarioObj = newObject.getScenario();
        if (scenarioObj != null) {
            Scenario cachescenario = (Scenario) cache.get(scenarioObj);
            if (cachescenario != null) {
                realmObject.setScenario(cachescenario);
            } else {
                // update always passes true here, whatever flag started the operation, so linked
                // objects are updated as well.
                realmObject.setScenario(ScenarioRealmProxy.copyOrUpdate(realm, scenarioObj, true, cache));
            }
        } else {
            // A null source link clears the existing link; copy would have left it untouched.
            realmObject.setScenario(null);
        }
        Module moduleObj = newObject.getModule();
        if (moduleObj != null) {
            Module cachemodule = (Module) cache.get(moduleObj);
            if (cachemodule != null) {
                realmObject.setModule(cachemodule);
            } else {
                realmObject.setModule(ModuleRealmProxy.copyOrUpdate(realm, moduleObj, true, cache));
            }
        } else {
            // Same rule as for scenario: a null Module in newObject removes the current link.
            realmObject.setModule(null);
        }
        realmObject.setAction(newObject.getAction());
        realmObject.setDimLevel(newObject.getDimLevel());
        return realmObject;
    }

    @Override
    public String toString() {
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Preset = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{position:");
        stringBuilder.append(getPosition());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{scenario:");
        // Links print only their type name and lists only their size, which keeps the output
        // flat when links form cycles.
        stringBuilder.append(getScenario() != null ? "Scenario" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{module:");
        stringBuilder.append(getModule() != null ? "Module" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{action:");
        stringBuilder.append(getAction());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{dimLevel:");
        // Example output: Preset =
        // [{id:p1},{position:0},{scenario:Scenario},{module:null},{action:1},{dimLevel:0.5}]
        stringBuilder.append(getDimLevel());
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

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // The row index is folded to 32 bits by XOR of its halves, as in ImageRealmProxy.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact proxy class must match, so an unmanaged Preset never equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        // The class check above guarantees this cast succeeds.
        PresetRealmProxy aPreset = (PresetRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aPreset.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aPreset.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // A different row index means a different object, even when every field and link matches.
        if (row.getIndex() != aPreset.row.getIndex()) return false;

        return true;
    }

}
