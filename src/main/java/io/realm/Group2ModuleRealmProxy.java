package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.groups.Group2Module;
import ch.landazo.btswitch.models.module.Module;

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
 * Row-backed proxy for the Group2Module join row, which links one group to one module and
 * holds the module's position within the group.
 */
public class Group2ModuleRealmProxy extends Group2Module
    implements RealmObjectProxy {

    /**
     * Like the other link accessors, this skips realm.checkIfValid; a null link reads as null.
     */
    @Override
    public Group getGroup() {
        if (row.isNullLink(INDEX_GROUP)) {
            return null;
        }
        return realm.get(Group.class, row.getLink(INDEX_GROUP));
    }

    @Override
    public void setGroup(Group value) {
        if (value == null) {
            row.nullifyLink(INDEX_GROUP);
        } else {
            // Only the row index is stored, so the value must already be a managed object
            // of the same Realm; an unmanaged Group has no row to link.
            row.setLink(INDEX_GROUP, value.row.getIndex());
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
            // As with setGroup, value must be a managed Module of the same Realm.
            row.setLink(INDEX_MODULE, value.row.getIndex());
        }
    }

    @Override
    public int getPosition() {
        // Throws when the Realm is closed or used from a thread other than its own.
        realm.checkIfValid();
        // Stored as a 64-bit integer and narrowed to int on read.
        return (int) row.getLong(INDEX_POSITION);
    }

    @Override
    public void setPosition(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_POSITION, (long) value);
    }

    /**
     * The 3 persisted fields of Group2Module, in column order. validateTable looks up one column per
     * name.
     */
    private static final List<String> FIELD_NAMES;
    static {
        // Same order as the columns that initTable adds.
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("group");
        fieldNames.add("module");
        fieldNames.add("position");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Filled in by validateTable only; until then every index is 0 and would address the first
     * column.
     */
    private static long INDEX_GROUP;
    private static long INDEX_MODULE;
    private static long INDEX_POSITION;
    private static Map<String, Long> columnIndices;

    /**
     * Creates class_Group2Module with its 3 columns if it does not exist yet; an existing table is
     * returned unchanged and left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        // getTable creates a table that does not exist, so hasTable is asked first to tell
        // creation apart from reuse.
        if (!transaction.hasTable("class_Group2Module")) {
            Table table = transaction.getTable("class_Group2Module");
            // A link column needs its target table, so that table is created first when it
            // is absent. The table being built already exists, so links back to it resolve.
            if (!transaction.hasTable("class_Group")) {
                GroupRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "group", transaction.getTable("class_Group"));
            if (!transaction.hasTable("class_Module")) {
                ModuleRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "module", transaction.getTable("class_Module"));
            table.addColumn(ColumnType.INTEGER, "position");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_Group2Module");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Group2Module")) {
            // The Realm file was written without this class, so a migration has to add it.
            throw new RealmMigrationNeededException(transaction.getPath(), "The Group2Module class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Group2Module");
        // The count must be exactly 3, the size of FIELD_NAMES and the loop bound below.
        if (table.getColumnCount() != 3) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 3 but was " + table.getColumnCount());
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Maps each column name to its type, for the type checks below.
        for (long i = 0; i < 3; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            // -1 marks a name the table lacks.
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type Group2Module");
            }
            columnIndices.put(fieldName, index);
        }
        // Shared by all proxies of this class, so they hold the layout of the table validated last.
        INDEX_GROUP = table.getColumnIndex("group");
        INDEX_MODULE = table.getColumnIndex("module");
        INDEX_POSITION = table.getColumnIndex("position");

        if (!columnTypes.containsKey("group")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'group'");
        }
        // The column must be a link, so a field of another type under the same name fails here.
        if (columnTypes.get("group") != ColumnType.LINK) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Group' for field 'group'");
        }
        if (!transaction.hasTable("class_Group")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Group' for field 'group'");
        }
        Table table_0 = transaction.getTable("class_Group");
        // The link must point at a table with the Group schema, not just any table.
        if (!table.getLinkTarget(INDEX_GROUP).hasSameSchema(table_0)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'group': '" + table.getLinkTarget(INDEX_GROUP).getName() + "' expected - was '" + table_0.getName() + "'");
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
        Table table_1 = transaction.getTable("class_Module");
        if (!table.getLinkTarget(INDEX_MODULE).hasSameSchema(table_1)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'module': '" + table.getLinkTarget(INDEX_MODULE).getName() + "' expected - was '" + table_1.getName() + "'");
        }

        if (!columnTypes.containsKey("position")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'position'");
        }
        // An int field is stored in an INTEGER column, which is the 64-bit type.
        if (columnTypes.get("position") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'position'");
        }
    }

    public static String getTableName() {
        return "class_Group2Module";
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
    public static Group2Module createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Like every create method here, this must run inside a write transaction. The row is
        // added before the JSON is read, so a JSONException from a later field leaves it partly
        // filled.
        Group2Module obj = realm.createObject(Group2Module.class);
        if (!json.isNull("group")) {
            // Each nested group is handed on with the same update flag. A value that is not a JSON
            // object throws.
            Group groupObj = GroupRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("group"), update);
            obj.setGroup(groupObj);
        }
        if (!json.isNull("module")) {
            Module moduleObj = ModuleRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("module"), update);
            obj.setModule(moduleObj);
        }
        if (!json.isNull("position")) {
            obj.setPosition((int) json.getInt("position"));
        }
        return obj;
    }

    /**
     * Reads one JSON object from the stream into a new row. Unknown names and null values are
     * skipped, so the reader ends just past the object.
     */
    public static Group2Module createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // The reader must stand at the start of an object, and a non-object value throws.
        Group2Module obj = realm.createObject(Group2Module.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A null value falls through to skipValue, which consumes it.
            if (name.equals("group") && reader.peek() != JsonToken.NULL) {
                Group groupObj = GroupRealmProxy.createUsingJsonStream(realm, reader);
                obj.setGroup(groupObj);
            } else if (name.equals("module") && reader.peek() != JsonToken.NULL) {
                Module moduleObj = ModuleRealmProxy.createUsingJsonStream(realm, reader);
                obj.setModule(moduleObj);
            } else if (name.equals("position") && reader.peek() != JsonToken.NULL) {
                obj.setPosition((int) reader.nextInt());
            } else {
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
    public static Group2Module copyOrUpdate(Realm realm, Group2Module object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // An object without a Realm is unmanaged and always copied. Objects from another Realm
        // file are copied too, since only the path is compared.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    /**
     * Copies an unmanaged or foreign Group2Module into a new row. Null strings are stored as "", and the
     * cache makes shared or cyclic references copy only once.
     */
    public static Group2Module copy(Realm realm, Group2Module newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        Group2Module realmObject = realm.createObject(Group2Module.class);
        // Registered before the links are followed, so a cycle back to this object finds this row.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        Group groupObj = newObject.getGroup();
        if (groupObj != null) {
            // The cache is keyed by the source object, so an object reached twice links to the row
            // copied the first time.
            Group cachegroup = (Group) cache.get(groupObj);
            if (cachegroup != null) {
                realmObject.setGroup(cachegroup);
            } else {
                realmObject.setGroup(GroupRealmProxy.copyOrUpdate(realm, groupObj, update, cache));
            }
        }
        Module moduleObj = newObject.getModule();
        if (moduleObj != null) {
            Module cachemodule = (Module) cache.get(moduleObj);
            if (cachemodule != null) {
                realmObject.setModule(cachemodule);
            } else {
                realmObject.setModule(ModuleRealmProxy.copyOrUpdate(realm, moduleObj, update, cache));
            }
        }
        realmObject.setPosition(newObject.getPosition());
        return realmObject;
    }

    /**
     * Overwrites an existing row with the state of newObject; unlike copy, null links are cleared
     * and lists are emptied first.
     */
    static Group2Module update(Realm realm, Group2Module realmObject, Group2Module newObject, Map<RealmObject, RealmObjectProxy> cache) {
        Group groupObj = newObject.getGroup();
        if (groupObj != null) {
            Group cachegroup = (Group) cache.get(groupObj);
            if (cachegroup != null) {
                realmObject.setGroup(cachegroup);
            } else {
                // Here linked objects are always passed on with update set to true.
                realmObject.setGroup(GroupRealmProxy.copyOrUpdate(realm, groupObj, true, cache));
            }
        } else {
            realmObject.setGroup(null);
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
            realmObject.setModule(null);
        }
        realmObject.setPosition(newObject.getPosition());
        return realmObject;
    }

    @Override
    public String toString() {
        // getPosition would throw on a deleted row or a closed Realm, so that case is answered
        // first.
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Group2Module = [");
        stringBuilder.append("{group:");
        // Links print only their type name and lists only their size, which keeps the output
        // flat when links form cycles.
        stringBuilder.append(getGroup() != null ? "Group" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{module:");
        stringBuilder.append(getModule() != null ? "Module" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{position:");
        stringBuilder.append(getPosition());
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
        // Folds the 64-bit index into 32 bits: index 0x100000002 gives 0x100000002 ^ 0x1 =
        // 0x100000003, which casts to the int 3.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact proxy class must match, so an unmanaged Group2Module never equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        Group2ModuleRealmProxy aGroup2Module = (Group2ModuleRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aGroup2Module.realm.getPath();
        // The comparison is null-safe, and two null paths count as equal.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aGroup2Module.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The same file, table and row index mean the same stored object, whatever its field
        // values.
        if (row.getIndex() != aGroup2Module.row.getIndex()) return false;

        return true;
    }

}
