/*
 * Maps the Group model onto the class_Group table. initTable creates the table and, when they are
 * absent, the tables its links point to. validateTable checks an existing table and stores each
 * column index in static fields, which the overridden accessors then use to read and write the
 * underlying row. New rows come from three entry points: a parsed JSON object, a JSON stream, or
 * copy of an in-memory Group. Each of them recurses into Image and Group2Module through those
 * classes' own proxies, and copy threads a cache map through the nested calls so an object already
 * copied is linked rather than copied again. equals and hashCode identify a proxy by Realm path,
 * table name and row index.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.groups.Group2Module;
import ch.landazo.btswitch.models.image.Image;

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
 * Row-backed proxy for the Group model: every accessor reads or writes the table row through
 * the column indices that validateTable resolves, so validateTable must run first.
 */
public class GroupRealmProxy extends Group
    implements RealmObjectProxy {

    /**
     * Each scalar accessor calls realm.checkIfValid before touching the row, then reads or writes
     * the column at the static index that validateTable stored.
     */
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
    public boolean isAllGroup() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_ALLGROUP);
    }

    @Override
    public void setAllGroup(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_ALLGROUP, (boolean) value);
    }

    @Override
    public boolean isActiveGroup() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_ACTIVEGROUP);
    }

    @Override
    public void setActiveGroup(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_ACTIVEGROUP, (boolean) value);
    }

    @Override
    public int getPosition() {
        realm.checkIfValid();
        // The column holds a long and the cast narrows it to int, so a stored value outside the
        // int range wraps: 4294967297 reads back as 1.
        return (int) row.getLong(INDEX_POSITION);
    }

    @Override
    public void setPosition(int value) {
        realm.checkIfValid();
        // Widening int to long is lossless, so any int written here reads back unchanged through
        // getPosition.
        row.setLong(INDEX_POSITION, (long) value);
    }

    /**
     * Like the other link accessors, this skips realm.checkIfValid; a null link reads as null.
     */
    @Override
    public Image getImage() {
        if (row.isNullLink(INDEX_IMAGE)) {
            return null;
        }
        // getLink yields a row index in the Image table, the same kind of index setImage stores,
        // and realm.get turns that index back into an Image object.
        return realm.get(Image.class, row.getLink(INDEX_IMAGE));
    }

    @Override
    public void setImage(Image value) {
        if (value == null) {
            row.nullifyLink(INDEX_IMAGE);
        } else {
            // Only the row index is stored, so the value must already be a managed object
            // of the same Realm; an unmanaged Image has no row to link.
            row.setLink(INDEX_IMAGE, value.row.getIndex());
        }
    }

    @Override
    public String getName() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_NAME);
    }

    @Override
    public void setName(String value) {
        realm.checkIfValid();
        row.setString(INDEX_NAME, (String) value);
    }

    @Override
    public RealmList<Group2Module> getGroup2Modules() {
        // A new live wrapper on every call; changes through it go straight to the stored
        // link list.
        return new RealmList<Group2Module>(Group2Module.class, row.getLinkList(INDEX_GROUP2MODULES), realm);
    }

    /**
     * A null argument leaves the stored list untouched; any other list, even an empty one,
     * replaces all links.
     */
    @Override
    public void setGroup2Modules(RealmList<Group2Module> value) {
        LinkView links = row.getLinkList(INDEX_GROUP2MODULES);
        if (value != null) {
            // The existing links are dropped first, so the result follows the iteration order of
            // value alone rather than being appended to the old list.
            links.clear();
            for (RealmObject linkedObject : (RealmList<? extends RealmObject>) value) {
                // Each element is read through its row, so every element must already be a managed
                // object in this Realm.
                links.add(linkedObject.row.getIndex());
            }
        }
    }

    @Override
    public int getModulePosition() {
        realm.checkIfValid();
        // Same narrowing as getPosition: the long column is cast to int on the way out.
        return (int) row.getLong(INDEX_MODULEPOSITION);
    }

    @Override
    public void setModulePosition(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_MODULEPOSITION, (long) value);
    }

    /**
     * The 8 persisted fields of Group, in column order. validateTable looks up one column per
     * name.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("allGroup");
        fieldNames.add("activeGroup");
        fieldNames.add("position");
        fieldNames.add("image");
        fieldNames.add("name");
        fieldNames.add("group2Modules");
        fieldNames.add("modulePosition");
        // Wrapped read-only, so callers of getFieldNames cannot change the list that validateTable
        // iterates.
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Filled in by validateTable only; until then every index is 0 and would address the first
     * column.
     */
    private static long INDEX_ID;
    private static long INDEX_ALLGROUP;
    private static long INDEX_ACTIVEGROUP;
    private static long INDEX_POSITION;
    private static long INDEX_IMAGE;
    private static long INDEX_NAME;
    private static long INDEX_GROUP2MODULES;
    private static long INDEX_MODULEPOSITION;
    /**
     * Maps each field name to its column index. It stays null until validateTable runs, and
     * getColumnIndices returns whatever this holds at the time.
     */
    private static Map<String, Long> columnIndices;

    /**
     * Creates class_Group with its 8 columns if it does not exist yet; an existing table is
     * returned unchanged and left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        // getTable on an absent name gives back a table with no columns, which the following calls
        // then fill in.
        if (!transaction.hasTable("class_Group")) {
            Table table = transaction.getTable("class_Group");
            table.addColumn(ColumnType.STRING, "id");
            table.addColumn(ColumnType.BOOLEAN, "allGroup");
            table.addColumn(ColumnType.BOOLEAN, "activeGroup");
            // Columns are added in the same order as FIELD_NAMES. A fresh table therefore gets
            // indices 0 to 7 in that order, though validateTable looks every index up by name.
            table.addColumn(ColumnType.INTEGER, "position");
            // A link column needs its target table, so that table is created first when it
            // is absent. The table being built already exists, so links back to it resolve.
            if (!transaction.hasTable("class_Image")) {
                ImageRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "image", transaction.getTable("class_Image"));
            table.addColumn(ColumnType.STRING, "name");
            if (!transaction.hasTable("class_Group2Module")) {
                Group2ModuleRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "group2Modules", transaction.getTable("class_Group2Module"));
            table.addColumn(ColumnType.INTEGER, "modulePosition");
            table.setPrimaryKey("");
            return table;
        }
        // An existing table is returned without checking its columns; that check belongs to
        // validateTable.
        return transaction.getTable("class_Group");
    }

    /**
     * Runs its checks in a fixed order: the table exists, there are exactly 8 columns, every field
     * name resolves, and then each column's type and link target is checked. The first failure
     * throws RealmMigrationNeededException carrying the Realm path. The static indices are
     * assigned before the type checks, so a later type failure still leaves them updated.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Group")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Group class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Group");
        // The count must be exactly 8, the size of FIELD_NAMES and the loop bound below.
        if (table.getColumnCount() != 8) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 8 but was " + table.getColumnCount());
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        for (long i = 0; i < 8; i++) {
            // Builds a name-to-type map of the first 8 columns. The count check above guarantees
            // that indices 0 to 7 exist.
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            // getColumnIndex returns -1 for a name the table lacks, which is reported as a missing
            // field.
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type Group");
            }
            columnIndices.put(fieldName, index);
        }
        // Shared by all proxies of this class, so they hold the layout of the table validated last.
        INDEX_ID = table.getColumnIndex("id");
        INDEX_ALLGROUP = table.getColumnIndex("allGroup");
        INDEX_ACTIVEGROUP = table.getColumnIndex("activeGroup");
        INDEX_POSITION = table.getColumnIndex("position");
        INDEX_IMAGE = table.getColumnIndex("image");
        INDEX_NAME = table.getColumnIndex("name");
        INDEX_GROUP2MODULES = table.getColumnIndex("group2Modules");
        INDEX_MODULEPOSITION = table.getColumnIndex("modulePosition");

        // Each field is checked for presence and then for its exact column type. For example, an
        // INTEGER column named id fails with an invalid-type message.
        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id'");
        }
        if (columnTypes.get("id") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'id'");
        }

        if (!columnTypes.containsKey("allGroup")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'allGroup'");
        }
        if (columnTypes.get("allGroup") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'allGroup'");
        }

        if (!columnTypes.containsKey("activeGroup")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'activeGroup'");
        }
        if (columnTypes.get("activeGroup") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'activeGroup'");
        }

        if (!columnTypes.containsKey("position")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'position'");
        }
        if (columnTypes.get("position") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'position'");
        }

        if (!columnTypes.containsKey("image")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'image'");
        }
        if (columnTypes.get("image") != ColumnType.LINK) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Image' for field 'image'");
        }
        // For a link column, checking the type alone is not enough; the target class table must
        // also exist before its schema can be compared.
        if (!transaction.hasTable("class_Image")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Image' for field 'image'");
        }
        Table table_4 = transaction.getTable("class_Image");
        // The link must point at a table with the Image schema, not just any table.
        if (!table.getLinkTarget(INDEX_IMAGE).hasSameSchema(table_4)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'image': '" + table.getLinkTarget(INDEX_IMAGE).getName() + "' expected - was '" + table_4.getName() + "'");
        }

        if (!columnTypes.containsKey("name")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'name'");
        }
        if (columnTypes.get("name") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'name'");
        }

        if (!columnTypes.containsKey("group2Modules")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'group2Modules'");
        }
        if (columnTypes.get("group2Modules") != ColumnType.LINK_LIST) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Group2Module' for field 'group2Modules'");
        }
        // The list column gets the same two extra checks as image: the target table must exist and
        // must have the Group2Module schema.
        if (!transaction.hasTable("class_Group2Module")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Group2Module' for field 'group2Modules'");
        }
        Table table_6 = transaction.getTable("class_Group2Module");
        if (!table.getLinkTarget(INDEX_GROUP2MODULES).hasSameSchema(table_6)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'group2Modules': '" + table.getLinkTarget(INDEX_GROUP2MODULES).getName() + "' expected - was '" + table_6.getName() + "'");
        }

        if (!columnTypes.containsKey("modulePosition")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'modulePosition'");
        }
        if (columnTypes.get("modulePosition") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'modulePosition'");
        }
    }

    /**
     * Matches the name that initTable and validateTable use.
     */
    public static String getTableName() {
        return "class_Group";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Returns null until validateTable has run at least once.
     */
    public static Map<String,Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * Always creates a new row, since there is no primary key to find an existing one; update is
     * only passed on to linked objects. Missing keys and JSON nulls leave the default value.
     */
    public static Group createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The row is created before any field is read. A JSONException partway through therefore
        // leaves a row holding the fields set so far, unless the surrounding transaction is
        // cancelled.
        Group obj = realm.createObject(Group.class);
        if (!json.isNull("id")) {
            obj.setId((String) json.getString("id"));
        }
        if (!json.isNull("allGroup")) {
            obj.setAllGroup((boolean) json.getBoolean("allGroup"));
        }
        if (!json.isNull("activeGroup")) {
            obj.setActiveGroup((boolean) json.getBoolean("activeGroup"));
        }
        if (!json.isNull("position")) {
            // org.json's getInt accepts numbers and numeric strings, so both 3 and "3" store 3; a
            // non-numeric value throws JSONException.
            obj.setPosition((int) json.getInt("position"));
        }
        if (!json.isNull("image")) {
            // The nested object goes through the Image proxy's own JSON reader, and the resulting
            // row is then linked from this Group.
            Image imageObj = ImageRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("image"), update);
            obj.setImage(imageObj);
        }
        if (!json.isNull("name")) {
            obj.setName((String) json.getString("name"));
        }
        if (!json.isNull("group2Modules")) {
            obj.getGroup2Modules().clear();
            JSONArray array = json.getJSONArray("group2Modules");
            // Every array element must be a JSON object, because getJSONObject throws for anything
            // else. Each element is built as its own row and appended in array order.
            for (int i = 0; i < array.length(); i++) {
                Group2Module item = Group2ModuleRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                obj.getGroup2Modules().add(item);
            }
        }
        if (!json.isNull("modulePosition")) {
            obj.setModulePosition((int) json.getInt("modulePosition"));
        }
        return obj;
    }

    /**
     * Reads one JSON object from the stream into a new row. Unknown names and null values are
     * skipped, so the reader ends just past the object.
     */
    public static Group createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        Group obj = realm.createObject(Group.class);
        // The reader must be positioned at the start of an object, or beginObject throws.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A null value fails every peek test and falls through to skipValue, which consumes
            // the null and leaves the field at its default.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId((String) reader.nextString());
            } else if (name.equals("allGroup") && reader.peek() != JsonToken.NULL) {
                obj.setAllGroup((boolean) reader.nextBoolean());
            } else if (name.equals("activeGroup") && reader.peek() != JsonToken.NULL) {
                obj.setActiveGroup((boolean) reader.nextBoolean());
            } else if (name.equals("position") && reader.peek() != JsonToken.NULL) {
                obj.setPosition((int) reader.nextInt());
            } else if (name.equals("image") && reader.peek() != JsonToken.NULL) {
                // The nested reader consumes the whole image object, so the loop resumes at the
                // next name of this Group.
                Image imageObj = ImageRealmProxy.createUsingJsonStream(realm, reader);
                obj.setImage(imageObj);
            } else if (name.equals("name") && reader.peek() != JsonToken.NULL) {
                obj.setName((String) reader.nextString());
            } else if (name.equals("group2Modules") && reader.peek() != JsonToken.NULL) {
                // Elements are appended to the new row's list; each must be an object, since each
                // is read by the Group2Module stream reader.
                reader.beginArray();
                while (reader.hasNext()) {
                    Group2Module item = Group2ModuleRealmProxy.createUsingJsonStream(realm, reader);
                    obj.getGroup2Modules().add(item);
                }
                reader.endArray();
            } else if (name.equals("modulePosition") && reader.peek() != JsonToken.NULL) {
                obj.setModulePosition((int) reader.nextInt());
            } else {
                // Consumes the value of an unrecognised name, including nested objects and arrays,
                // so the next nextName stays aligned.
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
    public static Group copyOrUpdate(Realm realm, Group object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // An unmanaged Group has a null realm and always goes to copy. A managed one from a Realm
        // at another path is copied too; only a matching path returns the same instance.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        // The update flag is not used at this level and is only passed down to the nested Image
        // and Group2Module copies.
        return copy(realm, object, update, cache);
    }

    /**
     * Copies an unmanaged or foreign Group into a new row. Null strings are stored as "", and the
     * cache makes shared or cyclic references copy only once.
     */
    public static Group copy(Realm realm, Group newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        Group realmObject = realm.createObject(Group.class);
        // Registered before the links are followed, so a cycle back to this object finds this row.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setId(newObject.getId() != null ? newObject.getId() : "");
        realmObject.setAllGroup(newObject.isAllGroup());
        realmObject.setActiveGroup(newObject.isActiveGroup());
        realmObject.setPosition(newObject.getPosition());
        Image imageObj = newObject.getImage();
        if (imageObj != null) {
            // The cache is keyed by the source object. An Image reached twice within one copy is
            // copied once and then linked from the cache.
            Image cacheimage = (Image) cache.get(imageObj);
            if (cacheimage != null) {
                realmObject.setImage(cacheimage);
            } else {
                realmObject.setImage(ImageRealmProxy.copyOrUpdate(realm, imageObj, update, cache));
            }
        }
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        RealmList<Group2Module> group2ModulesList = newObject.getGroup2Modules();
        // A null list on the source leaves the new row's list empty.
        if (group2ModulesList != null) {
            RealmList<Group2Module> group2ModulesRealmList = realmObject.getGroup2Modules();
            for (int i = 0; i < group2ModulesList.size(); i++) {
                Group2Module group2ModulesItem = group2ModulesList.get(i);
                Group2Module cachegroup2Modules = (Group2Module) cache.get(group2ModulesItem);
                if (cachegroup2Modules != null) {
                    group2ModulesRealmList.add(cachegroup2Modules);
                } else {
                    group2ModulesRealmList.add(Group2ModuleRealmProxy.copyOrUpdate(realm, group2ModulesItem, update, cache));
                }
            }
        }
        // Scalars are copied in field order; modulePosition comes last, after the links have been
        // resolved.
        realmObject.setModulePosition(newObject.getModulePosition());
        return realmObject;
    }

    /**
     * Overwrites an existing row with the state of newObject; unlike copy, null links are cleared
     * and lists are emptied first.
     */
    static Group update(Realm realm, Group realmObject, Group newObject, Map<RealmObject, RealmObjectProxy> cache) {
        // Fields are written in place on the existing row, so its row index and its identity under
        // equals stay the same.
        realmObject.setId(newObject.getId() != null ? newObject.getId() : "");
        realmObject.setAllGroup(newObject.isAllGroup());
        realmObject.setActiveGroup(newObject.isActiveGroup());
        realmObject.setPosition(newObject.getPosition());
        Image imageObj = newObject.getImage();
        if (imageObj != null) {
            Image cacheimage = (Image) cache.get(imageObj);
            if (cacheimage != null) {
                realmObject.setImage(cacheimage);
            } else {
                // Nested objects not in the cache are copied with update fixed to true, whatever
                // the caller's choice was.
                realmObject.setImage(ImageRealmProxy.copyOrUpdate(realm, imageObj, true, cache));
            }
        } else {
            realmObject.setImage(null);
        }
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        RealmList<Group2Module> group2ModulesList = newObject.getGroup2Modules();
        RealmList<Group2Module> group2ModulesRealmList = realmObject.getGroup2Modules();
        // Cleared even when the source list is null, so a null list on newObject leaves an empty
        // list in the row.
        group2ModulesRealmList.clear();
        if (group2ModulesList != null) {
            for (int i = 0; i < group2ModulesList.size(); i++) {
                Group2Module group2ModulesItem = group2ModulesList.get(i);
                Group2Module cachegroup2Modules = (Group2Module) cache.get(group2ModulesItem);
                if (cachegroup2Modules != null) {
                    group2ModulesRealmList.add(cachegroup2Modules);
                } else {
                    group2ModulesRealmList.add(Group2ModuleRealmProxy.copyOrUpdate(realm, group2ModulesItem, true, cache));
                }
            }
        }
        realmObject.setModulePosition(newObject.getModulePosition());
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object prints a fixed marker without reading any column.
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Group = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{allGroup:");
        stringBuilder.append(isAllGroup());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{activeGroup:");
        stringBuilder.append(isActiveGroup());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{position:");
        stringBuilder.append(getPosition());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{image:");
        // Links print only their type name and lists only their size, which keeps the output
        // flat when links form cycles.
        stringBuilder.append(getImage() != null ? "Image" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{name:");
        stringBuilder.append(getName());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{group2Modules:");
        // Only the list size is read, for example RealmList<Group2Module>[3] for three links; the
        // elements themselves are not visited.
        stringBuilder.append("RealmList<Group2Module>[").append(getGroup2Modules().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{modulePosition:");
        stringBuilder.append(getModulePosition());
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

        // Standard 17/31 combining. A null path or table name contributes 0.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into 32 bits by XOR-ing its halves, so an index of 5
        // contributes 5, while 2^32 contributes 1.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact proxy class must match, so an unmanaged Group never equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        GroupRealmProxy aGroup = (GroupRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aGroup.realm.getPath();
        // Null-safe comparison: two null paths count as equal, but null and non-null do not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aGroup.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Same Realm path, same table and same row index mean the same stored Group, even across
        // separate proxy instances.
        if (row.getIndex() != aGroup.row.getIndex()) return false;

        return true;
    }

}
