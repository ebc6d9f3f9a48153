package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import ch.landazo.btswitch.models.image.Image;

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
 * Row-backed proxy for the Image model. Only the id and the internal flag are stored; the
 * picture itself lives in a file named after the id, which this class never touches.
 */
public class ImageRealmProxy extends Image
    implements RealmObjectProxy {

    @Override
    public String getId() {
        // Every accessor checks the Realm before touching the row, so a closed or otherwise
        // unusable Realm fails here instead of reading the row.
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_ID);
    }

    @Override
    public void setId(String value) {
        realm.checkIfValid();
        row.setString(INDEX_ID, (String) value);
    }

    @Override
    public boolean isInternal() {
        realm.checkIfValid();
        // The stored boolean comes back unchanged; a row created without a value reads as false.
        return (boolean) row.getBoolean(INDEX_INTERNAL);
    }

    @Override
    public void setInternal(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_INTERNAL, (boolean) value);
    }

    /**
     * The 2 persisted fields of Image, in column order. validateTable looks up one column per
     * name.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("internal");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Filled in by validateTable only; until then every index is 0 and would address the first
     * column.
     */
    private static long INDEX_ID;
    private static long INDEX_INTERNAL;
    private static Map<String, Long> columnIndices;

    /**
     * Creates class_Image with its 2 columns if it does not exist yet; an existing table is
     * returned unchanged and left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Image")) {
            Table table = transaction.getTable("class_Image");
            table.addColumn(ColumnType.STRING, "id");
            table.addColumn(ColumnType.BOOLEAN, "internal");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_Image");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Image")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Image class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Image");
        // The count must be exactly 2, the size of FIELD_NAMES and the loop bound below.
        if (table.getColumnCount() != 2) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 2 but was " + table.getColumnCount());
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Names and types are read by position. The count check above guarantees exactly 2
        // columns, so positions 0 and 1 always exist.
        for (long i = 0; i < 2; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            // A result of -1 means no column has that name. Columns may be in any order, so each
            // index is looked up by name and not assumed from FIELD_NAMES.
            long index = table.getColumnIndex(fieldName);
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type Image");
            }
            columnIndices.put(fieldName, index);
        }
        // Shared by all proxies of this class, so they hold the layout of the table validated last.
        INDEX_ID = table.getColumnIndex("id");
        INDEX_INTERNAL = table.getColumnIndex("internal");

        // The type checks run after the indices are stored. A table that fails here still leaves
        // INDEX_ID and INDEX_INTERNAL pointing into it.
        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id'");
        }
        if (columnTypes.get("id") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'id'");
        }

        if (!columnTypes.containsKey("internal")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'internal'");
        }
        if (columnTypes.get("internal") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'internal'");
        }
    }

    public static String getTableName() {
        return "class_Image";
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
    public static Image createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        Image obj = realm.createObject(Image.class);
        if (!json.isNull("id")) {
            obj.setId((String) json.getString("id"));
        }
        if (!json.isNull("internal")) {
            // getBoolean throws JSONException for a value it cannot read as a boolean. The row was
            // already created above, so it stays behind unless the write is cancelled.
            obj.setInternal((boolean) json.getBoolean("internal"));
        }
        return obj;
    }

    /**
     * Reads one JSON object from the stream into a new row. Unknown names and null values are
     * skipped, so the reader ends just past the object.
     */
    public static Image createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // The row exists before the stream is read, so a malformed object still leaves a partly
        // filled row.
        Image obj = realm.createObject(Image.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // peek is tested first, so a null value goes to skipValue instead of making nextString
            // throw.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId((String) reader.nextString());
            } else if (name.equals("internal") && reader.peek() != JsonToken.NULL) {
                obj.setInternal((boolean) reader.nextBoolean());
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
    public static Image copyOrUpdate(Realm realm, Image object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // Paths are compared, not Realm instances, so an object from another instance opened on
        // the same file is returned without a copy.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    /**
     * Copies an unmanaged or foreign Image into a new row. Null strings are stored as "", and the
     * cache makes shared or cyclic references copy only once.
     */
    public static Image copy(Realm realm, Image newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        Image realmObject = realm.createObject(Image.class);
        // Registered before the links are followed, so a cycle back to this object finds this row.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setId(newObject.getId() != null ? newObject.getId() : "");
        realmObject.setInternal(newObject.isInternal());
        return realmObject;
    }

    /**
     * Overwrites an existing row with the state of newObject; unlike copy, null links are cleared
     * and lists are emptied first.
     */
    static Image update(Realm realm, Image realmObject, Image newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setId(newObject.getId() != null ? newObject.getId() : "");
        realmObject.setInternal(newObject.isInternal());
        return realmObject;
    }

    @Override
    public String toString() {
        // A deleted row or closed Realm gives fixed text and reads no columns.
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Image = [");
        stringBuilder.append("{id:");
        // Example output: Image = [{id:abc},{internal:false}]
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{internal:");
        stringBuilder.append(isInternal());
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
        // A null path or table name contributes 0 instead of throwing.
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into an int by XOR of its halves; index 5 gives 5, and index 2^32
        // gives 1.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact proxy class must match, so an unmanaged Image never equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        // The class check above guarantees this cast succeeds.
        ImageRealmProxy aImage = (ImageRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aImage.realm.getPath();
        // Two null paths count as equal here; one null and one non-null do not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aImage.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Same file and table but a different row means a different object, even when every field
        // matches.
        if (row.getIndex() != aImage.row.getIndex()) return false;

        return true;
    }

}
