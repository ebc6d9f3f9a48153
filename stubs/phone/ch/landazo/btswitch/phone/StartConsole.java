/*
 * Drives the app under Robolectric as a phone would. run() starts the launcher activity, then
 * reads one command per line. Each command that changes anything goes through step(), which runs
 * it and then idles the main looper, the paused background executor and the back stack until they
 * settle. The stack list moves activity lifecycles by hand through ActivityController, and the
 * ConsolePart objects add their own commands and printouts.
 */
package ch.landazo.btswitch.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start console: starts the app the way a phone does, under Robolectric (the application from the
 * manifest, the launcher activity, then whatever each screen starts), prints the screen after each step
 * and reads actions from standard input until {@code quit} or the end of input. Not a test.
 */
public class StartConsole {

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The Robolectric "test" that holds one console session, on a screen tall enough for the whole drawer. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "h700dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        public void run() throws Exception {
            new StartConsole().run(new BufferedReader(new InputStreamReader(System.in)));
        }
    }

    /** An activity on the back stack, with the activity that started it for a result. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Intent intent;
        Activity caller;
        int requestCode;
        boolean resumed;
        boolean stopped;
    }

    /** A printed view, with the list item it belongs to (if any). */
    private static class Node {
        View view;
        int depth;
        AdapterView<?> list;
        View item;
        int position;
    }

    /** The commands of a finger on the app's screen. */
    private static final List<String> FINGER = Arrays.asList("tap", "long", "type", "menu", "drawer", "swipe", "scroll",
            "row", "wheel", "seek", "drag", "done", "time");
    final Application app = RuntimeEnvironment.getApplication();
    final PrintStream out = System.out;
    private final List<Entry> stack = new ArrayList<>();
    private final PausedExecutorService background = new PausedExecutorService();
    private final ConsolePart[] parts = {new Gateway(), new Gestures(), new TimePickers(), new HomeScreen(), new LocaleHost(), new Downloads()};
    private Activity lastActivity;
    /** A screen outside the app (the system's, another app's) in front of the app's, or null. */
    private Entry outside;
    private Bitmap frame;
    private int toastsSeen;

    void run(BufferedReader in) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        for (ConsolePart part : parts) {
            part.start(this);
        }
        // The launcher intent gets requestCode -1, so when that activity finishes no result goes
        // back to anyone, because followFinishes only delivers a result for codes of 0 or more.
        step(() -> start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1));
        print();
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            if (words[0].equals("quit")) {
                break;
            }
            try {
                if (command(words[0], words.length > 1 ? words[1] : "")) {
                    print();
                }
            } catch (Throwable t) {
                crash(t);
            }
        }
        background.shutdown();
    }

    /** Runs one command; returns true when the screen is to be printed again. */
    private boolean command(String name, String arg) throws Exception {
        if (top() == null && !name.equals("print")) {
            return error("the app is closed");
        }
        if (outside != null && FINGER.contains(name)) {
            return error("a screen outside the app is in front: answer it, or back");
        }
        switch (name) {
            case "tap":
                return press(arg, false);
            case "long":
                return press(arg, true);
            case "type":
                return type(arg);
            case "back":
                step(outside != null ? () -> answerOutside(Activity.RESULT_CANCELED, null) : this::back);
                return true;
            case "menu":
                return arg.isEmpty() ? listMenu() : selectMenu(arg);
            case "drawer":
                return drawer(arg);
            case "swipe":
                return swipe(arg);
            case "scroll":
                return scroll(arg);
            case "shot":
                return shot(arg);
            case "print":
                return true;
            default:
                for (ConsolePart part : parts) {
                    Boolean printAgain = part.command(this, name, arg);
                    if (printAgain != null) {
                        return printAgain;
                    }
                }
                return error("unknown command: " + name);
        }
    }

    // ---- the phone: activities, the main looper and background tasks

    /** Runs an action, then lets about a second of phone time pass, in frames, until nothing is left to do. */
    void step(Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            crash(t);
        }
        settle();
        for (int i = 0; i < 10; i++) {
            // Unlike a phone's clock, time here moves only inside step: ten idles of 100 ms each,
            // so every stepped command advances the phone by about one second, whatever it does.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawFrame();
            settle();
        }
    }

    /** Draws the top activity's window as the screen does each frame, which moves slides and scrolls on. */
    private Bitmap drawFrame() {
        View root = top() == null ? null : top().activity.getWindow().getDecorView();
        if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
            return null;
        }
        try {
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
            return frame;
        } catch (Throwable t) {
            crash(t);
            return null;
        }
    }

    private void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int round = 0; round < 50; round++) {
            boolean busy = false;
            boolean crashed = false;
            try {
                looper.idle();
                busy = background.runAll() > 0;
            } catch (Throwable t) {
                crash(t);
                crashed = true;
            }
            busy |= followStarts();
            busy |= followFinishes();
            if (crashed || !busy && looper.isIdle()) {
                return;
            }
        }
    }

    private boolean followStarts() {
        if (lastActivity == null) {
            return false;
        }
        ShadowActivity shadow = shadowOf(lastActivity);
        boolean any = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            any = true;
            Entry top = top();
            start(started.intent, top == null ? null : top.activity, started.requestCode);
        }
        return any;
    }

    private void start(Intent intent, Activity caller, int requestCode) {
        Class<? extends Activity> type = activityClass(intent);
        Entry top = top();
        if (type == null) {
            // An intent that no activity of the app handles is never launched, since no other app
            // runs here. It is only recorded as the outside screen, with the app's top screen
            // paused, until answerOutside or back closes it.
            out.println("opens outside the app: " + describe(intent));
            if (top != null && top.resumed) {
                top.controller.pause();
                top.resumed = false;
            }
            outside = new Entry();
            outside.intent = intent;
            outside.caller = caller;
            outside.requestCode = requestCode;
            return;
        }
        Entry entry = new Entry();
        entry.intent = intent;
        entry.caller = caller;
        entry.requestCode = requestCode;
        try {
            if (top != null && top.resumed) {
                top.controller.pause();
                top.resumed = false;
            }
            out.println("opens " + type.getName());
            entry.controller = Robolectric.buildActivity(type, intent);
            entry.activity = entry.controller.get();
            lastActivity = entry.activity;
            // setup() runs create, start, post-create, resume and visible in one call. Window
            // focus is then given by hand, which a phone's window manager would do itself.
            entry.controller.setup().windowFocusChanged(true);
            entry.resumed = true;
            stack.add(entry);
            if (top != null) {
                // As on a phone, the covered activity is stopped only after the new one is
                // resumed, and its state is saved just before it stops.
                top.controller.saveInstanceState(new Bundle()).stop();
                top.stopped = true;
            }
        } catch (Throwable t) {
            crash(t);
            // If the new activity fails to come up, the old top is resumed again, so the app is
            // not left with no resumed screen.
            if (top != null && !stack.contains(entry)) {
                bringBack(top);
            }
        }
    }

    private Class<? extends Activity> activityClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            return Class.forName(component.getClassName(), false, getClass().getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Activities leave the stack only by finishing. Scanning from the top lets a finished activity
     * below the top go without resuming anything.
     */
    private boolean followFinishes() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (!entry.activity.isFinishing()) {
                continue;
            }
            any = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            try {
                if (entry.resumed) {
                    entry.controller.pause();
                }
                if (entry.requestCode >= 0 && entry.caller != null) {
                    ShadowActivity finished = shadowOf(entry.activity);
                    // The result reaches the caller through the shadow, not the framework's result
                    // dispatch, and before the caller is brought back below.
                    shadowOf(entry.caller).receiveResult(entry.intent, finished.getResultCode(), finished.getResultIntent());
                }
                if (wasTop && top() != null) {
                    bringBack(top());
                }
                if (!entry.stopped) {
                    entry.controller.stop();
                }
                entry.controller.destroy();
            } catch (Throwable t) {
                crash(t);
            }
        }
        return any;
    }

    private void bringBack(Entry entry) {
        if (entry.stopped) {
            entry.controller.restart();
            entry.stopped = false;
        }
        if (!entry.resumed) {
            entry.controller.resume().windowFocusChanged(true);
            entry.resumed = true;
        }
    }

    /** The action of the screen outside the app that is in front, or null. */
    String outsideAction() {
        return outside == null ? null : String.valueOf(outside.intent.getAction());
    }

    /** The screen outside the app answers or is closed: its caller gets the result, and the app's screen resumes. */
    void answerOutside(int resultCode, Intent data) {
        Entry answered = outside;
        outside = null;
        if (answered.requestCode >= 0 && answered.caller != null) {
            shadowOf(answered.caller).receiveResult(answered.intent, resultCode, data);
        }
        if (top() != null) {
            bringBack(top());
        }
    }

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The open dialogs of the top activity (a stopped activity's windows are hidden). */
    private List<Dialog> openDialogs() {
        List<Dialog> open = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && (!(context instanceof Activity) || top() != null && context == top().activity)) {
                open.add(dialog);
            }
        }
        return open;
    }

    /** The window in front: the last open dialog, or the top activity's. */
    private View frontWindow() {
        List<Dialog> dialogs = openDialogs();
        if (!dialogs.isEmpty()) {
            return dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
        }
        return top() == null ? null : top().activity.getWindow().getDecorView();
    }

    // ---- printing

    private void print() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // Toast text is read from the shadow's private field, and toastsSeen keeps each toast
            // from printing twice.
            out.println("toast \"" + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text") + "\"");
        }
        // The vibration length is read from ShadowVibrator's static field and reset to 0 after
        // printing, so each vibration is reported once.
        long vibrated = ReflectionHelpers.getStaticField(ShadowVibrator.class, "milliseconds");
        if (vibrated > 0) {
            out.println("vibrates " + vibrated + " ms");
            ReflectionHelpers.setStaticField(ShadowVibrator.class, "milliseconds", 0L);
        }
        for (ConsolePart part : parts) {
            part.print(this);
        }
        if (outside != null) {
            out.println("in front, outside the app: " + describe(outside.intent) + " (the app's screen is paused)");
        }
        Entry top = top();
        if (top == null) {
            out.println("(no activity: the app is closed)");
            return;
        }
        out.println("activity " + top.activity.getClass().getName());
        printTree(top.activity.getWindow().getDecorView());
        for (Dialog dialog : openDialogs()) {
            out.println("dialog " + dialogName(dialog));
            printTree(dialog.getWindow().getDecorView());
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            out.println("popup menu");
            printMenu(popup.getMenu(), 1);
        }
    }

    private void printTree(View root) {
        for (Node node : nodes(root)) {
            StringBuilder line = new StringBuilder(indent(node.depth + 1));
            if (node.view == node.item) {
                line.append('#').append(node.position).append(' ');
            }
            String id = idName(node.view);
            if (id != null) {
                line.append('[').append(id).append("] ");
            }
            String type = node.view.getClass().getSimpleName();
            line.append(type.isEmpty() ? node.view.getClass().getName() : type);
            String text = text(node.view);
            if (text != null) {
                line.append(" \"").append(text.replace("\n", "\\n")).append('"');
            }
            if (node.view instanceof TextView && ((TextView) node.view).getHint() != null && text == null) {
                line.append(" hint \"").append(((TextView) node.view).getHint()).append('"');
            }
            if (node.view instanceof Checkable) {
                line.append(((Checkable) node.view).isChecked() ? " (on)" : " (off)");
            }
            if (!node.view.isEnabled()) {
                line.append(" (disabled)");
            }
            if (node.view instanceof AdapterView && ((AdapterView<?>) node.view).getChildCount() > 0) {
                AdapterView<?> list = (AdapterView<?>) node.view;
                line.append(" (rows ").append(list.getFirstVisiblePosition()).append('-').append(list.getLastVisiblePosition())
                        .append(" of ").append(list.getCount()).append(')');
            }
            if (node.view == node.item && node.list instanceof Gallery && node.position == node.list.getSelectedItemPosition()) {
                line.append(" (selected)");
            }
            out.println(line);
        }
    }

    private String dialogName(Dialog dialog) {
        if (top().activity instanceof FragmentActivity) {
            String name = dialogFragmentName(((FragmentActivity) top().activity).getSupportFragmentManager(), dialog);
            if (name != null) {
                return name;
            }
        }
        return dialog.getClass().getSimpleName();
    }

    private String dialogFragmentName(FragmentManager manager, Dialog dialog) {
        List<Fragment> fragments = manager.getFragments();
        for (Fragment fragment : fragments == null ? new ArrayList<Fragment>() : fragments) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() == dialog) {
                return fragment.getClass().getSimpleName();
            }
            if (fragment != null && fragment.isAdded()) {
                String name = dialogFragmentName(fragment.getChildFragmentManager(), dialog);
                if (name != null) {
                    return name;
                }
            }
        }
        return null;
    }

    private void printMenu(Menu menu, int depth) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            String id = idName(app.getResources(), item.getItemId());
            out.println(indent(depth) + (id == null ? "" : "[" + id + "] ") + "\"" + item.getTitle() + "\""
                    + (item.isEnabled() ? "" : " (disabled)"));
            if (item.hasSubMenu()) {
                printMenu(item.getSubMenu(), depth + 1);
            }
        }
    }

    private static String indent(int depth) {
        return "  ".repeat(depth);
    }

    /** The views worth a line (texts, and views with an id that one can tap or read), in tree order. */
    private List<Node> nodes(View root) {
        List<Node> nodes = new ArrayList<>();
        if (root != null) {
            collect(root, 0, nodes, null, null, -1);
        }
        return nodes;
    }

    private void collect(View view, int depth, List<Node> nodes, AdapterView<?> list, View item, int position) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        if (view == item || text(view) != null || id != null && (view instanceof TextView || view instanceof ImageView
                || view instanceof AdapterView || view instanceof ViewPager || view.isClickable())) {
            Node node = new Node();
            node.view = view;
            node.depth = depth++;
            node.list = list;
            node.item = item;
            node.position = position;
            nodes.add(node);
        }
        if (view instanceof AbsListView || view instanceof Gallery) {
            AdapterView<?> listView = (AdapterView<?>) view;
            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);
                collect(child, depth, nodes, listView, child, listView.getFirstVisiblePosition() + i);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (!offScreen(group, child)) {
                    collect(child, depth, nodes, list, item, position);
                }
            }
        }
    }

    /** A pager's pages other than the current one, and a closed drawer. */
    private static boolean offScreen(ViewGroup group, View child) {
        if (group instanceof ViewPager && !((ViewPager.LayoutParams) child.getLayoutParams()).isDecor) {
            Object info = ReflectionHelpers.callInstanceMethod(ViewPager.class, group, "infoForChild",
                    ReflectionHelpers.ClassParameter.from(View.class, child));
            return info == null || (int) ReflectionHelpers.getField(info, "position") != ((ViewPager) group).getCurrentItem();
        }
        if (group instanceof DrawerLayout) {
            return ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY
                    && !((DrawerLayout) group).isDrawerVisible(child);
        }
        return false;
    }

    private static String text(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        CharSequence description = view.getContentDescription();
        return description == null || description.length() == 0 ? null : description.toString();
    }

    private static String idName(View view) {
        return idName(view.getResources(), view.getId());
    }

    private static String idName(Resources resources, int id) {
        // Ids whose top byte is 0 are not resource ids (View.generateViewId, for example, gives
        // such ids), so they print no name.
        if (id == View.NO_ID || id >>> 24 == 0) {
            return null;
        }
        try {
            return resources.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    // ---- the finger

    /** The view on the front window whose id or text is the target (or whose text contains it), or null. */
    View find(String target) {
        Node node = findOnFront(target);
        return node == null ? null : node.view;
    }

    /** As {@link #find(List, String)} on the front window; a list row out of sight is scrolled into view first. */
    private Node findOnFront(String target) {
        List<Node> nodes = nodes(frontWindow());
        Node node = target.startsWith("#") ? find(nodes, target) : exact(nodes, target);
        if (node != null) {
            return node;
        }
        for (Node list : nodes) {
            if (list.view instanceof AbsListView && list.view.isShown()) {
                node = scrollTo((AbsListView) list.view, target);
                if (node != null) {
                    return node;
                }
            }
        }
        return find(nodes(frontWindow()), target);
    }

    /** Scrolls the list a screenful at a time, as a finger does, until a row shows the target; else back where it was. */
    private Node scrollTo(AbsListView list, String target) {
        int start = list.getFirstVisiblePosition();
        Integer row = target.matches("#\\d+.*") ? Integer.valueOf(target.replaceAll("#(\\d+).*", "$1")) : null;
        // Each pass jumps to the last row shown, so the list moves a screenful at a time. A "#n"
        // target shows row n directly and stops after that one try.
        for (int position = 0; position < list.getCount(); position = Math.max(position + 1, list.getLastVisiblePosition())) {
            showRow(list, row != null && row < list.getCount() ? row : position);
            List<Node> nodes = nodes(list);
            Node node = row != null ? find(nodes, target) : exact(nodes, target);
            if (node != null || row != null) {
                return node;
            }
        }
        showRow(list, start);
        return null;
    }

    private void showRow(AbsListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The activity in front, or null when the app is closed. */
    Activity topActivity() {
        return top() == null ? null : top().activity;
    }

    private Node find(List<Node> nodes, String target) {
        if (target.matches("#\\d+")) { // "#2": list row 2
            for (Node node : nodes) {
                if (node.view == node.item && target.equals("#" + node.position)) {
                    return node;
                }
            }
            return null;
        }
        if (target.matches("#\\d+ .+")) { // "#2 select": the view in list row 2
            int row = Integer.parseInt(target.substring(1, target.indexOf(' ')));
            List<Node> inRow = new ArrayList<>();
            for (Node node : nodes) {
                if (node.item != null && node.position == row) {
                    inRow.add(node);
                }
            }
            return find(inRow, target.substring(target.indexOf(' ') + 1));
        }
        Node exact = exact(nodes, target);
        if (exact != null) {
            return exact;
        }
        for (Node node : nodes) {
            String text = text(node.view);
            if (text != null && text.toLowerCase().contains(target.toLowerCase())) {
                return node;
            }
        }
        return null;
    }

    private Node exact(List<Node> nodes, String target) {
        for (Node node : nodes) {
            if (target.equals(idName(node.view)) || target.equals(text(node.view))) {
                return node;
            }
        }
        return null;
    }

    private boolean press(String target, boolean longPress) {
        target = unquote(target);
        Node node = findOnFront(target);
        if (node == null) {
            return error("no view \"" + target + "\"");
        }
        step(() -> press(node, longPress));
        return true;
    }

    /** A text with spaces, given in double quotes, without them. */
    static String unquote(String text) {
        return text.replaceAll("^\"(.*)\"$", "$1");
    }

    /** Presses the view, or the nearest ancestor that takes the press, or else its list item. */
    private static void press(Node node, boolean longPress) {
        for (View view = node.view; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (longPress ? view.isLongClickable() : view.isClickable()) {
                if (longPress) {
                    view.performLongClick();
                } else {
                    view.performClick();
                }
                return;
            }
            if (view == node.item) {
                break;
            }
        }
        if (node.list == null) {
            if (longPress) {
                node.view.performLongClick();
            } else {
                node.view.performClick();
            }
        } else if (longPress) {
            node.item.performLongClick();
        } else if (node.list instanceof Gallery) {
            // A Gallery is tapped with touch events instead of performItemClick, so it selects the
            // row and slides it as it would under a finger.
            touch(node.list, node.item);
        } else {
            node.list.performItemClick(node.item, node.position, node.list.getAdapter().getItemId(node.position));
        }
    }

    /**
     * A finger's tap on the middle of a gallery's row, down and up, as the window hands it on. The gallery then
     * slides the row to its middle in frames that it posts at once, so the phone's clock moves on a frame each.
     */
    private static void touch(View gallery, View row) {
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, time, action,
                    row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
            gallery.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int frame = 0; frame < 200 && !looper.isIdle(); frame++) {
            // Each queued task runs after the clock moves on by 16 ms, one frame, for at most 200
            // frames, which is 3.2 s of phone time.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            looper.runOneTask();
        }
    }

    /** A finger's swipe over a list: the rows move by most of its height. */
    private boolean scroll(String arg) {
        String[] words = arg.split("\\s+");
        AbsListView list = null;
        for (Node node : nodes(frontWindow())) {
            if (list == null && node.view instanceof AbsListView && (words.length < 2 || words[1].equals(idName(node.view)))) {
                list = (AbsListView) node.view;
            }
        }
        if (list == null || !words[0].matches("up|down")) {
            return error(list == null ? "no list \"" + (words.length < 2 ? "" : words[1]) + "\" here" : "scroll takes up or down");
        }
        AbsListView scrolled = list;
        int by = list.getHeight() * 3 / 4 * (words[0].equals("up") ? -1 : 1);
        // The rows move through scrollListBy by three quarters of the list's height, with no
        // fling. For example, an 800 px list scrolls by 600 px.
        step(() -> scrolled.scrollListBy(by));
        return true;
    }

    private boolean type(String arg) {
        String[] words = arg.split("\\s+", 2);
        for (Node node : nodes(frontWindow())) {
            if (node.view instanceof EditText && words[0].equals(idName(node.view))) {
                // The text is set in one call rather than typed key by key, so key listeners see
                // no key events.
                step(() -> ((EditText) node.view).setText(words.length > 1 ? unquote(words[1]) : ""));
                return true;
            }
        }
        return error("no text field \"" + words[0] + "\"");
    }

    /** The back key, pressed and released on the window in front. */
    private void back() {
        List<Dialog> dialogs = openDialogs();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (!dialogs.isEmpty()) {
                dialogs.get(dialogs.size() - 1).dispatchKeyEvent(event);
            } else {
                top().activity.dispatchKeyEvent(event);
            }
        }
    }

    /** The options menu as the action bar and the menu key would show it, built afresh. */
    private Menu optionsMenu(Activity activity) {
        // The menu is built afresh through the activity's create and prepare callbacks on each
        // call; the PopupMenu only supplies an empty Menu for them to fill.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private boolean listMenu() {
        out.println("menu");
        printMenu(optionsMenu(top().activity), 1);
        return false;
    }

    private boolean selectMenu(String title) {
        title = unquote(title);
        Activity activity = top().activity;
        MenuItem item = findItem(optionsMenu(activity), title);
        if (item == null) {
            return error("no menu entry \"" + title + "\"");
        }
        step(() -> activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
        return true;
    }

    private MenuItem findItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && (title.equalsIgnoreCase(String.valueOf(item.getTitle()))
                    || title.equals(idName(app.getResources(), item.getItemId())))) {
                return item;
            }
            MenuItem inner = item.hasSubMenu() ? findItem(item.getSubMenu(), title) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean drawer(String title) {
        title = unquote(title);
        DrawerLayout layout = findView(top().activity.getWindow().getDecorView(), DrawerLayout.class);
        View drawer = null;
        for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
            if (((DrawerLayout.LayoutParams) layout.getChildAt(i).getLayoutParams()).gravity != Gravity.NO_GRAVITY) {
                drawer = layout.getChildAt(i);
            }
        }
        if (drawer == null) {
            return error("no navigation drawer here");
        }
        View drawerView = drawer;
        // The drawer is opened directly, not dragged in from the screen's edge.
        step(() -> layout.openDrawer(drawerView));
        Node node = find(nodes(drawerView), title);
        if (node == null) {
            error("no drawer entry \"" + title + "\"");
        } else {
            step(() -> press(node, false));
        }
        return true;
    }

    private boolean swipe(String arg) {
        ViewPager pager = findView(top().activity.getWindow().getDecorView(), ViewPager.class);
        if (pager == null) {
            return error("no pager here");
        }
        try {
            int page = Integer.parseInt(arg.trim());
            // The page is set by its number instead of by a drag gesture.
            step(() -> pager.setCurrentItem(page));
            return true;
        } catch (NumberFormatException e) {
            return error("swipe takes a page number");
        }
    }

    private boolean shot(String file) throws IOException {
        Bitmap bitmap = file.isEmpty() ? null : drawFrame();
        if (bitmap == null) {
            return error("shot takes a file name");
        }
        Canvas canvas = new Canvas(bitmap);
        for (Dialog dialog : openDialogs()) { // each dialog's window over the activity's, in the middle of the screen
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            // Each dialog is drawn centred, whatever gravity or position its window asks for. For
            // example, a 600x400 dialog on a 1080x1920 screen is placed at (240, 760).
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        return false;
    }

    // ---- messages

    private static String describe(Intent intent) {
        return (intent.getAction() == null ? "" : intent.getAction())
                + (intent.getData() == null ? "" : " " + intent.getData())
                + (intent.getComponent() == null ? "" : " " + intent.getComponent().getClassName());
    }

    boolean error(String message) {
        out.println("error: " + message);
        return false;
    }

    private void crash(Throwable t) {
        out.println("crash: " + t);
        // The loop stops at a cause that is its own cause, so a chain that refers back to itself
        // does not loop forever.
        for (Throwable cause = t.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
            out.println("  caused by: " + cause);
        }
        t.printStackTrace();
    }
}
