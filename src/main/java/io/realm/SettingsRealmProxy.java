/*
 * Stores the Settings model in a Realm table named "class_Settings" and maps each of its twelve
 * properties to a column of the current row. validateTable must run before any accessor, because
 * it fills the static column indices that every getter and setter reads. initTable creates the
 * table with its columns, and validateTable checks that an existing table matches the model. The
 * static factories create a managed object first and then copy values into it, from a JSONObject,
 * a streaming JsonReader, or another Settings instance. equals and hashCode identify an object by
 * its realm path, table name and row index, not by its field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import ch.landazo.btswitch.models.settings.Settings;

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
 * Subclass that overrides every Settings accessor so values go to the database row instead of Java
 * fields. It relies on the inherited realm and row fields, which identify the owning Realm and the
 * row this object is bound to.
 */
public class SettingsRealmProxy extends Settings
    implements RealmObjectProxy {

  /**
   * Property names in the same order initTable adds the columns. validateTable walks this list to
   * build columnIndices, and wrapping it as unmodifiable stops callers of getFieldNames from
   * altering that walk.
   */
  private static final List<String> FIELD_NAMES;
  static {
    List<String> fieldNames = new ArrayList<String>();
    fieldNames.add("deviceDBVersion");
    fieldNames.add("lastSwitchName");
    fieldNames.add("pwd1");
    fieldNames.add("pwd2");
    fieldNames.add("pwd3");
    fieldNames.add("pwd4");
    fieldNames.add("pwd5");
    fieldNames.add("autoSyncTimersEnabled");
    fieldNames.add("timerPosition");
    fieldNames.add("groupPosition");
    fieldNames.add("scenarioPosition");
    fieldNames.add("vibrateOnSend");
    FIELD_NAMES = Collections.unmodifiableList(fieldNames);
  }

  /**
   * Column positions in the table. They stay at the default 0 until validateTable assigns them, so
   * an accessor called before validation would address column 0 whatever its property.
   */
  private static long INDEX_DEVICEDBVERSION;
  private static long INDEX_LASTSWITCHNAME;
  private static long INDEX_PWD1;
  private static long INDEX_PWD2;
  private static long INDEX_PWD3;
  private static long INDEX_PWD4;
  private static long INDEX_PWD5;
  private static long INDEX_AUTOSYNCTIMERSENABLED;
  private static long INDEX_TIMERPOSITION;
  private static long INDEX_GROUPPOSITION;
  private static long INDEX_SCENARIOPOSITION;
  private static long INDEX_VIBRATEONSEND;

  /**
   * Maps each property name to its column index. It is null until validateTable runs, and
   * getColumnIndices returns whatever is here at call time.
   */
  private static Map<String, Long> columnIndices;

  /**
   * Each accessor calls checkIfValid before touching the row. Integer columns hold a long, so the
   * cast narrows it: a stored 4294967297 would come back as 1.
   */
  @Override
  public int getDeviceDBVersion() {
    realm.checkIfValid();
    return (int) row.getLong(INDEX_DEVICEDBVERSION);
  }

  /**
   * The int widens to long without loss, so any int round-trips through this column unchanged.
   */
  @Override
  public void setDeviceDBVersion(int value) {
    realm.checkIfValid();
    row.setLong(INDEX_DEVICEDBVERSION, value);
  }

  /**
   * Returns the row's current string for this column. Unlike copy and update, this setter writes
   * whatever it is given and does not turn null into "".
   */
  @Override
  public String getLastSwitchName() {
    realm.checkIfValid();
    return row.getString(INDEX_LASTSWITCHNAME);
  }

  @Override
  public void setLastSwitchName(String value) {
    realm.checkIfValid();
    row.setString(INDEX_LASTSWITCHNAME, value);
  }

  @Override
  public String getPwd1() {
    realm.checkIfValid();
    return row.getString(INDEX_PWD1);
  }

  @Override
  public void setPwd1(String value) {
    realm.checkIfValid();
    row.setString(INDEX_PWD1, value);
  }

  @Override
  public String getPwd2() {
    realm.checkIfValid();
    return row.getString(INDEX_PWD2);
  }

  @Override
  public void setPwd2(String value) {
    realm.checkIfValid();
    row.setString(INDEX_PWD2, value);
  }

  @Override
  public String getPwd3() {
    realm.checkIfValid();
    return row.getString(INDEX_PWD3);
  }

  @Override
  public void setPwd3(String value) {
    realm.checkIfValid();
    row.setString(INDEX_PWD3, value);
  }

  @Override
  public String getPwd4() {
    realm.checkIfValid();
    return row.getString(INDEX_PWD4);
  }

  @Override
  public void setPwd4(String value) {
    realm.checkIfValid();
    row.setString(INDEX_PWD4, value);
  }

  @Override
  public String getPwd5() {
    realm.checkIfValid();
    return row.getString(INDEX_PWD5);
  }

  @Override
  public void setPwd5(String value) {
    realm.checkIfValid();
    row.setString(INDEX_PWD5, value);
  }

  /**
   * Boolean columns are read and written directly, with no conversion.
   */
  @Override
  public boolean isAutoSyncTimersEnabled() {
    realm.checkIfValid();
    return row.getBoolean(INDEX_AUTOSYNCTIMERSENABLED);
  }

  @Override
  public void setAutoSyncTimersEnabled(boolean value) {
    realm.checkIfValid();
    row.setBoolean(INDEX_AUTOSYNCTIMERSENABLED, value);
  }

  /**
   * The three position properties use the same long-column storage and narrowing cast as
   * deviceDBVersion.
   */
  @Override
  public int getTimerPosition() {
    realm.checkIfValid();
    return (int) row.getLong(INDEX_TIMERPOSITION);
  }

  @Override
  public void setTimerPosition(int value) {
    realm.checkIfValid();
    row.setLong(INDEX_TIMERPOSITION, value);
  }

  @Override
  public int getGroupPosition() {
    realm.checkIfValid();
    return (int) row.getLong(INDEX_GROUPPOSITION);
  }

  @Override
  public void setGroupPosition(int value) {
    realm.checkIfValid();
    row.setLong(INDEX_GROUPPOSITION, value);
  }

  @Override
  public int getScenarioPosition() {
    realm.checkIfValid();
    return (int) row.getLong(INDEX_SCENARIOPOSITION);
  }

  @Override
  public void setScenarioPosition(int value) {
    realm.checkIfValid();
    row.setLong(INDEX_SCENARIOPOSITION, value);
  }

  @Override
  public boolean isVibrateOnSend() {
    realm.checkIfValid();
    return row.getBoolean(INDEX_VIBRATEONSEND);
  }

  @Override
  public void setVibrateOnSend(boolean value) {
    realm.checkIfValid();
    row.setBoolean(INDEX_VIBRATEONSEND, value);
  }

  /**
   * Creates the table and its twelve columns only when the transaction does not have it yet.
   * Columns are added in FIELD_NAMES order, so in a fresh table deviceDBVersion is column 0 and
   * vibrateOnSend is column 11.
   */
  public static Table initTable(ImplicitTransaction transaction) {
    if (!transaction.hasTable("class_Settings")) {
      Table table = transaction.getTable("class_Settings");
      table.addColumn(ColumnType.INTEGER, "deviceDBVersion");
      table.addColumn(ColumnType.STRING, "lastSwitchName");
      table.addColumn(ColumnType.STRING, "pwd1");
      table.addColumn(ColumnType.STRING, "pwd2");
      table.addColumn(ColumnType.STRING, "pwd3");
      table.addColumn(ColumnType.STRING, "pwd4");
      table.addColumn(ColumnType.STRING, "pwd5");
      table.addColumn(ColumnType.BOOLEAN, "autoSyncTimersEnabled");
      table.addColumn(ColumnType.INTEGER, "timerPosition");
      table.addColumn(ColumnType.INTEGER, "groupPosition");
      table.addColumn(ColumnType.INTEGER, "scenarioPosition");
      table.addColumn(ColumnType.BOOLEAN, "vibrateOnSend");
      table.setPrimaryKey("");
      return table;
    }
    // An existing table is returned without checking its columns; that check belongs to
    // validateTable.
    return transaction.getTable("class_Settings");
  }

  /**
   * Checks the stored table against this model, throwing RealmMigrationNeededException on the
   * first mismatch. The checks run in order: the table exists, it has exactly 12 columns, every
   * property name is found, then each column has the expected type. It also fills columnIndices
   * and the INDEX_ fields that the accessors depend on.
   */
  public static void validateTable(ImplicitTransaction transaction) {
    if (!transaction.hasTable("class_Settings")) {
      throw new RealmMigrationNeededException(transaction.getPath(), "The Settings class is missing from the schema for this Realm.");
    }
    Table table = transaction.getTable("class_Settings");
    // The count must match exactly, so a table with a 13th column fails here as well as one with
    // 11.
    if (table.getColumnCount() != 12) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 12 but was " + table.getColumnCount());
    }
    // The count check above guarantees that indices 0 to 11 are valid columns for this scan.
    Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
    for (long i = 0; i < 12; i++) {
      columnTypes.put(table.getColumnName(i), table.getColumnType(i));
    }

    columnIndices = new HashMap<String, Long>();
    for (String fieldName : getFieldNames()) {
      // A result of -1 means no column has this name, which is treated as a schema mismatch.
      long index = table.getColumnIndex(fieldName);
      if (index == -1) {
        throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type Settings");
      }
      columnIndices.put(fieldName, index);
    }
    // The indices are looked up by name, so the accessors still work if the stored columns are in
    // a different order from initTable's.
    INDEX_DEVICEDBVERSION = table.getColumnIndex("deviceDBVersion");
    INDEX_LASTSWITCHNAME = table.getColumnIndex("lastSwitchName");
    INDEX_PWD1 = table.getColumnIndex("pwd1");
    INDEX_PWD2 = table.getColumnIndex("pwd2");
    INDEX_PWD3 = table.getColumnIndex("pwd3");
    INDEX_PWD4 = table.getColumnIndex("pwd4");
    INDEX_PWD5 = table.getColumnIndex("pwd5");
    INDEX_AUTOSYNCTIMERSENABLED = table.getColumnIndex("autoSyncTimersEnabled");
    INDEX_TIMERPOSITION = table.getColumnIndex("timerPosition");
    INDEX_GROUPPOSITION = table.getColumnIndex("groupPosition");
    INDEX_SCENARIOPOSITION = table.getColumnIndex("scenarioPosition");
    INDEX_VIBRATEONSEND = table.getColumnIndex("vibrateOnSend");

    // Each stored column type must match the Java property type: int to INTEGER, String to STRING
    // and boolean to BOOLEAN. Checking stops at the first failure, so later fields are not
    // reported.
    if (!columnTypes.containsKey("deviceDBVersion")) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'deviceDBVersion'");
    }
    if (columnTypes.get("deviceDBVersion") != ColumnType.INTEGER) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'deviceDBVersion'");
    }
    if (!columnTypes.containsKey("lastSwitchName")) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'lastSwitchName'");
    }
    if (columnTypes.get("lastSwitchName") != ColumnType.STRING) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'lastSwitchName'");
    }
    if (!columnTypes.containsKey("pwd1")) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'pwd1'");
    }
    if (columnTypes.get("pwd1") != ColumnType.STRING) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'pwd1'");
    }
    if (!columnTypes.containsKey("pwd2")) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'pwd2'");
    }
    if (columnTypes.get("pwd2") != ColumnType.STRING) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'pwd2'");
    }
    if (!columnTypes.containsKey("pwd3")) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'pwd3'");
    }
    if (columnTypes.get("pwd3") != ColumnType.STRING) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'pwd3'");
    }
    if (!columnTypes.containsKey("pwd4")) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'pwd4'");
    }
    if (columnTypes.get("pwd4") != ColumnType.STRING) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'pwd4'");
    }
    if (!columnTypes.containsKey("pwd5")) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'pwd5'");
    }
    if (columnTypes.get("pwd5") != ColumnType.STRING) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'pwd5'");
    }
    if (!columnTypes.containsKey("autoSyncTimersEnabled")) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'autoSyncTimersEnabled'");
    }
    if (columnTypes.get("autoSyncTimersEnabled") != ColumnType.BOOLEAN) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'autoSyncTimersEnabled'");
    }
    if (!columnTypes.containsKey("timerPosition")) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'timerPosition'");
    }
    if (columnTypes.get("timerPosition") != ColumnType.INTEGER) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'timerPosition'");
    }
    if (!columnTypes.containsKey("groupPosition")) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'groupPosition'");
    }
    if (columnTypes.get("groupPosition") != ColumnType.INTEGER) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'groupPosition'");
    }
    if (!columnTypes.containsKey("scenarioPosition")) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'scenarioPosition'");
    }
    if (columnTypes.get("scenarioPosition") != ColumnType.INTEGER) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'scenarioPosition'");
    }
    if (!columnTypes.containsKey("vibrateOnSend")) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'vibrateOnSend'");
    }
    if (columnTypes.get("vibrateOnSend") != ColumnType.BOOLEAN) {
      throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'vibrateOnSend'");
    }
  }

  /**
   * The same name that initTable and validateTable use for the table.
   */
  public static String getTableName() {
    return "class_Settings";
  }

  public static List<String> getFieldNames() {
    return FIELD_NAMES;
  }

  /**
   * Returns the map that the most recent validateTable call built, or null if it has not run.
   */
  public static Map<String,Long> getColumnIndices() {
    return columnIndices;
  }

  /**
   * Creates a new managed object, then sets each property whose key is present and non-null.
   * org.json's isNull is also true for an absent key, so missing properties keep the new row's
   * default values. getInt accepts numbers and numeric strings and truncates 3.7 to 3. A value
   * that cannot be converted throws JSONException after the object has been created, leaving it
   * partly filled.
   */
  public static Settings createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
      throws JSONException {
    Settings obj = realm.createObject(Settings.class);
    if (!json.isNull("deviceDBVersion")) {
      obj.setDeviceDBVersion((int) json.getInt("deviceDBVersion"));
    }
    if (!json.isNull("lastSwitchName")) {
      obj.setLastSwitchName((String) json.getString("lastSwitchName"));
    }
    if (!json.isNull("pwd1")) {
      obj.setPwd1((String) json.getString("pwd1"));
    }
    if (!json.isNull("pwd2")) {
      obj.setPwd2((String) json.getString("pwd2"));
    }
    if (!json.isNull("pwd3")) {
      obj.setPwd3((String) json.getString("pwd3"));
    }
    if (!json.isNull("pwd4")) {
      obj.setPwd4((String) json.getString("pwd4"));
    }
    if (!json.isNull("pwd5")) {
      obj.setPwd5((String) json.getString("pwd5"));
    }
    if (!json.isNull("autoSyncTimersEnabled")) {
      obj.setAutoSyncTimersEnabled((boolean) json.getBoolean("autoSyncTimersEnabled"));
    }
    if (!json.isNull("timerPosition")) {
      obj.setTimerPosition((int) json.getInt("timerPosition"));
    }
    if (!json.isNull("groupPosition")) {
      obj.setGroupPosition((int) json.getInt("groupPosition"));
    }
    if (!json.isNull("scenarioPosition")) {
      obj.setScenarioPosition((int) json.getInt("scenarioPosition"));
    }
    if (!json.isNull("vibrateOnSend")) {
      obj.setVibrateOnSend((boolean) json.getBoolean("vibrateOnSend"));
    }
    return obj;
  }

  /**
   * Reads exactly one JSON object from the stream into a newly created managed object. Keys may
   * come in any order; if a key repeats, the later value overwrites the earlier one. nextInt
   * throws for a non-integral number, again after the object already exists.
   */
  public static Settings createUsingJsonStream(Realm realm, JsonReader reader)
      throws IOException {
    Settings obj = realm.createObject(Settings.class);
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals("deviceDBVersion") && reader.peek() != JsonToken.NULL) {
        obj.setDeviceDBVersion((int) reader.nextInt());
      } else if (name.equals("lastSwitchName") && reader.peek() != JsonToken.NULL) {
        obj.setLastSwitchName((String) reader.nextString());
      } else if (name.equals("pwd1") && reader.peek() != JsonToken.NULL) {
        obj.setPwd1((String) reader.nextString());
      } else if (name.equals("pwd2") && reader.peek() != JsonToken.NULL) {
        obj.setPwd2((String) reader.nextString());
      } else if (name.equals("pwd3") && reader.peek() != JsonToken.NULL) {
        obj.setPwd3((String) reader.nextString());
      } else if (name.equals("pwd4") && reader.peek() != JsonToken.NULL) {
        obj.setPwd4((String) reader.nextString());
      } else if (name.equals("pwd5") && reader.peek() != JsonToken.NULL) {
        obj.setPwd5((String) reader.nextString());
      } else if (name.equals("autoSyncTimersEnabled") && reader.peek() != JsonToken.NULL) {
        obj.setAutoSyncTimersEnabled((boolean) reader.nextBoolean());
      } else if (name.equals("timerPosition") && reader.peek() != JsonToken.NULL) {
        obj.setTimerPosition((int) reader.nextInt());
      } else if (name.equals("groupPosition") && reader.peek() != JsonToken.NULL) {
        obj.setGroupPosition((int) reader.nextInt());
      } else if (name.equals("scenarioPosition") && reader.peek() != JsonToken.NULL) {
        obj.setScenarioPosition((int) reader.nextInt());
      } else if (name.equals("vibrateOnSend") && reader.peek() != JsonToken.NULL) {
        obj.setVibrateOnSend((boolean) reader.nextBoolean());
      } else {
        // Consumes the value of an unknown key, or a null value of a known key, so the next
        // nextName call lines up with the following key.
        reader.skipValue();
      }
    }
    // The loop exits only when hasNext is false, so the reader is positioned at the closing brace
    // that endObject expects.
    reader.endObject();
    return obj;
  }

  /**
   * Returns the object itself when it is already managed by a Realm with the same file path. An
   * unmanaged Settings, whose realm is null, or one from a different file is copied into this
   * Realm instead.
   */
  public static Settings copyOrUpdate(Realm realm, Settings object, boolean update, Map<RealmObject,
      RealmObjectProxy> cache) {
    return object.realm != null && object.realm.getPath().equals(realm.getPath())
        ? object
        : copy(realm, object, update, cache);
  }

  /**
   * Creates a new row and records it in cache under the source object before copying, so the
   * caller can map the source to its managed copy. Null strings are stored as "", so a source with
   * pwd3 null gives a row whose pwd3 is "". Primitive values are copied unchanged.
   */
  public static Settings copy(Realm realm, Settings newObject, boolean update, Map<RealmObject,
      RealmObjectProxy> cache) {
    Settings realmObject = realm.createObject(Settings.class);
    cache.put(newObject, (RealmObjectProxy) realmObject);
    realmObject.setDeviceDBVersion(newObject.getDeviceDBVersion());
    realmObject.setLastSwitchName(newObject.getLastSwitchName() != null ? newObject.getLastSwitchName() : "");
    realmObject.setPwd1(newObject.getPwd1() != null ? newObject.getPwd1() : "");
    realmObject.setPwd2(newObject.getPwd2() != null ? newObject.getPwd2() : "");
    realmObject.setPwd3(newObject.getPwd3() != null ? newObject.getPwd3() : "");
    realmObject.setPwd4(newObject.getPwd4() != null ? newObject.getPwd4() : "");
    realmObject.setPwd5(newObject.getPwd5() != null ? newObject.getPwd5() : "");
    realmObject.setAutoSyncTimersEnabled(newObject.isAutoSyncTimersEnabled());
    realmObject.setTimerPosition(newObject.getTimerPosition());
    realmObject.setGroupPosition(newObject.getGroupPosition());
    realmObject.setScenarioPosition(newObject.getScenarioPosition());
    realmObject.setVibrateOnSend(newObject.isVibrateOnSend());
    return realmObject;
  }

  /**
   * Overwrites every property of an existing managed object with newObject's values, using the
   * same null-to-"" rule as copy. The row keeps its identity, so equals and hashCode for
   * realmObject are unaffected.
   */
  static Settings update(Realm realm, Settings realmObject, Settings newObject, Map<RealmObject,
      RealmObjectProxy> cache) {
    realmObject.setDeviceDBVersion(newObject.getDeviceDBVersion());
    realmObject.setLastSwitchName(newObject.getLastSwitchName() != null ? newObject.getLastSwitchName() : "");
    realmObject.setPwd1(newObject.getPwd1() != null ? newObject.getPwd1() : "");
    realmObject.setPwd2(newObject.getPwd2() != null ? newObject.getPwd2() : "");
    realmObject.setPwd3(newObject.getPwd3() != null ? newObject.getPwd3() : "");
    realmObject.setPwd4(newObject.getPwd4() != null ? newObject.getPwd4() : "");
    realmObject.setPwd5(newObject.getPwd5() != null ? newObject.getPwd5() : "");
    realmObject.setAutoSyncTimersEnabled(newObject.isAutoSyncTimersEnabled());
    realmObject.setTimerPosition(newObject.getTimerPosition());
    realmObject.setGroupPosition(newObject.getGroupPosition());
    realmObject.setScenarioPosition(newObject.getScenarioPosition());
    realmObject.setVibrateOnSend(newObject.isVibrateOnSend());
    return realmObject;
  }

  /**
   * An invalid object yields "Invalid object" without touching the row, because the getters would
   * fail on it. Otherwise the output looks like "Settings =
   * [{deviceDBVersion:2},{lastSwitchName:null},...,{vibrateOnSend:true}]", where a null string is
   * printed as the text null.
   */
  @Override
  public String toString() {
    if (!isValid()) { return "Invalid object"; }
    StringBuilder stringBuilder = new StringBuilder("Settings = [");
    stringBuilder.append("{deviceDBVersion:");
    stringBuilder.append(getDeviceDBVersion());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{lastSwitchName:");
    stringBuilder.append(getLastSwitchName());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{pwd1:");
    stringBuilder.append(getPwd1());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{pwd2:");
    stringBuilder.append(getPwd2());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{pwd3:");
    stringBuilder.append(getPwd3());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{pwd4:");
    stringBuilder.append(getPwd4());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{pwd5:");
    stringBuilder.append(getPwd5());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{autoSyncTimersEnabled:");
    stringBuilder.append(isAutoSyncTimersEnabled());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{timerPosition:");
    stringBuilder.append(getTimerPosition());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{groupPosition:");
    stringBuilder.append(getGroupPosition());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{scenarioPosition:");
    stringBuilder.append(getScenarioPosition());
    stringBuilder.append("}");
    stringBuilder.append(",");
    stringBuilder.append("{vibrateOnSend:");
    stringBuilder.append(isVibrateOnSend());
    stringBuilder.append("}");
    stringBuilder.append("]");
    return stringBuilder.toString();
  }

  /**
   * The hash is built from row identity only, so changing a property does not change it, and two
   * proxies of the same row hash alike. The long row index is folded by XORing its high and low 32
   * bits; for row 5 that term is 5, giving 31 * (31 * (31 * 17 + pathHash) + tableHash) + 5.
   */
  @Override
  public int hashCode() {
    String realmName = realm.getPath();
    String tableName = row.getTable().getName();
    long rowIndex = row.getIndex();

    int result = 17;
    result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
    result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
    result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
    return result;
  }

  /**
   * Two proxies are equal only if they share the realm path, the table name and the row index,
   * which keeps equals consistent with hashCode. The getClass comparison means a plain Settings
   * instance is never equal to a proxy, even with identical values.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SettingsRealmProxy aSettings = (SettingsRealmProxy)o;

    String realmName = realm.getPath();
    String otherRealmName = aSettings.realm.getPath();
    if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

    String tableName = row.getTable().getName();
    String otherTableName = aSettings.row.getTable().getName();
    if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

    if (row.getIndex() != aSettings.row.getIndex()) return false;

    return true;
  }

}
