/*
 * Settings screen for placing a scenario widget. The user picks a target switch and a scenario,
 * and OK stores both in a Widget record keyed by the widget id. OK also broadcasts an update to
 * ScenarioWidgetProvider and returns RESULT_OK. RESULT_CANCELED is set first, so the host treats
 * any other exit as a cancelled placement. That includes the early exits for a pending migration,
 * Bluetooth off, no paired gateway and no scenarios. One Realm opened in onCreate is held until
 * onDestroy, and the picker dialogs report back through the listener callbacks.
 */
package ch.landazo.btswitch.addons.widgets;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.addons.SwitchSelectorFragment;
import ch.landazo.btswitch.controllers.pickers.ScenarioPickerFragment;
import ch.landazo.btswitch.models.SchemaModule;
import ch.landazo.btswitch.models.scenarios.Scenario;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.widgets.Widget;
import ch.landazo.btswitch.services.bt.BTGateway;
import ch.landazo.btswitch.views.Styler;

import io.realm.Realm;
import io.realm.exceptions.RealmMigrationNeededException;

public class ScenarioWidgetSettingsActivity extends FragmentActivity
        implements ScenarioPickerFragment.OnPickedScenarioListener, SwitchSelectorFragment.OnSelectedSwitchListener, ScenarioPickerFragment.OnDismissListener {

    public static final String TAG = "ScenarioWidgetSettings";
    /**
     * Opened in onCreate and closed in onDestroy. It stays null when opening fails on a pending
     * migration.
     */
    private Realm mRealm;
    /**
     * Device name of the gateway the widget will send to. Null or empty counts as unchosen and
     * blocks OK.
     */
    private String mSwitchName;
    private Scenario mScenario;
    private int mWidgetId;
    private ViewHolder mViewHolder;

    /**
     * Inner rather than static, so it can read mSwitchName. The scenario item and okButton are
     * looked up through the activity's findViewById, not through root.
     */
    class ViewHolder {
        View root;
        EditText targetDevice;
        ScenarioPickerFragment.ScenarioItemViewHolder scenario;
        Button okButton;

        ViewHolder(View view) {
            root = view;
            targetDevice = (EditText) root.findViewById(R.id.targetGateway);
            scenario = new ScenarioPickerFragment.ScenarioItemViewHolder(findViewById(R.id.scenario_picker_item));
            okButton = (Button) findViewById(R.id.action_ok);
        }

        void loadScenario(Scenario scenario) {
            this.scenario.loadScenario(scenario);
        }

        /**
         * Only null shows the gray placeholder; an empty name is written as empty black text.
         */
        public void updateSwitchName() {
            if (mSwitchName == null) {
                targetDevice.setText(R.string.widget_no_device_selected);
                targetDevice.setTextColor(Color.GRAY);
            } else {
                targetDevice.setText(mSwitchName);
                targetDevice.setTextColor(Color.BLACK);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_scenario_activity_settings);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Falls back to INVALID_APPWIDGET_ID when there are no extras or no id.
        mWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            mWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
        // Set before any early finish, so every exit except OK reports cancellation with the
        // widget id.
        setResult(RESULT_CANCELED, resultValue);

        Styler.initialize();
        SchemaModule.initalize(this);

        try {
            mRealm = Realm.getDefaultInstance();
        } catch (RealmMigrationNeededException e) {
            Toast.makeText(this, R.string.run_app_to_migrate_first, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The checks run in order: Bluetooth enabled, at least one paired gateway, at least one
        // scenario. The first failure shows a toast and finishes. When Bluetooth is off, the
        // system enable prompt is also started in a new task, but this activity still finishes.
        if (!BTGateway.getInstance().isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(enableBtIntent);
            Toast.makeText(this, R.string.widget_bluetooth_error_not_enabled, Toast.LENGTH_SHORT).show();
            finish();
        } else if (BTGateway.getInstance().getPairedGateways().size() == 0) {
            Toast.makeText(this, R.string.widget_error_no_paired_device, Toast.LENGTH_SHORT).show();
            finish();
        } else if (mRealm.where(Scenario.class).count() == 0) {
            Toast.makeText(this, R.string.widget_error_no_scenarios, Toast.LENGTH_LONG).show();
            finish();
        } else {
            mViewHolder = new ViewHolder(findViewById(android.R.id.content));
            mViewHolder.scenario.setOnSelectClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScenarioPicker();
                }
            });
            mViewHolder.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A switch name and a scenario are both required. A missing one only shows a
                    // toast, and the screen stays open.
                    if (null == mSwitchName || mSwitchName.equals("")) {
                        Toast.makeText(ScenarioWidgetSettingsActivity.this, R.string.widget_error_select_device, Toast.LENGTH_SHORT).show();
                    } else if (null == mScenario) {
                        Toast.makeText(ScenarioWidgetSettingsActivity.this, R.string.widget_error_select_scenario, Toast.LENGTH_SHORT).show();
                    } else {
                        mRealm.beginTransaction();
                        // Creating the record and setting both fields happen in one write
                        // transaction.
                        Widget widget = Widget.create(mWidgetId, mRealm);
                        widget.setSwitchName(mSwitchName);
                        widget.setScenarioId(mScenario.getId());
                        mRealm.commitTransaction();
                        Log.v(TAG, widget.toString());
                        // Redraws the new widget at once from the record just committed.
                        Intent updateIntent = ScenarioWidgetProvider.createUpdateBroadcast(ScenarioWidgetSettingsActivity.this, new int[]{mWidgetId});
                        sendBroadcast(updateIntent);
                        Intent resultValue = new Intent();
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
                        setResult(RESULT_OK, resultValue);
                        finish();
                    }
                }
            });
            mViewHolder.targetDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDevicePicker();
                }
            });

            if (savedInstanceState != null) {
                // After recreation the saved values replace the defaults. Missing keys read as
                // empty strings, which the fallback below treats as unset.
                String id = savedInstanceState.getString("scenarioId", "");
                mScenario = Scenario.getById(id, mRealm);
                mSwitchName = savedInstanceState.getString("switchName", "");
            }

            // With no name yet, a single paired gateway is chosen automatically. Otherwise the
            // last switch name from Settings is used, which may itself be null.
            if (mSwitchName == null || mSwitchName.equals("")) {
                if (BTGateway.getInstance().getPairedGateways().size() == 1) {
                    BTGateway.Gateway gateway = BTGateway.getInstance().getPairedGateways().get(0);
                    mSwitchName = gateway.getDevice().getName();
                } else {
                    Settings settings = Settings.getInstance(mRealm);
                    mSwitchName = settings.getLastSwitchName();
                }
            }

            mViewHolder.updateSwitchName();

            // On first launch without a scenario the picker opens at once. After recreation it is
            // not opened again, so no second picker appears over a restored one.
            if (mScenario != null) {
                mViewHolder.loadScenario(mScenario);
            } else if (savedInstanceState == null) {
                openScenarioPicker();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // switchName is always written, even when null. scenarioId is written only once a scenario
        // has been chosen.
        outState.putString("switchName", mSwitchName);
        if (mScenario != null) {
            outState.putString("scenarioId", mScenario.getId());
        }

        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onDestroy() {
        if (mRealm != null) {
            mRealm.close();
        }
        super.onDestroy();
    }

    /**
     * Any existing picker is removed in the same transaction before a new one is shown, so only
     * one ScenarioPickerFragment is on screen. addToBackStack lets Back dismiss it.
     */
    public void openScenarioPicker() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("ScenarioPickerFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment newFragment = ScenarioPickerFragment.newInstance();
        newFragment.show(ft, "ScenarioPickerFragment");
    }

    @Override
    public void onDismiss(ScenarioPickerFragment modulePickerFragment) {
        // Dismissing the picker before any scenario was chosen finishes the activity, leaving the
        // RESULT_CANCELED result in place.
        if (mScenario == null) {
            finish();
        }
    }

    /**
     * Uses the same remove-then-show pattern as the scenario picker, under the "SwitchSelector"
     * tag.
     */
    public void openDevicePicker() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("SwitchSelector");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment newFragment = SwitchSelectorFragment.newInstance();
        newFragment.show(ft, "SwitchSelector");
    }

    @Override
    public void onSelectedSwitch(BTGateway.Gateway gateway) {
        // The Bluetooth device name, not its address, becomes the stored switch name.
        mSwitchName = gateway.getDevice().getName();
        mViewHolder.updateSwitchName();
    }

    @Override
    public void onPickedScenario(ScenarioPickerFragment modulePickerFragment, Scenario scenario) {
        // A new pick replaces any earlier one. Nothing is written to Realm until OK is pressed.
        mScenario = scenario;
        mViewHolder.loadScenario(scenario);
    }

}
