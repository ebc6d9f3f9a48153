/*
 * Shows a dialog that lists every Scenario in the default Realm, sorted by position in descending
 * order, and reports the one the user selects to the host activity. onCreate opens the Realm and
 * wraps the query result in a live adapter, and onCreateView binds it to the list. Each row's
 * select button calls selectedScenario, which passes the Scenario to the listener captured in
 * onAttach and then dismisses the dialog. The Realm must stay open until onDestroy, because the
 * adapter reads its rows from it.
 */
package ch.landazo.btswitch.controllers.pickers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.scenarios.Scenario;

import io.realm.Realm;
import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

public class ScenarioPickerFragment extends DialogFragment {
    public static final String TAG = "ScenarioPickerFragment";

    private ScenarioAdapter mAdapter;
    private AbsListView mListView;
    private OnPickedScenarioListener mListener;

    private Realm mRealm;

    /**
     * Always passes an empty arguments bundle, since this picker takes no parameters.
     */
    public static ScenarioPickerFragment newInstance() {
        ScenarioPickerFragment fragment = new ScenarioPickerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment.
     */
    public ScenarioPickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With retaining off, a configuration change rebuilds the fragment and runs onCreate again
        // with a new Realm.
        setRetainInstance(false);

        //Adapter for the list of scenarios
        mRealm = Realm.getDefaultInstance();
        // There is no filter, so every stored scenario is listed.
        final RealmResults<Scenario> scenarioList = mRealm.where(Scenario.class).findAllSorted("position", false);
        mAdapter = new ScenarioAdapter(getActivity(), R.layout.scenario_picker_item, scenarioList, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses the module picker's layout, which must contain the android.R.id.list and
        // android.R.id.empty views looked up below.
        View view = inflater.inflate(R.layout.fragment_module_picker, container, false);
        getDialog().setTitle(R.string.title_scenario_picker);

        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        mListView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnPickedScenarioListener, otherwise attaching fails
            // with a ClassCastException.
            mListener = (OnPickedScenarioListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the Realm opened in onCreate; the adapter's results cannot be read after this.
        mRealm.close();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The optional dismiss callback runs after a pick as well as on cancel, and only if the
        // host also implements OnDismissListener.
        if (mListener != null && mListener instanceof OnDismissListener) {
            ((OnDismissListener) mListener).onDismiss(this);
        }
    }

    /**
     * The position comes from getView and indexes the same results the adapter shows; dismiss()
     * follows, so the pick is reported before the dismissal.
     */
    private void selectedScenario(int position) {
        Scenario scenario = mAdapter.getItem(position);
        Log.v(TAG,"PICKED scenario at position " + position + " -> " + scenario.getId());
        mListener.onPickedScenario(this, scenario);
        dismiss();
    }

    public interface OnPickedScenarioListener {
        void onPickedScenario(ScenarioPickerFragment dialog, Scenario scenario);
    }

    public interface OnDismissListener {
        void onDismiss(ScenarioPickerFragment dialog);
    }


    public class ScenarioAdapter extends RealmBaseAdapter<Scenario> implements ListAdapter {

        public ScenarioAdapter(Context context, int resId, RealmResults<Scenario> realmResults, boolean automaticUpdate) {
            super(context, realmResults, automaticUpdate);
        }

        @SuppressWarnings("unused")
        public RealmResults<Scenario> getRealmResults() {
            return realmResults;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Scenario scenario = realmResults.get(position);

            final ScenarioItemViewHolder viewHolder;
            // Inflates a row only when there is no recycled view, and keeps its holder in the tag
            // for reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.scenario_picker_item, parent, false);
                viewHolder = new ScenarioItemViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ScenarioItemViewHolder) convertView.getTag();
            }
            viewHolder.loadScenario(scenario);
            // Rebound on every call, so a recycled row reports its current position and not an old
            // one.
            viewHolder.setOnSelectClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedScenario(position);
                }
            });
            return convertView;
        }
    }

    public static class ScenarioItemViewHolder {
        static final int COLOR_HAS_NAME = Color.BLACK;
        static final int COLOR_NO_NAME = Color.GRAY;

        View root;
        ImageView image;
        TextView name;
        TextView presetCount;
        Button select;

        public ScenarioItemViewHolder(View root) {
            this.root = root;
            image = (ImageView) root.findViewById(R.id.image);
            name = (TextView) root.findViewById(R.id.name);
            presetCount = (TextView) root.findViewById(R.id.count);
            select = (Button) root.findViewById(R.id.select);
        }

        public ScenarioItemViewHolder loadScenario(Scenario scenario) {
            // A scenario or image that is null hides the image with GONE, so the row takes up no
            // space for it.
            if ((scenario != null) && (scenario.getImage() != null)) {
                image.setImageDrawable(scenario.getImage().getDrawable());
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.GONE);
            }

            // A null or empty name shows the placeholder string in gray.
            if ((scenario == null) || (scenario.getName() == null) || (scenario.getName().length() == 0)) {
                name.setText(R.string.scenario_no_name);
                name.setTextColor(COLOR_NO_NAME);
            } else {
                name.setText(scenario.getName());
                name.setTextColor(COLOR_HAS_NAME);
            }

            // Three presets display "3", while zero presets or a null scenario display the
            // placeholder string.
            if ((scenario == null) || scenario.getPresets().size() == 0) {
                presetCount.setText(R.string.scenario_no_presets);
            } else {
                presetCount.setText(String.valueOf(scenario.getPresets().size()));
            }
            return this;
        }

        public ScenarioItemViewHolder setOnSelectClickListener(View.OnClickListener onSelectClickListener) {
            select.setOnClickListener(onSelectClickListener);
            return this;
        }
    }
}
