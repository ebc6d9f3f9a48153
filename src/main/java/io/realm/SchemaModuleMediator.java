/*
 * Routes Realm's per-class schema and object operations to the proxy class that matches each of
 * ten fixed model classes. Each override gets a model class, compares it by exact equality against
 * the ten classes in turn, and forwards to the matching proxy's static method, or builds a new
 * proxy for newInstance. When no branch matches, it throws the exception returned by
 * getMissingProxyClassException. The only shared state is the immutable MODEL_CLASSES list, which
 * getModelClasses hands out. Every method except copyOrUpdate and getModelClasses first passes the
 * class to checkClass; copyOrUpdate works out the class from the object it is given.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.annotations.RealmModule;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class fills in the RealmProxyMediator contract, and checkClass and
 * getMissingProxyClassException come from that base class. Being package-private, it can only be
 * referenced from inside io.realm.
 */
@RealmModule
class SchemaModuleMediator extends RealmProxyMediator {

    /**
     * Holds the ten model classes this mediator serves, in the same order as the if-chains below.
     * Each branch tests a different class, so that order never changes which branch a class
     * reaches.
     */
    private static final List<Class<? extends RealmObject>> MODEL_CLASSES;
    static {
        // The list is filled as a plain ArrayList first because the unmodifiable wrapper built at
        // the end rejects add calls.
        List<Class<? extends RealmObject>> modelClasses = new ArrayList<Class<? extends RealmObject>>();
        modelClasses.add(ch.landazo.btswitch.models.scenarios.Scenario.class);
        modelClasses.add(ch.landazo.btswitch.models.settings.Settings.class);
        modelClasses.add(ch.landazo.btswitch.models.groups.Group2Module.class);
        modelClasses.add(ch.landazo.btswitch.models.device.Device.class);
        modelClasses.add(ch.landazo.btswitch.models.image.Image.class);
        modelClasses.add(ch.landazo.btswitch.models.scenarios.Preset.class);
        modelClasses.add(ch.landazo.btswitch.models.groups.Group.class);
        modelClasses.add(ch.landazo.btswitch.models.widgets.Widget.class);
        modelClasses.add(ch.landazo.btswitch.models.module.Module.class);
        modelClasses.add(ch.landazo.btswitch.models.timer.Timer.class);
        // Only this wrapper escapes the static block, and nothing else keeps a reference to
        // modelClasses. So the contents are fixed once class initialisation ends. Callers of
        // getModelClasses get UnsupportedOperationException if they try to add or remove.
        MODEL_CLASSES = Collections.unmodifiableList(modelClasses);
    }

    @Override
    public Table createTable(Class<? extends RealmObject> clazz, final ImplicitTransaction transaction) {
        // checkClass runs before any comparison, so whatever it rejects never reaches the proxies.
        checkClass(clazz);

        // Matching uses equals on the Class object, so only the exact model class hits a branch; a
        // subclass of it does not. For example, Scenario.class returns
        // ScenarioRealmProxy.initTable(transaction) from the first test, while any class outside
        // the list is compared against all ten and reaches the throw below.
        if (clazz.equals(ch.landazo.btswitch.models.scenarios.Scenario.class)) {
            return ScenarioRealmProxy.initTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.settings.Settings.class)) {
            return SettingsRealmProxy.initTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group2Module.class)) {
            return Group2ModuleRealmProxy.initTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.device.Device.class)) {
            return DeviceRealmProxy.initTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.image.Image.class)) {
            return ImageRealmProxy.initTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.scenarios.Preset.class)) {
            return PresetRealmProxy.initTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group.class)) {
            return GroupRealmProxy.initTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.widgets.Widget.class)) {
            return WidgetRealmProxy.initTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.module.Module.class)) {
            return ModuleRealmProxy.initTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.timer.Timer.class)) {
            return TimerRealmProxy.initTable(transaction);
        }
        // Reached only when none of the ten branches returned. The base-class helper supplies the
        // exception object and it is thrown here, so this method never returns null.
        throw getMissingProxyClassException(clazz);

    }

    @Override
    public void validateTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        // Nothing is returned. The caller sees either a normal return or an exception, coming from
        // the proxy's validateTable call or from the final else branch.
        checkClass(clazz);

        if (clazz.equals(ch.landazo.btswitch.models.scenarios.Scenario.class)) {
            ScenarioRealmProxy.validateTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.settings.Settings.class)) {
            SettingsRealmProxy.validateTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group2Module.class)) {
            Group2ModuleRealmProxy.validateTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.device.Device.class)) {
            DeviceRealmProxy.validateTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.image.Image.class)) {
            ImageRealmProxy.validateTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.scenarios.Preset.class)) {
            PresetRealmProxy.validateTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group.class)) {
            GroupRealmProxy.validateTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.widgets.Widget.class)) {
            WidgetRealmProxy.validateTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.module.Module.class)) {
            ModuleRealmProxy.validateTable(transaction);
        } else if (clazz.equals(ch.landazo.btswitch.models.timer.Timer.class)) {
            TimerRealmProxy.validateTable(transaction);
        } else {
            // This else does the same as the fall-through throw in createTable, just written as
            // part of the chain.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * The list comes straight from the proxy and is not copied here. Whatever mutability or
     * sharing the proxy's list has passes on to the caller.
     */
    @Override
    public List<String> getFieldNames(Class<? extends RealmObject> clazz) {
        checkClass(clazz);

        if (clazz.equals(ch.landazo.btswitch.models.scenarios.Scenario.class)) {
            return ScenarioRealmProxy.getFieldNames();
        } else if (clazz.equals(ch.landazo.btswitch.models.settings.Settings.class)) {
            return SettingsRealmProxy.getFieldNames();
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group2Module.class)) {
            return Group2ModuleRealmProxy.getFieldNames();
        } else if (clazz.equals(ch.landazo.btswitch.models.device.Device.class)) {
            return DeviceRealmProxy.getFieldNames();
        } else if (clazz.equals(ch.landazo.btswitch.models.image.Image.class)) {
            return ImageRealmProxy.getFieldNames();
        } else if (clazz.equals(ch.landazo.btswitch.models.scenarios.Preset.class)) {
            return PresetRealmProxy.getFieldNames();
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group.class)) {
            return GroupRealmProxy.getFieldNames();
        } else if (clazz.equals(ch.landazo.btswitch.models.widgets.Widget.class)) {
            return WidgetRealmProxy.getFieldNames();
        } else if (clazz.equals(ch.landazo.btswitch.models.module.Module.class)) {
            return ModuleRealmProxy.getFieldNames();
        } else if (clazz.equals(ch.landazo.btswitch.models.timer.Timer.class)) {
            return TimerRealmProxy.getFieldNames();
        }
        throw getMissingProxyClassException(clazz);
    }


    /**
     * The name is taken from the proxy for the matched class; this method builds no string of its
     * own.
     */
    @Override
    public String getTableName(Class<? extends RealmObject> clazz) {
        checkClass(clazz);

        if (clazz.equals(ch.landazo.btswitch.models.scenarios.Scenario.class)) {
            return ScenarioRealmProxy.getTableName();
        } else if (clazz.equals(ch.landazo.btswitch.models.settings.Settings.class)) {
            return SettingsRealmProxy.getTableName();
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group2Module.class)) {
            return Group2ModuleRealmProxy.getTableName();
        } else if (clazz.equals(ch.landazo.btswitch.models.device.Device.class)) {
            return DeviceRealmProxy.getTableName();
        } else if (clazz.equals(ch.landazo.btswitch.models.image.Image.class)) {
            return ImageRealmProxy.getTableName();
        } else if (clazz.equals(ch.landazo.btswitch.models.scenarios.Preset.class)) {
            return PresetRealmProxy.getTableName();
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group.class)) {
            return GroupRealmProxy.getTableName();
        } else if (clazz.equals(ch.landazo.btswitch.models.widgets.Widget.class)) {
            return WidgetRealmProxy.getTableName();
        } else if (clazz.equals(ch.landazo.btswitch.models.module.Module.class)) {
            return ModuleRealmProxy.getTableName();
        } else if (clazz.equals(ch.landazo.btswitch.models.timer.Timer.class)) {
            return TimerRealmProxy.getTableName();
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Builds a fresh proxy through its no-argument constructor, with no Realm or transaction
     * attached at this point. clazz.cast checks the new object against the requested class at
     * runtime and throws ClassCastException if it is not an instance of it.
     */
    @Override
    public <E extends RealmObject> E newInstance(Class<E> clazz) {
        checkClass(clazz);

        if (clazz.equals(ch.landazo.btswitch.models.scenarios.Scenario.class)) {
            // The cast turns the concrete proxy type into E, so the caller gets the requested
            // model type.
            return clazz.cast(new ScenarioRealmProxy());
        } else if (clazz.equals(ch.landazo.btswitch.models.settings.Settings.class)) {
            return clazz.cast(new SettingsRealmProxy());
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group2Module.class)) {
            return clazz.cast(new Group2ModuleRealmProxy());
        } else if (clazz.equals(ch.landazo.btswitch.models.device.Device.class)) {
            return clazz.cast(new DeviceRealmProxy());
        } else if (clazz.equals(ch.landazo.btswitch.models.image.Image.class)) {
            return clazz.cast(new ImageRealmProxy());
        } else if (clazz.equals(ch.landazo.btswitch.models.scenarios.Preset.class)) {
            return clazz.cast(new PresetRealmProxy());
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group.class)) {
            return clazz.cast(new GroupRealmProxy());
        } else if (clazz.equals(ch.landazo.btswitch.models.widgets.Widget.class)) {
            return clazz.cast(new WidgetRealmProxy());
        } else if (clazz.equals(ch.landazo.btswitch.models.module.Module.class)) {
            return clazz.cast(new ModuleRealmProxy());
        } else if (clazz.equals(ch.landazo.btswitch.models.timer.Timer.class)) {
            return clazz.cast(new TimerRealmProxy());
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public List<Class<? extends RealmObject>> getModelClasses() {
        // The same immutable list instance is returned on every call.
        return MODEL_CLASSES;
    }

    /**
     * The map of string keys to long values is the proxy's own result, passed through without
     * copying or checks.
     */
    @Override
    public Map<String, Long> getColumnIndices(Class<? extends RealmObject> clazz) {
        checkClass(clazz);

        if (clazz.equals(ch.landazo.btswitch.models.scenarios.Scenario.class)) {
            return ScenarioRealmProxy.getColumnIndices();
        } else if (clazz.equals(ch.landazo.btswitch.models.settings.Settings.class)) {
            return SettingsRealmProxy.getColumnIndices();
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group2Module.class)) {
            return Group2ModuleRealmProxy.getColumnIndices();
        } else if (clazz.equals(ch.landazo.btswitch.models.device.Device.class)) {
            return DeviceRealmProxy.getColumnIndices();
        } else if (clazz.equals(ch.landazo.btswitch.models.image.Image.class)) {
            return ImageRealmProxy.getColumnIndices();
        } else if (clazz.equals(ch.landazo.btswitch.models.scenarios.Preset.class)) {
            return PresetRealmProxy.getColumnIndices();
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group.class)) {
            return GroupRealmProxy.getColumnIndices();
        } else if (clazz.equals(ch.landazo.btswitch.models.widgets.Widget.class)) {
            return WidgetRealmProxy.getColumnIndices();
        } else if (clazz.equals(ch.landazo.btswitch.models.module.Module.class)) {
            return ModuleRealmProxy.getColumnIndices();
        } else if (clazz.equals(ch.landazo.btswitch.models.timer.Timer.class)) {
            return TimerRealmProxy.getColumnIndices();
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * There is no checkClass call here, and obj must not be null because its getClass is read
     * first. The cache map is handed unchanged to the matching proxy, so entries the proxy adds
     * stay visible to the caller across calls.
     */
    @Override
    public <E extends RealmObject> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (obj instanceof RealmObjectProxy) ? (Class<E>) obj.getClass().getSuperclass() : (Class<E>) obj.getClass();

        // clazz is worked out on the line above. A plain Scenario object that is not a
        // RealmObjectProxy gives Scenario.class directly and hits this first branch. For an object
        // that is a RealmObjectProxy, its superclass is taken as the model class.
        if (clazz.equals(ch.landazo.btswitch.models.scenarios.Scenario.class)) {
            // obj is cast down to the model type that the proxy's copyOrUpdate signature expects.
            // The result is cast back to E through clazz.cast, which checks it at runtime.
            return clazz.cast(ScenarioRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.scenarios.Scenario) obj, update, cache));
        } else if (clazz.equals(ch.landazo.btswitch.models.settings.Settings.class)) {
            return clazz.cast(SettingsRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.settings.Settings) obj, update, cache));
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group2Module.class)) {
            return clazz.cast(Group2ModuleRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.groups.Group2Module) obj, update, cache));
        } else if (clazz.equals(ch.landazo.btswitch.models.device.Device.class)) {
            return clazz.cast(DeviceRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.device.Device) obj, update, cache));
        } else if (clazz.equals(ch.landazo.btswitch.models.image.Image.class)) {
            return clazz.cast(ImageRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.image.Image) obj, update, cache));
        } else if (clazz.equals(ch.landazo.btswitch.models.scenarios.Preset.class)) {
            return clazz.cast(PresetRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.scenarios.Preset) obj, update, cache));
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group.class)) {
            return clazz.cast(GroupRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.groups.Group) obj, update, cache));
        } else if (clazz.equals(ch.landazo.btswitch.models.widgets.Widget.class)) {
            return clazz.cast(WidgetRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.widgets.Widget) obj, update, cache));
        } else if (clazz.equals(ch.landazo.btswitch.models.module.Module.class)) {
            return clazz.cast(ModuleRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.module.Module) obj, update, cache));
        } else if (clazz.equals(ch.landazo.btswitch.models.timer.Timer.class)) {
            return clazz.cast(TimerRealmProxy.copyOrUpdate(realm, (ch.landazo.btswitch.models.timer.Timer) obj, update, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * The JSON object and the update flag go to the proxy unchanged. Any JSONException it throws
     * leaves this method unwrapped, as the throws clause allows.
     */
    @Override
    public <E extends RealmObject> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The class check comes before any use of json, so an unmatched class fails without the
        // JSON object being touched here.
        checkClass(clazz);

        if (clazz.equals(ch.landazo.btswitch.models.scenarios.Scenario.class)) {
            return clazz.cast(ScenarioRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ch.landazo.btswitch.models.settings.Settings.class)) {
            return clazz.cast(SettingsRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group2Module.class)) {
            return clazz.cast(Group2ModuleRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ch.landazo.btswitch.models.device.Device.class)) {
            return clazz.cast(DeviceRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ch.landazo.btswitch.models.image.Image.class)) {
            return clazz.cast(ImageRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ch.landazo.btswitch.models.scenarios.Preset.class)) {
            return clazz.cast(PresetRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group.class)) {
            return clazz.cast(GroupRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ch.landazo.btswitch.models.widgets.Widget.class)) {
            return clazz.cast(WidgetRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ch.landazo.btswitch.models.module.Module.class)) {
            return clazz.cast(ModuleRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ch.landazo.btswitch.models.timer.Timer.class)) {
            return clazz.cast(TimerRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Unlike the JSONObject variant, no update flag is passed, so the proxy's
     * createUsingJsonStream alone decides how the object is built. The reader is handed over as
     * is, and any IOException it throws goes to the caller.
     */
    @Override
    public <E extends RealmObject> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        // The check and dispatch happen before anything is read from the reader, so a failed
        // lookup here leaves the reader untouched by this method.
        checkClass(clazz);

        if (clazz.equals(ch.landazo.btswitch.models.scenarios.Scenario.class)) {
            return clazz.cast(ScenarioRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ch.landazo.btswitch.models.settings.Settings.class)) {
            return clazz.cast(SettingsRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group2Module.class)) {
            return clazz.cast(Group2ModuleRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ch.landazo.btswitch.models.device.Device.class)) {
            return clazz.cast(DeviceRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ch.landazo.btswitch.models.image.Image.class)) {
            return clazz.cast(ImageRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ch.landazo.btswitch.models.scenarios.Preset.class)) {
            return clazz.cast(PresetRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ch.landazo.btswitch.models.groups.Group.class)) {
            return clazz.cast(GroupRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ch.landazo.btswitch.models.widgets.Widget.class)) {
            return clazz.cast(WidgetRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ch.landazo.btswitch.models.module.Module.class)) {
            return clazz.cast(ModuleRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ch.landazo.btswitch.models.timer.Timer.class)) {
            return clazz.cast(TimerRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            // A model class listed in MODEL_CLASSES but missing from any one of these chains ends
            // up here. So adding a model class means adding it to the list and to every dispatch
            // chain in this class.
            throw getMissingProxyClassException(clazz);
        }
    }
}
