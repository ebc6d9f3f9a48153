/*
 * Persists Widget objects as rows of the "class_Widget" table, with each overridden accessor
 * reading or writing the backing row through column indices held in static fields. validateTable
 * fills those indices and the columnIndices map from the live table, so it has to run before any
 * accessor; initTable creates the four-column table when it is absent. The static factories build
 * managed Widgets from a JSONObject, a JSON stream or an existing Widget by creating an object in
 * the given Realm and then calling its setters. Equality and hashing use the Realm path, table
 * name and row index rather than field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import ch.landazo.btswitch.models.widgets.Widget;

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

public class WidgetRealmProxy extends Widget
    implements RealmObjectProxy {

    /**
     * Column positions assigned by validateTable; as static longs they hold 0 until that runs.
     */
    private static long INDEX_WIDGETID;
    private static long INDEX_SWITCHNAME;
    private static long INDEX_MODULEID;
    private static long INDEX_SCENARIOID;
    /**
     * Maps field name to column index; it stays null until the first validateTable and is replaced
     * on each later call.
     */
    private static Map<String, Long> columnIndices;
    /**
     * Same order as the columns initTable adds. validateTable walks this list to confirm that
     * every field exists.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("widgetId");
        fieldNames.add("switchName");
        fieldNames.add("moduleId");
        fieldNames.add("scenarioId");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    @Override
    public int getWidgetId() {
        // Each accessor here checks the Realm before it touches the row.
        realm.checkIfValid();
        // The INTEGER column holds a long, which is narrowed to int here, so a stored value
        // outside int range would wrap.
        return (int) row.getLong(INDEX_WIDGETID);
    }

    @Override
    public void setWidgetId(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_WIDGETID, (int)value);
    }

    @Override
    public String getSwitchName() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_SWITCHNAME);
    }

    @Override
    public void setSwitchName(String value) {
        realm.checkIfValid();
        row.setString(INDEX_SWITCHNAME, value);
    }

    @Override
    public String getModuleId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_MODULEID);
    }

    @Override
    public void setModuleId(String value) {
        realm.checkIfValid();
        row.setString(INDEX_MODULEID, value);
    }

    @Override
    public String getScenarioId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_SCENARIOID);
    }

    @Override
    public void setScenarioId(String value) {
        realm.checkIfValid();
        row.setString(INDEX_SCENARIOID, value);
    }

    /**
     * An existing table is returned unchanged, so columns are never added to an older table here;
     * validateTable is what detects such a mismatch.
     */
    public static io.realm.internal.Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Widget")) {
            Table table = transaction.getTable("class_Widget");
            table.addColumn(ColumnType.INTEGER, "widgetId");
            table.addColumn(ColumnType.STRING, "switchName");
            table.addColumn(ColumnType.STRING, "moduleId");
            table.addColumn(ColumnType.STRING, "scenarioId");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_Widget");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Widget")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Widget class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Widget");
        // The count must be exactly 4, so an extra column fails as well as a missing one.
        if (table.getColumnCount() != 4) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 4 but was " + table.getColumnCount());
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Records the name and type of all four columns for the type checks further down.
        for (long i = 0; i < 4; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        columnIndices = new HashMap<String, Long>();

        // getColumnIndex gives -1 for an unknown name. Each missing field is reported by name
        // before any type is checked.
        for (String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type Widget");
            }
            columnIndices.put(fieldName, index);
        }

        // These repeat the lookups made in the loop, which has already ruled out -1 for every
        // name.
        INDEX_WIDGETID = table.getColumnIndex("widgetId");
        INDEX_SWITCHNAME = table.getColumnIndex("switchName");
        INDEX_MODULEID = table.getColumnIndex("moduleId");
        INDEX_SCENARIOID = table.getColumnIndex("scenarioId");

        if (!columnTypes.containsKey("widgetId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'widgetId'");
        }
        // widgetId must be INTEGER and the other three fields STRING. Each message names the Java
        // type the field expects.
        if (columnTypes.get("widgetId") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'widgetId'");
        }

        if (!columnTypes.containsKey("switchName")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'switchName'");
        }
        if (columnTypes.get("switchName") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'switchName'");
        }

        if (!columnTypes.containsKey("moduleId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'moduleId'");
        }
        if (columnTypes.get("moduleId") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'moduleId'");
        }

        if (!columnTypes.containsKey("scenarioId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'scenarioId'");
        }
        if (columnTypes.get("scenarioId") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'scenarioId'");
        }
    }

    public static String getTableName() {
        return "class_Widget";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public static Map<String,Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * A new object is created whether update is true or false. Keys that are absent or JSON null
     * are skipped by isNull, so those fields keep the new object's defaults.
     */
    public static Widget createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        Widget obj = realm.createObject(Widget.class);
        if (!json.isNull("widgetId")) {
            // A value that getInt can't read as an int throws JSONException, and by then the
            // object already exists in the Realm.
            obj.setWidgetId((int)json.getInt("widgetId"));
        }
        if (!json.isNull("switchName")) {
            obj.setSwitchName((String) json.getString("switchName"));
        }
        if (!json.isNull("moduleId")) {
            obj.setModuleId((String) json.getString("moduleId"));
        }
        if (!json.isNull("scenarioId")) {
            obj.setScenarioId((String) json.getString("scenarioId"));
        }
        return obj;
    }

    /**
     * Reads exactly one JSON object. Unknown names and null values are consumed by skipValue,
     * which keeps the reader positioned on the next name. For example,
     * {"widgetId":3,"extra":[1],"moduleId":null} sets only widgetId to 3.
     */
    public static Widget createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        Widget obj = realm.createObject(Widget.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("widgetId") && reader.peek() != JsonToken.NULL) {
                obj.setWidgetId((int)reader.nextInt());
            } else if (name.equals("switchName") && reader.peek() != JsonToken.NULL) {
                obj.setSwitchName((String) reader.nextString());
            } else if (name.equals("moduleId") && reader.peek() != JsonToken.NULL) {
                obj.setModuleId((String) reader.nextString());
            } else if (name.equals("scenarioId") && reader.peek() != JsonToken.NULL) {
                obj.setScenarioId((String) reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * An object already tied to a Realm with the same path is returned as is. Anything else,
     * including an unmanaged Widget, goes through copy.
     */
    public static Widget copyOrUpdate(Realm realm, Widget object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        } else {
            return copy(realm, object, update, cache);
        }
    }

    public static Widget copy(Realm realm, Widget newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // The cache maps the source object to its new managed copy, and the entry is stored before
        // any field is set.
        Widget realmObject = realm.createObject(Widget.class);
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setWidgetId((int)newObject.getWidgetId());
        // A null string is stored as an empty string, so these columns never receive null from a
        // copy, and reading them back gives "".
        realmObject.setSwitchName((newObject.getSwitchName() != null) ? newObject.getSwitchName() : "");
        realmObject.setModuleId((newObject.getModuleId() != null) ? newObject.getModuleId() : "");
        realmObject.setScenarioId((newObject.getScenarioId() != null) ? newObject.getScenarioId() : "");
        return realmObject;
    }

    /**
     * Overwrites all four fields of an existing managed object in place, using the same
     * null-to-empty rule as copy; the realm and cache arguments are not used.
     */
    static Widget update(Realm realm, Widget realmObject, Widget newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setWidgetId((int)newObject.getWidgetId());
        realmObject.setSwitchName((newObject.getSwitchName() != null) ? newObject.getSwitchName() : "");
        realmObject.setModuleId((newObject.getModuleId() != null) ? newObject.getModuleId() : "");
        realmObject.setScenarioId((newObject.getScenarioId() != null) ? newObject.getScenarioId() : "");
        return realmObject;
    }

    @Override
    public String toString() {
        // Checked first because the getters below would otherwise fail in checkIfValid on an
        // invalid object.
        if (!isValid()) {
            return "Invalid object";
        }
        // For example, widgetId 5, switchName "Lamp", moduleId "m1" and scenarioId "" give Widget
        // = [{widgetId:5},{switchName:Lamp},{moduleId:m1},{scenarioId:}].
        return "Widget = [" +
                "{widgetId:" + getWidgetId() +
                "}," +
                "{switchName:" + getSwitchName() +
                "}," +
                "{moduleId:" + getModuleId() +
                "}," +
                "{scenarioId:" + getScenarioId() +
                "}" +
                "]";
    }

    @Override
    public int hashCode() {
        // Two proxies for the same row of the same Realm file hash alike even when they are
        // different instances. Editing fields leaves the hash unchanged, because only location is
        // hashed.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into 32 bits by XORing its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The exact class must match, so a plain unmanaged Widget never equals a proxy, even with
        // identical field values.
        if (o == null || getClass() != o.getClass())
            return false;

        WidgetRealmProxy aWidget = (WidgetRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aWidget.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aWidget.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // A matching path, table name and row index mean both proxies point at the same stored
        // record.
        if (row.getIndex() != aWidget.row.getIndex()) return false;

        return true;
    }

}
