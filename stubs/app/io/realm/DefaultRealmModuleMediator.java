// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm;

import android.util.JsonReader;

import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Table;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The schema of a configuration built without setModules, as Realm's default module: every
 * RealmObject class of the app, taken as those in the package of the app's schema module and
 * below (deprecated classes whose tables old files still hold included). The module's classes go
 * through its mediator; any other class has the table "class_" + simple name and no proxy.
 */
class DefaultRealmModuleMediator extends RealmProxyMediator {
    private final RealmProxyMediator module;
    private final List<Class<? extends RealmObject>> classes;

    /**
     * Unlike Realm's generated mediator, whose class list is fixed when the app is built, this
     * stub finds model classes at runtime by listing the directory or jar that holds moduleClass.
     */
    DefaultRealmModuleMediator(Class<?> moduleClass, RealmProxyMediator module) {
        this.module = module;
        List<Class<? extends RealmObject>> all = new ArrayList<Class<? extends RealmObject>>(module.getModelClasses());
        ClassLoader loader = moduleClass.getClassLoader();
        String prefix = moduleClass.getPackageName() + ".";
        for (String name : classNames(moduleClass)) {
            if (!name.startsWith(prefix)) {
                continue;
            }
            try {
                Class<?> clazz = Class.forName(name, false, loader);
                if (RealmObject.class.isAssignableFrom(clazz) && clazz != RealmObject.class
                        && !RealmObjectProxy.class.isAssignableFrom(clazz) && !all.contains(clazz)) {
                    all.add(clazz.asSubclass(RealmObject.class));
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // not loadable on its own: not a model class
            }
        }
        classes = Collections.unmodifiableList(all);
    }

    /** The class names of the directory or jar that holds the given class. */
    private static List<String> classNames(Class<?> anchor) {
        String resource = anchor.getName().replace('.', '/') + ".class";
        URL url = anchor.getClassLoader().getResource(resource);
        List<String> files = new ArrayList<String>();
        try {
            if (url.getProtocol().equals("jar")) {
                String jarPath = url.getPath().substring(0, url.getPath().indexOf("!/"));
                try (JarFile jar = new JarFile(new File(URI.create(jarPath)))) {
                    jar.stream().forEach(entry -> files.add(entry.getName()));
                }
            } else {
                Path root = Paths.get(url.toURI());
                for (int i = resource.split("/").length; i > 0; i--) {
                    root = root.getParent();
                }
                final Path classRoot = root;
                try (Stream<Path> paths = Files.walk(classRoot)) {
                    paths.forEach(path -> files.add(classRoot.relativize(path).toString().replace('\\', '/')));
                }
            }
        } catch (Exception e) {
            throw new RealmException("Could not list the classes beside " + anchor.getName(), e);
        }
        List<String> names = new ArrayList<String>();
        for (String file : files) {
            if (file.endsWith(".class")) {
                names.add(file.substring(0, file.length() - ".class".length()).replace('/', '.'));
            }
        }
        return names;
    }

    private boolean inModule(Class<? extends RealmObject> clazz) {
        return module.getModelClasses().contains(clazz);
    }

    @Override
    public Table createTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        return inModule(clazz) ? module.createTable(clazz, transaction) : transaction.getTable(getTableName(clazz));
    }

    @Override
    public void validateTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        if (inModule(clazz)) {
            module.validateTable(clazz, transaction);
        } else if (!transaction.hasTable(getTableName(clazz))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The " + clazz.getSimpleName() + " class is missing from the schema for this Realm.");
        }
    }

    @Override
    public List<String> getFieldNames(Class<? extends RealmObject> clazz) {
        return module.getFieldNames(clazz);
    }

    @Override
    public String getTableName(Class<? extends RealmObject> clazz) {
        checkClass(clazz);
        if (inModule(clazz)) {
            return module.getTableName(clazz);
        }
        if (!classes.contains(clazz)) {
            throw getMissingProxyClassException(clazz);
        }
        return "class_" + clazz.getSimpleName();
    }

    @Override
    public <E extends RealmObject> E newInstance(Class<E> clazz) {
        return module.newInstance(clazz);
    }

    @Override
    public List<Class<? extends RealmObject>> getModelClasses() {
        return classes;
    }

    @Override
    public Map<String, Long> getColumnIndices(Class<? extends RealmObject> clazz) {
        return module.getColumnIndices(clazz);
    }

    @Override
    public <E extends RealmObject> E copyOrUpdate(Realm realm, E object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        return module.copyOrUpdate(realm, object, update, cache);
    }

    @Override
    public <E extends RealmObject> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        return module.createOrUpdateUsingJsonObject(clazz, realm, json, update);
    }

    @Override
    public <E extends RealmObject> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader) throws IOException {
        return module.createUsingJsonStream(clazz, realm, reader);
    }
}
