/*
 * Realm join row that links one Group to one Module and records the module's position within that
 * group. Group.attachModule creates these rows and adds each one to both the group's list and the
 * module's list. Group.detachModule and Group.removeFromRealm take a row out of both lists before
 * deleting it.
 */
package ch.landazo.btswitch.models.groups;

import ch.landazo.btswitch.models.module.Module;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

public class Group2Module extends RealmObject {

    @Ignore
    public static final String FIELD_GROUP = "group";

    @Ignore
    public static final String FIELD_MODULE = "module";

    @Ignore
    public static final String FIELD_POSITION = "position";

    /**
     * The group column links into referencedTable and the module column into otherReferencedTable,
     * so the two tables must be passed in that order.
     */
    public static void createTable(Table targetTable, Table referencedTable, Table otherReferencedTable) {

        // group
        targetTable.addColumnLink(ColumnType.LINK, FIELD_GROUP, referencedTable);

        // module
        targetTable.addColumnLink(ColumnType.LINK, FIELD_MODULE, otherReferencedTable);

        // position
        targetTable.addColumn(ColumnType.INTEGER, FIELD_POSITION);
    }

    // ***** Object Model ***** //

    private Group group;
    private Module module;
    /**
     * Copied from Group.nextPositionIndex when the row is created and left unchanged by later
     * counter resets.
     */
    private int position;

    public Group2Module() {

    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
