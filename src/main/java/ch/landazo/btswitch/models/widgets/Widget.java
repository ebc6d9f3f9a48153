package ch.landazo.btswitch.models.widgets;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

public class Widget extends RealmObject {

    /**
     * Constants are marked ignored so Realm does not treat them as stored columns.
     */
    @Ignore
    public static final String FIELD_WIDGETID = "widgetId";
    @Ignore
    public static final String FIELD_SWITCH_NAME = "switchName";
    @Ignore
    public static final String FIELD_MODULEID = "moduleId";
    @Ignore
    public static final String FIELD_SCENARIOID = "scenarioId";

    private int widgetId;
    private String switchName;
    private String moduleId;
    private String scenarioId;

    /**
     * Returns null when no widget has this id; callers must handle that case rather than assume a
     * row exists.
     */
    public static Widget find(final int id, final Realm realm) {
        return realm.where(Widget.class).equalTo("widgetId", id).findFirst();
    }

    /**
     * Does not check for an existing widget with the same id, so calling this twice creates
     * duplicates that find returns only the first of. Must run inside a write transaction.
     */
    public static Widget create(final int id, final Realm realm) {
        Widget widget = realm.createObject(Widget.class);
        widget.setWidgetId(id);
        return widget;
    }

    /**
     * Column names must match the field name constants used by the queries below, and types must
     * match the fields: int to INTEGER, String to STRING.
     */
    public static void createTable(final Table table) {
        table.addColumn(ColumnType.INTEGER, FIELD_WIDGETID);
        table.addColumn(ColumnType.STRING, FIELD_SWITCH_NAME);
        table.addColumn(ColumnType.STRING, FIELD_MODULEID);
        table.addColumn(ColumnType.STRING, FIELD_SCENARIOID);
    }

    /**
     * Get all the ids of the switch widgets from the Realm DB
     * @param realm Realm DB
     * @return List of ids linked to switch widgets in the database
     */
    public static int[] getAllSwitchWidgetIds(final Realm realm) {
        // A widget counts as a switch widget exactly when its scenario id is the empty string, so
        // a null scenario id is not matched; code that creates switch widgets must store "" there
        // for them to be listed.
        RealmResults<Widget> widgets = realm.where(Widget.class).equalTo(FIELD_SCENARIOID, "").findAll();
        // The array is sized from the query result and filled in result order, so an empty match
        // yields a zero-length array, never null.
        int[] widgetIds = new int[widgets.size()];
        for (int i = 0; i < widgets.size(); i++) {
            widgetIds[i] = widgets.get(i).getWidgetId();
        }
        return widgetIds;
    }

    /**
     * Get all the ids of the scenario widgets from the Realm DB
     * @param realm Realm DB
     * @return List of ids linked to scenario widgets in the database
     */
    public static int[] getAllScenarioWidgetIds(final Realm realm) {
        // Scenario widgets are recognised by an empty module id, mirroring the switch query; a
        // widget with both ids empty would appear in both lists.
        RealmResults<Widget> widgets = realm.where(Widget.class).equalTo(FIELD_MODULEID, "").findAll();
        int[] widgetIds = new int[widgets.size()];
        for (int i = 0; i < widgets.size(); i++) {
            widgetIds[i] = widgets.get(i).getWidgetId();
        }
        return widgetIds;
    }

    /**
     * Get all the ids of the switch widgets linked to a module from the Realm DB
     * @param realm Realm DB
     * @param id Id of the module to query for
     * @return List of ids linked to switch widgets in the database belonging to the module
     */
    public static int[] getWidgetIdsForModuleId(final Realm realm, final String id) {
        RealmResults<Widget> widgets = realm.where(Widget.class).equalTo(FIELD_MODULEID, id).findAll();
        int[] widgetIds = new int[widgets.size()];
        for (int i = 0; i < widgets.size(); i++) {
            widgetIds[i] = widgets.get(i).getWidgetId();
        }
        return widgetIds;
    }

    /**
     * Get all the ids of the scenario widgets linked to one scenario from the Realm DB
     * @param realm Realm DB
     * @param id Id of the scenario to query for
     * @return List of ids linked to scenario widgets in the database belonging to a scenario
     */
    public static int[] getWidgetIdsForScenario(final Realm realm, final String id) {
        RealmResults<Widget> scenarioWidgetIds = realm.where(Widget.class).equalTo(FIELD_SCENARIOID, id).findAll();
        int[] widgetIds = new int[scenarioWidgetIds.size()];
        for (int i = 0; i < scenarioWidgetIds.size(); i++) {
            widgetIds[i] = scenarioWidgetIds.get(i).getWidgetId();
        }
        return widgetIds;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(final int widgetId) {
        this.widgetId = widgetId;
    }

    public String getSwitchName() {
        return switchName;
    }

    public void setSwitchName(final String switchName) {
        this.switchName = switchName;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(final String module) {
        this.moduleId = module;
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(final String scenario) {
        this.scenarioId = scenario;
    }
}
