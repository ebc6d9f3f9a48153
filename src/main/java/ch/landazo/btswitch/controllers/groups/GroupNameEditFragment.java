/*
 * Shows an edit box prefilled with a group's current name, or empty for a new group, and hands a
 * non-blank entry to the hosting activity. newInstance stores the id in the arguments, and
 * onCreate reads it back and loads the name. onAttach casts the activity to the listener that the
 * save button calls. The dialog itself never writes to Realm.
 */
package ch.landazo.btswitch.controllers.groups;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.landazo.btswitch.R;
import ch.landazo.btswitch.models.groups.Group;

import io.realm.Realm;

/**
 * A dialog for naming a new group (no id) or renaming one. The chosen name is passed to the
 * listener rather than written here.
 */
public class GroupNameEditFragment extends DialogFragment {
    private static final String ARG_GROUP_ID = "groupId";

    private String mGroupId;
    private String mGroupNameOriginal;
    private OnSetGroupNameListener mListener;

    public static GroupNameEditFragment newInstance(String groupId) {
        GroupNameEditFragment fragment = new GroupNameEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_ID, groupId);
        fragment.setArguments(args);
        return fragment;
    }

    public GroupNameEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null id marks a new group, so no Realm lookup is made and the text box starts empty.
        mGroupId = getArguments().getString(ARG_GROUP_ID);
        if (mGroupId != null) {
            Realm realm = Realm.getDefaultInstance();
            // The name is read out as a plain String before the Realm is closed, because a managed
            // object cannot be read after its Realm is closed.
            mGroupNameOriginal = Group.getById(mGroupId, realm).getName();
            realm.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scenario_name_edit_dialog, container, false);
        final EditText name = (EditText) view.findViewById(R.id.name);
        name.setText(mGroupNameOriginal);

        view.findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String chosenName = name.getText().toString();
                // Blank names are rejected and the dialog stays open.
                if (chosenName.trim().length() != 0) {
                    // The name is passed on untrimmed. For example, " Kitchen " passes the check
                    // and reaches the listener with its spaces, while "   " trims to length 0 and
                    // is refused. The id is passed as given, which is null for a new group.
                    mListener.onSetGroupName(mGroupId, chosenName);
                    dismiss();
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnSetGroupNameListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSetGroupNameListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnSetGroupNameListener {
        void onSetGroupName(String groupId, String name);
    }
}
