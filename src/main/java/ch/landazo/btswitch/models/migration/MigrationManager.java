/*
 * Finds the app's migration classes, orders them by version and runs the pending ones, saving
 * progress after each one. FileMigrationSettings does the discovery once, when it is constructed.
 * It scans the installed package's dex file for classes under the ch.landazo prefix that carry
 * @SystemMigration with a version above zero, sorts them in ascending order, and reads the last
 * completed version from a text file in the app's files directory. MigrationManager accepts any
 * MigrationSettings. It instantiates the migrations up to the target version and calls migrate on
 * each one newer than the stored version, writing that version back as soon as the call returns.
 */
package ch.landazo.btswitch.models.migration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.migration.annotations.SystemMigration;

import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

/**
 * Helper to manage migrations.
 */
public class MigrationManager {
    static final String TAG = "MigrationManager";

    /**
     * Supplies the current and target versions and the sorted migration classes; run reads the
     * current version again after each migration, so an implementation must return what was last
     * written.
     */
    private MigrationSettings mMigrationSettings;

    /**
     * Passed unchanged to every Migration.migrate call.
     */
    private Context mContext;

    /**
     * Interface for migration settings.
     *
     * The interface allows to store migration settings in different locations.
     */
    public interface MigrationSettings {
        public int getCurrentVersion();
        public void setCurrentVersion(int version);  // must immediately be persisted (not only in memory)
        public int getTargetVersion();
        /**
         * Expected in ascending version order: instantiateMigrations stops at the first class
         * above its limit, so an unsorted array would drop later eligible migrations.
         */
        public Class[] getMigrationsList();
    }

    /**
     * Migration class that can be extended with migrations as need be.
     *
     * The app's classes are scanned for the @SystemMigration annotation. If the annotation is present and its version
     * attribute is above zero, the class is taken as a migration. Migrations newer than the stored version are
     * instantiated (which is why a no-argument constructor is required) and run in ascending version order.
     */
    @SystemMigration
    public static abstract class Migration {
        /**
         * This is the actual migration logic.
         *
         * Implement the migration logic in your migration implementation.
         */
        abstract public void migrate(Context context) throws MigrationException;

        /**
         * Reads the annotation found on the runtime class, so each concrete migration reports the
         * version declared on itself.
         */
        public int getVersion() {
            return this.getClass().getAnnotation(SystemMigration.class).version();
        }
    }

    /**
     * Exception that will be risen on issues during migration.
     */
    public class MigrationException extends Exception {
    }

    public static class MigrationNeededException extends Exception {}

    /**
     * Keeps the current version as a decimal string in migrations.txt under the app's files
     * directory, and builds the migration list by scanning the app's own dex file once, in the
     * constructor.
     */
    public static class FileMigrationSettings implements MigrationManager.MigrationSettings {
        private String mPackageName;
        private File mMigrationFile;

        // the current version is what has been migrated successfully
        private int mCurrentVersion;
        // the target version comes from the resources
        private int mTargetVersion;
        // the code includes migrations until this version
        private int mMaximumVersion = 0;

        /**
         * Holds only annotated classes with a version above zero, sorted ascending by version.
         */
        private Class<MigrationManager.Migration>[] mMigrationsList;

        public FileMigrationSettings(Context context) {
            mPackageName = context.getPackageName();

            String migrationFile = context.getFilesDir() + "/migrations.txt";

            // create file if it does not exist
            mMigrationFile = new File(migrationFile);
            // A newly created file gets 0 written at once, so the read below finds a number on
            // first start.
            if (!mMigrationFile.exists()) {
                try {
                    mMigrationFile.createNewFile();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                setCurrentVersion(0);
            }

            try {
                FileReader fileReader = new FileReader(mMigrationFile);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                // Only the first line is parsed; a file with no line or a non-numeric one makes
                // parseInt throw NumberFormatException, which is not caught here.
                mCurrentVersion = Integer.parseInt(bufferedReader.readLine());
                fileReader.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // target migration version from integers.xml
            mTargetVersion = context.getResources().getInteger(R.integer.migrationTargetVersion);

            // get migration classes
            List<Class> allClasses = new ArrayList<>();
            DexFile dexFile = null;
            PathClassLoader classLoader = null;

            String sourceDirectory;
            try {
                // sourceDir is the path of the installed APK, whose dex entries list the classes
                // packaged in the app.
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(mPackageName, 0);
                sourceDirectory = applicationInfo.sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }

            try {
                dexFile = new DexFile(sourceDirectory);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // Classes are loaded through a new loader over the same APK, parented to the current
            // thread's context loader.
            classLoader = new PathClassLoader(sourceDirectory, Thread.currentThread().getContextClassLoader());

            List<Class<MigrationManager.Migration>> migrationsList = new ArrayList<>();

            Enumeration<String> classNames = dexFile.entries();
            while (classNames.hasMoreElements()) {
                String className = classNames.nextElement();

                // Only the app's own packages are loaded; any class that fails to load aborts the
                // whole construction.
                if (className.startsWith("ch.landazo")) {
                    try {
                        allClasses.add(classLoader.loadClass(className));
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            try {
                dexFile.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            for (Class classObject : allClasses) {
                if (classObject == null) {
                    continue;
                }

                if (classObject.isAnnotationPresent(SystemMigration.class)) {
                    SystemMigration migration = (SystemMigration) classObject.getAnnotation(SystemMigration.class);

                    // A class must be annotated and declare a version above zero to count, so an
                    // annotation left at zero or below is not treated as a migration.
                    if (migration.version() > 0) {
                        migrationsList.add(
                                (Class<MigrationManager.Migration>) classObject
                        );
                    }
                }
            }

            // Ascending by version: classes with versions 5, 1 and 2 end up as 1, 2, 5; equal
            // versions compare as 0.
            Collections.sort(migrationsList, new Comparator<Class>() {
                @Override
                public int compare(Class lhs, Class rhs) {
                    int lhsVersion = ((SystemMigration) lhs.getAnnotation(SystemMigration.class)).version();
                    int rhsVersion = ((SystemMigration) rhs.getAnnotation(SystemMigration.class)).version();

                    return (lhsVersion < rhsVersion) ? -1 : ((lhsVersion == rhsVersion) ? 0 : 1);
                }
            });

            mMigrationsList = migrationsList.toArray(new Class[0]);

            // With no migrations the maximum stays 0; otherwise it is the version of the last,
            // highest class.
            if (mMigrationsList.length > 0) {
                mMaximumVersion = mMigrationsList[mMigrationsList.length - 1].getAnnotation(SystemMigration.class).version();
            }

            Log.v(TAG, "target version = " + mTargetVersion + ", migration count = " + mMigrationsList.length);
        }

        @Override
        public int getCurrentVersion() {
            return mCurrentVersion;
        }

        @Override
        public void setCurrentVersion(int version) {
            try {
                mMigrationFile.setWritable(true);
                // The file is overwritten, not appended, and the in-memory value changes only
                // after the write closes without error, so memory never runs ahead of the file.
                FileWriter fileWriter = new FileWriter(mMigrationFile, false);
                fileWriter.write(String.valueOf(version));
                fileWriter.close();
                mCurrentVersion = version;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int getTargetVersion() {
            return mTargetVersion;
        }

        public int getMaximumVersion() {
            return mMaximumVersion;
        }

        @Override
        public Class[] getMigrationsList() {
            return mMigrationsList;
        }
    }

    public MigrationManager(Context context, MigrationSettings migrationSettings) {
        this.mContext = context;
        this.mMigrationSettings = migrationSettings;
    }

    private Migration[] instantiateMigrations() {
        return instantiateMigrations(0);
    }

    /**
     * upToVersion 0 means no limit; each class is created through its no-argument constructor,
     * including the first one above the limit, which is created before the loop breaks.
     */
    private Migration[] instantiateMigrations(int upToVersion) {
        Migration[] migrations;
        Class[] classes = mMigrationSettings.getMigrationsList();
        try {
            Migration[] tmpMigrationsObjects = new Migration[classes.length];
            int migrationsCount = 0;
            for (int i = 0; i < classes.length; i++) {
                tmpMigrationsObjects[i] = (Migration) classes[i].newInstance();

                // The check comes before counting, so no migration above upToVersion is included.
                // Example: versions 1, 2, 5 with upToVersion 2 or 3 yield [1, 2].
                if (upToVersion > 0 && tmpMigrationsObjects[i].getVersion() > upToVersion) {
                    break;
                }
                migrationsCount += 1;
            }

            // Copies only the counted prefix, dropping the instance made for the class that
            // triggered the break.
            migrations = new Migration[migrationsCount];
            for (int i = 0; i < migrationsCount; i++) {
                migrations[i] = tmpMigrationsObjects[i];
            }

        } catch (InstantiationException e) {
            // Reflection failures are rethrown unchecked with the cause's message, which ends the
            // run before any migration executes.
            throw new RuntimeException("Migration class instantiation exception: " + e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Migration class leads to illegal access: " + e.getLocalizedMessage());
        }

        return migrations;
    }

    /**
     * Returns true if migration execution is required
     */
    public boolean shouldMigrate() {
        // Compares only against the configured target, not the highest migration present: with
        // current 3 and target 3 nothing runs even if a version 5 class exists.
        return mMigrationSettings.getCurrentVersion() < mMigrationSettings.getTargetVersion();
    }

    public void run() {
        Log.v(TAG, "migration version current/target = " + mMigrationSettings.getCurrentVersion() + "/" + mMigrationSettings.getTargetVersion());
        if (shouldMigrate()) {
            // Classes above the target are left out: with classes 1, 2, 3, 5 and target 3 only 1
            // to 3 are created.
            Migration[] migrations = instantiateMigrations(mMigrationSettings.getTargetVersion());

            try {
                for (int i = 0; i < migrations.length; i++) {
                    Migration currentMigration = migrations[i];

                    // The current version is read again on every pass, so applied steps are
                    // skipped: with stored version 1, class 1 is skipped, 2 and 3 run, and 3 is
                    // left stored; a failure later resumes after the last completed step.
                    if (currentMigration.getVersion() > mMigrationSettings.getCurrentVersion()) {
                        // do migration
                        currentMigration.migrate(mContext);

                        // update migration version (this should be immediate persistence)
                        mMigrationSettings.setCurrentVersion(currentMigration.getVersion());
                    }
                }

            } catch (MigrationException e) {
                // no rollback: let the application die to avoid running with inconsistent data
                throw new RuntimeException(e);
            }
        }
    }

}
