/*
 * Shows a dialog that lists modules read from the default Realm, namely the Group2Module links
 * whose group has allGroup set, sorted by position in descending order. onCreate opens the Realm
 * and builds a live adapter over the query result, and onCreateView binds that adapter to the
 * list. Tapping a row's select button reports the linked Module to the host activity captured in
 * onAttach and then dismisses the dialog. The Realm stays open from onCreate until onDestroy,
 * because the adapter reads its rows from it for the whole life of the dialog.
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
import ch.landazo.btswitch.models.groups.Group2Module;
import ch.landazo.btswitch.models.module.Module;

import io.realm.Realm;
import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

public class ModulePickerFragment extends DialogFragment {
    public static final String TAG = "ModulePickerFragment";
    private static final String ARG_SELECTED_MODULE_ID = "selectedModuleId";

    private ModuleAdapter mAdapter;
    private AbsListView mListView;
    private OnPickedModuleListener mListener;

    private String mSelectedModuleId;
    private Realm mRealm;

    /**
     * Puts the id into the arguments bundle rather than a field, so it survives when the framework
     * re-creates the fragment through the empty constructor.
     */
    public static ModulePickerFragment newInstance(String selectedModuleId) {
        ModulePickerFragment fragment = new ModulePickerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SELECTED_MODULE_ID, selectedModuleId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment, so it must
     * stay.
     */
    public ModulePickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSelectedModuleId = getArguments().getString(ARG_SELECTED_MODULE_ID);
        }
        // With retaining off, the fragment is rebuilt on a configuration change, so onCreate runs
        // again and opens a fresh Realm for the new instance.
        setRetainInstance(false);

        //Adapter for the list of modules
        mRealm = Realm.getDefaultInstance();
        // The dotted field follows the link to the group, so only rows whose group has allGroup
        // true are kept.
        final RealmResults<Group2Module> moduleList = mRealm.where(Group2Module.class).equalTo("group.allGroup", true).findAllSorted("position", false);
        Log.v(TAG, "has " + moduleList.size() + " modules in total");
        // The resId argument is not passed on; getView inflates module_picker_item itself. With
        // automaticUpdate true, the list refreshes when the Realm data changes.
        mAdapter = new ModuleAdapter(getActivity(), R.layout.module_picker_item, moduleList, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_module_picker, container, false);
        getDialog().setTitle(R.string.title_module_picker);

        mListView = (AbsListView) view.findViewById(android.R.id.list);
        // Shows the empty view instead of the list when the query returns zero rows.
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        mListView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnPickedModuleListener, otherwise attaching fails
            // with a ClassCastException.
            mListener = (OnPickedModuleListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity so the fragment does not hold it after detach.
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
        // The host is told about any dismissal, whether after a pick or a cancel, but only when it
        // also implements OnDismissListener.
        if (mListener != null && mListener instanceof OnDismissListener) {
            ((OnDismissListener) mListener).onDismiss(this);
        }
    }

    /**
     * Because dismiss() comes last, the host receives onPickedModule before the onDismiss
     * callback.
     */
    private void selectedModule(int position) {
        Module module = mAdapter.getItem(position).getModule();
        Log.v(TAG,"PICKED module at position " + position + " -> " + module.getId());
        mListener.onPickedModule(this, module);
        dismiss();
    }

    public interface OnPickedModuleListener {
        void onPickedModule(ModulePickerFragment dialog, Module module);
    }

    public interface OnDismissListener {
        void onDismiss(ModulePickerFragment dialog);
    }


    /**
     * A non-static inner class, so its click handlers can reach selectedModule on the enclosing
     * fragment.
     */
    public class ModuleAdapter extends RealmBaseAdapter<Group2Module> implements ListAdapter {

        public ModuleAdapter(Context context, int resId, RealmResults<Group2Module> realmResults, boolean automaticUpdate) {
            super(context, realmResults, automaticUpdate);
        }

        @SuppressWarnings("unused")
        public RealmResults<Group2Module> getRealmResults() {
            return realmResults;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Group2Module g2m = realmResults.get(position);
            final Module module = g2m.getModule();

            final ModuleItemViewHolder viewHolder;
            // A row view is inflated only when none is recycled; its holder is kept in the tag so
            // that later binds skip the findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.module_picker_item, parent, false);
                viewHolder = new ModuleItemViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ModuleItemViewHolder) convertView.getTag();
            }
            viewHolder.loadModule(module);
            // The listener is replaced on every bind, because a recycled row would otherwise still
            // report the position it was first bound to.
            viewHolder.setOnSelectClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedModule(position);
                }
            });
            return convertView;
        }
    }

    public static class ModuleItemViewHolder {
        private final static int COLOR_NAME_SET = Color.BLACK;
        private final static int COLOR_NAME_NOT_SET = Color.GRAY;

        public View root;
        ImageView icon;
        TextView label;
        TextView code;
        Button select;

        public ModuleItemViewHolder(View root) {
            this.root = root;
            icon = (ImageView) root.findViewById(R.id.module_icon);
            label = (TextView) root.findViewById(R.id.module_label);
            code = (TextView) root.findViewById(R.id.module_code);
            select = (Button) root.findViewById(R.id.select);
        }

        public ModuleItemViewHolder loadModule(Module module) {
            icon.setImageDrawable(module.getImage().getDrawable());
            // The label must not be null. An empty label falls back to the device name, shown in
            // gray to mark that no label is set.
            if (module.getLabel().length() > 0) {
                label.setText(module.getLabel());
                label.setTextColor(COLOR_NAME_SET);
            } else {
                label.setText(module.getDevice().getName());
                label.setTextColor(COLOR_NAME_NOT_SET);
            }
            // 1: code set by wheels, 2: code learned
            switch (module.getCodeType()) {
                case Module.TYPE_CODEWHEEL:
                    code.setText(module.getWheelLetter() + module.getWheelNumber());
                    break;
                case Module.TYPE_LEARNCODE:
                    code.setText(module.getLearnIndex());
                    break;
            }
            return this;
        }

        public ModuleItemViewHolder setOnSelectClickListener(View.OnClickListener onSelectClickListener) {
            select.setOnClickListener(onSelectClickListener);
            return this;
        }

    }
}
