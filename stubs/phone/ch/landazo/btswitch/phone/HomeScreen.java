package ch.landazo.btswitch.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the home screen (a launcher hosting app widgets), played by the start console through
 * Robolectric's app-widget shadows. It reads the app's widget providers from the manifest and their
 * {@code appwidget-provider} XML, places a widget as a launcher does (allocates an id, binds it to the
 * provider, which gets an update, then starts the configure activity with {@code APPWIDGET_CONFIGURE}
 * and keeps the widget only on {@code RESULT_OK}), shows the widget's views (its RemoteViews applied),
 * presses its buttons (the button's click fires its PendingIntent), resizes it (new size options, then
 * the options-changed broadcast the system sends) and removes it (the deleted broadcast).
 */
public class HomeScreen implements ConsolePart {
    private static final String USAGE = "widget [place <provider> | press <widget> <button> | resize <widget> <minWidth> [<maxWidth>] | remove <widget>]";

    private final List<AppWidgetProviderInfo> providers = new ArrayList<>();
    private final Map<Integer, AppWidgetProviderInfo> placed = new LinkedHashMap<>();
    private AppWidgetManager manager;
    /**
     * Ids are counted here from 1 rather than taken from AppWidgetManager.allocateAppWidgetId,
     * which a real launcher calls before it binds.
     */
    private int nextId = 1;
    private int configuringId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Activity configuring;

    @Override
    public void start(StartConsole console) throws Exception {
        manager = AppWidgetManager.getInstance(console.app);
        providers.addAll(install());
        console.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                Intent intent = activity.getIntent();
                if (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(intent.getAction())
                        && intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) == configuringId) {
                    configuring = activity;
                }
            }

            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Sets up the home screen for the running app (call in a test's {@code @Before}): its widget providers
     * become installed providers that a host may bind, read from the manifest and their XML; and, as the
     * system does, the widget broadcasts (update, options changed, deleted), which are always sent to one
     * provider by name, reach only that provider (Robolectric would also hand an update named for one
     * provider to every receiver whose filter has the action).
     */
    public static List<AppWidgetProviderInfo> install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        List<AppWidgetProviderInfo> installed = new ArrayList<>();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE), PackageManager.GET_META_DATA);
        for (ResolveInfo receiver : receivers) {
            Bundle meta = receiver.activityInfo.metaData;
            int xml = meta == null ? 0 : meta.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            if (xml != 0) {
                AppWidgetProviderInfo info = providerInfo(app.getResources(), xml);
                info.provider = new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name);
                info.label = String.valueOf(receiver.loadLabel(app.getPackageManager()));
                installed.add(info);
                shadowOf(manager).addInstalledProvider(info);
            }
        }
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof AppWidgetProvider) {
                wrapper.intentFilter = new IntentFilter();
            }
        }
        return installed;
    }

    /** Reads the attributes of an {@code appwidget-provider} XML resource that the system reads. */
    private static AppWidgetProviderInfo providerInfo(Resources resources, int xml) throws Exception {
        // Only these six attributes are read. Others that the system reads from the same XML, such
        // as minResizeHeight, updatePeriodMillis, previewImage and widgetCategory, keep their
        // default values in the returned info.
        int[] attrs = {android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout,
                android.R.attr.configure, android.R.attr.resizeMode, android.R.attr.minResizeWidth};
        int[] sorted = attrs.clone();
        Arrays.sort(sorted);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        try (XmlResourceParser parser = resources.getXml(xml)) {
            while (parser.next() != XmlPullParser.START_TAG) {
                // the root element
            }
            TypedArray values = resources.obtainAttributes(parser, sorted);
            info.minWidth = values.getDimensionPixelSize(Arrays.binarySearch(sorted, attrs[0]), 0);
            info.minHeight = values.getDimensionPixelSize(Arrays.binarySearch(sorted, attrs[1]), 0);
            info.initialLayout = values.getResourceId(Arrays.binarySearch(sorted, attrs[2]), 0);
            String configure = values.getString(Arrays.binarySearch(sorted, attrs[3]));
            info.resizeMode = values.getInt(Arrays.binarySearch(sorted, attrs[4]), 0);
            info.minResizeWidth = values.getDimensionPixelSize(Arrays.binarySearch(sorted, attrs[5]), 0);
            values.recycle();
            if (configure != null) {
                info.configure = new ComponentName(resources.getResourcePackageName(xml), configure);
            }
        }
        return info;
    }

    @Override
    public void print(StartConsole console) {
        if (configuring == null || !(configuring.isFinishing() || configuring.isDestroyed())) {
            return;
        }
        int id = configuringId;
        int result = shadowOf(configuring).getResultCode();
        configuring = null;
        configuringId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (result == Activity.RESULT_OK) {
            console.out.println("home: widget " + id + " placed");
            printWidget(console, id);
        } else {
            console.out.println("home: widget " + id + " not placed (the configure screen was cancelled)");
            console.step(() -> delete(console, id));
        }
    }

    @Override
    public Boolean command(StartConsole console, String name, String arg) {
        if (!name.equals("widget")) {
            return null;
        }
        String[] words = arg.isEmpty() ? new String[0] : arg.split("\\s+");
        if (words.length == 0) {
            printHome(console);
            return false;
        }
        switch (words[0]) {
            case "place":
                return words.length == 2 ? place(console, words[1]) : console.error(USAGE);
            case "press":
                return words.length == 3 ? press(console, words[1], words[2]) : console.error(USAGE);
            case "resize":
                return words.length == 3 || words.length == 4
                        ? resize(console, words[1], words[2], words.length == 4 ? words[3] : words[2]) : console.error(USAGE);
            case "remove":
                return words.length == 2 ? remove(console, words[1]) : console.error(USAGE);
            default:
                return console.error(USAGE);
        }
    }

    private boolean place(StartConsole console, String which) {
        if (configuring != null) {
            return console.error("widget " + configuringId + " is being configured: finish its screen first");
        }
        AppWidgetProviderInfo info = null;
        for (AppWidgetProviderInfo candidate : providers) {
            if (shortName(candidate).equals(which.toLowerCase()) || candidate.label.equalsIgnoreCase(which)) {
                info = candidate;
            }
        }
        if (info == null) {
            return console.error("no widget \"" + which + "\"; the app has: " + shortNames());
        }
        int id = nextId++;
        Bundle options = new Bundle();
        int width = dp(console, info.minWidth);
        int height = dp(console, info.minHeight);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        AppWidgetProviderInfo provider = info;
        console.out.println("home: places \"" + info.label + "\" as widget " + id);
        console.step(() -> {
            // When the first widget of a provider is bound, the real system also sends
            // ACTION_APPWIDGET_ENABLED before the update. No such broadcast is sent here.
            manager.bindAppWidgetIdIfAllowed(id, provider.provider, options);
            placed.put(id, provider);
            console.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(provider.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        });
        if (info.configure == null) {
            printWidget(console, id);
            return false;
        }
        configuringId = id;
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        console.step(() -> console.app.startActivity(configure));
        if (configuring == null) {
            console.out.println("home: widget " + id + " not placed (its configure screen did not open)");
            configuringId = AppWidgetManager.INVALID_APPWIDGET_ID;
            console.step(() -> delete(console, id));
        }
        return true;
    }

    private boolean press(StartConsole console, String widget, String button) {
        Integer id = widgetId(console, widget);
        if (id == null) {
            return false;
        }
        View root = shadowOf(manager).getViewFor(id);
        View view = root == null ? null : find(console, root, button);
        if (view == null || !shown(view, root)) {
            return console.error("widget " + id + " shows no button \"" + button + "\"");
        }
        console.step(view::performClick);
        return true;
    }

    private boolean resize(StartConsole console, String widget, String minWidth, String maxWidth) {
        Integer id = widgetId(console, widget);
        if (id == null) {
            return false;
        }
        Bundle options = manager.getAppWidgetOptions(id);
        try {
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, Integer.parseInt(minWidth));
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, Integer.parseInt(maxWidth));
        } catch (NumberFormatException e) {
            return console.error("resize takes widths in dp: " + USAGE);
        }
        console.step(() -> {
            manager.updateAppWidgetOptions(id, options);
            console.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                    .setComponent(placed.get(id).provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        });
        printWidget(console, id);
        return false;
    }

    private boolean remove(StartConsole console, String widget) {
        Integer id = widgetId(console, widget);
        if (id == null) {
            return false;
        }
        console.step(() -> delete(console, id));
        console.out.println("home: widget " + id + " removed");
        return false;
    }

    /** What the system sends when the launcher deletes a bound widget id. */
    private void delete(StartConsole console, int id) {
        // Unlike the system, only the deleted broadcast is sent. The id is not released with
        // deleteAppWidgetId, and ACTION_APPWIDGET_DISABLED does not follow when the provider's
        // last widget goes.
        AppWidgetProviderInfo info = placed.remove(id);
        console.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    private Integer widgetId(StartConsole console, String widget) {
        try {
            int id = Integer.parseInt(widget);
            if (placed.containsKey(id) && id != configuringId) {
                return id;
            }
        } catch (NumberFormatException e) {
            // not a number
        }
        console.error("no widget " + widget + " on the home screen");
        return null;
    }

    private void printHome(StartConsole console) {
        boolean any = false;
        for (int id : placed.keySet()) {
            if (id != configuringId) {
                printWidget(console, id);
                any = true;
            }
        }
        if (!any) {
            console.out.println("home: no widgets (place one with: widget place <" + shortNames() + ">)");
        }
    }

    private String shortNames() {
        StringBuilder names = new StringBuilder();
        for (AppWidgetProviderInfo info : providers) {
            names.append(names.length() == 0 ? "" : "|").append(shortName(info));
        }
        return names.toString();
    }

    /** The provider's class name without its package and "WidgetProvider", in lower case: "switch". */
    private static String shortName(AppWidgetProviderInfo info) {
        String name = info.provider.getClassName();
        return name.substring(name.lastIndexOf('.') + 1).replace("WidgetProvider", "").toLowerCase();
    }

    private void printWidget(StartConsole console, int id) {
        AppWidgetProviderInfo info = placed.get(id);
        Bundle options = manager.getAppWidgetOptions(id);
        console.out.println("home: widget " + id + " \"" + info.label + "\" "
                + options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) + "-"
                + options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) + "dp wide");
        View root = shadowOf(manager).getViewFor(id);
        if (root == null) {
            root = LayoutInflater.from(console.app).inflate(info.initialLayout, new FrameLayout(console.app), false);
            console.out.println("  (its initial layout: the app has not drawn it)");
        }
        printViews(console, root, 2);
    }

    private static void printViews(StartConsole console, View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? null : idName(console, view.getId());
        String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
        if (!text.isEmpty() || id != null && (view instanceof ImageView || view.isClickable())) {
            StringBuilder line = new StringBuilder("  ".repeat(depth));
            if (id != null) {
                line.append('[').append(id).append("] ");
            }
            line.append(view.getClass().getSimpleName());
            if (!text.isEmpty()) {
                line.append(" \"").append(text).append('"');
            }
            if (view.hasOnClickListeners()) {
                line.append(" (button)");
            }
            console.out.println(line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(console, ((ViewGroup) view).getChildAt(i), depth);
            }
        }
    }

    private static View find(StartConsole console, View view, String name) {
        if (view.getId() != View.NO_ID && name.equals(idName(console, view.getId()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(console, ((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shown(View view, View root) {
        for (View v = view; v != null; v = v == root ? null : (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    private static String idName(StartConsole console, int id) {
        try {
            return console.app.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static int dp(StartConsole console, int px) {
        return Math.round(px / console.app.getResources().getDisplayMetrics().density);
    }
}
