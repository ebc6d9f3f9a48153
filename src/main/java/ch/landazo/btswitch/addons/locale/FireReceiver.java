/*
 * Turns a plug-in fire broadcast into switch commands. The bundle extra is parsed into a
 * LocaleConfig, and the module and scenario it names are looked up in the default Realm. The
 * action then picks which Command strings to build. A first switch checks that the needed target
 * still exists, and a second builds the commands. Any non-empty command list goes to AddonSendTask
 * with the configured switch name. The Realm opened before the try is closed in its finally block.
 */
package ch.landazo.btswitch.addons.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.addons.AddonSendTask;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.scenarios.Scenario;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.services.bt.Command;

import io.realm.Realm;

public class FireReceiver extends BroadcastReceiver {

    public static final String TAG = "FireReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the extra is missing, bundle is null and fromBundle throws on its first getString,
        // before any Realm is opened.
        Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        LocaleConfig config = LocaleConfig.fromBundle(bundle);
        Realm realm = Realm.getDefaultInstance();
        Settings settings = Settings.getInstance(realm);
        // Both lookups run whatever the action is, and each returns null without a query when its
        // id was never stored.
        Module module = config.getModuleFromRealm(realm);
        Scenario scenario = config.getScenarioFromRealm(realm);
        Log.v(TAG, "received action = " + intent.getAction());
        try {
            // This switch only validates. On, off and dim need a module, and running a scenario
            // needs a scenario. A missing target shows a toast and throws, and the catch below
            // turns that into a logged abort. An unknown action, including "none", throws
            // RuntimeException, which is caught the same way. A null action makes the string
            // switch itself throw NullPointerException, which is also caught.
            switch (config.getAction()) {
                case LocaleConfig.ACTION_SWITCH_ON:
                case LocaleConfig.ACTION_SWITCH_OFF:
                case LocaleConfig.ACTION_DIM:
                    if (null == module) {
                        Toast.makeText(context, R.string.locale_fire_error_invalid_module, Toast.LENGTH_SHORT).show();
                        throw new Exception("Module deleted!");
                    }
                    break;
                case LocaleConfig.ACTION_RUN_SCENARIO:
                    if (null == scenario) {
                        Toast.makeText(context, R.string.locale_fire_error_invalid_scenario, Toast.LENGTH_SHORT).show();
                        throw new Exception("Scenario deleted!");
                    }
                    break;
                default:
                    throw new RuntimeException("Invalid locale action");
            }

            String[] commands = null;
            String preToast = null;
            String postToast = null;

            // Validation above guarantees that module or scenario is non-null in the matching
            // branch, and every other action has already thrown, so no default branch is needed.
            switch (config.getAction()) {
                case (LocaleConfig.ACTION_SWITCH_ON):
                    commands = new String[]{Command.commandOn(module, settings.getLearncodePassword())};
                    break;
                case (LocaleConfig.ACTION_SWITCH_OFF):
                    commands = new String[]{Command.commandOff(module, settings.getLearncodePassword())};
                    break;
                case (LocaleConfig.ACTION_DIM):
                    // The dim level is both sent and written to the module inside a write
                    // transaction, so the stored module matches the level just sent.
                    float dimLevel = config.getDimLevel();
                    commands = new String[]{Command.commandDim(module, settings.getLearncodePassword(), dimLevel)};
                    realm.beginTransaction();
                    module.setDimLevel(config.getDimLevel());
                    realm.commitTransaction();
                    break;
                case (LocaleConfig.ACTION_RUN_SCENARIO):
                    // A scenario with zero actions leaves commands null, which ends in the "no
                    // commands!" log instead of a send. The toasts replace the ":scenario"
                    // placeholder with the name: a text "Started :scenario" with name "Night"
                    // becomes "Started Night".
                    if (scenario.getActionCount() != 0) {
                        commands = Command.commandsFromScenario(scenario, settings.getLearncodePassword());
                        preToast = context.getString(R.string.locale_scenario_start).replace(":scenario", scenario.getName());
                        postToast = context.getString(R.string.locale_scenario_end).replace(":scenario", scenario.getName());
                    }
                    break;
            }

            if (null != commands && commands.length > 0) {
                // For single-module actions preToast and postToast are still null when passed
                // here.
                new AddonSendTask().context(context).switchName(config.getSwitchName()).commands(commands).preToast(preToast).postToast(postToast).execute();
            } else {
                Log.v(TAG, "no commands!");
            }
        } catch (Exception e) {
            // abort operation
            Log.v(TAG, "Fire aborted: " + e.getMessage());
        }
        finally {
            realm.close();
        }
    }
}
