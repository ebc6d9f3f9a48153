package ch.landazo.btswitch.models.migration.list;

import android.content.Context;

import ch.landazo.btswitch.MyApp;
import ch.landazo.btswitch.models.migration.MigrationManager;
import ch.landazo.btswitch.models.migration.annotations.SystemMigration;

/**
 * This declares the same version number as M07_Widgets.
 */
@SystemMigration(
        version = 7
)
public class M08_WidgetsUpdate extends MigrationManager.Migration
{
    @Override
    public void migrate(Context context) throws MigrationManager.MigrationException
    {
        // Only refreshes the widgets; no stored data is changed.
        MyApp.updateAllWidgets();
    }
}
