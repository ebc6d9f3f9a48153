/*
 * Shows a dialog asking whether deleting a group should also delete its modules. newInstance puts
 * the group id into the arguments, onCreate reads it back, and onCreateView wires the radio choice
 * and confirm button. On confirm, the id and the choice go to the listener and the dialog closes.
 * The listener lives only in memory, so the caller sets it after creating the fragment, and
 * onDetach clears it.
 */
package ch.landazo.btswitch.controllers.groups;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ch.landazo.btswitch.R;

/**
 * Use the {@link GroupDeleteDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GroupDeleteDialogFragment extends DialogFragment {
    public interface OnConfirmDeleteGroupListener {
        void onConfirmDeleteGroup(String groupId, boolean deleteModules);
    }

    public static final String TAG = "GroupDeleteDialog";

    /**
     * Key under which newInstance stores the group id and onCreate reads it.
     */
    private static final String ARG_GROUP_ID = "groupId";

    private ViewHolder mView;
    private String mGroupId;
    /**
     * Set through setOnConfirmDeleteGroupListener rather than saved in arguments, so it does not
     * survive recreation of the fragment.
     */
    private OnConfirmDeleteGroupListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static GroupDeleteDialogFragment newInstance(String groupId) {
        GroupDeleteDialogFragment fragment = new GroupDeleteDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_ID, groupId);
        fragment.setArguments(args);
        return fragment;
    }

    public GroupDeleteDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the bare constructor instead of
        // newInstance; mGroupId then stays null.
        if (getArguments() != null) {
            mGroupId = getArguments().getString(ARG_GROUP_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_group_delete_dialog, container, false);
        mView = new ViewHolder(view);
        // getDialog is available here because the fragment is shown as a dialog by its callers.
        getDialog().setTitle(R.string.group_delete_modules_title);
        return view;
    }

    public void setOnConfirmDeleteGroupListener(OnConfirmDeleteGroupListener listener) {
        mListener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }



    class ViewHolder {
        View root;
        RadioGroup selection;
        RadioButton selectDeleteAll;
        RadioButton selectLeaveAll;
        Button confirmBtn;

        ViewHolder(View root) {
            this.root = root;
            selection = (RadioGroup)root.findViewById(R.id.radio);
            selectDeleteAll = (RadioButton)root.findViewById(R.id.selectDeleteModules);
            selectLeaveAll = (RadioButton)root.findViewById(R.id.selectLeaveModules);
            confirmBtn = (Button)root.findViewById(R.id.action_delete);

            // Starts on keeping the modules, so confirming without touching the choice deletes
            // only the group.
            selection.check(R.id.selectLeaveModules);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // True only when the delete-modules option is the checked radio button.
                    boolean deleteModules = selection.getCheckedRadioButtonId() == R.id.selectDeleteModules;

                    // Reports the choice before dismissing, so the listener acts while the dialog
                    // still holds its group id.
                    mListener.onConfirmDeleteGroup(mGroupId, deleteModules);
                    dismiss();
                }
            });
        }
    }
}
