/*
 * Declares which Realm model classes form the app's schema and builds the one Realm configuration
 * that other code opens by default. initalize builds it on the first call from
 * SchemaMigration.VERSION and this module's class list, then installs it as the default. Later
 * calls change nothing. getRealmConfiguration returns whatever has been built so far.
 */
package ch.landazo.btswitch.models;

import android.content.Context;

import ch.landazo.btswitch.models.migration.SchemaMigration;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.annotations.RealmModule;

/**
 * Only the classes listed here are part of the schema built in initalize.
 */
@RealmModule(classes = {
            ch.landazo.btswitch.models.device.Device.class,
            ch.landazo.btswitch.models.groups.Group.class,
            ch.landazo.btswitch.models.groups.Group2Module.class,
            ch.landazo.btswitch.models.image.Image.class,
            ch.landazo.btswitch.models.module.Module.class,
            ch.landazo.btswitch.models.scenarios.Scenario.class,
            ch.landazo.btswitch.models.scenarios.Preset.class,
            ch.landazo.btswitch.models.settings.Settings.class,
            ch.landazo.btswitch.models.timer.Timer.class,
            ch.landazo.btswitch.models.widgets.Widget.class
           })

public class SchemaModule {
    // Stays null until initalize runs, so getRealmConfiguration returns null before then.
    private static RealmConfiguration mRealmConfiguration = null;

    public static void initalize(Context appContext) {
        // Repeated calls do nothing, so the configuration built from the first context passed is
        // kept.
        if(mRealmConfiguration == null) {
            // The schema version must be raised whenever a listed model class changes its fields.
            mRealmConfiguration = new RealmConfiguration.Builder(appContext)
                .schemaVersion(SchemaMigration.VERSION)
                .setModules(new SchemaModule())
                .build();

            Realm.setDefaultConfiguration(mRealmConfiguration);
        }
    }

    public static RealmConfiguration getRealmConfiguration() {
        return mRealmConfiguration;
    }
}
