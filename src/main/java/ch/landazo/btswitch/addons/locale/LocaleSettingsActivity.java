/*
 * Runs a settings screen where the user builds one automation action and returns it to the calling
 * app as a result intent. onCreate first checks that Bluetooth is on, that a gateway is paired and
 * that modules exist, and finishes early if any check fails. It then loads the config from saved
 * state or the incoming bundle and clears references to modules or scenarios that no longer exist.
 * One LocaleConfig instance is shared by the activity, both pager fragments and ModuleViewHolder,
 * so button, seek bar and picker callbacks all write into the object that setLocaleResult later
 * packs into the result. Tab 0 edits a module action (on, off, dim) and tab 1 a scenario run;
 * switching tabs rewrites the action.
 */
package ch.landazo.btswitch.addons.locale;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.addons.SwitchSelectorFragment;
import ch.landazo.btswitch.controllers.pickers.ModulePickerFragment;
import ch.landazo.btswitch.controllers.pickers.ScenarioPickerFragment;
import ch.landazo.btswitch.models.SchemaModule;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.scenarios.Scenario;
import ch.landazo.btswitch.models.settings.Settings;
import ch.landazo.btswitch.services.bt.BTGateway;
import ch.landazo.btswitch.views.Styler;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import io.realm.Realm;
import io.realm.exceptions.RealmMigrationNeededException;

/**
 * Implements the picker and selector callbacks so the dialogs it opens report choices back here,
 * where they update the shared config and refresh the views.
 */
public class LocaleSettingsActivity extends AppCompatActivity implements ModulePickerFragment.OnPickedModuleListener, ScenarioPickerFragment.OnPickedScenarioListener, SwitchSelectorFragment.OnSelectedSwitchListener {

    /**
     * The single config edited by the whole screen. The fragments and ModuleViewHolder keep this
     * same reference, so their edits are the ones written into the result. It stays null when
     * onCreate finishes before the checks pass.
     */
    private LocaleConfig mLocaleConfig = null;

    /**
     * Built only after every prerequisite check in onCreate passes, and after mLocaleConfig is
     * final, because its constructor hands that config to the fragments.
     */
    private ViewHolder mViewHolder;

    public static final String BUNDLE_CONFIG_KEY = "LocaleConfig";
    public static final String TAG = "LocaleSettingsActivity";

    /**
     * Opened in onCreate and closed in onDestroy. It stays null when opening fails with a
     * migration error, which is why onDestroy tests it.
     */
    private Realm mRealm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locale_activity_settings);

        // Set result to "canceled" by default.
        Intent resultValue = new Intent();
        // Starting from a canceled result means that any early finish or back press returns
        // nothing usable. Only a successful setLocaleResult replaces it with RESULT_OK.
        setResult(RESULT_CANCELED, resultValue);

        Styler.initialize();
        SchemaModule.initalize(this);

        // If the stored schema needs a migration, this screen cannot open the database. It asks
        // the user to run the main app first and exits before any view is built.
        try {
            mRealm = Realm.getDefaultInstance();
        } catch (RealmMigrationNeededException e) {
            Toast.makeText(this, R.string.run_app_to_migrate_first, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The prerequisites are checked in this order: Bluetooth enabled, at least one paired
        // gateway, at least one stored module. The first failure shows a message and finishes
        // without building the UI.
        if (!BTGateway.getInstance().isBluetoothEnabled()) {
            // Displays the bluetooth alert dialog
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The system enable request is started, but this activity finishes right away. The
            // user has to reopen the settings once Bluetooth is on.
            this.startActivity(enableBtIntent);
            Toast.makeText(LocaleSettingsActivity.this, R.string.widget_bluetooth_error_not_enabled, Toast.LENGTH_SHORT).show();
            finish();
        } else if (BTGateway.getInstance().getPairedGateways().size() == 0) {
            Toast.makeText(LocaleSettingsActivity.this, R.string.widget_error_no_paired_device, Toast.LENGTH_SHORT).show();
            finish();
        } else if (mRealm.where(Module.class).count() == 0) {
            Toast.makeText(LocaleSettingsActivity.this, R.string.locale_error_no_modules, Toast.LENGTH_LONG).show();
            finish();
        } else {
            String moduleSelectionFragmentTag = null;
            String scenarioSelectionFragmentTag = null;
            // After recreation, saved state takes precedence over the incoming intent. The saved
            // fragment tags let the existing pager fragments be found again instead of creating
            // duplicates.
            if (savedInstanceState != null) {
                mLocaleConfig = (LocaleConfig) savedInstanceState.getSerializable("LocaleConfig");
                moduleSelectionFragmentTag = savedInstanceState.getString("moduleSelectionFragmentTag");
                scenarioSelectionFragmentTag = savedInstanceState.getString("scenarioSelectionFragmentTag");
            } else {
                // On a first launch, an existing configuration arrives in this bundle extra when
                // the caller edits a saved action. With no bundle, a fresh config is created
                // below.
                Bundle bundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
                if (bundle != null) {
                    mLocaleConfig = LocaleConfig.fromBundle(bundle);
                }
            }

            if (mLocaleConfig == null) {
                // Initialize a new LocaleConfig
                mLocaleConfig = new LocaleConfig();
            } else {
                // Stored ids may name modules or scenarios deleted since the config was saved.
                // Each missing one is cleared, and an action that needed it falls back to "none"
                // with a notice. Example: action "dim" with a deleted module ends as moduleId null
                // and action "none".
                Module module = mLocaleConfig.getModuleFromRealm(mRealm);
                if (module == null) {
                    mLocaleConfig.setModuleId(null);
                    // There is no default case, so "runScenario" and "none" pass through here
                    // unchanged; only module-based actions are reset.
                    switch (mLocaleConfig.getAction()) {
                        case "switchOn":
                        case "switchOff":
                        case "dim":
                            Toast.makeText(LocaleSettingsActivity.this, R.string.locale_notice_module_invalid, Toast.LENGTH_SHORT).show();
                            mLocaleConfig.setAction("none");
                    }
                }
                Scenario scenario = mLocaleConfig.getScenarioFromRealm(mRealm);
                if (scenario == null) {
                    mLocaleConfig.setScenarioId(null);
                    // The same reset as for modules, but only the "runScenario" action depends on
                    // the scenario.
                    if (mLocaleConfig.getAction().equals("runScenario")) {
                        Toast.makeText(LocaleSettingsActivity.this, R.string.locale_notice_scenario_invalid, Toast.LENGTH_SHORT).show();
                        mLocaleConfig.setAction("none");
                    }
                }
            }
            Log.v(TAG, mLocaleConfig.toString());

            mViewHolder = new ViewHolder(
                    findViewById(android.R.id.content),
                    moduleSelectionFragmentTag,
                    scenarioSelectionFragmentTag
            );

            mViewHolder.targetDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDevicePicker();
                }
            });

            // The visible tab decides which kind of action is saved. Selecting tab 0 restores the
            // module action or opens the module picker; selecting tab 1 forces "runScenario".
            mViewHolder.pagerTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    switch (position) {
                        case 0:
                            if (mLocaleConfig.getModuleId() == null) {
                                // With no module chosen there is nothing to act on, so the picker
                                // opens and the action is cleared until a module and a button are
                                // chosen.
                                mViewHolder.moduleSelectionFragment.openModulePicker();
                                mLocaleConfig.setAction("none");
                                Log.v(TAG, "Action reset to NONE");
                            } else {
                                // The holder keeps the last action it displayed. Returning from
                                // the scenario tab therefore restores, for example, "switchOff"
                                // instead of leaving "runScenario" in the config.
                                mLocaleConfig.setAction(mViewHolder.moduleSelectionFragment.viewHolder.getAction());
                                Log.v(TAG, "Action set to " + mLocaleConfig.getAction());
                            }
                            break;
                        case 1:
                            // The action is set even when no scenario is chosen yet.
                            // setLocaleResult later rejects a missing scenario.
                            mLocaleConfig.setAction("runScenario");
                            if (mLocaleConfig.getScenarioId() == null) {
                                mViewHolder.scenarioSelectionFragment.openScenarioPicker();
                            }
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            mViewHolder.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The screen closes only when the result was accepted. On failure
                    // setLocaleResult has already shown a toast, and the user stays to correct it.
                    if (setLocaleResult()) {
                        finish();
                    }
                }
            });

            // Default target when none is saved. With exactly one paired gateway, its device name
            // is used; with several, the last switch name kept in Settings is used. The earlier
            // check guarantees at least one is paired.
            if (mLocaleConfig.getSwitchName() == null || mLocaleConfig.getSwitchName().length() == 0) {
                if (BTGateway.getInstance().getPairedGateways().size() == 1) {
                    BTGateway.Gateway gateway = BTGateway.getInstance().getPairedGateways().get(0);
                    mLocaleConfig.setSwitchName(gateway.getDevice().getName());
                } else {
                    mLocaleConfig.setSwitchName(Settings.getInstance(mRealm).getLastSwitchName());
                }
            }
            mViewHolder.updateSwitchName();

            // Shows the tab matching the restored action. For "none" the pager stays on its
            // initial page.
            switch (mLocaleConfig.getAction()) {
                case "switchOn":
                case "switchOff":
                case "dim":
                    mViewHolder.pager.setCurrentItem(0);
                    break;
                case "runScenario":
                    mViewHolder.pager.setCurrentItem(1);
                    break;
            }
        }
    }

    /**
     * Stores the config and the current tags of both pager fragments, so that onCreate can restore
     * the config and reattach the same fragment instances.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("LocaleConfig", mLocaleConfig);
        savedInstanceState.putString("moduleSelectionFragmentTag", mViewHolder.moduleSelectionFragment.getTag());
        savedInstanceState.putString("scenarioSelectionFragmentTag", mViewHolder.scenarioSelectionFragment.getTag());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // mRealm is null when onCreate stopped at the migration error.
        if (mRealm != null) {
            mRealm.close();
        }
        super.onDestroy();
    }

    /**
     * Validates in order: a switch name is set, an action other than null or "none" is chosen, and
     * the module or scenario the action needs still exists. Each failure shows a toast and returns
     * false. On success it sets RESULT_OK with the config bundle and a text blurb, then returns
     * true.
     */
    public boolean setLocaleResult() {
        boolean success = false;
        if (mLocaleConfig.getSwitchName() == null || mLocaleConfig.getSwitchName().length() == 0) {
            Toast.makeText(LocaleSettingsActivity.this, R.string.widget_error_select_device, Toast.LENGTH_SHORT).show();
        } else if (mLocaleConfig.getAction() == null || mLocaleConfig.getAction().equals("none")) {
            Toast.makeText(LocaleSettingsActivity.this, R.string.locale_error_no_action, Toast.LENGTH_SHORT).show();
        } else {
            Module module = null;
            Scenario scenario = null;
            switch (mLocaleConfig.getAction()) {
                case "switchOn":
                case "switchOff":
                case "dim":
                    module = mLocaleConfig.getModuleFromRealm(mRealm);
                    if (module == null) {
                        Toast.makeText(LocaleSettingsActivity.this, R.string.locale_error_missing_module, Toast.LENGTH_SHORT).show();
                        return success;
                    }
                    break;
                case "runScenario":
                    scenario = mLocaleConfig.getScenarioFromRealm(mRealm);
                    if (scenario == null) {
                        Toast.makeText(LocaleSettingsActivity.this, R.string.locale_error_missing_scenario, Toast.LENGTH_SHORT).show();
                        return success;
                    }
                    break;
            }
            // The bundle extra carries the config itself. The blurb extra carries a readable
            // summary built from a string resource whose placeholders are filled below.
            Intent resultValue = new Intent();
            resultValue.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", mLocaleConfig.toBundle());
            String blurb = null;
            switch (mLocaleConfig.getAction()) {
                case "switchOn":
                    blurb = getString(R.string.locale_blurb_switch_on);
                    break;
                case "switchOff":
                    blurb = getString(R.string.locale_blurb_switch_off);
                    break;
                case "dim":
                    blurb = getString(R.string.locale_blurb_dim);
                    // The seek bar fraction is scaled into the displayed number as round(dimLevel
                    // × 94) + 6. Examples: 0.5 gives 47 + 6 = 53, 0 gives 6, and 1 gives 100.
                    blurb = blurb.replace(
                            ":dimLevel",
                            String.valueOf(
                                    Math.round(
                                            mLocaleConfig.getDimLevel() * 94
                                    ) + 6
                            )
                    );
                    break;
                case "runScenario":
                    blurb = getString(R.string.locale_blurb_run_scenario);
                    // The scenario was looked up and found non-null above, so this second lookup
                    // returns an existing scenario.
                    blurb = blurb.replace(":scenario", mLocaleConfig.getScenarioFromRealm(mRealm).getName());
                    break;
            }
            // The module placeholders are filled whenever the config still names an existing
            // module. For a blurb without ":module" or ":code", replace leaves the text unchanged.
            module = mLocaleConfig.getModuleFromRealm(mRealm);
            if (module != null) {
                blurb = blurb.replace(":module", module.getLabel());
                blurb = blurb.replace(":code", Module.getCodeString(module));
            }
            resultValue.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
            setResult(Activity.RESULT_OK, resultValue);
            success = true;
            Log.v(TAG, mLocaleConfig.toString());
        }
        return success;
    }

    /**
     * Removes any earlier selector dialog with the same tag in the same transaction before showing
     * a new one, so only one instance exists. Adding the transaction to the back stack lets back
     * dismiss it.
     */
    public void openDevicePicker() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("SwitchSelector");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment = SwitchSelectorFragment.newInstance();
        newFragment.show(ft, "SwitchSelector");
    }

    @Override
    public void onSelectedSwitch(BTGateway.Gateway gateway) {
        mLocaleConfig.setSwitchName(gateway.getDevice().getName());
        mViewHolder.updateSwitchName();
    }

    @Override
    public void onPickedModule(ModulePickerFragment modulePickerFragment, Module module) {
        if (!module.getId().equals(mLocaleConfig.getModuleId())) {
            mLocaleConfig.setModuleId(module.getId());
            mLocaleConfig.setAction("none");
            mViewHolder.loadModule(module);
        }
    }

    @Override
    public void onPickedScenario(ScenarioPickerFragment modulePickerFragment, Scenario scenario) {
        if (!scenario.getId().equals(mLocaleConfig.getScenarioId())) {
            mLocaleConfig.setScenarioId(scenario.getId());
            mViewHolder.loadScenario(scenario);
        }
    }

    /**
     * Page for tab 0. create reuses the fragment the manager restored under the saved tag, or
     * makes a new one when there is no tag.
     */
    public static class ModuleSelectionFragment extends Fragment {
        LocaleConfig mLocaleConfig;
        ModuleViewHolder viewHolder;

        public static ModuleSelectionFragment create(LocaleConfig localeConfig, FragmentActivity activity, String tag) {
            ModuleSelectionFragment moduleSelectionFragment;
            if (tag == null) {
                moduleSelectionFragment = new ModuleSelectionFragment();
            } else {
                moduleSelectionFragment =
                        (ModuleSelectionFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            }
            // Assigning the activity's instance, even to a restored fragment, makes the fragment
            // edit the same object the activity saves and returns.
            moduleSelectionFragment.mLocaleConfig = localeConfig;
            return moduleSelectionFragment;
        }

        public void loadModule(Module module) {
            viewHolder.loadModule(module);
        }

        /**
         * Uses the same remove-then-show transaction as openDevicePicker, keyed by its own tag.
         * The chosen module arrives through onPickedModule.
         */
        public void openModulePicker() {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("ModulePickerFragment");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            DialogFragment newFragment = ModulePickerFragment.newInstance(null);
            newFragment.show(ft, "ModulePickerFragment");
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putSerializable("LocaleConfig", mLocaleConfig);
            super.onSaveInstanceState(outState);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            Log.v(TAG, "tag = " + getTag());
            View view = inflater.inflate(R.layout.locale_fragment_module_selection, null);
            viewHolder = new ModuleViewHolder(getResources(), view, mLocaleConfig);
            // A short-lived Realm is opened just for the initial lookup. loadModule runs before
            // close because the module object needs an open instance. A null module hides the
            // module card.
            Realm realm = Realm.getDefaultInstance();
            Module module = mLocaleConfig.getModuleFromRealm(realm);
            viewHolder.loadModule(module);
            realm.close();
            // The select button reopens the picker at any time, not only when no module is chosen.
            viewHolder.selectModuleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openModulePicker();
                }
            });
            return view;
        }
    }

    /**
     * Page for tab 1, built the same way as the module page: create reuses a restored instance by
     * tag and gets the shared config.
     */
    public static class ScenarioSelectionFragment extends Fragment {
        LocaleConfig mLocaleConfig;
        ScenarioPickerFragment.ScenarioItemViewHolder scenario;

        public static ScenarioSelectionFragment create(LocaleConfig localeConfig, FragmentActivity activity, String tag) {
            ScenarioSelectionFragment scenarioSelectionFragment;
            if (tag == null) {
                scenarioSelectionFragment = new ScenarioSelectionFragment();
            } else {
                scenarioSelectionFragment =
                        (ScenarioSelectionFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            }
            scenarioSelectionFragment.mLocaleConfig = localeConfig;
            return scenarioSelectionFragment;
        }



        public void openScenarioPicker() {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("ScenarioPickerFragment");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            DialogFragment newFragment = ScenarioPickerFragment.newInstance();
            newFragment.show(ft, "ScenarioPickerFragment");
        }

        public void loadScenario(Scenario scenario) {
            this.scenario.loadScenario(scenario);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putSerializable("LocaleConfig", mLocaleConfig);
            super.onSaveInstanceState(outState);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.locale_fragment_scenario_selection, null);
            // Reuses the picker's row holder to draw the chosen scenario in the same style as the
            // list entries.
            scenario = new ScenarioPickerFragment.ScenarioItemViewHolder(view.findViewById(R.id.scenario_picker_item));
            Realm realm = Realm.getDefaultInstance();
            // The lookup and loadScenario happen before the Realm is closed, mirroring the module
            // page.
            Scenario scenariotmp = mLocaleConfig.getScenarioFromRealm(realm);
            scenario.loadScenario(scenariotmp);
            realm.close();
            scenario.setOnSelectClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScenarioPicker();
                }
            });

            return view;
        }
    }

    /**
     * A non-static inner class, so it reads the activity's current mLocaleConfig when creating
     * fragments and updating the device field.
     */
    protected class ViewHolder {
        EditText targetDevice;
        ModuleSelectionFragment moduleSelectionFragment;
        ScenarioSelectionFragment scenarioSelectionFragment;
        TabHost actionTab;
        Button okButton;
        ViewPager pager;
        SmartTabLayout pagerTabs;
        View root;
        SelectionPagerAdapter pagerAdapter;

        ViewHolder(View view, String moduleSelectionFragmentTag, String scenarioSelectionFragmentTag) {
            root = view;
            targetDevice = (EditText) root.findViewById(R.id.targetGateway);
            pagerTabs = (SmartTabLayout) view.findViewById(R.id.pagertabs);
            pager = (ViewPager) view.findViewById(R.id.pager);
            // The fragments must exist before the adapter, which only hands out these two
            // instances and never creates pages itself.
            moduleSelectionFragment = ModuleSelectionFragment.create(mLocaleConfig, LocaleSettingsActivity.this, moduleSelectionFragmentTag);
            scenarioSelectionFragment = ScenarioSelectionFragment.create(mLocaleConfig, LocaleSettingsActivity.this, scenarioSelectionFragmentTag);
            pagerAdapter = new SelectionPagerAdapter(getSupportFragmentManager(), moduleSelectionFragment, scenarioSelectionFragment);
            pager.setAdapter(pagerAdapter);
            // Binding the tab strip after the adapter is set lets it read the two page titles.
            pagerTabs.setViewPager(pager);
            pagerAdapter.notifyDataSetChanged();
            okButton = (Button) view.findViewById(R.id.action_ok);
        }

        void loadModule(Module module) {
            moduleSelectionFragment.loadModule(module);
        }

        void loadScenario(Scenario scenario) {
            scenarioSelectionFragment.loadScenario(scenario);
        }

        public void updateSwitchName() {
            // An empty name shows a placeholder in gray; a set name shows in black.
            if (mLocaleConfig.getSwitchName() == null || mLocaleConfig.getSwitchName().length() == 0) {
                targetDevice.setText(R.string.widget_no_device_selected);
                targetDevice.setTextColor(ModuleViewHolder.COLOR_NAME_NOT_SET);
            } else {
                targetDevice.setText(mLocaleConfig.getSwitchName());
                targetDevice.setTextColor(ModuleViewHolder.COLOR_NAME_SET);
            }
        }

        /**
         * A fixed two-page adapter: position 0 is the module page and 1 the scenario page. Any
         * other index throws.
         */
        protected class SelectionPagerAdapter extends FragmentPagerAdapter {

            private ModuleSelectionFragment mModuleSelectionFragment;
            private ScenarioSelectionFragment mScenarioSelectionFragment;

            public SelectionPagerAdapter(FragmentManager fm, ModuleSelectionFragment msf, ScenarioSelectionFragment ssf) {
                super(fm);
                mModuleSelectionFragment = msf;
                mScenarioSelectionFragment = ssf;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        // The shared config is reassigned each time a page is handed out, so the
                        // fragment edits the activity's current instance.
                        mModuleSelectionFragment.mLocaleConfig = mLocaleConfig;
                        return mModuleSelectionFragment;
                    case 1:
                        mScenarioSelectionFragment.mLocaleConfig = mLocaleConfig;
                        return mScenarioSelectionFragment;
                    default:
                        throw new RuntimeException("Invalid item index "+position);
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // An empty title is returned for an unknown position instead of throwing as
                // getItem does.
                String title = "";
                switch (position) {
                    case 0:
                        title = getString(R.string.locale_settings_action_module);
                        break;
                    case 1:
                        title = getString(R.string.locale_settings_action_scenario);
                        break;
                }
                return title;
            }
        }
    }

    /**
     * Binds the module card. The on, off and dim controls write an action into the shared config
     * and then call updateAction, which mirrors the config's action into button highlighting and
     * the action field.
     */
    protected static class ModuleViewHolder {
        /**
         * Opaque black for a set name and opaque gray for a placeholder. Also used for the
         * activity's device field.
         */
        protected static final int COLOR_NAME_SET = 0xff000000;
        protected static final int COLOR_NAME_NOT_SET = 0xff888888;

        /**
         * The last action shown, always one of "switchOn", "switchOff", "dim" or "none".
         * onPageSelected reads it to restore the module action on tab 0.
         */
        String action = "none";

        Resources resources;
        View root, moduleContainer;
        TextView label, code, codeLabel;
        ImageView iconWrap;
        SeekBar dimBar;
        LocaleConfig localeConfig;
        Button selectModuleButton, btnOn, btnOff;
        /**
         * Selects which icon frame setImage uses, so setDimmableUI has to run before setImage, as
         * loadModule does.
         */
        private boolean dimmable = false;

        ModuleViewHolder(Resources resources, View root, final LocaleConfig localeConfig) {
            this.resources = resources;
            this.localeConfig = localeConfig;

            this.root = root;

            selectModuleButton = (Button) root.findViewById(R.id.action_select_module);
            moduleContainer = this.root.findViewById(R.id.moduleContainer);
            label = (TextView) this.root.findViewById(R.id.label);
            iconWrap = (ImageView) this.root.findViewById(R.id.icon);
            codeLabel = (TextView) this.root.findViewById(R.id.code_label);
            code = (TextView) this.root.findViewById(R.id.code);
            btnOn = (Button) root.findViewById(R.id.btnOn);
            btnOff = (Button) root.findViewById(R.id.btnOff);
            dimBar = (SeekBar) root.findViewById(R.id.dimBar);

            btnOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    localeConfig.setAction("switchOn");
                    updateAction();
                }
            });

            btnOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    localeConfig.setAction("switchOff");
                    updateAction();
                }
            });

            dimBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    // The level is a fraction of the bar's maximum; with a maximum of 100,
                    // progress 25 gives 0.25. It is applied only when the touch ends, so dragging
                    // alone changes neither the action nor the level.
                    float dimLevel = progress / (float) seekBar.getMax();
                    localeConfig.setAction("dim");
                    localeConfig.setDimLevel(dimLevel);
                    updateAction();
                }
            });
        }

        /**
         * Non-dimmable modules hide the bar entirely, which leaves only the on and off buttons as
         * choices.
         */
        public void setDimmableUI(boolean dimmable) {
            this.dimmable = dimmable;
            if (dimmable) {
                dimBar.setVisibility(View.VISIBLE);
            } else {
                dimBar.setVisibility(View.GONE);
            }
        }

        public void setImage(Image image) {
            LayerDrawable iconLayers;
            if (this.dimmable) {
                iconLayers = (LayerDrawable) resources.getDrawable(R.drawable.device_dimmable);
            } else {
                iconLayers = (LayerDrawable) resources.getDrawable(R.drawable.device_normal);
            }
            // mutate keeps the layer swap from changing other users of the same cached drawable,
            // so each card can show its own icon.
            iconLayers.mutate();
            iconLayers.setDrawableByLayerId(R.id.module_icon, image.getDrawable());
            iconWrap.setImageDrawable(iconLayers);
            iconWrap.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        /**
         * A null module hides the whole card. Otherwise the card is filled in order: dimmability,
         * then icon, label, code, bar position and buttons, and finally the highlighting.
         */
        public void loadModule(Module module) {
            if (module == null) {
                moduleContainer.setVisibility(View.GONE);
            } else {
                moduleContainer.setVisibility(View.VISIBLE);
                setDimmableUI(module.isDimmable());
                setImage(module.getImage());
                if (module.getLabel().length() > 0) {
                    label.setText(module.getLabel());
                    label.setTextColor(COLOR_NAME_SET);
                } else {
                    label.setText(R.string.module_no_name);
                    label.setTextColor(COLOR_NAME_NOT_SET);
                }
                // Only the two known code types set the text; any other type leaves the previous
                // text in place.
                switch (module.getCodeType()) {
                    case Module.TYPE_CODEWHEEL:
                        code.setText(module.getWheelLetter() + module.getWheelNumber());
                        break;
                    case Module.TYPE_LEARNCODE:
                        code.setText(module.getLearnIndex());
                        break;
                }
                // Converts the saved fraction back to bar units; with a maximum of 100, a dimLevel
                // of 0.25 gives progress 25.
                int progress = Math.round(localeConfig.getDimLevel() * dimBar.getMax());
                dimBar.setProgress(progress);
                // An empty on or off label hides that button, so that action cannot be picked for
                // this module.
                if (module.getOnLabel().length() == 0) {
                    btnOn.setVisibility(View.GONE);
                } else {
                    btnOn.setVisibility(View.VISIBLE);
                    btnOn.setText(module.getOnLabel());
                }
                if (module.getOffLabel().length() == 0) {
                    btnOff.setVisibility(View.GONE);
                } else {
                    btnOff.setVisibility(View.VISIBLE);
                    btnOff.setText(module.getOffLabel());
                }
                // Applies the highlighting for the config's current action after the controls are
                // rebuilt.
                updateAction();
            }
        }

        public String getAction() {
            return action;
        }

        public void updateAction() {
            setAction(localeConfig.getAction());
        }

        /**
         * Highlights exactly one control for a module action. Any other value, including
         * "runScenario" and "none", clears all highlighting and stores "none".
         */
        public void setAction(String action) {
            switch (action) {
                case "switchOn":
                    setSelectedView(btnOn, SWITCH_ON);
                    unsetSelectedView(btnOff, SWITCH_OFF);
                    unsetSelectedView(dimBar, DIM);
                    this.action = "switchOn";
                    break;
                case "switchOff":
                    unsetSelectedView(btnOn, SWITCH_ON);
                    setSelectedView(btnOff, SWITCH_OFF);
                    unsetSelectedView(dimBar, DIM);
                    this.action = "switchOff";
                    break;
                case "dim":
                    unsetSelectedView(btnOn, SWITCH_ON);
                    unsetSelectedView(btnOff, SWITCH_OFF);
                    setSelectedView(dimBar, DIM);
                    this.action = "dim";
                    break;
                default:
                    unsetSelectedView(btnOn, SWITCH_ON);
                    unsetSelectedView(btnOff, SWITCH_OFF);
                    unsetSelectedView(dimBar, DIM);
                    this.action = "none";
            }
        }

        /**
         * These control-type codes pick the drawables in the two methods below; they are separate
         * from the action strings.
         */
        private static final int SWITCH_ON = 1;
        private static final int SWITCH_OFF = 2;
        private static final int DIM = 3;

        /**
         * The casts assume SWITCH_ON and SWITCH_OFF are passed a Button and DIM a SeekBar, as
         * every call in setAction does.
         */
        private void setSelectedView(View view, int type) {
            switch (type) {
                case SWITCH_ON:
                    view.setBackgroundResource(R.drawable.button_left_highlighted);
                    ((Button) view).setTextColor(resources.getColor(R.color.ButtonHighlightedTextColor));
                    break;
                case SWITCH_OFF:
                    view.setBackgroundResource(R.drawable.button_right_highlighted);
                    ((Button) view).setTextColor(resources.getColor(R.color.ButtonHighlightedTextColor));
                    break;
                case DIM:
                    SeekBar seekBar = (SeekBar) view;
                    // Below Jelly Bean the seek bar keeps its drawables, so a dim selection is not
                    // shown on the bar itself.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        seekBar.setThumb(resources.getDrawable(R.drawable.blue_scrubber_control));
                        seekBar.setProgressDrawable(resources.getDrawable(R.drawable.blue_scrubber_progress));
                    }
                    break;
            }
        }

        /**
         * Mirrors setSelectedView with the plain drawables and the normal text color list, so the
         * on and off buttons keep their pressed-state colors.
         */
        private void unsetSelectedView(View view, int type) {
            switch (type) {
                case SWITCH_ON:
                    view.setBackgroundResource(R.drawable.button_left);
                    ((Button) view).setTextColor(resources.getColorStateList(R.color.button_text_color));
                    break;
                case SWITCH_OFF:
                    view.setBackgroundResource(R.drawable.button_right);
                    ((Button) view).setTextColor(resources.getColorStateList(R.color.button_text_color));
                    break;
                case DIM:
                    SeekBar seekBar = (SeekBar) view;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        seekBar.setThumb(resources.getDrawable(R.drawable.gray_scrubber_control));
                        seekBar.setProgressDrawable(resources.getDrawable(R.drawable.gray_scrubber_progress));
                    }
                    break;
            }
        }
    }
}
