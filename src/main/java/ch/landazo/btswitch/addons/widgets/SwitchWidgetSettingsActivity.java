/*
 * Configuration screen shown when a switch widget is placed: it lets the user pick a module and a
 * paired gateway, then saves them as a Widget record. onCreate sets a cancelled result first, then
 * checks in turn that Realm opens without a migration, Bluetooth is on, a gateway is paired and a
 * module exists; on the first failure it shows a toast and finishes. The picker dialogs report
 * back through onPickedModule and onSelectedSwitch, which set mModule and mSwitchName. The OK
 * button writes both into Realm, broadcasts an update to SwitchWidgetProvider and returns
 * RESULT_OK. Both selections survive recreation through the saved instance state.
 */
package ch.landazo.btswitch.addons.widgets;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import ch.landazo.btswitch.controllers.pickers.ModulePickerFragment;
import ch.landazo.btswitch.models.SchemaModule;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.models.widgets.Widget;
import ch.landazo.btswitch.services.bt.BTGateway;
import ch.landazo.btswitch.views.Styler;

import io.realm.Realm;
import io.realm.exceptions.RealmMigrationNeededException;

public class SwitchWidgetSettingsActivity extends FragmentActivity implements ModulePickerFragment.OnPickedModuleListener, ModulePickerFragment.OnDismissListener, SwitchSelectorFragment.OnSelectedSwitchListener {
    public static final String TAG = "SwitchWidgetSettings";

    /**
     * Opened in onCreate and closed in onDestroy; it stays null when a migration is needed, which
     * is why onDestroy checks it.
     */
    private Realm mRealm;
    private int mWidgetId;
    private ViewHolder mViewHolder;
    private Module mModule;
    /**
     * Name of the chosen gateway device; null or empty means no device is chosen, and OK refuses
     * to save until one is set.
     */
    private String mSwitchName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_switch_activity_settings);

        mWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // The cancelled result is set before any check, so every early finish and every back press
        // tells the host that the widget was not configured.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
        setResult(RESULT_CANCELED, resultValue);

        Styler.initialize();
        SchemaModule.initalize(SwitchWidgetSettingsActivity.this);

        // A pending schema migration cannot be handled here, so the screen closes and the toast
        // tells the user to open the app.
        try {
            mRealm = Realm.getDefaultInstance();
        } catch (RealmMigrationNeededException e) {
            Toast.makeText(this, R.string.run_app_to_migrate_first, Toast.LENGTH_SHORT).show();

            finish();

            return;
        }

        // The enable-Bluetooth request is started, but this activity finishes right away, so
        // configuration does not resume after Bluetooth comes on.
        if (!BTGateway.getInstance().isBluetoothEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            Toast.makeText(this, R.string.widget_bluetooth_error_not_enabled, Toast.LENGTH_SHORT).show();

            finish();

        } else if (BTGateway.getInstance().getPairedGateways().size() == 0) {
            Toast.makeText(this, R.string.widget_error_no_paired_device, Toast.LENGTH_SHORT).show();

            finish();

        } else if (mRealm.where(Module.class).count() == 0) {
            Toast.makeText(this, R.string.widget_error_no_modules, Toast.LENGTH_LONG).show();

            finish();
        } else {
            mViewHolder = new ViewHolder(findViewById(android.R.id.content));
            mViewHolder.moduleView.setOnSelectClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openModulePicker(null);
                }
            });
            mViewHolder.okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The gateway is checked before the module, so when neither is chosen only the
                    // device error is shown.
                    if (mSwitchName == null || mSwitchName.equals("")) {
                        Toast.makeText(SwitchWidgetSettingsActivity.this, R.string.widget_error_select_device, Toast.LENGTH_SHORT).show();

                    } else if (mModule == null) {
                        Toast.makeText(SwitchWidgetSettingsActivity.this, R.string.widget_error_select_module, Toast.LENGTH_SHORT).show();

                    } else {
                        // The Widget is created and filled inside a single transaction, and the
                        // update broadcast goes out only after the commit, once the record is
                        // stored.
                        mRealm.beginTransaction();

                        Widget widget = Widget.create(mWidgetId, mRealm);
                        widget.setModuleId(mModule.getId());
                        widget.setSwitchName(mSwitchName);

                        mRealm.commitTransaction();

                        Log.v(TAG, widget.toString());

                        Intent updateBroadcast = SwitchWidgetProvider.createUpdateBroadcast(SwitchWidgetSettingsActivity.this, new int[]{mWidgetId});
                        sendBroadcast(updateBroadcast);

                        Intent resultValue = new Intent();
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);

                        setResult(RESULT_OK, resultValue);
                        finish();
                    }
                }
            });

            mViewHolder.targetDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDevicePicker();
                }
            });

            // Only the module id is kept in the bundle, so the module is looked up again after
            // recreation; both keys default to empty strings.
            if (savedInstanceState != null) {
                String moduleId = savedInstanceState.getString("moduleId", "");
                this.mModule = Module.getById(moduleId, mRealm);
                mSwitchName = savedInstanceState.getString("switchName", "");
            }

            // load last gateway used

            if (mSwitchName == null || mSwitchName.equals("")) {
                // With exactly one paired gateway, its device name is used; with several, the name
                // last stored in Settings is offered instead. This runs only when no name was
                // restored.
                if (BTGateway.getInstance().getPairedGateways().size() == 1) {
                    BTGateway.Gateway gateway = BTGateway.getInstance().getPairedGateways().get(0);
                    mSwitchName = gateway.getDevice().getName();
                } else {
                    mSwitchName = Settings.getInstance(mRealm).getLastSwitchName();
                }
            }

            mViewHolder.updateSwitchName();

            // The module picker opens by itself only on a fresh start with no module; after
            // recreation, any dialog that was open is left to the fragment manager to restore.
            if (mModule != null) {
                mViewHolder.loadModule(mModule);
            } else if (savedInstanceState == null) {
                openModulePicker(null);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("switchName", mSwitchName);

        if (mModule != null) {
            outState.putString("moduleId", mModule.getId());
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
     * Any dialog already shown under the same tag is removed in the same transaction before the
     * new one is added, so repeated taps do not stack pickers; the back stack entry lets Back
     * close the dialog.
     */
    public void openDevicePicker() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("SwitchSelector");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        SwitchSelectorFragment fragment = SwitchSelectorFragment.newInstance();
        fragment.show(ft, "SwitchSelector");
    }

    @Override
    public void onSelectedSwitch(BTGateway.Gateway gateway) {
        mSwitchName = gateway.getDevice().getName();

        mViewHolder.updateSwitchName();
    }

    public void openModulePicker(String selectedModuleId) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("ModulePickerFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        ModulePickerFragment fragment = ModulePickerFragment.newInstance(selectedModuleId);
        fragment.show(ft, "ModulePickerFragment");
    }

    @Override
    public void onPickedModule(ModulePickerFragment fragment, Module module) {
        this.mModule = module;

        mViewHolder.loadModule(module);
    }

    /**
     * Dismissing the module picker with no module chosen closes the screen with the cancelled
     * result set in onCreate; once a module is set, a dismissal just returns to the form.
     */
    @Override
    public void onDismiss(ModulePickerFragment fragment) {
        if (mModule == null) {
            finish();
        }
    }

    class ViewHolder {
        View root;
        EditText targetDevice;
        ModulePickerFragment.ModuleItemViewHolder moduleView;
        Button okBtn;

        ViewHolder(View root) {
            this.root = root;

            targetDevice = (EditText) root.findViewById(R.id.targetGateway);
            moduleView = new ModulePickerFragment.ModuleItemViewHolder(SwitchWidgetSettingsActivity.this.findViewById(R.id.module_picker_item));
            okBtn = (Button) root.findViewById(R.id.action_ok);
        }

        void loadModule(Module module) {
            moduleView.loadModule(module);
        }

        /**
         * Only null shows the gray placeholder; any other value, including an empty string
         * restored from state, is shown as text in black.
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
}
