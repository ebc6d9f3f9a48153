/*
 * Version 7 system migration. It runs the schema migration and then the device migration, and
 * turns on vibrate-on-send in the settings object. It also records in shared preferences whether
 * any timer belongs to a learn-code module with index "16".
 */
package ch.landazo.btswitch.models.migration.list;

import android.content.Context;

import ch.landazo.btswitch.MyApp;
import ch.landazo.btswitch.models.device.DeviceMigration;
import ch.landazo.btswitch.models.migration.MigrationManager;
import ch.landazo.btswitch.models.migration.SchemaMigration;
import ch.landazo.btswitch.models.migration.annotations.SystemMigration;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.timer.Timer;

import io.realm.Realm;

@SystemMigration(
        version = 7
)
public class M07_Widgets extends MigrationManager.Migration
{
    @Override
    public void migrate(Context context) throws MigrationManager.MigrationException
    {
        new SchemaMigration.Migration().migrate(context);
        new DeviceMigration().migrate(context);

        Realm realm = Realm.getDefaultInstance();
        Settings settings = Settings.getInstance(realm);
        realm.beginTransaction();
        settings.setVibrateOnSend(true);
        realm.commitTransaction();

        // The scan stops at the first match. With no timers, or no match, false is stored, which
        // overwrites any earlier true value.
        boolean hasInvalidTimers = false;
        for (Timer timer : Timer.getAll(realm)) {
            Module module = timer.getModule();
            if (module.getCodeType() == Module.TYPE_LEARNCODE && module.getLearnIndex().equals("16")) {
                hasInvalidTimers = true;
                break;
            }
        }
        MyApp.getSharedPreferences().edit().putBoolean("invalidTimersAfterUpdate", hasInvalidTimers).commit();

        realm.close();
    }
}
