/*
 * Plays the plug-in host from console commands: `locale edit` opens the app's edit activity,
 * print() picks up what the finished editor returned and saves it, and `locale fire` broadcasts a
 * saved bundle to the app's receiver. Settings are numbered from 1 in the order they were first
 * saved.
 */
package ch.landazo.btswitch.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Stand-in for the Locale/Tasker host app, played by the start console. It keeps the plug-in settings
 * it was given: it opens the plug-in's edit screen (the activity for {@code EDIT_SETTING}) for a new
 * setting or with a saved one's bundle and blurb, keeps the bundle and blurb the screen returns with
 * {@code RESULT_OK}, and fires a saved setting by sending {@code FIRE_SETTING} with its bundle to the
 * plug-in's receiver, as the host does when the setting's condition is met.
 */
class LocaleHost implements ConsolePart {
    static final String ACTION_EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    static final String ACTION_FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    private static final String USAGE = "locale [edit [<setting>] | fire <setting>]";

    /** A saved setting: what the edit screen returned. */
    private static class Setting {
        Bundle bundle;
        String blurb;
    }

    /**
     * Settings live only in this list for one console session and nothing is written to storage,
     * unlike the host app, which keeps its settings across runs.
     */
    private final List<Setting> settings = new ArrayList<>();
    private boolean editing;
    private int editedIndex;
    private Activity editor;

    @Override
    public void start(StartConsole console) {
        console.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                if (editing && editor == null && ACTION_EDIT_SETTING.equals(activity.getIntent().getAction())) {
                    editor = activity;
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

    @Override
    public void print(StartConsole console) {
        if (editor == null || !(editor.isFinishing() || editor.isDestroyed())) {
            return;
        }
        int result = shadowOf(editor).getResultCode();
        Intent data = shadowOf(editor).getResultIntent();
        editor = null;
        editing = false;
        if (result != Activity.RESULT_OK || data == null || data.getBundleExtra(EXTRA_BUNDLE) == null) {
            console.out.println("locale: the edit was cancelled, nothing saved");
            return;
        }
        Setting setting = new Setting();
        setting.bundle = data.getBundleExtra(EXTRA_BUNDLE);
        setting.blurb = data.getStringExtra(EXTRA_BLURB);
        if (editedIndex < settings.size()) {
            settings.set(editedIndex, setting);
        } else {
            settings.add(setting);
        }
        console.out.println("locale: saved setting " + (editedIndex + 1) + " " + describe(setting));
    }

    @Override
    public Boolean command(StartConsole console, String name, String arg) {
        if (!name.equals("locale")) {
            return null;
        }
        String[] words = arg.isEmpty() ? new String[0] : arg.split("\\s+");
        if (words.length == 0) {
            for (int i = 0; i < settings.size(); i++) {
                console.out.println("locale: setting " + (i + 1) + " " + describe(settings.get(i)));
            }
            if (settings.isEmpty()) {
                console.out.println("locale: no settings (make one with: locale edit)");
            }
            return false;
        }
        if (words[0].equals("edit") && words.length <= 2) {
            return edit(console, words.length == 2 ? words[1] : null);
        }
        if (words[0].equals("fire") && words.length == 2) {
            return fire(console, words[1]);
        }
        return console.error(USAGE);
    }

    private boolean edit(StartConsole console, String which) {
        if (editing) {
            return console.error("a setting is being edited: finish its screen first");
        }
        Setting saved = null;
        if (which != null) {
            saved = setting(console, which);
            if (saved == null) {
                return false;
            }
        }
        ComponentName plugin = component(console, console.app.getPackageManager().queryIntentActivities(
                new Intent(ACTION_EDIT_SETTING), 0));
        if (plugin == null) {
            return console.error("the app has no activity for " + ACTION_EDIT_SETTING);
        }
        // The editor is started with startActivity in a new task, not for a result, and its result
        // code and data are read from the Robolectric shadow once it finishes (see print); the
        // real host instead starts the edit activity for a result and gets the answer through
        // onActivityResult.
        Intent intent = new Intent(ACTION_EDIT_SETTING).setComponent(plugin).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (saved != null) {
            intent.putExtra(EXTRA_BUNDLE, new Bundle(saved.bundle)).putExtra(EXTRA_BLURB, saved.blurb);
        }
        editing = true;
        editedIndex = saved == null ? settings.size() : settings.indexOf(saved);
        console.step(() -> console.app.startActivity(intent));
        if (editor == null) {
            editing = false;
            console.out.println("locale: the edit screen did not open");
        }
        return true;
    }

    private boolean fire(StartConsole console, String which) {
        Setting setting = setting(console, which);
        if (setting == null) {
            return false;
        }
        ComponentName receiver = component(console, console.app.getPackageManager().queryBroadcastReceivers(
                new Intent(ACTION_FIRE_SETTING), 0));
        if (receiver == null) {
            return console.error("the app has no receiver for " + ACTION_FIRE_SETTING);
        }
        console.out.println("locale: fires setting " + which);
        console.step(() -> console.app.sendBroadcast(new Intent(ACTION_FIRE_SETTING)
                .setComponent(receiver)
                .putExtra(EXTRA_BUNDLE, new Bundle(setting.bundle))));
        return true;
    }

    private Setting setting(StartConsole console, String which) {
        try {
            return settings.get(Integer.parseInt(which) - 1);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            console.error("no setting " + which + " (the host has " + settings.size() + ")");
            return null;
        }
    }

    private static ComponentName component(StartConsole console, List<ResolveInfo> found) {
        for (ResolveInfo info : found) {
            if (info.activityInfo.packageName.equals(console.app.getPackageName())) {
                return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        return null;
    }

    private static String describe(Setting setting) {
        StringBuilder text = new StringBuilder("\"").append(setting.blurb).append("\" {");
        for (String key : new TreeSet<>(setting.bundle.keySet())) {
            text.append(text.charAt(text.length() - 1) == '{' ? "" : ", ").append(key).append('=').append(setting.bundle.get(key));
        }
        return text.append('}').toString();
    }
}
