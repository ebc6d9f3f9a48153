/*
 * Stores groups of modules in Realm and keeps the links between groups and modules in order. A
 * group is linked to its modules only through Group2Module rows, and each of those rows carries a
 * position. Static helpers find a group by id, by the all-group flag or by the active flag, and
 * create new groups. A new group gets a UUID or a given id, a group position from Settings, and a
 * fresh module counter. Attaching a module creates a join row, numbers it with the group's running
 * modulePosition counter, and adds it to both the group's and the module's lists. Detaching and
 * group removal undo those links before deleting rows.
 */
package ch.landazo.btswitch.models.groups;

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

public class Group extends RealmObject {

    /**
     * Start value of the per-group module counter, so the first module attached to a new or reset
     * group gets position 1.
     */
    @Ignore
    private static final int INIT_GROUP_POSITION = 1;

    /**
     * These names are used both as column names in createTable and as query keys, so they must
     * match the persisted field names exactly.
     */
    @Ignore
    public static final String FIELD_ID = "id";

    @Ignore
    public static final String FIELD_POSITION = "position";

    @Ignore
    public static final String FIELD_ALLGROUP = "allGroup";

    @Ignore
    public static final String FIELD_ACTIVEGROUP = "activeGroup";

    @Ignore
    public static final String FIELD_IMAGE = "image";

    @Ignore
    public static final String FIELD_NAME = "name";

    @Ignore
    public static final String FIELD_MODULES = "group2Modules";

    @Ignore
    public static final String FIELD_MODULE_POSITION = "modulePosition";

    /**
     * Builds the columns by hand: group2Modules links into referencedTable and image links into
     * otherReferencedTable, so callers must pass the module-join table and the image table in that
     * order.
     */
    public static void createTable(Table targetTable, Table referencedTable, Table otherReferencedTable) {
        // id
        targetTable.addColumn(ColumnType.STRING, FIELD_ID);

        // allGroup
        targetTable.addColumn(ColumnType.BOOLEAN, FIELD_ALLGROUP);

        // activeGroup
        targetTable.addColumn(ColumnType.BOOLEAN, FIELD_ACTIVEGROUP);

        // position
        targetTable.addColumn(ColumnType.INTEGER, FIELD_POSITION);

        // image
        targetTable.addColumnLink(ColumnType.LINK, FIELD_IMAGE, otherReferencedTable);

        // name
        targetTable.addColumn(ColumnType.STRING, FIELD_NAME);

        // modules
        targetTable.addColumnLink(ColumnType.LINK_LIST, FIELD_MODULES, referencedTable);

        // module position
        targetTable.addColumn(ColumnType.INTEGER, FIELD_MODULE_POSITION);
    }

    /**
     * Returns the first group whose id matches, or null when there is none.
     */
    public static Group getById(String id, Realm realm) {

        return realm.where(Group.class).equalTo(FIELD_ID, id).findFirst();
    }

    /**
     * A group created here keeps the requested id instead of getting a random UUID, so repeated
     * calls with the same id reach the same row.
     */
    public static Group getByIdOrCreate(String id, Realm realm) {

        Group group = getById(id, realm);

        if (group == null) {

            group = createInRealmWithId(realm, id);
        }

        return group;
    }

    public static Group createInRealm(Realm realm) {

        return createInRealmWithId(realm, null);
    }

    /**
     * The group position comes from Settings.getNextGroupPosition, given the first Settings row
     * found.
     */
    public static Group createInRealmWithId(Realm realm, String id) {

        Settings settings = realm.where(Settings.class).findFirst();

        Group group = realm.createObject(Group.class);

        // A null id means a random UUID string, which is the path createInRealm takes.
        group.setId(id == null ? UUID.randomUUID().toString() : id);
        group.setPosition(Settings.getNextGroupPosition(settings));
        group.setModulePosition(INIT_GROUP_POSITION);

        return group;
    }

    public static void removeFromRealm(Group group, Realm realm) {

        // remove references to modules
        for (Group2Module g2m : group.getGroup2Modules().toArray(new Group2Module[0])) {

            // The loop walks the array copy made just above, because deleting a join row changes
            // the group's live list. Each row is first taken out of its module's list, so no
            // module keeps a link to it.
            g2m.getModule().getGroup2Modules().remove(g2m);
            g2m.removeFromRealm();
        }

        // if needed set AllGroup as active group
        if (group.isActiveGroup()) {

            // Moves the active flag to the all-group so that some group stays active; if no
            // all-group exists, no group is left active.
            Group allGroup = getAllGroup(realm);

            if (allGroup != null) {

                allGroup.setActiveGroup(true);
            }
        }

        // remove assigned image (also removes file)

        if (group.getImage() != null) {

            // Image.removeFromRealm also drops the cached bitmap and the PNG file before deleting
            // the image row.
            Image.removeFromRealm(group.getImage());
        }

        // remove from realm

        group.removeFromRealm();
    }

    /**
     * Returns the first group flagged as the all-group, or null.
     */
    public static Group getAllGroup(Realm realm) {

        return realm.where(Group.class).equalTo(FIELD_ALLGROUP, true).findFirst();
    }

    /**
     * Returns the first group flagged active, or null; the flag is not unique by schema, so only
     * the first match is returned.
     */
    public static Group getActiveGroup(Realm realm) {

        return realm.where(Group.class).equalTo(FIELD_ACTIVEGROUP, true).findFirst();
    }

    /**
     * Returns the modules in join-list order, one per join row; an empty list gives an empty
     * array.
     */
    public Module[] getModules() {

        RealmList<Group2Module> g2mList = getGroup2Modules();

        Module[] modules = new Module[g2mList.size()];

        for (int i=0; i<g2mList.size(); i++) {

            modules[i] = g2mList.get(i).getModule();
        }

        return modules;
    }

    /**
     * Compares ids rather than object references, so the match also works between different Realm
     * handles of the same rows; an empty list returns false.
     */
    public static boolean isModuleAttached(Group group, Module module) {

        // for all g2m check if module is included in given group

        Group2Module foundG2m = null;

        RealmList<Group2Module> g2mList = group.getGroup2Modules();

        for (Group2Module g2m : g2mList) {

            if (group.getId().equals(g2m.getGroup().getId()) &&
                    module.getId().equals(g2m.getModule().getId())) {

                foundG2m = g2m;
                break;
            }
        }

        return (foundG2m != null);
    }

    /**
     * No duplicate check is made here, so attaching the same module twice creates two join rows;
     * isModuleAttached can be called first. nextPositionIndex also advances the counter: if the
     * counter is 3, the new row gets position 3 and the counter becomes 4.
     */
    public static void attachModule(Group group, Module module, Realm realm) {

        Group2Module g2m = realm.createObject(Group2Module.class);
        g2m.setGroup(group);
        g2m.setModule(module);
        g2m.setPosition(nextPositionIndex(group));

        group.getGroup2Modules().add(g2m);
        module.getGroup2Modules().add(g2m);
    }

    /**
     * Only the first matching join row is removed, and a module that is not attached leaves
     * everything unchanged.
     */
    public static void detachModule(Group group, Module module) {

        // for all g2m check if module is included in given group

        Group2Module foundG2m = null;

        RealmList<Group2Module> g2mList = group.getGroup2Modules();

        for (Group2Module g2m : g2mList) {

            if (group.getId().equals(g2m.getGroup().getId()) &&
                    module.getId().equals(g2m.getModule().getId())) {

                foundG2m = g2m;
                break;
            }
        }

        if (foundG2m != null) {

            // The row leaves both lists before it is deleted, which mirrors the two adds in
            // attachModule.
            group.getGroup2Modules().remove(foundG2m);
            module.getGroup2Modules().remove(foundG2m);
            foundG2m.removeFromRealm();
        }
    }

    /**
     * Only the counter is reset; the positions already stored on join rows are not renumbered.
     */
    public static void resetPositionIndex(Group group) {

        group.setModulePosition(INIT_GROUP_POSITION);
    }

    /**
     * Returns the current value and stores the next one, so a counter of 1 yields 1 and becomes 2.
     */
    public static int nextPositionIndex(Group group) {

        int next = group.getModulePosition();
        group.setModulePosition(next + 1);
        return next;
    }

    // ***** Object Model ***** //

    private String id;
    /**
     * Place of the group among groups, set at creation from Settings.
     */
    private int position;
    private boolean allGroup;
    private boolean activeGroup;
    private Image image;
    private String name;
    private RealmList<Group2Module> group2Modules;
    /**
     * Next position to hand to a newly attached module.
     */
    private int modulePosition;

    /**
     * Not persisted and not filled by getModules, which builds a new array on each call.
     */
    @Ignore
    Module[] modules;

    public Group() {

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

    public boolean isAllGroup() {
        return allGroup;
    }

    public void setAllGroup(boolean allGroup) {
        this.allGroup = allGroup;
    }

    public boolean isActiveGroup() {
        return activeGroup;
    }

    public void setActiveGroup(boolean activeGroup) {
        this.activeGroup = activeGroup;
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

    public RealmList<Group2Module> getGroup2Modules() {
        return group2Modules;
    }

    public void setGroup2Modules(RealmList<Group2Module> group2Modules) {
        this.group2Modules = group2Modules;
    }

    public int getModulePosition() {
        return modulePosition;
    }

    public void setModulePosition(int modulePosition) {
        this.modulePosition = modulePosition;
    }
}
