package ch.landazo.btswitch.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ch.landazo.wheelpicker.AbstractWheel;
import ch.landazo.wheelpicker.adapters.WheelViewAdapter;

/**
 * Stand-in for list gestures: row menus, wheels, seek bars, dragging rows, the system's image pick, played by the start console.
 * Commands: {@code wheel <id> <item text or index>} (also a gallery, by index), {@code seek <id or row text> <progress>},
 * {@code drag <row text> <to row text or position>}, {@code row <row text> <id or text>} (taps a view in that row),
 * {@code done <text field id>} (the keyboard's Done key), {@code pick <file.png>} (a missing file is made as a small PNG).
 * Texts with spaces go in double quotes.
 */
class Gestures implements ConsolePart {
    @Override
    public void print(StartConsole console) {
        View root = frontWindow(console);
        if (root == null) {
            return;
        }
        for (AbstractWheel wheel : views(root, AbstractWheel.class)) {
            int current = wheel.getCurrentItem();
            WheelViewAdapter adapter = adapter(wheel);
            console.out.println("wheel [" + idName(wheel) + "] \"" + (adapter == null ? "" : itemText(wheel, adapter, current))
                    + "\" (" + current + ")" + (wheel.isEnabled() ? "" : " (disabled)"));
        }
        for (SeekBar bar : views(root, SeekBar.class)) {
            View row = row(bar);
            console.out.println("seek bar [" + idName(bar) + "] " + bar.getProgress() + "/" + bar.getMax()
                    + (row == null ? "" : " in row #" + ((AbsListView) row.getParent()).getPositionForView(row)));
        }
    }

    @Override
    public Boolean command(StartConsole console, String name, String arg) throws Exception {
        List<String> words = words(arg);
        switch (name) {
            case "wheel":
                return words.size() < 2 ? console.error("wheel takes an id and an item") : wheel(console, words);
            case "seek":
                return words.size() < 2 ? console.error("seek takes a seek bar and a progress") : seek(console, words);
            case "drag":
                return words.size() != 2 ? console.error("drag takes a row and a target") : drag(console, words.get(0), words.get(1));
            case "row":
                return words.size() != 2 ? console.error("row takes a row and a view in it") : tapInRow(console, words.get(0), words.get(1));
            case "done":
                return words.size() != 1 ? console.error("done takes a text field") : done(console, words.get(0));
            case "pick":
                return words.size() != 1 ? console.error("pick takes an image file") : pick(console, words.get(0));
            default:
                return null;
        }
    }

    private boolean wheel(StartConsole console, List<String> words) {
        String item = String.join(" ", words.subList(1, words.size()));
        View view = byId(frontWindow(console), words.get(0));
        if (view instanceof AbsSpinner) {
            AbsSpinner gallery = (AbsSpinner) view;
            Integer index = number(item);
            if (index == null || index < 0 || index >= gallery.getCount()) {
                return console.error("no item " + item + " (0.." + (gallery.getCount() - 1) + ")");
            }
            console.step(() -> gallery.setSelection(index));
            return true;
        }
        if (!(view instanceof AbstractWheel)) {
            return console.error("no wheel \"" + words.get(0) + "\"");
        }
        AbstractWheel wheel = (AbstractWheel) view;
        if (!wheel.isEnabled()) {
            return console.error("the wheel is disabled");
        }
        WheelViewAdapter adapter = adapter(wheel);
        int found = -1;
        for (int i = 0; adapter != null && i < adapter.getItemsCount() && found < 0; i++) {
            if (item.equals(itemText(wheel, adapter, i))) {
                found = i;
            }
        }
        Integer index = found >= 0 ? Integer.valueOf(found) : number(item);
        if (adapter == null || index == null || index < 0 || index >= adapter.getItemsCount()) {
            return console.error("no item \"" + item + "\" on the wheel");
        }
        console.step(() -> wheel.setCurrentItem(index));
        return true;
    }

    /** Moves a seek bar as a finger does: touch, slide to the progress, release. */
    private boolean seek(StartConsole console, List<String> words) {
        Integer progress = number(words.get(words.size() - 1));
        String target = String.join(" ", words.subList(0, words.size() - 1));
        View root = frontWindow(console);
        View view = byId(root, target);
        if (!(view instanceof SeekBar)) {
            View row = row(console.find(target));
            List<SeekBar> bars = row == null ? new ArrayList<>() : views(row, SeekBar.class);
            view = bars.isEmpty() ? null : bars.get(0);
        }
        if (view == null) {
            return console.error("no seek bar \"" + target + "\"");
        }
        SeekBar bar = (SeekBar) view;
        if (progress == null || progress < 0 || progress > bar.getMax()) {
            return console.error("progress goes from 0 to " + bar.getMax());
        }
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        console.step(() -> {
            if (listener != null) {
                listener.onStartTrackingTouch(bar);
            }
            // setProgress reports the new value to onProgressChanged with fromUser false. A finger
            // on a real SeekBar reports it with fromUser true, so a listener that acts only on
            // user changes does nothing here.
            bar.setProgress(progress);
            if (listener != null) {
                listener.onStopTrackingTouch(bar);
            }
        });
        return true;
    }

    /** Drags a row to another row's place; the list hands the move to its drop listener on release. */
    private boolean drag(StartConsole console, String from, String to) {
        View row = row(console.find(from));
        if (row == null) {
            return console.error("no row \"" + from + "\"");
        }
        AbsListView list = (AbsListView) row.getParent();
        if (!(list instanceof DragSortListView)) {
            return console.error("this list does not drag");
        }
        int fromPosition = list.getPositionForView(row);
        Integer toPosition = number(to);
        if (toPosition == null) {
            View target = row(console.find(to));
            toPosition = target == null || target.getParent() != list ? null : list.getPositionForView(target);
        }
        if (toPosition == null || toPosition < 0 || toPosition >= list.getCount()) {
            return console.error("no place \"" + to + "\" in the list");
        }
        DragSortListView.DropListener listener = ReflectionHelpers.getField(list, "mDropListener");
        int position = toPosition;
        console.step(() -> {
            if (listener != null && position != fromPosition) {
                // Only the drop listener learns of the move. The list's own drag, with its
                // floating row and scrolling, is skipped.
                listener.drop(fromPosition, position);
            }
        });
        return true;
    }

    /** Taps a view (by id or text) inside the list row that shows the row text, e.g. the On button of one module. */
    private boolean tapInRow(StartConsole console, String rowText, String target) {
        View row = row(console.find(rowText));
        if (row == null) {
            return console.error("no row \"" + rowText + "\"");
        }
        View view = byId(row, target);
        for (TextView text : views(row, TextView.class)) {
            if (view == null && text.getText().toString().equals(target)) {
                view = text;
            }
        }
        if (view == null) {
            return console.error("no view \"" + target + "\" in that row");
        }
        View tapped = view;
        // performClick calls only the click listener and does not check whether the view is
        // enabled. A real tap comes as touch events, so an OnTouchListener is not called here, and
        // a disabled view is still clicked.
        console.step(tapped::performClick);
        return true;
    }

    /** Presses the keyboard's action key (Done) in a text field. */
    private boolean done(StartConsole console, String id) {
        View view = byId(frontWindow(console), id);
        if (!(view instanceof EditText)) {
            return console.error("no text field \"" + id + "\"");
        }
        console.step(() -> ((EditText) view).onEditorAction(EditorInfo.IME_ACTION_DONE));
        return true;
    }

    /** Answers the open image pick (ACTION_GET_CONTENT or ACTION_PICK) with the file, as the system's picker does. */
    private boolean pick(StartConsole console, String fileName) throws Exception {
        String action = console.outsideAction();
        if (!Intent.ACTION_GET_CONTENT.equals(action) && !Intent.ACTION_PICK.equals(action)) {
            return console.error("no image pick is open");
        }
        File file = new File(fileName).getAbsoluteFile();
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(0x33, 0x99, 0xcc));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            console.out.println("made " + fileName + " (64x48)");
        }
        // The answer carries a file: Uri built from a local path, where the system's pickers
        // usually hand back a content: Uri.
        console.step(() -> console.answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file))));
        return true;
    }

    // ---- helpers

    /** The window in front: the last open dialog of the top activity, or the top activity's. */
    private static View frontWindow(StartConsole console) {
        Activity top = console.topActivity();
        if (top == null) {
            return null;
        }
        View front = top.getWindow().getDecorView();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == top)) {
                front = dialog.getWindow().getDecorView();
            }
        }
        return front;
    }

    private static WheelViewAdapter adapter(AbstractWheel wheel) {
        return ReflectionHelpers.getField(wheel, "mViewAdapter");
    }

    private static String itemText(AbstractWheel wheel, WheelViewAdapter adapter, int index) {
        List<TextView> texts = views(adapter.getItem(index, null, wheel), TextView.class);
        return texts.isEmpty() ? "" : texts.get(0).getText().toString();
    }

    /** The list row that holds the view, or null. */
    private static View row(View view) {
        while (view != null && !(view.getParent() instanceof AbsListView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    private static View byId(View root, String name) {
        if (root == null) {
            return null;
        }
        if (name.equals(idName(root)) && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byId(((ViewGroup) root).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible views of a type in the tree, in tree order. */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() >>> 24 == 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Integer number(String text) {
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Words, or "texts in double quotes". */
    private static List<String> words(String arg) {
        List<String> words = new ArrayList<>();
        Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(arg);
        while (matcher.find()) {
            words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        return words;
    }
}
