package ch.landazo.btswitch.controllers.modules;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ch.landazo.btswitch.MainActivity;
import ch.landazo.btswitch.SplashActivity;
/** What the tests of the modules, groups and scenarios pages do as a user: start, long-press, drag, pick an image. */
public class Screens {
    /**
     * Static across tests; start() shuts the previous one down before replacing it.
     */
    private static PausedExecutorService background;
    /**
     * Set by mainScreen(); recreate() and leave() act on the last screen it built and need it to
     * have been called.
     */
    private static ActivityController<MainActivity> mainScreen;

    /** Runs the app's background tasks on a paused executor (call in @Before, after Realm.resetForTests()). */
    public static void start() {
        if (background != null) {
            background.shutdown();
        }
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Lets the main looper and the background tasks run until nothing is left. */
    public static void idle() {
        // Main-looper work can queue background tasks and their results post back to the looper,
        // so both run in turns until a round of background tasks runs nothing.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A first start: the splash runs its migrations (settings, "All" group, devices), then the main screen opens (the activities started so far are forgotten). */
    public static MainActivity mainScreen() {
        // The splash's migrations have to finish before the main screen reads the settings and
        // groups.
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        idle();
        // Each call pops one started activity, so the loop empties the queue; later asserts on
        // started activities see only what the test itself caused.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the walkthrough the splash opened, and what the main screen asked for when it started
        }
        return main;
    }

    /** The main screen rebuilt from its saved state, as after the phone turned (what it asks for as it starts is dropped). */
    public static MainActivity recreate() {
        mainScreen.recreate();
        idle();
        // A pick taken before the rebuild is already held by the caller, so clearing the queue
        // leaves it usable.
        shadowOf(mainScreen.get()).clearNextStartedActivities();
        return mainScreen.get();
    }

    /** The user leaves the main screen (back): it is destroyed. */
    public static void leave() {
        // Lifecycle steps in the order the platform runs them.
        mainScreen.pause().stop().destroy();
    }

    public static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // No fragment of the type is an error rather than a null.
        throw new AssertionError("no " + type.getSimpleName());
    }

    public static AbsListView list(Fragment page) {
        return (AbsListView) page.getView().findViewById(android.R.id.list);
    }

    /** The texts of the list's rows' R.id.label (or R.id.name) views, top first. */
    public static List<String> rows(AbsListView list, int textId) {
        // Without a measure and layout the list has no child views; only rows that fit in 2000 px
        // of height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The row whose view textId shows the text. */
    public static View row(AbsListView list, int textId, String text) {
        // Lays the list out so its children exist; the first row whose text matches is returned.
        rows(list, textId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(textId)).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Long-presses the row and picks the entry of its menu; returns the entries offered. */
    public static List<String> rowMenu(AbsListView list, int textId, String text, String entry) {
        row(list, textId, text).performLongClick();
        idle();
        // Relies on the long-press menu being the latest dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        int index = titles.indexOf(entry);
        if (index >= 0) {
            // Position and id are both passed as the index.
            items.performItemClick(null, index, index);
        } else {
            menu.dismiss();
        }
        idle();
        return titles;
    }

    /** Drags a row to another place, ending in the list's drop listener as a drag on screen does. */
    public static void drag(AbsListView list, int from, int to) {
        // Read by reflection from DragSortListView's private field, so the name must match the
        // library's.
        DragSortListView.DropListener listener = ReflectionHelpers.getField(list, "mDropListener");
        listener.drop(from, to);
        idle();
    }

    /** The front dialog's content view. */
    public static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog.getWindow().getDecorView();
    }

    /** Answers the activity's image pick with a new PNG, then lets the crop screen it opens do its work. */
    public static void pickImage(Activity activity) throws IOException {
        pickImage(shadowOf(activity).getNextStartedActivityForResult(), activity);
    }

    /** As above, for a pick asked for before the activity was rebuilt. */
    public static void pickImage(ShadowActivity.IntentForResult pick, Activity activity) throws IOException {
        ShadowActivity shadow = shadowOf(activity);
        assertNotNull(pick);
        File file = File.createTempFile("picked", ".png");
        // A 40 x 30 image filled with one colour is enough for the crop to have content.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3399cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        // The pick result makes the activity start the crop screen, the next activity started for
        // result.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        Activity cropper = Robolectric.buildActivity(ReflectionHelpers.loadClass(
                Screens.class.getClassLoader(), crop.getComponent().getClassName()).asSubclass(Activity.class), crop).setup().get();
        // The crop screen's own result code and intent are handed back as its result.
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
    }

    /** The TextView in the tree that shows exactly the text, or null. */
    public static View byText(View root, String text) {
        // Depth-first; the first match in child order wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
