package ch.landazo.btswitch.models.migration.list;

import ch.landazo.btswitch.models.device.DeviceMigration;
import ch.landazo.btswitch.models.migration.annotations.SystemMigration;

/**
 * Migration to add information to Device entries.
 *
 */
@SystemMigration(version = 4)
public class M04_AddDeviceFormType extends DeviceMigration {
}
