/*
 * Version 8 system migration with a single step, MyApp.updateAllWidgets(). It touches neither the
 * Realm database nor shared preferences, and the context argument goes unused.
 */
package ch.landazo.btswitch.models.migration.list;

import android.content.Context;

import ch.landazo.btswitch.MyApp;
import ch.landazo.btswitch.models.migration.MigrationManager;
import ch.landazo.btswitch.models.migration.annotations.SystemMigration;

/**
 * Refreshes all widgets after the migrations before it.
 */
@SystemMigration(
        version = 8
)
public class M08_WidgetsUpdate extends MigrationManager.Migration
{
    @Override
    public void migrate(Context context) throws MigrationManager.MigrationException
    {
        MyApp.updateAllWidgets();
    }
}
