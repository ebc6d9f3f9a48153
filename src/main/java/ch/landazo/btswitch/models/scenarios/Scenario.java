/*
 * Persists a named scenario with an optional image, an ordered list of presets and a counter,
 * presetPosition, that hands out preset positions. The static helpers create and delete scenarios
 * and keep the two-sided preset links in step. addPreset appends a new preset to both the
 * scenario's and the module's preset lists, and removePreset takes it off both before deleting it.
 * Scenario positions come from a counter in the first Settings object, and fixPositions renumbers
 * all scenarios from that counter. Calls that create, change or delete objects need an open Realm
 * write transaction.
 */
package ch.landazo.btswitch.models.scenarios;

import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.settings.Settings;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

import java.util.UUID;

public class Scenario extends RealmObject {

    // FIELDS
    @Ignore
    public static final String FIELD_ID = "id";
    @Ignore
    public static final String FIELD_POSITION = "position";
    @Ignore
    public static final String FIELD_IMAGE = "image";
    @Ignore
    public static final String FIELD_NAME = "name";
    @Ignore
    public static final String FIELD_PRESETS = "presets";
    @Ignore
    public static final String FIELD_PRESET_POSITION = "presetPosition";

    // OTHER
    @Ignore
    private static final int INIT_PRESET_POSITION = 1;

    // FIELDS
    private String id;
    private int position;
    private Image image;
    private String name;
    private RealmList<Preset> presets;
    /**
     * Next position to give a new preset. nextPresetPosition returns it and then advances it,
     * starting from INIT_PRESET_POSITION, which is 1.
     */
    private int presetPosition;

    // ADDITIONAL FIELDS
    @Ignore
    private int actionCount;

    //
    // TABLE HELPER
    //

    public static void createTable(Table table, Table presetTable, Table imageTable) {
        table.addColumn(ColumnType.STRING, FIELD_ID);
        table.addColumn(ColumnType.INTEGER, FIELD_POSITION);
        table.addColumnLink(ColumnType.LINK, FIELD_IMAGE, imageTable);
        table.addColumn(ColumnType.STRING, FIELD_NAME);
        // The LINK_LIST column backs the presets RealmList, while image is a single link.
        table.addColumnLink(ColumnType.LINK_LIST, FIELD_PRESETS, presetTable);
        table.addColumn(ColumnType.INTEGER, FIELD_PRESET_POSITION);
    }

    //
    // STATIC HELPER
    //

    public static Scenario createInRealm(Realm realm) {
        // Passing null makes the overload generate a random UUID.
        return createInRealm(realm, null);
    }

    public static Scenario createInRealm(Realm realm, String uuid) {
        Settings settings = realm.where(Settings.class).findFirst();
        Scenario scenario = realm.createObject(Scenario.class);

        // A non-null uuid is used unchanged as the id.
        scenario.setId((uuid == null) ? UUID.randomUUID().toString() : uuid);
        // Takes the next scenario position from the counter held by the first Settings object.
        scenario.setPosition(Settings.getNextScenarioPosition(settings));
        // Preset numbering starts again at 1 for every new scenario.
        scenario.setPresetPosition(INIT_PRESET_POSITION);

        return scenario;
    }

    public static void removeFromRealm(Scenario scenario) {
        // iterate over a copy, the presets list is modified while removing
        for (Preset preset : scenario.getPresets().toArray(new Preset[0])) {
            // Removal goes by module. Each call deletes the first preset in the list for that
            // module and drops it from the module's list as well.
            Scenario.removePreset(scenario, preset.getModule());
        }

        // remove image
        if (scenario.getImage() != null)
            Image.removeFromRealm(scenario.getImage());

        // remove scenario
        scenario.removeFromRealm();
    }

    public static Scenario getById(String uuid, final Realm realm) {
        // Returns the first scenario with this id, or null when none matches.
        return realm.where(Scenario.class).equalTo(FIELD_ID, uuid).findFirst();
    }

    //
    // PRESET
    //

    public static boolean hasPreset(Scenario scenario, Module module) {
        Preset needle = null;

        for (Preset pr : scenario.getPresets()) {
            // Matches on ids rather than object identity. A preset counts when it links back to
            // this scenario and to the given module, and the loop stops at the first hit.
            if (scenario.getId().equals(pr.getScenario().getId()) && module.getId().equals(pr.getModule().getId())) {
                needle = pr;
                break;
            }
        }

        return (needle != null);
    }

    public static Preset addPreset(Scenario scenario, Module module, final Realm realm) {
        // The preset already has a random id and a dim level of 0.5 before it is connected.
        final Preset presetNow = Preset.createInRealm(realm);

        // connect
        presetNow.setScenario(scenario);
        presetNow.setModule(module);
        // Takes the current counter value and advances it, so after a reset the presets added in a
        // row get positions 1, 2 and 3.
        presetNow.setPosition(Scenario.nextPresetPosition(scenario));

        // write
        scenario.getPresets().add(presetNow);
        module.getPresets().add(presetNow);

        // return preset for further changes / modifications outside this method
        return presetNow;
    }

    public static void removePreset(final Preset presetNow) {
        // Looks up the pair from the preset's own links. It then removes the first preset of that
        // scenario for that module, which is this one unless an earlier entry links the same
        // module.
        removePreset(presetNow.getScenario(), presetNow.getModule());
    }

    public static void removePreset(Scenario scenario, Module module) {
        Preset needle = null;

        for (Preset pr : scenario.getPresets()) {
            if (scenario.getId().equals(pr.getScenario().getId()) && module.getId().equals(pr.getModule().getId())) {
                needle = pr;
                break;
            }
        }

        // remove data
        if (needle != null) {
            // Both list links are dropped before the object itself is deleted. With no match,
            // nothing changes.
            scenario.getPresets().remove(needle);
            module.getPresets().remove(needle);
            needle.removeFromRealm();
        }
    }

    public static void resetPresetPosition(Scenario scenario) {
        // Resets only the counter. Existing presets keep their positions, so later presets can get
        // numbers that are already in use.
        scenario.setPresetPosition(INIT_PRESET_POSITION);
    }

    public static int nextPresetPosition(Scenario scenario) {
        // Returns the current value and stores that value plus one. For example, a counter of 3
        // returns 3 and leaves 4.
        int presetPosition = scenario.getPresetPosition();
        scenario.setPresetPosition(presetPosition + 1);

        return presetPosition;
    }

    public static void fixPositions(Realm realm) {
        Settings settings = realm.where(Settings.class).findFirst();
        // Snapshot sorted by ascending position, so renumbering keeps the relative order. For
        // example, positions 2, 5 and 9 become consecutive values from the reset counter.
        Scenario[] scenarios = realm.where(Scenario.class).findAllSorted(FIELD_POSITION).toArray(new Scenario[0]);

        // make sure all Scenarios have a proper position set
        Settings.resetScenarioPosition(settings);

        for (Scenario scenario : scenarios) {
            scenario.setPosition(Settings.getNextScenarioPosition(settings));
        }
    }

    //
    // GETTER / SETTER
    //

    public int getActionCount() {
        // Computed on each call from the presets, counting those with an on, off or dim code. A
        // scenario without presets gives 0.
        int actionCount = 0;

        for (Preset preset : getPresets()) {
            if (preset.isActionSet())
                actionCount++;
        }

        return actionCount;
    }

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

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RealmList<Preset> getPresets() {
        return presets;
    }

    public void setPresets(RealmList<Preset> presets) {
        this.presets = presets;
    }

    public int getPresetPosition() {
        return presetPosition;
    }

    public void setPresetPosition(int presetPosition) {
        this.presetPosition = presetPosition;
    }
}
