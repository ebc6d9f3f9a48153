/*
 * Tests backup to, and restore from, JSON files in the public Downloads folder. setUp resets
 * Realm, creates the device rows through the first migration, and opens one Realm that the tests
 * share and tearDown closes. fillStore builds a fixed data set. The backup test runs the screen
 * with a paused executor and parses the file it writes with Gson. The restore tests write files,
 * pass through restoreFrom (backup screen, file picker, result handed back), then check the store,
 * the image files, the toasts and the widget update broadcasts. The failure tests check that data
 * and pictures remain as they were.
 */
package ch.landazo.btswitch.controllers.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.addons.widgets.ScenarioWidgetProvider;
import ch.landazo.btswitch.addons.widgets.SwitchWidgetProvider;
import ch.landazo.btswitch.models.device.Device;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.json.Backup;
import ch.landazo.btswitch.models.migration.list.M01_InitializeDevices;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.scenarios.Scenario;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.timer.Timer;
import ch.landazo.btswitch.models.timer.Weekday;
import ch.landazo.btswitch.models.widgets.Widget;
import io.realm.Realm;
import ru.bartwell.exfilepicker.ExFilePickerActivity;

/** Backup to a JSON file in Downloads and restore from one, through the backup screen and the file picker. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * Used to reach the application's resources, package name and cache folder.
     */
    private Context context;
    /**
     * Opened in setUp and closed in tearDown. Any managed object a test holds becomes unreadable
     * after tearDown.
     */
    private Realm realm;
    /**
     * The public Downloads folder. The backup is written here, and the restore picker lists its
     * files.
     */
    private File downloads;

    @Before
    public void setUp() throws Exception {
        Realm.resetForTests();
        context = RuntimeEnvironment.getApplication();
        // Only the device rows are created here; fillStore then looks up the "ITL-210" device by
        // name.
        new M01_InitializeDevices().migrate(context);
        realm = Realm.getDefaultInstance();
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @After
    public void tearDown() {
        realm.close();
    }

    /** Two modules (one with a custom image), a group, a scenario with two presets, two timers. */
    private void fillStore() {
        realm.beginTransaction();
        // Both modules use this one device, even though the lamp carries a code-wheel code.
        Device device = realm.where(Device.class).equalTo("name", "ITL-210").findFirst();
        Module lamp = Module.createInRealm(realm, context);
        lamp.setLabel("Lamp");
        lamp.setCodeType(Module.TYPE_CODEWHEEL);
        lamp.setWheelLetter("B");
        lamp.setWheelNumber("3");
        lamp.setDevice(device);
        // An 8×8 solid red picture. Reading the pixel at (0, 0) is enough to tell whether this
        // picture survived.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        lamp.setModuleImage(Image.createFromBitmap(realm, red, false, Image.Type.TypeModule));
        Module fan = Module.createInRealm(realm, context);
        fan.setLabel("Fan");
        fan.setCodeType(Module.TYPE_LEARNCODE);
        fan.setLearnIndex("5");
        fan.setDimLevel(0.25f);
        fan.setDevice(device);
        Group all = Group.getAllGroup(realm);
        Group.attachModule(all, lamp, realm);
        Group.attachModule(all, fan, realm);
        Group kitchen = Group.createInRealm(realm);
        kitchen.setName("Kitchen");
        Group.attachModule(kitchen, fan, realm);
        Scenario evening = Scenario.createInRealm(realm);
        evening.setName("Evening");
        Scenario.addPreset(evening, lamp, realm).setAction(1);
        Scenario.addPreset(evening, fan, realm).setAction(3);
        Timer wake = Timer.createInRealm(realm);
        wake.setLabel("Wake");
        Timer.attachModule(wake, lamp);
        // The timer turns on at 7:05, on Monday only. The backup test expects this as "1000000",
        // with Monday first.
        wake.setTurnsOn(true);
        wake.setOnHour(7);
        wake.setOnMinute(5);
        Timer.setActiveWeekday(wake, Weekday.MONDAY, true);
        // This timer has only a label and a module, so its remaining fields keep their defaults.
        Timer night = Timer.createInRealm(realm);
        night.setLabel("Night");
        Timer.attachModule(night, fan);
        // The backup test expects only "BCDE" in the JSON, and the restore test compares only the
        // first four characters.
        Settings.getInstance(realm).setLearncodePassword("BCDE3");
        realm.commitTransaction();
    }

    /**
     * Collects the text of every TextView below the view, depth first and in child order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Taps Restore, picks the named file in the picker and hands its result back to the backup screen. */
    private void restoreFrom(String name, String... listed) {
        // A fresh backup screen for each call, so each restore starts from the same state.
        BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        screen.findViewById(R.id.action_restore).performClick();
        // Robolectric records the picker intent instead of starting it. The picker is then built
        // from that same intent.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(ExFilePickerActivity.class, pick).setup().get();
        // Searches the picker's whole window for the first ListView, depth first, because the
        // picker's layout ids are not used here.
        ListView list = findList(picker.getWindow().getDecorView());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are cast to String, so the adapter must yield file names.
            shown.add((String) list.getAdapter().getItem(i));
        }
        // The names must match exactly and in order, so any file the picker filters out, such as a
        // .txt file, must be absent.
        assertEquals(Arrays.asList(listed), shown);
        // indexOf gives -1 if the name is not listed, so the name must be among the listed names.
        list.performItemClick(null, shown.indexOf(name), 0);
        assertTrue(picker.isFinishing());
        // Hands the picker's result to the screen as onActivityResult would. The idle then lets
        // the restore and its toast run.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void backupShowsProgressThenWritesTheStoreToAJsonFileInDownloads() throws Exception {
        fillStore();
        // The executor is swapped in before the click, so the backup task is held and the progress
        // text can be seen while it waits.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        screen.findViewById(R.id.action_backup).performClick();
        View content = screen.findViewById(android.R.id.content);
        assertTrue(texts(content).contains("Creating backup…"));

        // runAll writes the file, and the idle delivers the completion toast. shutdown releases
        // the executor, which no other test uses.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        background.shutdown();

        // listFiles returns null if Downloads does not exist. The length check then throws instead
        // of failing.
        File[] files = downloads.listFiles();
        assertEquals(1, files.length);
        String name = files[0].getName();
        // The name pattern is the prefix, then digit groups of four, two, two and four, then
        // ".json".
        assertTrue(name, name.matches("btswitch-backup-\\d{4}-\\d{2}-\\d{2}-\\d{4}\\.json"));
        assertEquals("Backup saved as " + name + " in " + downloads.getPath(), ShadowToast.getTextOfLatestToast());

        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("ch.landazo.btswitch", json.get("app").getAsString());
        assertEquals("BCDE", json.getAsJsonObject("settings").get("password").getAsString());
        JsonArray modules = json.getAsJsonArray("modules");
        assertEquals(2, modules.size());
        JsonObject lamp = modules.get(0).getAsJsonObject();
        assertEquals("Lamp", lamp.get("label").getAsString());
        // The JSON keeps the device key without the package prefix. Adding the package name and
        // "/" rebuilds the stored key.
        assertEquals(Module.getById(lamp.get("id").getAsString(), realm).getDevice().getKey(),
                context.getPackageName() + "/" + lamp.get("deviceKey").getAsString());
        JsonArray timers = json.getAsJsonArray("timers");
        assertEquals("Wake", timers.get(0).getAsJsonObject().get("label").getAsString());
        // Seven characters, Monday first; only Monday is set.
        assertEquals("1000000", timers.get(0).getAsJsonObject().get("activeWeekdays").getAsString());
        assertEquals("Night", timers.get(1).getAsJsonObject().get("label").getAsString());
        JsonArray groups = json.getAsJsonArray("groups");
        assertEquals(2, groups.size());
        // The All group comes first, and Kitchen follows it.
        assertTrue(groups.get(0).getAsJsonObject().get("isAllGroup").getAsBoolean());
        assertEquals("Kitchen", groups.get(1).getAsJsonObject().get("name").getAsString());
        JsonObject evening = json.getAsJsonArray("scenarios").get(0).getAsJsonObject();
        assertEquals("Evening", evening.get("name").getAsString());
        assertEquals("on", evening.getAsJsonArray("presets").get(0).getAsJsonObject().get("action").getAsString());
        assertEquals("dim", evening.getAsJsonArray("presets").get(1).getAsJsonObject().get("action").getAsString());
        JsonObject image = json.getAsJsonArray("images").get(0).getAsJsonObject();
        // The image entry's id equals the module's imageKey, which is how a module is linked to
        // its picture.
        assertEquals(lamp.get("imageKey").getAsString(), image.get("id").getAsString());
        // The data field is Base64-encoded PNG bytes. A red first pixel proves the picture's
        // content was kept.
        byte[] png = Base64.decode(image.get("data").getAsString(), Base64.DEFAULT);
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0));
    }

    private String writeDownload(String name, String content) throws Exception {
        // Creates Downloads when it does not exist yet, so that the FileOutputStream can open the
        // file.
        downloads.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(downloads, name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return name;
    }

    @Test
    public void restorePicksAJsonFileOfDownloadsReplacesTheStoreAndRefreshesTheWidgets() throws Exception {
        fillStore();
        // The backup is taken before the edits below: the renamed lamp, the removed Kitchen group
        // and Night timer, and the added Radio. The restore must undo each of these.
        writeDownload("btswitch-backup-2026-01-02-0304.json", Backup.toJson(realm));
        writeDownload("notes.txt", "not listed");
        Module lamp = realm.where(Module.class).equalTo("label", "Lamp").findFirst();
        String lampId = lamp.getId();
        String imageId = lamp.getModuleImage().getId();
        String eveningId = realm.where(Scenario.class).findFirst().getId();
        realm.beginTransaction();
        lamp.setLabel("Desk lamp");
        Group.removeFromRealm(realm.where(Group.class).equalTo("name", "Kitchen").findFirst(), realm);
        Timer.removeFromRealm(realm.where(Timer.class).equalTo("label", "Night").findFirst());
        Module radio = Module.createInRealm(realm, context);
        radio.setLabel("Radio");
        radio.setDevice(lamp.getDevice());
        realm.commitTransaction();
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(context));
        // Two placed widgets, linked through Widget rows to the lamp and the scenario. The restore
        // must send each provider an update for its own widget.
        int switchWidget = home.createWidget(SwitchWidgetProvider.class, R.layout.widget_switch);
        int scenarioWidget = home.createWidget(ScenarioWidgetProvider.class, R.layout.widget_scenario);
        realm.beginTransaction();
        Widget.create(switchWidget, realm).setModuleId(lampId);
        Widget.create(scenarioWidget, realm).setScenarioId(eveningId);
        realm.commitTransaction();

        // Only the .json file is listed; notes.txt is filtered out.
        restoreFrom("btswitch-backup-2026-01-02-0304.json", "btswitch-backup-2026-01-02-0304.json");

        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        // Exactly the two backed-up modules remain, so the Radio added later is gone.
        assertEquals(2, realm.where(Module.class).count());
        assertNull(realm.where(Module.class).equalTo("label", "Radio").findFirst());
        lamp = Module.getById(lampId, realm);
        assertEquals("Lamp", lamp.getLabel());
        assertEquals("B3", Module.getCodeString(lamp));
        // The picture keeps its id, and its file still decodes to red.
        assertEquals(imageId, lamp.getModuleImage().getId());
        assertEquals(Color.RED, BitmapFactory.decodeFile(lamp.getModuleImage().getFile().getPath()).getPixel(0, 0));
        Module fan = realm.where(Module.class).equalTo("label", "Fan").findFirst();
        assertEquals(0.25f, fan.getDimLevel(), 0f);
        Group kitchen = realm.where(Group.class).equalTo("name", "Kitchen").findFirst();
        assertEquals(1, kitchen.getGroup2Modules().size());
        assertEquals("Fan", kitchen.getGroup2Modules().get(0).getModule().getLabel());
        assertEquals(2, Group.getAllGroup(realm).getGroup2Modules().size());
        Scenario evening = Scenario.getById(eveningId, realm);
        assertEquals("Evening", evening.getName());
        assertEquals(2, evening.getPresets().size());
        Timer wake = realm.where(Timer.class).equalTo("label", "Wake").findFirst();
        assertEquals(lampId, wake.getModule().getId());
        assertEquals(7, wake.getOnHour());
        assertTrue(Timer.getActiveWeekday(wake, Weekday.MONDAY));
        assertEquals(fan.getId(), realm.where(Timer.class).equalTo("label", "Night").findFirst().getModule().getId());
        // Only the first four characters are compared.
        assertEquals("BCDE", Settings.getInstance(realm).getLearncodePassword().substring(0, 4));

        int[] switchIds = null;
        int[] scenarioIds = null;
        // Scans every sent broadcast for widget updates, per provider. If a provider got several
        // updates, the last one's ids are kept.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())) {
                String provider = sent.getComponent().getClassName();
                if (provider.equals(SwitchWidgetProvider.class.getName())) {
                    switchIds = sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                } else if (provider.equals(ScenarioWidgetProvider.class.getName())) {
                    scenarioIds = sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                }
            }
        }
        // Each provider's update names exactly its own widget and nothing else.
        assertArrayEquals(new int[] {switchWidget}, switchIds);
        assertArrayEquals(new int[] {scenarioWidget}, scenarioIds);
    }

    @Test
    public void aFileThatIsNotABackupShowsAnErrorAndLeavesTheStoreAsItWas() throws Exception {
        fillStore();
        String json = Backup.toJson(realm);
        writeDownload("empty.json", "");
        writeDownload("notes.json", "Shopping list: milk, eggs");
        // a backup whose image cannot be decoded fails half-way and is rolled back
        writeDownload("bad-image.json", json.replace("\"base64\"", "\"hex\""));
        Module lamp = realm.where(Module.class).equalTo("label", "Lamp").findFirst();
        File imageFile = lamp.getModuleImage().getFile();
        realm.beginTransaction();
        lamp.setLabel("Desk lamp");
        realm.commitTransaction();

        // The three .json files, in the order the picker lists them.
        String[] listed = {"bad-image.json", "empty.json", "notes.json"};
        for (String name : new String[] {"notes.json", "empty.json", "bad-image.json"}) {
            restoreFrom(name, listed);
            // The unreadable files get the "not a valid backup" toast. The backup with the broken
            // image gets the "could not be restored" toast instead.
            assertEquals(name, name.equals("bad-image.json") ? "The backup could not be restored."
                    : "The file is not a valid backup.", ShadowToast.getTextOfLatestToast());
            // The store is checked after every attempt. Counts, the "Desk lamp" label and the
            // presets must all be as before.
            assertEquals(2, realm.where(Module.class).count());
            assertEquals("Desk lamp", Module.getById(lamp.getId(), realm).getLabel());
            assertEquals(2, realm.where(Group.class).count());
            assertEquals(2, realm.where(Timer.class).count());
            assertEquals(2, realm.where(Scenario.class).findFirst().getPresets().size());
            // The lamp's picture file still decodes to red after every attempt.
            assertEquals(Color.RED, BitmapFactory.decodeFile(imageFile.getPath()).getPixel(0, 0));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a phone does: no picture gives null
    public void anImageWhoseFileIsMissingIsBackedUpWithoutItAndRestoredAsNoImage() throws Exception {
        fillStore();
        Module lamp = realm.where(Module.class).equalTo("label", "Lamp").findFirst();
        String lampId = lamp.getId();
        // The lamp's picture file is deleted before the backup is written, while its Image row
        // stays.
        assertTrue(lamp.getModuleImage().getFile().delete());
        writeDownload("backup.json", Backup.toJson(realm));

        restoreFrom("backup.json", "backup.json");

        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        assertEquals(2, realm.where(Module.class).count());
        // The module comes back with no image, and the restore still reports success.
        assertNull(Module.getById(lampId, realm).getModuleImage());
    }

    @Test
    public void aFailedRestoreWhileAnImageFileIsMissingPutsTheOtherPicturesBack() throws Exception {
        fillStore();
        writeDownload("bad-image.json", Backup.toJson(realm).replace("\"base64\"", "\"hex\""));
        // The lamp's file path is kept, so its picture can be checked after the restore fails.
        File lampPicture = realm.where(Module.class).equalTo("label", "Lamp").findFirst().getModuleImage().getFile();
        Bitmap blue = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        realm.beginTransaction();
        Group kitchen = realm.where(Group.class).equalTo("name", "Kitchen").findFirst();
        kitchen.setImage(Image.createFromBitmap(realm, blue, false, Image.Type.TypeGroup));
        realm.commitTransaction();
        // The Kitchen picture's file is deleted, so the failing restore meets a missing file. The
        // lamp's red picture must still come back.
        assertTrue(kitchen.getImage().getFile().delete());

        restoreFrom("bad-image.json", "bad-image.json");

        assertEquals("The backup could not be restored.", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, BitmapFactory.decodeFile(lampPicture.getPath()).getPixel(0, 0));
    }

    @Test
    public void aCancelledRestoreThatCannotPutThePicturesBackKeepsTheirCopies() throws Exception {
        fillStore();
        String lampPicture = realm.where(Module.class).equalTo("label", "Lamp").findFirst().getModuleImage().getId();
        // Starts a restore transaction directly, without the screen, so the image folder can be
        // broken before it is cancelled.
        Backup.RestoreTransaction restore = Backup.fromJson(Backup.toJson(realm)).newRestoreTransaction(realm, context).begin();
        // Empties the image folder and replaces it with a plain file, so nothing can be written
        // back into it.
        for (File file : Image.fileDir.listFiles()) {
            file.delete();
        }
        assertTrue(Image.fileDir.delete() && Image.fileDir.createNewFile());  // the image folder can't be written

        // The pictures cannot be put back into the image folder here.
        restore.cancel();

        // Removes the plain file left in place of the folder.
        assertTrue(Image.fileDir.delete());
        // The lamp picture's copy must still exist in a cache subfolder named like the image
        // folder.
        assertTrue(new File(new File(context.getCacheDir(), Image.fileDir.getName()), lampPicture).exists());
    }
}
