/*
 * Maps the Device model onto a Realm table named "class_Device", with each getter and setter
 * reading or writing one column of the backing row at a column index cached in static fields.
 * initTable creates the table, and the linked Image table through ImageRealmProxy, when absent.
 * validateTable checks an existing table and is the only code that fills the static INDEX_ fields
 * and columnIndices, so it must run before any accessor or those indices stay at 0 and null. The
 * JSON-object, JSON-stream and copy paths each create a fresh row with realm.createObject and fill
 * it through the setters, handing the image link to ImageRealmProxy. equals and hashCode identify
 * a proxy by realm path, table name and row index, not by field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import ch.landazo.btswitch.models.device.Device;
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
 * Relies on the inherited realm and row fields: realm guards access and resolves links, and row is
 * the table row every accessor reads and writes.
 */
public class DeviceRealmProxy extends Device
    implements RealmObjectProxy {

    @Override
    public String getKey() {
        // Each non-link accessor runs the realm validity check before touching the row, so a
        // failure surfaces there and not as a bad row read.
        realm.checkIfValid();
        // INDEX_KEY holds whatever validateTable found for "key", so this read follows the column
        // by name even if the table's columns are in another order.
        return (java.lang.String) row.getString(INDEX_KEY);
    }

    @Override
    public void setKey(String value) {
        realm.checkIfValid();
        row.setString(INDEX_KEY, (String) value);
    }

    @Override
    public String getManufacturer() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(INDEX_MANUFACTURER);
    }

    @Override
    public void setManufacturer(String value) {
        realm.checkIfValid();
        row.setString(INDEX_MANUFACTURER, (String) value);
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

    /**
     * The four capability flags live in BOOLEAN columns and map one to one to Java booleans with
     * no conversion.
     */
    @Override
    public boolean getCapCodewheel() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_CAPCODEWHEEL);
    }

    @Override
    public void setCapCodewheel(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_CAPCODEWHEEL, (boolean) value);
    }

    @Override
    public boolean getCapCodewheelGroup() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_CAPCODEWHEELGROUP);
    }

    @Override
    public void setCapCodewheelGroup(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_CAPCODEWHEELGROUP, (boolean) value);
    }

    @Override
    public boolean getCapLearncode() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_CAPLEARNCODE);
    }

    @Override
    public void setCapLearncode(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_CAPLEARNCODE, (boolean) value);
    }

    @Override
    public boolean getCapDimmable() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(INDEX_CAPDIMMABLE);
    }

    @Override
    public void setCapDimmable(boolean value) {
        realm.checkIfValid();
        row.setBoolean(INDEX_CAPDIMMABLE, (boolean) value);
    }

    /**
     * Unlike the scalar accessors, this does not run the validity check; it goes straight to the
     * link column.
     */
    @Override
    public ch.landazo.btswitch.models.image.Image getImage() {
        // An empty link yields null instead of a row, so callers must handle a Device with no
        // image.
        if (row.isNullLink(INDEX_IMAGE)) {
            return null;
        }
        // The link column stores only a row index in the Image table, and realm.get turns that
        // index into an Image object backed by that row.
        ch.landazo.btswitch.models.image.Image imageObj =
            realm.get(ch.landazo.btswitch.models.image.Image.class,
                row.getLink(INDEX_IMAGE));
        return imageObj;
    }

    /**
     * A null value clears the link; any other value must already have a row in the linked Image
     * table, because only its row index is recorded.
     */
    @Override
    public void setImage(ch.landazo.btswitch.models.image.Image value) {
        if (value == null) {
            row.nullifyLink(INDEX_IMAGE);
            return;
        }
        // Stores the index of value's row, so the Device points at that exact Image row; copying a
        // Device elsewhere needs copy() to remap it.
        row.setLink(INDEX_IMAGE, value.row.getIndex());
    }

    @Override
    public int getForm() {
        realm.checkIfValid();
        // The INTEGER column holds a long, and this narrows it with an int cast; setForm(-3)
        // stores -3L and reads back -3.
        return (int) row.getLong(INDEX_FORM);
    }

    @Override
    public void setForm(int value) {
        realm.checkIfValid();
        // Widening int to long is lossless, so every int written here reads back unchanged through
        // getForm.
        row.setLong(INDEX_FORM, (long) value);
    }

    @Override
    public int getType() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_TYPE);
    }

    @Override
    public void setType(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_TYPE, (long) value);
    }

    /**
     * Lists the ten persisted fields in the same order initTable creates them; it is wrapped
     * unmodifiable so callers of getFieldNames cannot change what validateTable checks.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNamesList = new ArrayList<String>();
        fieldNamesList.add("key");
        fieldNamesList.add("manufacturer");
        fieldNamesList.add("name");
        fieldNamesList.add("capCodewheel");
        fieldNamesList.add("capCodewheelGroup");
        fieldNamesList.add("capLearncode");
        fieldNamesList.add("capDimmable");
        fieldNamesList.add("image");
        fieldNamesList.add("form");
        fieldNamesList.add("type");
        FIELD_NAMES = Collections.unmodifiableList(fieldNamesList);
    }

    /**
     * These indices are static and so shared by every proxy instance; they keep Java's default 0
     * until validateTable assigns them.
     */
    private static long INDEX_KEY;
    private static long INDEX_MANUFACTURER;
    private static long INDEX_NAME;
    private static long INDEX_CAPCODEWHEEL;
    private static long INDEX_CAPCODEWHEELGROUP;
    private static long INDEX_CAPLEARNCODE;
    private static long INDEX_CAPDIMMABLE;
    private static long INDEX_IMAGE;
    private static long INDEX_FORM;
    private static long INDEX_TYPE;
    /**
     * Field name to column index map, filled by validateTable and returned as is by
     * getColumnIndices, which yields null before validation.
     */
    private static Map<String, Long> columnIndices;

    /**
     * Returns the existing table untouched when present, without checking its columns; checking
     * the layout is left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        Table table;
        if(!transaction.hasTable("class_Device")) {
            // For a new table the column order below gives fixed positions: key 0, manufacturer 1,
            // name 2, the four flags 3 to 6, image 7, form 8, type 9.
            table = transaction.getTable("class_Device");
            table.addColumn(ColumnType.STRING, "key");
            table.addColumn(ColumnType.STRING, "manufacturer");
            table.addColumn(ColumnType.STRING, "name");
            table.addColumn(ColumnType.BOOLEAN, "capCodewheel");
            table.addColumn(ColumnType.BOOLEAN, "capCodewheelGroup");
            table.addColumn(ColumnType.BOOLEAN, "capLearncode");
            table.addColumn(ColumnType.BOOLEAN, "capDimmable");
            // The Image table has to exist before the link column is added, because addColumnLink
            // takes the target table as an argument.
            if (!transaction.hasTable("class_Image")) {
                ImageRealmProxy.initTable(transaction);
            }
            table.addColumnLink(ColumnType.LINK, "image", transaction.getTable("class_Image"));
            table.addColumn(ColumnType.INTEGER, "form");
            table.addColumn(ColumnType.INTEGER, "type");
            table.setPrimaryKey("");
        } else {
            table = transaction.getTable("class_Device");
        }
        return table;
    }

    /**
     * Throws RealmMigrationNeededException with the realm path at the first mismatch: missing
     * table, wrong column count, a missing field name, then each field's type and the image link
     * target.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Device")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Device class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Device");
        long columnCount = table.getColumnCount();
        // The count must be exactly 10, so a table with every expected column plus one extra still
        // fails here.
        if (columnCount != 10) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 10 but was " + columnCount);
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Builds a name to type map from the first ten columns, which the count check above
        // guarantees exist.
        for (long i = 0; i < 10; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        columnIndices = new HashMap<String, Long>();
        // getColumnIndex returns -1 for an absent name, which is turned into the "not found"
        // exception before any index is cached.
        for(String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type Device");
            }
            columnIndices.put(fieldName, index);
        }

        // Indices are looked up by name, not assumed from initTable's order, so accessors keep
        // working when the stored columns are arranged differently.
        INDEX_KEY = table.getColumnIndex("key");
        INDEX_MANUFACTURER = table.getColumnIndex("manufacturer");
        INDEX_NAME = table.getColumnIndex("name");
        INDEX_CAPCODEWHEEL = table.getColumnIndex("capCodewheel");
        INDEX_CAPCODEWHEELGROUP = table.getColumnIndex("capCodewheelGroup");
        INDEX_CAPLEARNCODE = table.getColumnIndex("capLearncode");
        INDEX_CAPDIMMABLE = table.getColumnIndex("capDimmable");
        INDEX_IMAGE = table.getColumnIndex("image");
        INDEX_FORM = table.getColumnIndex("form");
        INDEX_TYPE = table.getColumnIndex("type");

        if (!columnTypes.containsKey("key")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'key'");
        }
        // A column with the right name but another type, for example INTEGER for "key", fails here
        // even though the name lookups above passed.
        if (columnTypes.get("key") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'key'");
        }

        if (!columnTypes.containsKey("manufacturer")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'manufacturer'");
        }
        if (columnTypes.get("manufacturer") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'manufacturer'");
        }

        if (!columnTypes.containsKey("name")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'name'");
        }
        if (columnTypes.get("name") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'name'");
        }

        if (!columnTypes.containsKey("capCodewheel")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'capCodewheel'");
        }
        if (columnTypes.get("capCodewheel") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'capCodewheel'");
        }

        if (!columnTypes.containsKey("capCodewheelGroup")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'capCodewheelGroup'");
        }
        if (columnTypes.get("capCodewheelGroup") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'capCodewheelGroup'");
        }

        if (!columnTypes.containsKey("capLearncode")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'capLearncode'");
        }
        if (columnTypes.get("capLearncode") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'capLearncode'");
        }

        if (!columnTypes.containsKey("capDimmable")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'capDimmable'");
        }
        if (columnTypes.get("capDimmable") != ColumnType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'capDimmable'");
        }

        // The image field needs three checks: a LINK column, an existing Image table, and a link
        // target whose schema matches that table.
        if (!columnTypes.containsKey("image")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'image'");
        }
        if (columnTypes.get("image") != ColumnType.LINK) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'Image' for field 'image'");
        }
        if (!transaction.hasTable("class_Image")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_Image' for field 'image'");
        }
        Table table_2 = transaction.getTable("class_Image");
        // Compares the schema of the table the link actually points to with the current
        // class_Image table, so a link into some other table is rejected.
        if (!table.getLinkTarget(INDEX_IMAGE).hasSameSchema(table_2)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'image': '" + table.getLinkTarget(INDEX_IMAGE).getName() + "' expected - was '" + table_2.getName() + "'");
        }

        if (!columnTypes.containsKey("form")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'form'");
        }
        if (columnTypes.get("form") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'form'");
        }

        if (!columnTypes.containsKey("type")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'type'");
        }
        if (columnTypes.get("type") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'type'");
        }
    }

    /**
     * The "class_" prefix plus the model name is the table name initTable and validateTable use.
     */
    public static String getTableName() {
        return "class_Device";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public static Map<String,Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * Always creates a new row; the update flag is only passed on to the nested image, so calling
     * this twice with the same JSON yields two Device rows.
     */
    public static ch.landazo.btswitch.models.device.Device createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        ch.landazo.btswitch.models.device.Device obj = realm.createObject(ch.landazo.btswitch.models.device.Device.class);
        // JSONObject.isNull is true for a missing key as well as an explicit null, so either case
        // leaves the column at its default value.
        if (!json.isNull("key")) {
            obj.setKey((String) json.getString("key"));
        }
        if (!json.isNull("manufacturer")) {
            obj.setManufacturer((String) json.getString("manufacturer"));
        }
        if (!json.isNull("name")) {
            obj.setName((String) json.getString("name"));
        }
        if (!json.isNull("capCodewheel")) {
            obj.setCapCodewheel((boolean) json.getBoolean("capCodewheel"));
        }
        if (!json.isNull("capCodewheelGroup")) {
            obj.setCapCodewheelGroup((boolean) json.getBoolean("capCodewheelGroup"));
        }
        if (!json.isNull("capLearncode")) {
            obj.setCapLearncode((boolean) json.getBoolean("capLearncode"));
        }
        if (!json.isNull("capDimmable")) {
            obj.setCapDimmable((boolean) json.getBoolean("capDimmable"));
        }
        // The nested image object becomes its own Image row through ImageRealmProxy, and only then
        // is linked, so the link always targets a row that exists.
        if (!json.isNull("image")) {
            ch.landazo.btswitch.models.image.Image imageObj =
                ImageRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("image"), update);
            obj.setImage(imageObj);
        }
        if (!json.isNull("form")) {
            // getInt throws JSONException when the value cannot be read as a number; the new row
            // was already created before this point.
            obj.setForm((int) json.getInt("form"));
        }
        if (!json.isNull("type")) {
            obj.setType((int) json.getInt("type"));
        }
        return obj;
    }

    /**
     * Expects the reader to be positioned at the start of a JSON object and consumes it through
     * its closing brace, creating one new Device row.
     */
    public static ch.landazo.btswitch.models.device.Device createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        ch.landazo.btswitch.models.device.Device obj = realm.createObject(ch.landazo.btswitch.models.device.Device.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Names are matched exactly, so "Key" or "KEY" falls through to skipValue; for
            // {"name":null,"x":1} both entries are skipped and name keeps its default.
            if (name.equals("key") && reader.peek() != JsonToken.NULL) {
                obj.setKey((String) reader.nextString());
            }
            else if (name.equals("manufacturer") && reader.peek() != JsonToken.NULL) {
                obj.setManufacturer((String) reader.nextString());
            }
            else if (name.equals("name") && reader.peek() != JsonToken.NULL) {
                obj.setName((String) reader.nextString());
            }
            else if (name.equals("capCodewheel") && reader.peek() != JsonToken.NULL) {
                obj.setCapCodewheel((boolean) reader.nextBoolean());
            }
            else if (name.equals("capCodewheelGroup") && reader.peek() != JsonToken.NULL) {
                obj.setCapCodewheelGroup((boolean) reader.nextBoolean());
            }
            else if (name.equals("capLearncode") && reader.peek() != JsonToken.NULL) {
                obj.setCapLearncode((boolean) reader.nextBoolean());
            }
            else if (name.equals("capDimmable") && reader.peek() != JsonToken.NULL) {
                obj.setCapDimmable((boolean) reader.nextBoolean());
            }
            else if (name.equals("image") && reader.peek() != JsonToken.NULL) {
                // Passes the same reader on so ImageRealmProxy consumes the whole nested image
                // object before the loop reads the next name.
                ch.landazo.btswitch.models.image.Image imageObj = ImageRealmProxy.createUsingJsonStream(realm, reader);
                obj.setImage(imageObj);
            }
            else if (name.equals("form") && reader.peek() != JsonToken.NULL) {
                obj.setForm((int) reader.nextInt());
            }
            else if (name.equals("type") && reader.peek() != JsonToken.NULL) {
                obj.setType((int) reader.nextInt());
            }
            else {
                // Unknown fields and null values are skipped
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * Returns the object unchanged only when it already belongs to a realm with the same path; an
     * object with no realm, or from another realm file, is copied.
     */
    public static ch.landazo.btswitch.models.device.Device copyOrUpdate(Realm realm, ch.landazo.btswitch.models.device.Device object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    /**
     * Always creates a new row, and ignores the update flag for the Device itself, forwarding it
     * only to the image copy.
     */
    public static ch.landazo.btswitch.models.device.Device copy(Realm realm, ch.landazo.btswitch.models.device.Device newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        ch.landazo.btswitch.models.device.Device realmObject = realm.createObject(ch.landazo.btswitch.models.device.Device.class);
        // Registering the source in the cache before copying fields lets other copies in the same
        // pass find this row instead of creating a second one.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        // Null strings are stored as ""; a Device whose name is null comes out with name "" in the
        // copy.
        realmObject.setKey(newObject.getKey() != null ? newObject.getKey() : "");
        realmObject.setManufacturer(newObject.getManufacturer() != null ? newObject.getManufacturer() : "");
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        realmObject.setCapCodewheel(newObject.getCapCodewheel());
        realmObject.setCapCodewheelGroup(newObject.getCapCodewheelGroup());
        realmObject.setCapLearncode(newObject.getCapLearncode());
        realmObject.setCapDimmable(newObject.getCapDimmable());

        ch.landazo.btswitch.models.image.Image imageObj = newObject.getImage();
        // A null image leaves the new row's link unset, so the copy also has no image.
        if (imageObj != null) {
            // Reuses an Image already copied in this pass, so two Devices sharing one Image still
            // share a single Image row afterwards.
            ch.landazo.btswitch.models.image.Image cacheimage = (ch.landazo.btswitch.models.image.Image) cache.get(imageObj);
            if (cacheimage != null) {
                realmObject.setImage(cacheimage);
            } else {
                realmObject.setImage(ImageRealmProxy.copyOrUpdate(realm, imageObj, update, cache));
            }
        }
        realmObject.setForm(newObject.getForm());
        realmObject.setType(newObject.getType());
        return realmObject;
    }

    /**
     * Overwrites every column of an existing row from newObject; unlike copy, a null image
     * explicitly clears the link instead of leaving the old one.
     */
    static ch.landazo.btswitch.models.device.Device update(Realm realm, ch.landazo.btswitch.models.device.Device realmObject, ch.landazo.btswitch.models.device.Device newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setKey(newObject.getKey() != null ? newObject.getKey() : "");
        realmObject.setManufacturer(newObject.getManufacturer() != null ? newObject.getManufacturer() : "");
        realmObject.setName(newObject.getName() != null ? newObject.getName() : "");
        realmObject.setCapCodewheel(newObject.getCapCodewheel());
        realmObject.setCapCodewheelGroup(newObject.getCapCodewheelGroup());
        realmObject.setCapLearncode(newObject.getCapLearncode());
        realmObject.setCapDimmable(newObject.getCapDimmable());

        ch.landazo.btswitch.models.image.Image imageObj = newObject.getImage();
        if (imageObj != null) {
            ch.landazo.btswitch.models.image.Image cacheimage = (ch.landazo.btswitch.models.image.Image) cache.get(imageObj);
            if (cacheimage != null) {
                realmObject.setImage(cacheimage);
            } else {
                // Always forwards true for the nested image, so the image is handled as an update
                // here whatever flag the caller had.
                realmObject.setImage(ImageRealmProxy.copyOrUpdate(realm, imageObj, true, cache));
            }
        } else {
            realmObject.setImage(null);
        }
        realmObject.setForm(newObject.getForm());
        realmObject.setType(newObject.getType());
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object returns a fixed text instead of reading columns, since the getters
        // would run the validity check on a row that can no longer be used.
        if (!isValid()) {
            return "Invalid object";
        }
        // The result looks like "Device =
        // [{key:k1},{manufacturer:m},...,{image:Image},{form:2},{type:1}]", with the image shown
        // only as "Image" or "null".
        StringBuilder stringBuilder = new StringBuilder("Device = [");
        stringBuilder.append("{key:");
        stringBuilder.append(getKey());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{manufacturer:");
        stringBuilder.append(getManufacturer());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{name:");
        stringBuilder.append(getName());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{capCodewheel:");
        stringBuilder.append(getCapCodewheel());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{capCodewheelGroup:");
        stringBuilder.append(getCapCodewheelGroup());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{capLearncode:");
        stringBuilder.append(getCapLearncode());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{capDimmable:");
        stringBuilder.append(getCapDimmable());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{image:");
        stringBuilder.append(getImage() != null ? "Image" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{form:");
        stringBuilder.append(getForm());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{type:");
        stringBuilder.append(getType());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // The hash depends on where the row is stored, not on its contents, so editing a field
        // leaves the hash unchanged.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into an int by XOR of its high and low halves; row index 5
        // contributes 5, since its high half is 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two distinct proxy instances are equal when they point at the same row of the same table in
     * the same realm file, matching hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass must match exactly, so a plain Device is never equal to a DeviceRealmProxy even
        // with identical field values.
        if (o == null || getClass() != o.getClass()) return false;

        DeviceRealmProxy aDevice = (DeviceRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aDevice.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aDevice.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // After path and table name match, the row index alone decides equality.
        if (row.getIndex() != aDevice.row.getIndex()) return false;

        return true;
    }

}
