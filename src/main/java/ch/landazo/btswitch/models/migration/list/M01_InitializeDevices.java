/*
 * Creates the initial settings in the default Realm inside its own transaction, commits and closes
 * that Realm, then hands over to the inherited device migration for version 1.
 */
package ch.landazo.btswitch.models.migration.list;

import android.content.Context;

import ch.landazo.btswitch.models.device.DeviceMigration;
import ch.landazo.btswitch.models.migration.MigrationManager;
import ch.landazo.btswitch.models.migration.annotations.SystemMigration;
import ch.landazo.btswitch.models.settings.Settings;

import io.realm.Realm;

/**
 * Initializes the settings, then runs the device migration.
 */
@SystemMigration(version = 1)
public class M01_InitializeDevices extends DeviceMigration {

    @Override
    public void migrate(Context c) throws MigrationManager.MigrationException {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Settings.init(realm);
        realm.commitTransaction();
        realm.close();
        // The settings transaction is committed and its Realm closed before the inherited device
        // migration starts.
        super.migrate(c);
    }


}
