// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm;

import android.content.Context;

import io.realm.exceptions.RealmException;
import io.realm.internal.RealmProxyMediator;

import java.io.File;
import java.lang.reflect.Constructor;

/**
 * Path, schema version and schema module of a store. A configuration built without setModules
 * stands for Realm's default module, every RealmObject class of the app: its mediator extends the
 * default configuration's mediator with the app's other RealmObject classes (DefaultRealmModuleMediator).
 */
public class RealmConfiguration {
    private final String path;
    private final long schemaVersion;
    private final Object module;
    private RealmProxyMediator mediator;

    private RealmConfiguration(Builder builder) {
        path = builder.path;
        schemaVersion = builder.schemaVersion;
        module = builder.module;
    }

    public String getPath() {
        return path;
    }

    public long getSchemaVersion() {
        return schemaVersion;
    }

    /** Module class X maps to the generated io.realm.XMediator. */
    public synchronized RealmProxyMediator getSchemaMediator() {
        // Realm uses its generated default module here; this stub borrows the default
        // configuration's module and throws when it has none.
        if (module == null) {
            RealmConfiguration defaultConfiguration = Realm.getDefaultConfiguration();
            if (defaultConfiguration == null || defaultConfiguration.module == null) {
                throw new IllegalStateException("No schema: set a default configuration built with setModules() first");
            }
            if (mediator == null) {
                mediator = new DefaultRealmModuleMediator(defaultConfiguration.module.getClass(),
                        defaultConfiguration.getSchemaMediator());
            }
            return mediator;
        }
        if (mediator == null) {
            String name = "io.realm." + module.getClass().getSimpleName() + "Mediator";
            try {
                Constructor<?> constructor = Class.forName(name, true, module.getClass().getClassLoader()).getDeclaredConstructor();
                constructor.setAccessible(true);
                mediator = (RealmProxyMediator) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RealmException("Could not create " + name, e);
            }
        }
        return mediator;
    }

    public static class Builder {
        private final String path;
        private long schemaVersion;
        private Object module;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("A non-null Context must be provided");
            }
            path = new File(context.getFilesDir(), "default.realm").getAbsolutePath();
        }

        public Builder schemaVersion(long version) {
            if (version < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + version);
            }
            schemaVersion = version;
            return this;
        }

        /** This stand-in takes one module, as the app passes. */
        public Builder setModules(Object baseModule, Object... additionalModules) {
            // Realm merges several modules into one schema; this stub rejects any module beyond
            // the first.
            if (baseModule == null || additionalModules.length > 0) {
                throw new IllegalArgumentException("Exactly one schema module is supported");
            }
            module = baseModule;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
