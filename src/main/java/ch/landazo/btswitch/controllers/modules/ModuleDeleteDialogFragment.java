package ch.landazo.btswitch.controllers.modules;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.module.Module;

import io.realm.Realm;

/**
 * Confirmation dialog for deleting one module, letting the user choose between this group only and
 * all groups; it deletes nothing itself and only reports the choice.
 */
public class ModuleDeleteDialogFragment extends DialogFragment {

    public static final String TAG = "ModuleDeleteDialog";

    // the fragment initialization parameters
    private static final String ARG_MODULE_ID = "moduleId";

    // listener notified when the deletion is confirmed
    private OnConfirmDeleteModuleListener mListener;
    private String mModuleId;
    private Module mModule;

    // views
    private ViewHolder mView;

    // Realm DB
    private Realm mRealm;

    // Required empty public constructor
    public ModuleDeleteDialogFragment() {}

    /**
     * The module id is kept in the arguments bundle so that it survives a system recreation
     * through the empty constructor.
     */
    public static ModuleDeleteDialogFragment newInstance(String moduleId) {
        ModuleDeleteDialogFragment frag = new ModuleDeleteDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODULE_ID, moduleId);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mModuleId = getArguments().getString(ARG_MODULE_ID);
        }

        // init Realm DB
        mRealm = Realm.getDefaultInstance();

        // get module to delete
        mModule = mRealm.where(Module.class)
                .equalTo("id", mModuleId)
                .findFirst();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_module_delete_dialog, container, false);

        // init the views
        mView = new ViewHolder(view);

        // change title using module name
        String title = getResources().getString(R.string.module_delete_dialog_title);
        // An empty label puts a generic module word in place of ":moduleName", so the title never
        // shows a blank name.
        if (mModule.getLabel().length() == 0) {
            title = title.replace(":moduleName", getResources().getString(R.string.module_delete_dialog_title_module));
        } else {
            title = title.replace(":moduleName", mModule.getLabel());
        }
        getDialog().setTitle(title);

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // close Realm in this fragment
        mRealm.close();
    }


    /**
     * The listener must be set before the confirm button is pressed; it is cleared on detach and
     * used without a null check.
     */
    public void setOnConfirmDeleteGroupListener(OnConfirmDeleteModuleListener listener) {
        mListener = listener;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Listener notified about the user's confirmation in this dialog.
     */
    public interface OnConfirmDeleteModuleListener {
        /*
         * called when user has confirmed deleting the module
         * @allGroups is true if we also have to delete group <-> module relationships
         *   in all groups (not only the current one)
         */
        void onConfirmDeleteModule(String moduleId, boolean allGroups);
    }


    /**
     * class used to organize elements of the dialog
     */
    class ViewHolder {

        // views
        View root;
        RadioGroup selection;
        RadioButton selectOnlyThisGroup;
        RadioButton selectAllGroups;
        Button confirmBtn;

        ViewHolder(View root) {

            this.root = root;

            // retrieve views
            selection = (RadioGroup) root.findViewById(R.id.radio);
            selectOnlyThisGroup = (RadioButton) root.findViewById(R.id.selectOnlyThisGroup);
            selectAllGroups = (RadioButton) root.findViewById(R.id.selectAllGroups);
            confirmBtn = (Button) root.findViewById(R.id.action_delete);

            // default selection: the current group
            selection.check(R.id.selectOnlyThisGroup);

            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // take action depending on selection
                    int selectedId = ViewHolder.this.selection.getCheckedRadioButtonId();
                    // Any selection other than the all-groups button, including none at all,
                    // yields false.
                    boolean allGroups = (selectedId == R.id.selectAllGroups);

                    // notify the listener
                    mListener.onConfirmDeleteModule(mModuleId, allGroups);

                    // close the dialog
                    dismiss();
                }
            });
        }
    }
}
