/*
 * Persists one entry of a scenario, linking a scenario to a module with an action code (on, off or
 * dim), a dim level and a position within the scenario. createTable builds the table columns under
 * the same names as the FIELD_ constants, with link columns pointing at the scenario and module
 * tables it is given. createInRealm creates the managed object, so it must run inside an open
 * Realm write transaction. It fills in only the id and the dim level, and leaves the links and the
 * position to the caller; Scenario.addPreset sets them.
 */
package ch.landazo.btswitch.models.scenarios;

import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.settings.Settings;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

import java.util.UUID;

public class Preset extends RealmObject {

    // ACTIONS
    @Ignore
    public final static int ACTION_ON = 0x01;
    @Ignore
    public final static int ACTION_OFF = 0x02;
    @Ignore
    public final static int ACTION_DIM = 0x03;

    // FIELDS
    @Ignore
    public final static String FIELD_ID = "id";
    @Ignore
    public final static String FIELD_POSITION = "position";
    @Ignore
    public final static String FIELD_SCENARIO = "scenario";
    @Ignore
    public final static String FIELD_MODULE = "module";
    @Ignore
    public final static String FIELD_ACTION = "action";
    @Ignore
    public final static String FIELD_DIMLEVEL = "dimLevel";

    // FIELDS
    private String id;
    private int position;
    private Scenario scenario;
    private Module module;
    private int action;
    private float dimLevel;

    // ADDITIONAL FIELDS
    @Ignore
    private boolean actionSet;

    //
    // TABLE HELPER
    //

    public static void createTable(Table table, Table scenario, Table module) {
        // Each column mirrors one persisted field, and the two link columns need the scenario and
        // module tables to exist before this call.
        table.addColumn(ColumnType.STRING, FIELD_ID);
        table.addColumn(ColumnType.INTEGER, FIELD_POSITION);
        table.addColumnLink(ColumnType.LINK, FIELD_SCENARIO, scenario);
        table.addColumnLink(ColumnType.LINK, FIELD_MODULE, module);
        table.addColumn(ColumnType.INTEGER, FIELD_ACTION);
        table.addColumn(ColumnType.FLOAT, FIELD_DIMLEVEL);
    }

    //
    // STATIC HELPER
    //

    public static Preset createInRealm(Realm realm) {
        Settings settings = realm.where(Settings.class).findFirst();
        // Scenario, module, position and action keep their defaults (null, null, 0, 0) until the
        // caller sets them.
        Preset preset = realm.createObject(Preset.class);

        preset.setId(UUID.randomUUID().toString());
        // A new preset always starts at a dim level of 0.5, whatever action is chosen later.
        preset.setDimLevel(0.5f);

        return preset;
    }

    public boolean isActionSet() {
        // Only the three known codes count as set. The default 0 or any other value falls through
        // to false.
        switch (getAction()) {
            case ACTION_ON:
            case ACTION_OFF:
            case ACTION_DIM:
                return true;
        }

        return false;
    }

    //
    // GETTER / SETTER
    //

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Scenario getScenario() {
        return scenario;
    }

    public void setScenario(Scenario scenario) {
        this.scenario = scenario;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public float getDimLevel() {
        return dimLevel;
    }

    public void setDimLevel(float dimLevel) {
        this.dimLevel = dimLevel;
    }
}
