/*
 * Version 6 system migration. It brings the Realm schema up to date, but only when the migration
 * test says it is needed. It then runs the inherited device migration, rewrites the stored images,
 * and clears the first-boot preference. The schema step runs first so that the device step and the
 * image pass work on the current schema. All image edits happen in one write transaction on the
 * default Realm, and that Realm is closed before the preferences are touched.
 */
package ch.landazo.btswitch.models.migration.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ch.landazo.btswitch.MyApp;
import ch.landazo.btswitch.models.device.DeviceMigration;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.migration.MigrationManager;
import ch.landazo.btswitch.models.migration.SchemaMigration;
import ch.landazo.btswitch.models.migration.annotations.SystemMigration;
import ch.landazo.btswitch.models.migration.deprecated.BackupModule;
import ch.landazo.btswitch.models.migration.deprecated.BackupSettings;
import ch.landazo.btswitch.models.migration.deprecated.BackupTimer;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.Table;

@SystemMigration(
        version = 6
)
public class M06_MajorVersion2 extends DeviceMigration
{
    @Override
    public void migrate(Context context) throws MigrationManager.MigrationException
    {
        try {
            // Probes whether the stored schema still needs migrating. Only when this throws
            // RealmMigrationNeededException is the full SchemaMigration applied to the default
            // configuration.
            SchemaMigration.migrationTest(context);
        } catch (RealmMigrationNeededException e) {
            // If migration is really needed the new schema migration is run
            Realm.migrateRealm(new RealmConfiguration.Builder(context).build(), new SchemaMigration(context));
        }

        // Runs DeviceMigration's own steps, once the schema is current.
        super.migrate(context);

        Realm realm = Realm.getDefaultInstance();

        /*
         * Mark all images as internal and remove images whose file is
         * missing.
         */
        realm.beginTransaction();
        // Copies the results into an array first, because removing objects from a live Realm
        // result set while walking it would shift the elements still to be visited.
        Image[] images = realm.allObjects(Image.class).toArray(new Image[0]);
        for (Image image : images) {
            if (!image.isInternal()) {
                image.setInternal(true);
            }

            // An image with no file, or whose file no longer exists, is removed, even though the
            // lines above may have just marked it internal in the same pass.
            if (image.getFile() == null || !image.getFile().exists()) {
                Image.removeFromRealm(image);
            }
        }
        realm.commitTransaction();

        realm.close();

        /*
         * Reset the "first boot done" flag.
         */

        SharedPreferences preferences = MyApp.getSharedPreferences();
        // Writes only when the flag is currently true. A missing key reads as false and is left
        // absent.
        if (true == preferences.getBoolean("firstBootDone", false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("firstBootDone", false);
            editor.commit();
        }
    }

    private class DropBackupTables implements RealmMigration
    {
        @Override
        public long execute(Realm realm, long version)
        {
            Log.v("DropBackupTables", "DROP BACKUP TABLES MIGRATION");

            Table[] deprecatedTables = new Table[] {
                    realm.getTable(BackupModule.class),
                    realm.getTable(BackupTimer.class),
                    realm.getTable(BackupSettings.class)
            };

            for (Table table : deprecatedTables) {
                while (table.size() > 0) {
                    table.removeColumn(0);
                }
            }

            return 0;
        }
    }
}
