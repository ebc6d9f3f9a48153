/*
 * Hosts the timer list screen, whose custom action bar offers two actions: adding a timer and
 * uploading all timers over Bluetooth. Adding first checks that at least one module exists and
 * that the timer count is below Command.TIMER_MAX_COUNT. It then shows a module picker dialog, and
 * the picked module launches TimerDetailsActivity in add mode. Syncing reads every stored timer,
 * builds one set-timers command with the learn-code password, and sends it through a SendTask
 * whose callback reports success or the Bluetooth error. One Realm instance, opened in onCreate
 * and closed in onDestroy, serves all of these queries.
 */
package ch.landazo.btswitch.controllers.timers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.timer.Timer;
import ch.landazo.btswitch.services.bt.BTGateway;
import ch.landazo.btswitch.services.bt.Command;
import ch.landazo.btswitch.services.bt.SendTask;

import io.realm.Realm;

/**
 * The list fragment calls requireTimerSync after it deletes a timer, and the module picker calls
 * onPickedModule when the user chooses a module.
 */
public class TimerListActivity extends ActionBarActivity implements TimerListFragment.OnTimerListListener,
                                                                    ModulePickerFragment.OnPickedModuleListener {
    private     static final    String                  TAG         = "TimerListActivity";
    private                     TimerListFragment       mTimerListFragment;
    private                     Realm                   mRealm;
    private                     ActionBarViewHolder     mActionBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_list);
        mTimerListFragment = (TimerListFragment) getSupportFragmentManager().findFragmentByTag(TimerListFragment.TAG);
        // This instance is shared by addNewTimer and syncTimers and stays open until onDestroy, so
        // those methods must only run while the activity is alive.
        mRealm = Realm.getDefaultInstance();
        getSupportActionBar().setCustomView(R.layout.menu_timer_list);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The custom view is set before the holder is built because the holder looks up both
        // buttons inside getCustomView(); reversing the order would give it no buttons to bind.
        mActionBarView = new ActionBarViewHolder(getSupportActionBar().getCustomView());
    }

    @Override
    public void requireTimerSync() {
        // Forwards the fragment's request to AutoSyncTask, passing this activity as the context.
        AutoSyncTask.request(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the getDefaultInstance call in onCreate; mRealm must not be queried after
        // this point.
        mRealm.close();
    }

    public void addNewTimer() {
        // With no modules there is nothing to attach a timer to, so the user only sees an alert
        // and the picker never opens.
        if (mRealm.where(Module.class).count() == 0) { // No modules
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.alert_add_modules_first)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.show();
            return;
        }

        // The limit is inclusive: with a maximum of N, a stored count of N already blocks adding,
        // and the message is formatted with N.
        if (mRealm.where(Timer.class).count() >= Command.TIMER_MAX_COUNT) { // Too many timers
            String msg = String.format(getResources().getString(R.string.alert_too_many_timers), Command.TIMER_MAX_COUNT);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            AlertDialog dialog = builder.setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.show();
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Any picker still attached under the same tag is removed in the same transaction, so only
        // one dialog is ever shown, and the back stack entry lets Back dismiss it.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("ModulePickerFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        ModulePickerFragment.newInstance(null).show(ft, "ModulePickerFragment");
    }

    @Override
    public void onPickedModule(ModulePickerFragment modulePickerFragment, Module module) {
        // The picker is dismissed before the details screen starts, so it is gone when the user
        // returns.
        modulePickerFragment.dismiss();
        Intent intent = new Intent(this, TimerDetailsActivity.class);
        intent.putExtra(TimerDetailsActivity.EXTRA_ACTION, TimerDetailsActivity.ACTION_ADD);
        // The module id tells the add screen which module the new timer belongs to.
        intent.putExtra(TimerDetailsActivity.EXTRA_MODULE_ID, module.getId());
        startActivity(intent);
    }

    public void syncTimers() {
        Settings settings = Settings.getInstance(mRealm);

        // The timers are copied into an array because commandSetTimersNow takes an array and the
        // loop below also walks it.
        Timer[] timers = mRealm.allObjects(Timer.class).toArray(new Timer[0]);
        for (Timer timer : timers) {
            Module module = timer.getModule();
            // A single timer on a learn-code module with learn index "16" cancels the whole sync
            // with a long toast, before any command is built or sent.
            if(module.getCodeType() == Module.TYPE_LEARNCODE
                    && module.getLearnIndex().equals("16")) {
                Toast.makeText(this,
                        R.string.timer_has_16_module,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Every stored timer goes into this one command, together with the learn-code password
        // from Settings.
        String command = Command.commandSetTimersNow(settings.getLearncodePassword(), timers);
        SendTask sendTask = new SendTask()
                .setCommand(command)
                .setSendTaskInteractionHandler(new SendTask.SendTaskInteractionHandler() {
                    @Override
                    public void onProgress(SendTask sendTask, SendTask.Progress progress) {
                    }

                    @Override
                    public void onPreExecute(SendTask sendTask) { }

                    @Override
                    public void onFinish(SendTask sendTask, boolean success, BTGateway.BTGatewayException result) {

                        Activity activity = TimerListActivity.this;
                        if (success) {
                            // The callback opens its own Realm instance just to read the vibrate
                            // setting, and closes it straight after.
                            Realm realm = Realm.getDefaultInstance();
                            if (Settings.getInstance(realm).isVibrateOnSend()) {
                                Vibrator vibrate = (Vibrator) TimerListActivity.this.getApplicationContext()
                                        .getSystemService(Context.VIBRATOR_SERVICE);
                                // Vibrates for 250 milliseconds.
                                vibrate.vibrate(250);
                            }
                            realm.close();

                            if(activity != null) {
                                Toast.makeText(activity,
                                        R.string.timers_synchronized,
                                        Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            int resId;
                            // Each known Bluetooth exception type gets its own message; any other
                            // exception, or a null result, falls through to the generic
                            // unknown-error text.
                            if (result instanceof BTGateway.BluetoothNotEnabledException) {
                                resId = R.string.bluetooth_error_not_enabled;
                            } else if (result instanceof BTGateway.NoConnectionException) {
                                resId = R.string.bluetooth_error_no_connection;
                            } else if (result instanceof BTGateway.BTDeviceNotPairedException) {
                                resId = R.string.bluetooth_error_not_paired;
                            } else {
                                resId = R.string.error_message_unknown;
                            }
                            // The dialog is skipped when the activity is finishing, because a
                            // dialog cannot be shown on a window that is going away.
                            if(!activity.isFinishing()) {
                                android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(TimerListActivity.this)
                                        .setTitle(R.string.error_title)
                                        .setMessage(resId)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .create();
                                dialog.show();
                            }
                        }
                    }
                });
        sendTask.executeAfterValidation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActionBarView.update();
    }

    /**
     * Binds the two buttons of the custom action bar view to syncTimers and addNewTimer.
     */
    private class ActionBarViewHolder {
        View root;
        Button btnUploadTimers;
        Button btnAddNewTimer;

        ActionBarViewHolder(View root) {
            this.root = root;
            btnUploadTimers = (Button) root.findViewById(R.id.action_sync_timers);
            btnAddNewTimer = (Button) root.findViewById(R.id.action_add_timer);

            btnUploadTimers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "pressedSyncTimers");
                    syncTimers();
                }
            });
            btnAddNewTimer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addNewTimer();
                }
            });
        }

        public void update() {
        }

    }
}
