package ch.landazo.btswitch.models.migration.list;

import ch.landazo.btswitch.models.device.DeviceMigration;
import ch.landazo.btswitch.models.migration.annotations.SystemMigration;

/**
 * MigrationManager to migrate Realm to version 5 - just adding a few things to our Device class.
 *
 */
@SystemMigration(version = 5)
public class M05_JustMinorDBChanges extends DeviceMigration {
}
