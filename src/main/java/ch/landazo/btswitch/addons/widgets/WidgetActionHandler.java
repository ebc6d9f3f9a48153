/*
 * Receives the broadcasts fired by widget buttons and turns them into gateway commands. Static
 * helpers build the action intents and wrap them in broadcast PendingIntents keyed by widget id.
 * onReceive loads the Widget named by EXTRA_WIDGET_ID and checks its gateway name, module and
 * scenario references. It then builds the command strings for the action, stores a new dim level
 * when that level changes, and hands the commands to AddonSendTask together with the gateway name.
 * Any failure is logged and rethrown, and the Realm opened for the call is closed in every case.
 */
package ch.landazo.btswitch.addons.widgets;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.addons.AddonSendTask;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.scenarios.Scenario;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.widgets.Widget;
import ch.landazo.btswitch.services.bt.Command;

import io.realm.Realm;

public class WidgetActionHandler extends BroadcastReceiver {
    public static final String TAG = "WidgetActionHandler";
    public static final String ACTION_SWITCH_ON = "ch.landazo.btswitch.widgets.ACTION_SWITCH_ON";
    public static final String ACTION_SWITCH_OFF = "ch.landazo.btswitch.widgets.ACTION_SWITCH_OFF";
    public static final String ACTION_DIM_UP = "ch.landazo.btswitch.widgets.ACTION_DIM_UP";
    public static final String ACTION_DIM_DOWN = "ch.landazo.btswitch.widgets.ACTION_DIM_DOWN";
    public static final String ACTION_RUN_SCENARIO = "ch.landazo.btswitch.widgets.ACTION_RUN_SCENARIO";
    /**
     * Extra that carries the widget id; onReceive falls back to -1 when it is absent.
     */
    public static final String EXTRA_WIDGET_ID = "EXTRA_WIDGET_ID";

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the widget
     * id in the extras always equals the request code.
     */
    public static PendingIntent pendingSwitchOnBroadcast(Context ctx, int widgetId) {
        return PendingIntent.getBroadcast(ctx, widgetId, switchOnIntent(widgetId), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Intent switchOnIntent(int widgetId) {
        Intent switchOnIntent = new Intent();
        switchOnIntent.setAction(ACTION_SWITCH_ON);
        switchOnIntent.putExtra(EXTRA_WIDGET_ID, widgetId);

        return switchOnIntent;
    }

    public static PendingIntent pendingSwitchOffBroadcast(Context ctx, int widgetId) {
        return PendingIntent.getBroadcast(ctx, widgetId, switchOffIntent(widgetId), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Intent switchOffIntent(int widgetId) {
        Intent switchOffIntent = new Intent();
        switchOffIntent.setAction(ACTION_SWITCH_OFF);
        switchOffIntent.putExtra(EXTRA_WIDGET_ID, widgetId);

        return switchOffIntent;
    }


    public static PendingIntent pendingDimUpBroadcast(Context ctx, int widgetId) {
        return PendingIntent.getBroadcast(ctx, widgetId, dimUpIntent(widgetId), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Intent dimUpIntent(int widgetId) {
        Intent dimUpIntent = new Intent();
        dimUpIntent.setAction(ACTION_DIM_UP);
        dimUpIntent.putExtra(EXTRA_WIDGET_ID, widgetId);

        return dimUpIntent;
    }

    public static PendingIntent pendingDimDownBroadcast(Context ctx, int widgetId) {
        return PendingIntent.getBroadcast(ctx, widgetId, dimDownIntent(widgetId), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Intent dimDownIntent(int widgetId) {
        Intent dimDownIntent = new Intent();
        dimDownIntent.setAction(ACTION_DIM_DOWN);
        dimDownIntent.putExtra(EXTRA_WIDGET_ID, widgetId);

        return dimDownIntent;
    }


    /**
     * The scenario action works only for a widget whose scenario id resolves to an existing
     * Scenario; onReceive throws otherwise.
     */
    public static PendingIntent pendingRunScenarioBroadcast(Context ctx, int widgetId) {
        return PendingIntent.getBroadcast(ctx, widgetId, runScenarioIntent(widgetId), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Intent runScenarioIntent(int widgetId) {
        Intent runScenarioIntent = new Intent();
        runScenarioIntent.setAction(ACTION_RUN_SCENARIO);
        runScenarioIntent.putExtra(EXTRA_WIDGET_ID, widgetId);

        return runScenarioIntent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String[] commands = null;

        Log.v(TAG, "Intent with action = " + action);

        int widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, -1);
        // The Realm is opened before the try, so the finally block that closes it covers every
        // later step, including thrown errors.
        Realm realm = Realm.getDefaultInstance();
        Settings settings = Settings.getInstance(realm);
        String preToastMessage = null;
        String postToastMessage = null;

        try {
            Widget widget = Widget.find(widgetId, realm);

            if (widget == null) {
                throw new RuntimeException("Widget id is invalid! how come? widgetId = " + widgetId);
            }

            String switchName = widget.getSwitchName();
            String moduleId = widget.getModuleId();
            String scenarioId = widget.getScenarioId();
            Module module = null;
            Scenario scenario = null;

            // A widget must name a gateway. Module and scenario ids are optional, but when set
            // they must resolve, so a deleted module or scenario stops the call here even if the
            // action would not use it.
            if (switchName == null || switchName.length() == 0) {
                throw new RuntimeException("Invalid switch name!");
            }

            if (moduleId != null && moduleId.length() > 0) {
                module = Module.getById(moduleId, realm);

                if (module == null) {
                    throw new RuntimeException("Module for id " + moduleId + " not found.");
                }
            }

            if (scenarioId != null && scenarioId.length() > 0) {
                scenario = Scenario.getById(scenarioId, realm);

                if (scenario == null) {
                    throw new RuntimeException("Scenario for id " + scenarioId + " not found.");
                }
            }

            // An action not listed here leaves commands null and ends in the "no commands!" log; a
            // null action throws inside the try and is rethrown.
            switch (action) {
                case ACTION_SWITCH_ON:
                    if (module == null) throw new RuntimeException("No module!");
                    commands = new String[]{
                            Command.commandOn(module, settings.getLearncodePassword())
                    };
                    break;

                case ACTION_SWITCH_OFF:
                    if (module == null) throw new RuntimeException("No module!");
                    commands = new String[]{
                            Command.commandOff(module, settings.getLearncodePassword())
                    };
                    break;

                case ACTION_DIM_UP:
                    if (module == null) throw new RuntimeException("No module!");

                    // The new level is sent and saved only when it differs from the old one. At a
                    // bound, for example a level of 1 on dim up, dimUpValue returns 1 again, so
                    // nothing is sent or written.
                    float oldDim = module.getDimLevel();
                    float newDim = dimUpValue(oldDim);

                    if (newDim != oldDim) {
                        commands = new String[]{
                                Command.commandDim(module, settings.getLearncodePassword(), newDim)
                        };
                        // The dim level is written to the module here, before the send task is
                        // even created, so the stored level moves even if the later send fails.
                        realm.beginTransaction();
                        module.setDimLevel(newDim);
                        realm.commitTransaction();
                    }
                    break;

                case ACTION_DIM_DOWN:
                    if (module == null) throw new RuntimeException("No module!");
                    oldDim = module.getDimLevel();
                    newDim = dimDownValue(oldDim);

                    if (newDim != oldDim) {
                        commands = new String[]{
                                Command.commandDim(module, settings.getLearncodePassword(), newDim)
                        };
                        realm.beginTransaction();
                        module.setDimLevel(newDim);
                        realm.commitTransaction();
                    }
                    break;

                case ACTION_RUN_SCENARIO:
                    if (scenario == null) throw new RuntimeException("No scenario!");

                    // A scenario with no actions sends nothing and shows no toasts; otherwise the
                    // start and end toast strings get the scenario name in place of ":scenario".
                    if (scenario.getActionCount() != 0) {
                        commands = Command.commandsFromScenario(scenario, settings.getLearncodePassword());

                        preToastMessage = context.getString(R.string.widget_scenario_start).replace(":scenario", scenario.getName());
                        postToastMessage = context.getString(R.string.widget_scenario_end).replace(":scenario", scenario.getName());
                    }
                    break;
            }

            // preToastMessage and postToastMessage stay null for every module action, so only
            // scenarios pass toast text to the send task.
            if (commands != null && commands.length > 0) {
                Log.v(TAG, "Sending commands");

                new AddonSendTask()
                        .context(context)
                        .switchName(switchName)
                        .commands(commands)
                        .preToast(preToastMessage)
                        .postToast(postToastMessage)
                        .execute();
            } else {
                Log.v(TAG, "no commands!");
            }

        } catch (Exception e) {
            // Rethrowing a caught Exception compiles without a throws clause because the try body
            // can only throw unchecked exceptions; after logging, the receiver fails with the
            // original error.
            Log.v(TAG, e.getLocalizedMessage());

            throw e;
        } finally {
            realm.close();
        }
    }

    /**
     * The step is one fifteenth of the range: for example, 0.9 becomes about 0.967, and a second
     * step gives about 1.033, which is capped to 1.
     */
    protected float dimUpValue(float oldValue) {
        // one of 15 dim steps, capped at 1
        float newValue = (float) (oldValue + 0.06666666666666667);
        newValue = (newValue < 1 ? newValue : 1);

        return newValue;
    }

    /**
     * For example, 0.1 drops to about 0.033, and the next step would give about -0.033, so it is
     * floored to 0; at 0 the result equals the input and no dim command is sent.
     */
    protected float dimDownValue(float oldValue) {
        // one of 15 dim steps, floored at 0
        float newValue = (float) (oldValue - 0.06666666666666667);
        newValue = (newValue > 0 ? newValue : 0);

        return newValue;
    }
}
