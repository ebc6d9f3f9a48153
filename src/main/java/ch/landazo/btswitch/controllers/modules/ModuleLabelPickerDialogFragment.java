/*
 * Shows a dialog with two wheels for choosing a module's on label and off label from a string
 * array resource. onCreate reads the module id argument, opens Realm, loads the module and builds
 * one adapter per wheel. onCreateView binds the wheels and positions them at the module's current
 * labels. The OK button hands the module and the chosen labels to the listener and then dismisses
 * the dialog; the fragment itself writes nothing to the module. The listener comes from the host
 * activity in onAttach or from the setter, and is cleared on detach.
 */
package ch.landazo.btswitch.controllers.modules;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.module.Module;
import ch.landazo.wheelpicker.AbstractWheel;
import ch.landazo.wheelpicker.adapters.ArrayWheelAdapter;
import ch.landazo.wheelpicker.adapters.WheelViewAdapter;

import io.realm.Realm;

import java.util.Arrays;

public class ModuleLabelPickerDialogFragment extends DialogFragment {

    public final static String TAG = "ModuleLabelPicker";
    /**
     * Key under which newInstance stores the module id for onCreate.
     */
    private static final String ARG_MODULE_ID = "moduleId";
    /**
     * Receives the chosen labels; it is set by onAttach or setOnModuleLabelPickerListener and is
     * null after onDetach.
     */
    private OnModuleLabelPickerListener mListener;
    private Realm mRealm;
    private Module mModule;
    private String mModuleId;
    /**
     * Both wheels show this same array, so a wheel position indexes it directly.
     */
    private String[] mLabels;
    private ViewHolder mView;
    private WheelViewAdapter mOnLabelAdapter;
    private WheelViewAdapter mOffLabelAdapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ModuleLabelPickerDialogFragment.
     */
    public static ModuleLabelPickerDialogFragment newInstance(String moduleId) {
        // The id travels in the arguments bundle, which the fragment reads back in onCreate.
        ModuleLabelPickerDialogFragment fragment = new ModuleLabelPickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODULE_ID, moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    public ModuleLabelPickerDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set up state
        if (getArguments() != null) {
            mModuleId = getArguments().getString(ARG_MODULE_ID);
        }
        // connect to database
        mRealm = Realm.getDefaultInstance();
        // The module is loaded once here and read later, both for the initial wheel positions and
        // for the listener call.
        mModule = Module.getById(mModuleId, mRealm);
        // set up adapters for views
        mLabels = getResources().getStringArray(R.array.module_action_labels);
        // The two adapters differ only in their item layout, left and right; both show mLabels.
        mOnLabelAdapter = new LabelAdapter(getActivity(), R.layout.button_picker_left_item, R.id.btn, mLabels);
        mOffLabelAdapter = new LabelAdapter(getActivity(), R.layout.button_picker_right_item, R.id.btn, mLabels);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //init view
        View rootView = inflater.inflate(R.layout.fragment_module_label_picker_dialog, container, false);
        mView = new ViewHolder(rootView);
        // set data of view
        mView.onLabelPicker.setViewAdapter(mOnLabelAdapter);
        mView.offLabelPicker.setViewAdapter(mOffLabelAdapter);
        // Each wheel starts at the index of the module's current label in mLabels.
        mView.onLabelPicker.setCurrentItem(Arrays.asList(mLabels).indexOf(mModule.getOnLabel()), false);
        mView.offLabelPicker.setCurrentItem(Arrays.asList(mLabels).indexOf(mModule.getOffLabel()), false);
        //set title
        getDialog().setTitle(R.string.module_label_picker_title);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRealm.close();
    }

    public void pressedOk() {
        // Each wheel position is mapped back to its label string.
        String onLabel = mLabels[mView.onLabelPicker.getCurrentItem()];
        String offLabel = mLabels[mView.offLabelPicker.getCurrentItem()];
        //commit label settings
        mListener.onPickedLabels(mModule, onLabel, offLabel);
        this.dismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // the activity may not be a listener; one can be set with setOnModuleLabelPickerListener
        try {
            // When the activity implements the interface, this assignment replaces any listener
            // set earlier through the setter.
            mListener = (OnModuleLabelPickerListener) activity;
        } catch (ClassCastException e) {
        }
    }

    /**
     * Lets a host that is not an activity, or not a listener, supply the callback.
     */
    public void setOnModuleLabelPickerListener(OnModuleLabelPickerListener listener) {
        mListener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener on detach means the fragment holds no reference to a host it has
        // left.
        mListener = null;
    }

    /**
     * Receives the on and off labels picked for a module in this dialog.
     */
    public interface OnModuleLabelPickerListener {

        public void onPickedLabels(Module module, String onLabel, String offLabel);
    }

    class LabelAdapter extends ArrayWheelAdapter<String> {

        /**
         * Keeps the given label array and sets which item layout and which text view inside it
         * each row uses.
         */
        public LabelAdapter(Context context, int rid, int rtext, String[] labels) {
            super(context, labels);
            setItemResource(rid);
            setItemTextResource(rtext);
        }
    }

    class ViewHolder {

        View root;
        AbstractWheel onLabelPicker;
        AbstractWheel offLabelPicker;
        Button btnOk;

        /**
         * Looks up both wheels and the OK button in the inflated root and connects the button to
         * pressedOk.
         */
        ViewHolder(View root) {
            this.root = root;
            this.onLabelPicker = (AbstractWheel) root.findViewById(R.id.onLabelPicker);
            this.offLabelPicker = (AbstractWheel) root.findViewById(R.id.offLabelPicker);
            this.btnOk = (Button) root.findViewById(R.id.action_ok);
            this.btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ModuleLabelPickerDialogFragment.this.pressedOk();
                }
            });
        }
    }

}
