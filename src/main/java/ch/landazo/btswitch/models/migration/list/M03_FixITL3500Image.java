package ch.landazo.btswitch.models.migration.list;

import ch.landazo.btswitch.models.device.DeviceMigration;
import ch.landazo.btswitch.models.migration.annotations.SystemMigration;

/**
 * Device migration for version 3.
 */
@SystemMigration(version = 3)
public class M03_FixITL3500Image extends DeviceMigration {

}
