package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.scenarios.Preset;
import ch.landazo.btswitch.models.scenarios.Scenario;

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
 * Row-backed proxy for the Scenario model. The presets are a link list, so the scenario keeps
 * its own references to preset rows; the action count is not stored and is not overridden.
 */
public class ScenarioRealmProxy extends Scenario
    implements RealmObjectProxy {

    @Override
    public String getId() {
        // Throws before the row is touched when the Realm is closed or used from another thread;
        // every plain getter and setter starts this way.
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
        // The column holds a long and the cast keeps only its low 32 bits, so a stored 4294967301
        // (2^32 + 5) reads back as 5.
        return (int) row.getLong(INDEX_POSITION);
    }

    @Override
    public void setPosition(int value) {
        realm.checkIfValid();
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
        // Resolves the stored row index to an Image accessor on class_Image.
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
    public RealmList<Preset> getPresets() {
        // A new live wrapper on every call; changes through it go straight to the stored
        // link list.
        return new RealmList<Preset>(Preset.class, row.getLinkList(INDEX_PRESETS), realm);
    }

    /**
     * A null argument leaves the stored list untouched; any other list, even an empty one,
     * replaces all links.
     */
    @Override
    public void setPresets(RealmList<Preset> value) {
        LinkView links = row.getLinkList(INDEX_PRESETS);
        if (value != null) {
            links.clear();
            for (RealmObject linkedObject : (RealmList<? extends RealmObject>) value) {
                // Each element must be a managed Preset of this Realm, since only its row index is
                // linked; list order is kept.
                links.add(linkedObject.row.getIndex());
            }
        }
    }

    @Override
    public int getPresetPosition() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_PRESETPOSITION);
    }

    @Override
    public void setPresetPosition(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_PRESETPOSITION, (long) value);
    }

    /**
     * The 6 persisted fields of Scenario, in column order. validateTable looks up one column per
     * name.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("position");
        fieldNames.add("image");
        fieldNames.add("name");
        fieldNames.add("presets");
        fieldNames.add("presetPosition");
        // Wrapped as unmodifiable because getFieldNames hands out this same list to every caller.
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Filled in by validateTable only; until then every index is 0 and would address the first
     * column.
     */
    private static long INDEX_ID;
    private static long INDEX_POSITION;
    private static long INDEX_IMAGE;
    private static long INDEX_NAME;
    private static long INDEX_PRESETS;
    private static long INDEX_PRESETPOSITION;
    /**
     * Null until validateTable runs, so getColumnIndices returns null before then.
     */
    private static Map<String, Long> columnIndices;

    /**
     * Creates class_Scenario with its 6 columns if it does not exist yet; an existing table is
     * returned unchanged and left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Scenario")) {
            // No such table exists here, so getTable creates it empty and the columns below define
            // it in FIELD_NAMES order.
            Table table = transaction.getTable("class_Scenario");
            table.addColumn(ColumnType.STRING, "id");
            table.addColumn(ColumnType.INTEGER, "position");
            // A link column needs its target table, so that table is created first when it
            // is absent. The table being built already exists, so links back to it resolve.
            if (!transaction.hasTable("class_Image")) {
                ImageRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "image", transaction.getTable("class_Image"));
            table.addColumn(ColumnType.STRING, "name");
            if (!transaction.hasTable("class_Preset")) {
                PresetRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK_LIST, "presets", transaction.getTable("class_Preset"));
            table.addColumn(ColumnType.INTEGER, "presetPosition");
            table.setPrimaryKey("");
            return table;
        }
        // An existing table is neither checked nor altered here, even if its columns differ.
        return transaction.getTable("class_Scenario");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Scenario")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Scenario class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Scenario");
        // The count must be exactly 6, the size of FIELD_NAMES and the loop bound below.
        if (table.getColumnCount() != 6) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 6 but was " + table.getColumnCount());
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Positions 0 to 5 are all valid because the count check above passed.
        for (long i = 0; i < 6; i++) {
            // Keyed by name, so the type checks below do not depend on column order.
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        columnIndices = new HashMap<String, Long>();
        for (String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            // A name the table lacks gives -1 and is reported as a missing field; columnIndices
            // may already hold the earlier names when this throws.
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type Scenario");
            }
            columnIndices.put(fieldName, index);
        }
        // Shared by all proxies of this class, so they hold the layout of the table validated last.
        INDEX_ID = table.getColumnIndex("id");
        INDEX_POSITION = table.getColumnIndex("position");
        INDEX_IMAGE = table.getColumnIndex("image");
        INDEX_NAME = table.getColumnIndex("name");
        INDEX_PRESETS = table.getColumnIndex("presets");
        INDEX_PRESETPOSITION = table.getColumnIndex("presetPosition");

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id'");
        }
        // A column with the right name but another type also needs a migration, since the
        // accessors would read it with the wrong call.
        if (columnTypes.get("id") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'id'");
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
        // Reached only after the column is confirmed to be a LINK, so getLinkTarget below is
        // called on a link column.
        if (!transaction.hasTable("class_Image")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Image' for field 'image'");
        }
        Table table_2 = transaction.getTable("class_Image");
        // The link must point at a table with the Image schema, not just any table.
        if (!table.getLinkTarget(INDEX_IMAGE).hasSameSchema(table_2)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'image': '" + table.getLinkTarget(INDEX_IMAGE).getName() + "' expected - was '" + table_2.getName() + "'");
        }

        if (!columnTypes.containsKey("name")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'name'");
        }
        if (columnTypes.get("name") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'name'");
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
        Table table_4 = transaction.getTable("class_Preset");
        // The list's element table must match class_Preset in the same way.
        if (!table.getLinkTarget(INDEX_PRESETS).hasSameSchema(table_4)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmList type for field 'presets': '" + table.getLinkTarget(INDEX_PRESETS).getName() + "' expected - was '" + table_4.getName() + "'");
        }

        if (!columnTypes.containsKey("presetPosition")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'presetPosition'");
        }
        if (columnTypes.get("presetPosition") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'presetPosition'");
        }
    }

    public static String getTableName() {
        return "class_Scenario";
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
    public static Scenario createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The row exists before any field is parsed, so a JSONException part way through leaves a
        // partly filled row in the open write transaction.
        Scenario obj = realm.createObject(Scenario.class);
        // isNull is true both for a missing key and for an explicit JSON null, so either leaves
        // the field at its default.
        if (!json.isNull("id")) {
            obj.setId((String) json.getString("id"));
        }
        if (!json.isNull("position")) {
            // getInt also accepts other numeric forms; 3.7 is stored as 3.
            obj.setPosition((int) json.getInt("position"));
        }
        if (!json.isNull("image")) {
            // The nested object becomes its own Image row, created before the link is set.
            Image imageObj = ImageRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("image"), update);
            obj.setImage(imageObj);
        }
        if (!json.isNull("name")) {
            obj.setName((String) json.getString("name"));
        }
        if (!json.isNull("presets")) {
            // Clearing makes the list hold exactly the array's elements; an empty array leaves no
            // presets.
            obj.getPresets().clear();
            JSONArray array = json.getJSONArray("presets");
            for (int i = 0; i < array.length(); i++) {
                // Each element must be a JSON object; any other element makes getJSONObject throw.
                Preset item = PresetRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                // Each getPresets call returns a new wrapper over the same stored link list, so
                // the array order is kept.
                obj.getPresets().add(item);
            }
        }
        if (!json.isNull("presetPosition")) {
            obj.setPresetPosition((int) json.getInt("presetPosition"));
        }
        return obj;
    }

    /**
     * Reads one JSON object from the stream into a new row. Unknown names and null values are
     * skipped, so the reader ends just past the object.
     */
    public static Scenario createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // As with the JSONObject variant, the row exists before reading starts, so an IOException
        // midway leaves it partly filled.
        Scenario obj = realm.createObject(Scenario.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // peek only looks ahead; a null value fails every test and is consumed by skipValue at
            // the end of the chain.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId((String) reader.nextString());
            } else if (name.equals("position") && reader.peek() != JsonToken.NULL) {
                obj.setPosition((int) reader.nextInt());
            } else if (name.equals("image") && reader.peek() != JsonToken.NULL) {
                // The nested call consumes the whole image object, leaving this reader at the next
                // name.
                Image imageObj = ImageRealmProxy.createUsingJsonStream(realm, reader);
                obj.setImage(imageObj);
            } else if (name.equals("name") && reader.peek() != JsonToken.NULL) {
                obj.setName((String) reader.nextString());
            } else if (name.equals("presets") && reader.peek() != JsonToken.NULL) {
                // Presets are appended in stream order to the list of the new row, which starts
                // empty.
                reader.beginArray();
                while (reader.hasNext()) {
                    Preset item = PresetRealmProxy.createUsingJsonStream(realm, reader);
                    obj.getPresets().add(item);
                }
                reader.endArray();
            } else if (name.equals("presetPosition") && reader.peek() != JsonToken.NULL) {
                obj.setPresetPosition((int) reader.nextInt());
            } else {
                // skipValue consumes a whole value, nested objects and arrays included, so unknown
                // fields keep the reader in step.
                reader.skipValue();
            }
        }
        // Consumes the closing brace so a caller reading an enclosing array or object resumes at
        // the next token.
        reader.endObject();
        return obj;
    }

    /**
     * An object already managed by a Realm with the same path is returned as is; anything else is
     * copied into a new row.
     */
    public static Scenario copyOrUpdate(Realm realm, Scenario object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // Only the path is compared, so any instance open on the same file counts as this Realm;
        // an unmanaged object has a null realm and is copied.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    /**
     * Copies an unmanaged or foreign Scenario into a new row. Null strings are stored as "", and the
     * cache makes shared or cyclic references copy only once.
     */
    public static Scenario copy(Realm realm, Scenario newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        Scenario realmObject = realm.createObject(Scenario.class);
        // Registered before the links are followed, so a cycle back to this object finds this row.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        // A null id or name is written as "", so a copied object reads back "" rather than null.
        realmObject.setId(newObject.getId() != null ? newObject.getId() : "");
        realmObject.setPosition(newObject.getPosition());
        Image imageObj = newObject.getImage();
        if (imageObj != null) {
            Image cacheimage = (Image) cache.get(imageObj);
            if (cacheimage != null) {
                realmObject.setImage(cacheimage);
            } else {
                // copyOrUpdate returns the Image unchanged when it already lives in this Realm, so
                // it is linked, not duplicated.
                realmObject.setImage(ImageRealmProxy.copyOrUpdate(realm, imageObj, update, cache));
            }
        }
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        RealmList<Preset> presetsList = newObject.getPresets();
        // A null list leaves the new row with no presets.
        if (presetsList != null) {
            RealmList<Preset> presetsRealmList = realmObject.getPresets();
            // Each element either reuses a row already copied in this call or is copied now.
            for (int i = 0; i < presetsList.size(); i++) {
                Preset presetsItem = presetsList.get(i);
                Preset cachepresets = (Preset) cache.get(presetsItem);
                if (cachepresets != null) {
                    presetsRealmList.add(cachepresets);
                } else {
                    presetsRealmList.add(PresetRealmProxy.copyOrUpdate(realm, presetsItem, update, cache));
                }
            }
        }
        realmObject.setPresetPosition(newObject.getPresetPosition());
        return realmObject;
    }

    /**
     * Overwrites an existing row with the state of newObject; unlike copy, null links are cleared
     * and lists are emptied first.
     */
    static Scenario update(Realm realm, Scenario realmObject, Scenario newObject, Map<RealmObject, RealmObjectProxy> cache) {
        // Every field is overwritten, the id included.
        realmObject.setId(newObject.getId() != null ? newObject.getId() : "");
        realmObject.setPosition(newObject.getPosition());
        Image imageObj = newObject.getImage();
        if (imageObj != null) {
            Image cacheimage = (Image) cache.get(imageObj);
            if (cacheimage != null) {
                realmObject.setImage(cacheimage);
            } else {
                // Linked objects reached from an update are always passed update=true.
                realmObject.setImage(ImageRealmProxy.copyOrUpdate(realm, imageObj, true, cache));
            }
        } else {
            // Unlike copy, a null image here removes an existing link.
            realmObject.setImage(null);
        }
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        RealmList<Preset> presetsList = newObject.getPresets();
        RealmList<Preset> presetsRealmList = realmObject.getPresets();
        // Cleared even when presetsList is null, so a null list ends as an empty one.
        presetsRealmList.clear();
        if (presetsList != null) {
            for (int i = 0; i < presetsList.size(); i++) {
                Preset presetsItem = presetsList.get(i);
                Preset cachepresets = (Preset) cache.get(presetsItem);
                if (cachepresets != null) {
                    presetsRealmList.add(cachepresets);
                } else {
                    presetsRealmList.add(PresetRealmProxy.copyOrUpdate(realm, presetsItem, true, cache));
                }
            }
        }
        realmObject.setPresetPosition(newObject.getPresetPosition());
        return realmObject;
    }

    @Override
    public String toString() {
        // Invalid objects print a marker instead of reaching the getters, whose validity checks
        // would throw.
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Scenario = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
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
        stringBuilder.append("{presets:");
        stringBuilder.append("RealmList<Preset>[").append(getPresets().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{presetPosition:");
        stringBuilder.append(getPresetPosition());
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
        // The row index is folded to 32 bits by xoring its halves, so row 5 adds 5 and row
        // 4294967296 (2^32) adds 1.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact proxy class must match, so an unmanaged Scenario never equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        ScenarioRealmProxy aScenario = (ScenarioRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aScenario.realm.getPath();
        // Null-safe comparison; two null paths count as equal.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aScenario.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Equal only while both proxies address the same row index of the same table in the same
        // file.
        if (row.getIndex() != aScenario.row.getIndex()) return false;

        return true;
    }

}
