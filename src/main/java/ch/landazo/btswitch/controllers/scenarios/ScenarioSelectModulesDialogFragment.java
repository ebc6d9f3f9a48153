/*
 * Shows a dialog that lists the modules linked to the group flagged allGroup, and lets the user
 * tick the modules a scenario should keep a preset for. Each tap toggles the preset on the
 * scenario inside a Realm write transaction, tells the listener about the module and flips that
 * row's checkbox directly, because the adapter does not follow Realm changes. The OK button
 * reports the scenario through onConfirm, and cancelling reports it through onCancel. One Realm
 * instance, opened in onCreate and closed in onDestroy, serves the query, the scenario and every
 * preset write.
 */
package ch.landazo.btswitch.controllers.scenarios;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.groups.Group2Module;
import ch.landazo.btswitch.models.image.Image;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.scenarios.Scenario;

import io.realm.Realm;
import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

public class ScenarioSelectModulesDialogFragment extends DialogFragment {

    /**
     * Bundle key under which newInstance stores the scenario id; onCreate reads it back.
     */
    private static final String ARG_SCENARIO_ID = "scenarioId";

    public static final String TAG = "ScenarioSelectModules";

    /**
     * Opened in onCreate and closed in onDestroy; the scenario, the query results and all preset
     * writes rely on it staying open in between.
     */
    private Realm mRealm;

    private Scenario mScenario;
    private String mScenarioId;

    /**
     * Set to true just before the OK button dismisses the dialog, which marks it as confirmed
     * rather than cancelled.
     */
    private boolean mConfirmed = false;
    /**
     * Must be set through setOnSelectModuleListener before the user interacts, because the click
     * handlers and onCancel call it without a null check; onDetach clears it.
     */
    private OnSelectModuleListener mListener;

    private ViewHolder mView;
    private ModuleAdapter mAdapter;

    /**
     * The id goes into the arguments bundle so it is still there when the system recreates the
     * fragment.
     */
    public static ScenarioSelectModulesDialogFragment newInstance(String scenarioId) {
        ScenarioSelectModulesDialogFragment fragment = new ScenarioSelectModulesDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SCENARIO_ID, scenarioId);
        fragment.setArguments(args);
        return fragment;
    }

    public ScenarioSelectModulesDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mScenarioId = getArguments().getString(ARG_SCENARIO_ID);
        }

        mRealm = Realm.getDefaultInstance();
        // If no arguments were given, mScenarioId stays null and this lookup receives null.
        mScenario = Scenario.getById(mScenarioId, mRealm);

        // Selects the rows whose linked group has allGroup set and sorts them on position; false
        // is Realm's sort-ascending flag, so the highest position comes first.
        RealmResults<Group2Module> list = mRealm.where(Group2Module.class).equalTo("group.allGroup", true).findAllSorted("position", false);

        // The false argument turns off automatic updates, so rows do not redraw when presets
        // change; the item click handler sets the checkbox itself.
        mAdapter = new ModuleAdapter(getActivity(), list, false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scenario_select_modules_dialog, container, false);

        // The title string carries a ":scenarioName" placeholder, which is replaced by the
        // scenario name, or by the generic scenario string when the name is null or empty.
        String title = getResources().getString(R.string.scenario_select_modules_title);
        if (mScenario.getName() != null && mScenario.getName().length() != 0) {
            title = title.replace(":scenarioName", mScenario.getName());
        } else {
            title = title.replace(":scenarioName", getResources().getString(R.string.scenario));
        }

        getDialog().setTitle(title);

        mView = new ViewHolder(view);

        mView.list.setAdapter(mAdapter);

        // Dismissing does not go through onCancel, so on this path the listener hears onConfirm
        // only, after the dialog has been dismissed.
        mView.okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirmed = true;
                dismiss();
                mListener.onConfirm(mScenario);
            }
        });

        return view;
    }

    /**
     * Runs only when the dialog is cancelled, for example with the back key, not when it is
     * dismissed; presets toggled before cancelling are already committed and stay.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.v(TAG, "cancelled");
        mListener.onCancel(mScenario);
    }

    public void setOnSelectModuleListener(OnSelectModuleListener listener) {
        mListener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the Realm instance opened in onCreate; after this the scenario and the adapter's
        // results must not be read.
        mRealm.close();
    }

    /**
     * onSelectedModule and onDeselectedModule fire on each toggle while the write transaction is
     * still open, before it is committed; onConfirm and onCancel end the dialog.
     */
    public interface OnSelectModuleListener {
        void onConfirm(Scenario scenario);

        void onCancel(Scenario scenario);

        void onSelectedModule(Module module);

        void onDeselectedModule(Module module);
    }

    class ViewHolder {
        View root;
        AbsListView list;
        Button okBtn;

        ViewHolder(View root) {
            this.root = root;

            list = (AbsListView) root.findViewById(android.R.id.list);
            okBtn = (Button) root.findViewById(R.id.action_ok);

            // A tap toggles the preset: it is removed if the scenario already has one for the
            // module, otherwise added. Both branches run inside one transaction, and the listener
            // call and checkbox update happen before commitTransaction.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Group2Module g2m = mAdapter.getItem(position);
                    Module module = g2m.getModule();

                    mRealm.beginTransaction();

                    if (Scenario.hasPreset(mScenario, module)) {
                        Scenario.removePreset(mScenario, module);
                        mListener.onDeselectedModule(module);
                        // The adapter does not redraw on its own, so the checkbox on the row's
                        // holder is updated here by hand.
                        ModuleAdapter.ViewHolder holder = mAdapter.getViewByPosition(position);
                        holder.checkBox.setChecked(false);
                    } else {
                        Scenario.addPreset(mScenario, module, mRealm);
                        mListener.onSelectedModule(module);
                        ModuleAdapter.ViewHolder holder = mAdapter.getViewByPosition(position);
                        holder.checkBox.setChecked(true);
                    }

                    mRealm.commitTransaction();
                }
            });
        }
    }

    /**
     * Binds each Group2Module row to a list item that shows the module's icon, label and code, and
     * a checkbox for whether the scenario has a preset for it.
     */
    public class ModuleAdapter extends RealmBaseAdapter<Group2Module> {

        public ModuleAdapter(Context context, RealmResults<Group2Module> realmResults, boolean automaticUpdate) {
            super(context, realmResults, automaticUpdate);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Group2Module g2m = realmResults.get(position);
            final Module module = g2m.getModule();

            ViewHolder viewHolder;

            // New rows are inflated and tagged with a holder, and recycled rows reuse the holder
            // from their tag, so the findViewById lookups run once per row view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_select_module_list_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // only learn-code modules (code type 2) can be shown as dimmable
            viewHolder.dimmable = module.getDevice().getCapDimmable() && module.getCodeType() == Module.TYPE_LEARNCODE;
            // dimmable has to be set before this call, because setImage picks the layered template
            // from it.
            viewHolder.setImage(module.getImage());

            // An empty label falls back to the no-name string in gray, so unnamed modules stand
            // apart from named ones, which are shown in black.
            if (module.getLabel().length() > 0) {
                viewHolder.label.setText(module.getLabel());
                viewHolder.label.setTextColor(ViewHolder.COLOR_NAME_SET);
            } else {
                viewHolder.label.setText(R.string.module_no_name);
                viewHolder.label.setTextColor(ViewHolder.COLOR_NAME_NOT_SET);
            }

            // Code-wheel modules show their wheel letter followed by their wheel number, and
            // learn-code modules show their learn index.
            switch (module.getCodeType()) {
                case Module.TYPE_CODEWHEEL:
                    viewHolder.code.setText(module.getWheelLetter() + module.getWheelNumber());
                    break;
                case Module.TYPE_LEARNCODE:
                    viewHolder.code.setText(module.getLearnIndex());
                    break;
            }

            // The checkbox is recomputed from the scenario on every bind, so a recycled row never
            // keeps the previous row's tick.
            viewHolder.checkBox.setChecked(Scenario.hasPreset(mScenario, module));

            // Return the completed view to render on screen
            return convertView;
        }

        /**
         * Finds the holder for an adapter position. For a visible row the child index is pos minus
         * the first visible position: with first 3 and 5 children, the last visible row is 7, and
         * pos 5 maps to child 2. Positions outside that range get a new, detached row from
         * getView, so changing its checkbox shows nothing on screen, though the next bind reads
         * the state from the scenario anyway.
         */
        public ViewHolder getViewByPosition(int pos) {
            ViewHolder tag;
            final int firstListItemPosition = mView.list.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition + mView.list.getChildCount() - 1;

            if (pos < firstListItemPosition || pos > lastListItemPosition) {
                tag = (ViewHolder) mAdapter.getView(pos, null, mView.list).getTag();
            } else {
                final int childIndex = pos - firstListItemPosition;
                tag = (ViewHolder) mView.list.getChildAt(childIndex).getTag();
            }

            return tag;
        }

        private class ViewHolder {

            protected static final int COLOR_NAME_NOT_SET = Color.GRAY;
            protected static final int COLOR_NAME_SET = Color.BLACK;

            /**
             * Set for each row in getView and read by setImage to choose between the dimmable and
             * normal icon templates.
             */
            private boolean dimmable = false;

            View root;
            TextView label;
            ImageView iconWrap;
            TextView codeLabel;
            TextView code;
            CheckBox checkBox;

            ViewHolder(View root) {
                this.root = root;
                label = (TextView) root.findViewById(R.id.label);
                iconWrap = (ImageView) root.findViewById(R.id.icon);
                codeLabel = (TextView) root.findViewById(R.id.code_label);
                code = (TextView) root.findViewById(R.id.code);
                checkBox = (CheckBox) root.findViewById(R.id.checkbox);
            }

            /**
             * Update the icon wrap, and create layer drawable
             * based on connected image and whether or not device
             * is dimmable
             *
             * @param image
             */
            public void setImage(Image image) {
                LayerDrawable iconLayers;
                if (dimmable) {
                    iconLayers = (LayerDrawable) getResources()
                            .getDrawable(R.drawable.device_dimmable);

                } else {
                    iconLayers = (LayerDrawable) getResources()
                            .getDrawable(R.drawable.device_normal);
                }
                // mutate() gives this drawable its own state, so swapping the icon layer below
                // does not change other rows that loaded the same resource.
                iconLayers.mutate();

                // Replaces the layer with id module_icon in the chosen template with the module's
                // own image.
                iconLayers.setDrawableByLayerId(R.id.module_icon,
                        image.getDrawable());

                iconWrap.setImageDrawable(iconLayers);
                iconWrap.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }
    }
}
