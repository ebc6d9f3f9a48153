package ch.landazo.btswitch.models.migration.deprecated;

import io.realm.RealmObject;

/**
 * Deprecated: names the class_BackupSettings table of Realm files up to schema version 2, which the
 * schema migration empties. It has no fields and is not part of the current schema.
 */
public class BackupSettings extends RealmObject {
}
