/*
 * Upgrades the Realm schema step by step from any stored schema version up to VERSION, and runs as
 * one step of the app-level migration system. The nested Migration first probes every model with a
 * query. Only when that raises RealmMigrationNeededException does it hand a SchemaMigration to
 * Realm.migrateRealm, whose execute receives the stored version. execute is a chain of blocks that
 * each advance version by one, so a store at any earlier version passes through every later block
 * in order, reshaping tables and moving data by raw column index. It then logs every model table
 * and checks that the resulting version equals VERSION.
 */
package ch.landazo.btswitch.models.migration;

import android.content.Context;
import android.util.Log;

import ch.landazo.btswitch.MyApp;
import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.device.Device;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.groups.Group2Module;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.migration.deprecated.BackupModule;
import ch.landazo.btswitch.models.migration.deprecated.BackupSettings;
import ch.landazo.btswitch.models.migration.deprecated.BackupTimer;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.scenarios.Preset;
import ch.landazo.btswitch.models.scenarios.Scenario;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.timer.Timer;
import ch.landazo.btswitch.models.widgets.Widget;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.UUID;

/**
 * The SchemaMigration class takes care of schema migrations of the Realm data store
 */
public class SchemaMigration implements RealmMigration {

    private static final String TAG = "SchemaMigration";


    // change the version number for every new change
    public static final long VERSION = 4;

    /**
     * Registered with MigrationManager like any other migration; when the probe succeeds the data
     * store is left untouched.
     */
    public static class Migration extends MigrationManager.Migration {
        @Override
        public void migrate(Context context) throws MigrationManager.MigrationException {
            try {
                // try the test migration - only if data store schema needs to be changed, exception will be thrown
                SchemaMigration.migrationTest(context);
            } catch (RealmMigrationNeededException e) {
                Realm.migrateRealm(new RealmConfiguration.Builder(context).build(), new SchemaMigration(context));
            }
        }
    }

    /**
     * Used for the localized default button labels in the version 2 step.
     */
    private Context mContext;

    /**
     * Check if all tables are available with all columns.
     * Will throw an RealmMigrationNeededException if not.
     */
    public static void migrationTest(Context context) {
        // Queries one row of each model class so that every model table is touched by the check.
        Realm realm = Realm.getDefaultInstance();

        realm.where(Settings.class).findFirst();
        realm.where(Device.class).findFirst();
        realm.where(Module.class).findFirst();
        realm.where(Timer.class).findFirst();
        realm.where(Image.class).findFirst();
        realm.where(Group.class).findFirst();
        realm.where(Group2Module.class).findFirst();
        realm.where(Scenario.class).findFirst();
        realm.where(Preset.class).findFirst();
        realm.where(Widget.class).findFirst();

        realm.close();
    }

    public SchemaMigration(Context context) {
        this.mContext = context;
    }

    @Override
    public long execute(Realm realm, long version) {
        Log.v(TAG, "requesting RealmMigration with current / target version = " + version + " / " + VERSION);

        if (version == 0) {
            // the settings columns may already be present, in which case this step is skipped
            Table table = realm.getTable(Settings.class);
            // A column index of 0 or more counts as present, so a store that already has
            // lastSwitchName jumps to version 1 and skips the column-adding block below.
            if (hasProperty(table, "lastSwitchName")) {
                version = 1;
            }
        }

        // The blocks are separate ifs rather than else-ifs, and each sets version to the next
        // number, so a store at 0 runs all of them and ends at 4.
        if (version == 0) {
            Table table = realm.getTable(Settings.class);

            table.addColumn(ColumnType.STRING, "lastSwitchName");
            table.addColumn(ColumnType.BOOLEAN, "autoSyncTimersEnabled");

            version = 1;

        }

        // Version 1 to 2 adds the two integer columns to the Device table.
        if (version == 1) {
            Table table = realm.getTable(Device.class);

            // prepare new field for switch type
            table.addColumn(ColumnType.INTEGER, "form");
            table.addColumn(ColumnType.INTEGER, "type");

            version = 2;
        }

        // Version 2 to 3 creates tables, adds columns and moves data before any old column is
        // removed, because the group step reads the module position column that is dropped near
        // the end.
        if (version == 2) {
            // prepare tables
            Table settingsTable = realm.getTable(Settings.class);
            Table moduleTable = realm.getTable(Module.class);
            Table timerTable = realm.getTable(Timer.class);
            Table imageTable = realm.getTable(Image.class);
            Table groupTable = realm.getTable(Group.class);
            Table group2moduleTable = realm.getTable(Group2Module.class);
            Table scenarioTable = realm.getTable(Scenario.class);
            Table presetTable = realm.getTable(Preset.class);

            Log.v(TAG, "v3 creating new Tables");

            // create new tables
            Group.createTable(groupTable, group2moduleTable, imageTable);
            Group2Module.createTable(group2moduleTable, groupTable, moduleTable);
            Scenario.createTable(scenarioTable, presetTable, imageTable);
            Preset.createTable(presetTable, scenarioTable, moduleTable);

            Log.v(TAG, "v3 adding new fields");

            // add fields
            settingsTable.addColumn(ColumnType.INTEGER, "groupPosition");
            settingsTable.addColumn(ColumnType.INTEGER, "scenarioPosition");
            moduleTable.addColumn(ColumnType.STRING, "onLabel");
            moduleTable.addColumn(ColumnType.STRING, "offLabel");
            moduleTable.addColumnLink(ColumnType.LINK, "moduleImage", imageTable);
            moduleTable.addColumnLink(ColumnType.LINK_LIST, "timers", timerTable);
            moduleTable.addColumnLink(ColumnType.LINK_LIST, "group2Modules", group2moduleTable);
            moduleTable.addColumnLink(ColumnType.LINK_LIST, "presets", presetTable);
            imageTable.addColumn(ColumnType.STRING, "id");
            imageTable.addColumn(ColumnType.BOOLEAN, "internal");

            Log.v(TAG, "v3 migrate data: set default module button strings");
            // Indexes are looked up after the columns exist; they are column positions reused for
            // every module row.
            long onLabelIndex = getIndexForProperty(moduleTable, "onLabel");
            long offLabelIndex = getIndexForProperty(moduleTable, "offLabel");

            String onLabel = mContext.getResources().getString(R.string.module_action_on);
            String offLabel = mContext.getResources().getString(R.string.module_action_off);

            // Every existing module gets the localized on and off labels from the stored context's
            // resources.
            for (long i = 0; i < moduleTable.size(); i++) {
                Row row = moduleTable.getUncheckedRow(i);
                row.setString(onLabelIndex, onLabel);
                row.setString(offLabelIndex, offLabel);
            }

            Log.v(TAG, "v3 migrate data: link timers and modules");
            long timerModuleIndex = getIndexForProperty(timerTable, "module");
            long moduleTimerIndex = getIndexForProperty(moduleTable, "timers");

            for (long i = 0; i < timerTable.size(); i++) {
                Row timer = timerTable.getUncheckedRow(i);
                // The timer's module link holds a module row index; the timer's own row index is
                // added to that module's new timers list, so timer row 4 pointing at module row 1
                // ends up in module 1's list.
                long moduleIndex = timer.getLink(timerModuleIndex);

                Row module = moduleTable.getUncheckedRow(moduleIndex);
                module.getLinkList(moduleTimerIndex).add(i);
            }

            Log.v(TAG, "v3 migrate data: create first module group");
            // A single group is created with a random UUID and the localized all-group name, with
            // both allGroup and activeGroup set.
            Row groupRow = groupTable.getUncheckedRow(groupTable.addEmptyRow());
            groupRow.setString(getIndexForProperty(groupTable, "id"), UUID.randomUUID().toString());
            String groupName = MyApp.getContext().getResources().getString(R.string.group_all_name);
            groupRow.setString(getIndexForProperty(groupTable, "name"), groupName);
            groupRow.setBoolean(getIndexForProperty(groupTable, "allGroup"), true);
            groupRow.setBoolean(getIndexForProperty(groupTable, "activeGroup"), true);

            // set modules into first group
            long groupGroup2moduleIndex = getIndexForProperty(groupTable, "group2Modules");
            long moduleGroup2moduleIndex = getIndexForProperty(moduleTable, "group2Modules");
            long g2mModuleIndex = getIndexForProperty(group2moduleTable, "module");
            long g2mGroupIndex = getIndexForProperty(group2moduleTable, "group");
            long g2mPositionIndex = getIndexForProperty(group2moduleTable, "position");
            long moduleModulePositionIndex = getIndexForProperty(moduleTable, "position");

            // Each module gets one Group2Module row that links the new group and the module,
            // copies the module's old position, and is added to both link lists; a module at
            // position 2 gets a join row with position 2.
            for (long i = 0; i < moduleTable.size(); i++) {
                // get module, create group to module entry, set group, module, position and link with module
                Row module = moduleTable.getUncheckedRow(i);
                Row group2module = group2moduleTable.getUncheckedRow(group2moduleTable.addEmptyRow());

                group2module.setLink(g2mGroupIndex, groupRow.getIndex());
                group2module.setLink(g2mModuleIndex, module.getIndex());

                group2module.setLong(g2mPositionIndex, module.getLong(moduleModulePositionIndex));

                // link the new entry from module and group
                module.getLinkList(moduleGroup2moduleIndex).add(group2module.getIndex());
                groupRow.getLinkList(groupGroup2moduleIndex).add(group2module.getIndex());
            }

            Log.v(TAG, "v3 migrate data: generate IDs for images");
            long idImageIndex = getIndexForProperty(imageTable, "id");

            // Images had no id column before, so every row gets a fresh random UUID.
            for (long i = 0; i < imageTable.size(); i++) {
                Row image = imageTable.getUncheckedRow(i);

                image.setString(idImageIndex, UUID.randomUUID().toString());
            }

            // remove fields
            settingsTable.removeColumn(getIndexForProperty(settingsTable, "modulePosition"));
            moduleTable.removeColumn(getIndexForProperty(moduleTable, "position"));
            imageTable.removeColumn(getIndexForProperty(imageTable, "key"));
            imageTable.removeColumn(getIndexForProperty(imageTable, "updatedAt"));
            imageTable.removeColumn(getIndexForProperty(imageTable, "checksum"));
            imageTable.removeColumn(getIndexForProperty(imageTable, "resourceName"));

            // remove deprecated backup classes
            for (Class cls : new Class[]{BackupModule.class, BackupTimer.class, BackupSettings.class}) {
                // Rows are cleared first, then the column at index 0 is removed until none remain,
                // since each removal shifts the rest down.
                realm.clear(cls);
                Table backupTable = realm.getTable(cls);

                while (backupTable.getColumnCount() > 0) {
                    backupTable.removeColumn(0);
                }
            }

            version = 3;
        }

        // Version 3 to 4 creates the widget table and adds the vibrateOnSend column to settings.
        if (version == 3) {
            // add widgets
            Table widgetTable = realm.getTable(Widget.class);
            Widget.createTable(widgetTable);

            // add 'vibrate on send'
            Table settings = realm.getTable(Settings.class);
            settings.addColumn(ColumnType.BOOLEAN, "vibrateOnSend");

            version = 4;
        }

        // Logs only the names of the model classes; the next loop logs them again with their
        // columns.
        for (Class model : realm.getConfiguration().getSchemaMediator().getModelClasses()) {
            Log.v(TAG, model.toString());
        }

        // log all tables for diagnose
        for (Class model : realm.getConfiguration().getSchemaMediator().getModelClasses()) {
            Log.v(TAG, model.toString());
            Table table = realm.getTable(model);
            logTable(table);
        }

        // this ensures the VERSION variable is manually kept in sync and not forgotten!
        if (version != VERSION) {
            throw new RuntimeException("Did you forget to update the VERSION variable??");
        }

        // The returned number is what Realm stores as the new schema version.
        return version;
    }

    /**
     * True when the column exists at any index, including 0.
     */
    private boolean hasProperty(Table table, String name) {
        return getIndexForProperty(table, name) > -1;
    }

    /**
     * A linear scan by column name that returns -1 when the name is absent, which the helpers
     * below check for.
     */
    private long getIndexForProperty(Table table, String name) {
        for (int i = 0; i < table.getColumnCount(); i++) {
            if (table.getColumnName(i).equals(name)) {
                return (long) i;
            }
        }
        return -1;
    }

    /**
     * Adds the column only when no column of that name exists, so repeating the call changes
     * nothing.
     */
    private void addColumn(Table table, ColumnType columnType, String name) {
        if (getIndexForProperty(table, name) == -1)
            table.addColumn(columnType, name);
    }

    /**
     * Removes the column at its current index only if the name is found.
     */
    private void removeColumn(Table table, String name) {
        long indexForProperty = getIndexForProperty(table, name);
        if (indexForProperty > -1)
            table.removeColumn(indexForProperty);
    }

    /**
     * Logs the table name, its column count and one line per column giving its name, its type and,
     * for link and link-list columns, the name of the target table.
     */
    public static void logTable(Table table) {
        Log.v(TAG, "Inspecting Table " + table.getName() + " with " + table.getColumnCount() + " columns");

        for (int i = 0; i < table.getColumnCount(); i++) {
            ColumnType type = table.getColumnType(i);

            Log.v(TAG, "    " + table.getColumnName(i) + " " + type.name() + " " + ((type == ColumnType.LINK || type == ColumnType.LINK_LIST) ? table.getLinkTarget(i).getName() : ""));
        }
    }
}
