/*
 * Writes the app's whole Realm state to JSON and restores it from JSON. toJsonTree serializes the
 * Realm object itself through RealmSerializer, which gathers package info, settings and every
 * module, timer, group, scenario and non-internal image and hands each to the serializer
 * registered for its type. The keys it writes equal the field names here and in the Backup*
 * classes, so fromJson can read them back with a plain Gson. Restoring goes through
 * RestoreTransaction: begin snapshots the image files and opens a Realm transaction, restore wipes
 * and rebuilds the data via restoreToRealm, and commit or cancel ends the transaction and drops or
 * puts back the snapshots.
 */
package ch.landazo.btswitch.models.json;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import ch.landazo.btswitch.MyApp;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.scenarios.Preset;
import ch.landazo.btswitch.models.scenarios.Scenario;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.timer.Timer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class Backup {

    public final static String TAG = "Backup";

    /**
     * Each FIELD_* constant is both the key RealmSerializer writes and the exact name of the field
     * below it, which is what lets the default Gson in fromJson fill these fields.
     */
    public final static String FIELD_APP = "app";
    public String app;

    public final static String FIELD_VERSION = "version";
    public String version;

    public final static String FIELD_BUILD = "build";
    /**
     * Holds versionCode, which RealmSerializer writes as a JSON number; Gson's String reading
     * accepts a number token and stores its text here.
     */
    public String build;

    public final static String FIELD_SETTINGS = "settings";
    /**
     * Any of these stays null when the JSON lacks its key, and restoreToRealm then skips that part
     * after the wipe.
     */
    public BackupSettings settings;

    public final static String FIELD_IMAGES = "images";
    public List<BackupImage> images;

    public final static String FIELD_MODULES = "modules";
    public List<BackupModule> modules;

    public final static String FIELD_TIMERS = "timers";
    public List<BackupTimer> timers;

    public final static String FIELD_GROUPS = "groups";
    public List<BackupGroup> groups;

    public final static String FIELD_SCENARIOS = "scenarios";
    public List<BackupScenario> scenarios;

    /**
     * The serializers only write JSON and play no part in fromJson. Image is registered as a type
     * hierarchy, so subclasses of Image also go through ImageSerializer; the others are registered
     * for their exact type, which is the element type of the arrays RealmSerializer passes to the
     * context.
     */
    public static JsonElement toJsonTree(Realm realm) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Realm.class, new RealmSerializer())
                .registerTypeAdapter(Settings.class, new BackupSettings.SettingsSerializer())
                .registerTypeHierarchyAdapter(Image.class, new BackupImage.ImageSerializer())
                .registerTypeAdapter(Module.class, new BackupModule.ModuleSerializer())
                .registerTypeAdapter(Timer.class, new BackupTimer.TimerSerializer())
                .registerTypeAdapter(Group.class, new BackupGroup.GroupSerializer())
                .registerTypeAdapter(Scenario.class, new BackupScenario.ScenarioSerializer())
                .registerTypeAdapter(Preset.class, new BackupPreset.PresetSerializer())
                .create();
        // Passing Realm.class explicitly selects RealmSerializer whatever the runtime class of the
        // instance.
        return gson.toJsonTree(realm, Realm.class);
    }

    public static String toJson(Realm realm) {
        return toJsonTree(realm).toString();
    }

    public static Backup fromJson(String json) {
        // A default Gson maps keys to same-named fields by reflection, nesting into
        // BackupSettings, BackupImage and the other classes. Unknown keys are ignored, and absent
        // ones leave null, false or 0.
        Gson gson = new Gson();
        return gson.fromJson(json, Backup.class);
    }

    /**
     * Calls on the result go begin, restore, then commit or cancel; begin opens the Realm
     * transaction that the later three use.
     */
    public RestoreTransaction newRestoreTransaction(Realm target, Context context) {
        return new RestoreTransaction(this, target, context);
    }

    /**
     * Inner class tied to a Backup; mBackup is the same instance as the enclosing one. It keeps
     * copies of the image files between begin and commit or cancel, because cancelling the Realm
     * transaction rolls back rows but not files on disk.
     */
    public class RestoreTransaction {
        private Backup mBackup;
        private Realm mTargetRealm;
        private Context mContext;
        private File mBackupDir;
        /**
         * Copies in mBackupDir, index for index with mInvolvedImages; null when the copy in begin
         * failed.
         */
        private File[] mBackedUpImages;
        /**
         * Files of the non-internal images as they were when begin ran, the same set
         * restoreToRealm deletes from Realm.
         */
        private File[] mInvolvedImages;

        private RestoreTransaction(Backup backup, Realm targetRealm, Context context) {
            mBackup = backup;
            mTargetRealm = targetRealm;
            mContext = context;
            // Snapshots go into the cache dir under a folder with the same name as the image
            // folder, keeping each file's own name.
            mBackupDir = new File(mContext.getCacheDir(), Image.fileDir.getName());
        }

        /**
         * The files are copied before the transaction opens, so the snapshot shows the state
         * before restoreToRealm deletes anything.
         */
        public RestoreTransaction begin() {
            // Backup files
            RealmResults<Image> results = mTargetRealm.where(Image.class).equalTo("internal", false).findAll();
            mInvolvedImages = new File[results.size()];
            for (int i = 0; i < results.size(); i++) {
                mInvolvedImages[i] = results.get(i).getFile();
            }
            // Reset first so a failed copy leaves null; the IOException is only printed and begin
            // still opens the transaction.
            mBackedUpImages = null;
            try {
                mBackedUpImages = copyFiles(mInvolvedImages, mBackupDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // BEGIN TRANSACTION
            mTargetRealm.beginTransaction();
            return this;
        }

        public RestoreTransaction restore() {
            // restoreToRealm runs inside the transaction begin opened; an exception from it
            // propagates and leaves the transaction open for commit or cancel.
            mBackup.restoreToRealm(mTargetRealm, mContext);
            return this;
        }

        public void commit() {
            mTargetRealm.commitTransaction();
            // Removes the files directly inside the snapshot folder once the new data is
            // committed; the folder itself stays.
            deleteFiles(mBackupDir);
        }

        public void cancel() {
            // Rows are rolled back first. Then the files listed at begin are deleted and the
            // snapshots are copied back into Image.fileDir under their own names, and the
            // snapshots are removed only after that copy succeeded.
            mTargetRealm.cancelTransaction();
            // Restore files
            deleteFiles(mInvolvedImages);
            try {
                copyFiles(mBackedUpImages, Image.fileDir);
                deleteFiles(mBackedUpImages);
            } catch (IOException e) {
                // the snapshots stay in the cache folder: they are the only copies left
                e.printStackTrace();
            }
        }

        private File[] copyFiles(File srcDir, File dstDir) throws IOException {
            // listFiles returns null for a path it cannot list, so that case also gives null.
            return srcDir == null ? null : copyFiles(srcDir.listFiles(), dstDir);
        }

        /**
         * Copies each file flat into dstDir under the same name and returns the new paths in the
         * same order. A null list returns null. A file that does not exist (an image whose file is
         * missing) is skipped, its new path returned all the same. The first failed copy is
         * rethrown, so the files after it are not copied.
         */
        private File[] copyFiles(File[] files, File dstDir) throws IOException {
            if (files == null) {
                return null;
            }
            // The result of mkdirs is not checked; if the folder cannot be made, the
            // FileOutputStream below throws FileNotFoundException.
            dstDir.mkdirs();
            File[] copiedFiles = new File[files.length];
            for (int i = 0; i < files.length; i++) {
                File srcFile = files[i];
                File dstFile = new File(dstDir, srcFile.getName());
                if (!srcFile.exists()) {
                    copiedFiles[i] = dstFile;
                    continue;
                }
                Log.v(TAG, "Copying file: " + srcFile.toString() + " to " + dstFile.toString());
                // Opened before the try, so a source that cannot be opened throws straight out;
                // once open, it is closed in finally even if the output cannot be created.
                InputStream in = new FileInputStream(srcFile);
                OutputStream out = null;
                try {
                    out = new FileOutputStream(dstFile);
                    IOUtils.copy(in, out);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
                copiedFiles[i] = dstFile;
                Log.v(TAG, "File.sizes " + srcFile.length() + " to " + dstFile.length());
            }
            return copiedFiles;
        }

        /**
         * Only direct children are removed. File.delete fails on a non-empty subfolder, and every
         * failed delete is ignored.
         */
        private void deleteFiles(File dir) {
            if (dir != null && dir.exists()) {
                deleteFiles(dir.listFiles());
            }
        }

        private void deleteFiles(File[] files) {
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Runs inside RestoreTransaction's write transaction. It wipes, then rebuilds in dependency
     * order: settings, images, modules, timers, groups, then scenarios. Images come before modules
     * and groups, which look images up by id, and modules come before groups, which attach modules
     * by id. Settings are not deleted here and are only handed to BackupSettings.
     */
    public void restoreToRealm(Realm target, Context context) {
        // Delete existing Groups, Scenarios, Timers, Modules and Images
        Group[] groups = target.allObjects(Group.class).toArray(new Group[0]);
        for (Group group : groups) {
            Group.removeFromRealm(group, target);
        }
        Scenario[] scenarios = target.allObjects(Scenario.class).toArray(new Scenario[0]);
        for (Scenario scenario : scenarios) {
            Scenario.removeFromRealm(scenario);
        }
        Timer[] timers = target.allObjects(Timer.class).toArray(new Timer[0]);
        for (Timer timer : timers) {
            Timer.removeFromRealm(timer);
        }
        Module[] modules = target.allObjects(Module.class).toArray(new Module[0]);
        for (Module module : modules) {
            Module.removeFromRealm(module);
        }
        // Only non-internal images are removed, the same set RealmSerializer backs up; internal
        // images are kept.
        Image[] images = target.where(Image.class).equalTo("internal", false).findAll().toArray(new Image[0]);
        for (Image image : images) {
            Image.removeFromRealm(image);
        }

        // Restore to Realm
        if (this.getSettings() != null) {
            this.getSettings().restoreToRealm(target);
        }
        if (this.getImages() != null) {
            for (BackupImage backupImage : this.getImages()) {
                // An entry with empty data recreates nothing, so references to that id find no
                // image later.
                backupImage.restoreToRealm(target, context);
            }
        }
        if (this.getModules() != null) {
            for (BackupModule backupModule : this.getModules()) {
                // A module whose device key has no device here is not created, and the groups
                // restored next skip its id.
                backupModule.restoreToRealm(target, context);
            }
        }
        if (this.getTimers() != null) {
            for (BackupTimer backupTimer : this.getTimers()) {
                backupTimer.restoreToRealm(target);
            }
        }
        if (this.getGroups() != null) {
            for (BackupGroup backupGroup : this.getGroups()) {
                backupGroup.restoreToRealm(target);
            }
        }
        // If the backup held no all-group, one is created, flagged all and active, and given every
        // module that now exists.
        Group allGroup = Group.getAllGroup(target);
        if (allGroup == null) {
            allGroup = Group.createInRealm(target);
            allGroup.setAllGroup(true);
            allGroup.setActiveGroup(true);
            // Attach all modules
            for (Module module : target.allObjects(Module.class).toArray(new Module[0])) {
                Group.attachModule(allGroup, module, target);
            }
        }
        if (this.getScenarios() != null) {
            for (BackupScenario backupScenario : this.getScenarios()) {
                // Scenarios come last, after every module, timer and group, including the
                // all-group created above.
                backupScenario.restoreToRealm(target);
            }
        }
    }

    /**
     * Builds the top-level backup object. Timers, groups and scenarios are sorted ascending by
     * position, so array order keeps their order; modules and images come in Realm's query order.
     */
    protected static class RealmSerializer implements JsonSerializer<Realm> {

        public JsonElement serialize(Realm src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            // app
            PackageInfo pInfo;
            try {
                pInfo = MyApp.getContext().getPackageManager().getPackageInfo(MyApp.getContext().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // If the app's own package is not found, serialization stops with an unchecked
                // exception.
                throw new RuntimeException(e);
            }
            obj.addProperty(FIELD_APP, pInfo.packageName);
            obj.addProperty(FIELD_VERSION, pInfo.versionName);
            obj.addProperty(FIELD_BUILD, pInfo.versionCode);
            // settings
            Settings settings = Settings.getInstance(src);
            obj.add(FIELD_SETTINGS, context.serialize(settings, Settings.class));
            // modules
            Module[] modules = src.allObjects(Module.class).toArray(new Module[0]);
            obj.add(FIELD_MODULES, context.serialize(modules, Module[].class));
            // timers
            Timer[] timers = src.where(Timer.class).findAllSorted("position", true).toArray(new Timer[0]);
            obj.add(FIELD_TIMERS, context.serialize(timers, Timer[].class));
            // groups
            Group[] groups = src.where(Group.class).findAllSorted("position", true).toArray(new Group[0]);
            obj.add(FIELD_GROUPS, context.serialize(groups, Group[].class));
            // scenarios
            Scenario[] scenarios = src.where(Scenario.class).findAllSorted("position", true).toArray(new Scenario[0]);
            obj.add(FIELD_SCENARIOS, context.serialize(scenarios, Scenario[].class));
            // images
            Image[] images = src.where(Image.class).equalTo("internal", false).findAll().toArray(new Image[0]);
            obj.add(FIELD_IMAGES, context.serialize(images, Image[].class));
            return obj;
        }
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public BackupSettings getSettings() {
        return settings;
    }

    public void setSettings(BackupSettings settings) {
        this.settings = settings;
    }

    /**
     * These getters return the fields themselves, the lists Gson filled; restoreToRealm iterates
     * them directly.
     */
    public List<BackupImage> getImages() {
        return images;
    }

    public void setImages(List<BackupImage> images) {
        this.images = images;
    }

    public List<BackupModule> getModules() {
        return modules;
    }

    public void setModules(List<BackupModule> modules) {
        this.modules = modules;
    }

    public List<BackupTimer> getTimers() {
        return timers;
    }

    public void setTimers(List<BackupTimer> timers) {
        this.timers = timers;
    }

    public List<BackupGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<BackupGroup> groups) {
        this.groups = groups;
    }

    public List<BackupScenario> getScenarios() {
        return scenarios;
    }

    public void setScenarios(List<BackupScenario> scenarios) {
        this.scenarios = scenarios;
    }
}
